/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: the base class of the app's
 * entities.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * A row of the table named by the subclass's @Table; its public @Column fields are the columns.
 * getId() is the only getter, so fastjson writes an entity as its columns plus "id", and parsing
 * JSON back leaves the id unset (there is no setter), so saving a parsed entity inserts a new row.
 */
public abstract class Model {
    private Long id;

    /** The row id, or null before the first save. */
    public Long getId() {
        return id;
    }

    /** Inserts the entity, or updates its row once it has an id, and returns the row id. */
    public Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.getColumns(getClass())) {
                values.putObject(field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        String table = ActiveAndroid.getTableName(getClass());
        if (id == null) {
            id = db.insert(table, null, values);
        } else {
            db.update(table, values, "id=?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /** Sets the id and the @Column fields from the cursor's current row. */
    void load(Cursor cursor) throws IllegalAccessException {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        for (Field field : ActiveAndroid.getColumns(getClass())) {
            int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(this, cursor.getString(i));
            } else if (type == int.class) {
                field.setInt(this, cursor.getInt(i));
            } else if (type == long.class) {
                field.setLong(this, cursor.getLong(i));
            } else if (type == boolean.class) {
                field.setBoolean(this, cursor.getInt(i) != 0);
            } else if (type == double.class) {
                field.setDouble(this, cursor.getDouble(i));
            } else if (type == float.class) {
                field.setFloat(this, cursor.getFloat(i));
            }
        }
    }
}
