/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a SELECT on one entity's table.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

/**
 * Values go in as bound arguments (as text, which SQLite compares as numbers against the INTEGER
 * and REAL columns).
 */
public class From<T extends Model> {
    private final Class<T> cls;
    private String where;
    private String[] args;
    private String orderBy;
    private String limit;

    From(Class<T> cls) {
        this.cls = cls;
    }

    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public List<T> execute() {
        return ActiveAndroid.read(cls, ActiveAndroid.getDatabase(cls).query(ActiveAndroid.getTableName(cls), null, where, args, null, null, orderBy, limit));
    }

    /** The first matching row, or null when there is none. */
    public T executeSingle() {
        limit = "1";
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
