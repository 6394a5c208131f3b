/*
 * Formats epoch milliseconds with one of the patterns below, in the device's default time zone and
 * with English names for months and days.
 */
package net.dravonex.nowlogapp.utility;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtility {

    public static final String LOG_REPORT_NAME = "dd-MM-yyyy HH:mm:ss";
    public static final String VERSION_DATE_MODIFIED = "dd/MM/yyyy '@' HH:mm";
    public static final String ITEM_LIST_LOG_DATE = "dd/MM/yyyy HH:mm";

    public static String epochToDateString(String _dateFormat, long _dateEpoch) {
        SimpleDateFormat sdf = new SimpleDateFormat(_dateFormat, Locale.ENGLISH);
        return sdf.format(_dateEpoch);
    }
}
