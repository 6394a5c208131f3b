/*
 * Runs the calibration screen, which shows one of four session-held calibration tables (factory or
 * certificate, probe or infrared) chosen by two radio groups. The user can delete a row, clear the
 * table, download or upload it, or run a sampling stream that adds a row. Commands go out through
 * CommandHandler, and results come back as local broadcasts handled by bluetoothMsgReceiver, which
 * either appends to streamSamples or replaces a session table. During a run, a background thread
 * polls streamSamples once a second and posts a Runnable to the main-thread Handler, which shows
 * the latest three readings and tests them against the stability band. When all three lie inside
 * the band, sampling stops and the average and the reference value are stored as a new row, unless
 * the selected table already holds ten rows.
 */
package net.dravonex.nowlogapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.CalibrationTableAdapter;
import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.domain.StreamSample;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.CustomMathUtility;
import net.dravonex.nowlogapp.utility.DialogManager;
import net.dravonex.nowlogapp.utility.SessionUtility;
import net.dravonex.nowlogapp.utility.SessionVariable;

/**
 * Implements View.OnClickListener so that the run, clear, download and upload views all share the
 * single onClick router at the end of the class.
 */
public class Calibration extends Fragment implements View.OnClickListener {

    private Button btnRunSample, btnDownload, btnUpload;
    private ListView lstVwCalibrationData;
    private ImageView imgSampleType, imgVwClearAll;
    private TextView lblSampleValueLeft, lblSampleValueCentre, lblSampleValueRight;
    /**
     * txtBxStability holds the half-width of the acceptance band around the average reading.
     * txtBxReferenceInstrument holds the reference value stored with each new row, and
     * auto-reference streams fill it in.
     */
    private EditText txtBxStability, txtBxReferenceInstrument;
    private RadioGroup rdGrpCalibrationType, rdGrpSensorType;

    /**
     * Samples of the current run in arrival order. The receiver appends to it, and the polling
     * thread and display Runnable read from its tail. setStreamDefaultValue replaces it with a new
     * list at the start of each run.
     */
    private ArrayList<StreamSample> streamSamples = new ArrayList<>();
    /**
     * Average of the last three readings from the most recent band check;
     * addNewDataToCalibrationTable stores it as the DataHand value of the new row.
     */
    private double averageStream = 0.0;

    // Stream display refresh.
    private Handler sampleValueHandler;
    /**
     * Sensor type copied from the latest stream sample; displaySampleSensorType uses it to pick
     * the icon.
     */
    private int sensorType;
    private static final String TAG = "CALIBRATION";

