/*
 * Shows a downloaded calibration certificate from a connected DataHand and uploads it to the
 * server. Tapping Get clears the previous state and arms a download; broadcast receipts then drive
 * it step by step: general info, then the infrared table when the serial starts with '2', then the
 * probe table, after which the certificate is drawn. The "issued by" name and reference instrument
 * come from shared preferences and can be edited through two dialogs. Tapping Send checks network,
 * login and those two names before building a certificate from the downloaded general info and
 * tables and handing it to the server handler.
 */
package net.dravonex.nowlogapp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.LoginActivity;
import net.dravonex.nowlogapp.domain.CalibrationCertificate;
import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.domain.DataHand;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.dravonex_api.handler.ServerHandler;
import net.dravonex.nowlogapp.utility.DateUtility;
import net.dravonex.nowlogapp.utility.DialogManager;
import net.dravonex.nowlogapp.utility.RestUtility;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

/**
 * Suppresses the lint warning for inflating a dialog layout with a null parent. The fragment keeps
 * the download state between broadcasts in its fields, so one instance follows one download at a
 * time.
 */
@SuppressLint("InflateParams")
public class CertificateOnlineUpload extends Fragment implements View.OnClickListener {
    private static final String TAG = "ONLINE_UPLOAD";

    private DatahandGeneralInfo datahandGeneralInfo;
    private CalibrationCertificate calibrationCertificate;
    /**
     * Both tables start empty rather than null so the size checks in uploadCertificate and the
     * display methods can run before any download.
     */
    private ArrayList<CalibrationTable> probeCalTable = new ArrayList<>();
    private ArrayList<CalibrationTable> irCalTable = new ArrayList<>();

    /**
     * Filled from calibration info broadcasts, keyed by which sensor table is being fetched when
     * the broadcast arrives.
     */
    private CalibrationInfo calibrationInfoIR, calibrationInfoProbe;

    private LinearLayout layoutInfraredTable, layoutProbeTable;
    private Button btnSendCert, btnGetCert;
    private ImageButton imgBtnIssuedBy, imgBtnCertRefInst;
    private AlertDialog.Builder certRefInstDialog;
    private android.support.v7.app.AlertDialog issuedByDialog;

    private TextView lblDateOfIssue;
    private TextView lblIssuedBy;
    private TextView lblSerialNumber;
    private TextView lblSerialInstrumentCode;
    private TextView lblCertRefInstrument;

    /**
     * Cached copies of the preference values, read again each time either dialog saves, and
     * checked by sendingCertChecker before an upload.
     */
    private String operatorsName, instrumentName;

