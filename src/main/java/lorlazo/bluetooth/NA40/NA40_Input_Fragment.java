/*
 * A settings screen for one alarm input: it reads that input's stored values from a MainViewModel
 * shared with the host activity, fills phone and mail checkboxes, spinners and text fields, and
 * hides or shows controls by the kind of input and by the build string. The selected settings-list
 * position picks the input, and position-3 is its index into getInputs(). Saving is driven from
 * outside: when the view model's doFetchData turns true, the observer runs fetchData, which checks
 * every entry. If all entries pass, it packs them with bitfield_1 into temporaryValues and hands
 * that to callback.writeData. Otherwise it marks the bad fields and calls callback.cancelDialog.
 * setCallback must run before the view is created, because onViewCreated calls the callback at
 * once.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

/**
 * Fragment that edits one input entry; the same layout serves the keep-alive, SSM, digital and
 * analog inputs, with unused controls set to GONE.
 */
public class NA40_Input_Fragment extends Fragment {

    /**
     * Activity-scoped view model, so this fragment sees the same device values and flags as the
     * host and the other settings screens.
     */
    MainViewModel mViewModel;
    /**
     * Host receiver for headline, button, write and cancel requests; it stays null until
     * setCallback is called.
     */
    Interface callback;

    // UI
    private TextView tv_Email,tv_Repeat,tv_Delay,tv_Trigger,tv_AlarmAck,tv_Sensorvalue,tv_hystere,tv_Inverted,tv_Fehlerausloesung,tv_ConditionFixed,tv_Repeat2,tv_Delay2,tv_TriggerTime,tv_explanation;
    private SwitchCompat sw_Inverted,sw_AlarmAck,sw_Fehlerausloesung,sw_ConditionFixed;
    private EditText et_Sensorvalue;
    private Spinner spin_Trigger, spin_Repeat, spin_Delay , spin_hysterese;
    private EditText et_input_message,et_Repeat,et_Delay,et_TriggerTime;
    private CheckBox cb_input_tel1,cb_input_tel2,cb_input_tel3,cb_input_tel4,
            cb_input_mail1,cb_input_mail2,cb_input_mail3,cb_input_mail4;

    // values
    // position from buttonlist
    private int position;
    /**
     * Build string from the device values; every switch on it treats "00001" as the spinner-based
     * layout and any unknown string like "00006".
     */
    private String build;
    /**
     * Upper limit for the analog trigger value: 200 (tenths of mA) on build "00001", otherwise
     * getReference_20ma(); it is set only in the analog branch, and fetchData compares against it.
     */
    private int reference;
    /**
     * Range text such as "0 - 500", shown as the sensor field hint and reused as its error
     * message.
     */
    private String sensorErrorStr;
    /**
     * Working copy of the shared flag word: bit 1 holds the Fehlerausloesung switch of LIST_DI_0,
     * and bit position-2 holds the "fixed" switch of an input. fetchData edits it and stores it
     * with the input values.
     */
    private int bitfield_1;
    /**
     * Output object filled only when fetchData passes, then handed to callback.writeData.
     */
    private setup_values temporaryValues;

    /**
     * Takes no arguments; which input to show comes from the view model's settings-list position
     * when the view is created.
     */
    public static NA40_Input_Fragment newInstance() {
        return new NA40_Input_Fragment();
    }

