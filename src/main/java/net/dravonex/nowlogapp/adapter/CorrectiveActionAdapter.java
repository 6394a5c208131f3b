/*
 * Lists corrective actions as one line of text each, with delete and edit icons forwarded to an
 * OnListViewButtonClick callback. getView reuses or inflates a row, looks up its label and icons
 * into fields, shows the action at that position and then attaches listeners bound to that action.
 * The view fields are overwritten on every call, so they only refer to the row being built at that
 * moment.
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
import net.dravonex.nowlogapp.domain.CorrectiveAction;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

public class CorrectiveActionAdapter extends ArrayAdapter<CorrectiveAction> {
    private Context context;
    private ArrayList<CorrectiveAction> actions;
    private OnListViewButtonClick listViewButtonClick;
    private TextView lblCorrectiveAction;
    private ImageView imgVwDelete;
    private ImageView imgVwEdit;

    public CorrectiveActionAdapter(@NonNull Context context, @NonNull ArrayList<CorrectiveAction> actions, OnListViewButtonClick listViewButtonClick) {
        super(context, 0, actions);
        this.context = context;
        this.actions = actions;
        this.listViewButtonClick = listViewButtonClick;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false borrows its layout parameters and leaves attaching the
            // row to the list.
            convertView = inflater.inflate(R.layout.listview_corrective_action, parent, false);
        }

        initialiseComponents(convertView);
        displayView(actions.get(position));
        initialiseButtonListener(actions.get(position));

        return convertView;
    }

    private void initialiseComponents(View view) {
        lblCorrectiveAction = view.findViewById(R.id.lblCorrectiveAction);
        imgVwDelete = view.findViewById(R.id.imgVwDelete);
        imgVwEdit = view.findViewById(R.id.imgVwEdit);
    }

    private void displayView(CorrectiveAction action) {
            lblCorrectiveAction.setText(action.getCorrective_action());
    }

    /**
     * Both listeners are replaced on each bind so a recycled row never acts on the action it held
     * earlier; delete sends the id, edit the whole action.
     */
    private void initialiseButtonListener(final CorrectiveAction action) {
        imgVwDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onDeletePress(action.getId());
            }
        });

        imgVwEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listViewButtonClick.onUpdatePress(action);
            }
        });
    }
}
