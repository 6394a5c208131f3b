/*
 * Stand-in for the DataHand thermometer's BLE GATT side: a plain device, not a rebuild of its
 * firmware, for tests and runs under Robolectric (shared/DESIGN.md, "BLE under Robolectric").
 * It advertises (scan results with its name and an RSSI, heard by every running scan), accepts
 * the app's GATT connection with the service 45544942-4c55-4554-4845-524db87ad700: 705 and 701
 * notify, 707 is read (the voltage, low byte first, in hundredths of a volt), 709 is written;
 * each has the 0x2902 descriptor. It answers reads from its state, keeps what is written to 709,
 * and notifies 705 and 701 (the temperature, a little-endian float) once the app subscribed.
 */
package net.dravonex.nowlogapp.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public class DataHandGatt {
    public static final String ADDRESS = "00:80:25:DA:7B:01";
    public static final UUID SERVICE = uuid("00"), STATUS = uuid("05"), TEMPERATURE = uuid("01"),
            VOLTAGE = uuid("07"), COMMAND = uuid("09");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Set<UUID> subscribed = new HashSet<>();
    private final List<byte[]> commands = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private static UUID uuid(String last) {
        return UUID.fromString("45544942-4c55-4554-4845-524db87ad7" + last);
    }

    /** The device at this address with this name (null: it sends none), 3.7 V. */
    public DataHandGatt(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(VOLTAGE, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        setVoltage(3.7);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void characteristic(UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** One advertisement at rssi dBm, heard by every scan running on the host. */
    public void advertise(int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app called connectGatt: the device offers its service, the link comes up shortly after. */
    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        subscribed.clear();
        shadowOf(newGatt).addDiscoverableService(service);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Relay());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Context context = RuntimeEnvironment.getApplication();
                shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    // ---- state; the setters return this
    public DataHandGatt setVoltage(double volts) {
        int hundredths = (int) Math.round(volts * 100);
        service.getCharacteristic(VOLTAGE).setValue(new byte[]{(byte) hundredths, (byte) (hundredths >> 8)});
        return this;
    }

    /** Every value written to 709, in order. */
    public List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    // ---- notifications; false when not connected or the app has not subscribed
    public boolean sendStatus(byte... value) {
        return notify(STATUS, value);
    }

    public boolean sendTemperature(float celsius) {
        return notify(TEMPERATURE, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(celsius).array());
    }

    private boolean notify(UUID uuid, byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected() || !subscribed.contains(uuid)) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    /** Passes each callback on to the app's, noting subscriptions and writes to 709 on the way. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(uuid);
            } else {
                subscribed.remove(uuid);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (COMMAND.equals(c.getUuid())) commands.add(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