    /**
     * Shown only for infrared. When checked, the reference box is disabled and the run uses the
     * auto-calibration command.
     */
    private Switch switchAutoRef;
    /**
     * Latest device info from the general broadcast. When isOnlineSelected is true, that broadcast
     * also dismisses certOptionDialog.
     */
    private DatahandGeneralInfo datahandGeneralInfo;
    private boolean isOnlineSelected = false;
    private AlertDialog certOptionDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_calibration, container, false);

        // Views must be looked up first, because every later step reads these fields.
        this.initialiseComponents(rootView);
        this.initialiseCalibrationAdapter(SessionVariable.tableFactoryProbe);
        // Listeners are installed before the two display calls, so when their check() calls change
        // the checked button, the listeners fire: they load the matching table in place of the
        // factory-probe one shown above and write the SessionUtility values.
        this.initialiseListeners();
        this.setCalibrationTypeDisplay();
        this.setSensorTypeDisplay();
        this.initialiseListViewListener();
        // The Handler is built here on the main thread, so Runnables posted from the polling
        // thread run where they may touch the views.
        this.initialiseHandler();
        // Registered last, after every view the handlers touch exists. onDestroyView unregisters
        // it.
        this.initialiseBluetoothBroadcastManager();

        return rootView;
    }

    /**
     * Subscribes one receiver to the seven actions handled in bluetoothMsgReceiver, through the
     * in-process LocalBroadcastManager.
     */
    private void initialiseBluetoothBroadcastManager(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("datahand_general_broadcast");
        intentFilter.addAction("calibration_fact_table_broadcast");
        intentFilter.addAction("calibration_cert_table_broadcast");
        intentFilter.addAction("calibration_cert_stream_broadcast");
        intentFilter.addAction("calibrationTableLoaded");
        intentFilter.addAction("calibration_cert_auto_stream_broadcast");
        intentFilter.addAction("calibration_fact_auto_stream_broadcast");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothMsgReceiver, intentFilter);
    }

    /**
     * Dispatches on the intent action. Stream actions feed the running sample, table actions
     * replace a session table and redraw it, and the load action ends sampling after an upload.
     */
    private BroadcastReceiver bluetoothMsgReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Plain stream: each sample is only appended; the polling thread in runSample notices
            // the size growth and schedules the display update.
            if ("calibration_cert_stream_broadcast".equals(intent.getAction())){
                // Closes the waiting dialog opened by runSample. It is called on every sample, not
                // just the first.
                DialogManager.closeDialog();
                StreamSample streamSample = (StreamSample)intent.getSerializableExtra("calibration_cert_stream_data");
                sensorType = streamSample.getSensor_type();
                streamSamples.add(streamSample);
            } else if ("calibration_cert_auto_stream_broadcast".equals(intent.getAction())){
                DialogManager.closeDialog();
                StreamSample streamSample = (StreamSample)intent.getSerializableExtra("calibration_cert_auto_stream_data");
                sensorType = streamSample.getSensor_type();
                String refValue = streamSample.getProbe_reading()+"";
                txtBxReferenceInstrument.setText(refValue);
                streamSamples.add(streamSample);

            } else if ("calibration_fact_auto_stream_broadcast".equals(intent.getAction())){
                DialogManager.closeDialog();
                StreamSample streamSample = (StreamSample)intent.getSerializableExtra("calibration_fact_auto_stream_data");
                sensorType = streamSample.getSensor_type();
                String refValue = streamSample.getProbe_reading()+"";
                txtBxReferenceInstrument.setText(refValue);
                streamSamples.add(streamSample);

            } else if ("calibration_fact_table_broadcast".equals(intent.getAction())){
                // The table is stored by the currently checked sensor button, not by anything in
                // the intent. If neither button is checked, it is displayed but not kept in the
                // session.
                ArrayList<CalibrationTable> calibrationTables = intent.getParcelableArrayListExtra("calibration_fact_table_data");
                if (getSensorType() == DatahandGeneralInfo.PROBE) {
                    SessionVariable.tableFactoryProbe = calibrationTables;
                } else if (getSensorType() == DatahandGeneralInfo.INFRARED ) {
                    SessionVariable.tableFactoryIr = calibrationTables;
                }
                // The adapter helper sorts this same list in place, so the stored session order
                // matches the rows on screen.
                initialiseCalibrationAdapter(calibrationTables);
                DialogManager.closeDialog();

            } else if ("calibration_cert_table_broadcast".equals(intent.getAction())){
                ArrayList<CalibrationTable> calibrationTables = intent.getParcelableArrayListExtra("calibration_cert_table_data");
                if (getSensorType() == DatahandGeneralInfo.PROBE) {
                    SessionVariable.tableCertProbe = calibrationTables;
                } else if (getSensorType() == DatahandGeneralInfo.INFRARED ) {
                    SessionVariable.tableCertIr = calibrationTables;
                }
                initialiseCalibrationAdapter(calibrationTables);
                DialogManager.closeDialog();

            } else if("calibrationTableLoaded".equals(intent.getAction())){
                Toast.makeText(getContext(), "Calibration table has been loaded.", Toast.LENGTH_SHORT).show();
                DialogManager.closeDialog();
                CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST); // stop sampling
                setStreamDefaultValue();
            } else if ("datahand_general_broadcast".equals(intent.getAction())){
                // Stored on every general broadcast; the dialogs are closed only while
                // isOnlineSelected is true.
                datahandGeneralInfo = (DatahandGeneralInfo)intent.getSerializableExtra("datahand_general_data");
                if (isOnlineSelected){
                    DialogManager.closeDialog();
                    certOptionDialog.dismiss();
                }
            }


        }
    };

    // Check sensor type (calls only once)
    private void setSensorTypeDisplay() {
        // Any selected type other than INFRARED, including the THERMOCOUPLE value the probe
        // listener writes, checks the probe button.
        if (SessionUtility.selectedSensorType == SessionUtility.INFRARED){
            this.rdGrpSensorType.check(R.id.rdBtnInfrared);
            this.setSwitchAutoRefVisibility(true);
        } else {
            this.rdGrpSensorType.check(R.id.rdBtnProbe);
            this.setSwitchAutoRefVisibility(false);
        }
    }

    // Check for calibration type (calls only once)
    private void setCalibrationTypeDisplay() {
        // Reflects the session calibration type in the radio group; the group's listener then
        // loads the matching table if the checked button changes.
        if (SessionUtility.isCertCalibration()){
            this.rdGrpCalibrationType.check(R.id.rdBtnCert);
        } else {
            this.rdGrpCalibrationType.check(R.id.rdBtnFactory);
        }
    }

    private void initialiseListViewListener(){
        // Tapping any row asks whether to delete it; there is no other per-row action.
        this.lstVwCalibrationData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayConfirmDeleteDialog(position);
            }
        });
    }

    /**
     * Removes the row at position from the table picked by both radio groups. The position matches
     * the session list index because the displayed list is that same list, sorted in place. "No"
     * just closes the dialog.
     */
    private void displayConfirmDeleteDialog(final int position) {
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.delete_calibration))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stays an empty list if no combination of buttons matches, so the view is then
                // cleared.
                ArrayList<CalibrationTable> adapter = new ArrayList<>();
                if (rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnFactory) {
                    // if factory probe
                    if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe) {
                        SessionVariable.tableFactoryProbe.remove(position);
                        adapter = SessionVariable.tableFactoryProbe;
                    }
                    else if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared) {
                        SessionVariable.tableFactoryIr.remove(position);
                        adapter = SessionVariable.tableFactoryIr;
                    }
                } else if (rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnCert) {
                    if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe) {
                        SessionVariable.tableCertProbe.remove(position);
                        adapter = SessionVariable.tableCertProbe;
                    }
                    else if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared) {
                        SessionVariable.tableCertIr.remove(position);
                        adapter = SessionVariable.tableCertIr;
                    }
                }

                // A fresh adapter re-sorts the list and redraws it after the removal.
                initialiseCalibrationAdapter(adapter);
                displayToast();
            }
        })
                .setNegativeButton(android.R.string.no, null).show();
    }
    private void displayToast() {
        Toast toast = Toast.makeText(getContext(), getText(R.string.calibration_removed), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Sorts ascending by DataHand value, in place. Float.compare gives a total order, so NaN sorts
     * last and -0.0 before 0.0.
     */
    private void sortCalibrationTable(ArrayList<CalibrationTable> calibrationTables){
        Collections.sort(calibrationTables, new Comparator<CalibrationTable>() {
            @Override
            public int compare(CalibrationTable ct1, CalibrationTable ct2) {
                return Float.compare(ct1.getDataHandValue(), ct2.getDataHandValue());
            }
        });
    }

    /**
     * Every table display passes through here, so the list shown is always sorted and the caller's
     * own list is reordered as a side effect.
     */
    private void initialiseCalibrationAdapter(ArrayList<CalibrationTable> adapter) {
        this.sortCalibrationTable(adapter);
        CalibrationTableAdapter cTableAdapter = new CalibrationTableAdapter(getContext(), R.layout.listview_calibration_load_data, adapter);
        this.lstVwCalibrationData.setAdapter(cTableAdapter);
    }

    private void initialiseListeners() {
        this.rdGrpCalibrationType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Writes the session calibration type, then shows the table for the new type
                // paired with the currently checked sensor.
                if (i == R.id.rdBtnFactory) { // Factory
                    SessionUtility.calibrationType = SessionUtility.FACTORY_CALIBRATION;  // Factory = 0; Certificate = 1;
                    if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe) {
                        initialiseCalibrationAdapter(SessionVariable.tableFactoryProbe);
                    } else if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared){
                        initialiseCalibrationAdapter(SessionVariable.tableFactoryIr);
                    }
                } else if (i == R.id.rdBtnCert) { // Certificate
                    SessionUtility.calibrationType = SessionUtility.CERTIFICATE_CALIBRATION;  // Factory = 0; Certificate = 1;
                    if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe) {
                        initialiseCalibrationAdapter(SessionVariable.tableCertProbe);
                    } else if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared){
                        initialiseCalibrationAdapter(SessionVariable.tableCertIr);
                    }
                }
            }
        });

        this.rdGrpSensorType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Probe: the reference box is always editable and the auto switch is hidden. The
                // session sensor type becomes THERMOCOUPLE.
                if (i == R.id.rdBtnProbe) {
                    txtBxReferenceInstrument.setEnabled(true);
                    setSwitchAutoRefVisibility(false);
                    SessionUtility.selectedSensorType = SessionUtility.THERMOCOUPLE;
                    if (rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnFactory ) {
                        initialiseCalibrationAdapter(SessionVariable.tableFactoryProbe);
                    } else if (rdGrpCalibrationType.getCheckedRadioButtonId() ==  R.id.rdBtnCert) {
                        initialiseCalibrationAdapter(SessionVariable.tableCertProbe);
                    }

                } else if (i == R.id.rdBtnInfrared) {
                    setSwitchAutoRefVisibility(true);
                    // Infrared: the reference box is editable only while auto reference is off,
                    // because auto streams fill it.
                    txtBxReferenceInstrument.setEnabled(!switchAutoRef.isChecked());

                    SessionUtility.selectedSensorType = SessionUtility.INFRARED;
                    if (rdGrpCalibrationType.getCheckedRadioButtonId()  ==  R.id.rdBtnFactory ) {
                        initialiseCalibrationAdapter(SessionVariable.tableFactoryIr);
                    } else if (rdGrpCalibrationType.getCheckedRadioButtonId()  == R.id.rdBtnCert) {
                        initialiseCalibrationAdapter(SessionVariable.tableCertIr);
                    }
                }
            }
        });

        // All four clickable views route to onClick below.
        this.btnRunSample.setOnClickListener(this);
        imgVwClearAll.setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        btnDownload.setOnClickListener(this);

        this.switchAutoRef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The reference box is disabled while auto reference is on, which keeps manual
                // input from competing with the streamed reading.
                txtBxReferenceInstrument.setEnabled(!b);
            }
        });
    }

    /**
     * GONE, not INVISIBLE, so the hidden switch takes no layout space.
     */
    private void setSwitchAutoRefVisibility(boolean visible){
        if (visible) {
            this.switchAutoRef.setVisibility(View.VISIBLE);
        } else {
            this.switchAutoRef.setVisibility(View.GONE);
        }
    }
    private void initialiseHandler(){
        // new Handler() binds to the calling thread's Looper; onCreateView runs on the main
        // thread.
        this.sampleValueHandler = new Handler();
    }

    private void initialiseComponents(View view) {
        this.switchAutoRef = view.findViewById(R.id.switchAutoRef);
        this.rdGrpCalibrationType = view.findViewById(R.id.rdGrpCalibrationType);
        this.rdGrpSensorType = view.findViewById(R.id.rdGrpSensorType);

        this.btnDownload = view.findViewById(R.id.btnDownload);
        this.btnUpload = view.findViewById(R.id.btnUpload);
        this.imgVwClearAll = view.findViewById(R.id.imgVwClearAll);

        this.lstVwCalibrationData = view.findViewById(R.id.lstVwCalibrationData);
        this.imgSampleType = view.findViewById(R.id.imgSampleType);
        this.lblSampleValueLeft = view.findViewById(R.id.lblSampleValueLeft);
        this.lblSampleValueCentre = view.findViewById(R.id.lblSampleValueCentre);
        this.lblSampleValueRight = view.findViewById(R.id.lblSampleValueRight);
        this.txtBxStability = view.findViewById(R.id.txtBxStability);
        this.txtBxReferenceInstrument = view.findViewById(R.id.txtBxReferenceInstrument);
        this.btnRunSample = view.findViewById(R.id.btnRunSample);
    }

    /**
     * Starts a sampling run. It validates the stability, resets the display, sends the sampling
     * command, then starts a poller that posts a display update whenever new samples have arrived.
     * Nothing here ends the run; a stable result, an upload acknowledgement or onDestroyView does.
     */
    public void runSample(){
        // The stability band is needed to judge the samples, so no run starts without it.
        try {
            // The parsed value is discarded; only validity is checked here.
            // setStreamBackGroundDisplay parses the box again at each check.
            Double.parseDouble(txtBxStability.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Enter the stability first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Resetting before the command is sent means the new run's samples land in a fresh, empty
        // list with the labels reset to red.
        this.setStreamDefaultValue();
        DialogManager.displayWaitingDialog(getContext(),getString(R.string.start_sample));
        this.issueRunSampleCommand();
        // One-element arrays let the anonymous Runnable change these counters between posts, since
        // captured locals must be effectively final.
        final int[] counter = {0};
        final boolean[] countFlagged = {false};

        // Runs on the main thread once per post, and counter counts posts, not samples. Post 0
        // fills the right label, post 1 fills centre and right, and every post from 2 onward shows
        // all three and checks the band.
        final Runnable r = new Runnable() {
            String rightValue = "", centreValue = "";
            @Override
            public void run() {
                displaySampleSensorType();
                // On post 0 only the newest reading is shown. On later even posts, countFlagged,
                // set by the preceding odd post, routes to the full three-value display.
                if (counter[0] == 0 || countFlagged[0]) {

                    if (counter[0] != 0) {

                        setStreamDisplay();

                    } else {
                        rightValue = streamSamples.get(streamSamples.size() - 1).getTemp_reading() + "";
                        lblSampleValueRight.setText(rightValue);

                    }
                    countFlagged[0] = false;
                }

                // Post 1 fills centre and right, which needs two samples. Each post happens only
                // after the list grew past its previous size, so post k sees at least k+1 samples.
                // Odd posts from 3 on show all three values; countFlagged makes the next even post
                // do the same, so every post from 2 on calls setStreamDisplay exactly once.
                if (CustomMathUtility.isOdd(counter[0])) {
                    if (counter[0] != 0) {
                        if (counter[0] != 1) {
                            setStreamDisplay();
                        } else {
                            centreValue = streamSamples.get(streamSamples.size() - 2).getTemp_reading() + "";
                            rightValue = streamSamples.get(streamSamples.size() - 1).getTemp_reading() + "";
                            lblSampleValueCentre.setText(centreValue);
                            lblSampleValueRight.setText(rightValue);
                        }
                        countFlagged[0] = true;
                    }
                }
                counter[0]++;
            }
        };

        // Check every second if there's a new value while a sampling command (6 or 10) is active.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Size at the last post. Only growth past it triggers a post, so several samples
                // arriving within one second produce a single post.
                int prevSize = 0;
                // The loop runs only while getSelectedCommand reports one of the two sampling
                // commands. Sending DEFAULT_REQUEST elsewhere is what ends it.
                while (CommandHandler.getSelectedCommand() == CommandFlags.GET_CALIBRATION_STREAM_REQUEST || CommandHandler.getSelectedCommand() == CommandFlags.AUTO_CALIBRATION) {

                    if (streamSamples.size() != 0 && streamSamples.size() > prevSize) {
                        sampleValueHandler.post(r);
                        prevSize = streamSamples.size();
                    }

                    // Polls once per second. An interrupt is only printed and the loop carries on.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The thread is not kept in a field; it ends only through the loop condition.
        t.start();
    }

    /**
     * Replaces the list object rather than clearing it, so later broadcasts append to the new
     * list. It also hides the icon, restores the default label text and turns the labels red.
     */
    private void setStreamDefaultValue() {
        this.streamSamples = new ArrayList<>();
        this.imgSampleType.setVisibility(View.GONE);
        this.lblSampleValueLeft.setText(getString(R.string.default_stream));
        this.lblSampleValueRight.setText(getString(R.string.default_stream));
        this.lblSampleValueCentre.setText(getString(R.string.default_stream));
        this.changeBackgroundToRed();
    }

    /**
     * Picks the icon from the sensor type of the latest sample. Other type values leave the
     * previous image in place but still make it visible.
     */
    private void displaySampleSensorType(){
        this.imgSampleType.setVisibility(View.VISIBLE);
        if (sensorType == DatahandGeneralInfo.INFRARED) { // from ir (infrared)
            this.imgSampleType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_infrared));

        } else if (sensorType == DatahandGeneralInfo.PROBE) { // from probe
            this.imgSampleType.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_probe));

        }
    }

    /**
     * Reads the three newest samples, oldest on the left, then runs the band check on the label
     * text.
     */
    private void setStreamDisplay() {
        String leftValue = streamSamples.get(streamSamples.size() - 3).getTemp_reading() + "";
        String centreValue = streamSamples.get(streamSamples.size() - 2).getTemp_reading() + "";
        String rightValue = streamSamples.get(streamSamples.size() - 1).getTemp_reading() + "";

        this.lblSampleValueLeft.setText(leftValue);
        this.lblSampleValueCentre.setText(centreValue);
        this.lblSampleValueRight.setText(rightValue);
        this.setStreamBackGroundDisplay();
    }

    /**
     * Parses the labels back, so the check depends on getTemp_reading printing as a plain number.
     * For example, with readings 20.1, 20.3 and 20.2, stability 0.2, and an average of 20.2, the
     * band is 20.0 to 20.4 and all three pass.
     */
    private void setStreamBackGroundDisplay() {
        double leftValue, rightValue, centreValue;
        leftValue = Double.parseDouble(lblSampleValueLeft.getText().toString());
        centreValue = Double.parseDouble(lblSampleValueCentre.getText().toString());
        rightValue = Double.parseDouble(lblSampleValueRight.getText().toString());

        double averageStream = CustomMathUtility.calculateAverageStream(leftValue, centreValue, rightValue);
        double stabilityValue = Double.parseDouble(txtBxStability.getText().toString());

        double minFringe = averageStream - stabilityValue;
        double maxFringe = averageStream + stabilityValue;
        // Kept in the field so addNewDataToCalibrationTable can store it; the local variable of
        // the same name shadows the field until here.
        this.averageStream = averageStream;
        // Both bounds are inclusive, so a reading exactly at average ± stability still counts as
        // stable.
        if (leftValue >= minFringe && leftValue <= maxFringe &&
                rightValue >= minFringe && rightValue <= maxFringe &&
                centreValue >= minFringe && centreValue <= maxFringe
                ){
            // Green comes first because it stops sampling, and a stable set is stored only once
            // per run.
            changeBackgroundToGreen();
            acceptSelectedSamples();


        } else {
            changeBackgroundToRed();
        }
    }

    /**
     * Sends DEFAULT_REQUEST before recolouring; the polling loop leaves at its next check once the
     * selected command is no longer a sampling one.
     */
    private void changeBackgroundToGreen() {
        CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST); // stop sampling
        this.lblSampleValueCentre.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_success));
        this.lblSampleValueRight.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_success));
        this.lblSampleValueLeft.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_success));

    }

    private void changeBackgroundToRed() {

        this.lblSampleValueCentre.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_danger));
        this.lblSampleValueRight.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_danger));
        this.lblSampleValueLeft.setBackground(ContextCompat.getDrawable(getContext(), R.color.nl_danger));
    }

    /**
     * The four predicates are mutually exclusive. All are false when either radio group has no
     * checked button.
     */
    private boolean isFactoryProbe(){
        return rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnFactory &&
                rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe;
    }

    private boolean isFactoryIr(){
        return rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnFactory &&
                rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared;
    }

    private boolean isCertProbe(){
        return rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnCert &&
                rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe;
    }

    private boolean isCertIr(){
        return rdGrpCalibrationType.getCheckedRadioButtonId() ==  R.id.rdBtnCert &&
                rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared;
    }

    /**
     * Stores the last stable average as a new row in the selected table, unless that table is
     * full, then redraws it.
     */
    public void acceptSelectedSamples() {
        ArrayList<CalibrationTable> adapter = new ArrayList<>();
        if (isFactoryProbe()) { // if factory probe
            adapter = SessionVariable.tableFactoryProbe;
            Log.i(TAG, "FACTORY PROBE");
        }
        else if (isFactoryIr()) { // if factory IR
            adapter = SessionVariable.tableFactoryIr;
            Log.i(TAG, "FACTORY IR");
        }
        else if (isCertProbe()) { // cal cert probe
            adapter = SessionVariable.tableCertProbe;
            Log.i(TAG, "CERT PROBE");
        }
        else if (isCertIr()) { // cal cert IR
            adapter = SessionVariable.tableCertIr;
            Log.i(TAG, "CERT IR");
        }
        // if exceeds max
        if (adapter.size() == 10) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getContext()).create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(getText(R.string.warning));
            alertDialog.setMessage(getText(R.string.max_calibration_reached));
            alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } else {
            // The helper may return without adding when the reference box is not a number; the
            // unchanged table is still logged and redrawn.
            this.addNewDataToCalibrationTable();
            for (CalibrationTable table : adapter){
                Log.i(TAG, table.toString());
            }
            // The adapter list is the same object as the session table, so the row just added is
            // shown and sorted in place.
            this.initialiseCalibrationAdapter(adapter);
        }
    }
    /**
     * Both values pass through CustomMathUtility.decimalFormat before being parsed to float, so
     * stored rows carry that format's precision. Without a number in the reference box the sample
     * is not stored.
     */
    private void addNewDataToCalibrationTable() {
        CalibrationTable newCalibrationData = new CalibrationTable();
        String inputReference;
        try {
            inputReference = CustomMathUtility.decimalFormat.format(Double.parseDouble(txtBxReferenceInstrument.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Enter the reference value, then run the sample again", Toast.LENGTH_SHORT).show();
            return;
        }
        newCalibrationData.setReferenceInstrumentValue(Float.parseFloat(inputReference));
        // averageStream is the value saved by the latest green band check.
        newCalibrationData.setDataHandValue(Float.parseFloat(CustomMathUtility.decimalFormat.format(averageStream)));
        // These are the same predicates acceptSelectedSamples used, so the row goes into the list
        // it just checked and will redraw.
        if (isFactoryProbe()) { // if factory probe
            SessionVariable.tableFactoryProbe.add(newCalibrationData);
        }
        else if (isFactoryIr()) { // if factory IR
            SessionVariable.tableFactoryIr.add(newCalibrationData);
        }
        else if (isCertProbe()) { // cal cert probe
            SessionVariable.tableCertProbe.add(newCalibrationData);
        }
        else if (isCertIr()) { // cal cert IR
            SessionVariable.tableCertIr.add(newCalibrationData);
        }
        Toast toast = Toast.makeText(getContext(), getText(R.string.sample_added), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Assigns a new empty list to the selected session table instead of clearing it, so any other
     * holder of the old list keeps its rows. The display gets a separate empty list.
     */
    private void clearAllData() {
        if (isFactoryProbe()) { // if factory probe
            SessionVariable.tableFactoryProbe = new ArrayList<>();
        }
        else if (isFactoryIr()) { // if factory IR
            SessionVariable.tableFactoryIr = new ArrayList<>();
        }
        else if (isCertProbe()) { // cal cert probe
            SessionVariable.tableCertProbe = new ArrayList<>();
        }
        else if (isCertIr()) { // cal cert IR
            SessionVariable.tableCertIr = new ArrayList<>();
        }

        this.initialiseCalibrationAdapter(new ArrayList<CalibrationTable>());
    }

    /**
     * Requests the selected table from the device. With no combination checked, DEFAULT_REQUEST is
     * sent with sensor type 0.
     */
    private void downloadCalibrationTable(){
        int cmd = CommandFlags.DEFAULT_REQUEST;
        int sensorType = 0;
        if ( isFactoryProbe()) {
            cmd = CommandFlags.GET_CALIBRATION_FACTORY_REQUEST; // get factory table
            sensorType = DatahandGeneralInfo.PROBE;
        } else if ( isFactoryIr() ) {
            cmd = CommandFlags.GET_CALIBRATION_FACTORY_REQUEST;
            sensorType = DatahandGeneralInfo.INFRARED;
        } else if ( isCertProbe() ) {
            cmd = CommandFlags.GET_CALIBRATION_CERT_REQUEST; // get certificate table
            sensorType = DatahandGeneralInfo.PROBE;
        } else if ( isCertIr() ) {
            cmd = CommandFlags.GET_CALIBRATION_CERT_REQUEST;
            sensorType = DatahandGeneralInfo.INFRARED;
        }
        // The waiting dialog stays up until a broadcast handler calls DialogManager.closeDialog,
        // as the table broadcasts do.
        CommandHandler.issueCommand(cmd, sensorType);
        DialogManager.displayWaitingDialog(getContext(), getString(R.string.get_calibration_table));
    }

    /**
     * Sends the selected table with its calibration type. With no combination checked, the type
     * stays -1 and the table is empty. The calibrationTableLoaded broadcast closes the waiting
     * dialog.
     */
    private void uploadCalibrationTable(){
        int calibrationType = -1;
        ArrayList<CalibrationTable> table = new ArrayList<>();
        if ( isFactoryProbe() ) {
            calibrationType = SessionUtility.FACTORY_CALIBRATION; // factory table
            table = SessionVariable.tableFactoryProbe;
            Log.i(TAG, "FACTORY PROBE");
        } else if ( isFactoryIr() ) {
            calibrationType = SessionUtility.FACTORY_CALIBRATION;
            table = SessionVariable.tableFactoryIr;
            Log.i(TAG, "FACTORY IR");
        } else if ( isCertProbe() ) {
            calibrationType = SessionUtility.CERTIFICATE_CALIBRATION; // certificate table
            table = SessionVariable.tableCertProbe;
            Log.i(TAG, "CERT PROBE");
        } else if ( isCertIr() ) {
            calibrationType = SessionUtility.CERTIFICATE_CALIBRATION;
            table = SessionVariable.tableCertIr;
            Log.i(TAG, "CERT IR");
        }

        // Only the sensor type is set on the info object here; it is built with an empty string.
        CalibrationInfo calibrationInfo = new CalibrationInfo("");
        calibrationInfo.setSensor_type(getSensorType());
        CommandHandler.issueCommand(CommandFlags.SET_CALIBRATION_INFO_REQUEST, calibrationInfo, calibrationType, table);
        DialogManager.displayWaitingDialog(getContext(), getString(R.string.loading_calibration_value));
    }

    /**
     * sensor type 1 = probe
     * sensor type 2 = IR
     */
    private int getSensorType(){
        // Returns 0 when neither sensor button is checked.
        int sensorType = 0;
        if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnInfrared){
            sensorType = DatahandGeneralInfo.INFRARED;
        } else if (rdGrpSensorType.getCheckedRadioButtonId() == R.id.rdBtnProbe){
            sensorType = DatahandGeneralInfo.PROBE;
        }
        return sensorType;

    }

    /**
     * calibration type 0 = factory
     * calibration type 1 = certificate
     */
    private int getCalibrationType(){
        // Returns 0 when neither calibration button is checked.
        int calType = 0;
        if (rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnFactory){
            calType = SessionUtility.FACTORY_CALIBRATION;
        } else if (rdGrpCalibrationType.getCheckedRadioButtonId() == R.id.rdBtnCert){
            calType = SessionUtility.CERTIFICATE_CALIBRATION;
        }
        return calType;

    }

    /**
     * Issues the sampling command: 10 for infrared with auto reference,
     * otherwise 6.
     */
    private void issueRunSampleCommand() {
        // The auto-calibration command is sent with only the calibration type; the stream command
        // also carries the sensor type.
        int selectedSensor = getSensorType();
        int selectedCalibrationType = getCalibrationType();
        if (getSensorType() == DatahandGeneralInfo.INFRARED){ // sensor is infrared
            if (switchAutoRef.isChecked()){ // auto reference selected
                CommandHandler.issueCommand(CommandFlags.AUTO_CALIBRATION, selectedCalibrationType);
            } else { // auto reference not selected
                CommandHandler.issueCommand(CommandFlags.GET_CALIBRATION_STREAM_REQUEST, selectedCalibrationType,selectedSensor);
            }
        } else {
            CommandHandler.issueCommand(CommandFlags.GET_CALIBRATION_STREAM_REQUEST, selectedCalibrationType,selectedSensor);
        }

    }


    @Override
    public void onDestroyView() {
        // The receiver is unregistered before the view goes, so no broadcast handler touches
        // destroyed views.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothMsgReceiver);
        // A sampling run ends with its page: the polling thread stops and posts no more updates.
        if (CommandHandler.getSelectedCommand() == CommandFlags.GET_CALIBRATION_STREAM_REQUEST || CommandHandler.getSelectedCommand() == CommandFlags.AUTO_CALIBRATION) {
            // Ending the sampling command also ends the polling loop in runSample.
            CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
        }
        // Drops any display Runnable still queued, so none updates labels of the destroyed view.
        sampleValueHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the four actions wired in initialiseListeners.
        if (view.getId() == R.id.btnRunSample) {
            this.runSample();
        }
        else if (view.getId() == R.id.imgVwClearAll){
            this.clearAllData();
        }
        else if (view.getId() == R.id.btnDownload){
            this.downloadCalibrationTable();
        }
        else if (view.getId() == R.id.btnUpload){
            this.uploadCalibrationTable();
        }
    }
}
