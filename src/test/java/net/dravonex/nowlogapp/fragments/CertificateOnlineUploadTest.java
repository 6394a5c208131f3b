/*
 * Runs the online certificate page against the device stub and a local server stub. Get reads the
 * device's identity, calibration date and certificate tables into the page. Send posts them as
 * JSON, which the server rule stores as a numbered file. The first test covers a device with
 * infrared and probe tables, then one whose infrared table is hidden, and checks that issued-by
 * and instrument are kept when the page is reopened. The second walks through the refusals Send
 * gives as each missing condition is supplied in turn. Helpers turn page tables and sent JSON
 * arrays into the same reference=datahand text so both compare with one string.
 */
package net.dravonex.nowlogapp.fragments;

import static net.dravonex.nowlogapp.stub.DataHandDevice.INFRARED;
import static net.dravonex.nowlogapp.stub.DataHandDevice.PROBE;
import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.LoginActivity;
import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandDevice.Table;
import net.dravonex.nowlogapp.stub.DataHandRule;
import net.dravonex.nowlogapp.stub.NowlogServerRule;
import net.dravonex.nowlogapp.utility.DateUtility;

@RunWith(RobolectricTestRunner.class)
public class CertificateOnlineUploadTest {

    @Rule
    public final NowlogServerRule server = new NowlogServerRule();
    @Rule
    public final DataHandRule link = new DataHandRule();
    /**
     * Device values go through the rule's stub and must be set before Get reads them.
     */
    private final DataHandDevice dataHand = link.dataHand;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** J18: issued-by and instrument set and kept; a DataHand 200's certificate, then a 100's, reach the server. */
    @Test
    public void getsAndSendsTheCertificatesOfA200AndA100() throws Exception {
        // Credentials are stored first, since Send refuses to post without them.
        login();
        // The calibration date is in seconds. The page shows it formatted from the same instant in
        // milliseconds, and the JSON sends the seconds back unchanged.
        dataHand.setUid(200123).setCalibrationDate(1700000000L)
                .setTable(true, INFRARED, new Table("Ann", 1700000000L, new float[]{99.5f, 200.25f}, new float[]{100, 200}))
                .setTable(true, PROBE, new Table("Ann", 1700000000L, new float[]{-0.5f}, new float[]{0}));
        activity = link.openFromDrawer(R.id.onlineCertificate);
        click(R.id.imgBtnIssuedBy);
        fillIssuedBy(ShadowDialog.getLatestDialog());
        click(R.id.imgBtnCertRefInst);
        fillInstrument(ShadowAlertDialog.getLatestAlertDialog());

        get();
        assertEquals(DateUtility.epochToDateString("dd/MM/yyyy '@' HH:mm", 1700000000000L), text(R.id.lblDateOfIssue));
        assertEquals("200123", text(R.id.lblSerialNumber));
        assertEquals("DataHand 200", text(R.id.lblSerialInstrumentCode));
        // Reference comes before device value, so infrared readings 99.5 and 200.25 against
        // references 100 and 200 show as 100.0=99.5 and 200.0=200.25.
        assertEquals("100.0=99.5 200.0=200.25", rows(R.id.layoutInfraredTable));
        assertEquals("0.0=-0.5", rows(R.id.layoutProbeTable));
        sent();
        JSONObject sent = received("certificate-1.json");
        assertEquals("Ada Lovelace", sent.getString("operator_name"));
        assertEquals("Fluke 1524 #42", sent.getString("cert_ref_instrument"));
        assertEquals(1700000000L, sent.getLong("date_of_issue"));
        // The device object carries uid, label and type. Type is 1 for this device and 0 for the
        // DataHand 100 below.
        assertEquals("{\"uid\":200123,\"label\":\"DataHand 200\",\"type\":1}", sent.getJSONObject("datahand").toString());
        assertEquals("100.0=99.5 200.0=200.25", rows(sent.getJSONArray("ir_cal_table")));
        assertEquals("0.0=-0.5", rows(sent.getJSONArray("probe_cal_table")));

        // Changing the stub and pressing Get again replaces what the page shows. With this device
        // the infrared table is hidden and sent as an empty array, while the probe table is still
        // sent.
        dataHand.setUid(100456).setName("DataHand 100");
        get();
        assertEquals("DataHand 100", text(R.id.lblSerialInstrumentCode));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInfraredTable).getVisibility());
        sent();
        sent = received("certificate-2.json");
        assertEquals("{\"uid\":100456,\"label\":\"DataHand 100\",\"type\":0}", sent.getJSONObject("datahand").toString());
        assertEquals("", rows(sent.getJSONArray("ir_cal_table")));
        assertEquals("0.0=-0.5", rows(sent.getJSONArray("probe_cal_table")));

        // Leaving and reopening the page checks that issued-by and the instrument stay filled from
        // the first entry.
        activity.onBackPressed();
        activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.onlineCertificate, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ada Lovelace", text(R.id.lblIssuedBy));
        assertEquals("Fluke 1524 #42", text(R.id.lblCertRefInstrument));
    }

    /** Send checks network, server, login, issued-by and instrument in that order; an empty table sends nothing. */
    @Test
    public void refusesInOrderAndSendsNoEmptyTable() throws Exception {
        dataHand.setTable(true, PROBE, new Table("Ann", 1700000000L, new float[]{1}, new float[]{1}));
        activity = link.openFromDrawer(R.id.onlineCertificate);
        // a table another screen asked for, before any Get, is not this certificate's
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("calibration_cert_table_broadcast")
                .putParcelableArrayListExtra("calibration_cert_table_data", new ArrayList<CalibrationTable>()));
        // Idling delivers the broadcast before the probe layout's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.<ViewGroup>findViewById(R.id.layoutProbeTable).getChildCount());
        get();
        // The active network is removed for one Send only and then put back, so later sends get
        // past the network check.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Please check your network connection", send());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Pointing the server property at port 9 on loopback makes the online check fail.
        // Restoring it lets the later checks reach the stub server.
        String url = System.getProperty("nowlog.server");
        System.setProperty("nowlog.server", "http://127.0.0.1:9/");
        assertEquals("Not online, try again later...", send());
        System.setProperty("nowlog.server", url);

        // With no stored credentials, Send answers with a login prompt and starts LoginActivity.
        assertEquals("Please login...", send());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        login();
        assertEquals("Issued by is empty", send());
        fillIssuedBy(ShadowDialog.getLatestDialog());
        assertEquals("Certified Instrument is empty", send());
        fillInstrument(ShadowAlertDialog.getLatestAlertDialog());
        // With issued-by and instrument filled, Send stops at the table check, and the server
        // never receives a first certificate file.
        assertEquals("Probe/IR table are empty.", send());
        assertFalse(server.received("certificate-1.json").exists());
    }

    private void login() {
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("username", "engineer@example.com").putString("password", "calibrate456").commit();
    }

    /** Presses Get: Send hides, and shows again after the waiting steps. */
    private void get() throws Exception {
        // Right after the click the waiting dialog is the latest dialog and shows the first step.
        // It must be closed once Send is back.
        activity.findViewById(R.id.btnGetCert).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnSendCert).getVisibility());
        assertEquals(activity.getString(R.string.get_cert_step_1), ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText().toString());
        await(String.valueOf(View.VISIBLE), () -> activity.findViewById(R.id.btnSendCert).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Presses Send and waits for the server's answer. */
    private void sent() throws Exception {
        // Old toasts are cleared first so a success toast from an earlier send cannot satisfy the
        // wait.
        ShadowToast.reset();
        click(R.id.btnSendCert);
        await("success: certificate is sent", ShadowToast::getTextOfLatestToast);
    }

    private String send() {
        // Refusals need no waiting: after the click has idled the looper, the latest toast already
        // holds the answer.
        ShadowToast.reset();
        click(R.id.btnSendCert);
        return ShadowToast.getTextOfLatestToast();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /**
     * The issued-by dialog is a plain dialog closed by its own OK button, and both names fill one
     * label.
     */
    private static void fillIssuedBy(Dialog dialog) {
        dialog.<EditText>findViewById(R.id.txtBxFirstName).setText("Ada");
        dialog.<EditText>findViewById(R.id.txtBxLastName).setText("Lovelace");
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /**
     * The instrument dialog is an alert dialog. Its positive button saves the text, and idling
     * lets the label update.
     */
    private static void fillInstrument(AlertDialog dialog) {
        dialog.<EditText>findViewById(R.id.txtBxStringValue).setText("Fluke 1524 #42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The table rows the page shows (after title, separator and heading), as "reference=datahand". */
    private String rows(int layoutId) {
        ViewGroup table = activity.findViewById(layoutId);
        StringBuilder rows = new StringBuilder();
        // Children before index 3 are not rows. In each row the first cell is the reference and
        // the second is the device value.
        for (int i = 3; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            rows.append(i > 3 ? " " : "").append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText());
        }
        return rows.toString();
    }

    private static String rows(JSONArray table) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            // getDouble gives whole values as 100.0 or 0.0, matching the page's text, so both row
            // helpers build the same string.
            rows.append(i > 0 ? " " : "").append(row.getDouble("reference_temp")).append('=').append(row.getDouble("datahand_temp"));
        }
        return rows.toString();
    }

    private JSONObject received(String name) throws Exception {
        // The server rule keeps each received certificate as a numbered file, and this reads it
        // back as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(server.received(name).toPath()), StandardCharsets.UTF_8));
    }
}
