/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: starts a SELECT.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public <T extends Model> From<T> from(Class<T> cls) {
        return new From<>(cls);
    }
}
