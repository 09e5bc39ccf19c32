/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small replacement on
 * android.database.sqlite with only the members the app's entities call.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the app's one database, "app.db". Each entity's table (an "id" INTEGER PRIMARY KEY
 * AUTOINCREMENT plus one column per @Column field) is created when the class is first used.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;
    /** Entity classes whose table exists in the current database. */
    private static final Set<Class<?>> tables = new HashSet<>();

    public static synchronized void initialize(Context context) {
        helper = new SQLiteOpenHelper(context, "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        tables.clear();
    }

    /**
     * Returns the database, after creating the table of cls (and its @Column(index = true)
     * indexes) if this is the first use of cls.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> cls) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (tables.add(cls)) {
            String table = getTableName(cls);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(cls)) {
                Class<?> type = field.getType();
                String sqlType = type == String.class ? "TEXT" : type == double.class || type == float.class ? "REAL" : "INTEGER";
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType);
            }
            db.execSQL(sql.append(')').toString());
            for (Field field : getColumns(cls)) {
                Column column = field.getAnnotation(Column.class);
                if (column.index()) {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name() + " ON " + table + " (" + column.name() + ")");
                }
            }
        }
        return db;
    }

    public static String getTableName(Class<? extends Model> cls) {
        return cls.getAnnotation(Table.class).name();
    }

    /** The fields of cls that carry @Column, in declaration order. */
    static List<Field> getColumns(Class<?> cls) {
        List<Field> columns = new ArrayList<>();
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                columns.add(field);
            }
        }
        return columns;
    }

    /** Turns every row of the cursor into an entity of cls, then closes the cursor. */
    public static <T extends Model> List<T> read(Class<T> cls, Cursor cursor) {
        List<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T item = cls.getDeclaredConstructor().newInstance();
                item.load(cursor);
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
