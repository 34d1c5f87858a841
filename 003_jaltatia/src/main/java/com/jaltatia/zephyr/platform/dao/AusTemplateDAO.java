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
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a DAO that provides access to AUS templates.
 */
public class AusTemplateDAO extends DataAccessObject {

    /**
     * Query to get all templates.
     */
    protected static final String getAllTemplate =
        "SELECT id, template_type, template_name FROM zr_template";

    // Maps that hold the full set of data. Access to these collections are
    // available through
    // The public DAO interface
    // map where all templates are keyed by ID
    private Map<Long, AusTemplate> templateMap;

    // map where all template IDs are keyed by type and name
    private Map<String, Map<String, Long>> templateTypeNameMap;

    private static final Logger LOG = AsmLogger.getLogger(AusTemplateDAO.class);

    @Override
    public void init() {

        // The type-to-name-to-id index is built from the same query results and published in the
        // same locked step as the id map.
        Map<String, Map<String, Long>> tmpTypeNameMap = new HashMap<String, Map<String, Long>>();
        Map<Long, AusTemplate> tmpMap = null;

        try {
            tmpMap =
                (Map<Long, AusTemplate>) this.dataSource.executeQuery(getAllTemplate,
                    new Object[] {}, getTemplateMapper());

            // extract the templates from the map and build the Type/Name Map.
            for (AusTemplate t : tmpMap.values()) {
                    // A repeated type and name pair keeps whichever id is iterated last. HashMap
                    // order is unspecified.
                    Map<String, Long> tmpNameMap = tmpTypeNameMap.get(t.getType());
                    if (tmpNameMap == null) {
                        tmpNameMap = new HashMap<String, Long>();
                        tmpTypeNameMap.put(t.getType(), tmpNameMap);
                    }
                    tmpNameMap.put(t.getName(), t.getId());
            }

        } catch (DMException dme) {
            // On failure neither map is replaced and an alarm is raised.
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), dme);
            GenericAlarmHandler.handleFailureEvent(this, dme);
            return;
        }
        setStatus(DataMgr.Status.OKAY);

        this.lock.acquireWriteLock();
        try {
            this.templateMap = tmpMap;
            this.templateTypeNameMap = tmpTypeNameMap;
        } finally {
            this.lock.releaseWriteLock();
        }

    }

    /**
     * Gets all templates.
     * 
     * @return A map of all templates keyed by ID.
     */
    @SMConsole(description = "Get all AUS Templates")
    public Map<Long, AusTemplate> getAllTemplates() {

        // Returns the live HashMap, not a copy. Changes made by a caller alter the cache.
        return templateMap;
    }

    /**
     * Gets a template from the backing map using the uniqueID.
     * 
     * @param id
     *            The ID of the template you want.
     * @return The requested Template
     */
    public AusTemplate getTemplate(final Long id) {

        // Returns null for an unknown id.
        return this.templateMap.get(id);
    }

    /**
     * Return the ID of the AusTemplate identified by its type and name.
     * 
     * @param type
     *            Template type
     * @param name
     *            name of the template
     * @return the template ID, or null if not found
     */
    @SMConsole(description = "Get an AusTemplate's ID by the template type and name.", parameterNames = {
            "tmplType", "tmplName"})
    public Long getTemplateIdByTypeAndName(String type, String name) {
        Long rtnVal = null;
        // An unknown type and an unknown name both give null.
        Map<String, Long> tmpMap = templateTypeNameMap.get(type);
        if (tmpMap != null) {
            rtnVal = tmpMap.get(name);
        }
        return rtnVal;
    }
    
    protected ResultSetMapper getTemplateMapper() {
        return new ResultSetMapper() {

            public Map<Long, AusTemplate> mapResults(final ResultSet results) throws SQLException,
                                                                             DMException {

                Map<Long, AusTemplate> tmpMap = new HashMap<Long, AusTemplate>();
                while (results.next()) {
                    // The driver must return the id column as a Long, or the cast throws
                    // ClassCastException.
                    Long id = (Long) results.getObject("id");
                    tmpMap.put(id, new AusTemplate(id, results
                        .getString("template_type"), results
                        .getString("template_name")));
                }
                return tmpMap;
            }
        };
    }

    @Override
    public void updateDAO(final DAOTableEvent tableEvent) {

        // Any change to zr_template reloads the whole table, not just the changed row.
        reinit();
    }

    @Override
    public List<String> getDependentTables() {

        return Arrays.asList(new String[] {
            "zr_template"
        });
    }

    @Override
    protected Object getMainCollection() {

        return this.templateMap;
    }
}
