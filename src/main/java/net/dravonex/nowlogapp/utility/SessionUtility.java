/*
 * Keeps the current sensor type and calibration type in static fields shared across the app. It
 * also judges a logged reading against its item's thresholds and maps that result to a success or
 * danger color.
 */
package net.dravonex.nowlogapp.utility;

import android.content.Context;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.domain.ListItemLog;

public class SessionUtility {

    public static final int THERMOCOUPLE = 1, INFRARED = 2;
    public static int selectedSensorType = THERMOCOUPLE;

    public static final int FACTORY_CALIBRATION = 0, CERTIFICATE_CALIBRATION = 1;
    public static int calibrationType = FACTORY_CALIBRATION;

    public static boolean isCertCalibration() {
        return calibrationType == CERTIFICATE_CALIBRATION;
    }

    public static boolean isFactoryCalibration() {
        return calibrationType == FACTORY_CALIBRATION;
    }

    /**
     * A reading passes only when it is strictly between the low and high thresholds. With low 0
     * and high 75, a reading of 74.9 passes while 75 and 0 both fail.
     */
    public static boolean isPassed(ListItemLog eachLogItem) {
        double thresHigh = eachLogItem.getListItem().getThreshold_high();
        double thresLow = eachLogItem.getListItem().getThreshold_low();
        double currentTemp = eachLogItem.getReading();

        if (currentTemp >= thresHigh) {
            return false;
        } else return !(currentTemp <= thresLow);
    }

    public static int getStatusColor(Context _context, ListItemLog eachLogItem) {
        if (isPassed(eachLogItem)) {
            return _context.getResources().getColor(R.color.nl_success);
        } else {
            return _context.getResources().getColor(R.color.nl_danger);
        }
    }

}
