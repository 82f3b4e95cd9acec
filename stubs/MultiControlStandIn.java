/*
 * STAND-IN (not app code): a MultiControl pump controller for running the app under Robolectric.
 * It keeps the controller's preference and command values (ids = Globals.lipu_enum ordinals, the
 * app's own numbering, so the app keeps indexAbstand 0) and answers the app's bracket protocol over
 * BleStandIn: it is silent to the NA40 requests, checks the Bluetooth PIN ([142=pin] -> ACK [187]
 * or NACK [188]; the placeholder ***** is always refused), stores [id=value] and acknowledges it,
 * answers the setup groups (GET_CONFIG_*), the status of both units, hand/off/auto and alarm reset,
 * the maintenance days and the logs of its SD card (read and appended), each followed by ACK.
 */
package lorlazo.bluetooth;

import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorlazo.bluetooth.MultiControl.Globals.lipu_enum;

public class MultiControlStandIn extends BleStandIn {
    /** the controller's values by Globals.lipu_enum ordinal */
    public final Map<Integer, Integer> values = new HashMap<>();
    /** the Bluetooth PIN (a setting of the controller) */
    public String pin = "1234";

    // setup screens and commissioning records
    /** the [id=value] frames of one group, first..last, one notification each */
    private void frames(lipu_enum first, lipu_enum last) {
        for (int id = first.ordinal(); id <= last.ordinal(); id++) answer(frame(lipu_enum.values()[id]));
    }

    /** appends a commissioning record, or refuses without an SD card */
    private boolean record(String what) {
        if (sdCard) commissioningLog.add(rtcDate + " " + what);
        return sdCard;
    }

    public MultiControlStandIn(Context context, String address, String name, int rssi) {
        super(context, address, name, rssi);
        for (lipu_enum e : lipu_enum.values()) values.put(e.ordinal(), 0);
        values.put(ALL_KONTRAST.ordinal(), 26);
    }

    @Override
    protected void onRequest(String request) {
        if (!request.startsWith("[") || !request.endsWith("]")) return; // NA40 texts: no answer
        String body = request.substring(1, request.length() - 1);
        int eq = body.indexOf('=');
        int id = Integer.parseInt(eq < 0 ? body : body.substring(0, eq));
        if (eq >= 0) {
            String value = body.substring(eq + 1);
            if (id == OLDPIN.ordinal()) {
                answer(value.equals(pin) ? ack() : nack());
            } else {
                values.put(id, Integer.parseInt(value));
                answer(ack());
            }
            return;
        }
        command(id);
    }

    /** A bare [id] command: data frames first, one notification each, then ACK. */
    private void command(int id) {
        lipu_enum cmd = lipu_enum.values()[id];
        switch (cmd) {
            // setup screens and commissioning records
            case GET_CONFIG_GESAMT:
                frames(ALL_INTERVALL_ALARM, ALL_LANGUAGE);
                break;
            case GET_CONFIG_HA:
                frames(HEBE_BLP_START, HEBE_PUMP_CHANGE);
                break;
            case GET_CONFIG_FA:
                frames(FETT_VORREINIGUNG, FETT_STEUERUNGSWAHL);
                break;
            case ALL_SEN420mA: // a preference read back with a bare [58]
                answer(frame(ALL_SEN420mA));
                break;
            case SD_BT_APPEND_COMMISIONING_HA:
                if (!record("Commissioning lift station")) { answer(nack()); return; }
                break;
            case SD_BT_APPEND_COMMISIONING_FA:
                if (!record("Commissioning grease separator")) { answer(nack()); return; }
                break;

            // component control, logs and maintenance
            case GET_STATUS_HA:
                status(HA_STATUS);
                break;
            case GET_STATUS_FA:
                status(FA_STATUS);
                break;
            case P1_FORCE: case P1_OFF: case P1_AUTO: case P2_FORCE: case P2_OFF: case P2_AUTO:
            case PHD_FORCE: case PHD_OFF: case PHD_AUTO: case PES_FORCE: case PES_OFF: case PES_AUTO:
            case MGV_FORCE: case MGV_OFF: case MGV_AUTO:
                drive(cmd);
                break;
            case ALARM_RESET:
                for (lipu_enum e : FAULTS) values.put(e.ordinal(), 0);
                status(FAULTS);
                break;
            case GET_WARTUNG:
                status(HEBE_WARTUNG_DAYS, FETT_WARTUNG_DAYS, HEBE_INSPECTION, FETT_INSPECTION);
                break;
            case RESET_WARTUNG_HA: // the days to the next maintenance start again from the start value in hours
                values.put(HEBE_WARTUNG_DAYS.ordinal(), values.get(HEBE_WARTUNG.ordinal()) / 24);
                status(HEBE_WARTUNG_DAYS);
                break;
            case RESET_WARTUNG_FA:
                values.put(FETT_WARTUNG_DAYS.ordinal(), values.get(FETT_WARTUNG.ordinal()) / 24);
                status(FETT_WARTUNG_DAYS);
                break;
            case SD_BT_APPEND_MAINTENANCE_HA:
            case SD_BT_APPEND_MAINTENANCE_FA:
                if (!sdCard) { answer(nack()); return; }
                maintenanceLog.add(rtcDate + (cmd == SD_BT_APPEND_MAINTENANCE_HA ? " Wartung Hebeanlage" : " Wartung Fettabscheider"));
                break;
            case SD_BT_READ_ERRORS: case SD_BT_READ_CHANGES: case SD_BT_READ_COMMISIONING:
            case SD_BT_READ_MAINTENANCE: case SD_BT_READ_CLEANING:
                if (!sdCard) { answer(nack()); return; }
                List<String> log = cmd == SD_BT_READ_ERRORS ? errorLog : cmd == SD_BT_READ_CHANGES ? changeLog
                        : cmd == SD_BT_READ_COMMISIONING ? commissioningLog : cmd == SD_BT_READ_MAINTENANCE ? maintenanceLog : cleaningLog;
                for (int i = 0; i < log.size(); i++) paced(i, "[" + log.get(i) + "\r\n]"); // CR/LF inside: a log line
                paced(log.size(), ack());
                return;

            default:
                break;
        }
        answer(ack());
    }

