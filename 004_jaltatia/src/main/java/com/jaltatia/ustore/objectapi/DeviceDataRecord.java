/*
 * Holds one device data value of the user store: its DeviceDataKey, owning user, created and
 * updated times in milliseconds, the value text and the set of device families. Everything except
 * globalMigrated is fixed by the constructor. globalMigrated starts null and changes only through
 * setGlobalMigrated, so callers can tell a row without that column from one that has it.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Set;

/**
 * One device data value with its owner, times (ms) and the device families it applies to.
 */
public class DeviceDataRecord {
    private final DeviceDataKey key;
    private final Long ownerCsUserId;
    private final Long createdDateTime;
    private final Long updateDateTime;
    private final String dataValue;
    private final Set<String> family;
    /** null when the row carries no is_global_migrated column */
    private Boolean globalMigrated;

    public DeviceDataRecord(DeviceDataKey key, Long ownerCsUserId, Long createdDateTime, Long updateDateTime,
            String dataValue) {
        // The five-argument form passes null for family, so getFamily returns null, not an empty
        // set, for records built this way.
        this(key, ownerCsUserId, createdDateTime, updateDateTime, dataValue, null);
    }

    public DeviceDataRecord(DeviceDataKey key, Long ownerCsUserId, Long createdDateTime, Long updateDateTime,
            String dataValue, Set<String> family) {
        this.key = key;
        this.ownerCsUserId = ownerCsUserId;
        this.createdDateTime = createdDateTime;
        this.updateDateTime = updateDateTime;
        this.dataValue = dataValue;
        // The set reference is stored as passed, so later changes the caller makes to that set
        // show through getFamily.
        this.family = family;
    }

    public DeviceDataKey getKey() {
        return key;
    }

    public Long getOwnerCsUserId() {
        return ownerCsUserId;
    }

    public Long getCreatedDateTime() {
        return createdDateTime;
    }

    public Long getUpdateDateTime() {
        return updateDateTime;
    }

    public String getDataValue() {
        return dataValue;
    }

    public Set<String> getFamily() {
        return family;
    }

    /**
     * Returns the boxed value, which is null until setGlobalMigrated runs; unboxing it in a
     * condition before then throws NullPointerException.
     */
    public Boolean isGlobalMigrated() {
        return globalMigrated;
    }

    public void setGlobalMigrated(boolean globalMigrated) {
        this.globalMigrated = globalMigrated;
    }

    @Override
    public String toString() {
        return "DeviceDataRecord [key=" + key + ", ownerCsUserId=" + ownerCsUserId + ", createdDateTime="
                + createdDateTime + ", updateDateTime=" + updateDateTime + ", dataValue=" + dataValue
                + ", family=" + family + ", globalMigrated=" + globalMigrated + "]";
    }
}
