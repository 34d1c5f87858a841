/*
 * Caches, per user id, the stations linked to that user through the comm profile tables, each as a
 * StationDetails holding station id, extension and user id. init loads every row of the joined
 * query through StationDetailsMapper and swaps the result in under the inherited write lock. After
 * that, updateDAO receives replication events and, for the ipt_station table only, re-reads or
 * drops a single station, adjusts the per-user lists in place and notifies listeners.
 * getStationExtensions reads the lists under the read lock, so writers and this reader share one
 * map guarded by that lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.StationDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class StationDetailsDAO extends DataAccessObject {
    private final Logger  log                     = AsmLogger.getLogger(StationDetailsDAO.class);
    private static final String         IPT_STATION = "IPT_STATION";
    private static final String GET_STATION_DETAILS = "SELECT CSUSER.ID AS USERID, CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_EXTENSION.EXTENSION AS STATIONEXTENSION, IPT_EXTENSION.ID AS EXTENSIONID, IPT_EXTENSION.CM_ID AS CMID, IPT_STATION.ID AS STATIONID FROM CSCOMMPROFILESET, CSCOMMPROFILE, CMCOMMPROFILE, IPT_STATION, IPT_EXTENSION, CSUSER WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID AND CSCOMMPROFILE.ID=CMCOMMPROFILE.ID AND CMCOMMPROFILE.STATION_ID=IPT_STATION.ID AND IPT_STATION.EXTENSION_ID=IPT_EXTENSION.ID AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID";
    /**
     * Same join as GET_STATION_DETAILS plus a filter on station id, so a replication event can
     * refresh one station without reloading the whole cache.
     */
    private static final String GET_STATION_DETAILS_BY_STATION_ID = "SELECT CSUSER.ID AS USERID, CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_EXTENSION.EXTENSION AS STATIONEXTENSION, IPT_EXTENSION.ID AS EXTENSIONID, IPT_EXTENSION.CM_ID AS CMID, IPT_STATION.ID AS STATIONID FROM CSCOMMPROFILESET, CSCOMMPROFILE, CMCOMMPROFILE, IPT_STATION, IPT_EXTENSION, CSUSER WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID AND CSCOMMPROFILE.ID=CMCOMMPROFILE.ID AND CMCOMMPROFILE.STATION_ID=IPT_STATION.ID AND IPT_STATION.EXTENSION_ID=IPT_EXTENSION.ID AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID AND IPT_STATION.ID=?";

    /**
     * Maps user id to that user's stations; the lists are plain ArrayLists that the event handlers
     * here change in place while holding the write lock.
     */
    private Map<Long, List<StationDetails>> userIdToStationDetailsMap;

    /**
     * Turns the full query into the user-id map by grouping rows by USERID in row order, e.g. rows
     * (user 5, station 10, ext 2001) and (user 5, station 11, ext 2002) give {5: [10/2001,
     * 11/2002]}.
     */
    public static class StationDetailsMapper implements ResultSetMapper {

        @Override
        public Map<Long, List<StationDetails>> mapResults(ResultSet results) throws SQLException, DMException {
            Map<Long, List<StationDetails>> userIdToStationDetailsMapTmp = new ConcurrentHashMap<>();

            while (results.next()) {
                Long id = (Long) results.getObject("USERID");

                StationDetails stationDetails = new StationDetails(results.getLong("STATIONID"),
                        results.getString("STATIONEXTENSION"), results.getLong("USERID"));
                List<StationDetails> stations = userIdToStationDetailsMapTmp.get(id);
                // An absent or empty list is replaced by a fresh one stored under the id; a
                // non-empty list is appended to in place.
                if (stations != null && !stations.isEmpty()) {
                    stations.add(stationDetails);
                } else {
                    stations = new ArrayList<>();
                    stations.add(stationDetails);
                    userIdToStationDetailsMapTmp.put(id, stations);
                }
            }
            // No rows gives null, not an empty map.
            return !userIdToStationDetailsMapTmp.isEmpty() ? userIdToStationDetailsMapTmp : null;
        }
    }

    /**
     * Starting with an empty map lets getStationExtensions and the event handlers run before init
     * has loaded anything.
     */
    public StationDetailsDAO() {
        this.userIdToStationDetailsMap = new ConcurrentHashMap<>();
    }

    /**
     * Single-station mapper for the by-id query: it reads only the first row and returns null when
     * the station no longer matches the join, which the insert and update handlers treat as
     * nothing to cache.
     */
    protected final ResultSetMapper getStationDetailsMapperByStationId() {
        return new ResultSetMapper() {
            @Override
            public StationDetails mapResults(ResultSet results) throws SQLException, DMException {
                if (results.next()) {
                    return new StationDetails(results.getLong("STATIONID"),
                            results.getString("STATIONEXTENSION"), results.getLong("USERID"));
                }
                return null;
            }
        };
    }

    @Override
    public void init() {
        StationDetailsMapper stationDetailsMapper = new StationDetailsMapper();
        Map<Long, List<StationDetails>> userIdToStationDetailsMapTmp = null;

        try {
            Object[] params = {};
            // The query runs before the lock is taken, so readers keep using the old map until the
            // new one is complete.
            userIdToStationDetailsMapTmp = (Map<Long, List<StationDetails>>) this.dataSource
                    .executeQuery(GET_STATION_DETAILS, params, stationDetailsMapper);

        } catch (DMException e) {
            // On failure the status becomes FAIL and the current map is left as it was.
            this.setStatus(DataMgr.Status.FAIL);
            this.log.error("Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }
        this.setStatus(DataMgr.Status.OKAY);
        this.lock.acquireWriteLock();
        try {
            // A null result (no stations at all) replaces the map with an empty one, so readers
            // never see null from init.
            this.userIdToStationDetailsMap = userIdToStationDetailsMapTmp != null ? userIdToStationDetailsMapTmp
                    : new ConcurrentHashMap<>();
        } finally {
            this.lock.releaseWriteLock();
        }
    }

    @Override
    public List<String> getDependentTables() {
        // Only ipt_station is listed as a dependency, and updateDAO also ignores events for any
        // other table.
        return Arrays.asList("ipt_station");
    }

    @Override
    protected Object getMainCollection() {
        // Returns the live map, not a copy.
        return userIdToStationDetailsMap;
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        if (this.log.isFineEnabled()) {
            this.log.fine("Station DAO event: " + tableEvent);
        }
        String tableName = tableEvent.getTableName();
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();

        // The table name is compared case-insensitively because the dependency is registered in
        // lower case while the constant is upper case; events with no operation are ignored.
        if (operation != null && tableName.equalsIgnoreCase(IPT_STATION)) {
            updateIptStation(operation, id);
        }

    }

    /**
     * Dispatches one station change by operation type, and at most one of the three branches
     * matches. Delete yields only the removed entry, while insert and update yield only the fresh
     * entry, so listeners get (old, null) or (null, new), never both.
     */
    private void updateIptStation(DAOReplicationEvent.OperationType operation, Long id) {

        StationDetails oldObject = null;
        StationDetails newObject = null;

        if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
            oldObject = handleIptStationDelete(id);
        }

        if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
            newObject = handleIptStationUpdate(id);
        }

        if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
            newObject = handleIptStationInsert(id);
        }

        // Listeners are skipped when nothing changed, e.g. a delete of a station not in the cache,
        // or a by-id query that found no row or failed.
        if (oldObject != null || newObject != null) {
            this.updateListeners(oldObject, newObject);
        }
    }

    /**
     * Fetches the inserted station from the database before taking the lock, then adds it to its
     * user's list; a DMException is logged and yields null, so no listener is called.
     */
    private StationDetails handleIptStationInsert(Long id) {
        StationDetails newObject = null;
        try {
            newObject = (StationDetails) this.dataSource.executeQuery(GET_STATION_DETAILS_BY_STATION_ID,
                    new Object[] { id }, getStationDetailsMapperByStationId());
            if (newObject != null) {
                List<StationDetails> stations;
                this.lock.acquireWriteLock();
                try {
                    if (this.userIdToStationDetailsMap == null) {
                        this.userIdToStationDetailsMap = new ConcurrentHashMap<>();
                    }
                    stations = userIdToStationDetailsMap.get(newObject.getUserId());
                    // An empty list left behind by an earlier delete or update is replaced rather
                    // than reused.
                    if (stations != null && !stations.isEmpty()) {
                        stations.add(newObject);
                    } else {
                        stations = new ArrayList<>();
                        stations.add(newObject);
                        userIdToStationDetailsMap.put(newObject.getUserId(), stations);
                    }
                } finally {
                    this.lock.releaseWriteLock();
                }
            }
        } catch (DMException e) {
            this.log.error("Error while updating Cache for table " + IPT_STATION + " " + e.getMessage());
        }
        return newObject;
    }

    /**
     * Re-reads the station by id; if the query finds no row or fails, the cache is left unchanged
     * and null is returned.
     */
    private StationDetails handleIptStationUpdate(Long id) {
        StationDetails newObject = null;
        try {
            newObject = (StationDetails) this.dataSource.executeQuery(GET_STATION_DETAILS_BY_STATION_ID,
                    new Object[] { id }, getStationDetailsMapperByStationId());
            if (newObject != null) {
                List<StationDetails> stations;
                this.lock.acquireWriteLock();
                try {
                    // The old entry is removed from every user's list and the new one is added
                    // under the user the database now reports for this station.
                    for (List<StationDetails> userStations : userIdToStationDetailsMap.values()) {
                        // deleting old one, so can be updated by newObject
                        StationDetails stationDetails = getDeletedHandle(id, userStations);
                        if (stationDetails != null) {
                            userStations.remove(stationDetails);
                        }
                    }
                    // Example: station 10 moved from user 5 to user 6 was removed from user 5's
                    // list above, possibly leaving that list empty, and is appended here to user
                    // 6's list, which is created if missing.
                    stations = userIdToStationDetailsMap.get(newObject.getUserId());
                    if (stations == null) {
                        stations = new ArrayList<>();
                        userIdToStationDetailsMap.put(newObject.getUserId(), stations);
                    }
                    stations.add(newObject);
                } finally {
                    this.lock.releaseWriteLock();
                }
            }
        } catch (DMException e) {
            this.log.error("Error while updating Cache for table " + IPT_STATION + " " + e.getMessage());
        }
        return newObject;
    }

    /**
     * Works only from the cache, without querying, because the row is already gone. It scans every
     * user's list and removes each entry whose station id matches; if several match, the last one
     * found is returned as the old object.
     */
    private StationDetails handleIptStationDelete(Long id) {
        StationDetails oldObject = null;
        try {
            this.lock.acquireWriteLock();
            for (List<StationDetails> stations : userIdToStationDetailsMap.values()) {
                StationDetails stationDetails = getDeletedHandle(id, stations);
                if (stationDetails != null) {
                    oldObject = stationDetails;
                    stations.remove(oldObject);
                }
            }
        } finally {
            this.lock.releaseWriteLock();
        }
        return oldObject;
    }

    /**
     * Linear search for the first entry in one list whose station id equals id, compared with
     * Long.equals; returns null when none matches.
     */
    private StationDetails getDeletedHandle(Long id, List<StationDetails> stations) {
        StationDetails oldObject;
        for (StationDetails stationDetails : stations) {
            if (stationDetails.getStationId().equals(id)) {
                oldObject = stationDetails;
                return oldObject;
            }
        }
        return null;
    }

    @SMConsole(description = "Get station extensions of user ID")
    public List<String> getStationExtensions(Long userId) {
        // A new list is built on each call, so callers cannot change the cache through it; an
        // unknown user or an empty list gives an empty result, never null.
        List<String> stationExtensions = new ArrayList<>();
        this.lock.acquireReadLock();
        try {
            if (userIdToStationDetailsMap.get(userId) != null && !userIdToStationDetailsMap.get(userId).isEmpty()) {
                for (StationDetails stationDetails : userIdToStationDetailsMap.get(userId)) {
                    // Null and empty extensions are skipped, so a user whose stations carry no
                    // extensions also yields an empty list.
                    if (!StringUtils.isEmpty(stationDetails.getStationExtension())) {
                        stationExtensions.add(stationDetails.getStationExtension());
                    }
                }
                return stationExtensions;
            }
        } finally {
            this.lock.releaseReadLock();
        }
        return stationExtensions;

    }

}
