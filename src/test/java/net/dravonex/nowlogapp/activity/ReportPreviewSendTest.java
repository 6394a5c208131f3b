/*
 * Drives the send button of ReportPreviewActivity against NowlogServerRule, then checks the
 * toasts, the hand-off to the login screen and the files the server stores. Setup writes a
 * one-paragraph PDF into a folder named after the app on external storage, stores a business
 * e-mail in the "business_pref" preferences, and opens the preview on that PDF through the
 * "report_path" extra. Each test clicks the button through send(). Where the answer comes back off
 * the main thread, the test waits for the toast with DataHandRule.await. Order matters within a
 * test, because a login or a stopped server changes what the next send does.
 */
package net.dravonex.nowlogapp.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.CalibrationCertificate;
import net.dravonex.nowlogapp.domain.Report;
import net.dravonex.nowlogapp.dravonex_api.handler.ServerHandler;
import net.dravonex.nowlogapp.stub.NowlogServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: ReportPreviewActivity's send, through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportPreviewSendTest {

    @Rule
    public final NowlogServerRule server = new NowlogServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private File pdf;
    private ReportPreviewActivity preview;

    @Before
    public void openPreviewOfAReport() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        // The folder must exist before FileOutputStream opens a file in it. The boolean result is
        // ignored because the folder may already be there.
        dir.mkdirs();
        pdf = new File(dir, "01-02-2026 10:00:00.pdf");
        Document document = new Document();
        // The writer is bound to the document before open(), and document.close() finishes and
        // closes the file stream, so the bytes compared in the first test are complete.
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Fridge 1: 3.5 C PASSED"));
        document.close();
        // commit() writes at once, so the address is stored before the activity is created below.
        // The first test expects it in the "to" field of the JSON the server receives.
        app.getSharedPreferences("business_pref", Context.MODE_PRIVATE).edit()
                .putString("email_address", "kitchen@example.com").commit();
        // setup() takes the activity through create, start and resume, so its views, the send
        // button among them, exist when send() clicks.
        preview = Robolectric.buildActivity(ReportPreviewActivity.class,
                new Intent(app, ReportPreviewActivity.class).putExtra("report_path", pdf.getPath())).setup().get();
    }

    private void send() {
        // Clearing the toast record first means getTextOfLatestToast afterwards reports only a
        // toast raised by this click.
        ShadowToast.reset();
        preview.findViewById(R.id.btnSendReport).performClick();
    }

    /** J11: not logged in -> "Please login..." and LoginActivity; logged in there, the PDF reaches the business e-mail. */
    @Test
    public void sendsTheReportOnceLoggedIn() throws Exception {
        send();
        // With no stored login the refusal toast comes at once, without waiting, and the next
        // started activity is the login screen.
        assertEquals("Please login...", ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(preview).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logs in with the intent the preview started, through the LoginActivityTest helper. After
        // that the second click gets through.
        LoginActivityTest.logIn(login, "inspector@example.com", "probe123");

        send();
        // The upload finishes off the main thread, so the test waits until the latest toast reads
        // the success text.
        await("success: log is sent", ShadowToast::getTextOfLatestToast);
        // The server keeps the upload as report-1.pdf and report-1.json, and the PDF must arrive
        // byte for byte as setup wrote it.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(server.received("report-1.pdf").toPath()));
        String json = new String(Files.readAllBytes(server.received("report-1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"to\":\"kitchen@example.com\""));
    }

    /** A stored login the server refuses gets no token and the report is refused; the server down: not online. */
    @Test
    public void refusedTokenOrServerDownSendsNothing() throws Exception {
        SharedPreferences login = app.getSharedPreferences("login", Context.MODE_PRIVATE);
        // A stored login with a password the server refuses gets no token, and the send ends in
        // the error toast.
        login.edit().putString("username", "inspector@example.com").putString("password", "old").commit();
        send();
        await("error: log is not sent", ShadowToast::getTextOfLatestToast);

        login.edit().putString("password", "probe123").commit();
        // With the server stopped, the refusal toast is already the latest one right after the
        // click, so no wait is needed. No JSON was stored either.
        server.stop();
        send();
        assertEquals("Not online, try again later...", ShadowToast.getTextOfLatestToast());
        assertFalse(server.received("report-1.json").exists());
    }

    /** Sending a report or a certificate does not hold the screen: with the server silent, both calls return at once. */
    @Test
    public void sendingDoesNotHoldTheScreen() throws Exception {
        ShadowToast.reset();
        // The silent socket stays open only while the two calls run. No toast right after both
        // calls shows that neither call waited for the server's answer before returning.
        try (ServerSocket silent = server.silent()) {
            ServerHandler.sendReport(preview, new Report());
            ServerHandler.sendDatahandCertificate(preview, new CalibrationCertificate());
            assertEquals(0, ShadowToast.shownToastCount());
        }
        // Once the socket is closed both sends fail. The test waits until two toasts have been
        // shown, one per send, then checks each error text.
        await(2, ShadowToast::shownToastCount);
        assertTrue(ShadowToast.showedToast("error: log is not sent"));
        assertTrue(ShadowToast.showedToast("error: certificate is not sent"));
    }
}
