package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    private final DataHandDevice dataHand = new DataHandDevice();

    @After
    public void tearDown() {
        dataHand.detach();
    }

    @Test
    public void connectsReadsGeneralInfoRemembersAndUnpairs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        dataHand.setVoltage(3.7).setTemperature(4.25).setCalibrationDate(1700000123L).attach();
        BluetoothDevice device = dataHand.device();

        final AtomicReference<DatahandGeneralInfo> info = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                info.set((DatahandGeneralInfo) intent.getSerializableExtra("datahand_general_data"));
            }
        }, new IntentFilter("datahand_general_broadcast"));

        new ConnectionService(app, adapter, device).start();

        long deadline = System.currentTimeMillis() + 10000;
        while (info.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no general info from the device", info.get());
        assertEquals(3.7, info.get().getVoltage(), 1e-9);
        assertEquals(4.25, info.get().getTemp_reading(), 1e-4);
        assertEquals(1700000123L, info.get().getCalibration_date());

        SharedPreferences prefs = app.getSharedPreferences(SharePrefUtility.LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE);
        assertEquals(DataHandDevice.ADDRESS, prefs.getString(SharePrefUtility.BLUETOOTH_MAC_ADDRESS, ""));
        assertEquals(dataHand.name(), prefs.getString(SharePrefUtility.BLUETOOTH_NAME, ""));
        assertEquals(SharePrefUtility.CLASSIC, prefs.getInt(SharePrefUtility.BLUETOOTH_TYPE, -1));

        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        new ConnectionService(app, adapter, device).unPair(device);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }
}
