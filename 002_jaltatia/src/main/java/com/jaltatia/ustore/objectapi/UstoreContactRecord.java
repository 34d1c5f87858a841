/*
 * Holds one contact's data as a mutable bean: a key, a type, two timestamps, names in local and
 * ASCII forms, several ids, flags and four maps of extra data. A record is filled either by the
 * no-argument constructor followed by setters or by one of two all-field constructors, which
 * differ only in whether the migration flag is set. equals and hashCode both read every field, so
 * two records built from the same values compare equal and hash alike, and toString prints every
 * field. The maps are kept by reference, so the record and whoever passed them in share the same
 * instances.
 */
package com.jaltatia.ustore.objectapi;

import java.util.HashMap;
import java.util.Map;

public class UstoreContactRecord {
	
	/**
	 * Equality and hashing of the whole record depend on this key's own equals and hashCode, which
	 * must agree with each other for records to work in hash-based collections.
	 */
	private UstoreContactKey key;
	private String type;
	/**
	 * Primitive, so never null; a record made by the no-argument constructor starts with both
	 * timestamps at 0.
	 */
	private long createdDateTime;
	private long updateDateTime;
	private String displayNameLocal;
	private String firstNameLocal;
	private String lastNameLocal;
	private String displayNameAscii;
	private String firstNameAscii;
	private String lastNameAscii;
	private String preferredLanguage;
	private String alias;
	private String notes;
	private boolean isBuddy;
	private boolean videoCapable;
	private String primaryNumber;
	/**
	 * These ids are boxed and may be null, and a null id hashes to 0; cscontactlistmemberId below
	 * is a primitive long and instead defaults to 0.
	 */
	private Long csuserId;
	private Long cscontactId;
	/**
	 * Declared as HashMap, unlike the three maps below, so the constructors, getter and setter for
	 * this field all require a HashMap rather than any Map.
	 */
	private HashMap<String, String> endpointData;
	private String ppmAddress;
	private long cscontactlistmemberId;
	private Long csprivatecontactinfoId;
	private String manager;
	private String pictureUrl;
	private boolean favourite;
	private boolean instantConnection;
	/**
	 * Declared as Map, so the setters accept any Map implementation even though both full
	 * constructors take a HashMap.
	 */
	private Map<String, String> serviceData;
	private Map<HandleDataKey, HandleData> handleData;
	private Map<String, AddressData> addressData;
    /**
     * Boxed, so it has three states: null when the record comes from the no-argument constructor
     * or the shorter full constructor, otherwise true or false.
     */
    private Boolean isGlobalMigrated;

