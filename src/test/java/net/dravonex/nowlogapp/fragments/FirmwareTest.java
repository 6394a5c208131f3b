package net.dravonex.nowlogapp.fragments;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static net.dravonex.nowlogapp.utility.AzureAccountStorageUtilityTest.putBlob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.LoadingDialog;
import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;
import net.dravonex.nowlogapp.stub.NowlogServerRule;
import net.dravonex.nowlogapp.utility.DateUtility;

/** Needs Azurite's blob service (stubs/azurite/start.sh), as .ci/run starts it. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Rule
    public final NowlogServerRule server = new NowlogServerRule();
    @Rule
    public final DataHandRule link = new DataHandRule();   // its fresh LocalBroadcastManager: LoadingDialog starts in this test's app
    private final DataHandDevice dataHand = link.dataHand;

    /** J19: lists both containers, ticks the tapped row, downloads it and uploads it to the device in chunks. */
    @Test
    public void listsVersionsAndUploadsTheChosenOne() throws Exception {
        byte[] firmware = new byte[300];     // 2 whole chunks of 123 bytes and 54 over
        new Random(19).nextBytes(firmware);
        putBlob("dh-bt", "DH-BT-1.2.3-firmware.bin", new byte[]{1, 2, 3});
        long uploaded = putBlob("dh-bt", "DH-BT-1.3.0-firmware.bin", firmware).getProperties().getLastModified().getTime();
        putBlob("dh-nl", "DH-NL-2.0.1-firmware.bin", new byte[]{4});

        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = link.openFromDrawer(R.id.firmwareUpdate);
        ListView list = activity.findViewById(R.id.lstViewVersionNumber);
        assertEquals("V1.2.3 V1.3.0", rows(list));
        activity.findViewById(R.id.rdBtnDravonex).performClick();
        assertEquals("V2.0.1", rows(list));
        activity.findViewById(R.id.rdBtnBluetherm).performClick();
        list.performItemClick(null, 1, 1);
        View row = row(list, 1);
        assertTrue(row.<CheckedTextView>findViewById(R.id.chkTxtVwSelectedVersion).isChecked());
        assertFalse(row(list, 0).<CheckedTextView>findViewById(R.id.chkTxtVwSelectedVersion).isChecked());
        assertEquals(DateUtility.epochToDateString(DateUtility.VERSION_DATE_MODIFIED, uploaded),
                row.<TextView>findViewById(R.id.lblVersionCreated).getText().toString());

        activity.findViewById(R.id.btnUpdateFirmware).performClick();
        AlertDialog started = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.start_firmware_update), shadowOf(started).getMessage().toString());
        await(activity.getString(R.string.firmware_upload_complete), ShadowToast::getTextOfLatestToast);
        assertArrayEquals(firmware, Files.readAllBytes(new File(app.getFilesDir().getParent(), "firmware.bin").toPath()));
        assertArrayEquals(firmware, dataHand.firmware());

        assertFalse(started.isShowing());
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingDialog.class.getName(), loading.getComponent().getClassName());
        LoadingDialog loadingDialog = Robolectric.buildActivity(LoadingDialog.class, loading).setup().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // opening the Firmware page again closes the LoadingDialog the upload left open
        activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.firmwareUpdate, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadingDialog.isFinishing());
    }

    /** The device stops hearing from the app during the upload (the app pauses after every 10 frames). */
    @Test
    public void deviceTimeOutIsShown() throws Exception {
        putBlob("dh-bt", "DH-BT-1.2.3-firmware.bin", new byte[5000]);
        dataHand.setGeneralInfoPeriod(50).setFirmwareTimeout(100);
        MainActivity activity = link.openFromDrawer(R.id.firmwareUpdate);
        activity.<ListView>findViewById(R.id.lstViewVersionNumber).performItemClick(null, 0, 0);
        activity.findViewById(R.id.btnUpdateFirmware).performClick();
        await(activity.getString(R.string.connection_time_out), ShadowToast::getTextOfLatestToast);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? " " : "").append(row(list, i).<TextView>findViewById(R.id.lblVersionNumber).getText());
        }
        return names.toString();
    }
}
