package lorlazo.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import lorlazo.bluetooth.MultiControl.Haupt_Menu;
import lorlazo.bluetooth.MultiControl.anlage_einrichten;
import lorlazo.bluetooth.MultiControl.anlage_einrichten_fett;
import lorlazo.bluetooth.MultiControl.anlage_einrichten_gesamt;
import lorlazo.bluetooth.MultiControl.anlage_einrichten_hebe;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_fett;
import lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_hebe;
import lorlazo.bluetooth.MultiControl.betriebstagebuch;
import lorlazo.bluetooth.MultiControl.fehlerspeicher;
import lorlazo.bluetooth.MultiControl.kontakt;
import lorlazo.bluetooth.MultiControl.schrittweise_inbetriebnahme;
import lorlazo.bluetooth.MultiControl.schrittweise_inbetriebnahme_fett;
import lorlazo.bluetooth.MultiControl.schrittweise_inbetriebnahme_hebe;
import lorlazo.bluetooth.MultiControl.wartung;
import lorlazo.bluetooth.MultiControl.wartung_fett;
import lorlazo.bluetooth.MultiControl.wartung_hebe;
import lorlazo.bluetooth.NA40.NA40_General_Fragment;
import lorlazo.bluetooth.NA40.NA40_Input_Fragment;
import lorlazo.bluetooth.NA40.NA40_Output_Fragment;
import lorlazo.bluetooth.NA40.NA40_Settings_Fragment;
import lorlazo.bluetooth.NA40.NA40_Status_Fragment;
import lorlazo.bluetooth.NA40.NA40_TelnrEmail_Fragment;
import lorlazo.bluetooth.NA40.NA40_Time_Fragment;
import lorlazo.bluetooth.NA40.setup_values;

/**
 * Hosts all NA40 and MultiControl screens as fragments and serves as the callback for each of
 * them, passing their Bluetooth, navigation and header requests on to ble and mViewModel.
 */
