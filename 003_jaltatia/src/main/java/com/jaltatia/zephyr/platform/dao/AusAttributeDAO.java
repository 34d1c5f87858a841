/*
 * Keeps an in-memory cache of attribute values read from zr_attribute_value, joined with their
 * metadata and service rows, and keeps it in step with database replication events. init loads
 * every row through RSMgetAttributeMapper and indexes it three ways: by row id, by
 * template/service combined key and then attribute name, and by name for attributes of the global
 * service. The new maps replace the old ones only after the load succeeds. updateDAO re-reads
 * single rows, or all rows of one metadata entry, and patches the three maps under the inherited
 * write lock. It then notifies registered listeners whose service name matches the row.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusAttribute;
import com.jaltatia.zephyr.platform.dm.AbstractDMListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data access object for zr_attribute_value table.
 */
public class AusAttributeDAO extends DataAccessObject {

    private final static Logger LOG = AsmLogger.getLogger(AusAttributeDAO.class);
        
    /**
     * These table names appear in the SQL below and also route replication events in updateDAO and
     * getDependentTables.
     */
    protected final static String ATTRIBUTE_TABLE = "zr_attribute_value";
    protected final static String ATTRIBUTE_META_TABLE = "zr_attribute_metadata";
    protected final static String SERVICE = "zr_service";    

    /**
     * Static, so every AusAttributeDAO instance shares one listener list. The copy-on-write list
     * lets updateListeners walk a snapshot while a failing listener is removed from it inside the
     * same loop.
     */
    protected final static List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();
    
    /* get all the attributes */
    protected final static String getAllAttributes = "SELECT " +
        "value_table.id," +        
        "meta_table.attribute_name, " +
        "value_table.value, " +
        "value_table.template_id, " +
        "value_table.service_id, " +
        "meta_table.factory_default_value, " +      
        "meta_table.enterprise_override_value, " +    
        "meta_table.global, " + 
        "service_table.service_name " +      
        "FROM " + ATTRIBUTE_TABLE +" value_table " + 
        "JOIN "+ ATTRIBUTE_META_TABLE + " meta_table " + "on metadata_id=meta_table.id " +
        "JOIN "+ SERVICE +  " service_table " +
        "on service_table.id=value_table.service_id";

    /* get all the attributes for the given ID */
    protected final static String getAllAttributesById = getAllAttributes + " WHERE " +
        "value_table.id = ?";

    /* get all the attributes for the given metadata id.
     * Used when a metadata entry is updated.
     */
    protected final static String getAllAttributesByMetaAttrId = getAllAttributes + " WHERE " +
        "metadata_id = ?";

    /**
     * Every loaded row keyed by its id. init replaces it as a whole, and updateDAO patches it
     * entry by entry.
     */
    private Map<Long, AusAttribute> attributeMap = new ConcurrentHashMap<Long, AusAttribute>();
    /**
     * Attributes of the global service keyed by attribute name only, so a later row with the same
     * name replaces an earlier one.
     */
    private Map<String, AusAttribute> globalAttributeMap;
    /**
     * The outer key is AusAttribute.getCombinedKey and the inner key is the attribute name. Rows
     * without a service id or template id are left out.
     */
    private Map<String, Map<String, AusAttribute>> tmplSvcAttrMap = new ConcurrentHashMap<String, Map<String, AusAttribute>>();
    
    public Map<Long, AusAttribute> getAttributeMap() {
        // Returns the live map itself, not a copy, so callers see later changes. After init, this
        // getter returns a different map object.
        return attributeMap;
    }
    
    public Map<String, AusAttribute> getGlobalAttributeMap() {
        return globalAttributeMap;
    }

    public Map<String, Map<String, AusAttribute>> getTmplSvcAttrMap() {
        return tmplSvcAttrMap;
    }

    /**
     * Return the result set mapper for attribute queries.
     */
    protected ResultSetMapper getAttributeMapper() {
        // Creates a new mapper on each call. The mapper keeps no state between calls.
        return new RSMgetAttributeMapper();
    }
    
    /**
     * Construct data access object
     *
     */
    public AusAttributeDAO() {
        super(true);
        // Non-null from construction, so getAusGlobalAttributeValue works before init. The other
        // two maps start empty through their field initializers.
        globalAttributeMap = new ConcurrentHashMap<String, AusAttribute>();
    }

