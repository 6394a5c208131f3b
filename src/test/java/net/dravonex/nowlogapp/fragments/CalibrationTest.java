/*
 * Drives the calibration page of MainActivity under Robolectric against the DataHandDevice stub
 * that DataHandRule connects. It checks how stable sample runs add rows to the factory table, how
 * rows are removed, uploaded and cleared, and when a run is refused. Readings come either from the
 * stub after Run Sample or from broadcasts that sample() sends. labels() and rows() turn the
 * sample labels and the list adapter into short strings, so each step is compared with one
 * expected text. Each click idles the main looper so the work it posted has run before the check.
 */
package net.dravonex.nowlogapp.fragments;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.domain.StreamSample;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;
import net.dravonex.nowlogapp.utility.SessionUtility;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Rule
    public final DataHandRule link = new DataHandRule();
    /**
     * The stub belongs to the rule, so its period, temperature and tables are set through this
     * field before the page is opened.
     */
    private final DataHandDevice dataHand = link.dataHand;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The session choices and both factory tables are static, so each test sets thermocouple,
        // factory calibration and empty probe and infrared tables itself, whatever an earlier test
        // left there.
        SessionUtility.selectedSensorType = SessionUtility.THERMOCOUPLE;
        SessionUtility.calibrationType = SessionUtility.FACTORY_CALIBRATION;
        SessionVariable.tableFactoryProbe = new ArrayList<>();
        SessionVariable.tableFactoryIr = new ArrayList<>();
    }

    /** J17: download the factory probe table, a stable sample joins it in order, delete a row, upload, clear all. */
    @Test
    public void samplesIntoTheTableAndLoadsItOnTheDevice() throws Exception {
        // The stub reports 21.5 with a 50 ms sample period. Its probe table pairs device 50 with
        // reference 49.5 and device 10 with reference 10.5, and the page lists them by device
        // value with 10.0 first.
        dataHand.setSamplePeriod(50).setTemperature(21.5).queueSamples(30, 25).setTable(false, DataHandDevice.PROBE,
                new DataHandDevice.Table("factory", 1700000000L, new float[]{50f, 10f}, new float[]{49.5f, 10.5f}));
        activity = link.openFromDrawer(R.id.calibration);
        click(R.id.btnDownload);
        await("10.5|10.0 49.5|50.0", this::rows);

        // The typed 22 becomes the new row's reference. Three equal 21.5 readings turn the labels
        // green, and the row 22.0|21.5 lands between 10.0 and 50.0 by device value.
        activity.<EditText>findViewById(R.id.txtBxReferenceInstrument).setText("22");
        click(R.id.btnRunSample);
        await(activity.getString(R.string.sample_added), ShadowToast::getTextOfLatestToast);
        assertEquals("21.5 21.5 21.5 green", labels());
        assertEquals("10.5|10.0 22.0|21.5 49.5|50.0", rows());

        // Tapping the first row asks for confirmation. The positive button removes 10.5|10.0, and
        // idling lets the toast and the list refresh run.
        list().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.calibration_removed), ShadowToast.getTextOfLatestToast());
        assertEquals("22.0|21.5 49.5|50.0", rows());

        click(R.id.btnUpload);
        await("Calibration table has been loaded.", ShadowToast::getTextOfLatestToast);
        // The uploaded table keeps the shown order: device values 21.5 and 50 against references
        // 22 and 49.5.
        DataHandDevice.Table loaded = dataHand.table(false, DataHandDevice.PROBE);
        assertArrayEquals(new float[]{21.5f, 50f}, loaded.device, 0f);
        assertArrayEquals(new float[]{22f, 49.5f}, loaded.reference, 0f);

        click(R.id.imgVwClearAll);
        assertEquals("", rows());
    }

    /** The band's edges count as within; infrared auto reference takes the device's reference; 10 rows at most. */
    @Test
    public void stableOnlyWithinTheBandAndAtMostTenRows() throws Exception {
        // Engineering mode is stored before the activity exists. The nine infrared rows go in
        // unsorted and are expected back sorted, which leaves room for one more row before the
        // limit.
        SharePrefUtility.storeEngineeringMode(RuntimeEnvironment.getApplication(), true);
        for (float value : new float[]{45, 5, 35, 15, 40, 10, 30, 25, 50}) {
            CalibrationTable row = new CalibrationTable();
            row.setDataHandValue(value);
            row.setReferenceInstrumentValue(value);
            SessionVariable.tableFactoryIr.add(row);
        }
        // This test feeds readings only by broadcast, so it opens the page through the drawer menu
        // directly instead of through the rule's helper.
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.calibration, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.rdBtnInfrared);
        activity.<Switch>findViewById(R.id.switchAutoRef).setChecked(true);

        EditText stability = activity.findViewById(R.id.txtBxStability);
        // 0.49 is just under the spread that the next three readings reach, so that run stays red
        // and stores nothing.
        stability.setText("0.49");
        click(R.id.btnRunSample);
        sample(20.0, "20.0 red");
        sample(20.5, "20.0 20.5 red");
        sample(21.0, "20.0 20.5 21.0 red");          // 20.0 and 21.0 lie 0.5 from their average
        // At 0.5, the next 20.0 pushes out the oldest reading. The window 20.5, 21.0, 20.0 still
        // averages 20.5 with its edges exactly 0.5 away, which counts as stable. The stored row
        // takes 22.0 from the broadcast and 20.5 as the device value, making ten rows.
        stability.setText("0.5");
        sample(20.0, "20.5 21.0 20.0 green");
        assertEquals(activity.getString(R.string.sample_added), ShadowToast.getTextOfLatestToast());
        assertEquals("5.0|5.0 10.0|10.0 15.0|15.0 22.0|20.5 25.0|25.0 30.0|30.0 35.0|35.0 40.0|40.0 45.0|45.0 50.0|50.0", rows());

        // A new run clears the labels. 20.0, 20.1 and 20.2 stay within 0.1 of their average, so
        // the run is stable, but with ten rows the page shows the limit dialog and the count stays
        // 10.
        click(R.id.btnRunSample);
        sample(20.0, "20.0 red");
        sample(20.1, "20.0 20.1 red");
        sample(20.2, "20.0 20.1 20.2 green");
        assertEquals(activity.getString(R.string.max_calibration_reached),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(10, list().getAdapter().getCount());
    }

    /** An empty stability starts no run; a stable sample with no reference typed is not stored. */
    @Test
    public void noRunWithoutStabilityNoRowWithoutReference() throws Exception {
        dataHand.setSamplePeriod(50).setTemperature(21.5);
        activity = link.openFromDrawer(R.id.calibration);
        EditText stability = activity.findViewById(R.id.txtBxStability);
        // The default band text is kept so it can be put back after the empty case.
        String band = stability.getText().toString();
        stability.setText("");
        click(R.id.btnRunSample);
        assertEquals("Enter the stability first", ShadowToast.getTextOfLatestToast());
        // An empty band is rejected before any command is chosen, so the handler's selected
        // command stays at its default request.
        assertEquals(CommandFlags.DEFAULT_REQUEST, CommandHandler.getSelectedCommand());

        stability.setText(band);
        click(R.id.btnRunSample);
        // The steady 21.5 makes the run stable, but with no reference typed the page asks for one
        // and the table stays empty.
        await("Enter the reference value, then run the sample again", ShadowToast::getTextOfLatestToast);
        assertEquals("", rows());
    }

    /** One auto-reference reading (reference 22.0) as BluetoothServices broadcasts it; waits until the labels show it. */
    private void sample(double reading, String shown) throws Exception {
        // Each reading fills the next label, and 22.0 is the reference an auto-reference row is
        // stored with, as the 22.0|20.5 row shows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("calibration_fact_auto_stream_broadcast")
                .putExtra("calibration_fact_auto_stream_data", new StreamSample(2, reading, 22.0)));
        await(shown, this::labels);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sample labels left to right (those at their default left out), then their colour. */
    private String labels() {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.lblSampleValueLeft, R.id.lblSampleValueCentre, R.id.lblSampleValueRight}) {
            String value = activity.<TextView>findViewById(id).getText().toString();
            // Labels still holding the default stream text are skipped, so a run with one reading
            // gives, for example, "20.0 red".
            if (!value.equals(activity.getString(R.string.default_stream))) shown.append(value).append(' ');
        }
        // Only the left label's background is read. The success colour means green, and any other
        // colour counts as red.
        int colour = ((ColorDrawable) activity.findViewById(R.id.lblSampleValueLeft).getBackground()).getColor();
        return shown.append(colour == ContextCompat.getColor(activity, R.color.nl_success) ? "green" : "red").toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.lstVwCalibrationData);
    }

    /** The table's rows as shown: reference|datahand, space separated. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Passing no view to recycle builds a fresh row for each position, so rows off screen
            // are read too.
            View row = list().getAdapter().getView(i, null, list());
            rows.append(i > 0 ? " " : "").append(row.<TextView>findViewById(R.id.lblReferenceInstrumentData).getText())
                    .append('|').append(row.<TextView>findViewById(R.id.lblDataHandData).getText());
        }
        return rows.toString();
    }
}
