/*
 * Forwards reads, writes, deletes and timestamp updates of user-store device data records to a DAO
 * taken from a Cassandra DAO factory. Each public method asks getDeviceDataDAO for a DAO on every
 * call and logs entry and exit at finer level. Several keyspace-taking methods reject a null
 * keyspace with IllegalArgumentException before touching the DAO. getDeviceDataRecordsForSMGR also
 * sorts its result by update time with the shared comparator. moveDeviceData chains the read,
 * write and delete methods: it reads an id's records from one keyspace, rewrites them with keys in
 * another, then deletes the old keys.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ustore.DeviceDataDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This datamanager manages device data stored in user store. 
 * 
 */
public class DeviceDataDM implements DeviceDataAPI
{
   private final Logger log = AsmLogger.getLogger(DeviceDataDM.class);
   
   /**
    * Created once in the constructor; this class keeps no DAO of its own, so every operation goes
    * back to this factory.
    */
   private CassandraDAOFactory<DeviceDataDAO> deviceDataDAOFactory;

   /**
    * The comparator holds no state, so one instance serves every sort.
    */
   protected final SortByTimestampComparator sorter = new SortByTimestampComparator();

   /**
    * Orders records by ascending update time: a record updated at 100 sorts before one updated at
    * 250.
    */
   class SortByTimestampComparator implements Comparator<DeviceDataRecord>
   {

      @Override
      public int compare(DeviceDataRecord ddRecord1, DeviceDataRecord ddRecord2)
      {
         // Long.compare unboxes these values, so a record with a null update time would throw
         // NullPointerException during a sort.
         Long ddrTimestamp1 = ddRecord1.getUpdateDateTime();
         Long ddrTimestamp2 = ddRecord2.getUpdateDateTime();

         // Long.compare avoids the overflow that subtraction would hit: Long.MIN_VALUE minus 1
         // wraps to a positive number and would give the wrong order.
         return Long.compare(ddrTimestamp1, ddrTimestamp2);

      }

   }

   
   public DeviceDataDM()
   {
      deviceDataDAOFactory = new CassandraDAOFactory<DeviceDataDAO>();
   }

   /**
    * Turns a null from the factory into a logged DMException, so callers either get a usable DAO
    * or an exception, never null.
    */
   private DeviceDataDAO getDeviceDataDAO() throws DMException
   {
      final String fcn_name = "getDeviceDataDAO";

      DeviceDataDAO dao = deviceDataDAOFactory.getDAOInstance(null,DeviceDataDAO.class);
      if (dao == null)
      {
         String msg = fcn_name + ": " + "DeviceDataDAO Instance failed.";
         log.error(msg);
         throw new DMException(msg);
      }

      return dao;
   }

