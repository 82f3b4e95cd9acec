/*
 * Checks the NA40 status, general, phone, input, output and clock screens against na40, which
 * holds the device's values in table, keyed by index ids, along with a status array and a list of
 * sent requests. open starts and connects only on the first call, then taps a row of
 * settings_list, so a test can save a screen and open it again to see its values read back. save
 * presses the back arrow, which writes a valid screen and returns to NA40_Settings_Fragment but
 * keeps an invalid one open with field errors. Fields are set with setText, so checks happen only
 * at save time, and silent or dropLink let the tests cover lost answers.
 */
package lorlazo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lorlazo.bluetooth.NA40.NA40_General_Fragment;
import lorlazo.bluetooth.NA40.NA40_Settings_Fragment;
import lorlazo.bluetooth.NA40.NA40_Status_Fragment;
import lorlazo.bluetooth.NA40.index;

public class NA40ScreensTest extends AppTest {
    /** Connects to the NA40 and taps the settings entry at position. */
    private void open(int position) {
        // activity is null only before the first open of a test, so later opens reuse the running
        // connection.
        if (activity == null) {
            start();
            connectNA40();
        }
        ((ListView) activity.findViewById(R.id.settings_list)).performItemClick(null, position, position);
        // Waits for the screen to read its values from the device.
        idleFor(1500);
    }

    /** Presses the check icon. */
    private void save() {
        // The back arrow doubles as the check icon that starts the write.
        click(R.id.haupt_pfeil_zuruck);
        idleFor(1500);
    }

