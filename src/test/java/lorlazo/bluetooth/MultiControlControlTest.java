/*
 * Drives the MultiControl's component control, fault memory, operating log and maintenance screens
 * against mc. The test sets mc's state directly: values keyed by lipu_enum ordinal, the error,
 * change, commissioning, maintenance and cleaning logs, and the flags silent, sdCard and pace.
 * Assertions read the screens through texts and leds, and read the frames the app sent from
 * mc.requests, where a plain command appears as "[ordinal]". Many tests cancel a spinner or leave
 * a screen while a request is open, then wait out its timeout to check that neither the late
 * answer nor the timeout moves the user.
 */
package lorlazo.bluetooth;

import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lorlazo.bluetooth.MultiControl.Globals.lipu_enum;
import lorlazo.bluetooth.MultiControl.Haupt_Menu;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_fett;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_hebe;
import lorlazo.bluetooth.MultiControl.betriebstagebuch;
import lorlazo.bluetooth.MultiControl.fehlerspeicher;
import lorlazo.bluetooth.MultiControl.wartung;

/** Component control, fault memory, operating log and maintenance of the MultiControl (issue 6). */
public class MultiControlControlTest extends AppTest {
    /**
     * The nine lift-station maintenance boxes; a save is only sent once all of them are ticked.
     */
    private static final int[] HEBE_CHECKS = {R.id.hebe_wartung_check_1, R.id.hebe_wartung_check_2, R.id.hebe_wartung_check_3,
            R.id.hebe_wartung_check_4, R.id.hebe_wartung_check_5, R.id.hebe_wartung_check_6, R.id.hebe_wartung_check_7,
            R.id.hebe_wartung_check_8, R.id.hebe_wartung_check_9};

    @Test
    public void liftStationControlShowsAndDrivesThePumps() {
        set(START_MENU_AHA, 120, STROM_P1, 34, STROM_P2, 0, HEBE_PUMP_RUNTIME_P1, 0x5FCD, HEBE_PUMP_RUNTIME_P1X, 1,
                HEBE_PUMP_RUNTIME_P2, 59, HEBE_PUMP_STARTS_P1, 5, HEBE_PUMP_STARTS_P1X, 2, HEBE_PUMP_STARTS_P2, 7,
                LED_STATUS_P1_AUTO, 1, LED_STATUS_P1_FEHLER, 1, LED_STATUS_P2_AUTO, 1, LED_STATUS_SSM, 1, ALL_LAST_ERROR0, 3);
        menu();
        control(R.id.btn_hebeanlage_ansteuern);
        assertTrue(top() instanceof ansteuerung_komponenten_hebe);
        // Counters come in two halves, with the X value as the high 16 bits. Runtime is 1 × 65536
        // + 0x5FCD = 90061 s, shown as 1d 1h 1min 1s, and starts are 2 × 65536 + 5 = 131077.
        // Currents are divided by ten and shown with one decimal, so 34 becomes 3.4 and 0 becomes
        // 0.0. A runtime under a minute shows as seconds only, 59s.
        assertEquals("120|3.4|0.0|1d 1h 1min 1s|59s|131077|7", texts(R.id.hebe_pegel_val, R.id.hebe_stromP1_val,
                R.id.hebe_stromP2_val, R.id.hebe_laufzeitP1_val, R.id.hebe_laufzeitP2_val, R.id.hebe_pumpenstartP1_val,
                R.id.hebe_pumpenstartsP2_val));
        // Only the LEDs whose status value is 1 are lit; no running status was set, so both
        // running LEDs are off.
        assertEquals("1|0|1|1|0|0|1", leds(R.id.hebe_radio_auto_p1, R.id.hebe_radio_betrieb_p1, R.id.hebe_radio_storung_p1,
                R.id.hebe_radio_auto_p2, R.id.hebe_radio_betrieb_p2, R.id.hebe_radio_storung_p2, R.id.hebe_radio_SSM));
        // hand, off, auto: the auto and running LEDs of that pump follow the controller
        drive(R.id.hebe_radio_auto_p1, R.id.hebe_radio_betrieb_p1, R.id.hebe_btn_handP1, R.id.hebe_btn_ausP1, R.id.hebe_btn_autoP1);
        drive(R.id.hebe_radio_auto_p2, R.id.hebe_radio_betrieb_p2, R.id.hebe_btn_handP2, R.id.hebe_btn_ausP2, R.id.hebe_btn_autoP2);
        // Ending with auto leaves the controller's auto status of pump 2 at 1.
        assertEquals(1, (int) mc.values.get(LED_STATUS_P2_AUTO.ordinal()));
        // Acknowledging is expected to put out the pump 1 fault and collective fault LEDs and to
        // zero ALL_LAST_ERROR0, which was 3.
        click(R.id.hebe_btn_storung_quittieren);
        idleFor(20);
        assertEquals("0|0", leds(R.id.hebe_radio_storung_p1, R.id.hebe_radio_SSM));
        assertEquals(0, (int) mc.values.get(ALL_LAST_ERROR0.ordinal()));
    }

