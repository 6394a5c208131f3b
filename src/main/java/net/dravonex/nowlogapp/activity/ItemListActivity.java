/*
 * Shows and edits the list items of one checklist, whose id arrives in the launching intent under
 * "selected_checklist". onCreate looks up that checklist and loads its items through
 * ListItemController into an ArrayList. The adapter is built on that list, so inserts, updates and
 * deletes modify it in place and then notify the adapter. A custom dialog with name,
 * high-threshold and low-threshold fields serves both insert (null item) and edit, and the intent
 * flag "is_new_item_selected" opens it for insert straight away. Inserts and deletes change the
 * list only after the controller reports success.
 */
package net.dravonex.nowlogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import net.dravonex.nowlogapp.adapter.ListItemAdapter;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

public class ItemListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, OnListViewButtonClick, View.OnClickListener {

    private static final String TAG = "ITEM_LIST_ACTIVITY";
    private TextView lblChecklistName;
    private ImageView imgVwBack;

    private CheckListController checkListController = new CheckListController(this);
    private ListItemController listItemController = new ListItemController(this);
    /**
     * Holds the items of the selected checklist; the adapter is bound to this exact instance, so
     * it must be filled before initialiseListItemAdapter runs.
     */
    private ArrayList<ListItem> listItems = new ArrayList<>();

    private ListItemAdapter listItemAdapter;

