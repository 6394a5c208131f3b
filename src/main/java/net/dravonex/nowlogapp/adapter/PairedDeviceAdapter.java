/*
 * Lists paired Bluetooth devices by name, each with a settings icon that opens a dialog showing
 * the device name and address with connect and forget buttons. getView reuses or inflates a row,
 * stores its views in fields and sets the name and icon listener for the device at that position.
 * Connect builds a ConnectionService for that device, stores it in the static
 * SessionVariable.connectionService and starts it, while forget calls the static
 * ConnectionService.unPair; both then close the dialog kept in the dialog field.
 */
package net.dravonex.nowlogapp.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.dravonex_api.bluetooth.ConnectionService;
import net.dravonex.nowlogapp.utility.SessionVariable;

public class PairedDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
    /**
     * An Activity rather than a plain Context is kept because the dialog layout is inflated with
     * the activity's own layout inflater and ConnectionService takes the activity.
     */
    private Activity activity;
    private ArrayList<BluetoothDevice> devices;
    private TextView lblSelectedDeviceStatus;
    private TextView lblBluetoothName;
    private ImageView imgVwBtSettings;
    /**
     * Holds the most recently created dialog; the dialog buttons dismiss whatever this field holds
     * when they are pressed, so it must be set before they can be clicked.
     */
    private AlertDialog dialog;

    public PairedDeviceAdapter(Activity activity, ArrayList<BluetoothDevice> devices) {
        super(activity, 0, devices);
        this.activity = activity;
        this.devices = devices;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_item_paired_device, parent, false);
        }

        initialiseComponents(convertView);
        displayView(devices.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblSelectedDeviceStatus = view.findViewById(R.id.lblSelectedDeviceStatus);
        lblBluetoothName = view.findViewById(R.id.lblBluetoothName);
        imgVwBtSettings = view.findViewById(R.id.imgVwBtSettings);
    }

    private void displayView(final BluetoothDevice device) {
        String bluetoothName = device.getName();
        lblBluetoothName.setText(bluetoothName);

        imgVwBtSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDeviceSelectedDialog(device);
            }
        });
    }

    private void displayDeviceSelectedDialog(final BluetoothDevice device) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // The dialog view is inflated without a parent, since the dialog supplies its own window.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_selected_device, null);

        // Buttons are wired before create so their listeners exist when the dialog first shows;
        // they read the dialog field only when clicked, after it has been assigned below.
        initialiseDialogComponents(dialogView, device);

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void initialiseDialogComponents(View view, final BluetoothDevice device) {
        TextView lblDeviceName = view.findViewById(R.id.lblDeviceName);
        lblDeviceName.setText(device.getName());

        TextView lblDeviceAddress = view.findViewById(R.id.lblDeviceAddress);
        lblDeviceAddress.setText(device.getAddress());

        Button btnConnect = view.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Each connect assigns a new session-wide connectionService for this device, built
                // on the default Bluetooth adapter.
                SessionVariable.connectionService = new ConnectionService(activity, bluetoothAdapter, device);
                SessionVariable.connectionService.start();
                dialog.dismiss();
            }
        });

        Button btnForget = view.findViewById(R.id.btnForget);
        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgetting needs no connection, so it works before any connect.
                ConnectionService.unPair(device);
                dialog.dismiss();
            }
        });
    }
}
