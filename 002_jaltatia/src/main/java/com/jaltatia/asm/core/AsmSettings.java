package com.jaltatia.asm.core;

import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The AsmSettings class loads the ASM Local Database parameter values 
 */

public class AsmSettings extends LocalSettings {
	
	static { loadLocalSettings(AsmConstants.SM_LOCAL_PARAMETERS.class); }

	/**
	 * Whether an alarm should be raised immediately
	 */
	public static boolean getAlarmImmediately() {
		try {
			return Boolean.parseBoolean(getLocalParameter("ALARM_IMMEDIATELY"));
    	} catch (NumberFormatException npe) {
    		return false;
    	}
	}

	/**
	 * Get the number of times an Asset monitoring request should
	 * by retried
	 */
	public static int getAssetMonitoringRetries() {
		try {
			return Integer
					.parseInt(getLocalParameter("ASSET_MONITORING_RETRIES"));
		} catch (NumberFormatException npe) {
			return 2; // default value is 2
		}
	}

	/**
	 * Whether to shift Bulk Updates to the top of the pending
	 * update list ASAP or not
	 */
	public static boolean getBulkUpdateASAP() {
		try {
			return Boolean.parseBoolean(getLocalParameter("BULK_UPDATE_ASAP"));
    	} catch (NumberFormatException npe) {
    		return false;
    	}
	}
	
	public static int getRetainEventsThreshold() {
		try {
			return Integer.parseInt(getLocalParameter("RETAIN_EVENTS_THRESHOLD"));
		} catch (NumberFormatException npe) {
			return 100;
		}
	}
	
	/**
	 * @return time in milliseconds to retain Connection Preserved request 
	 */
	static public long getConnectionPreservedTime() {
		final long defaultTime = 300000;
		try {
			return 60000L * Integer.parseInt(getLocalParameter("CONN_PRESERVED_CALL_LENGTH"));
		} catch (NumberFormatException npe){
			return defaultTime;
		}
	}
	
	/**
	 * @return time in milliseconds to wait for synchronization to complete  
	 */
	static public long getIPTCMSyncTimeout() {
		final long defaultTime = 8 * 60 * 60 * 1000; // 8 hours
		try {
			return 60 * 1000L * Integer.parseInt(getLocalParameter("IPTCM_SYNC_TIMEOUT"));
		} catch (NumberFormatException npe){
			return defaultTime;
		}
	}

	/**
	 * @return batch size for retrieving zone files
	 */
	public static Integer getZonefileBatchSize() {
		try {
			return Integer.parseInt(getLocalParameter("ZONEFILE_BATCH_SIZE"));
		} catch (NumberFormatException npe) {
			return 100;
		}
	}
	
	/**
	 * Sets the database query timeout value on both data sources
	 * @param timeout
	 */
	static public void setDatabaseTimeout(int timeout) {
		DMFactory.getInstance().getDataSource().setQueryTimeout(timeout);
		DMFactory.getInstance().getLocalDataSource().setQueryTimeout(timeout);		
	}
	
	/**
	 * Sets the database retry count on both data sources
	 * @param retries
	 */
	static public void setDatabaseRetries(int retries) {
		DMFactory.getInstance().getDataSource().setQueryRetries(retries);
		DMFactory.getInstance().getLocalDataSource().setQueryRetries(retries);
	}
	
	/**
	 * @return inter cluster audit interval in milliseconds
	 */
	static public Long getFragAuditInterval() {
		try {
			return 1000 * Long.parseLong(getLocalParameter("INTER_CLUSTER_AUDIT_INTERVAL"));
		} catch(Exception e) {
			return 3600000L;
		}
	}
	
	/**
	 * container should have this ratio to rejoin
	 */
	static public Double getFragRejoinThreshold() {
		try {
			return Double.parseDouble(getLocalParameter("INTER_CLUSTER_AUDIT_REJOIN_THRESHOLD"));
		} catch(Exception e) {
			return 0.5;
		}
	}
	
	/**
	 * @return CAC audit interval in milliseconds
	 */
	static public Long getFullCACAuditInterval() {
		try {
			return 60000 * Long.parseLong(getLocalParameter("CAC_AUDIT_INTERVAL"));
		} catch(Exception e) {
			return 7200000L;
		}
	}

	/**
	 * JGroup queue size threshold
	 */
	static public int getJGroupQueueThreshold() {
		try {
			return Integer.parseInt(getLocalParameter("JGROUP_QUEUE_THRESHOLD"));
		} catch(Exception e) {
			return Integer.parseInt(DDLConstants.JGROUP_QUEUE_THRESHOLD_DEFAULT);
		}
	}
	
