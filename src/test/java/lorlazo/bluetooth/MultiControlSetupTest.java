/*
 * Drives the MultiControl setup, commissioning and contact screens and checks both what they show
 * and what reaches mc, which plays the controller. Controller values sit in mc.values keyed by a
 * lipu_enum ordinal, so put, pref and prefs read and write them by ordinal, and cmd renders a bare
 * command the way it is recorded in mc.requests. Tests enter through openMenu, which calls start
 * and connectMultiControl and then taps a main-menu entry; setup opens one screen and waits for
 * its reads. Edits go through type, which feeds one character at a time and then presses Done, so
 * each character meets the field's input checks.
 */
package lorlazo.bluetooth;

import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import lorlazo.bluetooth.MultiControl.Haupt_Menu;
import lorlazo.bluetooth.MultiControl.Globals.lipu_enum;
import lorlazo.bluetooth.MultiControl.anlage_einrichten;
import lorlazo.bluetooth.MultiControl.anlage_einrichten_hebe;
import lorlazo.bluetooth.MultiControl.schrittweise_inbetriebnahme;

public class MultiControlSetupTest extends AppTest {
    // job 1
    @Test
    public void wholeSystemSetupShowsTheControllerValuesAndSendsEachChange() {
        // The seven values land on consecutive ordinals from ALL_INTERVALL_ALARM, so the 200 at
        // offset four and the 3 at offset six are what the edit and the spinner must show.
        put(ALL_INTERVALL_ALARM, 0, 0, 1, 0, 200, 0, 3);
        openSetup(R.id.btn_gesamt_einrichten);
        assertTrue(checked(R.id.acustic_switch));
        assertFalse(checked(R.id.intervall_switch));
        assertEquals("200", text(R.id.sen420_edit));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.sprachen_spinner)).getSelectedItemPosition());
        // Each change must reach mc on its own without a separate send, which is why the matching
        // pref is read straight after every edit.
        click(R.id.intervall_switch);
        assertEquals(1, pref(ALL_INTERVALL_ALARM));
        select(R.id.sprachen_spinner, 5);
        assertEquals(5, pref(ALL_LANGUAGE));
        // The field must keep the typed text after Done, not only hand the number to mc.
        type(R.id.sen420_edit, "250");
        assertEquals(250, pref(ALL_SEN420mA));
        assertEquals("250", text(R.id.sen420_edit));
    }

    // job 2
    @Test
    public void liftStationAndGreaseSeparatorSetupSendEachField() {
        plant();
        openSetup(R.id.btn_hebeanlage_einrichten);
        assertEquals("40", text(R.id.grundlast_ein_edit));
        // Currents are held in tenths, so a stored 80 reads as "8.0". For the same reason the
        // later "12.5" must arrive as 125.
        assertEquals("8.0", text(R.id.hebe_maxP1_edit));
        type(R.id.grundlast_ein_edit, "45");
        type(R.id.hebe_nachlauf_edit, "9");
        type(R.id.hebe_maxP1_edit, "12.5");
        select(R.id.hebe_inspektion_spinner, 2);
        click(R.id.einschaltung_switch);
        assertEquals(List.of(45, 9, 125, 2, 1), prefs(HEBE_BLP_START, HEBE_STOP_DELAY, HEBE_MAX_CURRENT_P1, HEBE_INSPECTION, HEBE_PUMP_KICK));
        // Among the requests that the hebe edits triggered there must be the bare RESET_WARTUNG_HA
        // command.
        assertTrue(mc.requests.contains(cmd(RESET_WARTUNG_HA)));

        // Goes back to the screen list, so setup can open the next screen without restarting the
        // app.
        click(R.id.haupt_pfeil_zuruck);
        setup(R.id.btn_fettabscheider_einrichten);
        assertEquals("60", text(R.id.normalpegel_edit));
        assertEquals("12", text(R.id.entleerung_edit));
        type(R.id.normalpegel_edit, "70");
        type(R.id.vorreinigung_edit, "8");
        type(R.id.fett_maxP1_edit, "9.5");
        select(R.id.fett_inspektion_spinner, 1);
        // Like the hebe current, "9.5" must reach FETT_MAX_CURRENT_HD as 95.
        assertEquals(List.of(70, 8, 95, 1), prefs(FETT_NORMALPEGEL, FETT_VORREINIGUNG, FETT_MAX_CURRENT_HD, FETT_INSPECTION));
        assertTrue(mc.requests.contains(cmd(RESET_WARTUNG_FA)));
    }

    // job 3
    @Test
    public void sendAllPutsEachScreensGroupBackOnTheController() {
        plant();
        put(ALL_INTERVALL_ALARM, 1, 0, 1, 1, 150, 0, 4);
        openMenu();
        // Each call zeroes one screen's range of ids from first to last inclusive, sends, and
        // expects the shown values to be written back.
        sendAll(R.id.btn_gesamt_einrichten, R.id.btn_gesamt_daten_senden, ALL_INTERVALL_ALARM, ALL_LANGUAGE);
        sendAll(R.id.btn_hebeanlage_einrichten, R.id.btn_hebe_daten_senden, HEBE_BLP_START, HEBE_PUMP_CHANGE);
        sendAll(R.id.btn_fettabscheider_einrichten, R.id.btn_fett_daten_senden, FETT_VORREINIGUNG, FETT_INSPECTION);
    }

    // job 4
    @Test
    public void aSavedFileLoadsBackIntoEachScreen() throws Exception {
        plant();
        openMenu();
        // Saves the screen under the given name, types the changed value, then loads the saved
        // file and expects the saved value back in the field.
        saveChangeLoad(R.id.btn_gesamt_einrichten, "gesamt", R.id.sen420_edit, "150", "120");
        saveChangeLoad(R.id.btn_hebeanlage_einrichten, "hebe", R.id.hebe_nachlauf_edit, "6", "9");
        saveChangeLoad(R.id.btn_fettabscheider_einrichten, "fett", R.id.entleerung_edit, "12", "30");
        // Reads the fett file straight from external storage to check the on-disk format.
        String file = Files.readString(new File(Environment.getExternalStorageDirectory(), "LorlaZo/fett.txt").toPath());
        // Each value must be stored as a bracketed key=value pair ending in CRLF, and the file
        // must hold the saved values, not the changed ones. The file text doubles as the assertion
        // message.
        assertTrue(file, file.contains("[72=6]\r\n") && file.contains("[86=12]\r\n"));
    }

    // job 5
    @Test
    public void commissioningRecordsAreAppendedOnTheController() {
        openMenu(R.id.haupt_button_inbetriebnahme);
        // Nine ticks cover the whole hebe checklist, while the fett list below takes eight.
        saveCommissioning(R.id.button_inbetriebnahme_hebe, "hebe", 9);
        assertEquals(app.getString(R.string.success), toast());
        // A save must end with RESET_UART_BT followed by the hebe append command, in that order.
        assertEquals(List.of(cmd(RESET_UART_BT), cmd(SD_BT_APPEND_COMMISIONING_HA)), last(2));
        click(R.id.haupt_pfeil_zuruck);
        saveCommissioning(R.id.button_inbetriebnahme_fett, "fett", 8);
        assertEquals(app.getString(R.string.success), toast());
        // Both records are kept in save order, and each is prefixed with the controller's clock
        // date mc.rtcDate.
        assertEquals(List.of(mc.rtcDate + " Commissioning lift station", mc.rtcDate + " Commissioning grease separator"), mc.commissioningLog);
    }

    // job 6
    @Test
    public void contactStartsTheDialerAndTheMailApp() {
        openMenu(R.id.haupt_button_kontakt);
        click(R.id.btn_kontakt_telefon);
        // The contact buttons start another app. Robolectric records the Intent instead of
        // launching it, so the shadow hands it back for inspection.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+490000000000", dial.getDataString());
        click(R.id.btn_kontakt_email);
        // The mail button must produce a mailto URI with an empty subject and body and the service
        // address in the to parameter.
        assertEquals("mailto:?subject=&body=&to=service@support.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // job 7
    @Test
    public void backPopsOneScreenAndHomeReturnsToTheMenu() {
        openSetup(R.id.btn_hebeanlage_einrichten);
        assertTrue(top() instanceof anlage_einrichten_hebe);
        click(R.id.haupt_pfeil_zuruck);
        assertTrue(top() instanceof anlage_einrichten);
        // Going back must send exactly one RESET_UART_BT as the last request.
        assertEquals(List.of(cmd(RESET_UART_BT)), last(1));
        setup(R.id.btn_gesamt_einrichten);
        click(R.id.toolbar_homeButton);
        assertTrue(top() instanceof Haupt_Menu);
        assertEquals(List.of(cmd(RESET_UART_BT)), last(1));
        // Going home must not drop the controller link.
        assertTrue(mc.isLinked());
    }

    @Test
    public void fieldsRefuseValuesOutsideTheirLimits() {
        // The sensor range of 150 from plant is what bounds the hebe high-water field below.
        plant();
        put(ALL_INTERVALL_ALARM, 0, 0, 0, 0, 150, 0, 0);
        openSetup(R.id.btn_gesamt_einrichten);
        refused(R.id.sen420_edit, "400", "150");           // above max 300
        click(R.id.haupt_pfeil_zuruck);
        setup(R.id.btn_hebeanlage_einrichten);
        refused(R.id.hebe_hochwasser_edit, "160", "100");  // above the sensor range
        refused(R.id.grundlast_aus_edit, "38", "20");      // within HYSTERESE of the start level
        refused(R.id.hebe_maxP2_edit, "12", "9.0");        // a current needs 3 characters
    }

    @Test
    public void fieldsCheckTheTextAsItWillReadWhereverTheCursorIs() {
        plant();
        openSetup(R.id.btn_hebeanlage_einrichten);
        EditText level = activity.findViewById(R.id.grundlast_ein_edit);
        level.requestFocus();
        level.append("45");
        // Inserting at position 0 proves the check looks at the resulting text, "145", and not
        // only at the key that was pressed.
        level.getText().insert(0, "1");
        level.getText().insert(0, "2"); // a fourth digit
        assertEquals("145", level.getText().toString());
        EditText current = activity.findViewById(R.id.hebe_maxP1_edit);
        current.requestFocus();
        current.append("12");
        current.getText().insert(0, "."); // ".12" is no current
        current.append(".5");
        assertEquals("12.5", current.getText().toString());
        current.getText().replace(0, 4, "9"); // typed over the whole entry
        assertEquals("9", current.getText().toString());
    }

    @Test
    public void aSilentControllerGivesFailureOrNoAnswer() {
        openSetup(R.id.btn_gesamt_einrichten);
        // From here on mc stops answering, so the send that follows gets no reply.
        mc.silent = true;
        click(R.id.btn_gesamt_daten_senden);
        // The failure toast only appears once this wait is over, so it is read afterwards.
        idleFor(8500);
        assertEquals(app.getString(R.string.failure), toast());
        click(R.id.haupt_pfeil_zuruck);
        setup(R.id.btn_fettabscheider_einrichten);
        // With no answer to its reads, the fett screen must not open, and the screen list stays on
        // top.
        assertEquals(app.getString(R.string.noAnswer), toast());
        assertTrue(top() instanceof anlage_einrichten);
    }

    @Test
    public void commissioningNeedsEveryBoxTicked() {
        openMenu(R.id.haupt_button_inbetriebnahme);
        // Taking the count before the save shows whether an incomplete checklist sent anything at
        // all.
        int sent = mc.requests.size();
        // Eight ticks leave the ninth hebe box empty.
        saveCommissioning(R.id.button_inbetriebnahme_hebe, "hebe", 8);
        assertEquals(app.getString(R.string.check_all), toast());
        assertEquals(sent, mc.requests.size());
        assertTrue(mc.commissioningLog.isEmpty());
    }

    @Test
    public void commissioningReportsARefusalAndASilence() {
        openMenu(R.id.haupt_button_inbetriebnahme);
        // With mc.sdCard cleared, mc answers the save with a refusal, and a refusal must give
        // failure, not noAnswer.
        mc.sdCard = false;
        saveCommissioning(R.id.button_inbetriebnahme_fett, "fett", 8);
        assertEquals(app.getString(R.string.failure), toast());
        // The second save, to a silent mc, must give noAnswer instead.
        mc.silent = true;
        click(R.id.btn_fett_inbetrieb_speichern);
        idleFor(2600);
        assertEquals(app.getString(R.string.noAnswer), toast());
        assertTrue(mc.commissioningLog.isEmpty());
    }

    @Test
    public void hintsShowTheRangeTheFieldAccepts() {
        plant();
        put(HEBE_RUNTIME_MAX, 0);                          // no maximum runtime set
        openSetup(R.id.btn_hebeanlage_einrichten);
        // With the stored maximum at 0, the runtime field offers 0 to 60, and 45 must be accepted.
        assertEquals("0-60", hint(R.id.laufzeitwechsel_edit));
        type(R.id.laufzeitwechsel_edit, "45");
        assertEquals(45, pref(HEBE_RUNTIME_CHANGE));
        click(R.id.haupt_pfeil_zuruck);
        setup(R.id.btn_fettabscheider_einrichten);
        assertEquals("0-300", hint(R.id.fett_hochwasser_edit));
        type(R.id.fett_hochwasser_edit, "200");            // above the sensor range of 150
        // Unlike the hebe high-water field, this one is bounded only by its hint range and not by
        // the sensor range.
        assertEquals(200, pref(FETT_HIGHWATER));
    }

    @Test
    public void leavingSetupWhileItsStepsAreQueuedDoesNotCrash() {
        openMenu();
        // Backing out straight after the tap leaves the setup reads still queued. The wait lets
        // them come due on a screen that is gone.
        click(R.id.btn_gesamt_einrichten);
        click(R.id.haupt_pfeil_zuruck);
        idleFor(3000);
        assertTrue(top() instanceof Haupt_Menu);
        // The app is already connected, so the menu entry is tapped directly instead of calling
        // openMenu again.
        click(R.id.haupt_button_anlage);
        sendAndLeave(R.id.btn_gesamt_einrichten, R.id.btn_gesamt_daten_senden);
        sendAndLeave(R.id.btn_hebeanlage_einrichten, R.id.btn_hebe_daten_senden);
        sendAndLeave(R.id.btn_fettabscheider_einrichten, R.id.btn_fett_daten_senden);
    }

    @Test
    public void leavingCommissioningWhileItSavesDoesNotCrash() {
        openMenu(R.id.haupt_button_inbetriebnahme);
        // The hebe checklist needs all nine boxes and the fett list eight, so each save is
        // complete and really starts.
        saveAndLeave(R.id.button_inbetriebnahme_hebe, "hebe", 9);
        saveAndLeave(R.id.button_inbetriebnahme_fett, "fett", 8);
    }

    /** A lift station and a grease separator set up on the controller. */
    private void plant() {
        put(ALL_SEN420mA, 150);
        put(HEBE_BLP_START, 40, 20, 70, 50, 100, 10, 30, 6, 80, 90, 1, 0, 1);
        put(FETT_VORREINIGUNG, 5, 7, 60, 40, 20, 120, 15, 10, 12, 14, 70, 75, 0, 2);
    }

    /** Sets the controller's values from the id first on. */
    private void put(lipu_enum first, int... values) {
        // Writes value i to the id first.ordinal() + i, so a list of values fills a run of ids in
        // enum declaration order.
        for (int i = 0; i < values.length; i++) mc.values.put(first.ordinal() + i, values[i]);
    }

    private int pref(lipu_enum e) {
        return mc.values.get(e.ordinal());
    }

    private List<Integer> prefs(lipu_enum... ids) {
        List<Integer> out = new ArrayList<>();
        for (lipu_enum e : ids) out.add(pref(e));
        return out;
    }

    /**
     * Commands without a value are recorded as the ordinal in square brackets, for example "[5]"
     * for ordinal 5.
     */
    private static String cmd(lipu_enum e) {
        return "[" + e.ordinal() + "]";
    }

    private List<String> last(int n) {
        // Returns a view of the last n requests and throws if fewer than n were sent.
        return mc.requests.subList(mc.requests.size() - n, mc.requests.size());
    }

    private void openMenu(int entry) {
        // Called once per test, since it starts the app and connects.
        start();
        connectMultiControl();
        click(entry);
    }

    private void openMenu() {
        openMenu(R.id.haupt_button_anlage);
    }

    private void openSetup(int button) {
        openMenu();
        setup(button);
    }

    /** Presses a setup menu button and waits for its command chain. */
    private void setup(int button) {
        click(button);
        idleFor(3600);
    }

    private void sendAll(int screen, int send, lipu_enum first, lipu_enum last) {
        setup(screen);
        List<Integer> shown = new ArrayList<>();
        // Map.put returns the value it replaced, so shown keeps what the screen read while mc is
        // set to 0.
        for (int id = first.ordinal(); id <= last.ordinal(); id++) shown.add(mc.values.put(id, 0)); // the controller lost them
        click(send);
        idleFor(7600);
        // The longer wait covers the whole chain of writes before the success toast is read.
        assertEquals(app.getString(R.string.success), toast());
        for (int id = first.ordinal(); id <= last.ordinal(); id++)
            assertEquals(lipu_enum.values()[id].name(), shown.get(id - first.ordinal()), mc.values.get(id));
        click(R.id.haupt_pfeil_zuruck);
    }

    private void saveChangeLoad(int screen, String name, int field, String saved, String changed) {
        setup(screen);
        clickNamed("btn_" + name + "_daten_smarphone_sichern");
        AlertDialog save = dialog();
        // Enters the file name, which the load list later shows as name plus ".txt".
        editText(save.getWindow().getDecorView()).setText(name);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.SAVEfinish), toast());
        type(field, changed);
        clickNamed("btn_" + name + "_daten_smartphone_laden");
        ListAdapter files = dialog().getListView().getAdapter();
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItem(i).equals(name + ".txt")) dialog().getListView().performItemClick(null, i, i);
        idle();
        assertEquals(app.getString(R.string.LOADfinish), toast());
        assertEquals(saved, text(field));
        click(R.id.haupt_pfeil_zuruck);
    }

    /** Opens a commissioning checklist, ticks the first boxes and saves. */
    private void saveCommissioning(int screen, String name, int ticks) {
        click(screen);
        for (int i = 1; i <= ticks; i++) view(name + "_check_" + i).performClick(); // a box has no click listener
        clickNamed("btn_" + name + "_inbetrieb_speichern");
        idleFor(2600);
    }

    /** Starts the transfer, goes back at once and lets the pending ticks come due. */
    private void sendAndLeave(int screen, int send) {
        setup(screen);
        click(send);
        click(R.id.haupt_pfeil_zuruck);
        // Lets every queued transfer step come due after the screen is gone. The test passes if
        // nothing crashes and the list is still on top.
        idleFor(15000);
        assertTrue(top() instanceof anlage_einrichten);
    }

    /** Ticks every box, saves, goes back at once and lets the pending checks come due. */
    private void saveAndLeave(int screen, String name, int ticks) {
        click(screen);
        for (int i = 1; i <= ticks; i++) view(name + "_check_" + i).performClick();
        clickNamed("btn_" + name + "_inbetrieb_speichern");
        click(R.id.haupt_pfeil_zuruck);
        // Waits out the pending save checks after leaving the checklist.
        idleFor(2600);
        assertTrue(top() instanceof schrittweise_inbetriebnahme);
    }

    private String hint(int id) {
        return ((EditText) activity.findViewById(id)).getHint().toString();
    }

    private View view(String id) {
        // Looks a view up by its resource name, so helpers can build ids such as hebe_check_3 at
        // run time.
        return activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    private void clickNamed(String id) {
        // performClick returns true only when a click listener ran, so this fails on a control
        // that reacts to nothing.
        assertTrue(view(id).performClick());
        idle();
    }

    private void refused(int id, String typed, String shown) {
        int sent = mc.requests.size();
        type(id, typed);
        // A refused entry must fall back to the previous text, and nothing may be sent.
        assertEquals(shown, text(id));
        assertEquals(sent, mc.requests.size());
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** Focuses the field, types the text key by key and presses Done. */
    private void type(int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // append adds one character at a time, so any input filter sees each intermediate text
        // just as it would from the keyboard.
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
        // The screens act on Done, so a value is only checked and sent once this editor action
        // fires.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }
}
