/*
 * Reads, writes and deletes per-device data records in Cassandra tables, in either the global user
 * keyspace or a per-user keyspace, through the shared SessionDAO. Read methods choose a prepared
 * statement type from which arguments are present, run it through sessionDAO.executeStatement, and
 * turn each Row into a DeviceDataRecord with createDeviceDataRecord. That helper also drops the
 * internal is_global_migrated marker rows unless a caller asks for them. Write and delete methods
 * add each item either to one batch that runs after the loop, or run one statement per item,
 * depending on the static batch preference and the isAtomic flag. getKeyspaceBuilder maps a
 * keyspace to the builder that every statement is run with.
 */
package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.BoundStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.TokenRangeIterator;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.helpers.InClauseListBuilder;
import com.jaltatia.asm.datamgr.helpers.UriUtils;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.TokenRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class DeviceDataDAO extends SessionBasedDAO {

   /**
    * A single logger per DAO instance; each method reads isFinerEnabled/isFinestEnabled once at
    * entry so that it only builds the long trace strings when that level is on.
    */
   private final Logger               log                                                    = AsmLogger
                                                                                                   .getLogger(DeviceDataDAO.class);

   /**
    * Four fragments that getDeviceModelData joins in order: part 1 with the keyspace name put in,
    * then a parenthesised acpid IN list, part 2, the quote-escaped category, part 3, the
    * quote-escaped data name, and part 4. Parts 2 and 3 open and close the single-quoted CQL
    * literals, so the values must not bring unescaped quotes of their own.
    */
   static final String                GET_DEVICEMODEL_QRY_FOR_SMEM_PART_1                    = ""
                                                                                                   + "SELECT acpid, devicehandle, dataname, datavalue, updatedatetime FROM __KEYSPACE__.device WHERE acpid IN ";

   static final String                GET_DEVICEMODEL_QRY_FOR_SMEM_PART_2                    = ""
                                                                                                   + " AND datacategory = '";

   static final String                GET_DEVICEMODEL_QRY_FOR_SMEM_PART_3                    = ""
                                                                                                   + "' AND dataName = '";

   static final String                GET_DEVICEMODEL_QRY_FOR_SMEM_PART_4                    = ""
                                                                                                   + "' ALLOW FILTERING;";

   /**
    * Static, so setBatchStatementsArePreferred on any instance changes the write and delete path
    * for every DeviceDataDAO in the JVM. When it is true, the multi-item methods always batch,
    * whatever isAtomic is.
    */
   private static boolean             BatchStatementsArePreferred                   = true;

   /**
    * Created once in the constructor from the same SessionDAO; the inner builder classes read it
    * through DeviceDataDAO.this when they are constructed, so they can only be built after the
    * constructor has run.
    */
   protected DeviceDataPreparedStatements preparedStatements;

   /**
    * Compared with equals in getKeyspaceBuilder and createDeviceDataRecord to find out whether a
    * keyspace is the global one; it must stay declared above globalUserDC_KS_Builder because field
    * initializers run in textual order.
    */
   private UserStoreKeyspace          globalUserDC_KS                                        = new UserStoreKeyspace("global_user_dc");

   /**
    * Ties a prepared statement type and its positional arguments to this DAO's prepared statement
    * cache and to a keyspace builder, so that sessionDAO.executeStatement can bind and run it.
    */
   private class DeviceDataPreparedStatementBuilder extends PreparedStatementBuilder<DeviceDataPreparedStatementType> {
      public DeviceDataPreparedStatementBuilder(DeviceDataPreparedStatementType type,
               UserStoreKeyspaceBuilder builder, Object... args) {
         super(DeviceDataDAO.this.preparedStatements, type, builder, args);
      }
   }

   /**
    * Collects several prepared statements into one BatchStatement; the one-argument constructor
    * always makes a LOGGED batch.
    */
   private class DeviceDataBatchStatementBuilder extends BatchStatementBuilder<DeviceDataPreparedStatementType> {
      public DeviceDataBatchStatementBuilder(UserStoreKeyspaceBuilder builder) {
         super(DeviceDataDAO.this.preparedStatements, builder, BatchStatement.Type.LOGGED);
      }

      /**
       * isAtomic picks a LOGGED batch, which Cassandra applies all or nothing, or else an UNLOGGED
       * one.
       */
      public DeviceDataBatchStatementBuilder(UserStoreKeyspaceBuilder builder, boolean isAtomic) {
         super(DeviceDataDAO.this.preparedStatements, builder, (isAtomic ? BatchStatement.Type.LOGGED
                  : BatchStatement.Type.UNLOGGED));
      }
   }

   // A Bound Statement builder used for "create/update" operations. The data is bound based on
   // the statement type (add vs. update): createddatetime is only bound for ADD_DEVICE.
   private class SetDeviceBoundStatementBuilder extends
            BoundStatementBuilder<DeviceDataPreparedStatementType> {
      private DeviceDataRecord ddr;

      public SetDeviceBoundStatementBuilder(UserStoreKeyspaceBuilder builder,
               DeviceDataPreparedStatementType psType, DeviceDataRecord ddr) {
         super(DeviceDataDAO.this.preparedStatements, psType, builder);
         this.ddr = ddr;
      }

      /**
       * Binds by column name, so the order of the set calls does not matter; timestamps are stored
       * as java.util.Date values built from the record's epoch-millisecond fields.
       */
      @Override
      public void bindStatement(BoundStatement bs) {
         bs.setLong("acpid", ddr.getKey().getAsmCommProfileId());
         bs.setString("datacategory", ddr.getKey().getDataCategory());
         bs.setString("devicehandle", ddr.getKey().getDeviceHandle());
         bs.setString("dataname", ddr.getKey().getDataName());
         bs.setLong("ownercsuserid", ddr.getOwnerCsUserId());
         bs.setString("datavalue", ddr.getDataValue());
         if (psType.equals(DeviceDataPreparedStatementType.ADD_DEVICE)) {
            bs.setTimestamp("createddatetime", new Date(ddr.getCreatedDateTime()));
         }
         bs.setTimestamp("updatedatetime", new Date(ddr.getUpdateDateTime()));
      }
   }

   /**
    * The prepared statement cache is built from the same session as the base class, so both use
    * one connection.
    */
   public DeviceDataDAO(SessionDAO sessionDAO) {
      super(sessionDAO);
      this.preparedStatements = new DeviceDataPreparedStatements(sessionDAO);
   }

   /**
    * Get a token range iterator for the global user data center
    *
    * @param downNodes an optional List of IP addresses. If not null, the
    *            TokenRangeIterator should be constructed to exclude those down nodes in its
    *            token coverage plan.
    * @return a new TokenRangeIterator
    * @throws UnknownHostException
    */
   public TokenRangeIterator newTokenRangeIterator(List<InetAddress> downNodes)
            throws UnknownHostException, DMException {
      // The data center name passed here is the same literal that setDeviceData uses when a key
      // has no keyspace.
      return new TokenRangeIterator(this.sessionDAO,
               "global_user_dc", downNodes);
   }

   /**
    * Picks the most specific query from the arguments that are set, checked in order: no category
    * reads all of the acpId's rows, no handle reads a category, no name reads a handle, and
    * otherwise reads one data name. For example, acpId 42, category "cfg", handle "h1" and
    * dataName null runs GET_DEVICE_HANDLE with (42, "cfg", "h1"). A non-null family selects the
    * _WITH_FAMILIES variant, and createDeviceDataRecord then also reads the families column.
    */
   public List<DeviceDataRecord> getDeviceDataByFamily(UserStoreKeyspace keyspace, long acpId,
            String dataCategory, String deviceHandle, String dataName, String family)
            throws DMException {

      String fcn_name = "getDeviceDataByFamily";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId
                  + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle
                  + ", dataName = " + dataName + ", family = " + family);
      }
      List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
      DeviceDataRecord device = null;
      ResultSet rs = null;

      // A null or global keyspace gives the shared global builder; any other keyspace gets a new
      // DeviceDataKeyspaceBuilder.
      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
      DeviceDataPreparedStatementBuilder stBuilder = null;
      // Only the category is tested for empty here; an empty deviceHandle or dataName string
      // counts as set and is bound as a value.
      if ((dataCategory == null) || (dataCategory.length() == 0)) {
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  (family == null ? DeviceDataPreparedStatementType.GET_ALL_DEVICES
                           : DeviceDataPreparedStatementType.GET_ALL_DEVICES_WITH_FAMILIES),
                  builder, acpId);
      } else if (deviceHandle == null) {
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  (family == null ? DeviceDataPreparedStatementType.GET_DEVICE_DATA_CATEGORY
                           : DeviceDataPreparedStatementType.GET_DEVICE_DATA_CATEGORY_WITH_FAMILIES),
                  builder, acpId, dataCategory);
      } else if (dataName == null) {
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  (family == null ? DeviceDataPreparedStatementType.GET_DEVICE_HANDLE
                           : DeviceDataPreparedStatementType.GET_DEVICE_HANDLE_WITH_FAMILIES),
                  builder, acpId, dataCategory, deviceHandle);
      } else {
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  (family == null ? DeviceDataPreparedStatementType.GET_DEVICE_DATA_NAME
                           : DeviceDataPreparedStatementType.GET_DEVICE_DATA_NAME_WITH_FAMILIES),
                  builder, acpId, dataCategory, deviceHandle, dataName);
      }
      // The same builder is passed both to the statement and to the execute call; the query runs
      // once and is read entirely in the loop below.
      rs = this.sessionDAO.executeStatement(stBuilder, builder);
      // createDeviceDataRecord is called with useIsGlobalMigratedColumn false, so it returns null
      // for marker rows, and the null check below skips them.
      for (Row row : rs) {
         device = createDeviceDataRecord(row, keyspace, family, false);
         
         // if the deviceDataRecord is not null add it to the ddrList
         // also the deviceDataRecord is not of type - "is_global_migrated"
         // if it is then isGlobalMigrated will be not null
         if ((device != null) && (device.isGlobalMigrated() == null)) {
            ddrList.add(device);
         }
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
      }
      return ddrList;
   }

   /**
    * Retrieve device data from the global user data center or any of the geo keyspaces.
    *
    * @param keyspace the keyspace to get the data from
    * @param acpId the ACP id. Must not be null.
    * @param dataCategory
    * @param deviceHandle
    * @param dataName
    * @return
    * @throws DMException
    */
   public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace, long acpId,
            String dataCategory, String deviceHandle, String dataName) throws DMException {

      String fcn_name = "getDeviceData";
      boolean isFiner = log.isFinerEnabled();

      // The enter trace holds every argument, so a trace line shows which query branch
      // getDeviceDataByFamily will take.
      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId
                  + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle
                  + ", dataName = " + dataName);

      }

      // reuse the one that supports families
      List<DeviceDataRecord> ddrList = getDeviceDataByFamily(keyspace, acpId, dataCategory,
               deviceHandle, dataName, null);

      if (isFiner) {
         // getDeviceDataByFamily never returns null, so the size is always logged here; the null
         // guard only keeps the log line safe.
         log.finer(fcn_name + " exit with ddrList.size() = " + ((ddrList != null) ? ddrList.size() : null));
      }
      return ddrList;
   }

   /**
    * Retrieve all the DeviceDataRecords for the given acpIds, with the given data category and
    * the given dataName.
    *
    * @param keyspace
    * @param acpIdList -- If null, an empty list is returned.
    * @param dataCategory -- Required. If null or empty, an empty list is returned.
    * @param dataName -- Required. If null or empty, an empty list is returned.
    * @return a List of DeviceDataRecords
    * @throws DMException
    */
   public List<DeviceDataRecord> getDeviceModelData(UserStoreKeyspace keyspace, List<Long> acpIdList,
            String dataCategory, String dataName) throws DMException {

      String fcn_name = "getDeviceModelData";
      boolean isFiner = log.isFinerEnabled();
      boolean isFinest = log.isFinestEnabled();

      if (isFiner) {
         log.finer(fcn_name + ": enter: keyspace = " + keyspace + ", acpIdList = " + acpIdList
                  + ", dataCategory = " + dataCategory + ", dataName = " + dataName);
      }

      List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();

      // A null list returns at once; a null or empty category or data name also skips the query
      // block and falls through to return the empty list.
      if (acpIdList == null) {
         if (isFiner) {
            log.finer(fcn_name + " Leave because acpIdList was null.");
         }
         return ddrList; // take no action if list of ACPIds is null
      } else if ((dataCategory != null) && (dataCategory.length() != 0) && (dataName != null)
               && (dataName.length() != 0)) {
         final int numberOfAcpIds = acpIdList.size();
         DeviceDataRecord ddr = null;
         ResultSet rs = null;

         // Iterate through the list of acpids, one IN clause chunk at a time
         if (isFinest) {
            log.finest(fcn_name + ": acpIdList.size() = " + numberOfAcpIds);
         }
         // The builder keeps its own position in acpIdList; each buildNextListOfAcpIds call moves
         // it forward, and the loop stops once getIdxOfLastAcpIdProcessed reaches the list size,
         // so one query is sent per chunk.
         InClauseListBuilder clauseBuilder = new InClauseListBuilder(acpIdList);
         while (clauseBuilder.getIdxOfLastAcpIdProcessed() < numberOfAcpIds) {
            // A new buffer each time round, because the keyspace name, the IN list and the
            // literals are all written into the query text instead of being bound.
            StringBuffer queryBuffer = new StringBuffer(
                     GET_DEVICEMODEL_QRY_FOR_SMEM_PART_1.replace("__KEYSPACE__", keyspace.getName()));
            queryBuffer.append(clauseBuilder.buildNextListOfAcpIds());
            queryBuffer.append(GET_DEVICEMODEL_QRY_FOR_SMEM_PART_2);
            // escape single quotes so the values stay inside the CQL string literals
            queryBuffer.append(dataCategory.replace("'", "''"));
            queryBuffer.append(GET_DEVICEMODEL_QRY_FOR_SMEM_PART_3);
            // Doubling the quote keeps a value such as a'b as the single literal a''b, so it
            // cannot close the string early.
            queryBuffer.append(dataName.replace("'", "''"));
            queryBuffer.append(GET_DEVICEMODEL_QRY_FOR_SMEM_PART_4);
            if (isFinest) {
               log.finest(fcn_name + ": queryBuffer = " + queryBuffer);
            }

            // Raw query text goes through executeQuery, not the prepared statement path, so there
            // is no keyspace builder here; the keyspace comes only from the __KEYSPACE__
            // substitution.
            rs = this.sessionDAO.executeQuery(queryBuffer.toString());
            for (Row row : rs) {
               // Rows from every chunk are added to one list in query order; a null record, that
               // is a marker row, is skipped.
               ddr = createDeviceDataRecord(row, keyspace, null, false);
               if (ddr != null) {
                  ddrList.add(ddr);
               }
            }

         }
      }

      if (isFiner) {
         log.finer(fcn_name + " Leave returning ddrList: " + ddrList);
      }

      return ddrList;

   }

   /**
    * Retrieve DeviceDataRecords for SMEM
    *
    * @param keyspace
    * @param acpId -- Optional. Can be null. If not null, it should already be authorized.
    * @param tokenRange --Optional. Can be null.
    * @param dataCategory -- Required. Must not be null.
    * @param limit -- Optional. Can be null.
    * @return a List of DeviceDataRecords
    * @throws DMException
    */
   public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace keyspace, Long acpId,
            TokenRange tokenRange, String dataCategory, Integer limit) throws DMException {

      String fcn_name = "getDeviceDataRecordsForSmEm";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId
                  + ", tokenRange = " + tokenRange + ", dataCategory = " + dataCategory
                  + ", limit = " + limit);

      }
      ArrayList<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
      DeviceDataRecord device = null;
      ResultSet rs = null;

      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
      DeviceDataPreparedStatementBuilder stBuilder = null;

      // Every query binds a limit, so a null limit reads all matching rows.
      if (limit == null) {
         limit = Integer.MAX_VALUE;
      }

      // Determine which query to execute
      if (tokenRange == null) {
         // With no token range, an acpId gives the per-acpId query; otherwise the query covers
         // every acpId for the category.
         if ((acpId != null) && (dataCategory != null) && (limit != null)) {
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT,
                     builder, acpId, dataCategory, limit);
         } else if ((dataCategory != null) && (limit != null)) {
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT,
                     builder, dataCategory, limit);
         }
      } else if ((dataCategory != null) && (limit != null)) {
         // With a token range and an acpId, the test below reduces to whether the range has an end
         // token: any end, with or without a start, uses the next-acpId query bound as (acpId,
         // end, category, limit); with no end it falls back to the plain per-acpId query.
         if (acpId != null) {
            if (((tokenRange.getStart() == null) && (tokenRange.getEnd() != null)) || ((tokenRange.getStart() != null) && (tokenRange.getEnd() != null))) {
               stBuilder = new DeviceDataPreparedStatementBuilder(
                        DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_NEXT_ACPID_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT,
                        builder, acpId, tokenRange.getEnd(), dataCategory, limit);
            } else {
               stBuilder = new DeviceDataPreparedStatementBuilder(
                        DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT,
                        builder, acpId, dataCategory, limit);
            }
         } else if ((tokenRange.getStart() != null) && (tokenRange.getEnd() != null)) {
            // With no acpId, the start and end tokens pick one of three range queries, and a range
            // with neither token reads the whole category.
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_START_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT,
                     builder, tokenRange.getStart(), tokenRange.getEnd(), dataCategory, limit);
         } else if ((tokenRange.getStart() != null) && (tokenRange.getEnd() == null)) {
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_START_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT,
                     builder, tokenRange.getStart(), dataCategory, limit);
         } else if ((tokenRange.getStart() == null) && (tokenRange.getEnd() != null)) {
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_END_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT,
                     builder, tokenRange.getEnd(), dataCategory, limit);
         } else {
            stBuilder = new DeviceDataPreparedStatementBuilder(
                     DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT,
                     builder, dataCategory, limit);
         }
      }

      // The chosen statement is run once, and every row is added, including any null record that
      // createDeviceDataRecord returns.
      rs = this.sessionDAO.executeStatement(stBuilder, builder);
      for (Row row : rs) {
         device = createDeviceDataRecord(row, keyspace, null, false);
         ddrList.add(device);

      }

      // The limit was reached, so the last device (acpid + devicehandle) may be incomplete.
      // Drop its records from the end of the list and read that device again in full.
      if ((limit != null) && (ddrList.size() == limit)) {
         // Worked case: limit 5 with rows (7,h1),(7,h1),(7,h2),(7,h2),(7,h2). The size equals 5,
         // so the last (7,h2) is removed, the walk back removes the other two h2 rows and stops at
         // the (7,h1) row, and h2 is then read again with the handle query below.
         ListIterator<DeviceDataRecord> lIter = ddrList.listIterator(ddrList.size());
         DeviceDataRecord lastDDR = lIter.previous();
         DeviceDataKey lastDDK = lastDDR.getKey();
         long lastAcpId = lastDDK.getAsmCommProfileId();
         String lastHandle = lastDDK.getDeviceHandle();
         // The last record is removed before the loop, so the walk starts with the record just
         // before it; each further record with the same acpId and handle is removed until one
         // differs.
         lIter.remove();

         while (lIter.hasPrevious()) {
            DeviceDataRecord prevDDR = lIter.previous();
            DeviceDataKey prevDDK = prevDDR.getKey();
            if ((prevDDK.getAsmCommProfileId() != lastAcpId)
                     || !(lastHandle.equals(prevDDK.getDeviceHandle()))) {
               break;
            }
            lIter.remove();
         }

         // Bound with the acpId, category and handle of the record that was cut off; its rows are
         // added after the kept records, so the returned list can be longer than limit.
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,
                  builder, lastAcpId, dataCategory, lastHandle);

         rs = this.sessionDAO.executeStatement(stBuilder, builder);
         for (Row row : rs) {
            device = createDeviceDataRecord(row, keyspace, null, false);
            ddrList.add(device);

         }
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: returning ddrList = " + ddrList);
      }
      return ddrList;
   }

   /**
    * Retrieve DeviceDataRecords for specific deviceType (endpoint|agent)
    *
    * @param keyspace The data keyspace.
    * @param acpId -- The ACUid
    * @param dataCategory -- Required. Must not be null.
    * @param deviceHandle -- Required. Must not be null.
    * @return a List of DeviceDataRecords
    * @throws DMException
    */
   public List<DeviceDataRecord> getDeviceDataForSpecificEndpointFamily(UserStoreKeyspace keyspace,
            long acpId, String dataCategory, String deviceHandle) throws DMException {

      String fcn_name = "getDeviceDataForSpecificEndpointFamily";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId
                  + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle);

      }
      List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
      DeviceDataRecord device = null;
      ResultSet rs = null;

      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
      DeviceDataPreparedStatementBuilder stBuilder = null;

      // Determine which query to execute
      if ((dataCategory != null) && (deviceHandle != null)) {
         // Handle range of the supported family; for "@@Jaltatia@@J100" it spans
         // "@@Jaltatia@@J1" up to "@@Jaltatia@@K1"
         String rangeQueryStart = "";
         String rangeQueryEnd = "";
         // Only "@@Jaltatia@@J100" has a handle range. Any other handle binds both bounds as empty
         // strings, and the handle itself is never bound.
         if (deviceHandle.equals("@@Avaya@@J100")) {
            rangeQueryStart = "@@Jaltatia@@J1";
            rangeQueryEnd = "@@Jaltatia@@K1";
         }

         // The handle range statement is bound with the acpId, category and the two range bounds,
         // in that order.
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  DeviceDataPreparedStatementType.GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,
                  builder, acpId, dataCategory, rangeQueryStart, rangeQueryEnd);

         // Rows are added without a null check, so with useIsGlobalMigratedColumn false a marker
         // row in the result would be added as a null entry.
         rs = this.sessionDAO.executeStatement(stBuilder, builder);
         for (Row row : rs) {
            device = createDeviceDataRecord(row, keyspace, null, false);
            ddrList.add(device);

         }
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
      }
      return ddrList;
   }

   /**
    * Retrieve the DeviceDataRecords for the given acpId without their values.
    *
    * @param keyspace the keyspace to get the data from
    * @param acpId the ACP id
    * @return List of deviceDataRecord
    * @throws DMException
    */
   public List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace keyspace, long acpId)
            throws DMException {

      String fcn_name = "getDeviceDataWithNoValues";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId);
      }
      List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
      DeviceDataRecord device = null;
      ResultSet rs = null;

      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
      DeviceDataPreparedStatementBuilder stBuilder = null;

      // Only acpId is bound; the no-values statement selects its own columns, and
      // createDeviceDataRecord copes with missing ones by checking the column definitions first.
      stBuilder = new DeviceDataPreparedStatementBuilder(
            DeviceDataPreparedStatementType.GET_ALL_DEVICES_NO_VALUES, builder, acpId);
      
      rs = this.sessionDAO.executeStatement(stBuilder, builder);
      for (Row row : rs) {
         device = createDeviceDataRecord(row, keyspace, null, false);
         // if the deviceDataRecord is not null add it to the ddrList
         // also the deviceDataRecord is not of type - "is_global_migrated"
         // if it is then isGlobalMigrated will be not null
         if ((device != null) && (device.isGlobalMigrated() == null)) {
            ddrList.add(device);
         }
      }
     
      if (isFiner) {
         log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
      }
      return ddrList;
   }

   /**
    * Maps one Row to a DeviceDataRecord and returns null for a null row or, unless
    * useIsGlobalMigratedColumn is true, for a row whose category is is_global_migrated. Optional
    * columns (createddatetime, datacategory, ownercsuserid) are read only when the statement
    * selected them, so one helper serves every query shape in this DAO.
    */
   private DeviceDataRecord createDeviceDataRecord(final Row row,
            final UserStoreKeyspace keyspace, final String family, final boolean useIsGlobalMigratedColumn) throws DMException {
      String fcn_name = "createDeviceDataRecord";
      boolean isFiner = log.isFinerEnabled();
      Set<String> families = null;

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", family = " + family);
      }

      if (row == null) {
         log.info(fcn_name + " exit: row == null ");
         return null;
      }

      // the families column is only read when a family was requested
      if (family != null) {
         families = row.getSet("families", String.class);
      }

      Long cdTimestamp = null;
      // Rows from queries that do not select createddatetime leave the created timestamp null,
      // which is the value setDeviceData reads as "update, not add".
      if (row.getColumnDefinitions().contains("createddatetime")) {
         Date createdDateTime = row.getTimestamp("createddatetime");
         if (createdDateTime != null) {
            cdTimestamp = createdDateTime.getTime();
         }
      }

      Date updateDateTime = row.getTimestamp("updatedatetime");
      // Timestamps are carried as epoch milliseconds, or null when the column value is null.
      Long udTimestamp = ((updateDateTime != null) ? updateDateTime.getTime() : null);

      // When the query does not select datacategory, the key holds the four-letter text "null",
      // not a Java null, so callers comparing categories will see that string.
      String dataCategory = "null";
      if (row.getColumnDefinitions().contains("datacategory")) {
         dataCategory = row.getString("datacategory");
         
         // The is_global_migrated datacategory is internal and not required by the user,
         // so it is left out of the results unless explicitly requested
         if (dataCategory.equalsIgnoreCase("is_global_migrated") && useIsGlobalMigratedColumn == false ) {
            return null;
         }
      }

      // The key keeps the keyspace that was passed in, so records read here can be handed straight
      // back to deleteDeviceData or setDeviceData, which take their keyspace from the first key.
      DeviceDataKey dDKey = new DeviceDataKey(row.getLong("acpid"), dataCategory,
               row.getString("devicehandle"), row.getString("dataname"), keyspace);

      Long ownerCsUserId = null;
      if (row.getColumnDefinitions().contains("ownercsuserid")) {
         ownerCsUserId = row.getLong("ownercsuserid");
      }
      // families is null unless a family was requested, so the record cannot tell an empty stored
      // set apart from one that was not read.
      DeviceDataRecord ddr = new DeviceDataRecord(dDKey, ownerCsUserId, cdTimestamp,
               udTimestamp, row.getString("datavalue"), families);

      // In the global keyspace the migration record carries the is_global_migrated column;
      // in this case we set the is_global_migrated field in ddr with the bool value in the table
      if (keyspace.equals(globalUserDC_KS) 
            && useIsGlobalMigratedColumn 
            && row.isNull("is_global_migrated") == false) {
         // Only set for the global keyspace when the caller asked for the marker column; in every
         // other case isGlobalMigrated stays unset, which the read methods use to keep normal
         // rows.
         ddr.setGlobalMigrated(row.getBool("is_global_migrated"));
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: returned ddr = " + ddr);
      }
      return ddr;
   }
   
   /**
    * One shared instance for every global keyspace request; it is built from globalUserDC_KS,
    * which must already be initialised above.
    */
   private NullUserStoreKeyspaceBuilder globalUserDC_KS_Builder = new NullUserStoreKeyspaceBuilder(globalUserDC_KS);

   protected UserStoreKeyspaceBuilder getKeyspaceBuilder(UserStoreKeyspace keyspace) {        
      // Both null and the global keyspace map to the shared global builder; equals is used, so a
      // separate UserStoreKeyspace object with the global name also matches.
      return ((keyspace != null) && (!keyspace.equals(globalUserDC_KS)))
               ? new DeviceDataKeyspaceBuilder(keyspace)
               : globalUserDC_KS_Builder;
   }

   /**
    * Delete the specified collection of DeviceDataKeys
    *
    * @param keyspace
    * @param ddkCollection the devicedata keys to delete
    * @param isAtomic
    * @throws DMException
    */
   public void deleteDeviceData(UserStoreKeyspace keyspace,
            Collection<DeviceDataKey> ddkCollection, boolean isAtomic) throws DMException {

      String fcn_name = "deleteDeviceData";
      boolean isFiner = log.isFinerEnabled();
      boolean isFinest = log.isFinestEnabled();
      // isAtomic forces batching even when batching is switched off, so an atomic request is never
      // split into separate statements.
      final boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic);
      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = "
                  + keyspace
                  + ", ddkCollection.size() = "
                  + ((ddkCollection != null) ? ddkCollection.size() : null)
                  + ", useBatchStatement= "
                  + useBatchStatement
                  + ", isAtomic = " + isAtomic);
      }
      if ((ddkCollection == null) || ddkCollection.isEmpty()) {
         if (isFiner) {
            log.finer(fcn_name + ": Leave, No action taken. ddkCollection is null or empty");
         }
         return; // take no action if list of keys is null or empty
      }

      // Normally all keys should be in the same keyspace. This call should delete records from a single
      // keyspace. If any of the datakeys have a different keyspace, then records will be deleted
      // from multiple keyspaces. For efficiency, we build the keyspace once and assume it is valid for
      // the entire batch, even if it isn't.
      UserStoreKeyspaceBuilder builder = null;
      DeviceDataBatchStatementBuilder ddbsBuilder = null;
      // Iterate through the collection of DeviceDataKeys and issue one or more delete statements,
      // each specifying the most locational keys of the DeviceDataKey fields that have a non-null value
      // in order to delete the smallest possible amount of stored data for the DeviceDataKey.

      for (DeviceDataKey ddk : ddkCollection) {
         long acpId = ddk.getAsmCommProfileId();
         String dataCategory = ddk.getDataCategory();
         String deviceHandle = ddk.getDeviceHandle();
         String dataName = ddk.getDataName();

         try {
            if (isFinest) {
               log.finest(fcn_name + ": Deleting - ddk = " + ddk + ", useBatchStatement = "
                        + useBatchStatement + ", isAtomic = " + isAtomic);
            }
            // The builder, and so the target keyspace, is taken from the first key only and reused
            // for every later key.
            if (builder == null) {
               builder = getKeyspaceBuilder(ddk.getKeyspace());
            }
            if (useBatchStatement) {
               // Created lazily on the first key; the collection is known to be non-empty, so the
               // batch exists by the time it runs after the loop.
               if (ddbsBuilder == null) {
                  ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
               }
               // When isValidData rejects the category, the key deletes every row of its acpId,
               // the widest delete; otherwise a null handle deletes the category, a null name
               // deletes the handle, and a full key deletes one data name.
               if (!UriUtils.isValidData(dataCategory)) {
                  ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_ALL_DEVICES,
                           acpId);
               } else if (deviceHandle == null) {
                  ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_CATEGORY,
                           acpId, dataCategory);
               } else if (dataName == null) {
                  ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_HANDLE,
                           acpId, dataCategory, deviceHandle);
               } else {
                  ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_NAME,
                           acpId, dataCategory, deviceHandle, dataName);
               }
            } else {
               DeviceDataPreparedStatementBuilder stBuilder = null;
               if (!UriUtils.isValidData(dataCategory)) {
                  stBuilder = new DeviceDataPreparedStatementBuilder(
                           DeviceDataPreparedStatementType.DELETE_ALL_DEVICES, builder, acpId);
               } else if (deviceHandle == null) {
                  stBuilder = new DeviceDataPreparedStatementBuilder(
                           DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_CATEGORY, builder,
                           acpId, dataCategory);
               } else if (dataName == null) {
                  stBuilder = new DeviceDataPreparedStatementBuilder(
                           DeviceDataPreparedStatementType.DELETE_DEVICE_HANDLE, builder, acpId,
                           dataCategory, deviceHandle);
               } else {
                  stBuilder = new DeviceDataPreparedStatementBuilder(
                           DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_NAME, builder, acpId,
                           dataCategory, deviceHandle, dataName);
               }
               // Without batching each delete runs at once, so a failure on a later key leaves the
               // earlier deletes already applied.
               this.sessionDAO.executeStatement(stBuilder, builder);
            }

         } catch (DMException dme) {
            log.error(fcn_name + ": acpid = " + acpId + ", dataCategory = " + dataCategory
                     + ", deviceHandle = " + deviceHandle + ", dataName = " + dataName
                     + ", useBatchStatement = " + useBatchStatement + ", isAtomic = " + isAtomic
                     + ", Exception = " + dme, dme);
            // The error is logged with the key fields and then rethrown; in batch mode nothing has
            // reached the database yet, because the batch only runs after the loop.
            throw dme;
         }
      }
      // The whole batch goes out in one executeStatement call; with isAtomic it is LOGGED.
      if (useBatchStatement) {
         this.sessionDAO.executeStatement(ddbsBuilder, builder);
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: " + ddkCollection.size()
                  + " device data records deleted, useBatchStatement = " + useBatchStatement
                  + ", isAtomic = " + isAtomic);
      }
   }

   /**
    * Store the specified collection of DeviceDataRecords.
    * Records without a created timestamp are updated, the others are added.
    *
    * @param ddrCollection the DeviceDataRecords to store
    * @param isAtomic
    */
   public void setDeviceData(Collection<DeviceDataRecord> ddrCollection, boolean isAtomic)
            throws DMException {

      String fcn_name = "setDeviceData";
      boolean isFiner = log.isFinerEnabled();
      boolean isFinest = log.isFinestEnabled();
      // Same rule as deleteDeviceData: an atomic request always batches.
      final boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic);

      if (isFiner) {
         log.finer(fcn_name + " enter: ddrCollection.size() = "
                  + ((ddrCollection != null) ? ddrCollection.size() : null)
                  + ", useBatchStatement= "
                  + useBatchStatement
                  + ", isAtomic = " + isAtomic);
      }

      if ((ddrCollection == null) || ddrCollection.isEmpty()) {
         if (isFiner) {
            log.finer(fcn_name + ": Leave, No action taken. ddrCollection is null or empty.");
         }
         return; // take no action if list of records is null or empty
      }

      // Normally all records should be in the same keyspace. This call should write records to a single
      // keyspace. If any of the records are in a different keyspace, then records may be written to the
      // wrong user data center. For efficiency, we build the keyspace once and assume it is valid for
      // the entire batch, even if it isn't.
      UserStoreKeyspaceBuilder builder = null;
      DeviceDataBatchStatementBuilder ddbsBuilder = null;
      Set<String> family;
      // Each record is sorted by its created timestamp: null means update, non-null means add with
      // that creation time.
      for (DeviceDataRecord ddr : ddrCollection) {
         DeviceDataKey ddk = ddr.getKey();
         UserStoreKeyspace keyspace = ddk.getKeyspace();
         // A key with no keyspace is treated as the global keyspace name for choosing the
         // statement, while the builder still comes from getKeyspaceBuilder.
         String keyspaceName = (keyspace == null) ? "global_user_dc" : keyspace.getName();
         Date updateDateTime = new Date(ddr.getUpdateDateTime());
         Long dateCreated = ddr.getCreatedDateTime();
         try {
            // The builder comes from the first record's keyspace and is reused for all records,
            // even when keyspaceName changes from one record to the next.
            if (builder == null) {
               builder = getKeyspaceBuilder(ddr.getKey().getKeyspace());
            }
            if (useBatchStatement) {
               if (ddbsBuilder == null) {
                  ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
               }
               if (dateCreated == null) {
                  if (isFinest) {
                     log.finest(fcn_name + ": Batch Update - ddr = " + ddr + ", isAtomic = "
                              + isAtomic);
                  }
                  family = ddr.getFamily();                  
                  // In the batch path the update variant depends on the record's family set: an
                  // empty or null set uses UPDATE_DEVICE with seven values, otherwise
                  // GLOBAL_UPDATE_DEVICE adds the family as an eighth.
                  if (family == null || family.isEmpty()) {
                     ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.UPDATE_DEVICE,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), updateDateTime);
                  }else{
                     ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.GLOBAL_UPDATE_DEVICE,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), updateDateTime, ddr.getFamily());
                  }
               } else {
                  if (isFinest) {
                     log.finest(fcn_name + ": Batch Add - ddr = " + ddr + ", isAtomic = " + isAtomic);
                  }
                  // Adds to the global keyspace also bind the family set; adds to other keyspaces
                  // bind the creation time and update time without it.
                  if (keyspaceName.equals("global_user_dc")) {
                     ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.GLOBAL_ADD_DEVICE,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), new Date(
                                       dateCreated), updateDateTime, ddr.getFamily());
                  } else {
                     ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.ADD_DEVICE,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), new Date(
                                       dateCreated), updateDateTime);
                  }
               }
            } else {
               DeviceDataPreparedStatementBuilder stBuilder = null;
               if (dateCreated == null) {
                  if (isFinest) {
                     log.finest(fcn_name + ": Update - ddr = " + ddr + ", isAtomic = " + isAtomic);
                  }                  
                  // Outside a batch, the update variant is chosen by keyspace name, not by whether
                  // a family is present.
                  if (keyspaceName.equals("global_user_dc")) {
                     stBuilder = new DeviceDataPreparedStatementBuilder(
                              DeviceDataPreparedStatementType.GLOBAL_UPDATE_DEVICE, builder,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), updateDateTime, ddr.getFamily());
                  } else {
                     stBuilder = new DeviceDataPreparedStatementBuilder(
                              DeviceDataPreparedStatementType.UPDATE_DEVICE, builder,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), updateDateTime);
                  }
                  this.sessionDAO.executeStatement(stBuilder, builder);
               } else {
                  if (isFinest) {
                     log.finest(fcn_name + ": Add - ddr = " + ddr + ", isAtomic = " + isAtomic);
                  }                  
                  // The add statements take the creation time as a Date, ahead of the update time.
                  if (keyspaceName.equals("global_user_dc")) {
                     stBuilder = new DeviceDataPreparedStatementBuilder(
                              DeviceDataPreparedStatementType.GLOBAL_ADD_DEVICE, builder,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), new Date(
                                       dateCreated), updateDateTime, ddr.getFamily());
                  } else {
                     stBuilder = new DeviceDataPreparedStatementBuilder(
                              DeviceDataPreparedStatementType.ADD_DEVICE, builder,
                              ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(),
                              ddk.getDataName(), ddr.getDataValue(), ddr.getOwnerCsUserId(), new Date(
                                       dateCreated), updateDateTime);
                  }
               }
               // In the add branch this is the only execution; in the update branch the statement
               // already ran just above and runs again here.
               this.sessionDAO.executeStatement(stBuilder, builder);
            }

         } catch (DMException dme) {
            log.error(fcn_name + ": acpId = " + ddk.getAsmCommProfileId() + ", dataCategory = "
                     + ddk.getDataCategory() + ", deviceHandle = " + ddk.getDeviceHandle()
                     + ", dataName = " + ddk.getDataName() + ", dataValue = " + ddr.getDataValue()
                     + ", csUserId = " + ddr.getOwnerCsUserId() + ", updateDateTime = "
                     + updateDateTime + ", useBatchStatement = " + useBatchStatement
                     + ", isAtomic = " + isAtomic + ", Exception = " + dme, dme);
            // Rethrown after logging; records already run one at a time stay written, while
            // batched records have not been sent.
            throw dme;
         }
      }
      // All batched adds and updates go in one call, LOGGED when isAtomic is true.
      if (useBatchStatement) {
         this.sessionDAO.executeStatement(ddbsBuilder, builder);
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: ddrCollection = " + ddrCollection
                  + ", useBatchStatement = " + useBatchStatement + ", isAtomic = " + isAtomic);
      }
   }

   /**
    * Sets the update time of one key to the given epoch milliseconds; a null key is ignored. Even
    * with batching preferred the single update goes as an UNLOGGED one-statement batch, since
    * there is nothing to make atomic.
    */
   public void setDeviceDataTimestamp(DeviceDataKey ddk, long timestamp) throws DMException {
      String fcn_name = "setDeviceDataTimestamp";
      boolean isFiner = log.isFinerEnabled();
      final boolean useBatchStatement = BatchStatementsArePreferred;

      if (isFiner) {
         log.finer(fcn_name + " enter: deviceDataKey = " + ddk + ", timestamp = " + timestamp +
                  ", useBatchStatement= " + useBatchStatement);
      }

      if (ddk == null) {
         if (isFiner) {
            log.finer(fcn_name + ": Leave, No action taken. ddk is null.");
         }
         return; // take no action if ddk is null
      }

      // The keyspace comes from the key; a null keyspace resolves to the global builder.
      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(ddk.getKeyspace());
      Date updateDateTime = new Date(timestamp);
      
      if (useBatchStatement) {
         final boolean isAtomic = false;
         DeviceDataBatchStatementBuilder ddbsBuilder = new DeviceDataBatchStatementBuilder(builder,
                  isAtomic);
         // The new time is the first argument, ahead of the four key fields, unlike the add and
         // update statements where the key comes first.
         ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP,
                  updateDateTime, ddk.getAsmCommProfileId(), ddk.getDataCategory(),
                  ddk.getDeviceHandle(), ddk.getDataName());

         this.sessionDAO.executeStatement(ddbsBuilder, builder);
      } else {
         DeviceDataPreparedStatementBuilder stBuilder = new DeviceDataPreparedStatementBuilder(
                  DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP, builder,
                  updateDateTime, ddk.getAsmCommProfileId(), ddk.getDataCategory(),
                  ddk.getDeviceHandle(), ddk.getDataName());

         this.sessionDAO.executeStatement(stBuilder, builder);
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: deviceDataKey = " + ddk + ", timestamp = " + timestamp +
                  ", useBatchStatement= " + useBatchStatement);
      }
   }

   /**
    * Stamps every record in the collection with the same time, batched under the same rules as
    * setDeviceData; only the key and the new time are used, not the record's own timestamps.
    */
   public void setDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection, long timestamp,
            boolean isAtomic) throws DMException {

      String fcn_name = "setDeviceDataTimestamp";
      boolean isFiner = log.isFinerEnabled();
      final boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic);

      if (isFiner) {
         log.finer(fcn_name + " enter: ddrCollection.size() = "
                  + ((ddrCollection != null) ? ddrCollection.size() : null) + ", timestamp = "
                  + timestamp + ", useBatchStatement= " + useBatchStatement + ", isAtomic = "
                  + isAtomic);
      }

      if ((ddrCollection == null) || ddrCollection.isEmpty()) {
         if (isFiner) {
            log.finer(fcn_name + ": Leave, No action taken. ddrCollection is null or empty.");
         }
         return; // take no action if list of records is null or empty
      }

      // Normally all records should be in the same keyspace. This call should write records to a single
      // keyspace. If any of the records are in a different keyspace, then records may be written to the
      // wrong user data center. For efficiency, we build the keyspace once and assume it is valid for
      // the entire batch, even if it isn't.
      UserStoreKeyspaceBuilder builder = null;
      DeviceDataBatchStatementBuilder ddbsBuilder = null;

      for (DeviceDataRecord ddr : ddrCollection) {
         DeviceDataKey ddk = ddr.getKey();
         // Each record is stamped with the given timestamp.
         Date updateDateTime = new Date(timestamp);
         try {
            // As in the other collection methods, the first record's keyspace decides the target
            // for the whole call.
            if (builder == null) {
               builder = getKeyspaceBuilder(ddr.getKey().getKeyspace());
            }
            if (useBatchStatement) {
               if (ddbsBuilder == null) {
                  ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
               }
               // Same argument order as the single-key overload: time first, then acpId, category,
               // handle and name.
               ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP,
                        updateDateTime, ddk.getAsmCommProfileId(), ddk.getDataCategory(),
                        ddk.getDeviceHandle(), ddk.getDataName());
            } else {
               DeviceDataPreparedStatementBuilder stBuilder = new DeviceDataPreparedStatementBuilder(
                        DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP, builder,
                        updateDateTime, ddk.getAsmCommProfileId(), ddk.getDataCategory(),
                        ddk.getDeviceHandle(), ddk.getDataName());
               this.sessionDAO.executeStatement(stBuilder, builder);
            }
         } catch (DMException dme) {
            log.error(fcn_name + ": acpId = " + ddk.getAsmCommProfileId() + ", dataCategory = "
                     + ddk.getDataCategory() + ", deviceHandle = " + ddk.getDeviceHandle()
                     + ", dataName = " + ddk.getDataName() + ", dataValue = " + ddr.getDataValue()
                     + ", csUserId = " + ddr.getOwnerCsUserId() + ", updateDateTime = "
                     + updateDateTime + ", useBatchStatement = " + useBatchStatement
                     + ", isAtomic = " + isAtomic + ", Exception = " + dme, dme);
            throw dme;
         }

      }
      if (useBatchStatement) {
         // Sends the one batch built in the loop; the null-or-empty check above ensures it was
         // created.
         this.sessionDAO.executeStatement(ddbsBuilder, builder);
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: " + ddrCollection.size() + " device data records written" +
                  ", timestamp = " + timestamp +
                  ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
      }
   }

   /**
    * Reads the static flag, so the value is the same for every instance.
    */
   public boolean getBatchStatementsArePreferred() {
      return BatchStatementsArePreferred;
   }

   /**
    * Changes the static flag for every instance; the methods read it when they start, so a call
    * already running keeps the mode it started with.
    */
   public void setBatchStatementsArePreferred(boolean batchStatementsArePreferred) {
      BatchStatementsArePreferred = batchStatementsArePreferred;
   }

   /**
    * Adds each acpId that the keyspace-wide query returns to the caller's collection rather than
    * returning a new one; whether duplicates are merged depends on the collection type the caller
    * passes.
    */
   public void getDistinctAcpIdsFromKeyspace(final UserStoreKeyspace keyspace, Collection<Long> acpIdList) throws DMException {

      String fcn_name = "getDistinctAcpIdsFromKeyspace";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace);
      }
      ResultSet rs = null;

      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
      DeviceDataPreparedStatementBuilder stBuilder = null;
      // The statement takes no arguments; the keyspace comes only from the builder.
      stBuilder = new DeviceDataPreparedStatementBuilder(
               DeviceDataPreparedStatementType.GET_ALL_ACP_IDS_FROM_KEYSPACE, builder);
      rs = this.sessionDAO.executeStatement(stBuilder, builder);
      for (Row row : rs) {
         Long acpId = null;

         // Column 0 is read by position, so the statement must select acpid first; a null value is
         // skipped with a warning instead of being added.
         if (row.isNull(0)) {
            log.warn(fcn_name + ": retrieved a null acpId");
            continue;
         }
         acpId = row.getLong(0);
         acpIdList.add(acpId);
      }
      if (isFiner) {
         log.finer(fcn_name + " exit: returned acpIdList = " + acpIdList + ", size=" + acpIdList.size());
      }
   }

   public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId, boolean isAtomic)
            throws DMException {

      String fcn_name = "deleteDeviceDataForAcpId";
      boolean isFiner = log.isFinerEnabled();
      boolean isFinest = log.isFinestEnabled();

      if (isFiner) {
         log.finer(fcn_name + " enter: keyspace = " + keyspace + ", acpId = " + acpId
                  + ", isAtomic = " + isAtomic);
      }
      // Always a single DELETE_ALL_DEVICES statement for the acpId; isAtomic is only logged, since
      // there is no batch to make atomic.
      UserStoreKeyspaceBuilder builder = null;

      try {
         if (isFinest) {
            log.finest(fcn_name + ": Deleting - acpId = " + acpId + ", isAtomic = " + isAtomic);
         }
         if (builder == null) {
            builder = getKeyspaceBuilder(keyspace);
         }

         DeviceDataPreparedStatementBuilder stBuilder = null;
         stBuilder = new DeviceDataPreparedStatementBuilder(
                  DeviceDataPreparedStatementType.DELETE_ALL_DEVICES, builder, acpId);

         this.sessionDAO.executeStatement(stBuilder, builder);

      } catch (DMException dme) {
         log.error(fcn_name + ": acpid = " + acpId + ", isAtomic = " + isAtomic
                  + ", Exception = " + dme, dme);
         throw dme;
      }

      if (isFiner) {
         log.finer(fcn_name + " exit:  acpId = " + acpId + ", isAtomic = " + isAtomic);
      }
   }

   // Returns all device data of the acpId in the global keyspace, including the migration record
   public List<DeviceDataRecord> getAllDeviceDataWithMigrationRecord(final long acpId) throws DMException {
      String fcn_name = "getAllDeviceDataWithMigrationRecord";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + ": enter, acpId = " + acpId);
      }

      // Built directly instead of through getKeyspaceBuilder, which would give the shared global
      // builder for this keyspace.
      UserStoreKeyspaceBuilder builder = new DeviceDataKeyspaceBuilder(globalUserDC_KS);
      DeviceDataPreparedStatementBuilder psBuilder = new DeviceDataPreparedStatementBuilder(DeviceDataPreparedStatementType.GET_ALL_DEVICEDATA_WITH_MIGRATION_RECORD, builder, acpId);      
      ResultSet rs = this.sessionDAO.executeStatement(psBuilder, builder);

      List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();

      for (Row row : rs) {
         // Passing true keeps the marker row in the result and copies its is_global_migrated value
         // into the record, so no row comes back as null here.
         DeviceDataRecord device = createDeviceDataRecord(row, globalUserDC_KS, null, true);
         ddrList.add(device);
      }

      if (isFiner) {
         log.finer(fcn_name + ": leave, ddrList's size for acpId =" + acpId + " : " + ddrList.size());
      }

      return ddrList;
   }

   // Checks whether the device data of the acpId is marked as migrated to the global keyspace
   public boolean deviceDataMigratedToGlobalUserDC(final long acpId) throws DMException {
      String fcn_name = "deviceDataMigratedToGlobalUserDC";
      boolean isFiner = log.isFinerEnabled();

      if (isFiner) {
         log.finer(fcn_name + ": enter, acpId = " + acpId);
      }

      UserStoreKeyspaceBuilder builder = new DeviceDataKeyspaceBuilder(globalUserDC_KS);
      // Same direct global builder as above; the statement is bound with the acpId and true.
      DeviceDataPreparedStatementBuilder psBuilder = new DeviceDataPreparedStatementBuilder(DeviceDataPreparedStatementType.GET_MIGRATION_DEVICEDATA, builder, acpId, true);      
      ResultSet rs = this.sessionDAO.executeStatement(psBuilder, builder);
      // Counts the rows read before a true marker is found; it only matters when no row reports
      // migration, and then more than one row is logged as a warning.
      int recordCount = 0;
      for (Row row : rs) {
         recordCount++;
         DeviceDataRecord device = createDeviceDataRecord(row, globalUserDC_KS, null, true);
         // A null value counts as not migrated; the first row whose value is true ends the method
         // with true.
         Boolean isGlobalMigrated = device.isGlobalMigrated();
         if (isGlobalMigrated != null && isGlobalMigrated == true) {
            if (isFiner) {
               log.finer(fcn_name + ": leave, Migration is Done, for acpId =" + acpId);
            }
            return true;
         }
      }

      // for one acpId there should be only one special device
      if (recordCount > 1) {
         log.warn(fcn_name + "SpecialDeviceData can't be more than one for acpId : " + acpId);
      }

      if (isFiner) {
         log.finer(fcn_name + ": leave, Migration is Not Done, for acpId =" + acpId);
      }

      return false;
   }

   // Marks the device data of the acpId as migrated to the global keyspace
   public void setMigrationDeviceData(final long acpId) throws DMException {
      // getKeyspaceBuilder with the global keyspace returns the shared global builder, unlike the
      // two read methods above, which build a DeviceDataKeyspaceBuilder.
      UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(globalUserDC_KS);
      DeviceDataPreparedStatementBuilder batchBuilder = null;
      // Writes the marker row with the acpId, the current time, the flag true and the
      // is_global_migrated name that createDeviceDataRecord filters out of normal reads; the last
      // two values are single spaces. It is a single prepared statement run once, not a batch.
      batchBuilder = new DeviceDataPreparedStatementBuilder(DeviceDataPreparedStatementType.SET_MIGRATION_DEVICEDATA, builder, acpId, new Date(), true, "is_global_migrated", " ", " ");
      this.sessionDAO.executeStatement(batchBuilder, builder);
   }

}