    /**
     * Initialize this DAO
     */
    public void init() {
        // All three indexes are built in local maps first, so a failed query leaves the current
        // cache untouched and no half-built index is ever published.
        Map<String, Map<String, AusAttribute>> tmpTmplSvcAttrMap = new ConcurrentHashMap<String, Map<String, AusAttribute>>();
        Map<String, AusAttribute> tmpGlobalAttributeMap = new ConcurrentHashMap<String, AusAttribute>();
        Map<Long, AusAttribute> tmpAttributeMap;
        
        try {
            Object[] params = {};

            // The mapper returns a map of id to AusAttribute. With no rows, every index stays
            // empty and init still reports OKAY.
            tmpAttributeMap = (Map<Long, AusAttribute>) dataSource.executeQuery(getAllAttributes, params,
                                                      getAttributeMapper());
            if (LOG.isFinerEnabled()) {
                LOG.finer("init: query returns all the attrubutes:" + tmpAttributeMap);
            }

            // The build runs under the write lock, as addAttributeToTmplSvcMap requires, even
            // though the maps being filled are still local.
            lock.acquireWriteLock();
            try {
                for (AusAttribute attr : tmpAttributeMap.values()) {
                    if (LOG.isFinerEnabled()) {
                        LOG.finer("init: Add attribute to the TmplSvc Map:" + attr);
                    }
                    addAttributeToTmplSvcMap(attr, tmpTmplSvcAttrMap);
                    addAttributeToGlobalMap(attr, tmpGlobalAttributeMap);
                }

            } finally {
                lock.releaseWriteLock();
            }

        } catch (DMException e) {
            // On a query failure, the status becomes FAIL, an alarm is raised, and the previously
            // published maps stay in place.
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            
            return;
        }
           
        setStatus(DataMgr.Status.OKAY);
        
        // The three references change together while the write lock is held, so a reader holding
        // the read lock sees either all old maps or all new ones.
        lock.acquireWriteLock();
        try {
            attributeMap = tmpAttributeMap;
            tmplSvcAttrMap = tmpTmplSvcAttrMap;
            globalAttributeMap = tmpGlobalAttributeMap;
        } finally {
            lock.releaseWriteLock();
        }
    }
    
    /* adding Ausattribute object to the attributeMap entry, 
     * the entry's key is "templateID + serviceID", if no such key exsit, create one 
     * NOTE: must be locked before calling this function
     */
    private void addAttributeToTmplSvcMap(AusAttribute attr, Map<String, Map<String, AusAttribute>> curMap) {
        // make sure the service_id is set
        if (attr.getService_id() == null) {
            // Without a service id the row cannot be keyed, so it is logged as an error and
            // skipped.
            LOG.error("addAttributeToTmplSvcMap: attribute has no service id associated:" + attr);
            return;
        }

        // template id is optional, so there can be a case for null
        if (attr.getTemplate_id() == null) {
            // A missing template id is allowed. Such a row stays in attributeMap and can still
            // enter the global map, but not this index.
            LOG.fine("addAttributeToTmplSvcMap: attribute has no template id associated:" + attr);
            return;
        }        

        // Example: template 12 with service 3 gives the key "12:3", in the format the lookup in
        // getAllAusAttributesByTmplSvcID builds, and the attribute is stored under its name inside
        // that key's map.
        Map<String, AusAttribute> attributes = curMap.get(attr.getCombinedKey());
        
        if (attributes == null) {
            attributes = curMap.get(attr.getCombinedKey());
            
            if (attributes == null) {
                // Inner maps are created lazily, one per template/service pair.
                // removeAttributeFromTmplSvcMap drops them again once they become empty.
                attributes = new ConcurrentHashMap<String, AusAttribute>();
                if (LOG.isFinerEnabled()) {
                    LOG.finer("init: adding new map for key:" + attr.getCombinedKey());
                }
                curMap.put(attr.getCombinedKey(), attributes);
            }
        }
        // An entry with the same name under the same key is replaced, which is how an updated row
        // overwrites its previous version.
        attributes.put(attr.getName(), attr);  
        if (LOG.isFinerEnabled()) {
            LOG.finer("adding attr to the attribute map:" + attr);
        }
    }

