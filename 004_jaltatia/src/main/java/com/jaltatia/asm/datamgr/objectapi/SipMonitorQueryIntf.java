/*
 * Query contract for SIP monitoring: a summary, entity lists filtered by state or by name, a test
 * run on demand against one named entity, and a lookup from a numeric state code to a status
 * string.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.util.List;

public interface SipMonitorQueryIntf {
	MonitorSummary sipMonitorSummaryQuery();
	List<MonitoredEntity> sipMonitorQueryDowns();
	List<MonitoredEntity> sipMonitorQueryAll();
	List<String> sipMonitorQueryAllEntityNamesOnly();  // only returns entity names
	List<MonitoredEntity> sipMonitorQueryList( List<String> entityNames );
	List<MonitoredEntity> sipMonitorQueryNotMonitored();
	String demandTest( String entityName );
	String sipMonitorGetStatus( int stateCode );
}