	/**
	 * JGroup single host query timeout
	 */
	static public int getJGroupSingleHostQueryTimeout() {
		try {
			return Integer.parseInt(getLocalParameter("JGROUP_SINGLEHOST_QUERY_TIMEOUT"));
		} catch(Exception e) {
			return Integer.parseInt(DDLConstants.JGROUP_SINGLEHOST_QUERY_TIMEOUT_DEFAULT);
		}
	}
	
	/**
	 * CAC request time limit
	 */
	static public int getCACRequestTimeLimit() {
		try {
			return Integer.parseInt(getLocalParameter("CAC_REQUEST_TIME_LIMIT"));
		} catch(Exception e) {
			return Integer.parseInt(DMConstants.CacConstants.CAC_REQUEST_TIME_LIMIT_DEFAULT);
		}
	}
	
	/**
	 * CAC thread count threshold
	 */
	static public int getCACThreadCountThreshold() {
		try {
			return Integer.parseInt(getLocalParameter("CAC_THREAD_COUNT_THRESHOLD"));
		} catch(Exception e) {
			return Integer.parseInt(DMConstants.CacConstants.CAC_THREAD_COUNT_THRESHOLD_DEFAULT);
		}
	}
	
	/**
	 * CAC total query timeout
	 */
	static public int getCACTotalQueryTimeout ( ) {
		try {
			return Integer.parseInt(getLocalParameter("CAC_TOTAL_QUERY_TIMEOUT"));
		} catch(Exception e) {
			return Integer.parseInt(DMConstants.CacConstants.CAC_TOTAL_QUERY_TIMEOUT_DEFAULT);
		}
	}
	
	/**
	 * Threshold value of # of GSID to start a usage audit
	 */
	static public int getUsageAuditThreshold() {
		try {
			return Integer.parseInt(getLocalParameter("USAGE_AUDIT_GSID_THRESHOLD"));
		} catch (NumberFormatException npe) {
			return 100;
		}
	}
	
	static public int getUsageAuditTime() {
		try {
			return Integer.parseInt(getLocalParameter("USAGE_AUDIT_TIME"));
		} catch (NumberFormatException npe) {
			return 180;
		}
	}
	
	static public long getUsageAuditTimeout() {
		try {
			return Long.parseLong(getLocalParameter("USAGE_AUDIT_TIMEOUT"));
		} catch (NumberFormatException npe) {
			return 100;
		}
	}
	/**
	 * Splits the configured log attributes parameter into a list
	 * @param parameter
	 * @return list of configured log attributes, or null for all attributes
	 */
    static public List<String> getLogAttributes(String parameter)  {
    	
    	try{
	    	if(!parameter.startsWith("LOG_ATTRIBUTES_"))
				return null;
			
			String parameterVal = getLocalParameter(parameter);
			if(parameterVal == null || parameterVal.toLowerCase(Locale.getDefault()).startsWith("all"))
				 return null;
			
			List<String> retVal = new ArrayList<>();
			String paramArr[] = parameterVal.split(" ");
			for(String p:paramArr){
				if(p.equals(""))
					continue;
				retVal.add(p);
			}
			return retVal;
    	}catch(Exception e){
    		return null;
    	}
	}
    
    public static long getPollingSubscribesPerSecond() {
    	return pollingSubscribesPerSecond;
    }
    
    public static void setPollingSubscribesPerSecond(long newValue) {
    	pollingSubscribesPerSecond = newValue;
    }
    
    public static long getPollingSubscribeBaseRateIncrease() {
    	return pollingSubscribeBaseRateIncrease;
    }
    
    public static void setPollingSubscribeBaseRateIncrease(long newValue) {
    	pollingSubscribeBaseRateIncrease = newValue;
    }
    
    public static long getPollingSubscribeRateDecrease() {
    	return pollingSubscribeRateDecrease;
    }
    
    public static void setPollingSubscribeRateDecrease(long newValue) {
    	pollingSubscribeRateDecrease = newValue;
    }
    
    public static long getPollingSubscribeOverloadRateIncrease() {
    	return pollingSubscribeOverloadRateIncrease;
    }
    
    public static void setPollingSubscribeOverloadRateIncrease(long newValue) {
    	pollingSubscribeOverloadRateIncrease = newValue;
    }
    
    private static long pollingSubscribesPerSecond = AsmConstants.POLLING_SUBSCRIBES_PER_SECOND;
    private static long pollingSubscribeBaseRateIncrease = AsmConstants.POLLING_SUBSCRIBE_BASE_RATE_INCREASE;
    private static long pollingSubscribeRateDecrease = AsmConstants.POLLING_SUBSCRIBE_RATE_DECREASE;
    private static long pollingSubscribeOverloadRateIncrease = AsmConstants.POLLING_SUBSCRIBE_OVERLOAD_RATE_INCREASE;
}
