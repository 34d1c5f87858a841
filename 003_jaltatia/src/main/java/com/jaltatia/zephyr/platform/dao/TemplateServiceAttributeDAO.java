/*
 * Caches all rows of zr_template_service_attribute, both by attribute id and grouped by template
 * service id. init builds both maps from one query and swaps them in together under the inherited
 * write lock, so the two stay consistent with each other. Any replication event triggers reinit
 * instead of patching single rows, and the getters read straight from the current maps.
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
import com.jaltatia.zephyr.platform.dal.api.objectapi.TemplateServiceAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateServiceAttributeDAO extends DataAccessObject {

    private final String getAllTemplateServiceAttribute = "SELECT * FROM zr_template_service_attribute";

    private Map<Long, TemplateServiceAttribute> templateServiceAttributeMap;
    private Map<Long, List<TemplateServiceAttribute>> templateServiceToAttributeMap;
    private static final Logger log = AsmLogger.getLogger(TemplateServiceAttributeDAO.class);

    @Override
    public void init() {
        Map<Long, TemplateServiceAttribute> tmpMap;
        // The grouping is built in a local map and published only after the query succeeds, so a
        // failure leaves both fields as they were.
        Map<Long, List<TemplateServiceAttribute>> tmpTSToAttrMap = new HashMap<>();
        try {
            tmpMap = (Map<Long, TemplateServiceAttribute>) this.dataSource
                    .executeQuery(this.getAllTemplateServiceAttribute, new Object[] {}, getTemplateServiceAttributeMapper());

            //Associate each TSA with its template service
            for (TemplateServiceAttribute tsa : tmpMap.values()) {
                Long tsId = tsa.getTemplateServiceId();
                if(tmpTSToAttrMap.get(tsId) == null) {
                    tmpTSToAttrMap.put(tsId, new ArrayList<>());
                }
                tmpTSToAttrMap.get(tsId).add(tsa);
            }
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            // Besides setting the FAIL status, the failure is raised as an alarm through
            // GenericAlarmHandler.
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);
        this.lock.acquireWriteLock();
        try {
            templateServiceAttributeMap = tmpMap;
            templateServiceToAttributeMap = tmpTSToAttrMap;
        } finally {
            this.lock.releaseWriteLock();
        }

    }

    @SMConsole(description = "Get all Zephyr Template Service Attributes")
    public Map<Long, TemplateServiceAttribute> getAllTemplSvcAttr() {
        // Returns the live map, not a copy.
        return templateServiceAttributeMap;
    }

    public TemplateServiceAttribute getTemplateServiceAttribute(Long id) {
        return templateServiceAttributeMap.get(id);
    }

    @SMConsole(description = "Get all attributes for the given Template Service Attribute ID.", parameterNames = "templateServiceId")
    public Map<String, String> getAllTemplSvcAttrById(Long tmplSvcId) {
        Map<String, String> attributes = new HashMap<>();
        List<TemplateServiceAttribute> attrs = templateServiceToAttributeMap.get(tmplSvcId);
        if (attrs != null) {
            for (TemplateServiceAttribute tsa : attrs) {
                attributes.put(tsa.getName(), tsa.getValue());
            }
        }
        return attributes;
    }

    protected ResultSetMapper getTemplateServiceAttributeMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, TemplateServiceAttribute> mapResults(ResultSet results) throws SQLException, DMException {

                Map<Long, TemplateServiceAttribute> tmpMap = new HashMap<>();

                while (results.next()) {
                    Long id = (Long) results.getObject("id");

                    tmpMap.put(id,
                            new TemplateServiceAttribute(id,
                                    results.getString("name"),
                                    results.getString("value"),
                                    results.getString("user_changeable"),
                                    (Long) results.getObject("template_service_id"),
                                    (Long) results.getObject("service_attribute_default_id")
                            ));
                }
                return tmpMap;
            }
        };
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        // Every event, whatever its table, operation or key, reloads both maps in full.
        reinit();
    }

    @Override
    public List<String> getDependentTables() {
        return Arrays.asList("zr_template_service_attribute");
    }

    @Override
    protected Object getMainCollection() {
        return templateServiceAttributeMap;
    }

}
