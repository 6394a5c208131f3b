/*
 * Binds each User to a row inflated from listview_user, showing the first and last name next to
 * delete and edit icons. getView reuses a recycled row when available and looks up the labels and
 * icons into shared fields. It then attaches click listeners for the user at that position and
 * fills the name labels. Icon presses go to the OnListViewButtonClick supplied by the caller,
 * which decides what deleting or editing does.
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
import net.dravonex.nowlogapp.domain.User;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

public class UserListAdapter extends ArrayAdapter<User> {
    private Context context;
    /**
     * Receives icon presses from every row; the adapter only forwards them and changes no data
     * itself.
     */
    private OnListViewButtonClick listViewButtonClick;

    private TextView lblFirstName;
    private TextView lblLastName;
    private ImageView imgVwDelete;
    private ImageView imgVwEdit;

    private ArrayList<User> users;

    public UserListAdapter(@NonNull Context context, @NonNull ArrayList<User> users, OnListViewButtonClick listViewButtonClick) {
        super(context, 0, users);
        this.context = context;
        this.users = users;
        this.listViewButtonClick = listViewButtonClick;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_user, parent, false);
        }

        initialiseComponents(convertView);
        // Listeners are replaced on each bind, so a recycled row's icons act on the user now shown
        // and not on the one it held before. This must come after initialiseComponents, which
        // points the icon fields at this row.
        initialiseButtonListener(users.get(position));
        displayView(users.get(position));
        return convertView;
    }

    private void initialiseComponents(View view){
        lblFirstName = view.findViewById(R.id.lblFirstName);
        lblLastName = view.findViewById(R.id.lblLastName);
        imgVwDelete = view.findViewById(R.id.imgVwDelete);
        imgVwEdit = view.findViewById(R.id.imgVwEdit);
    }

    private void displayView(User user){
        lblFirstName.setText(user.getFirst_name());
        lblLastName.setText(user.getLast_name());
    }

    private void initialiseButtonListener(final User user){
        //DELETE BUTTON
        imgVwDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Delete forwards only the user's id, while edit below forwards the whole User
                // object.
                listViewButtonClick.onDeletePress(user.getId());
            }
        });

        imgVwEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                listViewButtonClick.onUpdatePress(user);
            }
        });
    }
}
