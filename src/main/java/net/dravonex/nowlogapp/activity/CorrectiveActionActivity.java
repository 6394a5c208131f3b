/*
 * Lists the stored corrective actions and lets the user add, edit and delete them. onCreate loads
 * the list once from CorrectiveActionController and builds the adapter on that same ArrayList.
 * Every later change therefore edits the list in place and then calls notifyDataSetChanged. The
 * add menu item opens the text dialog with null to insert, while tapping a row or the adapter's
 * update callback opens it with an existing action to edit. The adapter's delete callback removes
 * an action by id, and inserts and deletes touch the in-memory list only after the controller
 * reports success.
 */
package net.dravonex.nowlogapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.CorrectiveActionAdapter;
import net.dravonex.nowlogapp.database.controller.CorrectiveActionController;
import net.dravonex.nowlogapp.domain.CorrectiveAction;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;

/**
 * The dialog layout is inflated with a null parent because the AlertDialog builder attaches it,
 * and this annotation keeps lint from flagging that inflate call.
 */
@SuppressLint("InflateParams")
public class CorrectiveActionActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, OnListViewButtonClick, View.OnClickListener {

    private static final String TAG = "CORRECTIVE_ACTIVITY";
    private ImageView imgVwBack;
    private CorrectiveActionAdapter adapter;

    /**
     * Starts empty and is replaced by the controller's list in onCreate; the adapter keeps
     * whatever reference it was given, so this must be assigned before the adapter is built.
     */
    private ArrayList<CorrectiveAction> actions = new ArrayList<>();
    private CorrectiveActionController correctiveActionController = new CorrectiveActionController(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"CORRECTIVE ACTION STARTED");
        setContentView(R.layout.activity_corrective_action);
        initialiseToolbar();
        initialiseImageViewComponents();
        // Order matters: the list must be loaded before the adapter is created, or the adapter
        // would be bound to the empty placeholder list and never show the stored actions.
        initialiseActionList();
        initialiseListViewAdapter();
        initialiseListViewComponents();
    }

    private void initialiseToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseImageViewComponents(){
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void initialiseActionList(){
        this.actions = this.correctiveActionController.getCorrectiveActions();
    }

    private void initialiseListViewAdapter(){
        this.adapter = new CorrectiveActionAdapter(this,actions,this);
    }

    private void initialiseListViewComponents(){
        final ListView lstVwCorrectiveAction = findViewById(R.id.lstVwCorrectiveAction);
        lstVwCorrectiveAction.setAdapter(adapter);
        lstVwCorrectiveAction.setOnItemClickListener(this);
    }

    /**
     * A null action means insert a new row; a non-null action means edit that object, which
     * switches the title and pre-fills its current text.
     */
    private void showCorrectiveActionDialog(final CorrectiveAction action){

        View view = LayoutInflater.from(this).inflate(R.layout.input_string_value,null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.insert_corrective_action);
        alertDialogBuilder.setView(view);

        final EditText txtBxStringValue = view.findViewById(R.id.txtBxStringValue);
        // Multi-line input of up to three visible lines, with no IME enter action, so the Enter
        // key adds line breaks instead of submitting.
        txtBxStringValue.setSingleLine(false);
        txtBxStringValue.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        txtBxStringValue.setMaxLines(3);
        txtBxStringValue.setHint(R.string.enter_corrective_action);

        if(action != null){
            alertDialogBuilder.setTitle(R.string.update_corrective_action);
            txtBxStringValue.setText(action.getCorrective_action());
        }

        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (action != null){
                            // The object is changed before the database update. When it came from
                            // onItemClick it is the list element itself, so the row already shows
                            // the new text.
                            action.setCorrective_action(txtBxStringValue.getText().toString());
                            updateCorrectiveAction(action);

                        }else {
                            // Empty text is not rejected here; whatever the field holds is
                            // inserted as the action's text.
                            final CorrectiveAction savedAction = new CorrectiveAction();
                            savedAction.setCorrective_action(
                                    txtBxStringValue.getText().toString()
                            );
                            // The controller returns a long row id that is narrowed to int; -1 is
                            // treated as a failed insert. For example, a returned 7 becomes id 7
                            // and the action is appended and shown.
                            savedAction.setId((int)correctiveActionController.insert(savedAction));

                            if (savedAction.getId() != -1){
                                actions.add(savedAction);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getApplicationContext(),
                                        R.string.corrective_added,Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; nothing is written to the database or the
                        // list.
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();

    }

    /**
     * After a successful database update, finds the list entry with the same id, copies the text
     * into it and refreshes the adapter. The success toast shows even if no entry matched.
     */
    private void updateCorrectiveAction(final CorrectiveAction correctiveAction){
        if (correctiveActionController.update(correctiveAction)){
            for (int index = 0; index < actions.size(); index++){
                if (actions.get(index).getId() == correctiveAction.getId()){

                    actions.get(index).setCorrective_action(
                            correctiveAction.getCorrective_action());

                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            Toast.makeText(CorrectiveActionActivity.this,
                    R.string.corrective_updated,Toast.LENGTH_SHORT).show();

        }else {
            Toast.makeText(CorrectiveActionActivity.this,
                    R.string.something_went_wrong,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After opening the insert dialog the call still falls through to the superclass, whose
        // return value is passed back.
        if (item.getItemId() == R.id.addNew){
            showCorrectiveActionDialog(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row position i is used directly as an index into actions, the list handed to the
        // adapter, so the tapped row's object is edited in place.
        showCorrectiveActionDialog(actions.get(i));
    }

    @Override
    public void onDeletePress(int id) {
        // The row is removed from the list only after the database delete succeeds; otherwise a
        // failure toast is shown and the list is untouched.
        if (correctiveActionController.delete(id)){
            for (CorrectiveAction action : actions){
                if (action.getId() == id){
                    actions.remove(action);
                    adapter.notifyDataSetChanged();
                    // Breaking right after remove is required: continuing the for-each over a list
                    // just modified would throw ConcurrentModificationException.
                    break;
                }
            }
            Toast.makeText(CorrectiveActionActivity.this,
                    R.string.corrective_defeated,Toast.LENGTH_SHORT).show();

        }else {
            Toast.makeText(CorrectiveActionActivity.this,
                    R.string.something_went_wrong,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUpdatePress(Object item) {
        // The adapter passes an untyped item; it is cast back to CorrectiveAction and opened for
        // editing.
        showCorrectiveActionDialog((CorrectiveAction)item);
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
