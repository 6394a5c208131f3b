/*
 * Lists firmware versions with their number, upload time and a check mark on the chosen one.
 * getView reuses or inflates a row, looks up its three views into fields, writes the version at
 * that position, then sets the check mark by comparing the position with a selection held in
 * static fields of AzureAccountStorageUtility. Which stored position counts depends on the static
 * selectedFirmwareType, so that type and the matching position must be set before the list is
 * drawn or refreshed.
 */
package net.dravonex.nowlogapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.FirmwareVersion;
import net.dravonex.nowlogapp.utility.AzureAccountStorageUtility;
import net.dravonex.nowlogapp.utility.DateUtility;

public class FirmwareVersionAdapter extends ArrayAdapter<FirmwareVersion> {
    private Context context;
    private ArrayList<FirmwareVersion> firmwareVersions;

    private CheckedTextView chkTxtVwSelectedVersion;
    private TextView lblVersionNumber;
    private TextView lblVersionCreated;

    public FirmwareVersionAdapter(Context context, ArrayList<FirmwareVersion> firmwareVersions) {
        super(context, 0, firmwareVersions);
        this.context = context;
        this.firmwareVersions = firmwareVersions;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.listview_firware_version, null);
        }

        initialiseComponents(convertView);
        displayVersionInfo(firmwareVersions.get(position));
        setCheckedTextViewValue(position);

        return convertView;
    }

    /**
     * With type "bt" a row is checked only when its position equals selectedBlueThermPos, and with
     * "nl" only when it equals selectedDravonexPos; for example position 2 with type "nl" and
     * selectedDravonexPos 2 is checked, and every other row is unchecked. For any other type this
     * method changes nothing.
     */
    private void setCheckedTextViewValue(int position) {
        if (AzureAccountStorageUtility.selectedFirmwareType.equals("bt")) {
            if (position == AzureAccountStorageUtility.selectedBlueThermPos) {
                setCheckedTextView(true);
            } else {
                setCheckedTextView(false);
            }
        } else if (AzureAccountStorageUtility.selectedFirmwareType.equals("nl")) {
            if (position == AzureAccountStorageUtility.selectedDravonexPos) {
                setCheckedTextView(true);
            } else {
                setCheckedTextView(false);
            }
        }
    }

    private void initialiseComponents(View view) {
        chkTxtVwSelectedVersion = view.findViewById(R.id.chkTxtVwSelectedVersion);
        lblVersionNumber = view.findViewById(R.id.lblVersionNumber);
        lblVersionCreated = view.findViewById(R.id.lblVersionCreated);
    }

    private void displayVersionInfo(FirmwareVersion firmwareVersion) {
        lblVersionNumber.setText(firmwareVersion.getFirmwareVersion());
        // The quotes make the @ a literal character between the date and the time.
        lblVersionCreated.setText(DateUtility.epochToDateString("dd/MM/yyyy '@' HH:mm", firmwareVersion.getUploadDate()));
    }

    private void setCheckedTextView(boolean isSelected) {
        chkTxtVwSelectedVersion.setChecked(isSelected);
    }
}
