/*
 * Runs the BLE link to one device and a bracket-framed text protocol over it. connect() opens a
 * GATT client; the callback updates the shared connection state under the callback object's lock,
 * broadcasts each change through the stored context, and after discovery subscribes to TX and asks
 * for a larger MTU. Notifications are turned byte for char into text and appended to the received
 * buffer, and react_on_received later cuts one frame per call from it into the Globals preference
 * and command tables or into one of five log buffers. Outgoing frames are written to RX, and
 * send() and send_pref(int, String) cut long ones into 18-character segments, spinning on a flag
 * the write callback sets. getInstance builds the shared object with the application context,
 * which broadcasts and connections need.
 */
package lorlazo.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import lorlazo.bluetooth.MultiControl.Globals;
import lorlazo.bluetooth.MultiControl.LipuCMD;
import lorlazo.bluetooth.MultiControl.LipuPref;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device. The activities communicate with the
 * service using Broadcasts and public methods of the service binder.
 */
public class BleService extends Service {
    /**
     * UART_UUID names the service looked up after discovery; TX_UUID is the characteristic this
     * app gets notifications from, and RX_UUID the one every send method writes. All three, plus
     * the descriptor UUID, also serve as scan filters.
     */
    public final static UUID UART_UUID = UUID.fromString("6AE4AC74-CA97-44B0-9B03-0304D94C40C8");
    public final static UUID TX_UUID = UUID.fromString("F668E9F7-1BF6-44B9-8F20-E62A0A91C602");
    public final static UUID RX_UUID = UUID.fromString("38308333-89CA-4DB7-8402-1D1722B8DC98");