    /**
     * Inflates the layout, starts a fresh output object and zero flag word, binds all views, and
     * adds units to three labels; data is filled later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_na40_input, container, false);

        // A new setup_values each time the view is built, so a write carries only what this
        // screen's last passed check put into it.
        temporaryValues = new setup_values();
        bitfield_1 = 0;

        // Findviews
        cb_input_tel1 = view.findViewById(R.id.cb_input_tel1);
        cb_input_tel2 = view.findViewById(R.id.cb_input_tel2);
        cb_input_tel3 = view.findViewById(R.id.cb_input_tel3);
        cb_input_tel4 = view.findViewById(R.id.cb_input_tel4);
        cb_input_mail1 = view.findViewById(R.id.cb_input_mail1);
        cb_input_mail2 = view.findViewById(R.id.cb_input_mail2);
        cb_input_mail3 = view.findViewById(R.id.cb_input_mail3);
        cb_input_mail4 = view.findViewById(R.id.cb_input_mail4);
        spin_Trigger = view.findViewById(R.id.spinner_Trigger);
        spin_Repeat = view.findViewById(R.id.spinner_Repeat);
        spin_Delay = view.findViewById(R.id.spinner_setup_delay);
        spin_hysterese = view.findViewById(R.id.spinner_setup_hysterese);
        tv_Email = view.findViewById(R.id.tv_Email);
        tv_Trigger = view.findViewById(R.id.tv_Trigger);
        tv_Sensorvalue = view.findViewById(R.id.tv_Sensorvalue);
        tv_hystere = view.findViewById(R.id.tv_setup_hysterese);
        tv_Inverted = view.findViewById(R.id.tv_Inverted);
        tv_AlarmAck = view.findViewById(R.id.tv_Alarm_Acknowledgement);
        tv_Delay = view.findViewById(R.id.tv_setup_delay);
        tv_Repeat = view.findViewById(R.id.tv_Repeat);
        tv_explanation = view.findViewById(R.id.tv_explanation);
        et_Sensorvalue = view.findViewById(R.id.et_Sensorvalue);
        et_input_message = view.findViewById(R.id.et_input_message);
        sw_Inverted = view.findViewById(R.id.sw_Inverted);
        sw_AlarmAck = view.findViewById(R.id.sw_Alarm_Acknowledgement);
        tv_Repeat2 = view.findViewById(R.id.tv_Repeat2);
        tv_Delay2 = view.findViewById(R.id.tv_setup_delay2);
        tv_TriggerTime = view.findViewById(R.id.tv_triggerTime);
        et_Repeat = view.findViewById(R.id.et_repeat);
        et_Delay =view.findViewById(R.id.et_delay);
        et_TriggerTime = view.findViewById(R.id.et_triggerTime);
        // The 0 - 60 hints match the range fetchData accepts for repeat, delay and trigger time.
        et_Repeat.setHint("0 - 60");
        et_Delay.setHint("0 - 60");
        et_TriggerTime.setHint("0 - 60");
        // The unit is appended to the freshly inflated label text, so recreating the view does not
        // stack a second "(min)".
        tv_Repeat2.setText(String.format("%s(min)",tv_Repeat2.getText().toString()));
        tv_Delay2.setText(String.format("%s(min)",tv_Delay2.getText().toString()));
        tv_TriggerTime.setText(String.format("%s(sec)",tv_TriggerTime.getText().toString()));
        tv_Fehlerausloesung = view.findViewById(R.id.tv_Fehlerausloesung);
        sw_Fehlerausloesung = view.findViewById(R.id.sw_Fehlerausloesung);
        tv_ConditionFixed = view.findViewById(R.id.tv_Condition_fixed);
        sw_ConditionFixed = view.findViewById(R.id.sw_Condition_fixed);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fills the controls from the view model, picks the layout variant, and registers the save
        // trigger; it needs callback to be set already.
        super.onViewCreated(view, savedInstanceState);

        // init viewModel
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        // set Headline
        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mViewModel.getSettingsListPosition()]);

        callback.changeButtons(true,true,true);

        // disable empty phone and mail entries
        if (mViewModel.getNA40Values().getPhoneNumbers().get(0).isEmpty()){
            cb_input_tel1.setEnabled(false);
        }
        if (mViewModel.getNA40Values().getPhoneNumbers().get(1).isEmpty()){
            cb_input_tel2.setEnabled(false);
        }
        if (mViewModel.getNA40Values().getPhoneNumbers().get(2).isEmpty()){
            cb_input_tel3.setEnabled(false);
        }
        if (mViewModel.getNA40Values().getPhoneNumbers().get(3).isEmpty()){
            cb_input_tel4.setEnabled(false);
        }
        if (mViewModel.getNA40Values().getEmailAdresses().get(0).isEmpty()){
            cb_input_mail1.setEnabled(false);

        }
        if (mViewModel.getNA40Values().getEmailAdresses().get(1).isEmpty()){
            cb_input_mail2.setEnabled(false);

        }
        if (mViewModel.getNA40Values().getEmailAdresses().get(2).isEmpty()){
            cb_input_mail3.setEnabled(false);

        }
        if (mViewModel.getNA40Values().getEmailAdresses().get(3).isEmpty()){
            cb_input_mail4.setEnabled(false);

        }

        // The checkbox label is the stored number or address itself, so an empty slot shows an
        // empty, disabled box.
        cb_input_tel1.setText(mViewModel.getNA40Values().getPhoneNumbers().get(0));
        cb_input_tel2.setText(mViewModel.getNA40Values().getPhoneNumbers().get(1));
        cb_input_tel3.setText(mViewModel.getNA40Values().getPhoneNumbers().get(2));
        cb_input_tel4.setText(mViewModel.getNA40Values().getPhoneNumbers().get(3));

        cb_input_mail1.setText(mViewModel.getNA40Values().getEmailAdresses().get(0));
        cb_input_mail2.setText(mViewModel.getNA40Values().getEmailAdresses().get(1));
        cb_input_mail3.setText(mViewModel.getNA40Values().getEmailAdresses().get(2));
        cb_input_mail4.setText(mViewModel.getNA40Values().getEmailAdresses().get(3));

        // get position from button list
        position = mViewModel.getSettingsListPosition();

        // get build
        build = mViewModel.getNA40Values().getBuild();

        // set checks phone mail
        cb_input_tel1.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x1) > 0);
        cb_input_tel2.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x2) > 0);
        cb_input_tel3.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x4) > 0);
        cb_input_tel4.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x8) > 0);

        cb_input_mail1.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x10) > 0);
        cb_input_mail2.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x20) > 0);
        cb_input_mail3.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x40) > 0);
        cb_input_mail4.setChecked((mViewModel.getNA40Values().getInputs().get(position-3).phonemail & 0x80) > 0);

        // Changing the first phone box clears any error mark left on it by a failed check.
        cb_input_tel1.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_tel2.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_tel3.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_tel4.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_mail1.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_mail2.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_mail3.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));
        cb_input_mail4.setOnCheckedChangeListener((buttonView,settings) -> cb_input_tel1.setError(null));

        // E-Mail funktionalität deaktiviert
        tv_Email.setVisibility(View.GONE);
        cb_input_mail1.setVisibility(View.GONE);
        cb_input_mail2.setVisibility(View.GONE);
        cb_input_mail3.setVisibility(View.GONE);
        cb_input_mail4.setVisibility(View.GONE);

        // create arrayadapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.repeat_spinner, R.layout.custom_spinner_item);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(requireActivity(),
                R.array.delay_spinner, R.layout.custom_spinner_item);

        // specify dropdown layout
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // apply the adapter to spinner
        spin_Repeat.setAdapter(adapter);
        spin_Delay.setAdapter(adapter2);

        // set values from livedata
        spin_Delay.setSelection(
                mViewModel.getNA40Values().getInputs().get(position-3).delay);
        spin_Repeat.setSelection(
                mViewModel.getNA40Values().getInputs().get(position-3).repeat);

        et_input_message.setText(
                mViewModel.getNA40Values().getInputs().get(position-3).message);

        // The same stored numbers also go into the text fields, where fetchData reads them as
        // minutes (or seconds for trigger time) on the other builds.
        et_Repeat.setText(String.valueOf(
                mViewModel.getNA40Values().getInputs().get(position-3).repeat));
        et_Delay.setText(String.valueOf(
                mViewModel.getNA40Values().getInputs().get(position-3).delay));
        et_TriggerTime.setText(String.valueOf(
                mViewModel.getNA40Values().getInputs().get(position-3).triggerTime));

        // set bitfield from viewmodel
        if (mViewModel.getBitField_1().getValue()  != null){
            bitfield_1 = mViewModel.getBitField_1().getValue();
        }


        // Special case 'Keep Alive message'
        if (position == setup_values.LIST_KeepAlive){

            // create arrayadapter
            ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(requireActivity(),
                    R.array.KeepAlive_spinner, R.layout.custom_spinner_item);

            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spin_Trigger.setAdapter(adapter3);

            // triggervalue is used as the index into the keep-alive spinner, and fetchData stores
            // the selected index back.
            spin_Trigger.setSelection(
                    mViewModel.getNA40Values().getInputs().get(position-3).triggervalue);


            tv_Sensorvalue.setVisibility(View.GONE);
            tv_hystere.setVisibility(View.GONE);
            et_Sensorvalue.setVisibility(View.GONE);
            spin_hysterese.setVisibility(View.GONE);
            tv_Repeat.setVisibility(View.GONE);
            spin_Repeat.setVisibility(View.GONE);
            sw_Inverted.setVisibility(View.GONE);
            tv_Inverted.setVisibility(View.GONE);
            sw_AlarmAck.setVisibility(View.GONE);
            tv_AlarmAck.setVisibility(View.GONE);
            tv_Delay.setVisibility(View.GONE);
            spin_Delay.setVisibility(View.GONE);
            tv_Repeat2.setVisibility(View.GONE);
            tv_Delay2.setVisibility(View.GONE);
            tv_TriggerTime.setVisibility(View.GONE);
            et_Repeat.setVisibility(View.GONE);
            et_Delay.setVisibility(View.GONE);
            et_TriggerTime.setVisibility(View.GONE);
            tv_Fehlerausloesung.setVisibility(View.GONE);
            sw_Fehlerausloesung.setVisibility(View.GONE);
            // Keep Alive Nachricht is never fixed
            tv_ConditionFixed.setVisibility(View.GONE);
            sw_ConditionFixed.setVisibility(View.GONE);

            tv_explanation.setText(getResources().getString(R.string.explanation_input_KeepAlive));

            // Special case 'SSM-Gerät'
        }else if (position == setup_values.LIST_SSM){

            // The SSM input has no trigger spinner; its triggervalue is shown as the inverted
            // switch, where any value above zero counts as on.
            sw_Inverted.setChecked((
                    mViewModel.getNA40Values().getInputs().get(position - 3).triggervalue) > 0);

            sw_AlarmAck.setChecked((mViewModel.getNA40Values().getInputs().get(position - 3).alarmAck) > 0);

            tv_Sensorvalue.setVisibility(View.GONE);
            tv_hystere.setVisibility(View.GONE);
            et_Sensorvalue.setVisibility(View.GONE);
            spin_hysterese.setVisibility(View.GONE);
            tv_Trigger.setVisibility(View.GONE);
            spin_Trigger.setVisibility(View.GONE);
            tv_Fehlerausloesung.setVisibility(View.GONE);
            sw_Fehlerausloesung.setVisibility(View.GONE);
            tv_ConditionFixed.setVisibility(View.GONE);
            sw_ConditionFixed.setVisibility(View.GONE);

            // Build "00001" keeps the repeat and delay spinners and hides the text fields; later
            // builds do the opposite, and "00006" or any unknown build also shows the "fixed"
            // switch.
            switch (build){
                case "00001":
                    tv_Repeat2.setVisibility(View.GONE);
                    tv_Delay2.setVisibility(View.GONE);
                    tv_TriggerTime.setVisibility(View.GONE);
                    et_Repeat.setVisibility(View.GONE);
                    et_Delay.setVisibility(View.GONE);
                    et_TriggerTime.setVisibility(View.GONE);
                    break;
                case "00002":
                case "00003":
                case "00004":
                case "00005":
                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);
                    break;
                case "00006":
                default:

                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);

                    tv_ConditionFixed.setVisibility(View.VISIBLE);
                    sw_ConditionFixed.setVisibility(View.VISIBLE);

                    // The SSM "fixed" state is read from bit 2 of the flag word.
                    sw_ConditionFixed.setChecked((bitfield_1 & (1 << 2)) != 0);
                    break;
            }

            tv_explanation.setText(getResources().getString(R.string.explanation_input_SSM));

            // Digital Inputs
        }else if (position >= setup_values.LIST_DI_0 && position <= setup_values.LIST_DI_5){

            // create arrayadapter
            ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(requireActivity(),
                    R.array.digital_trigger_spinner, R.layout.custom_spinner_item);

            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spin_Trigger.setAdapter(adapter3);

            // set selected spinner item
            spin_Trigger.setSelection(
                    mViewModel.getNA40Values().getInputs().get(position-3).triggervalue);

            spin_Trigger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Bit 1 is the Fehlerausloesung flag; it is preset here even though the switch is
            // shown only for LIST_DI_0 on builds "00003" and later.
            sw_Fehlerausloesung.setChecked((bitfield_1 & (1 << 1)) != 0);

            tv_Sensorvalue.setVisibility(View.GONE);
            tv_hystere.setVisibility(View.GONE);
            et_Sensorvalue.setVisibility(View.GONE);
            spin_hysterese.setVisibility(View.GONE);
            sw_Inverted.setVisibility(View.GONE);
            tv_Inverted.setVisibility(View.GONE);
            sw_AlarmAck.setVisibility(View.GONE);
            tv_AlarmAck.setVisibility(View.GONE);
            tv_Fehlerausloesung.setVisibility(View.GONE);
            sw_Fehlerausloesung.setVisibility(View.GONE);
            tv_ConditionFixed.setVisibility(View.GONE);
            sw_ConditionFixed.setVisibility(View.GONE);

            // As for SSM, build "00001" uses spinners; "00002" uses text fields only; "00003" to
            // "00005" add Fehlerausloesung for LIST_DI_0, and "00006" or unknown also show the
            // "fixed" switch.
            switch (build){
                case "00001":
                    tv_Repeat2.setVisibility(View.GONE);
                    tv_Delay2.setVisibility(View.GONE);
                    tv_TriggerTime.setVisibility(View.GONE);
                    et_Repeat.setVisibility(View.GONE);
                    et_Delay.setVisibility(View.GONE);
                    et_TriggerTime.setVisibility(View.GONE);
                    break;
                case "00002":
                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);
                    break;
                case "00003":
                case "00004":
                case "00005":
                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);

                    if (position == setup_values.LIST_DI_0){
                        tv_Fehlerausloesung.setVisibility(View.VISIBLE);
                        sw_Fehlerausloesung.setVisibility(View.VISIBLE);
                    }
                    break;
                case "00006":
                default:

                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);

                    if (position == setup_values.LIST_DI_0){
                        tv_Fehlerausloesung.setVisibility(View.VISIBLE);
                        sw_Fehlerausloesung.setVisibility(View.VISIBLE);
                    }

                    tv_ConditionFixed.setVisibility(View.VISIBLE);
                    sw_ConditionFixed.setVisibility(View.VISIBLE);

                    // (position+3)-5 is position-2, the same bit fetchData writes for this input,
                    // so a saved switch shows up again checked.
                    sw_ConditionFixed.setChecked((bitfield_1 & (1 << ((position+3) - 5))) != 0);
                    break;
            }

            tv_explanation.setText(getResources().getString(R.string.explanation_input_digital));

            // Analog Inputs
        }else if (position >= setup_values.LIST_SEN_MIN && position <= setup_values.LIST_SEN_MAX){

            String sensor_str;
            if (position == setup_values.LIST_SEN_MIN){
                sensor_str = getResources().getString(R.string.Sensor_Lesser_Than);
                tv_explanation.setText(getResources().getString(R.string.explanation_input_analog_lesser));
            }else{
                sensor_str = getResources().getString(R.string.Sensor_Greater_Than);
                tv_explanation.setText(getResources().getString(R.string.explanation_input_analog_greater));
            }
            // Build "00001" works in tenths of a milliamp with a fixed top of 200 (20.0 mA). Other
            // builds take the top and the unit from the device values: for example, a reference of
            // 500 gives the hint "0 - 500".
            switch (build){
                case "00001":
                    reference = 200;
                    sensorErrorStr = "0.0 - 20.0";
                    sensor_str += "(mA)";
                    break;
                case "00002":
                case "00003":
                case "00004":
                case "00005":
                case "00006":
                default:
                    reference = mViewModel.getNA40Values().getReference_20ma();
                    sensorErrorStr = "0 - "+ reference;
                    sensor_str += "("+ mViewModel.getNA40Values().getUnit() +")";
                    break;
            }

            tv_Sensorvalue.setText(sensor_str);
            et_Sensorvalue.setHint(sensorErrorStr);

            int triggerValue = mViewModel.getNA40Values().getInputs().get(position-3).triggervalue;

            // Build "00001" stores tenths of a milliamp and takes the value with one decimal.
            et_Sensorvalue.setText(build.equals("00001") ? String.valueOf(triggerValue / 10.0) : String.valueOf(triggerValue));

            // create spinner
            ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(requireActivity(),
                    R.array.hysterese_spinner, R.layout.custom_spinner_item);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin_hysterese.setAdapter(adapter3);
            // The stored hysteresis is the index into hysterese_spinner, and fetchData stores the
            // selected index back.
            spin_hysterese.setSelection(mViewModel.getNA40Values().getInputs().get(position-3).getHysterese());


            tv_Trigger.setVisibility(View.GONE);
            spin_Trigger.setVisibility(View.GONE);
            sw_Inverted.setVisibility(View.GONE);
            tv_Inverted.setVisibility(View.GONE);
            sw_AlarmAck.setVisibility(View.GONE);
            tv_AlarmAck.setVisibility(View.GONE);
            tv_Fehlerausloesung.setVisibility(View.GONE);
            sw_Fehlerausloesung.setVisibility(View.GONE);
            tv_ConditionFixed.setVisibility(View.GONE);
            sw_ConditionFixed.setVisibility(View.GONE);

            switch (build){
                case "00001":

                    tv_Repeat2.setVisibility(View.GONE);
                    tv_Delay2.setVisibility(View.GONE);
                    tv_TriggerTime.setVisibility(View.GONE);
                    et_Repeat.setVisibility(View.GONE);
                    et_Delay.setVisibility(View.GONE);
                    et_TriggerTime.setVisibility(View.GONE);
                    et_input_message.setHint(String.format(getResources().getString(R.string.Message_Hint),"1","18"));
                    break;
                case "00002":
                case "00003":
                case "00004":
                case "00005":
                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);
                    et_input_message.setHint(String.format(getResources().getString(R.string.Message_Hint),"1","20"));
                    break;
                case "00006":
                default:

                    tv_Repeat.setVisibility(View.GONE);
                    tv_Delay.setVisibility(View.GONE);
                    spin_Repeat.setVisibility(View.GONE);
                    spin_Delay.setVisibility(View.GONE);
                    et_input_message.setHint(String.format(getResources().getString(R.string.Message_Hint),"1","20"));

                    tv_ConditionFixed.setVisibility(View.VISIBLE);
                    sw_ConditionFixed.setVisibility(View.VISIBLE);

                    // (position+9)-11 is again position-2, matching the bit fetchData writes for
                    // the analog inputs.
                    sw_ConditionFixed.setChecked((bitfield_1 & (1 << ((position+9) - 11))) != 0);
                    break;
            }
        }

        // Runs after every branch above, so this hint replaces any message hint set there: 18
        // characters for builds up to "00005", 20 otherwise, the same limits fetchData checks.
        switch (build){
            case "00001":
            case "00002":
            case "00003":
            case "00004":
            case "00005":
                et_input_message.setHint(String.format(getResources().getString(R.string.Message_Hint),"1","18"));
                break;
            case "00006":
            default:
                et_input_message.setHint(String.format(getResources().getString(R.string.Message_Hint),"1","20"));
                break;
        }

        // The host asks for a save by setting doFetchData to true.
        mViewModel.getDoFetchData().observe(getViewLifecycleOwner(),onDo->{
            if (onDo != null){
                if (onDo){
                    // The flag is reset before the check so that a redelivered true, for example
                    // when the view is recreated, does not start a second write.
                    mViewModel.setDoFetchData(false);
                    // check input
                    if (fetchData()){
                        // write data
                        callback.writeData(temporaryValues);
                    }else {
                        callback.cancelDialog();
                    }
                }
            }
          });
    }


    // return true if checks is ok else false
    private boolean fetchData() {

        // Checks all visible inputs and, on success, loads temporaryValues; first it builds the
        // message rule text and regex for the build.
        String allowedChar;
        String allowedPattern;

        // set allowed chars and pattern from min and max
        switch (mViewModel.getNA40Values().getBuild()) {
            case "00001":
            case "00002":
            case "00003":
            case "00004":
            case "00005":

                allowedChar = getResources().getString(R.string.AllowedCharacters) + "\n" +
                        String.format(getResources().getString(R.string.MinCharacters),"1") + "\n" +
                        String.format(getResources().getString(R.string.MaxCharacters),"18");

                // Letters, digits, space and the listed symbols, 1 to 18 long; the hyphen is
                // escaped so it is literal inside the class, and matches() needs the whole message
                // to fit.
                allowedPattern = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,18}";

                break;
            case "00006":
            default:

                allowedChar = getResources().getString(R.string.AllowedCharacters) + "\n" +
                        String.format(getResources().getString(R.string.MinCharacters),"1") + "\n" +
                        String.format(getResources().getString(R.string.MaxCharacters),"20");

                allowedPattern = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,20}";
                break;
        }

        // values
        int trigger = 0;
        int repeat = 0;
        int delay = 0;
        int triggerTime = 0;
        int hysterese = 0;
        int alarmAck = 0;
        int phonemail = 0;
        // check
        boolean sensor_ok = true;
        boolean repeat_ok = false;
        boolean delay_ok = false;
        boolean triggerTime_ok = false;
        boolean message_ok = false;

        // The SSM input saves its switches as 0 or 1: inverted as the trigger value and
        // acknowledgement as alarmAck.
        if (position == setup_values.LIST_SSM){
            trigger = sw_Inverted.isChecked() ? 1 : 0;
            alarmAck = sw_AlarmAck.isChecked() ? 1 : 0;
        }else if (position == setup_values.LIST_KeepAlive || (position >= setup_values.LIST_DI_0 && position <= setup_values.LIST_DI_5)){
            if (spin_Trigger == null)return false;
            trigger = spin_Trigger.getSelectedItemPosition();

            // position 3 keepalive has other spinner values Delay for example
            if (position == setup_values.LIST_KeepAlive){
                repeat_ok = true;
                delay_ok = true;
                triggerTime_ok = true;
            }
        }else{
            // Analog input: the text must fit the build's format and range, or sensor_ok ends
            // false.
            if (et_Sensorvalue == null)return false;
            if (!et_Sensorvalue.getText().toString().isEmpty()){
                switch (build){
                    case "00001":

                        // Build "00001" wants one or two digits, a dot and one decimal. For
                        // example, "12.5" is saved as 125, while "5" or "12.55" fail the pattern;
                        // 20.0 is the top, giving 200.
                        if (et_Sensorvalue.getText().toString().matches("\\d{1,2}\\.\\d")){
                            double number = Double.parseDouble(et_Sensorvalue.getText().toString());
                            if (number >= 0.0 && (number <= 20)){
                                sensor_ok = true;
                                trigger = (int) (number * 10);
                            }else {
                                sensor_ok = false;
                            }
                        }else{
                            sensor_ok = false;
                        }
                        break;

                    case "00002":
                    case "00003":
                    case "00004":
                    case "00005":
                    case "00006":
                    default:

                        // Other builds take up to four digits and compare them with reference. For
                        // example, with reference 500, "750" fails and trigger is reset to 0,
                        // while "0500" parses to 500 and passes.
                        if (et_Sensorvalue.getText().toString().matches("\\d{1,4}")){
                            trigger = Integer.parseInt(et_Sensorvalue.getText().toString());
                            if (trigger >= 0 && (trigger <= reference)){
                                sensor_ok = true;
                            }else {
                                trigger = 0;
                                sensor_ok = false;
                            }
                        }else {
                            sensor_ok = false;
                        }
                        break;
                }

            }else {
                sensor_ok = false;
            }
            if (spin_hysterese == null)return false;
            // The hysteresis is saved as the selected spinner index.
            hysterese = spin_hysterese.getSelectedItemPosition();
        }

        // Build "00001" takes repeat and delay as spinner indices, which are always valid, and has
        // no trigger time. Other builds parse the three text fields.
        switch (build){
            case "00001":
                // get spinner repeat
                repeat = spin_Repeat.getSelectedItemPosition();
                // get spinner delay
                delay = spin_Delay.getSelectedItemPosition();
                // repeat, delay and trigger time are always valid
                repeat_ok = true;
                delay_ok = true;
                triggerTime_ok = true;
                break;
            case "00002":
            case "00003":
            case "00004":
            case "00005":
            case "00006":
            default:
                // Each field must hold one or two digits within 0 to 60: "45" passes, "75" fails
                // the range, and an empty field or "4a" fails the pattern. A failed field saves 0
                // and leaves its flag false.
                if (et_Repeat != null){
                    if (!et_Repeat.getText().toString().isEmpty()){
                        if (et_Repeat.getText().toString().matches("\\d{1,2}")){
                            repeat = Integer.parseInt(et_Repeat.getText().toString());
                            if (repeat >= 0 && (repeat <= 60)){
                                repeat_ok = true;
                            }else {
                                repeat = 0;
                            }
                        }else {
                            repeat = 0;
                        }
                    }else {
                        repeat = 0;
                    }
                }else {
                    repeat = 0;
                }
                if (et_Delay != null){
                    if (!et_Delay.getText().toString().isEmpty()){
                        if (et_Delay.getText().toString().matches("\\d{1,2}")){
                            delay = Integer.parseInt(et_Delay.getText().toString());
                            if (delay >= 0 && (delay <= 60)){
                                delay_ok = true;
                            }else {
                                delay = 0;
                            }
                        }else {
                            delay = 0;
                        }
                    }else {
                        delay = 0;
                    }
                }else {
                    delay = 0;
                }
                if (et_TriggerTime != null){
                    if (!et_TriggerTime.getText().toString().isEmpty()){
                        if (et_TriggerTime.getText().toString().matches("\\d{1,2}")){
                            triggerTime = Integer.parseInt(et_TriggerTime.getText().toString());
                            if (triggerTime >= 0 && (triggerTime <= 60)){
                                triggerTime_ok = true;
                            }else {
                                triggerTime = 0;
                            }
                        }else {
                            triggerTime = 0;
                        }
                    }else {
                        triggerTime = 0;
                    }
                }else {
                    triggerTime = 0;
                }
                break;
        }

        // Only LIST_DI_0 changes bit 1; saves from other inputs keep whatever bit 1 was loaded
        // from the view model.
        if (position == setup_values.LIST_DI_0){
            if (sw_Fehlerausloesung.isChecked()){
                bitfield_1 = bitfield_1 | (1 << 1);
            }else {
                bitfield_1 = bitfield_1 & (~(1 << 1));
            }
        }

        // write bitfield from "Fixed"
        if (position >= setup_values.LIST_SSM && (position <= setup_values.LIST_SEN_MAX)){
            // Each input from LIST_SSM to LIST_SEN_MAX owns bit position-2; for example, position
            // 7 sets or clears bit 5 and leaves the other bits as they were.
            int bitPos = (position - 4) + 2;
            if (sw_ConditionFixed.isChecked()){
                bitfield_1 = bitfield_1 | (1 << bitPos);
            }else {
                bitfield_1 = bitfield_1 & (~(1 << bitPos));
            }
        }

        // set phone and mail bits
        if (cb_input_tel1.isChecked())phonemail |= 1;
        // Same layout as the bits read in onViewCreated: phones at bits 0-3 and mails at bits 4-7.
        if (cb_input_tel2.isChecked())phonemail |= (1 << 1);
        if (cb_input_tel3.isChecked())phonemail |= (1 << 2);
        if (cb_input_tel4.isChecked())phonemail |= (1 << 3);
        if (cb_input_mail1.isChecked())phonemail |= (1 << 4);
        if (cb_input_mail2.isChecked())phonemail |= (1 << 5);
        if (cb_input_mail3.isChecked())phonemail |= (1 << 6);
        if (cb_input_mail4.isChecked())phonemail |= (1 << 7);

        if (et_input_message == null)return false;
        // An empty message never passes, and neither does one with other characters or over the
        // build's length limit.
        if (!et_input_message.getText().toString().isEmpty()){
            if (et_input_message.getText().toString().matches(allowedPattern)){
                message_ok = true;
            }
        }

        // All five checks must pass. Only then is the input stored, at index position-3, along
        // with the whole updated flag word.
        if (sensor_ok && repeat_ok && delay_ok && triggerTime_ok && message_ok){
            temporaryValues.setInput(position-3,trigger,repeat,delay,triggerTime,hysterese,alarmAck,phonemail,et_input_message.getText().toString());
            temporaryValues.setBitfield_1(bitfield_1);
            return true;
        }else {

            // indicate error positions
            if (position < setup_values.LIST_SEN_MIN){
                if (!sensor_ok && position != setup_values.LIST_SSM){
                    TextView selection = (TextView) spin_Trigger.getSelectedView();
                    selection.setError("");
                    selection.setTextColor(Color.RED);
                }
            }else {
                if (et_Sensorvalue != null){
                    if (!sensor_ok){
                        et_Sensorvalue.setError(sensorErrorStr);
                    }
                }
            }
            // These errors can only arise on builds other than "00001" for non-keep-alive inputs,
            // where the text fields are the visible controls.
            if (!repeat_ok){
                et_Repeat.setError("0 - 60");
            }
            if (!delay_ok){
                et_Delay.setError("0 - 60");
            }
            if (!triggerTime_ok){
                et_TriggerTime.setError("0 - 60");
            }
            if(et_input_message != null){
                if (!message_ok){
                    // The error text lists the allowed characters and the 1 to N length limit used
                    // in the check.
                    et_input_message.setError(allowedChar);
                }
            }
            return false;
        }
    }

    /**
     * Host side of this fragment: onViewCreated and the save observer call changeHeadline,
     * changeButtons, writeData and cancelDialog; update and hideKeyboard are part of the contract
     * but are not called here.
     */
    public interface Interface{
        void changeButtons(Boolean upper, Boolean lower, Boolean right);
        void update(Fragment fragment);
        void hideKeyboard(Context context, View view);
        void writeData(setup_values sv);
        void changeHeadline(String headline);
        void cancelDialog();
    }
    /**
     * Must be called after construction and before the view is created, since onViewCreated uses
     * the callback right away.
     */
    public void setCallback(Interface callback){
        this.callback = callback;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
