/*
 * Robolectric test with a single method that wires the app to a local NowlogServer and a
 * DataHandDevice, lets it run briefly and records what Home shows. Order matters: the server URL
 * goes into the system property that RestUtility reads on every request, and the device is
 * attached, bonded and stored as last used before MainActivity is built. Teardown runs in finally,
 * so the device and server are released even when a step fails.
 */
package net.dravonex.nowlogapp;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.NowlogServer;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would find it here: the server and DataHand stand-ins up, the device
 * remembered and bonded, MainActivity run by Robolectric (its host). Prints the header and draws the
 * screen to target/app-run.png. Run with: mvn -B -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        NowlogServer server = NowlogServer.start(0, new File("stubs/server/users.properties"), new File("target/server-inbox"));
        // The URL uses the port the running server reports, not the 0 handed to start.
        System.setProperty("nowlog.server", "http://127.0.0.1:" + server.port() + "/");
        DataHandDevice dataHand = new DataHandDevice().setVoltage(3.7).setTemperature(4.5);
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            dataHand.attach();
            dataHand.bond(dataHand.device());
            SharePrefUtility.storeLastUsedBluetoothDevice(RuntimeEnvironment.getApplication(),
                    DataHandDevice.ADDRESS, dataHand.name(), SharePrefUtility.CLASSIC);
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // About 3 s of wall time in 100 ms steps: background threads get to run, and after
            // each sleep the main looper executes whatever they posted to it.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the host's broadcast for the link the app opened, which Robolectric does not send
            if (dataHand.isConnected()) {
                dataHand.aclConnected(dataHand.device());
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("NowLog: device " + text(activity, R.id.lblBluetoothName)
                    + ", voltage " + text(activity, R.id.lblVoltageValue)
                    + ", " + text(activity, R.id.lblCalibrationStatus)
                    + ", temperature " + text(activity, R.id.lblCurrentTemp));
            // Draws the decor view at the size the @Config qualifiers gave it; the NATIVE graphics
            // mode lets the Canvas actually render it.
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist; try-with-resources closes the file even if
            // compress fails.
            try (FileOutputStream out = new FileOutputStream("target/app-run.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Runs even after a failed step; the device is detached before the server stops.
            dataHand.detach();
            server.stop();
        }
    }

    private CharSequence text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view prints as empty rather than throwing, so the summary line still comes
        // out.
        return view == null ? "" : view.getText();
    }
}
