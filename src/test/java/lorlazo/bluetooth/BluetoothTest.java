/*
 * Checks the start-up gates (GPS, BLE support, Bluetooth switched on, permissions), the device
 * scan and the connection to each device type, including the MultiControl PIN dialog and each way
 * a link is closed. Each test begins from AppTest's fresh phone. Tests that need a different phone
 * change the Robolectric shadows before start(), and idleFor replaces real waiting on the devices'
 * answers.
 */
package lorlazo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import lorlazo.bluetooth.MultiControl.Haupt_Menu;
import lorlazo.bluetooth.NA40.NA40_Settings_Fragment;

public class BluetoothTest extends AppTest {
    @Test
    public void startUpWithEverythingOnShowsNoDialog() {
        // With GPS, Bluetooth and permissions all available, the first screen is the scan fragment
        // and no dialog has been created at all.
        start();
        assertTrue(top() instanceof MainFragment);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startUpWithGpsOffShowsTheGpsDialog() {
        // Only the GPS provider is switched off, so the dialog can only come from the location
        // check.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void refusingToSwitchBluetoothOnClosesTheApp() {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        start();
        // With the adapter off, start-up is expected to request it through ACTION_REQUEST_ENABLE
        // as an activity for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Answering that request with RESULT_CANCELED must give the BTdenied toast and finish the
        // activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.BTdenied), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The result is delivered by hand with request code 5 and five results, of which only the
        // first is denied; 0 equals PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        assertEquals(app.getString(R.string.PermissionDenied), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsEachDeviceOnceAndStops() {
        start();
        click(R.id.button_scan);
        Button scan = activity.findViewById(R.id.button_scan);
        assertEquals(app.getString(R.string.Scanning), scan.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progressBar).getVisibility());
        ListView list = activity.findViewById(R.id.main_list_devices);
        // Each of AppTest's two devices gets exactly one row, and a row is expected to hold the
        // name between CR LF pairs followed by the signal, here -61 dBm.
        assertEquals(2, list.getAdapter().getCount());
        String rows = list.getAdapter().getItem(0) + "|" + list.getAdapter().getItem(1);
        assertTrue(rows, rows.contains("\r\nNA40-Demo\r\nSignal: -61dBm\r\n") && rows.contains("MultiControl-Demo"));
        // A second press while scanning stops the scan and restores the Scan label.
        click(R.id.button_scan); // second press stops
        assertEquals(app.getString(R.string.Scan), scan.getText().toString());
        click(R.id.button_scan);
        // Left alone, a scan is expected to end within 10 seconds of virtual time and hide the
        // progress bar.
        idleFor(10_000); // stops by itself
        assertEquals(app.getString(R.string.Scan), scan.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progressBar).getVisibility());
    }

    @Test
    public void aDeviceWithoutBleSupportClosesTheAppWithoutAskingForBluetooth() {
        // BLE support is checked before Bluetooth: the adapter is off as well, yet no enable
        // request may be started.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        start();
        assertEquals(app.getString(R.string.BLEnoSupport), toast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pausingDuringAScanLeavesTheScanScreenIdle() {
        // The controller is kept so the test can pause and resume the activity, which start() does
        // not expose.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        activity = phone.get();
        idle();
        click(R.id.button_scan);
        phone.pause().resume(); // another app in front, then back
        idle();
        assertEquals(app.getString(R.string.Scan), ((Button) activity.findViewById(R.id.button_scan)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progressBar).getVisibility());
    }

    @Test
    public void tappingARowConnectsThatRowsDeviceAfterAnUnnamedOneWasFound() {
        start();
        click(R.id.button_scan);
        NA40StandIn unnamed = new NA40StandIn(app, "00:11:22:33:44:00", "", -50);
        NA40StandIn late = new NA40StandIn(app, "00:11:22:33:44:03", "NA40-Late", -55);
        MainViewModel vm = new androidx.lifecycle.ViewModelProvider(activity).get(MainViewModel.class);
        // Both devices are pushed through the view model, signal first, as if they were reported
        // later in the running scan.
        for (NA40StandIn d : new NA40StandIn[]{unnamed, late}) { // found later in the same scan
            vm.setRssi(-50);
            vm.setDevice(d.device);
        }
        ListView list = activity.findViewById(R.id.main_list_devices);
        // Rows 0 and 1 belong to AppTest's devices, so NA40-Late at row 2 means the unnamed device
        // got no row.
        assertTrue(list.getAdapter().getItem(2).toString().contains("NA40-Late"));
        list.performItemClick(null, 2, 2);
        idle();
        assertTrue(late.isLinked());
        assertFalse(unnamed.isLinked());
    }

    @Test
    public void connectingToTheNA40OpensItsSettingsList() {
        start();
        tapDevice(na40);
        // The progress dialog shows while the connection is being made.
        assertTrue(dialog().isShowing()); // progress
        idleFor(3000);
        assertTrue(top() instanceof NA40_Settings_Fragment);
        // Seventeen settings rows are expected for build 00007; olderNA40BuildsHaveNoDateTimeEntry
        // expects one fewer for build 00005.
        assertEquals(17, ((ListView) activity.findViewById(R.id.settings_list)).getAdapter().getCount());
        MainViewModel vm = new androidx.lifecycle.ViewModelProvider(activity).get(MainViewModel.class);
        assertEquals("00007", vm.getNA40Values().getBuild());
        assertEquals("SIM7000X", vm.getNA40Values().getModem());
        assertEquals("bar", vm.getNA40Values().getUnit());
        assertEquals("1701234567", vm.getNA40Values().getPhoneNumbers().get(2));
    }

    @Test
    public void olderNA40BuildsHaveNoDateTimeEntry() {
        // Only the build entry of the device's value table changes, and the list is expected to
        // shrink from 17 to 16 rows.
        na40.table.put(lorlazo.bluetooth.NA40.index.MODEL_ID_BUILD, "00005");
        start();
        connectNA40();
        assertEquals(16, ((ListView) activity.findViewById(R.id.settings_list)).getAdapter().getCount());
    }

    @Test
    public void theRightPinOpensTheMultiControlMenu() {
        start();
        tapDevice(mc);
        idleFor(4000);
        AlertDialog pinDialog = dialog();
        assertTrue(pinDialog.isShowing());
        // The PIN field is expected to mask its input.
        assertTrue(editText(pinDialog.getWindow().getDecorView()).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        // An empty PIN is refused with the PINcharacters toast, and the dialog stays open for a
        // second try.
        enterPin(""); // 0 characters: refused, the dialog stays
        assertEquals(app.getString(R.string.PINcharacters), toast());
        assertTrue(pinDialog.isShowing());
        enterPin(mc.pin);
        idleFor(1000);
        assertTrue(top() instanceof Haupt_Menu);
        assertTrue(mc.isLinked());
    }

    @Test
    public void aPastedPinIsTakenWholeUpToEighteenCharacters() {
        mc.pin = "PUMP7";
        start();
        tapDevice(mc);
        idleFor(4000);
        EditText field = editText(dialog().getWindow().getDecorView());
        field.setText("ABCDEFGHIJKLMNOPQR"); // 18 characters, the limit
        // With 18 characters already in the field, inserting a nineteenth is expected to be
        // refused, which leaves the text unchanged.
        field.getText().insert(0, "X"); // cursor at the start
        assertEquals("ABCDEFGHIJKLMNOPQR", field.getText().toString());
        // Replacing the whole text at once with a shorter PIN is accepted.
        field.getText().replace(0, field.length(), mc.pin); // pasted over the whole entry
        assertEquals(mc.pin, field.getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(1000);
        assertTrue(top() instanceof Haupt_Menu);
    }

    @Test
    public void aWrongPinClosesTheLink() {
        start();
        tapDevice(mc);
        idleFor(4000);
        // 9999 is not mc's PIN, so the app must return to an idle scan screen with the link
        // closed.
        enterPin("9999");
        idleFor(1000);
        assertEquals(app.getString(R.string.PINincorrect), toast());
        assertTrue(top() instanceof MainFragment);
        assertEquals(app.getString(R.string.Scan), ((Button) activity.findViewById(R.id.button_scan)).getText().toString());
        assertFalse(mc.isLinked());
    }

    @Test
    public void cancellingThePinDialogClosesTheLink() {
        start();
        tapDevice(mc);
        AlertDialog progress = dialog();
        idleFor(4000);
        // The negative button of the PIN dialog must close the link and also the progress dialog
        // captured before the wait.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mc.isLinked());
        assertFalse(progress.isShowing());
    }

    @Test
    public void backLeavesThePinDialogOpen() {
        start();
        tapDevice(mc);
        idleFor(4000);
        AlertDialog pinDialog = dialog();
        // The back key on the PIN dialog is expected not to dismiss it.
        pinDialog.onBackPressed(); // the phone's back key
        idle();
        assertTrue(pinDialog.isShowing());
        enterPin(mc.pin);
        idleFor(1000);
        assertTrue(top() instanceof Haupt_Menu);
    }

    @Test
    public void backOnTheSettingsListClosesTheLink() {
        start();
        connectNA40();
        // The activity's back dispatcher on the settings list must close the NA40 link and return
        // to the scan screen.
        activity.getOnBackPressedDispatcher().onBackPressed(); // the phone's back key
        idle();
        assertFalse(na40.isLinked());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void backOnTheMultiControlMenuClosesTheLink() {
        start();
        connectMultiControl();
        click(R.id.haupt_pfeil_zuruck);
        assertFalse(mc.isLinked());
    }

    @Test
    public void aClosedLinkOpensAgainAtOnce() {
        start();
        connectMultiControl();
        click(R.id.haupt_pfeil_zuruck);
        // No idle time passes between leaving the menu and tapping again, so the new link must
        // open at once.
        tapDevice(mc);
        assertTrue(mc.isLinked());
    }

    @Test
    public void aDroppedLinkReturnsToTheScanScreen() {
        start();
        connectNA40();
        // A link lost on the device side shows the cannotConnect toast and goes back to the scan
        // screen.
        na40.dropLink();
        idle();
        assertEquals(app.getString(R.string.cannotConnect), toast());
        assertTrue(top() instanceof MainFragment);
    }
}
