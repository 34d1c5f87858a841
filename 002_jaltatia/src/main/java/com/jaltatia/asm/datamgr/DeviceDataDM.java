package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.TokenRangeIterator;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ustore.DeviceDataDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.UriUtils;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import com.datastax.driver.core.TokenRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Class DeviceDataDM is the Data Manager class contains the API for DeviceData and acts as an interface between
 * application layer and data access layer
 */
public class DeviceDataDM implements DeviceDataAPI {
    private final Logger log = AsmLogger.getLogger(DeviceDataDM.class);

    /**
     * The Cassandra DeviceData DAO factory.
     */
    private CassandraDAOFactory<DeviceDataDAO> deviceDataDAOFactory = new CassandraDAOFactory<DeviceDataDAO>();

    /**
     * The sorter.
     */
    protected final SortByTimestampComparator sorter = new SortByTimestampComparator();

    /** The global user store key-space. */
    private UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace("global_user_dc");

    /** DeviceData DAO */
    private DeviceDataDAO dDAO = null;

    /**
     * Class for comparing device data records
     */
    class SortByTimestampComparator implements Comparator<DeviceDataRecord> {
        /**
         * Compare.
         * 
         * @param ddRecord1
         *            the dd record1
         * @param ddRecord2
         *            the dd record2
         * @return the int
         */
        @Override
        public int compare(DeviceDataRecord ddRecord1, DeviceDataRecord ddRecord2) {
            // Both update times are unboxed, so neither record may have a null update time. The
            // order is ascending, e.g. a record at 100 sorts before one at 250.
            Long ddrTimestamp1 = ddRecord1.getUpdateDateTime();
            Long ddrTimestamp2 = ddRecord2.getUpdateDateTime();
            return Long.compare(ddrTimestamp1, ddrTimestamp2);
        }
    }

    /**
     * Lazily obtains the DeviceDataDAO instance from the factory.
     */
    private synchronized DeviceDataDAO getDeviceDataDAO() throws DMException {
        String fcn_name = "getDeviceDataDAO";
        // The DAO is created at most once per instance, and the synchronized method makes
        // concurrent first calls share it. A failed lookup leaves the field null, so the next call
        // tries again.
        if (dDAO == null) {
            dDAO = deviceDataDAOFactory.getDAOInstance(null, DeviceDataDAO.class);
            if (dDAO == null) {
                String msg = fcn_name + ": DeviceDataDAO Instance failed.";
                log.error(msg);
                throw new DMException(msg);
            }
        }
        return dDAO;
    }

    /**
     * Gets whether the DeviceDataDAO instance should use batch statements.
     * 
     * @return the batch statements are preferred
     * @throws DMException
     */
    public boolean getBatchStatementsArePreferred(CassandraConnectionInfo cConnInfo) throws DMException {
        // The connection info is not used. The preference is read from the single shared DAO.
        DeviceDataDAO dDAO = getDeviceDataDAO();
        return dDAO.getBatchStatementsArePreferred();
    }

    /**
     * Sets the batch preference on the DAO.
     * 
     * @param batchStatementsArePreferred
     *            - whether batch statements are preferred
     * @throws DMException
     */
    public void setBatchStatementsArePreferred(boolean batchStatementsArePreferred, CassandraConnectionInfo cConnInfo)
            throws DMException {
        // The connection info is not used. The preference is set on the single shared DAO, so it
        // applies to every later call through this manager.
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.setBatchStatementsArePreferred(batchStatementsArePreferred);
    }

    /**
     * Checks if is config xml.
     * 
     * @param ddk
     *            the ddk
     * @return true, if is config xml
     */
    public static boolean isConfigXML(DeviceDataKey ddk) {
        // A null key is never a config XML.
        return ddk != null && isConfigXML(ddk.getDataCategory(), ddk.getDataName());
    }

    /**
     * Checks if is config xml.
     * 
     * @param category
     *            the category
     * @param name
     *            the name
     * @return true, if is config xml
     */
    public static boolean isConfigXML(String category, String name) {
        // The constants are the receivers of equals, so a null name or category gives false
        // instead of throwing.
        return "XML".equals(name) && "Config".equals(category);
    }

