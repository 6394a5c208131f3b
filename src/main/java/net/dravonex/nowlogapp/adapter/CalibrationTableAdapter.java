/*
 * Shows each calibration pair as two formatted numbers, the reference instrument value and the
 * data hand value. getView reuses or inflates the row layout given to the constructor, binds its
 * two labels into fields, then writes the entry at that position. The labels are looked up again
 * on each call because a recycled row may have shown another entry.
 */
package net.dravonex.nowlogapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.utility.CustomMathUtility;

public class CalibrationTableAdapter extends ArrayAdapter<CalibrationTable> {
    private Context context;
    private TextView lblDataHandData;
    private TextView lblReferenceInstrumentData;
    private ArrayList<CalibrationTable> calibrationData;
    private int resource;

    /**
     * resource is the row layout id; it is passed to the base adapter and also kept for inflating
     * rows here.
     */
    public CalibrationTableAdapter(Context context, int resource, ArrayList<CalibrationTable> calibrationData) {
        super(context, resource, calibrationData);
        this.context = context;
        this.resource = resource;
        this.calibrationData = calibrationData;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(resource, null);
        }

        initialiseComponents(convertView);
        displayCalibrationInformation(calibrationData.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblReferenceInstrumentData = view.findViewById(R.id.lblReferenceInstrumentData);
        lblDataHandData = view.findViewById(R.id.lblDataHandData);
    }

    private void displayCalibrationInformation(CalibrationTable calibrationTable) {
        // Both columns go through the one shared decimalFormat, so they show the same number
        // pattern.
        lblReferenceInstrumentData.setText(CustomMathUtility.decimalFormat.format(calibrationTable.getReferenceInstrumentValue()));
        lblDataHandData.setText(CustomMathUtility.decimalFormat.format(calibrationTable.getDataHandValue()));
    }
}
