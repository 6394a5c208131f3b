/*
 * Records temperature readings against the items of a chosen checklist and saves them as logs for
 * a chosen user. Picking a checklist in the spinner fills a temporary log table with a row for
 * each of its list items and shows those rows. onResume rebuilds the spinner choices and reloads
 * the rows. Temperature broadcasts write each reading into the selected row and store it in the
 * temporary table, and once a reading passes, the selection moves to the next row that has not
 * passed. The send button appears when any row holds a reading. It asks who recorded the readings,
 * copies those rows to the permanent log table, and starts the temporary table afresh.
 */
package net.dravonex.nowlogapp.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.ListItemLogActivity;
import net.dravonex.nowlogapp.adapter.ListItemLogAdapter;
import net.dravonex.nowlogapp.adapter.SpinnerChecklistAdapter;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.ItemLogController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.database.controller.TemporaryItemLogController;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;
import net.dravonex.nowlogapp.interfaces.OnItemSelectedRadioButton;
import net.dravonex.nowlogapp.interfaces.OnListViewButtonClick;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.utility.CustomMathUtility;
import net.dravonex.nowlogapp.utility.SessionUtility;

@SuppressLint("InflateParams")
public class MainDisplay extends Fragment implements OnItemSelectedRadioButton, OnListViewButtonClick {

