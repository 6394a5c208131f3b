/*
 * Checks the engineer mode switch in the header of MainActivity's drawer. A PIN dialog decides
 * whether the switch stays on, whether four drawer entries show, and whether the mode is kept in
 * preferences. typePin clicks the switch, fills the dialog's input, presses the positive button
 * and idles the main looper, so the result is applied before any assert. stored reads the
 * preference flag, and assertEntriesVisible checks all four entries against one expected state.
 */
package net.dravonex.nowlogapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@RunWith(RobolectricTestRunner.class)
public class EngineerModeTest {

    /** J3: PIN 0000 shows the four engineer entries and stores the mode, which a restart keeps; switching off hides them. */
    @Test
    public void rightPinUnlocksAndSurvivesRestart() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Switch engineer = engineerSwitch(activity);
        typePin(engineer, "0000");
        assertTrue(engineer.isChecked());
        assertEntriesVisible(activity, true);
        assertTrue(stored(activity));

        // A second activity reads the stored flag as it is created, which is how a restart is
        // checked here.
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertTrue(engineerSwitch(restarted).isChecked());
        assertEntriesVisible(restarted, true);

        // Turning the switch off goes through no dialog and clears the stored flag straight away.
        engineerSwitch(restarted).setChecked(false);
        assertEntriesVisible(restarted, false);
        assertFalse(stored(restarted));
    }

    /** J3: a wrong or an empty PIN is refused with incorrect_pin, the switch goes off, the entries stay hidden. */
    @Test
    public void wrongOrEmptyPinIsRefused() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Both PINs are tried on the same activity. The toast is reset first so each round checks
        // its own message.
        for (String pin : new String[]{"1234", ""}) {
            ShadowToast.reset();
            Switch engineer = engineerSwitch(activity);
            typePin(engineer, pin);
            assertEquals(activity.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
            assertFalse(engineer.isChecked());
            assertEntriesVisible(activity, false);
            assertFalse(stored(activity));
        }
    }

    private static Switch engineerSwitch(MainActivity activity) {
        return activity.<NavigationView>findViewById(R.id.navigationView).getHeaderView(0).findViewById(R.id.switchEngineerMode);
    }

    /**
     * The switch click must open the PIN dialog; the test fails here if it is not showing.
     */
    private static void typePin(Switch engineer, String pin) {
        engineer.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.<EditText>findViewById(R.id.txtBxIntInput).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing key reads as false, so an app that has never stored the flag counts as not in
     * engineer mode.
     */
    private static boolean stored(Context context) {
        return context.getSharedPreferences(SharePrefUtility.ENGINEER_MODE_PREF, Context.MODE_PRIVATE)
                .getBoolean(SharePrefUtility.IS_ENGINEER, false);
    }

    private static void assertEntriesVisible(MainActivity activity, boolean visible) {
        Menu drawer = activity.<NavigationView>findViewById(R.id.navigationView).getMenu();
        for (int id : new int[]{R.id.engineerSetting, R.id.calibration, R.id.firmwareUpdate, R.id.onlineCertificate}) {
            assertEquals(visible, drawer.findItem(id).isVisible());
        }
    }
}
