/*
 * Caches event subscriptions and event packages read from the asmeventsubscription and
 * asmeventpackage tables, and answers lookups from that cache under a read/write lock. init loads
 * everything into local maps through the two ResultSetMappers and swaps them in under the write
 * lock only after both queries succeed. updateDAO then keeps the four maps in step one row at a
 * time from replication events, reloading a changed row by id, and falls back to reinit when
 * anything in that path throws. After the lock is released it passes old/new pairs to
 * updateListeners. The getters copy data out while holding the read lock.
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
import com.jaltatia.asm.datamgr.objectapi.EventPackage;
import com.jaltatia.asm.datamgr.objectapi.EventSubscription;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>
 * EventDAO manages a hashmap of event subscriptions keyed by set id. Also listed
 * are event packages, displayed in id key and name key form.
 * </b>
 *
 */
public class EventDAO extends DataAccessObject {

    /**
     * Shared by all instances; fine, finer and finest messages are built only after checking that
     * the level is enabled, so disabled logging costs no string building.
     */
    private static final Logger log = AsmLogger.getLogger(EventDAO.class);

    /**
     * A Map to store EventSubscription list, key is subscription-set id.
     */
    protected HashMap<Long, List<EventSubscription>> setMap = new HashMap<Long, List<EventSubscription>>();

	/**
     * A Map to store the subscription-set id of each subscription, key is
     * subscription id.
     */
    protected HashMap<Long, Long> idMap = new HashMap<Long, Long>();

    /**
     * A Map to store EventPackage list, key is event package id.
     */
    protected HashMap<Long, EventPackage> packageIdMap = new HashMap<Long, EventPackage>();
    /**
     * Holds the same EventPackage objects as packageIdMap, keyed by the trimmed name; init and
     * updateDAO always change the two maps together, and if two packages share a name the one put
     * last wins here.
     */
    protected HashMap<String, EventPackage> packageNameMap = new HashMap<String, EventPackage>();

    /**
     * Default constructor.
     */
    public EventDAO() {
        super(true);
    }

    /**
     * Standard naming constants for event packages
     */
    public static final class EVENT_PACKAGE {

        /**
         * A lookup by one of these through getEventPackage(String) finds a package only when its
         * trimmed name column equals the constant exactly, since packageNameMap is a plain
         * HashMap.
         */
        public static final String BANDWIDTH = "bandwidth";
        public static final String DIALOG = "dialog";
        public static final String FEAT_STAT = "jaltatia-cm-feature-status";
        public static final String MSG_SUM = "message-summary";
        public static final String CALL_CENTER_INFO = "jaltatia-cm-cc-info";
        public static final String PPM = "jaltatia-ccs-profile";
        public static final String REG = "reg";
        public static final String RESYNC = "jaltatia-resync";
        public static final String PRESENCE = "presence";
        public static final String ECALERT = "av-ecalert";
        public static final String PUSH_NOTIFICATION = "jaltatia-push-notification";
        public static final String HOMING = "jaltatia-cm-homing";

    }

    /**
     * Names for state holders in defaults and events
     */
    public static final class EVENT_STATE_HOLDER {

        /**
         * These are names, while getSetsForPackage takes the state holder as an id, so nothing in
         * this class compares against these strings.
         */
        public static final String ASM = "local";
        public static final String CM = "homecm";
        public static final String PRIM_FS = "primaryfs";
    }

    /**
     * Base select shared by the filtered queries below; its column names must match the ones read
     * in subscriptionsMapper.
     */
    protected static final String getEventSubscriptions = "SELECT id, subscriptionset_id, eventpackage_id, esh_sipEntity_id, esd_sipEntity_id"
            + " FROM asmeventsubscription";

