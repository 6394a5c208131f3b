package net.dravonex.nowlogapp.activity;

import static net.dravonex.nowlogapp.stub.DataHandRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.stub.DataHandDevice;
import net.dravonex.nowlogapp.stub.DataHandRule;

@RunWith(RobolectricTestRunner.class)
public class ClassicDeviceTest {
    @Rule
    public final DataHandRule link = new DataHandRule();

    private MainActivity startWithRememberedDevice() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView voltage = activity.findViewById(R.id.lblVoltageValue);
        await("the first general info", () -> voltage.getText().length() > 0);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J14: the header and Home follow the device's general info; a lost link is started again. */
    @Test
    public void showsLiveStatusAndReconnects() throws Exception {
        DataHandDevice dataHand = link.dataHand.setVoltage(3.7).setCalibrated(true)
                .setSensorType(DataHandDevice.INFRARED).setTemperature(4.5).setGeneralInfoPeriod(200);
        BluetoothDevice device = link.remembered();
        final MainActivity activity = startWithRememberedDevice();
        final View screen = activity.getWindow().getDecorView();

        assertEquals("3.7V", text(screen, R.id.lblVoltageValue));
        TextView status = activity.findViewById(R.id.lblCalibrationStatus);
        assertEquals("Calibrated", status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.nl_success), status.getCurrentTextColor());
        ImageView sensor = activity.findViewById(R.id.imgVwSensorType);
        assertEquals(R.drawable.ic_infrared, shadowOf(sensor.getDrawable()).getCreatedFromResId());
        assertEquals("4.5", text(screen, R.id.lblCurrentTemp));
        assertEquals("°C", text(screen, R.id.lblUnitTYpe));

        dataHand.setUnit(DataHandDevice.FAHRENHEIT);
        await("Fahrenheit on Home", () -> "°F".equals(text(screen, R.id.lblUnitTYpe)));
        assertEquals("40.1", text(screen, R.id.lblCurrentTemp));

        // the link is lost: the host reports it, or a connect fails; either way it is started again
        dataHand.setVoltage(3.5).setCalibrated(false).setSensorType(DataHandDevice.PROBE).disconnect();
        dataHand.aclDisconnected(device);
        await("the reconnected device", () -> "3.5V".equals(text(screen, R.id.lblVoltageValue)));
        assertEquals("Not calibrated", status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.nl_danger), status.getCurrentTextColor());
        assertEquals(R.drawable.ic_probe, shadowOf(sensor.getDrawable()).getCreatedFromResId());
        dataHand.setVoltage(3.3).disconnect();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CONNECTION_ERROR"));
        await("the device once more", () -> "3.3V".equals(text(screen, R.id.lblVoltageValue)));
    }

    /** J15: the header calibration icon shows the device's certificate: operator, date, table. */
    @Test
    public void showsCalibrationCertificate() throws Exception {
        link.dataHand.setCalibrationDate(1700000000L).setTable(true, DataHandDevice.PROBE,
                new DataHandDevice.Table("Jane Doe", 1690000000L, new float[]{0.5f, 70.25f}, new float[]{0.4f, 70.5f}));
        link.remembered();
        MainActivity activity = startWithRememberedDevice();

        activity.findViewById(R.id.imgVwGetCalibrationInfo).performClick();
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        await("the certificate dialog", () -> ShadowDialog.getLatestDialog() != waiting);
        assertFalse(waiting.isShowing());
        Dialog certificate = ShadowDialog.getLatestDialog();
        assertTrue(certificate.isShowing());
        assertEquals("Jane Doe", text(certificate.getWindow().getDecorView(), R.id.lblOperatorsName));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy '@' HH:mm", Locale.ENGLISH).format(new Date(1700000000000L)),
                text(certificate.getWindow().getDecorView(), R.id.lblCalibratedAt));
        ListView rows = certificate.findViewById(R.id.lstVwCalibrationData);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("70.5", text(row, R.id.lblReferenceInstrumentData));
        assertEquals("70.2", text(row, R.id.lblDataHandData));
    }
}