    /**
     * Get an iterator across the token ranges to be used for pagination on range queries.
     * 
     * @param downNodes
     *            -- a list of nodes that are down; may be null
     * @return TokenRangeIterator from the DAO, or null if it could not be created
     */
    public TokenRangeIterator getNewTokenRangeIterator(List<InetAddress> downNodes) {
        String fcn_name = "getNewTokenRangeIterator";
        TokenRangeIterator tokenRangeIterator = null;
        try {
            DeviceDataDAO dDAO = getDeviceDataDAO();
            // Any DMException or UnknownHostException is logged and swallowed, so callers get null
            // and must check for it.
            tokenRangeIterator = dDAO.newTokenRangeIterator(downNodes);
        } catch (DMException | UnknownHostException e) {
            log.error(fcn_name + " Error while creating TokenRangeIterator, downNodes = " + downNodes, e);
        }
        return tokenRangeIterator;
    }

    /**
     * Gets deviceData details for a specified endpoint using families parameter.
     *
     * @param keyspace
     *            the key space
     * @param acpId
     *            the acp id
     * @param dataCategory
     *            the data category
     * @param deviceHandle
     *            the device handle
     * @param dataName
     *            the data name
     * @param family
     *            the family
     * @return the device data records in a list
     * @throws DMException
     *             the exception
     */
    @Override
    public List<DeviceDataRecord> getDeviceDataUsingFamiliesParameter(UserStoreKeyspace keyspace, long acpId,
            String dataCategory, String deviceHandle, String dataName, String family) throws DMException {
        return getDeviceDataDAO().getDeviceDataByFamily(keyspace, acpId, dataCategory, deviceHandle, dataName, family);
    }

    /**
     * 
     * Gets deviceData details for a specified endpoint.
     *
     * @param keyspace
     *            the key space
     * @param acpId
     *            the acp id
     * @param dataCategory
     *            the data category
     * @param deviceHandle
     *            the device handle
     * @param dataName
     *            the data name
     * @return the device data records in a list
     * @throws DMException
     *             the exception
     */

