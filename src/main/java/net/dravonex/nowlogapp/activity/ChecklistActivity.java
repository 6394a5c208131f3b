/*
 * Lists the checklists read from CheckListController and lets the user add, rename, delete or open
 * them. The checkLists field is the list handed to CheckListAdapter, so the list and the adapter
 * change together. Each add, rename or delete goes to the controller first, and the in-memory list
 * is touched only when the controller reports success. onResume reloads the whole list from the
 * controller, so anything changed while another screen was on top shows on return. Row taps and
 * the update dialog open ItemListActivity with the checklist id; the row buttons call back through
 * onDeletePress and onUpdatePress.
 */
package net.dravonex.nowlogapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.CheckListAdapter;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

/**
 * This activity displays of list of checklist created by
 * the user along with some information. Here user can create
 * new/edit/delete a checklist. User can also click any listitem
 * to further manage the existing items for the checklist.
 */
public class ChecklistActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        OnListViewButtonClick, View.OnClickListener {

    private static final String TAG = "CHECKLIST_ACTIVITY";

    private ImageView imgVwBack;

    /**
     * Built during field initialisation with the activity as its context, before onCreate has run.
     */
    private CheckListController checkListController = new CheckListController(this);

    /**
     * The same list object is given to the adapter, so it is cleared and refilled in place rather
     * than replaced; a new list would not be seen by the adapter.
     */
    private ArrayList<CheckList> checkLists = new ArrayList<>();
    private CheckListAdapter checkListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "CHECKLIST ACTIVITY START");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);

        initialiseToolBar();
        initialiseImageViewComponents();

        // The adapter must exist before initialiseChecklist runs, since that method calls
        // notifyDataSetChanged on it and would throw a NullPointerException otherwise.
        initialiseChecklistAdapter();
        initialiseChecklist();
        initialiseListView();
    }

    /**
     * Initial setup for the toolbar component
     */
    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Initial setup for the imageview components
     */
    private void initialiseImageViewComponents() {
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void initialiseChecklistAdapter() {
        checkListAdapter = new CheckListAdapter(this, checkLists, this);
    }

    private void initialiseChecklist() {
        // Clearing first makes each reload replace the rows; without it every onResume would
        // append a second copy of each checklist.
        checkLists.clear();
        checkLists.addAll(checkListController.getCheckLists());
        checkListAdapter.notifyDataSetChanged();
    }

    private void initialiseListView() {
        ListView lstVwCheckList = findViewById(R.id.lstVwCheckList);
        lstVwCheckList.setOnItemClickListener(this);
        lstVwCheckList.setAdapter(checkListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first load happens twice at startup; later it
        // picks up changes made in other screens.
        initialiseChecklist();
    }

    /**
     * Show a popup dialogbox to add a new checklist.
     */
    private void showAddInputDialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Checklist");
        View viewInflated = LayoutInflater.from(this).inflate(R.layout.input_string_value,
                (ViewGroup) findViewById(android.R.id.content), false);
        final EditText txtBxStringValue = viewInflated.findViewById(R.id.txtBxStringValue);
        txtBxStringValue.setHint("Enter name for new checklist...");
        builder.setView(viewInflated);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Current time in epoch milliseconds; a new checklist gets the same value
                        // for created and updated.
                        long currentTime = Calendar.getInstance().getTime().getTime();
                        CheckList checkList = new CheckList();
                        checkList.setCreated_at(currentTime);
                        checkList.setUpdated_at(currentTime);
                        // The name is taken as typed, and an empty string is not rejected here.
                        checkList.setName(txtBxStringValue.getText().toString());
                        addChecklist(checkList);
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Shows a popup that will allow a user to
     * update the name of the checklist or add a new items
     * to the selected checklist.
     */
    private void showUpdateInputDialogBox(final CheckList checkList) {
        // A one-element array lets the button listeners, which can only capture final variables,
        // reach the dialog that is created after they are set.
        final AlertDialog[] updateChecklistDialog = new AlertDialog[1];
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = inflater.inflate(R.layout.dialog_checklist_update, null);
        final EditText txtBxChecklistName = view.findViewById(R.id.txtBxChecklistName);
        Button btnUpdate = view.findViewById(R.id.btnUpdate);
        Button btnNewItem = view.findViewById(R.id.btnNewItem);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        txtBxChecklistName.setText(checkList.getName());

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTime().getTime();
                checkList.setUpdated_at(currentTime);
                checkList.setName(txtBxChecklistName.getText().toString());
                updateCheckList(checkList);
                updateChecklistDialog[0].dismiss();
            }
        });

        btnNewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ItemListActivity.class);
                // The flag is_new_item_selected is sent as true only from this button; a plain row
                // tap sends the id alone.
                intent.putExtra("selected_checklist", checkList.getId());
                intent.putExtra("is_new_item_selected", true);
                startActivity(intent);
                updateChecklistDialog[0].dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateChecklistDialog[0].dismiss();
            }
        });

        dialogBuilder.setView(view);
        updateChecklistDialog[0] = dialogBuilder.create();
        updateChecklistDialog[0].show();
    }

    private void addChecklist(CheckList checkList) {
        // insert returns a long row id, cast to int here, with -1 meaning failure. On success the
        // row is read back by that id so the list holds what the controller stored rather than the
        // local object.
        int latestId = (int)checkListController.insert(checkList);
        if (latestId != -1) {
            CheckList newCheckList = checkListController.getCheckList(latestId);
            checkLists.add(newCheckList);
            checkListAdapter.notifyDataSetChanged();
            Toast.makeText(this, "Checklist has been added", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateCheckList(CheckList checkList) {
        if (checkListController.update(checkList)) {
            // Only the name is copied into the list entry with a matching id, and the loop stops
            // at the first match.
            for (int index=0; index<checkLists.size(); index++) {
                if (checkLists.get(index).getId() == checkList.getId()) {
                    checkLists.get(index).setName(checkList.getName());
                    checkListAdapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(this, "Checklist has been updated", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.addNew) {
            showAddInputDialogBox();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the checklist with this id has zero or fewer items. An id not found in the list
     * returns false, so onDeletePress treats it as not empty and refuses the delete.
     */
    private boolean isChecklistEmpty(int id) {
        for (CheckList checkList : checkLists) {
            if (checkList.getId() == id) {
                return checkList.getNumber_of_item() <= 0;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, ItemListActivity.class);
        // Relies on row positions matching the order of checkLists, the list the adapter was built
        // with; for example position 2 opens the third checklist.
        intent.putExtra("selected_checklist", checkLists.get(position).getId());
        startActivity(intent);
    }

    @Override
    public void onDeletePress(int id) {
        // Deleting is allowed only for a checklist with no items; otherwise the user is told to
        // empty it first.
        if (isChecklistEmpty(id)) {
            if (checkListController.delete(id)) {
                for (CheckList c : checkLists) {
                    if (c.getId() == id) {
                        // Removing inside a for-each is safe here only because the break follows
                        // at once, so the iterator is never advanced after the list changed and no
                        // ConcurrentModificationException is thrown.
                        checkLists.remove(c);
                        checkListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                Toast.makeText(this, "Checklist has been deleted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Something went wrong, try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Empty checklist before deleting it..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdatePress(Object object) {
        // The adapter callback passes a plain Object; anything that is not a CheckList would throw
        // a ClassCastException here.
        CheckList checkList = (CheckList)object;
        showUpdateInputDialogBox(checkList);
    }

    @Override
    public void onClick(View view) {
        // The back image simply closes the screen; other clicks routed here are ignored.
        if (view.getId() == imgVwBack.getId()) {
            finish();
        }
    }

}