    /**
     * setText skips key-by-key input, so nothing is checked until save.
     */
    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    private void check(int id, boolean on) {
        ((CompoundButton) activity.findViewById(id)).setChecked(on);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private CharSequence error(int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * Returns the device's current value for id, or null when none is stored.
     */
    private String v(int id) {
        return na40.table.get(id);
    }

    @Test
    public void statusShowsTheLiveValuesAndFollowsTheDevice() {
        open(0);
        assertTrue(top() instanceof NA40_Status_Fragment);
        // The first status values come from the device's starting state.
        assertEquals("Modem state 2 (System mode 2)", text(R.id.tv_simcom_state2));
        assertEquals("Good (18)", text(R.id.tv_signal_Strength2));
        assertEquals("4.1V", text(R.id.tv_akku2));
        assertEquals("12.0V", text(R.id.tv_net2));
        assertEquals("12bar", text(R.id.tv_4202));
        assertEquals(app.getString(R.string.sms_state_success), text(R.id.tv_sms_state2));
        assertTrue(checked(R.id.rb_digi_1) && checked(R.id.rb_digi_out_1));
        assertFalse(checked(R.id.rb_digi_2) || checked(R.id.rb_status_failure));
        // The status text "123" must show as "12.3V", one decimal place in tenths.
        na40.status[2] = "123";
        // The combined value must switch the display to rb_digi_6 and rb_status_alarm and clear
        // rb_digi_1.
        na40.status[5] = String.valueOf(0x2000 | 0x20);
        na40.table.put(index.MODEL_ID_SIGNAL_QUALITY, "99");
        na40.table.put(index.MODEL_ID_SMS_SEND_CMS_ERROR_CODE, "304");
        // The screen keeps polling, so one more period picks up the new values without reopening.
        idleFor(1000);
        assertEquals("12.3V", text(R.id.tv_akku2));
        // A signal quality of 99 is shown as " - " rather than as a rating.
        assertEquals(" - ", text(R.id.tv_signal_Strength2));
        // A nonzero CMS error code replaces the success text with the formatted error.
        assertEquals(String.format(app.getString(R.string.sms_state_error), 304), text(R.id.tv_sms_state2));
        assertTrue(checked(R.id.rb_digi_6) && checked(R.id.rb_status_alarm));
        assertFalse(checked(R.id.rb_digi_1));
        click(R.id.toolbar_homeButton); // home stops the polling
        assertTrue(top() instanceof NA40_Settings_Fragment);
        // A request count that stays the same over the next second shows that the polling ended
        // with the screen.
        int sent = na40.requests.size();
        idleFor(1000);
        assertEquals(sent, na40.requests.size());
    }

    @Test
    public void aLockedSimAsksForPinAndPuk() {
        // This modem status makes the status screen ask for PIN and PUK before it shows anything.
        na40.status[1] = "3";
        open(0);
        AlertDialog puk = dialog();
        assertTrue(puk.isShowing());
        EditText pin = puk.findViewById(R.id.et_pin), pukField = puk.findViewById(R.id.et_puk);
        pin.setText("");
        pukField.setText("123456789");
        puk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(500);
        // Both fields carry the same message, formatted with the strings "1" and "8".
        String err = String.format(app.getString(R.string.SimPin_Error), "1", "8");
        // An empty PIN and a nine-digit PUK are both refused, the dialog stays open, and no value
        // is written.
        assertEquals(err, pin.getError().toString());
        assertEquals(err, pukField.getError().toString());
        assertTrue(puk.isShowing());
        assertEquals("1234", v(index.MODEL_ID_SIM_PIN)); // nothing written
        assertNull(v(index.MODEL_ID_SIM_PUK));
        pin.setText("4711");
        pukField.setText("12345678");
        puk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        // Valid entries write both values and close the dialog.
        assertEquals("4711", v(index.MODEL_ID_SIM_PIN));
        assertEquals("12345678", v(index.MODEL_ID_SIM_PUK));
        assertFalse(puk.isShowing());
        assertTrue(text(R.id.tv_simcom_state2).startsWith("Modem state 2"));
    }

    @Test
    public void aDroppedLinkClosesThePinDialog() {
        na40.status[1] = "3";
        open(0);
        AlertDialog puk = dialog();
        assertTrue(puk.isShowing());
        // Losing the link must leave the NA40 screens and dismiss the dialog, not leave it open
        // over MainFragment.
        na40.dropLink();
        idleFor(500);
        assertTrue(top() instanceof MainFragment);
        assertFalse(puk.isShowing());
    }

    @Test
    public void generalValuesAreShownAndSaved() {
        open(1);
        assertTrue(top() instanceof NA40_General_Fragment);
        assertEquals("NA40-Demo", text(R.id.et_setup_name));
        assertEquals("1234", text(R.id.et_setup_pin));
        assertEquals("00007", text(R.id.tv_setup_build2));
        assertEquals("Plant OK", text(R.id.et_setup_status));
        assertEquals("bar", text(R.id.et_setup_420unit));
        assertEquals("1000", text(R.id.et_setup_420reference));
        assertEquals(0, spinner(R.id.spinner_general_cmnb).getSelectedItemPosition());
        type(R.id.et_setup_name, "Pump (7)");
        type(R.id.et_setup_pin, "4321");
        type(R.id.et_setup_status, "All fine");
        type(R.id.et_setup_420unit, "mA");
        type(R.id.et_setup_420reference, "500");
        spinner(R.id.spinner_general_cmnb).setSelection(2);
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        // Saving the name also changes the name the device is known by, not only its table entry.
        assertEquals("Pump (7)", na40.btName);
        assertEquals("Pump (7)", v(index.MODEL_ID_NAME));
        assertEquals("4321", v(index.MODEL_ID_SIM_PIN));
        assertEquals("All fine", v(index.MODEL_ID_STATUS_STR));
        assertEquals("mA", v(index.MODEL_ID_420MA_UNIT));
        assertEquals("500", v(index.MODEL_ID_20MA_MAX_REFERENCE));
        // The network-mode spinner is saved in the bitfield as (position + 1) << 11, so position 2
        // gives 3 << 11 = 6144.
        assertEquals(String.valueOf(3 << 11), v(index.MODEL_ID_BITFIELD_1));
        // Reopening reads the values back from the device, proving they were written and not only
        // kept on screen.
        open(1);
        assertEquals("Pump (7)", text(R.id.et_setup_name));
        assertEquals("4321", text(R.id.et_setup_pin));
        assertEquals("All fine", text(R.id.et_setup_status));
        assertEquals("mA", text(R.id.et_setup_420unit));
        assertEquals("500", text(R.id.et_setup_420reference));
        assertEquals(2, spinner(R.id.spinner_general_cmnb).getSelectedItemPosition());
    }

    @Test
    public void build7SavesTheNetworkModeForAnyModem() {
        // Another modem type must still show the network-mode spinner and save it.
        na40.table.put(index.MODEL_ID_CELL_MODEM_TYP, "A7600X");
        open(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_general_cmnb).getVisibility());
        spinner(R.id.spinner_general_cmnb).setSelection(1);
        save();
        // Position 1 saves as 2 << 11 = 4096.
        assertEquals(String.valueOf(2 << 11), v(index.MODEL_ID_BITFIELD_1));
    }

    @Test
    public void anInvalidGeneralFieldWritesNothing() {
        open(1);
        // The semicolon breaks the allowed-character rule, and 1001 is above the 0 to 1000 range.
        type(R.id.et_setup_name, "Pump;7");
        type(R.id.et_setup_420reference, "1001");
        int sent = na40.requests.size();
        save();
        assertTrue(top() instanceof NA40_General_Fragment);
        assertEquals(sent, na40.requests.size());
        assertTrue(error(R.id.et_setup_name).toString().startsWith(app.getString(R.string.AllowedCharacters)));
        assertEquals("0 - 1000", error(R.id.et_setup_420reference).toString());
        // Only invalid fields get an error, while a valid field keeps none.
        assertNull(error(R.id.et_setup_pin));
        // Home leaves without writing, so the request count and the device name stay the same.
        click(R.id.toolbar_homeButton); // leaves without saving
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertEquals(sent, na40.requests.size());
        assertEquals("NA40-Demo", na40.btName);
    }

    @Test
    public void phoneNumbersAreShownAndSaved() {
        open(2);
        assertEquals("4930123456", text(R.id.setup_et_telnr_1));
        assertEquals("", text(R.id.setup_et_telnr_2));
        assertEquals("1701234567", text(R.id.setup_et_telnr_3));
        // An empty number is valid and is written as an empty value.
        type(R.id.setup_et_telnr_1, "");
        type(R.id.setup_et_telnr_2, "4915112345678");
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertEquals("", v(index.MODEL_ID_PHONE_0));
        assertEquals("4915112345678", v(index.MODEL_ID_PHONE_1));
        open(2);
        assertEquals("", text(R.id.setup_et_telnr_1));
        assertEquals("4915112345678", text(R.id.setup_et_telnr_2));
        assertEquals("1701234567", text(R.id.setup_et_telnr_3));
    }

    @Test
    public void aPhoneNumberWithANonDigitWritesNothing() {
        open(2);
        // The plus sign and the space are not digits, so the save is refused.
        type(R.id.setup_et_telnr_4, "+49 170");
        int sent = na40.requests.size();
        save();
        assertEquals(sent, na40.requests.size());
        assertEquals(app.getString(R.string.PhoneNr_Error), error(R.id.setup_et_telnr_4).toString());
    }

    @Test
    public void anAlarmInputIsShownAndSaved() {
        // A phone mask of 5 must show boxes 1 and 3 ticked. Unticking box 3 below leaves 1.
        na40.table.put(index.MODEL_ID_SENSOR_MIN_PHONE, "5");
        na40.table.put(index.MODEL_ID_SENSOR_MIN_REPEAT, "3");
        na40.table.put(index.MODEL_ID_SENSOR_MIN_HYSTERESE, "4");
        open(11);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_Sensorvalue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_Trigger).getVisibility());
        // The label ends with the 4-20 mA unit "bar" that the general screen shows.
        assertEquals(app.getString(R.string.Sensor_Lesser_Than) + "(bar)", text(R.id.tv_Sensorvalue));
        assertEquals("200", text(R.id.et_Sensorvalue));
        assertEquals("Alarm 29", text(R.id.et_input_message));
        assertEquals("3", text(R.id.et_repeat));
        assertEquals(4, spinner(R.id.spinner_setup_hysterese).getSelectedItemPosition());
        assertTrue(checked(R.id.cb_input_tel1) && checked(R.id.cb_input_tel3));
        // The test expects box 2 to be disabled on this screen.
        assertFalse(activity.findViewById(R.id.cb_input_tel2).isEnabled());
        type(R.id.et_Sensorvalue, "150");
        type(R.id.et_input_message, "Level low");
        type(R.id.et_repeat, "2");
        type(R.id.et_delay, "10");
        type(R.id.et_triggerTime, "60");
        spinner(R.id.spinner_setup_hysterese).setSelection(7);
        check(R.id.cb_input_tel3, false);
        check(R.id.sw_Condition_fixed, true);
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertEquals("150", v(index.MODEL_ID_SENSOR_MIN_VAL));
        assertEquals("1", v(index.MODEL_ID_SENSOR_MIN_PHONE));
        assertEquals("Level low", v(index.MODEL_ID_SENSOR_MIN_STR));
        assertEquals("2", v(index.MODEL_ID_SENSOR_MIN_REPEAT));
        assertEquals("10", v(index.MODEL_ID_SENSOR_MIN_DELAY));
        assertEquals("7", v(index.MODEL_ID_SENSOR_MIN_HYSTERESE));
        assertEquals("60", v(index.MODEL_ID_SENSOR_MIN_TRIGGER_TIME));
        // 2048 is 1 << 11, the network-mode bits seen at position 0 in the general test, and 1 <<
        // 9 comes from sw_Condition_fixed, so the device must hold 2560.
        assertEquals(String.valueOf(2048 | 1 << 9), v(index.MODEL_ID_BITFIELD_1));
        open(11);
        assertEquals("150", text(R.id.et_Sensorvalue));
        assertEquals("Level low", text(R.id.et_input_message));
        assertEquals("10", text(R.id.et_delay));
        assertEquals(7, spinner(R.id.spinner_setup_hysterese).getSelectedItemPosition());
        assertTrue(checked(R.id.sw_Condition_fixed));
        assertFalse(checked(R.id.cb_input_tel3));
    }

    @Test
    public void build1ShowsAndSavesTheSensorValueInMilliamps() {
        // With build "00001", the stored 125 must show as "12.5" and save back as "125" unchanged.
        na40.table.put(index.MODEL_ID_BUILD, "00001");
        na40.table.put(index.MODEL_ID_SENSOR_MIN_VAL, "125");
        open(11);
        assertEquals("12.5", text(R.id.et_Sensorvalue));
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertEquals("125", v(index.MODEL_ID_SENSOR_MIN_VAL));
    }

    @Test
    public void ssmShowsItsSwitchesAndKeepAliveItsInterval() {
        na40.table.put(index.MODEL_ID_ALARM_ACKNOWLEDGE, "1");
        // Row 4 must show the inverted and acknowledgement switches and hide the trigger spinner.
        open(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sw_Inverted).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_Trigger).getVisibility());
        assertTrue(checked(R.id.sw_Alarm_Acknowledgement));
        check(R.id.sw_Inverted, true);
        check(R.id.sw_Alarm_Acknowledgement, false);
        save();
        assertEquals("1", v(index.MODEL_ID_SSM_INVERTED));
        assertEquals("0", v(index.MODEL_ID_ALARM_ACKNOWLEDGE));
        // Row 3 uses the trigger spinner for KEEPALIVE_INTERVAL and hides the repeat field.
        open(3);
        assertEquals(2, spinner(R.id.spinner_Trigger).getSelectedItemPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.et_repeat).getVisibility());
        spinner(R.id.spinner_Trigger).setSelection(3);
        save();
        assertEquals("3", v(index.MODEL_ID_KEEPALIVE_INTERVAL));
        // Row 5 shows sw_Fehlerausloesung, with the spinner at position 0.
        open(5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sw_Fehlerausloesung).getVisibility());
        assertEquals(0, spinner(R.id.spinner_Trigger).getSelectedItemPosition());
    }

    @Test
    public void anUnansweredBitfieldWriteIsSentAgain() {
        String bitfield = "[" + index.MODEL_ID_BITFIELD_1 + "," + (2048 | 1 << 9) + "]";
        // The replacement must be in place before open connects, because activity is still null
        // here.
        na40 = new NA40StandIn(app, "00:11:22:33:44:01", "NA40-Demo", -61) {
            boolean lost;

            @Override
            protected void onRequest(String request) {
                // Drops the first bitfield write unanswered, so save has to resend it.
                if (request.equals(bitfield) && !lost) lost = true; // its reply gets lost once
                else super.onRequest(request);
            }
        };
        open(11);
        type(R.id.et_triggerTime, "60");
        check(R.id.sw_Condition_fixed, true);
        save();
        String triggerTime = "[" + index.MODEL_ID_SENSOR_MIN_TRIGGER_TIME + ",60]";
        // Only the unanswered write is repeated: the trigger time goes out once and the bitfield
        // twice.
        assertEquals(1, na40.requests.stream().filter(triggerTime::equals).count());
        assertEquals(2, na40.requests.stream().filter(bitfield::equals).count());
        assertEquals(String.valueOf(2048 | 1 << 9), v(index.MODEL_ID_BITFIELD_1));
        assertTrue(top() instanceof NA40_Settings_Fragment);
    }

    @Test
    public void anOutOfRangeInputValueWritesNothing() {
        open(12);
        // Both fields are beyond their ranges, so the save must send nothing and mark only those
        // two fields.
        type(R.id.et_Sensorvalue, "1001");
        type(R.id.et_repeat, "61");
        int sent = na40.requests.size();
        save();
        assertEquals(sent, na40.requests.size());
        assertEquals("0 - 1000", error(R.id.et_Sensorvalue).toString());
        assertEquals("0 - 60", error(R.id.et_repeat).toString());
        assertNull(error(R.id.et_delay));
    }

    @Test
    public void anOutputIsShownSavedAndTested() {
        open(14);
        assertEquals("Output 41", text(R.id.et_turnON_message));
        assertEquals("Output 42", text(R.id.et_turnOFF_message));
        assertEquals(0, spinner(R.id.spinner_assigned_DI).getSelectedItemPosition());
        assertFalse(checked(R.id.cb_output_invert));
        View test = activity.findViewById(R.id.btn_output_test);
        long t = SystemClock.uptimeMillis();
        // Holding the test button must drive the output at once: a down event sends
        // CONTROL_OUTPUTS 2.
        test.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals("[" + index.MODEL_ID_CONTROL_OUTPUTS + ",2]", na40.requests.get(na40.requests.size() - 1));
        assertEquals("2", v(index.MODEL_ID_CONTROL_OUTPUTS));
        // Releasing it 500 ms later sets the outputs back to 0.
        test.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals("0", v(index.MODEL_ID_CONTROL_OUTPUTS));
        spinner(R.id.spinner_assigned_DI).setSelection(3);
        type(R.id.et_turnON_message, "Pump on");
        type(R.id.et_turnOFF_message, "Pump off");
        check(R.id.cb_output_invert, true);
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertEquals("3", v(index.MODEL_ID_DO_1_ASSIGNED_DI));
        assertEquals("Pump on", v(index.MODEL_ID_DO_1_STR_EIN));
        assertEquals("Pump off", v(index.MODEL_ID_DO_1_STR_AUS));
        assertEquals("1", v(index.MODEL_ID_DO_1_INVERTED));
        open(14);
        assertEquals(3, spinner(R.id.spinner_assigned_DI).getSelectedItemPosition());
        assertEquals("Pump on", text(R.id.et_turnON_message));
        assertTrue(checked(R.id.cb_output_invert));
    }

    @Test
    public void anInvalidOutputMessageWritesNothing() {
        open(13);
        spinner(R.id.spinner_assigned_DI).setSelection(1);
        type(R.id.et_turnON_message, "Pump;on");
        int sent = na40.requests.size();
        save();
        assertEquals(sent, na40.requests.size());
        assertTrue(error(R.id.et_turnON_message).toString().startsWith(app.getString(R.string.AllowedCharacters)));
        assertNull(error(R.id.et_turnOFF_message));
    }

    @Test
    public void dateAndTimeShowTheDeviceClockAndSaveThePhoneClock() {
        open(16);
        // The field shows the device clock in dd/dd/dd,dd:dd:dd form.
        assertEquals("26/12/18,10:30:00", text(R.id.tv_time_datetime));
        save();
        assertTrue(top() instanceof NA40_Settings_Fragment);
        String saved = v(index.MODEL_ID_DATETIME);
        // Saving writes the phone's clock in the same form, which must differ from the preset
        // value.
        assertTrue(saved, saved.matches("\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d") && !saved.equals("26/12/18,10:30:00"));
        open(16);
        assertEquals(saved, text(R.id.tv_time_datetime));
    }

    @Test
    public void theTimeExchangeEndsWhenTheDeviceIsSilentOrTheUserLeaves() {
        start();
        connectNA40();
        na40.silent = true;
        open(16);
        // With a silent device, the clock screen gives up, closes its dialog, returns to the list
        // and toasts noAnswer.
        idleFor(10000);
        assertTrue(top() instanceof NA40_Settings_Fragment);
        assertFalse(dialog().isShowing());
        assertEquals(app.getString(R.string.noAnswer), toast());
        na40.silent = false;
        ((ListView) activity.findViewById(R.id.settings_list)).performItemClick(null, 16, 16);
        activity.getOnBackPressedDispatcher().onBackPressed(); // leaves while timeRUN polls
        idleFor(3000);
        // Backing out while the clock is still being read must end on MainFragment without a
        // crash.
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void anUnansweredReadOrSaveTellsTheUser() {
        open(1);
        na40.silent = true;
        save();
        // An unanswered save keeps the general screen open but still closes its dialog with
        // noAnswer.
        idleFor(10000);
        assertTrue(top() instanceof NA40_General_Fragment);
        assertFalse(dialog().isShowing());
        assertEquals(app.getString(R.string.noAnswer), toast());
        click(R.id.toolbar_homeButton);
        int shown = ShadowToast.shownToastCount();
        // The device is still silent, so the phone screen's read fails and the view returns to the
        // list.
        open(2);
        idleFor(10000);
        assertTrue(top() instanceof NA40_Settings_Fragment);
        // Exactly one more toast is shown, so a failed read is reported once.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.noAnswer), toast());
    }
}
