/*
 * STAND-IN (not app code): an NA40 alarm modem for running the app under Robolectric. It keeps
 * its settings in a table by index.MODEL_ID_* and answers the app's NA40 text protocol over
 * BleStandIn: echoes the reset sequence, answers the PIN request, reads ([id] -> [id,value]),
 * writes ([id,value] -> stored, [357,1]), the status round ([355,k] then [356]), the Bluetooth
 * name (getName, rename command) and the output test ([367,mask], no answer).
 */
package lorlazo.bluetooth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import lorlazo.bluetooth.NA40.index;

public class NA40StandIn extends BleStandIn {
    /** settings by index.MODEL_ID_* */
    public final Map<Integer, String> table = new HashMap<>();
    /** live values of the status round by k: 1 IoT state, 2 battery and 3 mains (1/10 V), 4 4-20 mA, 5 input/output mask */
    public final String[] status = {"", "2", "41", "120", "12", "257"};
    /** the Bluetooth name that getName reports and the rename command changes */
    public String btName;
    private int statusValue = 1;

    public NA40StandIn(Context context, String address, String name, int rssi) {
        super(context, address, name, rssi);
        btName = name;
        for (int id = 100; id <= 171; id++) table.put(id, "0");
        table.put(index.MODEL_ID_BUILD, "00007");
        table.put(index.MODEL_ID_CELL_MODEM_TYP, "SIM7000X");
        table.put(index.MODEL_ID_420MA_UNIT, "bar");
        table.put(index.MODEL_ID_PHONE_0, "4930123456");
        table.put(index.MODEL_ID_PHONE_1, "");
        table.put(index.MODEL_ID_PHONE_2, "1701234567");
        table.put(index.MODEL_ID_PHONE_3, "");
        table.put(index.MODEL_ID_SIM_PIN, "1234");
        table.put(index.MODEL_ID_NAME, name);
        table.put(index.MODEL_ID_STATUS_STR, "Plant OK");
        for (int id = index.MODEL_ID_SENSOR_MIN_STR; id <= index.MODEL_ID_KEEPALIVE_STR; id++) table.put(id, "Alarm " + id);
        for (int id = index.MODEL_ID_DO_0_STR_EIN; id <= index.MODEL_ID_DO_2_STR_AUS; id++) table.put(id, "Output " + id);
        table.put(index.MODEL_ID_20MA_MAX_REFERENCE, "1000");
        table.put(index.MODEL_ID_BITFIELD_1, "2048");
        table.put(index.MODEL_ID_BITFIELD_2, "256");
        table.put(index.MODEL_ID_SIGNAL_QUALITY, "18");
        table.put(index.MODEL_ID_SMS_SEND_CMS_ERROR_CODE, "1");
        table.put(index.MODEL_ID_DATETIME, "26/12/18,10:30:00");
        table.put(index.MODEL_ID_KEEPALIVE_INTERVAL, "2");
        table.put(index.MODEL_ID_SENSOR_MIN_VAL, "200");
        table.put(index.MODEL_ID_SENSOR_MAX_VAL, "800");
        table.put(index.MODEL_ID_DI_0_PHONE, "5");
    }

    @Override
    protected boolean isComplete(String text) {
        return super.isComplete(text) || text.equals(str(R.string.resetsequence)) || text.equals(str(R.string.NA40Pin))
                || text.equals(str(R.string.getName)) || text.endsWith(str(R.string.ATstop));
    }

    @Override
    protected void onRequest(String request) {
        if (request.equals(str(R.string.resetsequence))) {
            answer(request);
        } else if (request.equals(str(R.string.NA40Pin))) {
            answer(str(R.string.PinOkay) + str(R.string.ID_NA40));
        } else if (request.equals(str(R.string.getName))) {
            answer(str(R.string.getanswer) + "=" + btName + "?" + str(R.string.ATstop));
        } else if (request.startsWith(str(R.string.changeName)) && request.endsWith(str(R.string.ATstop))) {
            btName = request.substring(str(R.string.changeName).length(), request.length() - str(R.string.ATstop).length());
            answer(str(R.string.changeNameOK));
        } else if (request.startsWith("[") && request.endsWith("]")) {
            String body = request.substring(1, request.length() - 1);
            int comma = body.indexOf(',');
            int id = Integer.parseInt(comma < 0 ? body : body.substring(0, comma));
            if (comma < 0) {
                answer("[" + id + "," + (id == index.MODEL_ID_THIS_VALUE ? status[statusValue] : table.getOrDefault(id, "0")) + "]");
                return;
            }
            String value = body.substring(comma + 1);
            if (id == index.MODEL_ID_GET_VALUE) {
                statusValue = Integer.parseInt(value);
            } else {
                table.put(id, value);
                // the SIM is unlocked once its PUK was given
                if (id == index.MODEL_ID_SIM_PUK && status[1].equals("3")) status[1] = "2";
                if (id == index.MODEL_ID_CONTROL_OUTPUTS) return; // output test: no answer
            }
            answer("[" + index.MODEL_ID_ACK_SEND + ",1]");
        }
    }
}
