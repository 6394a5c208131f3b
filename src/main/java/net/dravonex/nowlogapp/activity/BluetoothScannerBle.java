/*
 * Lets the user find and connect to a Bluetooth LE device, then passes its readings to the rest of
 * the app. A menu item starts or stops a ten-second LE scan whose results fill one list, while a
 * second list shows devices already connected over GATT. Tapping a device in either list connects
 * it with gattCallback and closes the screen. After service discovery the callback subscribes to
 * two characteristics one at a time, and turns their notifications into local broadcasts for
 * connection info, temperature and, through a follow-up read, voltage. The connection is kept in
 * the static globalGatt so other code can reach it.
 */
package net.dravonex.nowlogapp.activity;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.BtDeviceAdapter;
import net.dravonex.nowlogapp.utility.PermissionUtility;
import net.dravonex.nowlogapp.utility.ProgressBarUtil;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BluetoothScannerBle extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * SIGNAL_STR is an RSSI floor in dBm, so a result at -80 is ignored and one at -60 is kept.
     * SCAN_PERIOD is in milliseconds, so a scan lasts ten seconds unless the user stops it first.
     */
    private static final int SIGNAL_STR = -75, SCAN_PERIOD = 10000;
    private static final String TAG = "BLUETOOTH_SCANNER_BLE";
    /**
     * Set when the connection comes up and again on every notification, so it holds the gatt that
     * reported most recently.
     */
    public static BluetoothGatt globalGatt;
    /**
     * Created on the activity's thread; scan results and the scan timeout both run through it, so
     * the lists and adapters are only changed on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled by scan results, kept unique by MAC address, and emptied at the start of each new
     * scan.
     */
    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<>();
    /**
     * Filled once in onCreate with the devices the system already has connected over GATT.
     */
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
    private boolean isLeScanning = false;
    private BtDeviceAdapter availableDevicesAdapter, pairedDevicesAdapter;
    private MenuItem bluetoothScan;
    private ImageView imgVwBack;
    /**
     * Checked before every scan; if any of them is missing, they are requested with code 101 and
     * no scan starts on that tap.
     */
    private String[] PERMISSIONS = {permission.ACCESS_FINE_LOCATION, permission.BLUETOOTH,
            permission.BLUETOOTH_ADMIN
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Scan results can arrive off the main thread, so the work is posted to handler before
            // the list or adapter is touched.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A result is listed only if it passes the signal floor, has an address not
                    // yet listed, and reports a name; unnamed devices are dropped even when the
                    // signal is strong.
                    if(result.getRssi()>SIGNAL_STR) {
                        BluetoothDevice device = result.getDevice();
                        if(!isDuplicate(device.getAddress())) {
                            if(device.getName() != null) {
                                availableDevices.add(device);
                                availableDevicesAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
            super.onScanResult(callbackType, result);
        }
    };

    private UUID SERVICE_UUID = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");
    private UUID CHARACTERISTICS_UUID_705 = UUID.fromString("45544942-4c55-4554-4845-524db87ad705");
    private UUID CHARACTERISTICS_UUID_707 = UUID.fromString("45544942-4c55-4554-4845-524db87ad707");
    private UUID CHARACTERISTICS_UUID_70B = UUID.fromString("45544942-4c55-4554-4845-524db87ad70b");
    private UUID CHARACTERISTICS_UUID_709 = UUID.fromString("45544942-4c55-4554-4845-524db87ad709");
    private UUID CHARACTERISTICS_UUID_701 = UUID.fromString("45544942-4c55-4554-4845-524db87ad701");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications for its characteristic at the device.
     */
    private UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Queue of characteristics still waiting to be subscribed. The head is the one whose
        // descriptor write is in flight, because the Android GATT client runs one operation at a
        // time.
        ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts as soon as the link is up, and the screen closes straight away.
            // Later events still arrive in this callback and are sent out as broadcasts.
            if( newState == BluetoothProfile.STATE_CONNECTED ) {
                gatt.discoverServices();
                globalGatt = gatt;
                finish();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A device without the DataHand service (or a failed discovery) has nothing to subscribe to.
            if (gatt.getService(SERVICE_UUID) == null) return;
            BluetoothGattCharacteristic characteristic_705 = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID_705);
            BluetoothGattCharacteristic characteristic_701 = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID_701);
            // The order sets the subscription order: 705 first, then 701.
            characteristics.add(characteristic_705);
            characteristics.add(characteristic_701);
            subscribeToCharacteristics(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The head's descriptor write has finished, so it is removed and the next write
            // starts. The chain ends when the queue is empty.
            characteristics.remove(0);
            subscribeToCharacteristics(gatt);
        }

        private void subscribeToCharacteristics(BluetoothGatt gatt) {
            if(characteristics.size() == 0) return;
            BluetoothGattCharacteristic characteristic = characteristics.get(0);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Reads the voltage reported by characteristic 707.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            if(characteristic.getUuid().equals(CHARACTERISTICS_UUID_707)) {
                byte[] buffer = characteristic.getValue();
                // The value is a little-endian 16-bit count of hundredths of a volt. For example,
                // bytes 0x2C and 0x01 give 44 + 256 = 300, which is 3.00 V.
                double voltage = ((buffer[0] & 0xFF) + (buffer[1] << 8))/100.0;
                broadcastVoltage(voltage);
            }
        }

        private void requestCharacteristics(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value arrives later in onCharacteristicRead, not from this call.
            gatt.readCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            globalGatt = gatt;
            // Each 705 notification sends the connection info again, so listeners learn which
            // device is delivering data. The raw bytes are logged as signed decimals, such as
            // [12][-3].
            if(characteristic.getUuid().equals(CHARACTERISTICS_UUID_705)) {
                broadcastBluetoothConnectionInfo(gatt.getDevice());
                StringBuilder builder = new StringBuilder();
                for (byte byteChar : characteristic.getValue())
                    builder.append("[").append(byteChar).append("]");
                Log.i(TAG, "705: " + builder.toString());
            } else if(characteristic.getUuid().equals(CHARACTERISTICS_UUID_701)) {
                // The first four bytes are read as a little-endian float. For example, 00 00 C8 41
                // gives 25.0.
                float floatTemp = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                broadcastTemperature(floatTemp);
                // Each temperature notification triggers a read of 707, so a voltage broadcast
                // follows every temperature broadcast.
                requestCharacteristics(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID_707));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scanner_ble);

        initialiseToolBar();
        // The order matters: the device lists must exist before the adapters wrap them, and the
        // adapters must exist before the list views are bound to them.
        initialisePairedDevices();
        initialiseAdapter();
        initialiseListViewComponents();

        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    /**
     * Linear search by MAC address over the scanned devices only; the connected-device list is not
     * checked.
     */
    private boolean isDuplicate(String address) {
        for (BluetoothDevice device : availableDevices) {
            if(device.getAddress().equals(address))
                return true;
        }
        return false;
    }

    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialisePairedDevices() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        pairedDevices.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
    }

    private void initialiseAdapter() {
        availableDevicesAdapter = new BtDeviceAdapter(this, availableDevices, false);
        pairedDevicesAdapter = new BtDeviceAdapter(this, pairedDevices, true);
    }

    private void initialiseListViewComponents() {
        ListView lstVwAvailableDevices = findViewById(R.id.lstVwAvailableDevices);
        lstVwAvailableDevices.setAdapter(availableDevicesAdapter);
        lstVwAvailableDevices.setOnItemClickListener(this);
        ListView lstVwPairedDevices = findViewById(R.id.lstVwPairedDevices);
        lstVwPairedDevices.setAdapter(pairedDevicesAdapter);
        lstVwPairedDevices.setOnItemClickListener(this);
    }

    private void startLeScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // With Bluetooth off there is no scanner: the user is asked to switch it on, as the
        // classic scanner does.
        if (scanner == null) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            return;
        }
        // The flag is set before scanningDisplay, so the menu item switches to the stop title.
        isLeScanning = true;
        clearListView();
        scanningDisplay();
        ProgressBarUtil.showProgress(findViewById(android.R.id.content).getRootView(), R.string.scanning_for_devices);
        scanner.startScan(scanCallback);
        // After 10 seconds the scan stops, but only if it is still running; a manual stop
        // removes this timeout, so it never ends a later scan.
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // If the user already stopped the scan, stopLeScan has removed this runnable. The
            // check still keeps a late run from stopping anything.
            if(isLeScanning){
                stopLeScan();
            }
        }
    };

    private void scanningDisplay() {
        // bluetoothScan is stored in onOptionsItemSelected before any scan can start, so it is set
        // whenever this runs.
        if(isLeScanning)
            bluetoothScan.setTitle(R.string.stop);
        else
            bluetoothScan.setTitle(R.string.scan);
    }

    private void stopLeScan() {
        isLeScanning = false;
        // Removing the pending timeout means a ten-second timer from this scan cannot end a scan
        // started later.
        handler.removeCallbacks(scanTimeout);
        ProgressBarUtil.dismissProgress(findViewById(android.R.id.content).getRootView());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Bluetooth switched off during the scan leaves no scanner, and no scan to stop.
        if (scanner != null) scanner.stopScan(scanCallback);
        scanningDisplay();
    }

    private void clearListView() {
        availableDevices.clear();
        availableDevicesAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is kept so scanningDisplay can change its title later.
        bluetoothScan = item;
        if(item.getItemId() == R.id.bluetoothScan) {
            if(PermissionUtility.hasPermissions(this, PERMISSIONS)) {
                // The same menu item toggles the scan: a tap starts it when idle and stops it
                // while it is running.
                if(!isLeScanning) startLeScan();
                else stopLeScan();
            } else PermissionUtility.requestPermission(this, 101, PERMISSIONS);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth_scanner_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Both lists share this listener, so the device is taken from the adapter of the list that
        // was actually tapped.
        BluetoothDevice device = (BluetoothDevice) adapterView.getAdapter().getItem(position);
        ProgressBarUtil.showProgress(findViewById(android.R.id.content).getRootView(), R.string.pairing_please_wait);
        // With autoConnect set to true, the system connects whenever the device becomes available
        // instead of failing at once if it is out of range.
        device.connectGatt(getApplicationContext(), true, gattCallback);
    }

    private void setTemperatureType(BluetoothGatt gatt) {
        // Turns on notifications for 709 locally and writes the two bytes {0, 0} to it. It assumes
        // the service and characteristic are present.
        BluetoothGattCharacteristic characteristic_709 = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID_709);
        gatt.setCharacteristicNotification(characteristic_709, true);
        characteristic_709.setValue(new byte[] {0, 0});
        gatt.writeCharacteristic(characteristic_709);
    }

    private void broadcastBluetoothConnectionInfo(BluetoothDevice device) {
        // The action names and extra keys form the contract with the receivers, so a change here
        // must be matched wherever these broadcasts are received.
        Intent connectionInfoIntent = new Intent("connectionInfo");
        connectionInfoIntent.putExtra("bluetoothName", device.getName());
        connectionInfoIntent.putExtra("bluetoothAddress", device.getAddress());
        // Tags the connection as BLE so receivers can tell it apart from other Bluetooth types.
        connectionInfoIntent.putExtra("bluetooth_type", SharePrefUtility.BLE);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionInfoIntent);
    }

    private void broadcastVoltage(double voltage){
        Intent voltageIntent = new Intent("ble_voltage_broadcast");
        voltageIntent.putExtra("ble_voltage_data", voltage);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(voltageIntent);
    }

    private void broadcastTemperature(double temp){
        Intent temperatureIntent = new Intent("ble_temp_broadcast");
        // The float temperature is widened to a double, so receivers must read this extra as a
        // double.
        temperatureIntent.putExtra("ble_temp_data", temp);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(temperatureIntent);
    }

    @Override
    public void onClick(View view) {
        // Only the back image is wired to this listener; tapping it closes the screen without
        // stopping a scan that is running.
        if(view.getId() == imgVwBack.getId()) finish();
    }
}
