/*
 * Names the alternate network used for delayed EC500, as a network type and an address, in an
 * immutable, serializable value. Both the private default constructor and the Jackson creator fall
 * back to MOBILE for the type, so a constructed instance always has a non-null type, while the
 * address may stay null. equals and hashCode compare both fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PushNotificationServiceDelayedEC500Info implements Serializable {

	private static final long serialVersionUID = -4398393216954343446L;

	/**
	 * Because the fields are final, this constructor must assign both; it uses MOBILE and a null
	 * address.
	 */
	@SuppressWarnings("unused")
	private PushNotificationServiceDelayedEC500Info() { // Assigns default values to the final members.
		this.alternateNetworkType = DelayedEC500NetworkType.MOBILE;
		this.alternateNetworkAddress = null;
	}

	private final DelayedEC500NetworkType alternateNetworkType;
	private final String alternateNetworkAddress;

	/**
	 * A missing or null alternateNetworkType becomes MOBILE, while the address is stored as given,
	 * null included.
	 */
	@JsonCreator
	public PushNotificationServiceDelayedEC500Info (@JsonProperty("alternateNetworkType") final DelayedEC500NetworkType alternateNetworkType,
			@JsonProperty("alternateNetworkAddress") final String alternateNetworkAddress) {
		this.alternateNetworkType = (alternateNetworkType == null) ? DelayedEC500NetworkType.MOBILE : alternateNetworkType;
		this.alternateNetworkAddress = alternateNetworkAddress;
	}

	public DelayedEC500NetworkType getAlternateNetworkType() {
		return alternateNetworkType;
	}

	public String getAlternateNetworkAddress() {
		return alternateNetworkAddress;
	}

	@Override
	public String toString() {
		return "PushNotificationServiceDelayedEC500Info[alternateNetworkType="
				+ alternateNetworkType + ", alternateNetworkAddress="
				+ alternateNetworkAddress + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alternateNetworkAddress == null) ? 0 : alternateNetworkAddress.hashCode());
		result = prime * result + ((alternateNetworkType == null) ? 0 : alternateNetworkType.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, compares the address null-safely, and compares the type by
	 * reference with !=, which matches only the identical constant.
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
		PushNotificationServiceDelayedEC500Info other = (PushNotificationServiceDelayedEC500Info) obj;
		if (alternateNetworkAddress == null) {
			if (other.alternateNetworkAddress != null) {
				return false;
			}
		} else if (!alternateNetworkAddress.equals(other.alternateNetworkAddress)) {
			return false;
		}
		if (alternateNetworkType != other.alternateNetworkType) {
			return false;
		}
		return true;
	}
}
