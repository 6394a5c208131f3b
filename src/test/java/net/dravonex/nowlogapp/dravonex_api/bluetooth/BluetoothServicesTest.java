package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.stub.DataHandRule;

/** The frames of the classic link as BluetoothServices writes and reads them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServicesTest {
    @Rule
    public final DataHandRule link = new DataHandRule();   // a fresh CommandHandler and LocalBroadcastManager
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Frames are written into memory so each exchange can be read back.
     */
    private final BluetoothServices services = new BluetoothServices(app, written);
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        broadcasts = DataHandRule.localBroadcasts("datahand_general_broadcast", "calibration_fact_broadcast",
                "calibration_fact_table_broadcast");
    }

    /**
     * Command bytes come first, zero-padded to 128, with the given values from byte 4; each value
     * keeps only its low 8 bits.
     */
    private static byte[] frame(byte[] command, int... bytesFrom4) {
        byte[] frame = Arrays.copyOf(command, 128);
        for (int i = 0; i < bytesFrom4.length; i++) frame[4 + i] = (byte) bytesFrom4[i];
        return frame;
    }

    /** Runs one frame from the device; returns what the app wrote back, 128 bytes a frame. */
    private byte[] exchange(byte[] fromDevice) {
        written.reset();
        services.runService(fromDevice);
        // Idle the main looper so broadcasts posted by runService arrive before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return written.toByteArray();
    }

    /** A frame without its checksum bytes. */
    private static byte[] body(byte[] frame) {
        // Bytes 126 and 127 hold the checksum.
        return Arrays.copyOf(frame, 126);
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** CRC-16 (reflected 0xA001, initial 0) over 0..125, inverted, low byte at 126, high at 127. */
    @Test
    public void everyFrameEndsInItsChecksum() {
        byte[] request = exchange(new byte[128]);   // the frame that opens the exchange
        assertArrayEquals(body(frame(GENERAL_INFO)), body(request));
        // The checksum 0xA065 is stored low byte first.
        assertEquals(0x65, request[126] & 0xFF);
        assertEquals(0xA0, request[127] & 0xFF);

        // -1 as an int fills 4..7 with FF, which changes the checksum to 0xC97E.
        CommandHandler.issueCommand(SET_UID_REQUEST, -1);   // bytes FF FF FF FF at 4..7
        request = exchange(frame(GENERAL_INFO));
        assertEquals(0x7E, request[126] & 0xFF);
        assertEquals(0xC9, request[127] & 0xFF);

        // a write that fails with no message is only logged
        new BluetoothServices(app, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException();
            }
        }).runService(new byte[128]);
    }

    /** Voltage in hundredths at 94..95, the date at 8..11 (byte 12: calibrated), unit 0x12 = °F, the name at 62. */
    @Test
    public void generalInfoIsDecoded() {
        // calibration date 1700000123 = 0x6553F17B, calibrated; Fahrenheit; 4.2 V = 0x01A4
        byte[] frame = frame(GENERAL_INFO, 1, 4, 2, 1, 0x7B, 0xF1, 0x53, 0x65, 1, 0x12);
        // 0x01A4 = 420 hundredths = 4.2 V, low byte first.
        frame[94] = (byte) 0xA4;
        frame[95] = 0x01;
        System.arraycopy("DataHand 7".getBytes(), 0, frame, 62, 10);
        // With no command pending, a general-info frame gets no reply.
        assertEquals(0, exchange(frame).length);
        DatahandGeneralInfo info = (DatahandGeneralInfo) lastBroadcast().getSerializableExtra("datahand_general_data");
        assertEquals(4.2, info.getVoltage(), 1e-9);
        assertEquals(1700000123L, info.getCalibration_date());
        assertEquals(DatahandGeneralInfo.FAHRENHEIT, info.getUnit_type());
        assertEquals("DataHand 7", info.getBluetooth_name());

        // Read as unsigned, 0x8053F17B = 2152984955, not a negative int.
        frame[11] = (byte) 0x80;    // a date after 2038 stays positive
        exchange(frame);
        assertEquals(0x8053F17BL, ((DatahandGeneralInfo) lastBroadcast().getSerializableExtra("datahand_general_data")).getCalibration_date());
    }

    /**
     * A request goes again while the device answers something else; the table's info gives the
     * number of points read from the values frame; the command is then reset.
     */
    @Test
    public void factoryTableOfNPointsAfterRepeatedRequest() {
        // The request is written again for every frame that is not its answer.
        CommandHandler.issueCommand(GET_CALIBRATION_FACTORY_REQUEST, DatahandGeneralInfo.PROBE);
        byte[] request = body(frame(CALIBRATION_FACTORY_TABLE, DatahandGeneralInfo.PROBE));
        assertArrayEquals(request, body(exchange(frame(GENERAL_INFO))));
        assertArrayEquals(request, body(exchange(frame(GENERAL_INFO))));

        byte[] info = frame(CALIBRATION_FACTORY_TABLE, DatahandGeneralInfo.PROBE);
        System.arraycopy("Bob".getBytes(), 0, info, 5, 3);
        // Byte 73 holds the number of points to read.
        info[73] = 3;
        // The info frame is answered with a request for the values frame.
        assertArrayEquals(body(frame(CALIBRATION_FACTORY)), body(exchange(info)));
        CalibrationInfo calibrationInfo = (CalibrationInfo) lastBroadcast().getSerializableExtra("calibration_fact_data");
        assertEquals("Bob", calibrationInfo.getOperator_name());
        assertEquals(3, calibrationInfo.getNumber_of_points());

        byte[] values = frame(CALIBRATION_FACTORY);
        for (int i = 0; i < 4; i++) {   // a fourth pair the info did not count
            // Floats are big-endian: device values from byte 5, reference values from byte 45; row
            // 2 is 20.5 and 20.25.
            ByteBuffer.wrap(values, 5 + 4 * i, 4).putFloat(10 * i + 0.5f);
            ByteBuffer.wrap(values, 45 + 4 * i, 4).putFloat(10 * i + 0.25f);
        }
        assertEquals(0, exchange(values).length);
        ArrayList<CalibrationTable> table = lastBroadcast().getParcelableArrayListExtra("calibration_fact_table_data");
        // Only the 3 counted points are kept, and the fourth is dropped.
        assertEquals(3, table.size());
        assertEquals(20.5f, table.get(2).getDataHandValue(), 0);
        assertEquals(20.25f, table.get(2).getReferenceInstrumentValue(), 0);
        // After the reset, a general-info frame gets no reply again.
        assertEquals(DEFAULT_REQUEST, CommandHandler.getSelectedCommand());
        assertEquals(0, exchange(frame(GENERAL_INFO)).length);
    }
}
