/*
 * Shows live status of a two-pump unit and sends pump-mode commands through a host callback.
 * onCreateView binds the views, builds the LED tint lists and a spinner dialog, and routes all
 * eight buttons through one listener to one-line command senders. While the fragment is resumed,
 * run_status reposts itself every 10 ms on handler_status and copies values from Globals into the
 * text views and radio-button LEDs. fehlerspeicher runs a separate 100 ms polling loop on handler
 * that reads errors, then changes, each step waiting for an ACK or NACK, and then opens the
 * fehlerspeicher fragment.
 */
package lorlazo.bluetooth.MultiControl;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class ansteuerung_komponenten_hebe extends Fragment {
    /**
     * Set through setCallback and used without a null check, so it must be set before
     * onViewCreated, which calls it right away.
     */
    Interface callback;
    MainViewModel mViewModel;

    AppCompatRadioButton led_p1_auto, led_p1_betr ,led_p1_error, led_p2_auto, led_p2_betr, led_p2_error, led_ssm;
    TextView pegel, strom_p1,strom_p2, laufzeit_p1, laufzeit_p2, starts_p1, starts_p2;
    Button btn_hand_p1, btn_off_p1, btn_auto_p1, btn_hand_p2, btn_off_p2, btn_auto_p2, btn_ack, btn_error;
    ColorStateList green,yellow,red;
    ColorStateList darkgreen,darkyellow,darkred;
    /**
     * Drives only the fehlerspeicher polling loop; it is kept apart from handler_status so that
     * clearing one handler with removeCallbacksAndMessages(null) does not stop the other loop.
     */
    private final Handler handler = new Handler();
    Handler handler_status;

    /**
     * Sec and mSec are tick counters advanced by run_status: mSec counts 0..1000, then wraps and
     * increments Sec, which wraps at 1000.
     */
    private int Sec;
    private int mSec;
    /**
     * Counts 100 ms polls since the last ACK/NACK; it is reset on each answer, so the 60 s timeout
     * applies to each step, not to the whole read.
     */
    private int run_counter=0;
    /**
     * Once true, the poll runnable stops reposting itself.
     */
    private boolean finish_loop=false;
    /**
     * Spinner shown while the fault memory is read; it is built once per view and reused by every
     * fehlerspeicher call.
     */
    private AlertDialog dialog;

    public ansteuerung_komponenten_hebe() {
        // required empty public constructor
    }

    public static ansteuerung_komponenten_hebe newInstance() {
        return new ansteuerung_komponenten_hebe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multicontrol_ansteuerung_komponenten_hebe, parent, false);

        led_p1_auto = root.findViewById(R.id.hebe_radio_auto_p1);
        led_p1_betr = root.findViewById(R.id.hebe_radio_betrieb_p1);
        led_p1_error = root.findViewById(R.id.hebe_radio_storung_p1);
        led_p2_auto = root.findViewById(R.id.hebe_radio_auto_p2);
        led_p2_betr = root.findViewById(R.id.hebe_radio_betrieb_p2);
        led_p2_error = root.findViewById(R.id.hebe_radio_storung_p2);
        led_ssm = root.findViewById(R.id.hebe_radio_SSM);

        pegel = root.findViewById(R.id.hebe_pegel_val);
        strom_p1 = root.findViewById(R.id.hebe_stromP1_val);
        strom_p2 = root.findViewById(R.id.hebe_stromP2_val);
        laufzeit_p1 = root.findViewById(R.id.hebe_laufzeitP1_val);
        laufzeit_p2 = root.findViewById(R.id.hebe_laufzeitP2_val);
        starts_p1 = root.findViewById(R.id.hebe_pumpenstartP1_val);
        starts_p2 = root.findViewById(R.id.hebe_pumpenstartsP2_val);

        btn_hand_p1 = root.findViewById(R.id.hebe_btn_handP1);
        btn_off_p1 = root.findViewById(R.id.hebe_btn_ausP1);
        btn_auto_p1 = root.findViewById(R.id.hebe_btn_autoP1);
        btn_hand_p2 = root.findViewById(R.id.hebe_btn_handP2);
        btn_off_p2 = root.findViewById(R.id.hebe_btn_ausP2);
        btn_auto_p2 = root.findViewById(R.id.hebe_btn_autoP2);
        btn_ack = root.findViewById(R.id.hebe_btn_storung_quittieren);
        btn_error = root.findViewById(R.id.hebe_btn_fehlerspeicher);

        // Each list maps the single state_enabled spec to one color resolved with the activity
        // theme; run_status uses the bright variants for an active LED and the dark ones for an
        // inactive one. getActivity() must be non-null here.
        yellow = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.coloryellow, getActivity().getTheme())});
        darkyellow = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.colordarkyellow, getActivity().getTheme())});
        green = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.colorgreen, getActivity().getTheme())});
        darkgreen = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.colordarkgreen, getActivity().getTheme())});
        red = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.colorred, getActivity().getTheme())});
        darkred = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.colordarkred, getActivity().getTheme())});

        // The no-argument Handler binds to the current (main) looper, so run_status runs on the UI
        // thread and may touch the views directly.
        handler_status=new Handler();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(root.getContext());
        dialogBuilder.setView(new ProgressBar(root.getContext()));
        dialog = dialogBuilder.create();


        //Listener
        View.OnClickListener myListener = v -> {
            // The clicked view is compared by identity with each bound button; a view that matches
            // none does nothing.
            if (v == btn_hand_p1) {
                hand1();
            } else if (v == btn_off_p1) {
                aus1();
            } else if (v == btn_auto_p1) {
                auto1();
            } else if (v == btn_hand_p2) {
                hand2();
            } else if (v == btn_off_p2) {
                aus2();
            } else if (v == btn_auto_p2) {
                auto2();
            } else if (v == btn_ack) {
                quittieren();
            } else if (v == btn_error) {
                fehlerspeicher();
            }
        };

        btn_hand_p1.setOnClickListener(myListener);
        btn_off_p1.setOnClickListener(myListener);
        btn_auto_p1.setOnClickListener(myListener);
        btn_hand_p2.setOnClickListener(myListener);
        btn_off_p2.setOnClickListener(myListener);
        btn_auto_p2.setOnClickListener(myListener);
        btn_ack.setOnClickListener(myListener);
        btn_error.setOnClickListener(myListener);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-scoped, so this is the same MainViewModel instance the fehlerspeicher fragment
        // reaches; setfromWhere is called on it before switching.
        mViewModel = new ViewModelProvider(getActivity() , new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        // Empty headline, home and back buttons visible, no check icon.
        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }


    /**
     * Each sender transmits the ordinal of a Globals.lipu_enum constant as the command number, so
     * reordering that enum changes the numbers sent.
     */
    public void hand1(){callback.bleSendCmd(Globals.lipu_enum.P1_FORCE.ordinal());}
    public void aus1(){callback.bleSendCmd(Globals.lipu_enum.P1_OFF.ordinal());}
    public void auto1(){callback.bleSendCmd(Globals.lipu_enum.P1_AUTO.ordinal());}
    public void hand2(){callback.bleSendCmd(Globals.lipu_enum.P2_FORCE.ordinal());}
    public void aus2(){callback.bleSendCmd(Globals.lipu_enum.P2_OFF.ordinal());}
    public void auto2(){callback.bleSendCmd(Globals.lipu_enum.P2_AUTO.ordinal());}
    public void quittieren(){callback.bleSendCmd(Globals.lipu_enum.ALARM_RESET.ordinal());}
    public void fehlerspeicher(){
        // Drops any poll loop still pending from an earlier press, so only one chain runs on
        // handler.
        handler.removeCallbacksAndMessages(null);
        dialog.show();

        // The first ACK/NACK awaited by the loop below follows this reset command.
        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());

        // Starting from SD_NOTHING makes each read begin with the error log.
        Globals.SD_READ_MODE=Globals.SD_NOTHING;
        run_counter=0;
        finish_loop=false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A NACK advances the sequence just as an ACK does.
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal())==1 ||
                        Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal())==1){ //Ack or NACK

                    // Reset on every answer, so the timeout counts only the time waited for the
                    // current step.
                    run_counter=0;

                    // Trace: SD_NOTHING clears the "errors" buffer, requests errors and moves to
                    // SD_READ_ERRORS. The next answer clears "changes", requests changes and moves
                    // to SD_READ_CHANGES. The answer after that closes the spinner and navigates.
                    switch(Globals.SD_READ_MODE){
                        case Globals.SD_NOTHING: //Fehler auslesen
                            Globals.SD_READ_MODE=Globals.SD_READ_ERRORS;
                            callback.bleClearBuffer("errors");
                            callback.bleSendCmd(Globals.lipu_enum.SD_BT_READ_ERRORS.ordinal());
                            break;
                        case Globals.SD_READ_ERRORS: //Änderungen auslesen
                            Globals.SD_READ_MODE=Globals.SD_READ_CHANGES;
                            callback.bleClearBuffer("changes");
                            callback.bleSendCmd(Globals.lipu_enum.SD_BT_READ_CHANGES.ordinal());
                            break;
                        case Globals.SD_READ_CHANGES:
                            dialog.dismiss();
                            handler.removeCallbacksAndMessages(null);
                            finish_loop=true;
                            Globals.SD_READ_MODE=Globals.SD_NOTHING;
                            // Records this fragment's tag in the shared view model before the
                            // fehlerspeicher fragment replaces it.
                            mViewModel.setfromWhere("ansteuerung_komponenten_hebe");
                            // The transaction is added to the back stack, so Back returns here.
                            // commitAllowingStateLoss avoids the exception a plain commit throws
                            // when this handler callback runs after the activity state has been
                            // saved.
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    replace(R.id.fragmentContainer, fehlerspeicher.newInstance(), "fehlerspeicher").addToBackStack("fehlerspeicher").commitAllowingStateLoss();
                            break;
                        // Any other mode ends the loop without navigating.
                        default:
                            dialog.dismiss();
                            finish_loop=true;
                            handler.removeCallbacksAndMessages(this);
                            break;
                    }
                }

                // 600 polls of 100 ms give 60 s without an answer. Because the check runs before
                // the increment, it fires on the 601st tick, about 60.1 s after the last answer.
                if(run_counter>=600) {//600*100ms 60s time out
                    dialog.dismiss();
                    finish_loop=true;
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacksAndMessages(this);
                }
                run_counter++;
                // Inside this runnable, finish_loop is the only thing that ends this chain. The
                // removeCallbacks calls above run before this repost, so they do not prevent it.
                if(!finish_loop)handler.postDelayed(this, 100);
            }
        
        }, 100);
    }

    /**
     * The Thread is never started; it serves only as a Runnable posted to handler_status, so its
     * run() executes on the main thread and reposts itself every 10 ms until onPause clears the
     * handler.
     */
    Runnable run_status =new Thread(new Runnable() {
        @Override
        public void run() {
            // mSec takes 1001 ticks (0..1000) per Sec increment, about 10 s at the 10 ms repost
            // interval.
            if(mSec<1000){mSec++;}
            else {
                mSec=0;
                Sec++;
            }
            if (Sec>=1000) {Sec = 0;}

            String val_pegel = String.valueOf(Globals.get_pref_val(Globals.lipu_enum.START_MENU_AHA.ordinal()));
            String val_strom_p1= Globals.current_int2str(Globals.get_cmd_val(Globals.lipu_enum.STROM_P1.ordinal()));
            String val_strom_p2= Globals.current_int2str(Globals.get_cmd_val(Globals.lipu_enum.STROM_P2.ordinal()));
            // Run times and start counts are 32-bit values joined from two 16-bit halves, low |
            // high << 16. For example, low 16 and high 1 give 16 | 65536 = 65552.
            String val_laufzeit_p1= Globals.Time2LCD(Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_RUNTIME_P1.ordinal()) | (Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_RUNTIME_P1X.ordinal()) << 16));
            String val_laufzeit_p2= Globals.Time2LCD(Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_RUNTIME_P2.ordinal()) | (Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_RUNTIME_P2X.ordinal()) << 16));
            String val_starts_p1= String.valueOf(Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_STARTS_P1.ordinal()) | (Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_STARTS_P1X.ordinal()) << 16));
            String val_starts_p2= String.valueOf(Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_STARTS_P2.ordinal()) | (Globals.get_pref_val(Globals.lipu_enum.HEBE_PUMP_STARTS_P2X.ordinal()) << 16));

            pegel.setText(val_pegel);
            strom_p1.setText(val_strom_p1);
            strom_p2.setText(val_strom_p2);
            laufzeit_p1.setText(val_laufzeit_p1);
            laufzeit_p2.setText(val_laufzeit_p2);
            starts_p1.setText(val_starts_p1);
            starts_p2.setText(val_starts_p2);


            // For each LED, 0 sets the dark tint and unchecks it, and 1 sets the bright tint and
            // checks it. Any other value leaves the LED as it was.
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P1_AUTO.ordinal())){
                case 0:
                    led_p1_auto.setButtonTintList(darkgreen);
                    led_p1_auto.setChecked(false);
                    break;
                case 1:
                    led_p1_auto.setButtonTintList(green);
                    led_p1_auto.setChecked(true);
                    break;
                default:
                    break;
            }
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P1_BETR.ordinal())){
                case 0:
                    led_p1_betr.setButtonTintList(darkyellow);
                    led_p1_betr.setChecked(false);
                    break;
                case 1:
                    led_p1_betr.setButtonTintList(yellow);
                    led_p1_betr.setChecked(true);
                    break;
                default:
                    break;
            }
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P1_FEHLER.ordinal())){
                case 0:
                    led_p1_error.setButtonTintList(darkred);
                    led_p1_error.setChecked(false);
                    break;
                case 1:
                    led_p1_error.setButtonTintList(red);
                    led_p1_error.setChecked(true);
                    break;
                default:
                    break;
            }
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P2_AUTO.ordinal())){
                case 0:
                    led_p2_auto.setButtonTintList(darkgreen);
                    led_p2_auto.setChecked(false);
                    break;
                case 1:
                    led_p2_auto.setButtonTintList(green);
                    led_p2_auto.setChecked(true);
                    break;
                default:
                    break;
            }
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P2_BETR.ordinal())){
                case 0:
                    led_p2_betr.setButtonTintList(darkyellow);
                    led_p2_betr.setChecked(false);
                    break;
                case 1:
                    led_p2_betr.setButtonTintList(yellow);
                    led_p2_betr.setChecked(true);
                    break;
                default:
                    break;
            }
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_P2_FEHLER.ordinal())){
                case 0:
                    led_p2_error.setButtonTintList(darkred);
                    led_p2_error.setChecked(false);
                    break;
                case 1:
                    led_p2_error.setButtonTintList(red);
                    led_p2_error.setChecked(true);
                    break;
                default:
                    break;
            }
            // The SSM LED uses the same red pair as the pump error LEDs.
            switch(Globals.get_cmd_val(Globals.lipu_enum.LED_STATUS_SSM.ordinal())){
                case 0:
                    led_ssm.setButtonTintList(darkred);
                    led_ssm.setChecked(false);
                    break;
                case 1:
                    led_ssm.setButtonTintList(red);
                    led_ssm.setChecked(true);
                    break;
                default:
                    break;
            }


            // Reposting the same Runnable keeps a single chain alive; onPause removes it.
            handler_status.postDelayed(run_status, 10);

        }
    });

    public void setCallback(Interface callback){
        this.callback=callback;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the status loop stops here. A running fehlerspeicher loop on handler continues
        // until it finishes or onDestroyView clears it.
        handler_status.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the status loop; onPause clears all of its posts, so each resume starts one
        // chain.
        handler_status.post(run_status);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the dialog and clearing handler keep the poll loop from touching the dialog
        // or navigating after the view is gone.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Implemented by the host; this fragment calls only changeHeadline, changeButtons, bleSendCmd
     * and bleClearBuffer.
     */
    public interface Interface {
        void update(Fragment f);
        void multicontrol_home();
        void disconnect();
        void changeHeadline(String HeadLine);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void bleSendCmd(int cmd);
        void bleClearBuffer(String key);
    }

}
