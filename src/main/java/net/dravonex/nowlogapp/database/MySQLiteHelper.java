/*
 * Opens dravonex.db through SQLiteOpenHelper, creating all six tables from InitialTableQueries on
 * first open and rebuilding them empty whenever the stored version differs from
 * DatabaseInfo.DB_VERSION. The public methods each fetch the writable database and pass table
 * names, raw SQL and where clauses straight to SQLiteDatabase. They return the row id, a cursor,
 * or whether any row changed. truncateListItemLog closes the connection when done, while the other
 * methods leave it open and rely on getWritableDatabase to reopen it.
 */
package net.dravonex.nowlogapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single point for opening dravonex.db and running raw reads and writes against it.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SQL_HELPER";

    /**
     * The constructor only records the name and version and logs the create statements; the file
     * is not opened until the first getWritableDatabase call.
     */
    public MySQLiteHelper(Context context) {
        super(context, DatabaseInfo.DB_NAME, null, DatabaseInfo.DB_VERSION);

        Log.i(TAG, InitialTableQueries.CREATE_CHECKLIST_TBL);
        Log.i(TAG, InitialTableQueries.CREATE_LIST_ITEM_TBL);
        Log.i(TAG, InitialTableQueries.CREATE_LIST_ITEM_LOG_TBL);
        Log.i(TAG, InitialTableQueries.CREATE_TEMP_LIST_ITEM_LOG_TBL);
        Log.i(TAG, InitialTableQueries.CREATE_USER_TBL);
        Log.i(TAG, InitialTableQueries.CREATE_CORRECTION_TBL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: every table is dropped and rebuilt empty.
        dropTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Overridden because the SQLiteOpenHelper default throws when the version goes down; here
        // a downgrade wipes the tables just as an upgrade does.
        dropTables(db);
    }

    private void createTables(SQLiteDatabase db){
        //CREATE MAIN TABLES
        db.execSQL(InitialTableQueries.CREATE_CHECKLIST_TBL);
        db.execSQL(InitialTableQueries.CREATE_LIST_ITEM_TBL);
        db.execSQL(InitialTableQueries.CREATE_LIST_ITEM_LOG_TBL);
        db.execSQL(InitialTableQueries.CREATE_TEMP_LIST_ITEM_LOG_TBL);
        db.execSQL(InitialTableQueries.CREATE_USER_TBL);
        db.execSQL(InitialTableQueries.CREATE_CORRECTION_TBL);
    }

    private void dropTables(SQLiteDatabase db){
        //REMOVE TABLES
        db.execSQL(InitialTableQueries.DROP_CHECKLIST_TBL);
        db.execSQL(InitialTableQueries.DROP_LIST_ITEM_TBL);
        db.execSQL(InitialTableQueries.DROP_LIST_ITEM_LOG_TBL);
        db.execSQL(InitialTableQueries.DROP_TEMP_LIST_ITEM_LOG_TBL);
        db.execSQL(InitialTableQueries.DROP_USER_TBL);
        db.execSQL(InitialTableQueries.DROP_CORRECTION_TBL);

        // Recreates the tables right after dropping them, so the helper never leaves the database
        // without its schema.
        onCreate(db);
    }

    /**
     * Runs the query text exactly as given, with no bound arguments; the caller owns the returned
     * cursor and must close it.
     */
    public Cursor getData(String query){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery(query, null);
    }

    public long insert(String table, ContentValues contentValues){
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, so callers should
        // check for that value.
        long rowId = db.insert(table, null, contentValues);
        return rowId;
    }

    public boolean update(String table, ContentValues contentValues, String where){
        SQLiteDatabase db = this.getWritableDatabase();
        // The where text is used as given, with no bound arguments, and a null where clause
        // updates every row. The method returns false when no row matched.
        int affectedRows = db.update(table,contentValues, where, null);
        return affectedRows > 0;
    }

    public boolean delete(String table, String where){
        SQLiteDatabase db = this.getWritableDatabase();
        int affectedRows = db.delete(table, where,null);
        return affectedRows > 0;
    }

    public boolean truncateListItemLog(){
        boolean isDeleted = false;

        SQLiteDatabase db = this.getWritableDatabase();
        // isDeleted becomes true only when at least one row was removed, so calling this on an
        // already empty table returns false.
        if(db.delete(DatabaseInfo.LIST_ITEM_LOG_TBL, "", null) > 0) isDeleted = true;

        db.close();
        return isDeleted;

    }
}
