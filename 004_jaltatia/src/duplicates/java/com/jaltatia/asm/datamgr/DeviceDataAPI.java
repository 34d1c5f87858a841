/*
 * Declares the operations for reading, writing, deleting, re-timestamping and moving device data
 * records, scoped to a UserStoreKeyspace. Most methods take that keyspace, and the rest work from
 * keys or records. Every method can throw DMException, so callers must handle a failed data access
 * on each call. Records travel as DeviceDataRecord lists or collections, and deletes and timestamp
 * updates can be given DeviceDataKey values.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.util.Collection;
import java.util.List;

public interface DeviceDataAPI {

   List<DeviceDataRecord> getDeviceData(UserStoreKeyspace type, long acp_id, String componentUri, String attribute, String deviceType) throws DMException;

   List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace cfType, Long userId, String altDn,Integer limit)
         throws DMException;

   List<DeviceDataRecord> getDeviceDataRecordsForSMGR(UserStoreKeyspace type, long acpId, String altDn, String dn)
         throws DMException;

   List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace type, long acpId)
         throws DMException;

   void deleteDeviceData(UserStoreKeyspace type, Collection<DeviceDataKey> keySet, boolean doInsert)
         throws DMException;

   void setDeviceData(Collection<DeviceDataRecord> record, boolean useOrigTimestamp)
         throws DMException;

   void setDeviceDataTimestamp(DeviceDataKey deviceDataKey, long timestamp)
         throws DMException;

   void setDeviceDataTimestamp(Collection<DeviceDataRecord> record, long newTimestamp, boolean doInsert)
         throws DMException;

   void getDistinctAcpIdsFromKeyspace(UserStoreKeyspace type, Collection<Long> subscriberList)
         throws DMException;

   void deleteDeviceDataForAcpId(UserStoreKeyspace type, long acpId)
         throws DMException;

   /**
    * The keyspace parameters come in source-then-target order, after the acpId being moved.
    */
   void moveDeviceData(long acpId, UserStoreKeyspace from, UserStoreKeyspace to)
         throws DMException;

}
