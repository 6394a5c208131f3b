/*
 * Stores people in user_tbl and returns them as User objects, using its own MySQLiteHelper. Writes
 * stamp the device clock in epoch milliseconds, and update and delete address a single row by id.
 * Reads copy id, first name, last name, updated_at and created_at from positions 0 to 4.
 */
package net.dravonex.nowlogapp.database.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.database.MySQLiteHelper;
import net.dravonex.nowlogapp.domain.User;

public class UserController{
    private MySQLiteHelper dbHelper;
    public UserController(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Inserts a user to the database.
     */
    public long insert(User newUser){
        // One reading serves both timestamps, so a new user starts with updated_at equal to
        // created_at.
        Long currentTime = Calendar.getInstance().getTime().getTime();
        ContentValues values = new ContentValues();
        values.put("first_name", newUser.getFirst_name());
        values.put("last_name", newUser.getLast_name());
        values.put("updated_at", currentTime);
        values.put("created_at", currentTime);
        return dbHelper.insert("user_tbl", values);
    }

    /**
     * Updates an existing user from the database.
     */
    public boolean update(User updateUser){
        Long currentTime = Calendar.getInstance().getTime().getTime();
        String whereCondition = "id="+updateUser.getId();
        ContentValues values = new ContentValues();
        // The names and updated_at change; created_at keeps its insert value.
        values.put("first_name", updateUser.getFirst_name());
        values.put("last_name", updateUser.getLast_name());
        values.put("updated_at", currentTime);
        return dbHelper.update("user_tbl", values, whereCondition);
    }

    /**
     * Deletes a user from the database using its id.
     */
    public boolean delete(int userId){
        // Logs that point at a deleted user drop out of ItemLogController.getItemLogs, whose join
        // needs a matching user row.
        String whereCondition = "id="+userId;
        return dbHelper.delete("user_tbl", whereCondition);
    }

    /**
     * Retrieves all the users from the database.
     */
    public ArrayList<User> getUsers(){
        ArrayList<User> usersObj = new ArrayList<>();
        // SELECT * is read by position, so this depends on the table's first five columns keeping
        // this order. An empty table yields an empty list.
        String query = "SELECT * FROM user_tbl";
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            User user = new User();
            user.setId(cursor.getInt(0));
            user.setFirst_name(cursor.getString(1));
            user.setLast_name(cursor.getString(2));
            user.setUpdated_at(cursor.getLong(3));
            user.setCreated_at(cursor.getLong(4));
            usersObj.add(user);
        }
        cursor.close();
        return usersObj;
    }

    /**
     * Retrieves a user from the database using its id.
     */
    public User getUser(int userId){
        // Created before the query, so an unknown id returns a User with unset fields instead of
        // null.
        User user = new User();
        String query = "SELECT * FROM user_tbl"+
                " WHERE id = "+userId;
        Cursor cursor = dbHelper.getData(query);
        while(cursor.moveToNext()){
            user.setId(cursor.getInt(0));
            user.setFirst_name(cursor.getString(1));
            user.setLast_name(cursor.getString(2));
            user.setUpdated_at(cursor.getLong(3));
            user.setCreated_at(cursor.getLong(4));
        }
        cursor.close();
        return user;
    }
}
