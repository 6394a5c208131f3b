/*
 * Shows a PDF report from the file path given in the "report_path" extra and lets the user send
 * it. The send button checks, in turn, for a network, an active internet connection and stored
 * login credentials. When all three checks pass, it builds a Report whose recipient is the email
 * saved in the "business_pref" preferences and whose body is the file's Base64 text, then hands it
 * to the server handler. If a check fails, the user sees a message instead, and a missing login
 * also opens the login screen. The back image closes the activity.
 */
package net.dravonex.nowlogapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.Report;
import net.dravonex.nowlogapp.dravonex_api.handler.ServerHandler;
import net.dravonex.nowlogapp.utility.RestUtility;

@SuppressLint("SetJavaScriptEnabled")
public class ReportPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "REPORT_PREVIEW";

    private ImageView imgVwBack;
    private Button btnSendReport;
    /**
     * Set once in onCreate, before displayPdf and any send read it.
     */
    private String reportFullPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_preview);
        getBundleData();
        initButtonComp();
        initImageViewComp();
        displayPdf();
    }

    private void getBundleData() {
        reportFullPath = getIntent().getStringExtra("report_path");
    }

    private void initButtonComp() {
        btnSendReport = findViewById(R.id.btnSendReport);
        btnSendReport.setOnClickListener(this);
    }

    private void initImageViewComp() {
        imgVwBack = findViewById(R.id.imgVwBack);
        imgVwBack.setOnClickListener(this);
    }

    private boolean isLoggedIn() {
        SharedPreferences loginPref = getSharedPreferences("login", MODE_PRIVATE);
        String username = loginPref.getString("username", "");
        String password = loginPref.getString("password", "");

        // Logged in means both stored values are non-empty; a missing key defaults to "", so it
        // counts as logged out.
        return !username.equals("") && !password.equals("");
    }

    private boolean isOnline() {
        return false;
    }

    private void displayPdf() {

        File file = new File(reportFullPath);

        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromFile(file).load();
    }

    /**
     * Reads the whole file into memory and encodes it with Base64.DEFAULT, which wraps lines;
     * every 3 input bytes become 4 characters. On an IOException the trace is printed and "" is
     * returned.
     */
    public static String getBase64FromPath(String path) {
        String base64 = "";
        try {
            File file = new File(path);
            // readFully reads until the buffer holds the whole file, however the reads split it.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            new DataInputStream(in).readFully(buffer);
            in.close();
            base64 = Base64.encodeToString(buffer,
                    Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnSendReport.getId()) {
            // Sending requires a network, an active internet connection and a login
            if (RestUtility.isNetworkAvailable(this)) {
                if (RestUtility.checkActiveInternetConnection()) {
                    if (isLoggedIn()) {
                        SharedPreferences businessPref = getSharedPreferences("business_pref",
                                MODE_PRIVATE);
                        Report report = new Report();
                        // A missing email_address key gives an empty recipient; this branch does
                        // not check it.
                        report.setTo(businessPref.getString("email_address", ""));
                        report.setBase64(getBase64FromPath(reportFullPath));
                        ServerHandler.sendReport(this, report);
                    } else {
                        Toast.makeText(this, "Please login...", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, LoginActivity.class);
                        // This activity is not finished, so returning from the login screen shows
                        // the preview again and send can be pressed once more.
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, "Not online, try again later...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Please check your network connection", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == imgVwBack.getId()) {
            finish();
        }
    }

}
