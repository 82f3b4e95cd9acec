/*
 * Shows the device's stored error log and a list of changes, and lets the user acknowledge alarms
 * or reread the error log over Bluetooth. Both text views are filled from the host's named buffers
 * when the view is built. refresh() then drives a small state machine kept in
 * Globals.SD_READ_MODE. A Runnable on the handler polls it every 100 ms: it waits for the
 * acknowledgement of a UART reset, requests the errors, waits for a second acknowledgement and
 * then reloads the errors view. setCallback must come before the view is created, because
 * onCreateView and onViewCreated call the callback at once.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class fehlerspeicher extends Fragment {

    /**
     * Runs the refresh poll on the thread that created the fragment; onDestroyView clears it so no
     * tick outlives the view.
     */
    private final Handler handler = new Handler();
    /**
     * Counts 100 ms poll ticks since the last acknowledgement, because every ACK resets it to 0;
     * reaching 300 ends the poll with a no-answer message.
     */
    private int run_counter = 0;
    /**
     * Set once the poll reaches a final state; the Runnable reschedules itself only while this
     * stays false.
     */
    private boolean finish_loop = false;

    /**
     * Modal spinner shown for the length of a refresh; it is built in onCreateView, so refresh
     * must not run before the view exists.
     */
    private AlertDialog dialog;

    fehlerspeicher.Interface callback;

    MainViewModel mViewModel;

    public static fehlerspeicher newInstance() {
        return new fehlerspeicher();
    }

    Button btn_ack;
    Button btn_refresh;

    TextView tv_errors;
    TextView tv_changes;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_multicontrol_fehlerspeicher, container, false);

        btn_ack = view.findViewById(R.id.btn_fehlerspeicher_quittieren);
        btn_refresh = view.findViewById(R.id.btn_fehlerspeicher_aktualisieren);

        tv_errors = view.findViewById(R.id.fehlerspeicher_errors);
        tv_changes = view.findViewById(R.id.vorgenommene_anderungen_text);

        tv_errors.setMovementMethod(new ScrollingMovementMethod());
        tv_changes.setMovementMethod(new ScrollingMovementMethod());

        // Shows whatever the host already holds under the keys errors and changes; a refresh later
        // reloads only the errors view.
        tv_errors.setText(callback.bleGetBuffer("errors"));
        tv_changes.setText(callback.bleGetBuffer("changes"));

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        // progressbar is used like a spinner
        builder.setView(new ProgressBar(view.getContext()));

        dialog = builder.create();

        // One listener serves both buttons and tells them apart by object identity.
        View.OnClickListener btnClickListener = view1 -> {
            if (view1 == btn_ack) {
                quittieren();
            }else if(view1 == btn_refresh){
                refresh();
            }
        };

        btn_ack.setOnClickListener(btnClickListener);
        btn_refresh.setOnClickListener(btnClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gets the MainViewModel scoped to the activity, the same instance other fragments of that
        // activity receive from this provider.
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    /**
     * Sends the alarm reset command only; it neither waits for an answer nor rereads the error
     * log.
     */
    public void quittieren() {
        callback.bleSendCmd(Globals.lipu_enum.ALARM_RESET.ordinal());
    }
    public void refresh() {
        dialog.show();
        // The UART reset goes out and the mode is set to idle, so the first acknowledgement the
        // poll sees counts as the answer to this reset and moves the state machine on.
        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        Globals.SD_READ_MODE = Globals.SD_NOTHING;

        // The poll of an earlier refresh is dropped and both fields are reset, so that a second
        // refresh starts a single fresh poll with a full timeout.
        handler.removeCallbacksAndMessages(null);
        run_counter = 0;
        finish_loop = false;

        handler.postDelayed(new Runnable() {
            public void run() {
                // An acknowledgement advances the read: from idle it clears the errors buffer and
                // requests the errors; in the errors state it stops the poll and shows the
                // refilled buffer; any other mode just stops the poll.
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    run_counter = 0;

                    switch (Globals.SD_READ_MODE) {
                        case Globals.SD_NOTHING:
                            Globals.SD_READ_MODE = Globals.SD_READ_ERRORS;
                            callback.bleClearBuffer("errors");
                            callback.bleSendCmd(Globals.lipu_enum.SD_BT_READ_ERRORS.ordinal());
                            break;
                        case Globals.SD_READ_ERRORS:
                            dialog.dismiss();
                            handler.removeCallbacksAndMessages(null);
                            finish_loop = true;
                            Globals.SD_READ_MODE = Globals.SD_NOTHING;
                            tv_errors.setText(callback.bleGetBuffer("errors"));
                            break;
                        default:
                            dialog.dismiss();
                            finish_loop = true;
                            handler.removeCallbacksAndMessages(this);
                            break;
                    }
                }

                // A negative acknowledgement ends the poll with a failure toast, whatever state
                // the read is in.
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                    dialog.dismiss();
                    finish_loop = true;
                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacksAndMessages(this);
                }

                // Example: with no acknowledgement at all, tick n checks the value n-1, so this
                // first passes on tick 301, about 30.1 seconds after the refresh.
                if (run_counter >= 300) {
                    dialog.dismiss();
                    finish_loop = true;
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacksAndMessages(this);
                }

                run_counter++;

                // Once a final state is reached no further tick is posted, which is what ends the
                // poll.
                if (!finish_loop) {
                    handler.postDelayed(this, 100);
                } else {
                    dialog.dismiss();
                    handler.removeCallbacksAndMessages(this);
                }
            }
        }, 100);
    }

    /**
     * Must be called before the view is created; the lifecycle methods use the callback without a
     * null check.
     */
    public void setCallback(fehlerspeicher.Interface callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host; bleGetBuffer and bleClearBuffer work on named text buffers, here
     * errors and changes.
     */
    public interface Interface {
        public void update(Fragment to);

        public void changeHeadline(String name);

        public void bleSendCmd(int CMD);
        public String bleGetBuffer(String key);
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
        // Cancels the spinner and drops every pending tick, so no tick runs against the views or
        // the context after they are gone.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }
}
