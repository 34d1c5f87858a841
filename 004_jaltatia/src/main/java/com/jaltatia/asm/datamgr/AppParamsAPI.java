package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;

import java.util.Map;
import java.util.Set;

/**
 * Each call takes its own Cassandra connection info, so one implementation can serve lookups
 * against any connection the caller passes. Failures are reported as DMException.
 */
public interface AppParamsAPI {

	/**
	* API to get the AppParams object associated with appName.
	*
	* @param appName - the name of the application instance.
	* @param cConnInfo - connection info for Cassandra.
	* @return the AppParams object associated with appName.
	*/
	AppParams getAppParamsByName(String appName, CassandraConnectionInfo cConnInfo)
		throws DMException;

	/**
	* API to get the various keyspace replication strategy and options within this CSL cluster.
	*
	* @param cConnInfo - connection info for Cassandra.
	* @return the replication strategy and options for all keyspaces in this cluster.
	*/
	Map<String, Set<NetworkTopologyInfo>> getAllNetworkTopologyKS(CassandraConnectionInfo cConnInfo)
		throws DMException;
}
