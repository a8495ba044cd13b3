/*
 * One cache entry whose annotated fields become the PublicCache table's columns.
 */
package com.galmevik.duanzi.cache;

@Table(name = "PublicCache")
public class CacheItem {
    @Column(name = "key")
    public String key="";

    @Column(name = "publicObj")
    public Object value;
}
