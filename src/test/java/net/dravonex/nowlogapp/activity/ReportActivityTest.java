/*
 * Exercises the report screens on logs saved straight through ItemLogController: each test gets a
 * new checklist and user from the @Before method, and savedLog stores a reading with a chosen
 * created_at, so the list order, newest first, is predictable. The main test follows a log from
 * the list into its edit screen, deletes one, enters business details, exports a PDF to external
 * storage and reads its text back, then clears the report. The other tests cover the
 * business-detail checks, permission handling on export, a folder that cannot be made, and how
 * readings at a threshold are judged.
 */
package net.dravonex.nowlogapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.ItemLogController;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    /**
     * The one permission that export asks for; it is granted through the shadow application and
     * passed back in the permission-result call.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ItemLogController saved = new ItemLogController(app);
    /**
     * Set before each test and used by savedLog, so every saved log hangs on the same checklist
     * and user.
     */
    private int checklistId, userId;

    @Before
    public void checklistAndUser() {
        checklistId = Readings.checklist(app, "Fridges");
        User user = new User();
        user.setFirst_name("Ann");
        user.setLast_name("Lee");
        userId = (int) new UserController(app).insert(user);
    }

    /** A reading of a new item saved to the report as Home's send button saves it. */
    private int savedLog(String name, double high, double low, double reading, long at) {
        ListItemLog log = Readings.reading(app, checklistId, name, high, low, reading);
        log.setCreated_at(at);
        // The user is linked by id only; the report row is expected to show that user's first and
        // last name.
        log.getUser().setId(userId);
        return (int) saved.insert(log);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return view.<TextView>findViewById(id).getText().toString();
    }

    private static Dialog openDetails(ReportActivity report) {
        shadowOf(report).clickMenuItem(R.id.businessDetail);
        return ShadowDialog.getLatestDialog();
    }

    private static void fillDetails(Dialog dialog, String name, String email) {
        dialog.<EditText>findViewById(R.id.txtBxCompanyName).setText(name);
        dialog.<EditText>findViewById(R.id.txtBxAddress1).setText("1 Quay Street");
        dialog.<EditText>findViewById(R.id.txtBxCity).setText("Dublin");
        dialog.<EditText>findViewById(R.id.txtBxPhoneNumber).setText("0123456");
        dialog.<EditText>findViewById(R.id.txtBxEmailAddress).setText(email);
        // Only the name and email vary; address, city and phone are always filled, and OK submits
        // the dialog.
        dialog.findViewById(R.id.btnOk).performClick();
    }

    private static String pdfText(String path) throws Exception {
        PdfReader reader = new PdfReader(path);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs to getNumberOfPages inclusive and joins
        // every page's text.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        reader.close();
        return text.toString();
    }

    /** J10: drawer -> report list; edit a note, delete a log, business details, export the PDF, preview, clear. */
    @Test
    public void listsEditsExportsAndClearsReport() throws Exception {
        // created_at values 1000, 2000 and 3000 put Cheese at row 0 and Milk at row 2, newest
        // first. Milk's 7.0 is above its high of 5 and fails, while Cheese's 4.0 lies between 1
        // and 8 and passes.
        int milk = savedLog("Milk", 5, 0, 7.0, 1000);
        int ham = savedLog("Ham", 4, 0, 2.0, 2000);
        int cheese = savedLog("Cheese", 8, 1, 4.0, 3000);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.<NavigationView>findViewById(R.id.navigationView).getMenu()
                .performIdentifierAction(R.id.reportDisplay, 0);
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ReportActivity report = controller.get();
        ListView list = report.findViewById(R.id.lstVwLogs);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cheese", text(row(list, 0), R.id.lblListItemName));
        assertEquals("Ann Lee", text(row(list, 0), R.id.lblLogBy));
        assertEquals("PASSED", text(row(list, 0), R.id.lblLogStatus));
        assertEquals(report.getResources().getColor(R.color.nl_success),
                row(list, 0).<TextView>findViewById(R.id.lblLogStatus).getCurrentTextColor());
        assertEquals("Milk", text(row(list, 2), R.id.lblListItemName));
        assertEquals("FAILED", text(row(list, 2), R.id.lblLogStatus));
        assertEquals(report.getResources().getColor(R.color.nl_danger),
                row(list, 2).<TextView>findViewById(R.id.lblLogStatus).getCurrentTextColor());

        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals(cheese, open.getIntExtra("log_id", -1));
        ReportLogActivity logScreen = Robolectric.buildActivity(ReportLogActivity.class, open).setup().get();
        assertEquals("Cheese", text(logScreen.getWindow().getDecorView(), R.id.lblItemName));
        logScreen.<EditText>findViewById(R.id.txtBxNote).setText("Door was open");
        // OK saves the note, finishes the screen and shows report_updated; the stored log must now
        // carry the note.
        logScreen.findViewById(R.id.btnOk).performClick();
        assertTrue(logScreen.isFinishing());
        assertEquals(app.getString(R.string.report_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Door was open", saved.getItemLog(cheese).getNote());

        // Row 1 is Ham (2000). The delete removes it from the database at once, while the list
        // drops it only after the report resumes.
        list.performItemClick(row(list, 1), 1, 1);
        logScreen = Robolectric.buildActivity(ReportLogActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        logScreen.findViewById(R.id.btnDelete).performClick();
        assertEquals(2, saved.getItemLogs().size());
        controller.pause().resume();
        assertEquals(2, list.getAdapter().getCount());

        Dialog details = openDetails(report);
        fillDetails(details, "Dravonex Foods", "info@dravonex.net");
        assertFalse(details.isShowing());
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // With the permission already granted, export writes the file and starts the preview
        // directly, with no prompt to consume.
        shadowOf(app).grantPermissions(STORAGE);
        report.findViewById(R.id.btnExport).performClick();
        Intent preview = shadowOf(report).getNextStartedActivity();
        String path = preview.getStringExtra("report_path");
        File pdf = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "NowLog"), pdf.getParentFile());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(pdf)) {
            assertEquals(4, in.read(head));
        }
        // Every PDF file begins with the bytes "%PDF", so the first four bytes show that a PDF was
        // written, not just any file.
        assertEquals("%PDF", new String(head, "US-ASCII"));
        String text = pdfText(path);
        assertTrue(text, text.contains("Dravonex Foods"));
        // Ham was deleted before export, so its absence shows the PDF is built from the logs still
        // stored.
        assertTrue(text, text.contains("Cheese") && text.contains("Milk") && !text.contains("Ham"));

        ReportPreviewActivity previewScreen = Robolectric.buildActivity(ReportPreviewActivity.class, preview)
                .setup().get();
        assertEquals(pdf, previewScreen.<PDFView>findViewById(R.id.pdfView).getFile());
        previewScreen.findViewById(R.id.imgVwBack).performClick();
        assertTrue(previewScreen.isFinishing());

        // Clearing asks for confirmation; the positive button's work runs once the looper is
        // idled, and it must empty both the list and the stored logs.
        report.findViewById(R.id.btnClearReport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(saved.getItemLogs().isEmpty());
    }

    /** Export names every missing field in one toast and reopens the dialog, also after the permission was asked. */
    @Test
    public void exportChecksEveryBusinessField() {
        savedLog("Milk", 5, 0, 3.0, 1000);
        ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
        Dialog details = openDetails(report);
        fillDetails(details, "Dravonex Foods", "info@dravonex.net");
        // Reopening and pressing Clear wipes the saved details; the third opening types a name and
        // cancels, so export later finds all five fields empty.
        details = openDetails(report);
        details.findViewById(R.id.btnClear).performClick();
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        details = openDetails(report);
        details.<EditText>findViewById(R.id.txtBxCompanyName).setText("Not kept");
        details.findViewById(R.id.btnCancel).performClick();
        assertFalse(details.isShowing());

        report.findViewById(R.id.btnExport).performClick();
        // Without the permission, export only requests it with code 1000; the test grants it and
        // calls onRequestPermissionsResult itself, because Robolectric does not answer the
        // request.
        assertEquals(1000, shadowOf(report).getLastRequestedPermission().requestCode);
        shadowOf(report).getNextStartedActivity(); // the permission prompt
        shadowOf(app).grantPermissions(STORAGE);
        report.onRequestPermissionsResult(1000, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // A single toast names every missing field in quotes; each of the five labels is looked
        // for in it.
        String toast = ShadowToast.getTextOfLatestToast().toString();
        for (String field : new String[]{"'Business Name'", "'Address 1'", "'City'", "'Phone Number'", "'email address'"}) {
            assertTrue(toast, toast.contains(field));
        }
        assertNull(shadowOf(report).getNextStartedActivity());

        // The details dialog is shown again after the failed export, so it can be filled right
        // there.
        details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // Only the email is wrong now, having no top-level domain; the refusal names just that
        // field, and the toast must match exactly, spaces included.
        fillDetails(details, "Dravonex Foods", "info@dravonex");
        report.findViewById(R.id.btnExport).performClick();
        assertEquals("Error missing information:  'invalid email address' ",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    /** A denied storage permission, or a report file that cannot be written, exports nothing. */
    @Test
    public void deniedStoragePermissionExportsNothing() throws Exception {
        savedLog("Milk", 5, 0, 3.0, 1000);
        ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
        fillDetails(openDetails(report), "Dravonex Foods", "info@dravonex.net");
        report.findViewById(R.id.btnExport).performClick();
        shadowOf(report).getNextStartedActivity(); // the permission prompt
        // A denied result shows a toast and starts nothing.
        report.onRequestPermissionsResult(1000, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());

        shadowOf(app).grantPermissions(STORAGE);
        // The report folder is named after app_name under external storage; its files and the
        // folder itself are removed first, so the next line can put a plain file in its place.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        folder.delete();
        assertTrue(folder.createNewFile());     // a file where the report folder goes
        // With a file where the directory should be, the export must fail with its toast and start
        // no preview.
        report.findViewById(R.id.btnExport).performClick();
        assertEquals("Report could not be created..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());
        folder.delete();
    }

    /** Both thresholds are failures: a reading equal to high or to low fails, one between them passes. */
    @Test
    public void thresholdsAreInclusiveFailures() {
        // created_at values 3000, 2000 and 1000 keep the rows in written order; with high 5 and
        // low 0, readings of exactly 5.0 and 0.0 fail and 0.1 passes.
        savedLog("At high", 5, 0, 5.0, 3000);
        savedLog("At low", 5, 0, 0.0, 2000);
        savedLog("Between", 5, 0, 0.1, 1000);
        ListView list = Robolectric.setupActivity(ReportActivity.class).findViewById(R.id.lstVwLogs);
        assertEquals("FAILED", text(row(list, 0), R.id.lblLogStatus));
        assertEquals("FAILED", text(row(list, 1), R.id.lblLogStatus));
        assertEquals("PASSED", text(row(list, 2), R.id.lblLogStatus));
    }
}