    protected static final String getEventSubscriptionsBySetId = getEventSubscriptions
            + " WHERE subscriptionset_id = ?";
    /**
     * Used by updateDAO to reload one subscription; because it goes through subscriptionsMapper,
     * the result arrives as a map with one set id key holding a one-element list when the row
     * exists.
     */
    protected static final String getEventSubscriptionById = getEventSubscriptions
            + " WHERE id = ?";
    /**
     * Groups rows by subscriptionset_id, e.g. rows (id 1, set 7), (id 2, set 7), (id 3, set 9)
     * give {7: [1, 2], 9: [3]}; list order follows row order, and the query has no ORDER BY.
     */
    protected static final ResultSetMapper subscriptionsMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            HashMap<Long, List<EventSubscription>> map = new HashMap<Long, List<EventSubscription>>();
            while (rs.next()) {
                long setId = rs.getLong("subscriptionset_id");
                if (!map.containsKey(setId)) {
                    map.put(setId, new ArrayList<EventSubscription>());
                }
                // The two sipEntity columns are read with getObject so that a SQL NULL stays null;
                // getLong would turn it into 0.
                map.get(setId).add(
                        new EventSubscription(rs.getLong("id"), setId, rs
                        .getLong("eventpackage_id"), (Long) rs
                        .getObject("esh_sipEntity_id"), (Long) rs
                        .getObject("esd_sipEntity_id")));
            }
            return map;
        }
    };

    /**
     * Column names here must match those read in packagesMapper.
     */
    protected static final String getEventPackages = "SELECT id, name, "
            + "defaulteventstateholder, defaulteventstatedistributor "
            + " FROM asmeventpackage";

    protected static final String getEventPackage = getEventPackages
            + " WHERE id = ?";
    /**
     * Keys packages by id, so a repeated id keeps the last row; the text columns are trimmed so
     * padded values still match names passed to getEventPackage(String).
     */
    protected static final ResultSetMapper packagesMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            HashMap<Long, EventPackage> packageMap = new HashMap<Long, EventPackage>();
            while (rs.next()) {
                long id = rs.getLong("id");
                packageMap.put(id, new EventPackage(id, rs.getString("name")
                        .trim(), rs.getString("defaulteventstateholder")
                        .trim(), rs.getString("defaulteventstatedistributor")
                        .trim()));
            }
            return packageMap;
        }
    };

    /**
     * Initialize all data using a local temporary map. Once loading is
     * complete, set the map in the object using locks.
     *
     * If initialization is not okay, do not set the final map, keeping the old
     * data.
     */
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + EventDAO.class.getSimpleName());
        }

        // An empty parameter array, since the full-table queries have no placeholders.
        Object[] params = new Object[0];

        HashMap<Long, List<EventSubscription>> setMapTMP;
        HashMap<Long, EventPackage> packageIdMapTMP;
        HashMap<String, EventPackage> packageNameMapTMP;

        // Both queries run before any shared map is touched, so a DMException from either leaves
        // the existing cache in place and only sets status FAIL and raises an alarm.
        try {

            setMapTMP = (HashMap<Long, List<EventSubscription>>) dataSource
                    .executeQuery(getEventSubscriptions, params, subscriptionsMapper);
            packageIdMapTMP = (HashMap<Long, EventPackage>) dataSource
                    .executeQuery(getEventPackages, params, packagesMapper);

            // Built from the freshly loaded id map so that both maps hold the very same
            // EventPackage objects.
            packageNameMapTMP = new HashMap<String, EventPackage>();
            for (EventPackage eventPackage : packageIdMapTMP.values()) {
                packageNameMapTMP.put(eventPackage.getName(), eventPackage);
            }

            setStatus(DataMgr.Status.OKAY);

        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(),
                    e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            try {
                // The swap happens under the write lock so readers see either all the old maps or
                // all the new ones, never a mix.
                lock.acquireWriteLock();

                setMap = setMapTMP;

                packageIdMap = packageIdMapTMP;
                packageNameMap = packageNameMapTMP;
                // idMap is rebuilt from the new setMap rather than loaded, mapping each
                // subscription id to its set id; updateDAO needs it to find which list to remove a
                // subscription from.
                idMap = new HashMap<Long, Long>();

                for (List<EventSubscription> list : setMap.values()) {
                    for (EventSubscription sub : list) {
                        idMap.put(sub.getId(), sub.getSubscriptionSetId());
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Update the cached data from a table replication event.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();

        boolean locked = false;

        String tableName = event.getTableName();
        // Events for other tables, or with a null operation, are ignored and no listeners are
        // called.
        if (getDependentTables().contains(tableName) && operation != null) {

            Long id = event.getKey();

            if (log.isFineEnabled()) {
                log.fine(EventDAO.class.getSimpleName() + ".updateDAO: "
                        + operation + " " + tableName + " " + id);
            }

            // Changes are gathered here while the lock is held and handed to listeners only after
            // it is released.
            List<EventPackage> oldPackages = new ArrayList<EventPackage>();
            List<EventPackage> newPackages = new ArrayList<EventPackage>();

            List<EventSubscription> oldSubscriptions = new ArrayList<EventSubscription>();
            List<EventSubscription> newSubscriptions = new ArrayList<EventSubscription>();

            // Cache edits and the reload queries both run under the write lock, so a reader never
            // sees a subscription removed but not yet re-added.
            try {
                lock.acquireWriteLock();
                locked = true;

                if ("asmeventsubscription".equals(tableName)) {

                    // get the subscription set id
                    Long setId = idMap.remove(id);

                    EventSubscription oldSubscription = null;

                    // Every operation first drops the cached copy; an UPDATE is then a removal
                    // followed by a fresh load.
                    if (setId != null && setMap.containsKey(setId)) {

                        // find this subscription in the collection and remove
                        // it
                        for (EventSubscription sub : setMap.get(setId)) {
                            if (sub.getId() == id.longValue()) {
                                oldSubscription = sub;
                                break;
                            }
                        }

                        setMap.get(setId).remove(oldSubscription);
                        oldSubscriptions.add(oldSubscription);
                    }

                    // Any operation other than DELETE reloads the row by id; e.g. an UPDATE moving
                    // subscription 5 from set 7 to set 9 removes it from list 7 above and adds it
                    // to list 9 here.
                    if (operation != DAOReplicationEvent.OperationType.DELETE) {
                        Object[] params = { id };
                        Map<Long, List<EventSubscription>> map = (Map<Long, List<EventSubscription>>) dataSource
                                .executeQuery(getEventSubscriptionById, params,
                                subscriptionsMapper);
                        // No row, or more than one set, throws DMException, which the catch below
                        // turns into a full reinit.
                        if (map.size() != 1) {
                            throw new DMException("Invalid data for "
                                    + operation + " event");
                        }

                        // With exactly one key in the map, this loop just picks that single set
                        // id.
                        for (Long key : map.keySet()) {
                            setId = key;
                        }

                        if (map.get(setId) == null
                                || map.get(setId).size() != 1) {
                            throw new DMException("Invalid data for "
                                    + operation + " event");
                        }

                        // Recorded so that the next event for this id finds its set.
                        idMap.put(id, setId);
                        if (!setMap.containsKey(setId)) {
                            setMap.put(setId, new ArrayList<EventSubscription>());
                        }
                        setMap.get(setId).add(map.get(setId).get(0));
                        newSubscriptions.add(map.get(setId).get(0));
                    }

                } else if ("asmeventpackage".equals(tableName)) {

                    // The package leaves both maps first; a missing entry is expected only for
                    // INSERT, otherwise it is logged as a warning and processing goes on.
                    EventPackage oldPackage = packageIdMap.remove(id);
                    if (oldPackage != null) {
                        packageNameMap.remove(oldPackage.getName());
                        oldPackages.add(oldPackage);
                    } else if (operation != DAOReplicationEvent.OperationType.INSERT) {
                        log.warn("Event was null for " + operation
                                + "; we are probabaly out of sync.");
                    }

                    // Only INSERT and UPDATE reload the row; for any other operation the package
                    // simply stays removed.
                    if (operation == DAOReplicationEvent.OperationType.INSERT
                            || operation == DAOReplicationEvent.OperationType.UPDATE) {

                        Object[] params = { id };
                        HashMap<Long, EventPackage> newMap = (HashMap<Long, EventPackage>) dataSource
                                .executeQuery(getEventPackage, params,
                                packagesMapper);

                        if (newMap.size() != 1) {
                            throw new DMException("Data does not exist for "
                                    + operation + " event");
                        }

                        // Relies on the single row carrying the requested id, since the map is
                        // keyed by the id column.
                        EventPackage newPackage = newMap.get(id);

                        if (log.isFinerEnabled()) {
                            log.finer("Retrieved new Duration " + newPackage
                                    + "for EventPackage " + id);
                        }
                        packageIdMap.put(id, newPackage);
                        packageNameMap.put(newPackage.getName(), newPackage);

                        newPackages.add(newPackage);
                    }
                }
            } catch (Exception e) {
                // The write lock is released before reinit is called, and locked is cleared so the
                // finally block does not release it a second time.
                if (locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
                log.error("Error updating " + EventDAO.class.getSimpleName()
                        + " object; re-initializing", e);
                // The lists are cleared so that after a reload no per-row listener calls are made;
                // if reinit leaves the status not okay the method returns, otherwise it carries on
                // to the loops below with nothing to report.
                oldPackages.clear();
                newPackages.clear();
                oldSubscriptions.clear();
                newSubscriptions.clear();
                reinit();

                if (!okay()) {
                    log.error(this.getClass().getSimpleName()
                            + " Update NOT successful!");
                    return;
                }
            } finally {
                if (locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
            }

            // Old and new entries are paired by index up to the longer list: an UPDATE gives (old,
            // new), an INSERT of an unknown id gives (null, new) and a DELETE gives (old, null);
            // each list holds at most one entry here.
            for (int i = 0; i < (oldPackages.size() > newPackages.size() ? oldPackages
                    .size()
                    : newPackages.size()); i++) {

                EventPackage oldPackage = oldPackages.size() > i ? oldPackages
                        .get(i) : null;
                EventPackage newPackage = newPackages.size() > i ? newPackages
                        .get(i) : null;

                if (log.isFinestEnabled()) {
                    log.finest("Updating listeners with " + oldPackage
                            + " changed to " + newPackage);
                }
                updateListeners(oldPackage, newPackage);
            }

            // Same pairing for subscriptions, called after any package notice.
            for (int i = 0; i < (oldSubscriptions.size() > newSubscriptions
                    .size() ? oldSubscriptions.size() : newSubscriptions.size()); i++) {

                EventSubscription oldSubscription = oldSubscriptions.size() > i ? oldSubscriptions
                        .get(i)
                        : null;
                EventSubscription newSubscription = newSubscriptions.size() > i ? newSubscriptions
                        .get(i)
                        : null;

                if (log.isFinestEnabled()) {
                    log.finest("Updating listeners with " + oldSubscription
                            + " changed to " + newSubscription);
                }
                updateListeners(oldSubscription, newSubscription);
            }

            if (log.isFineEnabled()) {
                log.fine(EventDAO.class.getSimpleName() + " update successful");
            }
        }
    }

    @Override
    public List<String> getDependentTables() {
        // A new list is built on each call; updateDAO uses it to decide which table events to
        // handle.
        ArrayList<String> list = new ArrayList<String>();
        list.add("asmeventsubscription");
        list.add("asmeventpackage");
        return list;
    }

    /**
     * Retrieves an event subscription set from the map by id.
     *
     * @param id the id of the set to retrieve.
     * @return the list of associated event subscriptions.
     */
    public List<EventSubscription> getEventSubscriptionSet(Long id) {
        // This returns a copy of the cached list, which updateDAO changes in place. A missing set id
        // gives a new empty list rather than null.
        try {
            lock.acquireReadLock();
            if (setMap.containsKey(id)) {
                return new ArrayList<EventSubscription>(setMap.get(id));
            }
        } finally {
            lock.releaseReadLock();
        }
        return new ArrayList<EventSubscription>();
    }

    /**
     * Retrieves an event package from the map by name.
     *
     * @param name the name of the package to retrieve.
     * @return the event package that matches the name.
     */
    public EventPackage getEventPackage(String name) {
        // Returns null for an unknown name; the name must equal the trimmed stored name exactly.
        try {
            lock.acquireReadLock();
            return packageNameMap.get(name);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Retrieves a list of package names
     *
     * @return the list of names as strings
     */
    public List<String> getEventPackageNames() {
        // The keys are copied under the read lock; their order follows HashMap iteration and is
        // not sorted.
        try {
            lock.acquireReadLock();
            List<String> returnList = new ArrayList<String>();
            returnList.addAll(packageNameMap.keySet());
            return returnList;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Retrieves a list of subscription set ids that subscribe to the package
     * at the specified state holder.
     *
     * @param packageId the package id
     * @param eventStateHolder the event state holder, as an id
     * @return the list of subscription set ids
     */
    public List<Long> getSetsForPackage(long packageId, long eventStateHolder) {
        // For each set the inner loop stops at its first matching subscription, so a set id
        // appears at most once; e.g. set 7 holding two subscriptions to package 3 at holder 5
        // yields [7]. Result order follows HashMap iteration.
        List<Long> setIds = new ArrayList<Long>();
        try {
            lock.acquireReadLock();
            for (List<EventSubscription> list : setMap.values()) {
                for (EventSubscription subscription : list) {
                    if (subscription.getEventPackageId() == packageId
                            && subscription.getEventStateHolder() == eventStateHolder) {
                        setIds.add(subscription.getSubscriptionSetId());
                        break;
                    }
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        return setIds;
    }

    @SMConsole(description = "Get all provisioned Event Subscription Sets.")
    public HashMap<Long, List<EventSubscription>> getAllEventSubscriptionSets() {
        // The caller gets a copy taken under the read lock, so later updates do not show in it.
        try {
            lock.acquireReadLock();
            return new HashMap<Long, List<EventSubscription>>(setMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get all provisioned Event Packages.")
    public HashMap<Long, EventPackage> getAllEventPackages() {
        try {
            lock.acquireReadLock();
            // A new map taken under the read lock; the EventPackage values are the same objects
            // the cache holds.
            return new HashMap<Long, EventPackage>(packageIdMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get the list of event packages.
     *
     * @return the package list
     */
    public List<EventPackage> getEventPackages() {
        // Values are copied into a new list under the read lock; their order is unspecified.
        List<EventPackage> eventPacks = new ArrayList<EventPackage>();
        try {
            lock.acquireReadLock();
            for (Map.Entry<Long, EventPackage> eventPack : packageIdMap
                    .entrySet()) {
                eventPacks.add(eventPack.getValue());
            }
        } finally {
            lock.releaseReadLock();
        }

        return eventPacks;
    }

    @Override
    protected Object getMainCollection() {
        // Gathers every cached subscription and package into one set; packages come from
        // packageNameMap, so when two packages share a name only one is included.
        Set<Object> list = new HashSet<Object>();
        for (List<EventSubscription> esList : setMap.values()) {
            list.addAll(esList);
        }

        list.addAll(packageNameMap.values());

        return list;
    }
}
