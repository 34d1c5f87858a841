/*
 * Caches the name/value rows of the asmlocalparm table, read from the asmlocal database URL, in a
 * concurrent map. init() loads every row into a fresh map and sets the status. setParameter()
 * writes through to the table, with an update or an insert when nothing was updated, then changes
 * the map and notifies listeners, while updateLocally() changes only memory. A change to
 * MIN_SM_VERSION, on reload or on set, can lead to a JGroups version switch through
 * DataDistLayerFactory, and table events are ignored.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.jdbc.DAOResult;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf;
import com.jaltatia.asm.datamgr.objectapi.GlobalParm;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalParamDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(LocalParamDAO.class);
    
    public static final String unknownName = "<Not Named>";
    
    /**
     * init() replaces the map whole and the setters change it in place; as a concurrent map it
     * lets getParameter() read without the monitor that setParameter() holds.
     */
    private ConcurrentMap<String,String> localParamMap = new ConcurrentHashMap<String,String>();
    
    protected final String getAllKeyValues = "SELECT * FROM asmlocalparm";
    /**
     * Its parameters are the value and then the name, the reverse of the insert's order.
     */
    protected final String updateKeyValue = "UPDATE asmlocalparm SET value=? WHERE name=?";
    protected final String insertKeyValue = "INSERT INTO asmlocalparm (name, value) VALUES (?, ?)";
    
    

    /**
     * Builds a new mapper on each call, which reads the name and value columns of every row into a
     * HashMap; a later row with the same name overwrites an earlier one.
     */
    protected final ResultSetMapper getAllFieldsMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                Map<String,String> map = new HashMap<String,String>();
                while (rs.next()) {
                    map.put(rs.getString("name"), rs.getString("value"));
                }
                return map;
            }
        };
    }
    
    
	public LocalParamDAO() {
		super(true);
	}
	
	
    @Override
    public String getDBURL() {
        return DatabaseConfig.getInstance().getUrl("asmlocal");
    }
    

    @Override
    public Object getMainCollection() {
        return localParamMap;
    }

    
    @Override
	public void init() {
        try {
            // The map is replaced before the query runs, so if loading fails it stays empty and
            // getParameter() returns null for every name until a later init() succeeds.
            localParamMap = new ConcurrentHashMap<String,String>();
    		Object[] params = new Object[] {  };
            Map <String, String> map = 
                (Map <String, String>) dataSource.executeQuery(getAllKeyValues, params, getAllFieldsMapper());
            for (Map.Entry <String, String> entry : map.entrySet() ) {
            	localParamMap.put(entry.getKey(), entry.getValue());
            }
            setStatus(DataMgr.Status.OKAY);
        }
        catch (Exception e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
        }    
	}
	
	
    @Override
    public DataMgr.Status reinit() {
        // Clear any queued events before reloading, then switch the JGroups
        // version if the reloaded MIN_SM_VERSION requires a different one.
        eventQueue.clear();
        // The old value is read before init() replaces the map; when it is missing or empty a
        // fixed default is used, so the comparison always has an old version.
        String oldValue = localParamMap.get("MIN_SM_VERSION");
        if (oldValue == null || oldValue.length() == 0) {
            oldValue = "8000";
        }
        init();
        if (failed()) {
            return getStatus();
        }
        String newValue = localParamMap.get("MIN_SM_VERSION");
        // No switch happens when the reloaded map has no MIN_SM_VERSION; otherwise only a
        // different JGroupsVersion.getVersion() result triggers changeJgroupVersion().
        if (newValue != null && (GroupCommIntf.JGroupsVersion.getVersion(oldValue) != GroupCommIntf.JGroupsVersion.getVersion(newValue))) {
        	DataDistLayerFactory.getInstance().changeJgroupVersion(newValue);
        }
        return DataMgr.Status.OKAY;
    }
   

    @Override
    public List<String> getDependentTables() {
        List<String> tables = new ArrayList<String>();
        tables.add("asmlocalparm");
        return tables;
    }
    

	@Override
	public void updateDAO(DAOTableEvent tableEvent) {
		// Table events are ignored by this DAO
	}

    
	/**
	 * Synchronized, so two writers cannot interleave the update-then-insert steps for the same
	 * name. The old value is captured before the map changes, so listeners receive both values.
	 */
	public synchronized void setParameter(String parameterName, String parameterValue) {
        try {
            GlobalParm oldParam =  new GlobalParm(parameterName, localParamMap.get(parameterName));
            GlobalParm newParam = new GlobalParm(parameterName, parameterValue);
            Object[] params = new Object[] { parameterValue, parameterName };
            DAOResult result = dataSource.executeUpdate(updateKeyValue, params);
            // An empty update result is taken to mean that no row has this name. Example: the
            // first set of a new name runs the UPDATE, gets nothing back, then runs the INSERT.
            if (result.empty()) {
                params = new Object[] { parameterName, parameterValue };
                dataSource.executeUpdate(insertKeyValue, params);
            }
            localParamMap.put(parameterName, parameterValue);
            updateListeners(oldParam, newParam);
            if ("MIN_SM_VERSION".equals(oldParam.getParam())) {
            	processMinSmVersion(oldParam, newParam);
            }
        }
        catch (DMException e) {
            // A DMException from either statement skips the map change and the listener notice.
            log.error("could not update asmlocalparm table", e);
        }
    }
	
	
	
	/**
	 * Allows methods external to the parameter table update to initiate a jgroup version
	 * distribution.
	 */
	protected void processMinSmVersion(GlobalParm oldParam, GlobalParm newParam) {
		// Acts only when the value really changed. When the JGroups version also differs, the
		// other members are notified; if that notice cannot be sent, only the map entry is put
		// back to the old value.
		if ((oldParam.getValue() == null && newParam.getValue() != null) || !oldParam.getValue().equals(newParam.getValue())) {
			if (log.isFineEnabled()) log.fine("processMinSmVersion: Old Jar=" + 
					GroupCommIntf.JGroupsVersion.getVersion((String)oldParam.getValue()) + ", New Jar=" + 
					GroupCommIntf.JGroupsVersion.getVersion((String)newParam.getValue()));
			if (GroupCommIntf.JGroupsVersion.getVersion((String)oldParam.getValue()) != GroupCommIntf.JGroupsVersion.getVersion((String)newParam.getValue())) {
				if (!DataDistLayerFactory.getInstance().notifyMembersForJgroupsVersion((String)newParam.getValue())) {
					log.warn("setParameter: Unable to send out message to change min_sm_version to " + oldParam.getParam() + ".  Reverting to " + oldParam.getValue());
					localParamMap.put(oldParam.getParam(), (String) oldParam.getValue());
				}
			}
		}
	}
	
    /**
     * Alter the parameter only on the local ASM in memory.   
     */
    public void updateLocally(String parameterName, String parameterValue) {
    	// ConcurrentHashMap refuses null keys and null values, so a call with a null argument is
    	// ignored.
    	if (parameterName != null && parameterValue != null) {
	            GlobalParm oldParam =  new GlobalParm(parameterName, localParamMap.get(parameterName));
	            GlobalParm newParam = new GlobalParm(parameterName, parameterValue);    		
	            localParamMap.put(parameterName, parameterValue);
	            updateListeners(oldParam, newParam);
    	}
    }

    /**
     * Reads the map without locking and returns null for a name that has no entry.
     */
    public String getParameter(String parameterName) {
        return localParamMap.get(parameterName);
    }
    
}