public class MainActivity extends AppCompatActivity implements
        MainFragment.Interface,
        NA40_Settings_Fragment.Interface,
        NA40_General_Fragment.Interface,
        NA40_Time_Fragment.Interface,
        NA40_Input_Fragment.Interface,
        NA40_Output_Fragment.Interface,
        NA40_TelnrEmail_Fragment.Interface,
        NA40_Status_Fragment.Interface,
        Haupt_Menu.Interface,
        anlage_einrichten.Interface,
        anlage_einrichten_fett.Interface,
        anlage_einrichten_hebe.Interface,
        anlage_einrichten_gesamt.Interface,
        ansteuerung_komponenten.Interface,
        lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_fett.Interface,
        lorlazo.bluetooth.MultiControl.ansteuerung_komponenten_hebe.Interface,
        betriebstagebuch.Interface,
        fehlerspeicher.Interface,
        kontakt.Interface,
        schrittweise_inbetriebnahme.Interface,
        schrittweise_inbetriebnahme_fett.Interface,
        schrittweise_inbetriebnahme_hebe.Interface,
        wartung.Interface,
        wartung_fett.Interface,
        wartung_hebe.Interface {

    public static String LOGTAG = "LOG_Message";
    public static String LOGError = "LOG_Error";

    /**
     * Static, so these are shared by all instances of this activity and outlive a recreated
     * activity for as long as the process lives.
     */
    private static MainViewModel mViewModel;
    private static BleService ble;

    private Fragment currentFrag;
    private TextView tv_headline;
    private ImageButton btn_back, btn_home;
    private AlertDialog dialog;

    private ScanCallback scanCallback;

    /**
     * Reset to 0 before every read or write sequence.
     */
    private int dataState;
    private final Handler conHandler;
    private final Handler timeoutHandler;
    private final Handler naStartHandler;

    private final BroadcastReceiver mGattConnectReceiver;

    Runnable generalRUN, TelnrRUN, InputRUN, OutputRUN, StatusRUN;
    Runnable statusWriteRUN, generalWriteRUN, TelnrWriteRUN, InputWriteRUN, OutputWriteRUN;

    private setup_values sendValues;
    private int timeoutCOUNTER; // wie lange soll auf eine Nachricht gewartet werden
    private int which_value; // welcher Wert (in der NA40) wird aktuell gelesen oder geschrieben
    private enum state {
        INIT, INIT_ACK, REQUEST_ID, ID_ACK, PIN_REQUEST_DIALOG, SEND_WRONG_PIN, WRONG_PIN_ACK, SEND_PIN, PIN_ACK
    }

    // Biete die Aktivierung von Bluetooth an
    public void bt_enable (BluetoothAdapter bluetoothAdapter) {
        if(bluetoothAdapter != null) {
            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.BLEnoSupport), Toast.LENGTH_LONG).show();
                finish();
            }
            if(!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 must match the check in onActivityResult.
                startActivityForResult(enableIntent, 1);
            }
        } else {
            // Without an adapter only a message is shown, and the activity stays open.
            Toast.makeText(this, getResources().getString(R.string.BTnoAdapter), Toast.LENGTH_SHORT).show();
        }
    }

    // Handle Bluetooth enable
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth enable request is handled; other request codes are ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) { // Bluetooth was enabled
                ble.mBluetoothAdapter.enable();
                Toast.makeText(this, getResources().getString(R.string.BTenabled), Toast.LENGTH_SHORT).show();
            } else {    // Bluetooth enable was rejected
                Toast.makeText(this, getResources().getString(R.string.BTdenied), Toast.LENGTH_SHORT).show();
                // Refusing to enable Bluetooth closes the activity.
                finish();
            }
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        // Each fragment gets this activity as its callback when it attaches. A new fragment type
        // needs a branch here as well as its Interface in the class header; otherwise setCallback
        // is never called for it.
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_Settings_Fragment) {
            ((NA40_Settings_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_General_Fragment) {
            ((NA40_General_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_Input_Fragment) {
            ((NA40_Input_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_Output_Fragment) {
            ((NA40_Output_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_TelnrEmail_Fragment) {
            ((NA40_TelnrEmail_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_Status_Fragment) {
            ((NA40_Status_Fragment) fragment).setCallback(this);
        } else if (fragment instanceof NA40_Time_Fragment) {
            ((NA40_Time_Fragment) fragment).setCallback(this);
        }

        else if (fragment instanceof Haupt_Menu) {
            ((Haupt_Menu) fragment).setCallback(this);
        } else if (fragment instanceof anlage_einrichten) {
            ((anlage_einrichten) fragment).setCallback(this);
        } else if (fragment instanceof anlage_einrichten_gesamt) {
            ((anlage_einrichten_gesamt) fragment).setCallback(this);
        } else if (fragment instanceof anlage_einrichten_hebe) {
            ((anlage_einrichten_hebe) fragment).setCallback(this);
        } else if (fragment instanceof anlage_einrichten_fett) {
            ((anlage_einrichten_fett) fragment).setCallback(this);
        } else if (fragment instanceof ansteuerung_komponenten) {
            ((ansteuerung_komponenten) fragment).setCallback(this);
        } else if (fragment instanceof ansteuerung_komponenten_hebe) {
            ((ansteuerung_komponenten_hebe) fragment).setCallback(this);
        } else if (fragment instanceof ansteuerung_komponenten_fett) {
            ((ansteuerung_komponenten_fett) fragment).setCallback(this);
        } else if (fragment instanceof betriebstagebuch) {
            ((betriebstagebuch) fragment).setCallback(this);
        } else if (fragment instanceof fehlerspeicher) {
            ((fehlerspeicher) fragment).setCallback(this);
        } else if (fragment instanceof kontakt) {
            ((kontakt) fragment).setCallback(this);
        } else if (fragment instanceof schrittweise_inbetriebnahme) {
            ((schrittweise_inbetriebnahme) fragment).setCallback(this);
        } else if (fragment instanceof schrittweise_inbetriebnahme_hebe) {
            ((schrittweise_inbetriebnahme_hebe) fragment).setCallback(this);
        } else if (fragment instanceof schrittweise_inbetriebnahme_fett) {
            ((schrittweise_inbetriebnahme_fett) fragment).setCallback(this);
        } else if (fragment instanceof wartung) {
            ((wartung) fragment).setCallback(this);
        } else if (fragment instanceof wartung_hebe) {
            ((wartung_hebe) fragment).setCallback(this);
        } else if (fragment instanceof wartung_fett) {
            ((wartung_fett) fragment).setCallback(this);
        }
    }

    @Override
    public void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void update(Fragment fragment) {

        // Closes the top screen and drops pending conHandler runnables, so a read or write
        // sequence for that screen does not keep running.
        getSupportFragmentManager().popBackStack();
        conHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cancelDialog() {
        // dialog must be assigned before cancelDialog or showDialog is called.
        dialog.cancel();
    }

    @Override
    public void showDialog() {
        dialog.show();
    }

    @Override
    public void multicontrol_home() {
        // Pops back to the entry named "Haupt_Menu" and keeps it on top (flags 0). The name must
        // match the one given to addToBackStack when the main menu was added.
        getSupportFragmentManager().popBackStack("Haupt_Menu", 0);
    }

    @Override
    public void bleSendCmd(int value) {
        ble.send_cmd(value);
    }

    @Override
    public void bleSendPref(int kind, int value) {
        ble.send_pref(kind, value);
    }

    @Override
    public void bleClearBuffer(String uuid) {
        // Clearing a buffer means setting it to an empty string.
        ble.setDataBuffer(uuid, "");
    }

    @Override
    public String bleGetBuffer(String uuid) {
        return ble.getDataBuffer(uuid);
    }

    @Override
    public void send_ble_msg(String message) {
        ble.send(message);
    }

    @Override
    public void startScan() {
        ble.startScan(null, scanCallback);
        mViewModel.setmScanning(true);
    }

    @Override
    public void stopScan() {
        try {
            // The flag is cleared before stopScan, so it is false even if stopping throws.
            // getBluetoothLeScanner returns null while Bluetooth is off.
            mViewModel.setmScanning(false);
            // The scanner identifies a scan by its callback, so this must be the same scanCallback
            // object that startScan was given.
            ble.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {
            Log.e(LOGError, e.toString());
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        connectDevice(device);
    }

    @Override
    public void disconnect() {
        ble.disconnect();
    }

    @Override
    public void changeHeadline(String headline) {
        tv_headline.setText(headline);
    }

    @Override
    public void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon) {

        // The flags are unboxed, so a null argument throws a NullPointerException.
        if (isHomeVisible) btn_home.setVisibility(View.VISIBLE);
        else btn_home.setVisibility(View.GONE);

        if (isBackVisible) btn_back.setVisibility(View.VISIBLE);
        else btn_back.setVisibility(View.GONE);

        // The same back button shows either a check mark or a left arrow, depending on the screen.
        if (isCheckIcon) {
            btn_back.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_baseline_check_24, getTheme()));
        } else {
            btn_back.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_baseline_keyboard_arrow_left_24, getTheme()));
        }
    }

    @Override
    public void changeFragment(Fragment destination) {
        // Only records the destination; no fragment transaction happens here.
        currentFrag = destination;
    }

    @Override
    public void settingsClick() {
        // Pending runnables are dropped and the counters zeroed so that a read sequence still
        // running for the previous entry stops, and the new one starts at its first value.
        int settingsListPosition = mViewModel.getSettingsListPosition();
        conHandler.removeCallbacksAndMessages(null);
        dataState = 0;
        timeoutCOUNTER = 0;
        which_value = 0;

        // Positions follow the settings list: 0 is status, 1 general, 2 phone number and email, 3
        // to 12 the ten inputs, 13 to 15 the three outputs. Any other position throws, so this
        // switch and the one in writeData must change together with the list.
        switch (settingsListPosition) {
            case 0: // Status
                // Only the status entry opens its fragment here; the other entries just post their
                // read runnable.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, NA40_Status_Fragment.newInstance(),
                                "NA40_Status_Fragment")
                        .addToBackStack("NA40_Status_Fragment")
                        .commit();

                // Status and in/out selection are reset to 0 before the status read starts.
                mViewModel.setIOTstate(0);

                mViewModel.setInOut(0);
                conHandler.post(StatusRUN);
                break;
            case 1: // Allgemein
                conHandler.post(generalRUN);
                break;
            case 2: // Telnr + Email
                conHandler.post(TelnrRUN);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                conHandler.post(InputRUN);
                break;
            case 13:
            case 14:
            case 15:
                conHandler.post(OutputRUN);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + settingsListPosition);
        }
    }

    @Override
    public void writeData(setup_values setup_values) {
        // Kept in a field because the posted write runnables take no arguments.
        sendValues = setup_values;

        conHandler.removeCallbacksAndMessages(null);
        // which_value is left as it is here, unlike in settingsClick, so the write starts from
        // whatever value the last read reached.
        dataState = 0;
        timeoutCOUNTER = 0;
        switch (mViewModel.getSettingsListPosition()) {
            case 0: // Status
                conHandler.post(statusWriteRUN);
                break;
            case 1: // Allgemein
                conHandler.post(generalWriteRUN);
                break;
            case 2: // Telnr + Email
                conHandler.post(TelnrWriteRUN);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                conHandler.post(InputWriteRUN);
                break;
            case 13:
            case 14:
            case 15:
                conHandler.post(OutputWriteRUN);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + mViewModel.getSettingsListPosition());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause. Keep the two symmetric, because
        // unregistering a receiver that is not registered throws.
        registerReceiver(mGattConnectReceiver, BleService.makeGattUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mGattConnectReceiver);
        // Pending runnables on all three handlers are dropped. They are not posted again in
        // onResume, so an interrupted sequence has to be started again.
        conHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        naStartHandler.removeCallbacksAndMessages(null);

        // A running scan is stopped when the activity leaves the foreground, with the same guard
        // as stopScan.
        if (mViewModel.getmScanning()) {
            try {
                mViewModel.setmScanning(false);
                ble.mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (Exception e) {
                Log.e(LOGError, e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOGTAG, "onDestroy");
    }

}
