/*
 * A mutable contact record holding names in local and ASCII forms, identifiers, flags, timestamps
 * and several maps of endpoint, service, handle and address data. It is filled either field by
 * field through the no-argument constructor and setters, or all at once through the full
 * constructor. Every field takes part in equals, hashCode and toString, so two records are equal
 * only when all of their fields match. The maps are kept by reference, so callers that change a
 * map they passed in, or one returned by a getter, change the record as well.
 */
package com.jaltatia.ustore.objectapi;

import java.util.HashMap;
import java.util.Map;

public class UstoreContactRecord {

    /**
     * Compared and hashed like every other field, so two records with the same key but any other
     * differing field are not equal.
     */
    private UstoreContactKey key;
    private String type;
    /**
     * Primitive timestamps default to 0 when the no-argument constructor is used, and they can
     * never be null.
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
    /**
     * Exposed through isBuddy() and setBuddy(boolean), so bean tools see the property as "buddy"
     * rather than "isBuddy".
     */
    private boolean isBuddy;
    private boolean videoCapable;
    private String primaryNumber;
    /**
     * The boxed ids may be null and are compared null-safely, while cscontactlistmemberId below is
     * a primitive that defaults to 0 and so can't tell "unset" apart from zero.
     */
    private Long csuserId;
    private Long cscontactId;
    /**
     * Declared as HashMap, unlike the three maps below, so its getter and setter accept and return
     * only HashMap instances.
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
     * Declared as Map, yet the full constructor only accepts HashMap for these three, so other Map
     * implementations can be stored only through the setters.
     */
    private Map<String, String> serviceData;
    private Map<HandleDataKey, HandleData> handleData;
    private Map<String, AddressData> addressData;

    /**
     * Leaves every reference field null, every boolean false and every long 0 until the setters
     * are called; equals and hashCode handle those nulls.
     */
    public UstoreContactRecord() {
    }

