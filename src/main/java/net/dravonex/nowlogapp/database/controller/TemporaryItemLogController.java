/*
 * Manages readings stored in temp_list_item_log, whose reads map id, checklist_id, list_item_id,
 * user_id, reading, device name, device address, corrective action, note, updated_at and
 * created_at from positions 0 to 10. It also answers whether a checklist or a list item already
 * has a row there. Insert copies the checklist id from the log's list item, so the two existence
 * checks can filter this table alone without a join. Update rewrites every editable field and both
 * timestamps from the device clock.
 */
package net.dravonex.nowlogapp.database.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.database.MySQLiteHelper;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;

/**
 * The controller for temporary item log.
 * Also used to check whether a check list or an item already has a temporary log.
 */
public class TemporaryItemLogController {

    private MySQLiteHelper dbHelper;
    private static final String TAG = "TEMP_LOG_CONTROLLER";

    /**
     * Constructor for temp item controller.
     */
    public TemporaryItemLogController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a temporary item log to temporary item log table in database.
     */
    public long insert(ListItemLog logObj){
        // getListItem() and getUser() must be non-null. Both timestamps come from the log's
        // created_at, not the clock.
        ContentValues values = new ContentValues();
        values.put("list_item_id", logObj.getListItem().getId());
        values.put("checklist_id", logObj.getListItem().getChecklist_id());
        values.put("user_id", logObj.getUser().getId());
        values.put("recorded_temp", logObj.getReading());
        values.put("device_name", logObj.getDevice_name());
        values.put("device_address", logObj.getDevice_address());
        values.put("corrective_action", logObj.getCorrective_action());
        values.put("note", logObj.getNote());
        values.put("updated_at", logObj.getCreated_at());
        values.put("created_at", logObj.getCreated_at());
        return dbHelper.insert("temp_list_item_log", values);
    }

    /**
     * Updates an existing item temporary item log
     */
    public boolean update(ListItemLog logObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+logObj.getId();

        ContentValues values = new ContentValues();
        values.put("id", logObj.getId());
        values.put("note", logObj.getNote());
        values.put("recorded_temp", logObj.getReading());
        values.put("device_name", logObj.getDevice_name());
        values.put("device_address", logObj.getDevice_address());
        values.put("corrective_action", logObj.getCorrective_action());
        // created_at is reset to now as well, so an edited log moves up in getItemLogs, which
        // sorts by created_at descending. For example, a log made at 1000 ms and edited at 5000 ms
        // sorts above one made at 3000 ms.
        values.put("created_at", currentTime);
        values.put("updated_at", currentTime);
        return dbHelper.update("temp_list_item_log", values, whereCondition);
    }

    /**
     * Deletes a temporary item log
     */
    public boolean delete(int logId){
        // Removes one temporary log by id. Other logs for the same checklist still make
        // doesChecklistExist return true.
        String whereCondition = "id="+logId;
        return dbHelper.delete("temp_list_item_log", whereCondition);
    }

    /**
     * Retrieves all temporary item logs from database
     */
    public ArrayList<ListItemLog> getItemLogs(){
        ArrayList<ListItemLog> logsObj = new ArrayList<>();
        // The implicit inner join drops logs whose list item no longer exists. The list item
        // columns follow the eleven log columns, at positions 11 to 14.
        String query = "SELECT temp_list_item_log.*,"+
                       "list_item.checklist_id,"+
                       "list_item.name,"+
                       "list_item.threshold_high,"+
                       "list_item.threshold_low"+
                       " FROM temp_list_item_log, list_item";
        String whereQuery = " WHERE "+
                            "temp_list_item_log.list_item_id = "+
                            "list_item.id"+
                            " ORDER BY temp_list_item_log.created_at DESC";
        Cursor cursor = dbHelper.getData(query+whereQuery);
        while(cursor.moveToNext()){
            ListItemLog itemLog = new ListItemLog();
            ListItem listItemObj = new ListItem();
            // Columns 1 (checklist_id) and 3 (user_id) are skipped, so these entries carry no user
            // and get their checklist id only from the joined list item.
            itemLog.setId(cursor.getInt(0));
            listItemObj.setId(cursor.getInt(2));
            itemLog.setReading(cursor.getDouble(4));
            itemLog.setDevice_name(cursor.getString(5));
            itemLog.setDevice_address(cursor.getString(6));
            itemLog.setCorrective_action(cursor.getString(7));
            itemLog.setNote(cursor.getString(8));
            itemLog.setUpdated_at(cursor.getLong(9));
            itemLog.setCreated_at(cursor.getLong(10));
            listItemObj.setChecklist_id(cursor.getInt(11));
            listItemObj.setName(cursor.getString(12));
            listItemObj.setThreshold_high(cursor.getDouble(13));
            listItemObj.setThreshold_low(cursor.getDouble(14));
            itemLog.setListItem(listItemObj);
            logsObj.add(itemLog);
        }
        cursor.close();
        return logsObj;
    }

    /**
     * Retrieve the specific temporary item log from the database using its id.
     */
    public ListItemLog getItemLog(int itemLogId){
        // An unknown id returns an empty ListItemLog, not null.
        ListItemLog itemLog = new ListItemLog();
        String query = "SELECT * FROM temp_list_item_log"+
                " WHERE id = "+itemLogId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            ListItem listItemObj = new ListItem();
            User userItem = new User();
            itemLog.setId(cursor.getInt(0));
            // Here the checklist id is set on the log itself, whereas getItemLogs sets it on the
            // nested list item.
            itemLog.setChecklist_id(cursor.getInt(1));
            listItemObj.setId(cursor.getInt(2));
            userItem.setId(cursor.getInt(3));
            itemLog.setListItem(listItemObj);
            itemLog.setUser(userItem);
            itemLog.setReading(cursor.getDouble(4));
            itemLog.setDevice_name(cursor.getString(5));
            itemLog.setDevice_address(cursor.getString(6));
            itemLog.setCorrective_action(cursor.getString(7));
            itemLog.setNote(cursor.getString(8));
            itemLog.setUpdated_at(cursor.getLong(9));
            itemLog.setCreated_at(cursor.getLong(10));
        }
        cursor.close();
        return itemLog;
    }

    public boolean truncateItemLog(){
        return dbHelper.delete("temp_list_item_log","");
    }

    public boolean doesChecklistExist(int checklistId){
        String query = "SELECT * FROM temp_list_item_log"+
                " WHERE checklist_id = "+checklistId;
        Cursor cursor = dbHelper.getData(query);
        // moveToNext is true when at least one row matches, so the query only tests for presence;
        // the rows themselves are never read.
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * Same presence test as doesChecklistExist, keyed on the list item instead of the checklist.
     */
    public boolean doesItemExist(int itemId){
        String query = "SELECT * FROM temp_list_item_log"+
                " WHERE list_item_id = "+itemId;
        Cursor cursor = dbHelper.getData(query);
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }
}