    /**
     * Removes an existing entry from the template/service map.
     * NOTE: must be locked before calling this function
     */
    private void removeAttributeFromTmplSvcMap(AusAttribute attribute) {
        // A null argument is ignored, such as the result of a delete event for an id that was
        // never cached.
        if (attribute == null) {
            return;
        }
        
        // Removal is by name within the attribute's key, whatever object is stored there. It works
        // on the live tmplSvcAttrMap field, not on a passed-in map.
        Map<String, AusAttribute> attributes = tmplSvcAttrMap.get(attribute.getCombinedKey());
        
        if (attributes != null) {
            attributes.remove(attribute.getName());
        }
        
        attributes = tmplSvcAttrMap.get(attribute.getCombinedKey());
        
        // An inner map left empty is dropped, so getAllAusAttributesByTmplSvcID returns null
        // rather than an empty map for that pair.
        if ((attributes != null) && (attributes.size() == 0)) {
            attributes = tmplSvcAttrMap.get(attribute.getCombinedKey());

            if ((attributes != null) && (attributes.size() == 0)) {
                tmplSvcAttrMap.remove(attribute.getCombinedKey());
            }
        }
    }

    /* check the newly added key and add to the global attribute map */
    private void addAttributeToGlobalMap(AusAttribute attr, Map<String, AusAttribute> tmpGlobalAttributeMap) {
        // make sure the service_id is set
        if (attr.getService_id() == null) {
            // A row without a service id cannot be compared with the global service, so it is
            // skipped.
            LOG.error("Service ID is null:" + attr);
            return;
        }
        
        /* Check if the attribute belongs to the global service and add to the global map */
        if (attr.getService_id().equals(getGlobalServiceID())) {
            // Keyed by name only, so two global rows with the same name under different templates
            // share one slot, and the last one added wins.
            tmpGlobalAttributeMap.put(attr.getName(), attr);
            if (LOG.isFineEnabled()) {
                LOG.fine("addAttributeToGlobalMap: AusAttribute" + attr);
            }
        }
    }
    

    /* get the id of the global service */
    private Long getGlobalServiceID() {
        // A new AusServiceDAO is created on every call, which means once per attribute during
        // init, and asked for the id.
        AusServiceDAO ausServiceDAO = new AusServiceDAO();
        return ausServiceDAO.getGlobalServiceID();
    }

    /*
     * Remove the attribute from global map based on the name, when it still holds this attribute, as the key combination may 
     * change on this event
     * NOTE: must be locked before calling this function 
     */
    private void removeAttributeFromGlobalMap(AusAttribute oldObject) {
        if (oldObject == null) {
            return;
        }

        // The entry under this name is removed only when it is this same attribute.
        AusAttribute temp = null;
        // If updateDAO has already stored the new version under this name, the equality test fails
        // and the new entry survives. temp then stays null, and the log shows null.
        if (oldObject.equals(globalAttributeMap.get(oldObject.getName()))) {
            temp =  globalAttributeMap.remove(oldObject.getName());
        }
        
        if (LOG.isFineEnabled()) {
            LOG.fine("removeAttributeFromGlobalMap: Removing AusAttribute" + temp);
        }
    }
    
    /**
     * Returns a map containing all the AusAttribute entries in the DB.
     * <p>
     * The map is keyed by the ids in the attribute table.
     *
     * @return a read-only map containing all AusAttributes.
     */
    @SMConsole(description = "Get all the AusAttributes based on the database.")
    public Map<Long, AusAttribute> getAllAusAttributes() {
        // Always return a read-only view.
        return Collections.unmodifiableMap(attributeMap);
    }
    
    /* this function is used to get the whole global AUS attributes map
     */
    @SMConsole(description = "Get all AUS global attributes")
    public Map<String, AusAttribute> getAllAusGlobalAttributes() {
        // Always return a read-only view.
        return Collections.unmodifiableMap(globalAttributeMap);
    }
    
