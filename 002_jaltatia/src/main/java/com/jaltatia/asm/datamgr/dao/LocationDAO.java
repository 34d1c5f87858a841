/*
 * Keeps an in-memory copy of the routingorigination rows (Locations) and of the
 * routingorigination_to_asm_region_community link rows, indexed by id, name, listed directory
 * number and location id. init() loads both tables through the two ResultSetMapper instances into
 * fresh maps and swaps them in under the write lock. updateDAO() then applies one replicated row
 * change at a time to the same maps and notifies listeners. The CAC load rule chooses between the
 * short and the full routingorigination query. The static ignoreSDP flag, read from GlobalDAO on
 * each init(), changes how rows from the full query are mapped. Readers take the read lock, and
 * every map swap or change takes the write lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.CacFields;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.GlobalParm;
import com.jaltatia.asm.datamgr.objectapi.Location;
import com.jaltatia.asm.datamgr.objectapi.LocationRegionCommunity;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO for the Location and LocationRegionCommunity objects
 *
 * @see Location
 * @see LocationRegionCommunity
 */
@ConsumesLoadRules(key=CacFields.class)
public class LocationDAO extends DataAccessObject {

    protected static final Logger log = AsmLogger.getLogger(LocationDAO.class);

    /**
     * Static, so it is shared by every LocationDAO instance and by the static locationMapper.
     * init() refreshes it from GlobalDAO before mapping. When true, the mapper drops the video
     * bandwidth and forces audio-steal to true.
     */
    protected static boolean ignoreSDP = false;

    /**
     * Primary index, keyed by routingorigination id. The name and LDN maps below hold the same
     * Location objects and must be changed together with this one.
     */
    protected Map<Long,Location> locationIdMap = new HashMap<Long,Location>();
    /**
     * Keyed by name; if two rows share a name, the one put last wins.
     */
    protected Map<String,Location> locationNameMap = new HashMap<String,Location>();
    /**
     * Keyed by the normalized listed directory number; rows with no number are left out.
     */
    protected Map<String,Location> ldnMap = new HashMap<String,Location>();
    /**
     * Link rows keyed by their own row id.
     */
    protected Map<Long,LocationRegionCommunity> locationRegionCommunityMap =
            new HashMap<Long,LocationRegionCommunity>();
    /**
     * The same link rows keyed by location id, so a location with several link rows keeps only the
     * last one put.
     */
    protected Map<Long,LocationRegionCommunity> locationIdRegionCommunityMap =
            new HashMap<Long,LocationRegionCommunity>();

    // Load Rules
    protected boolean loadCACFields = false;

