/*
 * Shows each checklist as its name and item count, with delete and edit icons that report back
 * through the OnListViewButtonClick callback. getView reuses or inflates a row, looks up its four
 * views into fields, writes the checklist at that position, then sets fresh click listeners for
 * it. Listeners are set on every call, since a recycled row would otherwise still act on the
 * checklist it showed before.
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
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

public class CheckListAdapter extends ArrayAdapter<CheckList> {
    private Context context;
    private ArrayList<CheckList> checkLists;
    private OnListViewButtonClick listViewButtonClick;
    private TextView lblChecklistName;
    private TextView lblChecklistItems;
    private ImageView imgVwDelete;
    private ImageView imgVwEdit;

    /**
     * The callback receives every delete and edit press from every row; the list is shared with
     * the base adapter and read by position.
     */
    public CheckListAdapter(@NonNull Context context, @NonNull ArrayList<CheckList> checkLists, OnListViewButtonClick listViewButtonClick) {
        super(context, 0, checkLists);
        this.context = context;
        this.checkLists = checkLists;
        this.listViewButtonClick = listViewButtonClick;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_checklist, parent, false);
        }

        initialiseComponents(convertView);
        displayView(checkLists.get(position));
        initialiseButtonListener(checkLists.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblChecklistName = view.findViewById(R.id.lblChecklistName);
        lblChecklistItems = view.findViewById(R.id.lblChecklistItems);
        imgVwDelete = view.findViewById(R.id.imgVwDelete);
        imgVwEdit = view.findViewById(R.id.imgVwEdit);
    }

    private void displayView(CheckList checkList) {
        // The count's string form gets the fixed suffix, so one label covers both singular and
        // plural.
        String numberOfItems = checkList.getNumber_of_item() + " Item(s)";

        lblChecklistName.setText(checkList.getName());
        lblChecklistItems.setText(numberOfItems);
    }

    /**
     * Delete passes only the checklist id while edit passes the whole object; the parameter is
     * final so each anonymous listener keeps this row's own checklist rather than reading the
     * shared fields later.
     */
    private void initialiseButtonListener(final CheckList checkList) {
        imgVwDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onDeletePress(checkList.getId());
            }
        });

        imgVwEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onUpdatePress(checkList);
            }
        });
    }
}
