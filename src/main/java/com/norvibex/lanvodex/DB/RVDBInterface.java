/*
 * Declares the database operations that callers use: a raw SQL query with bound arguments, table
 * update, insert-or-update and delete, each in Sync-suffixed forms that return an int and in
 * unsuffixed forms that return nothing, plus preference clearing and a single-column string query.
 */
package com.norvibex.lanvodex.DB;

import android.content.ContentValues;
import android.database.Cursor;

public interface RVDBInterface {
    public Cursor query(String sql, String ... constraints);
    public void updateTable(String tableName, ContentValues cv, String condition, String[] args);
    public int updateTableSync(String tableName, ContentValues cv, String condition, String[] args);
    public int insertOrUpdateTableSync(String tableName, ContentValues cv, String condition, String[] args);
    public void insertOrUpdateTable(String tableName, ContentValues cv, String condition, String[] args);
    public void insertOrUpdateTable(String tableName, ContentValues cv, String condition, String[] args, Batcher.DBCompletion completion);
    public int deleteFromTableSync(String tableName,String condition, String[] args);
    public void deleteFromTable(String tableName, String condition);
    public void clearPrefs();
    public String simpleQueryString(String queryStringForSingleColumn);
}
