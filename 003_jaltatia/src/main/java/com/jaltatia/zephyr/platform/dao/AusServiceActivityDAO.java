/*
 * Keeps in-memory counters keyed by a service name-and-version string, with no backing table. init
 * binds the DAO to the map held by AusServiceActivityMapDS, and increment, decrement, set, get and
 * remove then act on it atomically per key. init must run before any counter call.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores, increments and decrements the service utilization with version in EDP
 * 
 */

public class AusServiceActivityDAO extends DataAccessObject {

	//Map: service+Version -> Number of Utilization
	private AtomicLongMap<String> activityMap;
	
	private final static Logger log = AsmLogger.getLogger(AusServiceActivityDAO.class);
	
	public AusServiceActivityDAO(){
		super(false);
		log.finer("Instantiated AusServiceActivityDAO");
	}
	
	/**
	 * Nothing to update; this DAO has no backing table.
	 */
	public void updateDAO(DAOTableEvent tableEvent){
		// nothing yet;
	}

	/**
	 * No tables for now
	 */
	public List<String> getDependentTables() {
		return null;
	}

	protected Object getMainCollection() {
		return null;
	}
	
	/**
	 * Binds activityMap to the static shared map, so every instance of this DAO counts into the
	 * same totals, then reports OKAY.
	 */
	public void init() {
		log.finer("init Enter");
		activityMap = AusServiceActivityMapDS.getActivityMap();
		setStatus(DataMgr.Status.OKAY);
		log.finer("init Exit");
	}
	
	/**
	 * A key not yet present starts from zero, so its first increment returns 1 and a decrement on
	 * it returns -1.
	 */
	public final long increment(final String serviceNameVersion){
		return activityMap.incrementAndGet(serviceNameVersion);
	}
	
	public final long decrement(final String serviceNameVersion){
		return activityMap.decrementAndGet(serviceNameVersion);
	}
	
	public final void set(final String serviceNameVersion, final long countValue){
		activityMap.put(serviceNameVersion, countValue);
	}
	
	/**
	 * Returns 0 for a key never set or already removed.
	 */
	public final long get(final String serviceNameVersion){
		return activityMap.get(serviceNameVersion);
	}
	
	public final void remove(final String serviceNameVersion){
		activityMap.remove(serviceNameVersion);
	}
	
	public final Set<Map.Entry<String, Long>> readAll(){
		return activityMap.asMap().entrySet();
	}
	
	public final Set<String> getActivityServiceList(){
		return activityMap.asMap().keySet();
	}
}
