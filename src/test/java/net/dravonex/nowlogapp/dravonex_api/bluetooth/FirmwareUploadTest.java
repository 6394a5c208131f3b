/*
 * Checks how BluetoothServices uploads a firmware image. The app announces the size first, then
 * sends 123-byte chunks, and the device answers each chunk with its row number; the broadcasts for
 * progress, completion and timeout are checked as well. Setup listens for the three firmware
 * actions on the local broadcast manager, fills a 300-byte file and issues the update command with
 * it, which sets DravonexDeviceProperties.numberOfSectors. device() plays one device frame and
 * runs the main looper, and frames() cuts everything the app wrote into 128-byte frames. tearDown
 * resets the command that CommandHandler holds statically, so it does not carry over to the next
 * test.
 */
package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.FIRMWARE_IN_PROGRESS;
import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.FIRMWARE_TIMEOUT;
import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.FIRMWARE_UPDATE;
import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.GENERAL_INFO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.dravonex_api.domain.DravonexDeviceProperties;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;

/** The firmware rules: 123-byte sectors, the last one zero-padded, each acknowledged by its row. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {

    /**
     * Collects every frame the app writes, back to back; frames() splits it again.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final List<String> broadcasts = new ArrayList<>();
    private BluetoothServices services;
    /**
     * 300 = 2 × 123 + 54, so there are three sectors, and the last one carries 123 − 54 = 69 zero
     * bytes.
     */
    private final byte[] file = new byte[300];      // 2 whole sectors and 54 bytes over

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("uploadingDataHandFirmware");
        filter.addAction("uploadedDataHandFirmware");
        filter.addAction("firmware_timeout_broadcast");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        services = new BluetoothServices(app, written);
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i + 1);
        CommandHandler.issueCommand(CommandFlags.SET_FIRMWARE_UPDATE_REQUEST, file.length, file);
    }

    @After
    public void tearDown() {
        CommandHandler.resetCommand();
    }

    @Test
    public void sectorsZeroPadTheLastChunk() {
        assertEquals(3, DravonexDeviceProperties.numberOfSectors);
        device(GENERAL_INFO, 0);                        // any frame: the app announces the size
        byte[] start = frames().get(0);
        // The size sits low byte first at 4..6: 300 = 0x00012C, so 2C 01 00.
        assertEquals(300, (start[4] & 0xFF) | (start[5] & 0xFF) << 8 | (start[6] & 0xFF) << 16);
        // The device echoes a size. 299 does not match 300, so no chunk follows and the start
        // frame is still the only one written.
        device(FIRMWARE_UPDATE, 299);                   // a wrong size sends no chunk
        assertEquals(1, frames().size());
        device(FIRMWARE_UPDATE, 300);
        // After the matching size, chunk 0 is written; each acknowledged row then brings the next
        // chunk, so rows 0 and 1 bring chunks 1 and 2.
        device(FIRMWARE_IN_PROGRESS, 0);
        device(FIRMWARE_IN_PROGRESS, 1);

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int row = 0; row < 3; row++) {
            byte[] chunk = frames().get(1 + row);
            // A chunk frame holds 0xCD at 0, 123 data bytes at 1..123 and its row low byte first
            // at 124..125.
            assertEquals((byte) 0xCD, chunk[0]);
            assertEquals(row, chunk[124] | chunk[125] << 8);
            payload.write(chunk, 1, 123);
        }
        // The three payloads joined equal the file followed by 69 zeros, 369 bytes in all.
        assertArrayEquals(Arrays.copyOf(file, 369), payload.toByteArray());

        CommandHandler.issueCommand(CommandFlags.SET_FIRMWARE_UPDATE_REQUEST, 246, Arrays.copyOf(file, 246));
        // 246 = 2 × 123 exactly, so no padded sector is added.
        assertEquals(2, DravonexDeviceProperties.numberOfSectors);
        CommandHandler.issueCommand(CommandFlags.SET_FIRMWARE_UPDATE_REQUEST, 200000, new byte[200000]);
        // 200000 = 1626 × 123 + 2, so the 2 leftover bytes take a 1627th sector.
        assertEquals(1627, DravonexDeviceProperties.numberOfSectors);     // over 192 kB: more than 1561 sectors
    }

    @Test
    public void theRowAfterTheLastEndsTheUpload() {
        device(FIRMWARE_UPDATE, 300);
        for (int row = 0; row < 3; row++) device(FIRMWARE_IN_PROGRESS, row);
        // After row 2 is acknowledged the fourth frame asks for row 3, one past the last, and only
        // the progress broadcast has arrived so far.
        assertEquals(3, frames().get(3)[124]);          // the app asks past the last row
        assertEquals(Arrays.asList("uploadingDataHandFirmware"), broadcasts);
        // Row 1 out of turn writes nothing more, so there are still four frames.
        device(FIRMWARE_IN_PROGRESS, 1);                // an acknowledgement out of turn is ignored
        assertEquals(4, frames().size());

        // The device acknowledging row 3 ends the upload: the completion broadcast arrives and the
        // command is back to the default.
        device(FIRMWARE_IN_PROGRESS, 3);
        assertEquals(Arrays.asList("uploadingDataHandFirmware", "uploadedDataHandFirmware"), broadcasts);
        assertEquals(CommandFlags.DEFAULT_REQUEST, CommandHandler.getSelectedCommand());

        // Issues a new upload, because the previous one has ended, then has the device report a
        // timeout.
        CommandHandler.issueCommand(CommandFlags.SET_FIRMWARE_UPDATE_REQUEST, file.length, file);
        device(FIRMWARE_TIMEOUT, 0);
        assertEquals("firmware_timeout_broadcast", broadcasts.get(2));
    }

    /** The device sends a frame: a command and a 3-byte little-endian number at 4..6. */
    private void device(byte[] command, int number) {
        byte[] frame = Arrays.copyOf(command, 128);
        // Low byte first: 300 puts 2C 01 00 at 4..6.
        frame[4] = (byte) number;
        frame[5] = (byte) (number >> 8);
        frame[6] = (byte) (number >> 16);
        services.runService(frame);
        // LocalBroadcastManager delivers through the main looper, so idling it delivers the
        // broadcasts before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<>();
        byte[] all = written.toByteArray();
        // Steps through the output in 128-byte strides, one frame each. copyOfRange would zero-pad
        // a short last piece to 128 bytes.
        for (int at = 0; at < all.length; at += 128) frames.add(Arrays.copyOfRange(all, at, at + 128));
        return frames;
    }
}
