package com.jaltatia.asm.alarming;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.GUIPages;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.normalEventing.EventLogger;
import com.jaltatia.operationEventing.OperationalEventLogger;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Each run re-evaluates the subclass thresholds and logs at most one event. statusMap marks only
 * the status left by the previous evaluation as true, and allowToLogCurrentStatus compares against
 * it, so an event is logged only when the status changes.
 */
public abstract class GenericAlarm extends TimerTask {
	protected enum AlarmStatus {
		WARNING, ALARMED, CLEARED, PRELOGGED
	};

	private class EventPair {
		private EventCode	eventCode;
		private Object[]	eventArgs;

		public EventPair(EventCode eventCode, Object[] eventArgs) {
			this.eventCode = eventCode;
			// Null arguments become an empty array, so the loggers never receive a null argument
			// array.
			this.eventArgs = (eventArgs == null) ? new Object[] {} : eventArgs;
		}

		public EventCode getEventCode() {
			return eventCode;
		}

		public Object[] getEventArgs() {
			return eventArgs;
		}
	}

	protected static Logger					log				= AsmLogger.getLogger(GenericAlarm.class);
	private Date							lastTimerFire;
	/**
	 * Held weakly so the alarm does not keep the monitored object alive. failedObjClazz is kept so
	 * getFailedObj can look up a current instance after the referent is collected.
	 */
	private WeakReference<GenericAlarmRecoveryIntf>	failedObj;
	private Class<? extends GenericAlarmRecoveryIntf> failedObjClazz;
	protected String						guiPage;
	protected Exception						exception;
	protected int							timerFireCount;
	protected AlarmStatus					status			= AlarmStatus.PRELOGGED;												// initialize alarm status until alarm is initialized.
	protected Map<AlarmStatus, Boolean>		statusMap		= new HashMap<AlarmStatus, Boolean>();
	protected String						alarmKey;

	/**
	 * JUNIT Related - BEGIN
	 */
	protected static int					junitAlarmCount	= -1;
	protected static long					junitAlarmInterval	= -1L;
	protected static Logger					junitLog = null;

	public static void setForJunit(Logger logger, int alarmCount, long alarmInterval) {
		junitLog = logger;
		junitAlarmCount = alarmCount;
		junitAlarmInterval = alarmInterval;
	}

	/**
	 * JUNIT Related - END
	 */

	/**
	 * Checks to see if a Generic Alarm is at it's warning threshold.
	 * 
	 * @return true - The object has reached the warning limit.<br>
	 *         false - The object has yet to reach the warning limit.
	 */
	public abstract boolean isAtWarningThreshold();

	/**
	 * Checks to see if an alarmable item is capable of being set to alarmable state.
	 * 
	 * @return true - The item is available to be alarmed.<br>
	 *         false - There is no point in alarming this item at this time.
	 */
	public abstract boolean isAtAlarmThreshold();

	/**
	 * Checks to see if an alarmable item is capable of being cleared of alarms. This should be a periodic method, it
	 * will be called each time the timer fires.
	 * 
	 * @return true - The failed object is now ok, clear that alarm! <br>
	 *         false - The failed object is still not ok.
	 */
	public abstract boolean canClearAlarm();

	/**
	 * Checks to see if an alarm is single shot, or ie. cancelled after the first initial fire.
	 * 
	 * @return true - The alarm should be single shot and cancelled after the first time we fire <br>
	 *         false - The alarm is periodic.
	 */
	public abstract boolean isSingularFailure();

	public abstract long getTimerInterval();

	/**
	 * Returns the Event Code that would be fired for the Warning Event. This method will only be called if
	 * <b>isAtWarningThreshold</b> returns true.
	 * 
	 * @return The EventCode object that would be put into EventLogger.logEvent if fired.
	 */
	public abstract EventCode getWarnEventCode();

	/**
	 * @return an array of fields that are in the Warning Event taken from EventLogger.logEvent.
	 */
	public abstract Object[] getWarnEventArgs();

	/**
	 * @return the Event Code that would be fired when an object is alarmed.
	 */
	public abstract EventCode getAlarmEventCode();

	/**
	 * @return the Arguments as an array that would be fired when an object is alarmed.
	 */
	public abstract Object[] getAlarmEventArgs();

	/**
	 * @return the Event Code that would be fired when an object is cleared of alarms.
	 */
	public abstract EventCode getClearEventCode();

	/**
	 * @return the Arguments as an array that would be fired when an object is cleared of alarms.
	 */
	public abstract Object[] getClearEventArgs();