    @Override
    public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace, long acpId, String dataCategory,
            String deviceHandle, String dataName) throws DMException {
        String fcn_name = "getDeviceData";
        // The log level is read once, so the enter and leave messages are either both written or
        // both skipped.
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = "
                    + dataCategory + ", deviceHandle = " + deviceHandle + ", dataName = " + dataName);
        }
        // A null keyspace is rejected with IllegalArgumentException before any DAO lookup. Other
        // null arguments are passed to the DAO as they are.
        if (keyspace == null) {
            String message = "getDeviceData: We got bad data: keyspace = " + keyspace + ", acpId = " + acpId
                    + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle + ", dataName = "
                    + dataName;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        List<DeviceDataRecord> ddrList = dDAO.getDeviceData(keyspace, acpId, dataCategory, deviceHandle, dataName);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrList.size() = " + (ddrList != null ? ddrList.size() : null));
        }
        return ddrList;
    }

    /**
     * Gets deviceData details a device model.
     * 
     * @param keyspace
     *            the key space
     * @param acpIdList
     *            the acp id list
     * @param dataCategory
     *            the data category
     * @param dataName
     *            the data name
     * @return the device data records in a list
     * @throws DMException
     *             the exception
     * @throws IllegalArgumentException
     */

    @Override
    public List<DeviceDataRecord> getDeviceModelData(UserStoreKeyspace keyspace, List<Long> acpIdList,
            String dataCategory, String dataName) throws DMException, IllegalArgumentException {
        String fcn_name = "getDeviceModelData";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", acpIdList = " + acpIdList
                    + ", dataCategory = " + dataCategory + ", dataName = " + dataName);
        }
        // Same null-keyspace rule as the other readers. The acp id list goes to the DAO unchecked.
        if (keyspace == null) {
            String message = fcn_name + ": We got bad data, keyspace = " + keyspace + ", acpIdList = " + acpIdList
                    + ", dataCategory = " + dataCategory + ", dataName = " + dataName;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        DeviceDataDAO dDAO = getDeviceDataDAO();
        List<DeviceDataRecord> ddrList = dDAO.getDeviceModelData(keyspace, acpIdList, dataCategory, dataName);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrList.size() = " + (ddrList != null ? ddrList.size() : null));
        }
        return ddrList;
    }

    /**
     * Returns device data records for SM/EM. Uses DAO to get all devicedata for the mentioned keyspace for the
     * mentioned AsmCommProfileId, DataCategory and token range specified.
     * 
     * @param keyspace
     *            the keyspace under which devicedata is stored
     * @param acpId
     *            the acp id belongs to endpoints
     * @param tokenRange
     *            the token range in which the required tokens/AsmCommProfileIds of the endpoints lie.
     * @param dataCategory
     *            the data category
     * @param limit
     *            the limit
     * @return a list of DeviceData
     * @throws DMException
     *             the exception
     */
    @Override
    public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace keyspace, Long acpId,
            TokenRange tokenRange, String dataCategory, Integer limit) throws DMException {
        String fcn_name = "getDeviceDataRecordsForSmEm";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", acpId = " + acpId + ", tokenRange = "
                    + tokenRange + ", dataCategory = " + dataCategory + ", limit = " + limit);
        }
        if (keyspace == null) {
            String message = fcn_name + ": We got bad data: keyspace = " + keyspace + ". "
                    + "Also, acpId = " + acpId + ", tokenRange = " + tokenRange + ", dataCategory = " + dataCategory
                    + ", limit = " + limit;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        DeviceDataDAO dDAO = getDeviceDataDAO();
        List<DeviceDataRecord> ddrList = dDAO.getDeviceDataRecordsForSmEm(keyspace, acpId, tokenRange, dataCategory,
                limit);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrList.size() = " + (ddrList != null ? ddrList.size() : null));
        }
        return ddrList;
    }

    /**
     * Gets device Data records for SMGR, sorted in ascending order of update date time. Uses DAO to get all
     * devicedata for the mentioned keyspace for the mentioned AsmCommProfileId, DataCategory, device handle specified.
     *
     * @param keyspace
     *            the keyspace under which devicedata is stored
     * @param acpId
     *            the acp id belongs to endpoints
     * @param dataCategory
     *            the data category
     * @param deviceHandle
     *            the device handle
     */
    @Override
    public List<DeviceDataRecord> getDeviceDataRecordsForSMGR(UserStoreKeyspace keyspace, long acpId,
            String dataCategory, String deviceHandle) throws DMException {
        String fcn_name = "getDeviceDataRecordsForSMGR";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", acpId = " + acpId + ", dataCategory = "
                    + dataCategory + ", deviceHandle = " + deviceHandle);
        }
        if (keyspace == null) {
            String message = fcn_name + ": We got bad data: keyspace = " + keyspace + ", acpId = " + acpId
                    + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        DeviceDataDAO dDAO = getDeviceDataDAO();
        // The returned list is sorted in place below, so it must be non-null and modifiable.
        List<DeviceDataRecord> ddrList = dDAO.getDeviceDataForSpecificEndpointFamily(keyspace, acpId, dataCategory,
                deviceHandle);
        // sort the devicedata records by updateDateTime, oldest first
        Collections.sort(ddrList, sorter);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrList.size() = " + (ddrList != null ? ddrList.size() : null));
        }
        return ddrList;
    }

    /**
     * Gets device data for a device with data name which has empty values.
     * 
     * Uses DAO to get all device data for the mentioned keyspace for the mentioned AsmCommProfileId.
     *
     * @param keyspace
     *            the keyspace under which devicedata is stored
     * @param acpId
     *            the acp id belongs to endpoints
     * @return a list of DeviceData
     * @throws DMException
     *             the exception
     */
    @Override
    public List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace keyspace, long acpId) throws DMException {
        String fcn_name = "getDeviceDataWithNoValues";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", acpId = " + acpId);
        }
        if (keyspace == null) {
            String message = fcn_name + ": We got bad data: keyspace = " + keyspace + ", acpId = " + acpId;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        DeviceDataDAO dDAO = getDeviceDataDAO();
        List<DeviceDataRecord> ddrList = dDAO.getDeviceDataWithNoValues(keyspace, acpId);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrList.size() = " + (ddrList != null ? ddrList.size() : null));
        }
        return ddrList;
    }

    /**
     * Deletes device data for devices in the collection of DeviceDataKeys.
     * 
     * @param keyspace
     *            the keyspace for deletion
     * @param ddrCollection
     *            the device data keys for deletion
     * @param isAtomic
     *            whether the batches should be atomic
     * @throws DMException
     *             the exception
     */
    @Override
    public void deleteDeviceData(UserStoreKeyspace keyspace, Collection<DeviceDataKey> ddrCollection, boolean isAtomic)
            throws DMException {
        String fcn_name = "deleteDeviceData";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace + ", ddrCollection = " + ddrCollection
                    + ", isAtomic = " + isAtomic);
        }
        if (keyspace == null) {
            String message = fcn_name + ": We got bad data: keyspace = " + keyspace + ", ddrCollection = "
                    + ddrCollection;
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.deleteDeviceData(keyspace, ddrCollection, isAtomic);
        if (isFiner) {
            log.finer(fcn_name + ": Leave");
        }
    }

    /**
     * Set the update timestamp for the key provided
     * 
     * @param deviceDataKey
     * @param timestamp
     * @throws DMException
     */
    @Override
    public void setDeviceDataTimestamp(DeviceDataKey deviceDataKey, long timestamp) throws DMException {
        String fcn_name = "setDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with deviceDataKey = " + deviceDataKey + ", timestamp = " + timestamp);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.setDeviceDataTimestamp(deviceDataKey, timestamp);
        if (isFiner) {
            log.finer(fcn_name + ": leave with deviceDataKey = " + deviceDataKey + ", timestamp = " + timestamp);
        }
    }

    /**
     * Set the update timestamp for the records provided
     * 
     * @param ddrCollection
     * @param timestamp
     * @param isAtomic
     * @throws DMException
     */
    @Override
    public void setDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection, long timestamp, boolean isAtomic)
            throws DMException {
        String fcn_name = "setDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with ddrCollection with size = "
                    + (ddrCollection != null ? ddrCollection.size() : null) + ", timestamp = " + timestamp
                    + ", isAtomic = " + isAtomic);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.setDeviceDataTimestamp(ddrCollection, timestamp, isAtomic);
        if (isFiner) {
            log.finer(fcn_name + ": leave ");
        }
    }

    /**
     * Set the update timestamp for the community public records provided. If any stored "public" record of the
     * device holds invalid data, the records are written in full instead.
     * 
     * @param ddrCollection
     * @param timestamp
     * @param isAtomic
     * @throws DMException
     */
    @Override
    public void setCommunityPublicDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection, long timestamp,
            boolean isAtomic) throws DMException {
        String fcn_name = "setCommunityPublicDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with ddrCollection with size = "
                    + (ddrCollection != null ? ddrCollection.size() : null) + ", timestamp = " + timestamp
                    + ", isAtomic = " + isAtomic);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        // Null or empty input returns without any write, after the DAO has already been obtained.
        // The warning is logged only when finer logging is on.
        if (ddrCollection == null || ddrCollection.isEmpty()) {
            if (isFiner) {
                log.warn(fcn_name + ": leave, ddrCollection is either empty or null");
            }
            return;
        }
        // Only the first record's key supplies the keyspace, acp id and device handle for the
        // check, so every record in the collection is taken to belong to that one device.
        DeviceDataKey ddk = ddrCollection.iterator().next().getKey();
        long acpid = ddk.getAsmCommProfileId();
        List<DeviceDataRecord> dbDDRList = dDAO.getDeviceData(ddk.getKeyspace(), acpid, "public",
                ddk.getDeviceHandle(), null);
        boolean invalidCommunityPublicDeviceData = false;
        for (DeviceDataRecord dbDDR : dbDDRList) {
            // One stored "public" value that fails validation is enough, so the loop stops at the
            // first one.
            if (!UriUtils.isValidData(dbDDR.getDataValue())) {
                invalidCommunityPublicDeviceData = true;
                break;
            }
        }
        // In this branch whole records are written instead of a timestamp update. The timestamp
        // argument is not passed on, so the stored update times come from the records themselves.
        if (invalidCommunityPublicDeviceData) {
            dDAO.setDeviceData(ddrCollection, isAtomic);
        } else {
            dDAO.setDeviceDataTimestamp(ddrCollection, timestamp, isAtomic);
        }
        if (isFiner) {
            log.finer(fcn_name + ": leave, acpid=" + acpid + ",invalidCommunityPublicDeviceData="
                    + invalidCommunityPublicDeviceData);
        }
    }

    /**
     * Get distinct acp_ids from a given keyspace into the given collection
     * 
     * @param keyspace
     * @param distinctAcpIdList
     * @throws DMException
     */
    @Override
    public void getDistinctAcpIdsFromKeyspace(UserStoreKeyspace keyspace, final Collection<Long> distinctAcpIdList)
            throws DMException {
        String fcn_name = "getDistinctAcpIdsFromKeyspace";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with keyspace = " + keyspace);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        // Ids are added to the caller's collection rather than returned.
        dDAO.getDistinctAcpIdsFromKeyspace(keyspace, distinctAcpIdList);
        if (isFiner) {
            log.finer(fcn_name + ": leave with distinctAcpIdList size = " + distinctAcpIdList.size());
        }
    }

    /**
     * Delete device info for a given acp_id
     * 
     * @param keyspace
     * @param acpId
     * @throws DMException
     */
    @Override
    public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId) throws DMException {
        DeviceDataDAO dDAO = getDeviceDataDAO();
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "deleteDeviceDataForAcpId";
        if (isFiner) {
            log.finer(fcn_name + ": ENTER. keyspace " + keyspace.getName() + ", acpId = " + acpId);
        }

        // Deletion through this method is always atomic.
        dDAO.deleteDeviceDataForAcpId(keyspace, acpId, true);

        if (isFiner) {
            log.finer(fcn_name + ": LEAVE");
        }
    }

    /**
     * Sets Device Data in the key-space.
     * 
     * @param ddrCollection
     *            the device data records to store
     * @param isAtomic
     *            whether the batches should be atomic
     * @throws DMException
     *             the exception
     */
    @Override
    public void setDeviceData(Collection<DeviceDataRecord> ddrCollection, boolean isAtomic) throws DMException {
        String fcn_name = "setDeviceData";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with ddrCollection.size() = "
                    + (ddrCollection != null ? ddrCollection.size() : null) + ", isAtomic = " + isAtomic);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.setDeviceData(ddrCollection, isAtomic);
        if (isFiner) {
            log.finer(fcn_name + ": leave with ddrCollection.size() = "
                    + (ddrCollection != null ? ddrCollection.size() : null) + ", isAtomic = " + isAtomic);
        }
    }

    /**
     * Set the specified records and delete the given keys from the global user keyspace
     * 
     * @param ddrCollection
     * @param deletedDdrs
     * @param isAtomic
     * @throws DMException
     */
    @Override
    public void setAndDeleteDeviceData(Collection<DeviceDataRecord> ddrCollection,
            Collection<DeviceDataKey> deletedDdrs, boolean isAtomic) throws DMException {
        String fcn_name = "setAndDeleteDeviceData";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with ddrCollection = " + ddrCollection + ", deletedDdrs = " + deletedDdrs
                    + ", isAtomic = " + isAtomic);
        }
        DeviceDataDAO dDAO = getDeviceDataDAO();
        dDAO.setDeviceData(ddrCollection, isAtomic);
        // Deletions always go to global_user_dc, whatever keyspace the deleted keys carry. They
        // run only after the write returns, since a failed write throws first.
        dDAO.deleteDeviceData(globalUserDCKeyspace, deletedDdrs, isAtomic);
        if (isFiner) {
            log.finer(fcn_name + ": leave ");
        }
    }

    /**
     * Calls DAO to move specific acp_id device data from old key_space to new key_space.
     * 
     * @param acpId
     * @param oldKS
     * @param newKS
     */
    @Override
    public void moveDeviceData(long acpId, UserStoreKeyspace oldKS, UserStoreKeyspace newKS) throws DMException {
        String fcn_name = "moveDeviceData";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        DeviceDataDAO deviceDataDAO = getDeviceDataDAO();

        if (isFiner) {
            log.finer(fcn_name + ": enter, acpId=" + acpId + ", oldKeyspace=" + oldKS + ", newKeyspace=" + newKS);
        }

        // Equal keyspaces return before any write, because copying the records onto the same keys
        // and then deleting the old keys would remove the data entirely.
        if (oldKS.equals(newKS)) {
            if (isFiner) {
                log.finer(fcn_name + ": leave, oldKeyspace == newKeyspace: " + oldKS);
            }
            return;
        }

        // 1. Get devices that belong to the corresponding acp_id from old mapped key_space
        List<DeviceDataRecord> devices = null;

        // No category, device handle or data name filter is given here, only the acp id and the
        // old keyspace.
        devices = deviceDataDAO.getDeviceData(oldKS, acpId, null, null, null);
        if (devices == null) {
            if (isFiner)
                log.finer(fcn_name + ": LEAVE - devices is null" + " so no devices for acpId " + acpId
                        + ", oldKeyspace " + oldKS);
            return;
        }

        // 2. For each device, transfer the data from old key_space to new key_space
        if (isFinest) {
            log.finest(fcn_name + ": num devices read is " + devices.size());
        }

        // devices is non-null past the check above; an empty list writes nothing and deletes
        // nothing.
        if (devices != null && !devices.isEmpty()) {
            List<DeviceDataRecord> ddrlist = new ArrayList<DeviceDataRecord>();
            List<DeviceDataKey> ddkList = new ArrayList<DeviceDataKey>();

            for (DeviceDataRecord oldDdr : devices) { // create the list of ddr for a given acp_id in new keyspace.
                DeviceDataKey oldDdk = oldDdr.getKey();

                // The copy keeps every key part except the keyspace, along with the owner and the
                // created and updated times, so moved records keep their original timestamps.
                DeviceDataKey ddk = new DeviceDataKey(oldDdk.getAsmCommProfileId(), oldDdk.getDataCategory(),
                        oldDdk.getDeviceHandle(), oldDdk.getDataName(), newKS);
                DeviceDataRecord newDdr = new DeviceDataRecord(ddk, oldDdr.getOwnerCsUserId(),
                        oldDdr.getCreatedDateTime(), oldDdr.getUpdateDateTime(), oldDdr.getDataValue());

                ddrlist.add(newDdr);

                ddkList.add(oldDdk);
            }

            if (isFiner) {
                log.finer(fcn_name + ": DeviceDataRecord list=> ddrlist" + ddrlist);
                log.finer(fcn_name + ": DeviceDatakey list=> ddkList" + ddkList);
            }

            // New records are written before the old ones are deleted. If the write throws, the
            // exception is logged and rethrown and the delete is skipped, so the data stays in the
            // old keyspace.
            try {
                setDeviceData(ddrlist, true);
            } catch (DMException e) {
                log.error(fcn_name + ": DMException thrown by deviceDataDM.setDeviceData for acpId=" + acpId
                        + ", ddrlist.size=" + ddrlist.size(), e);
                throw e;
            }

            // remove the moved records from the old keyspace
            deviceDataDAO.deleteDeviceData(oldKS, ddkList, true);
        }

        if (isFiner) {
            log.finer(fcn_name + ", leave, device data moved for acpId " + acpId + " to newKeyspace " + newKS);
        }

    }

    /**
     ** This method will update the timestamp of the device settings version record for the given device.
     **/
    @Override
    public void updateConfigDeviceDataTimestamp(DeviceDataKey reqDdk, long updateTimeStamp) throws DMException {
        String fcn_name = "updateDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        DeviceDataDAO deviceDataDAO = getDeviceDataDAO();

        if (isFiner) {
            log.finer(fcn_name + ": enter with DeviceDataKey = " + reqDdk + ", updateTimeStamp = " + updateTimeStamp);
        }

        // Only the acp id and device handle come from the request key. Category, data name and
        // keyspace are fixed, so this always touches the DeviceSettings "version" record in
        // global_user_dc.
        DeviceDataKey ddk = new DeviceDataKey(reqDdk.getAsmCommProfileId(),
                "DeviceSettings", reqDdk.getDeviceHandle(), "version",
                globalUserDCKeyspace);

        deviceDataDAO.setDeviceDataTimestamp(ddk, updateTimeStamp);

        if (isFiner) {
            log.finer(fcn_name + ": leave ");
        }
    }

    /**
     * Checks if device data migrated for a given acpId.
     * 
     * @param acpId
     * @return true, if the device data was migrated to the global user DC
     * @throws DMException
     */
    @Override
    public boolean deviceDataMigratedToGlobalUserDC(long acpId) throws DMException {
        String fcn_name = "deviceDataMigratedToGlobalUserDC";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with acpId = " + acpId);
        }
        DeviceDataDAO dao = getDeviceDataDAO();
        boolean fcnRC = dao.deviceDataMigratedToGlobalUserDC(acpId);
        if (isFiner) {
            log.finer(fcn_name + ": leave with isDeviceDataMigratedToGlobalUserDC : " + fcnRC);
        }
        return fcnRC;
    }

    /**
     * Returns the DAO's list for the acp id unchanged.
     */
    public List<DeviceDataRecord> getAllDeviceDataWithMigrationRecord(long acpId) throws DMException {
        String fcn_name = "getAllDeviceDataWithMigrationRecord";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter with acpId = " + acpId);
        }

        DeviceDataDAO dao = getDeviceDataDAO();
        List<DeviceDataRecord> ddrList = dao.getAllDeviceDataWithMigrationRecord(acpId);

        if (isFiner) {
            log.finer(fcn_name + ": leave, ddrList's size for acpId =" + acpId + " : " + ddrList.size());
        }
        return ddrList;
    }

    /**
     * Sets the migration device data for the given acpId through the DAO.
     * 
     * @param acpId
     * @throws DMException 
     */
    @Override
    public void setMigrationDeviceData(long acpId) throws DMException {
        String fcn_name = "setMigrationDeviceData";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter with acpId = " + acpId);
        }

        DeviceDataDAO dao = getDeviceDataDAO();
        dao.setMigrationDeviceData(acpId);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

}
