package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;

import java.util.Map;
import java.util.Set;

/**
 *
 * SMAppParamsDM is dynamic data manager that implement data operations of AppParamsDAO. 
 * It delegates to an AppParamsDM instance.
 */
public class SMAppParamsDM extends DynamicDataMgr {
	private final Logger log = AsmLogger.getLogger(SMAppParamsDM.class);
	
	/**
	 * Each SMAppParamsDM owns a separate AppParamsDM; all calls delegate to it.
	 */
	AppParamsDM appParamsDM = new AppParamsDM();

	/**
	 * Get the application param by name
	 * @param appName name of the application
	 * @return {@link com.jaltatia.ustore.objectapi.AppParams}
	 * @throws DMException
	 */
	public AppParams getAppParamsByName(String appName) throws DMException {
		// Always passes null as the second argument.
		return appParamsDM.getAppParamsByName(appName, null);
	}
	
	/**
	 * Get the list of keyspaces and host names of the C* servers where it replicates
	 * @throws DMException
	 */
	public Map<String, Set<NetworkTopologyInfo>> getAllNetworkTopologyKS() throws DMException {
		// Always passes null as the only argument.
		return appParamsDM.getAllNetworkTopologyKS(null);
	}
	
	/**
	 * Initialise SMAppParamsDM
	 */
	@Override
	public void init() {
		// Marks the status OKAY unconditionally. No connection or delegate check happens here.
		setStatus(DataMgr.Status.OKAY);
	}
}
