/*
 * Shows one temporary reading log, whose id arrives as the intent extra "temp_log_id", next to its
 * item's thresholds and checklist name. onCreate loads the log, then the list item and checklist
 * it refers to. It builds the spinner list with a prompt entry at position 0 followed by the
 * stored corrective actions, then fills the labels. OK writes the chosen action and the note back
 * through TemporaryItemLogController and closes on success. Clear resets the reading to the -999.0
 * no-reading value, empties action and note, saves and closes. The camera menu item starts an
 * image capture whose result is only logged.
 */
package net.dravonex.nowlogapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.SpinnerCorrectiveActionAdapter;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.CorrectiveActionController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.database.controller.TemporaryItemLogController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.CorrectiveAction;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.utility.DateUtility;

public class ListItemLogActivity extends AppCompatActivity
    implements View.OnClickListener {

    private static final String TAG = "LIST_ITEM_LOG_ACTIVITY";
    private TextView lblItemName;
    private TextView lblReportedDate,lblReading;
    private TextView lblChecklistName;
    private TextView lblRangeHigh,lblRangeLow;
    private TextView lblDeviceName,lblDeviceAddress;

    private Button btnOk,btnCancel,btnClear;
    private Spinner spinnerCorrectiveAction;
    private EditText txtBxNote;

    private SpinnerCorrectiveActionAdapter adapter;
    private ImageView imgVwBack;

    private CheckListController checkListController = new CheckListController(this);
    private TemporaryItemLogController temporaryItemLogController = new TemporaryItemLogController(this);
    private CorrectiveActionController correctiveActionController = new CorrectiveActionController(this);
    private ListItemController listItemController = new ListItemController(this);

    private CheckList checkList;
    /**
     * Placeholders that getBundleData replaces with the stored log and item before anything reads
     * them.
     */
    private ListItemLog log = new ListItemLog();
    private ListItem item = new ListItem();
    private ArrayList<CorrectiveAction> actions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_item_log);
        initialiseToolBar();
        initialiseImageViewComponents();
        // Must run before the spinner list and labels are built, because displayLogValues reads
        // log, item and checkList.
        getBundleData();
        initialiseCorrectiveActions();
        initialiseSpinnerAdapter();
        initialiseTextViewComponents();
        initialiseButtonComponents();
        initialiseEditTextComponents();
        initialiseSpinnerComponents();
        displayLogValues();
    }

    private void initialiseToolBar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseImageViewComponents(){
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void getBundleData(){

        Bundle bundle = getIntent().getExtras();
        // getInt without a default returns 0 when the extra is missing.
        int selectedLogId = bundle.getInt("temp_log_id");

        this.log= this.temporaryItemLogController.getItemLog(selectedLogId);
        // The item is re-read from storage by the id inside the log, so the thresholds shown are
        // the item's current stored values.
        this.item = this.listItemController.getListItem(this.log.getListItem().getId());
        this.checkList = this.checkListController.getCheckList(this.log.getChecklist_id());
    }

    private void initialiseCorrectiveActions(){
        // Clearing first keeps a repeated call from duplicating entries.
        this.actions.clear();
        final String correctiveAction = (String) getText(R.string.select_corrective_action);
        // The prompt entry sits at index 0; onClick treats position 0 as no action chosen.
        this.actions.add(new CorrectiveAction(correctiveAction));
        this.actions.addAll(correctiveActionController.getCorrectiveActions());
    }

    private void initialiseSpinnerAdapter(){
        adapter = new SpinnerCorrectiveActionAdapter(this,actions);
    }

    private void initialiseTextViewComponents(){
        lblChecklistName = findViewById(R.id.lblChecklistName);
        lblItemName = findViewById(R.id.lblItemName);
        lblReportedDate = findViewById(R.id.lblReportedDate);
        lblReading = findViewById(R.id.lblReading);
        lblRangeHigh = findViewById(R.id.lblRangeHigh);
        lblRangeLow = findViewById(R.id.lblRangeLow);
        lblDeviceName = findViewById(R.id.lblDeviceName);
        lblDeviceAddress = findViewById(R.id.lblDeviceAddress);
    }

    private void initialiseButtonComponents(){
        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);
        btnClear = findViewById(R.id.btnClear);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnClear.setOnClickListener(this);
    }

    private void initialiseEditTextComponents(){
        txtBxNote = findViewById(R.id.txtBxNote);
    }

    private void initialiseSpinnerComponents(){
        spinnerCorrectiveAction = findViewById(R.id.spinnerCorrectiveAction);
        this.spinnerCorrectiveAction.setAdapter(adapter);
    }

    private void displayLogValues(){
        final String name =this.item.getName();
        // Formats the log's creation time as day/month/year with a 24-hour clock.
        final String reportDate = DateUtility.epochToDateString("dd/MM/yyyy HH:mm",
                log.getCreated_at());
        String reading = "N/A";

        // -999.0 marks a log without a reading
        if (log.getReading() != -999.0){
            // For example, a reading of 4.5 shows as "4.5°C".
            reading = log.getReading() + "°C";
        }

        // For example, a high threshold of 8.0 shows as "High: 8.0 °C".
        final String thresholdHigh = "High: " + this.item.getThreshold_high() + " °C";
        final String thresholdLow = "Low: " + this.item.getThreshold_low() + " °C";
        final String deviceName = this.log.getDevice_name();
        final String deviceAddress = this.log.getDevice_address();
        final String checkListName = "Checklist - " + this.checkList.getName();

        lblChecklistName.setText(checkListName);
        lblItemName.setText(name);
        lblReportedDate.setText(reportDate);
        lblReading.setText(reading);
        lblRangeHigh.setText(thresholdHigh);
        lblRangeLow.setText(thresholdLow);
        lblDeviceName.setText(deviceName);
        lblDeviceAddress.setText(deviceAddress);
        // With no reading (-999.0), "N/A" keeps the plain text colour.
        if (log.getReading() != -999.0) lblReading.setTextColor(getStatusColor());
        txtBxNote.setText(this.log.getNote());

        // Selects the first spinner entry whose text equals the log's stored action. If none
        // matches, such as an empty action, the spinner keeps its initial selection.
        for (int x = 0; x < this.actions.size(); x++){
            if (this.actions.get(x).getCorrective_action().equals(this.log.getCorrective_action())){
                this.spinnerCorrectiveAction.setSelection(x);
                break;
            }
        }
    }

    /**
     * Both bounds are inclusive. With high 8.0 and low 0.0, a reading of 8.0 or 0.0 gets the
     * danger colour and 7.9 gets the success colour.
     */
    private int getStatusColor(){

        final double high = this.item.getThreshold_high();
        final double low = this.item.getThreshold_low();
        final double currentTemp = this.log.getReading();

        // danger level high
        if (currentTemp >= high) {
            return getResources().getColor(R.color.nl_danger);
        }
        // danger level low
        if (currentTemp <= low) {
            return getResources().getColor(R.color.nl_danger);
        }
        return getResources().getColor(R.color.nl_success);
    }

    /**
     * Runs for any request code; a returned thumbnail bitmap is only logged and is not stored or
     * shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Log.i(TAG, "PICTURE RECEIVES NOW DO SOMETHING ABOUT IT..");

            // If data or its extras are null, the NullPointerException from the call or from
            // requireNonNull is caught below and logged.
            if (Objects.requireNonNull(data.getExtras()).get("data") != null) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                if (bitmap != null) {
                    Log.i(TAG, "MESSAGE RECEIVED");
                }

            }
        }catch (NullPointerException ex){
            Log.i("ERROR","ERROR");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_item_log_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.openCamera){
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Request code 111 is sent, but onActivityResult does not check it.
            startActivityForResult(openCameraIntent,111);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == btnOk.getId()){

            // The spinner's items are CorrectiveAction objects from the adapter's list, so the
            // selected item is cast back.
            final CorrectiveAction correctiveAction =
                    (CorrectiveAction) spinnerCorrectiveAction.getSelectedItem();
            final String actionString = correctiveAction.getCorrective_action();
            final String note = txtBxNote.getText().toString();

            // Position 0 is the prompt entry, so the log keeps its previous action; the note, by
            // contrast, is always overwritten, even with empty text.
            if (spinnerCorrectiveAction.getSelectedItemPosition() != 0){
                log.setCorrective_action(actionString);
            }

            log.setNote(note);

            // If the update fails, the screen stays open with no message.
            if (this.temporaryItemLogController.update(this.log)){
                finish();
            }

        }else if (view.getId() == btnCancel.getId()) {
            finish();
        }else if (view.getId() == btnClear.getId()) {

            // The same -999.0 value that displayLogValues treats as no reading.
            this.log.setReading(-999.0);
            this.log.setCorrective_action("");
            this.log.setNote("");

            // The update result is ignored and the screen closes either way.
            this.temporaryItemLogController.update(this.log);
            finish();
        }else if (view.getId() == imgVwBack.getId()){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED with no data to the caller before closing.
        setResult(RESULT_CANCELED,null);
        finish();
    }
}
