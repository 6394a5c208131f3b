/*
 * Checks the engineer settings page against the device stub. It covers the labels filled from the
 * device's general info, each setting changed through its dialog and confirmed by a toast once the
 * stub accepts it, and the scanner activity the menu opens for each Bluetooth type. The second
 * test checks that empty number inputs send no command. shown() joins the eight setting labels
 * with '|' so one string covers the page. click() resets toasts, so confirmed() can only match a
 * new confirmation.
 */
package net.dravonex.nowlogapp.fragments;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.BluetoothScannerBle;
import net.dravonex.nowlogapp.activity.BluetoothScannerClassic;
import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;

@RunWith(RobolectricTestRunner.class)
public class EngineerSettingTest {

    @Rule
    public final DataHandRule link = new DataHandRule();
    private final DataHandDevice dataHand = link.dataHand;
    private MainActivity activity;

    /** J16: shows the device's settings, changes each on the device with its confirmation, picks the scanner type. */
    @Test
    public void showsAndChangesEachSettingOnTheDevice() throws Exception {
        // The stub's timeouts are in seconds, so 300 and 600 show as 5 min and 10 min.
        dataHand.setFirmwareVersion(1, 4, 2).setUid(200123).setUnit(DataHandDevice.CELSIUS).setLaser(1)
                .setTimeoutStandby(300).setTimeoutSleep(600);
        activity = link.openFromDrawer(R.id.engineerSetting);
        String opened = shown();      // from the general info MainActivity passed on; the mode label waits for the next one
        // A failed check reports the whole joined text. Only the leading fields are compared,
        // since the mode label is still empty.
        assertTrue(opened, opened.startsWith("Version: 1.4.2|200123|DataHand 200|°C|Enabled|5 min|10 min|"));

        click(R.id.imgBtnUnitType);
        // The unit is confirmed by clicking the Fahrenheit radio button alone, with no OK step
        // before the toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.rdBtnFahrenheit).performClick();
        confirmed(R.string.unit_type_changed);
        assertEquals(DataHandDevice.FAHRENHEIT, dataHand.unit());

        type(R.id.imgBtnUid, R.id.txtBxIntInput, "4567");
        confirmed(R.string.uid_changed);
        assertEquals(4567, dataHand.uid());

        type(R.id.imgBtnBluetoothName, R.id.txtBxStringValue, "Kitchen");
        confirmed(R.string.name_ext_changed);
        assertEquals("Kitchen", dataHand.name());

        for (String minutes : new String[]{"7", null}) {     // 7 minutes, then disabled
            click(R.id.imgBtnRunToStandby);
            // A null text leaves the field empty. Typed minutes reach the device as seconds, so 7
            // gives 420. Unticking the box disables standby, which the stub stores as 1.
            ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.txtBxIntInput).setText(minutes);
            ShadowDialog.getLatestDialog().<CheckBox>findViewById(R.id.chkBxEnableStandby).setChecked(minutes != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            confirmed(R.string.timeout_settings_changed);
            assertEquals(minutes != null ? 420 : 1, dataHand.timeoutStandby());
        }

        type(R.id.imgBtnStandbyToSleep, R.id.txtBxIntInput, "15");
        confirmed(R.string.timeout_settings_changed);
        // 15 minutes reaches the device as 900 seconds.
        assertEquals(900, dataHand.timeoutSleep());

        click(R.id.imgBtnEnableLaser);
        ShadowDialog.getLatestDialog().findViewById(R.id.rdBtnLaserDisable).performClick();
        confirmed(R.string.laser_enable_changed);
        assertEquals(0, dataHand.laser());

        // The stub sends general info again so the labels refresh: laser and standby read
        // Disabled, sleep reads 15 min, and the mode reads Classic before it is switched to BLE.
        dataHand.sendGeneralInfo();
        await("Version: 1.4.2|4567|Kitchen|°F|Disabled|Disabled|15 min|Classic", this::shown);
        click(R.id.imgBluetoothMode);
        confirmed(R.string.ble_mode);
        assertTrue(dataHand.bleMode());

        click(R.id.btnFactoryReset);
        confirmed(R.string.factory_reset);
        // The stub counts resets, so exactly one reset command arrived.
        assertEquals(1, dataHand.factoryResets());

        // Each switch position decides which scanner activity the menu item starts.
        SwitchCompat bluetoothType = activity.findViewById(R.id.switchBluetoothType);
        bluetoothType.setChecked(true);
        assertEquals(BluetoothScannerBle.class.getName(), scannerOpened());
        bluetoothType.setChecked(false);
        assertEquals(BluetoothScannerClassic.class.getName(), scannerOpened());
    }

    /** An empty UID, standby-to-sleep or run-to-standby time sends nothing and waits for no answer. */
    @Test
    public void emptyNumbersSendNothing() throws Exception {
        activity = link.openFromDrawer(R.id.engineerSetting);
        // An empty UID sends nothing, so after idling the latest dialog is not showing.
        type(R.id.imgBtnUid, R.id.txtBxIntInput, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // no waiting dialog
        type(R.id.imgBtnStandbyToSleep, R.id.txtBxIntInput, "");
        // With standby enabled but no minutes, OK leaves the dialog open and no command is chosen.
        click(R.id.imgBtnRunToStandby);
        Dialog standby = ShadowDialog.getLatestDialog();
        standby.<CheckBox>findViewById(R.id.chkBxEnableStandby).setChecked(true);
        standby.<EditText>findViewById(R.id.txtBxIntInput).setText("");
        standby.findViewById(R.id.btnOk).performClick();
        assertTrue(standby.isShowing());
        assertEquals(CommandFlags.DEFAULT_REQUEST, CommandHandler.getSelectedCommand());
    }

    private String scannerOpened() {
        shadowOf(activity).clickMenuItem(R.id.selectPairedBluetooth);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String shown() {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.lblVersionDisplay, R.id.lblUID, R.id.lblNameExt, R.id.lblUnitType, R.id.lblEnableLaser,
                R.id.lblRunToStandby, R.id.lblStandbyToSleep, R.id.lblBluetoothMode}) {
            // Text is trimmed so padding in the labels does not enter the joined string.
            shown.append(shown.length() > 0 ? "|" : "").append(activity.<TextView>findViewById(id).getText().toString().trim());
        }
        return shown.toString();
    }

    private void click(int id) {
        // Clearing toasts before each click means confirmed() waits for the toast this action
        // causes, not an earlier one with the same text.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens an input dialog, types the value and presses OK. */
    private void type(int button, int input, String value) {
        click(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Alert-dialog settings are accepted with the positive button. The caller waits for any
        // toast.
        dialog.<EditText>findViewById(input).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the device's confirmation toast. */
    private void confirmed(int message) throws Exception {
        await(activity.getString(message), ShadowToast::getTextOfLatestToast);
    }
}
