/*
 * Caches one LdapConfig per LDAP directory, keyed by datasource name. Each entry is built from
 * upm_datasource joined with its name/value rows in upm_connectionparameter. init reloads the map
 * and sets the status, and updateDAO reruns init for changes to either table and then notifies the
 * registered DMListeners. The two console lookups rerun init first when the status is not OKAY.
 * getLdapConfigForUser finds a user's directory by asking AuthorizationDetailsDAO for that user's
 * datasource name. Listeners live in a static list shared by all instances.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.LdapConfig;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LdapConfigDAO extends DataAccessObject {
    /**
     * The map is cleared and refilled in place by init. It is keyed by datasourcename, so two
     * datasources with the same name leave only the last one read.
     */
    private final Map<String, LdapConfig> ldapConfigMap = new ConcurrentHashMap<String, LdapConfig>();
    protected static final String UPM_DATASOURCE = "UPM_DATASOURCE";
    
    private static final Logger LOG = Logger.getLogger(LdapConfigDAO.class);
     /**
      * Joins upm_connectionparameter once per setting and filters each alias by name, which turns
      * eight name/value rows into one wide row. Because the joins are inner, a datasource missing
      * any of the eight settings is left out entirely, and a setting listed twice yields extra
      * rows.
      */
     private static final String INIT_QUERY = "SELECT upm_datasource.id, upm_datasource.datasourcename, upm_datasource.ldapschemaattribute,"
             + " u1.value as address, u2.value as allowDeletions, u3.value as base,"
             + " u4.value as filter, u5.value as port, u6.value as principal, u7.value as ssl, u8.value as password"
             + " FROM upm_datasource INNER JOIN upm_connectionparameter AS u1 ON upm_datasource.id = u1.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u2 ON upm_datasource.id = u2.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u3 ON upm_datasource.id = u3.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u4 ON upm_datasource.id = u4.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u5 ON upm_datasource.id = u5.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u6 ON upm_datasource.id = u6.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u7 ON upm_datasource.id = u7.umdatasourceid"
             + " INNER JOIN upm_connectionparameter AS u8 ON upm_datasource.id = u8.umdatasourceid"
             + " WHERE (u1.name='address')"
             + " AND (u2.name='allowDeletions')"
             + " AND (u3.name='base' )"
             + " AND (u4.name='filter' )"
             + " AND (u5.name='port' )"
             + " AND (u6.name='principal' )"
             + " AND (u7.name='ssl' )"
             + " AND (u8.name='password' ) ;";
      /**
       * A CopyOnWriteArrayList lets updateListeners remove a failing listener during its loop,
       * because the loop walks a snapshot of the list.
       */
      protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();
         
    @Override
    public final void init() {
    	LOG.info("init ENTER");
        final Object[] PARAMS = new Object[0];
        try {
        	// A DMException here is thrown before clear, so the old map survives a failed reload
        	// while the status becomes FAIL and an alarm is raised.
        	List<LdapConfig> tmpLdapConfigList = (List<LdapConfig>) dataSource.executeQuery(INIT_QUERY, PARAMS, getLdapConfigMapper());
            ldapConfigMap.clear();
            if (tmpLdapConfigList != null) {
                for (LdapConfig ldapConfig: tmpLdapConfigList) {
                    ldapConfigMap.put(ldapConfig.getDatasourceName(), ldapConfig);
                }
            }
            if (LOG.isFinestEnabled()) {
                LOG.finest("ldap config list : " + ldapConfigMap);
            }
            setStatus(DataMgr.Status.OKAY);
            LOG.fine("Set status to okay");
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);	
            GenericAlarmHandler.handleFailureEvent(this, e);
        }
        LOG.info("init EXIT");
        
    }

    @Override
    public final List<String> getDependentTables() {
        return Arrays.asList("upm_datasource", "upm_connectionparameter");
    }

    @Override
	protected final Object getMainCollection() {
        return ldapConfigMap;
    }

    @Override
    public final void updateDAO(DAOTableEvent tableEvent) {
        String tableName = tableEvent.getTableName();
        // Events on upm_datasource or upm_connectionparameter reload the cache here.
        if (tableName.equalsIgnoreCase(UPM_DATASOURCE) || tableName.equalsIgnoreCase("UPM_CONNECTIONPARAMETER")) {
            if (LOG.isFineEnabled()) {
                LOG.fine("LdapConfigDAO updateDAO(): " + tableEvent);
            }
			// The listeners are then notified with null and a fresh Object, which is a bare change
			// signal. This happens even when the reload failed.
			init();
                        /* propagate change to Listeners */
                        updateListeners(null, new Object());
        }
    }

    protected final LdapConfigMapper getLdapConfigMapper() {
        return new LdapConfigMapper();
    }

    static class LdapConfigMapper implements ResultSetMapper {
        @Override
		public List<LdapConfig> mapResults(ResultSet results) throws SQLException, DMException {

			List<LdapConfig> tmpList = new ArrayList<LdapConfig>();
			while (results.next()) {
				// allowDeletions and ssl are read with getBoolean and port with getInt, so a SQL
				// NULL in those columns gives false or 0.
				tmpList.add(new LdapConfig(results.getString("datasourcename"), results.getString("ldapschemaattribute"),
						results.getString("address"), results.getBoolean("allowDeletions"), results.getString("base"), 
						results.getString("filter"), results.getInt("port"), results.getString("principal"), 
						results.getBoolean("ssl"), results.getString("password")));
			}

			return tmpList;
		}
    }
    
    @SMConsole(description = "Get the list and details of Ldap directories configured")
	public final List<LdapConfig> getLdapConfigList() {
        // Retries the load when the last init did not end OKAY. It then returns a new list of the
        // cached values, which callers can change without touching the cache.
        if (!DataMgr.Status.OKAY.equals(getStatus())) {
            init();
        }

        List<LdapConfig> ldapConfigs = new ArrayList<LdapConfig>();
        ldapConfigs.addAll(ldapConfigMap.values());

        return ldapConfigs;
	}
    
    @SMConsole(description = "Get the details of Ldap directory of user by loginName")
	public final LdapConfig getLdapConfigForUser(String loginName) {
        if (!DataMgr.Status.OKAY.equals(getStatus())) {
            init();
        }

        try {
        	ZephyrDM zephyrDM = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        	AuthorizationDetailsDAO authorizationDetailsDAO = zephyrDM.getAuthorizationDetailsDAO();
        	// Example: if AuthorizationDetailsDAO reports datasource "dirA" for the user, the
        	// result is the cached entry under "dirA", or null if that directory was not loaded. A
        	// user with no datasource, or any exception, also yields null.
        	String dataSource = authorizationDetailsDAO.getDataSourceForUser(loginName);
        	if(dataSource == null) {
        		return null;
        	}
        	return ldapConfigMap.get(dataSource);
        	} catch(Exception e){
        		LOG.error("Error in getting ldap details of user", e);
        		return null;
        	}
		
	}
    public void registerListener(DMListener listener) {
        // Registration adds to the static list, so the listener is shared by all instances of this
        // DAO.
        LISTENERS.add(listener);
    }

    public void removeListener(DMListener listener) {
        LISTENERS.remove(listener);
    }

    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        // Each listener is called in turn. An Exception is logged and the loop continues; a
        // NoClassDefFoundError also unregisters that listener. Other Errors are not caught and end
        // the loop.
        for (DMListener listener : LISTENERS) {
            try {
                listener.objectChanged(oldObj, newObj);
            } catch (Exception nce) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName(), nce);
            } catch (NoClassDefFoundError nce) {
                // Unregister the listener if the class is not found at the listener end.
                LOG.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from " + this.getClass().getName());
                LOG.error("Error is: ", nce);
                LOG.error("Unregistering the listener " + listener + " from " + this.getClass().getName());
                removeListener(listener);
            }
        }
    }


}
