package com.jaltatia.asm.datamgr.dynamic;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmRecoveryIntf;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.common.logging.client.Logger;

/**
 * This class implements {@link GenericAlarmRecoveryIntf} which will
 * attempt to "fix" itself should there be an alarm raised which indicates that
 * this DDM is in trouble.
 * 
 */
public abstract class DynamicDataMgr extends DataMgr implements GenericAlarmRecoveryIntf {
	
	/*
	 * Get Logger for this class
	 */
	private static final Logger log = AsmLogger.getLogger(DynamicDataMgr.class);

	public DynamicDataMgr() {
		super();
	}

	public DynamicDataMgr(boolean supportsListeners) {
		super(supportsListeners);
	}
	
	/**
	 * Default handling of object changes: logs a warning and takes no action.
	 */
	public void objectChanged(Object oldObject, Object newObject)
	{
		log.warn("objectChanged: Not implemented for " + getClass().getSimpleName() + ", " +
				"by default we will take no action on the update which could lead to inconsistencies in data. " +
				"Old=" + oldObject + ", New=" + newObject);
	}
	
	/**
	 * Attempt to recover the state of this {@link DataMgr} if it has failed.  If the DDM
	 * has not failed, it will not run init() as there is no work to be done.
	 */
	public boolean preAlarmAttemptRecovery(GenericAlarm alarmToCheck) {
		return isCorrected();
	}
	
	/**
	 * Attempt to recover the state of this {@link DataMgr} if it has failed.  If the DDM
	 * has not failed, it will not run init() as there is no work to be done.
	 */
	public boolean postAlarmAttemptRecovery(GenericAlarm alarm) {
		return isCorrected();
	}

	/**
	 * Checks the status of the DDM and attempts to re-init() it in case of failure.
	 * @return true if the DDM was in a status of {@link Status#OKAY} at the end of this call, false otherwise.
	 */
	private boolean isCorrected() {
		try {
			if (failed()) {
				if (log.isFinestEnabled()) {
					log.finest("Timer firing for " + this.getClass().getSimpleName() + " to re-init().");
				}

				init();
			}
			
			if (okay()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.warn("Caught an exception on re-init attempt for " + this.getClass().getSimpleName(), e);
			return false;
		}
	}

	/**
	 * Re-initializes this DDM and returns its status.
	 */
    @SMConsole
    public Status reinit() {
        init();
        return getStatus();
    }
}