   /**
    * Only the keyspace is checked; acpId and the three string filters go to the DAO unchanged,
    * nulls included. The returned list is passed back as the DAO gives it, which may be null, as
    * moveDeviceData allows for.
    */
   @Override
   public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace, long acpId, String dataCategory, String deviceHandle,
                                               String dataName) throws DMException
   {
      final String fcn_name = "getDeviceData";
      // The level is read once so the entry and exit logs match and the long strings are built
      // only when finer logging is on.
      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory
                   + ", deviceHandle = " + deviceHandle + ", dataName = " + dataName);
      }
      
      // The other arguments are added to the message only to help diagnosis; they are not
      // validated.
      if (keyspace == null)
      {
         // bad data
         String message = fcn_name + ": We got bad data: " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = "
                          + dataCategory + ", deviceHandle = " + deviceHandle + ", dataName = " + dataName;
         log.warn(message);
         // An unchecked IllegalArgumentException is used here, not DMException, so callers
         // catching only DMException will not catch it.
         throw new IllegalArgumentException(message);
      }

      List<DeviceDataRecord> ddrList = null;

      DeviceDataDAO dDAO = getDeviceDataDAO();
      ddrList = dDAO.getDeviceData(keyspace, acpId, dataCategory, deviceHandle, dataName);

      if (isFiner)
      {
         log.finer(fcn_name + ": leave with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory
                   + ", deviceHandle = " + deviceHandle + ", dataName = " + dataName + ", ddrList = " + ddrList);
      }

      return (ddrList);
   }



   /**
    * acpId and limit are boxed and passed on as given, even when null. Unlike the SMGR variant,
    * this result is not sorted.
    */
   @Override
   public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace keyspace, Long acpId, String dataCategory,Integer limit)	throws DMException
   {
      final String fcn_name = "getDeviceDataRecordsForSmEm";
      boolean isFiner = log.isFinerEnabled();

      if(isFiner){
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", limit = " + limit);
      }

      if (keyspace == null )
      {
         // bad data
         String message = fcn_name + ": We got bad data: " + "keyspace = " + keyspace + ". Also, acpId = " + acpId + ", dataCategory = " + dataCategory + ", limit = " + limit;
         log.warn(message);
         throw new IllegalArgumentException(message);
      }

      List<DeviceDataRecord> ddrList = null;
      DeviceDataDAO dDAO = getDeviceDataDAO();
      ddrList = dDAO.getDeviceDataRecordsForSmEm(keyspace, acpId, dataCategory,limit);

      if(isFiner){
         log.finer(fcn_name + ": leave with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", limit = " + limit + ", ddrList = " + ddrList);
      }

      return ddrList;
   }


   /**
    * Fetches through the endpoint-family query and then orders the result by update time before
    * returning it.
    */
   @Override
   public List<DeviceDataRecord> getDeviceDataRecordsForSMGR(UserStoreKeyspace keyspace, long acpId, String dataCategory, String deviceHandle)	throws DMException
   {
      final String fcn_name = "getDeviceDataRecordsForSMGR";
      boolean isFiner = log.isFinerEnabled();

      if(isFiner){
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle);
      }
     
      if (keyspace == null)
      {
         // bad data
         String message = fcn_name + ": We got bad data: " + "keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle;
         log.warn(message);
         throw new IllegalArgumentException(message);
      }

      List<DeviceDataRecord> ddrList = null;

      DeviceDataDAO dDAO = getDeviceDataDAO();
      ddrList = dDAO.getDeviceDataForSpecificEndpointFamily(keyspace, acpId, dataCategory, deviceHandle);

      // Sorts the DAO's list in place, so that list must be modifiable and not null. The sort is
      // stable: timestamps 300, 100, 200 become 100, 200, 300, and ties keep the DAO's order.
      Collections.sort(ddrList, sorter); // Sort this list by timestamps

      if(isFiner){
         log.finer(fcn_name + ": leave with ddrList = " + ddrList);
      }

      return ddrList;
   }



   @Override
   public List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace keyspace, long acpId)	throws DMException
   {
      final String fcn_name = "getDeviceDataWithNoValues";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace + ", acpId = " + acpId);
      }

      if (keyspace == null)
      {
         // bad data
         String message = fcn_name + ": We got bad data: " + "keyspace = " + keyspace + ", acpId = " + acpId;
         log.warn(message);
         throw new IllegalArgumentException(message);
      }

      List<DeviceDataRecord> ddrList = null;

      DeviceDataDAO dDAO = getDeviceDataDAO();
      ddrList = dDAO.getDeviceDataWithNoValues(keyspace, acpId);

      if (isFiner)
      {
         log.finer(fcn_name + ": leave with " + "keyspace = " + keyspace + ", acpId = " + acpId + ", ddrList = " + ddrList);
      }
      
     return ddrList;
   }


   /**
    * Only the keyspace is checked; the key collection and the atomic flag go to the DAO untouched.
    */
   @Override
   public void deleteDeviceData(UserStoreKeyspace keyspace, Collection<DeviceDataKey> ddrCollection, boolean isAtomic) throws DMException 
   {
      final String fcn_name = "deleteDeviceData";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace + ", ddrCollection = " + ddrCollection + ", isAtomic = " + isAtomic);
      }
      
      
      if (keyspace == null)
      {
         // bad data
         String message = fcn_name + ": We got bad data: " + "keyspace = " + keyspace + ", ddrCollection = " + ddrCollection;
         log.warn(message);
         throw new IllegalArgumentException(message);
      }

      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.deleteDeviceData(keyspace, ddrCollection, isAtomic);

      if (isFiner)
      {
         log.finer(fcn_name + ": leave with " + "keyspace = " + keyspace + ", ddrCollection = " + ddrCollection + ", isAtomic = " + isAtomic);
      }
   }

   /**
    * No keyspace argument: each record's key carries its own keyspace, which is how moveDeviceData
    * directs writes to the new keyspace. There is no null check here.
    */
   @Override
   public void setDeviceData(Collection<DeviceDataRecord> ddrCollection, boolean isAtomic)	throws DMException
   {
      final String fcn_name = "setDeviceData";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with " + "ddrCollection = " + ddrCollection + ", isAtomic = " + isAtomic );
      }
      
      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.setDeviceData(ddrCollection, isAtomic);
      
      if (isFiner)
      {
         log.finer(fcn_name + ": leave with " + "ddrCollection = " + ddrCollection + ", isAtomic = " + isAtomic );
      }

   }

   /**
    * Sets the timestamp of the single record named by the key, with no argument checks.
    */
   @Override
   public void setDeviceDataTimestamp(DeviceDataKey deviceDataKey, long timestamp)	throws DMException
   {
      final String fcn_name = "setDeviceDataTimestamp";

      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with deviceDataKey = " + deviceDataKey + ", timestamp = " + timestamp);
      }

      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.setDeviceDataTimestamp(deviceDataKey, timestamp);

      if (isFiner)
      {
         log.finer(fcn_name + ": leave with deviceDataKey = " + deviceDataKey + ", timestamp = " + timestamp);
      }

      return;
   }
   
   
   /**
    * Collection form of the timestamp update; the atomic flag is passed through to the DAO.
    */
   @Override
   public void setDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection, long timestamp, boolean isAtomic)	throws DMException
   {
      final String fcn_name = "setDeviceDataTimestamp";

      boolean isFiner = log.isFinerEnabled();

      if (isFiner)
      {
         log.finer(fcn_name + ": enter with ddrCollection = " + ddrCollection + ", timestamp = " + timestamp + ", isAtomic = " + isAtomic);
      }

      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.setDeviceDataTimestamp(ddrCollection, timestamp, isAtomic);

      if (isFiner)
      {
         log.finer(fcn_name + ": leave with ddrCollection = " + ddrCollection + ", timestamp = " + timestamp + ", isAtomic = " + isAtomic);
      }

      return;
   }
   
   
   /**
    * Results are written into the caller-supplied collection instead of being returned. With finer
    * logging on, the exit log calls size() on it, so it must not be null. There is no keyspace
    * check here.
    */
   @Override
   public void getDistinctAcpIdsFromKeyspace(UserStoreKeyspace keyspace,  Collection<Long> distinctAcpIdList) throws DMException
   {
      final String fcn_name = "getDistinctAcpIdsFromKeyspace";
      boolean isFiner = log.isFinerEnabled();
      
      if(isFiner)
      {
         log.finer(fcn_name + ": enter with " + "keyspace = " + keyspace);
      }
      
      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.getDistinctAcpIdsFromKeyspace(keyspace, distinctAcpIdList);
      
      if(isFiner)
      {
         log.finer(fcn_name + ": leave with " + "distinctAcpIdList = " + distinctAcpIdList + ", size = " + distinctAcpIdList.size());
         
      }
      
      return;
      
   }
   
   /**
    * Reads the batch-statement preference from a freshly obtained DAO instance.
    */
   public boolean getBatchStatementsArePreferred( CassandraConnectionInfo cConnInfo ) throws DMException
   {
      DeviceDataDAO dDAO = getDeviceDataDAO();
      return dDAO.getBatchStatementsArePreferred();
   }
   
   
   /**
    * Stores the preference on the DAO instance the factory returns.
    */
   public void setBatchStatementsArePreferred( boolean batchStatementsArePreferred, CassandraConnectionInfo cConnInfo ) throws DMException
   {
      DeviceDataDAO dDAO = getDeviceDataDAO();
      dDAO.setBatchStatementsArePreferred( batchStatementsArePreferred );
   }

   
   /**
    * The DAO is obtained before logging, and the DAO call always gets true as its third argument.
    * With finer logging on, a null keyspace throws NullPointerException at getName.
    */
   @Override
   public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId) throws DMException
   {
       DeviceDataDAO dDAO = getDeviceDataDAO();
       
       boolean isFiner = log.isFinerEnabled();
       final String fcn_name = "deleteDeviceDataForAcpId";

       if (isFiner)
       {
          log.finer(fcn_name + ": ENTER. keyspace " + keyspace.getName() + ", acpId = " + acpId);
       }

       dDAO.deleteDeviceDataForAcpId(keyspace, acpId,true);
       
       if (isFiner)
       {
           log.finer(fcn_name + ": LEAVE. keyspace " + keyspace.getName() + ", acpId = " + acpId);
       }
   }
   
   
   /**
    * move the DeviceData of an AcpId from one keyspace to another keyspace.
    */
   @Override
   public void moveDeviceData(long acpId, UserStoreKeyspace oldKS, UserStoreKeyspace newKS) throws DMException
   {
       final String fcn_name = "moveDeviceData";
       boolean isFiner = log.isFinerEnabled();
       boolean isFinest = log.isFinestEnabled();

       if (isFiner)
       {
           log.finer(fcn_name + ": enter, acpId=" + acpId + ", oldKeyspace=" + oldKS + ", newKeyspace=" + newKS);
       }

       // Returning early when both keyspaces are equal matters. Otherwise the records would be
       // rewritten under identical keys and then deleted, losing them. A null oldKS throws
       // NullPointerException here.
       if (oldKS.equals(newKS))
       {
           // no need to move DeviceData
           if (isFiner)
           {
               log.finer(fcn_name + ": leave, oldKeyspace == newKeyspace: " + oldKS);
           }
           return;
       }

       // Get all DeviceData for the acpId from the Old KS

       List<DeviceDataRecord> devices = null;

       try
       {
           // The three null filters are passed to the DAO unchanged.
           devices = getDeviceData( oldKS, acpId, null, null, null );
       }
       catch(DMException e)
       {
           log.error(fcn_name + ": DMException thrown by getDeviceData for keyspace=" + oldKS, e);
           throw e;
       }

       // A null result ends the move. An empty list passes this check but is skipped by the next
       // one, so nothing is written or deleted.
       if( ( devices == null ) )
       {
           // just return
           if (isFiner)
           {
               log.finer(fcn_name + ": LEAVE - devices is null so no devices for acpId " + acpId + ", oldKeyspace " + oldKS);
           }
           return;
       }
       else if(isFinest)
       {
           log.finest(fcn_name + ": num devices read is " + devices.size());
       }
       
       if(devices != null && !devices.isEmpty())
       {

           // Two parallel lists are built: new records to write to the new keyspace, and the
           // matching old keys to delete afterwards.
           List<DeviceDataRecord> ddrlist = new ArrayList<DeviceDataRecord>();
    
           List<DeviceDataKey> ddkList = new ArrayList<DeviceDataKey>(); 

           // Convert DD to DDR with NewKS in the key
           for(DeviceDataRecord oldDdr : devices)
           {
               // The new key copies every part of the old key except the keyspace. The new record
               // keeps the owner, created time, update time and value, so the move does not change
               // the update time.
               DeviceDataKey oldDdk = oldDdr.getKey();
               // Make new DDK
               DeviceDataKey ddk = new DeviceDataKey(oldDdk.getAsmCommProfileId(), oldDdk.getDataCategory(),
                                                      oldDdk.getDeviceHandle(), oldDdk.getDataName(), newKS);

               // Make new DDR
               DeviceDataRecord newDdr = new DeviceDataRecord(ddk, oldDdr.getOwnerCsUserId(), oldDdr.getCreatedDateTime(),
                                                               oldDdr.getUpdateDateTime(), oldDdr.getDataValue());

               ddrlist.add(newDdr);

               ddkList.add(oldDdk);
           }
    
           // Write to new KS
           try
           {
               // The write comes first, atomically. If it fails, the delete never runs and the
               // data stays in the old keyspace. If the later delete fails, copies remain in both
               // keyspaces.
               setDeviceData(ddrlist, true);
           }
           catch(DMException e)
           {
               log.error(fcn_name + ": DMException thrown by deviceDataDM.setDeviceData for acpId=" + acpId + ", ddrlist.size=" + ddrlist.size(), e);
               throw e;
           }
    
           // Delete from old KS
           try
           {
               // Removes exactly the keys that were copied, as one atomic delete.
               deleteDeviceData(oldKS, ddkList, true);
           }
           catch(DMException e)
           {
               log.error(fcn_name + ": DMException thrown by deviceDataDM.deleteDeviceData for acpId=" + acpId + ", keyspace=" + oldKS, e);
               throw e;
           }
       }

       if (isFiner)
       {
           log.finer(fcn_name + ", leave, device data moved for acpId " + acpId + " to newKeyspace " + newKS);
       }

       return;
   }
   

   


}