	/**
	 * Method to initialize the base object. Subclasses will have to get their arguments in the constructor sent to
	 * them.
	 * 
	 * @param failedObj
	 *            - The DM Reference to this alarm.
	 * @param exc
	 *            - The Exception (if any) that triggered this alarm.
	 * @param alarmKey
	 *            - A String representing the alarm.
	 */
	public void init(GenericAlarmRecoveryIntf failedObj, Exception exc, String alarmKey) {
		this.failedObj = (failedObj == null) ? null : new WeakReference<GenericAlarmRecoveryIntf>(failedObj);
		if (failedObj != null) {
			this.failedObjClazz = failedObj.getClass();
		}
		this.guiPage = GUIPages.get(failedObj);
		// The fallback page name is only used when an object was given; with a null object an
		// empty page name stays empty.
		if (this.guiPage.length() == 0 && failedObj != null)
			this.guiPage = "Unknown (" + getFailedObjectClassName() + ")";
		this.exception = exc;
		this.lastTimerFire = null;
		this.timerFireCount = 0;
		this.alarmKey = alarmKey;
		// Runs before updateStatusMap, so allowToLogCurrentStatus still sees the map from before
		// init. It logs only if a threshold is already met and GenericAlarmHandler reports this
		// alarm as the leading timer.
		logTheEvent(getCurrentEventPair());		// log the first event ASAP
		updateStatusMap();
	}

	/**
	 * This method is responsible for cloning the instance.
	 * 
	 * @return an Object clone of the instance.
	 */
	@Override
	public GenericAlarm clone() {
		GenericAlarm newAlarm = null;
		try {
			// Requires a no-arg constructor in the subclass; on failure the error is logged and
			// null is returned. statusMap is assigned, not copied, so both instances update the
			// same map.
			newAlarm = getClass().newInstance();
			newAlarm.failedObj = this.failedObj;
			newAlarm.failedObjClazz = this.failedObjClazz;
			newAlarm.guiPage = this.guiPage;
			newAlarm.exception = this.exception;
			newAlarm.timerFireCount = this.timerFireCount;
			newAlarm.status = this.status;
			newAlarm.statusMap = this.statusMap;
			newAlarm.lastTimerFire = this.lastTimerFire;
			newAlarm.alarmKey = this.alarmKey;
		} catch (Exception e) {
			log.error("Could not create a new instance of the Alarm: " + e);
		}
		return newAlarm;
	}

	private EventPair getCurrentEventPair() {
		EventCode eventCode = null;
		Object[] eventArgs = null;
		// Called on every evaluation, whether or not a threshold is met.
		boolean isLeadingTimer = GenericAlarmHandler.incTimerFireCount(this);

		// The warning threshold is checked first, so when both thresholds hold the warning event
		// is used. An ALARMED status is never lowered to WARNING, and WARNING is set only when a
		// warning code exists.
		if (isAtWarningThreshold()) {
			eventCode = getWarnEventCode();
			eventArgs = getWarnEventArgs();
			if (this.status != AlarmStatus.ALARMED && eventCode != null) {
				this.status = AlarmStatus.WARNING;
			}
		} else if (isAtAlarmThreshold()) {
			this.status = AlarmStatus.ALARMED;
			eventCode = getAlarmEventCode();
			eventArgs = getAlarmEventArgs();
		}

		// Returns null when no threshold is met or another timer leads; run then logs nothing.
		if (eventCode != null && isLeadingTimer) {
			return new EventPair(eventCode, eventArgs);
		}

		return null;
	}

	public boolean isOperationalEvent() {
		return false;
	}

	private void logTheEvent(EventPair pair) {
		if (pair != null && allowToLogCurrentStatus()) {
			EventCode eventCode = pair.getEventCode();
			Object[] eventArgs = pair.getEventArgs();
			if(GenericAlarm.junitLog != null){
				GenericAlarm.junitLog.logEvent(eventCode, eventArgs);
			} else if (isOperationalEvent()) {
				OperationalEventLogger.logOpEvent(eventCode, eventArgs);
			} else {
				EventLogger.logEvent(eventCode, eventArgs);
			}
		}
	}

	/**
	 * This method updates the internal statusMap based on what the current status is.
	 * It sets all other statuses to false and the present status to true.
	 */
	private void updateStatusMap() {
		// Statuses never put in the map stay absent, and hasLogged treats absent as false.
		// Afterwards exactly one key maps to true.
		for (AlarmStatus status : statusMap.keySet()) {
			if (status != this.status) {
				statusMap.put(status, false);
			}
		}
		statusMap.put(this.status, true);
	}

	/**
	 * Returns the number of times the timer has went off.
	 * 
	 * @return an Integer of the number of times the timer has went off.
	 */
	public int getTimerFireCount() {
		return timerFireCount;
	}

	/**
	 * This method returns the name of the DM object that is being monitored.
	 * 
	 * @return String representation of DM Object Name <br>
	 *         an empty String if the monitored object is not available.
	 */
	public String getFailedObjectClassName() {
		String name = "";
		if (this.failedObj != null) {
			Object tmpFailedObj = this.failedObj.get();
			if (tmpFailedObj != null) {
				name = tmpFailedObj.getClass().getSimpleName();
			}
		}
		return name;
	}

