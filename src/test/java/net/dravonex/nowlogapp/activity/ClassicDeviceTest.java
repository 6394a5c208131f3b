/*
 * Runs MainActivity against a remembered, bonded classic DataHand from DataHandRule, and checks
 * how the device's general info reaches the screen. start builds the activity, makes the device
 * answer and waits for the voltage header to fill, so every test begins with a live link. The
 * tests then change device values and wait for the header, the Home list or a dialog to follow.
 * They cover live status and reconnecting after a lost link, the calibration certificate, and
 * readings written into the selected checklist row and saved under a chosen user. The tests share
 * the rule, the application's database and preferences, and the controller kept in main.
 */
package net.dravonex.nowlogapp.activity;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static net.dravonex.nowlogapp.stub.DataHandRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.ItemLogController;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;

/** MainActivity with a remembered, bonded classic DataHand (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ClassicDeviceTest {
    @Rule
    public final DataHandRule link = new DataHandRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kept so a test can run later lifecycle steps, such as pause and resume, and read the
     * activities it starts.
     */
    private ActivityController<MainActivity> main;

    /**
     * Returns the decor view once the voltage header is non-empty, which shows that a general info
     * answer has been displayed.
     */
    private View start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = main.get().getWindow().getDecorView();
        // a frame of its own: the answer to the app's first request may come before any receiver
        await(true, link.dataHand::sendGeneralInfo);
        await(true, () -> !text(screen, R.id.lblVoltageValue).isEmpty());
        return screen;
    }

    /**
     * Resolves a colour resource to the int that getCurrentTextColor returns, so the two can be
     * compared directly.
     */
    private int colour(int id) {
        return ContextCompat.getColor(app, id);
    }

    /**
     * Builds a fresh row view from the adapter on every call, so each check sees the adapter's
     * current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * A row counts as selected when its radio button is checked.
     */
    private static boolean selected(ListView list, int position) {
        return row(list, position).<RadioButton>findViewById(R.id.rdBtnSelectedItem).isChecked();
    }

    /** J14: the header and Home follow the device's general info; a lost link is started again. */
    @Test
    public void showsLiveStatusAndReconnects() throws Exception {
        // A non-zero general info period lets later setter changes reach the screen without an
        // explicit send.
        DataHandDevice dataHand = link.dataHand.setVoltage(3.7).setCalibrated(true)
                .setSensorType(DataHandDevice.INFRARED).setTemperature(4.5).setGeneralInfoPeriod(200);
        // The returned device is the one named in the ACL disconnect further down.
        BluetoothDevice device = link.remembered();
        View screen = start();
        assertEquals("3.7V", text(screen, R.id.lblVoltageValue));
        TextView status = screen.findViewById(R.id.lblCalibrationStatus);
        assertEquals(app.getString(R.string.calibrated), status.getText().toString());
        assertEquals(colour(R.color.nl_success), status.getCurrentTextColor());
        ImageView sensor = screen.findViewById(R.id.imgVwSensorType);
        assertEquals(R.drawable.ic_infrared, shadowOf(sensor.getDrawable()).getCreatedFromResId());
        assertEquals("4.5", text(screen, R.id.lblCurrentTemp));
        assertEquals("°C", text(screen, R.id.lblUnitTYpe));
        // Only the unit changes, and the same 4.5 is converted: 4.5 × 9/5 + 32 = 40.1. The test
        // waits for the °F label first, then reads the value.
        dataHand.setUnit(DataHandDevice.FAHRENHEIT);
        await("°F", () -> text(screen, R.id.lblUnitTYpe));
        assertEquals("40.1", text(screen, R.id.lblCurrentTemp));

        // the link is lost: the host reports it (ACL), or a connect fails (CONNECTION_ERROR)
        dataHand.setVoltage(3.5).setCalibrated(false).setSensorType(DataHandDevice.PROBE).disconnect();
        // The new values are set before the link drops, so seeing 3.5V proves the app connected
        // again and read fresh info, rather than showing old text.
        dataHand.aclDisconnected(device);
        await("3.5V", () -> text(screen, R.id.lblVoltageValue));
        assertEquals(app.getString(R.string.not_calibrated), status.getText().toString());
        assertEquals(colour(R.color.nl_danger), status.getCurrentTextColor());
        assertEquals(R.drawable.ic_probe, shadowOf(sensor.getDrawable()).getCreatedFromResId());
        // This is the second route: a local CONNECTION_ERROR broadcast must also start the link
        // again, and the 3.3V header shows it did.
        dataHand.setVoltage(3.3).disconnect();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CONNECTION_ERROR"));
        await("3.3V", () -> text(screen, R.id.lblVoltageValue));
    }

    /** J15: the header calibration icon shows the device's certificate: operator, date, table. */
    @Test
    public void showsCalibrationCertificate() throws Exception {
        // The table belongs to the probe sensor. In the asserts below, the first array fills the
        // DataHand column and the second the reference column. The expected date text formats the
        // calibration value times 1000 as milliseconds.
        link.dataHand.setCalibrationDate(1700000000L).setTable(true, DataHandDevice.PROBE,
                new DataHandDevice.Table("Jane Doe", 1690000000L, new float[]{0.5f, 70.25f}, new float[]{0.4f, 70.5f}));
        link.remembered();
        start().findViewById(R.id.imgVwGetCalibrationInfo).performClick();
        // The first dialog is a wait dialog. The test waits until a different dialog is the latest
        // one, then checks that the wait dialog was dismissed.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        await(true, () -> ShadowDialog.getLatestDialog() != waiting);
        assertFalse(waiting.isShowing());
        View certificate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Jane Doe", text(certificate, R.id.lblOperatorsName));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy '@' HH:mm", Locale.ENGLISH).format(new Date(1700000000000L)),
                text(certificate, R.id.lblCalibratedAt));
        ListView rows = certificate.findViewById(R.id.lstVwCalibrationData);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 1 holds the second pair: reference 70.5 and device 70.25, which the row shows with
        // one decimal as 70.2.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("70.5", text(row, R.id.lblReferenceInstrumentData));
        assertEquals("70.2", text(row, R.id.lblDataHandData));
    }

    /** J8: each reading fills the selected row; a pass moves on, a fail stays; send saves them. */
    @Test
    public void readingsFillSelectedRowsAndAreSaved() throws Exception {
        // A checklist with two items, each with a high of 5 and a low of 0, plus a user to pick
        // when sending.
        int checklist = Readings.checklist(app, "Fridges");
        Readings.reading(app, checklist, "Dairy fridge", 5, 0, 0);
        Readings.reading(app, checklist, "Meat fridge", 5, 0, 0);
        User user = new User();
        user.setFirst_name("Ann");
        user.setLast_name("Lee");
        int userId = (int) new UserController(app).insert(user);
        // With a period of 0, each reading below comes from the test calling sendGeneralInfo
        // itself.
        link.dataHand.setGeneralInfoPeriod(0).setTemperature(7);
        link.remembered();
        View screen = start();
        // Position 1 picks the checklist, and idling lets the list load its rows.
        screen.<Spinner>findViewById(R.id.spinnerChecklist).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.lstVwListItemLog);
        // A row must be selected to take the next reading.
        row(list, 0).findViewById(R.id.rdBtnSelectedItem).performClick();

        link.dataHand.sendGeneralInfo();
        // 7 is above the high of 5, so the row shows 7.0 °C in the danger colour and stays
        // selected for another try.
        await("7.0 °C", () -> text(row(list, 0), R.id.lblReadingLog));
        assertEquals(colour(R.color.nl_danger), row(list, 0).<TextView>findViewById(R.id.lblReadingLog).getCurrentTextColor());
        assertTrue(selected(list, 0));
        // 3.456 is shown rounded to 3.46 and lies within 0 to 5, so it takes the success colour
        // and the selection moves on to row 1.
        link.dataHand.setTemperature(3.456).sendGeneralInfo();
        await("3.46 °C", () -> text(row(list, 0), R.id.lblReadingLog));
        assertEquals(colour(R.color.nl_success), row(list, 0).<TextView>findViewById(R.id.lblReadingLog).getCurrentTextColor());
        assertFalse(selected(list, 0));
        assertTrue(selected(list, 1));

        // Send asks who recorded the readings. After picking the user, one log is saved, holding
        // 3.46, the first item and that user's id; row 1 had no reading.
        screen.findViewById(R.id.imgBtnSend).performClick();
        AlertDialog recordedBy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann Lee", recordedBy.getListView().getAdapter().getItem(0));
        recordedBy.getListView().performItemClick(null, 0, 0);
        assertEquals("1 log(s) has been saved", ShadowToast.getTextOfLatestToast());
        List<ListItemLog> report = new ItemLogController(app).getItemLogs();
        assertEquals(1, report.size());
        assertEquals(3.46, report.get(0).getReading(), 1e-9);
        assertEquals("Dairy fridge", report.get(0).getListItem().getName());
        assertEquals(userId, report.get(0).getUser().getId());

        // a second round on the same rows: the reading is stored, survives leaving Home, can be edited and saved
        assertEquals("", text(row(list, 0), R.id.lblReadingLog));
        // After the save, row 0 is blank again, and selecting it starts a second round on the same
        // items.
        row(list, 0).findViewById(R.id.rdBtnSelectedItem).performClick();
        link.dataHand.setTemperature(2).sendGeneralInfo();
        await("2.0 °C", () -> text(row(list, 0), R.id.lblReadingLog));
        // Pausing and resuming must keep the unsent reading on the row.
        main.pause().resume();
        assertEquals("2.0 °C", text(row(list, 0), R.id.lblReadingLog));
        // The edit icon starts the reading screen for this row, and the started intent is built
        // into that activity here.
        row(list, 0).findViewById(R.id.imgVwEdit).performClick();
        View edit = Robolectric.buildActivity(ListItemLogActivity.class, shadowOf(main.get()).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        assertEquals("Dairy fridge", text(edit, R.id.lblItemName));
        assertEquals("2.0°C", text(edit, R.id.lblReading));
        // Sending again adds a second saved log next to the first.
        screen.findViewById(R.id.imgBtnSend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(2, new ItemLogController(app).getItemLogs().size());
    }
}
