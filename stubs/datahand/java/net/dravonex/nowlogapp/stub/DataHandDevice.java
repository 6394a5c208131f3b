/*
 * Stand-in for the DataHand Bluetooth thermometer: a plain device, not a rebuild of its firmware,
 * for tests and runs under Robolectric. It speaks the classic link of shared/DESIGN.md over the
 * one static BluetoothSocket Robolectric hands out: it sends a general-info frame about once a
 * second by itself, answers each 128-byte request frame from its own state, keeps what the app
 * sends it, and sends the Bluetooth broadcasts the host would send (found, bond, ACL, discovery).
 */
package net.dravonex.nowlogapp.stub;

import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import net.dravonex.nowlogapp.utility.SessionVariable;

public class DataHandDevice {
    public static final String ADDRESS = "00:80:25:DA:7A:01";
    public static final int PROBE = 1, INFRARED = 2, CELSIUS = 1, FAHRENHEIT = 2;
    private static final int FRAME = 128, CHUNK = 123;

    /** One calibration table: who made it, when (Unix seconds), and its points. */
    public static final class Table {
        public final String operator;
        public final long date;
        public final float[] device, reference;

        public Table(String operator, long date, float[] device, float[] reference) {
            if (device.length != reference.length || device.length > 10) {
                throw new IllegalArgumentException("a table has at most 10 points, in pairs");
            }
            this.operator = operator;
            this.date = date;
            this.device = device;
            this.reference = reference;
        }
    }

    // state; what the app sets is written back here
    private double temperature = 21.5, voltage = 3.7, reference = 21.5;
    private int sensorType = PROBE, unit = CELSIUS, uid = 200123, laser = 1;
    private int timeoutStandby = 300, timeoutSleep = 600;
    private int[] firmwareVersion = {1, 4, 2};
    private long calibrationDate = 1700000000L;
    private boolean calibrated = true, bleMode;
    private String name = "DataHand 200";
    private final Table[][] tables = new Table[2][3];           // [cert ? 1 : 0][sensor]
    private final ArrayDeque<Double> samples = new ArrayDeque<>();
    private volatile long period = 1000;
    private long samplePeriod = 200, firmwareTimeout = 5000;
    private int factoryResets, tableSensor;
    private Table pendingTable;
    private boolean pendingCert;
    private int firmwareSize = -1;
    private byte[][] firmwareRows = new byte[0][];
    private boolean updating;
    private long lastRequest, lastFirmwareFrame;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    // link
    private BluetoothSocket socket;
    private PipedOutputStream feeder;
    private final Object sendLock = new Object();
    private Thread listener, ticker;
    private volatile boolean running;