    /**
     * Its id is checked in onResume against the database to decide whether the rows can be
     * reloaded.
     */
    private CheckList selectedChecklist = new CheckList();
    /**
     * Index 0 is always the "choose checklist" placeholder added by initialiseChecklist, so real
     * checklists start at spinner position 1.
     */
    private ArrayList<CheckList> checkLists = new ArrayList<>();
    /**
     * The list adapter was given this list object, so it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<ListItemLog> logs = new ArrayList<>();

    private ImageButton imgBtnSend;
    private Spinner spinnerChecklist;
    private TextView lblUnitTYpe, lblCurrentTemp;

    private UserController userController;
    private CheckListController checkListController;
    private ListItemController listItemController;
    private ItemLogController itemLogController;
    private TemporaryItemLogController tempLogController;

    private ListItemLogAdapter listItemLogAdapter;
    private SpinnerChecklistAdapter checklistAdapter;

    private static final String TAG = "MAIN_DISPLAY";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_display, container, false);

        Log.i(TAG, "MAIN DISPLAY");
        // Controllers and adapters are created before the views that use them. The checklist
        // choices themselves are filled only in onResume.
        initialiseControllers();
        initialiseAdapter();
        initialiseListViewComponents(view);
        initialiseSpinnerAdapter();
        initialiseSpinnerComponents(view);
        initialiseTextViewComponents(view);
        initialiseImageButtonComponents(view);
        initialiseBluetoothBroadcastManager();

        return view;
    }

    private void initialiseControllers() {
        userController = new UserController(getContext());
        checkListController = new CheckListController(getContext());
        listItemController =new ListItemController(getContext());
        itemLogController = new ItemLogController(getContext());
        tempLogController = new TemporaryItemLogController(getContext());
    }

    private void initialiseAdapter() {
        // The fragment is passed twice, as the row-selection listener (itemSelected) and as the
        // edit and delete listener (onUpdatePress, onDeletePress).
        listItemLogAdapter = new ListItemLogAdapter(getContext(), logs, this,this);
    }

    private void initialiseListViewComponents(View view) {
        ListView lstVwListItemLog = view.findViewById(R.id.lstVwListItemLog);
        lstVwListItemLog.setAdapter(listItemLogAdapter);
    }

    private void initialiseChecklist() {
        CheckList defaultValue = new CheckList();
        String checklistString = (String) getText(R.string.choose_checklist);
        defaultValue.setName(checklistString);
        // The list is rebuilt in place on each resume, so checklists added or removed elsewhere
        // appear while the adapter stays bound.
        checkLists.clear();
        checkLists.add(defaultValue);
        checkLists.addAll(checkListController.getCheckLists());
        checklistAdapter.notifyDataSetChanged();
    }

    private void initialiseSpinnerAdapter() {
        checklistAdapter = new SpinnerChecklistAdapter(getContext(), checkLists);
    }

    private void initialiseSpinnerComponents(View view) {
        spinnerChecklist = view.findViewById(R.id.spinnerChecklist);
        spinnerChecklist.setAdapter(checklistAdapter);
        spinnerChecklist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The button is hidden on every selection. It appears again only when
                // handleReportButtonDisplay finds a reading, after the next temperature or on
                // resume.
                imgBtnSend.setVisibility(View.INVISIBLE);
                // Position 0 is the placeholder, so the rows are cleared instead of loaded.
                if (position != 0) {
                    selectedChecklist = checkLists.get(position);
                    loadCheckableLogs(selectedChecklist.getId());
                }
                else {
                    Toast.makeText(getContext(), R.string.choose_checklist, Toast.LENGTH_SHORT).show();
                    logs.clear();
                    listItemLogAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerChecklist.setAdapter(checklistAdapter);
    }

    private void initialiseTextViewComponents(View view) {
        lblUnitTYpe = view.findViewById(R.id.lblUnitTYpe);
        lblCurrentTemp = view.findViewById(R.id.lblCurrentTemp);
    }

    private void loadCheckableLogs(int id) {
        logs.clear();

        // The temporary table holds one checklist's rows at a time. Switching to a checklist that
        // has no rows there discards the previous checklist's pending rows.
        if (!tempLogController.doesChecklistExist(id)) {
            tempLogController.truncateItemLog();
        }

        ArrayList<ListItem> listItems = listItemController.getListItems(id);
        for (ListItem item : listItems) {
            // Only missing items are inserted, so rows that already have readings survive a
            // reload. For example, if items 10, 11 and 12 belong to the checklist and 10 and 11
            // already have rows, only 12 is added.
            if (!tempLogController.doesItemExist(item.getId())) {
                Log.i(TAG, "ADDING NEW ITEM: " + item.toString());
                ListItemLog logItem = new ListItemLog();
                logItem.setChecklist_id(id);
                logItem.setListItem(item);
                tempLogController.insert(logItem);
            }
        }

        // getItemLogs is given no checklist id, so the rows shown are whatever the table holds
        // after the truncation and inserts above.
        ArrayList<ListItemLog> tempLogs = tempLogController.getItemLogs();
        logs.addAll(tempLogs);
        listItemLogAdapter.notifyDataSetChanged();
    }

    private void initialiseImageButtonComponents(View view) {
        imgBtnSend = view.findViewById(R.id.imgBtnSend);
        imgBtnSend.setVisibility(View.INVISIBLE);
        imgBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<User> users = userController.getUsers();
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(R.string.recorded_by);
                // The names are kept in the same order as users, so the picked index pos maps
                // straight back to a user id.
                String[] userNames = new String[users.size()];

                int counter = 0;
                for (User user : users) {
                    userNames[counter] = user.getFirst_name() + " " + user.getLast_name();
                    counter++;
                }

                b.setItems(userNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        saveLogsForReport(users.get(pos).getId());
                        dialog.dismiss();
                    }
                });
                b.show();
            }
        });
    }

    private void initialiseBluetoothBroadcastManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("datahand_general_broadcast");
        filter.addAction("ble_temp_broadcast");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothMsgReceiver, filter);
    }

    private BroadcastReceiver bluetoothMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("datahand_general_broadcast".equals(intent.getAction())) {
                DatahandGeneralInfo datahandGeneralInfo = (DatahandGeneralInfo) intent.getSerializableExtra("datahand_general_data");
                // The reading is rounded to two decimals. For example, 23.456 × 100 = 2345.6,
                // which rounds to 2346, and 2346 / 100 gives 23.46. The division is in double
                // because the long is cast first.
                double currentTempDisplay = ((double) Math.round(datahandGeneralInfo.getTemp_reading() * 100) / 100);
                displayTemperature(datahandGeneralInfo.getUnit_type(), currentTempDisplay);
                updateSelectedLog(currentTempDisplay);
            }
            else if ("ble_temp_broadcast".equals(intent.getAction())) {
                // A missing extra gives 0. These readings are always treated as Celsius.
                double temp = intent.getDoubleExtra("ble_temp_data", 0);
                displayTemperature(DatahandGeneralInfo.CELSIUS, temp);
                updateSelectedLog(temp);
            }
        }
    };

    private void displayTemperature(int unitType, double temperature) {
        // The stored reading stays as it came in. Only the label is converted to Fahrenheit, and
        // updateSelectedLog receives the unconverted value.
        if (unitType == DatahandGeneralInfo.FAHRENHEIT) {
            double fahrenheit = CustomMathUtility.convertCelsiusToFahrenheit(temperature);
            String currentTempString = CustomMathUtility.decimalFormat.format(fahrenheit);
            lblCurrentTemp.setText(currentTempString);
            lblUnitTYpe.setText(getText(R.string.fahrenheit));
        }
        else {
            lblCurrentTemp.setText(CustomMathUtility.decimalFormat.format(temperature));
            lblUnitTYpe.setText(getText(R.string.celsius));
        }
    }

    private void updateSelectedLog(double recordedTemp) {
        // The last device's name and address are copied into the log, with empty strings when
        // nothing has been saved yet.
        SharedPreferences devicePref = getActivity().getSharedPreferences("latest_bluetooth_device", Context.MODE_PRIVATE);
        String deviceName = devicePref.getString("bluetooth_name","");
        String deviceAddress = devicePref.getString("bluetooth_mac_address","");
        // Current time in epoch milliseconds, used for both the created and updated stamps.
        long currentTime = Calendar.getInstance().getTime().getTime();

        int lastSelectedPos = -1;
        for (int x = 0; x < logs.size(); x++) {
            // A selected row gets the reading even if it fails, and stays selected so the next
            // reading overwrites it. Once a row passes, it is deselected and the scan stops.
            if (logs.get(x).isSelected()) {
                logs.get(x).setReading(recordedTemp);
                logs.get(x).setDevice_name(deviceName);
                logs.get(x).setDevice_address(deviceAddress);
                logs.get(x).setCreated_at(currentTime);
                logs.get(x).setUpdated_at(currentTime);
                tempLogController.update(logs.get(x));
                if (SessionUtility.isPassed(logs.get(x))) {
                    logs.get(x).setSelected(false);
                    lastSelectedPos = x + 1;
                    break;
                }
            }
        }

        handleReportButtonDisplay();

        if (lastSelectedPos != -1) {
            // The search starts just after the row that passed and selects the first row that has
            // not passed. For example, if row 1 passes, rows 2 and 3 are checked, and if row 2 has
            // already passed, row 3 is selected. If every later row has passed, nothing is
            // selected, and earlier rows are not searched.
            for (int x = lastSelectedPos; x < logs.size(); x++) {
                if (!SessionUtility.isPassed(logs.get(x))) {
                    logs.get(x).setSelected(true);
                    break;
                }
            }
        }

        listItemLogAdapter.notifyDataSetChanged();
    }

    private void handleReportButtonDisplay() {
        boolean checker = false;
        for (ListItemLog log : logs) {
            // -999 marks a row with no reading. The saving code resets rows to this value too.
            if (log.getReading() != -999) {
                checker = true;
                break;
            }
        }

        if (checker) {
            imgBtnSend.setVisibility(View.VISIBLE);
        }
        else {
            imgBtnSend.setVisibility(View.INVISIBLE);
        }
    }

    public void saveLogsForReport(int userId) {
        int counter = 0;
        for (ListItemLog log : logs) {
            // Only logs with a reading are saved. counter counts the rows stored, so the toast
            // leaves out inserts that failed.
            if (log.getReading() != -999) {
                log.getUser().setId(userId);
                long rowId = itemLogController.insert(log);

                // insert returns -1 on failure. The temporary table is emptied below all the same,
                // and the rows are loaded from it again, so a failed row's reading is not kept.
                if (rowId != -1) {
                    counter++;
                    log.setReading(-999);
                    log.setCorrective_action("");
                    log.setNote("");
                    log.setDevice_name("");
                    log.setDevice_address("");
                    log.setCreated_at(0);
                    log.setUpdated_at(0);
                }
            }
        }
        // After the truncation, loadCheckableLogs finds no rows for the checklist and inserts a
        // fresh row for every item.
        tempLogController.truncateItemLog();
        // The rows on screen are backed by new, empty temporary rows for the next round.
        loadCheckableLogs(selectedChecklist.getId());
        handleReportButtonDisplay();
        Toast.makeText(getContext(), counter + " log(s) has been saved", Toast.LENGTH_SHORT).show();
        listItemLogAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothMsgReceiver);
        super.onDestroyView();
    }

    private static boolean isFromLog = false;
    @Override
    public void itemSelected(int id) {
        setSelectedLogItem(id);
        listItemLogAdapter.notifyDataSetChanged();
    }

    private void setSelectedLogItem(int id) {
        // The id is a list item id. Every row with that item is selected and all the others are
        // deselected, so readings go only to the chosen item.
        for (ListItemLog log : logs) {
            if (log.getListItem().getId() == id) {
                log.setSelected(true);
            }
            else {
                log.setSelected(false);
            }
        }
    }

    @Override
    public void onDeletePress(int id) {

    }

    @Override
    public void onUpdatePress(Object item) {
        ListItemLog log = (ListItemLog) item;
        Intent intent = new Intent(getContext(), ListItemLogActivity.class);
        // The temporary row's id is passed on. When the activity returns, onResume reloads the
        // rows from the temporary table.
        intent.putExtra("temp_log_id", log.getId());
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        initialiseChecklist();
        // If the checklist is no longer in the database, the placeholder is selected, and the
        // spinner listener then clears the rows. Otherwise the rows are reloaded so any edits made
        // in the meantime show.
        if (checkListController.getCheckList(selectedChecklist.getId()) == null) {
            spinnerChecklist.setSelection(0);
        }
        else {
            loadCheckableLogs(selectedChecklist.getId());
        }
        handleReportButtonDisplay();
    }
}
