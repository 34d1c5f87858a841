/*
 * Caches routing policies and their links to digit maps in memory, loaded from the routingpolicy,
 * sipentity and digitmaptopolicy tables. init() reads policies and link rows with the two
 * result-set mappers, builds the per-digit-map policy lists from them and swaps the three maps in
 * only when loading succeeds. After that, updateDAO applies single-row replication events. It
 * re-queries the changed row, patches routePolicyMap, digitPolicyMap and routePolicyListMap in
 * place, and passes parallel lists of old and new objects to the listeners. A DMException during
 * an update triggers reinit(), and several lookup methods hand out unmodifiable views of the live
 * maps.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.RoutePolicy;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;

public class RoutePolicyDAO extends DataAccessObject {

    protected static final Logger log = AsmLogger.getLogger(RoutePolicyDAO.class);

    /**
     * Route policies keyed by routingpolicy.id; the per-digit-map lists take their policy objects
     * from this map.
     */
    protected Map<Long, RoutePolicy> routePolicyMap;
    /**
     * Maps a digit map id to the policies linked to it through digitmaptopolicy rows. Every list
     * created in this class is a CopyOnWriteArrayList, so iteration sees a snapshot while
     * updateDAO edits it, and list order is not a ranking.
     */
    protected Map<Long, List<RoutePolicy>> routePolicyListMap;

    // key is the digitmaptopolicy.id
    protected Map<Long, RouteDigitPair> digitPolicyMap;

    protected static final String queryDigitPolicies =
            "SELECT id, digitmap_id, routingpolicy_id"
                    + " FROM digitmaptopolicy";

    /**
     * Loads a single link row by its id; used by the INSERT phase of digitmaptopolicy events.
     */
    protected static final String queryDigitPolicies_id =
            "SELECT id, digitmap_id, routingpolicy_id"
                    + " FROM digitmaptopolicy"
                    + " WHERE id = ?";

    /**
     * The LEFT OUTER JOIN keeps policies whose sip entity is NULL or missing, since sipentity_id
     * is read from routingpolicy itself.
     */
    protected static final String queryRoutePolicies =
            "SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries"
                    + " FROM routingpolicy LEFT OUTER JOIN sipentity "
                    + " ON sipentity.id = routingpolicy.sipentity_id";

    /**
     * Used for a sipentity UPDATE event: reloads every policy that points at the changed sip
     * entity.
     */
    protected static final String queryRoutePolicies_SEid =
    		"SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries"
    			+ " FROM routingpolicy LEFT OUTER JOIN sipentity "
    			+ " ON sipentity.id = routingpolicy.sipentity_id"
    			+ " WHERE sipentity.id = ?";
    
	/**
	 * Reloads one policy by its own id, for routingpolicy INSERT and UPDATE events.
	 */
	protected static final String queryRoutePolicies_RPid =
    		"SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries"
    			+ " FROM routingpolicy LEFT OUTER JOIN sipentity "
    			+ " ON sipentity.id = routingpolicy.sipentity_id"
    			+ " WHERE routingpolicy.id = ?";
    
    /**
     * Turns a routingpolicy result set into a ConcurrentHashMap keyed by policy id; if an id
     * repeats, the last row wins.
     */
    protected static final ResultSetMapper routePolicyMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, RoutePolicy> map = new ConcurrentHashMap<Long, RoutePolicy>();

            while (rs.next()) {
                long id = rs.getLong("id");
                Long sipentity_id = rs.getLong("sipentity_id");

                // A sipentity_id of 0L (also returned for NULL) means no sip entity.
                if (sipentity_id == 0L) {
                    sipentity_id = null;
                }
                map.put(id, new RoutePolicy(
                        id,
                        sipentity_id,
                        rs.getLong("timezone_id"),
                        rs.getBoolean("disabled"),
                        rs.getInt("retries"))

                );
            }
            return map;
        }
    };

    /**
     * Maps each digitmaptopolicy row id to its digit-map/policy pair; the row id is kept only as
     * the map key, not inside the pair.
     */
    protected static final ResultSetMapper digitPolicyMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, RouteDigitPair> map = new ConcurrentHashMap<Long, RouteDigitPair>();

            while (rs.next()) {
                map.put(rs.getLong("id"), new RouteDigitPair(rs.getLong("digitmap_id"), rs.getLong("routingpolicy_id")));
            }
            return map;
        }
    };

    public RoutePolicyDAO() {
        this(true);
    }

    /**
     * Starts with empty maps, so lookups return null or empty lists until init() has loaded data.
     */
    public RoutePolicyDAO(boolean supportsListeners) {
        super(supportsListeners);
        this.routePolicyMap = new ConcurrentHashMap<Long, RoutePolicy>();
        this.routePolicyListMap = new ConcurrentHashMap<Long, List<RoutePolicy>>();
        this.digitPolicyMap = new ConcurrentHashMap<Long, RouteDigitPair>();
    }

    /**
     * Returns null; none of the three maps is exposed through this method.
     */
    @Override
    public Object getMainCollection() {
        return null;
    }

    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + RoutePolicyDAO.class.getSimpleName());
        }

        // Everything is loaded into locals first, so a failed query leaves the previously loaded
        // maps in place.
        Map<Long, RoutePolicy> routePolicyMapTMP;
        Map<Long, RouteDigitPair> digitPolicyMapTMP;
        Map<Long, List<RoutePolicy>> routePolicyListMapTMP;
        try {
            final Object[] params = new Object[]{};

            routePolicyMapTMP = (Map<Long, RoutePolicy>) dataSource.executeQuery(queryRoutePolicies, params,
                    routePolicyMapper);
            digitPolicyMapTMP = (Map<Long, RouteDigitPair>) dataSource.executeQuery(queryDigitPolicies, params,
                    digitPolicyMapper);
            routePolicyListMapTMP = this.buildRoutePolicyListMap(routePolicyMapTMP, digitPolicyMapTMP);

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            // Returning here skips the swap below; the status stays FAIL and the old data remains.
            return;
        }

        // Only an OKAY status lets the freshly loaded maps replace the current ones.
        if (okay()) {
            routePolicyMap = routePolicyMapTMP;
            routePolicyListMap = routePolicyListMapTMP;
            digitPolicyMap = digitPolicyMapTMP;
        }
    }

    /**
     * Groups policies by digit map: for each link row the policy is looked up by id and appended
     * to that digit map's list, which is created on first use. Example: rows (10, dm 5, rp 7) and
     * (11, dm 5, rp 8) give {5: [policy 7, policy 8]}; the iteration order of the link map decides
     * the list order.
     */
    protected Map<Long, List<RoutePolicy>> buildRoutePolicyListMap(Map<Long, RoutePolicy> routePolicyMap,
                                                                   Map<Long, RouteDigitPair> digitPolicyMap) {
        Map<Long, List<RoutePolicy>> routePolicyListMap = new ConcurrentHashMap<Long, List<RoutePolicy>>();
        for (Map.Entry<Long, RouteDigitPair> e : digitPolicyMap.entrySet()) {
            RouteDigitPair pair = e.getValue();
            long digitmap_id = pair.getDigitMapId();
            long routepolicy_id = pair.getRoutePolicyId();

            if (!routePolicyListMap.containsKey(digitmap_id)) {
                routePolicyListMap.put(digitmap_id, new CopyOnWriteArrayList<RoutePolicy>());
            }

            RoutePolicy routePolicy = routePolicyMap.get(routepolicy_id);
            routePolicyListMap.get(digitmap_id).add(routePolicy);
        }
        return routePolicyListMap;
    }

    /**
     * Re-reads the policies selected by query and replaces each one in routePolicyMap and in every
     * digit-map list that held the old object. isUpdate says whether each row must already be
     * cached (UPDATE) or must not be (INSERT); a mismatch throws DMException, which updateDAO
     * answers with reinit(). Each policy is appended to oldObjects (null for an insert) and to
     * newObjects at matching positions.
     */
    private synchronized void updateRoutePolicyMap(String query, Long primKey, boolean isUpdate, 
    		List<Object> oldObjects, List<Object> newObjects) throws DMException {
        final Object[] params = new Object[]{primKey};

        Map<Long, RoutePolicy> tmpRPMap = (Map<Long, RoutePolicy>) dataSource.executeQuery(
                query, params, routePolicyMapper);
        if (tmpRPMap.size() == 0) {
        	// A sip entity with no route policies yields no rows and is not an error; a
        	// routingpolicy id that returns nothing is.
        	if ( query.equals(queryRoutePolicies_SEid) ) { return; }
            throw new DMException("Expected at least one routepolicy, but got none.");
        }

        // keySet is a live view of the ConcurrentHashMap, so it reflects lists added or removed
        // while the loop runs.
        Set<Long> digitMapIds = routePolicyListMap.keySet();

        for (Map.Entry<Long, RoutePolicy> entry : tmpRPMap.entrySet()) {
            RoutePolicy oldPolicy = routePolicyMap.remove(entry.getKey());
            RoutePolicy newPolicy = entry.getValue();

            if (oldPolicy == null && isUpdate) {
                throw new DMException("Tried to update with pk " + primKey + ", but entry didn't exist.");
            } else if (oldPolicy != null && !isUpdate) {
                throw new DMException("Tried to insert with pk " + params[0] + ", but entry already existed.");
            }
            routePolicyMap.put(entry.getKey(), newPolicy);
            if (log.isFinerEnabled()) {
                log.finer("Retrieved new RoutePolicy " + newPolicy);
            }

            oldObjects.add(oldPolicy);
            newObjects.add(newPolicy);

            // A newly inserted policy is not put into any list here; it joins lists through a
            // later digitmaptopolicy INSERT or through init().
            if (oldPolicy != null) {
                for (long digitMapId : digitMapIds) {
                    List<RoutePolicy> searchList = routePolicyListMap.get(digitMapId);
                    // Removal relies on RoutePolicy equality, and the replacement goes to the end
                    // of the list, so a policy's position can change.
                    if (searchList.remove(oldPolicy)) {
                        // only insert if the old list contained it.
                        searchList.add(newPolicy);
                    }
                }
            }
        }
    }

    /**
     * Applies a replication event for one of the dependent tables:
     * <ul>
     * <li>ignore the event if its table is not a dependent table or it has no operation</li>
     * <li>make the appropriate query</li>
     * <li>swap the data in to the datastructures</li>
     * <li>notify the listeners of the changed objects</li>
     * </ul>
     *
     * @param event the event from the DAO Replication Broadcaster.
     */
    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();

        // Events for other tables, or events without an operation, change nothing and notify
        // nobody.
        if (!getDependentTables().contains(tableName) || operation == null) {
            return;
        }

        Long id = event.getKey();

        if (log.isFineEnabled()) {
            log.fine(RoutePolicyDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
        }

        // Only the digitmaptopolicy INSERT phase uses these params; the other branches pass id to
        // updateRoutePolicyMap.
        final Object[] params = new Object[]{id};

        List<Object> oldObjects = new ArrayList<Object>();
        List<Object> newObjects = new ArrayList<Object>();
        try {
            // Sip entity inserts and deletes are ignored; only an UPDATE reloads the policies that
            // point at that entity.
            if (tableName.equals("sipentity")) {
                switch (operation) {
                    case INSERT:
                    case DELETE:
                        if (log.isFineEnabled()) {
                            log.fine("RoutePolicyDAO doesn't care about this update.");
                        }
                        return;

                   case UPDATE:
                    	updateRoutePolicyMap(queryRoutePolicies_SEid, id, true, oldObjects, newObjects);
                        break;

                    default:
                        log.error("Operation type '" + operation + "' not recognized");
                        break;
                }
            } else if (tableName.equals("routingpolicy")) {
                switch (operation) {
                    case INSERT:
                    	// Load the new record from the database into the DAO structure
                        updateRoutePolicyMap(queryRoutePolicies_RPid, id, false, oldObjects, newObjects);
                        break;

                    case DELETE:
                        // A delete is answered from the cache without a query; listeners get the
                        // removed policy as the old object and null as the new one.
                        RoutePolicy removedRP = routePolicyMap.remove(id);
                        if (removedRP == null) {
                            log.warn( "updateDAO: DELETE routingpolicy had a null entry in its RoutePolicyMap."
                            		+ "  Attempt to"
                                    + "DELETE non existing key=" + id);
                            break;
                        }

                        oldObjects.add(removedRP);
                        newObjects.add(null);
                        break;

                    case UPDATE:
                    	updateRoutePolicyMap(queryRoutePolicies_RPid, id, true, oldObjects, newObjects);
                        break;
                    
                    default:
                        log.error("Operation type '" + operation + "' not recognized");
                        break;
                }
            } else if (tableName.equals("digitmaptopolicy")) {
                // DELETE falls through into UPDATE, and UPDATE falls through into INSERT.
                switch (operation) {
                    // DELETE records null as the new object up front, then shares the UPDATE
                    // removal code and stops before the INSERT phase.
                    case DELETE:
                        // we'll catch that in the update statement too...
                        newObjects.add(null);

                    case UPDATE:
                        // Removing the pair first lets a following INSERT phase re-add the same
                        // key without tripping the out-of-sync warning.
                        RouteDigitPair routeDigitPair = digitPolicyMap.remove(id);
                        if (routeDigitPair == null) {
                            if (operation == DAOReplicationEvent.OperationType.DELETE) {
                                log.warn( "updateDAO: Provided primary key for digitmaptopolicy was null."
                                		+ " Attempt to"
                                        + "DELETE non existing key=" + id);
                            } else {
                                log.warn("updateDAO: UPDATE digitmaptopolicy didn't have the primKey " + id);
                            }

                            // Breaking here leaves oldObjects empty, so no listener is notified
                            // about an unknown key.
                            break;
                        }

                        oldObjects.add(routeDigitPair);

                        // remove old entries
                        long routePolicyId = routeDigitPair.getRoutePolicyId();
                        long digitMapId = routeDigitPair.getDigitMapId();
                        // A link inserted while its policy was unknown has no list entry, and
                        // its digit map may have no list at all.
                        List<RoutePolicy> oldList = routePolicyListMap.getOrDefault(digitMapId,
                                Collections.<RoutePolicy>emptyList());

                        boolean foundOneToRemove = false;
                        // CopyOnWriteArrayList iteration works on a snapshot, so removing inside
                        // the loop is allowed; the break removes only the first matching policy
                        // and leaves any duplicates.
                        for (RoutePolicy rpToRemove : oldList) {
                            if (rpToRemove.getId() == routePolicyId) {
                                oldList.remove(rpToRemove);
                                foundOneToRemove = true;
                                break;
                            }
                        }

                        if (!foundOneToRemove) {
                            log.warn( "UPDATE digitmaptopolicy: Corrupt data, element for dig_id="
                            		+ digitMapId + ", rp_id="
                                    + routePolicyId + " does not exist in digitPolicyMap");
                            // An UPDATE still loads the row's new values below.
                            if (operation == DAOReplicationEvent.OperationType.DELETE) {
                                break;
                            }
                        }

                        // A digit map with no remaining policies loses its entry, so
                        // getRoutePolicies then returns a fresh empty list for it; removing an
                        // absent key does nothing.
                        if (oldList.size() == 0) {
                            routePolicyListMap.remove(digitMapId);
                        }

                        if (operation == DAOReplicationEvent.OperationType.DELETE) {
                            /*
                            * if deleting an entry, we don't want to go through the INSERT phase.
                            */
                            break;
                        }

                    // Reached directly for INSERT and by fall-through for UPDATE; it reloads the
                    // row by id and links its policy into the digit map's list.
                    case INSERT:
                        // we don't care what the old object was; which should be null anyway
                        Map<Long, RouteDigitPair> singleDigitPolicyMap;
                        singleDigitPolicyMap = (Map<Long, RouteDigitPair>) dataSource.executeQuery(
                                queryDigitPolicies_id, params, digitPolicyMapper);

                        RouteDigitPair pair = singleDigitPolicyMap.get(id);
                        if (pair == null) {
                            log.warn("Found no digitmaptopolicy with id " + id + " to insert");
                            // A row no longer in the database ends the event here; for an INSERT
                            // nothing has been recorded yet, so no listener is told.
                            break;
                        }

                        // UPDATE has already recorded the old pair, so only INSERT needs a null
                        // placeholder to keep oldObjects and newObjects aligned.
                        if (operation == DAOReplicationEvent.OperationType.INSERT) {
                            oldObjects.add(null);
                        }

                        newObjects.add(pair);
                        if (log.isFinerEnabled()) {
                            log.finer("Retrieved new RouteDigitPair " + pair);
                        }

                        if (digitPolicyMap.containsKey(id)) {
                            log.warn("Database and DAO are out of  sync; digitPolicyMap already has primkey " + id);
                        }
                        digitPolicyMap.put(id, pair);

                        // The pair stays cached even when its policy is unknown; the list is then
                        // left unchanged, a case the UPDATE branch above tolerates.
                        RoutePolicy policy = routePolicyMap.get(pair.getRoutePolicyId());
                        if (policy == null) {
                            log.warn("RoutePolicy with id " + pair.getRoutePolicyId()
                                    + " does not exist; Database and DAO are out of sync.");
                            break;
                        }

                        List<RoutePolicy> updatingList = routePolicyListMap.get(pair.getDigitMapId());
                        if (updatingList == null) {
                            updatingList = new CopyOnWriteArrayList<RoutePolicy>();
                            routePolicyListMap.put(pair.getDigitMapId(), updatingList);
                        }
                        // contains relies on RoutePolicy equality, so a second link to the same
                        // policy in one digit map is not added.
                        if (updatingList.contains(policy)) {
                            log.warn("Out of sync, duplicate RoutePolicies exists for this list.");
                            break;
                        }

                        updatingList.add(policy);
                        break;
                }
            }
        } catch (DMException e) {
            // Any DMException, whether from a query or from updateRoutePolicyMap's consistency
            // checks, leads to a full reinit() instead of a partial repair, and listeners are not
            // notified.
            log.error("Error updating " + RoutePolicyDAO.class.getSimpleName() + " object; re-initializing", e);
            reinit();

            if (!okay()) {
                log.error(getClass().getSimpleName() + " Update NOT successful!");
            }
            return;
        }

        // Listeners receive the two lists position by position: a null old object means an insert,
        // a null new object means a delete.
        if (!oldObjects.isEmpty()) {
            this.updateListeners(oldObjects, newObjects);
        }

        if (log.isFineEnabled()) {
            log.fine(RoutePolicyDAO.class.getSimpleName() + " update successful");
        }
    }

    @Override
    public List<String> getDependentTables() {
        // Builds a fresh list on every call; updateDAO uses it to filter events.
        List<String> list = new CopyOnWriteArrayList<String>();
        list.add("routingpolicy");
        list.add("sipentity");
        list.add("digitmaptopolicy");
        
        return list;
    }

    @SMConsole(description = "Get a RoutePolicy object for the given routePolicyID.")
    public RoutePolicy getRoutePolicy(Long id) {
        return routePolicyMap.get(id);
    }

    /**
     * The unmodifiable wrapper is bound to the map object, so a view taken before init() replaces
     * the field keeps showing the old map.
     */
    public Map<Long, RoutePolicy> getAllRoutePolicies() {
        return Collections.unmodifiableMap(routePolicyMap);
    }

    /**
     * Returns a read-only view of the live list, which later updates change; a digit map without
     * links gets a new, modifiable empty list.
     */
    public List<RoutePolicy> getRoutePolicies(long digitMapID) {
        List<RoutePolicy> routePolicyList = routePolicyListMap.get(digitMapID);
        if (routePolicyList != null) {
            return Collections.unmodifiableList(routePolicyList);
        } else {
            return new CopyOnWriteArrayList<RoutePolicy>();
        }
    }
    
    /**
     * Return a list of RoutePolicy IDs associated with a particular SIP entity.
     * 
     * This iterates through every route policy.
     */
    public List<Long> getRoutePolicyIDsByEntityId(Long entityId) {
        List<Long> list = new ArrayList<Long>();

        if ( entityId == null ) { return list; }

        // The scan runs under the shared read lock; the comparison calls equals on the given Long,
        // so policies with a null sip entity never match.
        lock.acquireReadLock();
        try {
            for (RoutePolicy routePolicy : routePolicyMap.values()) {
                if ( entityId.equals( routePolicy.getSipEntityId() ) ) {
                	list.add(routePolicy.getId());
                }
            }
        } finally {
            lock.releaseReadLock();
        }

        return list;
    }

    /**
     * Keeps the order of the given IDs; an unknown ID contributes a null element, and a null
     * argument returns null rather than an empty list.
     */
    public List<RoutePolicy> getRoutePolicies(List<Long> routePolicyIDs) {
        if (routePolicyIDs == null) {
            return null;
        }

        List<RoutePolicy> routePolicyList = new ArrayList<RoutePolicy>();

        for (Long routePolicyID : routePolicyIDs) {
            routePolicyList.add(routePolicyMap.get(routePolicyID));
        }

        return Collections.unmodifiableList(routePolicyList);
    }

    @SMConsole(description = "Get a map of DigitMap IDs to unranked lists of RoutePolicies.")
    public Map<Long, List<RoutePolicy>> getAllRoutePolicyLists() {
        // Read-only view over the current map; the inner lists are the live ones and are not
        // wrapped.
        return Collections.unmodifiableMap(routePolicyListMap);
    }

    // Add yourself here if you need more verbose/different log levels on the output for JUnit tests!
    // The format is AsmLoggerUtil.setLogLevel(classObj, Level.OFF);

    public void setLogLevelForJUnit() {
        // Sets only this class's logger to INFO.
        AsmLoggerUtil.setLogLevel(RoutePolicyDAO.class, Level.INFO);
    }

    /**
     * An immutable link between one digit map and one route policy, i.e. one digitmaptopolicy row
     * without its id; it does not override equals, so instances compare by identity.
     */
    public static class RouteDigitPair {
        private final long digitMapId;
        private final long routePolicyId;

        public RouteDigitPair(long digitMapId, long routePolicyId) {
            this.digitMapId = digitMapId;
            this.routePolicyId = routePolicyId;
        }

        public long getDigitMapId() {
            return digitMapId;
        }

        public long getRoutePolicyId() {
            return routePolicyId;
        }
    }
}
