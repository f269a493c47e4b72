/*
 * Stores one cached HTTP answer as a database row: the time it was saved, the raw body bytes and
 * the request parameters as a string. A full constructor and a no-argument one let the database
 * layer build rows.
 */
package com.ximalaya.ting.android.clean.local.cache;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;

/**
 * One cached http answer, keyed by the request's cache key.
 */
@Entity
public class CacheFiveMinutesHttpBean {

    /**
     * The String key is the primary key, so each cache key maps to at most one row.
     */
    @Id
    private String key;

    @NotNull
    private long timestamp;

    /**
     * Kept as raw bytes; this class neither decodes nor checks them.
     */
    private byte[] value;

    private String params;

    public CacheFiveMinutesHttpBean(String key, long timestamp, byte[] value, String params) {
        this.key = key;
        this.timestamp = timestamp;
        this.value = value;
        this.params = params;
    }

    public CacheFiveMinutesHttpBean() {
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getValue() {
        return this.value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public String getParams() {
        return this.params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
