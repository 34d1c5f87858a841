package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.AsmCallProcServletMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the SIP monitor and call routing test queries by sending
 * messages through the data distribution layer.
 */
public class CallProcQuery implements SipMonitorQueryIntf, CallRoutingTestQueryIntf {

	/**
	 * Every query in this class goes through this member. It is never replaced after construction.
	 */
	private final DataDistLayerMember ddlMember;
	/**
	 * @param ddlMember data distribution layer member used to send the queries
	 */
	public CallProcQuery(DataDistLayerMember ddlMember) {
		this.ddlMember = ddlMember;
	}
	
	//
	// performance monitoring  -- get status info from sipmonitor
	//
	
	/**
	 * returns list of entities that are either down or partially up/down
	 * @return {@link List} of {@link MonitoredEntity} objects
	 */
	public List<MonitoredEntity> sipMonitorQueryDowns() {
		// Makes a cluster query for the summary, and then one more query per listed entity.
		MonitorSummary summary = sipMonitorSummaryQuery();
		List<String> downEntities = new ArrayList<String>();
		// Partially-up entities come before down ones in the result.
		downEntities.addAll(summary.getPartiallyUp());
		downEntities.addAll(summary.getDown());
		return sipMonitorQueryList(downEntities);
	}
	
	/**
	 * returns list of entities that are not monitored
	 * @return {@link List} of {@link MonitoredEntity} objects
	 */
	public List<MonitoredEntity> sipMonitorQueryNotMonitored() {
		MonitorSummary summary = sipMonitorSummaryQuery();
		return sipMonitorQueryList(summary.getNotMonitored());
	}

	/**
	 * returns all entities that monitoring is capable of monitoring -- aka all known entities
	 * @return {@link List} of {@link MonitoredEntity} objects
	 */
	public List<MonitoredEntity> sipMonitorQueryAll() {
		MonitorSummary summary = sipMonitorSummaryQuery();
		return sipMonitorQueryList(summary.getAll());
	}
	
	/** 
	 * returns all entity names that monitoring is capable of monitoring -- aka all known entity names
	 * @return {@link List} of {@link String} objects
	 */
	public List<String>  sipMonitorQueryAllEntityNamesOnly() {
		MonitorSummary summary = sipMonitorSummaryQuery();
		return summary.getAll();
	}

	/** return MonitoredEntity instances for each entity in the supplied list.
	 * @param entityNames list of entity names
	 * @return {@link List} of {@link MonitoredEntity} objects
	 */
	public List<MonitoredEntity> sipMonitorQueryList(List<String> entityNames) {
		// convert list of entity names into list of monitored entities
		ArrayList<MonitoredEntity> ret = new ArrayList<MonitoredEntity>();
		// Names that get no MonitoredEntity back are dropped. The result can be shorter than the
		// input, so its positions do not line up with the names.
		for(String name : entityNames) {
			MonitoredEntity entry = retrieveMonitoredEntity(name);
			if (entry != null) {
				ret.add(entry);
			}
		}
		return ret;
	}
	
	/** return load factors of the entities in the supplied list.
	 * @param entityNames list of entity names
	 * @return {@link List} of load factor strings
	 */
	public List<String> sipMonitorLoadFactor(List<String> entityNames) {
		// convert list of entity names into list of loadfactor strings
		ArrayList<String> ret = new ArrayList<String>();
		// Names that get no String back are dropped. When any are missing, a load factor cannot be
		// matched to its name by position.
		for(String name : entityNames) {
			String loadfactor = retrieveLoadFactor(name);
			if (loadfactor != null) {
				ret.add(loadfactor);
			}
		}
		return ret;
	}

	/**
	 * return the current status of SIPMonitor.
	 * NOTE:  this routine always returns "UP"
	 * @param max
	 * 
	 * @return {@link String} indicating SIP Monitor status 
	 */
	public String sipMonitorGetStatus(int max){
		// Does not query the cluster, and max is ignored.
		return "UP"; 
	}
	
