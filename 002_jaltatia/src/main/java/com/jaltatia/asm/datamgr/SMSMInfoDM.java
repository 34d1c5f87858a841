/*
 * Provides SMInfo records by delegating single-record get, set and delete to SMInfoDM. Bulk reads
 * go through getAllSMInfo, which also stores the list it fetched in a static time-eviction cache.
 * getCachedSMInfos serves that cached list until it goes stale and then reloads it, so every
 * instance shares one cached copy.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.TimeEvictionCache;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SMSMInfoDM extends DynamicDataMgr {
	
	/**
	 * Static, so all instances share it; entries count as stale five minutes (300000 ms) after
	 * they were last set.
	 */
	private static TimeEvictionCache<ArrayList<SMInfo>> timeEvictionCache = new TimeEvictionCache<ArrayList<SMInfo>>(
			TimeUnit.MINUTES.toMillis(5));
	
	private final Logger log = AsmLogger.getLogger(SMSMInfoDM.class);
	
	SMInfoDM smInfoDM = new SMInfoDM();

	@Override
	public void init() {
		setStatus(Status.OKAY);
	}
	
	public void setSMInfo(SMInfo smInfo) throws DMException {
		smInfoDM.setSMInfo(smInfo);
	}
	
	public SMInfo getSMInfo(long asmInstId) throws DMException {
		return smInfoDM.getSMInfo(asmInstId);
	}
	
	public ArrayList<SMInfo> getCachedSMInfos() throws DMException{
		String fcn_name = "getCachedSMInfos";
		boolean isFinest = log.isFinestEnabled();
		
		ArrayList<SMInfo> smInfos = new ArrayList<SMInfo>();
		
		// While the cache is fresh the store is not queried, so SMInfo records changed through
		// setSMInfo or deleteSMInfo can stay out of date for up to five minutes.
		boolean stale = timeEvictionCache.isStale();
		if (!stale) {
			if (isFinest) {
				log.finest(fcn_name + ": Leave with previous collection of smInfos, as it is not stale");
			}

			return timeEvictionCache.getCachedData();
		}
		
		// Reloading through getAllSMInfo also refreshes the cache, which restarts the five-minute
		// window.
		getAllSMInfo(smInfos);
		
		return smInfos;
	}
	
	public void getAllSMInfo(ArrayList<SMInfo> smInfos) throws DMException {
		smInfoDM.getAllSMInfo(smInfos);
		
		// The cache is refreshed on every call, including direct calls that bypass
		// getCachedSMInfos.
		timeEvictionCache.setCachedData(smInfos);
	}
	
	public void deleteSMInfo(long asmInstId) throws DMException {
		smInfoDM.deleteSMInfo(asmInstId);
	}
}