    /**
     * UUID of Descriptor
     */
    public final static UUID Descriptor_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Actions of the local broadcasts sent by broadcastUpdate; receivers match them with the
     * filter built in makeGattUpdateIntentFilter.
     */
    public final static String ACTION_PAIRING_REQUEST = "com.example.bluetooth.le.PAIRING_REQUEST";
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_DISCONNECTED_CAROUSEL = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CAROUSEL";
    public final static String ACTION_GATT_CONNECTING = "com.example.bluetooth.le.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DISCONNECTING = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_DISCONNECTED_OTA = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_OTA";
    public final static String ACTION_GATT_CONNECT_OTA = "com.example.bluetooth.le.ACTION_GATT_CONNECT_OTA";

    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED_OTA = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_OTA";
    public final static String ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL = "com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"; //NORMAL BLUETOOTH DATA
    public final static String ACTION_OTA_DATA_AVAILABLE = "com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE"; //OTA DATA
    public final static String ACTION_GATT_CHARACTERISTIC_ERROR = "com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR";
    public final static String ACTION_PAIR_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public final static String ACTION_WRITE_SUCCESS = "android.bluetooth.device.action.ACTION_WRITE_SUCCESS";
    public final static String ACTION_WRITE_FAILED = "android.bluetooth.device.action.ACTION_WRITE_FAILED";
    public final static String ACTION_WRITE_COMPLETED = "android.bluetooth.device.action.ACTION_WRITE_COMPLETED";
    /**
     * Values kept in mConnectionState. STATE_DISCONNECTING is 4 here, not the platform's 3, so
     * compare getConnectionState() with these constants and not with BluetoothProfile's.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_DISCONNECTING = 4;
    public final static int STATE_BONDED = 5;
    /**
     * Shared object handed out by getInstance, built once on first request.
     */
    private static BleService instance = null;
    /**
     * Null whenever no client is open; close() and reconnect() reset it, and most methods test it
     * before use.
     */
    public BluetoothGatt mBluetoothGatt;
    /**
     * Must be set before connect() or startScan() run, as both call it without a null check.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothManager mBluetoothManager;
    public BluetoothGattService UART = null;
    /**
     * Filled in onServicesDiscovered. Until discovery succeeds both are null, so every send method
     * needs discovery to have finished first.
     */
    public BluetoothGattCharacteristic TX = null;
    public BluetoothGattCharacteristic RX = null;
    /**
     * GATT callbacks arrive on a Bluetooth binder thread rather than the main thread, which is why
     * state writes lock this object and buffer writes lock the service.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Kept as a field of the callback object, so it holds the last action sent, but each
        // branch assigns it before use.
        String intentAction;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The first pair of tests handles connected and disconnected, the second connecting
            // and disconnecting; newState has one value, so at most one branch runs. The status
            // argument is not checked, so a failed attempt ending in STATE_DISCONNECTED is
            // broadcast like a normal disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTED;
                }
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                // No write callback comes after a dropped link, so a send waiting for one goes on.
                writeComplete = true;
                broadcastUpdate(intentAction);
            }
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                intentAction = ACTION_GATT_CONNECTING;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_CONNECTING;
                }
                broadcastUpdate(intentAction);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                intentAction = ACTION_GATT_DISCONNECTING;
                synchronized (mGattCallback) {
                    mConnectionState = STATE_DISCONNECTING;
                }
                broadcastUpdate(intentAction);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The steps are issued back to back: subscribe to TX, read both characteristics, ask
            // for a 512-byte MTU, then announce that discovery finished.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                TX = mBluetoothGatt.getService(UART_UUID).getCharacteristic(TX_UUID);
                RX = mBluetoothGatt.getService(UART_UUID).getCharacteristic(RX_UUID);
                // This only makes the local stack deliver TX notifications; writing
                // ENABLE_NOTIFICATION_VALUE to the standard client configuration descriptor is
                // what makes the device send them.
                mBluetoothGatt.setCharacteristicNotification(TX, true);
                BluetoothGattDescriptor descriptor = TX.getDescriptor(Descriptor_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
                mBluetoothGatt.readCharacteristic(TX);
                mBluetoothGatt.readCharacteristic(RX);
                exchangeGattMtu(512);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery closes the client, so for this attempt neither
                // ACTION_GATT_SERVICES_DISCOVERED nor a disconnect broadcast follows.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                byte[] rawData = TX.getValue();

                // ISO-8859-1 maps each byte to one char of the same value, so no byte is dropped
                // or merged; bytes 0x5B 0x31 0x5D become "[1]".
                String data = new String(rawData, StandardCharsets.ISO_8859_1);
                // Notifications only accumulate here; frames are split out later by
                // react_on_received. Calling receive() takes and clears the whole buffer,
                // including frames not yet parsed.
                // Locked like receive() and react_on_received, which run on the main thread.
                synchronized (BleService.this) {
                    received_data_buffer = received_data_buffer + data;
                }

                // getStringValue decodes as UTF-8, so this log line can differ from the buffered
                // text for bytes above 0x7F.
                Log.d("RECEIVED_DATA", TX.getStringValue(0));

                // The broadcast carries no data; receivers get the text through receive() or
                // react_on_received().
                broadcastUpdate(ACTION_DATA_AVAILABLE);

            } catch (Exception e) {
                Log.e(MainActivity.LOGError, "onCharacteristicChanged: " + e.toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Releases the spin loops in send() and send_pref(int, String). It is set whatever the
            // status, so a write the device rejected also lets the next segment go.
            writeComplete = true;
        }
    };
    /**
     * Tracks whether a client is bound: set in onBind, cleared in onUnbind.
     */
    private boolean mBound;
    private BluetoothDevice mDevice;
    private Context mContext;
    /**
     * Raw incoming text, guarded by the service's monitor in onCharacteristicChanged, receive()
     * and react_on_received().
     */
    private String received_data_buffer = "";
    /**
     * Log text collected by react_on_received, one buffer per SD read mode; it only grows until
     * setDataBuffer replaces it.
     */
    private String errors_data_buffer = "";
    private String changes_data_buffer = "";
    private String maintenance_data_buffer = "";
    private String commissioning_data_buffer = "";
    private String cleaning_data_buffer = "";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Read and written only inside synchronized (mGattCallback), whose monitor serves as this
     * field's lock.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Posts the 500 ms resends of send_pref and send_cmd; it exists only when the Context
     * constructor ran.
     */
    Handler handler;

    /**
     * volatile so the spin loops on the sending thread see the callback thread's write without any
     * lock.
     */
    private volatile boolean writeComplete = false;

    /**
     * Android creates services through this constructor, which leaves mContext and handler null;
     * broadcasts and delayed resends need the other one.
     */
    public BleService() {
    }

    /**
     * A no-argument Handler binds to the looper of the calling thread, which must have one or the
     * constructor throws.
     */
    public BleService(Context context) {
        this.mContext = context;
        handler = new Handler();
    }

