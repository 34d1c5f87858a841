/*
 * Immutable key that names one device data value in the user store: the comm profile id, data
 * category, device handle and data name, plus the keyspace that holds it. All five fields are set
 * once in the constructor and only read through getters. toString lists every field for logging.
 */
package com.jaltatia.ustore.objectapi;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;

/**
 * Identifies one device data value: comm profile, data category, device handle and data name, in a
 * user store keyspace.
 */
public class DeviceDataKey {
    /**
     * A primitive long, so unlike the other four fields it can never be null.
     */
    private final long asmCommProfileId;
    private final String dataCategory;
    private final String deviceHandle;
    private final String dataName;
    private final UserStoreKeyspace keyspace;

    /**
     * Stores each argument as given. The key has no setters, so a changed value means building a
     * new key.
     */
    public DeviceDataKey(long asmCommProfileId, String dataCategory, String deviceHandle, String dataName,
            UserStoreKeyspace keyspace) {
        this.asmCommProfileId = asmCommProfileId;
        this.dataCategory = dataCategory;
        this.deviceHandle = deviceHandle;
        this.dataName = dataName;
        this.keyspace = keyspace;
    }

    public long getAsmCommProfileId() {
        return asmCommProfileId;
    }

    public String getDataCategory() {
        return dataCategory;
    }

    public String getDeviceHandle() {
        return deviceHandle;
    }

    public String getDataName() {
        return dataName;
    }

    public UserStoreKeyspace getKeyspace() {
        return keyspace;
    }

    @Override
    public String toString() {
        return "DeviceDataKey [asmCommProfileId=" + asmCommProfileId + ", dataCategory=" + dataCategory
                + ", deviceHandle=" + deviceHandle + ", dataName=" + dataName + ", keyspace=" + keyspace + "]";
    }
}
