/*
 * Snapshot of one registration: profile, IP address, subscription and activity flags, handle,
 * instance and MAC identifiers, three timestamps, q-value, contact location, visiting flag and
 * priority order. Six constructors of increasing length each fill a leading group of these fields
 * and set the rest to null, false or 0.0f; only the longest sets priorityOrder. There are no
 * setters, so values stay as constructed and are read back through getters. toString shows the
 * timestamps as dates.
 */
package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;
import java.util.Date;

/**
 * A data structure that defines all data needed from the most recent registration to ASM.
 */
public class MgmtRegistrationData implements Serializable {
	private static final long serialVersionUID = 1400507957314681354L;
	private Long commProfileId;
	private String ipAddress;
	private boolean hasPPMSubscription;
    private boolean isActive;
	private Long csHandleId;
    private boolean isRegistered;
	private String instanceId;
	private String macAddress;
	/**
	 * The registration timestamps are epoch milliseconds, as toString wraps them in Date; null
	 * values print as the text null.
	 */
	private Long initialRegistrationTime;
	private Long interruptedRegistrationTime;
	private Long PPMSubscriptionTime;
	/**
	 * Stays 0.0f unless one of the constructors taking qValue is used.
	 */
	private float qValue;
	private Long contactLocation;
	private boolean visiting;
	/**
	 * Only the fifteen-argument constructor sets this; every other constructor leaves it null.
	 */
	private Integer priorityOrder;
    
    /**
     * These explicit defaults equal Java's own field defaults; priorityOrder is not listed and
     * stays null as well.
     */
    public MgmtRegistrationData() {
        this.commProfileId = null;
        this.ipAddress = null;
        this.hasPPMSubscription = false;
        this.isActive = false;
        this.csHandleId = null;
        this.isRegistered = false;
        this.instanceId = null;
        this.macAddress = null;
        this.initialRegistrationTime = null;
        this.interruptedRegistrationTime = null;
        this.PPMSubscriptionTime = null;
        this.qValue = 0.0f;
        this.contactLocation = null;
        this.visiting = false;
    }
    
	/**
	 * The argument order is isActive then hasPPMSubscription, the reverse of the field
	 * declarations, so swapping the two booleans still compiles. Instance, MAC, timestamps,
	 * location and visiting are reset to null, 0.0f or false.
	 */
	public MgmtRegistrationData(final Long commProfileId, final String ipAddress, final boolean isActive,
			final boolean hasPPMSubscription, final Long csHandleId, final boolean isRegistered) {
		this.commProfileId = commProfileId;
		this.ipAddress = ipAddress;
		this.hasPPMSubscription = hasPPMSubscription;
        this.isActive = isActive;
		this.csHandleId = csHandleId;
        this.isRegistered = isRegistered;
		this.instanceId = null;
		this.macAddress = null;
		this.initialRegistrationTime = null;
		this.interruptedRegistrationTime = null;
		this.PPMSubscriptionTime = null;
		this.qValue = 0.0f;
		this.contactLocation = null;
		this.visiting = false;
	}

	public MgmtRegistrationData(final Long commProfileId, final String ipAddress, final boolean isActive, 
			final boolean hasPPMSubscription, final Long csHandleId, final boolean isRegistered,
			final String instanceId, final String macAddress, final Long initialRegistrationTime,
			final Long interruptedRegistrationTime, final Long PPMSubscriptionTime) {
		// Adds the identifiers and the three timestamps; qValue, contactLocation and visiting
		// still take their defaults.
		this.commProfileId = commProfileId;
		this.ipAddress = ipAddress;
		this.hasPPMSubscription = hasPPMSubscription;
        this.isActive = isActive;
		this.csHandleId = csHandleId;
        this.isRegistered = isRegistered;
		this.instanceId = instanceId;
		this.macAddress = macAddress;
		this.initialRegistrationTime = initialRegistrationTime;
		this.interruptedRegistrationTime = interruptedRegistrationTime;
		this.PPMSubscriptionTime = PPMSubscriptionTime;
		this.qValue = 0.0f;
		this.contactLocation = null;
		this.visiting = false;
	}

	/**
	 * Adds qValue and contactLocation, while visiting is forced to false.
	 */
	public MgmtRegistrationData(final Long commProfileId, final String ipAddress, final boolean isActive,
			final boolean hasPPMSubscription, final Long csHandleId, final boolean isRegistered, final String instanceId,
			final String macAddress, final Long initialRegistrationTime, final Long interruptedRegistrationTime,
			final Long PPMSubscriptionTime, final float qValue, final Long contactLocation) {
		this.commProfileId = commProfileId;
		this.ipAddress = ipAddress;
		this.hasPPMSubscription = hasPPMSubscription;
		this.isActive = isActive;
		this.csHandleId = csHandleId;
		this.isRegistered = isRegistered;
		this.instanceId = instanceId;
		this.macAddress = macAddress;
		this.initialRegistrationTime = initialRegistrationTime;
		this.interruptedRegistrationTime = interruptedRegistrationTime;
		this.PPMSubscriptionTime = PPMSubscriptionTime;
		this.qValue = qValue;
		this.contactLocation = contactLocation;
		this.visiting = false;
	}
	
