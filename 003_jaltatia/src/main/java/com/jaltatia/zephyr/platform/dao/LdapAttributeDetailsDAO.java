/*
 * Caches the UPM_DATAPARAMETER rows in a map keyed by the UPM parameter name. Each row pairs an
 * LDAP attribute name with a UPM parameter name and a datasource id. init runs the query, rebuilds
 * the map and sets the DAO status, and it raises an alarm on failure. updateDAO simply reruns init
 * for any event it receives. getLdapAttributeForLoginName reads the entry for "loginName" to find
 * which LDAP attribute holds a user's login.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.LDAPAttributeDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LdapAttributeDetailsDAO extends DataAccessObject {
	
	/**
	 * The map is final and is cleared and refilled in place on reload, so the reference handed out
	 * by getMainCollection stays valid across reloads.
	 */
	private final Map<String, LDAPAttributeDetails> ldapAttributeDetailsMap = new ConcurrentHashMap<String, LDAPAttributeDetails>();
        
        private static final Logger LOG = Logger.getLogger(LdapAttributeDetailsDAO.class);
		private static final String INIT_QUERY = "SELECT ID as ID, LDAPPARAMETER AS LDAPPARAMETER, UPMPARAMETER AS UPMPARAMETER, UMDATASOURCEID AS UPMDATASOURCEID FROM UPM_DATAPARAMETER"; 
         
    @Override
    public final void init() {
    	LOG.info("LdapAttributeDetailsDAO init ENTER");
        final Object[] PARAMS = new Object[0];
        try {
        	// The query runs before clear, so a DMException leaves the previous map content
        	// untouched while the status becomes FAIL.
        	List<LDAPAttributeDetails> tmpLdapAttributeDetailsList = (List<LDAPAttributeDetails>) dataSource.executeQuery(INIT_QUERY, PARAMS, getLdapConfigMapper());
            ldapAttributeDetailsMap.clear();
            if (tmpLdapAttributeDetailsList != null) {
                for (LDAPAttributeDetails ldapAttributeDetails: tmpLdapAttributeDetailsList) {
                    // Rows that share a UPM parameter name collapse to a single entry, and the row
                    // read last wins.
                    ldapAttributeDetailsMap.put(ldapAttributeDetails.getUpmParameter(), ldapAttributeDetails);
                }
            }
            if (LOG.isFinestEnabled()) {
                LOG.finest("LdapAttributeDetailsDAO init(): ldap attribute list : " + ldapAttributeDetailsMap);
            }
            setStatus(DataMgr.Status.OKAY);
            LOG.fine("LdapAttributeDetailsDAO init: Set status to okay");
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);	
            GenericAlarmHandler.handleFailureEvent(this, e);
        }
        LOG.info("LdapAttributeDetailsDAO init EXIT");
        
    }

    @Override
    public final List<String> getDependentTables() {
        return Arrays.asList("upm_dataparameter");
    }

    @Override
	protected final Object getMainCollection() {
        return ldapAttributeDetailsMap;
    }

    @Override
    public final void updateDAO(DAOTableEvent tableEvent) {
        LOG.fine("LdapAttributeDetailsDAO::updateDAO, received event " + tableEvent);
		// Reloads the whole table for every event, without checking the table name or the
		// operation.
		init();
    }

    protected final LdapConfigMapper getLdapConfigMapper() {
        return new LdapConfigMapper();
    }

    static class LdapConfigMapper implements ResultSetMapper {
        @Override
		public List<LDAPAttributeDetails> mapResults(ResultSet results) throws SQLException, DMException {

			// ID and UMDATASOURCEID are read with getLong, so a SQL NULL in either column becomes
			// 0.
			List<LDAPAttributeDetails> tmpList = new ArrayList<LDAPAttributeDetails>();
			while (results.next()) {
				tmpList.add(new LDAPAttributeDetails(results.getLong("ID"), results.getString("LDAPPARAMETER"),
						results.getString("UPMPARAMETER"), results.getLong("UPMDATASOURCEID")));
			}

			return tmpList;
		}
    }
    
    @SMConsole(description = "Get the details of Ldap directory of user by loginName")
	public String getLdapAttributeForLoginName() {
    	try {
        	// Returns the LDAP attribute name mapped to the UPM "loginName" parameter. It returns
        	// null when no such row was loaded or when the lookup throws.
        	LDAPAttributeDetails ldapAttributeDetails =  ldapAttributeDetailsMap.get("loginName");
            if (ldapAttributeDetails == null) {
            	return null;
            }
            return ldapAttributeDetails.getLdapParamter();
    	} catch(Exception e){
    		LOG.error("LdapAttributeDetailsDAO getLdapAttributeForLoginName: Error in getting ldap attribute", e);
    		return null;
    	}
		
	}
    
    
}
