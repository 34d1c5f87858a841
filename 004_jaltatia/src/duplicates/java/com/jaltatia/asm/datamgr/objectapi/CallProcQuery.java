package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Allow methods in the object-level API to be implemented remotely by having
 * them compose and send queries to other hosts in the cluster.  This suite
 * of classes is heavily dependent upon the Data Distribution Layer (DDL).
 */
public class CallProcQuery implements SipMonitorQueryIntf, CallRoutingTestQueryIntf {

    // Holds the DDL member object associated with this instance of
    // the query class.
    private final DataDistLayerMember ddlMember;
    
    /**
     * Constructor.
     * 
     * @param member DataDistLayerMember object
     */
    public CallProcQuery(DataDistLayerMember member) {
    	
        ddlMember = member;
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorQueryDowns()
     */
    public List<MonitoredEntity> sipMonitorQueryDowns() {
    	
        // Each call here sends a fresh summary query to all hosts, then one more cluster-wide
        // query per listed entity. Partially up entities come first in the result, then the down
        // ones.
        MonitorSummary tmp = sipMonitorSummaryQuery();
        List<String> down = new ArrayList<String>();
        down.addAll(tmp.getPartiallyUp());	// Add partially up entities to list
        down.addAll(tmp.getDown());
        return sipMonitorQueryList(down);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorQueryNotMonitored()
     */
    public List<MonitoredEntity> sipMonitorQueryNotMonitored() {
    	
        MonitorSummary tmp = sipMonitorSummaryQuery();
        return sipMonitorQueryList(tmp.getNotMonitored());
    }

    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorQueryAll()
     */
    public List<MonitoredEntity> sipMonitorQueryAll() {
    	
        MonitorSummary tmp = sipMonitorSummaryQuery();
        return sipMonitorQueryList(tmp.getAll());
    }

    public List<String> sipMonitorQueryAllEntityNamesOnly() {
    	
        MonitorSummary tmp = sipMonitorSummaryQuery();
        return tmp.getAll();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorQueryList(java.util.List)
     */
    public List<MonitoredEntity> sipMonitorQueryList(List<String> entityList) {
    	
        // Sends one cluster-wide query per name. A name no host answers with a MonitoredEntity is
        // dropped, so the result can be shorter than the input and positions do not line up. A
        // null list throws NullPointerException.
        List<MonitoredEntity> meList = new ArrayList<MonitoredEntity>();
        for(String entityName : entityList) {
	    	MonitoredEntity me = retrieveMonitoredEntity(entityName);
            if (me != null) {
            	meList.add(me);
            }
        }
        return meList;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorGetStatus(int)
     */
    public String sipMonitorGetStatus(int statusTimeoutInt) {
    	
        return "UP";
    }

    /**
     * Retrieve a data object of a single SIP Monitor entity from the hosts in
     * the cluster.
     * 
     * @param entityName name of the entity
     * @return MonitoredEntity data object
     */
    private MonitoredEntity retrieveMonitoredEntity(String entityName) {
    	
    	// Takes the first MonitoredEntity found among the host replies and ignores the rest.
    	// Returns null when the map is null or holds none.
    	String[] querySpecification = {"query entity", entityName};
		DataDistLayerMessage query = new DataDistLayerMessage(
			DataDistLayerMessage.TargetAppId.SIPMONITOR, 
			1, 
			querySpecification);
        Map<DataDistLayerMemberAddr, Object> responses = ddlMember.queryAllHosts(query);
        if (responses != null) {
            for (Object val : responses.values()) {
                if  (val instanceof MonitoredEntity) {
                    return (MonitoredEntity) val;
                }
            }
        }
    	return null;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.objectapi.SipMonitorQueryIntf#sipMonitorSummaryQuery()
     */
    public MonitorSummary sipMonitorSummaryQuery() {
    	
    	String[] querySpecification = {"query summary"};
		DataDistLayerMessage query = new DataDistLayerMessage(
			DataDistLayerMessage.TargetAppId.SIPMONITOR, 
			1, 
			querySpecification);
		Map<DataDistLayerMemberAddr, Object> responses = ddlMember.queryAllHosts(query);
		if (responses != null) {
	        for (Object val : responses.values()) {
	            if  (val instanceof MonitorSummary) {
	                return (MonitorSummary) val;
	            }
	        }
		}
    	// Never returns null. With no MonitorSummary reply, this falls back to one built from
    	// null.
    	return new MonitorSummary(null);
    }

    /**
     * Request a demand test of a single SIP Monitor entity from the hosts in
     * the cluster.
     * 
     * @param entityName name of the entity
     * @return the first string response, or a message if there is none
     */
    public String demandTest(String entityName) {
    	
    	String[] querySpecification = {"demand test", entityName};
		DataDistLayerMessage query = new DataDistLayerMessage(
			DataDistLayerMessage.TargetAppId.SIPMONITOR, 
			1, 
			querySpecification);
        // A null map gives "No response". A map with no String value, including an empty one,
        // falls through to "No valid response".
        Map<DataDistLayerMemberAddr, Object> responses = ddlMember.queryAllHosts(query);
        if (responses != null) {
            for (Object val : responses.values()) {
                if  (val instanceof String) {
                    return (String) val;
                }
            }
        } else {
        	return "No response";
        }
    	return "No valid response";
    }

	/* (non-Javadoc)
	 * @see com.jaltatia.asm.datamgr.objectapi.CallRoutingTestQueryIntf#doTestCall(com.jaltatia.asm.datamgr.objectapi.CallRoutingTestInput)
	 */
    public CallRoutingTestResult doTestCall(CallRoutingTestInput callRoutingTestInput) {
    	
    	// Hosts are asked one at a time in getMembers order, and the first non-null reply wins, so
    	// later hosts are not queried. Returns null when there are no members or every reply is
    	// null. A non-null reply of another type throws ClassCastException.
    	List<DataDistLayerMemberAddr> clusterMembers = ddlMember.getMembers();
    	CallRoutingTestResult retVal = null;
    	DataDistLayerMessage ddlMessage = new DataDistLayerMessage(
			DataDistLayerMessage.TargetAppId.ASM_CALL_PROC_SERVLET,
			0,
			callRoutingTestInput);
    	
        for(DataDistLayerMemberAddr hostId : clusterMembers) {
        	retVal = (CallRoutingTestResult) ddlMember.queryHost(hostId, ddlMessage);
        	if(retVal != null) {
        		return retVal;
        	}
        }
        return null;
    }
}
