package com.lanbera.hijri.todo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores tasks and categories in SQLite.
 */
public class DbAdapter {
    static final String DATABASE_NAME = "todo.db";
    private static final String TABLE_TASKS = "tasks";
    private static final String TABLE_CAT = "categories";
    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with the default cursor factory. The helper runs onCreate when the
            // database file is first created, and that first happens inside open() through
            // getWritableDatabase.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_TASKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT,"
                    + " priority TEXT, category INTEGER, time TEXT, date TEXT, alarm_time INTEGER, alarm_id INTEGER, category_name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_CAT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DbAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    public DbAdapter open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long addTask(String title, String description, String priority, int category, String time, String date, int alarmTime, int alarmId, String categoryName) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("priority", priority);
        values.put("category", category);
        values.put("time", time);
        values.put("date", date);
        values.put("alarm_time", alarmTime);
        values.put("alarm_id", alarmId);
        values.put("category_name", categoryName);
        // SQLiteDatabase.insert returns -1 on a constraint or storage failure instead of throwing;
        // otherwise it returns the new AUTOINCREMENT _id.
        return db.insert(TABLE_TASKS, null, values);
    }

    public long addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(TABLE_CAT, null, values);
    }

    /**
     * Every category, its name in column 0.
     */
    public Cursor fetchAllCAT() {
        // Only the names come back, in _id order, which is the order they were inserted.
        return db.query(TABLE_CAT, new String[]{"name"}, null, null, null, null, "_id");
    }

    /**
     * The task stored with this alarm id; an empty OneTodo when there is none.
     */
    public OneTodo fetchoneTaskByAlarmID(int alarmId) {
        OneTodo todo = new OneTodo();
        // No order is given, so if several rows share the alarm id, moveToFirst takes whichever
        // row SQLite returns first. With no match, the fields keep their defaults of null and 0.
        Cursor cursor = db.query(TABLE_TASKS, new String[]{"title", "description", "alarm_id"}, "alarm_id=?",
                new String[]{String.valueOf(alarmId)}, null, null, null);
        if (cursor.moveToFirst()) {
            todo.title = cursor.getString(0);
            todo.discreption = cursor.getString(1);
            todo.alarmId = cursor.getInt(2);
        }
        cursor.close();
        return todo;
    }
}
