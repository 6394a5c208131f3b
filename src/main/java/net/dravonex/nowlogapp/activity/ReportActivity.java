/*
 * Shows the stored item logs in a list and turns them into a PDF report on external storage, with
 * the business details kept in private shared preferences. onCreate loads the preferences and the
 * logs, then wires the list, the back image and two buttons to the activity itself. onResume
 * reloads the logs into the same list the adapter holds. An export click checks the storage
 * permission, that logs exist and that the business details pass validation, then builds the PDF
 * in order (title, separator, business block, log table) and opens the preview screen with its
 * path. The business details dialog replaces the shared businessInfo field and writes it back to
 * preferences, so later validation and PDF output read the new values.
 */
package net.dravonex.nowlogapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.ReportLogAdapter;
import net.dravonex.nowlogapp.database.controller.ItemLogController;
import net.dravonex.nowlogapp.domain.BusinessInfo;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.utility.DateUtility;
import net.dravonex.nowlogapp.utility.RequestCodeVariables;

/**
 * Acts as the click listener for the list items and for the back image and both buttons.
 */
public class ReportActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Preference file "business_pref"; every read and write of business details goes through it,
     * using the six keys shared by loadSharePref and saveBusinessInfo.
     */
    private SharedPreferences businessPref;
    /**
     * Current business details; the dialog's OK and Clear buttons replace it wholesale, and
     * validation and the PDF business block read it.
     */
    private BusinessInfo businessInfo = new BusinessInfo();
    /**
     * The list instance handed to the adapter. After the adapter is created it must only be
     * changed in place (clear, addAll), since reassigning it would leave the adapter showing the
     * old list.
     */
    private ArrayList<ListItemLog> logs = new ArrayList<>();
    private ReportLogAdapter reportLogAdapter;
    /**
     * Source of the logs for both the on-screen list and the PDF table, and of the truncate used
     * when clearing the report.
     */
    private ItemLogController itemLogController = new ItemLogController(ReportActivity.this);
    private Button btnExport, btnClearReport;
    private ImageView imgVwBack;
    private static final String TAG = "REPORT_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // The order matters: logs must be loaded before the adapter is built, because
        // initialiseListItemLog replaces the logs reference and the adapter keeps whichever list
        // it is given.
        initialiseSharePref();
        initialiseToolBar();
        initialiseListItemLog();
        initialiseReportLogAdapter();
        initialiseListViews();
        initialiseImageViewComponents();
        initialiseButtonComponents();
    }

    private void initialiseSharePref() {
        businessPref = getSharedPreferences("business_pref", Activity.MODE_PRIVATE);
        loadSharePref();
    }

    /**
     * Missing keys fall back to an empty string, so on a first run with nothing saved the
     * equals("") checks in isBusinessInfoValid report the fields as missing and get no null from
     * this path.
     */
    private void loadSharePref() {
        businessInfo.setName(businessPref.getString("business_name", ""));
        businessInfo.setAddress_1(businessPref.getString("address_1", ""));
        businessInfo.setAddress_2(businessPref.getString("address_2", ""));
        businessInfo.setCity(businessPref.getString("city", ""));
        businessInfo.setPhone_number(businessPref.getString("phone_number", ""));
        businessInfo.setEmail_address(businessPref.getString("email_address", ""));
    }

    /**
     * Writes all six fields under the same keys loadSharePref reads. apply queues the write in the
     * background, and callers also assign the object to businessInfo so the in-memory copy is
     * current at once.
     */
    private void saveBusinessInfo(BusinessInfo businessInfo) {
        SharedPreferences.Editor editor = businessPref.edit();
        String name = businessInfo.getName();
        String address_1 = businessInfo.getAddress_1();
        String address_2 = businessInfo.getAddress_2();
        String city = businessInfo.getCity();
        String phone_number = businessInfo.getPhone_number();
        String email_address = businessInfo.getEmail_address();
        editor.putString("business_name", name);
        editor.putString("address_1", address_1);
        editor.putString("address_2", address_2);
        editor.putString("city", city);
        editor.putString("phone_number", phone_number);
        editor.putString("email_address", email_address);
        editor.apply();
    }

    private void initialiseToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseListItemLog() {
        // Replaces the field's initial empty list; this runs before initialiseReportLogAdapter so
        // the adapter receives the loaded list.
        logs = itemLogController.getItemLogs();
    }

    private void initialiseReportLogAdapter() {
        reportLogAdapter = new ReportLogAdapter(ReportActivity.this, logs);
    }

    private void initialiseListViews() {
        ListView lstVwLogs = findViewById(R.id.lstVwLogs);
        // Item taps go to onItemClick, where the position indexes logs, the same list the adapter
        // shows.
        lstVwLogs.setOnItemClickListener(this);
        lstVwLogs.setAdapter(reportLogAdapter);
    }

    private void initialiseImageViewComponents() {
        imgVwBack = findViewById(R.id.imgVwBack);
        // The back image and both buttons share the activity's onClick, which tells them apart by
        // view id.
        imgVwBack.setOnClickListener(ReportActivity.this);
    }

    private void initialiseButtonComponents() {
        btnExport = findViewById(R.id.btnExport);
        btnClearReport = findViewById(R.id.btnClearReport);
        btnExport.setOnClickListener(ReportActivity.this);
        btnClearReport.setOnClickListener(ReportActivity.this);
    }

    /**
     * Checks each required field and collects every missing one into a single message, so the user
     * sees all problems at once; Address 2 is not checked. On failure it also opens the business
     * details dialog so the fields can be filled in straight away. For example, with an empty city
     * and an email of "shop@mail" the message lists 'City' and 'invalid email address', and the
     * method returns false.
     */
    private boolean isBusinessInfoValid() {
        boolean isValid = true;
        String missingInfo = "";
        if (businessInfo.getName().equals("")) {
            missingInfo += " 'Business Name' ";
            isValid = false;
        }
        if (businessInfo.getAddress_1().equals("")) {
            missingInfo += " 'Address 1' ";
            isValid = false;
        }
        if (businessInfo.getCity().equals("")) {
            missingInfo += " 'City' ";
            isValid = false;
        }
        if (businessInfo.getPhone_number().equals("")) {
            missingInfo += " 'Phone Number' ";
            isValid = false;
        }
        // An empty email also fails the pattern, so the inner check only decides which label is
        // reported.
        if (!isEmailValid()) {
            if (businessInfo.getEmail_address().equals("")) {
                missingInfo += " 'email address' ";
            } else {
                missingInfo += " 'invalid email address' ";
            }

            isValid = false;
        }

        if (!isValid) {
            showBusinessInfoDialog();
            Toast.makeText(ReportActivity.this, "Error missing information: " + missingInfo
                    , Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    private boolean isEmailValid() {
        String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$";
        Pattern pat = Pattern.compile(emailRegex);
        return pat.matcher(businessInfo.getEmail_address()).matches();
    }

    private void clearReportDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The in-memory list is emptied only if truncation reports success, so a
                        // failed truncate leaves the screen unchanged.
                        if (itemLogController.truncateItemLog()) {
                            logs.clear();
                            reportLogAdapter.notifyDataSetChanged();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        // Both buttons share one listener, which branches on the button constant it receives.
        builder.setMessage("Are you sure you want to clear report(s)?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // The log's own id, not the list position or row id, is passed on as "log_id" for the
        // detail screen.
        int id = logs.get(position).getId();
        Intent reportLog = new Intent(ReportActivity.this, ReportLogActivity.class);
        reportLog.putExtra("log_id", id);
        startActivity(reportLog);
    }

    @Override
    public void onClick(View view) {
        // Each branch compares against fields set in initialiseButtonComponents and
        // initialiseImageViewComponents, so those must run before any click arrives.
        if (view.getId() == btnExport.getId()) {

            // When permission is not yet held, requestPermission starts the request and returns
            // false, so this click ends here.
            if (requestPermission()) {
                // An empty list shows a message instead of producing an empty report.
                if (logs.size() > 0) {

                    if (isBusinessInfoValid()) {
                        // createPDF returns the full file path, or null when the file could not be
                        // opened for writing or the document raised an error while being set up.
                        String reportName = createPDF(getAppPath());
                        if (reportName != null) {
                            goToReportPreviewPage(reportName);
                        } else {
                            Toast.makeText(ReportActivity.this, "Report could not be created..", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(ReportActivity.this, "No report to export", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (view.getId() == imgVwBack.getId()) {
            finish();
        } else if (view.getId() == btnClearReport.getId()) {
            // The confirmation dialog appears only when there is something to clear; otherwise the
            // tap does nothing.
            if (logs.size() > 0) {
                clearReportDialog();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.businessDetail) {
            showBusinessInfoDialog();
        }
        // The business details item still falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void showBusinessInfoDialog() {
        // One-element array so the button listeners, created before the dialog exists, can reach
        // it. The slot is filled by create() before show(), so any click sees the dialog.
        final AlertDialog[] standbyDialog = new AlertDialog[1];
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ReportActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_business_details, null);
        final EditText txtBxCompanyName = dialogView.findViewById(R.id.txtBxCompanyName);
        final EditText txtBxAddress1 = dialogView.findViewById(R.id.txtBxAddress1);
        final EditText txtBxAddress2 = dialogView.findViewById(R.id.txtBxAddress2);
        final EditText txtBxCity = dialogView.findViewById(R.id.txtBxCity);
        final EditText txtBxPhoneNumber = dialogView.findViewById(R.id.txtBxPhoneNumber);
        final EditText txtBxEmailAddress = dialogView.findViewById(R.id.txtBxEmailAddress);

        // The fields start with the current details, so OK saves the edits and keeps untouched
        // fields as they were.
        txtBxCompanyName.setText(businessInfo.getName());
        txtBxAddress1.setText(businessInfo.getAddress_1());
        txtBxAddress2.setText(businessInfo.getAddress_2());
        txtBxCity.setText(businessInfo.getCity());
        txtBxPhoneNumber.setText(businessInfo.getPhone_number());
        txtBxEmailAddress.setText(businessInfo.getEmail_address());

        Button btnOk = dialogView.findViewById(R.id.btnOk);
        Button btnClear = dialogView.findViewById(R.id.btnClear);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                BusinessInfo newInfo = new BusinessInfo();
                newInfo.setName(txtBxCompanyName.getText().toString());
                newInfo.setAddress_1(txtBxAddress1.getText().toString());
                newInfo.setAddress_2(txtBxAddress2.getText().toString());
                newInfo.setCity(txtBxCity.getText().toString());
                newInfo.setPhone_number(txtBxPhoneNumber.getText().toString());
                newInfo.setEmail_address(txtBxEmailAddress.getText().toString());

                // Saved to preferences and assigned to the field, so the next validation or export
                // uses the new values without reloading.
                saveBusinessInfo(newInfo);
                businessInfo = newInfo;
                standbyDialog[0].dismiss();
                Toast.makeText(ReportActivity.this, "Success", Toast.LENGTH_SHORT).show();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh BusinessInfo replaces both the stored and in-memory details with
                // whatever defaults that class gives its fields.
                BusinessInfo newInfo = new BusinessInfo();
                saveBusinessInfo(newInfo);
                businessInfo = newInfo;
                standbyDialog[0].dismiss();
                Toast.makeText(ReportActivity.this, "Cleared", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards the edits; nothing is saved and businessInfo is unchanged.
                standbyDialog[0].dismiss();
            }
        });

        dialogBuilder.setView(dialogView);
        standbyDialog[0] = dialogBuilder.create();
        standbyDialog[0].show();
    }

    /**
     * The support library's permission calls also run below API 23, where the permission is
     * granted at install.
     */
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                .PERMISSION_DENIED) {
            // I: If no permission ask for runtime permission
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // This request code is the one matched in onRequestPermissionsResult. Both places must
            // change together.
            ActivityCompat.requestPermissions(this, permissions, RequestCodeVariables.PERMISSION_REQUEST_WRITE_CODE);
            // Returning false stops the current export, which resumes in
            // onRequestPermissionsResult if the user grants the permission.
            return false;
        }

        // Permission is already held, so the export goes ahead.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case RequestCodeVariables.PERMISSION_REQUEST_WRITE_CODE:
                // An empty results array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the export the original click returned from goes on here, through
                    // the same log and business detail checks.
                    onClick(btnExport);
                } else {
                    Toast.makeText(ReportActivity.this, "Permission denied..", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    private String getAppPath() {
        // A folder named after the app's name string at the top of external storage.
        File dir = new File(Environment.getExternalStorageDirectory()
                + File.separator + getResources().getString(R.string.app_name) + File.separator);
        // mkdir creates only this one level. If it fails, the path is still returned and the later
        // FileOutputStream throws FileNotFoundException, which makes createPDF return null.
        if (!dir.exists()) {
            // I: If directory is not created. Create one.
            if (dir.mkdir()) {
                Log.i(TAG, "DIRECTORY CREATED");
            }
        }
        // Ends with a separator so createPDF can append the file name directly.
        return dir.getPath() + File.separator;
    }

    private String createPDF(String path) {
        // The name comes from the current time in dd-MM-yyyy HH:mm:ss form, so exports in
        // different seconds get different files. A second export within the same second opens the
        // same name, and FileOutputStream overwrites that file.
        String pdfName = DateUtility.epochToDateString("dd-MM-yyyy HH:mm:ss",
                Calendar.getInstance().getTime().getTime()) + ".pdf";
        String fullPath = path + pdfName;
        try {
            Document document = new Document();
            FileOutputStream fileOutputStream = new FileOutputStream(fullPath);
            // The writer must be bound to the stream before open, so that content added to the
            // document is written into the file.
            PdfWriter.getInstance(document, fileOutputStream);
            document.open();
            document.setPageSize(PageSize.A4);
            // Content order sets the layout: title, separator, business block, then the table.
            // Each helper catches its own DocumentException, so a failed part is left out and the
            // rest is still written.
            addReportTitle(document);
            addLineSeparator(document);
            addBusinessInformation(document);
            createLogTable(document);
            // close finishes the PDF, and the preview is opened only after this returns, when the
            // file is complete.
            document.close();

        } catch (DocumentException | FileNotFoundException e) {
            e.printStackTrace();
            // No report to preview.
            return null;
        }

        // The full path, not just the file name, is what goToReportPreviewPage passes on.
        return fullPath;
    }

    private void goToReportPreviewPage(String reportName) {
        Intent intent = new Intent(ReportActivity.this, ReportPreviewActivity.class);
        // The extra carries the full path returned by createPDF.
        intent.putExtra("report_path", reportName);
        startActivity(intent);
    }

    private void addReportTitle(Document document) {
        try {
            final Font titleFont = new Font(Font.FontFamily.HELVETICA,
                    19, Font.NORMAL, BaseColor.BLACK);
            Chunk chunk = new Chunk("Report Log", titleFont);
            Paragraph paragraph = new Paragraph(chunk);
            document.add(paragraph);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    private void addBusinessInformation(Document document) {
        try {
            Font companyNameFont = new Font(Font.FontFamily.HELVETICA, 18, Font.NORMAL, BaseColor.BLACK);
            Font defaultFont = new Font(Font.FontFamily.HELVETICA, 16, Font.NORMAL, BaseColor.BLACK);
            // The company name uses a font one point larger than the address and contact lines
            // below it.
            Paragraph paragraph = new Paragraph(new Chunk(businessInfo.getName(), companyNameFont));
            document.add(paragraph);
            // Both address parts are always joined with commas, so with address 1 "A" and an empty
            // address 2 the line reads "A, , ".
            paragraph = new Paragraph(new Chunk(businessInfo.getAddress_1() + ", "
                    + businessInfo.getAddress_2() + ", ", defaultFont));
            document.add(paragraph);
            paragraph = new Paragraph(new Chunk(businessInfo.getCity(), defaultFont));
            document.add(paragraph);
            paragraph = new Paragraph(new Chunk("Mobile: " + businessInfo.getPhone_number(), defaultFont));
            document.add(paragraph);
            paragraph = new Paragraph(new Chunk("E-mail: " + businessInfo.getEmail_address(), defaultFont));
            document.add(paragraph);

        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    private void createLogTable(Document document) {
        // Two points of space after a blank paragraph separate the business block from the table.
        this.addLineSpace(document, 2f);
        Font font = new Font(Font.FontFamily.HELVETICA, 10);
        // I: Created PDFTable with the number of column
        PdfPTable table = new PdfPTable(9);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // I: Set width of the table
        table.setWidthPercentage(100);

        // I: Create column 1 and style
        PdfPCell cell = new PdfPCell(new Phrase("Date/Time", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        // Each header cell spans two rows, and so does every data cell below, so the header and
        // each log line take two table rows and stay aligned.
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create column 2 and style
        cell = new PdfPCell(new Phrase("Item Name", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create a third column and style
        cell = new PdfPCell(new Phrase("Threshold", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create a fourth column and style
        cell = new PdfPCell(new Phrase("Reading", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create a fifth column and style
        cell = new PdfPCell(new Phrase("User", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create a sixth column and style
        cell = new PdfPCell(new Phrase("Device", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(2);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create the corrective action column and style
        cell = new PdfPCell(new Phrase("Corrective Action", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: Create the note column and style
        cell = new PdfPCell(new Phrase("Note", font));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        // I: create all the rows
        for (ListItemLog log : itemLogController.getItemLogs()) {
            String dateString = DateUtility.epochToDateString("dd/MM/yyyy HH:mm", log.getCreated_at());
            String itemName = log.getListItem().getName();
            // The reading is shown in °C, with Passed or Failed from displayReadingStatus on the
            // next line.
            String readingsAndStatus = log.getReading() + "°C\n" + displayReadingStatus(log);
            // Four lines in one cell: High, the high threshold in °C, Low, then the low threshold
            // in °C.
            String thresholdRanges = "High\n" + log.getListItem().getThreshold_high()
                    + "°C \nLow\n" + log.getListItem().getThreshold_low() + "°C";
            String correctiveAction = log.getCorrective_action();
            String note = log.getNote();
            String userName = log.getUser().getFirst_name() + " " + log.getUser().getLast_name();
            String deviceUsed = log.getDevice_name() + "\n" + log.getDevice_address();

            PdfPCell logCell = new PdfPCell(new Phrase(dateString, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            logCell = new PdfPCell(new Phrase(itemName, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            logCell = new PdfPCell(new Phrase(thresholdRanges, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            logCell = new PdfPCell(new Phrase(readingsAndStatus, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            logCell = new PdfPCell(new Phrase(userName, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            logCell = new PdfPCell(new Phrase(deviceUsed, font));
            logCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            logCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            logCell.setColspan(2);
            logCell.setRowspan(2);
            table.addCell(logCell);

            // The corrective action and note cells set no alignment, so they use the PdfPCell
            // defaults.
            logCell = new PdfPCell(new Phrase(correctiveAction, font));
            logCell.setColspan(1);
            logCell.setRowspan(2);
            table.addCell(logCell);

            PdfPCell noteCell = new PdfPCell(new Phrase(note, font));
            noteCell.setColspan(1);
            noteCell.setRowspan(2);
            table.addCell(noteCell);

        }

        try {
            // The whole table is added in one call once every row is built.
            document.add(table);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both thresholds count as failures. With a high of 8 and a low of 2, readings of 8 and 2 fail
     * and 5 passes; only a reading strictly between the two passes.
     */
    private String displayReadingStatus(ListItemLog log) {
        double high = log.getListItem().getThreshold_high();
        double low = log.getListItem().getThreshold_low();
        double currentTemp = log.getReading();
        if (currentTemp >= high) {
            return "Failed";
        } else if (currentTemp <= low) {
            return "Failed";
        } else {
            return "Passed";
        }
    }

    private void addLineSeparator(Document document) {
        LineSeparator lineSeparator = new LineSeparator();
        // RGB black with an alpha of 68 out of 255, so the line is drawn as a faint grey on white.
        lineSeparator.setLineColor(new BaseColor(0, 0, 0, 68));
        // The 1-point spacer goes in before the line, between the title and the rule.
        addLineSpace(document, 1f);
        try {
            document.add(lineSeparator);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    private void addLineSpace(Document document, float spaceSize) {
        try {
            // A paragraph holding a single space gives a blank line, and spacingAfter adds
            // spaceSize points below it.
            Paragraph paragraph = new Paragraph(" ");
            paragraph.setSpacingAfter(spaceSize);
            document.add(paragraph);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // I: clear out the old logs from the array and add new
        // update screen to reflect new data
        logs.clear();
        logs.addAll(itemLogController.getItemLogs());
        reportLogAdapter.notifyDataSetChanged();
    }
}
