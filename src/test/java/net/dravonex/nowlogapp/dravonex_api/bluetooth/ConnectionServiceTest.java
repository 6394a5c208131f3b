/*
 * Runs ConnectionService on a device from the DataHandRule link and checks the local broadcasts
 * the service sends, with the test writing into the device's socket as the device would.
 * startOnDeviceSocket registers a listener for one action before it starts the service, then
 * returns the socket the test speaks through. One test makes the connect fail. The other feeds a
 * single frame in two pieces.
 */
package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.stub.DataHandRule;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    @Rule
    public final DataHandRule link = new DataHandRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    /** The device's socket, with this test speaking for the device, and a ConnectionService started on it. */
    private BluetoothSocket startOnDeviceSocket(String action) throws Exception {
        // Listening starts before the service does, so a broadcast sent right after start is still
        // caught.
        received = DataHandRule.localBroadcasts(action);
        link.dataHand.detach();
        BluetoothDevice device = link.dataHand.device();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SessionVariable.MY_UUID_INSECURE);
        // Closing the socket before the service starts makes the service's connect fail.
        if ("CONNECTION_ERROR".equals(action)) socket.close();   // the device is out of reach
        new ConnectionService(app, BluetoothAdapter.getDefaultAdapter(), device).start();
        return socket;
    }

    /** A connect that fails is reported as CONNECTION_ERROR, and no device is remembered. */
    @Test
    public void failedConnectIsReported() throws Exception {
        startOnDeviceSocket("CONNECTION_ERROR");
        // The connect runs away from the test thread, so the test waits for the broadcast instead
        // of checking at once.
        await(true, () -> !received.isEmpty());
        // The empty default coming back means no MAC address was stored after the failed connect.
        assertEquals("", app.getSharedPreferences(SharePrefUtility.LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE)
                .getString(SharePrefUtility.BLUETOOTH_MAC_ADDRESS, ""));
    }

    /** A frame arriving in pieces is read as one 128-byte frame. */
    @Test
    public void frameSplitAcrossReadsIsJoined() throws Exception {
        final BluetoothSocket socket = startOnDeviceSocket("datahand_general_broadcast");
        await(true, socket::isConnected);
        byte[] frame = Arrays.copyOf(CommandFlags.GENERAL_INFO, 128);
        // The voltage is in hundredths, low byte at 94 and high byte at 95: 0x0172 = 370, so 3.7
        // V.
        frame[94] = 0x72;   // 3.7 V
        frame[95] = 0x01;
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        // The first 90 bytes go in alone, and the other 38 follow after a pause. The service
        // therefore sees a short read and has to hold the piece until the frame reaches 128 bytes.
        toApp.write(frame, 0, 90);
        toApp.flush();
        Thread.sleep(100);
        toApp.write(frame, 90, 38);
        toApp.flush();
        await(true, () -> !received.isEmpty());
        assertEquals(3.7, ((DatahandGeneralInfo) received.get(0).getSerializableExtra("datahand_general_data")).getVoltage(), 1e-9);
    }
}
