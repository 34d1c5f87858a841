/*
 * Carries three integer PHB values, for audio, call control and video traffic, as a JSON-bound,
 * serializable value; unknown JSON properties are ignored on read, and equals and hashCode both
 * use all three fields.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DiffServerQosParameters implements Serializable {
    
	private static final long serialVersionUID = 7343092023382162421L;
	
	/**
	 * Values are stored exactly as given; no range is checked anywhere in this class.
	 */
	private int audioPhbValue;
    private int callControlPhbValue;
    private int videoPhbValue;
    
    //Getters and Setters:
	public int getAudioPhbValue() {
		return audioPhbValue;
	}

	public void setAudioPhbValue(int audioValue) {
		this.audioPhbValue = audioValue;
	}

	public int getCallControlPhbValue() {
		return callControlPhbValue;
	}

	public void setCallControlPhbValue(int callControlValue) {
		this.callControlPhbValue = callControlValue;
	}

	public int getVideoPhbValue() {
		return videoPhbValue;
	}

	public void setVideoPhbValue(int videoValue) {
		this.videoPhbValue = videoValue;
	}

	
	//toString, hashCode, and equals
	@Override
	public String toString() {
		return "DiffServerQosParameters [audioPhbValue=" + audioPhbValue
				+ ", callControlPhbValue=" + callControlPhbValue
				+ ", videoPhbValue=" + videoPhbValue + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folding with 31 makes order matter: audio 1, call control 2, video 3 gives 32, then 994,
		// then 30817, while swapping audio and video gives 34, 1056, 32737.
		result = prime * result + audioPhbValue;
		result = prime * result + callControlPhbValue;
		result = prime * result + videoPhbValue;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so only exact DiffServerQosParameters instances compare
		// equal.
		if (getClass() != obj.getClass())
			return false;
		DiffServerQosParameters other = (DiffServerQosParameters) obj;
		if (audioPhbValue != other.audioPhbValue)
			return false;
		if (callControlPhbValue != other.callControlPhbValue)
			return false;
		if (videoPhbValue != other.videoPhbValue)
			return false;
		return true;
	}
}
