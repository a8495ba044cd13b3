/*
 * Gives an entity class its SQLite table name; runtime retention lets DbManager read it by
 * reflection.
 */
package com.galmevik.duanzi.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * 表名
     */
    String name();
}