    /* this function is used to get a particular global AUS attribute
     */
    @SMConsole(description = "Get global attribute value")
    public AusAttribute getAusGlobalAttributeValue(String attrName) {
        // Returns null for an unknown name. A name is found only for rows of the global service.
        if (LOG.isFineEnabled()) {
            LOG.fine("getAusGlobalAttributeValue: " + attrName + " " + globalAttributeMap.get(attrName));
        } 
        return globalAttributeMap.get(attrName);
    }
    
    @SMConsole(description = "Get all AusAttributes based on a template service ID.", parameterNames = { "templateServiceID"})
    public Map<String, AusAttribute> getAllAusAttributesByTmplSvcID(Long templateID, Long serviceID) {
        // The read lock keeps the existence check and the second lookup consistent with updateDAO,
        // which removes empty inner maps under the write lock.
        lock.acquireReadLock();
        
        try {
            // The lookup key is the two ids as text joined by a colon, as in
            // AusAttribute.getCombinedKey. For example, template 12 with service 3 gives "12:3".
            if (tmplSvcAttrMap.get("" + templateID + ":" + serviceID) == null) {
                // Return null to indicate it does not have corresponding attributes for he given keys.
                return null; 
            }
            // Always return a read-only view.
            return Collections.unmodifiableMap(tmplSvcAttrMap.get("" + templateID + ":" + serviceID));
        } finally {
            lock.releaseReadLock();
        }
    }

