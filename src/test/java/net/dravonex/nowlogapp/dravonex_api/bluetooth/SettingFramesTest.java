/*
 * Checks where BluetoothServices places each setting's value in the request it writes while a
 * command is pending. A test issues the command through CommandHandler, runs one device frame that
 * does not complete the command, and slices the bytes written in answer. tearDown resets the
 * statically held command, so each test starts from the default.
 */
package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;

/** Where each setting's value sits in the request frame the app sends, and in which byte order. */
@RunWith(RobolectricTestRunner.class)
public class SettingFramesTest {

    @After
    public void tearDown() {
        CommandHandler.resetCommand();
    }

    /** The selected command's request, sent in answer to a frame that does not complete it; bytes from..from+length. */
    private static byte[] request(byte[] answered, int from, int length) {
        // Each call uses a fresh BluetoothServices writing into its own buffer, so the slice
        // always starts at the request just written.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BluetoothServices(RuntimeEnvironment.getApplication(), out).runService(answered);
        return Arrays.copyOfRange(out.toByteArray(), from, from + length);
    }

    private static byte[] request(int command, int value, int from, int length) {
        CommandHandler.issueCommand(command, value);
        return request(new byte[128], from, length);
    }

    @Test
    public void unitByteLittleEndianNumbersAndNameCut() {
        // The unit goes out as one byte at 78: value 1 becomes 0x11 and value 2 becomes 0x12.
        assertArrayEquals(new byte[]{0x11}, request(SET_UNIT_REQUEST, 1, 78, 1));
        assertArrayEquals(new byte[]{0x12}, request(SET_UNIT_REQUEST, 2, 78, 1));
        // Each request opens with 01 01 and the command byte twice, then the number low byte
        // first: 0x01020304 becomes 04 03 02 01.
        assertArrayEquals(new byte[]{0x01, 0x01, 0x19, 0x19, 4, 3, 2, 1}, request(SET_UID_REQUEST, 0x01020304, 0, 8));
        // 0x00012C00 = 76800 becomes 00 2C 01 00 in bytes 4..7.
        assertArrayEquals(new byte[]{0x01, 0x01, 0x1C, 0x1C, 0x00, 0x2C, 0x01, 0x00}, request(SET_TIMEOUT_STANDBY_REQUEST, 0x00012C00, 0, 8));
        assertArrayEquals(new byte[]{0x01, 0x01, 0x1B, 0x1B, 0x0D, 0x0C, 0x0B, 0x0A}, request(SET_TIMEOUT_SLEEP_REQUEST, 0x0A0B0C0D, 0, 8));

        String name = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";   // 36 bytes: the frame holds the first 32
        CommandHandler.issueCommand(SET_NAME_EXT_REQUEST, name);
        // The name starts at 4. Of the 36 characters only the first 32 go out, followed by a zero
        // byte.
        assertArrayEquals((name.substring(0, 32) + "\0").getBytes(), request(new byte[128], 4, 33));
    }

    @Test
    public void uploadSendsInfoThenBigEndianTableValues() {
        CalibrationInfo info = new CalibrationInfo("");
        info.setSensor_type(2);
        ArrayList<CalibrationTable> table = new ArrayList<>();
        for (float[] point : new float[][]{{20.5f, 21f}, {-18.25f, -18f}}) {
            CalibrationTable row = new CalibrationTable();
            row.setDataHandValue(point[0]);
            row.setReferenceInstrumentValue(point[1]);
            table.add(row);
        }
        CommandHandler.issueCommand(SET_CALIBRATION_INFO_REQUEST, info, 1, table);
        // The first request carries the info: sensor type 2 at byte 4 and the row count at 73,
        // here two rows.
        byte[] details = request(new byte[128], 0, 74);
        assertArrayEquals(new byte[]{0x01, 0x01, 0x15, 0x15, 2}, Arrays.copyOf(details, 5));
        assertEquals(2, details[73]);

        // Answering with a CALIBRATION_INFO_CERT frame moves on to the values request. The
        // data-hand values go big-endian from 5, four bytes each, and the reference values from
        // 45.
        byte[] values = request(Arrays.copyOf(CALIBRATION_INFO_CERT, 128), 0, 53);
        assertArrayEquals(new byte[]{0x01, 0x01, 0x16, 0x16, 2}, Arrays.copyOf(values, 5));
        assertArrayEquals(ByteBuffer.allocate(8).putFloat(20.5f).putFloat(-18.25f).array(), Arrays.copyOfRange(values, 5, 13));
        assertArrayEquals(ByteBuffer.allocate(8).putFloat(21f).putFloat(-18f).array(), Arrays.copyOfRange(values, 45, 53));
    }
}
