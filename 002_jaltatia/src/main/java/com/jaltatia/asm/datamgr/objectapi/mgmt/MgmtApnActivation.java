/*
 * Mutable, serializable record of one device activation under a communication profile: instance
 * id, application, push and VoIP tokens, times, last notification result, registration flag, MAC
 * address and handle. The two-argument constructor sets only the identifying pair and leaves
 * everything else null, false or 0 until setters fill it in. equals and hashCode use only
 * commProfileId plus instanceId, so records that differ only in tokens or notification state
 * compare equal. toString renders both time fields as dates.
 */
package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;
import java.util.Date;

public class MgmtApnActivation implements Serializable
{
    /**
     * Fixed at -1; serialized forms stay readable only while this value is left unchanged.
     */
    private static final long serialVersionUID = -1L;

    private Long commProfileId;
    private String instanceId;
    private Long applicationId;
    /**
     * Epoch milliseconds, as toString converts it with new Date(long); null means the time has not
     * been set.
     */
    private Long activationTime;
    private String token;
    private String voipToken;
    private Long lastNotifyTime;
    /**
     * Primitive, so it reads 0 until setLastNotifyStatus is called.
     */
    private int lastNotifyStatus;
    private String lastNotificationResponseText;
    private boolean registered;
    private String macAddress;
    private Long csHandleId;


    /**
     * Leaves every reference null and the flag false, for callers that build the object entirely
     * through setters.
     */
    public MgmtApnActivation()
    {}

    public MgmtApnActivation(final Long commProfileId, final String instanceId)
    {
        this.commProfileId = commProfileId;
        this.instanceId = instanceId;
    }

    /**
     * @return the commProfileId
     */
    public Long getCommProfileId()
    {
        return this.commProfileId;
    }

    /**
     * @param commProfileId the commProfileId to set
     */
    public void setCommProfileId(final Long commProfileId)
    {
        // commProfileId is a key field of equals and hashCode; changing it while the object sits
        // in a HashSet or serves as a HashMap key leaves it filed under its old hash, where
        // lookups no longer find it.
        this.commProfileId = commProfileId;
    }

    /**
     * @return the instanceId
     */
    public String getInstanceId()
    {
        return this.instanceId;
    }

    /**
     * @param instanceId the instanceId to set
     */
    public void setInstanceId(final String instanceId)
    {
        // instanceId is the other key field, so the same HashSet and HashMap caution as for
        // setCommProfileId applies here.
        this.instanceId = instanceId;
    }

    /**
     * @return the activationTime
     */
    public Long getActivationTime()
    {
        return this.activationTime;
    }

    /**
     * @param activationTime the activationTime to set
     */
    public void setActivationTime(final Long activationTime)
    {
        this.activationTime = activationTime;
    }

    /**
     * @return the token
     */
    public String getToken()
    {
        return this.token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(final String token)
    {
        this.token = token;
    }

    /**
     * @return the voipToken
     */
    public String getVoipToken()
    {
        return this.voipToken;
    }

    /**
     * @param voipToken the voipToken to set
     */
    public void setVoipToken(final String voipToken)
    {
        this.voipToken = voipToken;
    }

    /**
     * @return the lastNotifyTime
     */
    public Long getLastNotifyTime()
    {
        return this.lastNotifyTime;
    }

    /**
     * @param lastNotifyTime the lastNotifyTime to set
     */
    public void setLastNotifyTime(final Long lastNotifyTime)
    {
        this.lastNotifyTime = lastNotifyTime;
    }

    /**
     * Is this endpoint registered by user agent
     */
    public boolean isRegistered()
    {
        return this.registered;
    }

    /**
     * Set whether this endpoint is registered by user agent
     */
    public void setRegistered(final boolean registered)
    {
        this.registered = registered;
    }

    /**
     * @return the macAddress
     */
    public String getMacAddress()
    {
        return this.macAddress;
    }

    /**
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(final String macAddress)
    {
        this.macAddress = macAddress;
    }

    public Long getCsHandleId()
    {
        return this.csHandleId;
    }

    public void setCsHandleId(final Long csHandleId)
    {
        this.csHandleId = csHandleId;
    }

    /**
     * @return the applicationId
     */
    public Long getApplicationId()
    {
        return this.applicationId;
    }

    /**
     * @param applicationId the applicationId to set
     */
    public void setApplicationId(final Long applicationId)
    {
        this.applicationId = applicationId;
    }

    /**
     * @return the lastNotifyStatus
     */
    public int getLastNotifyStatus()
    {
        return this.lastNotifyStatus;
    }

    /**
     * @param lastNotifyStatus the lastNotifyStatus to set
     */
    public void setLastNotifyStatus(final int lastNotifyStatus)
    {
        this.lastNotifyStatus = lastNotifyStatus;
    }

    /**
     * @return the lastNotificationResponseText
     */
    public String getLastNotificationResponseText()
    {
        return this.lastNotificationResponseText;
    }

    /**
     * @param lastNotificationResponseText the lastNotificationResponseText to set
     */
    public void setLastNotificationResponseText(final String lastNotificationResponseText)
    {
        this.lastNotificationResponseText = lastNotificationResponseText;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashes only the two key fields, with null counting as 0. With both null the result is
        // 31*(31*1+0)+0 = 961, which matches equals treating two all-null keys as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.commProfileId == null) ? 0 : this.commProfileId.hashCode());
        result = prime * result + ((this.instanceId == null) ? 0 : this.instanceId.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // The getClass comparison keeps equals symmetric when subclasses are involved.
        if (getClass() != obj.getClass())
            return false;
        final MgmtApnActivation other = (MgmtApnActivation)obj;
        if (this.commProfileId == null)
        {
            if (other.commProfileId != null) return false;
        }
        else if (!this.commProfileId.equals(other.commProfileId))
            return false;
        if (this.instanceId == null)
        {
            if (other.instanceId != null) return false;
        }
        else if (!this.instanceId.equals(other.instanceId))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Time fields print as Date text in the JVM default time zone, or as null when unset.
        // Tokens and the MAC address are printed in full.
        return "MgmtApnActivation[commProfileId=" + this.commProfileId + ", instanceId=" + this.instanceId + ", applicationId=" + this.applicationId + ", activationTime=" + (this.activationTime == null ? null : new Date(this.activationTime)) +", token="+token+", voipToken="+voipToken+ ", lastNotifyTime=" + (this.lastNotifyTime == null ? null : new Date(this.lastNotifyTime))+", lastNotifyStatus="+this.lastNotifyStatus+", lastNotificationResponseText="+this.lastNotificationResponseText+", registered="+this.registered+", macAddress="+this.macAddress+", csHandleId="+this.csHandleId+"]";
    }
}
