/*
 * Declares the device data operations: reading, writing, deleting, timestamping and moving device
 * data records, keyed by an acpId within a UserStoreKeyspace. Every method declares DMException,
 * so callers must handle store failures through that one checked type. Several write methods take
 * a replicate flag that the caller sets per call.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import com.datastax.driver.core.TokenRange;

import java.util.Collection;
import java.util.List;

public interface DeviceDataAPI {

    public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace, long acpId, String system, String group, String name) throws DMException;
    
    public List<DeviceDataRecord> getDeviceModelData(UserStoreKeyspace keyspace, List<Long> acpIds, String system, String name) throws DMException;

    /**
     * The range is a DataStax driver TokenRange, so callers can split a scan into token slices;
     * acpId and maxResults are boxed types, unlike the primitive long used by most other methods.
     */
    public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace keyspace, Long acpId,
            TokenRange range, String persistServerName, Integer maxResults) throws DMException;

    public List<DeviceDataRecord> getDeviceDataRecordsForSMGR(UserStoreKeyspace keyspace, long acpId, 
    		String persistServerName, String groupName) throws DMException;

    public List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace keyspace, long acpId) throws DMException;

    /**
     * Deletes by key within one keyspace; replicate is chosen by the caller.
     */
    public void deleteDeviceData(UserStoreKeyspace keyspace, Collection<DeviceDataKey> keys, boolean replicate) throws DMException;

    /**
     * Unlike the read and delete methods, the write methods take no keyspace argument.
     */
    public void setDeviceData(Collection<DeviceDataRecord> deviceDataRecs, boolean replicate) throws DMException;

    /**
     * Combines additions and deletions in one call with a single replicate flag.
     */
    public void setAndDeleteDeviceData(Collection<DeviceDataRecord> addRecords, Collection<DeviceDataKey> delKeys, boolean replicate) throws DMException;

    public void setDeviceDataTimestamp(DeviceDataKey key, long timeStamp) throws DMException;

    public void setDeviceDataTimestamp(Collection<DeviceDataRecord> deviceDataRecs, long lastModified, boolean replicate) throws DMException;

    /**
     * Returns nothing; the distinct ids come back through the caller-supplied result collection.
     */
    public void getDistinctAcpIdsFromKeyspace(UserStoreKeyspace keyspace, Collection<Long> result) throws DMException;

    public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId) throws DMException;

    /**
     * Takes both a source and a target keyspace for a single acpId.
     */
    public void moveDeviceData(long acpId, UserStoreKeyspace fromKeyspace, UserStoreKeyspace toKeyspace) throws DMException;

    public List<DeviceDataRecord> getDeviceDataUsingFamiliesParameter(UserStoreKeyspace keyspace, long acpId, String system, String group, String families, String name) throws DMException;

    public void updateConfigDeviceDataTimestamp(DeviceDataKey key, long timeStamp) throws DMException;

    public void setMigrationDeviceData(long acpId) throws DMException;

    public boolean deviceDataMigratedToGlobalUserDC(long acpId) throws DMException;

    public void setCommunityPublicDeviceDataTimestamp(
            Collection<DeviceDataRecord> deviceDataRecs, long lastModified,
            boolean replicate) throws DMException;

}
