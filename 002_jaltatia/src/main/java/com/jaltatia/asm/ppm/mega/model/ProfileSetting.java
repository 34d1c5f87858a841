/*
 * Holds one station's profile settings as a Jackson-mapped bean whose fields are all boxed types,
 * so a setting that was never supplied stays null instead of taking a primitive default such as
 * false or 0. Jackson builds it through the no-argument constructor and the setters and writes it
 * back through the getters. The same fifteen fields, in the same order, drive equals, hashCode and
 * toString, so two instances read from identical JSON compare equal and hash alike.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

/**
 * JSON keys with no matching property are dropped silently instead of failing the whole read, so
 * payloads with extra settings still map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileSetting implements Serializable {
	/**
	 * Fixed stream id for Java serialization; adding, removing or retyping fields changes what
	 * older serialized bytes can be read into.
	 */
	private static final long serialVersionUID = 1854689693788472497L;
	/**
	 * Leaves every field null; Jackson needs this public no-argument constructor to create the
	 * object before calling the setters.
	 */
	public ProfileSetting() { }
	
	/**
	 * Null here means "not set": it is omitted from JSON output, hashes as 0 and equals only
	 * another null.
	 */
	private String audioPath = null;
	private Boolean awayTimer = null;
	private Integer awayTimerValue = null;
	private String backgroundLogo = null;
	private Boolean buttonClicks = null;
	private String callPickupIndication = null;
	private String dialingOption = null;
	private String headsetSignaling = null;
	private String personalizedRinging = null;
	private String phoneScreen = null;
	private Boolean phoneScreenOnCalling = null;
	private String redial = null;
	private Integer showQuickTouchPanel = null;
	private String timeFormat = null;
	private Integer userPreferredLanguage = null;
	
	public Boolean getAwayTimer() {
		return awayTimer;
	}
	public void setAwayTimer(Boolean awayTimer) {
		this.awayTimer = awayTimer;
	}
	public Integer getAwayTimerValue() {
		return awayTimerValue;
	}
	public void setAwayTimerValue(Integer awayTimerValue) {
		this.awayTimerValue = awayTimerValue;
	}
	public String getBackgroundLogo() {
		return backgroundLogo;
	}
	public void setBackgroundLogo(String backgroundLogo) {
		this.backgroundLogo = backgroundLogo;
	}
	public Boolean getButtonClicks() {
		return buttonClicks;
	}
	public void setButtonClicks(Boolean buttonClicks) {
		this.buttonClicks = buttonClicks;
	}
	public Boolean getPhoneScreenOnCalling() {
		return phoneScreenOnCalling;
	}
	public void setPhoneScreenOnCalling(Boolean phoneScreenOnCalling) {
		this.phoneScreenOnCalling = phoneScreenOnCalling;
	}
	public String getAudioPath() {
		return audioPath;
	}
	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getCallPickupIndication() {
		return callPickupIndication;
	}
	public void setCallPickupIndication(String callPickupIndication) {
		this.callPickupIndication = callPickupIndication;
	}
	public String getDialingOption() {
		return dialingOption;
	}
	public void setDialingOption(String dialingOption) {
		this.dialingOption = dialingOption;
	}
	public String getHeadsetSignaling() {
		return headsetSignaling;
	}
	public void setHeadsetSignaling(String headsetSignaling) {
		this.headsetSignaling = headsetSignaling;
	}
	public String getPhoneScreen() {
		return phoneScreen;
	}
	public void setPhoneScreen(String phoneScreen) {
		this.phoneScreen = phoneScreen;
	}
	
	public String getTimeFormat() {
		return timeFormat;
	}
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
	public String getPersonalizedRinging() {
		return personalizedRinging;
	}
	public void setPersonalizedRinging(String personalizedRinging) {
		this.personalizedRinging = personalizedRinging;
	}
	public String getRedial() {
		return redial;
	}
	public void setRedial(String redial) {
		this.redial = redial;
	}
	public Integer getShowQuickTouchPanel() {
		return showQuickTouchPanel;
	}
	public void setShowQuickTouchPanel(Integer showQuickTouchPanel) {
		this.showQuickTouchPanel = showQuickTouchPanel;
	}
	public Integer getUserPreferredLanguage() {
		return userPreferredLanguage;
	}
	
	/**
	 * Binds this setter to the JSON key spelled exactly as in the annotation, so input must use
	 * that key, not the Java property name, for the language to be read.
	 */
	@JsonSetter("userPrefferedLanguage")
	public void setUserPreferredLanguage(Integer UserPreferredLanguage) {
		this.userPreferredLanguage = UserPreferredLanguage;
	}

	@Override
	public String toString() {
		// Prints all fifteen fields in declaration order, with unset ones shown as the text null.
		return "ProfileSetting [audioPath=" + audioPath + ", awayTimer="
				+ awayTimer + ", awayTimerValue=" + awayTimerValue
				+ ", backgroundLogo=" + backgroundLogo + ", buttonClicks="
				+ buttonClicks + ", callPickupIndication="
				+ callPickupIndication + ", dialingOption=" + dialingOption
				+ ", headsetSignaling=" + headsetSignaling
				+ ", personalizedRinging=" + personalizedRinging
				+ ", phoneScreen=" + phoneScreen + ", phoneScreenOnCalling="
				+ phoneScreenOnCalling + ", redial=" + redial
				+ ", showQuickTouchPanel=" + showQuickTouchPanel
				+ ", timeFormat=" + timeFormat + ", userPreferredLanguage="
				+ userPreferredLanguage + "]";
	}

	@Override
	public int hashCode() {
		// Each step computes result = 31 * result + fieldHash, with null counting as 0; e.g.
		// audioPath null gives 31*1+0 = 31, then awayTimer TRUE (hash 1231) gives 31*31+1231 =
		// 2192. The int arithmetic wraps on overflow, which is expected and keeps the result
		// deterministic.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((audioPath == null) ? 0 : audioPath.hashCode());
		result = prime * result
				+ ((awayTimer == null) ? 0 : awayTimer.hashCode());
		result = prime * result
				+ ((awayTimerValue == null) ? 0 : awayTimerValue.hashCode());
		result = prime * result
				+ ((backgroundLogo == null) ? 0 : backgroundLogo.hashCode());
		result = prime * result
				+ ((buttonClicks == null) ? 0 : buttonClicks.hashCode());
		result = prime
				* result
				+ ((callPickupIndication == null) ? 0 : callPickupIndication
						.hashCode());
		result = prime * result
				+ ((dialingOption == null) ? 0 : dialingOption.hashCode());
		result = prime * result
				+ ((headsetSignaling == null) ? 0 : headsetSignaling.hashCode());
		result = prime
				* result
				+ ((personalizedRinging == null) ? 0 : personalizedRinging
						.hashCode());
		result = prime * result
				+ ((phoneScreen == null) ? 0 : phoneScreen.hashCode());
		result = prime
				* result
				+ ((phoneScreenOnCalling == null) ? 0 : phoneScreenOnCalling
						.hashCode());
		result = prime * result + ((redial == null) ? 0 : redial.hashCode());
		result = prime
				* result
				+ ((showQuickTouchPanel == null) ? 0 : showQuickTouchPanel
						.hashCode());
		result = prime * result
				+ ((timeFormat == null) ? 0 : timeFormat.hashCode());
		result = prime
				* result
				+ ((userPreferredLanguage == null) ? 0 : userPreferredLanguage
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference is equal at once, which skips the fifteen field checks.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals a plain
		// ProfileSetting even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		ProfileSetting other = (ProfileSetting) obj;
		// Each field uses the same null-safe test: two nulls match, null against a value fails,
		// otherwise the value's own equals decides.
		if (audioPath == null) {
			if (other.audioPath != null)
				return false;
		} else if (!audioPath.equals(other.audioPath))
			return false;
		if (awayTimer == null) {
			if (other.awayTimer != null)
				return false;
		} else if (!awayTimer.equals(other.awayTimer))
			return false;
		if (awayTimerValue == null) {
			if (other.awayTimerValue != null)
				return false;
		} else if (!awayTimerValue.equals(other.awayTimerValue))
			return false;
		if (backgroundLogo == null) {
			if (other.backgroundLogo != null)
				return false;
		} else if (!backgroundLogo.equals(other.backgroundLogo))
			return false;
		if (buttonClicks == null) {
			if (other.buttonClicks != null)
				return false;
		} else if (!buttonClicks.equals(other.buttonClicks))
			return false;
		if (callPickupIndication == null) {
			if (other.callPickupIndication != null)
				return false;
		} else if (!callPickupIndication.equals(other.callPickupIndication))
			return false;
		if (dialingOption == null) {
			if (other.dialingOption != null)
				return false;
		} else if (!dialingOption.equals(other.dialingOption))
			return false;
		if (headsetSignaling == null) {
			if (other.headsetSignaling != null)
				return false;
		} else if (!headsetSignaling.equals(other.headsetSignaling))
			return false;
		if (personalizedRinging == null) {
			if (other.personalizedRinging != null)
				return false;
		} else if (!personalizedRinging.equals(other.personalizedRinging))
			return false;
		if (phoneScreen == null) {
			if (other.phoneScreen != null)
				return false;
		} else if (!phoneScreen.equals(other.phoneScreen))
			return false;
		if (phoneScreenOnCalling == null) {
			if (other.phoneScreenOnCalling != null)
				return false;
		} else if (!phoneScreenOnCalling.equals(other.phoneScreenOnCalling))
			return false;
		if (redial == null) {
			if (other.redial != null)
				return false;
		} else if (!redial.equals(other.redial))
			return false;
		if (showQuickTouchPanel == null) {
			if (other.showQuickTouchPanel != null)
				return false;
		} else if (!showQuickTouchPanel.equals(other.showQuickTouchPanel))
			return false;
		if (timeFormat == null) {
			if (other.timeFormat != null)
				return false;
		} else if (!timeFormat.equals(other.timeFormat))
			return false;
		if (userPreferredLanguage == null) {
			if (other.userPreferredLanguage != null)
				return false;
		} else if (!userPreferredLanguage.equals(other.userPreferredLanguage))
			return false;
		// Reached only when all fifteen fields matched, which is the same set hashCode mixes,
		// keeping equal objects at equal hash codes.
		return true;
	}
}
