/*
 * Checks the reading screen for a temporary item log, opened from the edit icon on a Home row.
 * tempLog builds a log for a new checklist item and stores it in the temporary table, keeping the
 * id it gets. The test opens the screen from the intent Home starts, checks what it shows, then
 * saves and clears through it. After each step it reads the result back from the temporary table
 * and reopens the same intent, so each step starts from what the last one stored.
 */
package net.dravonex.nowlogapp.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.CorrectiveActionController;
import net.dravonex.nowlogapp.database.controller.TemporaryItemLogController;
import net.dravonex.nowlogapp.domain.CorrectiveAction;
import net.dravonex.nowlogapp.domain.ListItemLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListItemLogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Works on the same database as the screen, so what OK and Clear write can be read back here
     * by id.
     */
    private final TemporaryItemLogController temp = new TemporaryItemLogController(app);

    /** A temporary log of a new item of the checklist, as Home makes one on choosing it. */
    private ListItemLog tempLog(int checklistId, String name, double high, double low, double reading) {
        ListItemLog log = Readings.reading(app, checklistId, name, high, low, reading);
        // The insert returns the new row id, which is copied onto the log so rows and the intent
        // extra can be matched against it.
        log.setId((int) temp.insert(log));
        return log;
    }

    private ListItemLogActivity open(Intent intent) {
        return Robolectric.buildActivity(ListItemLogActivity.class, intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** J9: Home row edit icon -> the reading screen; action and note saved by OK, wiped by Clear; camera asked. */
    @Test
    public void editsTemporaryReadingFromHome() {
        int checklistId = Readings.checklist(app, "Fridges");
        ListItemLog milk = tempLog(checklistId, "Milk", 5, 0, 7.0);
        tempLog(checklistId, "Cheese", 8, 1, 4.0);
        new CorrectiveActionController(app).insert(new CorrectiveAction("Discard"));
        new CorrectiveActionController(app).insert(new CorrectiveAction("Re-check"));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.<Spinner>findViewById(R.id.spinnerChecklist).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = main.findViewById(R.id.lstVwListItemLog);
        ListAdapter adapter = rows.getAdapter();
        assertEquals(2, adapter.getCount());
        // The test does not assume a row order; it picks the row whose log id matches the milk
        // log.
        int milkRow = ((ListItemLog) adapter.getItem(0)).getId() == milk.getId() ? 0 : 1;
        adapter.getView(milkRow, null, rows).findViewById(R.id.imgVwEdit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The screen finds its log through the temp_log_id extra.
        assertEquals(milk.getId(), edit.getIntExtra("temp_log_id", -1));

        ListItemLogActivity screen = open(edit);
        assertEquals("Checklist - Fridges", text(screen, R.id.lblChecklistName));
        assertEquals("Milk", text(screen, R.id.lblItemName));
        // 7.0 is above the high of 5.0, so the reading shows in the danger colour.
        assertEquals("7.0°C", text(screen, R.id.lblReading));
        assertEquals("High: 5.0 °C", text(screen, R.id.lblRangeHigh));
        assertEquals("Low: 0.0 °C", text(screen, R.id.lblRangeLow));
        assertEquals("DataHand 100", text(screen, R.id.lblDeviceName));
        assertEquals(screen.getResources().getColor(R.color.nl_danger),
                screen.<TextView>findViewById(R.id.lblReading).getCurrentTextColor());

        shadowOf(screen).clickMenuItem(R.id.openCamera);
        // The camera menu starts an image capture for a result. A cancelled result and then one
        // with a 2×2 bitmap in the data extra are both handed back, with no assert on either.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));

        // Position 0 is the prompt, so the actions follow in insert order and position 2 is the
        // second one inserted.
        screen.<Spinner>findViewById(R.id.spinnerCorrectiveAction).setSelection(2);
        screen.<EditText>findViewById(R.id.txtBxNote).setText("Moved to cold room");
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Re-check", temp.getItemLog(milk.getId()).getCorrective_action());
        assertEquals("Moved to cold room", temp.getItemLog(milk.getId()).getNote());

        // Reopened: the saved action is shown; leaving the prompt (position 0) keeps it.
        screen = open(edit);
        Spinner actions = screen.findViewById(R.id.spinnerCorrectiveAction);
        assertEquals(2, actions.getSelectedItemPosition());
        // With the spinner back on the prompt, OK keeps the stored action but still saves the new
        // note.
        actions.setSelection(0);
        screen.<EditText>findViewById(R.id.txtBxNote).setText("Checked again");
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals("Re-check", temp.getItemLog(milk.getId()).getCorrective_action());
        assertEquals("Checked again", temp.getItemLog(milk.getId()).getNote());

        screen = open(edit);
        // Clear resets the log to a reading of -999.0 with empty action and note, and the reopened
        // screen shows that reading as N/A.
        screen.findViewById(R.id.btnClear).performClick();
        assertTrue(screen.isFinishing());
        ListItemLog cleared = temp.getItemLog(milk.getId());
        assertEquals(-999.0, cleared.getReading(), 0);
        assertEquals("", cleared.getCorrective_action());
        assertEquals("", cleared.getNote());
        assertEquals("N/A", text(open(edit), R.id.lblReading));
    }
}
