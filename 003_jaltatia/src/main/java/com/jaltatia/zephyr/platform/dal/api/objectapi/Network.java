/*
 * Mutable, serializable record that stores two IP address strings (from and to) under an id,
 * together with cmId, emeglocextId and networkregionId. A no-argument constructor supports filling
 * the object through setters, and a full constructor at the end of the class takes all six values;
 * either way, any unsupplied field stays null. equals and hashCode both cover all six fields. An
 * instance changed after being placed in a HashSet, or after being used as a map key, will no
 * longer be found there.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;
import java.util.Objects;

public class Network implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String fromIpAddress;
    private String toIpAddress;
    private Long cmId;
    private Long emeglocextId;
    private Long networkregionId;

    /**
     * Leaves every field null; callers fill the object through the setters.
     */
    public Network() {
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the fromIpAddress
     */
    public String getFromIpAddress() {
        return fromIpAddress;
    }

    /**
     * @param fromIpAddress
     *            the fromIpAddress to set
     */
    public void setFromIpAddress(String fromIpAddress) {
        this.fromIpAddress = fromIpAddress;
    }

    /**
     * @return the toIpAddress
     */
    public String getToIpAddress() {
        return toIpAddress;
    }

    /**
     * @param toIpAddress
     *            the toIpAddress to set
     */
    public void setToIpAddress(String toIpAddress) {
        this.toIpAddress = toIpAddress;
    }

    /**
     * @return the cmId
     */
    public Long getCmId() {
        return cmId;
    }

    /**
     * @param cmId
     *            the cmId to set
     */
    public void setCmId(Long cmId) {
        this.cmId = cmId;
    }

    /**
     * @return the emeglocextId
     */
    public Long getEmeglocextId() {
        return emeglocextId;
    }

    /**
     * @param emeglocextId
     *            the emeglocextId to set
     */
    public void setEmeglocextId(Long emeglocextId) {
        this.emeglocextId = emeglocextId;
    }

    /**
     * @return the networkregionId
     */
    public Long getNetworkregionId() {
        return networkregionId;
    }

    /**
     * @param networkregionId
     *            the networkregionId to set
     */
    public void setNetworkregionId(Long networkregionId) {
        this.networkregionId = networkregionId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over all six fields, counting null as 0. With every field
        // null, the result is 1 multiplied by 31 six times, which is 887503681. The fields are
        // visited in a different order than in equals, but both methods use the same set of
        // fields, and that is what keeps them consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cmId == null) ? 0 : cmId.hashCode());
        result = prime * result + ((emeglocextId == null) ? 0 : emeglocextId.hashCode());
        result = prime * result + ((fromIpAddress == null) ? 0 : fromIpAddress.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((networkregionId == null) ? 0 : networkregionId.hashCode());
        result = prime * result + ((toIpAddress == null) ? 0 : toIpAddress.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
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
        Network other = (Network) obj;
        // Objects.equals treats two nulls as equal, so two fresh instances from the no-argument
        // constructor equal each other. Addresses are compared as plain Strings, so two different
        // spellings of one address are unequal.
        if (Objects.equals(id, other.id) && Objects.equals(cmId, other.cmId)
                && Objects.equals(emeglocextId, other.emeglocextId)
                && Objects.equals(fromIpAddress, other.fromIpAddress) && Objects.equals(toIpAddress, other.toIpAddress)
                && Objects.equals(networkregionId, other.networkregionId)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Network [id=" + id + ", fromIpAddress=" + fromIpAddress + ", toIpAddress=" + toIpAddress + ", cmId="
                + cmId + ", emeglocextId=" + emeglocextId + ", networkregionId=" + networkregionId + "]";
    }

    /**
     * Takes arguments in the fields' declaration order. Four of the six are Longs next to one
     * another, so swapped ids still compile.
     */
    public Network(Long id, String fromIpAddress, String toIpAddress, Long cmId, Long emeglocextId,
            Long networkregionId) {
        super();
        this.id = id;
        this.fromIpAddress = fromIpAddress;
        this.toIpAddress = toIpAddress;
        this.cmId = cmId;
        this.emeglocextId = emeglocextId;
        this.networkregionId = networkregionId;
    }
}
