/*
 * A profile record that extends CsCommProfile with two optional SIP entity ids and fixes the
 * superclass's second constructor argument to "PS". Equality and hashing start from the superclass
 * results and then add the two ids, so two profiles match only when the inherited comparison
 * passes and both ids agree.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class PsCommProfile extends CsCommProfile {

    private static final long serialVersionUID = -7838503940928864854L;

    protected Long psSipEntityId;
    protected Long imGatewaySipEntityId;

    public PsCommProfile(Long id, Long csCommProfileSetId, Long preferredHandleId, Long psSipEntityId,
            Long imGatewaySipEntityId) {
        // Every instance passes the literal "PS" upward, so callers cannot choose that value
        // through this constructor.
        super(id, "PS", csCommProfileSetId, preferredHandleId);
        this.psSipEntityId = psSipEntityId;
        this.imGatewaySipEntityId = imGatewaySipEntityId;
    }

    public Long getPsSipEntityId() {
        return psSipEntityId;
    }

    public Long getImGatewaySipEntityId() {
        return imGatewaySipEntityId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeding with super.hashCode() keeps the hash in step with equals, which also starts from
        // the superclass comparison.
        int result = super.hashCode();
        result = prime * result + ((imGatewaySipEntityId == null) ? 0 : imGatewaySipEntityId.hashCode());
        result = prime * result + ((psSipEntityId == null) ? 0 : psSipEntityId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact class check means a PsCommProfile never equals an object of another class,
        // even when the shared fields match.
        if (getClass() != obj.getClass())
            return false;
        PsCommProfile other = (PsCommProfile) obj;
        if (imGatewaySipEntityId == null) {
            if (other.imGatewaySipEntityId != null)
                return false;
        } else if (!imGatewaySipEntityId.equals(other.imGatewaySipEntityId))
            return false;
        if (psSipEntityId == null) {
            if (other.psSipEntityId != null)
                return false;
        } else if (!psSipEntityId.equals(other.psSipEntityId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PsCommProfile [id=" + id + ", type=" + type + ", csCommProfileSetId=" + csCommProfileSetId
                + ", preferredHandleId=" + preferredHandleId + ", psSipEntityId=" + psSipEntityId
                + ", imGatewaySipEntityId=" + imGatewaySipEntityId + "]";
    }
}
