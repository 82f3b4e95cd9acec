/*
 * Edits one digital output of an NA40 device: which input it follows, the messages for switching
 * it on and off, and an invert flag. A test button also drives the output over Bluetooth while it
 * is held. The settings-list position stored in the activity-scoped MainViewModel picks the
 * output, and position minus 13 indexes the outputs list, so position 13 edits entry 0. A true
 * doFetchData value makes fetchData validate the form and pass a fresh setup_values to the host's
 * writeData, or call cancelDialog on failure. setCallback must run before the view is created.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class NA40_Output_Fragment extends Fragment {

    MainViewModel mViewModel;
    /**
     * A new object is made per view, and fetchData writes only the selected output into it.
     */
    private setup_values temporaryValues;

    /**
     * This is copied from the view model in onViewCreated and read by both the test button and
     * fetchData.
     */
    private int position;
    private AlertDialog dialog;

    Interface callback;
    private EditText et_turnON, et_turnOFF;
    private CheckBox cb_invert;
    private Spinner spin_AssignedDI;

    public NA40_Output_Fragment() {
        // Required empty public constructor
    }

    public static NA40_Output_Fragment newInstance() {
        return new NA40_Output_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_na40_output, container, false);
        temporaryValues = new setup_values();

        spin_AssignedDI = view.findViewById(R.id.spinner_assigned_DI);
        et_turnON = view.findViewById(R.id.et_turnON_message);
        et_turnOFF = view.findViewById(R.id.et_turnOFF_message);
        cb_invert = view.findViewById(R.id.cb_output_invert);

        Button btn_test = view.findViewById(R.id.btn_output_test);

        // This dialog holds only a progress bar and is cancelled in onDestroyView so it does not
        // outlive the view.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        ProgressBar progressBar = new ProgressBar(view.getContext());
        builder.setView(progressBar);
        dialog = builder.create();

        // Pressing sends a control message with the selected output's status, and releasing or
        // cancelling sends 0, so the output stays on only while the button is held. Returning
        // false leaves the touch to the button's normal handling.
        btn_test.setOnTouchListener((view1, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                if (view1 == btn_test) {

                    int output_status = 0;

                    // Each output maps to its own bit: LIST_DO_0 gives 1, LIST_DO_1 gives 2 and
                    // LIST_DO_2 gives 4. Any other position sends 0.
                    switch (position) {
                        case setup_values.LIST_DO_0:
                            output_status = 1;
                            break;
                        case setup_values.LIST_DO_1:
                            output_status = 2;
                            break;
                        case setup_values.LIST_DO_2:
                            output_status = 4;
                            break;
                        default:
                            break;
                    }

                    // The message is the control model id and the status in brackets, for example
                    // [id,2] when LIST_DO_1 is selected.
                    callback.send_ble_msg("[" + index.MODEL_ID_CONTROL_OUTPUTS + "," + output_status + "]");
                }

            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                if (view1 == btn_test) {
                    callback.send_ble_msg("[" + index.MODEL_ID_CONTROL_OUTPUTS + ",0]");
                }

            }

            return false;
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        position = mViewModel.getSettingsListPosition();

        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mViewModel.getSettingsListPosition()]);
        callback.changeButtons(true, true, true);

        ArrayAdapter<CharSequence> adapterDI = ArrayAdapter.createFromResource(getActivity(), R.array.assignDI_spinner, R.layout.custom_spinner_item);
        adapterDI.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_AssignedDI.setAdapter(adapterDI);

        // Position minus 13 picks the output entry. The stored assignedDI is used directly as the
        // spinner index, and the box is checked when isInverted is above 0.
        spin_AssignedDI.setSelection(mViewModel.getNA40Values().getOutputs().get(position-13).assignedDI);
        et_turnON.setText(mViewModel.getNA40Values().getOutputs().get(position-13).turnOn);
        et_turnOFF.setText(mViewModel.getNA40Values().getOutputs().get(position-13).turnOff);
        cb_invert.setChecked(mViewModel.getNA40Values().getOutputs().get(position-13).isInverted > 0);

        // Builds 00001 to 00005 hint at 1 to 18 characters per message and the other builds at 1
        // to 20, which matches the patterns in fetchData.
        switch (mViewModel.getNA40Values().getBuild()) {

            case "00001":

            case "00002":

            case "00003":

            case "00004":

            case "00005":

                et_turnON.setHint(String.format(getResources().getString(R.string.Message_Hint), "1", "18"));
                et_turnOFF.setHint(String.format(getResources().getString(R.string.Message_Hint), "1", "18"));

                break;

            default:

                et_turnON.setHint(String.format(getResources().getString(R.string.Message_Hint), "1", "20"));
                et_turnOFF.setHint(String.format(getResources().getString(R.string.Message_Hint), "1", "20"));

                break;

        }

        // Setting the flag back to false before validating keeps one request from being handled
        // twice. A valid form goes to writeData, and an invalid one goes to cancelDialog.
        mViewModel.getDoFetchData().observe(getViewLifecycleOwner(), aBoolean -> {

            if (aBoolean != null) {
                if (aBoolean) {
                    mViewModel.setDoFetchData(false);
                    boolean check = fetchData();
                    if (check) callback.writeData(temporaryValues);
                    else callback.cancelDialog();
                }
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog.cancel();
    }

    private boolean fetchData() {

        boolean success = false;
        boolean newDI = false;
        boolean newTurnON = false;
        boolean newTurnOFF = false;
        String errorText;
        String stringPattern;

        switch (mViewModel.getNA40Values().getBuild()) {

            case "00001":

            case "00002":

            case "00003":

            case "00004":

            case "00005":

                errorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "18");
                stringPattern = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,18}";

                break;

            default:

                errorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "20");
                stringPattern = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,20}";

                break;

        }

        // If any widget is missing, nothing is validated and false is returned.
        if (spin_AssignedDI != null && et_turnON != null && et_turnOFF != null && cb_invert != null) {

            int selectedDI = spin_AssignedDI.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 when nothing is selected, which fails this 0 to 6
            // check.
            newDI = (selectedDI >= 0) && (selectedDI <= 6);
            newTurnON = et_turnON.getText().toString().isEmpty() ? false : et_turnON.getText().toString().matches(stringPattern);
            newTurnOFF = et_turnOFF.getText().toString().isEmpty() ? false : et_turnOFF.getText().toString().matches(stringPattern);

            // Invalid messages are stored as empty strings
            String turnON = newTurnON ? et_turnON.getText().toString() : "";
            String turnOFF = newTurnOFF ? et_turnOFF.getText().toString() : "";

            // Spinner position 0 saves whatever the messages hold. For example, position 0 with an
            // empty on-message succeeds and stores an empty on-message. Any other position needs a
            // valid input choice and both messages.
            if ((newDI && newTurnON && newTurnOFF) || (selectedDI == 0)) {
                success = true;
                // The output is written at the same index, position minus 13, that was read, with
                // the invert box saved as 1 or 0.
                temporaryValues.setOutput(position-13, selectedDI, turnON, turnOFF, (cb_invert.isChecked() ? 1 : 0));
            } else {
                if (!newDI) {
                    // The spinner has no error field of its own, so its selected item view is
                    // given an error mark and red text.
                    TextView selectedView = (TextView) spin_AssignedDI.getSelectedView();
                    selectedView.setError("");
                    selectedView.setTextColor(Color.RED);
                }
                if (et_turnON != null && !newTurnON) et_turnON.setError(errorText);
                if (et_turnOFF != null && !newTurnOFF) et_turnOFF.setError(errorText);
            }
        }

        return success;

    }

    public void setCallback(Interface callback) {
        this.callback = callback;
    }

    /**
     * The host implements this; beyond saving and closing the dialog, this screen also needs
     * send_ble_msg for the test button.
     */
    public interface Interface {
        void writeData(setup_values temporaryValues);
        void cancelDialog();
        void update(Fragment fragment);
        void hideKeyboard(Context context,View view);
        void send_ble_msg(String message);
        void changeHeadline(String text);
        void changeButtons(Boolean button1, Boolean button2, Boolean button3);
    }
}
