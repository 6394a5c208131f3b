package net.dravonex.nowlogapp.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.BtDeviceAdapter;
import net.dravonex.nowlogapp.adapter.PairedDeviceAdapter;
import net.dravonex.nowlogapp.dravonex_api.bluetooth.ConnectionService;
import net.dravonex.nowlogapp.utility.PermissionUtility;
import net.dravonex.nowlogapp.utility.ProgressBarUtil;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

/**
 * Shows bonded devices and devices found by classic discovery. Tapping either list starts a
 * ConnectionService for that device. Success is detected through a bond state broadcast (or, for a
 * device bonded already, its link coming up), which shares the connection details and closes the
 * screen.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BluetoothScannerClassic extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "BLUETOOTH_SCANNER";

    private ImageView imgVwBack;

    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<>();
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
    private BtDeviceAdapter availableDevicesAdapter;
    private PairedDeviceAdapter pairedDevicesAdapter;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private MenuItem scanMenuItem;

    // BOOL FLAG FOR DETERMINING WHETHER BT PAIRING IS ON INITIALISE OR NOT
    private boolean isPairing = false;

    /**
     * Handler tasked for finding out if pairing was a failure or not
     * will only execute after 10 seconds from call.
     */
    private Handler handler = new Handler();
    /**
     * Posted 10000 ms after each tap. A successful bond clears isPairing first, so the toast and
     * dismissal happen only if no bond completed in that time.
     */
    private Runnable pairingFailed = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            if (isPairing) {
                Toast.makeText(getApplicationContext(), R.string.attempt_failed, Toast.LENGTH_SHORT).show();
                ProgressBarUtil.dismissProgress(findViewById(android.R.id.content).getRootView());
                isPairing = false;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. It runs on the main thread, so the
     * lists, adapters and isPairing change without locking.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState;
            int previousBondState;

            switch (action) {
                // FOUND BT DEVICE
                case BluetoothDevice.ACTION_FOUND:
                    Log.i(TAG, "DEVICE FOUND");
                    // Devices already bonded are left out so they appear only in the paired list,
                    // and a device discovery reports again is listed once.
                    if (!isDeviceAlreadyPaired(device) && !availableDevices.contains(device)) {
                        availableDevices.add(device);
                        availableDevicesAdapter.notifyDataSetChanged();
                    }
                    break;
                // BT DEVICE SUCCESSFULLY CONNECTED
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.i(TAG, "DEVICE IS CONNECTED");
                    // A device that is bonded already sends no bond change: its link completes
                    // the attempt.
                    if (isPairing && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        pairingSucceeded(device);
                    }
                    break;
                // DONE SEARCHING FOR BT DEVICES
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.i(TAG, "DONE SEARCHING");
                    // While pairing, the progress view belongs to the pairing attempt, so the end
                    // of discovery must not dismiss it.
                    if (!isPairing) {
                        ProgressBarUtil.dismissProgress(findViewById(android.R.id.content).getRootView());
                    }
                    // scanMenuItem is assigned in onPrepareOptionsMenu. The scan/stop title is
                    // driven by these broadcasts, not by startScan.
                    scanMenuItem.setTitle(R.string.scan);
                    break;
                // BT DEVICE IS GETTING DISCONNECTED
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    Log.i(TAG, "DEVICE IS ABOUT TO GET DISCONNECTED");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.i(TAG, "DEVICE HAS BEEN DISCONNECTED");
                    break;
                // STARTED SEARCHING FOR BT DEVICES
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    ProgressBarUtil.showProgress(findViewById(android.R.id.content).getRootView(), R.string.scanning_for_devices);
                    scanMenuItem.setTitle(R.string.stop);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // ERROR is the fallback when an extra is missing, and it matches neither
                    // branch below.
                    bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    // IF BOND WITH BLUETOOTH DEVICE IS SUCCESSFUL
                    if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                        pairingSucceeded(device);
                    } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
                        pairedDevices.clear();
                        pairedDevices.addAll(bluetoothAdapter.getBondedDevices());
                        pairedDevicesAdapter.notifyDataSetChanged();
                        Log.i(TAG, "UNPAIRED");
                    }
                    break;
            }
        }
    };

    /**
     * Compares a specific BluetoothDevice to the already paired
     * devices
     *
     * @param btDevice - the device that is being compared
     * @return TRUE if the device already paired. FALSE otherwise.
     */
    private boolean isDeviceAlreadyPaired(BluetoothDevice btDevice) {
        for (BluetoothDevice device : pairedDevices) {
            // A match needs both the address and the name to be equal; either name may be null.
            if (device.getAddress().equals(btDevice.getAddress())
                    && TextUtils.equals(device.getName(), btDevice.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scanner);

        initialiseToolBar();
        initialiseImageViewComponents();
        initialiseBluetoothBroadcastFilters();

        // The adapters keep these same list instances. Lists must be filled and changed in place
        // (clear/addAll), never reassigned.
        initialisePairedDevices();
        initialiseAdapter();
        initialiseListViewComponents();
    }

    /**
     * Initial setup for the toolbar component
     */
    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Initial setup for the imageview components
     */
    private void initialiseImageViewComponents() {
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    /**
     * Setup all broadcast needed for retrieving status on Bluetooth
     * activities
     */
    private void initialiseBluetoothBroadcastFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    private void initialiseAdapter() {
        availableDevicesAdapter = new BtDeviceAdapter(this, availableDevices, false);
        pairedDevicesAdapter = new PairedDeviceAdapter(this, pairedDevices);
    }

    private void initialiseListViewComponents() {
        ListView lstVwAvailableDevices = findViewById(R.id.lstVwAvailableDevices);
        lstVwAvailableDevices.setOnItemClickListener(this);
        lstVwAvailableDevices.setAdapter(availableDevicesAdapter);
        ListView lstVwPairedDevices = findViewById(R.id.lstVwPairedDevices);
        lstVwPairedDevices.setOnItemClickListener(this);
        lstVwPairedDevices.setAdapter(pairedDevicesAdapter);
    }

    private void initialisePairedDevices() {
        pairedDevices.addAll(bluetoothAdapter.getBondedDevices());
    }

    private void startScan() {
        Log.i(TAG, "START CLASSIC SCAN");
        // The scan menu item toggles: it starts discovery when idle and cancels it when running.
        if (!bluetoothAdapter.isDiscovering()) {
            // Clears results of the previous scan before a new discovery begins.
            updateListView();
            bluetoothAdapter.startDiscovery();
        } else {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    private void updateListView() {
        availableDevices.clear();
        availableDevicesAdapter.notifyDataSetChanged();
    }

    /** The device being paired is bonded: it is shared with the app and the screen closes. */
    private void pairingSucceeded(BluetoothDevice device) {
        ProgressBarUtil.dismissProgress(findViewById(android.R.id.content).getRootView());
        broadcastBluetoothConnectionInfo(device);
        isPairing = false;
        Toast.makeText(BluetoothScannerClassic.this,
                R.string.connected, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Send a bluetooth paired information to all
     * the fragment. This is to announce the availability
     * of a bluetooth device paired for connection purpose.
     *
     * @param device - device that is paired.
     */
    private void broadcastBluetoothConnectionInfo(BluetoothDevice device) {
        // Receivers depend on this action string and these extra keys, so they must stay in step
        // with them.
        Intent connectionInfoIntent = new Intent("connectionInfo");
        connectionInfoIntent.putExtra("bluetoothName", device.getName());
        connectionInfoIntent.putExtra("bluetoothAddress", device.getAddress());
        connectionInfoIntent.putExtra("bluetooth_type", SharePrefUtility.CLASSIC);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionInfoIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bluetoothScan) {
            // Without the permission it is asked for, and the scan starts in
            // onRequestPermissionsResult once it is granted.
            if (!PermissionUtility.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtility.requestPermission(this, 101,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                startScan();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        scanMenuItem = menu.findItem(R.id.bluetoothScan);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth_scanner_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.i(TAG, "ITEM CLICKED: " + position);
        BluetoothDevice device = (BluetoothDevice) adapterView.getAdapter().getItem(position);

        // Replaces the shared connection service held in SessionVariable with one for the tapped
        // device.
        SessionVariable.connectionService = new ConnectionService(this,
                bluetoothAdapter, device);
        SessionVariable.connectionService.start();
        isPairing = true;
        // Each tap replaces the timeout of an earlier tap.
        handler.removeCallbacks(pairingFailed);
        handler.postDelayed(pairingFailed, 10000);
        ProgressBarUtil.showProgress(findViewById(android.R.id.content).getRootView(), R.string.pairing_please_wait);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == imgVwBack.getId()) {
            finish();
        }
    }
}
