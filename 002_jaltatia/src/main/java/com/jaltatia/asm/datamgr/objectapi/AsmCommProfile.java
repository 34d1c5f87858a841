/*
 * Extends CsCommProfile with a forking policy, a simultaneous device count, a set of nullable ID
 * references, a user community ID and two flags. Every constructor passes "SIP" as the type to the
 * parent constructor, and every field declared here is final, so an instance cannot change once
 * built. The three constructors differ only in how many values the caller supplies; the shorter
 * ones fill callLogging, the assignment policy ID and the region community ID with defaults.
 * equals and hashCode each start from the parent's result and then cover all fifteen fields
 * declared here.
 */
package com.jaltatia.asm.datamgr.objectapi;

/**
 * A User Communication Profile instance.
 */
public class AsmCommProfile extends CsCommProfile {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 7595855262580653964L;

    protected final String forkingPolicy;

    /**
     * A plain int that no constructor range-checks; equals and hashCode use its value directly.
     */
    protected final int simultaneousDevices;

    /**
     * The boxed Long IDs in this class may be null; equals checks for null before calling
     * Long.equals, and hashCode counts null as 0.
     */
    protected final Long origAppSetId;

    protected final Long termAppSetId;

    /**
     * Primitive, so it is never null; equals compares it with != and hashCode folds it from 64 to
     * 32 bits.
     */
    protected final long userCommunityId;

    protected final Long subscriptionSetId;

    protected final Long homeLocationId;

    protected final Long survivabilityServerId;

    protected final Long conferenceFactorySetId;

    protected final boolean blockRegIfMax;

    protected final boolean callLogging;

    protected final Long emerOrigAppSetId;

    protected final Long emerTermAppSetId;

    protected final Long asmAssignPolicyId;

    protected final Long asmRegionCommunityId;

    /**
     * Construct a new instance.
     */
    public AsmCommProfile(Long id, Long csCommProfileSetId,
                          Long preferredHandleId, String forkingPolicy,
                          int simultaneousDevices, Long origAppSetId,
                          Long termAppSetId, long userCommunityId,
                          Long subscriptionSetId, Long homeLocationId,
                          Long survivabilityServerId,
                          Long conferenceFactorySetId, boolean blockRegIfMax,
                          Long emerOrigAppSetId, Long emerTermAppSetId) {
        // The type handed to the parent is fixed at "SIP" in every constructor, so callers cannot
        // choose it.
        super(id, "SIP", csCommProfileSetId, preferredHandleId);
        this.forkingPolicy = forkingPolicy;
        this.simultaneousDevices = simultaneousDevices;
        this.origAppSetId = origAppSetId;
        this.termAppSetId = termAppSetId;
        this.userCommunityId = userCommunityId;
        this.subscriptionSetId = subscriptionSetId;
        this.homeLocationId = homeLocationId;
        this.survivabilityServerId = survivabilityServerId;
        this.conferenceFactorySetId = conferenceFactorySetId;
        this.blockRegIfMax = blockRegIfMax;
        // This constructor takes no callLogging parameter, so the flag defaults to false.
        this.callLogging = false;
        this.emerOrigAppSetId = emerOrigAppSetId;
        this.emerTermAppSetId = emerTermAppSetId;
        // With no parameters for them, the assignment policy ID defaults to 1 and the region
        // community ID to null; the next constructor applies the same two defaults.
        this.asmAssignPolicyId = 1L;
        this.asmRegionCommunityId = null;
    }

    /**
     * Construct a new instance.
     */
    public AsmCommProfile(Long id, Long csCommProfileSetId,
                          Long preferredHandleId, String forkingPolicy,
                          int simultaneousDevices, Long origAppSetId,
                          Long termAppSetId, long userCommunityId,
                          Long subscriptionSetId, Long homeLocationId,
                          Long survivabilityServerId,
                          Long conferenceFactorySetId, boolean blockRegIfMax,
                          boolean callLogging,
                          Long emerOrigAppSetId, Long emerTermAppSetId) {
        super(id, "SIP", csCommProfileSetId, preferredHandleId);
        this.forkingPolicy = forkingPolicy;
        this.simultaneousDevices = simultaneousDevices;
        this.origAppSetId = origAppSetId;
        this.termAppSetId = termAppSetId;
        this.userCommunityId = userCommunityId;
        this.subscriptionSetId = subscriptionSetId;
        this.homeLocationId = homeLocationId;
        this.survivabilityServerId = survivabilityServerId;
        this.conferenceFactorySetId = conferenceFactorySetId;
        this.blockRegIfMax = blockRegIfMax;
        this.callLogging = callLogging;
        this.emerOrigAppSetId = emerOrigAppSetId;
        this.emerTermAppSetId = emerTermAppSetId;
        this.asmAssignPolicyId = 1L;
        this.asmRegionCommunityId = null;
    }

