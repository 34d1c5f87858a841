/*
 * Keeps in-memory caches of routing policies and of the links between digit maps and policies,
 * loaded from the database and kept current from replication table events. init() reads the
 * routingpolicy and digitmaptopolicy tables through the two result-set mappers, then derives, for
 * each digit map, the list of RoutePolicy objects it links to. updateDAO() applies single-row
 * changes for the three dependent tables, re-reading rows by key with the narrower queries, and
 * calls reinit() when a DMException occurs. The list map holds the same RoutePolicy instances as
 * routePolicyMap, so a replaced policy must also be swapped in every list that holds it. init(),
 * updateDAO() and the private updater are synchronized on the instance; the getters are not and
 * read the concurrent maps directly.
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
import com.jaltatia.asm.datamgr.objectapi.RoutePolicy;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoutePolicyDAO extends DataAccessObject {
    protected static final Logger log = AsmLogger.getLogger(RoutePolicyDAO.class);

    /**
     * Routing policies keyed by routingpolicy.id; the instances placed in routePolicyListMap come
     * from here.
     */
    protected Map<Long, RoutePolicy> routePolicyMap = new ConcurrentHashMap<Long, RoutePolicy>();
    /**
     * Digit-map id to the policies linked to it through digitmaptopolicy; the lists are
     * CopyOnWriteArrayList so readers can iterate while updateDAO removes or appends entries.
     */
    protected Map<Long, List<RoutePolicy>> routePolicyListMap = new ConcurrentHashMap<Long, List<RoutePolicy>>();
    /**
     * digitmaptopolicy primary key to its pair of digit-map id and policy id; kept so a DELETE or
     * UPDATE event, which carries only the link's key, can find which list entry to drop.
     */
    protected Map<Long, RouteDigitPair> digitPolicyMap = new ConcurrentHashMap<Long, RouteDigitPair>();

    protected static final String queryDigitPolicies = "SELECT id, digitmap_id, routingpolicy_id FROM digitmaptopolicy";
    protected static final String queryDigitPolicies_id = "SELECT id, digitmap_id, routingpolicy_id FROM digitmaptopolicy WHERE id = ?";
    /**
     * The left outer join keeps every routingpolicy row whether or not a sipentity row matches it.
     */
    protected static final String queryRoutePolicies = "SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries FROM routingpolicy " +
            "LEFT OUTER JOIN sipentity  ON sipentity.id = routingpolicy.sipentity_id";

    /**
     * Filtering on sipentity.id drops rows with no matching entity, so this returns only the
     * policies that reference the given entity, possibly none.
     */
    protected static final String queryRoutePolicies_SEid = "SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries FROM routingpolicy " +
            "LEFT OUTER JOIN sipentity  ON sipentity.id = routingpolicy.sipentity_id WHERE sipentity.id = ?";
    protected static final String queryRoutePolicies_RPid = "SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries FROM routingpolicy " +
            "LEFT OUTER JOIN sipentity  ON sipentity.id = routingpolicy.sipentity_id WHERE routingpolicy.id = ?";


    /**
     * Builds a fresh map per query from id to RoutePolicy; if an id appeared twice in the result,
     * the last row would win.
     */
    protected static final ResultSetMapper routePolicyMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, RoutePolicy> map = new ConcurrentHashMap<Long, RoutePolicy>();
            while (rs.next()) {
                long id = rs.getLong("id");
                Long sipentity_id = rs.getLong("sipentity_id");
                //a missing sipentity is read back as 0; store it as null
                if (sipentity_id.longValue() == 0) {
                    sipentity_id = null;
                }
                // timezone_id gets no such null handling: a NULL there is stored as 0, as JDBC
                // getLong returns 0 for SQL NULL.
                map.put(id,
                        new RoutePolicy(
                            id, 
                            sipentity_id,
                                rs.getLong("timezone_id"),
                                rs.getBoolean("disabled"),
                                rs.getInt("retries")));
            }
            return map;
        }
    };

    /**
     * Maps each digitmaptopolicy row id to its digit-map id and policy id; NULL ids come through
     * as 0.
     */
    protected static final ResultSetMapper digitPolicyMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, RouteDigitPair> map = new ConcurrentHashMap<Long, RouteDigitPair>();
            while (rs.next()) {
                map.put(rs.getLong("id"), new RouteDigitPair(rs.getLong("digitmap_id"), rs.getLong("routingpolicy_id")));
            }
            return map;
        }
    };



    public RoutePolicyDAO() {
        super();
    }

    public RoutePolicyDAO(boolean supportsListeners) {
        super(supportsListeners);
    }

    @Override
    public Object getMainCollection() {
        return null;
    }

    /**
     * Queries into temporaries first, so a failing query leaves the previous caches in place; on
     * DMException the status becomes FAIL, an alarm is raised and the method returns. On success
     * each field is replaced by a single reference assignment, so a reader sees either the old or
     * the new map for that field.
     */
    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + RoutePolicyDAO.class.getSimpleName());
        }
        Map<Long, RoutePolicy> routePolicyMapTMP;
        Map<Long, RouteDigitPair> digitPolicyMapTMP;
        Map<Long, List<RoutePolicy>> routePolicyListMapTMP;
        try {
             Object[] params = {};
            routePolicyMapTMP = (Map<Long, RoutePolicy>) dataSource.executeQuery(queryRoutePolicies, params, routePolicyMapper);
            digitPolicyMapTMP = (Map<Long, RouteDigitPair>) dataSource.executeQuery(queryDigitPolicies, params, digitPolicyMapper);
            // Derived from the two fresh maps rather than the current fields, so the lists hold
            // the new RoutePolicy instances.
            routePolicyListMapTMP = buildRoutePolicyListMap(routePolicyMapTMP, digitPolicyMapTMP);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            routePolicyMap = routePolicyMapTMP;
            routePolicyListMap = routePolicyListMapTMP;
            digitPolicyMap = digitPolicyMapTMP;
        }
    }

    /**
     * Groups policies by digit map. Example: links {1:(10,100), 2:(10,200), 3:(20,100)} give 10 →
     * [policy 100, policy 200] and 20 → [policy 100], with policy 100 the same object in both
     * lists. List order follows the ConcurrentHashMap iteration order of the links, not the row
     * order.
     */
    protected Map<Long, List<RoutePolicy>> buildRoutePolicyListMap(Map<Long, RoutePolicy> routePolicyMap,
            Map<Long, RouteDigitPair> digitPolicyMap) {

        Map<Long, List<RoutePolicy>> routePolicyListMap = new ConcurrentHashMap<Long, List<RoutePolicy>>();
        for (Map.Entry<Long, RouteDigitPair> e : digitPolicyMap.entrySet()) {
            RouteDigitPair pair = e.getValue();
            long digitmap_id = pair.getDigitMapId();
            long routepolicy_id = pair.getRoutePolicyId();

            // The list is created on the first link seen for a digit map, so this method never
            // leaves a digit map mapped to an empty list.
            if (!routePolicyListMap.containsKey(digitmap_id)) {
                routePolicyListMap.put(digitmap_id, new CopyOnWriteArrayList<RoutePolicy>());
            }

            RoutePolicy routePolicy = routePolicyMap.get(routepolicy_id);
            routePolicyListMap.get(digitmap_id).add(routePolicy);
        }
        return routePolicyListMap;
    }

    /**
     * Update Map Object
     * @param query                 The query to make to query the database
     * @param primKey               The key passed as the query parameter
     * @param isUpdate              True if the entries must already exist (Update), false if they must not exist yet (Insert)
     * @throws DMException          A DMException
     */
    private synchronized void updateRoutePolicyMap (String query, Long primKey, boolean isUpdate) throws DMException {
        //execute the query to get the route policies for the given key
        Object[] params = new Object[] {primKey};
        // tmpRPMap holds only the rows matched by the key: at most one for the routingpolicy
        // query, and every policy referencing the entity for the sipentity query.
        Map<Long, RoutePolicy> tmpRPMap = (Map<Long, RoutePolicy>) dataSource.executeQuery(query, params, routePolicyMapper);
        if (tmpRPMap.size() == 0)
        {
            //a sip entity query may match no route policies; that is not an error
            if(query.equals(queryRoutePolicies_SEid))
            {
                return;
            }
            // For a routingpolicy key an empty result throws, and the catch in updateDAO then
            // calls reinit().
            throw new DMException("Expected at least one routepolicy, but got none.");
        }

        // keySet is a live view of routePolicyListMap and is read inside the loop below.
        Set<Long> digitMapIds = routePolicyListMap.keySet();
        for (Map.Entry<Long, RoutePolicy> entry : tmpRPMap.entrySet() )
        {
            // Removing first both fetches the old policy for the existence checks and clears the
            // slot before the new object is put back under the same key.
            RoutePolicy oldPolicy = routePolicyMap.remove(entry.getKey());
            RoutePolicy newPolicy = entry.getValue();
            // Example: an INSERT event (isUpdate false) for a policy id already cached throws
            // below; an UPDATE event for an id not yet cached throws here.
            if (null == oldPolicy && isUpdate)
            {
                throw new DMException("Tried to update with pk " + primKey + ", but entry didn't exist.");
            }
            if (null != oldPolicy && !isUpdate)
            {
                throw new DMException("Tried to insert with pk " + params[0] + ", but entry already existed.");
            }
                

            //add the new routePolicy
            routePolicyMap.put(entry.getKey(), newPolicy);
            if (log.isFinerEnabled())
            {
                log.finer("Retrieved new RoutePolicy " + newPolicy);
            }


            //replace the oldPolicy with the newPolicy in every list of the routePolicyListMap
            if(null != oldPolicy)
            {
                // A newly inserted policy (no old one) joins no list here. Every digit-map list is
                // scanned because the pairs are not indexed by policy; remove() uses
                // RoutePolicy.equals to find the old instance in each list that held it. The new
                // policy is appended at the end, so its position within each list can change.
                for (long digitMapId : digitMapIds)
                {
                    List<RoutePolicy> searchList = routePolicyListMap.get(digitMapId);
                    if(searchList.remove(oldPolicy))
                    {
                        searchList.add(newPolicy);
                    }
                }
            }

        }
    }
    
    
    /**
     * Applies one replication event. Each branch re-reads or drops rows by event.getKey(); a
     * DMException from any re-read is handled once at the end.
     */
    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
    	DAOReplicationEvent.OperationType operation;
    	String tableName;
    	operation = event.getOperation();
    	tableName = event.getTableName();


        if (!getDependentTables().contains(tableName) || operation == null) {
            return;
        }
        Long id = event.getKey();
        if (log.isFineEnabled()) {
            log.fine(RoutePolicyDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
        }
        Object[] params = {id}; 
        try {
            if (tableName.equals("sipentity")) {
                //refresh the route policies that reference the updated sipentity
                switch (operation) {
                    // isUpdate true means every policy returned must already be cached, or a
                    // DMException leads to reinit(); an entity with no policies returns without
                    // change.
                    case UPDATE:
                            updateRoutePolicyMap(queryRoutePolicies_SEid, id, true);
                            break;
                    case INSERT:
                    case DELETE:
                        if(log.isFineEnabled())
                        {
                            log.fine("RoutePolicyDAO doesn't care about this update.");
                        }
                        //dont change anything if insert or delete.
                        return;
                    // Unknown operations are logged but still reach the final success log.
                    default:
                        log.error("Operation type '" + operation + "' not recognized");
                        break;
                }
            } else if (tableName.equals("routingpolicy")) {
                switch (operation) {
                    case UPDATE:
                        //get new routingpolicy to update attributes
                        updateRoutePolicyMap(queryRoutePolicies_RPid, id, true);
                        break;
                    case INSERT:

                        // INSERT requires the id to be absent; the new policy is cached but joins
                        // no digit-map list until a digitmaptopolicy event links it.
                        updateRoutePolicyMap(queryRoutePolicies_RPid, id, false);

                        break;
                    case DELETE:
                        // Only routePolicyMap is changed here; a missing key is logged as a
                        // warning, not treated as an error.
                        RoutePolicy removedRP = routePolicyMap.remove(id);

                        if(removedRP == null)
                        {
                            log.warn("updateDAO: DELETE routingpolicy had a null entry in its RoutePolicyMap.  Attempt to"
                                    + "DELETE non existing key="
                                    + id);
                        }
                        break;
                    default:
                        log.error("Operation type '" + operation + "' not recognized");
                        break;
                }
            } else if (tableName.equals("digitmaptopolicy")) {


                // Example: an UPDATE for link 5 cached as (10,100) removes the pair, drops policy
                // 100 from digit map 10's list, removes that list if now empty, then falls into
                // INSERT to re-read link 5 and add its policy under its possibly new digit map.
                switch(operation){
                    case UPDATE:
                    case DELETE:
                        // Removing the pair up front means the INSERT fall-through puts it back
                        // only if the row still exists.
                        RouteDigitPair routeDigitPair = digitPolicyMap.remove(id);
                        if(routeDigitPair == null)
                        {
                            if (operation == DAOReplicationEvent.OperationType.DELETE) {
                                log.warn("updateDAO: Provided primary key for digitmaptopolicy was null. Attempt to"
                                     + "DELETE non existing key="
                                     + id);
                             }
                            else {
                                log.warn("updateDAO: UPDATE digitmaptopolicy didn't have the primKey " + id);
                            }
                            // break leaves the switch, so an UPDATE for an uncached link is not
                            // re-read.
                            break;
                        }
                        long routePolicyId = routeDigitPair.getRoutePolicyId();
                        long digitMapId = routeDigitPair.getDigitMapId();
                        // A link inserted while its policy was not cached has no list entry, and
                        // its digitmap may have no list at all.
                        List<RoutePolicy> oldList = routePolicyListMap.getOrDefault(digitMapId,
                                Collections.<RoutePolicy>emptyList());


                        boolean foundOneToRemove = false;
                        // Only the first entry with this policy id is removed; removing while
                        // iterating is allowed because CopyOnWriteArrayList iterators work on a
                        // snapshot. With the empty default list the loop does not run.
                        for (RoutePolicy rpToRemove: oldList)
                        {
                            if (rpToRemove.getId() == routePolicyId)
                            {
                                oldList.remove(rpToRemove);
                                foundOneToRemove = true;
                                break;
                            }
                        }
                        if (!foundOneToRemove)
                        {
                            log.warn("UPDATE digitmaptopolicy: Corrupt data, element for dig_id="
                                        + digitMapId + ", rp_id=" + routePolicyId +
                                        " does not exist in digitPolicyMap");
                            // An UPDATE still falls through into INSERT to load the row's new
                            // values.
                            if(operation == DAOReplicationEvent.OperationType.DELETE){
                                break;
                            }
                        }

                        // When the default empty list was used, no key exists for this digit map
                        // and the removal does nothing.
                        if(oldList.size() == 0)//if the list is size 0, we don't need it.
                        {
                            routePolicyListMap.remove(digitMapId);
                        }
                        if(operation == DAOReplicationEvent.OperationType.DELETE){
                            break;
                        }
                    // Reached by INSERT and by an UPDATE falling through from above.
                    case INSERT:


                        // Re-reads just this link by primary key; params holds the event key.
                        Map<Long, RouteDigitPair> singleDigitPolicyMap =
                                (Map<Long, RouteDigitPair>) dataSource.executeQuery(queryDigitPolicies_id, params, digitPolicyMapper);
                        RouteDigitPair pair = singleDigitPolicyMap.get(id);

                        if(pair == null)
                        {
                            log.warn("Found no digitmaptopolicy with id " + id + " to insert");
                            break;
                        }
                        if(log.isFinerEnabled())
                        {
                            log.finer("Retrieved new RouteDigitPair " + pair);
                        }

                        // An existing pair is only logged and then overwritten.
                        if(digitPolicyMap.containsKey(id))
                        {
                            log.warn("Database and DAO are out of  sync; digitPolicyMap already has primkey " + id);
                        }
                        digitPolicyMap.put(id, pair);

                        // If the linked policy is not cached, the pair is stored but no list entry
                        // is made, which is why the DELETE path above tolerates a missing entry.
                        RoutePolicy policy = routePolicyMap.get(pair.getRoutePolicyId());
                        if(policy == null)
                        {
                            log.warn("RoutePolicy with id " + pair.getRoutePolicyId() + " does not exist; Database and DAO"
                                    + " are out of sync.");
                        } else {
                            List<RoutePolicy> updatingList = routePolicyListMap.get(pair.getDigitMapId());
                            if(updatingList == null)
                            {
                                updatingList = new CopyOnWriteArrayList<RoutePolicy>();
                                routePolicyListMap.put(pair.getDigitMapId(), updatingList);
                            }
                            // contains() uses equals, so a second link between the same digit map
                            // and policy adds nothing and each list holds a policy at most once
                            // along this path.
                            if(updatingList.contains(policy))
                            {
                                log.warn("Out of sync, duplicate RoutePolicies exists for this list.");
                            } else {
                                updatingList.add(policy);
                            }
                        }


                        break;
                    default:
                        break;
                }
            }
        } catch (DMException e) {
            log.error("Error updating " + RoutePolicyDAO.class.getSimpleName() + " object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(this.getClass().getSimpleName() + " Update NOT successful!");
            }
            return;
        }

        if (log.isFineEnabled()) {
            log.fine(RoutePolicyDAO.class.getSimpleName() + " update successful");
        }
    
    }


    @Override
    public List<String> getDependentTables() {
        List<String> list = new CopyOnWriteArrayList<String>();
        list.add("routingpolicy");
        list.add("sipentity");
        list.add("digitmaptopolicy");
        return list;
    }

    public RoutePolicy getRoutePolicy(Long id) {
        return routePolicyMap.get(id);
    }

    public Map<Long, RoutePolicy> getAllRoutePolicies() {
        // The read-only view is backed by the map the field held at call time, so it shows later
        // updates, but an init() that replaces the field leaves earlier views on the old map.
        return Collections.unmodifiableMap(routePolicyMap);
    }

    /**
     * An unknown digit map gets an empty list instead of null.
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
     * The read-only view is backed by the routePolicyListMap current at call time, as with
     * getAllRoutePolicies.
     */
    @SMConsole(description = "Get a map of DigitMap IDs to unranked lists of RoutePolicies.")
    public Map<Long, List<RoutePolicy>> getAllRoutePolicyLists() {
        return Collections.unmodifiableMap(routePolicyListMap);
    }

    /**
     * log is static, so this sets the level for every instance of the class.
     */
    public void setLogLevelForJUnit() {
        log.setLevel(LogLevel.INFO);
    }

    /**
     * Immutable pair of the two foreign keys in a digitmaptopolicy row; it defines no equals or
     * hashCode, so pairs compare by identity.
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
