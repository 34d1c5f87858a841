/*
 * Holds a digit-pattern row that adds deny and emergency flags, a routing-origin id and an
 * originating pattern set id to the id, dialed-length bounds, digits and domain kept by
 * DigitBasedRow. The second constructor copies a row with both bounds pinned to one dialed length.
 * Equality and hashing combine the parent's result with only the two Long ids.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.math.BigInteger;
import java.util.List;

/**
 * A digit map row.
 */
@SuppressWarnings("javadoc")
public class DigitMapRow extends DigitBasedRow {
    /**
     * Left out of equals and hashCode, as is treatAsEmergency, so rows that differ only in these
     * flags compare equal.
     */
    private final boolean deny;
    private final Long routingOrigId;
    private final Long origPatternSetId;
    private final boolean treatAsEmergency;

    public DigitMapRow(final long id, final short minDialed, final short maxDialed, final String digits,
        final boolean deny, final Long location, final Long domainId, final Long originatingSetId,
        final boolean treatAsEmergency) {
        super(id, minDialed, maxDialed, digits, domainId);
        this.deny = deny;
        this.routingOrigId = location;
        this.origPatternSetId = originatingSetId;
        this.treatAsEmergency = treatAsEmergency;
    }

    /**
     * Constructs a fixed-length subrow of the given row.
     */
    public DigitMapRow(final short dialed, final String digits, final DigitMapRow row) {
        // Minimum and maximum both become the given length, and every other field is copied. For
        // example, dialed 7 on a row with bounds 5/10 gives a 7/7 row with the same id.
        this(row.getId(), dialed, dialed, digits, row.deny, row.routingOrigId, row.getSipDomainId(),
            row.origPatternSetId, row.treatAsEmergency);
    }

    public boolean getDeny() {
        return deny;
    }

    public boolean getTreatAsEmergency() {
        return treatAsEmergency;
    }

    public Long getRoutingOrigId() {
        return routingOrigId;
    }

    public Long getOrigPatternSetId() {
        return origPatternSetId;
    }

    @SuppressWarnings("unchecked")
    public List<DigitMapRow> getSubrows() {
        // The cast is unchecked; the parent's list is only as well typed as its handling of the
        // class argument.
        return (List<DigitMapRow>) super.getSubrows(DigitMapRow.class);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DigitMapRow)) {
            return false;
        }
        DigitMapRow other = (DigitMapRow) object;

        if (!super.equals(other)) {
            return false;
        }

        // Null-safe comparison: two nulls are equal, while a null and a non-null value differ.
        if (routingOrigId != null && !routingOrigId.equals(other.routingOrigId)
            || routingOrigId == null && other.routingOrigId != null) {
            return false;
        }
        if (origPatternSetId != null && !origPatternSetId.equals(other.origPatternSetId)
            || origPatternSetId == null && other.origPatternSetId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 23;
        hash = hash * 37 + super.hashCode();
        // Folds the high and low 32 bits as Long.hashCode does, and a null counts as 0. For
        // example, id 5 contributes 5 ^ 0 = 5. Only the fields used by equals take part.
        hash = hash * 37 + (routingOrigId == null ? 0 : (int) (routingOrigId ^ (routingOrigId >>> 32)));
        hash = hash * 37 + (origPatternSetId == null ? 0 : (int) (origPatternSetId ^ (origPatternSetId >>> 32)));
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("DigitMapRow[id=" + getId() +
            ": " + getDigits() + "/" + getMin() + "/" + getMax() + " loc=" + routingOrigId
            + " dom=" + getSipDomainId() + " osetid=" + origPatternSetId);
        if (deny == true) {
            buf.append(" deny");
        }
        if (treatAsEmergency == true) {
            buf.append(" emrg");
        }
        if (getWidth(false) != null) {
            buf.append(" width=" + new BigInteger(getWidth(false)));
        }
        buf.append("]");
        return buf.toString();
    }
}
