/*
 * Drives the classic Bluetooth scanner screen end to end under Robolectric, with DataHandRule
 * supplying the Bluetooth side: bonding, discovery events, found devices and link events. Each
 * test opens the scanner and pushes device events through the rule. It then idles the main looper
 * so receivers and posted work run, and checks lists, progress text, toasts and the stored device
 * address. The helpers read one list row, the visible progress message, and whether the
 * preferences hold the rule's device address. The tests expect that address to be written as soon
 * as a row is tapped, before any bond or link event arrives.
 */
package net.dravonex.nowlogapp.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static net.dravonex.nowlogapp.stub.DataHandRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerClassicTest {
    /**
     * JUnit builds a new instance, and so a new rule, for each test. Its dataHand field is what
     * the tests bond, find and connect devices through.
     */
    @Rule
    public final DataHandRule link = new DataHandRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the process-wide default adapter, so isDiscovering shows whether the scanner itself
     * started discovery.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Builds the row straight from the list's adapter with no convertView, so it does not depend
     * on the ListView having laid out any rows.
     */
    private static View row(BluetoothScannerClassic scanner, int list, int position) {
        ListView rows = scanner.findViewById(list);
        return rows.getAdapter().getView(position, null, rows);
    }

    /**
     * Gives the message only while its layout is visible and empty text otherwise, so a hidden
     * layout that still holds stale text reads as no progress.
     */
    private static String progress(BluetoothScannerClassic scanner) {
        return scanner.findViewById(R.id.layoutProgress).getVisibility() == View.VISIBLE
                ? text(scanner.getWindow().getDecorView(), R.id.lblProgressMessage) : "";
    }

    /**
     * A missing key reads as empty text and so gives false; it turns true once the rule's device
     * address has been stored as the latest device.
     */
    private boolean remembered() {
        return DataHandDevice.ADDRESS.equals(app.getSharedPreferences(SharePrefUtility.LATEST_BLUETOOTH_DEVICE,
                Context.MODE_PRIVATE).getString(SharePrefUtility.BLUETOOTH_MAC_ADDRESS, ""));
    }

    /** J12: paired devices listed; a scan lists the new DataHand; tapped and bonded, it is remembered. */
    @Test
    public void scansPairsAndRemembersTheDataHand() throws Exception {
        // A named, bonded device, so it should appear under paired devices and should not be
        // listed again when discovery finds it.
        BluetoothDevice old = adapter.getRemoteDevice("00:80:25:DA:7A:02");
        shadowOf(old).setName("DataHand old");
        link.dataHand.bond(old);
        // Going through MainActivity's menu checks that the menu item really launches the scanner,
        // with the intent used below.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.selectPairedBluetooth);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothScannerClassic.class.getName(), intent.getComponent().getClassName());
        BluetoothScannerClassic scanner = Robolectric.buildActivity(BluetoothScannerClassic.class, intent).setup().get();
        assertEquals("DataHand old", text(row(scanner, R.id.lstVwPairedDevices, 0), R.id.lblBluetoothName));

        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);     // no location permission yet: asked for, no scan
        assertFalse(adapter.isDiscovering());
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Robolectric does not answer the permission request by itself. The shadow grants the
        // permission first, and the result is then handed to the activity as the system would
        // after the dialog.
        scanner.onRequestPermissionsResult(101, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        // Discovery events arrive as broadcasts, so idling the main looper delivers them before
        // the progress text and the menu title are checked. The title flips from Scan to Stop.
        link.dataHand.discoveryStarted();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = scanner.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.scanning_for_devices), progress(scanner));
        assertEquals(app.getString(R.string.stop), toolbar.getMenu().findItem(R.id.bluetoothScan).getTitle().toString());
        // The already paired device is found again; the available count of 1 below shows it is
        // left out and only the new DataHand is listed.
        link.dataHand.found(old);
        BluetoothDevice dataHand = link.dataHand.device();
        link.dataHand.found(dataHand);
        link.dataHand.discoveryFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", progress(scanner));
        assertEquals(app.getString(R.string.scan), toolbar.getMenu().findItem(R.id.bluetoothScan).getTitle().toString());
        ListView available = scanner.findViewById(R.id.lstVwAvailableDevices);
        assertEquals(1, available.getAdapter().getCount());
        View found = row(scanner, R.id.lstVwAvailableDevices, 0);
        assertEquals(link.dataHand.name(), text(found, R.id.lblBluetoothName));
        assertEquals(DataHandDevice.ADDRESS, text(found, R.id.lblAddress));

        // Tapping the found row starts pairing. The address is stored before any bond exists,
        // which is why remembered is awaited before bond is called.
        available.performItemClick(found, 0, 0);
        assertEquals(app.getString(R.string.pairing_please_wait), progress(scanner));
        await(true, this::remembered);
        // The bond arriving completes the attempt: a Connected toast shows and the scanner
        // finishes.
        link.dataHand.bond(dataHand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }

    /** A bonded device without a name found again is not listed; no bond within 10 s: the attempt failed. */
    @Test
    public void pairingWithoutBondFailsAfterTenSeconds() {
        // This device is bonded but has no name, so finding it again must not add a row; only the
        // DataHand found next should be listed.
        BluetoothDevice nameless = adapter.getRemoteDevice("00:80:25:DA:7A:03");
        link.dataHand.bond(nameless);
        BluetoothScannerClassic scanner = Robolectric.setupActivity(BluetoothScannerClassic.class);
        link.dataHand.found(nameless);
        link.dataHand.found(link.dataHand.device());
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) scanner.findViewById(R.id.lstVwAvailableDevices)).performItemClick(null, 0, 0);
        // There is one row: the nameless bonded device was skipped, so row 0, tapped above, is the
        // DataHand.
        assertEquals(1, ((ListView) scanner.findViewById(R.id.lstVwAvailableDevices)).getAdapter().getCount());
        assertEquals(app.getString(R.string.pairing_please_wait), progress(scanner));
        // Nothing bonds the device, so moving the looper clock on by ten seconds runs the pending
        // timeout. The result is a failure toast, hidden progress and a scanner left open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.attempt_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", progress(scanner));
        assertFalse(scanner.isFinishing());
    }

    /**
     * A paired row tapped: its link coming up completes the attempt. Its settings: Connect starts a
     * new connection, Forget unpairs the device, also before any connect.
     */
    @Test
    public void pairedRowConnectsAndForgets() throws Exception {
        // Bonded before the scanner opens, so it is row 0 of the paired list.
        BluetoothDevice dataHand = link.dataHand.device();
        link.dataHand.bond(dataHand);
        BluetoothScannerClassic scanner = Robolectric.setupActivity(BluetoothScannerClassic.class);
        ((ListView) scanner.findViewById(R.id.lstVwPairedDevices)).performItemClick(null, 0, 0);
        await(true, this::remembered);
        // A paired row already has its bond, so here the ACL connected event is what completes the
        // attempt.
        link.dataHand.aclConnected(dataHand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());

        // Clearing the stored address lets remembered prove that the next Connect stores it again,
        // instead of seeing the value left by the first step.
        app.getSharedPreferences(SharePrefUtility.LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE).edit().clear().commit();
        scanner = Robolectric.setupActivity(BluetoothScannerClassic.class);
        // Each paired row has its own settings icon, which opens a dialog with Connect and Forget
        // buttons.
        row(scanner, R.id.lstVwPairedDevices, 0).findViewById(R.id.imgVwBtSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConnect).performClick();
        await(true, this::remembered);

        SessionVariable.connectionService = null;    // as before any connect in this run of the app
        row(scanner, R.id.lstVwPairedDevices, 0).findViewById(R.id.imgVwBtSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnForget).performClick();
        // Forget removes the bond at once. Only after the rule's unbond and an idle of the looper
        // does the paired list become empty.
        assertEquals(BluetoothDevice.BOND_NONE, dataHand.getBondState());
        link.dataHand.unbond(dataHand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) scanner.findViewById(R.id.lstVwPairedDevices)).getAdapter().getCount());
    }
}
