/*
 * Keeps an in-memory copy of the routingoriginationpattern rows and answers which location an
 * address matches; each row pairs an IP address pattern with a location id. init() loads every row
 * through patternMapper into a new LocationPatternDM and swaps it in under the write lock.
 * updateDAO() then removes and re-adds single patterns in that same object as replication events
 * arrive. Address lookups, the console views and getMainCollection() all read the
 * LocationPatternDM under the read lock. The matching itself is done inside LocationPatternDM.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.LocationPatternDM;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.LocationPattern;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationPatternDAO extends DataAccessObject {

    protected final Logger log = AsmLogger.getLogger(LocationPatternDAO.class);

    protected static final String getLocationPatterns =
            "SELECT id, ipaddresspattern, routingorigination_id FROM routingoriginationpattern";
    protected static final String getLocationPattern =
            // the original query, with the added WHERE clause
            getLocationPatterns + " WHERE id = ?";

    /**
     * Maps rows to LocationPattern objects keyed by row id; the pattern text is passed on
     * unparsed.
     */
    protected static final ResultSetMapper patternMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long,LocationPattern> patternMap = new HashMap<Long,LocationPattern>();
                    while (rs.next()) {
                        patternMap.put(rs.getLong("id"),
                                new LocationPattern(
                                        rs.getString("ipaddresspattern"),
                                        rs.getLong("routingorigination_id")));
                    }
                    return patternMap;
                }
            };

    /**
     * Null until the first successful init(). Until then an address lookup finds no match; the
     * other lookups below dereference it.
     */
    LocationPatternDM locationPatternDM = null;

    public LocationPatternDAO() {
        super(true);
    }

    /**
     * Returns the pattern map held by the current LocationPatternDM; the read lock covers only
     * fetching it.
     */
    @Override
    protected Object getMainCollection() {
        lock.acquireReadLock();
        try {
            return locationPatternDM.getPatternMap();
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Reads the whole table and builds the new LocationPatternDM before taking the write lock, so
     * lookups keep using the old one in the meantime. On a DMException the status becomes FAIL and
     * an alarm is raised. The previous LocationPatternDM is then kept, or null before the first
     * success.
     */
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + LocationPatternDAO.class.getSimpleName());
        }

        LocationPatternDM tmpLocationPatternDM = null;

        try {
            Object[] params = new Object[]{};

            Map<Long,LocationPattern> patternMap;

            // ROUTINGORIGINATIONPATTERN table
            patternMap = (Map<Long,LocationPattern>)dataSource.executeQuery(
                    getLocationPatterns, params, patternMapper);

            tmpLocationPatternDM = new LocationPatternDM(patternMap);

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);

            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            try {
                lock.acquireWriteLock();

                locationPatternDM = tmpLocationPatternDM;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("routingoriginationpattern");
        return list;
    }

    /**
     * For inserts and updates, re-reads the row by id before locking; a DELETE skips the read. It
     * then removes the old pattern and adds the re-read one under the write lock. A row missing
     * from the re-read stays removed. On a DMException the lock is released, both patterns are
     * cleared so listeners get nothing, and the whole table is reloaded through reinit().
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        Long id = event.getKey();

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        LocationPattern oldPattern = null;
        LocationPattern newPattern = null;

        boolean lockHeld = false;

        try {
            Map<Long,LocationPattern> map = null;
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[]{ id };
                map = (Map<Long,LocationPattern>)dataSource.executeQuery(
                        getLocationPattern, params, patternMapper);
            }

            lock.acquireWriteLock();
            lockHeld = true;

            oldPattern = locationPatternDM.removePattern(id);

            if (map != null) {
                newPattern = map.get(id);
                if (newPattern != null) {
                    if (log.isFinerEnabled()) {
                        log.finer(logTag(operation, tableName, id) +
                                "Retrieved new LocationPattern " + newPattern);
                    }

                    // add to the ID map index
                    locationPatternDM.addPattern(id, newPattern);
                }
            }
        } catch (DMException e) {
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id) + 
                    "Error updating " + LocationPatternDAO.class.getSimpleName() +
                    " object; re-initializing", e);
            newPattern = oldPattern = null;
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Update NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
        }

        // notify all listeners
        if ((oldPattern != null) || (newPattern != null)) {
            updateListeners(oldPattern, newPattern);
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "Update successful");
        }
    }

    /**
     * Parses the text first. Null input returns null, and unparsable input returns null after a
     * warning.
     */
    public Long getMatchingLocation(String address) {
        if (address != null) {
            try {
                return getMatchingLocation(IPAddress.parseIPAddr(address));
            } catch (ParseException e) {
                log.warn("getMatchingLocation: bad address " + address);
            }
        }

        return null;
    }

    /**
     * Matching is delegated to LocationPatternDM under the read lock, and the result is a location
     * id.
     */
    public Long getMatchingLocation(IPAddress address) {
        lock.acquireReadLock();
        try {
            if (locationPatternDM == null) {
                return null;
            }
            return locationPatternDM.getMatchingLocation(address);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Console view of the patterns stored for one location id, formatted by LocationPatternDM.
     */
    @SMConsole(parameterNames="id", description="Get a pattern array for this Location ID.")
    public String[] getLocationPatterns(Long id) {
        lock.acquireReadLock();
        try {
            return locationPatternDM.getLocationPatternsAsArray(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Console view of every pattern as one string built by LocationPatternDM.
     */
    @SMConsole(description="Get all provisioned LocationPatterns.")
    public String getLocationPatterns() {
        lock.acquireReadLock();
        try {
            return locationPatternDM.getLocationPatternsAsString();
        } finally {
            lock.releaseReadLock();
        }
    }
}
