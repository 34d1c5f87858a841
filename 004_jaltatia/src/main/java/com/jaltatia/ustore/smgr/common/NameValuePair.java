/*
 * Mutable name and value with setters only. toString joins them as name=value and prints null for
 * an unset part.
 */
package com.jaltatia.ustore.smgr.common;

/**
 * One name-value data item of a contact.
 */
public class NameValuePair {
    private String name;
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
