package net.dravonex.nowlogapp.stub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.MainActivity;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

/**
 * The classic DataHand stand-in for one test: the adapter on, no command or local receiver left
 * from an earlier test (Robolectric keeps the app's statics), the device attached to the app's
 * socket (and detached after, ending the app's link).
 */
public class DataHandRule extends ExternalResource {
    /**
     * A new device for each rule instance, so settings one test makes on it never reach the next
     * test.
     */
    public final DataHandDevice dataHand = new DataHandDevice();

    @Override
    protected void before() throws Exception {
        freshLocalBroadcasts();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CommandHandler.resetCommand();
        // Attached last: from here the device sends general-info frames on its own, so the adapter
        // and command state are set before the first one arrives.
        dataHand.attach();
    }

    @Override
    protected void after() {
        dataHand.detach();
        try {   // the app's read ends, so its link does not outlive the test
            // This is the same shared socket the app reads, so closing its feeder reaches the
            // app's pending read.
            shadowOf(dataHand.device().createRfcommSocketToServiceRecord(SessionVariable.MY_UUID_INSECURE))
                    .getInputStreamFeeder().close();
        } catch (IOException e) {
            // after() cannot throw a checked exception.
            throw new AssertionError(e);
        }
        CommandHandler.resetCommand();
        freshLocalBroadcasts();   // nor do its screens hear the next test
    }

    private static void freshLocalBroadcasts() {
        try {
            // Dropping the singleton makes the next getInstance build a new manager with no
            // receivers. A renamed field fails every test here.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Bonds the device and stores it as the last used classic device, as MainActivity finds it. */
    public BluetoothDevice remembered() {
        BluetoothDevice device = dataHand.device();
        dataHand.bond(device);
        SharePrefUtility.storeLastUsedBluetoothDevice(RuntimeEnvironment.getApplication(),
                DataHandDevice.ADDRESS, dataHand.name(), SharePrefUtility.CLASSIC);
        return device;
    }

    /** Remembered, bonded device, engineer mode on, MainActivity connected (header voltage shown); then the drawer entry. */
    public MainActivity openFromDrawer(int entry) throws Exception {
        remembered();
        SharePrefUtility.storeEngineeringMode(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView voltage = activity.findViewById(R.id.lblVoltageValue);
        // 3.7V is the device's default voltage, so it appears once a general-info frame has
        // reached the app. A test that changes the voltage first waits 10 s and fails.
        await("3.7V", voltage::getText);
        activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(entry, 0);
        // Runs what the menu action posted before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles the main looper until actual shows expected (both as text), for at most 10 s. */
    public static void await(Object expected, Callable<?> actual) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = String.valueOf(actual.call());
            if (shown.equals(String.valueOf(expected))) return;
            // Past the deadline the two values differ, so this always fails and shows both.
            if (System.currentTimeMillis() > deadline) assertEquals(String.valueOf(expected), shown);
            // Gives the device's threads time to send between idles.
            Thread.sleep(20);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Keeps every local broadcast of these actions from now on. */
    public static List<Intent> localBroadcasts(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Stays registered until after() drops the manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
