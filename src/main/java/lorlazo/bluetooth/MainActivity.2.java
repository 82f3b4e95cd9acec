package lorlazo.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MultiControl.Globals;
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
 * Hosts every screen in R.id.fragmentContainer and implements each fragment's Interface, so
 * fragments reach Bluetooth and navigation through this activity. Fragment tags double as
 * back-stack names, and the toolbar buttons below rely on those tags.
 */
public class MainActivity extends AppCompatActivity implements  MainFragment.Interface,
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
                                                                ansteuerung_komponenten_fett.Interface,
                                                                ansteuerung_komponenten_hebe.Interface,
                                                                betriebstagebuch.Interface,
                                                                fehlerspeicher.Interface,
                                                                kontakt.Interface,
                                                                schrittweise_inbetriebnahme.Interface,
                                                                schrittweise_inbetriebnahme_fett.Interface,
                                                                schrittweise_inbetriebnahme_hebe.Interface,
                                                                wartung.Interface,
                                                                wartung_fett.Interface,
                                                                wartung_hebe.Interface  {
    public static String LOGTAG = "LOG_Message";
    public static String LOGError = "LOG_Error";

    // Static so fragments can reach the view model through getmViewModel(). onCreate replaces it
    // with the instance of the newest activity.
    private static MainViewModel mViewModel;

    private static BleService ble;
    private final Handler conHandler = new Handler();
    private final Handler timeoutHandler = new Handler();

    private boolean connectionRunning;
    private int timeoutCOUNTER;
    private state conState;
    // Steps of the connection handshake. Every connection timeout resets it to INIT.
    private enum state {
        INIT,
        INIT_ACK,
        REQUEST_ID,
        ID_ACK,
        PIN_REQUEST_DIALOG,
        SEND_WRONG_PIN,
        WRONG_PIN_ACK,
        SEND_PIN,
        PIN_ACK}

    private setup_values sendValues;

    private Toolbar toolbar;
    private ImageButton btn_back, btn_home;
    private TextView tv_headline;

    private ScanCallback scanCallback;

    private AlertDialog dialog;

    public static MainViewModel getmViewModel() {
        return mViewModel;
    }

    public static void setmViewModel(MainViewModel mViewModel) {
        MainActivity.mViewModel = mViewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // The factory is used only when no MainViewModel exists yet for this activity. After a
            // configuration change the existing one is returned, and its values survive.
            mViewModel = new ViewModelProvider(this, new ViewModelFactory(new setup_values())).get(MainViewModel.class);
            sendValues = new setup_values();

            // Starts with an empty received message rather than whatever the view model still
            // holds.
            mViewModel.setReceivedMsg("");

            btn_home  = (ImageButton) findViewById(R.id.toolbar_homeButton);
            btn_back = (ImageButton) findViewById(R.id.haupt_pfeil_zuruck);
            tv_headline = (TextView)findViewById(R.id.main_text_search_and_connect2);
            toolbar = (Toolbar)findViewById(R.id.haupt_toolbar);

            btn_home.setVisibility(View.GONE);
            btn_back.setVisibility(View.GONE);


            tv_headline.setText(getResources().getString(R.string.header_mainmenu)); //Set headline
            toolbar.setVisibility(View.GONE); //in main view no toolbar

            // Progress dialog shown while NA40 data is being fetched. Touching outside does not
            // dismiss it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(new ProgressBar(this));
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            View.OnClickListener onClickListener = v -> {
                hideKeyboard(this, v);
                if (v == btn_back) { //go back
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

                    // Back from an NA40 detail screen does not pop here. It shows the progress
                    // dialog and sets the fetch flag, and the back stack stays as it is in this
                    // branch.
                    if(fragment.getTag().equals("NA40_General_Fragment") ||
                            fragment.getTag().equals("NA40_Input_Fragment")   ||
                            fragment.getTag().equals("NA40_Output_Fragment")  ||
                            fragment.getTag().equals("NA40_Status_Fragment")  ||
                            fragment.getTag().equals("NA40_TelnrEmail_Fragment") ||
                            fragment.getTag().equals("NA40_Time_Fragment")) {

                        dialog.show();
                        mViewModel.setDoFetchData(true);
                    }
                    else {
                        // On a LORLAZO device, every back press outside the NA40 detail screens
                        // sends RESET_UART_BT before the pop.
                        if(mViewModel.getDeviceID().getValue().equals(getResources().getString(R.string.ID_LORLAZO))) {
                            ble.send_cmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
                        }
                        // Leaving the top menu of either device type ends the BLE link. Deeper
                        // screens keep it.
                        if (fragment.getTag().equals("NA40_Settings_Fragment") ||
                                fragment.getTag().equals("Haupt_Menu")
                        ) {
                            ble.disconnect();
                        }
                        // Returning from component control asks the device for fresh status:
                        // GET_STATUS_HA for the hebe screen, GET_STATUS_FA for the fett screen.
                        if (mViewModel.getfromWhere().getValue().equals("ansteuerung_komponenten_hebe")) {
                            bleSendCmd(Globals.lipu_enum.GET_STATUS_HA.ordinal());
                        }
                        else if (mViewModel.getfromWhere().getValue().equals("ansteuerung_komponenten_fett")) {
                            bleSendCmd(Globals.lipu_enum.GET_STATUS_FA.ordinal());
                        }

                        // The origin is cleared before popping, so a later back press does not
                        // repeat the status request.
                        mViewModel.setfromWhere("");  //clear origin
                        getSupportFragmentManager().popBackStack();

                    }
                } else if (v == btn_home) {

                    if(mViewModel.getDeviceID().getValue().equals(getResources().getString(R.string.ID_LORLAZO))) {
                        // With flags 0 the stack is popped down to the "Haupt_Menu" entry and that
                        // entry stays. Then RESET_UART_BT is sent.
                        getSupportFragmentManager().popBackStack("Haupt_Menu", 0);
                        ble.send_cmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
                    }
                    else if(mViewModel.getDeviceID().getValue().equals(getResources().getString(R.string.ID_NA40))) {
                        // Returns to the NA40 settings screen, keeping it on the stack.
                        getSupportFragmentManager().popBackStack("NA40_Settings_Fragment", 0);
                    }
                    // Drops any pending connection-handshake steps so they do not run after
                    // navigating home.
                    conHandler.removeCallbacksAndMessages(null);
                }
            };

            btn_home.setOnClickListener(onClickListener);
            btn_back.setOnClickListener(onClickListener);

            // ble is static, so the service is fetched and bound to the adapter only once per
            // process. A recreated activity reuses the existing instance.
            if (ble == null) {
                ble = BleService.getInstance(this.getApplicationContext());
                ble.mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                ble.mBluetoothAdapter = ble.mBluetoothManager.getAdapter();
                bt_enable(ble.mBluetoothAdapter);
            }

            // From Android 12 on, scanning and connecting need the runtime BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT grants. Older versions get only location and storage. Both paths
            // use request code 5.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ //android 12 Permissions
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)               != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)                  != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)  != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)            != PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOGTAG, "Request Dialog Permission");
                    String[] permissions = new String[5];
                    permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                    permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;
                    permissions[2] = Manifest.permission.BLUETOOTH_SCAN;
                    permissions[3] = Manifest.permission.ACCESS_COARSE_LOCATION;
                    permissions[4] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(this, permissions, 5);

                }
            }
            else {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)  != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)            != PackageManager.PERMISSION_GRANTED) {
                    Log.d(LOGTAG, "Request Dialog Permission");
                    String[] permissions = new String[3];
                    permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                    permissions[1] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
                    permissions[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(this, permissions, 5);
                }
            }

            GPSstatusCheck();

            // Each scan result overwrites the RSSI and device in the view model, so observers see
            // only the latest one.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    try {
                        mViewModel.setRssi(result.getRssi());
                        mViewModel.setDevice(result.getDevice());
                    }catch (Exception e) {
                        Log.e(LOGError, "onScanResult: " + e.toString());
                    }
                }
            };


        } catch (Exception exception) {
            Log.e(LOGError, "OnCreate: " + exception.toString());

            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }

        // Added only on a fresh start. After recreation the FragmentManager restores the back
        // stack itself, and adding again would stack a second MainFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, MainFragment.newInstance(), "MainFragment")
                    .addToBackStack("MainFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both menu entries only show a placeholder toast, then fall through to the default
        // handling.
        if (id == R.id.item1) {
            Toast.makeText(this, getResources().getString(R.string.no_function_yet), Toast.LENGTH_SHORT).show();
        }

        else if (id == R.id.item2) {
            Toast.makeText(this, getResources().getString(R.string.no_function_yet), Toast.LENGTH_SHORT).show();

        }

        return super.onOptionsItemSelected(item);
    }

    private void connectDevice(BluetoothDevice device) {
        try {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            // 0 is the disconnected state of BleService.
            if (ble.getConnectionState() == 0) { // disconnected
                ble.connect(deviceAddress, deviceName);
                mViewModel.setmConnecting(true);

                // connectionRunning starts false and has to become true within 10000 ms. Otherwise
                // the timeout drops any queued handshake steps on conHandler, resets conState to
                // INIT and timeoutCOUNTER to 0, disconnects, and ends the connecting state.
                connectionRunning = false;
                timeoutHandler.postDelayed(() -> {
                    if (!connectionRunning) {
                        conHandler.removeCallbacksAndMessages(null);
                        conState = state.INIT;
                        timeoutCOUNTER = 0;
                        ble.disconnect();
                        mViewModel.setmConnecting(false);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                        Log.d(LOGTAG, "connectDevice: 10000ms timeout");

                    }
                }, 10000);
            }
            else {
                // A link that is not in state 0 is dropped first. The new connect waits 1000 ms,
                // then arms the same 10000 ms timeout, so the worst case before giving up is about
                // 11 s.
                ble.disconnect();
                new Handler().postDelayed(
                        () -> { //reconnect after a short delay
                            ble.connect(deviceAddress, deviceName);
                            mViewModel.setmConnecting(true);

                            connectionRunning = false;
                            timeoutHandler.postDelayed(() -> {
                                if (!connectionRunning) {
                                    conHandler.removeCallbacksAndMessages(null);
                                    conState = state.INIT;
                                    timeoutCOUNTER = 0;
                                    ble.disconnect();
                                    mViewModel.setmConnecting(false);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                                    Log.d(LOGTAG, "connectDevice: reconnect: 10000ms timeout");
                                }
                            }, 10000);
                        }, 1000);
            }
        }catch (Exception e) {
            Log.e(LOGError, "connectDevice: " + e.toString());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and in both requests that entry is
        // ACCESS_FINE_LOCATION. An empty result array, which Android returns when the request is
        // interrupted, counts as denied and closes the activity.
        if(requestCode == 0 ||
           requestCode == 1 ||
           requestCode == 2 ||
           requestCode == 3 ||
           requestCode == 4 ||
           requestCode == 5) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Granted Access
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.PermissionDenied), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    //check GPS

    public void GPSstatusCheck() {
        final LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. If it is off, the user is offered the location
        // settings.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() { //show Dialog GPS OFF
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.GPS))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.positivButton), (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(getResources().getString(R.string.negativButton), (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