    /**
     * Construct a new instance.
     */
    public AsmCommProfile(Long id, Long csCommProfileSetId,
                          Long preferredHandleId, String forkingPolicy,
                          int simultaneousDevices, Long origAppSetId,
                          Long termAppSetId, long userCommunityId,
                          Long subscriptionSetId, Long homeLocationId,
                          Long survivabilityServerId,
                          Long conferenceFactorySetId, boolean blockRegIfMax,
                          boolean callLogging,
                          Long emerOrigAppSetId, Long emerTermAppSetId,
                          Long asmAssignPolicyId, Long asmRegionCommunityId) {
        super(id, "SIP", csCommProfileSetId, preferredHandleId);
        this.forkingPolicy = forkingPolicy;
        this.simultaneousDevices = simultaneousDevices;
        this.origAppSetId = origAppSetId;
        this.termAppSetId = termAppSetId;
        this.userCommunityId = userCommunityId;
        this.subscriptionSetId = subscriptionSetId;
        this.homeLocationId = homeLocationId;
        this.survivabilityServerId = survivabilityServerId;
        this.conferenceFactorySetId = conferenceFactorySetId;
        this.blockRegIfMax = blockRegIfMax;
        this.callLogging = callLogging;
        this.emerOrigAppSetId = emerOrigAppSetId;
        this.emerTermAppSetId = emerTermAppSetId;
        // Only this constructor lets the caller choose both values, including null for either.
        this.asmAssignPolicyId = asmAssignPolicyId;
        this.asmRegionCommunityId = asmRegionCommunityId;
    }

    public String getForkingPolicy() {
        return this.forkingPolicy;
    }

    public int getSimultaneousDevices() {
        return this.simultaneousDevices;
    }

    public Long getOrigAppSetId() {
        return this.origAppSetId;
    }

    public Long getTermAppSetId() {
        return this.termAppSetId;
    }

    public long getUserCommunityId() {
        return this.userCommunityId;
    }

    public Long getSubscriptionSetId() {
        return this.subscriptionSetId;
    }

    public Long getHomeLocationId() {
        return this.homeLocationId;
    }

    public Long getSurvivabilityServerId() {
        return this.survivabilityServerId;
    }

    public Long getConferenceFactorySetId() {
        return this.conferenceFactorySetId;
    }

    public boolean getBlockRegIfMax() {
        return this.blockRegIfMax;
    }

    public boolean getCallLogging() {
        return this.callLogging;
    }

    public Long getEmerOrigAppSetId() {
        return this.emerOrigAppSetId;
    }

    public Long getEmerTermAppSetId() {
        return this.emerTermAppSetId;
    }

    /**
     * Always 1 unless the longest constructor was used, which is also the only way for it to be
     * null.
     */
    public Long getAsmAssignPolicyId() {
        return this.asmAssignPolicyId;
    }

