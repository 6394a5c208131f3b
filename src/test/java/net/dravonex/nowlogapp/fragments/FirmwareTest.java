/*
 * Tests the firmware update page against blob storage in a local emulator, plus the device stub
 * and the server stub. Blobs put into two containers appear as version rows named from their file
 * names. Choosing a row and pressing update downloads the blob to a file beside the app's files
 * directory and sends it to the stub in chunks. Other tests check the device time-out toast, that
 * the page opens without waiting for storage, and that a cancelled or failed download sends no
 * command. Relay sits between the app and storage so a test can stall traffic by setting hold.
 */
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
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
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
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
    /** Kept while this JVM runs: a connection it holds is never answered. */
    private static Relay relay;

    /** J19: lists both containers, ticks the tapped row, downloads it and uploads it to the device in chunks. */
    @Test
    public void listsVersionsAndUploadsTheChosenOne() throws Exception {
        byte[] firmware = new byte[300];     // 2 whole chunks of 123 bytes and 54 over
        // A fixed seed gives the same bytes on every run.
        new Random(19).nextBytes(firmware);
        // Rows come from the version in each blob's name, so this container lists V1.2.3 and
        // V1.3.0. The second blob's last-modified time is kept to check its row's date.
        putBlob("dh-bt", "DH-BT-1.2.3-firmware.bin", new byte[]{1, 2, 3});
        long uploaded = putBlob("dh-bt", "DH-BT-1.3.0-firmware.bin", firmware).getProperties().getLastModified().getTime();
        putBlob("dh-nl", "DH-NL-2.0.1-firmware.bin", new byte[]{4});

        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = link.openFromDrawer(R.id.firmwareUpdate);
        ListView list = activity.findViewById(R.id.lstViewVersionNumber);
        await("V1.2.3 V1.3.0", () -> rows(list));
        // rdBtnDravonex lists the other container's single version, and rdBtnBluetherm goes back
        // to the first.
        activity.findViewById(R.id.rdBtnDravonex).performClick();
        await("V2.0.1", () -> rows(list));
        activity.findViewById(R.id.rdBtnBluetherm).performClick();
        await("V1.2.3 V1.3.0", () -> rows(list));
        // Tapping position 1 ticks that row only, and a fresh view of row 0 shows it unticked.
        list.performItemClick(null, 1, 1);
        View row = row(list, 1);
        assertTrue(row.<CheckedTextView>findViewById(R.id.chkTxtVwSelectedVersion).isChecked());
        assertFalse(row(list, 0).<CheckedTextView>findViewById(R.id.chkTxtVwSelectedVersion).isChecked());
        assertEquals(DateUtility.epochToDateString(DateUtility.VERSION_DATE_MODIFIED, uploaded),
                row.<TextView>findViewById(R.id.lblVersionCreated).getText().toString());

        // Update first shows the start message. The completion toast follows the upload, after
        // which both the downloaded file and the stub's copy must equal the blob's bytes.
        activity.findViewById(R.id.btnUpdateFirmware).performClick();
        AlertDialog started = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.start_firmware_update), shadowOf(started).getMessage().toString());
        await(activity.getString(R.string.firmware_upload_complete), ShadowToast::getTextOfLatestToast);
        assertArrayEquals(firmware, Files.readAllBytes(new File(app.getFilesDir().getParent(), "firmware.bin").toPath()));
        assertArrayEquals(firmware, dataHand.firmware());

        // The upload also started LoadingDialog through the application. Building it from that
        // intent shows its progress dialog.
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
        // The stub reports general info every 50 ms and times out after 100 ms. The test checks
        // only that the page shows the time-out toast.
        putBlob("dh-bt", "DH-BT-1.2.3-firmware.bin", new byte[5000]);
        dataHand.setGeneralInfoPeriod(50).setFirmwareTimeout(100);
        MainActivity activity = link.openFromDrawer(R.id.firmwareUpdate);
        ListView list = activity.findViewById(R.id.lstViewVersionNumber);
        // Waiting for the row means the click never lands on an empty list.
        await(true, () -> rows(list).contains("V1.2.3"));
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.btnUpdateFirmware).performClick();
        await(activity.getString(R.string.connection_time_out), ShadowToast::getTextOfLatestToast);
    }

    /**
     * The page does not wait for storage; Cancel during the download, and a download that fails
     * (toast), send nothing to the device.
     */
    @Test
    public void slowStorageCancelAndFailedDownloadSendNothing() throws Exception {
        // The blob is put and deleted at once, so the container exists but lists nothing.
        putBlob("dh-bt", "DH-BT-0.0.1-firmware.bin", new byte[1]).delete();    // dh-bt, listed first, exists
        CloudBlockBlob blob = putBlob("dh-nl", "DH-NL-9.0.0-firmware.bin", new byte[1000]);
        String storage = System.getProperty("nowlog.storage");
        try {
            MainActivity activity = link.openFromDrawer(R.id.homeDisplay);
            // The relay exists before the storage address changes. While hold is set, the listing
            // request gets no answer.
            relay = new Relay();
            relay.hold = true;
            // Only the port is rewritten: the emulator's 10000 becomes the relay's port, for
            // example 54321.
            System.setProperty("nowlog.storage", storage.replace(":10000/", ":" + relay.server.getLocalPort() + "/"));
            long opening = System.currentTimeMillis();
            activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(R.id.firmwareUpdate, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The page opens within 2 seconds with an empty list, so it does not block on the
            // stalled listing.
            assertTrue(System.currentTimeMillis() - opening < 2000);
            ListView list = activity.findViewById(R.id.lstViewVersionNumber);
            assertEquals("", rows(list));
            ListAdapter empty = list.getAdapter();
            relay.hold = false;
            await(true, () -> list.getAdapter() != empty);      // the list comes once storage answers

            activity.findViewById(R.id.rdBtnDravonex).performClick();
            await(true, () -> rows(list).contains("V9.0.0"));
            // The row is found by its text, since its position depends on what else the container
            // holds.
            list.performItemClick(null, Arrays.asList(rows(list).split(" ")).indexOf("V9.0.0"), 0);
            // Holding again stalls the download, and the start dialog's neutral button cancels it.
            relay.hold = true;
            activity.findViewById(R.id.btnUpdateFirmware).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowToast.reset();
            for (boolean hold : new boolean[]{true, false}) {      // cancelled while the download waits, and after it ends
                relay.hold = hold;
                // Each pass waits a second for any late result and then idles. No toast and the
                // default command mean the cancelled download started no upload.
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(0, ShadowToast.shownToastCount());
                assertEquals(CommandFlags.DEFAULT_REQUEST, CommandHandler.getSelectedCommand());
            }

            // With the blob gone the download fails and the error toast shows, yet still no
            // command is chosen.
            blob.delete();
            activity.findViewById(R.id.btnUpdateFirmware).performClick();
            await("error: firmware is not downloaded", ShadowToast::getTextOfLatestToast);
            assertEquals(CommandFlags.DEFAULT_REQUEST, CommandHandler.getSelectedCommand());
        } finally {
            // The storage address and blob are restored even if a check fails, so later tests
            // reach storage directly again.
            System.setProperty("nowlog.storage", storage);
            blob.deleteIfExists();
        }
    }

    /** Passes connections on to Azurite; while held, nothing is passed on either way. */
    private static final class Relay {
        /**
         * Port 0 takes any free port, and binding to loopback keeps the relay local.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Volatile, so the pipe threads see the test's changes at once.
         */
        volatile boolean hold;

        Relay() throws IOException {
            // The accept loop runs on its own daemon thread. Each accepted connection opens one to
            // port 10000 and two pipes, one per direction.
            daemon(() -> {
                while (true) {
                    Socket app = server.accept();
                    Socket azurite = new Socket("127.0.0.1", 10000);
                    daemon(() -> pipe(app, azurite));
                    daemon(() -> pipe(azurite, app));
                }
            });
        }

        /**
         * Bytes already read wait in the buffer while hold is set and are written once it clears.
         * read returns -1 at end of stream, which ends the loop and half-closes the other side so
         * it sees the end too.
         */
        private void pipe(Socket from, Socket to) throws Exception {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                while (hold) Thread.sleep(20);
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        }

        private interface Work {
            void run() throws Exception;
        }

        /**
         * Daemon threads do not keep the JVM alive, and any exception, such as a closed socket,
         * ends the thread quietly.
         */
        private static void daemon(Work work) {
            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (Exception ended) {
                    // the connection or the test is over
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static View row(ListView list, int position) {
        // No recycled view is passed, so each call inflates and binds a new row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rows(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Version labels are joined with spaces, for example "V1.2.3 V1.3.0", and an empty
            // adapter gives "".
            names.append(i > 0 ? " " : "").append(row(list, i).<TextView>findViewById(R.id.lblVersionNumber).getText());
        }
        return names.toString();
    }
}
