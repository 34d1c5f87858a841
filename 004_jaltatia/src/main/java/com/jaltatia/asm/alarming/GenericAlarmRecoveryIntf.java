package com.jaltatia.asm.alarming;

/**
 * Provides the interface between alarm classes and the classes that can create them.
 */
public interface GenericAlarmRecoveryIntf {

	/**
	 * Checks whether the objects that generated this alarm is capable of recovering, if so
	 * an alarm should not be generated.
	 * An implementing class should use this to verify that the object that caused this alarm
	 * is still in an unrecoverable state (i.e. still unable to process).
	 * If the object is capable of recovery, the alarm should not be raised.
	 * @return true if the alarm should be raised, false otherwise
	 */
	public boolean preAlarmAttemptRecovery(GenericAlarm alarm);
	
	/**
	 * Checks to see whether the object that generated this alarm is working properly or not.
	 * An implementing class should use this to verify that the object that caused this alarm
	 * is still in an unrecoverable state (i.e. still unable to process).
	 * If the object is still functioning, it will clear the alarm.
	 * @return true if the alarm is valid, false means it can be cleared
	 */
	public boolean postAlarmAttemptRecovery(GenericAlarm alarm);
}
