/*
 * STAND-IN (not app code): a MultiControl pump controller for running the app under Robolectric.
 * It keeps the controller's preference and command values (ids = Globals.lipu_enum ordinals, the
 * app's own numbering, so the app keeps indexAbstand 0) and answers the app's bracket protocol over
 * BleStandIn: it is silent to the NA40 requests, checks the Bluetooth PIN ([142=pin] -> ACK [187]
 * or NACK [188]; the placeholder ***** is always refused), stores [id=value] and acknowledges it.
 */
package lorlazo.bluetooth;

import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import lorlazo.bluetooth.MultiControl.Globals.lipu_enum;

public class MultiControlStandIn extends BleStandIn {
    /** the controller's values by Globals.lipu_enum ordinal */
    public final Map<Integer, Integer> values = new HashMap<>();
    /** the Bluetooth PIN (a setting of the controller) */
    public String pin = "1234";

    // setup screens and commissioning records
    /** the commissioning records the controller keeps on its SD card, one line each with the date */
    public final java.util.List<String> commissioning = new java.util.ArrayList<>();
    /** false: no SD card, so the controller refuses (NACK) to append a record */
    public boolean sdCard = true;

    /** the [id=value] frames of one group, first..last, one notification each */
    private void frames(lipu_enum first, lipu_enum last) {
        for (int id = first.ordinal(); id <= last.ordinal(); id++) answer(frame(lipu_enum.values()[id]));
    }

    /** appends a commissioning record, or refuses without an SD card */
    private boolean record(String what) {
        if (sdCard) commissioning.add(what + " " + java.time.LocalDate.now());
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

            default:
                break;
        }
        answer(ack());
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
