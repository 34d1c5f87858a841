/*
 * Describes one station as a Jackson-mapped bean: identity, numbering, tenant and domain,
 * credentials, device data lists, button layout, one-touch-dial entries and a nested
 * ProfileSetting. The four list getters create an empty list on first read, so callers can add to
 * them without null checks, but this changes the object's state. equals and hashCode walk the same
 * twenty-five fields, delegating to ProfileSetting and to the list contents, and toString prints
 * all of them.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;

/**
 * Unknown JSON keys are ignored on read; unlike ProfileSetting there is no non-null inclusion
 * rule, so null fields follow Jackson's default output settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Station implements java.io.Serializable {
	/**
	 * Fixed stream id for Java serialization; field changes affect reading previously serialized
	 * stations.
	 */
	private static final long serialVersionUID = 5767031487285495889L;
	/**
	 * Auto-answer mode whose JSON form is its position in the declaration: NONE is 0, ACD is 1,
	 * ALL is 2.
	 */
	public static enum AutoAnswerType { 
		NONE, ACD, ALL;
		/**
		 * Because the JSON value is ordinal(), reordering or inserting constants changes the
		 * numbers written for existing modes.
		 */
		@JsonValue
		public int getValue() { return ordinal();
    }};
	
	public Station() {
	}

	/**
	 * Defaults to NONE rather than null, so a Station that never had the mode set serializes as 0.
	 */
	private AutoAnswerType autoAnswer = AutoAnswerType.NONE;
	/**
	 * The four list fields start null and are only turned into empty lists by their getters or
	 * replaced by their setters.
	 */
	private ArrayList<ButtonConfig> buttonConfig = null;
	private Integer buttonModules = null;
	private String callForwardDestination = null;
	private java.util.UUID coveragePathId = null;
	private java.util.UUID defaultLocation = null;
	private ArrayList<DeviceDataByMacAddress> deviceDataByMacAddress = null;
	private ArrayList<DeviceDataIdentityFields> deviceDataIdentityFields = null;
	private String domain = null;
	private String id = null;
	/**
	 * The three primitive booleans default to false and can never be null, unlike the boxed
	 * buttonModules.
	 */
	private boolean isactive = false;
	private String name = null;
	private String number = null;
	private ArrayList<OneTouchDial> oneTouchDialList = null;
	/**
	 * Both a plain password and a hash of it are carried as independent fields; nothing here
	 * derives one from the other.
	 */
	private String password = null;
	private String passwordHash = null;
	private ProfileSetting profileSetting = null;
	private String serviceURI = null;
	private boolean softPhone = false;
	private String state = null;
	private String stationType = null;
	private String tenantId = null;
	private String userHandle = null;
	private boolean videoEnabled = false;
	private String vmNumber = null;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * getNumber/setNumber and getExtension/setExtension read and write the same number field, so
	 * setting either pair changes what both getters return.
	 */
	public String getNumber() {
		return this.number;
	}

	public void setNumber(String extension) {
		this.number = extension;
	}

	public String getExtension() {
		return this.number;
	}

	public void setExtension(String extension) {
		this.number = extension;
	}


	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTenantId() {
		return this.tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStationType() {
		return this.stationType;
	}

	public void setStationType(String stationType) {
		this.stationType = stationType;
	}

	public java.util.UUID getDefaultLocation() {
		return this.defaultLocation;
	}

	public void setDefaultLocation(java.util.UUID defaultLocationId) {
		this.defaultLocation = defaultLocationId;
	}

	public boolean isSoftPhone() {
		return this.softPhone;
	}

	public void setSoftPhone(boolean isSoftPhone) {
		this.softPhone = isSoftPhone;
	}

	public boolean isVideoEnabled() {
		return this.videoEnabled;
	}

	public void setVideoEnabled(boolean isVideoEnabled) {
		this.videoEnabled = isVideoEnabled;
	}

	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * May return null if setAutoAnswer was given null; equals and hashCode handle that case.
	 */
	public AutoAnswerType getAutoAnswer() {
		return this.autoAnswer;
	}

	public void setAutoAnswer(AutoAnswerType autoAnswer) {
		this.autoAnswer = autoAnswer;
	}

	public String getServiceURI() {
		return this.serviceURI;
	}

	public void setServiceURI(String serviceURI) {
		this.serviceURI = serviceURI;
	}

	/**
	 * On first call with a null list, stores a new empty list and returns it, so later calls and
	 * added elements share that list. A fresh Station therefore stops equaling another fresh
	 * Station once this getter is called on only one of them, since null and an empty list are not
	 * equal.
	 */
	public ArrayList<DeviceDataByMacAddress> getDeviceDataByMacAddress() {
		if (this.deviceDataByMacAddress == null) {
			this.deviceDataByMacAddress = new ArrayList<DeviceDataByMacAddress>();
		}
		return this.deviceDataByMacAddress;
	}

	/**
	 * Accepts null, which the next getter call turns back into a new empty list; a non-null list
	 * is stored as given, so outside changes to it show up here.
	 */
	public void setDeviceDataByMacAddress(
			ArrayList<DeviceDataByMacAddress> deviceDataByMacAddress) {
		this.deviceDataByMacAddress = deviceDataByMacAddress;
	}

	public String getVmNumber() {
		return this.vmNumber;
	}

	public void setVmNumber(String vmNumber) {
		this.vmNumber = vmNumber;
	}

	/**
	 * Same lazy creation as the device-data getter: null becomes a stored empty list on first
	 * read.
	 */
	public ArrayList<ButtonConfig> getButtonConfig() {
		if (this.buttonConfig == null) {
			this.buttonConfig = new ArrayList<ButtonConfig>();
		}
		return this.buttonConfig;
	}

	public void setButtonConfig(ArrayList<ButtonConfig> buttonConfig) {
		this.buttonConfig = buttonConfig;
	}

	/**
	 * Following bean naming, the is-prefixed getter and setIsactive form the property isactive.
	 */
	public boolean isIsactive() {
		return this.isactive;
	}

	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}

	public String getPasswordHash() {
		return this.passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public ProfileSetting getProfileSetting() {
		return this.profileSetting;
	}

	public void setProfileSetting(ProfileSetting profileSetting) {
		this.profileSetting = profileSetting;
	}

	/**
	 * Lazily replaces a null list with a stored empty one, which also changes the result of equals
	 * and hashCode.
	 */
	public ArrayList<OneTouchDial> getOneTouchDialList() {
		if (this.oneTouchDialList == null) {
			this.oneTouchDialList = new ArrayList<OneTouchDial>();
		}

		return this.oneTouchDialList;
	}

	public void setOneTouchDialList(ArrayList<OneTouchDial> oneTouchDialList) {
		this.oneTouchDialList = oneTouchDialList;
	}

	public Integer getButtonModules() {
		return buttonModules;
	}

	public void setButtonModules(Integer modules) {
		this.buttonModules = modules;
	}

	/**
	 * Lazily creates and stores an empty list when the field is null, like the other list getters.
	 */
	public ArrayList<DeviceDataIdentityFields> getDeviceDataIdentityFields() {
		if (this.deviceDataIdentityFields == null) {
			this.deviceDataIdentityFields = new ArrayList<DeviceDataIdentityFields>();
		}
		return this.deviceDataIdentityFields;
	}

	public void setDeviceDataIdentityFields(
			ArrayList<DeviceDataIdentityFields> deviceDataIdentityFields) {
		this.deviceDataIdentityFields = deviceDataIdentityFields;
	}

	public String getCallForwardDestination() {
		return callForwardDestination;
	}

	public void setCallForwardDestination(String callForwardDestination) {
		this.callForwardDestination = callForwardDestination;
	}

	public java.util.UUID getCoveragePathId() {
		return coveragePathId;
	}

	public void setCoveragePathId(java.util.UUID coveragePathId) {
		this.coveragePathId = coveragePathId;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(String userHandle) {
		this.userHandle = userHandle;
	}

	/**
	 * Prints every field in alphabetical order, including both password fields, with lists and
	 * profileSetting rendered by their own toString.
	 */
	@Override
	public String toString() {
		return "Station [autoAnswer=" + autoAnswer + ", buttonConfig="
				+ buttonConfig + ", buttonModules=" + buttonModules
				+ ", callForwardDestination=" + callForwardDestination
				+ ", coveragePathId=" + coveragePathId + ", defaultLocation="
				+ defaultLocation + ", deviceDataByMacAddress="
				+ deviceDataByMacAddress + ", deviceDataIdentityFields="
				+ deviceDataIdentityFields + ", domain=" + domain + ", id="
				+ id + ", isactive=" + isactive + ", name=" + name
				+ ", number=" + number + ", oneTouchDialList="
				+ oneTouchDialList + ", password=" + password
				+ ", passwordHash=" + passwordHash + ", profileSetting="
				+ profileSetting + ", serviceURI=" + serviceURI + ", softPhone="
				+ softPhone + ", state=" + state + ", stationType="
				+ stationType + ", tenantId=" + tenantId + ", userHandle="
				+ userHandle + ", videoEnabled=" + videoEnabled + ", vmNumber="
				+ vmNumber + "]";
	}

	/**
	 * Mixes all twenty-five fields with result = 31 * result + fieldHash, null counting as 0. Enum
	 * hash codes are identity-based, so the value can differ between JVM runs and should not be
	 * stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((autoAnswer == null) ? 0 : autoAnswer.hashCode());
		result = prime * result
				+ ((buttonConfig == null) ? 0 : buttonConfig.hashCode());
		result = prime * result
				+ ((buttonModules == null) ? 0 : buttonModules.hashCode());
		result = prime
				* result
				+ ((callForwardDestination == null) ? 0
						: callForwardDestination.hashCode());
		result = prime * result
				+ ((coveragePathId == null) ? 0 : coveragePathId.hashCode());
		result = prime * result
				+ ((defaultLocation == null) ? 0 : defaultLocation.hashCode());
		result = prime
				* result
				+ ((deviceDataByMacAddress == null) ? 0
						: deviceDataByMacAddress.hashCode());
		result = prime
				* result
				+ ((deviceDataIdentityFields == null) ? 0
						: deviceDataIdentityFields.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		// Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
		// uses; e.g. with result 100 and isactive true this step gives 31*100+1231 = 4331.
		result = prime * result + (isactive ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((number == null) ? 0 : number.hashCode());
		// ArrayList hash depends on every element's hash in order, so a null list (0) and an empty
		// list (1) hash differently.
		result = prime * result
				+ ((oneTouchDialList == null) ? 0 : oneTouchDialList.hashCode());
		result = prime * result
				+ ((password == null) ? 0 : password.hashCode());
		result = prime * result
				+ ((passwordHash == null) ? 0 : passwordHash.hashCode());
		// Delegates to ProfileSetting's field-by-field hash, so two stations with equal settings
		// objects contribute the same amount here.
		result = prime * result
				+ ((profileSetting == null) ? 0 : profileSetting.hashCode());
		result = prime * result
				+ ((serviceURI == null) ? 0 : serviceURI.hashCode());
		result = prime * result + (softPhone ? 1231 : 1237);
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result
				+ ((stationType == null) ? 0 : stationType.hashCode());
		result = prime * result
				+ ((tenantId == null) ? 0 : tenantId.hashCode());
		result = prime * result
				+ ((userHandle == null) ? 0 : userHandle.hashCode());
		result = prime * result + (videoEnabled ? 1231 : 1237);
		result = prime * result
				+ ((vmNumber == null) ? 0 : vmNumber.hashCode());
		return result;
	}

	/**
	 * Compares the same twenty-five fields hashCode uses, stopping at the first difference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact runtime class must match, so subclass instances are never equal to a plain
		// Station.
		if (getClass() != obj.getClass())
			return false;
		Station other = (Station) obj;
		// Enum constants are single instances, so a reference comparison is enough and also treats
		// two nulls as equal.
		if (autoAnswer != other.autoAnswer)
			return false;
		// Lists compare by size and then element by element in order with each element's equals; a
		// null list never equals an empty one.
		if (buttonConfig == null) {
			if (other.buttonConfig != null)
				return false;
		} else if (!buttonConfig.equals(other.buttonConfig))
			return false;
		if (buttonModules == null) {
			if (other.buttonModules != null)
				return false;
		} else if (!buttonModules.equals(other.buttonModules))
			return false;
		if (callForwardDestination == null) {
			if (other.callForwardDestination != null)
				return false;
		} else if (!callForwardDestination.equals(other.callForwardDestination))
			return false;
		if (coveragePathId == null) {
			if (other.coveragePathId != null)
				return false;
		} else if (!coveragePathId.equals(other.coveragePathId))
			return false;
		if (defaultLocation == null) {
			if (other.defaultLocation != null)
				return false;
		} else if (!defaultLocation.equals(other.defaultLocation))
			return false;
		if (deviceDataByMacAddress == null) {
			if (other.deviceDataByMacAddress != null)
				return false;
		} else if (!deviceDataByMacAddress.equals(other.deviceDataByMacAddress))
			return false;
		if (deviceDataIdentityFields == null) {
			if (other.deviceDataIdentityFields != null)
				return false;
		} else if (!deviceDataIdentityFields
				.equals(other.deviceDataIdentityFields))
			return false;
		if (domain == null) {
			if (other.domain != null)
				return false;
		} else if (!domain.equals(other.domain))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (isactive != other.isactive)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (number == null) {
			if (other.number != null)
				return false;
		} else if (!number.equals(other.number))
			return false;
		if (oneTouchDialList == null) {
			if (other.oneTouchDialList != null)
				return false;
		} else if (!oneTouchDialList.equals(other.oneTouchDialList))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (passwordHash == null) {
			if (other.passwordHash != null)
				return false;
		} else if (!passwordHash.equals(other.passwordHash))
			return false;
		// Relies on ProfileSetting.equals, which checks all fifteen settings.
		if (profileSetting == null) {
			if (other.profileSetting != null)
				return false;
		} else if (!profileSetting.equals(other.profileSetting))
			return false;
		if (serviceURI == null) {
			if (other.serviceURI != null)
				return false;
		} else if (!serviceURI.equals(other.serviceURI))
			return false;
		if (softPhone != other.softPhone)
			return false;
		if (state == null) {
			if (other.state != null)
				return false;
		} else if (!state.equals(other.state))
			return false;
		if (stationType == null) {
			if (other.stationType != null)
				return false;
		} else if (!stationType.equals(other.stationType))
			return false;
		if (tenantId == null) {
			if (other.tenantId != null)
				return false;
		} else if (!tenantId.equals(other.tenantId))
			return false;
		if (userHandle == null) {
			if (other.userHandle != null)
				return false;
		} else if (!userHandle.equals(other.userHandle))
			return false;
		if (videoEnabled != other.videoEnabled)
			return false;
		if (vmNumber == null) {
			if (other.vmNumber != null)
				return false;
		} else if (!vmNumber.equals(other.vmNumber))
			return false;
		// Reached only when every field matched, keeping equal stations at equal hash codes.
		return true;
	}
}
