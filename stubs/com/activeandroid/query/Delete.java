/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a DELETE on one entity's table.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

/**
 * Without where() every row is deleted.
 */
public class Delete {
    private Class<? extends Model> cls;
    private String where;
    private Object[] args = new Object[0];

    public Delete from(Class<? extends Model> cls) {
        this.cls = cls;
        return this;
    }

    public Delete where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public void execute() {
        String sql = "DELETE FROM " + ActiveAndroid.getTableName(cls) + (where == null ? "" : " WHERE " + where);
        ActiveAndroid.getDatabase(cls).execSQL(sql, args);
    }
}
