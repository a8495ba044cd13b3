/*
 * Marks a field for reflective row mapping: name sets its column, while primaryKey maps it to the
 * autoincrement _id column instead.
 */
package com.galmevik.duanzi.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * 字段名
     */
    String name();

    /**
     * 是否为主键
     */
    boolean primaryKey() default false;
}
