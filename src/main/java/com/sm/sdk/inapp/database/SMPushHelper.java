/*
 * Stores local push messages in a single SQLite table, one row per message, holding an hour,
 * minute, schema string, title and content. Rows are added with addPush and wiped with clearPush.
 * getTitle, getContent and getSchema each run their own query for the same hour and minute and
 * return one column. The readers and clearPush close the database after use; addPush leaves it
 * open.
 */
package com.sm.sdk.inapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SMPushHelper extends SQLiteOpenHelper {
    private final static String FILE_NAME   = "PushLocal.db";
    private final static int VERSION_CODE   = 1;
    private static final String TABLE_NAME  = "PushLocal";
    private Context context;

    public SMPushHelper(Context context) {
        // The database name passed here is TABLE_NAME, so the file on disk is called PushLocal.
        super(context, TABLE_NAME, null, VERSION_CODE);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so several rows may share an hour and minute.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (hour INT, minute INT, schema TEXT,title TEXT,content TEXT)"; 
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Does nothing, so raising VERSION_CODE keeps the existing table and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void clearPush(){
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where-clause deletes every row; the table itself remains.
        db.delete(TABLE_NAME, null, null);  
        db.close(); 
    }
    public void addPush(int hour,int minute,String schema,String title , String content){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues(); 
        values.put("hour", hour); 
        values.put("minute", minute); 
        values.put("schema", schema);
        values.put("title", title);
        values.put("content", content);
        
        // Adding twice for the same time, such as addPush(9, 30, ...) twice, leaves two rows
        // rather than replacing the first.
        db.insert(TABLE_NAME, null, values);
    }
    public String getTitle(int hour, int minute){
        SQLiteDatabase db = this.getReadableDatabase();
        // The quoted values are compared with INT columns; SQLite's type affinity turns '9' into
        // 9, so getTitle(9, 30) matches a row added with addPush(9, 30, ...).
        String SQL = "SELECT * FROM "+TABLE_NAME+" WHERE hour='"+hour+"' AND minute='"+minute+"'";
        Cursor cursor = db.rawQuery(SQL, null);
        String title = "";
        // When several rows share the time, the loop keeps the last one read; with no match the
        // starting empty string is returned, never null.
        while (cursor.moveToNext()) {
            title = cursor.getString(cursor.getColumnIndex("title"));
            
        }
        
        cursor.close();
        db.close();
        return title;
    }
    public String getContent(int hour, int minute){
        SQLiteDatabase db = this.getReadableDatabase();
        String SQL = "SELECT * FROM "+TABLE_NAME+" WHERE hour='"+hour+"' AND minute='"+minute+"'";
        Cursor cursor = db.rawQuery(SQL, null);
        String content = "";
        while (cursor.moveToNext()) {
           content = cursor.getString(cursor.getColumnIndex("content"));
        }
        cursor.close();
        db.close();
        return content;
    }
    /**
     * Same lookup as getTitle, returning the schema column, or an empty string when nothing
     * matches.
     */
    public String getSchema(int hour, int minute){
        SQLiteDatabase db = this.getReadableDatabase();
        String SQL = "SELECT * FROM "+TABLE_NAME+" WHERE hour='"+hour+"' AND minute='"+minute+"'";
        Cursor cursor = db.rawQuery(SQL, null);
        String schema = "";
        while (cursor.moveToNext()) {
           schema = cursor.getString(cursor.getColumnIndex("schema"));
        }
        cursor.close();
        db.close();
        return schema;
    }
}
