package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

/**
 * Classic RFCOMM link to a DataHand. start() connects on a background thread, which then hands
 * every 128-byte frame from the device to BluetoothServices; BluetoothServices answers on the same
 * socket. A failed connect is reported with the local broadcast "CONNECTION_ERROR".
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ConnectionService {
    private static final String TAG = "CONNECTION_SERVICE";
    private static final int FRAME_SIZE = 128;

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice bluetoothDevice;
    /**
     * The connect thread writes this and start() reads it on the caller's thread, so volatile lets
     * a later start() see the newest socket to close.
     */
    private volatile BluetoothSocket bluetoothSocket;

    public ConnectionService(Context context, BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice) {
        // The service outlives the screen that made it (it is kept in SessionVariable), so it
        // holds the application context.
        this.context = context.getApplicationContext();
        this.bluetoothAdapter = bluetoothAdapter;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Does nothing without a device. Otherwise closes the socket of an earlier start and connects
     * again on a new thread.
     */
    public synchronized void start() {
        if (bluetoothDevice == null) {
            return;
        }
        // Closing the previous socket makes its blocked connect or read fail, so the old thread
        // ends instead of running beside the new one.
        closeSocket();
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, "DATAHAND_CONNECTION").start();
    }

    private void connectAndRead() {
        BluetoothSocket socket;
        try {
            // discovery slows a connect down, so it is stopped first
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(SessionVariable.MY_UUID_INSECURE);
            // The socket is stored before connect() so that a start() from another thread can
            // close it and abort a connect that is still waiting.
            bluetoothSocket = socket;
            socket.connect();
        } catch (IOException e) {
            Log.i(TAG, "CONNECTION FAILED: " + e.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CONNECTION_ERROR"));
            return;
        }

        Log.i(TAG, "CONNECTED: " + bluetoothDevice.getAddress());
        // The device is remembered only after a successful connect, never after a failed one.
        SharePrefUtility.storeLastUsedBluetoothDevice(context, bluetoothDevice.getAddress(),
                bluetoothDevice.getName(), SharePrefUtility.CLASSIC);
        try {
            BluetoothServices bluetoothServices = new BluetoothServices(context, socket.getOutputStream());
            InputStream inputStream = socket.getInputStream();
            // an empty frame opens the exchange: the app speaks first
            bluetoothServices.runService(new byte[FRAME_SIZE]);
            byte[] frame = new byte[FRAME_SIZE];
            // Each pass blocks until a full frame arrives. A closed or lost link throws
            // IOException, which ends the loop through the catch below.
            while (readFrame(inputStream, frame)) {
                bluetoothServices.runService(frame);
                // A new array for every frame means a frame already passed to runService is never
                // overwritten by the next read.
                frame = new byte[FRAME_SIZE];
            }
        } catch (IOException e) {
            Log.i(TAG, "CONNECTION LOST: " + e.getMessage());
        }
        Log.i(TAG, "DISCONNECTED: " + bluetoothDevice.getAddress());
    }

    /**
     * Fills the whole frame, however the stream splits it. Returns false when the stream ends.
     */
    private boolean readFrame(InputStream inputStream, byte[] frame) throws IOException {
        int filled = 0;
        while (filled < FRAME_SIZE) {
            // For example, reads of 100 and then 28 bytes fill one 128-byte frame.
            int read = inputStream.read(frame, filled, FRAME_SIZE - filled);
            if (read < 0) {
                // If the stream ends partway through a frame, the bytes read so far are dropped.
                return false;
            }
            filled += read;
        }
        return true;
    }

    private void closeSocket() {
        BluetoothSocket socket = bluetoothSocket;
        bluetoothSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i(TAG, "CLOSE FAILED: " + e.getMessage());
            }
        }
    }

    /**
     * Forgets the pairing with the device. removeBond is hidden from apps, so it is called by
     * reflection; the system then sends ACTION_BOND_STATE_CHANGED.
     */
    public static void unPair(BluetoothDevice device) {
        try {
            // Any failure, including a missing method, is only logged, and the device stays
            // paired.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "UNPAIR FAILED", e);
        }
    }
}