    /**
     * Assigned from the intent extras in onCreate; its id filters the loaded items and becomes the
     * parent id of every newly inserted item.
     */
    private CheckList selectedCheckList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"ITEM LIST ACTIVITY START");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        initialiseToolBar();
        initialiseTextViewComponents();
        initialiseImageViewComponents();
        // Order matters: the checklist must be resolved before its items are loaded, and the items
        // before the adapter wraps them.
        initialiseSelectedChecklist();
        initialiseListItems();
        initialiseListItemAdapter();
        initialiseListView();
    }

    private void initialiseToolBar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseTextViewComponents(){
        this.lblChecklistName = findViewById(R.id.lblChecklistName);
    }

    private void initialiseImageViewComponents(){
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void initialiseSelectedChecklist(){
        final Bundle bundle = getIntent().getExtras();

        try {

            // Falls back to -1 when the extra is absent, which is then passed to the lookup as an
            // id.
            final int selectedChecklistId = bundle.getInt("selected_checklist", -1);

            // The insert dialog may open before the checklist is looked up. This works because its
            // OK handler reads selectedCheckList only when clicked, by which time onCreate has
            // assigned it.
            if (bundle.getBoolean("is_new_item_selected")){
                showItemListDialog(null);
            }

            this.selectedCheckList = this.checkListController.getCheckList(selectedChecklistId);

            // If the extras bundle or the looked-up checklist is null, the resulting
            // NullPointerException is swallowed by the catch below and the header text is not set.
            final String headerTitle = "Checklist - " + selectedCheckList.getName();
            this.lblChecklistName.setText(headerTitle);

        }catch (NullPointerException ignored){}

    }

    private void initialiseListItems(){
        // Only items belonging to the selected checklist's id are loaded.
        listItems = this.listItemController.getListItems(selectedCheckList.getId());
    }

    private void initialiseListItemAdapter(){
        listItemAdapter = new ListItemAdapter(this,listItems,this);
    }

    private void initialiseListView(){
        final ListView lstVwListItems = findViewById(R.id.lstVwListItems);
        lstVwListItems.setOnItemClickListener(this);
        lstVwListItems.setAdapter(listItemAdapter);
        // Forces a first redraw after the adapter is attached.
        listItemAdapter.notifyDataSetChanged();
    }

    private void showItemListDialog(final ListItem listItem){
        // A one-element array lets the button listeners, which must capture effectively final
        // variables, reach the dialog that is only created after they are attached.
        final AlertDialog[] standbyDialog = new AlertDialog[1];
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        //noinspection NullableProblems
        View view = inflater.inflate(R.layout.dialog_list_item, null);

        TextView lblHeaderTitle = view.findViewById(R.id.lblHeaderTitle);
        final EditText txtBxItemName = view.findViewById(R.id.txtBxItemName);
        final EditText txtBxThresholdHigh = view.findViewById(R.id.txtBxThresholdHigh);
        final EditText txtBxThresholdLow = view.findViewById(R.id.txtBxThresholdLow);
        Button btnOk = view.findViewById(R.id.btnOk);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        if (listItem != null){
            // Thresholds are shown with a trailing space appended. Double.parseDouble trims
            // surrounding whitespace, so an unedited "5.0 " parses back to 5.0 on OK.
            String thresholdHigh = listItem.getThreshold_high() + " ";
            String thresholdLow = listItem.getThreshold_low() + " ";

            lblHeaderTitle.setText(R.string.update_list_item);
            txtBxItemName.setText(listItem.getName());
            txtBxThresholdHigh.setText(thresholdHigh);
            txtBxThresholdLow.setText(thresholdLow);
            btnOk.setText(R.string.update);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or non-numeric threshold changes nothing and the dialog stays open.
                final double thresholdHigh, thresholdLow;
                try {
                    thresholdHigh = Double.parseDouble(txtBxThresholdHigh.getText().toString());
                    thresholdLow = Double.parseDouble(txtBxThresholdLow.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Enter a number for each threshold", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name field is not validated; an empty name is saved as entered.
                if (listItem != null){
                    listItem.setName(txtBxItemName.getText().toString());
                    listItem.setThreshold_high(thresholdHigh);
                    listItem.setThreshold_low(thresholdLow);

                    // The fields were written into listItem before the update, so when it came
                    // from the list the row already holds the new values.
                    updateListItem(listItem);

                }else{
                    ListItem savedItem = new ListItem();
                    savedItem.setName(txtBxItemName.getText().toString());
                    savedItem.setThreshold_high(thresholdHigh);
                    savedItem.setThreshold_low(thresholdLow);
                    // A new item is tied to the checklist this screen was opened for.
                    savedItem.setChecklist_id(selectedCheckList.getId());
                    // The long row id from the insert is narrowed to int; -1 means the insert
                    // failed, so nothing is added and no toast is shown.
                    savedItem.setId((int)listItemController.insert(savedItem));

                    if (savedItem.getId() != -1){
                        listItems.add(savedItem);
                        listItemAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(),"Item has been added",Toast.LENGTH_SHORT)
                                .show();
                    }

                }

                // Reached for both edit and insert, including a failed insert, so the dialog
                // always closes once both thresholds parse.
                standbyDialog[0].dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                standbyDialog[0].dismiss();
            }
        });

        dialogBuilder.setView(view);
        // create() fills the array slot before show(), so the slot is set before the user can
        // press either button.
        standbyDialog[0] = dialogBuilder.create();
        standbyDialog[0].show();

    }

    /**
     * After a successful database update, copies the name and both thresholds into the list entry
     * with the same id and refreshes the adapter. The success toast appears even if no id matched.
     */
    private void updateListItem(final ListItem listItem){
        if (listItemController.update(listItem)){

            for (int index = 0; index < this.listItems.size(); index++){
                if (this.listItems.get(index).getId() == listItem.getId()){

                    this.listItems.get(index).setName(listItem.getName());
                    this.listItems.get(index).setThreshold_high(listItem.getThreshold_high());
                    this.listItems.get(index).setThreshold_low(listItem.getThreshold_low());

                    listItemAdapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(this,R.string.item_updated,Toast.LENGTH_SHORT).show();

        }else {
            Toast.makeText(this,R.string.something_went_wrong,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row position i indexes listItems directly, the list the adapter was built on.
        showItemListDialog(listItems.get(i));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.addNew){
            // list item is null because this is inserting a new object
            showItemListDialog(null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeletePress(int id) {

        if (listItemController.delete(id)){
            for (ListItem c : listItems){
                if (c.getId() == id){
                    // Breaking right after remove keeps the for-each from reaching the next
                    // iteration, which would throw ConcurrentModificationException on the modified
                    // list.
                    listItems.remove(c);
                    listItemAdapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(this,R.string.item_deleted,Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this,R.string.something_went_wrong,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdatePress(Object object) {
        // The adapter passes an untyped object; it is cast to ListItem before opening the edit
        // dialog.
        ListItem listItem = (ListItem)object;
        showItemListDialog(listItem);
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow registers this activity as its click listener, so a match closes the
        // screen.
        if (view.getId() == imgVwBack.getId()){
            finish();
        }
    }
}
