/*
 * Stores and lists corrective action texts in correction_tbl through its own MySQLiteHelper.
 * Insert and update stamp the device time in epoch milliseconds, and update and delete address one
 * row by an id condition. The list query copies columns by position into CorrectiveAction objects.
 */
package net.dravonex.nowlogapp.database.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.database.MySQLiteHelper;
import net.dravonex.nowlogapp.domain.CorrectiveAction;

public class CorrectiveActionController {
    private MySQLiteHelper dbHelper;
    public CorrectiveActionController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a corrective action to the database.
     */
    public long insert(CorrectiveAction correctiveObj){
        // One clock reading feeds both timestamps, so they match on a new row.
        Long currentTime = Calendar.getInstance().getTime().getTime();

        ContentValues values = new ContentValues();
        values.put("action", correctiveObj.getCorrective_action());
        values.put("updated_at", currentTime);
        values.put("created_at", currentTime);
        return dbHelper.insert("correction_tbl", values);
    }

    /**
     * Updates a corrective action.
     */
    public boolean update(CorrectiveAction correctiveObj){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+correctiveObj.getId();

        ContentValues values = new ContentValues();
        // Only the action text and updated_at change; the id is used only in the condition.
        values.put("action", correctiveObj.getCorrective_action());
        values.put("updated_at", currentTime);
        return dbHelper.update("correction_tbl", values, whereCondition);
    }

    /**
     * Deletes a corrective action item from the database.
     */
    public boolean delete(int correctiveId){
        String whereCondition = "id="+correctiveId;
        return dbHelper.delete("correction_tbl", whereCondition);
    }

    /**
     * Retrieves all corrective action items from the database.
     */
    public ArrayList<CorrectiveAction> getCorrectiveActions(){
        ArrayList<CorrectiveAction> correctivesObj = new ArrayList<>();
        String query = "SELECT * FROM correction_tbl";
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            // Only column 0 (id) and column 1 (action text) are read, so the timestamps stay unset
            // on the returned objects. An empty table yields an empty list.
            CorrectiveAction correctiveItem = new CorrectiveAction(cursor.getString(1));
            correctiveItem.setId(cursor.getInt(0));
            correctivesObj.add(correctiveItem);
        }
        cursor.close();
        return correctivesObj;
    }
}
