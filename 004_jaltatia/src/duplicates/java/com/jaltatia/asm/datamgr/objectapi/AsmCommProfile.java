/*
 * Holds one SIP communication profile's settings as a value object on top of CsCommProfile: an id,
 * a forking policy, a device limit, several Long references to application sets and servers, a
 * user community id, and flags for registration blocking and call logging. The constructors fill
 * every field, and only fields declared in CsCommProfile change after construction, since this
 * class has no setters. The type passed up to CsCommProfile is always the constant "SIP". equals
 * and hashCode both start from the superclass result and then cover the same thirteen fields
 * declared here, so two equal profiles always hash alike.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class AsmCommProfile extends CsCommProfile
{

    /**
     * Fixes the serialized form's version; changing it makes streams written with the old value
     * fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 7595855262580653964L;
    protected String forkingPolicy;
    
    protected int simultaneousDevices;
    protected Long origAppSetId;
    protected Long termAppSetId;
    
    
    /**
     * The -1 initializer is always overwritten, because both constructors assign this field from
     * their argument.
     */
    protected  long userCommunityId=-1;
    protected  Long subscriptionSetId;
    protected  Long homeLocationId;
    protected  Long survivabilityServerId;
    protected  Long conferenceFactorySetId;
    protected  boolean blockRegIfMax;
    protected  boolean callLogging;
    protected  Long emerOrigAppSetId;
    protected  Long emerTermAppSetId;
    
    /**
     * Takes the same arguments as the longer constructor except callLogging, which it always sets
     * to false.
     */
    public AsmCommProfile(Long id, Long csCommProfileSetId,
            Long preferredHandleId, String forkingPolicy ,
            int simultaneousDevices,
            Long origAppSetId,
            Long termAppSetId,
            long userCommunityId ,
            Long subscriptionSetId,
            Long homeLocationId,
            Long survivabilityServerId,
            Long conferenceFactorySetId,
            boolean blockRegIfMax,
            Long emergencyOriginatingAppSetId,
            Long emergencyTerminatingAppSetId)
    {
        
        // The superclass call must come first; it stores id, set and handle and fixes the type as
        // "SIP" whatever the caller wants.
        super(id, "SIP",csCommProfileSetId, preferredHandleId);
        this.forkingPolicy=forkingPolicy;
        this.simultaneousDevices=simultaneousDevices;
        this.origAppSetId=origAppSetId;
        this.termAppSetId=termAppSetId;
        this.userCommunityId=userCommunityId;
        this.subscriptionSetId=subscriptionSetId;
        this.homeLocationId=homeLocationId;
        this.survivabilityServerId=survivabilityServerId;
        this.conferenceFactorySetId=conferenceFactorySetId;
        this.blockRegIfMax=blockRegIfMax;
        // With this constructor, call logging is always off. Use the other constructor to switch
        // it on.
        this.callLogging=false; 
        this.emerOrigAppSetId=emergencyOriginatingAppSetId;
        this.emerTermAppSetId=emergencyTerminatingAppSetId;
    }
    
    
    /**
     * Assigns every argument straight to its field with no null or range checks, so null ids and
     * negative device counts are stored as given.
     */
    public AsmCommProfile(Long id, Long csCommProfileSetId,
            Long preferredHandleId, String forkingPolicy ,
            int simultaneousDevices,
            Long origAppSetId,
            Long termAppSetId,
            long userCommunityId ,
            Long subscriptionSetId,
            Long homeLocationId,
            Long survivabilityServerId,
            Long conferenceFactorySetId,
            boolean blockRegIfMax,
            boolean callLogging,
            Long emergencyOriginatingAppSetId,
            Long emergencyTerminatingAppSetId)
    {        
        super(id, "SIP",csCommProfileSetId, preferredHandleId);
        this.forkingPolicy=forkingPolicy;
        this.simultaneousDevices=simultaneousDevices;
        this.origAppSetId=origAppSetId;
        this.termAppSetId=termAppSetId;
        this.userCommunityId=userCommunityId;
        this.subscriptionSetId=subscriptionSetId;
        this.homeLocationId=homeLocationId;
        this.survivabilityServerId=survivabilityServerId;
        this.conferenceFactorySetId=conferenceFactorySetId;
        this.blockRegIfMax=blockRegIfMax;
        this.callLogging=callLogging;  
        this.emerOrigAppSetId=emergencyOriginatingAppSetId;
        this.emerTermAppSetId=emergencyTerminatingAppSetId;
    }
    public String getForkingPolicy()
    {
        return forkingPolicy;
    }


    public int getSimultaneousDevices()
    {
        return simultaneousDevices;
    }


    public Long getOrigAppSetId()
    {
        return origAppSetId;
    }


    public Long getTermAppSetId()
    {
        return termAppSetId;
    }


    public long getUserCommunityId()
    {
        return userCommunityId;
    }


    public Long getSubscriptionSetId()
    {
        return subscriptionSetId;
    }


    public Long getHomeLocationId()
    {
        return homeLocationId;
    }


    public Long getSurvivabilityServerId()
    {
        return survivabilityServerId;
    }


    public Long getConferenceFactorySetId()
    {
        return conferenceFactorySetId;
    }


    /**
     * Boolean getter with a "get" prefix rather than "is"; callers depend on this exact name.
     */
    public boolean getBlockRegIfMax()
    {
        return blockRegIfMax;
    }
  
    /**
     * Returns false for every profile built with the constructor that takes no callLogging
     * argument.
     */
    public boolean getCallLogging()
    {
        return callLogging;
    }


    public Long getEmerOrigAppSetId() {
        return emerOrigAppSetId;
    }


    public Long getEmerTermAppSetId() {
        return emerTermAppSetId;
    }


    



    /**
     * Starts from the superclass hash and folds in each field with the usual multiply-by-31 chain,
     * so both the field order and every listed field affect the result. A null reference adds 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime
                 * result
                 + ((conferenceFactorySetId == null) ? 0
                        : conferenceFactorySetId.hashCode());
        result = prime * result
                 + ((forkingPolicy == null) ? 0 : forkingPolicy.hashCode());
        result = prime * result + simultaneousDevices;
        result = prime * result
                 + ((homeLocationId == null) ? 0 : homeLocationId.hashCode());
        result = prime * result
                 + ((origAppSetId == null) ? 0 : origAppSetId.hashCode());
        result = prime
                 * result
                 + ((subscriptionSetId == null) ? 0
                        : subscriptionSetId.hashCode());
        result = prime
                 * result
                 + ((survivabilityServerId == null) ? 0
                        : survivabilityServerId.hashCode());
        result = prime * result
                 + ((termAppSetId == null) ? 0 : termAppSetId.hashCode());
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. For the
        // default -1 this gives 0xFFFFFFFF ^ 0xFFFFFFFF = 0 in the low word, so it adds 0.
        result = prime * result
                 + (int) (userCommunityId ^ (userCommunityId >>> 32));
        // Booleans add 1 or 0 here, not the 1231/1237 that Boolean.hashCode uses. The result stays
        // consistent with equals either way.
        result = prime * result + (blockRegIfMax ? 1 : 0);
        result = prime * result + (callLogging ? 1 : 0);
        result = prime * result
                 + ((emerOrigAppSetId == null) ? 0
                        : emerOrigAppSetId.hashCode());
        result = prime * result
                 + ((emerTermAppSetId == null) ? 0
                        : emerTermAppSetId.hashCode());
        return result;
    }


    /**
     * Compares in this order: identity, then the superclass fields, then the exact runtime class,
     * then each field declared here. The first mismatch returns false.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Runs before the class check, so the superclass decides how a null or foreign argument is
        // handled before the cast below.
        if (!super.equals(obj))
        {
            return false;
        }
        // Uses an exact class match, not instanceof, so an instance of a subclass never equals a
        // plain AsmCommProfile, which keeps equals symmetric.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AsmCommProfile other = (AsmCommProfile) obj;
        // Each nullable reference is compared null-safely: two nulls match, while null against a
        // value or two unequal values returns false.
        if (conferenceFactorySetId == null)
        {
            if (other.conferenceFactorySetId != null)
            {
                return false;
            }
        }
        else if (!conferenceFactorySetId.equals(other.conferenceFactorySetId))
        {
            return false;
        }
        if (forkingPolicy == null)
        {
            if (other.forkingPolicy != null)
            {
                return false;
            }
        }
        else if (!forkingPolicy.equals(other.forkingPolicy))
        {
            return false;
        }
        // Primitive fields compare with != directly; there is no null case.
        if (simultaneousDevices != other.simultaneousDevices)
        {
            return false;
        }
        if (homeLocationId == null)
        {
            if (other.homeLocationId != null)
            {
                return false;
            }
        }
        else if (!homeLocationId.equals(other.homeLocationId))
        {
            return false;
        }
        if (origAppSetId == null)
        {
            if (other.origAppSetId != null)
            {
                return false;
            }
        }
        else if (!origAppSetId.equals(other.origAppSetId))
        {
            return false;
        }
        if (subscriptionSetId == null)
        {
            if (other.subscriptionSetId != null)
            {
                return false;
            }
        }
        else if (!subscriptionSetId.equals(other.subscriptionSetId))
        {
            return false;
        }
        if (survivabilityServerId == null)
        {
            if (other.survivabilityServerId != null)
            {
                return false;
            }
        }
        else if (!survivabilityServerId.equals(other.survivabilityServerId))
        {
            return false;
        }
        if (termAppSetId == null)
        {
            if (other.termAppSetId != null)
            {
                return false;
            }
        }
        else if (!termAppSetId.equals(other.termAppSetId))
        {
            return false;
        }
        if (userCommunityId != other.userCommunityId)
        {
            return false;
        }
        if (blockRegIfMax != other.blockRegIfMax)
        {
            return false;
        }
        if (callLogging != other.callLogging)
        {
            return false;
        }
        if (emerOrigAppSetId == null)
        {
            if (other.emerOrigAppSetId != null)
            {
                return false;
            }
        }
        else if (!emerOrigAppSetId.equals(other.emerOrigAppSetId))
        {
            return false;
        }
        if (emerTermAppSetId == null)
        {
            if (other.emerTermAppSetId != null)
            {
                return false;
            }
        }
        else if (!emerTermAppSetId.equals(other.emerTermAppSetId))
        {
            return false;
        }
        return true;
    }


    /**
     * Reads id, type, csCommProfileSetId and preferredHandleId straight from the inherited fields,
     * so it depends on them being visible from CsCommProfile.
     */
    @Override
    public String toString()
    {
        return "AsmCommProfile [id="
                 + id
                 + ", type="
                 + type
                 + ", csCommProfileSetId="
                 + csCommProfileSetId
                 + ", preferredHandleId="
                 + preferredHandleId
                 + ", forkingPolicy="
                 + forkingPolicy
                 + ", simultaneousDevices="
                 + simultaneousDevices
                 + ", origAppSetId="
                 + origAppSetId
                 + ", termAppSetId="
                 + termAppSetId
                 + ", userCommunityId="
                 + userCommunityId
                 + ", subscriptionSetId="
                 + subscriptionSetId
                 + ", homeLocationId="
                 + homeLocationId
                 + ", survivabilityServerId="
                 + survivabilityServerId
                 + ", conferenceFactorySetId="
                 + conferenceFactorySetId
                 + ", blockRegIfMax="
                 + blockRegIfMax
                 + ", callLogging="
                 + callLogging
                 + ", emerOrigAppSetId="
                 + emerOrigAppSetId
                 + ", emerTermAppSetId="
                 + emerTermAppSetId
                 + "]";
    }

    
}
