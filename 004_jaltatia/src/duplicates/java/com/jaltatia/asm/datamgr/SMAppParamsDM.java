/*
 * Exposes application-parameter lookups by handing each call to an AppParamsDM it creates itself,
 * always passing null as that delegate's second argument. The DataAccessObject hooks do nothing
 * here: replication events are ignored, no dependent tables or main collection are reported, and
 * init sets the status to OKAY without checking anything.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SMAppParamsDM extends DataAccessObject {
    private final Logger log = AsmLogger.getLogger(SMAppParamsDM.class);
    /**
     * Created with each instance, and both lookups go through it, so this class keeps no state of
     * its own.
     */
    AppParamsDM appParamsDM = new AppParamsDM();
    
    /**
     * Retrieve the app params by application name
     * 
     * @param appName
     * @return
     * @throws DMException
     */
    public AppParams getAppParamsByName(String appName) throws DMException {
    	return appParamsDM.getAppParamsByName(appName, null);
    }

    /**
      * Retrieve all network topology keyspaces
      *
      * @return
      * @throws DMException
      */
    public Map<String, Set<NetworkTopologyInfo>> getAllNetworkTopologyKS() throws DMException {
    	return appParamsDM.getAllNetworkTopologyKS(null);
    }
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        
        
    }

    @Override
    public List<String> getDependentTables() {
        
        // Returns null rather than an empty list, so any caller of this hook must allow for null.
        return null;
    }

    @Override
    protected Object getMainCollection() {
        
        return null;
    }

    @Override
    public void init() {
        
        setStatus(Status.OKAY);
    }

}
