/*
 * Holds one handle record: two nullable Long ids, a category, two labels, a speed-dial flag and a
 * map of string service data, each replaceable through a setter. The constructor stores every
 * argument unchecked and by reference. equals, hashCode and toString all cover the seven fields,
 * with null treated as equal only to null.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Map;

public class HandleData {
    
    /**
     * Both ids are wrapper Longs, so either can be null; hashCode adds 0 for a null id.
     */
    private Long cshandleId;
    private Long cscontactaddressId;
    private String category;
    private String label1;
    private String label2;
    private boolean speedDialEnabled;
    /**
     * The map is shared with the caller and returned as is by getServiceData, so changes made
     * through either reference alter equality and the hash code.
     */
    private Map<String, String> serviceData;
    
    public HandleData(
            Long cshandleId,
            Long cscontactaddressId,
            String category,
            String label1,
            String label2,
            boolean speedDialEnabled,
            Map<String, String> serviceData) {
        this.cshandleId = cshandleId;
        this.cscontactaddressId = cscontactaddressId;
        this.category = category;
        this.label1 = label1;
        this.label2 = label2;
        this.speedDialEnabled = speedDialEnabled;
        this.serviceData = serviceData;
    }


    public Long getCshandleId() {
        return cshandleId;
    }

    public void setCshandleId(Long cshandleId) {
        this.cshandleId = cshandleId;
    }

    public Long getCscontactaddressId() {
        return cscontactaddressId;
    }

    public void setCscontactaddressId(Long cscontactaddressId) {
        this.cscontactaddressId = cscontactaddressId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel1() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public boolean isSpeedDialEnabled() {
        return speedDialEnabled;
    }

    public void setSpeedDialEnabled(boolean speedDialEnabled) {
        this.speedDialEnabled = speedDialEnabled;
    }

    public Map<String, String> getServiceData() {
        return serviceData;
    }

    public void setServiceData(Map<String, String> serviceData) {
        this.serviceData = serviceData;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((cscontactaddressId == null) ? 0 : cscontactaddressId.hashCode());
        result = prime * result + ((cshandleId == null) ? 0 : cshandleId.hashCode());
        result = prime * result + ((label1 == null) ? 0 : label1.hashCode());
        result = prime * result + ((label2 == null) ? 0 : label2.hashCode());
        // Under the Map contract a map's hash is the sum of its entry hashes, so insertion order
        // has no effect.
        result = prime * result + ((serviceData == null) ? 0 : serviceData.hashCode());
        // With every object field null and the flag false, the six steps give 31^6 = 887503681,
        // and the last step overflows int: 887503681 * 31 wraps to 1742810335, plus 1237 gives
        // 1742811572.
        result = prime * result + (speedDialEnabled ? 1231 : 1237);
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so subclasses never equal a HandleData.
        if (getClass() != obj.getClass())
            return false;
        HandleData other = (HandleData) obj;
        if (category == null) {
            if (other.category != null)
                return false;
        } else if (!category.equals(other.category))
            return false;
        if (cscontactaddressId == null) {
            if (other.cscontactaddressId != null)
                return false;
        } else if (!cscontactaddressId.equals(other.cscontactaddressId))
            return false;
        if (cshandleId == null) {
            if (other.cshandleId != null)
                return false;
        } else if (!cshandleId.equals(other.cshandleId))
            return false;
        if (label1 == null) {
            if (other.label1 != null)
                return false;
        } else if (!label1.equals(other.label1))
            return false;
        if (label2 == null) {
            if (other.label2 != null)
                return false;
        } else if (!label2.equals(other.label2))
            return false;
        // Map equality compares entries only, so a HashMap and a TreeMap holding the same pairs
        // are equal here.
        if (serviceData == null) {
            if (other.serviceData != null)
                return false;
        } else if (!serviceData.equals(other.serviceData))
            return false;
        // Checked last with != since the flag is primitive; every object field has already matched
        // by this point.
        if (speedDialEnabled != other.speedDialEnabled)
            return false;
        return true;
    }


    @Override
    public String toString() {
        // The map prints through its own toString, in its iteration order.
        return "HandleData [cshandleId=" + cshandleId + ", cscontactaddressId=" + cscontactaddressId + ", category="
                + category + ", label1=" + label1 + ", label2=" + label2 + ", speedDialEnabled=" + speedDialEnabled
                + ", serviceData=" + serviceData + "]";
    }
    
}
