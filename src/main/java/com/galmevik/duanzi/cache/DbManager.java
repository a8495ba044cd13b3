/*
 * Maps annotated entity objects to SQLite rows by reflection and routes the cache table's insert,
 * query and delete through one DbHelper. Fields are dispatched on the simple name of their
 * declared type. Primitives and String go to matching column types, while fields declared as Map
 * or Object are Java-serialized into BLOBs. createTableSql, toContentValues and cursorToObject
 * each repeat that type list, so a type added to one must be added to all three. The static
 * dbHelper is assigned only when getInstance first builds the manager.
 */
package com.galmevik.duanzi.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.galmevik.duanzi.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 本地数据管理器
 */
public class DbManager {

    private static DbManager instance;
    private static DbHelper dbHelper;

    private static String logTag = "DBUtils";

    public static synchronized DbManager getInstance(Context context) {
        if (DbManager.instance == null) {
            DbManager.instance = new DbManager(context.getApplicationContext());
        }

        return DbManager.instance;
    }

    private DbManager(Context context) {
        DbManager.dbHelper = new DbHelper(context);
    }

    /**
     * Returns the new row id, or -1 if the insert failed.
     */
    public long insert(CacheItem cacheItem) {
        ContentValues values = this.toContentValues(cacheItem);
        return dbHelper.insertRow(getTableName(CacheItem.class), values);
    }

    /**
     * Always reads CacheItem's table; cls only chooses the class each row is rebuilt into. Returns
     * null, not an empty list, when there are no rows.
     */
    public <T> List<T> findAll(Class<T> cls) {
        String tableName = getTableName(CacheItem.class);
        List<T> list = (List<T>) dbHelper.query(tableName, null, null, null, null, null, null, cls);
        return list;
    }

    /**
     * Removes every row whose key column equals the item's key; the item's value is not consulted.
     */
    public boolean delete(CacheItem cacheItem) {
        String tableName = getTableName(CacheItem.class);
        String where = "key=?";
        String[] whereArgs = new String[]{cacheItem.key};
        return dbHelper.deleteRows(tableName, where, whereArgs);
    }

