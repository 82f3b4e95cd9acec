/*
 * Shows a live status page for an NA40 device. Each value comes from LiveData in the
 * activity-scoped MainViewModel, and each observer formats one value into a text view or a tinted
 * radio button. When the IoT state changes to 3, a dialog asks for the SIM PIN and PUK. If both
 * are 1 to 8 digits, they are copied into temporaryValues and passed to the host's writeData, and
 * a progress dialog stays up until the view model reports that the write is complete. The host
 * must call setCallback before the view is created, because onViewCreated calls the callback at
 * once.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainActivity;
import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class NA40_Status_Fragment extends Fragment {
    /**
     * Host hooks for the headline, the buttons, the keyboard and writing values; stays null until
     * setCallback is called.
     */
    Interface callback = null;
    private MainViewModel mViewModel;
    private TextView tv_iot;
    private TextView tv_signalStrength;
    private TextView tv_akku;
    private TextView tv_net;
    private TextView tv_420;
    private TextView tv_sms_label;
    private TextView tv_sms_state;
    private RadioButton rb_digi_1;
    private RadioButton rb_digi_2;
    private RadioButton rb_digi_3;
    private RadioButton rb_digi_4;
    private RadioButton rb_digi_5;
    private RadioButton rb_digi_6;
    private RadioButton rb_digi_out_1;
    private RadioButton rb_digi_out_2;
    private RadioButton rb_digi_out_3;
    private RadioButton rb_status_failure;
    private RadioButton rb_status_alarm;
    private ColorStateList yellow;
    private ColorStateList darkyellow;
    private ColorStateList green;
    private ColorStateList darkgreen;
    private ColorStateList red;
    private ColorStateList darkred;
    private EditText pin;
    private EditText puk;
    private AlertDialog progress_dialog;
    private AlertDialog puk_dialog;
    /**
     * Carries only the entered PIN and PUK to writeData; fetchData fills it only when both fields
     * are valid.
     */
    private setup_values temporaryValues;
    /**
     * Last IoT state acted on, starting at 0, so the PUK dialog is opened or closed only when the
     * state changes, not on every emission.
     */
    private Integer iotState;


    public static NA40_Status_Fragment newInstance() {
        return new NA40_Status_Fragment();
    }

    /**
     * Callbacks the hosting activity provides; this fragment uses cancelDialog, changeButtons,
     * changeHeadline, hideKeyboard and writeData.
     */
    public interface Interface {
        void cancelDialog();
        void changeButtons(Boolean button1, Boolean button2, Boolean button3);
        void changeHeadline(String headline);
        void hideKeyboard(Context context,View view);
        void update(Fragment f);
        void writeData(setup_values setup_values);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up every widget and builds both dialogs here, so the observers registered in
        // onViewCreated can use them at once.
        View view = inflater.inflate(R.layout.fragment_na40_status, container, false);
        tv_iot = view.findViewById(R.id.tv_simcom_state2);
        tv_signalStrength = view.findViewById(R.id.tv_signal_Strength2);
        tv_akku = view.findViewById(R.id.tv_akku2);
        tv_net = view.findViewById(R.id.tv_net2);
        tv_420 = view.findViewById(R.id.tv_4202);
        tv_sms_state = view.findViewById(R.id.tv_sms_state2);
        tv_sms_label = view.findViewById(R.id.tv_sms_state);

        rb_digi_1 = view.findViewById(R.id.rb_digi_1);
        rb_digi_2 = view.findViewById(R.id.rb_digi_2);
        rb_digi_3 = view.findViewById(R.id.rb_digi_3);
        rb_digi_4 = view.findViewById(R.id.rb_digi_4);
        rb_digi_5 = view.findViewById(R.id.rb_digi_5);
        rb_digi_6 = view.findViewById(R.id.rb_digi_6);

        rb_digi_out_1 = view.findViewById(R.id.rb_digi_out_1);
        rb_digi_out_2 = view.findViewById(R.id.rb_digi_out_2);
        rb_digi_out_3 = view.findViewById(R.id.rb_digi_out_3);

        rb_status_failure = view.findViewById(R.id.rb_status_failure);
        rb_status_alarm = view.findViewById(R.id.rb_status_alarm);

        // A fresh setup_values for each view, so PIN and PUK text from an earlier view is never
        // reused.
        temporaryValues = new setup_values();
        iotState = 0;

        // An indeterminate spinner in a plain dialog; it is shown while a PIN/PUK write is pending
        // and closed by the write-complete observer.
        AlertDialog.Builder builder_1 = new AlertDialog.Builder(view.getContext());
        builder_1.setView(new ProgressBar(view.getContext()));
        progress_dialog = builder_1.create();

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        // Both buttons get null listeners here; their real handlers are attached in the show
        // listener below.
        builder.setPositiveButton(getResources().getString(R.string.positivButton), null);
        builder.setNegativeButton(getResources().getString(R.string.negativButton), null);
        View dialogview = inflater.inflate(R.layout.fragment_na40_puk, null);
        builder.setView(dialogview);
        puk_dialog = builder.create();
        pin = dialogview.findViewById(R.id.et_pin);
        puk = dialogview.findViewById(R.id.et_puk);

        // The buttons of an AlertDialog only exist once it is shown, so the handlers are attached
        // on show. Replacing the positive button's click handler also keeps the dialog open when
        // input is invalid, instead of closing it automatically.
        puk_dialog.setOnShowListener(dialog -> {
            try {
                Button button = puk_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelbutton = puk_dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelbutton.setOnClickListener(view1 -> puk_dialog.cancel());
                button.setOnClickListener(view1 -> {
                    // On invalid input fetchData marks the bad fields and nothing is sent. On
                    // success the write-complete flag is reset to false first, so that the next
                    // true from the view model closes both dialogs.
                    if (fetchData()) {
                        mViewModel.setmWriteComplete(false);
                        progress_dialog.show();
                        callback.writeData(temporaryValues);
                        // Passes the fragment's root view captured from onCreateView, not the
                        // dialog's view.
                        callback.hideKeyboard(getContext(),view);
                    }
                });
            } catch (Exception e) {
                Log.d(MainActivity.LOGError, "puk_dialog.setOnShowListener: " + e.toString());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so this fragment shares the view model and its device values
        // with the rest of the app; the factory is used only if no instance exists yet.
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        // The headline is the entry of the settings string array at the list position stored in
        // the view model.
        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mViewModel.getSettingsListPosition()]);
        callback.changeButtons(true, false, false);

        mViewModel.getIOTstate().observe(getViewLifecycleOwner(), value -> {
            if (mViewModel.getIOTstate().getValue() != null) {
                // The IoT state is used directly as an index into the state string array.
                String message = getResources().getTextArray(R.array.IOT_state_string_array)[mViewModel.getIOTstate().getValue()].toString();
                if (mViewModel.getBitField_2().getValue() != null) {
                    // bits 7..9 of bit field 2 hold the system mode of the modem
                    int systemMode = mViewModel.getBitField_2().getValue() >> 7;
                    systemMode &= 0x07;
                    if (systemMode > 0){
                        message += " ("+getResources().getTextArray(R.array.CPSI_SYSTEM_MODE)[systemMode].toString()+")";
                    }
                }
                tv_iot.setText(message);
                // Compares int values because two Integer objects are not equal by reference.
                if (iotState.intValue() != mViewModel.getIOTstate().getValue().intValue()) {
                    iotState = mViewModel.getIOTstate().getValue();
                    // State 3 opens the PUK dialog unless it is already showing; any other new
                    // state closes it. If the user cancels while the state stays 3, the dialog
                    // does not reopen until the state changes and returns to 3.
                    if (mViewModel.getIOTstate().getValue() == 3) {
                        if (!puk_dialog.isShowing()) {
                            puk_dialog.show();
                        }
                    } else {
                        if (puk_dialog.isShowing()) {
                            puk_dialog.cancel();
                        }
                    }
                }
            }
        });

        // Builds 00001 to 00006 hide the SMS row and never observe the SMS error code; every other
        // build string shows it.
        switch (mViewModel.getNA40Values().getBuild()) {
            case "00001":
            case "00002":
            case "00003":
            case "00004":
            case "00005":
            case "00006":
                tv_sms_label.setVisibility(View.GONE);
                tv_sms_state.setVisibility(View.GONE);
                break;
            default:
                mViewModel.getSMS_ErrorCode().observe(getViewLifecycleOwner(), value -> {
                    // Code 0 shows the "nothing" text and 1 shows success; any other code is put
                    // into the error string, for example 5 gives the error text formatted with 5.
                    if (mViewModel.getSMS_ErrorCode().getValue() != null)
                        switch (mViewModel.getSMS_ErrorCode().getValue()) {
                            case 0:
                                tv_sms_state.setText(getResources().getString(R.string.sms_state_nothing));
                                break;
                            case 1:
                                tv_sms_state.setText(getResources().getString(R.string.sms_state_success));
                                break;
                            default:
                                tv_sms_state.setText(String.format(getResources().getString(R.string.sms_state_error), mViewModel.getSMS_ErrorCode().getValue()));
                        }
                });
        }

        // Each list has a single enabled-state entry with one theme-resolved colour. If there is
        // no context or theme, the fields stay null, and the I/O observer then sets null tints.
        if (getContext() != null && getContext().getTheme() != null) {
            yellow = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.coloryellow, getContext().getTheme())});
            darkyellow = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.colordarkyellow, getContext().getTheme())});
            green = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.colorgreen, getContext().getTheme())});
            darkgreen = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.colordarkgreen, getContext().getTheme())});
            red = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.colorred, getContext().getTheme())});
            darkred = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                    new int[]{getResources().getColor(R.color.colordarkred, getContext().getTheme())});
        }
        mViewModel.getGSMSignal().observe(getViewLifecycleOwner(), value -> {
            if (value != null && !value.isEmpty()) {
                try {
                    String text = "";
                    int  sig = Integer.parseInt(value);
                    // Example mapping: "99" shows " - ", "7" shows the bad text with "(7)", "15"
                    // shows good with "(15)", and "25" shows excellent with "(25)". A negative
                    // other than these leaves the text empty, and a non-number is only logged.
                    if (sig == 99)
                        text = " - ";
                    else if (sig >= 0 && sig <= 9)
                        text = getResources().getString(R.string.gsm_signal_bad)+"("+sig+")";
                    else if (sig >= 10 && sig <= 19)
                        text = getResources().getString(R.string.gsm_signal_good)+"("+sig+")";
                    else if (sig >= 20)
                        text = getResources().getString(R.string.gsm_signal_excellent)+"("+sig+")";
                    tv_signalStrength.setText(text);
                } catch (Exception e) {
                    Log.e(MainActivity.LOGError, "mViewModel.getGSMSignal().observe(getViewLifecycleOwner(), value " + e.toString());
                }
            }
        });
        mViewModel.getAkku().observe(getViewLifecycleOwner(), value -> {
            if (value != null && !value.isEmpty()) {
                try {
                    String text = "";
                    // The value is in tenths of a volt: "124" gives 12.4 and is shown as "12.4V";
                    // "120" shows as "12.0V" because it is a double.
                    Double akku = Double.parseDouble(value)/10;
                    text = akku + "V";
                    tv_akku.setText(text);
                } catch (Exception e) {
                    Log.e(MainActivity.LOGError, "mViewModel.getAkku().observe(getViewLifecycleOwner(), value " + e.toString());
                }
            }
        });
        mViewModel.getNet().observe(getViewLifecycleOwner(), value -> {
            if (value != null && !value.isEmpty()) {
                try {
                    String text = "";
                    // Same tenths-of-a-volt scaling as the battery: "238" is shown as "23.8V".
                    Double net = Double.parseDouble(value) / 10;
                    text = net + "V";
                    tv_net.setText(text);
                } catch (Exception e) {
                    Log.e(MainActivity.LOGError, "mViewModel.getNet().observe(getViewLifecycleOwner(), value " + e.toString());
                }
            }
        });
        mViewModel.get420().observe(getViewLifecycleOwner(), value -> {
            if (value != null && !value.isEmpty()) {
                try {
                    int bit;
                    // builds 00001-00005 report the sensor failure in bit 0 of bit field 1, all others in bit 3 of bit field 2
                    switch (mViewModel.getNA40Values().getBuild()) {
                        case "00001":
                        case "00002":
                        case "00003":
                        case "00004":
                        case "00005":
                            // The bit field is read only when the 4-20 value changes, so a bit
                            // field change alone does not update this text. A null bit field fails
                            // the unboxing and ends in the catch, leaving the previous text.
                            bit = mViewModel.getBitField_1().getValue();
                            bit = bit & (0x01 << 0);
                            break;
                        default:
                            bit = mViewModel.getBitField_2().getValue();
                            bit = bit & (0x01 << 3);
                            break;
                    }
                    if (bit != 0){
                        tv_420.setText(getResources().getString(R.string.sensorFailure));
                    }else {
                        // With the failure bit clear, the raw value text is shown followed by the
                        // device's configured unit.
                        String text = value + mViewModel.getNA40Values().getUnit();
                        tv_420.setText(text);
                    }
                } catch (Exception e) {
                    Log.e(MainActivity.LOGError, "mViewModel.get420().observe(getViewLifecycleOwner(), value " + e.toString());
                }
            }
        });
        mViewModel.getInOut().observe(getViewLifecycleOwner(), value -> {
            // Bits 0 to 5 are inputs 1 to 6 (yellow), bits 8 to 10 are outputs 1 to 3 (green), bit
            // 12 is failure (red) and bit 13 is alarm (yellow). Example: 0x1105 checks input 1,
            // input 3, output 1 and failure, and dims all the others.
            if ((value & 0x01) != 0) {
                rb_digi_1.setChecked(true);
                rb_digi_1.setButtonTintList(yellow);
            } else {
                rb_digi_1.setChecked(false);
                rb_digi_1.setButtonTintList(darkyellow);
            }
            if ((value & 0x02) != 0) {
                rb_digi_2.setChecked(true);
                rb_digi_2.setButtonTintList(yellow);
            } else {
                rb_digi_2.setChecked(false);
                rb_digi_2.setButtonTintList(darkyellow);
            }
            if ((value & 0x04) != 0) {
                rb_digi_3.setChecked(true);
                rb_digi_3.setButtonTintList(yellow);
            } else {
                rb_digi_3.setChecked(false);
                rb_digi_3.setButtonTintList(darkyellow);
            }
            if ((value & 0x08) != 0) {
                rb_digi_4.setChecked(true);
                rb_digi_4.setButtonTintList(yellow);
            } else {
                rb_digi_4.setChecked(false);
                rb_digi_4.setButtonTintList(darkyellow);
            }
            if ((value & 0x10) != 0) {
                rb_digi_5.setChecked(true);
                rb_digi_5.setButtonTintList(yellow);
            } else {
                rb_digi_5.setChecked(false);
                rb_digi_5.setButtonTintList(darkyellow);
            }
            if ((value & 0x20) != 0) {
                rb_digi_6.setChecked(true);
                rb_digi_6.setButtonTintList(yellow);
            } else {
                rb_digi_6.setChecked(false);
                rb_digi_6.setButtonTintList(darkyellow);
            }

            if ((value & 0x100) != 0) {
                rb_digi_out_1.setChecked(true);
                rb_digi_out_1.setButtonTintList(green);
            } else {
                rb_digi_out_1.setChecked(false);
                rb_digi_out_1.setButtonTintList(darkgreen);
            }
            if ((value & 0x200) != 0) {
                rb_digi_out_2.setChecked(true);
                rb_digi_out_2.setButtonTintList(green);
            } else {
                rb_digi_out_2.setChecked(false);
                rb_digi_out_2.setButtonTintList(darkgreen);
            }
            if ((value & 0x400) != 0) {
                rb_digi_out_3.setChecked(true);
                rb_digi_out_3.setButtonTintList(green);
            } else {
                rb_digi_out_3.setChecked(false);
                rb_digi_out_3.setButtonTintList(darkgreen);
            }

            if ((value & 0x1000) != 0) {
                rb_status_failure.setChecked(true);
                rb_status_failure.setButtonTintList(red);
            } else {
                rb_status_failure.setChecked(false);
                rb_status_failure.setButtonTintList(darkred);
            }
            if ((value & 0x2000) != 0) {
                rb_status_alarm.setChecked(true);
                rb_status_alarm.setButtonTintList(yellow);
            } else {
                rb_status_alarm.setChecked(false);
                rb_status_alarm.setButtonTintList(darkyellow);
            }
        });

        // Fires on every change of the flag; only true closes the PUK and progress dialogs, and
        // false, set before each write, does nothing.
        mViewModel.getWriteComplete().observe(getViewLifecycleOwner(), value -> {
            if (value) {
                puk_dialog.cancel();
                progress_dialog.cancel();
            }
        });

        mViewModel.getDoFetchData().observe(getViewLifecycleOwner(), value -> {
            // The flag is reset before any work, because LiveData gives the last value to each new
            // observer; otherwise a true left behind would fetch again when the view is recreated.
            if (value != null && value){
                mViewModel.setDoFetchData(false);
                // Used as a request from outside the dialog: valid input is written without
                // showing the progress dialog, and invalid input makes the host cancel its dialog
                // after the fields are marked.
                if (fetchData()) {
                    callback.writeData(temporaryValues);
                } else {
                    callback.cancelDialog();
                }
            }
        });
    }

    /**
     * Checks the PIN and PUK fields and returns true only when both are 1 to 8 ASCII digits; only
     * then does it copy them into temporaryValues. An empty field fails, and so does a nine-digit
     * one such as "123456789". Each failing field gets an error whose format is filled with the
     * limits 1 and 8, and a valid field keeps any error set earlier.
     */
    private boolean fetchData(){
        boolean pinMatch = false;
        boolean pukMatch = false;
        boolean returnValue = false;
        if (pin != null)
            pinMatch = pin.getText().toString().matches("\\d{1,8}");
        if (puk != null)
            pukMatch = puk.getText().toString().matches("\\d{1,8}");
        if (pinMatch && pukMatch) {
            // Both values are copied only after both checks pass, so temporaryValues never holds
            // half of a new pair.
            temporaryValues.setPin(pin.getText().toString());
            temporaryValues.setPuk(puk.getText().toString());
            returnValue = true;
        } else {
            if (pin != null) {
                if (!pinMatch) {
                    pin.setError(String.format(getResources().getString(R.string.SimPin_Error), "1", "8"));
                }
            }
            if (puk != null) {
                if (!pukMatch) {
                    puk.setError(String.format(getResources().getString(R.string.SimPin_Error), "1", "8"));
                }
            }
        }
        return returnValue;
    }

    /**
     * Must be called before onViewCreated runs, because the headline and buttons are set through
     * this callback there.
     */
    public void setCallback(Interface callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both dialogs were built on this view's context, so they are cancelled with the view.
        puk_dialog.cancel();
        progress_dialog.cancel();
    }
}
