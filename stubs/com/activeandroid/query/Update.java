/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: an UPDATE on one entity's table.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/**
 * The arguments of set() and then of where() are bound, in that order, to the statement's "?".
 */
public class Update {
    private final Class<? extends Model> cls;
    private String set;
    private Object[] setArgs;
    private String where;
    private Object[] whereArgs;

    public Update(Class<? extends Model> cls) {
        this.cls = cls;
    }

    public Update set(String clause, Object... args) {
        this.set = clause;
        this.setArgs = args;
        return this;
    }

    public Update where(String clause, Object... args) {
        this.where = clause;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        ActiveAndroid.getDatabase(cls).execSQL("UPDATE " + ActiveAndroid.getTableName(cls) + " SET " + set + " WHERE " + where, args);
    }
}
