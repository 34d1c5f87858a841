/*
 * Polling alarm for a CAC bandwidth location condition, rechecked every minute both before and
 * after alarming. The inherited exception must be a CACBwLocException. Its location identity is
 * looked up through a LocationDAO from the DMFactory singleton, both to pick the retry count from
 * the location's latency settings and to decide the pool name passed to DMUtilities. Alarm and
 * clear arguments carry the location name and pool name, and the alarm also carries the retry
 * count.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.CACBwLocException;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.LocationDAO;
import com.jaltatia.asm.datamgr.objectapi.Location;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm to trigger when we have a overdraft for long beyond acceptable limit
 */
public class CACThresholdAlarm extends PollingAlarm {
	
	// 1 minute in milliseconds
	private final static long ALARM_RETRY_INTERVAL = 1000 * 60;

	public Object[] getAlarmEventArgs() {
		CACBwLocException bwLocExc = (CACBwLocException) exception;
		return new Object[] {bwLocExc.getLocationName(), getPreAlarm_MaxRetryCount(), getPoolName(bwLocExc)};
	}

	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_CCAC54003;
	}

	public Object[] getClearEventArgs() {
		CACBwLocException bwLocExc = (CACBwLocException) exception;
		return new Object[] {bwLocExc.getLocationName(), getPoolName(bwLocExc)};
	}

	public EventCode getClearEventCode() {
		return AsmLogger.OP_CCAC54004;
	}

	public long getPostAlarm_RetryInterval() {
		return ALARM_RETRY_INTERVAL;
	}

	public long getPreAlarm_RetryInterval() {
		return ALARM_RETRY_INTERVAL;
	}

	/*
	 * Number of one-minute retries before alarming, taken from the location's
	 * audio (error type 0) or multimedia alarm latency.
	 */
	public int getPreAlarm_MaxRetryCount() {
		Long id = ((CACBwLocException)this.exception).getLocationIdentity();
		int type = ((CACBwLocException)this.exception).getErrorType();
		// The location is looked up on every call, so a latency change shows on the next
		// evaluation.
		Location loc = getLocDAO().getLocation(id);	
		if(loc != null)
		return (type == DMConstants.CacConstants.AUDIO ? loc.getAudioAlarmLatency():loc.getMultimediaAlarmLatency());
		// When no location is found, no retries are taken before alarming.
		return 0;
	}

	public Object[] getWarnEventArgs() {
		return null;
	}

	public EventCode getWarnEventCode() {
		return null;
	}

	public boolean isSingularFailure() {
		return true;
	}

	protected LocationDAO getLocDAO() {
		return getDMFactory().getDataMgr(LocationDAO.class);
	}
	
	protected String getPoolName(CACBwLocException bwLocExc) {
		Location loc = getLocDAO().getLocation(bwLocExc.getLocationIdentity());
		// A missing location is treated as one that cannot borrow.
		return DMUtilities.getPoolName(bwLocExc.getErrorType(), false, loc != null && loc.getCanBorrow());
	}
	
	/**
	 * Overriding this changes where getLocDAO obtains its DAO.
	 */
	protected DMFactory getDMFactory() {
		return DMFactory.getInstance();
	}	
}
