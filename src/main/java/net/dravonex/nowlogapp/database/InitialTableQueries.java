/*
 * Holds the SQL text that MySQLiteHelper runs to create and drop the six tables of dravonex.db.
 * Every CREATE uses IF NOT EXISTS and every DROP uses IF EXISTS, so running either set twice does
 * not fail. Tables refer to each other only through plain integer columns such as checklist_id and
 * list_item_id. No foreign key constraints are declared, so the order of creating and dropping
 * does not matter.
 */
package net.dravonex.nowlogapp.database;

public class InitialTableQueries{
    //CREATE TABLE
    static final String CREATE_CHECKLIST_TBL = "CREATE TABLE IF NOT EXISTS checklist"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"name TEXT,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";
    /**
     * Under SQLite's type affinity rules, DOUBLE columns get REAL affinity. LONG timestamp columns
     * match no affinity keyword, so they get NUMERIC, which still stores whole-number values as
     * integers.
     */
    static final String CREATE_LIST_ITEM_TBL = "CREATE TABLE IF NOT EXISTS list_item"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"checklist_id INTEGER,"
            +"name TEXT,"
            +"threshold_high DOUBLE,"
            +"threshold_low DOUBLE,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";
    /**
     * Log rows reach their checklist only through list_item_id; unlike the temporary log table,
     * this one has no checklist_id column.
     */
    static final String CREATE_LIST_ITEM_LOG_TBL = "CREATE TABLE IF NOT EXISTS list_item_log"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"list_item_id INTEGER,"
            +"user_id INTEGER,"
            +"recorded_temp DOUBLE,"
            +"device_name TEXT,"
            +"device_address TEXT,"
            +"corrective_action TEXT,"
            +"note TEXT,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";
    /**
     * Has the same columns as list_item_log plus checklist_id, so rows here can be selected by
     * checklist without joining list_item.
     */
    static final String CREATE_TEMP_LIST_ITEM_LOG_TBL = "CREATE TABLE IF NOT EXISTS temp_list_item_log"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"checklist_id INTEGER,"
            +"list_item_id INTEGER,"
            +"user_id INTEGER,"
            +"recorded_temp DOUBLE,"
            +"device_name TEXT,"
            +"device_address TEXT,"
            +"corrective_action TEXT,"
            +"note TEXT,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";

    static final String CREATE_USER_TBL = "CREATE TABLE IF NOT EXISTS user_tbl"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"first_name TEXT,"
            +"last_name TEXT,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";

    static final String CREATE_CORRECTION_TBL = "CREATE TABLE IF NOT EXISTS correction_tbl"
            +"("
            +"id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"action TEXT,"
            +"updated_at LONG,"
            +"created_at LONG"
            +");";

    //DROP TABLE
    static final String DROP_CHECKLIST_TBL = "DROP TABLE IF EXISTS checklist";
    static final String DROP_LIST_ITEM_TBL = "DROP TABLE IF EXISTS list_item";
    static final String DROP_LIST_ITEM_LOG_TBL = "DROP TABLE IF EXISTS list_item_log";
    static final String DROP_TEMP_LIST_ITEM_LOG_TBL = "DROP TABLE IF EXISTS temp_list_item_log";
    static final String DROP_USER_TBL = "DROP TABLE IF EXISTS user_tbl";
    static final String DROP_CORRECTION_TBL = "DROP TABLE IF EXISTS correction_tbl";
}
