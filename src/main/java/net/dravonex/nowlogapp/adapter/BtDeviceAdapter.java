/*
 * Fills a list row for each Bluetooth device with its name and address. getView reuses or inflates
 * a row, looks up the two labels into fields, then writes the device at that position into them.
 * The lookup must run first because the display step reads those fields.
 */
package net.dravonex.nowlogapp.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;

public class BtDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
    private Context context;
    private ArrayList<BluetoothDevice> devices;
    private boolean isForPairedDevices;
    private TextView lblAddress;
    private TextView lblBluetoothName;
    private Button btnForget;

    /**
     * The base adapter gets resource 0 because getView inflates its own layout, and the same list
     * is kept so rows can be read by position.
     */
    public BtDeviceAdapter(Context context, ArrayList<BluetoothDevice> devices, boolean isForPairedDevices) {
        super(context, 0, devices);
        this.context = context;
        this.devices = devices;
        this.isForPairedDevices = isForPairedDevices;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false takes its layout parameters without attaching the row,
            // which the list does itself.
            convertView = inflater.inflate(R.layout.listview_available_bt_device, parent, false);
        }

        initialiseComponents(convertView);
        displayView(devices.get(position));

        return convertView;
    }

    private void initialiseComponents(final View view) {
        lblAddress = view.findViewById(R.id.lblAddress);
        lblBluetoothName = view.findViewById(R.id.lblBluetoothName);
    }

    private void displayView(final BluetoothDevice device) {
        String bluetoothName = device.getName();
        String bluetoothAddress = device.getAddress();

        lblBluetoothName.setText(bluetoothName);
        lblAddress.setText(bluetoothAddress);
    }
}
