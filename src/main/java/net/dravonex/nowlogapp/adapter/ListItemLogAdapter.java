/*
 * Shows logged readings against list items: the item's name and thresholds, the recorded
 * temperature coloured by status, a radio button for choosing the item and an edit icon. getView
 * reuses or inflates a row, stores its views in fields, fills the text, binds listeners and
 * finally sets the radio state from the log. The radio's checked state is taken from the log's
 * selected flag on every bind, so a selection lasts across scrolling only if that flag is updated.
 */
package net.dravonex.nowlogapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.interfaces.OnItemSelectedRadioButton;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;
import net.dravonex.nowlogapp.utility.SessionUtility;

public class ListItemLogAdapter extends ArrayAdapter<ListItemLog> {
    private static final String TAG = "LIST_ITEM_LOG_ADAPTER";
    private Context context;
    private ArrayList<ListItemLog> logs;
    private OnItemSelectedRadioButton onItemSelectedRadioButton;
    private OnListViewButtonClick onListViewButtonClick;
    private TextView lblListItemName;
    private TextView lblListItemHigh;
    private TextView lblListItemLow;
    private TextView lblReadingLog;
    private RadioButton rdBtnSelectedItem;
    private ImageView imgVwEdit;

    public ListItemLogAdapter(@NonNull Context context,
                              @NonNull ArrayList<ListItemLog> logs,
                              OnItemSelectedRadioButton onItemSelectedRadioButton,
                              OnListViewButtonClick onListViewButtonClick) {
        super(context, 0, logs);
        Log.i(TAG, "LIST ITEM LOG ADAPTER");

        this.context = context;
        this.logs = logs;
        this.onItemSelectedRadioButton = onItemSelectedRadioButton;
        this.onListViewButtonClick = onListViewButtonClick;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_list_item_log, parent, false);
        }

        initialiseComponents(convertView);
        displayView(logs.get(position));
        initialiseButtonListener(logs.get(position));
        // Checked state is set on every bind, also for unselected logs, so a recycled row never
        // shows a previous log's selection.
        setSelectedItemRadioBtn(logs.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblListItemName = view.findViewById(R.id.lblListItemName);
        lblListItemHigh = view.findViewById(R.id.lblListItemHigh);
        lblListItemLow = view.findViewById(R.id.lblListItemLow);
        lblReadingLog = view.findViewById(R.id.lblReadingLog);
        rdBtnSelectedItem = view.findViewById(R.id.rdBtnSelectedItem);
        imgVwEdit = view.findViewById(R.id.imgVwEdit);
    }

    private void setSelectedItemRadioBtn(ListItemLog log) {
        rdBtnSelectedItem.setChecked(log.isSelected());
    }

    private void displayView(ListItemLog log) {
        // Name and thresholds come from the log's linked list item, so each log must carry a
        // non-null item.
        String listItemName = log.getListItem().getName();
        String highRange = "High: " + log.getListItem().getThreshold_high() + " °C";
        String lowRange = "Low: " + log.getListItem().getThreshold_low() + " °C";

        lblListItemName.setText(listItemName);
        lblListItemHigh.setText(highRange);
        lblListItemLow.setText(lowRange);

        // -999.0 marks a log without a recorded reading
        if (log.getReading() != -999.0) {
            String recordedTemp = log.getReading() + " °C";
            lblReadingLog.setText(recordedTemp);
        } else {
            lblReadingLog.setText("");
        }

        // The text colour is set on every bind, whether or not a reading is shown, so a recycled
        // row never keeps the colour of the log it showed before.
        lblReadingLog.setTextColor(SessionUtility.getStatusColor(context, log));
    }

    private void initialiseButtonListener(final ListItemLog log) {
        rdBtnSelectedItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id sent is the list item's, not the log's, so the receiver picks by item.
                onItemSelectedRadioButton.itemSelected(log.getListItem().getId());
            }
        });

        imgVwEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit hands over the whole log through the same update callback the other list
                // adapters use.
                onListViewButtonClick.onUpdatePress(log);
            }
        });
    }
}