	public GenericAlarmRecoveryIntf getFailedObj() {
		GenericAlarmRecoveryIntf recovIntf = null;
		if (this.failedObj != null) {
			recovIntf = this.failedObj.get();
			// The referent was collected. The current DM instance of the same class replaces it;
			// if there is none, this task is cancelled and null is returned.
			if (recovIntf == null) {
				recovIntf = (GenericAlarmRecoveryIntf) DMFactory.getInstance().getDataMgr((Class) this.failedObjClazz, false);
				if (recovIntf == null) {
					if(log.isFineEnabled()) log.fine("getFailedObj: Object reference was garbage collected.  Cancelling the alarm: "+getClass().getSimpleName());
					cancel();
				} else {
					if(log.isFineEnabled()) log.fine("getFailedObj: Object reference was changed, updating for "+getClass().getSimpleName());
					this.failedObj = new WeakReference<GenericAlarmRecoveryIntf>(recovIntf);
				}
			}
		}
		return recovIntf;
	}

	public Exception getException() {
		return exception;
	}

	public AlarmStatus getStatus() {
		return status;
	}

	public Date getTimerFire() {
		return lastTimerFire;
	}

	public abstract int getMaxFailuresAllowed();

	/**
	 * This method is invoked by the Java Timer Thread, it calls the internal timerFired in the subclass.
	 */
	@Override
	public void run() {
		try {
			Date thisFire = new Date();
			EventPair eventPair = null;
			boolean upgradeToAlarm = false;
			// The interval is read before timerFired. A different value afterwards means the
			// subclass escalated it, and the handler is told only after the event is logged and
			// statusMap updated.
			long previousTimerInterval = getTimerInterval();

			// Incremented before timerFired, so the subclass sees the count that includes this
			// fire.
			timerFireCount++;
			this.lastTimerFire = thisFire;
			timerFired();

			if (canClearAlarm()) {
				this.status = AlarmStatus.CLEARED;
				// Status becomes CLEARED and is recorded even when the handler returns false; in
				// that case no clear event is logged.
				if (GenericAlarmHandler.clearTimerFireCount(this)) {
					eventPair = new EventPair(getClearEventCode(), getClearEventArgs());
				}
			} else {
				eventPair = getCurrentEventPair();
			}

			if (previousTimerInterval != getTimerInterval()) {
				upgradeToAlarm = true;
			}

			logTheEvent(eventPair);
			updateStatusMap();

			if (upgradeToAlarm) {
				GenericAlarmHandler.upgradeToAlarm(this);
			}
		} catch (Exception e) {
			// Any exception cancels this task so a failing alarm stops firing; a failure while
			// cancelling is only logged.
			log.error("run: Caught an exception.  Cancelling timer.", e);
			try {
				cancel();
			} catch (Exception e1) {
				log.error("Exception caught trying to remove timer.  Could not remove from map or cancel it.", e1);
			}
		}
	}

	/**
	 * This method is invoked by the Java Timer. When it goes off, this method is called so that a subclass can follow
	 * logic contained in it.
	 */
	public abstract void timerFired();

	/**
	 * This method determines if the current status can be logged. A status that has already been logged is not
	 * logged again.
	 * <ul>
	 * <li>if current = CLEARED, then it can only be logged if WARNING or ALARMED has been logged</li>
	 * <li>if current = WARNING, then it can be logged so long as ALARMED has not been logged.</li>
	 * <li>if current = ALARMED, then it can be logged.</li>
	 * </ul>
	 * 
	 * @return boolean - true = should log event <br>
	 *         boolean - false = cannot log event.
	 */
	public boolean allowToLogCurrentStatus() {
		// PRELOGGED is never logged. For example, PRELOGGED then CLEARED logs nothing, since
		// neither WARNING nor ALARMED is marked.
		if (hasLogged(this.status) == false) {
			switch (this.status) {
			case CLEARED:
				return hasLogged(AlarmStatus.WARNING) || hasLogged(AlarmStatus.ALARMED);
			case WARNING:
				return !hasLogged(AlarmStatus.ALARMED);
			case ALARMED:
				return true;
			default:
				break;
			}
		}
		return false;
	}

	private boolean hasLogged(AlarmStatus newStatus) {
		Boolean hasLogged = statusMap.get(newStatus);
		if (hasLogged != null && hasLogged.booleanValue()) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return new String(getClass().getSimpleName() + " (" + this.alarmKey + ") for " + getFailedObjectClassName()
				+ ", Fires: " + this.timerFireCount + " [" + this.status + "] on "
				+ (lastTimerFire == null ? "never" : lastTimerFire));
	}

	/**
	 * Two alarms are equal when their failed objects have the same class name.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof GenericAlarm) {
			GenericAlarm other = (GenericAlarm) o;
			// Only the monitored object's simple class name is compared. Two alarms whose objects
			// are both collected give "" and compare equal; hashCode uses the same name.
			return(other.getFailedObjectClassName().equals(getFailedObjectClassName()));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return(getFailedObjectClassName().hashCode());
	}

}
