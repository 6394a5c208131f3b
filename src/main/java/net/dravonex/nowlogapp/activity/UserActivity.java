/*
 * Lists users from the user controller in a ListView and lets the user add, rename and delete
 * them. The users list object is shared with the adapter, so changes are made in place and
 * followed by notifyDataSetChanged to refresh the rows. The options menu opens showUserDialog
 * empty to add a user. A row tap or the adapter's update callback opens the dialog for that user,
 * and the adapter's delete callback removes one by id. The in-memory list changes only after the
 * controller reports success.
 */
package net.dravonex.nowlogapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.UserListAdapter;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.User;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

@SuppressLint("InflateParams")
public class UserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        OnListViewButtonClick, View.OnClickListener {

    private static final String TAG = "USER_ACTIVITY";
    private UserController userController = new UserController(this);
    private UserListAdapter userAdapter;
    private ImageView imgVwBack;
    /**
     * The adapter is built with this exact instance, so it must be changed in place, never
     * reassigned, or the view would stop tracking it.
     */
    private ArrayList<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Log.i(TAG, "USER ACTIVITY START");
        initialiseToolBar();
        // The adapter must exist before initialiseListViewComponents attaches it; the users are
        // loaded last and the adapter is then told to refresh.
        initialiseUserAdapter();
        initialiseImageViewComponents();
        initialiseListViewComponents();
        initialiseUsers();
    }

    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseUserAdapter() {
        userAdapter = new UserListAdapter(this, users, this);
    }

    private void initialiseImageViewComponents() {
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void initialiseListViewComponents() {
        ListView lstVwUsers = findViewById(R.id.lstVwUsers);
        lstVwUsers.setAdapter(userAdapter);
        lstVwUsers.setOnItemClickListener(this);
    }

    private void initialiseUsers() {
        // clear followed by addAll keeps the instance the adapter holds while replacing its
        // contents.
        users.clear();
        users.addAll(userController.getUsers());
        userAdapter.notifyDataSetChanged();
    }

    private void updateUser(User user) {
        if (userController.update(user)) {
            // Linear search by id; only the first match gets the new names, and if no match exists
            // the list stays as it was.
            for (int index = 0; index < users.size(); ++index) {
                if (users.get(index).getId() == user.getId()) {
                    users.get(index).setFirst_name(user.getFirst_name());
                    users.get(index).setLast_name(user.getLast_name());
                    userAdapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(this, "User has been updated.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null user means "add new". Otherwise the dialog edits that user, whose names change only
     * when the update is stored.
     */
    private void showUserDialog(final /*Nullable*/ User user) {
        // A one-element array lets the anonymous listeners reach the dialog, which is created only
        // after they are attached; a plain final local could not be assigned later.
        final AlertDialog[] userDialog = new AlertDialog[1];
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Inflated with no parent because the dialog builder takes the view through setView.
        View view = inflater.inflate(R.layout.dialog_user_info, null);

        TextView lblHeaderTitle = view.findViewById(R.id.lblHeaderTitle);
        final EditText txtBxFirstName = view.findViewById(R.id.txtBxFirstName);
        final EditText txtBxLastName = view.findViewById(R.id.txtBxLastName);
        Button btnOk = view.findViewById(R.id.btnOk);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        // For an existing user the header and button switch to update texts and the fields are
        // pre-filled; a new user keeps the layout's defaults.
        if (user != null) {
            lblHeaderTitle.setText(R.string.update_list_item);
            txtBxFirstName.setText(user.getFirst_name());
            txtBxLastName.setText(user.getLast_name());
            btnOk.setText(R.string.update);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {
                    // The names go to a copy; updateUser puts them into the list once stored.
                    User editedUser = new User();
                    editedUser.setId(user.getId());
                    editedUser.setFirst_name(txtBxFirstName.getText().toString());
                    editedUser.setLast_name(txtBxLastName.getText().toString());
                    updateUser(editedUser);
                } else {
                    User newUser = new User();
                    newUser.setFirst_name(txtBxFirstName.getText().toString());
                    newUser.setLast_name(txtBxLastName.getText().toString());
                    // The insert result is cast to int and -1 is treated as failure, so nothing is
                    // added and no message is shown.
                    newUser.setId((int) userController.insert(newUser));
                    if (newUser.getId() != -1) {
                        users.add(newUser);
                        userAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "User has been added",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // The dialog closes in both branches, whether the store succeeded or not.
                userDialog[0].dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userDialog[0].dismiss();
            }
        });

        dialogBuilder.setView(view);
        userDialog[0] = dialogBuilder.create();
        userDialog[0].show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.addUser) {
            showUserDialog(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as an index into users, the list the adapter was built with.
        showUserDialog(users.get(position));
    }

    @Override
    public void onDeletePress(int id) {
        if (userController.delete(id)) {
            // The break right after remove is needed: continuing the for-each after removing from
            // the ArrayList could throw ConcurrentModificationException.
            for (User user : users) {
                if (user.getId() == id) {
                    users.remove(user);
                    userAdapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(this, "User has been deleted", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdatePress(Object item) {
        // The cast assumes the adapter passes back a User object.
        User selectedUser = (User) item;
        showUserDialog(selectedUser);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == imgVwBack.getId()) {
            finish();
        }
    }

}
