/*
 * Base for the app's Robolectric tests. Before each test, phone() switches the simulated phone on
 * and puts an NA40 and a MultiControl in range with fixed addresses, names and signal strengths.
 * Subclasses must call start() before any helper that reads activity. Every helper runs the main
 * looper afterwards, and idleFor advances the virtual clock, so delayed handlers and timeouts fire
 * without real waiting.
 */
package lorlazo.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A fresh phone with both stand-in devices in range; drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected NA40StandIn na40;
    protected MultiControlStandIn mc;
    protected MainActivity activity;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        PhoneLauncher.phoneOn(app);
        na40 = new NA40StandIn(app, "00:11:22:33:44:01", "NA40-Demo", -61);
        mc = new MultiControlStandIn(app, "00:11:22:33:44:02", "MultiControl-Demo", -74);
    }

    protected MainActivity start() {
        // setup() runs create, start and resume, and the idle after it lets work posted during
        // start-up run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void click(int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Scans and taps the device's row. */
    protected void tapDevice(BleStandIn device) {
        click(R.id.button_scan);
        ListView list = activity.findViewById(R.id.main_list_devices);
        // Every row whose text contains the device name is clicked, with the row position passed
        // as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(device.name))
                list.performItemClick(null, i, i);
        idle();
    }

    /** Connects to the NA40 and waits for its settings list. */
    protected void connectNA40() {
        tapDevice(na40);
        idleFor(3000);
    }

    /** Connects to the MultiControl with the right PIN and waits for its main menu. */
    protected void connectMultiControl() {
        tapDevice(mc);
        // The PIN dialog is expected after 4000 ms of virtual time, and the main menu one second
        // after the PIN is sent.
        idleFor(4000);
        enterPin(mc.pin);
        idleFor(1000);
    }

    /** Types the PIN into the PIN dialog and presses OK. */
    protected void enterPin(String pin) {
        AlertDialog d = dialog();
        EditText field = editText(d.getWindow().getDecorView());
        field.setText("");
        for (char c : pin.toCharArray()) field.append(String.valueOf(c)); // typed key by key
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText found in the view tree, or null when
     * there is none.
     */
    protected static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected AlertDialog dialog() {
        // Returns Robolectric's most recent dialog, which may already be dismissed; the cast fails
        // if it is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String toast() {
        // Null when no toast has been shown since the last reset.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }
}