	/**
	 * Leaves every reference null, every long at 0 and every boolean false, so callers must fill
	 * the record through setters before relying on any field.
	 */
	public UstoreContactRecord() {
	}

	
	/**
	 * Sets every field except isGlobalMigrated, which stays null. Many neighbouring parameters are
	 * Strings, so passing two of them in the wrong order still compiles and silently stores
	 * swapped values.
	 */
	public UstoreContactRecord(UstoreContactKey key, String type,
			long createdDateTime, long updateDateTime, String displayNameLocal,
			String firstNameLocal, String lastNameLocal,
			String displayNameAscii, String firstNameAscii,
			String lastNameAscii, String preferredLanguage, String alias,
			String notes, boolean isBuddy, boolean videoCapable,
			String primaryNumber, Long csuserId, Long cscontactId,
			HashMap<String, String> endpointData, String ppmAddress,
			long cscontactlistmemberId, Long csprivatecontactinfoId,
			String manager, String pictureUrl, boolean favourite,
			boolean instantConnection, HashMap<String, String> serviceData,
			HashMap<HandleDataKey, HandleData> handleData,
			HashMap<String, AddressData> addressData) {
		super();
		this.key = key;
		this.type = type;
		this.createdDateTime = createdDateTime;
		this.updateDateTime = updateDateTime;
		this.displayNameLocal = displayNameLocal;
		this.firstNameLocal = firstNameLocal;
		this.lastNameLocal = lastNameLocal;
		this.displayNameAscii = displayNameAscii;
		this.firstNameAscii = firstNameAscii;
		this.lastNameAscii = lastNameAscii;
		this.preferredLanguage = preferredLanguage;
		this.alias = alias;
		this.notes = notes;
		this.isBuddy = isBuddy;
		this.videoCapable = videoCapable;
		this.primaryNumber = primaryNumber;
		this.csuserId = csuserId;
		this.cscontactId = cscontactId;
		// Stores the caller's map itself, so later changes to that map show up in this record and
		// alter its hashCode.
		this.endpointData = endpointData;
		this.ppmAddress = ppmAddress;
		this.cscontactlistmemberId = cscontactlistmemberId;
		this.csprivatecontactinfoId = csprivatecontactinfoId;
		this.manager = manager;
		this.pictureUrl = pictureUrl;
		this.favourite = favourite;
		this.instantConnection = instantConnection;
		this.serviceData = serviceData;
		this.handleData = handleData;
		this.addressData = addressData;
	}

	
	/**
	 * Repeats the body of the shorter constructor and additionally sets isGlobalMigrated; a field
	 * added to the class has to be assigned in both constructors.
	 */
	public UstoreContactRecord(UstoreContactKey key, String type,
			long createdDateTime, long updateDateTime, String displayNameLocal,
			String firstNameLocal, String lastNameLocal,
			String displayNameAscii, String firstNameAscii,
			String lastNameAscii, String preferredLanguage, String alias,
			String notes, boolean isBuddy, boolean videoCapable,
			String primaryNumber, Long csuserId, Long cscontactId,
			HashMap<String, String> endpointData, String ppmAddress,
			long cscontactlistmemberId, Long csprivatecontactinfoId,
			String manager, String pictureUrl, boolean favourite,
			boolean instantConnection, HashMap<String, String> serviceData,
			HashMap<HandleDataKey, HandleData> handleData,
			HashMap<String, AddressData> addressData, Boolean isGlobalMigrated) {
		super();
		this.key = key;
		this.type = type;
		this.createdDateTime = createdDateTime;
		this.updateDateTime = updateDateTime;
		this.displayNameLocal = displayNameLocal;
		this.firstNameLocal = firstNameLocal;
		this.lastNameLocal = lastNameLocal;
		this.displayNameAscii = displayNameAscii;
		this.firstNameAscii = firstNameAscii;
		this.lastNameAscii = lastNameAscii;
		this.preferredLanguage = preferredLanguage;
		this.alias = alias;
		this.notes = notes;
		this.isBuddy = isBuddy;
		this.videoCapable = videoCapable;
		this.primaryNumber = primaryNumber;
		this.csuserId = csuserId;
		this.cscontactId = cscontactId;
		this.endpointData = endpointData;
		this.ppmAddress = ppmAddress;
		this.cscontactlistmemberId = cscontactlistmemberId;
		this.csprivatecontactinfoId = csprivatecontactinfoId;
		this.manager = manager;
		this.pictureUrl = pictureUrl;
		this.favourite = favourite;
		this.instantConnection = instantConnection;
		this.serviceData = serviceData;
		this.handleData = handleData;
		this.addressData = addressData;
		this.isGlobalMigrated = isGlobalMigrated;
	}

	public UstoreContactKey getKey() {
		return key;
	}

