/*
 * Checklist screen with eight check boxes and a save button. A save is refused with a toast unless
 * all eight boxes are ticked. Otherwise it shows a spinner, sends a UART reset and, after 500 ms,
 * reads the shared acknowledgement flags in Globals. On an acknowledgement it sends
 * SD_BT_APPEND_COMMISIONING_FA and reads the flags again after 2000 ms. The save ends with a
 * success, failure or no-answer toast. Each check reads the flags once rather than polling.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class schrittweise_inbetriebnahme_fett extends Fragment {

    /**
     * Holds the two delayed checks of a save; onDestroyView clears it so they never run after the
     * view is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Spinner shown from the start of a save until one of the checks dismisses it; it is built in
     * onCreateView.
     */
    private AlertDialog dialog;

    schrittweise_inbetriebnahme_fett.Interface callback;

    MainViewModel mViewModel;

    public static schrittweise_inbetriebnahme_fett newInstance() {
        return new schrittweise_inbetriebnahme_fett();
    }

    Button btn_speichern;

    /**
     * The eight boxes are read only by fett_inbetrieb_speichern, as the condition for sending
     * anything.
     */
    AppCompatCheckBox check_1;
    AppCompatCheckBox check_2;
    AppCompatCheckBox check_3;
    AppCompatCheckBox check_4;
    AppCompatCheckBox check_5;
    AppCompatCheckBox check_6;
    AppCompatCheckBox check_7;
    AppCompatCheckBox check_8;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_multicontrol_schrittweise_inbetriebnahme_fett, container, false);

        btn_speichern = view.findViewById(R.id.btn_fett_inbetrieb_speichern);

        check_1 = view.findViewById(R.id.fett_check_1);
        check_2 = view.findViewById(R.id.fett_check_2);
        check_3 = view.findViewById(R.id.fett_check_3);
        check_4 = view.findViewById(R.id.fett_check_4);
        check_5 = view.findViewById(R.id.fett_check_5);
        check_6 = view.findViewById(R.id.fett_check_6);
        check_7 = view.findViewById(R.id.fett_check_7);
        check_8 = view.findViewById(R.id.fett_check_8);

        // progressbar is used like a spinner
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));

        dialog = builder.create();

        View.OnClickListener btnClickListener = view1 -> {
            if (view1 == btn_speichern) {
                fett_inbetrieb_speichern();
            }
        };

        btn_speichern.setOnClickListener(btnClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    public void fett_inbetrieb_speichern(){
        // Any unticked box, for example seven of eight ticked, skips all Bluetooth traffic and
        // only shows the check_all message.
        if (this.check_1.isChecked() && this.check_2.isChecked() && this.check_3.isChecked() && this.check_4.isChecked() && this.check_5.isChecked() && this.check_6.isChecked() && this.check_7.isChecked() && this.check_8.isChecked()) {
            dialog.show();

            // The reset goes out first, so the acknowledgement flag read 500 ms later counts as
            // its answer.
            callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());

            // After 500 ms the flags are read once: ACK goes on to the append command, NACK ends
            // with failure, and neither ends with no answer.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                        // The second check is scheduled from inside the first, so a save takes
                        // about 2.5 seconds from the click to the final toast.
                        callback.bleSendCmd(Globals.lipu_enum.SD_BT_APPEND_COMMISIONING_FA.ordinal());

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Read once after 2000 ms; an acknowledgement counts as success,
                                // so the outcome depends on Globals holding the answer to the
                                // append command by then.
                                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                                } else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                                } else {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    } else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.check_all), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated calls the callback
     * unchecked.
     */
    public void setCallback(schrittweise_inbetriebnahme_fett.Interface callback) {
        this.callback = callback;
    }

    /**
     * Host interface; this screen calls bleSendCmd, changeHeadline and changeButtons.
     */
    public interface Interface {
        public void update(Fragment to);

        public void changeHeadline(String name);

        public void bleSendCmd(int CMD);

        public void bleClearBuffer(String key);

        public void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);

        public void multicontrol_home();

        public void disconnect();
    }

    //Gets called when fragment gets terminated
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling the spinner and removing every handler message stops a pending check from
        // touching the dialog, context or resources after the view is destroyed.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }
}
