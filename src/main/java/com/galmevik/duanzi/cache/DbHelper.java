/*
 * Opens the duanzi_cache SQLite database at version 1 and runs the raw insert, query and delete
 * calls that DbManager issues. When the database is created, it builds a table for each class in
 * entityClasses from DbManager.createTableSql. An upgrade drops those tables first, so all cached
 * rows are lost. Each row method opens the database, runs one statement and closes the database in
 * finally.
 */
package com.galmevik.duanzi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galmevik.duanzi.util.Logger;

import java.util.ArrayList;
import java.util.List;

class DbHelper extends SQLiteOpenHelper {

    static final String _ID = "_id";

    private static String tag = "DbHelper";
    public static final Class[] entityClasses = {CacheItem.class};

    public DbHelper(Context context) {
        super(context, "duanzi_cache", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class entityClass : entityClasses) {
            db.execSQL(DbManager.createTableSql(entityClass));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String tableName = null;

        for (Class entityClass : entityClasses) {
            tableName = DbManager.getTableName(entityClass);
            // Classes without a Table annotation give an empty name and get no DROP statement.
            if (TextUtils.isEmpty(tableName)) {
                continue;
            }

            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        for (Class entityClass : entityClasses) {
            db.execSQL(DbManager.createTableSql(entityClass));
        }
    }

    public long insertRow(String tableName, ContentValues values) {
        // Stays -1 when an exception is caught, the same value SQLiteDatabase.insert returns on
        // failure, so callers test one sentinel.
        long result = -1;

        SQLiteDatabase database = null;

        try {
            database = this.getWritableDatabase();
            result = database.insert(tableName, null, values);
        } catch (Exception e) {
            Logger.logError(DbHelper.tag, " ERROR : insert->" + tableName
                    + e.getMessage());
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public List query(String tableName, final String[] columns,
                      final String selection, final String[] selectionArgs, final String groupBy,
                      final String having, final String orderBy, Class cls) {
        // Created only on the first row, so an empty table gives null rather than an empty list;
        // CacheManager.loadAll checks for both.
        List result = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.getReadableDatabase();
            cursor = database.query(tableName, columns, selection, selectionArgs, groupBy, having,
                    orderBy);

            Object obj = null;
            while (cursor.moveToNext()) {
                if (result == null) {
                    result = new ArrayList(cursor.getCount());
                }

                obj = DbManager.cursorToObject(cursor, cls);
                // cursorToObject returns null when reflection fails for a row, and such rows are
                // left out of the result.
                if (obj != null) {
                    result.add(obj);
                }
            }
        } catch (ClassCastException e) {
            // Only ClassCastException is caught here; any other exception propagates to the caller
            // after finally closes the cursor and database.
            Logger.logError(DbHelper.tag, " ERROR : find->" + tableName + " : " +
                    e.getMessage());
        } finally {

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }

            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    public boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase database = null;

        try {
            database = getWritableDatabase();
            // The deleted-row count is discarded, so true means only that no exception occurred,
            // including when no row matched.
            database.delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.logError(DbHelper.tag, " ERROR : delete->" + tableName + " : " +
                    e.getMessage());
            return false;
        } finally {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

}