    @Test
    public void greaseSeparatorControlShowsAndDrivesPumpsAndValve() {
        set(START_MENU_FA, 85, STROM_HD, 12, STROM_ES, 7, FETT_PUMP_RUNTIME_P1, 3600, FETT_PUMP_RUNTIME_P2, 0,
                FETT_PUMP_RUNTIME_P2X, 2, FETT_MV_RUNTIME, 61, LED_STATUS_HD_AUTO, 1, LED_STATUS_ES_FEHLER, 1,
                LED_STATUS_MGV, 0, LED_STATUS_SSM, 1);
        menu();
        control(R.id.btn_fettabscheider_ansteuern);
        assertTrue(top() instanceof ansteuerung_komponenten_fett);
        // 3600 s shows as 1h 0s, with no minutes part; 2 × 65536 + 0 = 131072 s shows as 1d 12h
        // 24min 32s; 61 s shows as 1min 1s. Currents 12 and 7 become 1.2 and 0.7.
        assertEquals("85|1.2|0.7|1h 0s|1d 12h 24min 32s|1min 1s", texts(R.id.fett_pegel_val, R.id.fett_stromP1_val,
                R.id.fett_stromP2_val, R.id.fett_laufzeitP1_val, R.id.fett_laufzeitP2_val, R.id.fett_laufzeitMV_val));
        // HD is pump 1 and ES is pump 2 here: HD_AUTO lights the first auto LED, ES_FEHLER lights
        // the second fault LED, and MGV 0 leaves the valve LED off.
        assertEquals("1|0|0|0|0|1|0|1", leds(R.id.fett_radio_auto_p1, R.id.fett_radio_betrieb_p1, R.id.fett_radio_storung_p1,
                R.id.fett_radio_auto_p2, R.id.fett_radio_betrieb_p2, R.id.fett_radio_storung_p2, R.id.fett_radio_mv, R.id.fett_radio_SSM));
        drive(R.id.fett_radio_auto_p1, R.id.fett_radio_betrieb_p1, R.id.fett_btn_handP1, R.id.fett_btn_ausP1, R.id.fett_btn_autoP1);
        drive(R.id.fett_radio_auto_p2, R.id.fett_radio_betrieb_p2, R.id.fett_btn_handP2, R.id.fett_btn_ausP2, R.id.fett_btn_autoP2);
        click(R.id.fett_btn_handMV);
        idleFor(20);
        assertEquals("1", leds(R.id.fett_radio_mv));
        click(R.id.fett_btn_ausMV);
        idleFor(20);
        assertEquals("0", leds(R.id.fett_radio_mv));
        // For auto the valve LED is not checked; the test only looks for the MGV_AUTO command.
        click(R.id.fett_btn_autoMV);
        assertTrue(sent(MGV_AUTO));
        click(R.id.fett_btn_storung_quittieren);
        idleFor(20);
        assertEquals("0|0", leds(R.id.fett_radio_storung_p2, R.id.fett_radio_SSM));
    }

