/*
 * Holds one push-notification client registration as an immutable, serializable value. It records
 * the comm profile set it belongs to, the push service that delivers to it, its push tokens, its
 * SIP instance id, optional delayed EC500 and control settings, and an encryption scheme with its
 * key. Callers either pass an explicit activation time or use the shorter constructor, which
 * stamps the current time. equals and hashCode cover every field except the activation time, so
 * two instances that differ only in when they were created are equal. toString hides the tokens
 * and the key.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AESEncrypter;

import java.io.Serializable;
import java.util.Date;

public class PushNotificationClientInstance implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5558340526181126130L;

	private final long commProfileSetId;
	private final PushNotificationServiceType pushNotificationServiceType;
	private final String applicationType;
	private final String applicationPushToken;
	private final String applicationVoIPPushToken;
	private final String sipInstanceId;
	private final PushNotificationServiceDelayedEC500Info delayedEC500Information;
	private final PushNotificationServiceControls controls;
	private final AESEncrypter.EncryptionScheme encryptionScheme;
	private final String encryptionKey;
	/**
	 * Milliseconds since the epoch, as the Date conversion in toString assumes; it is deliberately
	 * left out of equals and hashCode.
	 */
	private final long activationTime;

	/**
	 * Stores every argument as given except a null service type, which becomes APPLE, so
	 * getPushNotificationServiceType never returns null; every other reference field may be null.
	 */
	public PushNotificationClientInstance( final long commProfileSetId,
										   final PushNotificationServiceType pushNotificationServiceType,
										   final String applicationType,
										   final String applicationPushToken,
										   final String applicationVoIPPushToken,
										   final String sipInstanceId,
										   final PushNotificationServiceDelayedEC500Info delayedEC500Information,
										   final PushNotificationServiceControls controls,
										   final AESEncrypter.EncryptionScheme encryptionScheme,
										   final String encryptionKey,
										   final long activationTime) {
		super();
		this.commProfileSetId = commProfileSetId;
		this.pushNotificationServiceType = (pushNotificationServiceType == null) ? PushNotificationServiceType.APPLE : pushNotificationServiceType;
		this.applicationType = applicationType;
		this.applicationPushToken = applicationPushToken;
		this.applicationVoIPPushToken =applicationVoIPPushToken;
		this.sipInstanceId = sipInstanceId;
		this.delayedEC500Information = delayedEC500Information;
		this.controls = controls;
		this.encryptionScheme = encryptionScheme;
		this.encryptionKey = encryptionKey;
		this.activationTime = activationTime;
	}

	/**
	 * Unboxing commProfileSetId throws NullPointerException when it is null, before any field is
	 * set; the activation time is taken from System.currentTimeMillis at construction.
	 */
	public PushNotificationClientInstance( final Long commProfileSetId,
										   final PushNotificationServiceType pushNotificationServiceType,
										   final String applicationType,
										   final String applicationPushToken,
				 						   final String applicationVoIPPushToken,
										   final String sipInstanceId,
										   final PushNotificationServiceDelayedEC500Info delayedEC500Information,
										   final PushNotificationServiceControls controls,
										   final AESEncrypter.EncryptionScheme encryptionScheme,
										   final String encryptionKey ) {
		this(	commProfileSetId.longValue(),
				pushNotificationServiceType,
				applicationType,
				applicationPushToken,
				applicationVoIPPushToken,
				sipInstanceId,
				delayedEC500Information,
				controls,
				encryptionScheme,
				encryptionKey,
				System.currentTimeMillis());
	}

	public PushNotificationServiceType getPushNotificationServiceType() {
		return pushNotificationServiceType;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getApplicationPushToken() {
		return applicationPushToken;
	}

	public String getApplicationVoIPPushToken() {
		return applicationVoIPPushToken;
	}

	public long getCommProfileSetId() {
		return commProfileSetId;
	}

	public String getSipInstanceId() {
		return sipInstanceId;
	}

	public PushNotificationServiceDelayedEC500Info getDelayedEC500Information() {
		return delayedEC500Information;
	}

	public PushNotificationServiceControls getControls() {
		return controls;
	}

	public AESEncrypter.EncryptionScheme getEncryptionScheme() {
		return encryptionScheme;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public long getActivationTime() {
		return activationTime;
	}

	/**
	 * Combines the same ten fields that equals compares, using multiplier 31 and 0 for nulls; the
	 * long id is folded by XOR of its two halves, so an id of 5 contributes 5, and leaving
	 * activationTime out keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicationPushToken == null) ? 0 : applicationPushToken.hashCode());
		result = prime * result
				+ ((applicationType == null) ? 0 : applicationType.hashCode());
		result = prime
				* result
				+ ((applicationVoIPPushToken == null) ? 0 : applicationVoIPPushToken.hashCode());
		result = prime * result
				+ (int) (commProfileSetId ^ (commProfileSetId >>> 32));
		result = prime * result
				+ ((controls == null) ? 0 : controls.hashCode());
		result = prime
				* result
				+ ((delayedEC500Information == null) ? 0 : delayedEC500Information
						.hashCode());
		result = prime * result
				+ ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
		result = prime * result
				+ ((encryptionScheme == null) ? 0 : encryptionScheme.hashCode());
		result = prime
				* result
				+ ((pushNotificationServiceType == null) ? 0
						: pushNotificationServiceType.hashCode());
		result = prime * result
				+ ((sipInstanceId == null) ? 0 : sipInstanceId.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance is never equal to this one; strings
	 * and nested objects are compared null-safely, and the two enum-typed fields are compared by
	 * identity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PushNotificationClientInstance other = (PushNotificationClientInstance) obj;
		if (applicationPushToken == null) {
			if (other.applicationPushToken != null) {
				return false;
			}
		} else if (!applicationPushToken.equals(other.applicationPushToken)) {
			return false;
		}
		if (applicationType == null) {
			if (other.applicationType != null) {
				return false;
			}
		} else if (!applicationType.equals(other.applicationType)) {
			return false;
		}
		if (applicationVoIPPushToken == null) {
			if (other.applicationVoIPPushToken != null) {
				return false;
			}
		} else if (!applicationVoIPPushToken.equals(other.applicationVoIPPushToken)) {
			return false;
		}
		if (commProfileSetId != other.commProfileSetId) {
			return false;
		}
		if (controls == null) {
			if (other.controls != null) {
				return false;
			}
		} else if (!controls.equals(other.controls)) {
			return false;
		}
		if (delayedEC500Information == null) {
			if (other.delayedEC500Information != null) {
				return false;
			}
		} else if (!delayedEC500Information
				.equals(other.delayedEC500Information)) {
			return false;
		}
		if (encryptionKey == null) {
			if (other.encryptionKey != null) {
				return false;
			}
		} else if (!encryptionKey.equals(other.encryptionKey)) {
			return false;
		}
		if (encryptionScheme != other.encryptionScheme) {
			return false;
		}
		if (pushNotificationServiceType != other.pushNotificationServiceType) {
			return false;
		}
		if (sipInstanceId == null) {
			if (other.sipInstanceId != null) {
				return false;
			}
		} else if (!sipInstanceId.equals(other.sipInstanceId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Each token and the key print as "****" when present and as null when absent, so logs show
	 * whether they are set without revealing them; the activation time is rendered through
	 * Date.toString in the default time zone.
	 */
	@Override
	public String toString() {
		return "PushNotificationClientInstance[commProfileSetId=" + commProfileSetId + ", pushNotificationServiceType="
				+ pushNotificationServiceType + ", applicationType=" + applicationType + ", applicationPushToken="
				+ (applicationPushToken == null ? null : "****") + ", applicationVoIPPushToken="
				+ (applicationVoIPPushToken == null ? null : "****")
				+ ", sipInstanceId=" + sipInstanceId + ", delayedEC500Information=" + delayedEC500Information
				+ ", controls=" + controls + ", encryptionScheme=" + encryptionScheme + ", encryptionKey="
				+ (encryptionKey == null ? null : "****") + ", activationTime=" + new Date(activationTime) + "]";
	}
}
