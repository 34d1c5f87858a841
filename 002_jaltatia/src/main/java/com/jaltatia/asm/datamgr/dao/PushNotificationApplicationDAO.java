/*
 * Caches the rows of asm_push_notification_application in a map keyed by row id and keeps that map
 * in step with replication events. init() loads every row through the shared mapper without
 * holding the lock, then swaps the whole map in under the write lock. updateDAO() applies one
 * INSERT, UPDATE or DELETE per event under the write lock, then passes the old and new object to
 * listeners. The lookup methods read the map under the read lock. The lock, dataSource, status and
 * listener calls are inherited from DataAccessObject.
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
import com.jaltatia.asm.datamgr.objectapi.PushNotificationApplication;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushNotificationApplicationDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(PushNotificationApplicationDAO.class);

    /**
     * Map of Push Notification Application ID to PushNotificationApplication for lookup by ID.
     */
    private Map<Long, PushNotificationApplication> pushNotificationAppMap =
            new HashMap<Long, PushNotificationApplication>();

    /**
     * Selects every application row. The single-row query below appends a WHERE clause to this
     * text, so its columns must stay the ones the mapper reads.
     */
    protected static final String getPushNotificationApplications =
            "SELECT id, name, application_identifier, asm_push_notification_provider_id" +
            " FROM asm_push_notification_application";

    protected static final String getPushNotificationApplication =
            getPushNotificationApplications + " WHERE id = ?";

    /**
     * Turns a result set from either query into a ConcurrentHashMap keyed by id. An empty result
     * gives an empty map rather than null, so callers can call get() on it directly.
     */
    protected static final ResultSetMapper pushNotificationApplicationMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long, PushNotificationApplication> appMap =
                            new ConcurrentHashMap<Long, PushNotificationApplication>();
                    while(rs.next()) {
                        Long id = rs.getLong("id");
                        // The provider id is read with getObject rather than getLong, so a SQL
                        // NULL stays null instead of becoming 0.
                        PushNotificationApplication app =
                                new PushNotificationApplication(id, rs.getString("name"),
                                        rs.getString("application_identifier"),
                                        (Long)rs.getObject("asm_push_notification_provider_id"));
                        appMap.put(id, app);
                    }
                    return appMap;
                }
            };

    public PushNotificationApplicationDAO() {
        super(true);
    }

    @Override
    public void init() {
        // Retrieve Push Notification Applications
        if(log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }
        Object[] params = new Object[] {};
        Map<Long, PushNotificationApplication> pushNotificationAppMapTMP =null;
        // The query runs before the write lock is taken, so readers are not blocked while it runs.
        // On failure the status becomes FAIL, an alarm is raised and the previous map stays in
        // place.
        try {
            pushNotificationAppMapTMP =(Map<Long, PushNotificationApplication>)
                    dataSource.executeQuery(getPushNotificationApplications, params, pushNotificationApplicationMapper);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        try {
            lock.acquireWriteLock();
            // The reference is replaced rather than the existing map being filled, so a reader
            // sees either the whole old set or the whole new one.
            pushNotificationAppMap = pushNotificationAppMapTMP;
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
        PushNotificationApplication newApplication = null;
        PushNotificationApplication oldApplication = null;

        // Tracks whether this thread still holds the write lock, so that the catch block and the
        // finally block between them release it only once.
        boolean locked = false;
// Breaking out of this label skips the re-query, and the finally below still releases the lock.
update: {
            try {
                lock.acquireWriteLock();
                locked = true;

                Object[] params = new Object[] { id };

                // An event for any other table changes nothing, and with both objects left null no
                // listener is called.
                if("asm_push_notification_application".equals(tableName)) {
                    // Update existing dependent tables
                    switch(operation) {
                    case INSERT:
                        // Insert is handled below
                        break;
                    case UPDATE:
                        // The old object is only read here. The put below replaces it if the row
                        // still exists.
                        oldApplication = pushNotificationAppMap.get(id);
                        // Update is handled below
                        break;
                    case DELETE:
                        // A DELETE removes the entry without a database call and reports the
                        // removed entry as the old object, with no new one.
                        oldApplication = pushNotificationAppMap.remove(id);
                        break update;
                    default:
                        break update;
                    }

                    // For an INSERT or UPDATE the row is re-read by id. If the row is gone, the
                    // map comes back empty, newApplication stays null and an UPDATE leaves the old
                    // entry in place.
                    Map<Long, PushNotificationApplication> appMap = (Map<Long, PushNotificationApplication>)
                            dataSource.executeQuery(getPushNotificationApplication, params, pushNotificationApplicationMapper);
                    newApplication = appMap.get(id);
                    if(newApplication != null) {
                        pushNotificationAppMap.put(id, newApplication);
                    }

                }
            } catch(DMException e) {
                // The write lock is released before reinit(), and locked is cleared so that the
                // finally does not release the lock a second time.
                if(locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
                log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName() +
                        " object; re-initializing", e);

                reinit();

                // If reinit() fails, the method returns without notifying listeners. If it
                // succeeds, listeners get the old and new objects that were set before the
                // failure.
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

        // Listeners are called only when at least one side is known. For example, a DELETE for an
        // id missing from the map notifies nobody.
        if (oldApplication != null || newApplication != null) {
            updateListeners(oldApplication, newApplication);
        }

        if(log.isFineEnabled()) {
            log.fine(this.getClass().getSimpleName() + " update successful");
        }
    }

    /**
     * Retrieves a Push Notification Application by ID.
     */
    public PushNotificationApplication getPushNotificationApplication(Long id) {
        if(id == null) {
            return null;
        } else {
            try {
                lock.acquireReadLock();
                return pushNotificationAppMap.get(id);
            } finally {
                lock.releaseReadLock();
            }

        }
    }
    /**
     * Retrieves a Push Notification Application by its Application Identifier.  This returns only
     * the first application in the map that matches the appId, so if there are
     * duplicates, only the first one is returned.
     */
    public PushNotificationApplication getPushNotificationApplicationByAppIdentifier(String appId) {
        if(appId == null) {
            return null;
        } else {
            try {
                lock.acquireReadLock();
                // A linear scan over the values. Neither HashMap nor ConcurrentHashMap defines an
                // iteration order, so among duplicate identifiers the one returned is not fixed.
                for(PushNotificationApplication app : pushNotificationAppMap.values()) {
                    if(appId.equals(app.getApplicationIdentifier())) {
                        return app;
                    }
                }
                return null;
            } finally {
                lock.releaseReadLock();
            }
        }
    }
    /**
     * Get all Push Notification Applications.
     * @return Unmodifiable Map of Push Notification Application ID to PushNotificationApplication
     */
    @SMConsole(description="Get all Push Notification Applications")
    public Map<Long, PushNotificationApplication> getAllPushNotificationApplications() {
        try {
            lock.acquireReadLock();
            // The view wraps the map object held at the moment of the call and is not a copy.
            // After init() swaps in a new map, a view taken earlier still shows the old one.
            return Collections.unmodifiableMap(pushNotificationAppMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get a list of tables that this DAO is dependent on.
     */
    @Override
    public List<String> getDependentTables() {
        // Builds a new list on each call, holding the one table whose events updateDAO() acts on.
        List<String> list = new ArrayList<String>();
        list.add("asm_push_notification_application");
        return list;
    }

    @Override
    protected Object getMainCollection() {
        return pushNotificationAppMap;
    }

}