    /**
     * Assigns every argument directly with no copy or validation, so null maps stay null and any
     * later change to a passed map is seen by this record.
     */
    public UstoreContactRecord(UstoreContactKey key, String type, long createdDateTime, long updateDateTime,
            String displayNameLocal, String firstNameLocal, String lastNameLocal, String displayNameAscii,
            String firstNameAscii, String lastNameAscii, String preferredLanguage, String alias, String notes,
            boolean isBuddy, boolean videoCapable, String primaryNumber, Long csuserId, Long cscontactId,
            HashMap<String, String> endpointData, String ppmAddress, long cscontactlistmemberId,
            Long csprivatecontactinfoId, String manager, String pictureUrl, boolean favourite, boolean instantConnection, HashMap<String, String> serviceData,
            HashMap<HandleDataKey, HandleData> handleData, HashMap<String, AddressData> addressData) {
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
     * Returns the stored map itself, so changes made through it change this record and its
     * hashCode.
     */
    public HashMap<String, String> getEndpointData() {
        return endpointData;
    }

    /**
     * Stores the given map reference as is; passing null is allowed and is treated as a distinct
     * value by equals.
     */
    public void setEndpointData(HashMap<String, String> endpointData) {
        this.endpointData = endpointData;
    }

    public String getPpmAddress() {
        return ppmAddress;
    }

    public void setPpmAddress(String ppmAddress) {
        this.ppmAddress = ppmAddress;
    }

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
     * @return the serviceData
     */
    public Map<String, String> getServiceData() {
        // Returns the live map; any change made through it is seen by equals and hashCode.
        return serviceData;
    }

    /**
     * @param serviceData
     *            the serviceData to set
     */
    public void setServiceData(Map<String, String> serviceData) {
        this.serviceData = serviceData;
    }    
    
    /**
     * @return the handleData
     */
    public Map<HandleDataKey, HandleData> getHandleData() {
        // Map equality here relies on HandleDataKey and HandleData providing equals and hashCode
        // of their own, since Map.equals compares entries with them.
        return handleData;
    }

    /**
     * @param handleData the handleData to set
     */
    public void setHandleData(Map<HandleDataKey, HandleData> handleData) {
        this.handleData = handleData;
    }

    /**
     * @return the addressData
     */
    public Map<String, AddressData> getAddressData() {
        return addressData;
    }

    /**
     * @param addressData
     *            the addressData to set
     */
    public void setAddressData(Map<String, AddressData> addressData) {
        this.addressData = addressData;
    }

    @Override
    public int hashCode() {
        // Every field is folded in with result = 31 * result + fieldHash, so the order of the
        // lines fixes the hash value. Reordering them keeps equals and hashCode consistent but
        // changes the stored hashes.
        final int prime = 31;
        int result = 1;
        // Starting from result = 1, this step gives 31 + addressData.hashCode(), or 31 if the map
        // is null. Map.hashCode sums its entries' hashes, so two maps with the same entries hash
        // alike whatever their class.
        result = prime * result + ((addressData == null) ? 0 : addressData.hashCode());
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        // A long is folded into an int by XOR-ing its high and low halves. For 5 that is 5 ^ 0 =
        // 5. For 4294967297 (high half 1, low half 1) it is 1 ^ 1 = 0, so that value hashes the
        // same as 0.
        result = prime * result + (int) (createdDateTime ^ (createdDateTime >>> 32));
        result = prime * result + ((cscontactId == null) ? 0 : cscontactId.hashCode());
        result = prime * result + (int) (cscontactlistmemberId ^ (cscontactlistmemberId >>> 32));
        result = prime * result + ((csprivatecontactinfoId == null) ? 0 : csprivatecontactinfoId.hashCode());
        result = prime * result + ((csuserId == null) ? 0 : csuserId.hashCode());
        result = prime * result + ((displayNameAscii == null) ? 0 : displayNameAscii.hashCode());
        result = prime * result + ((displayNameLocal == null) ? 0 : displayNameLocal.hashCode());
        result = prime * result + ((endpointData == null) ? 0 : endpointData.hashCode());
        // A boolean contributes 1231 for true and 1237 for false, the same values Boolean.hashCode
        // uses, so flipping one flag always changes the result.
        result = prime * result + (favourite ? 1231 : 1237);
        result = prime * result + ((firstNameAscii == null) ? 0 : firstNameAscii.hashCode());
        result = prime * result + ((firstNameLocal == null) ? 0 : firstNameLocal.hashCode());
        result = prime * result + ((handleData == null) ? 0 : handleData.hashCode());
        result = prime * result + (instantConnection ? 1231 : 1237);
        result = prime * result + (isBuddy ? 1231 : 1237);
        // Because every field, the mutable ones included, feeds the hash, a record placed in a
        // HashSet or used as a HashMap key can no longer be found once any setter changes it.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((lastNameAscii == null) ? 0 : lastNameAscii.hashCode());
        result = prime * result + ((lastNameLocal == null) ? 0 : lastNameLocal.hashCode());
        result = prime * result + ((manager == null) ? 0 : manager.hashCode());
        result = prime * result + ((notes == null) ? 0 : notes.hashCode());
        result = prime * result + ((pictureUrl == null) ? 0 : pictureUrl.hashCode());
        result = prime * result + ((ppmAddress == null) ? 0 : ppmAddress.hashCode());
        result = prime * result + ((preferredLanguage == null) ? 0 : preferredLanguage.hashCode());
        result = prime * result + ((primaryNumber == null) ? 0 : primaryNumber.hashCode());
        result = prime * result + ((serviceData == null) ? 0 : serviceData.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + (int) (updateDateTime ^ (updateDateTime >>> 32));
        result = prime * result + (videoCapable ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Taking the same-instance shortcut first skips the field-by-field walk below and also
        // makes a record equal to itself when some of its fields are null.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to a
        // plain UstoreContactRecord, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        UstoreContactRecord other = (UstoreContactRecord) obj;
        // Each reference field follows the same pattern: two nulls match, one null fails,
        // otherwise the field's own equals decides. For the maps, that is Map.equals, which
        // compares contents rather than the map class.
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
        // Primitive fields are compared with != directly, since they can't be null.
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
        // Reached only after every one of the fields has matched, the same set that hashCode uses,
        // so equal records always have equal hashes.
        return true;
    }

    @Override
    public String toString() {
        // Concatenates every field, including notes and the full contents of each map, so the
        // output can be long. Null fields print as "null".
        return "UstoreContactRecord [key=" + key + ", type=" + type + ", createdDateTime=" + createdDateTime + ", updateDateTime=" + updateDateTime + ", displayNameLocal=" + displayNameLocal
                + ", firstNameLocal=" + firstNameLocal + ", lastNameLocal=" + lastNameLocal + ", displayNameAscii=" + displayNameAscii + ", firstNameAscii=" + firstNameAscii + ", lastNameAscii="
                + lastNameAscii + ", preferredLanguage=" + preferredLanguage + ", alias=" + alias + ", notes=" + notes + ", isBuddy=" + isBuddy + ", videoCapable=" + videoCapable + ", primaryNumber="
                + primaryNumber + ", csuserId=" + csuserId + ", cscontactId=" + cscontactId + ", endpointData=" + endpointData + ", ppmAddress=" + ppmAddress + ", cscontactlistmemberId="
                + cscontactlistmemberId + ", csprivatecontactinfoId=" + csprivatecontactinfoId + ", manager=" + manager + ", pictureUrl=" + pictureUrl + ", favourite=" + favourite
                + ", instantConnection=" + instantConnection + ", serviceData=" + serviceData + ", handleData=" + handleData + ", addressData=" + addressData + "]";
    }
}
