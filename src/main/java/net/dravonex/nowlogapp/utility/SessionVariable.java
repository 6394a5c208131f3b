/*
 * Process-wide static state: a fixed UUID, one ConnectionService and four calibration table lists
 * that start empty. The lists are shared by reference, so a change made by one caller is seen by
 * all the others.
 */
package net.dravonex.nowlogapp.utility;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.UUID;

import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.bluetooth.ConnectionService;

public class SessionVariable {

    public static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @SuppressLint("StaticFieldLeak")
    public static ConnectionService connectionService;

    public static ArrayList<CalibrationTable> tableFactoryProbe = new ArrayList<>();
    public static ArrayList<CalibrationTable> tableFactoryIr = new ArrayList<>();

    public static ArrayList<CalibrationTable> tableCertProbe = new ArrayList<>();
    public static ArrayList<CalibrationTable> tableCertIr = new ArrayList<>();
}