	/**
	 * query sipmonitor for the latest entity state
	 */
	private MonitoredEntity retrieveMonitoredEntity(String entityName) {
		String[] message = new String[2];
		message[0] = "query entity";
		message[1] = entityName;

		DataDistLayerMessage ddlMsg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SIPMONITOR, 
					1, message);
		// Several hosts may answer. Whichever matching value the map iteration reaches first is
		// returned, and the rest are ignored.
		Map<DataDistLayerMemberAddr, Object> responseMap = ddlMember.queryAllHosts(ddlMsg);
		// any response other than a MonitoredEntity is discarded
		if (responseMap != null) {
			for (Object response : responseMap.values()) {
				if (response instanceof MonitoredEntity) {
					return (MonitoredEntity) response;
				}
			}
		}
		return null;
	}
	
	/**
	 * query sipmonitor for the latest load factor of an entity
	 * @param entityName name of the entity
	 * @return {@link String} load factor of the entity, or null if none was returned
	 */
	private String retrieveLoadFactor(String entityName) {
		String[] message = new String[2];
		message[0] = "query loadfactor";
		message[1] = entityName;

		DataDistLayerMessage ddlMsg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SIPMONITOR, 
					1, message);
		Map<DataDistLayerMemberAddr, Object> responseMap = ddlMember.queryAllHosts(ddlMsg);
		// any response other than a String is discarded
		if (responseMap != null) {
			for (Object response : responseMap.values()) {
				if (response instanceof String) {
					return (String) response;
				}
			}
		}
		return null;
	}
	
	/**
	 * return summary status of all entities in sipmonitor.
	 * If no summary is returned, an empty MonitorSummary built from null is returned.
	 */
	public MonitorSummary sipMonitorSummaryQuery() {
		String[] message = new String[1];
		message[0] = "query summary";
		DataDistLayerMessage ddlMsg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SIPMONITOR, 
					1, message);
		// A single matching answer from any host is enough.
		Map<DataDistLayerMemberAddr, Object> responseMap = ddlMember.queryAllHosts(ddlMsg);
		// any response other than a MonitorSummary is discarded
		if (responseMap != null) {
			for (Object response : responseMap.values()) {
				if (response instanceof MonitorSummary) {
					return (MonitorSummary) response;
				}
			}
		}
		// if we've reached this point, there must have been an error -- supply a MonitorSummary instance as the return value
		return new MonitorSummary(null);
	}
	
	/**
	 * Sends a 'demand test' query to SIPMonitor.
	 *
	 * @param entityName String indicating the name of the entity to be tested.
	 */
	public String demandTest(String entityName) {
		String[] message = new String[2];
		message[0] = "demand test";
		message[1] = entityName;
		DataDistLayerMessage ddlMsg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SIPMONITOR, 
					1, message);
		Map<DataDistLayerMemberAddr, Object> responseMap = ddlMember.queryAllHosts(ddlMsg);

		// A null map is reported differently from a map that holds no String answer, so callers
		// can tell the two cases apart.
		if (responseMap == null) {
			return "No response"; 
		}
		// any response other than a String is discarded
		for (Object response : responseMap.values()) {
			if (response instanceof String) {
				return (String) response;
			}
		}
		return "No valid response";
	}

	/**
	 * Sends the test call to each cluster member in turn.
	 * @return  the first non-null CallRoutingTestResult, or null if no member returned one
	 */
	@Override
	public CallRoutingTestResult doTestCall(CallRoutingTestInput callRoutingTestInput) {
		// Members are tried in the order given here. An empty list means no query is sent and null
		// is returned.
		List<DataDistLayerMemberAddr> clusterMembers = ddlMember.getMembers();
		DataDistLayerMessage ddlMessage = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.ASM_CALL_PROC_SERVLET, AsmCallProcServletMessages.CALL_ROUTING_TEST,
                callRoutingTestInput);
		CallRoutingTestResult result = null;
		for(DataDistLayerMemberAddr hostId : clusterMembers) {
			// The cast throws ClassCastException if a host answers with any other type. A null
			// answer moves on to the next member.
			result = (CallRoutingTestResult)ddlMember.queryHost(hostId, ddlMessage);
			if (result != null) {
				break;
			}
		}
		return result; 
	}	
	
}
