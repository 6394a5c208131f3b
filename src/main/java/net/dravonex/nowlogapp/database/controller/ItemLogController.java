/*
 * Persists recorded readings in list_item_log and reads them back joined with their list item and
 * user. Insert takes its timestamps from the log object, while update stamps the device clock and
 * changes only the note. The list query appends user and list item columns after the log's own ten
 * columns and maps each row by position into a ListItemLog holding new ListItem and User objects.
 * The single-row lookup fills the same log fields, but its nested objects carry ids only. Each
 * controller owns its own MySQLiteHelper.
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

public class ItemLogController {
    private MySQLiteHelper dbHelper;
    public ItemLogController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a new list item log to the database.
     */
    public long insert(ListItemLog logObj){
        // getListItem() and getUser() must be non-null, since their ids are read directly.
        ContentValues values = new ContentValues();
        values.put("list_item_id", logObj.getListItem().getId());
        values.put("user_id", logObj.getUser().getId());
        values.put("recorded_temp", logObj.getReading());
        values.put("device_name", logObj.getDevice_name());
        values.put("device_address", logObj.getDevice_address());
        values.put("corrective_action", logObj.getCorrective_action());
        values.put("note", logObj.getNote());
        // Both timestamps come from the log's created_at rather than the clock, so the caller sets
        // the moment of the reading. A new row starts with updated_at equal to created_at.
        values.put("updated_at", logObj.getCreated_at());
        values.put("created_at", logObj.getCreated_at());
        return dbHelper.insert("list_item_log", values);
    }

    /**
     * Updates an existing list item log.
     */
    public boolean update(ListItemLog logObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+logObj.getId();

        ContentValues values = new ContentValues();
        // Only the note and updated_at are changed; the reading, device and action recorded at
        // insert stay as they were.
        values.put("id", logObj.getId());
        values.put("note", logObj.getNote());
        values.put("updated_at", currentTime);
        return dbHelper.update("list_item_log", values, whereCondition);
    }

    /**
     * Deletes an item list log using its id.
     */
    public boolean delete(int logId){
        String whereCondition = "id="+logId;
        return dbHelper.delete("list_item_log", whereCondition);
    }

    /**
     * Retrieve all list item log in the database.
     */
    public ArrayList<ListItemLog> getItemLogs(){
        ArrayList<ListItemLog> logsObj = new ArrayList<>();
        // The comma-separated FROM, together with the WHERE below, acts as an inner join, so a log
        // whose list item or user row is gone is left out of the result. Columns 0 to 9 are the
        // log's own, 10 and 11 are the user's names, and 12 to 15 are the list item's fields.
        String query = "SELECT list_item_log.*,user_tbl.first_name,user_tbl.last_name,"+
                       "list_item.checklist_id,"+
                       "list_item.name,"+
                       "list_item.threshold_high,"+
                       "list_item.threshold_low"+
                       " FROM list_item_log, list_item, user_tbl";
        // Newest readings come first, ordered by the stored created_at.
        String whereQuery = " WHERE "+
                            "list_item_log.list_item_id = "+
                            "list_item.id AND "+
                            "list_item_log.user_id = "+
                            "user_tbl.id"+
                            " ORDER BY list_item_log.created_at DESC";
        Cursor cursor = dbHelper.getData(query+whereQuery);
        while(cursor.moveToNext()){
            ListItemLog itemLog = new ListItemLog();
            ListItem listItemObj = new ListItem();
            User userItem = new User();
            itemLog.setId(cursor.getInt(0));
            listItemObj.setId(cursor.getInt(1));
            userItem.setId(cursor.getInt(2));
            itemLog.setReading(cursor.getDouble(3));
            itemLog.setDevice_name(cursor.getString(4));
            itemLog.setDevice_address(cursor.getString(5));
            itemLog.setCorrective_action(cursor.getString(6));
            itemLog.setNote(cursor.getString(7));
            itemLog.setUpdated_at(cursor.getLong(8));
            itemLog.setCreated_at(cursor.getLong(9));
            userItem.setFirst_name(cursor.getString(10));
            userItem.setLast_name(cursor.getString(11));
            listItemObj.setChecklist_id(cursor.getInt(12));
            listItemObj.setName(cursor.getString(13));
            listItemObj.setThreshold_high(cursor.getDouble(14));
            listItemObj.setThreshold_low(cursor.getDouble(15));
            itemLog.setListItem(listItemObj);
            itemLog.setUser(userItem);
            logsObj.add(itemLog);
        }
        cursor.close();
        return logsObj;
    }

    /**
     * Retrieves the item log using its id.
     */
    public ListItemLog getItemLog(int itemLogId){
        // Created before the query, so an id with no row returns an empty ListItemLog rather than
        // null.
        ListItemLog itemLog = new ListItemLog();
        String query = "SELECT * FROM list_item_log"+
                " WHERE id = "+itemLogId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            // Only the ids of the list item and user are known here; unlike getItemLogs, names and
            // thresholds are not joined in.
            ListItem listItemObj = new ListItem();
            User userItem = new User();
            itemLog.setId(cursor.getInt(0));
            listItemObj.setId(cursor.getInt(1));
            userItem.setId(cursor.getInt(2));
            itemLog.setListItem(listItemObj);
            itemLog.setUser(userItem);
            itemLog.setReading(cursor.getDouble(3));
            itemLog.setDevice_name(cursor.getString(4));
            itemLog.setDevice_address(cursor.getString(5));
            itemLog.setCorrective_action(cursor.getString(6));
            itemLog.setNote(cursor.getString(7));
            itemLog.setUpdated_at(cursor.getLong(8));
            itemLog.setCreated_at(cursor.getLong(9));
        }
        cursor.close();
        return itemLog;
    }

    /**
     * Deletes all item log.
     */
    public boolean truncateItemLog(){
        return dbHelper.delete("list_item_log","");
    }
}