	public void setKey(UstoreContactKey key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCreatedDateTime() {
		return createdDateTime;
	}

	public void setCreatedDateTime(long createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	public long getUpdateDateTime() {
		return updateDateTime;
	}

	public void setUpdateDateTime(long updateDateTime) {
		this.updateDateTime = updateDateTime;
	}

	public String getDisplayNameLocal() {
		return displayNameLocal;
	}

	public void setDisplayNameLocal(String displayNameLocal) {
		this.displayNameLocal = displayNameLocal;
	}

	public String getFirstNameLocal() {
		return firstNameLocal;
	}

	public void setFirstNameLocal(String firstNameLocal) {
		this.firstNameLocal = firstNameLocal;
	}

	public String getLastNameLocal() {
		return lastNameLocal;
	}

	public void setLastNameLocal(String lastNameLocal) {
		this.lastNameLocal = lastNameLocal;
	}

	public String getDisplayNameAscii() {
		return displayNameAscii;
	}

	public void setDisplayNameAscii(String displayNameAscii) {
		this.displayNameAscii = displayNameAscii;
	}

	public String getFirstNameAscii() {
		return firstNameAscii;
	}

	public void setFirstNameAscii(String firstNameAscii) {
		this.firstNameAscii = firstNameAscii;
	}

	public String getLastNameAscii() {
		return lastNameAscii;
	}

	public void setLastNameAscii(String lastNameAscii) {
		this.lastNameAscii = lastNameAscii;
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isBuddy() {
		return isBuddy;
	}

	public void setBuddy(boolean isBuddy) {
		this.isBuddy = isBuddy;
	}

	public boolean isVideoCapable() {
		return videoCapable;
	}

	public void setVideoCapable(boolean videoCapable) {
		this.videoCapable = videoCapable;
	}

	public String getPrimaryNumber() {
		return primaryNumber;
	}

	public void setPrimaryNumber(String primaryNumber) {
		this.primaryNumber = primaryNumber;
	}

	public Long getCsuserId() {
		return csuserId;
	}

	public void setCsuserId(Long csuserId) {
		this.csuserId = csuserId;
	}

	public Long getCscontactId() {
		return cscontactId;
	}

	public void setCscontactId(Long cscontactId) {
		this.cscontactId = cscontactId;
	}

	/**
	 * Returns the stored map, not a copy, so edits made through the result change this record.
	 */
	public HashMap<String, String> getEndpointData() {
		return endpointData;
	}

	public void setEndpointData(HashMap<String, String> endpointData) {
		this.endpointData = endpointData;
	}

	public String getPpmAddress() {
		return ppmAddress;
	}

	public void setPpmAddress(String ppmAddress) {
		this.ppmAddress = ppmAddress;
	}

	/**
	 * Returns 0 rather than null when no value was set, because the field is a primitive long.
	 */
	public long getCscontactlistmemberId() {
		return cscontactlistmemberId;
	}

	public void setCscontactlistmemberId(long cscontactlistmemberId) {
		this.cscontactlistmemberId = cscontactlistmemberId;
	}

	public Long getCsprivatecontactinfoId() {
		return csprivatecontactinfoId;
	}

	public void setCsprivatecontactinfoId(Long csprivatecontactinfoId) {
		this.csprivatecontactinfoId = csprivatecontactinfoId;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public boolean isInstantConnection() {
		return instantConnection;
	}

	public void setInstantConnection(boolean instantConnection) {
		this.instantConnection = instantConnection;
	}

	/**
	 * Returns the stored reference, which is null unless set by a constructor or setter.
	 */
	public Map<String, String> getServiceData() {
		return serviceData;
	}

	public void setServiceData(Map<String, String> serviceData) {
		this.serviceData = serviceData;
	}

	public Map<HandleDataKey, HandleData> getHandleData() {
		return handleData;
	}

	public void setHandleData(Map<HandleDataKey, HandleData> handleData) {
		this.handleData = handleData;
	}

	public Map<String, AddressData> getAddressData() {
		return addressData;
	}

	public void setAddressData(Map<String, AddressData> addressData) {
		this.addressData = addressData;
	}

	/**
	 * May return null; assigning the result straight to a boolean unboxes it and throws
	 * NullPointerException in that case.
	 */
	public Boolean isGlobalMigrated() {
		return isGlobalMigrated;
	}

	/**
	 * Accepts null, which returns the flag to its unset state.
	 */
	public void setGlobalMigrated(Boolean isGlobalMigrated) {
		this.isGlobalMigrated = isGlobalMigrated;
	}

	/**
	 * Mixes in every field, the same set that equals compares, so equal records get equal hashes.
	 * Because every field has a setter, changing a record while it sits in a HashSet or serves as
	 * a HashMap key leaves it filed under its old hash, where lookups no longer find it.
	 */
	@Override
	public int hashCode() {
		// Each following step computes result = 31 * result + fieldHash, and a null field adds 0.
		// Starting from 1 with addressData null, the first step gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((addressData == null) ? 0 : addressData.hashCode());
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		// Folds the 64-bit value into 32 bits by XOR-ing its high half into its low half, as
		// Long.hashCode does. For a value with high half 1 and low half 2, the cast keeps 1 ^ 2 =
		// 3.
		result = prime * result
				+ (int) (createdDateTime ^ (createdDateTime >>> 32));
		result = prime * result
				+ ((cscontactId == null) ? 0 : cscontactId.hashCode());
		result = prime
				* result
				+ (int) (cscontactlistmemberId ^ (cscontactlistmemberId >>> 32));
		result = prime
				* result
				+ ((csprivatecontactinfoId == null) ? 0 : csprivatecontactinfoId
						.hashCode());
		result = prime * result
				+ ((csuserId == null) ? 0 : csuserId.hashCode());
		result = prime
				* result
				+ ((displayNameAscii == null) ? 0 : displayNameAscii.hashCode());
		result = prime
				* result
				+ ((displayNameLocal == null) ? 0 : displayNameLocal.hashCode());
		result = prime * result
				+ ((endpointData == null) ? 0 : endpointData.hashCode());
		// Booleans add 1231 for true and 1237 for false, the same values Boolean.hashCode uses, so
		// the two states add different amounts.
		result = prime * result + (favourite ? 1231 : 1237);
		result = prime
				* result
				+ ((firstNameAscii == null) ? 0 : firstNameAscii.hashCode());
		result = prime
				* result
				+ ((firstNameLocal == null) ? 0 : firstNameLocal.hashCode());
		// The map hash is the sum of its entry hashes, so it depends on the hashCode of each
		// HandleDataKey and HandleData it holds.
		result = prime * result
				+ ((handleData == null) ? 0 : handleData.hashCode());
		result = prime * result + (instantConnection ? 1231 : 1237);
		result = prime * result + (isBuddy ? 1231 : 1237);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime
				* result
				+ ((lastNameAscii == null) ? 0 : lastNameAscii.hashCode());
		result = prime * result
				+ ((lastNameLocal == null) ? 0 : lastNameLocal.hashCode());
		result = prime * result + ((manager == null) ? 0 : manager.hashCode());
		result = prime * result + ((notes == null) ? 0 : notes.hashCode());
		result = prime * result
				+ ((pictureUrl == null) ? 0 : pictureUrl.hashCode());
		result = prime * result
				+ ((ppmAddress == null) ? 0 : ppmAddress.hashCode());
		result = prime
				* result
				+ ((preferredLanguage == null) ? 0 : preferredLanguage
						.hashCode());
		result = prime * result
				+ ((primaryNumber == null) ? 0 : primaryNumber.hashCode());
		result = prime * result
				+ ((serviceData == null) ? 0 : serviceData.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ (int) (updateDateTime ^ (updateDateTime >>> 32));
		result = prime * result + (videoCapable ? 1231 : 1237);
		// A null flag adds 0; otherwise Boolean.hashCode yields 1231 or 1237.
		result = prime * result
				+ ((isGlobalMigrated == null) ? 0 : isGlobalMigrated.hashCode());
		return result;
	}

	/**
	 * Returns true at once for the same instance, false for null or a different runtime class, and
	 * otherwise compares the fields one by one, returning false at the first mismatch.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class rather than using instanceof, so an instance of a subclass
		// never equals a plain record. This keeps a.equals(b) and b.equals(a) in agreement.
		if (getClass() != obj.getClass())
			return false;
		UstoreContactRecord other = (UstoreContactRecord) obj;
		// Null-safe pattern repeated for each reference field: two nulls count as equal, null
		// against non-null does not, and otherwise the field's own equals decides. For maps,
		// Map.equals compares entries, so a HashMap and another Map holding the same entries are
		// equal.
		if (addressData == null) {
			if (other.addressData != null)
				return false;
		} else if (!addressData.equals(other.addressData))
			return false;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		// Primitive fields are compared directly with !=, so no null check is needed.
		if (createdDateTime != other.createdDateTime)
			return false;
		if (cscontactId == null) {
			if (other.cscontactId != null)
				return false;
		} else if (!cscontactId.equals(other.cscontactId))
			return false;
		if (cscontactlistmemberId != other.cscontactlistmemberId)
			return false;
		if (csprivatecontactinfoId == null) {
			if (other.csprivatecontactinfoId != null)
				return false;
		} else if (!csprivatecontactinfoId.equals(other.csprivatecontactinfoId))
			return false;
		if (csuserId == null) {
			if (other.csuserId != null)
				return false;
		} else if (!csuserId.equals(other.csuserId))
			return false;
		if (displayNameAscii == null) {
			if (other.displayNameAscii != null)
				return false;
		} else if (!displayNameAscii.equals(other.displayNameAscii))
			return false;
		if (displayNameLocal == null) {
			if (other.displayNameLocal != null)
				return false;
		} else if (!displayNameLocal.equals(other.displayNameLocal))
			return false;
		if (endpointData == null) {
			if (other.endpointData != null)
				return false;
		} else if (!endpointData.equals(other.endpointData))
			return false;
		// Boolean primitives compare by value; true against false ends the comparison with false.
		if (favourite != other.favourite)
			return false;
		if (firstNameAscii == null) {
			if (other.firstNameAscii != null)
				return false;
		} else if (!firstNameAscii.equals(other.firstNameAscii))
			return false;
		if (firstNameLocal == null) {
			if (other.firstNameLocal != null)
				return false;
		} else if (!firstNameLocal.equals(other.firstNameLocal))
			return false;
		if (handleData == null) {
			if (other.handleData != null)
				return false;
		} else if (!handleData.equals(other.handleData))
			return false;
		if (instantConnection != other.instantConnection)
			return false;
		if (isBuddy != other.isBuddy)
			return false;
		// The key is checked like any other field, so records with equal keys but any other
		// differing field are still unequal.
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (lastNameAscii == null) {
			if (other.lastNameAscii != null)
				return false;
		} else if (!lastNameAscii.equals(other.lastNameAscii))
			return false;
		if (lastNameLocal == null) {
			if (other.lastNameLocal != null)
				return false;
		} else if (!lastNameLocal.equals(other.lastNameLocal))
			return false;
		if (manager == null) {
			if (other.manager != null)
				return false;
		} else if (!manager.equals(other.manager))
			return false;
		if (notes == null) {
			if (other.notes != null)
				return false;
		} else if (!notes.equals(other.notes))
			return false;
		if (pictureUrl == null) {
			if (other.pictureUrl != null)
				return false;
		} else if (!pictureUrl.equals(other.pictureUrl))
			return false;
		if (ppmAddress == null) {
			if (other.ppmAddress != null)
				return false;
		} else if (!ppmAddress.equals(other.ppmAddress))
			return false;
		if (preferredLanguage == null) {
			if (other.preferredLanguage != null)
				return false;
		} else if (!preferredLanguage.equals(other.preferredLanguage))
			return false;
		if (primaryNumber == null) {
			if (other.primaryNumber != null)
				return false;
		} else if (!primaryNumber.equals(other.primaryNumber))
			return false;
		if (serviceData == null) {
			if (other.serviceData != null)
				return false;
		} else if (!serviceData.equals(other.serviceData))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (updateDateTime != other.updateDateTime)
			return false;
		if (videoCapable != other.videoCapable)
			return false;
		 if(this.isGlobalMigrated!=other.isGlobalMigrated)
			 return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists every field in declaration order, with null fields printed as "null" and maps
		// printed through their own toString. The output includes notes and all four maps, so it
		// can grow long for records holding large maps.
		return "UstoreContactRecord [key=" + key + ", type=" + type
				+ ", createdDateTime=" + createdDateTime
				+ ", updateDateTime=" + updateDateTime
				+ ", displayNameLocal=" + displayNameLocal
				+ ", firstNameLocal=" + firstNameLocal + ", lastNameLocal="
				+ lastNameLocal + ", displayNameAscii=" + displayNameAscii
				+ ", firstNameAscii=" + firstNameAscii + ", lastNameAscii="
				+ lastNameAscii + ", preferredLanguage=" + preferredLanguage
				+ ", alias=" + alias + ", notes=" + notes + ", isBuddy="
				+ isBuddy + ", videoCapable=" + videoCapable
				+ ", primaryNumber=" + primaryNumber + ", csuserId=" + csuserId
				+ ", cscontactId=" + cscontactId + ", endpointData="
				+ endpointData + ", ppmAddress=" + ppmAddress
				+ ", cscontactlistmemberId=" + cscontactlistmemberId
				+ ", csprivatecontactinfoId=" + csprivatecontactinfoId
				+ ", manager=" + manager + ", pictureUrl=" + pictureUrl
				+ ", favourite=" + favourite + ", instantConnection="
				+ instantConnection + ", serviceData=" + serviceData
				+ ", handleData=" + handleData + ", addressData="
				+ addressData + ", isGlobalMigrated=" + isGlobalMigrated + "]";
	}
}
