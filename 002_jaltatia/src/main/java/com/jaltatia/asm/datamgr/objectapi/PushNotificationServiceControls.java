/*
 * Bundles four on/off switches for a push client: incoming-call notifications, message-waiting
 * indication, routing incoming calls over a VoIP push channel, and use of a development push
 * network. The value is immutable and serializable. Jackson builds instances through the annotated
 * constructor, and the getter names map to the same four property names, so the JSON it writes can
 * be read back. equals and hashCode cover all four flags.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PushNotificationServiceControls implements Serializable {

	private static final long serialVersionUID = 8965345705639138722L;  

	/**
	 * Because the fields are final, this constructor must assign all of them; it sets the defaults
	 * true, true, true and false. The annotation silences the warning that nothing here calls it.
	 */
	@SuppressWarnings("unused")
	private PushNotificationServiceControls() { // Assigns default values to the final members.
		this.enableIncomingCallNotification = true;
		this.enableMessageWaitingIndication = true;
		this.useVoIPPushNotificationChannelForIncomingCalls = true;
		this.useDevelopmentPushNotificationNetwork = false;
	}

	private final boolean enableIncomingCallNotification;
	private final boolean enableMessageWaitingIndication;
	private final boolean useVoIPPushNotificationChannelForIncomingCalls;
	private final boolean useDevelopmentPushNotificationNetwork;

	/**
	 * Jackson passes each named JSON property to its parameter; an absent property arrives as the
	 * primitive default false unless Jackson is configured to reject it, so the no-arg defaults do
	 * not apply on this path.
	 */
	@JsonCreator
	public PushNotificationServiceControls(@JsonProperty("enableIncomingCallNotification") final boolean enableIncomingCallNotification, 
			@JsonProperty("enableMessageWaitingIndication") final boolean enableMessageWaitingIndication, 
			@JsonProperty("useVoIPPushNotificationChannelForIncomingCalls") final boolean useVoIPPushNotificationChannelForIncomingCalls,
			@JsonProperty("useDevelopmentPushNotificationNetwork") final boolean useDevelopmentPushNotificationNetwork) {
		this.enableIncomingCallNotification = enableIncomingCallNotification;
		this.enableMessageWaitingIndication = enableMessageWaitingIndication;
		this.useVoIPPushNotificationChannelForIncomingCalls = useVoIPPushNotificationChannelForIncomingCalls;
		this.useDevelopmentPushNotificationNetwork = useDevelopmentPushNotificationNetwork;
	}

	/**
	 * The get prefix on a boolean still yields the Jackson property name
	 * enableIncomingCallNotification, matching the creator parameter, just as the is-prefixed
	 * getters below do.
	 */
	public boolean getEnableIncomingCallNotification() {
		return enableIncomingCallNotification;
	}

	public boolean getEnableMessageWaitingIndication() {
		return enableMessageWaitingIndication;
	}

	public boolean isUseVoIPPushNotificationChannelForIncomingCalls() {
		return useVoIPPushNotificationChannelForIncomingCalls;
	}

	public boolean isUseDevelopmentPushNotificationNetwork() {
		return useDevelopmentPushNotificationNetwork;
	}

	@Override
	public String toString() {
		return "PushNotificationServiceControls[enableIncomingCallNotification="
				+ enableIncomingCallNotification
				+ ", enableMessageWaitingIndication="
				+ enableMessageWaitingIndication
				+ ", useVoIPPushNotificationChannelForIncomingCalls="
				+ useVoIPPushNotificationChannelForIncomingCalls
				+ ", useDevelopmentPushNotificationNetwork="
				+ useDevelopmentPushNotificationNetwork + "]";
	}

	/**
	 * Uses 1231 for true and 1237 for false, as Boolean.hashCode does; with all flags true the
	 * steps are 1262, 40353, 1252174 and 38818625. Hashing visits the flags in a different order
	 * than they are declared, but it covers the same set that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (enableIncomingCallNotification ? 1231 : 1237);
		result = prime * result + (enableMessageWaitingIndication ? 1231 : 1237);
		result = prime * result + (useDevelopmentPushNotificationNetwork ? 1231 : 1237);
		result = prime * result + (useVoIPPushNotificationChannelForIncomingCalls ? 1231 : 1237);
		return result;
	}

	/**
	 * Requires the exact same class, then compares all four flags.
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
		PushNotificationServiceControls other = (PushNotificationServiceControls) obj;
		if (enableIncomingCallNotification != other.enableIncomingCallNotification) {
			return false;
		}
		if (enableMessageWaitingIndication != other.enableMessageWaitingIndication) {
			return false;
		}
		if (useDevelopmentPushNotificationNetwork != other.useDevelopmentPushNotificationNetwork) {
			return false;
		}
		if (useVoIPPushNotificationChannelForIncomingCalls != other.useVoIPPushNotificationChannelForIncomingCalls) {
			return false;
		}
		return true;
	}
}
