package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.LocationPatternStructure;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches emergency digit maps (rows with treatasemergency = 't') in two maps kept in step under
 * the inherited lock: id to pattern, and location to that location's ids.
 */
public class DigitMapDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(DigitMapDAO.class);
    // map of DigitMap id to LocationPatternStructure
    private Map<Long, LocationPatternStructure> emergencyDMMap = null;
    // map of RoutingOriginationId to list of DigitMap ids
    private Map<Long, ArrayList<Long>> emergencyLocationMap = null;

    private static final String queryDMs =
            "SELECT id, digitpattern, routingorigination_id, deny, emergency_desc, emergency_order, " +
             "digitmap_origination_pattern_set_id FROM digitmap WHERE treatasemergency = 't'";
    private static final String queryDM =
            queryDMs + " AND id = ?";
    
    // represents a routingorigination value for a generic emergency dial.  "generic" means it applies to
    // all locations.  a patternSet with locationId 0 is applicable for any location.
    static Long Location_ALL = new Long(0);

    public DigitMapDAO() {
        super(true);
        emergencyDMMap = new java.util.HashMap<Long, LocationPatternStructure>();
        emergencyLocationMap = new java.util.HashMap<Long, ArrayList<Long>>();
    }

    public static ResultSetMapper getDigitMapsMapper() {
        return digitMapsMapper;
    }

    public static ResultSetMapper getDigitMapMapper() {
        return digitMapMapper;
    }

    private static final ResultSetMapper digitMapsMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Keyed by row id. A repeated id would overwrite the earlier entry.
            Map<Long, LocationPatternStructure> dmMap = new HashMap<Long, LocationPatternStructure>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                dmMap.put(id, retrieveMapperData(rs));
            }
            return dmMap;
        }
    };

    private static final ResultSetMapper digitMapMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Only the first row is mapped. No row gives null.
            if (rs.next()) {
                return retrieveMapperData(rs);
            }
            return null;
        }
    };

    private static LocationPatternStructure retrieveMapperData(ResultSet rs) throws SQLException {
        String digitpattern = rs.getString("digitpattern");
        // JDBC getLong returns 0 for SQL NULL, so a row with no routing origination lands under
        // location 0, the same key as Location_ALL. The pattern-set id, order and deny flag fall
        // back to 0, 0 and false in the same way.
        long routingorigination_id = rs.getLong("routingorigination_id");
        boolean deny = rs.getBoolean("deny");
        String emerDesc = rs.getString("emergency_desc");
        int emerOrder = rs.getInt("emergency_order");
        long origination_pattern_set_id = rs.getLong("digitmap_origination_pattern_set_id");

        return new LocationPatternStructure(routingorigination_id,
                digitpattern, deny, emerDesc, emerOrder, Long.valueOf(origination_pattern_set_id));
    }

    /*
     * There is no main collection.
     */
    @Override
    public Object getMainCollection() {
        // Returns null; the data lives only in the two emergency maps.
        return null;
    }

    /*
     * Load the emergencyDMMap and emergencyLocationMap
     */
    @Override
    public synchronized void init() {
        final boolean isFineEnabled = log.isFineEnabled();
        if (isFineEnabled) {
        	log.fine("Initializing " + DigitMapDAO.class.getSimpleName());
        }

        Map<Long, LocationPatternStructure> digitMapTMP = null;
        Map<Long, LocationPatternStructure> emergencyDMMapTMP = null;
        Map<Long, ArrayList<Long>> emergencyLocationMapTMP = null;
        
        try {
            Object[] params = new Object[]{};
            // get map of digitmaps to locations
            digitMapTMP = (Map<Long, LocationPatternStructure>) dataSource.executeQuery(queryDMs, params, getDigitMapsMapper());

            // initialize our local tmps to hold emergency digits to locations
            emergencyDMMapTMP = new HashMap<Long, LocationPatternStructure>();
            emergencyLocationMapTMP = new HashMap<Long, ArrayList<Long>>();

            // initialize the emergency maps from the queried digitmaps
            initializeEmergencyMaps(digitMapTMP, emergencyDMMapTMP, emergencyLocationMapTMP);

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e2) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e2);
            GenericAlarmHandler.handleFailureEvent(this, e2);
            return;
        }


        // The new maps are built outside the lock and swapped in under the write lock, so readers
        // see either the old or the new pair, never a half-built one.
        try {
            lock.acquireWriteLock();
            emergencyDMMap = emergencyDMMapTMP;
            emergencyLocationMap = emergencyLocationMapTMP;

        } finally {
            lock.releaseWriteLock();
            log.fine("DigitMapDAO: completing init");
        }
    }

    private void initializeEmergencyMaps(Map<Long, LocationPatternStructure> digitMapTMP,
            Map<Long, LocationPatternStructure> emergencyDMMapTMP,
            Map<Long, ArrayList<Long>> emergencyLocationMapTMP) {

        // From a list of all digitmaps that have emergency dial patterns attached to a 
        // routing origination (location), find all those digitmaps that are emergency patterns.
        // saves in two maps, one keyed by digitmap id, one keyed by location id 
        Iterator<Map.Entry<Long, LocationPatternStructure>> iter = digitMapTMP.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, LocationPatternStructure> mapEntry = iter.next();
            // Each queried row goes into both maps. The location comes from the row's routing
            // origination.
            long id = mapEntry.getKey();
            LocationPatternStructure locationPatternStruct = mapEntry.getValue();
            long locationId = locationPatternStruct.getLocationId();
            if (!emergencyDMMapTMP.containsKey(id)) {
                emergencyDMMapTMP.put(id, locationPatternStruct);
            } else {
                log.warn("DigitMapDAO - duplicate id in emergencyDM Map");
            }

            // Ids per location follow HashMap iteration order, not emergency_order.
            if (!emergencyLocationMapTMP.containsKey(locationId)) {
                emergencyLocationMapTMP.put(locationId, new ArrayList<Long>());
            }
            emergencyLocationMapTMP.get(locationId).add(id);
        }
    }

    /*
     * When an entry is created, updated or removed in the Database; 
     * then a reload of the Digitmap will be performed
     * here. 
     */
    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
        final boolean isFineEnabled = log.isFineEnabled();
        final boolean isFinerEnabled = log.isFinerEnabled();
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        // Events for other tables, or with no operation, are ignored.
        if (!getDependentTables().contains(tableName) || operation == null) {
            return;
        }

        LocationPatternStructure locationPatternStructOld = null;
        long id = event.getKey();
        if (isFineEnabled) {
            log.fine(DigitMapDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
        }

        boolean locked = false;
        try {
            lock.acquireWriteLock();
            locked = true;
            // get old record and remove it from internal maps
            locationPatternStructOld = emergencyDMMap.remove(id);
            if (locationPatternStructOld == null) {
                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                    log.warn("emergencyDMMap was null for " + operation + " operation; we are probably out of sync");
                }
            }
            
            // find the list in emergencyLocationMap that contains the id of the pattern we are updating
            Long locationIDToUpdate = null;
            ArrayList<Long> Ids = null;
            // Finds the location whose list holds id. The outer check breaks before Ids is
            // reassigned, so after the loop Ids is still the list that matched.
            for (Long locationId : emergencyLocationMap.keySet()) {
            	// if we have found the location we want to update, exit the loop & go to next step
            	if (locationIDToUpdate != null) {
            		break;
            	}
	            Ids = emergencyLocationMap.get(locationId);
	            // see if this list has the entry we are updating
	            for (Long perLocationId : Ids) {
	            	if (perLocationId == id) {
	            		locationIDToUpdate = locationId;
	            		break;
	            	}
	            }
            }
            // we have found the routingOriginationId for which the id belongs to.
            // remove the entry for the old routingOriginationId, maybe re-add it
            if (locationIDToUpdate != null) {
            	// remove the old entry from the global list
            	emergencyLocationMap.remove(locationIDToUpdate);
            	// if the list has more than just our id, remove our id only and put the list back.
            	if (Ids.size() > 1) {
                	// id is a primitive long, which cannot narrow to the int index overload, so
                	// this boxes and calls remove(Object), removing by value.
                	Ids.remove(id);
            		// put the list of all other ids back in the emergencyLocationMap
            		emergencyLocationMap.put(locationIDToUpdate, Ids);
            	} 
            }

            // if this is an insert or an update, update the internal data structures with this new or changed record
            LocationPatternStructure locationPatternStruct = null;
            // queryDM keeps the treatasemergency filter. A row updated to non-emergency comes back
            // null and stays removed from both maps.
            if (operation == DAOReplicationEvent.OperationType.UPDATE || operation == DAOReplicationEvent.OperationType.INSERT) {

                Object[] params = new Object[]{new Long(id)};
                locationPatternStruct =
                        (LocationPatternStructure) dataSource.executeQuery(queryDM,
                        params, getDigitMapMapper());
                if (locationPatternStruct != null) {
                    if (isFinerEnabled) {
                        log.finer("Retrieved  digit pattern " + locationPatternStruct.getDigitPattern()
                                + " and " + locationPatternStruct.getLocationId() + " for id " + id);
                    }
                    Long locationId = locationPatternStruct.getLocationId();
                    String digitsPattern = locationPatternStruct.getDigitPattern();
                    // A row with a null pattern is not stored here, but its id is still added to
                    // the location list below. getDigitMaps(Long) then logs an error for that id
                    // and skips it.
                    if (digitsPattern != null) {
                        emergencyDMMap.put(id, locationPatternStruct);
                    }
                    if (locationId != null) {
                        Ids = emergencyLocationMap.get(locationId);
                        if (Ids == null) {
                            Ids = new ArrayList<Long>();
                        } else {
                        	// every Update of the DigitMap will clean the Map
                            // and create a new detail about this DigitMap again.
                        	emergencyLocationMap.remove(locationId);
                        }
                        // add the id to the list of ids corresponding to a single routingOriginationId (location)
                        Ids.add(id);
                        // put the list back in the map
                        emergencyLocationMap.put(locationId, Ids);
                    }
                }
            }
            // Listeners are notified only when emergency membership changes, not when a pattern is
            // edited, as isReloadRequired decides.
            if (isReloadRequired(operation, locationPatternStructOld, locationPatternStruct)) {
                updateListeners(locationPatternStructOld, locationPatternStruct);
            }
        } catch (DMException e) {
            // The write lock is released before reinit, so init is not entered while this thread
            // holds it. locked is cleared so the finally block does not release a second time.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }

            log.error("Error updating " + DigitMapDAO.class.getSimpleName()
                    + " object; re-initializing", e);
            reinit();

            // If reinit also failed, this returns early and the success message is not logged.
            if (!okay()) {
                log.finer("Update NOT successful.");
                return;
            }
        } finally {
            if (locked) {
                lock.releaseWriteLock();
            }

        }

        if (isFineEnabled) {
            log.fine(DigitMapDAO.class.getSimpleName() + " update successful");
        }

    }

    /**
     * True only when the id enters or leaves the emergency set. For example, an UPDATE with old =
     * null and new = set gives true, while old and new both set gives false. INSERT needs a new
     * row and DELETE needs an old one.
     */
    private boolean isReloadRequired(DAOReplicationEvent.OperationType operation, LocationPatternStructure oldObj, LocationPatternStructure newObj) {
        final String fcn_name = "isReloadRequired";
        final boolean isFinerEnabled = log.isFinerEnabled();

        if (isFinerEnabled) {
            log.finer(fcn_name + operation + " oldObj=[" + oldObj + "], newObj=[" + newObj + "]");
        }

        boolean isReloadRequired = false;
        switch (operation) {
            case INSERT:
                isReloadRequired = newObj != null;
                break;
            case UPDATE:
                // Equivalent to (newObj == null) != (oldObj == null).
                isReloadRequired = ((newObj != null) && (oldObj == null)) || ((newObj == null) && (oldObj != null));
                break;
            case DELETE:
                isReloadRequired = oldObj != null;
                break;
        }

        if (isFinerEnabled) {
            log.finer(fcn_name + ": exit, isReloadRequired=" + isReloadRequired);
        }

        return isReloadRequired;
    }

    /*
     * List of the dependent tables for this object
     */
    @Override
    public List<String> getDependentTables() {
        // A new list on each call. Only changes to the digitmap table trigger updateDAO.
        List<String> list = new ArrayList<String>();
        list.add("digitmap");
        return list;
    }

    /*
     * Get the list of digitmaps for IPTelephony
     */
    public ArrayList<LocationPatternStructure> getDigitMaps() {
        ArrayList<LocationPatternStructure> dmList = new ArrayList<LocationPatternStructure>();
        try {
            lock.acquireReadLock();
            // Read under the read lock. Callers get copies of each structure, not the cached
            // objects.
            Set<Long> ids = emergencyDMMap.keySet();
            for (Long id : ids) {
                dmList.add(emergencyDMMap.get(id));
            }
            ArrayList<LocationPatternStructure> dmListCopy = makeCopyOfList(dmList);
            return dmListCopy;
        } finally {
            lock.releaseReadLock();
        }
    }



    @SMConsole(description="Get the list of emergency numbers associated with the given location (routingOriginationId).")
    public ArrayList<LocationPatternStructure> getDigitMaps(Long routingOriginationId) {
        // Returns null for a null id, for an unknown location, and for a location with no ids.
        if (routingOriginationId != null) {


            ArrayList<LocationPatternStructure> dmLocationList = new ArrayList<LocationPatternStructure>();
            try {
                lock.acquireReadLock();
                // return the list of the pattern set ids for the location sent.
                ArrayList<Long> idsPerLocationList = emergencyLocationMap.get(routingOriginationId);
                if (idsPerLocationList != null && !idsPerLocationList.isEmpty()) {
                    // loop through ids to get the emergency dial pattern for each
                    for (Long id : idsPerLocationList) {
                        LocationPatternStructure emergencyDigitPattern = emergencyDMMap.get(id);
                        if (emergencyDigitPattern != null) {
                            dmLocationList.add(emergencyDigitPattern);
                        } else {
                            log.error("Error getting the corresponding emergency dial pattern for id="
                                    + id + " Routing origination ID = " + routingOriginationId);
                        }
                    }
                    // If every id was missing from emergencyDMMap, the list is empty and
                    // makeCopyOfList turns it into null.
                    ArrayList<LocationPatternStructure> dmListCopy = makeCopyOfList(dmLocationList);
                    return dmListCopy;
                } else {
                    return null;
                }
            } finally {
                lock.releaseReadLock();
            }
        } else {
            return null;
        }
    }
    
    /**
     * Entries for location 0, which apply to every location. Null when there are none.
     */
    public ArrayList<LocationPatternStructure> getGeneralLocationDigitMaps() {
        ArrayList<LocationPatternStructure> lpsList = getDigitMaps(Location_ALL);
        ArrayList<LocationPatternStructure> lpsListCopy = makeCopyOfList(lpsList);
        return lpsListCopy;
    }

    @SMConsole(description="Get the contents of all internal storage related to IPTDigitMap.  This method exists for debugging the IptDigitMapDAO.")
    public StringBuffer getIptDigitMapData() {
        StringBuffer retData = new StringBuffer();
        try {
            lock.acquireReadLock();
            // Dump of both maps for the console; it is built under the read lock so the two maps
            // are printed consistently.
            retData.append("emergencyDMMap (digitMap ID to digit pattern string, " + emergencyDMMap.size() + " entries\n");
            for (Map.Entry<Long,LocationPatternStructure> entry : emergencyDMMap.entrySet()) {
                retData.append(entry+"\n");
            }
            retData.append("\nemergencyLocationMap (routingOriginationId to list of ArrayList of digit map ids, " + emergencyLocationMap.size() + " entries\n");
            for (Map.Entry<Long,ArrayList<Long>> entry : emergencyLocationMap.entrySet()) {
                retData.append("routingOriginationId " + entry.getKey() + ":\n");
                for (Long digits : entry.getValue() ) {
                    retData.append(digits.toString() + "\n");
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        return retData;
    }
    
    // make a complete copy of the list so the recipient can't edit it.
    private ArrayList<LocationPatternStructure> makeCopyOfList(ArrayList<LocationPatternStructure> origList) {
        // Null and empty input both give null, so callers must null-check rather than test for
        // emptiness.
        if (origList == null || origList.isEmpty()) {
            return null;
        }
        ArrayList<LocationPatternStructure> newList = new ArrayList<LocationPatternStructure>();
        for (LocationPatternStructure lps : origList) {
            // Each element is rebuilt through the copy constructor, so callers do not share the
            // cached structures.
            LocationPatternStructure lpsCopy = new LocationPatternStructure(lps);
            newList.add(lpsCopy);
        }
        return newList;
    }
}
