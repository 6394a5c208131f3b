/*
 * Robolectric tests that drive the BLE scanner and MainActivity against a DataHandGatt device.
 * They scan, let it advertise, tap its row, then push status and temperature notifications and
 * read the resulting views and stored preferences. setUp grants the location and Bluetooth
 * permissions, enables the adapter and stores BLE as the last module, which is what makes
 * openScanner land on BluetoothScannerBle. The scanner is built as a separate controller, so
 * openScanner pauses MainActivity and the tests resume it by hand. idle() must run after each
 * device event so that posted callbacks reach the views.
 */
package net.dravonex.nowlogapp.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.stub.DataHandGatt;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerBleTest {
    /**
     * Rows and the Home header are expected to show exactly this advertised name.
     */
    private static final String NAME = "DataHand BLE";
    private final Application app = RuntimeEnvironment.getApplication();
    private DataHandGatt dataHand;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH, BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SharePrefUtility.storeLastBluetoothModule(app, SharePrefUtility.BLE);
        dataHand = new DataHandGatt(DataHandGatt.ADDRESS, NAME);
    }

    /** J13: scan, tap the DataHand, it connects; its notifications reach the header and Home. */
    @Test
    public void scanConnectsAndFeedsHeaderAndHome() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothScannerBle scanner = openScanner(main);
        // Starts a scan; the progress layout must show straight away, before any result arrives.
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.layoutProgress).getVisibility());
        // -60 dBm is above the -75 cutoff that the filter test checks, so the row appears.
        dataHand.advertise(-60);
        idle();
        ListView available = scanner.findViewById(R.id.lstVwAvailableDevices);
        // Builds row 0 straight from the adapter to read its label, whether or not the ListView
        // has laid out any children.
        View row = available.getAdapter().getView(0, null, available);
        assertEquals(NAME, text(row, R.id.lblBluetoothName));
        available.performItemClick(row, 0, 0);
        idle();
        // Choosing a device closes the scanner, which hands control back to MainActivity.
        assertTrue(scanner.isFinishing());
        // MainActivity was paused when the scanner opened; it is resumed before the device sends
        // anything.
        main.resume();

        assertTrue(dataHand.sendStatus((byte) 1));
        assertTrue(dataHand.sendTemperature(4.5f));
        idle();
        // Defaults of -1 and "" make a missing key fail the asserts instead of matching by chance.
        SharedPreferences device = app.getSharedPreferences(SharePrefUtility.LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE);
        assertEquals(SharePrefUtility.BLE, device.getInt(SharePrefUtility.BLUETOOTH_TYPE, -1));
        assertEquals(DataHandGatt.ADDRESS, device.getString(SharePrefUtility.BLUETOOTH_MAC_ADDRESS, ""));
        View home = main.get().getWindow().getDecorView();
        assertEquals(NAME, text(home, R.id.lblBluetoothName));
        assertEquals("3.7V", text(home, R.id.lblVoltageValue));
        // The number and its unit sit in separate labels here, unlike the list row's "3.5 °C" in
        // bleTemperatureFillsSelectedRow.
        assertEquals("4.5", text(home, R.id.lblCurrentTemp));
        assertEquals(app.getString(R.string.celsius), text(home, R.id.lblUnitTYpe));
        // the scanner opened again lists the connected device as paired
        ListView paired = openScanner(main).findViewById(R.id.lstVwPairedDevices);
        assertEquals(NAME, text(paired.getAdapter().getView(0, null, paired), R.id.lblBluetoothName));
    }

    /** J8 on BLE: the selected row on Home takes the BLE temperature. */
    @Test
    public void bleTemperatureFillsSelectedRow() {
        CheckList checkList = new CheckList();
        checkList.setName("Fridges");
        // insert returns the new row id as a long; the item below needs it as its checklist_id.
        int checkListId = (int) new CheckListController(app).insert(checkList);
        ListItem item = new ListItem();
        item.setChecklist_id(checkListId);
        item.setName("Dairy fridge");
        // A 0 to 5 range, so the 3.5 sent later lies inside it.
        item.setThreshold_high(5);
        item.setThreshold_low(0);
        new ListItemController(app).insert(item);
        // The checklist and item exist before the activity is built, so Home can list them from
        // the start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        connect(main);

        View home = main.get().getWindow().getDecorView();
        // Position 1, not 0: only one checklist exists, so the first position holds another entry
        // ahead of it.
        home.<Spinner>findViewById(R.id.spinnerChecklist).setSelection(1);
        idle();
        ListView rows = home.findViewById(R.id.lstVwListItemLog);
        // Picking the row's radio button marks it as the row that takes the next temperature.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.rdBtnSelectedItem).performClick();
        assertTrue(dataHand.sendTemperature(3.5f));
        idle();
        // The row is rebuilt from the adapter so its label reflects the reading just sent.
        assertEquals("3.5 °C", text(rows.getAdapter().getView(0, null, rows), R.id.lblReadingLog));
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgBtnSend).getVisibility());
    }

    /** J16 on BLE: a BLE temperature sets the mode to BLE; the mode button writes 1F 00 to 709. */
    @Test
    public void engineerSettingSwitchesBleDeviceToClassic() {
        // Stored before the activity is built, so MainActivity starts with engineering mode
        // already on.
        SharePrefUtility.storeEngineeringMode(app, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        connect(main);
        // Triggers the drawer menu entry directly, without opening the drawer.
        main.get().<NavigationView>findViewById(R.id.navigationView).getMenu()
                .performIdentifierAction(R.id.engineerSetting, 0);
        idle();
        assertTrue(dataHand.sendTemperature(21f));
        idle();

        // Looked up in MainActivity's own window, because the engineer setting opens inside that
        // activity and not as a new one.
        View settings = main.get().getWindow().getDecorView();
        assertEquals(app.getString(R.string.ble), text(settings, R.id.lblBluetoothMode));
        settings.findViewById(R.id.imgBluetoothMode).performClick();
        // Only the newest command is checked, so any earlier writes do not matter.
        List<byte[]> written = dataHand.commands();
        assertArrayEquals(new byte[]{0x1F, 0x00}, written.get(written.size() - 1));
        assertEquals(app.getString(R.string.classic_mode), ShadowToast.getTextOfLatestToast());
    }

    /** Only named devices stronger than -75 dBm, once each; the scan stops on Stop or after 10 s. */
    @Test
    public void scanKeepsNamedDevicesAboveMinus75OnceAndStops() {
        BluetoothScannerBle scanner = Robolectric.setupActivity(BluetoothScannerBle.class);
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        // -75 is not above the cutoff, so this advertisement is dropped.
        dataHand.advertise(-75);
        // Strong at -40 but without a name, so it is dropped as well.
        new DataHandGatt("00:80:25:DA:7B:02", null).advertise(-40);
        idle();
        ListView available = scanner.findViewById(R.id.lstVwAvailableDevices);
        assertEquals(0, available.getAdapter().getCount());
        // -74 clears the cutoff; the second advertisement at -50 comes from the same address and
        // must not add a second row, hence a count of 1.
        dataHand.advertise(-74);
        dataHand.advertise(-50);
        idle();
        assertEquals(1, available.getAdapter().getCount());

        // idle() alone runs only tasks already due; idleFor moves the looper clock 10 s ahead so
        // the scan's timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(scanning());
        assertEquals(View.GONE, scanner.findViewById(R.id.layoutProgress).getVisibility());
        // A new scan starts with an empty available list, dropping the earlier result.
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        assertTrue(scanning());
        assertEquals(0, available.getAdapter().getCount());
        // Pressing the same menu item during a scan stops it.
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        assertFalse(scanning());
    }

    /** Bluetooth off: Scan asks to switch it on. A device without the DataHand service connects and is left alone. */
    @Test
    public void bluetoothOffAndAForeignDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);   // then off has no LE scanner
        BluetoothScannerBle scanner = Robolectric.setupActivity(BluetoothScannerBle.class);
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        // With Bluetooth off, the Scan action turns into an intent asking the user to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scanner).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        // A named device that is not a DataHandGatt, so it does not offer the DataHand service.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:25:DA:7B:03");
        shadowOf(other).setName("Other thermometer");
        // A null scan record carries no service data; at -50 dBm the signal clears the -75 cutoff,
        // so the row is still listed.
        ScanResult result = new ScanResult(other, null, -50, SystemClock.elapsedRealtimeNanos());
        // Delivers the result to every callback the scanner registered, as the system would.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
        // A null view is enough here: the list resolves the click by position 0.
        scanner.<ListView>findViewById(R.id.lstVwAvailableDevices).performItemClick(null, 0, 0);
        // Reports the GATT link to this device as connected; the scanner still finishes even
        // though the device lacks the service.
        shadowOf(shadowOf(other).getBluetoothGatts().get(0)).notifyConnection(other.getAddress());
        assertTrue(scanner.isFinishing());
    }

    /** 707 holds the voltage low byte first, in hundredths of a volt. */
    @Test
    public void voltageIsLowByteFirstInHundredths() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        dataHand.setVoltage(4.2); // A4 01: the low byte above 7F
        connect(main);
        // The return value is not asserted here; the voltage label is what gets checked.
        dataHand.sendTemperature(20f);
        idle();
        View header = main.get().getWindow().getDecorView();
        // 0xA4 + 0x01 × 256 = 164 + 256 = 420 hundredths, shown as 4.2V.
        assertEquals("4.2V", text(header, R.id.lblVoltageValue));
        dataHand.setVoltage(2.55); // FF 00
        dataHand.sendTemperature(20f);
        idle();
        // 0xFF read unsigned is 255 hundredths, or 2.55V; read as a signed Java byte it would be
        // -1.
        assertEquals("2.55V", text(header, R.id.lblVoltageValue));
    }

    /** The toolbar action with the stored type BLE opens this scanner. */
    private BluetoothScannerBle openScanner(ActivityController<MainActivity> main) {
        // Robolectric does not start the scanner itself; it only records the intent, and the lines
        // below build the scanner from it.
        shadowOf(main.get()).clickMenuItem(R.id.selectPairedBluetooth);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BluetoothScannerBle.class.getName(), intent.getComponent().getClassName());
        // Pauses MainActivity as starting another activity would on a device.
        main.pause();
        // Built from the recorded intent, so the scanner receives exactly what MainActivity sent.
        return Robolectric.buildActivity(BluetoothScannerBle.class, intent).setup().get();
    }

    /**
     * Runs the scan-and-tap path of scanConnectsAndFeedsHeaderAndHome without its view checks,
     * then sends status 1 and idles.
     */
    private void connect(ActivityController<MainActivity> main) {
        BluetoothScannerBle scanner = openScanner(main);
        shadowOf(scanner).clickMenuItem(R.id.bluetoothScan);
        dataHand.advertise(-60);
        idle();
        scanner.<ListView>findViewById(R.id.lstVwAvailableDevices).performItemClick(null, 0, 0);
        idle();
        main.resume();
        assertTrue(dataHand.sendStatus((byte) 1));
        idle();
    }

    /**
     * A scan counts as running while the shadow LE scanner holds any callback.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /**
     * Throws NullPointerException when the id is missing, which fails the test at that lookup.
     */
    private static String text(View parent, int id) {
        return parent.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Runs only the main-looper tasks already due; it does not move the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
