/*
 * Caches the rows of asm_push_notification_provider in a map keyed by row id and keeps that map in
 * step with replication events. init() runs the full query without holding the lock, then swaps
 * the resulting map in under the write lock. updateDAO() changes a single entry under the write
 * lock and then reports the old and new provider to the inherited listener mechanism. The id
 * lookup and the whole-map getter read under the read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationProvider;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushNotificationProviderDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(PushNotificationProviderDAO.class);

    /**
     * Map of Push Notification Provider ID to PushNotificationProvider for lookup by ID.
     */
    private Map<Long, PushNotificationProvider> pushNotificationProviderMap =
            new HashMap<Long, PushNotificationProvider>();

    /**
     * Lists the columns the mapper below reads. The single-row query appends a WHERE clause to
     * this text.
     */
    protected static final String getPushNotificationProviders =
            "SELECT id, name, company_domain, address, port, system_id, key_private, key_public," +
            " use_fwd_proxy from asm_push_notification_provider";

    protected static final String getPushNotificationProvider =
            getPushNotificationProviders + " WHERE id = ?";

    /**
     * Builds a ConcurrentHashMap keyed by id from a result set of either query. Because port and
     * use_fwd_proxy are read with getInt and getBoolean, a SQL NULL in them becomes 0 and false.
     */
    protected static final ResultSetMapper pushNotificationProviderMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long, PushNotificationProvider> providerMap =
                            new ConcurrentHashMap<Long, PushNotificationProvider>();
                    while(rs.next()) {
                        Long id = rs.getLong("id");
                        PushNotificationProvider provider =
                                new PushNotificationProvider(id, rs.getString("name"),
                                        rs.getString("company_domain"), rs.getString("address"),
                                        rs.getInt("port"), rs.getString("system_id"),
                                        rs.getString("key_private"), rs.getString("key_public"),
                                        rs.getBoolean("use_fwd_proxy"));
                        providerMap.put(id, provider);
                    }
                    return providerMap;
                }
            };

    public PushNotificationProviderDAO() {
        super(true);
    }

    @Override
    public void init() {
        // Retrieve Push Notification Providers
        if(log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }
        Object[] params = new Object[] {};
        Map<Long, PushNotificationProvider> pushNotificationProviderMapTMP =null;
        try {
            // The query runs outside the lock. On failure the status becomes FAIL, an alarm is
            // raised and the earlier map is kept.
            pushNotificationProviderMapTMP =(Map<Long, PushNotificationProvider>)
                    dataSource.executeQuery(getPushNotificationProviders, params, pushNotificationProviderMapper);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        try {
            lock.acquireWriteLock();
            // Replacing the whole reference under the write lock means readers never see a
            // half-built map.
            pushNotificationProviderMap = pushNotificationProviderMapTMP;
            setStatus(DataMgr.Status.OKAY);
        } finally {
            lock.releaseWriteLock();
        }

    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();
        if(log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }
        PushNotificationProvider newProvider = null;
        PushNotificationProvider oldProvider = null;

        // Records whether the write lock is still held, so that exactly one of the catch and
        // finally blocks releases it.
        boolean locked = false;
update: {
            try {
                lock.acquireWriteLock();
                locked = true;

                Object[] params = new Object[] { id };

                // Only events for this one table touch the map. Any other table name falls
                // straight through to the listener call.
                if("asm_push_notification_provider".equals(tableName)) {
                    // Update existing dependent tables
                    switch(operation) {
                    case INSERT:
                        // Insert is handled below
                        break;
                    case UPDATE:
                        // The old provider is captured before the re-query overwrites its entry.
                        oldProvider = pushNotificationProviderMap.get(id);
                        // Update is handled below
                        break;
                    case DELETE:
                        // A DELETE removes the entry without querying the database and leaves
                        // newProvider null.
                        oldProvider = pushNotificationProviderMap.remove(id);
                        break update;
                    default:
                        break update;
                    }

                    // Re-reads the single row for an INSERT or UPDATE. If it is gone, newProvider
                    // stays null and the existing entry is left untouched.
                    Map<Long, PushNotificationProvider> providerMap = (Map<Long, PushNotificationProvider>)
                            dataSource.executeQuery(getPushNotificationProvider, params, pushNotificationProviderMapper);
                    newProvider = providerMap.get(id);
                    if(newProvider != null) {
                        pushNotificationProviderMap.put(id, newProvider);
                    }

                }
            } catch(DMException e) {
                // The lock is dropped before reinit(), and locked is cleared so that the finally
                // does not release it again.
                if(locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
                log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName() +
                        " object; re-initializing", e);

                reinit();

                // If reinit() does not succeed, the method returns before notifying anyone.
                if(!okay()) {
                    log.error(logTag(operation, tableName, id) + "Reinit not successful!");
                    return;
                }
            } finally {
                if(locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
            }
        }

        // Listeners are called on every path that reaches this line, including when both objects
        // are null, for example for an event on another table or a DELETE of an unknown id.
        updateListeners(oldProvider, newProvider);

        if(log.isFineEnabled()) {
            log.fine(this.getClass().getSimpleName() + " update successful");
        }
    }

    /**
     * Retrieves a Push Notification Provider by ID.
     */
    public PushNotificationProvider getPushNotificationProvider(Long id) {
        if(id == null) {
            return null;
        } else {
            try {
                lock.acquireReadLock();
                return pushNotificationProviderMap.get(id);
            } finally {
                lock.releaseReadLock();
            }

        }
    }
    /**
     * Get all Push Notification Providers.
     * @return Unmodifiable Map of Push Notification Provider ID to PushNotificationProvider
     */
    @SMConsole(description="Get all Push Notification Providers")
    public Map<Long, PushNotificationProvider> getAllPushNotificationProviders() {
        try {
            lock.acquireReadLock();
            // Wraps the map object current at the call. Because init() replaces the reference, a
            // view taken earlier keeps showing the old map.
            return Collections.unmodifiableMap(pushNotificationProviderMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get a list of tables that this DAO is dependent on.
     */
    @Override
    public List<String> getDependentTables() {
        // Builds a fresh one-element list on each call.
        List<String> list = new ArrayList<String>();
        list.add("asm_push_notification_provider");
        return list;
    }

    @Override
    protected Object getMainCollection() {
        return pushNotificationProviderMap;
    }

}
