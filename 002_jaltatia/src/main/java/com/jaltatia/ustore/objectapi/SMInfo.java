/*
 * Carries what is known about one SM instance: an identifier fixed at construction and eight
 * optional attributes that start null and are filled in one at a time through setters. RAM size
 * and CPU count are boxed Long and Integer so that an unknown value is held as null rather than
 * zero. equals and hashCode both cover all nine fields with null-safe checks, so two objects are
 * equal only when every field matches, with null matching only null.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Date;
import java.util.UUID;

/** This class holds information about an SM instance.  Most
 * of the interesting fields are null if not present.
 *
 */
public class SMInfo
{
    /**
     * The identifier is the only value set here and has no setter, so it stays fixed for the
     * object's life while every other field starts null.
     */
    public SMInfo(long asmInstId)
    {
        this.asmInstId = asmInstId;
    }
    public long getAsmInstId()
    {
        return asmInstId;
    }
    public String getSwVersion()
    {
        return swVersion;
    }
    public void setSwVersion(String swVersion)
    {
        this.swVersion = swVersion;
    }
    public String getMgmtPortHostname()
    {
        return mgmtPortHostname;
    }
    public void setMgmtPortHostname(String mgmtPortHostname)
    {
        this.mgmtPortHostname = mgmtPortHostname;
    }
    /**
     * Returns null when no size was ever set, so unboxing the result straight into a long would
     * throw a NullPointerException.
     */
    public Long getRamSize()
    {
        return ramSize;
    }
    public void setRamSize(Long ramSize)
    {
        this.ramSize = ramSize;
    }
    public Integer getNumCPUs()
    {
        return numCPUs;
    }
    public void setNumCPUs(Integer numCPUs)
    {
        this.numCPUs = numCPUs;
    }
    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this
     * object's state and its hash code.
     */
    public Date getBootTime()
    {
        return bootTime;
    }
    public void setBootTime(Date bootTime)
    {
        this.bootTime = bootTime;
    }
    public String getSmProfile()
    {
        return smProfile;
    }
    public void setSmProfile(String smProfile)
    {
        this.smProfile = smProfile;
    }

    public UUID getCassandraHostId()
    {
        return cassandraHostId;
    }
    public void setCassandraHostId(UUID cassandraHostId)
    {
        this.cassandraHostId = cassandraHostId;
    }

    public String getAadsVersion()
    {
        return aadsVersion;
    }
    public void setAadsVersion(String aadsVersion)
    {
        this.aadsVersion = aadsVersion;
    }

    /**
     * A field that was never supplied prints as the text null, which shows which values are
     * missing.
     */
    @Override
    public String toString()
    {
        return "SMInfo [asmInstId=" + asmInstId + ", swVersion=" + swVersion + ", mgmtPortHostname=" + mgmtPortHostname
                + ", ramSize=" + ramSize + ", numCPUs=" + numCPUs + ", bootTime=" + bootTime + ", smProfile=" + smProfile
                + ", cassandraHostId=" + cassandraHostId + ", aadsVersion=" + aadsVersion + "]";
    }
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XOR-ing its high half onto its low half; for example
        // 4294967297 has 1 in each half, so this term adds 0, the same as an id of 0.
        result = prime * result + (int)(asmInstId ^ (asmInstId >>> 32));
        // An absent field adds zero here, so the result depends on which fields are set. Every
        // field but the id has a setter, so changing one after the object is placed in a
        // hash-based collection leaves it under the wrong hash.
        result = prime * result + ((bootTime == null) ? 0 : bootTime.hashCode());
        result = prime * result + ((cassandraHostId == null) ? 0 : cassandraHostId.hashCode());
        result = prime * result + ((mgmtPortHostname == null) ? 0 : mgmtPortHostname.hashCode());
        result = prime * result + ((numCPUs == null) ? 0 : numCPUs.hashCode());
        result = prime * result + ((ramSize == null) ? 0 : ramSize.hashCode());
        result = prime * result + ((smProfile == null) ? 0 : smProfile.hashCode());
        result = prime * result + ((swVersion == null) ? 0 : swVersion.hashCode());
        result = prime * result + ((aadsVersion == null) ? 0 : aadsVersion.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes rather than using instanceof means a subclass instance is never
        // equal to an SMInfo, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        SMInfo other = (SMInfo)obj;
        // The primitive id is compared first as the cheapest test, and each field below follows
        // the same rule: null equals only null, otherwise the field's own equals decides.
        if (asmInstId != other.asmInstId)
            return false;
        if (bootTime == null)
        {
            if (other.bootTime != null)
                return false;
        }
        else if (!bootTime.equals(other.bootTime))
            return false;
        if (cassandraHostId == null)
        {
            if (other.cassandraHostId != null)
                return false;
        }
        else if (!cassandraHostId.equals(other.cassandraHostId))
            return false;
        if (mgmtPortHostname == null)
        {
            if (other.mgmtPortHostname != null)
                return false;
        }
        else if (!mgmtPortHostname.equals(other.mgmtPortHostname))
            return false;
        if (numCPUs == null)
        {
            if (other.numCPUs != null)
                return false;
        }
        else if (!numCPUs.equals(other.numCPUs))
            return false;
        if (ramSize == null)
        {
            if (other.ramSize != null)
                return false;
        }
        else if (!ramSize.equals(other.ramSize))
            return false;
        if (smProfile == null)
        {
            if (other.smProfile != null)
                return false;
        }
        else if (!smProfile.equals(other.smProfile))
            return false;
        if (swVersion == null)
        {
            if (other.swVersion != null)
                return false;
        }
        else if (!swVersion.equals(other.swVersion))
            return false;
        if (aadsVersion == null)
        {
            if (other.aadsVersion != null)
                return false;
        }
        else if (!aadsVersion.equals(other.aadsVersion))
            return false;
        return true;
    }
    /**
     * Primitive and never null, unlike the fields below, and the only field with no setter.
     */
    private long            asmInstId;
    private String          swVersion           = null;
    private String          mgmtPortHostname    = null;
    private Long            ramSize             = null;
    private Integer         numCPUs             = null;
    private Date            bootTime            = null;
    private String          smProfile           = null;
    private UUID            cassandraHostId     = null;
    private String          aadsVersion         = null;
}
