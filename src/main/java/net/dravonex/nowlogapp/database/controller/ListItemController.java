/*
 * Keeps list_item rows, the named entries of a checklist with a high and a low threshold, in step
 * with ListItem objects. Insert and update stamp the device time in epoch milliseconds, and update
 * and delete target one row by id. The two reads map the same five columns by position into
 * ListItem objects. Timestamps are written here but never read back.
 */
package net.dravonex.nowlogapp.database.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.database.MySQLiteHelper;
import net.dravonex.nowlogapp.domain.ListItem;

/**
 * ListItemController
 */

public class ListItemController {
    private MySQLiteHelper dbHelper;
    public ListItemController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a new list item to the database.
     */
    public long insert(ListItem listItemObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();

        ContentValues values = new ContentValues();
        // The owning checklist is set only on insert; update leaves checklist_id as stored, so an
        // item cannot be moved to another checklist through this class.
        values.put("checklist_id", listItemObj.getChecklist_id());
        values.put("name", listItemObj.getName());
        values.put("threshold_high", listItemObj.getThreshold_high());
        values.put("threshold_low", listItemObj.getThreshold_low());
        values.put("updated_at", currentTime);
        values.put("created_at", currentTime);
        return dbHelper.insert("list_item", values);
    }

    /**
     * Updates an existing list item.
     */
    public boolean update(ListItem listItemObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+listItemObj.getId();

        ContentValues values = new ContentValues();
        values.put("id", listItemObj.getId());
        values.put("name", listItemObj.getName());
        values.put("threshold_high", listItemObj.getThreshold_high());
        values.put("threshold_low", listItemObj.getThreshold_low());
        values.put("updated_at", currentTime);
        return dbHelper.update("list_item", values, whereCondition);
    }

    /**
     * Deletes a list item from the database using its id.
     */
    public boolean delete(int listItemId){
        String whereCondition = "id="+listItemId;
        return dbHelper.delete("list_item", whereCondition);
    }

    /**
     * Retrieves all list items with a specific check list id.
     */
    public ArrayList<ListItem> getListItems(int checklistId){
        ArrayList<ListItem> listItemsObj = new ArrayList<>();
        // Naming the five columns fixes their positions at 0 to 4, whatever other columns the
        // table has. A checklist with no items gives an empty list.
        String query = "SELECT "+
                "id,"+
                "checklist_id,"+
                "name,"+
                "threshold_high,"+
                "threshold_low"+
                " FROM list_item"+
                " WHERE checklist_id = "+checklistId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            ListItem listItem = new ListItem();
            listItem.setId(cursor.getInt(0));
            listItem.setChecklist_id(cursor.getInt(1));
            listItem.setName(cursor.getString(2));
            listItem.setThreshold_high(cursor.getDouble(3));
            listItem.setThreshold_low(cursor.getDouble(4));
            listItemsObj.add(listItem);
        }
        cursor.close();
        return listItemsObj;
    }

    /**
     * Retrieves a list item from the database using its id.
     */
    public ListItem getListItem(int listItemId){
        // Created before the query, so an unknown id returns a ListItem with unset fields instead
        // of null.
        ListItem listItem = new ListItem();
        // SELECT * is read with the same indices as getListItems. That holds only while the
        // table's first five columns are id, checklist_id, name, threshold_high and threshold_low,
        // in that order.
        String query = "SELECT * FROM list_item"+
                        " WHERE id = "+listItemId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            listItem.setId(cursor.getInt(0));
            listItem.setChecklist_id(cursor.getInt(1));
            listItem.setName(cursor.getString(2));
            listItem.setThreshold_high(cursor.getDouble(3));
            listItem.setThreshold_low(cursor.getDouble(4));
        }
        cursor.close();
        return listItem;
    }
}
