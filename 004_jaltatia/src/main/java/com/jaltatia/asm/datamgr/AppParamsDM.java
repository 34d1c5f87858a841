package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.ustore.AppParamsDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This class provides access to application parameters.
*/
public class AppParamsDM implements AppParamsAPI {
    
	private final Logger log = AsmLogger.getLogger(AppParamsDM.class);
       
	//Factory for the AppParams DAO
	CassandraDAOFactory<AppParamsDAO> appParamsDAOFactory = new CassandraDAOFactory<AppParamsDAO>();

	/** 
	 * API to get the AppParams object associated with appName.
	 * 
	 * @param appName  - the name of the application instance.
	 * @param cConnInfo - connection info for Cassandra.
	 * @return the AppParams object associated with appName.
	 */
	@Override 
	public AppParams getAppParamsByName(String appName,CassandraConnectionInfo cConnInfo) throws DMException{
		String fcn_name = "getAppParamsByName";
		AppParams appParams = null;
		// The level is read once so that the log strings are only built when finer logging is on.
		boolean isFiner = log.isFinerEnabled();
		if (isFiner){
	       	log.finer(fcn_name + ": enter, appName=" + appName);
		}
		AppParamsDAO appParamsDAO = getAppParamsDAO(cConnInfo);
		// Whatever the DAO returns, including null, is passed back without a check.
		appParams = appParamsDAO.getAppParamsByAppName(appName);
		
		if (isFiner){
	       	log.finer(fcn_name + ": leave, appParams=" + appParams);
		}
		return appParams;
		
	}
	
	/**
	 * API to get the AppParamsDAO object for the system.
	 * 
	 * @param cConnInfo - connection info for Cassandra.
	 * @return the AppParamsDAO object for the system.
	 */
	public AppParamsDAO getAppParamsDAO(CassandraConnectionInfo cConnInfo) throws DMException {
		String fcn_name = "getAppParamsDAO";
		AppParamsDAO dao =  appParamsDAOFactory.getDAOInstance(cConnInfo, AppParamsDAO.class); //get DAO instance for this connection
		// A null DAO becomes a DMException, so callers of this method never receive null.
		if (dao == null) {
			String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
		    log.error(msg);
	       	throw new DMException(msg);
		}
	    return dao;
	}


	/** 
	 * API to get the various keyspace replication strategy and options within this CSL cluster.
	 * 
	 * @param cConnInfo - connection info for Cassandra.
	 * @return the replication strategy and options for all keyspaces in this cluster.
	 */
	@Override 
	public Map<String, Set<NetworkTopologyInfo>> getAllNetworkTopologyKS(CassandraConnectionInfo cConnInfo) throws DMException {
		String fcn_name = "getAllNetworkTopologyKS";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner){
	       	log.finer(fcn_name + ": enter");
		}
		AppParamsDAO appParamsDAO = getAppParamsDAO(cConnInfo);

		// A new map is built on each call, keyed by application name. An empty name list yields an
		// empty map.
		Map<String, Set<NetworkTopologyInfo>> parms = new HashMap<String, Set<NetworkTopologyInfo>>();
		List<String> appNames = appParamsDAO.getAllNames();
		for (String appName : appNames) {
			if (isFinest){
	       		log.finest(fcn_name + ": retrieving NetworkTopologyInfo for appName=" + appName);
			}
        	// for each appName , get the NetworkTopologyInfo set
        	Set<NetworkTopologyInfo> ntiSet = appParamsDAO.getAllNetworkTopologyByAppName(appName);
        	// This runs before the null check, so an application whose set is null still appears
        	// as a key with a null value. A repeated name overwrites the earlier entry.
        	parms.put(appName,ntiSet);
        	// This check only protects the toArray call in the finest-level log.
        	if (ntiSet != null){
				if (isFinest){
	       			log.finest(fcn_name + ": appName=" + appName + ", ntiSet=" + Arrays.toString(ntiSet.toArray()));
				}
        	}
        }

		if (isFiner){
	       	log.finer(fcn_name + ": leave, parms.size=" + parms.size());
		}
        return parms;
	}
	

}