	/**
	 * @deprecated use the constructor taking priorityOrder (Integer) instead
	 */
	@Deprecated
	public MgmtRegistrationData(final Long commProfileId, final String ipAddress,
	        final boolean isActive, final boolean hasPPMSubscription,
		final Long csHandleId, final boolean isRegistered,
		final String instanceId, final String macAddress,
		final Long initialRegistrationTime,
		final Long interruptedRegistrationTime,
		final Long PPMSubscriptionTime,
		final float qValue, final Long contactLocation,
		final boolean visiting) {
		// Same as the thirteen-argument form plus visiting; priorityOrder stays null here.
		this.commProfileId = commProfileId;
		this.ipAddress = ipAddress;
		this.hasPPMSubscription = hasPPMSubscription;
        this.isActive = isActive;
		this.csHandleId = csHandleId;
        this.isRegistered = isRegistered;
		this.instanceId = instanceId;
		this.macAddress = macAddress;
		this.initialRegistrationTime = initialRegistrationTime;
		this.interruptedRegistrationTime = interruptedRegistrationTime;
		this.PPMSubscriptionTime = PPMSubscriptionTime;
		this.qValue = qValue;
		this.contactLocation = contactLocation;
		this.visiting = visiting;
	}
	
	/**
	 * The only constructor that sets every field, including priorityOrder.
	 */
	public MgmtRegistrationData(final Long commProfileId, final String ipAddress,
			final boolean isActive, final boolean hasPPMSubscription,
			final Long csHandleId, final boolean isRegistered,
			final String instanceId, final String macAddress,
			final Long initialRegistrationTime,
			final Long interruptedRegistrationTime,
			final Long PPMSubscriptionTime,
			final float qValue, final Long contactLocation,
			final boolean visiting, final Integer priorityOrder) {
		this.commProfileId = commProfileId;
		this.ipAddress = ipAddress;
		this.isActive = isActive;
		this.hasPPMSubscription = hasPPMSubscription;
		this.csHandleId = csHandleId;
		this.isRegistered = isRegistered;
		this.instanceId = instanceId;
		this.macAddress = macAddress;
		this.initialRegistrationTime = initialRegistrationTime;
		this.interruptedRegistrationTime = interruptedRegistrationTime;
		this.PPMSubscriptionTime = PPMSubscriptionTime;
		this.qValue = qValue;
		this.contactLocation = contactLocation;
		this.visiting = visiting;
		this.priorityOrder = priorityOrder;
	}

	public Long getCommProfileId() {
		return commProfileId;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public boolean isHasPPMSubscription() {
		return hasPPMSubscription;
	}
	
	public boolean isActive() {
	    return isActive;
	}

	public boolean isRegistered() {
		return isRegistered;
	}
	
	/**
	 * Returns csHandleId, even though the getter's name is shorter than the field's.
	 */
	public Long getHandle() {
		return csHandleId;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public String getMACAddress() {
	    return macAddress;
	}
	
	public Long getInitialRegistrationTime() {
	    return initialRegistrationTime;
	}
	
	public Long getInterruptedRegistrationTime() {
	    return interruptedRegistrationTime;
	}
	
	public Long getPPMSubscriptionTime() {
	    return PPMSubscriptionTime;
	}
	
	public float getQValue() {
		return qValue;
	}
	
	public Long getContactLocation() {
		return contactLocation;
	}
	
	public boolean isVisiting() {
		return visiting;
	}

	/**
	 * Null timestamps print as the text null, others as Date text in the JVM default time zone.
	 * The prefix comes from getSimpleName, so a subclass prints its own name.
	 */
	@Override
	public String toString() {
		return
			getClass().getSimpleName() + "[" +
			"CommProfId=" + commProfileId + ", " +
			"ipAddress=" + ipAddress + ", " +
			"hasPPMSubscription=" + hasPPMSubscription + ", " +
			"isActive=" + isActive + ", " +
			"csHandleId=" + csHandleId + ", " +
			"isRegistered=" + isRegistered + ", " +
			"instanceId=" + instanceId + ", " +
			"macAddress=" + macAddress + ", " +
			"initialRegistrationTime=" + (initialRegistrationTime == null ? "null" : new Date(initialRegistrationTime)) + ", " +
			"interruptedRegistrationTime=" + (interruptedRegistrationTime == null ? "null" : new Date(interruptedRegistrationTime)) + ", " +
			"PPMSubscriptionTime=" + (PPMSubscriptionTime == null ? "null" : new Date(PPMSubscriptionTime)) + ", " +
			"qValue=" + qValue + ", " +
			"contactLocation=" + contactLocation + ", " +
			"visiting=" + visiting + ", " +
			"priorityOrder=" + priorityOrder + "]";
	}

	/**
	 * @return priorityOrder
	 */
	public Integer getPriorityOrder() {
		return priorityOrder;
	}
}