    public Long getAsmRegionCommunityId() {
        return this.asmRegionCommunityId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starting from super.hashCode() brings the parent's fields into the hash, matching
        // equals, which first requires super.equals to hold.
        int result = super.hashCode();
        result = prime * result
                + ((asmAssignPolicyId == null) ? 0 : asmAssignPolicyId.hashCode());
        result = prime * result + ((asmRegionCommunityId == null) ? 0 : asmRegionCommunityId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (blockRegIfMax ? 1231 : 1237);
        result = prime * result + (callLogging ? 1231 : 1237);
        result = prime
                * result
                + ((conferenceFactorySetId == null) ? 0 : conferenceFactorySetId
                        .hashCode());
        result = prime * result + ((emerOrigAppSetId == null) ? 0 : emerOrigAppSetId.hashCode());
        result = prime * result + ((emerTermAppSetId == null) ? 0 : emerTermAppSetId.hashCode());
        result = prime * result + ((forkingPolicy == null) ? 0 : forkingPolicy.hashCode());
        result = prime * result + ((homeLocationId == null) ? 0 : homeLocationId.hashCode());
        result = prime * result + ((origAppSetId == null) ? 0 : origAppSetId.hashCode());
        // The int is added as its own hash, so counts 2 and 3 differ by exactly 1 at this step
        // before the later multiplications.
        result = prime * result + simultaneousDevices;
        result = prime * result + ((subscriptionSetId == null) ? 0 : subscriptionSetId.hashCode());
        result = prime
                * result
                + ((survivabilityServerId == null) ? 0 : survivabilityServerId
                        .hashCode());
        result = prime * result + ((termAppSetId == null) ? 0 : termAppSetId.hashCode());
        // XOR of the high and low halves folds the long to an int, as Long.hashCode does; for
        // 0x100000002 that gives 0x1 ^ 0x2 = 3.
        result = prime * result
                + (int) (userCommunityId ^ (userCommunityId >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Parent fields are checked before any field here, so a profile whose inherited fields
        // differ is rejected without looking further.
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class comparison makes this method return false for an object of any other class,
        // including a subclass with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // The cast cannot fail because the class check above has already passed.
        AsmCommProfile other = (AsmCommProfile)obj;
        // Each nullable field follows the same pattern: both null counts as a match, exactly one
        // null fails, and otherwise Long or String equals decides.
        if (asmAssignPolicyId == null) {
            if (other.asmAssignPolicyId != null) {
                return false;
            }
        } else if (!asmAssignPolicyId.equals(other.asmAssignPolicyId)) {
            return false;
        }
        if (asmRegionCommunityId == null) {
            if (other.asmRegionCommunityId != null) {
                return false;
            }
        } else if (!asmRegionCommunityId.equals(other.asmRegionCommunityId)) {
            return false;
        }
        if (blockRegIfMax != other.blockRegIfMax) {
            return false;
        }
        if (callLogging != other.callLogging) {
            return false;
        }
        if (conferenceFactorySetId == null) {
            if (other.conferenceFactorySetId != null) {
                return false;
            }
        } else if (!conferenceFactorySetId.equals(other.conferenceFactorySetId)) {
            return false;
        }
        if (emerOrigAppSetId == null) {
            if (other.emerOrigAppSetId != null) {
                return false;
            }
        } else if (!emerOrigAppSetId.equals(other.emerOrigAppSetId)) {
            return false;
        }
        if (emerTermAppSetId == null) {
            if (other.emerTermAppSetId != null) {
                return false;
            }
        } else if (!emerTermAppSetId.equals(other.emerTermAppSetId)) {
            return false;
        }
        if (forkingPolicy == null) {
            if (other.forkingPolicy != null) {
                return false;
            }
        } else if (!forkingPolicy.equals(other.forkingPolicy)) {
            return false;
        }
        if (homeLocationId == null) {
            if (other.homeLocationId != null) {
                return false;
            }
        } else if (!homeLocationId.equals(other.homeLocationId)) {
            return false;
        }
        if (origAppSetId == null) {
            if (other.origAppSetId != null) {
                return false;
            }
        } else if (!origAppSetId.equals(other.origAppSetId)) {
            return false;
        }
        // Primitive fields are compared directly with !=.
        if (simultaneousDevices != other.simultaneousDevices) {
            return false;
        }
        if (subscriptionSetId == null) {
            if (other.subscriptionSetId != null) {
                return false;
            }
        } else if (!subscriptionSetId.equals(other.subscriptionSetId)) {
            return false;
        }
        if (survivabilityServerId == null) {
            if (other.survivabilityServerId != null) {
                return false;
            }
        } else if (!survivabilityServerId.equals(other.survivabilityServerId)) {
            return false;
        }
        if (termAppSetId == null) {
            if (other.termAppSetId != null) {
                return false;
            }
        } else if (!termAppSetId.equals(other.termAppSetId)) {
            return false;
        }
        if (userCommunityId != other.userCommunityId) {
            return false;
        }
        // Reached only when the parent check and all fifteen fields declared here match.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // id, type, csCommProfileSetId and preferredHandleId are inherited fields read directly;
        // the rest follow the order in which this class declares its fields.
        return "AsmCommProfile[" + "id=" + id
                + ", type=" + type
                + ", csCommProfileSetId=" + csCommProfileSetId
                + ", preferredHandleId=" + preferredHandleId
                + ", forkingPolicy=" + forkingPolicy
                + ", simultaneousDevices=" + simultaneousDevices
                + ", origAppSetId=" + origAppSetId
                + ", termAppSetId=" + termAppSetId
                + ", userCommunityId=" + userCommunityId
                + ", subscriptionSetId=" + subscriptionSetId
                + ", homeLocationId=" + homeLocationId
                + ", survivabilityServerId=" + survivabilityServerId
                + ", conferenceFactorySetId=" + conferenceFactorySetId
                + ", blockRegIfMax=" + blockRegIfMax
                + ", callLogging=" + callLogging
                + ", emerOrigAppSetId=" + emerOrigAppSetId
                + ", emerTermAppSetId=" + emerTermAppSetId
                + ", asmAssignPolicyId=" + asmAssignPolicyId
                + ", asmRegionCommunityId=" + asmRegionCommunityId
                + "]";
    }
}
