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
import com.jaltatia.zephyr.platform.dal.api.objectapi.EventCatalog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event Catalog DAO.<br/>
 * Contains mappings from Event definition DB table to EventCatalog Object
 * 
 */
public class EventCatalogDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(EventCatalogDAO.class);

    protected static final String ZR_EVENT_CATALOG = "zr_event_catalog";

    protected static final String ZR_EVENT_SCHEMA = "zr_event_schema";

    /**
     * The inner join drops catalog rows whose event_schema_id has no matching zr_event_schema row.
     * The mappers read columns by name, so renaming a selected column breaks them.
     */
    protected static final String GET_EVENTS = "select zr_event_catalog.id, zr_event_catalog.event_version, zr_event_catalog.family, "
            + " zr_event_catalog.event_type, zr_event_catalog.style, zr_event_schema.schema_type,zr_event_schema.schema, zr_event_catalog.family_display, zr_event_catalog.event_type_display, zr_event_schema.schema"
            + " from zr_event_catalog, zr_event_schema WHERE zr_event_catalog.event_schema_id = zr_event_schema.id";

    /**
     * The mapper used with this query keeps only the last row read. It returns null when the id is
     * absent or has no schema row.
     */
    protected static final String GET_EVENT_BY_ID = "select zr_event_catalog.id, zr_event_catalog.event_version, zr_event_catalog.family, "
            + " zr_event_catalog.event_type, zr_event_catalog.style, zr_event_schema.schema_type,zr_event_schema.schema, zr_event_catalog.family_display, zr_event_catalog.event_type_display, zr_event_schema.schema"
            + " from zr_event_catalog, zr_event_schema WHERE zr_event_catalog.event_schema_id = zr_event_schema.id AND zr_event_catalog.id = ?";

    /**
     * The parameter is a schema id, not a catalog id. The result holds every catalog entry that
     * shares that schema.
     */
    protected static final String GET_EVENTS_BY_SCHEMA_ID = "select zr_event_catalog.id, zr_event_catalog.event_version, zr_event_catalog.family, "
            + " zr_event_catalog.event_type, zr_event_catalog.style, zr_event_schema.schema_type,zr_event_schema.schema, zr_event_catalog.family_display, zr_event_catalog.event_type_display, zr_event_schema.schema"
            + " from zr_event_catalog, zr_event_schema WHERE zr_event_catalog.event_schema_id = zr_event_schema.id AND zr_event_catalog.event_schema_id = ?";

    // Event catalog entries keyed by event id.
    private Map<Long, EventCatalog> eventCatalogMap = new ConcurrentHashMap<Long, EventCatalog>();

    /**
     * @return the eventCatalogMap
     */
    public Map<Long, EventCatalog> getEventCatalogMap() {
        return eventCatalogMap;
    }

    /**
     * Gets the event catalog mapper.
     * 
     * @return the event catalog mapper
     */
    protected final ResultSetMapper getEventCatalogMapper() {
        // A new mapper is built on every call. Its result is null, not an empty map, when no rows
        // match.
        return new RSMgetEventCatalogMapper();
    }

    /**
     * Gets the EventCatalog mapped by the event id.
     * 
     * @return the event catalog mapper by id
     */
    protected final ResultSetMapper getEventCatalogMapperByID() {

        // Keeps the entry built from the last row, so several rows for one id collapse to one.
        // Returns null when nothing matched.
        return new ResultSetMapper() {

            @Override
            public EventCatalog mapResults(ResultSet results) throws SQLException, DMException {
                EventCatalog eventCatalog = null;
                while (results.next()) {
                    eventCatalog = new EventCatalog(results.getLong("id"), results.getString("event_version"), results.getString("family"),
                            results.getString("event_type"), results.getString("style"), results.getString("schema_type"), results.getString("schema"),
                            results.getString("family_display"), results.getString("event_type_display"));
                }
                if (null != eventCatalog) {
                    return eventCatalog;
                }
                return null;
            }
        };
    }

    /**
     * Loads the whole catalog outside the lock, then swaps the map in under the write lock. On
     * DMException the status becomes FAIL and the current map is kept. If the query returns null
     * (no rows), the map is replaced by an empty one.
     */
    public void init() {
        Map<Long, EventCatalog> eventCatalogTmpMap = null;
        try {
            Object[] params = {};
            eventCatalogTmpMap = (Map<Long, EventCatalog>) dataSource.executeQuery(GET_EVENTS, params, getEventCatalogMapper());

        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }

        // Status is OKAY even when no rows came back.
        setStatus(DataMgr.Status.OKAY);

        lock.acquireWriteLock();
        try {
            // replace the map
            eventCatalogMap = eventCatalogTmpMap != null ? eventCatalogTmpMap : new ConcurrentHashMap<Long, EventCatalog>();

        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Gets the list of dependent tables.
     * 
     * @return the dependent tables
     */
    @Override
    public List<String> getDependentTables() {
        // Replication events for both tables are routed to updateDAO.
        return Arrays.asList(ZR_EVENT_CATALOG, ZR_EVENT_SCHEMA);
    }

    /**
     * Gets the main collection.
     * 
     * @return the main collection
     */
    @Override
    protected Object getMainCollection() {
        return null;
    }

    /**
     * Updates the dao.
     * 
     * @param tableEvent
     *            the table change event
     */
    @Override
    public void updateDAO(final DAOTableEvent tableEvent) {
        // For zr_event_schema events the key is a schema id, and for zr_event_catalog events it is
        // a catalog id. Events with a null operation are ignored. Table names are matched
        // case-insensitively.
        String tableName = tableEvent.getTableName();
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();
        if (operation != null) {
            if (tableName.equalsIgnoreCase(ZR_EVENT_CATALOG)) {
                updateZrEventCatalog(operation, id);
            }
            if (tableName.equalsIgnoreCase(ZR_EVENT_SCHEMA)) {
                updateZrEventSchema(operation, id);
            }
        }
    }

    /**
     * DELETE removes the cached entry. INSERT and UPDATE re-read the row and store it only if it
     * was found. oldObject is set only on DELETE, so INSERT and UPDATE notify listeners with a
     * null old value. If the query fails, the cache is left unchanged and no listener is called.
     */
    private void updateZrEventCatalog(DAOReplicationEvent.OperationType operation, Long id) {

        EventCatalog oldObject = null;
        EventCatalog newObject = null;
        if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
            try {
                lock.acquireWriteLock();
                oldObject = eventCatalogMap.remove(id);
            } finally {
                lock.releaseWriteLock();
            }
        }
        if (operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
            try {

                // The database read happens before the write lock is taken, so readers are not
                // blocked during the query.
                newObject = (EventCatalog) dataSource.executeQuery(GET_EVENT_BY_ID, new Object[] { id }, getEventCatalogMapperByID());
                lock.acquireWriteLock();
                try {
                    if (newObject != null) {
                        eventCatalogMap.put(id, newObject);
                    }
                } finally {
                    lock.releaseWriteLock();
                }
            } catch (DMException e) {
                log.error("Error while updating Cache for table zr_event_catalog " + e.getMessage());

            }
        }
        // Listeners are skipped when nothing was removed or loaded.
        if (!(oldObject == null && newObject == null)) {
            updateListeners(oldObject, newObject);
        }

    }

    /**
     * Only UPDATE is handled. Schema inserts and deletes leave the cache as is. The schema type
     * and text are copied onto entries that are already cached. Entries not in the cache are not
     * added. Listeners receive a null old value and the freshly read rows.
     */
    private void updateZrEventSchema(DAOReplicationEvent.OperationType operation, Long id) {

        Map<Long, EventCatalog> newObjects = null;
        Map<Long, EventCatalog> oldObjects = null;

        if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
            try {
                newObjects = (Map<Long, EventCatalog>) dataSource.executeQuery(GET_EVENTS_BY_SCHEMA_ID, new Object[] { id }, getEventCatalogMapper());

                if (newObjects != null) {
                    lock.acquireWriteLock();
                    try {
                        for (EventCatalog event : newObjects.values()) {
                            EventCatalog eventCatalog = eventCatalogMap.get(event.getId());
                            if (eventCatalog != null) {
                                eventCatalog.setEventSchemaType(event.getEventSchemaType());
                                eventCatalog.setSchema(event.getSchema());
                            }
                        }
                    } finally {
                        lock.releaseWriteLock();
                    }
                }
            } catch (DMException e) {
                log.error("Error while updating Cache for table zr_event_schema " + e.getMessage());

            }
        }

        if (!(newObjects == null && oldObjects == null)) {
            updateListeners(oldObjects, newObjects);
        }

    }

    /**
     * Rows with the same id overwrite each other, and the last one wins. Returns null for an empty
     * result, which init treats as an empty table.
     */
    public static class RSMgetEventCatalogMapper implements ResultSetMapper {
        @Override
        public Map<Long, EventCatalog> mapResults(ResultSet results) throws SQLException, DMException {

            Map<Long, EventCatalog> eventCatalogMapTmp = new ConcurrentHashMap<Long, EventCatalog>();

            while (results.next()) {
                Long id = (Long) results.getObject("id");
                eventCatalogMapTmp.put(
                        id,
                        new EventCatalog(results.getLong("id"), results.getString("event_version"), results.getString("family"), results
                                .getString("event_type"), results.getString("style"), results.getString("schema_type"), results.getString("schema"),
                                results.getString("family_display"), results.getString("event_type_display")));
            }

            if (!eventCatalogMapTmp.isEmpty()) {
                return eventCatalogMapTmp;
            }
            return null;
        }
    }

    /**
     * Returns the list of all events
     * 
     * @return the list of all event catalog entries
     */
    @SMConsole(description = "Get the list of all events")
    public List<EventCatalog> getEventList() {
        // Returns a copy, so callers can modify the list without touching the cache.
        List<EventCatalog> events = new ArrayList<EventCatalog>();
        // the cache will be updated only after reading all rows from ZrEventCatalog table successfully so no need of acquiring Lock
        // to correctly iterate over map values

        for (EventCatalog event : eventCatalogMap.values()) {
            events.add(event);
        }

        return events;
    }

    /**
     * Returns the list of event definitions for the specified family
     * 
     * @param family
     *            input category family name
     * @return the list of event definitions for the specified family
     */
    @SMConsole(description = "Get list of events of specified family")
    public List<EventCatalog> getEventDefinitions(String family) {

        List<EventCatalog> eventDefinitions = new ArrayList<EventCatalog>();

        // the cache will be updated only after reading all rows from ZrEventCatalog table successfully so no need of acquiring Lock
        // to correctly iterate over map values
        for (EventCatalog event : eventCatalogMap.values()) {
            // family must not be null. Entries with a null family never match.
            if (family.equals(event.getFamily())) {
                eventDefinitions.add(event);
            }
        }

        // Returns null rather than an empty list when nothing matches. Callers must check for it.
        if (!eventDefinitions.isEmpty()) {
            return eventDefinitions;
        } else {
            return null;
        }
    }

    /**
     * Returns the list of event definitions for the specified family and event type
     * 
     * @param family
     *            input category family name
     * @param eventType
     *            input event type name
     * @return the list of event definitions for the specified family and event type
     */
    @SMConsole(description = "Get the events of specified family and type")
    public List<EventCatalog> getEventDefinitions(String family, String eventType) {

        List<EventCatalog> eventDefinitions = new ArrayList<EventCatalog>();

        for (EventCatalog event : eventCatalogMap.values()) {
            // Both arguments must be non-null. An entry matches only if both its family and its
            // event type are equal to them.
            if (family.equals(event.getFamily()) && eventType.equals(event.getEventType())) {
                eventDefinitions.add(event);
            }
        }

        // Returns null, not an empty list, when there is no match.
        if (!eventDefinitions.isEmpty()) {
            return eventDefinitions;
        } else {
            return null;
        }
    }

}
