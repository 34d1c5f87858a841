package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.SIPLoadBalancerRow;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data Access Object for the routing_siploadbalancer table.
 * 
 * 
 */
public class SIPLoadBalancerDAO extends DataAccessObject {
    private static final Logger log = AsmLogger.getLogger(SIPLoadBalancerDAO.class);

    /**
     * Map to store the load balancer related information.
     */
    protected Map<Long, SIPLoadBalancerRow> loadBalancerRowMap = new ConcurrentHashMap<Long, SIPLoadBalancerRow>();

    /**
     * SQL query to fetch load balancer information from the routing_siploadbalancer table.
     */
    protected static final String getLoadBalancers = "SELECT id, ipt_cmcluster_id, name, modulename FROM routing_siploadbalancer";

    protected static final String getLoadBalancer = "SELECT id, ipt_cmcluster_id, name, modulename FROM routing_siploadbalancer WHERE id = ?";

    /**
     * Mapper for mapping the results of getLoadBalancers. Used for initialization, and for reinitialization if
     * required.
     */
    protected static final ResultSetMapper loadBalancerMapper = new ResultSetMapper() {
        public Object mapResults(final ResultSet rs) throws SQLException {
            // ConcurrentHashMap rejects null keys and values. The id is never null because getLong
            // returns 0 for SQL NULL.
            Map<Long, SIPLoadBalancerRow> map = new ConcurrentHashMap<Long, SIPLoadBalancerRow>();
            while (rs.next()) {
                Long id = rs.getLong("id");

                // getObject keeps a SQL NULL cluster id as null, where getLong would give 0. The
                // cast assumes the driver returns a Long for this column.
                map.put(id, new SIPLoadBalancerRow(id, (Long) rs.getObject("ipt_cmcluster_id"), rs.getString("name"), rs
                        .getString("modulename")));
            }

            // The single-row query also uses this mapper, and callers pick their row out by id.
            return map;
        }
    };

    /**
     * Initializes the DAO by issuing a SQL query to get all SIP load balancer objects, and building the necessary data
     * structures. If the query fails, set status to FAIL, raise an alarm and keep the existing map.
     */
    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + SIPLoadBalancerDAO.class.getSimpleName());
        }

        Object[] params = new Object[] {};

        Map<Long, SIPLoadBalancerRow> loadBalancerRowMapTMP;
        try {
            loadBalancerRowMapTMP = (Map<Long, SIPLoadBalancerRow>) dataSource.executeQuery(getLoadBalancers, params,
                    loadBalancerMapper);

        } catch (DMException e) {
            // We failed to query the DB during init, so we fail.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);

            return;
        }

        // take the writeLock and replace the collections
        try {
            // Status and map are set under the same write lock. A failed query never reaches this
            // point, so the old map stays in place.
            lock.acquireWriteLock();

            setStatus(DataMgr.Status.OKAY);

            loadBalancerRowMap = loadBalancerRowMapTMP;
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Returns the collection to be cloned during reinit.
     * 
     * @return the collection.
     */
    @Override
    protected Object getMainCollection() {
        return loadBalancerRowMap;
    }

    /**
     * Accepts a DAOTableEvent, retrieve the new load balancer object, and remove/replace any existing object, updating
     * all maps accordingly. Support for INSERT/UPDATE/DELETE.
     * 
     */
    @Override
    public void updateDAO(final DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id.longValue()));
        }

        SIPLoadBalancerRow newLoadBalancer = null;
        SIPLoadBalancerRow oldLoadBalancer = null;

        // take the write lock and then update the map
        lock.acquireWriteLock();
        boolean locked = true;

        try {
            Object[] params = new Object[] { id };

            // Events for any other table leave the map untouched.
            if ("routing_siploadbalancer".equals(tableName)) {
                switch (operation) {
                    case INSERT:
                        newLoadBalancer = ((Map<Long, SIPLoadBalancerRow>) dataSource.executeQuery(
                                getLoadBalancer, params, loadBalancerMapper)).get(id);

                        // If the row is gone by the time of the query, get returns null and the
                        // map is left as is. For UPDATE, that means the previous row stays.
                        if (newLoadBalancer != null) {
                            loadBalancerRowMap.put(id, newLoadBalancer);
                        }
                        break;

                    case UPDATE:
                        newLoadBalancer = ((Map<Long, SIPLoadBalancerRow>) dataSource.executeQuery(
                                getLoadBalancer, params, loadBalancerMapper)).get(id);

                        if (newLoadBalancer != null) {
                            loadBalancerRowMap.put(id, newLoadBalancer);
                        }
                        break;
                    case DELETE:
                        loadBalancerRowMap.remove(id);
                        break;
                    default:
                        break;
                }
            }
        } catch (DMException e) {
            // Only DMException triggers a reinit. Any other exception propagates after finally
            // releases the lock.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
            log.error(logTag(operation, tableName, id.longValue()) + "Error updating " + getClass().getSimpleName()
                    + " object; re-initializing", e);
            reinit(); // may set status to FAIL if unsuccessful

            // No listeners are notified by this DAO, so a successful reinit just falls through to
            // the log below.
            if (!okay()) {
                log.error(logTag(operation, tableName, id.longValue()) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (locked) {
                lock.releaseWriteLock();
            }
        }

        if (log.isFineEnabled()) {
            log.fine(getClass().getSimpleName() + " update successful");
        }
    }

    /**
     * Returns the list of tables this DAO is dependent on: routing_siploadbalancer
     * 
     * @return ArrayList of String table names.
     */
    @Override
    public List<String> getDependentTables() {
        ArrayList<String> list = new ArrayList<String>();

        list.add("routing_siploadbalancer");

        return list;
    }

    public SIPLoadBalancerRow getLoadBalancer(Long loadBalancerId) {
        // Checked up front because ConcurrentHashMap.get throws on a null key.
        if (loadBalancerId == null) {
            return null;
        }

        try {
            lock.acquireReadLock();
            return loadBalancerRowMap.get(loadBalancerId);
        } finally {
            lock.releaseReadLock();
        }

    }

    @SMConsole(description = "Get all SIP load balancers")
    public Map<Long, SIPLoadBalancerRow> getAllSIPLoadBalancers() {
        try {
            lock.acquireReadLock();
            // The view is backed by the live map, so later replication puts and removes show
            // through it.
            return Collections.unmodifiableMap(loadBalancerRowMap);
        } finally {
            lock.releaseReadLock();
        }
    }
}
