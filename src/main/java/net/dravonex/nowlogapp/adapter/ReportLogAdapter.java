/*
 * Binds each ListItemLog in the given list to a row inflated from listview_report_logs, showing
 * the item name, the creation time, the logging user's full name and a PASSED or FAILED status.
 * getView reuses a recycled row when one is offered and looks up its four labels into shared
 * fields through initialiseComponents. displayView then fills those labels from the log at that
 * position, so the two helpers must run in that order for every row.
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
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.utility.DateUtility;
import net.dravonex.nowlogapp.utility.SessionUtility;

public class ReportLogAdapter extends ArrayAdapter<ListItemLog> {
    private String TAG = "REPORT_LOG_ADAPTER";
    private Context context;

    /**
     * These label fields hold only the row currently being bound; every getView call overwrites
     * them, so they are never tied to one particular row.
     */
    private TextView lblListItemName;
    private TextView lblLogAt;
    private TextView lblLogBy;
    private TextView lblLogStatus;

    private ArrayList<ListItemLog> logs;

    public ReportLogAdapter(@NonNull Context context, @NonNull ArrayList<ListItemLog> logs) {
        super(context, 0, logs);
        Log.i(TAG, "REPORT LOG ADAPTER");
        this.context = context;
        this.logs = logs;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh row is inflated only when the list has no recycled view to hand back; otherwise
        // the old row's labels are simply overwritten.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_report_logs, parent, false);
        }

        initialiseComponents(convertView);
        displayView(logs.get(position));
        return convertView;
    }

    private void initialiseComponents(View view){
        lblListItemName = view.findViewById(R.id.lblListItemName);
        lblLogAt = view.findViewById(R.id.lblLogAt);
        lblLogBy = view.findViewById(R.id.lblLogBy);
        lblLogStatus = view.findViewById(R.id.lblLogStatus);
    }

    private void displayView(ListItemLog log){
        Log.i(TAG, "LOG: " + log.toString());
        Log.i(TAG, "LIST ITEM: " + log.getListItem().toString());
        String itemName = log.getListItem().getName();
        // created_at is passed as an epoch value and rendered as day, month, year and 24-hour
        // time.
        String logAt = DateUtility.epochToDateString("dd/MM/yyyy HH:mm", log.getCreated_at());
        String logBy = log.getUser().getFirst_name() + " " + log.getUser().getLast_name();
        // Status starts as FAILED and becomes PASSED only when SessionUtility.isPassed accepts the
        // log; the text colour is worked out separately from the same log.
        String passValue = "FAILED";
        if(SessionUtility.isPassed(log)){
            passValue = "PASSED";
        }

        lblListItemName.setText(itemName);
        lblLogAt.setText(logAt);
        lblLogBy.setText(logBy);
        lblLogStatus.setText(passValue);
        lblLogStatus.setTextColor(SessionUtility.getStatusColor(context, log));
    }
}