    /**
     * True from the Get tap until the probe table arrives; while false, table and calibration info
     * broadcasts are dropped.
     */
    private boolean isDownloading = false;
    /**
     * Routes the next table or calibration info broadcast to the infrared slot when true, to the
     * probe slot when false.
     */
    private boolean isDownloadingIR = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cert_online, container, false);
        // The receiver is registered here and unregistered in onDestroyView, so it lives exactly
        // as long as this view.
        initialiseBluetoothBroadcastManager();
        initTextViewComp(view);
        initBtnComp(view);
        initImageBtnComp(view);
        initLayoutComp(view);
        // Loads the saved names into both the labels and the cached fields, so Send works without
        // opening a dialog first.
        setIssuedByDisplay();
        setRefInstrumentDisplay();
        return view;
    }

    private void initTextViewComp(View view) {
        lblDateOfIssue = view.findViewById(R.id.lblDateOfIssue);
        lblIssuedBy = view.findViewById(R.id.lblIssuedBy);
        lblSerialNumber = view.findViewById(R.id.lblSerialNumber);
        lblSerialInstrumentCode = view.findViewById(R.id.lblSerialInstrumentCode);
        lblCertRefInstrument = view.findViewById(R.id.lblCertRefInstrument);
    }

    /**
     * send and get buttons...
     *
     * @param view
     */
    private void initBtnComp(View view) {
        btnSendCert = view.findViewById(R.id.btnSendCert);
        btnGetCert = view.findViewById(R.id.btnGetCert);
        btnSendCert.setOnClickListener(this);
        btnGetCert.setOnClickListener(this);
    }

    /**
     * initialise the image button...
     *
     * @param view
     */
    private void initImageBtnComp(View view) {
        imgBtnIssuedBy = view.findViewById(R.id.imgBtnIssuedBy);
        imgBtnCertRefInst = view.findViewById(R.id.imgBtnCertRefInst);
        imgBtnIssuedBy.setOnClickListener(this);
        imgBtnCertRefInst.setOnClickListener(this);
    }

    private void initLayoutComp(View view) {
        layoutInfraredTable = view.findViewById(R.id.layoutInfraredTable);
        layoutProbeTable = view.findViewById(R.id.layoutProbeTable);
    }

    private void setIssuedByDisplay() {
        // Missing keys default to "", so with nothing stored operatorsName becomes a single space
        // " ", which sendingCertChecker treats as blank.
        SharedPreferences pref = getActivity().getSharedPreferences("issued_by", Context.MODE_PRIVATE);
        String firstName = pref.getString("first_name", "");
        String lastName = pref.getString("surname", "");
        operatorsName = firstName + " " + lastName;
        lblIssuedBy.setText(operatorsName);
    }

    private void setRefInstrumentDisplay() {
        SharedPreferences sharePref = getActivity().getSharedPreferences("cert_instrument_pref", Context.MODE_PRIVATE);
        instrumentName = sharePref.getString("cert_instrument_name", "");
        lblCertRefInstrument.setText(instrumentName);
    }

    private void removeAllView() {
        // Called on each Get so a new download does not append rows below the previous
        // certificate's tables.
        layoutInfraredTable.removeAllViews();
        layoutProbeTable.removeAllViews();
    }

    /**
     * set the display in sequence... view cert general info -> ir table -> probe table
     */
    private void setCertificateDisplaySequence() {
        displayGeneralInfo();
        setInfraredTableDisplay();
        setProbeTableDisplay();
        // Send appears only once a full download has been drawn; Get hides it again at the start
        // of the next download.
        btnSendCert.setVisibility(View.VISIBLE);
    }

    private void displayGeneralInfo() {
        // Multiplying by the long 1000L turns the seconds value into epoch milliseconds in long
        // arithmetic; for example 1,000 seconds becomes 1,000,000 ms.
        long dateOfIssue = datahandGeneralInfo.getCalibration_date() * 1000L; // in milli seconds;
        String serialNumber = datahandGeneralInfo.getUid() + "";
        String instrumentCode = getInstrumentCode();

        // The quoted '@' is a literal in the pattern, so the label shows day/month/year, an at
        // sign, then 24-hour time.
        lblDateOfIssue.setText(DateUtility.epochToDateString("dd/MM/yyyy '@' HH:mm", dateOfIssue));
        lblSerialNumber.setText(serialNumber);
        lblSerialInstrumentCode.setText(instrumentCode);
    }

    private void setInfraredTableDisplay() {
        // getParcelableArrayListExtra returns null when the extra is missing, so the null check
        // hides the section instead of failing on size().
        if (irCalTable != null && irCalTable.size() > 0) {
            layoutInfraredTable.addView(getTableTitle("Infrared Table"));
            layoutInfraredTable.addView(getSeparator());
            layoutInfraredTable.addView(generateSubTitle("Datahand Infrared"));
            layoutInfraredTable.setVisibility(View.VISIBLE);
            int counter = 0;

            for (CalibrationTable cal : irCalTable) {
                // Only the final row satisfies counter >= size - 1; with three rows, counters 0
                // and 1 pass false and counter 2 passes true, giving the last row its bottom
                // margin.
                if (counter >= irCalTable.size() - 1) {
                    layoutInfraredTable.addView(generateLinearLayout(cal, true));
                } else {
                    layoutInfraredTable.addView(generateLinearLayout(cal, false));
                }
                counter++;
            }
        } else {
            layoutInfraredTable.setVisibility(View.GONE);
        }
    }

    private TextView getTableTitle(String title) {
        // The dimension comes back in pixels; dividing by density and truncating gives a number
        // then applied as sp. For example 36 px at density 2.0 gives 18, set as 18 sp.
        int textSize = (int) (getResources().getDimension(R.dimen.sub_title) / getResources().getDisplayMetrics().density);
        int margin = (int) getContext().getResources().getDimension(R.dimen.md_margin);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(margin, 0, margin, 0);

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(param);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return textView;
    }

    private View getSeparator() {
        // The pixel dimension divided by density, truncated to int, is used directly as the pixel
        // height; 4 px at density 2.0 gives a 2 px line, and a result below 1 truncates to 0.
        int height = (int) (getResources().getDimension(R.dimen.separator) / getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        int margin = (int) getResources().getDimension(R.dimen.md_margin);
        // The bottom margin spaces the separator from the column headings added after it.
        params.setMargins(margin, 0, margin, margin);

        View view = new View(getContext());
        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        view.setBackgroundColor(color);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * create the reference instrument linear layout sub heading
     *
     * @return LinearLayout
     */
    private LinearLayout generateSubTitle(String datahandSensor) {
        int margin = (int) getContext().getResources().getDimension(R.dimen.md_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(margin);
        params.setMarginEnd(margin);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The two headings match the two cells of each data row: reference value on the left,
        // DataHand value on the right.
        linearLayout.addView(generateTextView("Ref Instrument"));
        linearLayout.addView(generateTextView(datahandSensor));
        return linearLayout;
    }


    private void setProbeTableDisplay() {
        if (probeCalTable != null && probeCalTable.size() > 0) {
            layoutProbeTable.setVisibility(View.VISIBLE);
            layoutProbeTable.addView(getTableTitle("Type K Probe Table"));
            layoutProbeTable.addView(getSeparator());
            layoutProbeTable.addView(generateSubTitle("Datahand Probe"));

            int counter = 0;
            for (CalibrationTable cal : probeCalTable) {
                // Same last-row test as the infrared table, so the probe table also ends with a
                // bottom margin.
                if (counter >= probeCalTable.size() - 1) {
                    layoutProbeTable.addView(generateLinearLayout(cal, true));
                } else {
                    layoutProbeTable.addView(generateLinearLayout(cal, false));
                }
                counter++;
            }
        } else {
            layoutProbeTable.setVisibility(View.GONE);
        }
    }

    /**
     * return the instrument type code
     *
     * @return String (DataHand 200/DataHand 100)
     */
    private String getInstrumentCode() {
        // The model follows the first digit of the serial, as decided by isDataHand200; any other
        // leading digit is labelled DataHand 100.
        if (isDataHand200()) {
            return "DataHand 200";
        }
        return "DataHand 100";
    }

    /**
     * generate a linear layout...
     * used in populating the table
     *
     * @param calibrationTable
     * @param isLast
     * @return LinearLayout
     */
    private LinearLayout generateLinearLayout(CalibrationTable calibrationTable, boolean isLast) {
        int margin = (int) getContext().getResources().getDimension(R.dimen.md_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(margin);
        params.setMarginEnd(margin);

        // setMargins overwrites all four margins, so the only difference for the last row is the
        // added bottom margin.
        if (isLast) {
            params.setMargins(margin, 0, margin, margin);
        }

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The "" concatenation turns the numeric values into strings; the order matches the column
        // headings from generateSubTitle.
        linearLayout.addView(generateTextView(calibrationTable.getReferenceInstrumentValue() + ""));
        linearLayout.addView(generateTextView(calibrationTable.getDataHandValue() + ""));
        return linearLayout;
    }

    /**
     * generate text view
     *
     * @param txt
     * @return TextView
     */
    private TextView generateTextView(String txt) {
        // Width MATCH_PARENT with weight 1.0 makes every cell take an equal share of its row,
        // so the two columns line up.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(param);
        textView.setText(txt);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return textView;

    }

    /**
     * Builds the device part of the certificate from the downloaded serial and Bluetooth name, so
     * datahandGeneralInfo must already be set.
     */
    private DataHand getDataHand() {
        int uid = datahandGeneralInfo.getUid();
        String label = datahandGeneralInfo.getBluetooth_name();
        DataHand dataHand = new DataHand();
        dataHand.setUid(uid);
        dataHand.setLabel(label);
        // type 1 = DataHand 200, type 0 = DataHand 100
        if (isDataHand200()) {
            dataHand.setType(1);
        } else {
            dataHand.setType(0);
        }
        return dataHand;
    }

    /**********************************************************************************************/
    // bluetooth broadcaster
    private void initialiseBluetoothBroadcastManager() {
        IntentFilter filter = new IntentFilter();
        // The three actions are the download steps: general info, a sensor's table, and that
        // sensor's calibration info.
        filter.addAction("datahand_general_broadcast");
        filter.addAction("calibration_cert_table_broadcast");
        filter.addAction("calibration_cert_broadcast");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothMsgReceiver, filter);
    }

    private BroadcastReceiver bluetoothMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("datahand_general_broadcast".equals(intent.getAction())){
                // Only the first general info after the Get button (which clears
                // datahandGeneralInfo) is consumed; general-info broadcasts at other times, or
                // during the table steps, are ignored, so datahandGeneralInfo keeps its last
                // downloaded value.
                if (isDownloading && datahandGeneralInfo == null) {
                    // download the data first...
                    datahandGeneralInfo = (DatahandGeneralInfo) intent.getSerializableExtra("datahand_general_data");

                    // now check if datahand is 200...
                    if (isDataHand200()) {
                        // DataHand 200 fetches the infrared table first and the probe table
                        // second; any other model goes straight to the probe table, so the probe
                        // table is always the last step.
                        downloadIrCertTable();
                    } else {
                        downloadProbeCertTable();
                    }
                }

            }else if(!isDownloading){
                // Tables and calibration info outside a Get download (another screen asked for
                // them) are not this certificate's.
            }else if("calibration_cert_table_broadcast".equals(intent.getAction())){
                if(isDownloadingIR){
                    // Fetching the probe table next clears isDownloadingIR before the command goes
                    // out, so the following table broadcast is stored as the probe table.
                    irCalTable = intent.getParcelableArrayListExtra("calibration_cert_table_data");
                    downloadProbeCertTable();
                }else{
                    // For either model the probe table is the final step, so this branch ends the
                    // download, closes the waiting dialog and draws the certificate.
                    probeCalTable = intent.getParcelableArrayListExtra("calibration_cert_table_data");
                    // now close the dialog..
                    DialogManager.closeDialog();
                    CommandHandler.resetCommand();
                    // Clearing both flags makes the receiver ignore further table and calibration
                    // info broadcasts until the next Get.
                    isDownloading = false;
                    isDownloadingIR = false;
                    // Drawing happens only after both table fields hold their final values;
                    // removeAllView already ran on Get, so no rows are doubled.
                    setCertificateDisplaySequence();
                }
            }else if("calibration_cert_broadcast".equals(intent.getAction())){
                // Which slot receives the info depends on the flag at arrival, so info arriving
                // after the switch to the probe step lands in calibrationInfoProbe.
                if(isDownloadingIR){
                    calibrationInfoIR = (CalibrationInfo) intent.getSerializableExtra("calibration_cert_data");
                }else{
                    calibrationInfoProbe = (CalibrationInfo) intent.getSerializableExtra("calibration_cert_data");
                }
            }
        }
    };

    private boolean isDataHand200() {
        String uidString = datahandGeneralInfo.getUid() + "";
        // The check reads the first character of the serial written in decimal; for example serial
        // 200123 gives '2' and a DataHand 200, while 100456 gives a DataHand 100.
        return uidString.charAt(0) == '2';
    }

    /**
     * Upload certificate to the server...
     */
    private void uploadCertificate() {
        boolean isValid = true;
        calibrationCertificate = new CalibrationCertificate();
        calibrationCertificate.setOperator_name(operatorsName);
        calibrationCertificate.setCert_ref_instrument(instrumentName);
        calibrationCertificate.setDataHand(getDataHand());
        // The date of issue is sent in the seconds received from the device, not the milliseconds
        // used for the label.
        calibrationCertificate.setDate_of_issue(datahandGeneralInfo.getCalibration_date());
        if (isDataHand200()) {
            // A DataHand 200 certificate needs both tables; either one empty shows a toast and
            // blocks the upload.
            if (irCalTable.size() == 0 || probeCalTable.size() == 0) {
                Toast.makeText(getContext(), "Probe/IR table are empty.", Toast.LENGTH_SHORT).show();
                isValid = false;
            } else {
                calibrationCertificate.setIrCalTable(irCalTable);
                calibrationCertificate.setProbeCalTable(probeCalTable);
            }

        } else {
            // Any other model needs only the probe table; the infrared table is left out of its
            // certificate.
            if (probeCalTable.size() == 0) {
                Toast.makeText(getContext(), "Probe table is empty.", Toast.LENGTH_SHORT).show();
                isValid = false;
            } else {
                calibrationCertificate.setProbeCalTable(probeCalTable);
            }
        }

        if (isValid) {
            // Runs only when the table checks passed; each failed check has already shown its own
            // toast.
            ServerHandler.sendDatahandCertificate(getActivity(), calibrationCertificate);
        }

    }

    /**********************************************************************************************/
    // command 4 with sensor type 1 (probe) or 2 (infrared) requests the certificate table
    private void downloadProbeCertTable(){
        // The flag is cleared before the command is issued so the reply, whenever it arrives, is
        // routed to the probe slot.
        isDownloadingIR = false;
        // Closing the previous waiting dialog first keeps only one on screen as the step message
        // changes.
        DialogManager.closeDialog();
        DialogManager.displayWaitingDialog(getContext(), getString(R.string.get_cert_step_3));
        CommandHandler.issueCommand(CommandFlags.GET_CALIBRATION_CERT_REQUEST, DatahandGeneralInfo.PROBE);
    }

    private void downloadIrCertTable() {
        DialogManager.closeDialog();
        DialogManager.displayWaitingDialog(getContext(), getString(R.string.get_cert_step_2));
        // Set before the command goes out, for the same routing reason as in
        // downloadProbeCertTable.
        isDownloadingIR = true;
        CommandHandler.issueCommand(CommandFlags.GET_CALIBRATION_CERT_REQUEST, DatahandGeneralInfo.INFRARED);
    }

    /**********************************************************************************************/
    /**
     * set the issued by pref...
     */
    private void displayIssuedByModal() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_set_issued_by, null);
        initIssuedByModalComp(dialogView);
        dialogBuilder.setView(dialogView);
        // The created dialog is kept in a field so the OK and Cancel listeners, built before it
        // exists, can dismiss it.
        issuedByDialog = dialogBuilder.create();
        issuedByDialog.show();
    }

    private void initIssuedByModalComp(View view) {
        final EditText txtBxFirstName = view.findViewById(R.id.txtBxFirstName);
        final EditText txtBxLastName = view.findViewById(R.id.txtBxLastName);
        Button btnOk = view.findViewById(R.id.btnOk);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstName = txtBxFirstName.getText().toString();
                String lastName = txtBxLastName.getText().toString();
                // setIssuedByDisplay then reads the preferences again, so the label and
                // operatorsName show what was just stored.
                SharePrefUtility.storeIssuedBy(getContext(), firstName, lastName);
                setIssuedByDisplay();
                issuedByDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issuedByDialog.dismiss();
            }
        });
    }

    /**
     * set the cert ref instrument
     */
    private void displayCertRefInstrumentModal() {
        certRefInstDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing the fragment's view as parent with attach false lets the layout resolve its
        // parameters without being added to that view.
        View inputView = inflater.inflate(R.layout.input_string_value, (ViewGroup) getView(), false);
        final EditText txtBxStringValue = inputView.findViewById(R.id.txtBxStringValue);
        // set default button.
        certRefInstDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String instrumentName = txtBxStringValue.getText().toString();
                // The local instrumentName shadows the field; setRefInstrumentDisplay reloads the
                // field from preferences after the value is stored.
                SharePrefUtility.storeCertifiedReferenceInstrument(getContext(), instrumentName);
                setRefInstrumentDisplay();

            }
        });
        certRefInstDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the stored instrument name and the field unchanged.
                dialog.cancel();
            }
        });

        certRefInstDialog.setTitle(R.string.set_cert_ref_inst);
        txtBxStringValue.setHint(R.string.enter_cert_traceable_ref_instrument);
        certRefInstDialog.setView(inputView);
        certRefInstDialog.show();
    }

    /**
     * Checks run in a fixed order and the first failure stops with its own toast: network present,
     * internet reachable, logged in, issued-by name, reference instrument.
     */
    private void sendingCertChecker() {
        if (RestUtility.isNetworkAvailable(getContext())) {
            if (RestUtility.checkActiveInternetConnection()) {
                if (isLoggedIn()) {
                    // Removing all whitespace catches the " " left when both names are empty; a
                    // name with only spaces is also treated as blank.
                    if (operatorsName.replaceAll("\\s","").equals("")) {
                        Toast.makeText(getContext(), "Issued by is empty", Toast.LENGTH_SHORT).show();
                        displayIssuedByModal();
                    } else if (instrumentName.equals("")) {
                        Toast.makeText(getContext(), "Certified Instrument is empty", Toast.LENGTH_SHORT).show();
                        displayCertRefInstrumentModal();
                    } else {
                        uploadCertificate();
                    }
                } else {
                    Toast.makeText(getContext(), "Please login...", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    // The upload is not retried after login; the user has to tap Send again.
                    startActivity(intent);

                }
            } else {
                Toast.makeText(getContext(), "Not online, try again later...", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Please check your network connection", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isLoggedIn() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("username", "");
        String password = sharedPreferences.getString("password", "");
        // Login counts as present only when both the stored username and password are non-empty.
        return !username.equals("") && !password.equals("");
    }


    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView balances the registration made in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothMsgReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, so each listened view must have a distinct id.
        if (v.getId() == btnSendCert.getId()) {
            sendingCertChecker();
        } else if(v.getId() == btnGetCert.getId()){
            // Get does not send a request itself; it resets the state and waits for the next
            // general info broadcast, which the receiver accepts only while isDownloading is true
            // and datahandGeneralInfo is null.
            btnSendCert.setVisibility(View.INVISIBLE);
            removeAllView();
            irCalTable = new ArrayList<>();
            probeCalTable = new ArrayList<>();
            // Clearing the general info is what lets the receiver accept the next general info
            // broadcast as the start of this download.
            datahandGeneralInfo = null;
            // Set last, after the tables and views are cleared, so no broadcast is accepted while
            // stale data remains.
            isDownloading = true;
            DialogManager.displayWaitingDialog(getContext(), getString(R.string.get_cert_step_1));
        } else if (v.getId() == imgBtnIssuedBy.getId()) {
            displayIssuedByModal();
        } else if (v.getId() == imgBtnCertRefInst.getId()) {
            displayCertRefInstrumentModal();
        }
    }
}
