/*
 * A serializable snapshot of one application system: ids for itself, its type, its host and its
 * parent, a display key and a name, and deleted, registered and geo flags. Fields are set only in
 * the constructor and read through getters, since there are no setters. The class does not
 * override equals or hashCode, so two instances compare by identity even when every field matches.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class RtsApplicationSystem implements Serializable {

    private static final long serialVersionUID = -4246982767847908418L;

    private Long id;
    private Long appSystemTypeId;
    private String displayKey;
    private Long hostId;
    private boolean isDeleted;
    private boolean isRegistered;
    private String name;
    /**
     * The ids are boxed and may hold null; the constructor stores them without checks.
     */
    private Long parentId;
    private boolean isGeoEnabled;

    public RtsApplicationSystem(Long id,
            Long appSystemTypeId,
            String displayKey,
            Long hostId,
            boolean isDeleted,
            boolean isRegistered,
            String name,
            Long parentId,
            boolean isGeoEnabled) {

        this.id = id;
        this.appSystemTypeId = appSystemTypeId;
        this.displayKey = displayKey;
        this.hostId = hostId;
        this.isDeleted = isDeleted;
        this.isRegistered = isRegistered;
        this.name = name;
        this.parentId = parentId;
        this.isGeoEnabled = isGeoEnabled;
    }

    public Long getId() {
        return id;
    }

    public Long getAppSystemTypeId() {
        return appSystemTypeId;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public Long getHostId() {
        return hostId;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isGeoEnabled() {
        return isGeoEnabled;
    }

    @Override
    public String toString() {
        return "RtsApplicationSystem [id=" + id + ", appSystemTypeId=" + appSystemTypeId + ", displayKey="
                + displayKey + ", hostId=" + hostId + ", isDeleted=" + isDeleted + ", isRegistered=" + isRegistered
                + ", name=" + name + ", parentId=" + parentId + ", isGeoEnabled=" + isGeoEnabled + "]";
    }
}
