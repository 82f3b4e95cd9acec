/*
 * THE PHONE'S PART (not app code): starts the app as a phone would, under Robolectric. It grants
 * the app's permissions, switches Bluetooth, the BLE feature and GPS on, puts the two stand-in
 * devices (NA40StandIn, MultiControlStandIn) in range, launches MainActivity, prints what the
 * screen shows, presses Scan and prints the screen again.
 * Run: mvn -B -q test-compile exec:exec@phone
 */
package lorlazo.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class PhoneLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A freshly started phone: permissions granted, Bluetooth, BLE and GPS on, no app state left from an earlier start. */
    public static void phoneOn(Application app) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a new process: the app's static singletons start empty
        clearStatic(MainActivity.class, "ble");
        clearStatic(BleService.class, "instance");
    }

    private static void clearStatic(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of the screen, one line each: headline, buttons, fields, list rows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                out.append("  row: ").append(String.valueOf(list.getAdapter().getItem(i)).trim().replaceAll("\\s+", " ")).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void run() {
            Application app = RuntimeEnvironment.getApplication();
            phoneOn(app);
            new NA40StandIn(app, "00:11:22:33:44:01", "NA40-Demo", -61);
            new MultiControlStandIn(app, "00:11:22:33:44:02", "MultiControl-Demo", -74);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== MainActivity\n" + screen(activity));
            activity.findViewById(R.id.button_scan).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("== after pressing Scan\n" + screen(activity));
        }
    }
}
