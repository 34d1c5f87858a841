/*
 * Loads every row of zr_service_attribute_default into a map keyed by id and answers lookups from
 * that cached map. init runs the query through the data source with the nested row mapper. On
 * failure it sets status FAIL, logs, raises a failure alarm and keeps whatever map was there
 * before. On success it sets status OKAY and swaps in the new map under the write lock. Every
 * table event is handled by calling the inherited reinit, whatever row or operation it names.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ServiceAttributeDefault;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This DAO matches the table of the same name.
 *
 */
public class ServiceAttributeDefaultDAO extends DataAccessObject {

	/**
	 * Selects every column, so the mapper can read each one by name.
	 */
	private static final String getAllServiceAttributeDefault = "SELECT * FROM zr_service_attribute_default";

    /**
     * Null until the first successful init; after that it is only ever replaced with a whole new
     * map, never changed in place.
     */
    private Map<Long, ServiceAttributeDefault> serviceAttributeDefaultMap;

	private static final Logger LOG = AsmLogger.getLogger(ServiceAttributeDefaultDAO.class);

    @Override
	public void init() {
        Map<Long, ServiceAttributeDefault> tmpMap;
        try {
            // The cast holds because the mapper returns a map of id to ServiceAttributeDefault.
            tmpMap = (Map<Long, ServiceAttributeDefault>) dataSource.executeQuery(getAllServiceAttributeDefault, new Object[]{}, getServiceAttributeDefaultMapper());
        }
        catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            // Returning before the swap leaves readers with the earlier map, or null if no load
            // has succeeded yet.
            return;
        }
        setStatus(DataMgr.Status.OKAY);
        lock.acquireWriteLock();
        try {
            serviceAttributeDefaultMap = tmpMap;
        }
        finally {
            lock.releaseWriteLock();
        }
    }

    @SMConsole(description = "Get all Zephyr Template Service Attributes")
    public Map<Long, ServiceAttributeDefault> getAllServiceAttributeDefaults() {
        if (LOG.isFinestEnabled())
            LOG.finest("getAllServiceAttributeDefaults: Returning " + serviceAttributeDefaultMap);
        // Hands back the cached map itself rather than a copy, and may be null before the first
        // successful init.
        return serviceAttributeDefaultMap;
    }

    /**
     * get a service attribute by its id
     * @param id
     * @return service attribute
     */
    public ServiceAttributeDefault getServiceAttributeDefault(Long id) {
        // Returns null for an unknown id, or when no load has succeeded yet.
        Map<Long, ServiceAttributeDefault> map = serviceAttributeDefaultMap;
        // The field is read once into a local variable, so the null check and the get use the same
        // map even if init swaps in a new one in between.
        return map == null ? null : map.get(id);
    }

    protected ResultSetMapper getServiceAttributeDefaultMapper()
    {
        return new RSMgetServiceAttributeDefaultMapper();
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        // The event's key and operation are ignored here; any change goes through reinit.
        reinit();
    }

    public List<String> getDependentTables()
    {
        return Arrays.asList("zr_service_attribute_default");
    }

    @Override
    protected Object getMainCollection() {
        return serviceAttributeDefaultMap;
    }

    public static class RSMgetServiceAttributeDefaultMapper implements ResultSetMapper
    {
        @Override
        public Map<Long, ServiceAttributeDefault> mapResults(ResultSet results) throws SQLException, DMException {
            Map<Long, ServiceAttributeDefault> tmpMap = new HashMap<Long, ServiceAttributeDefault>();

            while (results.next()) {

                // The cast needs the driver to return the id column as a Long; any other type
                // throws ClassCastException.
                Long id = (Long) results.getObject("id");

                // If two rows share an id, the row read later replaces the earlier one in the map.
                tmpMap.put(id,
                        new ServiceAttributeDefault(id,
                                (Long) results.getObject("service_id"),
                                results.getString("name"),
                                results.getString("jaltatia_value"),
                                results.getString("client_value"),
                                results.getString("jaltatia_user_changeable"),
                                results.getString("client_user_changeable"),
                                results.getString("help_info"),
                                results.getString("validation"),
                                results.getString("minimum"),
                                results.getString("maximum"),
                                results.getString("pattern"),
                                results.getBoolean("must_be_non_null"),
                                (Long) results.getObject("enum_set_id"))
                );
            }
            return tmpMap;

        }
    }

}