    // component control, logs and maintenance
    /** the logs on the controller's SD card, one entry a line */
    public final List<String> errorLog = new ArrayList<>(), changeLog = new ArrayList<>(),
            commissioningLog = new ArrayList<>(), maintenanceLog = new ArrayList<>(), cleaningLog = new ArrayList<>();
    /** false: no SD card, every log read or entry is refused (NACK) */
    public boolean sdCard = true;
    /** the date of the controller's clock, put before each new log entry */
    public String rtcDate = "18.12.2026";
    private static final lipu_enum[] HA_STATUS = {START_MENU_AHA, HEBE_PUMP_STARTS_P1, HEBE_PUMP_STARTS_P1X,
            HEBE_PUMP_STARTS_P2, HEBE_PUMP_STARTS_P2X, HEBE_PUMP_RUNTIME_P1, HEBE_PUMP_RUNTIME_P1X, HEBE_PUMP_RUNTIME_P2,
            HEBE_PUMP_RUNTIME_P2X, STROM_P1, STROM_P2, LED_STATUS_P1_FEHLER, LED_STATUS_P1_BETR, LED_STATUS_P1_AUTO,
            LED_STATUS_P2_FEHLER, LED_STATUS_P2_BETR, LED_STATUS_P2_AUTO, LED_STATUS_SSM};
    private static final lipu_enum[] FA_STATUS = {START_MENU_FA, FETT_PUMP_RUNTIME_P1, FETT_PUMP_RUNTIME_P1X,
            FETT_PUMP_RUNTIME_P2, FETT_PUMP_RUNTIME_P2X, FETT_MV_RUNTIME, FETT_MV_RUNTIMEX, STROM_HD, STROM_ES,
            LED_STATUS_HD_FEHLER, LED_STATUS_HD_BETR, LED_STATUS_HD_AUTO, LED_STATUS_ES_FEHLER, LED_STATUS_ES_BETR,
            LED_STATUS_ES_AUTO, LED_STATUS_MGV, LED_STATUS_SSM};
    /** the current fault and the fault LEDs, all cleared by ALARM_RESET */
    private static final lipu_enum[] FAULTS = {ALL_LAST_ERROR0, LED_STATUS_P1_FEHLER, LED_STATUS_P2_FEHLER,
            LED_STATUS_HD_FEHLER, LED_STATUS_ES_FEHLER, LED_STATUS_SSM};
    /** per pump or valve: its hand, off and auto commands, its auto LED (the valve has none) and its running LED */
    private static final lipu_enum[][] DRIVES = {
            {P1_FORCE, P1_OFF, P1_AUTO, LED_STATUS_P1_AUTO, LED_STATUS_P1_BETR},
            {P2_FORCE, P2_OFF, P2_AUTO, LED_STATUS_P2_AUTO, LED_STATUS_P2_BETR},
            {PHD_FORCE, PHD_OFF, PHD_AUTO, LED_STATUS_HD_AUTO, LED_STATUS_HD_BETR},
            {PES_FORCE, PES_OFF, PES_AUTO, LED_STATUS_ES_AUTO, LED_STATUS_ES_BETR},
            {MGV_FORCE, MGV_OFF, MGV_AUTO, null, LED_STATUS_MGV}};

    private final Handler paceHandler = new Handler(Looper.getMainLooper());
    /** ms between the notifications of a log read; 0: all in one connection event, as a controller may send them */
    public long pace = 10;

    /** The n-th notification of a log read, pace ms apart as over a BLE connection interval. */
    private void paced(int n, String text) {
        paceHandler.postDelayed(() -> answer(text), pace * (n + 1));
    }

    /** one [id=value] frame per notification */
    private void status(lipu_enum... ids) {
        for (lipu_enum e : ids) answer(frame(e));
    }

    /** hand runs the drive, off stops it, auto hands it to the controller; then that unit's status */
    private void drive(lipu_enum cmd) {
        for (int d = 0; d < DRIVES.length; d++)
            for (int mode = 0; mode < 3; mode++)
                if (DRIVES[d][mode] == cmd) {
                    if (DRIVES[d][3] != null) values.put(DRIVES[d][3].ordinal(), mode == 2 ? 1 : 0);
                    values.put(DRIVES[d][4].ordinal(), mode == 0 ? 1 : 0);
                    status(d < 2 ? HA_STATUS : FA_STATUS);
                }
    }

    /** a [id=value] frame with the stored value */
    protected String frame(lipu_enum e) {
        return "[" + e.ordinal() + "=" + values.get(e.ordinal()) + "]";
    }

    protected static String ack() {
        return "[" + MESSAGE_ACK.ordinal() + "]";
    }

    protected static String nack() {
        return "[" + MESSAGE_NACK.ordinal() + "]";
    }
}
