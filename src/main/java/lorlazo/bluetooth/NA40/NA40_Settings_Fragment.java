/*
 * Shows the NA40 settings list and handles taps on it. When the device build string is "00000"
 * through "00005", the time entry is removed from the list. A tap on the time position starts
 * timeRUN, a state machine polled on the main-thread handler. It sends bracketed BLE requests
 * through the host callback and reads the replies from the activity-scoped MainViewModel. After
 * storing the parsed date-time and bitfield values, it swaps in the time fragment. Any other tap
 * goes to the host via settingsClick. setCallback must be called before the view is created,
 * because onCreateView uses the callback at once.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import lorlazo.bluetooth.MainActivity;
import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class NA40_Settings_Fragment extends Fragment {
    /**
     * Bound to the main looper, so timeRUN reads the ViewModel and touches the dialog and
     * fragments on the UI thread. Every pending post is dropped when a run ends or fails, and in
     * onDestroyView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final int RUNNABLE_DELAY = 10;
    /**
     * Current step of timeRUN; it only takes the values 0, 1, 2, 3, 8, 9 and 10. It is set back to
     * 0 after every finished, timed-out or failed run, so the next tap starts from the reset
     * handshake.
     */
    private int dataState = 0;
    /**
     * Counts ticks since the last awaited reply arrived and is not cleared on a resend. With
     * MAXRETRY 20, fifty unanswered resends of one request add up to 50 × 20 = 1000 ticks, which
     * reaches TIMEOUT; at 10 ms per tick that is roughly ten seconds plus scheduling delay.
     */
    private int timeoutCOUNTER = 0;
    /**
     * Counts ticks spent waiting for the reply to the last request. When it reaches MAXRETRY, the
     * state steps back to the matching send state, so the request is sent again.
     */
    private int retryCOUNTER = 0;
    private final int MAXRETRY = 20;
    private final int TIMEOUT = 1000;
    MainViewModel mViewModel;
    /**
     * Supplied by the host through setCallback. It is used without a null check in onCreateView
     * and in timeRUN.
     */
    Interface callback;
    private AlertDialog dialog;

    public NA40_Settings_Fragment() {
        // Required empty public constructor
    }

    public static NA40_Settings_Fragment newInstance() {
        return new NA40_Settings_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean toolbar_firstButton = false;
        boolean toolbar_secondButton = true;
        boolean toolbar_thirdButton = false;

        View view = inflater.inflate(R.layout.fragment_na40_settings, container, false);

        // The dialog holds only a spinner. It is shown on every list tap, and it is cancelled on
        // timeout or when the view is destroyed.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        dialog = builder.create();

        // Scoped to the activity, so received BLE messages and device values are shared with the
        // host and other fragments.
        mViewModel = new ViewModelProvider(requireActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        callback.changeHeadline(getResources().getString(R.string.Settings_Header));
        callback.changeButtons(toolbar_firstButton, toolbar_secondButton, toolbar_thirdButton);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView settings_list = view.findViewById(R.id.settings_list);
        ArrayList<String> settings_values = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_string_array)));
        // The build is matched as an exact string; any value outside "00000" to "00007" leaves
        // buildInt at -1.
        String build = mViewModel.getNA40Values().getBuild();
        int buildInt = -1;
        switch (build) {
            case "00000":
                buildInt = 0;
                break;
            case "00001":
                buildInt = 1;
                break;
            case "00002":
                buildInt = 2;
                break;
            case "00003":
                buildInt = 3;
                break;
            case "00004":
                buildInt = 4;
                break;
            case "00005":
                buildInt = 5;
                break;
            case "00006":
                buildInt = 6;
                break;
            case "00007":
                buildInt = 7;
                break;
        }
        // Builds 0 to 5 fall through from the removal into the break, so only they lose the time
        // entry. Builds 6 and 7 and unknown builds keep the full list.
        switch (buildInt) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                settings_values.remove(setup_values.LIST_TIME);
            case 6:
            case 7:
            default:
                break;
        }
        ArrayAdapter<String> settings_adapter = new ArrayAdapter<>(view.getContext(), R.layout.custom_textview, R.id.custom_textview, settings_values);
        settings_list.setAdapter(settings_adapter);
        settings_list.setOnItemClickListener((parent, view_settings, position, id) -> {
            // The position is stored before dispatching, so the host's settingsClick can read
            // which entry was tapped.
            mViewModel.setSettingsListPosition(position);
            dialog.show();
            if (position == setup_values.LIST_TIME) {
                handler.post(timeRUN);
            } else {
                callback.settingsClick();
            }
        });

        // Registered with the view's lifecycle owner, so the dispatcher drops it when this view is
        // destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Hands the host the fragment currently in this fragment's container, then asks it
                // to disconnect.
                NA40_Settings_Fragment.this.callback.update(getActivity().getSupportFragmentManager().findFragmentById(getId()));
                NA40_Settings_Fragment.this.callback.disconnect();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    public void setCallback(NA40_Settings_Fragment.Interface callback) {
        this.callback = callback;
    }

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
        // The dialog was built on this view's context, so it is cancelled with the view, and a
        // running timeRUN stops with it.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each tick performs one step. The send states 0, 2 and 8 clear the stored message, send a
     * request and move to the matching wait state. The wait states 1, 3 and 9 check the latest
     * message on every tick. State 10 navigates away and ends the loop.
     */
    Runnable timeRUN = new Runnable() {
        @Override
        public void run() {
            try {
                boolean dataState_again = true;
                switch (dataState) {
                    case 0:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 0");
                        // Clearing first makes the following wait step judge only data received
                        // after this request.
                        mViewModel.setReceivedMsg("");
                        callback.send_ble_msg(getResources().getString(R.string.resetsequence));
                        dataState = 1;
                        retryCOUNTER = 0;
                        break;
                    case 1:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 1");
                        // The reset handshake counts as done once the received text contains the
                        // reset sequence that was sent.
                        if (mViewModel.getReceivedMsg().getValue().contains(getResources().getString(R.string.resetsequence))) {
                            dataState = 2;
                            timeoutCOUNTER = 0;
                        } else {
                            retryCOUNTER++;
                            if (retryCOUNTER >= MAXRETRY) {
                                dataState = 0;
                            }
                        }
                        break;
                    case 2:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 2");
                        mViewModel.setReceivedMsg("");
                        // Requests are the model id in square brackets; the reply is expected as
                        // "[id,value]".
                        callback.send_ble_msg("[" + index.MODEL_ID_DATETIME + "]");
                        dataState = 3;
                        retryCOUNTER = 0;
                        break;
                    case 3:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 3");
                        // Any message containing both brackets ends the wait and moves on. The
                        // value is stored only if the message also holds the id and a comma;
                        // otherwise the step is skipped without storing anything.
                        if (mViewModel.getReceivedMsg().getValue().contains("[") && mViewModel.getReceivedMsg().getValue().contains("]")) {
                            if (mViewModel.getReceivedMsg().getValue().contains(String.valueOf(index.MODEL_ID_DATETIME)) && mViewModel.getReceivedMsg().getValue().contains(",")) {
                                String msg = mViewModel.getReceivedMsg().getValue();
                                // Takes the text between the first comma after "[" and the "]".
                                // For example, "[id,value]" yields "value".
                                String parse = msg.substring(msg.indexOf(",", msg.indexOf("[")) + 1, msg.indexOf("]"));
                                mViewModel.setDateTime(parse);
                            }
                            dataState = 8;
                            timeoutCOUNTER = 0;
                        } else {
                            retryCOUNTER++;
                            if (retryCOUNTER >= MAXRETRY) {
                                dataState = 2;
                            }
                        }
                        break;
                    case 8:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 8");
                        mViewModel.setReceivedMsg("");
                        callback.send_ble_msg("[" + index.MODEL_ID_BITFIELD_2 + "]");
                        dataState = 9;
                        retryCOUNTER = 0;
                        break;
                    case 9:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 9");
                        if (mViewModel.getReceivedMsg().getValue().contains("[") && mViewModel.getReceivedMsg().getValue().contains("]")) {
                            if (mViewModel.getReceivedMsg().getValue().contains(String.valueOf(index.MODEL_ID_BITFIELD_2)) && mViewModel.getReceivedMsg().getValue().contains(",")) {
                                String msg = mViewModel.getReceivedMsg().getValue();
                                // The text between the first comma and "]" must be a decimal
                                // integer. Otherwise parseInt throws, and the catch block treats
                                // the failure like a lost connection.
                                String parse = msg.substring(msg.indexOf(",") + 1, msg.indexOf("]"));
                                mViewModel.setBitField_2(Integer.parseInt(parse));
                            }
                            dataState = 10;
                            timeoutCOUNTER = 0;
                        } else {
                            retryCOUNTER++;
                            if (retryCOUNTER >= MAXRETRY) {
                                dataState = 8;
                            }
                        }
                        break;
                    case 10:
                        Log.d(MainActivity.LOGTAG, "timeRUN: 10");
                        // The time fragment replaces this one on the back stack, so back returns
                        // to this list; clearing dataState_again then stops the loop.
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer, NA40_Time_Fragment.newInstance(), "NA40_TelnrEmail_Fragment")
                                .addToBackStack("NA40_TelnrEmail_Fragment")
                                .commit();
                        dataState_again = false;
                        break;
                }
                // Reached when one awaited reply took TIMEOUT polls; the loop then stops without
                // navigating and tells the user.
                if (timeoutCOUNTER >= TIMEOUT) {
                    dataState_again = false;
                    dialog.cancel();
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                }
                // Only a continuing run counts toward the timeout and schedules the next tick.
                if (dataState_again) {
                    timeoutCOUNTER++;
                    handler.postDelayed(this, RUNNABLE_DELAY);
                } else {
                    // Ending the run removes any queued tick and resets the counters, so a later
                    // tap starts from state 0.
                    handler.removeCallbacksAndMessages(null);
                    dataState = 0;
                    timeoutCOUNTER = 0;
                }
            } catch (Exception e) {
                // Any exception, for example a failed number parse, disconnects and resets the
                // loop. It then shows the lost-connection message, removes the fragment in this
                // container and pops the back stack.
                callback.disconnect();
                Log.e(MainActivity.LOGError, e.toString());
                handler.removeCallbacksAndMessages(null);
                dataState = 0;
                timeoutCOUNTER = 0;
                Log.d(MainActivity.LOGTAG, "Get Time Data Exception");
                Toast.makeText(getContext(), getResources().getString(R.string.LostConnection), Toast.LENGTH_SHORT).show();
                requireActivity().getSupportFragmentManager().beginTransaction().remove(Objects.requireNonNull(requireActivity().getSupportFragmentManager().findFragmentById(getId()))).commit();
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Implemented by the host. It handles BLE sending, disconnecting, toolbar and headline
     * changes, and fragment updates for this screen.
     */
    public interface Interface {
        void update(Fragment frgToLoad);

        void disconnect();

        void changeButtons(Boolean toolbar_firstButton, Boolean toolbar_secondButton, Boolean toolbar_thirdButton);

        void changeHeadline(String headline);

        void send_ble_msg(String message);

        void hideKeyboard(Context context, View view);

        void settingsClick();
    }
}
