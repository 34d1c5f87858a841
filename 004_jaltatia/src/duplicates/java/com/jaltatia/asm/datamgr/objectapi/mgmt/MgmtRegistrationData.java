/*
 * Holds one registration record for management views: ids, addresses, activity and registration
 * flags, three optional timestamps, a q value and a contact location. Values are set only through
 * the four constructors and there are no setters, so a built instance changes only through
 * deserialization. Each longer constructor fills more fields and leaves the rest at null, false or
 * 0, so callers pick the overload that matches what they know. toString renders the three Long
 * times as java.util.Date, so they are read as milliseconds since the epoch.
 */
package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;
import java.util.Date;

public class MgmtRegistrationData implements Serializable {
	/**
	 * Kept fixed so that streams written by older builds still deserialize after compatible field
	 * changes; changing it makes those streams unreadable.
	 */
	private static final long serialVersionUID = 1400507957314681354L;

	// Members
	private Long commProfileId;
	private String ipAddress;
	private boolean hasPPMSubscription;
	private boolean isActive;
	private Long csHandleId;
	private boolean isRegistered;
	private String instanceId;
	private String macAddress;
	/**
	 * Null means the time is unknown; toString then prints "null" instead of building a Date.
	 */
	private Long initialRegistrationTime;
	private Long interruptedRegistrationTime;
	private Long PPMSubscriptionTime;
	/**
	 * Primitive, so it is never null; constructors without a qValue argument store 0.0.
	 */
	private float qValue;
	private Long contactLocation;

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
		// The long literal 0L widens to 0.0f for the float field.
		this.qValue = 0L;
		this.contactLocation = null;
	}

	/**
	 * isActive comes before hasPPMSubscription here, the reverse of the field order; both are
	 * positional booleans, so swapping them at a call site still compiles.
	 */
	public MgmtRegistrationData(Long commProfileId, String ipAddress, boolean isActive, boolean hasPPMSubscription,
			Long csHandleId, boolean isRegistered) {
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
		this.qValue = 0L;
		this.contactLocation = null;
	}

	/**
	 * Leaves qValue at 0.0 and contactLocation null; only the full constructor sets them.
	 */
	public MgmtRegistrationData(Long commProfileId, String ipAddress, boolean isActive, boolean hasPPMSubscription,
			Long csHandleId, boolean isRegistered, String instanceId, String macAddress, Long initialRegistrationTime,
			Long interruptedRegistrationTime, Long PPMSubscriptionTime) {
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
		this.qValue = 0L;
		this.contactLocation = null;
	}

	public MgmtRegistrationData(Long commProfileId, String ipAddress, boolean isActive, boolean hasPPMSubscription,
			Long csHandleId, boolean isRegistered, String instanceId, String macAddress, Long initialRegistrationTime,
			Long interruptedRegistrationTime, Long PPMSubscriptionTime, float qValue, Long contactLocation) {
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
	}

	public Long getCommProfileId() {
		return this.commProfileId;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public boolean isHasPPMSubscription() {
		return this.hasPPMSubscription;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public boolean isRegistered() {
		return this.isRegistered;
	}

	/**
	 * Returns csHandleId under a shorter name.
	 */
	public Long getHandle() {
		return this.csHandleId;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public String getMACAddress() {
		return this.macAddress;
	}

	public Long getInitialRegistrationTime() {
		return this.initialRegistrationTime;
	}

	public Long getInterruptedRegistrationTime() {
		return this.interruptedRegistrationTime;
	}

	public Long getPPMSubscriptionTime() {
		return this.PPMSubscriptionTime;
	}

	public float getQValue() {
		return this.qValue;
	}

	public Long getContactLocation() {
		return this.contactLocation;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[CommProfId=" + commProfileId + ", " + "ipAddress=" + ipAddress + ", "
				+ "hasPPMSubscription=" + hasPPMSubscription + ", " + "isActive=" + isActive + ", " + "csHandleId="
				+ csHandleId + ", " + "isRegistered=" + isRegistered + ", " + "instanceId=" + instanceId + ", "
				+ "macAddress=" + macAddress + ", " + "initialRegistrationTime="
				+ ((initialRegistrationTime == null) ? "null" : new Date(initialRegistrationTime)) + ", "
				+ "interruptedRegistrationTime="
				+ ((interruptedRegistrationTime == null) ? "null" : new Date(interruptedRegistrationTime)) + ", "
				+ "PPMSubscriptionTime="
				+ ((PPMSubscriptionTime == null) ? "null" : new Date(PPMSubscriptionTime)) + ", " + "qValue="
				+ qValue + ", " + "contactLocation=" + contactLocation + "]";
	}

}
