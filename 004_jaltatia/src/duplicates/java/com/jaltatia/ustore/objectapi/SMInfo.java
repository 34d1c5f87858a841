/*
 * Holds a set of descriptive values keyed by a long asmInstId, which the constructor sets once and
 * no setter changes. The other seven fields start null and are filled one by one through setters.
 * equals, hashCode and toString all cover the same eight fields, so two instances are equal only
 * when the id and every optional value match, with null matching only null.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Date;
import java.util.UUID;

public class SMInfo {

    /**
     * The only value required at construction; nothing reassigns it after the constructor runs.
     */
    private long asmInstId;
    private String swVersion = null;
    private String mgmtPortHostname = null;
    private Long ramSize = null;
    private Integer numCPUs = null;
    /**
     * Stored by reference as passed in, so later changes to the caller's Date object show up here
     * and in equals and hashCode.
     */
    private Date bootTime = null;
    private String smProfile = null;
    private UUID cassandraHostId = null;
    
    public SMInfo(long asmInstId) {
        this.asmInstId = asmInstId;
    }

    public long getAsmInstId() {
        return asmInstId;
    }
    
    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    public String getMgmtPortHostname() {
        return mgmtPortHostname;
    }

    public void setMgmtPortHostname(String mgmtPortHostname) {
        this.mgmtPortHostname = mgmtPortHostname;
    }

    public Long getRamSize() {
        return ramSize;
    }

    public void setRamSize(Long ramSize) {
        this.ramSize = ramSize;
    }

    public Integer getNumCPUs() {
        return numCPUs;
    }

    public void setNumCPUs(Integer numCPUs) {
        this.numCPUs = numCPUs;
    }

    public Date getBootTime() {
        return bootTime;
    }

    public void setBootTime(Date bootTime) {
        this.bootTime = bootTime;
    }

    public String getSmProfile() {
        return smProfile;
    }

    public void setSmProfile(String smProfile) {
        this.smProfile = smProfile;
    }
    
    public UUID getCassandraHostId() {
        return cassandraHostId;
    }

    public void setCassandraHostId(UUID cassandraHostId) {
        this.cassandraHostId = cassandraHostId;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, so every field stays visible in the output.
        return "SMInfo [asmInstId=" + asmInstId + ", swVersion=" + swVersion + ", mgmtPortHostname="
                + mgmtPortHostname + ", ramSize=" + ramSize + ", numCPUs=" + numCPUs + ", bootTime=" + bootTime
                + ", smProfile=" + smProfile + ", cassandraHostId=" + cassandraHostId + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; for example
        // 0x100000005 shifted gives 1, the XOR gives 0x100000004, and the int cast keeps 4.
        result = prime * result + (int) (asmInstId ^ (asmInstId >>> 32));
        // Each nullable field adds 0 when null, in step with equals, where null equals only null;
        // since setters change these fields, an instance used as a hash key must not be changed
        // while it is stored.
        result = prime * result + ((bootTime == null) ? 0 : bootTime.hashCode());
        result = prime * result + ((cassandraHostId == null) ? 0 : cassandraHostId.hashCode());
        result = prime * result + ((mgmtPortHostname == null) ? 0 : mgmtPortHostname.hashCode());
        result = prime * result + ((numCPUs == null) ? 0 : numCPUs.hashCode());
        result = prime * result + ((ramSize == null) ? 0 : ramSize.hashCode());
        result = prime * result + ((smProfile == null) ? 0 : smProfile.hashCode());
        result = prime * result + ((swVersion == null) ? 0 : swVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals an SMInfo even with
        // identical fields.
        if (getClass() != obj.getClass())
            return false;
        SMInfo other = (SMInfo) obj;
        // The primitive id is compared first with plain !=, before the field-by-field object
        // comparisons.
        if (asmInstId != other.asmInstId)
            return false;
        if (bootTime == null) {
            if (other.bootTime != null)
                return false;
        } else if (!bootTime.equals(other.bootTime))
            return false;
        if (cassandraHostId == null) {
            if (other.cassandraHostId != null)
                return false;
        } else if (!cassandraHostId.equals(other.cassandraHostId))
            return false;
        if (mgmtPortHostname == null) {
            if (other.mgmtPortHostname != null)
                return false;
        } else if (!mgmtPortHostname.equals(other.mgmtPortHostname))
            return false;
        if (numCPUs == null) {
            if (other.numCPUs != null)
                return false;
        } else if (!numCPUs.equals(other.numCPUs))
            return false;
        if (ramSize == null) {
            if (other.ramSize != null)
                return false;
        } else if (!ramSize.equals(other.ramSize))
            return false;
        if (smProfile == null) {
            if (other.smProfile != null)
                return false;
        } else if (!smProfile.equals(other.smProfile))
            return false;
        if (swVersion == null) {
            if (other.swVersion != null)
                return false;
        } else if (!swVersion.equals(other.swVersion))
            return false;
        return true;
    }

}