    /**
     * Reads the inherited loadRules map after super has filled it. A cacfields key matches
     * regardless of case and is enabled when any of its values parses as true, so {"false","TRUE"}
     * enables it. Other keys are logged and ignored. Data is reloaded only when the flag actually
     * changed and uninitialized() reports false.
     */
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);

        boolean reinit = false;
        
        for (Map.Entry<String,Set<String>> entry : loadRules.entrySet()) {
            if ("cacfields".equals(entry.getKey().toLowerCase())) {
                // any true value enables it
                boolean load = false;
                for (String value : entry.getValue()) {
                    if (Boolean.parseBoolean(value)) {
                        load = true;
                    }
                }
                reinit |= setLoadCACFields(load);
            } else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        if (reinit && !uninitialized()) {
            reinit();
        }
    }

    /**
     * Not final: setLoadCACFields() swaps this and getLocation between the simple and complex
     * forms. Because both are static, the swap applies to all instances.
     */
    protected static String getLocations =
            "SELECT id, name, dpt_in_survivable_mode, listed_directory_number, dpt_fs_sipentity_id FROM routingorigination";
    protected static String getLocation =
            // the original query, with the added WHERE clause
            getLocations + " WHERE id = ?";

    // always returns the simple location (no CAC fields)
    protected static final String getLocationsSimple =
            "SELECT id, name, dpt_in_survivable_mode, listed_directory_number, dpt_fs_sipentity_id FROM routingorigination";
    // returns the location including the CAC fields
    protected static final String getLocationsComplex =
            "SELECT id, name, cac_tot_bwidth_allow, cac_tot_bwidth_allow_uom, cac_avg_bwidth_percall, cac_avg_bwidth_percall_uom, cac_normal_bwidth_video, cac_min_acceptable_bwidth_video, cac_can_audio_steal_from_video, cac_max_bwidth_video_intraloc, cac_max_bwidth_video_interloc, cac_audio_alarm_threshold_percent, cac_video_alarm_threshold_percent, cac_audio_alarm_latency, cac_video_alarm_latency, dpt_in_survivable_mode, listed_directory_number, dpt_fs_sipentity_id FROM routingorigination";

    protected static String getLocationRegionCommunities =
            "SELECT id, routingorigination_id, asm_region_community_id FROM routingorigination_to_asm_region_community";
    protected static String getLocationRegionCommunity =
            // the original query, with the added WHERE clause
            getLocationRegionCommunities + " WHERE id = ?";

    /**
     * Turns a routingorigination result set into a Map from id to Location. It serves both query
     * forms and tells them apart by column count: the simple query selects 5 columns and the
     * complex one 18, so any count other than 5 is treated as carrying the CAC columns.
     */
    protected static final ResultSetMapper locationMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long,Location> locationMap = new HashMap<Long,Location>();

                    boolean cacFields = (rs.getMetaData().getColumnCount() != 5);

                    while (rs.next()) {
                        long id = rs.getLong("id");

                        String listedDirectoryNumber =
                                rs.getString("listed_directory_number");
                        // remove any non-numeric characters except for leading +
                        if (listedDirectoryNumber != null) {
                            // Keeps a leading plus through the digit strip: "+1-23 45" becomes
                            // "+12345", while "1-23 45" becomes "12345".
                            boolean plus = listedDirectoryNumber.startsWith("+");
                            listedDirectoryNumber =
                                    listedDirectoryNumber.replaceAll("\\D", "");
                            if (plus) {
                                listedDirectoryNumber = "+" + listedDirectoryNumber;
                            }
                        }

                        if (cacFields) {
                            Object value;

                            Long totalBW, multimediaBW;

                            // Nullable bandwidth columns are read as objects so SQL NULL stays
                            // null. The driver must return Integer for them, or the cast throws
                            // ClassCastException.
                            value = rs.getObject("cac_tot_bwidth_allow");
                            totalBW =
                                    (value == null) ? null : new Long(((Integer)value).intValue());
                            // With ignoreSDP set, the video bandwidth is treated as absent, so it
                            // is neither scaled nor stored.
                            value = (ignoreSDP ? null : rs.getObject("cac_normal_bwidth_video"));
                            multimediaBW =
                                    (value == null) ? null : new Long(((Integer)value).intValue());

                            // getInt returns 0 for NULL, so a missing average gives 0 kbps. The
                            // average has its own unit column: 2 with Mbit/sec becomes 2000, and
                            // any other unit string leaves the value unchanged.
                            long avgBW = rs.getInt("cac_avg_bwidth_percall");
                            String units = rs.getString("cac_avg_bwidth_percall_uom");
                            // convert to the base units of kbps
                            if ("Mbit/sec".equals(units)) {
                                avgBW *= 1000;
                            } else if ("Gbit/sec".equals(units)) {
                                avgBW *= 1000000;
                            } else if ("Tbit/sec".equals(units)) {
                                avgBW *= 1000000000;
                            }

                            // have to do *both* in order to update the units
                            if ((totalBW != null) || (multimediaBW != null)) {
                                // Total and video bandwidth share the cac_tot_bwidth_allow_uom
                                // unit; for example, total 3 and video 1 with Gbit/sec become
                                // 3000000 and 1000000 kbps.
                                units = rs.getString("cac_tot_bwidth_allow_uom");
                                if ("Mbit/sec".equals(units)) {
                                    if (totalBW != null) {
                                        totalBW *= 1000;
                                    }
                                    if (multimediaBW != null) {
                                        multimediaBW *= 1000;
                                    }
                                } else if ("Gbit/sec".equals(units)) {
                                    if (totalBW != null) {
                                        totalBW *= 1000000;
                                    }
                                    if (multimediaBW != null) {
                                        multimediaBW *= 1000000;
                                    }
                                } else if ("Tbit/sec".equals(units)) {
                                    if (totalBW != null) {
                                        totalBW *= 1000000000;
                                    }
                                    if (multimediaBW != null) {
                                        multimediaBW *= 1000000000;
                                    }
                                }
                            }

                            // Audio-steal is forced to true under ignoreSDP. The two alarm
                            // latencies use getInt, so NULL reads as 0, and a NULL
                            // dpt_fs_sipentity_id reads as 0 through getLong.
                            locationMap.put(id,
                                    new Location(id,
                                            rs.getString("name"),
                                            totalBW,
                                            multimediaBW,
                                            (ignoreSDP ? true : rs.getBoolean("cac_can_audio_steal_from_video")),
                                            (Integer)rs.getObject("cac_max_bwidth_video_intraloc"),
                                            (Integer)rs.getObject("cac_max_bwidth_video_interloc"),
                                            avgBW,
                                            (Integer)rs.getObject("cac_min_acceptable_bwidth_video"),
                                            (Integer)rs.getObject("cac_audio_alarm_threshold_percent"),
                                            (Integer)rs.getObject("cac_video_alarm_threshold_percent"),
                                            rs.getInt("cac_audio_alarm_latency"),
                                            rs.getInt("cac_video_alarm_latency"),
                                            rs.getBoolean("dpt_in_survivable_mode"),
                                            listedDirectoryNumber,
                                            rs.getLong("dpt_fs_sipentity_id")
                                            )
                                    );
                        } else {
                            // simple, without CAC data
                            locationMap.put(id,
                                    new Location(id,
                                            rs.getString("name"),
                                            rs.getBoolean("dpt_in_survivable_mode"),
                                            listedDirectoryNumber,
                                            rs.getLong("dpt_fs_sipentity_id")
                                            )
                                    );
                        }
                    }

                    return locationMap;
                }
            };

    /**
     * Maps link rows to LocationRegionCommunity objects keyed by the link row id. Only the
     * location id and region community id are passed to the object, not the row id.
     */
    protected static final ResultSetMapper locationRegionCommunityMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long,LocationRegionCommunity> locationRegionCommunityMap = new HashMap<Long,LocationRegionCommunity>();
                    while (rs.next()) {
                        long id = rs.getLong("id");

                        locationRegionCommunityMap.put(id,
                                new LocationRegionCommunity(
                                        rs.getLong("routingorigination_id"),
                                        rs.getLong("asm_region_community_id")
                                )
                        );
                    }
                    return locationRegionCommunityMap;
                }
            };

    protected GlobalDAO getGlobalDAO() {
        return getDataMgr(GlobalDAO.class);
    }

    public LocationDAO() {
        super(true);
    }

    /**
     * Returns the live id map, not a copy; the read lock covers only fetching the reference.
     * Callers therefore see later in-place changes made by updateDAO(), but not a map swapped in
     * by a later init().
     */
    @Override
    protected Object getMainCollection() {
        lock.acquireReadLock();
        try {
            return locationIdMap;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Builds all five maps in local variables with no lock held, so readers keep using the old
     * maps during the database reads. On a DMException the status becomes FAIL, an alarm is raised
     * and the old maps stay in place. Otherwise all five are swapped in together under one write
     * lock, so no reader sees a mix of old and new indexes.
     */
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + LocationDAO.class.getSimpleName());
        }

        Map<String,Location> locationNameMapTMP = new HashMap<String,Location>();
        Map<String,Location> ldnMapTMP = new HashMap<String,Location>();
        Map<Long,LocationRegionCommunity> locationRegionCommunityMapTMP =
                new HashMap<Long,LocationRegionCommunity>();
        Map<Long,LocationRegionCommunity> locationIdRegionCommunityMapTMP =
                new HashMap<Long,LocationRegionCommunity>();

        Map<Long,Location> locationIdMapTMP;
        try {
            // Must be refreshed before the query, because locationMapper reads the static flag
            // while it maps rows.
            ignoreSDP = getGlobalDAO().cacIgnoreSDP();

            Object[] params = new Object[]{};

            // routingorigination table
            locationIdMapTMP = (Map<Long,Location>)dataSource.executeQuery(
                    getLocationsQuery(), params, locationMapper);

            for (Location loc : locationIdMapTMP.values()) {
                locationNameMapTMP.put(loc.getName(), loc);
                // Locations without a listed directory number stay reachable by id and name only.
                if (loc.getListedDirectoryNumber() != null) {
                    ldnMapTMP.put(loc.getListedDirectoryNumber(), loc);
                }
            }

            // routingorigination_to_asm_region_community table
            locationRegionCommunityMapTMP =
                    (Map<Long,LocationRegionCommunity>)dataSource.executeQuery(
                    getLocationRegionCommunities, params, locationRegionCommunityMapper);

            for (LocationRegionCommunity locRegComm : locationRegionCommunityMapTMP.values()) {
                locationIdRegionCommunityMapTMP.put(locRegComm.getLocationId(), locRegComm);
            }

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

                locationIdMap  = locationIdMapTMP;
                locationNameMap = locationNameMapTMP;
                ldnMap = ldnMapTMP;
                locationRegionCommunityMap = locationRegionCommunityMapTMP;
                locationIdRegionCommunityMap = locationIdRegionCommunityMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * updateDAO() handles exactly these two table names; an event for any other table changes
     * nothing there.
     */
    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("routingorigination");
        list.add("routingorigination_to_asm_region_community");
        return list;
    }

    /**
     * Applies one replicated row change. For inserts and updates the row is re-read by id before
     * the write lock is taken, which keeps database I/O outside the lock. A DELETE skips the read,
     * so map stays null and only removal happens. An update is a removal of the old entry from
     * every index followed by adding the re-read one, which also covers a changed name or number.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        Long id = event.getKey();

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        Location oldLoc = null;
        Location newLoc = null;
        LocationRegionCommunity oldLocRegComm = null;
        LocationRegionCommunity newLocRegComm = null;

        boolean lockHeld = false;

        try {
            if ("routingorigination".equals(tableName)) {
                Map<Long,Location> map = null;
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Object[] params = new Object[]{ id };
                    map = (Map<Long,Location>)dataSource.executeQuery(
                            getLocationQuery(), params, locationMapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;

                // Removing first clears stale name and LDN keys when the row was renamed or its
                // number changed. If the row is gone by the time of the re-read, map.get(id)
                // returns null and the update acts like a delete.
                oldLoc = locationIdMap.remove(id);

                if (oldLoc != null) {
                    // remove from the name map index
                    locationNameMap.remove(oldLoc.getName());
                    // remove from the ldn map index if present
                    if (oldLoc.getListedDirectoryNumber() != null) {
                        ldnMap.remove(oldLoc.getListedDirectoryNumber());
                    }
                }

                if (map != null) {
                    newLoc = map.get(id);
                    if (newLoc != null) {
                        if (log.isFinerEnabled()) {
                            log.finer(logTag(operation, tableName, id) +
                                    "Retrieved new Location " + newLoc);
                        }

                        // add to the ID map index
                        locationIdMap.put(id, newLoc);

                        // add to the name map index
                        locationNameMap.put(newLoc.getName(), newLoc);

                        // add to the ldn map index if present
                        if (newLoc.getListedDirectoryNumber() != null) {
                            ldnMap.put(newLoc.getListedDirectoryNumber(), newLoc);
                        }
                    }
                }
            } else if ("routingorigination_to_asm_region_community".equals(tableName)) {
                Map<Long,LocationRegionCommunity> map = null;
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Object[] params = new Object[]{ id };
                    map = (Map<Long,LocationRegionCommunity>)dataSource.executeQuery(
                            getLocationRegionCommunity, params, locationRegionCommunityMapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;

                oldLocRegComm = locationRegionCommunityMap.remove(id);

                if (oldLocRegComm != null) {
                    // remove from the locationId index map
                    locationIdRegionCommunityMap.remove(oldLocRegComm.getLocationId());
                }

                if (map != null) {
                    newLocRegComm = map.get(id);
                    if (newLocRegComm != null) {
                        if (log.isFinerEnabled()) {
                            log.finer(logTag(operation, tableName, id) +
                                    "Retrieved new LocationRegionCommunity " + newLocRegComm);
                        }

                        // add to the ID map index
                        locationRegionCommunityMap.put(id, newLocRegComm);

                        // add to the location ID map index
                        locationIdRegionCommunityMap.put(newLocRegComm.getLocationId(), newLocRegComm);
                    }
                }
            }
        } catch (DMException e) {
            // The lock is released before reinit(), and lockHeld is cleared so the finally block
            // does not release it a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id) + 
                    "Error updating " + LocationDAO.class.getSimpleName() +
                    " object; re-initializing", e);
            reinit();
            // The Location pair is cleared so no single-row Location change is reported after the
            // full reload. If the reload failed, the method returns without notifying.
            newLoc = oldLoc = null;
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
        if ((oldLoc != null) || (newLoc != null)) {
            updateListeners(oldLoc, newLoc);
        } else if ((oldLocRegComm != null) || (newLocRegComm != null)) {
            updateListeners(oldLocRegComm, newLocRegComm);
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "Update successful");
        }
    }

    /**
     * A null id returns null without a lookup.
     */
    public Location getLocation(Long id) {
        lock.acquireReadLock();
        try {
            if (id == null) {
                return null;
            }
            return locationIdMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Exact, case-sensitive match against the name index kept by init() and updateDAO().
     */
    public Location getLocationByName(String name) {
        lock.acquireReadLock();
        try {
            return locationNameMap.get(name);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * The argument must already be in the normalized form the mapper stores: digits only, with an
     * optional leading plus.
     */
    public Location getLocationByLDN(String listedDirectoryNumber) {
        lock.acquireReadLock();
        try {
            return ldnMap.get(listedDirectoryNumber);
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description="Get all provisioned Locations.")
    public Map<Long,Location> getAllLocations() {
        lock.acquireReadLock();
        try {
            // A read-only copy of the current map, taken under the lock. It does not follow later
            // updates or a later init().
            return Collections.unmodifiableMap(new HashMap<Long,Location>(locationIdMap));
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns a copy of the key set, so the caller may keep or change it without affecting the
     * index.
     */
    public Set<Long> getAllLocationIds() {
        lock.acquireReadLock();
        try {
            return new HashSet<Long>(locationIdMap.keySet());
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Looks up the link row for a location id and returns null when the location has none.
     */
    public Long getRegionCommunityId(Long locationId) {
        lock.acquireReadLock();
        try {
            LocationRegionCommunity locRegComm = locationIdRegionCommunityMap.get(locationId);
            if (locRegComm == null) {
                return null;
            }

            return locRegComm.getRegionCommunityId();
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns true only when the flag changed; setLoadRules() uses this to decide on a reload. The
     * write lock keeps getLocations and getLocation changing as a pair relative to the query
     * getters. The single-row query is always rebuilt from the chosen list query plus the id
     * filter.
     */
    protected boolean setLoadCACFields(boolean load) {
        try {
            lock.acquireWriteLock();

            if (loadCACFields == load) {
                // no change in our state!
                return false;
            }

            loadCACFields = load;

            if (loadCACFields) {
                getLocations   = getLocationsComplex;
                getLocation = getLocations + " WHERE id = ?";
            } else {
                getLocations   = getLocationsSimple;
                getLocation = getLocations + " WHERE id = ?";
            }

            return true;
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Read under the read lock, so init() and updateDAO() pick up the current query form set by
     * setLoadCACFields().
     */
    protected String getLocationsQuery() {
        try {
            lock.acquireReadLock();
            return getLocations;
        } finally {
            lock.releaseReadLock();
        }
    }

    protected String getLocationQuery() {
        try {
            lock.acquireReadLock();
            return getLocation;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Only a change to the cac_ignore_sdp global parameter triggers a reload, because ignoreSDP is
     * read only during init(). An insert arrives as (null, new) and a delete as (old, null), so
     * both sides are checked. Other GlobalParm changes are ignored, and objects that are not
     * GlobalParm go to the superclass.
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if ((oldObject instanceof GlobalParm) || (newObject instanceof GlobalParm)) {
            GlobalParm oldParm = (GlobalParm)oldObject;
            GlobalParm newParm = (GlobalParm)newObject;

            // if the new or old object matches, then reinit
            if (((oldParm != null) && ("cac_ignore_sdp".equals(oldParm.getParam()))) ||
                ((newParm != null) && ("cac_ignore_sdp".equals(newParm.getParam())))) {
                if (log.isFinestEnabled()) {
                    log.finest("objectChanged: " + oldParm + " became " + newParm);
                }
                reinit();
            } // else if neither is the one we wanted then no reinit needed!
        } else {
            super.objectChanged(oldObject, newObject);
        }
    }
}
