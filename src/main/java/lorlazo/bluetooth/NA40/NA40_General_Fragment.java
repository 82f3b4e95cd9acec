/*
 * Edits the general settings of an NA40 device: its name, SIM PIN, status text, a 4-20 mA unit and
 * reference value, and a network mode choice kept in bits 11-12 of a shared bitfield. onCreateView
 * binds the widgets, and onViewCreated fills them from the activity-scoped MainViewModel and hides
 * fields by firmware build. When the view model's fetch flag turns true, fetchData validates the
 * inputs and on success the host receives a fresh setup_values through Interface.writeData.
 * setCallback must run before the view is created, because onViewCreated uses the callback at
 * once.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class NA40_General_Fragment extends Fragment {

    MainViewModel mViewModel;
    /**
     * A new object is made for each created view and only a successful fetchData fills it, so only
     * the fields set there carry edited values when it reaches writeData.
     */
    private setup_values temporaryValues;

    private Spinner spin_cmnb_selection;
    private TextView tv_cmnb_selection;

    Interface callback;
    private EditText et_name, et_pin;
    private TextView tv_build;
    private EditText et_status, et_420unit, et_420reference;
    private TextView tv_420unit, tv_420reference;


    public NA40_General_Fragment() {
        // Required empty public constructor
    }

    public static NA40_General_Fragment newInstance() {
        return new NA40_General_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_na40_general, container, false);
        temporaryValues = new setup_values();

        et_name = view.findViewById(R.id.et_setup_name);
        et_pin = view.findViewById(R.id.et_setup_pin);
        tv_build = view.findViewById(R.id.tv_setup_build2);
        et_status = view.findViewById(R.id.et_setup_status);
        et_420unit = view.findViewById(R.id.et_setup_420unit);
        et_420reference = view.findViewById(R.id.et_setup_420reference);
        tv_420unit = view.findViewById(R.id.tv_setup_420unit);
        tv_420reference = view.findViewById(R.id.tv_setup_420reference);
        tv_cmnb_selection = view.findViewById(R.id.tv_general_cmnb);
        spin_cmnb_selection = view.findViewById(R.id.spinner_general_cmnb);

        // The hint uses the same 0 and 8 limits as the PIN pattern checked in fetchData.
        et_pin.setHint(String.format(getResources().getString(R.string.SimPin_Error), "0", "8"));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoping to the activity returns the same MainViewModel the other settings screens use;
        // the factory and its new setup_values matter only when no model exists yet.
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        // The headline is the settings-list entry at the position the host stored in the view
        // model.
        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mViewModel.getSettingsListPosition()]);
        callback.changeButtons(true, true, true);

        // The build decides which fields apply: 00001 hides the 4-20 mA fields and the network
        // mode spinner, 00002 to 00006 hide only the spinner, and 00007 shows everything. 00008 or
        // any other build shows the spinner only for the MODEM_SIM7000X modem.
        switch (mViewModel.getNA40Values().getBuild()) {

            case "00001":

                et_420reference.setVisibility(View.GONE);
                tv_420reference.setVisibility(View.GONE);

                et_420unit.setVisibility(View.GONE);
                tv_420unit.setVisibility(View.GONE);

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00002":

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00003":

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00004":

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00005":

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00006":

                tv_cmnb_selection.setVisibility(View.GONE);
                spin_cmnb_selection.setVisibility(View.GONE);

                break;

            case "00007":

                break;

            case "00008":

            default:

                if (!mViewModel.getNA40Values().getModem().equals(setup_values.MODEM_SIM7000X)) {
                    tv_cmnb_selection.setVisibility(View.GONE);
                    spin_cmnb_selection.setVisibility(View.GONE);
                }

                break;
        }

        // Hidden fields are still filled, so fetchData validates their loaded values too.
        et_name.setText(mViewModel.getNA40Values().getName());
        et_pin.setText(mViewModel.getNA40Values().getPIN());
        tv_build.setText(mViewModel.getNA40Values().getBuild());
        et_status.setText(mViewModel.getNA40Values().getStatus());
        et_420unit.setText(mViewModel.getNA40Values().getUnit());
        et_420reference.setText(String.valueOf(mViewModel.getNA40Values().getReference_20ma()));

        ArrayAdapter<CharSequence> adapterCMNB = ArrayAdapter.createFromResource(requireActivity(), R.array.CMNB_SELECTION, R.layout.custom_spinner_item);
        adapterCMNB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_cmnb_selection.setAdapter(adapterCMNB);

        // Bits 11-12 of the bitfield hold the network mode selection
        if (mViewModel.getBitField_1().getValue() != null) {
            // Shifting by 11 and masking with 3 reads the two-bit field, and subtracting 1 turns
            // it into a spinner index. A field of 2 gives index 1, while a field of 0 gives -1 and
            // leaves the spinner on its default item.
            int index = (mViewModel.getBitField_1().getValue() >> 11 & 3) - 1;
            if (index >= 0) spin_cmnb_selection.setSelection(index);
        }

        // Setting the flag back to false before validating keeps one request from being handled
        // twice, for example when LiveData hands its latest value to a newly created view. A valid
        // form goes to writeData, and an invalid one closes the host's dialog through
        // cancelDialog.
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
    }

    private boolean fetchData() {
        // These characters are allowed in the name and status besides letters and digits. Inside
        // the character class the escaped hyphen is literal and the trailing space permits spaces.
        final String pattern_extra_chars = "!#$%&()\\-@_{}. ";

        boolean success = false;
        boolean newName = false;
        String namePattern;
        boolean newStatus = false;
        String statusPattern;
        boolean newPIN = false;
        final int pattern_pin = 8;
        boolean new420unit = false;
        final int pattern_420unit = 4;
        boolean new420reference = false;

        // Work starts from the loaded bitfield, or from 0 when none is loaded, so bits other than
        // 11 and 12 are written back unchanged.
        int newBitfield = mViewModel.getBitField_1().getValue() != null ? mViewModel.getBitField_1().getValue() : 0;
        String nameErrorText;
        String statusErrorText;

        // Builds 00001 to 00005 allow names of up to 9 characters and status text of up to 18.
        // Every other build allows 20 for both, and only those builds can change the network mode
        // bits.
        switch (mViewModel.getNA40Values().getBuild()) {

            case "00001":

            case "00002":

            case "00003":

            case "00004":

            case "00005":

                nameErrorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "9");
                statusErrorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "18");
                namePattern = "[a-zA-Z0-9" + pattern_extra_chars + "]{1,9}";
                statusPattern = "[a-zA-Z0-9" + pattern_extra_chars + "]{1,18}";

                break;

            default:

                nameErrorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "20");
                statusErrorText = getResources().getString(R.string.AllowedCharacters) +
                        "\n" + String.format(getResources().getString(R.string.MinCharacters), "1") +
                        "\n" + String.format(getResources().getString(R.string.MaxCharacters), "20");

                // Build "00007" shows the spinner for every modem, so its choice is written too.
                if (mViewModel.getNA40Values().getBuild().equals("00007") || mViewModel.getNA40Values().getModem().equals(setup_values.MODEM_SIM7000X)) {

                    // The spinner position plus 1 becomes the bits 11-12 value, which mirrors the
                    // read in onViewCreated. Position 1 sets bit 12 and clears bit 11, giving a
                    // field value of 2. With nothing selected the position is -1, no case matches
                    // and the bits stay as loaded.
                    switch (spin_cmnb_selection.getSelectedItemPosition() + 1) {

                        case 1:
                            newBitfield |= (1 << 11);
                            newBitfield &= ~(1 << 12);
                            break;

                        case 2:
                            newBitfield &= ~(1 << 11);
                            newBitfield |= (1 << 12);
                            break;

                        case 3:
                            newBitfield |= (1 << 11);
                            newBitfield |= (1 << 12);
                            break;

                    }

                }

                namePattern = "[a-zA-Z0-9" + pattern_extra_chars + "]{1,20}";
                statusPattern = "[a-zA-Z0-9" + pattern_extra_chars + "]{1,20}";

                break;

        }

        // Each check is false when its field is missing. The PIN may be empty or up to 8 digits,
        // and the unit may be empty or up to 4 letters.
        newName = et_name != null ? et_name.getText().toString().matches(namePattern) : false;
        newStatus = et_status != null ? et_status.getText().toString().matches(statusPattern) : false;
        newPIN = et_pin != null ? et_pin.getText().toString().matches( "\\d{0," + pattern_pin + "}" ) : false;
        new420unit = et_420unit != null ? et_420unit.getText().toString().matches( "[a-zA-Z]{0," + pattern_420unit + "}" ) : false;
        // The 1-4 digit pattern is checked before parsing, so parseInt never meets a non-number or
        // an overflow. The range check then rejects values such as 1500 and accepts 0 through
        // 1000.
        new420reference = et_420reference != null ? (et_420reference.getText().toString().matches( "\\d{1,4}" ) ? (Integer.parseInt(et_420reference.getText().toString()) >= 0 && Integer.parseInt(et_420reference.getText().toString()) <= 1000) : false) : false;

        // All five checks must pass before anything is stored, so a failed attempt leaves
        // temporaryValues untouched.
        if (newPIN && newName && newStatus && new420unit && new420reference) {
            success = true;
            temporaryValues.setName(et_name.getText().toString());
            if (!et_pin.getText().toString().isEmpty()) {
                temporaryValues.setPin(et_pin.getText().toString());
            } else {
                temporaryValues.setPin("");
            }
            temporaryValues.setStatus(et_status.getText().toString());
            temporaryValues.setUnit(et_420unit.getText().toString());
            temporaryValues.setReference_20ma(Integer.parseInt(et_420reference.getText().toString()));
            temporaryValues.setBitfield_1(newBitfield);
        } else {
            // Only fields that failed get an error, and each message states that field's limits.
            if (et_pin != null && !newPIN) et_pin.setError(String.format(getResources().getString(R.string.SimPin_Error), "0", "8"));
            if (et_name != null && !newName) et_name.setError(nameErrorText);
            if (et_status != null && !newStatus) et_status.setError(statusErrorText);
            if (et_420unit != null && !new420unit) et_420unit.setError(getResources().getString(R.string.AllowedCharactersUnit));
            if (et_420reference != null && !new420reference) et_420reference.setError("0 - 1000");
        }

        return success;
    }

    public void setCallback(Interface callback) {
        this.callback = callback;
    }

    /**
     * The host implements this to take validated values, close its dialog, and set the headline
     * and the three buttons.
     */
    public interface Interface {
        void writeData(setup_values temporaryValues);
        void cancelDialog();
        void update(Fragment fragment);
        void hideKeyboard(Context context,View view);
        void changeHeadline(String text);
        void changeButtons(Boolean button1, Boolean button2, Boolean button3);
    }
}
