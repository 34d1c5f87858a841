/*
 * Caches the snapin-type rows of zr_port in a map keyed by port id. Each row is joined with its
 * service name, version string and archive name, and the map answers cluster-scoped lookups. init
 * loads the whole map and swaps it in under the write lock. updateDAO keeps the map current from
 * zr_port replication events by deleting or re-reading single rows, then passes (old, new) to the
 * listeners in a static list shared by every instance of the class. Listeners that extend
 * AbstractDMListener are filtered by service, version and local cluster id; all others get every
 * change. The lookup methods scan the map linearly without taking the lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusServicePortsData;
import com.jaltatia.zephyr.platform.dm.AbstractDMListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AusServicePortsDataDAO extends DataAccessObject {

    private static final Logger LOGGER = AsmLogger.getLogger(AusServicePortsDataDAO.class);

    protected static final String SERVICE_PORTS = "zr_port";

    protected static final String SERVICE_VERSION = "zr_service_version";

    protected static final String PORT_TYPE_RESERVED = "reserved";

    protected static final String PORT_TYPE_SNAPIN = "snapin";


    /**
     * Joins each port to its service version and service, and keeps only rows whose port_type is
     * the snapin constant. Reserved ports never enter the cache.
     */
    protected static final String GET_SERVICEPORTSDATA_QUERY =
            "SELECT ports.id, ports.cluster_id, service.service_name," +
            "version.version_string, version.archive_name," + 
            "ports.name, ports.number, ports.default_number, ports.protocol " +
            "FROM ZR_PORT ports, ZR_SERVICE_VERSION version, ZR_SERVICE service " +
            "WHERE ports.service_version_id = version.id and version.service_id = service.id and " +
            "ports.port_type = '"+PORT_TYPE_SNAPIN+"'";
    
    /**
     * Adds a bound id to the WHERE clause, so updateDAO gets at most one row for the event key,
     * and only when that row is still a snapin port.
     */
    protected static final String GET_SERVICEPORTSDATA_QUERY_BY_ID =
            GET_SERVICEPORTSDATA_QUERY +
            " and ports.id = ?";
    
    /**
     * Static, so every instance shares one list. CopyOnWriteArrayList lets updateListeners loop
     * over a snapshot while listeners are added or removed, including removal from inside that
     * loop.
     */
    protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

    /**
     * Null until init succeeds. After that it holds the ConcurrentHashMap built by
     * ServicePortsDataMapper, which init replaces as a whole and updateDAO edits in place.
     */
    private Map<Long, AusServicePortsData> servicePortsDataMap;

    public AusServicePortsDataDAO() {
        super(true);
    }
    
    
    @Override
    public final void init() {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init ENTER");
        }
        Map<Long, AusServicePortsData> servicePortsDataMapTmp = null;
        // If the query fails, the status becomes FAIL and any previously loaded map stays as it
        // was; only a successful load replaces the reference.
        try {
            servicePortsDataMapTmp =
                    (Map<Long, AusServicePortsData>) this.dataSource.executeQuery(GET_SERVICEPORTSDATA_QUERY,
                            new Object[0], getServicePortsDataMapper());
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            LOGGER.error("init Error initializing AusServicePortsDataDAO", e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);
        // The swap takes the same write lock as updateDAO, so it cannot interleave with an
        // in-place edit of the old map.
        this.lock.acquireWriteLock();
        try {
            this.servicePortsDataMap = servicePortsDataMapTmp;
        } finally {
            this.lock.releaseWriteLock();
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init EXIT");
        }
    }

    
    /**
     * Returns a new stateless mapper on each call, and each query gets a fresh map from it.
     */
    protected final ResultSetMapper getServicePortsDataMapper() {
        return new ServicePortsDataMapper();
    }

    
    @Override
    public final void updateDAO(DAOTableEvent tableEvent) {
        // The event key must be the zr_port id.
        Long id = tableEvent.getKey();
        boolean snapinPortUpdatedFlag = false;
        AusServicePortsData oldEntry = null;
        AusServicePortsData newEntry = null;
        
        // Events for other tables, or events with no operation, are dropped before the lock is
        // taken.
        if (!tableEvent.getTableName().equals(SERVICE_PORTS)  || (tableEvent.getOperation() == null)) {
            return ;
        } 
        try {
            this.lock.acquireWriteLock();
            // A delete notifies listeners only when the id was cached. They receive (old, null).
            if (tableEvent.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {
                oldEntry = this.servicePortsDataMap.get(id);
                if (oldEntry != null) {
                    if (LOGGER.isFinestEnabled()) {
                        LOGGER.finest("updateDAO - oldEntry:" + oldEntry
                                +" is deleted from DB, removing it from cache");
                    }
                    this.servicePortsDataMap.remove(id);
                    snapinPortUpdatedFlag = true;
                }
            } else {
                // An insert or update re-reads the row. If no snapin row comes back, any cached
                // entry is removed and listeners then receive (old, null).
                try {
                    // Worked case: zr_port id 42 changes from port 8080 to 8081. The query returns
                    // the new row, put returns the cached 8080 entry, and listeners get (8080
                    // entry, 8081 entry). For a fresh insert, put returns null, so listeners get
                    // (null, new).
                    Map<Long, AusServicePortsData> updatedPortMap = (Map<Long, AusServicePortsData>) dataSource
                            .executeQuery(GET_SERVICEPORTSDATA_QUERY_BY_ID, new Object[]{id}, getServicePortsDataMapper());
                    newEntry = updatedPortMap.get(id);
                    if (newEntry != null) {
                        if (LOGGER.isFinestEnabled()) {
                            LOGGER.finest("updateDAO - Entry:" + oldEntry
                                    + " is updated in DB, updating the cache");
                        }
                        oldEntry = this.servicePortsDataMap.put(id, newEntry);
                        snapinPortUpdatedFlag = true;
                    } else {
                        // If the id was never cached, the flag stays false, so an insert or update
                        // of a non-snapin row notifies no one.
                        oldEntry = this.servicePortsDataMap.remove(id);
                        snapinPortUpdatedFlag = (oldEntry != null);
                    }
                } catch (DMException e) {
                    // No listener is notified on a query failure. reinit is called while the write
                    // lock is still held.
                    LOGGER.error("Error while updating cache for change in table zr_port For id=" + id
                            + " Exception:" + e.getMessage());
                    reinit();
                }
            }
        } finally {
            this.lock.releaseWriteLock();
        }

        // Listeners are called only after the write lock has been released in the finally block.
        if (snapinPortUpdatedFlag) {
            updateListeners(oldEntry, newEntry);
        }
    }

    @Override
    public final List<String> getDependentTables() {
        return Arrays.asList(new String[]{SERVICE_PORTS});
    }

    
    @Override
    protected final Object getMainCollection() {
        return this.servicePortsDataMap;
    }

    @Override
    public void registerListener(DMListener listener) {
        // add appends even when the listener is already present, so a duplicate registration
        // produces duplicate calls. removeListener drops one occurrence per call.
        if (listener != null) {
            LISTENERS.add(listener);
        } else {
            LOGGER.info("registerListener - null listener not registered");
        }
    }

    @Override
    public final void removeListener(DMListener listener) {
        LISTENERS.remove(listener);
    }
    protected AusInstanceDAO getAusInstanceDAO() {
        // Fetched from DMFactory on each call. Used only to read the local cluster id.
        return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }

    @Override
    protected final void updateListeners(Object oldObj, Object newObj) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("updateListeners ENTER");
        }

        // Each listener is handled on its own: an Exception is logged and the loop moves on to the
        // next listener.
        for (DMListener listener : LISTENERS) {
            try {
                if (LOGGER.isFinestEnabled()) {
                    LOGGER.finest("updateListeners - Calling listener:" + listener + ": old object=" + oldObj
                            + " new object=" + newObj);
                }

                if (listener instanceof AbstractDMListener) {
                    notifyServiceOwnedListeners(oldObj, newObj, listener);
                } else {
                    listener.objectChanged(oldObj, newObj);
                }
            } catch (Exception e) {
                LOGGER
                        .error("updateListeners : Error occurred while notifying listener " + listener
                                + ": old object=" + oldObj + " new object=" + newObj
                                + " , exception=" + e);
            } catch (NoClassDefFoundError e) {
                LOGGER
                        .error("NoClassDefFoundError on invoking objectChanged on " + listener + " from "
                                + this.getClass().getName());
                LOGGER.error("Error is: ", e);
                LOGGER
                        .error("Unregistering the listener " + listener + " from "
                                + this.getClass().getName());
                removeListener(listener);
            }
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("updateListeners EXIT");
        }
    }
    
    private void notifyServiceOwnedListeners(Object oldObj, Object newObj, DMListener listener) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("notifyServiceOwnedListeners ENTER");
        }
        // Only updates of an already cached entry reach these listeners; inserts (null, new) and
        // deletes (old, null) are dropped. Example: a change to a port of service A, version 1, in
        // cluster 7 reaches a listener for A/1 only when getMyClusterId returns 7.
        if ((oldObj != null) && (newObj != null)) {
            // get service and version of the listener
            AbstractDMListener castedListener = (AbstractDMListener) listener;

            // get service and version of the port and cluster id
            AusServicePortsData changedPortsData = (AusServicePortsData) oldObj;
            
            // check that both are the same
            if ((changedPortsData.getServiceName().equals(castedListener.getServiceName()))
                    && (changedPortsData.getServiceVersion().equals(castedListener.getServiceVersion()))) {
                // get my cluster id
                AusInstanceDAO ausInstanceDAO = getAusInstanceDAO();

                long currentClusterID = ausInstanceDAO.getMyClusterId();
                if (changedPortsData.getClusterID() == currentClusterID) {
                    // if same service, version and clusterId, update the
                    // listener
                    listener.objectChanged(oldObj, newObj);
                }
            }
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("notifyServiceOwnedListeners EXIT");
        }
    }


    /**
     * Reads the map without the lock. ConcurrentHashMap iteration is weakly consistent, so a
     * concurrent update may or may not be seen. clusterId must be non-null because it is unboxed,
     * and init must have succeeded first. Returns an empty list when nothing matches.
     */
    @SMConsole
	public List<AusServicePortsData> getPortsDataByServiceNameVersion(Long clusterId,
            String serviceName, String serviceVersion) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataByClusterAndServiceVersion ENTER");
        }
        
        List<AusServicePortsData> portsData = new ArrayList<AusServicePortsData>();
        
        for (AusServicePortsData ausServicePortsData : this.servicePortsDataMap.values()) {
            
            if (ausServicePortsData.getClusterID() == clusterId.longValue()) {
                if ( serviceName.equals(ausServicePortsData.getServiceName()) &&
                        serviceVersion.equals(ausServicePortsData.getServiceVersion()) ) {
                    portsData.add(ausServicePortsData);
                }
            }
        }

        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataByClusterAndServiceVersion EXIT");
        }
        return portsData;
    }

    @SMConsole
    public List<AusServicePortsData> getPortsDataBySrvcNPortNum(Long clusterId, String serviceName, int portNum) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataBySrvcNPortNum ENTER");
        }
        
        List<AusServicePortsData> portsData = new ArrayList<AusServicePortsData>();
        
        for (AusServicePortsData ausServicePortsData : this.servicePortsDataMap.values()) {
            if (ausServicePortsData.getClusterID() == clusterId.longValue()) {
                if ( (portNum == ausServicePortsData.getPortNumber()) &&
                     serviceName.equals(ausServicePortsData.getServiceName())) {
                    portsData.add(ausServicePortsData);
                }
            }        
        }
        
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataBySrvcNPortNum EXIT");
        }
        return portsData;
    }

    /**
     * Returns the first match in map iteration order, or null. If several entries share the port
     * name, which one comes back is not fixed.
     */
    @SMConsole
    public AusServicePortsData getNamedPortByServiceNameVersion(Long clusterId,
                                                                String serviceName, String serviceVersion, String portName ) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getNamedPortByClusterAndServiceVersion ENTER");
        }

        AusServicePortsData ausServicePortsDataItem = null;

        for (AusServicePortsData ausServicePortsData : this.servicePortsDataMap.values()) {
            if (ausServicePortsData.getClusterID() == clusterId.longValue()) {
                if ( serviceName.equals(ausServicePortsData.getServiceName()) &&
                     serviceVersion.equals(ausServicePortsData.getServiceVersion())) {
                    if (portName.equals(ausServicePortsData.getPortName())) {
                        ausServicePortsDataItem = ausServicePortsData;
                        break;
                    }
                }
            }
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getNamedPortByClusterAndServiceVersion EXIT");
        }
        return ausServicePortsDataItem;
    }

    /**
     * Matches on cluster and archive name alone, regardless of service name or version.
     */
    @SMConsole
    public List<AusServicePortsData> getPortsDataByServiceArchiveName
            (Long clusterId, String serviceArchiveName) {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataByServiceArchiveName ENTER");
        }

        List<AusServicePortsData> portsData = new ArrayList<AusServicePortsData>();

        for (AusServicePortsData ausServicePortsData : this.servicePortsDataMap.values()) {

            if (ausServicePortsData.getClusterID() == clusterId.longValue()) {
                if ( serviceArchiveName.equals(ausServicePortsData.getServiceArchiveName()) ) {
                    portsData.add(ausServicePortsData);
                }
            }
        }

        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("getPortsDataByServiceArchiveName EXIT");
        }
        return portsData;
    }

    private static final class ServicePortsDataMapper implements ResultSetMapper {
        
        
        /**
         * getLong gives 0 for SQL NULL, so keys are never null. A repeated id keeps the last row
         * read.
         */
        public Map<Long, AusServicePortsData> mapResults(ResultSet results) throws SQLException, DMException {

            Map<Long, AusServicePortsData> map = new ConcurrentHashMap<Long, AusServicePortsData>();

            while (results.next()) {
                map.put(results.getLong("id"), new AusServicePortsData( results.getLong("id"), 
                                                                        results.getLong("cluster_id"), 
                                                                        results.getString("service_name"), 
                                                                        results.getString("version_string"), 
                                                                        results.getString("archive_name"), 
                                                                        results.getString("name"), 
                                                                        results.getInt("number"),
                                                                        results.getInt("default_number"),
                                                                        results.getString("protocol")));
            }

            return map;
        }
    }
}