    @Test
    public void faultMemoryShowsBothLogsAcknowledgesAndRefreshes() {
        mc.errorLog.addAll(Arrays.asList("17.12.2026 10:04 Hochwasser", "17.12.2026 11:30 Pumpe 1 Ueberstrom"));
        mc.changeLog.add("16.12.2026 HEBE_BLP_START 80 -> 90");
        set(ALL_LAST_ERROR0, 4);
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        idleFor(1000);
        assertTrue(top() instanceof fehlerspeicher);
        // Each log line is shown in the controller's order, followed by CR LF.
        assertEquals("17.12.2026 10:04 Hochwasser\r\n17.12.2026 11:30 Pumpe 1 Ueberstrom\r\n", text(R.id.fehlerspeicher_errors));
        assertEquals("16.12.2026 HEBE_BLP_START 80 -> 90\r\n", text(R.id.vorgenommene_anderungen_text));
        click(R.id.btn_fehlerspeicher_quittieren);
        // The acknowledge button is expected to reset ALL_LAST_ERROR0 from 4 to 0.
        assertEquals(0, (int) mc.values.get(ALL_LAST_ERROR0.ordinal()));
        // Removing the first entry on the controller side proves that the refresh reads the log
        // again instead of keeping the old text.
        mc.errorLog.remove(0);
        click(R.id.btn_fehlerspeicher_aktualisieren);
        idleFor(1000);
        assertEquals("17.12.2026 11:30 Pumpe 1 Ueberstrom\r\n", text(R.id.fehlerspeicher_errors));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void logLinesArrivingTogetherAreEachShownOnce() {
        mc.errorLog.addAll(Arrays.asList("17.12.2026 10:04 Hochwasser", "17.12.2026 11:30 Pumpe 1 Ueberstrom"));
        // The expected text is the same as with paced answers: no line is doubled or lost when
        // everything arrives together.
        mc.pace = 0; // both lines and the ACK in one connection event
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        idleFor(1000);
        assertEquals("17.12.2026 10:04 Hochwasser\r\n17.12.2026 11:30 Pumpe 1 Ueberstrom\r\n", text(R.id.fehlerspeicher_errors));
    }

    @Test
    public void framesRightBehindTheAckDoNotStopTheMaintenanceRead() {
        menu();
        // a level frame, then a frame whose value is no number, each right behind the link reset's ACK
        for (String behind : new String[]{mc.frame(START_MENU_AHA), "[" + START_MENU_AHA.ordinal() + "=--]"}) {
            ShadowToast.reset();
            // The click is made without idling, so mc.answer queues the frame before the app
            // handles the reply to the click.
            activity.findViewById(R.id.haupt_button_wartung).performClick();
            mc.answer(behind);
            // 3100 ms is the wait aSilentControllerLeavesEachEntryWithNoAnswer needs for the
            // maintenance no-answer toast, so a stalled read would have shown that toast by now.
            idleFor(3100);
            assertTrue(behind, top() instanceof wartung);
            assertNull(toast());
            click(R.id.haupt_pfeil_zuruck);
        }
    }

    @Test
    public void theFaultMemoryOfEitherControlScreenReturnsToFreshStatus() {
        mc.errorLog.add("17.12.2026 Trockenlauf");
        menu();
        // Each row holds the unit button, its fault-memory button, the ordinal of its level value
        // and the level's text view.
        int[][] screens = {{R.id.btn_hebeanlage_ansteuern, R.id.hebe_btn_fehlerspeicher, START_MENU_AHA.ordinal(), R.id.hebe_pegel_val},
                {R.id.btn_fettabscheider_ansteuern, R.id.fett_btn_fehlerspeicher, START_MENU_FA.ordinal(), R.id.fett_pegel_val}};
        for (int[] s : screens) {
            control(s[0]);
            Class<?> screen = top().getClass();
            click(s[1]);
            idleFor(1000);
            assertTrue(top() instanceof fehlerspeicher);
            assertEquals("17.12.2026 Trockenlauf\r\n", text(R.id.fehlerspeicher_errors));
            // Changing the level while the fault memory is open, then seeing 140 after back, shows
            // that the control screen fetched its status anew instead of restoring the old text.
            mc.values.put(s[2], 140); // the level rose meanwhile
            click(R.id.haupt_pfeil_zuruck);
            idleFor(20);
            assertEquals(screen, top().getClass());
            assertEquals("140", text(s[3]));
            click(R.id.haupt_pfeil_zuruck);
        }
        assertTrue(sent(GET_STATUS_HA) && sent(GET_STATUS_FA));
    }

    @Test
    public void operatingLogShowsItsThreeLogs() {
        mc.commissioningLog.add("01.03.2026 Inbetriebnahme Hebeanlage");
        mc.maintenanceLog.addAll(Arrays.asList("01.06.2026 Wartung Hebeanlage", "01.09.2026 Wartung Fettabscheider"));
        mc.cleaningLog.add("15.10.2026 Entsorgung 4 m3");
        menu();
        click(R.id.haupt_button_betriebstagebuch);
        idleFor(1000);
        assertTrue(top() instanceof betriebstagebuch);
        // The commissioning, maintenance and cleaning logs each go to their own text view, one CR
        // LF-terminated line per entry.
        assertEquals("01.03.2026 Inbetriebnahme Hebeanlage\r\n", text(R.id.btb_inbetriebnahme_text));
        assertEquals("01.06.2026 Wartung Hebeanlage\r\n01.09.2026 Wartung Fettabscheider\r\n", text(R.id.btb_wartung_text));
        assertEquals("15.10.2026 Entsorgung 4 m3\r\n", text(R.id.btb_entsorgung_text));
    }

    @Test
    public void maintenanceShowsTheDaysRecordsAndResets() {
        set(HEBE_INSPECTION, 2, HEBE_WARTUNG_DAYS, 42, HEBE_WARTUNG, 4320, FETT_INSPECTION, 0, FETT_WARTUNG_DAYS, 9, FETT_WARTUNG, 336);
        menu();
        click(R.id.haupt_button_wartung);
        idleFor(2600);
        assertTrue(top() instanceof wartung);
        String days = " " + app.getString(R.string.unit_day);
        assertEquals("42" + days + "|" + app.getString(R.string.deaktiviert), texts(R.id.wartung_fallig_hebe_2, R.id.wartung_fallig_fett_2));

        click(R.id.btn_wartung_hebe);
        for (int id : HEBE_CHECKS) tick(id);
        // The save click is answered with the success toast, and the long press then sends the
        // reset, which succeeds too.
        click(R.id.btn_hebe_wartung_speicher);
        idleFor(2600);
        assertEquals(app.getString(R.string.success), toast());
        longPress(R.id.btn_hebe_wartung_speicher);
        assertEquals(app.getString(R.string.success), toast());
        // Up to here only the lift station's reset command has been sent.
        assertTrue(sent(RESET_WARTUNG_HA) && !sent(RESET_WARTUNG_FA));
        click(R.id.haupt_pfeil_zuruck);
        assertEquals("180" + days, text(R.id.wartung_fallig_hebe_2));

        click(R.id.btn_wartung_fett);
        tick(R.id.fett_wartung_check_2);
        tick(R.id.fett_wartung_check_3);
        click(R.id.btn_fett_wartung_speicher);
        idleFor(2600);
        assertEquals(app.getString(R.string.success), toast());
        longPress(R.id.btn_fett_wartung_speicher);
        assertEquals(app.getString(R.string.success), toast());
        assertEquals(14, (int) mc.values.get(FETT_WARTUNG_DAYS.ordinal()));
        // One maintenance log entry per unit, in the order the units were saved.
        assertEquals(Arrays.asList("18.12.2026 Wartung Hebeanlage", "18.12.2026 Wartung Fettabscheider"), mc.maintenanceLog);
    }

    @Test
    public void uncheckedBoxesAskToTickAllAndSendNothing() {
        menu();
        click(R.id.haupt_button_wartung);
        idleFor(2600);
        click(R.id.btn_wartung_hebe);
        // All boxes but the last are ticked, so the save must be refused.
        for (int i = 0; i < HEBE_CHECKS.length - 1; i++) tick(HEBE_CHECKS[i]);
        // Requests are counted before the refused saves; the only request allowed afterwards is
        // the link reset sent by the toolbar back.
        int requests = mc.requests.size();
        click(R.id.btn_hebe_wartung_speicher);
        assertEquals(app.getString(R.string.check_all), toast());
        click(R.id.haupt_pfeil_zuruck);
        click(R.id.btn_wartung_fett);
        ShadowToast.reset();
        // Box 3 alone is refused, while maintenanceShowsTheDaysRecordsAndResets saves with boxes 2
        // and 3.
        tick(R.id.fett_wartung_check_3);
        click(R.id.btn_fett_wartung_speicher);
        assertEquals(app.getString(R.string.check_all), toast());
        assertEquals(requests + 1, mc.requests.size()); // only the toolbar back's link reset
        assertTrue(mc.maintenanceLog.isEmpty());
    }

    @Test
    public void withoutAnSdCardLogReadsAndEntriesFail() {
        mc.sdCard = false;
        mc.errorLog.add("not readable");
        menu();
        click(R.id.haupt_button_fehlerspeicher); // a refused read moves on like a read
        idleFor(1000);
        assertTrue(top() instanceof fehlerspeicher);
        // The error line is not shown, because mc refuses log reads without an SD card.
        assertEquals("", text(R.id.fehlerspeicher_errors));
        // A refresh refused the same way ends with the failure toast and no spinner left open.
        click(R.id.btn_fehlerspeicher_aktualisieren);
        idleFor(1000);
        assertEquals(app.getString(R.string.failure), toast());
        assertFalse(dialog().isShowing());

        // The toolbar home button returns to the main menu before maintenance is opened.
        click(R.id.toolbar_homeButton);
        click(R.id.haupt_button_wartung);
        idleFor(2600);
        click(R.id.btn_wartung_fett);
        tick(R.id.fett_wartung_check_2);
        tick(R.id.fett_wartung_check_3);
        click(R.id.btn_fett_wartung_speicher);
        idleFor(2600);
        assertEquals(app.getString(R.string.failure), toast());
        assertTrue(mc.maintenanceLog.isEmpty());
    }

    @Test
    public void aSilentControllerLeavesEachEntryWithNoAnswer() {
        menu();
        mc.silent = true;
        // Expected no-answer waits per entry are 3100 ms for maintenance, 60_100 ms for each log
        // read and 600 ms for a control screen; after each, the user stays where the button was
        // pressed.
        noAnswer(R.id.haupt_button_wartung, 3100, Haupt_Menu.class);
        noAnswer(R.id.haupt_button_fehlerspeicher, 60_100, Haupt_Menu.class);
        noAnswer(R.id.haupt_button_betriebstagebuch, 60_100, Haupt_Menu.class);
        click(R.id.haupt_button_ansteuerung);
        noAnswer(R.id.btn_hebeanlage_ansteuern, 600, ansteuerung_komponenten.class);
        noAnswer(R.id.btn_fettabscheider_ansteuern, 600, ansteuerung_komponenten.class);
        int[][] screens = {{R.id.btn_hebeanlage_ansteuern, R.id.hebe_btn_fehlerspeicher},
                {R.id.btn_fettabscheider_ansteuern, R.id.fett_btn_fehlerspeicher}};
        for (int[] s : screens) {
            // The controller answers while the screen opens and goes silent only for its
            // fault-memory read.
            mc.silent = false;
            control(s[0]);
            Class<?> screen = top().getClass();
            mc.silent = true;
            noAnswer(s[1], 60_100, screen);
            click(R.id.haupt_pfeil_zuruck);
        }
    }

    @Test
    public void aSilentControllerFailsTheActionsInsideTheScreens() {
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        idleFor(1000);
        mc.silent = true;
        // A refresh inside the fault memory gives up after about 30 s.
        noAnswer(R.id.btn_fehlerspeicher_aktualisieren, 30_100, fehlerspeicher.class);
        mc.silent = false;
        click(R.id.toolbar_homeButton);
        click(R.id.haupt_button_wartung);
        idleFor(2600);
        click(R.id.btn_wartung_hebe);
        for (int id : HEBE_CHECKS) tick(id);
        mc.silent = true;
        // The save is given up after 600 ms without an answer, and the maintenance screen stays
        // open.
        noAnswer(R.id.btn_hebe_wartung_speicher, 600, lorlazo.bluetooth.MultiControl.wartung_hebe.class);
        longPress(R.id.btn_hebe_wartung_speicher); // the reset checks only for an ACK
        assertEquals(app.getString(R.string.failure), toast());
    }

    @Test
    public void leavingTheUnitMenuBeforeTheScreenOpensStaysOnTheMainMenu() {
        menu();
        for (int unit : new int[]{R.id.btn_hebeanlage_ansteuern, R.id.btn_fettabscheider_ansteuern}) {
            click(R.id.haupt_button_ansteuerung);
            click(unit);
            dialog().cancel(); // the back key closes the spinner first
            idleFor(600);
            // Back right after the cancel must leave the main menu on top, even though the
            // cancelled screen request may still be answered.
            click(R.id.haupt_pfeil_zuruck);
            idleFor(1000);
            assertTrue(top() instanceof Haupt_Menu);
        }
    }

    @Test
    public void leavingTheAppBeforeTheUnitScreenOpensShowsItOnReturn() {
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        activity = phone.get();
        idle();
        connectMultiControl();
        click(R.id.haupt_button_ansteuerung);
        click(R.id.btn_hebeanlage_ansteuern);
        phone.pause().stop(); // the home key
        // 1600 ms is the wait control() uses for a control screen, so the answer arrives while the
        // activity is stopped.
        idleFor(1600);
        phone.start().resume();
        idle();
        // On return, the control screen must be shown rather than lost.
        assertTrue(top() instanceof ansteuerung_komponenten_hebe);
    }

    @Test
    public void leavingAControlScreenDuringItsFaultMemoryReadStaysOnTheUnitMenu() {
        menu();
        int[][] screens = {{R.id.btn_hebeanlage_ansteuern, R.id.hebe_btn_fehlerspeicher},
                {R.id.btn_fettabscheider_ansteuern, R.id.fett_btn_fehlerspeicher}};
        for (int[] s : screens) {
            control(s[0]);
            mc.silent = true;
            click(s[1]);
            dialog().cancel();
            click(R.id.haupt_pfeil_zuruck);
            // The cancelled read's 60 s timeout runs out after back and must not move the user off
            // the unit menu.
            idleFor(60_100);
            assertTrue(top() instanceof ansteuerung_komponenten);
            mc.silent = false;
        }
    }

    @Test
    public void leavingAMaintenanceScreenBeforeTheAnswerStaysOnTheMaintenanceMenu() {
        menu();
        click(R.id.haupt_button_wartung);
        idleFor(2600);
        click(R.id.btn_wartung_hebe);
        for (int id : HEBE_CHECKS) tick(id);
        click(R.id.btn_hebe_wartung_speicher);
        // The save's spinner is cancelled and the screen left before the answer arrives.
        dialog().cancel();
        click(R.id.haupt_pfeil_zuruck);
        idleFor(2600);
        click(R.id.btn_wartung_fett);
        // The greasing screen's long press must still work after the cancelled save, and back then
        // returns to the maintenance menu.
        assertTrue(activity.findViewById(R.id.btn_fett_wartung_speicher).performLongClick());
        click(R.id.haupt_pfeil_zuruck);
        idleFor(600);
        assertTrue(top() instanceof wartung);
    }

    @Test
    public void backOnTheMenuDuringALogReadLeavesForTheScanScreen() {
        menu();
        mc.silent = true;
        click(R.id.haupt_button_fehlerspeicher);
        dialog().cancel();
        click(R.id.haupt_pfeil_zuruck);
        // Once the cancelled read's timeout has run, the scan screen must still be on top.
        idleFor(60_100);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void aLinkLostDuringARefreshClosesItsSpinner() {
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        idleFor(1000);
        mc.silent = true;
        click(R.id.btn_fehlerspeicher_aktualisieren);
        // The link drops while the refresh waits; after the refresh timeout, no spinner may
        // remain.
        mc.dropLink(); // out of range: back to the scan screen
        idleFor(30_100);
        assertTrue(top() instanceof MainFragment);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aSecondLogReadReplacesACancelledOne() {
        mc.maintenanceLog.add("01.06.2026 Wartung Hebeanlage");
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        // The cancelled fault-memory read must not swallow the operating log's answer.
        dialog().cancel();
        click(R.id.haupt_button_betriebstagebuch);
        idleFor(1000);
        assertTrue(top() instanceof betriebstagebuch);
        assertEquals("01.06.2026 Wartung Hebeanlage\r\n", text(R.id.btb_wartung_text));
    }

    @Test
    public void aSecondRefreshWaitsTheWholeTimeout() {
        menu();
        click(R.id.haupt_button_fehlerspeicher);
        idleFor(1000);
        mc.silent = true;
        click(R.id.btn_fehlerspeicher_aktualisieren);
        dialog().cancel();
        ShadowToast.reset();
        click(R.id.btn_fehlerspeicher_aktualisieren);
        idleFor(20_000); // two polls would share one counter and give up after half the time
        assertNull(toast());
        idleFor(10_100);
        // 20_000 + 10_100 = 30_100 ms, one full refresh timeout measured from the second click.
        assertEquals(app.getString(R.string.noAnswer), toast());
    }

    @Test
    public void aSecondFaultMemoryReadOfAControlScreenWaitsTheWholeTimeout() {
        menu();
        control(R.id.btn_fettabscheider_ansteuern);
        mc.silent = true;
        click(R.id.fett_btn_fehlerspeicher);
        dialog().cancel();
        ShadowToast.reset();
        click(R.id.fett_btn_fehlerspeicher);
        idleFor(40_000); // two polls would share one counter and give up after half the time
        assertNull(toast());
        idleFor(20_100);
        // 40_000 + 20_100 = 60_100 ms, the full timeout of a control screen's fault-memory read.
        assertEquals(app.getString(R.string.noAnswer), toast());
    }

    @Test
    public void anUnansweredMaintenanceRequestLeavesALaterReadAlone() {
        menu();
        mc.silent = true;
        click(R.id.haupt_button_wartung);
        idleFor(500);
        // The maintenance request is expected to give up within 500 ms here.
        assertEquals(app.getString(R.string.noAnswer), toast());
        ShadowToast.reset();
        click(R.id.haupt_button_fehlerspeicher);
        // 2600 ms later the fault-memory read must still be waiting with its spinner, untouched by
        // the earlier request's timeout.
        idleFor(2600);
        assertNull(toast());
        assertTrue(dialog().isShowing());
    }

    // --- helpers ---

    /** Connects to the MultiControl: its main menu is on top. */
    private void menu() {
        start();
        connectMultiControl();
        assertTrue(top() instanceof Haupt_Menu);
    }

    /** Haupt_Menu > ansteuerung > the given unit; waits for its control screen. */
    private void control(int unit) {
        // Opens the unit menu only when it is not already on top, so control() works from either
        // menu.
        if (!(top() instanceof ansteuerung_komponenten)) click(R.id.haupt_button_ansteuerung);
        click(unit);
        idleFor(1600);
    }

    /** Presses hand, off and auto of one pump and checks its auto and running LEDs after each. */
    private void drive(int autoLed, int runLed, int hand, int off, int auto) {
        // Each step holds the button, the expected auto LED and the expected running LED: hand
        // gives 0|1, off gives 0|0 and auto gives 1|0.
        int[][] steps = {{hand, 0, 1}, {off, 0, 0}, {auto, 1, 0}};
        for (int[] s : steps) {
            click(s[0]);
            idleFor(20);
            assertEquals(s[1] + "|" + s[2], leds(autoLed, runLed));
        }
    }

    /**
     * Clicks, waits the given virtual time, then expects the noAnswer toast with the given screen
     * class still on top.
     */
    private void noAnswer(int button, long ms, Class<?> staysOn) {
        ShadowToast.reset();
        click(button);
        idleFor(ms);
        assertEquals(app.getString(R.string.noAnswer), toast());
        assertTrue(staysOn.isInstance(top()));
    }

    private void tick(int box) {
        ((CompoundButton) activity.findViewById(box)).performClick();
    }

    /**
     * Fails when no long-click listener ran, then waits 600 ms for the answer.
     */
    private void longPress(int id) {
        assertTrue(activity.findViewById(id).performLongClick());
        idleFor(600);
    }

    /**
     * Takes enum and value pairs; each value must be an Integer and the count must be even, else a
     * ClassCastException or an ArrayIndexOutOfBoundsException follows.
     */
    private void set(Object... idValue) {
        for (int i = 0; i < idValue.length; i += 2) mc.values.put(((lipu_enum) idValue[i]).ordinal(), (Integer) idValue[i + 1]);
    }

    /**
     * True only when mc received exactly the bare frame "[ordinal]" for the command.
     */
    private boolean sent(lipu_enum cmd) {
        return mc.requests.contains("[" + cmd.ordinal() + "]");
    }

    /**
     * Joins the texts with "|", so several fields are compared in one assertion.
     */
    private String texts(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() == 0 ? "" : "|").append(text(id));
        return b.toString();
    }

    private String leds(int... ids) {
        StringBuilder b = new StringBuilder();
        // A checked box gives 1 and an unchecked one gives 0.
        for (int id : ids) b.append(b.length() == 0 ? "" : "|").append(((CompoundButton) activity.findViewById(id)).isChecked() ? 1 : 0);
        return b.toString();
    }
}
