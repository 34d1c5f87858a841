/*
 * Serializable carrier for load figures: an overall loadFactor with user, session and device
 * counts, a profile value with its own three counts, and a weight override flag with three integer
 * weights. The eight counts are boxed and may be null. The flag and the weights are primitives,
 * which start as false and 0. The public constructor sets all twelve values in one call, and
 * setters can change each one later. equals and hashCode take in every field, so two instances
 * match only when all twelve values agree.
 */
package com.jaltatia.asm.datamgr.objectapi.mgmt;

import java.io.Serializable;

public class MgmtLoadFactor implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * These fields have package visibility, so code in this package can read or write them
     * directly without going through the setters.
     */
    Integer loadFactor;
    Integer users;
    /**
     * Session counts are Long, unlike the Integer user and device counts, so they can go beyond
     * Integer.MAX_VALUE.
     */
    Long sessions;
    Integer devices;
    Integer profile;
    Integer profileUsers;
    Long profileSessions;
    Integer profileDevices;

    /*
     * Weight override
     */
    boolean weightOverride;
    int weightUsers;
    int weightSessions;
    int weightDevices;

    /**
     * Package-private, so only code in this package can create an empty instance; it starts with
     * all boxed counts null, the flag false and the weights 0.
     */
    MgmtLoadFactor()
    {
    }

    /**
     * Stores each argument as given; counts and weights get no range or consistency checks.
     */
    public MgmtLoadFactor(final Integer loadFactor, final Integer users, final Long sessions, final Integer devices,
                    final Integer profile, final Integer profileUsers, final Long profileSessions,
                    final Integer profileDevices,
                    final boolean weightOverride, final int weightUsers, final int weightSessions, final int weightDevices)
    {
        this.loadFactor = loadFactor;
        this.users = users;
        this.sessions = sessions;
        this.devices = devices;
        this.profile = profile;
        this.profileUsers = profileUsers;
        this.profileSessions = profileSessions;
        this.profileDevices = profileDevices;
        this.weightOverride = weightOverride;
        this.weightUsers = weightUsers;
        this.weightSessions = weightSessions;
        this.weightDevices = weightDevices;
    }

    /**
     * Returns the boxed value, which may be null; unboxing null into an int throws
     * NullPointerException. The same holds for every other count getter.
     */
    public Integer getLoadFactor()
    {
        return this.loadFactor;
    }

    public void setLoadFactor(final Integer loadFactor)
    {
        this.loadFactor = loadFactor;
    }

    public Integer getUsers()
    {
        return this.users;
    }

    public void setUsers(final Integer users)
    {
        this.users = users;
    }

    public Long getSessions()
    {
        return this.sessions;
    }

    public void setSessions(final Long sessions)
    {
        this.sessions = sessions;
    }

    public Integer getDevices()
    {
        return this.devices;
    }

    public void setDevices(final Integer devices)
    {
        this.devices = devices;
    }

    public Integer getProfile()
    {
        return this.profile;
    }

    public void setProfile(final Integer profile)
    {
        this.profile = profile;
    }

    public Integer getProfileUsers()
    {
        return this.profileUsers;
    }

    public void setProfileUsers(final Integer profileUsers)
    {
        this.profileUsers = profileUsers;
    }

    public Long getProfileSessions()
    {
        return this.profileSessions;
    }

    public void setProfileSessions(final Long profileSessions)
    {
        this.profileSessions = profileSessions;
    }

    public Integer getProfileDevices()
    {
        return this.profileDevices;
    }

    public void setProfileDevices(final Integer profileDevices)
    {
        this.profileDevices = profileDevices;
    }

    /**
     * @return the weightOverride
     */
    public boolean isWeightOverride()
    {
        return this.weightOverride;
    }

    /**
     * @param weightOverride the weightOverride to set
     */
    public void setWeightOverride(final boolean weightOverride)
    {
        this.weightOverride = weightOverride;
    }

    /**
     * @return the weightUsers
     */
    public int getWeightUsers()
    {
        return this.weightUsers;
    }

    /**
     * @param weightUsers the weightUsers to set
     */
    public void setWeightUsers(final int weightUsers)
    {
        this.weightUsers = weightUsers;
    }

    /**
     * @return the weightSessions
     */
    public int getWeightSessions()
    {
        return this.weightSessions;
    }

    /**
     * @param weightSessions the weightSessions to set
     */
    public void setWeightSessions(final int weightSessions)
    {
        this.weightSessions = weightSessions;
    }

    /**
     * @return the weightDevices
     */
    public int getWeightDevices()
    {
        return this.weightDevices;
    }

    /**
     * @param weightDevices the weightDevices to set
     */
    public void setWeightDevices(final int weightDevices)
    {
        this.weightDevices = weightDevices;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Folds all twelve fields in alphabetical order with multiplier 31, letting int overflow
        // wrap. Null counts contribute 0 and weights contribute their raw values, so the order
        // here must stay in step with the fields compared in equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.devices == null) ? 0 : this.devices.hashCode());
        result = prime * result + ((this.loadFactor == null) ? 0 : this.loadFactor.hashCode());
        result = prime * result + ((this.profile == null) ? 0 : this.profile.hashCode());
        result = prime * result + ((this.profileDevices == null) ? 0 : this.profileDevices.hashCode());
        result = prime * result + ((this.profileSessions == null) ? 0 : this.profileSessions.hashCode());
        result = prime * result + ((this.profileUsers == null) ? 0 : this.profileUsers.hashCode());
        result = prime * result + ((this.sessions == null) ? 0 : this.sessions.hashCode());
        result = prime * result + ((this.users == null) ? 0 : this.users.hashCode());
        result = prime * result + this.weightDevices;
        // Adds 1231 for true or 1237 for false, the same values Boolean.hashCode uses. Example:
        // with result r before this step, override false gives 31*r+1237.
        result = prime * result + (this.weightOverride ? 1231 : 1237);
        result = prime * result + this.weightSessions;
        result = prime * result + this.weightUsers;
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
        if (getClass() != obj.getClass()) return false;
        final MgmtLoadFactor other = (MgmtLoadFactor)obj;
        // Each boxed count follows the same rule: two nulls match, null against a value does not,
        // and two values are compared with equals.
        if (this.devices == null)
        {
            if (other.devices != null) return false;
        }
        else if (!this.devices.equals(other.devices)) return false;
        if (this.loadFactor == null)
        {
            if (other.loadFactor != null) return false;
        }
        else if (!this.loadFactor.equals(other.loadFactor)) return false;
        if (this.profile == null)
        {
            if (other.profile != null) return false;
        }
        else if (!this.profile.equals(other.profile)) return false;
        if (this.profileDevices == null)
        {
            if (other.profileDevices != null) return false;
        }
        else if (!this.profileDevices.equals(other.profileDevices)) return false;
        if (this.profileSessions == null)
        {
            if (other.profileSessions != null) return false;
        }
        else if (!this.profileSessions.equals(other.profileSessions)) return false;
        if (this.profileUsers == null)
        {
            if (other.profileUsers != null) return false;
        }
        else if (!this.profileUsers.equals(other.profileUsers)) return false;
        if (this.sessions == null)
        {
            if (other.sessions != null) return false;
        }
        else if (!this.sessions.equals(other.sessions)) return false;
        if (this.users == null)
        {
            if (other.users != null) return false;
        }
        else if (!this.users.equals(other.users)) return false;
        // Weights are compared whatever weightOverride is, so two instances that differ only in a
        // weight are unequal even when the flag is false.
        if (this.weightDevices != other.weightDevices) return false;
        if (this.weightOverride != other.weightOverride) return false;
        if (this.weightSessions != other.weightSessions) return false;
        if (this.weightUsers != other.weightUsers) return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Lists all twelve fields, with null counts printed as the text null.
        return "MgmtLoadFactor [loadFactor=" + this.loadFactor + ", users=" + this.users + ", sessions=" + this.sessions + ", devices=" + this.devices + ", profile=" + this.profile + ", profileUsers=" + this.profileUsers + ", profileSessions=" + this.profileSessions + ", profileDevices=" + this.profileDevices + ", weightOverride=" + this.weightOverride + ", weightUsers=" + this.weightUsers + ", weightSessions=" + this.weightSessions + ", weightDevices=" + this.weightDevices + "]";
    }

}
