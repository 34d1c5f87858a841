/*
 * Holds four integer device audio settings as a JSON-bound, serializable value object; JSON
 * properties it does not know are skipped on read, and equals and hashCode both cover all four
 * fields, so two instances with the same numbers are interchangeable as map keys.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceVolumeSettings implements Serializable {

	private static final long serialVersionUID = -7178649939381624755L;
	
	private int ringerVolume;
	private int receiverVolume;
	private int speakerVolume;
	private int ringerCadence;
	
	//Getters and Setters:
	public int getRingerVolume() {
		return ringerVolume;
	}
	public void setRingerVolume(int ringerLevel) {
		this.ringerVolume = ringerLevel;
	}
	public int getReceiverVolume() {
		return receiverVolume;
	}
	public void setReceiverLevel(int receiverLevel) {
		this.receiverVolume = receiverLevel;
	}
	public int getSpeakerVolume() {
		return speakerVolume;
	}
	public void setSpeakerVolume(int speakerLevel) {
		this.speakerVolume = speakerLevel;
	}
	public int getRingerCadence() {
		return ringerCadence;
	}
	public void setRingerCadence(int ringerCadence) {
		this.ringerCadence = ringerCadence;
	}
	
	
	
	//toString, hashCode, and equals
	@Override
	public String toString() {
		// Fields print in alphabetical order, not in declaration order.
		return "DeviceVolumeSettings [receiverVolume=" + receiverVolume
				+ ", ringerCadence=" + ringerCadence + ", ringerVolume="
				+ ringerVolume + ", speakerVolume=" + speakerVolume + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are folded with 31 in alphabetical order, the same order toString uses; with
		// every field at zero the result is 31 to the fourth power, 923521.
		result = prime * result + receiverVolume;
		result = prime * result + ringerCadence;
		result = prime * result + ringerVolume;
		result = prime * result + speakerVolume;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison rather than instanceof means a subclass instance never equals a
		// DeviceVolumeSettings, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		DeviceVolumeSettings other = (DeviceVolumeSettings) obj;
		if (receiverVolume != other.receiverVolume)
			return false;
		if (ringerCadence != other.ringerCadence)
			return false;
		if (ringerVolume != other.ringerVolume)
			return false;
		if (speakerVolume != other.speakerVolume)
			return false;
		return true;
	}
		
}
