/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: marks a field stored as a column.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The column's SQL type follows the field's type: String is TEXT, double and float are REAL,
 * int, long and boolean are INTEGER. index = true adds an index on the column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean index() default false;
}
