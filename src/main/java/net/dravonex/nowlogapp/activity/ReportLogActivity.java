/*
 * Shows one stored log entry chosen by the "log_id" intent extra and lets the user change its
 * note, delete it, or leave. onCreate first finds every view, then loads the log, the log's user,
 * the log's item and that item's checklist, and finally fills the labels from those four objects.
 * The order matters: the user and item lookups read ids from the loaded log, and the checklist
 * lookup reads the item's checklist id. After loading, the state stays in the four fields. onClick
 * either saves the edited note back into the same log object or deletes it by id, then closes the
 * activity.
 */
package net.dravonex.nowlogapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.ItemLogController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;
import net.dravonex.nowlogapp.utility.DateUtility;

public class ReportLogActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "REPORT_LOG_ACTIVITY";
    private Button btnOk, btnCancel, btnDelete;
    private ImageView imgVwBack;
    private TextView lblChecklistName, lblItemName, lblReportedDate, lblReportedBy,
            lblReading, lblRangeHigh, lblRangeLow, lblDeviceName, lblDeviceAddress,
            lblCorrectiveAction;
    private EditText txtBxNote;

    /**
     * Each controller is built with this activity as the instance is created, so all of them exist
     * before onCreate runs.
     */
    private UserController userController = new UserController(this);
    private CheckListController checkListController = new CheckListController(this);
    private ListItemController listItemController = new ListItemController(this);
    private ItemLogController itemLogController = new ItemLogController(this);

    /**
     * Set in onCreate and never replaced; selectedLog is loaded first and the other three are
     * derived from it.
     */
    private ListItemLog selectedLog;
    private User user;
    private ListItem item;
    private CheckList list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_log_acitivty);
        Log.i(TAG, "REPORT LOG STARTED");
        initialiseToolBar();
        initialiseImageButtonComponents();
        initialiseTextViewComponents();
        initialiseEditTextComponents();
        initialiseButtonComponents();
        // Must come before initialiseUser and initialiseItem, which read ids from selectedLog; the
        // views above are already found, so displayLogValue can fill them last.
        initialiseSelectedLog();
        initialiseUser();
        initialiseItem();
        initialiseCheckList();
        displayLogValue();
    }

    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseImageButtonComponents() {
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private void initialiseSelectedLog() {
        Bundle bundle = getIntent().getExtras();
        // If the extra is absent, getInt yields 0, and 0 is then passed on as the log id.
        int logId = bundle.getInt("log_id");
        selectedLog = itemLogController.getItemLog(logId);
    }

    private void initialiseUser() {
        // Only the id of the user held by the log is used; the full user record is fetched again
        // through the user controller.
        user = userController.getUser(selectedLog.getUser().getId());
    }

    private void initialiseItem() {
        item = listItemController.getListItem(selectedLog.getListItem().getId());
    }

    private void initialiseCheckList() {
        // Depends on initialiseItem having run, since the checklist id comes from the loaded item.
        list = checkListController.getCheckList(item.getChecklist_id());
    }

    private void initialiseTextViewComponents() {
        lblChecklistName = findViewById(R.id.lblChecklistName);
        lblItemName = findViewById(R.id.lblItemName);
        lblReportedDate = findViewById(R.id.lblReportedDate);
        lblReportedBy = findViewById(R.id.lblReportedBy);
        lblReading = findViewById(R.id.lblReading);
        lblRangeHigh = findViewById(R.id.lblRangeHigh);
        lblRangeLow = findViewById(R.id.lblRangeLow);
        lblDeviceName = findViewById(R.id.lblDeviceName);
        lblDeviceAddress = findViewById(R.id.lblDeviceAddress);
        lblCorrectiveAction = findViewById(R.id.lblCorrectiveAction);
    }

    private void initialiseEditTextComponents() {
        txtBxNote = findViewById(R.id.txtBxNote);
    }

    private void initialiseButtonComponents() {
        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);
        btnDelete = findViewById(R.id.btnDelete);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    private void displayLogValue() {
        String checklistName = "Checklist - " + list.getName();
        String itemName = item.getName();
        // The pattern gives a two-digit day and month, a four-digit year and 24-hour hours and
        // minutes.
        String reportedDate = DateUtility.epochToDateString("dd/MM/yyyy HH:mm",
                selectedLog.getCreated_at());
        String reportedBy = user.getFirst_name() + " " + user.getLast_name();
        // The escape is the degree sign, so a reading of 4.5 is shown as "4.5 °C"; the thresholds
        // below use the same suffix.
        String reading = selectedLog.getReading() + " \u00B0C";
        String highThreshold = "High: " + item.getThreshold_high() + " \u00B0C";
        String lowThreshold = "Low: " + item.getThreshold_low() + " \u00B0C";
        String deviceName = selectedLog.getDevice_name();
        String deviceAddress = selectedLog.getDevice_address();
        String correctiveAction = selectedLog.getCorrective_action();
        // An empty corrective action is shown as "N/A"; any other text is shown as stored.
        correctiveAction = correctiveAction.equals("") ? "N/A" : correctiveAction;
        String note = selectedLog.getNote();

        lblChecklistName.setText(checklistName);
        lblItemName.setText(itemName);
        lblReportedDate.setText(reportedDate);
        lblReportedBy.setText(reportedBy);
        lblReading.setText(reading);
        lblRangeHigh.setText(highThreshold);
        lblRangeLow.setText(lowThreshold);
        lblDeviceName.setText(deviceName);
        lblDeviceAddress.setText(deviceAddress);
        lblCorrectiveAction.setText(correctiveAction);
        // The note goes into an editable field, unlike the labels, because OK saves whatever text
        // is in it.
        txtBxNote.setText(note);

    }

    @Override
    public void onClick(View view) {

        Log.i(TAG, "ON CLICK CALLED");

        // Views are told apart by comparing ids, so each branch handles exactly one of the four
        // registered views.
        if (view.getId() == btnCancel.getId()) {
            finish();
        } else if (view.getId() == btnOk.getId()) {

            String note = txtBxNote.getText().toString();

            // The edited note is written into the loaded log object itself, so the update stores
            // every other field as it was loaded.
            selectedLog.setNote(note);

            // The activity closes only when the update succeeds; on failure it stays open and
            // shows no message.
            if (itemLogController.update(selectedLog)) {
                Toast.makeText(getApplicationContext(),
                        R.string.report_updated, Toast.LENGTH_SHORT).show();
                finish();
            }

        } else if (view.getId() == imgVwBack.getId()) {
            finish();
        } else if (view.getId() == btnDelete.getId()) {
            // Delete closes the activity whatever the result, but the toast appears only when the
            // delete succeeds.
            if (itemLogController.delete(selectedLog.getId())) {
                Toast.makeText(getApplicationContext(),
                        R.string.report_deleted, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

}
