package com.jaltatia.asm.datamgr.objectapi;

/**
 * Presence communication profile.
 */

public class PsCommProfile extends CsCommProfile
{
    private static final long serialVersionUID = -7838503940928864854L;

    // id of the presence SIP entity
    protected Long psSipEntityId;

    // id of the IM gateway SIP entity
    protected Long imGatewaySipEntityId;

    /**
     * Public constructor.
     *
     * @param _id the profile id
     * @param _csCommProfileSetId the communication profile set id
     * @param _preferredHandleId the preferred handle id
     * @param _psSipEntityId the presence SIP entity id
     * @param _imGatewaySipEntityId the IM gateway SIP entity id
     */
    public PsCommProfile(Long _id, Long _csCommProfileSetId, Long _preferredHandleId, Long _psSipEntityId, Long _imGatewaySipEntityId)
    {
        // The type is always "PS" for this profile kind.
        super(_id, "PS", _csCommProfileSetId, _preferredHandleId);
        psSipEntityId = _psSipEntityId;
        imGatewaySipEntityId = _imGatewaySipEntityId;
    }

    /**
     * Getter method for psSipEntityId
     * @return Value of psSipEntityId
     */
    public Long getPsSipEntityId()
    {
        return psSipEntityId;
    }

    /**
     * Getter method for imGatewaySipEntityId
     * @return Value of imGatewaySipEntityId
     */
    public Long getImGatewaySipEntityId()
    {
        return imGatewaySipEntityId;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Builds on the parent hash; a null id adds 0, in line with the null-safe equals below.
        result = prime * result + ((imGatewaySipEntityId == null) ? 0 : imGatewaySipEntityId.hashCode());
        result = prime * result + ((psSipEntityId == null) ? 0 : psSipEntityId.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Parent fields are compared first. The exact-class check then keeps a PsCommProfile from
        // equaling a parent or subclass instance.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        PsCommProfile other = (PsCommProfile) obj;
        // Null-safe: two null ids are equal; null and non-null are not.
        if (imGatewaySipEntityId == null)
        {
            if (other.imGatewaySipEntityId != null)
                return false;
        }
        else if (!imGatewaySipEntityId.equals(other.imGatewaySipEntityId))
            return false;
        if (psSipEntityId == null)
        {
            if (other.psSipEntityId != null)
                return false;
        }
        else if (!psSipEntityId.equals(other.psSipEntityId))
            return false;
        return true;
    }

    /**
     * Produces a string.
     * @return The string.
     */
    @Override
    public String toString()
    {
        // Reads the inherited fields directly; changing them in the parent affects this output.
        return "PsCommProfile[id=" + id + ", type=" + type + ", csCommProfileSetId=" + csCommProfileSetId
            + ", preferredHandleId=" + preferredHandleId + ", psSipEntityId=" + psSipEntityId + ", imGatewaySipEntityId="
            + imGatewaySipEntityId + "]";
    }
}
