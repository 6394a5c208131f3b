/*
 * Maps checklist rows to CheckList objects and back, through a MySQLiteHelper created for each
 * controller instance. Writes build ContentValues keyed by column name and stamp the device clock
 * as epoch milliseconds. Updates and deletes target one row by an id condition built into the
 * string. Reads run raw SQL through getData, copy columns by position into new objects and close
 * the cursor before returning.
 */
package net.dravonex.nowlogapp.database.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.database.MySQLiteHelper;
import net.dravonex.nowlogapp.domain.CheckList;

public class CheckListController{
    private MySQLiteHelper dbHelper;
    public CheckListController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a check list item to the database.
     */
    public long insert(CheckList checkListObj){
        // Both timestamps get this single reading, so a fresh row has updated_at equal to
        // created_at.
        Long currentTime = Calendar.getInstance().getTime().getTime();

        ContentValues values = new ContentValues();
        values.put("name", checkListObj.getName());
        values.put("updated_at", currentTime);
        values.put("created_at", currentTime);
        return dbHelper.insert("checklist", values);
    }

    /**
     * Updates a check list item.
     */
    public boolean update(CheckList checkListObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+checkListObj.getId();

        ContentValues values = new ContentValues();
        // The id is written with the same value the where condition matches, so the key is left
        // unchanged; created_at is not touched.
        values.put("id", checkListObj.getId());
        values.put("name", checkListObj.getName());
        values.put("updated_at", currentTime);
        return dbHelper.update("checklist", values, whereCondition);
    }

    /**
     * Deletes a check list item from the database.
     */
    public boolean delete(int checklistId){
        String whereCondition = "id="+checklistId;
        return dbHelper.delete("checklist", whereCondition);
    }

    /**
     * Retrieves all check lists from the database.
     */
    public ArrayList<CheckList> getCheckLists(){
        ArrayList<CheckList> checkListsObj = new ArrayList<>();
        // The correlated subquery counts the list_item rows that point at each checklist. It is
        // read as column 4, after id, name, updated_at and created_at at 0 to 3. A checklist with
        // no items gets 0 rather than null, because COUNT never returns null.
        String query = "SELECT "+
                "checklist.*, (SELECT COUNT(*) FROM list_item"+
                " WHERE list_item.checklist_id = checklist.id)"+
                "as number_of_checklist FROM checklist";
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            CheckList checkListItem = new CheckList();
            checkListItem.setId(cursor.getInt(0));
            checkListItem.setName(cursor.getString(1));
            checkListItem.setUpdated_at(cursor.getLong(2));
            checkListItem.setCreated_at(cursor.getLong(3));
            checkListItem.setNumber_of_item(cursor.getInt(4));
            checkListsObj.add(checkListItem);
        }
        cursor.close();
        return checkListsObj;
    }

    /**
     * Retrieves check list item from the database using its id.
     */
    public CheckList getCheckList(int checklistId){
        // Stays null when no row matches, so callers must check for null. If several rows matched,
        // the last one's values would win. The item count is not filled here.
        CheckList checkListItem = null;
        String query = "SELECT * FROM checklist"+
                " WHERE id = "+checklistId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            checkListItem = new CheckList();
            checkListItem.setId(cursor.getInt(0));
            checkListItem.setName(cursor.getString(1));
            checkListItem.setUpdated_at(cursor.getLong(2));
            checkListItem.setCreated_at(cursor.getLong(3));
        }
        cursor.close();
        return checkListItem;
    }
}
