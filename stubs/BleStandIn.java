/*
 * STAND-IN (not app code): the device side of a Bluetooth LE link, for running the app under
 * Robolectric where no real device exists. It is an LE device with a name that advertises the
 * app's UART service, offers that service (TX notify/read with its 00002902 descriptor, RX write)
 * through Robolectric's public Bluetooth shadows, puts the app's 18-character pieces back
 * together and hands each whole request to the device family's stand-in (NA40StandIn,
 * MultiControlStandIn), whose answers go out one notification each on the main looper.
 */
package lorlazo.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class BleStandIn {
    public final BluetoothDevice device;
    public final String name;
    /** every whole request the app wrote, in order */
    public final List<String> requests = new ArrayList<>();
    /** true: the device reads requests but answers nothing */
    public boolean silent = false;
    protected final Context context;
    private final BluetoothGattCharacteristic tx;
    private final BluetoothGattService service;
    private final StringBuilder pending = new StringBuilder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    protected BleStandIn(Context context, String address, String name, int rssi) {
        this.context = context;
        this.name = name;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = bm.getAdapter().getRemoteDevice(address); // the same object the app gets
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);

        service = new BluetoothGattService(BleService.UART_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleService.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        tx = new BluetoothGattCharacteristic(BleService.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{rx, tx}) {
            c.addDescriptor(new BluetoothGattDescriptor(BleService.Descriptor_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        // in range: every later scan whose filters match the advertisement reports this device
        shadowOf(bm.getAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                advertisement(name), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** The device family's answer to one whole request. */
    protected abstract void onRequest(String request);

    /** Whether the text received so far is a whole request although its last piece was 18 long. */
    protected boolean isComplete(String text) {
        return text.endsWith("]");
    }

    /** Sends one notification on TX (posted to the main looper, dropped once the link is closed). */
    protected void answer(String text) {
        main.post(() -> {
            if (gatt == null || shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) return;
            byte[] v = text.getBytes(StandardCharsets.ISO_8859_1);
            tx.setValue(v);
            appCallback.onCharacteristicChanged(gatt, tx, v);
        });
    }

    /** The device's side of a disconnect. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isLinked() {
        return gatt != null && !shadowOf(gatt).isClosed() && shadowOf(gatt).isConnected();
    }

    protected String str(int resId) {
        return context.getString(resId);
    }

    private void onConnectGatt(BluetoothGatt g) {
        gatt = g;
        pending.setLength(0);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(tx);
        appCallback = sg.getGattCallback();
        sg.setGattCallback(new Link());
        main.post(() -> sg.notifyConnection(device.getAddress()));
    }

    private static ScanRecord advertisement(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2); b.write(0x01); b.write(0x06);                          // flags
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        UUID u = BleService.UART_UUID;
        uuid.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        b.write(17); b.write(0x07); b.write(uuid.array(), 0, 16);          // 128-bit service UUID
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        b.write(n.length + 1); b.write(0x09); b.write(n, 0, n.length);     // complete local name
        return ScanRecord.parseFromBytes(b.toByteArray());
    }

    /** Between the app's BluetoothGatt and its callback: link events on the main looper, writes read here. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // after close() a real stack reports nothing more
            main.post(() -> { if (!shadowOf(g).isClosed()) appCallback.onConnectionStateChange(g, status, newState); });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicWrite(g, c, status); // synchronous: BleService.send waits for it
            if (!c.getUuid().equals(BleService.RX_UUID)) return;
            String piece = new String(c.getValue(), StandardCharsets.ISO_8859_1);
            pending.append(piece);
            if (piece.length() < 18 || isComplete(pending.toString())) {
                String request = pending.toString();
                pending.setLength(0);
                requests.add(request);
                if (!silent) onRequest(request);
            }
        }
    }
}
