/*
 * Builds and runs SQLite table statements from annotations. A class's Table name becomes the
 * table, and each field carrying Column becomes a column, found through BeanTools across the class
 * and its superclasses. The SQL type of each column follows the Java field type. Key marks the
 * primary key and can add AUTOINCREMENT. Classes without Table are skipped by both create and
 * drop.
 */
package com.leaf.library.db.util;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.leaf.library.db.annotation.Column;
import com.leaf.library.db.annotation.Key;
import com.leaf.library.db.annotation.Table;
import com.leaf.library.util.BeanTools;
import com.leaf.library.util.CommonUtil;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Creates and drops the tables of annotated beans, with the column names TemplateDAO uses.
 */
public class TableHelper {

    /**
     * Tables are created in array order with IF NOT EXISTS, so an existing table is kept as it is
     * even if the bean's fields have changed.
     */
    public static void createTablesByClasses(SQLiteDatabase db, Class<?>[] clazzs) {
        for (Class<?> clazz : clazzs) {
            createTable(db, clazz);
        }
    }

    /**
     * Drops by the Table name only, with IF EXISTS, so a table that was never created causes no
     * error.
     */
    public static void dropTablesByClasses(SQLiteDatabase db, Class<?>[] clazzs) {
        for (Class<?> clazz : clazzs) {
            Table table = clazz.getAnnotation(Table.class);
            if (table != null) {
                db.execSQL("DROP TABLE IF EXISTS " + table.name());
            }
        }
    }

    private static void createTable(SQLiteDatabase db, Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        if (table == null) {
            return;
        }
        // Example: Table name "user" with an int field id (Key, autoIncrease) and a Date field
        // lastLogin gives CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT,
        // last_login INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name()).append(" (");
        boolean first = true;
        for (Field field : BeanTools.getAllFieldsArr(clazz)) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            String name = column.name();
            if (TextUtils.isEmpty(name)) {
                name = CommonUtil.getSplitString(field.getName());
            }
            // The first flag puts ", " between columns but never before the first one.
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(name).append(' ').append(getColumnType(field.getType()));
            Key key = field.getAnnotation(Key.class);
            if (key != null) {
                sql.append(" PRIMARY KEY");
                if (key.autoIncrease()) {
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    /**
     * Maps a Java field type to a SQLite storage class: whole numbers, booleans and Date or its
     * subclasses become INTEGER, float and double become REAL, and byte[] becomes BLOB.
     */
    private static String getColumnType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class
                || type == Boolean.class || Date.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Every other type falls through to TEXT, including String, char, byte and enums.
        return "TEXT";
    }
}
