/*
 * Lists items with a name and their high and low temperature thresholds, plus delete and edit
 * icons handled by an OnListViewButtonClick callback. getView reuses or inflates a row, stores its
 * five views in fields, fills the labels from the item at that position and then binds click
 * listeners to that same item. The stored views are replaced on each call, so the display and
 * listener steps must follow the lookup within one getView.
 */
package net.dravonex.nowlogapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
    private Context context;
    private ArrayList<ListItem> listItems;
    private OnListViewButtonClick listViewButtonClick;
    private TextView lblListItemName;
    private TextView lblListItemHigh;
    private TextView lblListItemLow;
    private ImageView imgVwDelete;
    private ImageView imgVwEdit;

    public ListItemAdapter(@NonNull Context context, @NonNull ArrayList<ListItem> listItems, OnListViewButtonClick listViewButtonClick) {
        super(context, 0, listItems);
        this.context = context;
        this.listItems = listItems;
        this.listViewButtonClick = listViewButtonClick;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_list_item, parent, false);
        }

        initialiseComponents(convertView);
        displayView(listItems.get(position));
        initialiseButtonListener(listItems.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblListItemName = view.findViewById(R.id.lblListItemName);
        lblListItemHigh = view.findViewById(R.id.lblListItemHigh);
        lblListItemLow = view.findViewById(R.id.lblListItemLow);
        imgVwDelete = view.findViewById(R.id.imgVwDelete);
        imgVwEdit = view.findViewById(R.id.imgVwEdit);
    }

    private void displayView(ListItem listItem) {
        // Each threshold's string form is placed between a fixed prefix and a °C unit, so the
        // labels carry no formatting beyond what the value itself prints.
        String highTemp = "High: " + listItem.getThreshold_high() + " °C";
        String lowTemp = "Low: " + listItem.getThreshold_low() + " °C";

        lblListItemName.setText(listItem.getName());
        lblListItemHigh.setText(highTemp);
        lblListItemLow.setText(lowTemp);
    }

    /**
     * The item is final so each listener keeps this row's own item; delete reports just its id and
     * edit the full item, and both are reset on every bind so recycled rows act on their current
     * item.
     */
    private void initialiseButtonListener(final ListItem listItem) {
        imgVwDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onDeletePress(listItem.getId());
            }
        });

        imgVwEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onUpdatePress(listItem);
            }
        });
    }
}