    /*
     * gets the AusAttribute for the given template, service and attribute key
     */
    public AusAttribute getAusAttribute(Long templateID, Long serviceID, String attrKey) {
        // Stays null when the pair has no attributes at all, or has none under attrKey.
        AusAttribute attribute = null;
        
        lock.acquireReadLock();
        
        try {
            // The returned view is read-only, and the single get below reads through it into the
            // live inner map.
            Map<String, AusAttribute> attrMap = getAllAusAttributesByTmplSvcID(templateID, serviceID);
            
            if (attrMap != null) {
                attribute = attrMap.get(attrKey);
            } else {                
                if (LOG.isFinerEnabled()) {
                    LOG.fine("getAusAttribute: no attrMap found for: templateID:" + templateID + " serviceID: " + serviceID);
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        
        return attribute;
    }
    
    public void updateDAO(DAOTableEvent tableEvent) {
        // Get the type of this event.
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        // The event key is the row id for the value table and the metadata id for the metadata
        // table. Each branch passes it to the matching query.
        Long id = tableEvent.getKey();
        Object oldObject = null;
        Object newObject = null;
        
        try {
            if (AusAttributeDAO.ATTRIBUTE_TABLE.equals(tableEvent.getTableName())) {
                if (DAOReplicationEvent.OperationType.DELETE.equals(operation)) {
                    lock.acquireWriteLock();
                    
                    try {
                        // oldObject becomes the removed attribute, or null when the id was not
                        // cached. With null, no listener is notified.
                        AusAttribute attribute = attributeMap.remove(id);
                        removeAttributeFromTmplSvcMap(attribute);
                        removeAttributeFromGlobalMap(attribute);
                        oldObject = attribute;
                    } finally {
                        lock.releaseWriteLock();
                    }
                } else {
                    Map<Long, AusAttribute> attrs = new HashMap<Long, AusAttribute>();

                    Object[] params = {id};
                    // Inserts and updates both re-read the full joined row, so the metadata fields
                    // and service name arrive with it. This result replaces the local HashMap
                    // created just above.
                    attrs = (Map<Long, AusAttribute>) dataSource.executeQuery(getAllAttributesById, params, getAttributeMapper());

                    AusAttribute attribute = attrs.get(id);
                
                    if (attribute != null) {
                        lock.acquireWriteLock();
                        
                        try {
                            // put returns the previous version, if any. That value drives the
                            // key-change cleanup and the listener call below.
                            oldObject = attributeMap.put(attribute.getId(), attribute);
                            if (LOG.isFinerEnabled()) {
                                LOG.finer("adding/updating attribute:" + attribute);
                            }

                            // The new version is added before the old one is removed. The later
                            // global-map removal then finds the new object under the name and
                            // leaves it in place.
                            addAttributeToTmplSvcMap(attribute, tmplSvcAttrMap);
                            addAttributeToGlobalMap(attribute, globalAttributeMap);
                        } finally {
                            lock.releaseWriteLock();
                        }
                    } else {
                        // A row that cannot be read back leaves the cache unchanged. With both
                        // objects null, no notification is sent.
                        LOG.warn("updateDAO: Entry in the database not found: " + tableEvent);
                    }
                    
                    // Drop the old entry when its template/service key changed
                    if (oldObject != null) { 
                        // oldObject is set only when the row was found, so attribute is non-null
                        // here. Example: a move from key "12:3" to "12:4" first adds the row under
                        // "12:4", then deletes its name from "12:3" and drops that inner map if it
                        // is now empty.
                        String oldId = ((AusAttribute) oldObject).getCombinedKey();
                        String newId = attribute.getCombinedKey();
                        
                        if (oldId != null && !oldId.equals(newId)) {
                            lock.acquireWriteLock();
                            
                            try {
                               removeAttributeFromTmplSvcMap((AusAttribute) oldObject);
                               removeAttributeFromGlobalMap((AusAttribute) oldObject);
                            } finally {
                               lock.releaseWriteLock();
                            }
                        }
                    }

                    newObject = attribute;
                }                

                // Listeners are filtered by the old row's service name when there is one,
                // otherwise by the new row's. On a service change, only listeners of the old
                // service are called.
                if (oldObject != null || newObject != null) {
                    AusAttribute ausAttr;
                    if (oldObject != null) {
                        ausAttr = (AusAttribute) oldObject;
                    } else {
                        ausAttr = (AusAttribute) newObject;
                    }
                    updateListeners(oldObject, newObject, ausAttr.getService_name());
                }
            } else if (AusAttributeDAO.ATTRIBUTE_META_TABLE.equals(tableEvent.getTableName())) {
                
                // Only updates of a metadata row are handled. Inserts and deletes on the metadata
                // table pass through without any change or notification.
                if (DAOReplicationEvent.OperationType.UPDATE.equals(operation)) {
                    Object[] params = {id};
                    // Every value row joined to this metadata id is re-read, because the name, the
                    // defaults and the global flag all come from the metadata row.
                    Map<Long, AusAttribute> attributes = (Map<Long, AusAttribute>) dataSource.executeQuery(getAllAttributesByMetaAttrId, params,
                        getAttributeMapper());

                    /* Refresh every attribute value that uses the updated metadata entry. */
                    for (AusAttribute attribute : attributes.values()) {

                        // The previous cached version is captured here and compared below, both
                        // for cleanup and for skipping unchanged rows.
                        oldObject = attributeMap.put(attribute.getId() , attribute);
                        
                        lock.acquireWriteLock();
                        try {
                            addAttributeToTmplSvcMap(attribute, tmplSvcAttrMap);
                            addAttributeToGlobalMap(attribute, globalAttributeMap);
                           
                        } finally {
                            lock.releaseWriteLock(); 
                        }
                        // Drop the old entry when its key or name changed
                        if (oldObject != null) { 
                            String oldId = ((AusAttribute) oldObject).getCombinedKey();
                            String newId = attribute.getCombinedKey();
                            
                            if (oldId != null && !oldId.equals(newId)) {
                                lock.acquireWriteLock();
                                try {
                                    removeAttributeFromTmplSvcMap((AusAttribute) oldObject);
                                    removeAttributeFromGlobalMap((AusAttribute) oldObject);
                                } finally {
                                    lock.releaseWriteLock();
                                }
                            } else if (!((AusAttribute) oldObject).getName().equals(attribute.getName())) {
                                lock.acquireWriteLock();
                                try {
                                    removeAttributeFromTmplSvcMap((AusAttribute) oldObject);
                                    removeAttributeFromGlobalMap((AusAttribute) oldObject);
                               } finally {
                                   lock.releaseWriteLock();
                               }
                            }
                        }
                    
                        newObject = attribute;
                        AusAttribute ausAttr;
                        if (oldObject != null) {
                            ausAttr = (AusAttribute) oldObject;
                        } else {
                            ausAttr = (AusAttribute) newObject;
                        }
                        
                        // A row whose refreshed version equals the cached one produces no
                        // callback. Each changed row gets its own call.
                        if ( oldObject !=null && oldObject.equals(newObject)) {
                            continue;
                        }
                        updateListeners(oldObject, newObject, ausAttr.getService_name());
                    }
                }                
            } else {
                 LOG.warn("Unknown table for this class: " + tableEvent);
            }
        } catch (DMException e) {
            LOG.error("Error encountered.", e);
            // Any query failure in either branch is logged and followed by reinit, inherited from
            // DataAccessObject.
            reinit();
        }
    }
   
    public void registerListener(DMListener listener) {
        // No duplicate check is made, so a listener added twice is called twice for each matching
        // event.
        LISTENERS.add(listener);
    }
    
    public void removeListener(DMListener listener) {
        // Removes one occurrence. It can run while updateListeners iterates, because that loop
        // walks a snapshot.
        LISTENERS.remove(listener);
    }
    
    /* Notifies only the listeners whose service name matches the given one.
     */
    protected void updateListeners(Object oldObj, Object newObj, String serviceName) {
        /*
         * We need to get the class loader of the listener's classes so we can set the context class
         * loader to that while we're handling the listener's objectChanged callback.
         */
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        
        // Only AbstractDMListener instances are considered, because only they expose
        // getServiceName. Any other registered listener is skipped.
        for (DMListener listener: LISTENERS) {
            try {
                if (listener instanceof AbstractDMListener) {
                    // The context class loader is switched before the service-name check as well.
                    // The finally block restores it after every listener, matched or not.
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    if ( ((AbstractDMListener)listener).getServiceName().equals(serviceName)) {
                        listener.objectChanged(oldObj, newObj);
                    } 
                }
            } catch (Exception e) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from " +
                    this.getClass().getName());
                LOG.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from " +
                    this.getClass().getName());
                LOG.error("Error is: ", e);
                LOG.error("Unregistering the listener " + listener + " from " + this.getClass().getName());
                // A listener whose classes can no longer be loaded is unregistered, so later
                // events do not hit the same error. Other exceptions leave the listener
                // registered.
                removeListener(listener);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }           
        }
    }
    
    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        /*
         * We need to get the class loader of the listener's classes so we can set the context class
         * loader to that while we're handling the listener's objectChanged callback.
         */
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        
        // Same loop as the three-argument version but without the service-name filter, so every
        // AbstractDMListener is told of each change passed here.
        for (DMListener listener: LISTENERS) {
            try {
                if (listener instanceof AbstractDMListener) {
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.objectChanged(oldObj, newObj);
                }
            } catch (Exception e) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from " +
                    this.getClass().getName());
                LOG.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from " +
                    this.getClass().getName());
                LOG.error("Error is: ", e);
                LOG.error("Unregistering the listener " + listener + " from " + this.getClass().getName());
                removeListener(listener);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }           
        }
    }
    
    public List<String> getDependentTables() {
        // The two table names whose events updateDAO handles.
        return Arrays.asList(ATTRIBUTE_TABLE, ATTRIBUTE_META_TABLE);
    }

    protected Object getMainCollection() {
        // Exposes the live id-keyed map, the same object that getAttributeMap returns.
        return attributeMap;
    }
    
    /**
     * Result set mapper used to convert data from the result set objects.
     *
     */
    public static class RSMgetAttributeMapper implements ResultSetMapper {

        @Override
        public Map<Long, AusAttribute> mapResults(ResultSet results)
            throws SQLException, DMException {

            // Rows are keyed by id, so a duplicate id keeps the last row. ConcurrentHashMap
            // rejects null keys and values, so a null id column makes put throw.
            Map<Long, AusAttribute> tmpMap = new ConcurrentHashMap<Long, AusAttribute>();
            
            while (results.next()) {
                // The id columns are read with getObject and cast, so the driver must return Long
                // for them. A SQL NULL template_id becomes a null Long, while getBoolean turns a
                // NULL global into false.
                Long id = (Long)results.getObject("id");
                tmpMap.put(id, new AusAttribute(id, results.getString("attribute_name"), results.getString("value"),
                    (Long)results.getObject("template_id"), (Long)results.getObject("service_id"), results.getString("factory_default_value"), 
                    results.getString("enterprise_override_value"), results.getBoolean("global"), results.getString("service_name")));
            }
            // An empty result set yields an empty map, never null.
            return tmpMap;
        }
    }    
}