    /**
     * Maps a key to one of the six buffers; an unknown key gives "" rather than null.
     */
    public String getDataBuffer(String key) {
        String contain = "";
        switch (key) {
            case "received":
                contain = received_data_buffer;
                break;
            case "errors":
                contain = errors_data_buffer;
                break;
            case "changes":
                contain = changes_data_buffer;
                break;
            case "maintenance":
                contain = maintenance_data_buffer;
                break;
            case "commissioning":
                contain = commissioning_data_buffer;
                break;
            case "cleaning":
                contain = cleaning_data_buffer;
                break;
            default:
                contain = "";
                break;
        }
        return contain;
    }

    /**
     * Takes the same keys as getDataBuffer; an unknown key changes nothing.
     */
    public void setDataBuffer(String key, String content) {
        switch (key) {
            case "received":
                received_data_buffer = content;
                break;
            case "errors":
                errors_data_buffer = content;
                break;
            case "changes":
                changes_data_buffer = content;
                break;
            case "maintenance":
                maintenance_data_buffer = content;
                break;
            case "commissioning":
                commissioning_data_buffer = content;
                break;
            case "cleaning":
                cleaning_data_buffer = content;
                break;
            default:
                break;
        }
    }


    /**
     * Below are some helpers
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        // Adds platform actions for adapter state, ACL disconnects and bond changes, so one
        // receiver sees both this service's broadcasts and system Bluetooth events.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_CONNECTING);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED_CAROUSEL);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED_OTA);
        intentFilter.addAction(ACTION_GATT_CONNECT_OTA);

        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED_OTA);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_CHARACTERISTIC_ERROR);
        intentFilter.addAction(ACTION_WRITE_SUCCESS);
        intentFilter.addAction(ACTION_WRITE_FAILED);

        intentFilter.addAction(ACTION_PAIR_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.EXTRA_BOND_STATE);

        intentFilter.addAction(ACTION_WRITE_COMPLETED);
        return intentFilter;
    }

    /**
     * requestMtu is retried at most five times in a row, without delay, only while it returns
     * false; false, false, true makes three calls. A final false is dropped, and the size finally
     * agreed is not read back here.
     */
    public void exchangeGattMtu(int mtu) {
        boolean result = false;
        int counter = 5;
        do {
            result = mBluetoothGatt.requestMtu(mtu);
            counter--;
        } while (!result && counter > 0);
    }

    public BluetoothDevice getmBluetoothDevice() {

        return mDevice;
    }