    /**
     * Copies each Column-annotated field except primary keys into ContentValues under its column
     * name, and skips fields of unlisted types without notice. On a reflection error it logs and
     * returns whatever was filled so far. For a CacheItem with key "a" and a String value, the
     * result holds key="a" and publicObj=the serialized bytes.
     */
    private ContentValues toContentValues(Object obj) {
        ContentValues cv = new ContentValues();
        try {
            Class<?> cls = obj.getClass();
            Field[] fields = cls.getDeclaredFields();

            String fieldColumnName = null;
            String fieldTypeName = null;

            for (Field field : fields) {
                field.setAccessible(true);  // 设置访问权限
                Column ca = field.getAnnotation(Column.class);

                if (ca == null) {
                    continue;
                }

                // Left out so SQLite assigns the _id value through autoincrement.
                if (ca.primaryKey()) {
                    continue;
                }

                fieldColumnName = ca.name();
                fieldTypeName = field.getType().getSimpleName();

                if (fieldTypeName.equals("int")) {
                    cv.put(fieldColumnName, field.getInt(obj));
                } else if (fieldTypeName.equals("long")) {
                    cv.put(fieldColumnName, field.getLong(obj));
                } else if (fieldTypeName.equals("String")) {
                    cv.put(fieldColumnName, (String) field.get(obj));
                } else if (fieldTypeName.equals("boolean")) {
                    cv.put(fieldColumnName, field.getBoolean(obj));
                } else if (fieldTypeName.equals("double")) {
                    cv.put(fieldColumnName, field.getDouble(obj));
                } else if (fieldTypeName.equals("float")) {
                    cv.put(fieldColumnName, field.getFloat(obj));
                } else if (fieldTypeName.equals("byte")) {
                    cv.put(fieldColumnName, field.getByte(obj));
                } else if (fieldTypeName.equals("byte[]")) {
                    cv.put(fieldColumnName, (byte[])field.get(obj));
                } else if (fieldTypeName.equals("Map")) {
                    // Matches only a field declared exactly as Map, not HashMap or another type.
                    // The value must be Serializable; otherwise serialize stores an empty array.
                    cv.put(fieldColumnName, DbManager.serialize(field.get(obj)));
                } else if (fieldTypeName.equals("Object")) {
                    cv.put(fieldColumnName, DbManager.serialize(field.get(obj)));
                }
            }

        } catch (IllegalArgumentException e) {
            Logger.logError(DbManager.logTag, "makeContentValues:" + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.logError(DbManager.logTag, "makeContentValues:" + e.getMessage());
        }

        return cv;
    }

    /**
     * Builds an instance through the class's no-argument constructor, then fills each Column field
     * from the same-named column of the cursor's current row. Any exception, such as a missing
     * no-argument constructor, is printed and null is returned, and DbHelper.query drops that row.
     */
    public static Object cursorToObject(Cursor cursor, Class cls) {
        try {
            Object obj = cls.newInstance();
            Field[] fields = cls.getDeclaredFields();

            String fieldColumnName;
            String fieldTypeName;
            int index;

            for (Field field : fields) {
                field.setAccessible(true);  //设置访问权限

                Column ca = field.getAnnotation(Column.class);

                if (ca == null) {
                    continue;
                }

                if (ca.primaryKey()) {
                    // A primary-key field is read from DbHelper._ID, the column createTableSql
                    // gives it, regardless of the field's declared name.
                    field.setLong(obj, cursor.getLong(cursor.getColumnIndex(DbHelper._ID)));
                } else {
                    fieldColumnName = ca.name();
                    fieldTypeName = field.getType().getSimpleName();
                    index = cursor.getColumnIndex(fieldColumnName);

                    if (fieldTypeName.equals("int")) {
                        field.setInt(obj, cursor.getInt(index));
                    }

                    if (fieldTypeName.equals("long")) {
                        field.setLong(obj, cursor.getLong(index));
                    } else if (fieldTypeName.equals("String")) {
                        field.set(obj, cursor.getString(index));
                    } else if (fieldTypeName.equals("boolean")) {
                        // Booleans are stored as integers, so any nonzero value reads back as
                        // true.
                        field.setBoolean(obj, cursor.getInt(index) != 0 ? true : false);
                    } else if (fieldTypeName.equals("double")) {
                        field.setDouble(obj, cursor.getDouble(index));
                    } else if (fieldTypeName.equals("float")) {
                        field.setFloat(obj, cursor.getFloat(index));
                    } else if (fieldTypeName.equals("byte")) {
                        field.setByte(obj, (byte) cursor.getInt(index));
                    } else if (fieldTypeName.equals("byte[]")) {
                        field.set(obj, cursor.getBlob(index));
                    } else if (fieldTypeName.equals("Map")) {
                        Object fieldValue = deserialize(cursor.getBlob(index));
                        // A failed read leaves the field at its constructor default. For
                        // CacheItem.value that default is null, and CacheManager.loadAll then
                        // deletes the row. An empty BLOB from a failed serialize fails here in the
                        // same way.
                        if (fieldValue != null) {
                            field.set(obj, fieldValue);
                        }
                    } else if (fieldTypeName.equals("Object")) {
                        Object fieldValue = deserialize(cursor.getBlob(index));
                        if (fieldValue != null) {
                            field.set(obj, fieldValue);
                        }
                    }
                }
            }
            return obj;
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS from the Column fields. For CacheItem this gives table
     * PublicCache with columns key TEXT and publicObj BLOB. Returns an empty string when the class
     * has no Table annotation.
     */
    public static String createTableSql(Class cls) {
        StringBuilder sql = new StringBuilder();

        String tableName = getTableName(cls);
        if (TextUtils.isEmpty(tableName)) {
            return "";
        }

        sql.append("CREATE TABLE IF NOT EXISTS " + tableName);
        sql.append("(");
        Field[] fields = cls.getDeclaredFields();

        String fieldColumnName = null;
        String fieldTypeName = null;

        for (Field field : fields) {
            field.setAccessible(true);
            Column ca = field.getAnnotation(Column.class);

            if (ca == null) {
                continue;
            }

            if (ca.primaryKey()) {
                // The column is always named _id, whatever the annotation's name, to match the
                // DbHelper._ID that cursorToObject reads.
                sql.append("_id INTEGER PRIMARY KEY autoincrement,");
                continue;
            }

            fieldColumnName = ca.name();
            fieldTypeName = field.getType().getSimpleName();

            // Fields of types not listed below add no column, and toContentValues and
            // cursorToObject skip them too.
            if (fieldTypeName.equals("int")) {
                sql.append(fieldColumnName + " INTEGER,");
            }

            if (fieldTypeName.equals("long")) {
                sql.append(fieldColumnName + " INTEGER,");
            } else if (fieldTypeName.equals("String")) {
                sql.append(fieldColumnName + " TEXT,");
            } else if (fieldTypeName.equals("boolean")) {
                sql.append(fieldColumnName + " INTEGER,");
            } else if (fieldTypeName.equals("double")) {
                sql.append(fieldColumnName + " REAL,");
            } else if (fieldTypeName.equals("float")) {
                sql.append(fieldColumnName + " REAL,");
            } else if (fieldTypeName.equals("byte")) {
                sql.append(fieldColumnName + " INTEGER,");
            } else if (fieldTypeName.equals("byte[]")) {
                sql.append(fieldColumnName + " BLOB,");
            } else if (fieldTypeName.equals("Map")) {
                sql.append(fieldColumnName + " BLOB,");
            }else if (fieldTypeName.equals("Object")) {
                sql.append(fieldColumnName + " BLOB,");
            }
        }

        // replace the trailing comma with the closing parenthesis
        sql.replace(sql.length() - 1,
                sql.length(), ");");

        return sql.toString();
    }

    /**
     * Returns an empty string when the class has no Table annotation; callers test for that with
     * TextUtils.isEmpty.
     */
    public static String getTableName(Class<?> cls) {
        Table ta = cls.getAnnotation(Table.class);
        if (ta != null) {
            return ta.name();
        } else {
            return "";
        }
    }

    /**
     * Java-serializes one object to bytes. Any failure, such as a non-Serializable value, is
     * printed and yields an empty array, which deserialize later reads back as null.
     */
    public static byte[] serialize(Object value) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(value);
            byte[] data = bout.toByteArray();
            out.close();
            bout.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } return new byte[0];

    }

    /**
     * Reads one serialized object back. Any failure is printed and returns null, so null stands
     * both for a stored null and for unreadable bytes, including a null BLOB.
     */
    public static Object deserialize(byte[] data) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bin);
            Object outObject = in.readObject();
            bin.close();
            in.close();
            return outObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