    /** The device as the host sees it, named after the device's name. */
    public BluetoothDevice device() {
        BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name());
        return device;
    }

    /** Takes the app's end of Robolectric's shared socket and starts talking on it. */
    public DataHandDevice attach() throws IOException {
        detach();
        socket = device().createRfcommSocketToServiceRecord(SessionVariable.MY_UUID_INSECURE);
        feeder = shadowOf(socket).getInputStreamFeeder();
        final PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        running = true;
        listener = thread("DATAHAND_LISTEN", new Runnable() {
            public void run() { listen(sink); }
        });
        ticker = thread("DATAHAND_TICK", new Runnable() {
            public void run() { tick(); }
        });
        return this;
    }

    /** Stops talking; the link stays as it is. */
    public void detach() {
        running = false;
        for (Thread thread : new Thread[]{listener, ticker}) {
            if (thread != null) thread.interrupt();
        }
    }

    /**
     * The link is lost: the app's blocked read ends (read returns -1). The device then waits on a
     * fresh socket, so a restarted ConnectionService can connect again. Call aclDisconnected for
     * the host's broadcast.
     */
    public void disconnect() throws IOException {
        detach();
        feeder.close();
        ShadowBluetoothDevice.reset();
        attach();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /** Sends a general-info frame now; false when the app is not connected. */
    public boolean sendGeneralInfo() {
        return send(generalInfo(frame(GENERAL_INFO)));
    }

    // ---- state, settable by tests; the setters return this
    public synchronized DataHandDevice setTemperature(double celsius) { temperature = celsius; return this; }
    public synchronized DataHandDevice setSensorType(int type) { sensorType = type; return this; }
    public synchronized DataHandDevice setUnit(int unitType) { unit = unitType; return this; }
    public synchronized DataHandDevice setFirmwareVersion(int major, int minor, int patch) { firmwareVersion = new int[]{major, minor, patch}; return this; }
    public synchronized DataHandDevice setCalibrationDate(long seconds) { calibrationDate = seconds; return this; }
    public synchronized DataHandDevice setCalibrated(boolean isCalibrated) { calibrated = isCalibrated; return this; }
    public synchronized DataHandDevice setVoltage(double volts) { voltage = volts; return this; }
    public synchronized DataHandDevice setUid(int newUid) { uid = newUid; return this; }
    public synchronized DataHandDevice setName(String newName) { name = newName; return this; }
    public synchronized DataHandDevice setTimeoutStandby(int seconds) { timeoutStandby = seconds; return this; }
    public synchronized DataHandDevice setTimeoutSleep(int seconds) { timeoutSleep = seconds; return this; }
    public synchronized DataHandDevice setLaser(int enabled) { laser = enabled; return this; }
    public synchronized DataHandDevice setTable(boolean cert, int sensor, Table table) { tables[cert ? 1 : 0][sensor] = table; return this; }
    /** Readings for the next stream or auto-calibration answers; the temperature after them. */
    public synchronized DataHandDevice queueSamples(double... celsius) { for (double c : celsius) samples.add(c); return this; }
    /** The reference instrument's reading in auto-calibration answers. */
    public synchronized DataHandDevice setReference(double celsius) { reference = celsius; return this; }
    /** Period of the general-info frames it sends by itself; 0 sends none. */
    public synchronized DataHandDevice setGeneralInfoPeriod(long ms) { period = ms; return this; }
    /** Time it takes to measure one stream sample. */
    public synchronized DataHandDevice setSamplePeriod(long ms) { samplePeriod = ms; return this; }
    /** Silence during a firmware update after which it sends FIRMWARE_TIMEOUT. */
    public synchronized DataHandDevice setFirmwareTimeout(long ms) { firmwareTimeout = ms; return this; }

    // ---- what it holds and what it was sent
    public synchronized int unit() { return unit; }
    public synchronized int uid() { return uid; }
    public synchronized String name() { return name; }
    public synchronized int timeoutStandby() { return timeoutStandby; }
    public synchronized int timeoutSleep() { return timeoutSleep; }
    public synchronized int laser() { return laser; }
    public synchronized boolean bleMode() { return bleMode; }
    public synchronized int factoryResets() { return factoryResets; }
    public synchronized Table table(boolean cert, int sensor) { return tables[cert ? 1 : 0][sensor]; }
    /** The firmware the app uploaded, once every row has arrived; else null. */
    public synchronized byte[] firmware() {
        if (firmwareSize < 0) return null;
        byte[] image = new byte[firmwareRows.length * CHUNK];
        for (int row = 0; row < firmwareRows.length; row++) {
            if (firmwareRows[row] == null) return null;
            System.arraycopy(firmwareRows[row], 0, image, row * CHUNK, CHUNK);
        }
        return Arrays.copyOf(image, firmwareSize);
    }
    /** Every frame the app wrote, in order. */
    public List<byte[]> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    // ---- the host's broadcasts (Robolectric sends none for discovery, bonding or ACL)
    public void discoveryStarted() { broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)); }
    public void discoveryFinished() { broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); }
    public void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
    }
    public void aclConnected(BluetoothDevice device) { broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)); }
    public void aclDisconnected(BluetoothDevice device) { broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)); }

    /** Pairing done: the device is bonded, listed by the adapter, and can be unpaired again. */
    public void bond(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        setBonded(device, true);
        bondChanged(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
    }

    /** The bond is gone (after the app's unPair, or forgotten elsewhere). */
    public void unbond(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        setBonded(device, false);
        bondChanged(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
    }

    private void setBonded(BluetoothDevice device, boolean bonded) {
        Set<BluetoothDevice> devices = new HashSet<>(adapter().getBondedDevices());
        if (bonded) devices.add(device); else devices.remove(device);
        shadowOf(adapter()).setBondedDevices(devices);
    }

    private void bondChanged(BluetoothDevice device, int state, int previous) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // ---- the link

    /** Reads whole frames the app wrote. available() is polled: the app never flushes. */
    private void listen(PipedInputStream sink) {
        byte[] frame = new byte[FRAME];
        int filled = 0;
        while (running) {
            try {
                if (sink.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int read = sink.read(frame, filled, FRAME - filled);
                if (read < 0) return;
                filled += read;
                if (filled == FRAME) {
                    filled = 0;
                    onFrame(frame.clone());
                }
            } catch (IOException | InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();   // a frame it cannot take; the link goes on
            }
        }
    }

    /**
     * General info once a period, held while the app is in an exchange (a frame from it within the
     * last period) and during a firmware update, which ends in FIRMWARE_TIMEOUT when it stalls.
     */
    private void tick() {
        while (running) {
            byte[] frame = null;
            try {
                Thread.sleep(Math.max(period, 50));
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (updating && now - lastFirmwareFrame > firmwareTimeout) {
                    updating = false;
                    frame = frame(FIRMWARE_TIMEOUT);
                } else if (!updating && period > 0 && now - lastRequest >= period) {
                    frame = generalInfo(frame(GENERAL_INFO));
                }
            }
            if (frame != null) send(frame);
        }
    }

    private void onFrame(byte[] request) throws InterruptedException {
        received.add(request);
        byte[] answer;
        long pace = 0;
        synchronized (this) {
            lastRequest = System.currentTimeMillis();
            boolean intact = checksum(request) == ((request[126] & 0xFF) | (request[127] & 0xFF) << 8);
            if ((request[0] & 0xFF) == 0xCD) {
                answer = firmwareChunk(request, intact);
            } else {
                answer = intact ? answer(request) : null;
                if (is(request, CALIBRATION_STREAM_FACTORY) || is(request, CALIBRATION_STREAM_CERT)
                        || is(request, AUTO_CAL_FACT) || is(request, AUTO_CAL_CERT)) {
                    pace = samplePeriod;
                }
            }
        }
        if (answer != null) {
            Thread.sleep(pace);
            send(answer);
        }
    }

    /** The answer to one request, laid out as the app reads it; null for what it does not know. */
    private byte[] answer(byte[] request) {
        byte[] answer = frame(request);
        if (is(request, GENERAL_INFO)) {
            return generalInfo(answer);
        } else if (is(request, UNIT_TYPE)) {
            if (request[78] == 0x11) unit = CELSIUS;
            else if (request[78] == 0x12) unit = FAHRENHEIT;
            answer[78] = unitCode();
        } else if (is(request, DEVICE_UID)) {
            uid = getInt(request, 4);
            putInt(answer, 4, uid);
        } else if (is(request, BLUETOOTH_NAME)) {
            name = text(request, 4, 32);
            putText(answer, 4, 32, name);
        } else if (is(request, TIMEOUT_STANDBY_SETTINGS)) {
            timeoutStandby = getInt(request, 4);
            putInt(answer, 4, timeoutStandby);
        } else if (is(request, TIMEOUT_SLEEP_SETTINGS)) {
            timeoutSleep = getInt(request, 4);
            putInt(answer, 4, timeoutSleep);
        } else if (is(request, ENABLE_LASER)) {
            laser = request[4] == 1 ? 1 : 0;
            answer[4] = (byte) laser;
        } else if (is(request, BLE_MODE)) {
            bleMode = true;
        } else if (is(request, FACTORY_RESET)) {
            factoryResets++;
        } else if (is(request, CALIBRATION_FACTORY_TABLE) || is(request, CALIBRATION_CERT_TABLE)) {
            // the table's info; the values follow on the next request, for the same sensor;
            // sensor 0 asks for the sensor in use
            tableSensor = request[4] == 0 ? sensorType : request[4];
            putInfo(answer, tableSensor, tableOrEmpty(is(request, CALIBRATION_CERT_TABLE), tableSensor));
        } else if (is(request, CALIBRATION_FACTORY) || is(request, CALIBRATION_CERT)) {
            Table table = tableOrEmpty(is(request, CALIBRATION_CERT), tableSensor);
            answer[4] = (byte) tableSensor;
            for (int i = 0; i < table.device.length; i++) {
                ByteBuffer.wrap(answer, 5 + 4 * i, 4).putFloat(table.device[i]);
                ByteBuffer.wrap(answer, 45 + 4 * i, 4).putFloat(table.reference[i]);
            }
        } else if (is(request, CALIBRATION_INFO_FACTORY) || is(request, CALIBRATION_INFO_CERT)) {
            // upload, first step: the table's info
            int points = Math.min(request[73] & 0xFF, 10);
            pendingCert = is(request, CALIBRATION_INFO_CERT);
            pendingTable = new Table(text(request, 5, 64), getInt(request, 69) & 0xFFFFFFFFL,
                    new float[points], new float[points]);
            putInfo(answer, request[4], pendingTable);
        } else if (is(request, CALIBRATION_SUCCESS_FACTORY) || is(request, CALIBRATION_SUCCESS_CERT)) {
            // upload, second step: the values, stored under the info sent before
            if (pendingTable != null && pendingCert == is(request, CALIBRATION_SUCCESS_CERT)) {
                for (int i = 0; i < pendingTable.device.length; i++) {
                    pendingTable.device[i] = ByteBuffer.wrap(request, 5 + 4 * i, 4).getFloat();
                    pendingTable.reference[i] = ByteBuffer.wrap(request, 45 + 4 * i, 4).getFloat();
                }
                if (request[4] == PROBE || request[4] == INFRARED) setTable(pendingCert, request[4], pendingTable);
                pendingTable = null;
            }
        } else if (is(request, CALIBRATION_STREAM_FACTORY) || is(request, CALIBRATION_STREAM_CERT)) {
            answer[7] = request[4];
            putInt(answer, 54, rawTemperature(nextSample()));
        } else if (is(request, AUTO_CAL_FACT) || is(request, AUTO_CAL_CERT)) {
            answer[7] = (byte) sensorType;
            putInt(answer, 54, rawTemperature(nextSample()));
            putInt(answer, 58, rawTemperature(reference));
        } else if (is(request, FIRMWARE_START)) {
            firmwareSize = (request[4] & 0xFF) | (request[5] & 0xFF) << 8 | (request[6] & 0xFF) << 16;
            firmwareRows = new byte[(firmwareSize + CHUNK - 1) / CHUNK][];
            updating = true;
            lastFirmwareFrame = System.currentTimeMillis();
            answer = frame(FIRMWARE_UPDATE);
            System.arraycopy(request, 4, answer, 4, 3);
        } else {
            return null;
        }
        return answer;
    }

    /**
     * A firmware chunk: 0xCD, 123 bytes, its row at 124..125. Acknowledged with its row; the row
     * after the last one ends the update. A damaged chunk is asked for again (FIRMWARE_ERROR).
     */
    private byte[] firmwareChunk(byte[] chunk, boolean intact) {
        lastFirmwareFrame = System.currentTimeMillis();
        if (!intact) return frame(FIRMWARE_ERROR);
        int row = (chunk[124] & 0xFF) | (chunk[125] & 0xFF) << 8;
        if (row < firmwareRows.length) {
            firmwareRows[row] = Arrays.copyOfRange(chunk, 1, 1 + CHUNK);
        } else {
            updating = false;
        }
        byte[] answer = frame(FIRMWARE_IN_PROGRESS);
        answer[4] = chunk[124];
        answer[5] = chunk[125];
        return answer;
    }

    private byte[] generalInfo(byte[] frame) {
        synchronized (this) {
            frame[4] = (byte) firmwareVersion[0];
            frame[5] = (byte) firmwareVersion[1];
            frame[6] = (byte) firmwareVersion[2];
            frame[7] = (byte) sensorType;
            putInt(frame, 8, (int) calibrationDate);
            frame[12] = (byte) (calibrated ? 1 : 0);
            frame[13] = unitCode();
            putInt(frame, 14, timeoutSleep);
            putInt(frame, 18, timeoutStandby);
            putInt(frame, 54, rawTemperature(temperature));
            putInt(frame, 58, uid);
            putText(frame, 62, 32, name);
            int centivolts = (int) Math.round(voltage * 100);
            frame[94] = (byte) centivolts;
            frame[95] = (byte) (centivolts >> 8);
            frame[98] = (byte) laser;
        }
        return frame;
    }

    private void putInfo(byte[] frame, int sensor, Table table) {
        frame[4] = (byte) sensor;
        putText(frame, 5, 64, table.operator);
        putInt(frame, 69, (int) table.date);
        frame[73] = (byte) table.device.length;
    }

    private Table tableOrEmpty(boolean cert, int sensor) {
        Table table = sensor == PROBE || sensor == INFRARED ? tables[cert ? 1 : 0][sensor] : null;
        return table != null ? table : new Table("", 0, new float[0], new float[0]);
    }

    private double nextSample() {
        Double sample = samples.poll();
        return sample != null ? sample : temperature;
    }

    private byte unitCode() {
        return (byte) (unit == FAHRENHEIT ? 0x12 : 0x11);
    }

    /** Writes a frame, its checksum at 126..127, to the app; false when it is not connected. */
    private boolean send(byte[] frame) {
        int crc = checksum(frame);
        frame[126] = (byte) crc;
        frame[127] = (byte) (crc >> 8);
        synchronized (sendLock) {
            if (!isConnected()) return false;
            try {
                feeder.write(frame);
                feeder.flush();   // wakes the app's read at once
                return true;
            } catch (IOException e) {
                return false;     // the app's reading thread is gone
            }
        }
    }

    /** CRC-16, reflected polynomial 0xA001, initial 0, inverted, over bytes 0..125. */
    static int checksum(byte[] frame) {
        int crc = 0;
        for (int i = 0; i < 126; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }

    private static byte[] frame(byte[] command) {
        return Arrays.copyOf(Arrays.copyOf(command, 4), FRAME);
    }

    private static boolean is(byte[] frame, byte[] command) {
        return frame[0] == command[0] && frame[1] == command[1] && frame[2] == command[2] && frame[3] == command[3];
    }

    private static int rawTemperature(double celsius) {
        return (int) Math.round((celsius + 300) * 100000);
    }

    private static int getInt(byte[] frame, int at) {
        return (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8 | (frame[at + 2] & 0xFF) << 16 | (frame[at + 3] & 0xFF) << 24;
    }

    private static void putInt(byte[] frame, int at, int value) {
        for (int i = 0; i < 4; i++) frame[at + i] = (byte) (value >> (8 * i));
    }

    private static String text(byte[] frame, int at, int length) {
        int end = at;
        while (end < at + length && frame[end] != 0) end++;
        return new String(frame, at, end - at, StandardCharsets.UTF_8);
    }

    private static void putText(byte[] frame, int at, int length, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, frame, at, Math.min(bytes.length, length));
    }

    private static Thread thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
