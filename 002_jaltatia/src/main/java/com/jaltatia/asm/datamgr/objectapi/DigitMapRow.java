/*
 * Immutable row of the digit map: a DigitPattern plus the routing data a best-match search returns
 * (id, deny and emergency flags, and the origin, SIP domain and pattern-set ids). Rows can be
 * cloned onto a new pattern, so one range row can be split into prefix rows that share its data.
 * Width comparison and sub-pattern expansion are delegated to the pattern.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.util.List;

/**
 * An entry of the digit map.
 * Contains all elements of the digit map used for the bestMatch search.
 */
public class DigitMapRow {
    private final long id;
    private final DigitPattern pattern;
    private final Long sipDomainId;
    private final boolean deny;
    private final Long routingOrigId;
    private final Long origPatternSetId;
    private final boolean treatAsEmergency;

    public DigitMapRow(long id, short min, short max, String digits,
                       boolean deny, Long routingOrigId,
                       Long sipDomainId, Long origPatternSetId,
                       boolean treatAsEmergency) {
        this.id = id;
        this.pattern = new DigitPattern(min, max, digits);
        this.deny = deny;
        this.routingOrigId = routingOrigId;
        this.sipDomainId = sipDomainId;
        this.origPatternSetId = origPatternSetId;
        this.treatAsEmergency = treatAsEmergency;
    }

    /**
     * Copies every field of row but builds a pattern whose min and max both equal length; if
     * digits is a colon-joined pair of equal halves, DigitPattern takes min and max from the half
     * length instead.
     */
    public DigitMapRow(short length, String digits, DigitMapRow row) {
        this(row.getId(), length, length, digits, row.deny,
             row.routingOrigId, row.getSipDomainId(),
             row.origPatternSetId, row.treatAsEmergency);
    }

    public DigitMapRow(DigitPattern pattern, DigitMapRow row) {
        this.id = row.id;
        this.pattern = pattern;
        this.deny = row.deny;
        this.routingOrigId = row.routingOrigId;
        this.sipDomainId = row.sipDomainId;
        this.origPatternSetId = row.origPatternSetId;
        this.treatAsEmergency = row.treatAsEmergency;
    }

    /**
     * @return the id of this row
     */
    public long getId() {
        return id;
    }

    public boolean getDeny() {
        return deny;
    }

    public boolean getTreatAsEmergency() {
        return treatAsEmergency;
    }

    public Long getSipDomainId() {
        return sipDomainId;
    }

    public Long getRoutingOrigId() {
        return routingOrigId;
    }

    public Long getOrigPatternSetId() {
        return origPatternSetId;
    }

    public boolean isRange() {
        return pattern.isRange();
    }

    public int compareWidth(DigitMapRow row) {
        return this.pattern.compareWidth(row.pattern);
    }

    public DigitPattern getPattern() {
        return pattern;
    }

    /**
     * For a range the pattern is split into prefixes that together cover it exactly, so "200:399"
     * yields prefixes "2" and "3", each with length 3. A non-range row yields a list holding just
     * its own pattern.
     */
    public List<DigitPattern> getDigitPatterns() {
        return pattern.getSubPatterns();
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DigitMapRow)) {
            return false;
        }
        DigitMapRow other = (DigitMapRow) object;
        // id, deny and treatAsEmergency are left out, so rows that differ only in those fields are
        // equal; hashCode uses the same four fields to stay consistent.
        if (!pattern.equals(other.pattern)) {
            return false;
        }
        if ((routingOrigId != null
                && !routingOrigId.equals(other.routingOrigId))
                || (routingOrigId == null && other.routingOrigId != null)) {
            return false;
        }
        if ((sipDomainId != null && !sipDomainId.equals(other.sipDomainId))
                || (sipDomainId == null && other.sipDomainId != null)) {
            return false;
        }
        if ((origPatternSetId != null && !origPatternSetId
                                                       .equals(other.origPatternSetId))
                || (origPatternSetId == null
                        && other.origPatternSetId != null)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int hash = 0x17;
        hash *= 0x25;
        hash += pattern.hashCode();
        hash *= 0x25;
        // Each Long is folded by xoring it with its top half, and the compound assignment narrows
        // the result to int; with a routing origin id of 7 this term adds 7.
        hash += (routingOrigId == null) ? 0
                : routingOrigId ^ (routingOrigId >>> 32);
        hash *= 0x25;
        hash += (sipDomainId == null) ? 0
                : sipDomainId ^ (sipDomainId >>> 32);
        hash *= 0x25;
        hash += (origPatternSetId == null) ? 0
                : origPatternSetId ^ (origPatternSetId >>> 32);
        return hash;
    }

    public String toString() {
        return pattern.toString();
    }
}
