/*
 * Holds the database file name and version, plus the table and column names shared by the code in
 * the database package.
 */
package net.dravonex.nowlogapp.database;

public class DatabaseInfo {
    static final String DB_NAME = "dravonex.db";
    /**
     * Raising or lowering this number makes MySQLiteHelper drop and recreate every table on the
     * next open, which erases all stored rows.
     */
    static final int DB_VERSION = 17;

    /**
     * Column names are shared across tables; id, created_at and updated_at appear in all six
     * tables.
     */
    public static final String ID = "id";

    public static final String CHECK_LIST_ID = "checklist_id";
    public static final String LIST_ITEM_ID = "list_item_id";
    public static final String USER_ID = "user_id";
    public static final String RECORDED_TEMP = "recorded_temp";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String CORRECTIVE_ACTION = "corrective_action";
    public static final String NOTE = "note";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";

    public static final String NAME = "name";
    public static final String THRESHOLD_HIGH = "threshold_high";
    public static final String THRESHOLD_LOW = "threshold_low";

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME  = "last_name";
    public static final String ACTION = "action";

    //TABLES
    public static final String CHECKLIST_TBL = "checklist";
    /**
     * These names must match the literals written into InitialTableQueries, because that class
     * spells out the table names itself rather than using these constants.
     */
    public static final String LIST_ITEM_TBL = "list_item";
    public static final String LIST_ITEM_LOG_TBL = "list_item_log";
    public static final String TEMP_LIST_ITEM_LOG_TBL = "temp_list_item_log";
    public static final String USER_TBL = "user_tbl";
    public static final String CORRECTION_TBL = "correction_tbl";
}