    /**
     * Needs mContext, which only the Context constructor sets; the intent carries only the action,
     * no extras.
     */
    public void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Does nothing when the adapter is off or mScanCallback is null; results go to mScanCallback.
     */
    public void startScan(BluetoothAdapter.LeScanCallback mLeaScanCallback, ScanCallback mScanCallback) {

        if (mBluetoothAdapter.isEnabled() && mScanCallback != null) {
            // One filter per UUID; a result passes when it matches any filter in the list, so a
            // device advertising any one of these four UUIDs is reported.
            UUID[] servicesToScan = new UUID[]{UART_UUID, TX_UUID, RX_UUID, Descriptor_UUID};
            List<ScanFilter> filters = new ArrayList<>();
            for (UUID serviceToScan : servicesToScan) {
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(serviceToScan))
                        .build();
                filters.add(filter);
            }
            // Low-latency mode with report delay 0 hands each result to the callback at once
            // instead of batching them.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)
                    .build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
        }


    }

    /**
     * Lets a bound client in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for an address not in XX:XX:XX:XX:XX:XX
     * form. The outcome arrives through mGattCallback, not as a return value; with autoConnect
     * false this is one direct attempt.
     */
    public void connect(final String address, String name) {

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            // A client left from an earlier connect is released first.
            close();
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            // Remembered for reconnect() and getBondedState().
            mDevice = device;
        }
    }


    /**
     * Drops any open client and opens a new one to the device from the last connect(); without a
     * prior connect() nothing happens. Unlike connect(), no transport is passed, so the platform
     * chooses it.
     */
    public void reconnect() {
        if (mDevice != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    /**
     * Does nothing when no client is open.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();

            // After close() the callback receives no further events, so the state is set here.
            // Callers should not wait for a disconnect broadcast from this path.
            close();
            synchronized (mGattCallback) {
                mConnectionState = STATE_DISCONNECTED;
            }
        }
    }

    /**
     * The result arrives in onServicesDiscovered, which fills TX and RX.
     */
    public void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Two lowercase hex digits per byte, negative bytes as their unsigned value: {0x0A, (byte)
     * 0xFF} gives "0aff", and an empty array gives "".
     */
    public String getHexValue(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        for (byte byteChar : bytes)
            stringBuilder.append(String.format("%02x", byteChar));


        return stringBuilder + "";
    }


    /**
     * Takes the same lock as every write of mConnectionState, so it sees the latest value set on
     * the callback thread.
     */
    public int getConnectionState() {
        synchronized (mGattCallback) {
            return mConnectionState;
        }
    }

    /**
     * True only for BOND_BONDED; bonding and unbonded both give false. mDevice must have been set
     * by connect(), or this throws.
     */
    public boolean getBondedState() {
        if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING || mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            return false;
        } else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        return false;
    }

    /**
     * After the first call the field is null, so a second call only assigns null again.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
    }

    /**
     * Shares its lock with the appender in onCharacteristicChanged, so a chunk arriving between
     * the read and the clear is not lost.
     */
    public synchronized String receive() {
        String was_returned = received_data_buffer;
        received_data_buffer = "";
        if (!was_returned.isEmpty()) {
            Log.d(MainActivity.LOGTAG, "Received text: " + was_returned);
        }
        return was_returned;
    }

    // Sending commands
    public boolean send(String text) {
        boolean send_success = false;


        // Every send method zeroes the MESSAGE_ACK and MESSAGE_NACK entries first, so any value
        // they hold later was set after this send began.
        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal(), 0);
        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal(), 0);
        // Starting true lets the first segment go without waiting.
        writeComplete = true;

        if (mBluetoothGatt != null) {
            int start = 0;
            // Texts of up to 18 characters go out in one write; longer ones are cut, e.g. 40
            // characters give segments 0-18, 18-36 and 36-40, after which start and end are both
            // 40 and the loop ends. A 19-character text gives 0-18 and 18-19.
            int segmentSize = 18;
            int end = segmentSize;

            if (text.length() > segmentSize) {
                // While writeComplete is false the loop spins without sleeping, blocking the
                // calling thread until onCharacteristicWrite or a disconnect sets it.
                while (start < end) {

                    // Next segment only after the write callback of the previous one
                    if (writeComplete) {
                        String segment = text.substring(start, end);

                        RX.setValue(segment);
                        writeComplete = false;
                        send_success = mBluetoothGatt.writeCharacteristic(RX);
                        if (send_success) {
                            Log.d(MainActivity.LOGTAG, "Send text: " + segment);
                        } else {
                            Log.d(MainActivity.LOGTAG, "Did not send: " + segment);
                            Log.d(MainActivity.LOGTAG, "Try Sending again.");
                            try {
                                // The retry reuses the value already on RX and follows at once,
                                // with no delay.
                                send_success = mBluetoothGatt.writeCharacteristic(RX);
                            } catch (Exception e) {
                                Log.e(MainActivity.LOGError, "Error while trying to send again" + e.toString());
                            }
                            if (send_success) {
                                Log.d(MainActivity.LOGTAG, "Send text: " + segment);
                            } else {
                                // A write that was not started brings no callback: stop, or the
                                // loop would wait for it forever.
                                break;
                            }
                        }
                        start = end;
                        end += segmentSize;
                        end = Math.min(end, text.length());
                    }
                }
            } else {
                // A single write, with no retry and no wait for its callback.
                RX.setValue(text);
                send_success = mBluetoothGatt.writeCharacteristic(RX);
                if (send_success) {
                    Log.d(MainActivity.LOGTAG, "Send text: " + text);
                }

            }
        }

        // False when no client was open or a segment failed twice; otherwise true, meaning every
        // write was started.
        return send_success;
    }

    /**
     * Sends "[id=value]" in one write without splitting, e.g. id 3 and value 10 give "[3=10]".
     */
    public boolean send_pref(int id, int value) {
        boolean send_success = false;
        String text_to_send = "";

        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal(), 0);
        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal(), 0);
        // Ids at or above FETT_ENTLEERUNG are lowered by Globals.indexAbstand here and raised
        // again in react_on_received, so the device numbers those entries lower than the app.
        if (id >= Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) {
            id -= Globals.indexAbstand;
        }
        try {
            text_to_send = "[" + id + "=" + value + "]";

            RX.setValue(text_to_send);
            send_success = mBluetoothGatt.writeCharacteristic(RX);
            if (send_success) {
                Log.d(MainActivity.LOGTAG, "Send CMD: " + text_to_send);
            } else {
                Log.d(MainActivity.LOGTAG, "Did not send Pref: " + text_to_send);
                Log.d(MainActivity.LOGTAG, "Try Sending again.");
                // After a failed first write a resend is posted 500 ms later; it writes whatever
                // value RX holds then, its result is not reported, and this call still returns
                // false.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            mBluetoothGatt.writeCharacteristic(RX);
                        } catch (Exception e) {
                            Log.e(MainActivity.LOGError, "Error while trying to send Pref again" + e.toString());
                        }
                    }
                }, 500);

            }
        } catch (Exception e) {
            // A null client or RX throws inside the try and lands here, returning false.
            Log.e(MainActivity.LOGError, "ble.send: " + e.toString());
            return send_success;
        }
        return send_success;

    }

    /**
     * Like the int form, but a frame longer than 18 characters is written in pieces: id 12 with
     * value "abcdefghijklmnop" makes the 21-character "[12=abcdefghijklmnop]", sent as
     * "[12=abcdefghijklmn" then "op]".
     */
    public boolean send_pref(int id, String value) {
        boolean send_success = false;
        String remaining_text = "", send_text = "";

        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal(), 0);
        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal(), 0);
        if (id >= Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) {
            id -= Globals.indexAbstand;
        }
        try {
            send_text = "[" + id + "=" + value + "]";
            do {
                remaining_text = "";
                if (send_text.length() > 18) {
                    remaining_text = send_text;
                    send_text = send_text.substring(0, 18);
                    remaining_text = remaining_text.substring(send_text.length());
                }
                RX.setValue(send_text);
                // Cleared before each write, so the wait below holds until this write's callback.
                writeComplete = false;
                send_success = mBluetoothGatt.writeCharacteristic(RX);
                if (send_success) {
                    Log.d(MainActivity.LOGTAG, "Send Pref: " + send_text);
                } else {
                    Log.d(MainActivity.LOGTAG, "Did not send Pref: " + send_text);
                    Log.d(MainActivity.LOGTAG, "Try Sending again.");

                    // The resend is only scheduled; the loop does not wait for it, since the wait
                    // below needs send_success, and goes on with the next segment.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                mBluetoothGatt.writeCharacteristic(RX);
                            } catch (Exception e) {
                                Log.e(MainActivity.LOGError, "Error while trying to send Pref again" + e.toString());
                            }
                        }
                    }, 500);

                }
                // An empty remainder ends the do-while after this write.
                send_text = remaining_text;
                // As in send(): the next segment only after the write callback of this one.
                while (send_success && remaining_text.length() > 0 && !writeComplete) {
                }

            } while (remaining_text.length() > 0);
        } catch (Exception e) {
            Log.e(MainActivity.LOGError, "ble.send: " + e.toString());
            return send_success;
        }
        // Holds the first-try result of the last segment only.
        return send_success;

    }

    /**
     * Sends "[id]" in one write, e.g. id 7 gives "[7]".
     */
    public boolean send_cmd(int id) {
        boolean send_success = false;
        String text_to_send = "";

        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal(), 0);
        Globals.set_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal(), 0);
        // Compared in the app's numbering, before indexAbstand is subtracted below; a match also
        // empties the received buffer.
        if (id == Globals.lipu_enum.RESET_UART_BT.ordinal()) {
            received_data_buffer = "";
        }
        if (id >= Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) {
            id -= Globals.indexAbstand;
        }
        try {
            if (mBluetoothGatt != null) {

                text_to_send = "[" + id + "]";

                RX.setValue(text_to_send);
                send_success = mBluetoothGatt.writeCharacteristic(RX);
                if (send_success) {
                    Log.d(MainActivity.LOGTAG, "Send CMD: " + text_to_send);
                } else {
                    Log.d(MainActivity.LOGTAG, "Did not send CMD: " + text_to_send);
                    Log.d(MainActivity.LOGTAG, "Try Sending again.");
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                mBluetoothGatt.writeCharacteristic(RX);
                            } catch (Exception e) {
                                Log.e(MainActivity.LOGError, "Error while trying to send CMD again" + e.toString());
                            }
                        }
                    }, 500);
                }
            } else {
                // Reached when no client is open; the method returns false.
                disconnect();
            }
        } catch (Exception e) {
            Log.e(MainActivity.LOGError, "ble.send: " + e.toString());
            return send_success;
        }
        return send_success;
    }

    /**
     * Handles one frame per call: the span from the first '[' to the first ']' in the buffer. Data
     * after that frame waits for later calls. Three shapes are recognised: "[id=value]" with no CR
     * or LF in the frame, "[id]" with no '=' and no CR, and any frame holding CR or LF, which is
     * treated as log text. If parsing throws, the exception is logged and the frame is dropped.
     */
    public synchronized void react_on_received() {
        int buffer_pos = 0;
        int buffer_pos_equal = 0;
        int buffer_pos_end = 0;
        int buffer_carriage_return_pos = -1;
        int buffer_line_feed_pos = -1;
        int id = 0;
        try {
            // Example: buffer "[5=12][7]" gives buffer_pos 0, buffer_pos_end 5, frame "[5=12]" and
            // buffer_pos_equal 2, so the id text is "5" and the value text "12"; the frame is then
            // cut, leaving "[7]" for the next call.
            buffer_pos = received_data_buffer.indexOf('[');
            buffer_pos_end = received_data_buffer.indexOf(']');
            // '=', CR and LF are looked for only inside the first frame, not in frames behind it.
            String frame = received_data_buffer.substring(0, buffer_pos_end + 1);
            buffer_pos_equal = frame.indexOf('=', buffer_pos);
            buffer_carriage_return_pos = frame.indexOf(13, buffer_pos);
            buffer_line_feed_pos = frame.indexOf(10, buffer_pos);

            // With no ']' yet the frame is empty, every search in it gives -1 and this test fails,
            // so nothing is removed and a frame split across notifications waits for its end.
            if (buffer_pos_end > buffer_pos && buffer_pos_end != -1 && buffer_pos != -1) {
                if (buffer_pos_equal > buffer_pos && buffer_pos_equal < buffer_pos_end &&
                        buffer_carriage_return_pos == -1 && buffer_line_feed_pos == -1) {
                    Log.d(MainActivity.LOGTAG, "react_on_received: " + received_data_buffer);
                    id = Integer.parseInt(received_data_buffer.substring(buffer_pos + 1, buffer_pos_equal));
                    // Raising by indexAbstand restores the app's numbering that the send methods
                    // lowered.
                    if (id >= Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) {
                        id += Globals.indexAbstand;
                    }
                    // Preference ids run from START_MENU_AHA to ALL_BLUETOOTH inclusive, command
                    // ids from DEVICE_ID up to but excluding ENUM_LAST; the preference range is
                    // tested first. An id with no matching entry stores nothing, but its frame is
                    // still cut.
                    if (id >= Globals.lipu_enum.START_MENU_AHA.ordinal() && id <= Globals.lipu_enum.ALL_BLUETOOTH.ordinal()) {
                        for (LipuPref pref : Globals.lipu_pref_array) {
                            if (id == pref.id) {
                                // A non-numeric value throws NumberFormatException, and the catch
                                // below then drops the frame.
                                pref.value = Integer.parseInt(received_data_buffer.substring(buffer_pos_equal + 1, buffer_pos_end));
                                break;
                            }
                        }
                    } else if (id >= Globals.lipu_enum.DEVICE_ID.ordinal() && id < Globals.lipu_enum.ENUM_LAST.ordinal()) {
                        for (LipuCMD cmd : Globals.lipu_cmd_array) {
                            if (id == cmd.id) {
                                cmd.value = Integer.parseInt(received_data_buffer.substring(buffer_pos_equal + 1, buffer_pos_end));
                                break;
                            }
                        }
                    }
                } else if (buffer_carriage_return_pos == -1 && buffer_pos_equal == -1) {
                    Log.d(MainActivity.LOGTAG, "react_on_received: " + received_data_buffer);
                    id = Integer.parseInt(received_data_buffer.substring(buffer_pos + 1, buffer_pos_end));
                    if (id >= Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) {
                        id += Globals.indexAbstand;
                    }
                    if (id >= Globals.lipu_enum.DEVICE_ID.ordinal() && id < Globals.lipu_enum.ENUM_LAST.ordinal()) {
                        for (LipuCMD cmd : Globals.lipu_cmd_array) {
                            if (id == cmd.id) {
                                cmd.value = 1;
                                // Only the state and the broadcast change; the GATT client stays
                                // open.
                                if (cmd.id == Globals.lipu_enum.DISCONNECT.ordinal()) {
                                    synchronized (mGattCallback) {
                                        mConnectionState = STATE_DISCONNECTED;
                                    }
                                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                                }
                                break;
                            }
                        }
                    }
                } else if (buffer_carriage_return_pos != -1 || buffer_line_feed_pos != -1) {
                    Log.d(MainActivity.LOGTAG, "react_on_received: " + received_data_buffer);
                    // The frame's text is appended to the buffer chosen by SD_READ_MODE, with
                    // every '[' and ']' removed. Any other mode appends nothing, but the frame is
                    // still cut from the received buffer below.
                    switch (Globals.SD_READ_MODE) {
                        case Globals.SD_READ_ERRORS:
                            // frame.substring(buffer_pos) runs from '[' through ']', and the
                            // bracket removal then runs over the whole accumulated buffer.
                            errors_data_buffer = errors_data_buffer + frame.substring(buffer_pos);
                            errors_data_buffer = errors_data_buffer.replaceAll(Pattern.quote("["), "");
                            errors_data_buffer = errors_data_buffer.replaceAll(Pattern.quote("]"), "");
                            break;
                        case Globals.SD_READ_CHANGES:
                            changes_data_buffer = changes_data_buffer + frame.substring(buffer_pos);
                            changes_data_buffer = changes_data_buffer.replaceAll(Pattern.quote("["), "");
                            changes_data_buffer = changes_data_buffer.replaceAll(Pattern.quote("]"), "");
                            break;
                        case Globals.SD_READ_COMMISSIONING:
                            commissioning_data_buffer = commissioning_data_buffer + frame.substring(buffer_pos);
                            commissioning_data_buffer = commissioning_data_buffer.replaceAll(Pattern.quote("["), "");
                            commissioning_data_buffer = commissioning_data_buffer.replaceAll(Pattern.quote("]"), "");

                            break;
                        case Globals.SD_READ_MAINTENANCE:
                            maintenance_data_buffer = maintenance_data_buffer + frame.substring(buffer_pos);
                            maintenance_data_buffer = maintenance_data_buffer.replaceAll(Pattern.quote("["), "");
                            maintenance_data_buffer = maintenance_data_buffer.replaceAll(Pattern.quote("]"), "");
                            break;
                        case Globals.SD_READ_CLEANING:
                            cleaning_data_buffer = cleaning_data_buffer + frame.substring(buffer_pos);
                            cleaning_data_buffer = cleaning_data_buffer.replaceAll(Pattern.quote("["), "");
                            cleaning_data_buffer = cleaning_data_buffer.replaceAll(Pattern.quote("]"), "");
                            break;
                    }

                }
                // Cuts from '[' through ']' only; text in front of the '[' stays, so "x[7]"
                // becomes "x".
                StringBuilder remove = new StringBuilder();
                remove.append(received_data_buffer);
                remove.replace(buffer_pos, buffer_pos_end + 1, "");
                received_data_buffer = remove.toString();
            }

        } catch (Exception e) {
            Log.e("LOG_TAG", "An exception occurred on react_on_received(): " + e.toString());
            // A frame that cannot be parsed is dropped too, so the frames behind it still get read.
            if (buffer_pos_end > buffer_pos && buffer_pos != -1) {
                received_data_buffer = received_data_buffer.substring(0, buffer_pos) + received_data_buffer.substring(buffer_pos_end + 1);
            }
        }
    }

    /**
     * Returns the binder for the instance Android created for this binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    /**
     * Closing here ends the link without a disconnect broadcast, since the closed client gets no
     * more callbacks.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        close();
        return super.onUnbind(intent);
    }

    /**
     * The application context keeps the object from holding an activity. The object is made with
     * new, so it is not the instance Android creates when the service is bound, and onBind never
     * runs on it.
     */
    public synchronized static BleService getInstance(Context context) {
        if (instance == null) {
            instance = new BleService(context.getApplicationContext());
        }
        return instance;
    }
}
