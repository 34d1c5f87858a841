package com.jaltatia.asm.datamgr.objectapi;

import java.util.List;

/**
 * A single DigitPattern and a sipDomain part of an OriginationPatternSet in Routing Policy Origination Routing support.
 */
public class OriginationDigitPatternRow {

    private long id; 
    private final DigitPattern digitPattern;
    private final Long sipDomainId;
    private final Long origPatternSetId;

    /**
     * Constructor:
     * Used to construct just before insertion into the provisioned tree.
     *
     * @param id The identifier associated with this instances.
     * @param min The minimum pattern length.
     * @param max The maximum pattern length.
     * @param digits The digit pattern string.
     * @param sipDomainId The SIP domain id Long.
     * @param origPatternSetId The origination pattern set id Long.
     */
    public OriginationDigitPatternRow (long id, short min, short max, String digits, Long sipDomainId, Long origPatternSetId) {
        this.id = id;
        digitPattern = new DigitPattern(min, max, digits );
        this.sipDomainId = sipDomainId;
        this.origPatternSetId = origPatternSetId;
    }    

    /**
     * Constructor. Called for spawning a fixed length pattern 
     * from a prototype entry with originalDigits.
     * @param minMax min and max pattern number's equal length
     * @param originalDigits digits to use from original entry
     * @param row original entry. 
     */
    public OriginationDigitPatternRow( short minMax, String originalDigits, OriginationDigitPatternRow row ) {
        // Keeps the prototype's id, domain and pattern set and replaces only the pattern, with
        // equal minimum and maximum length.
        this(row.getId(), minMax, minMax, originalDigits, row.getSipDomainId(), row.origPatternSetId);
    }

    /** 
     * Returns the identifier associated with this instances.
     * @return The identifier associated with this instances.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the DigitPattern
     * @return the digit pattern
     */
    public DigitPattern getDigitPattern() {
        return digitPattern;
    }

    /**
     * Returns the SIP Domain ID.  
     * @return the SIP Domain ID
     */
    public Long getSipDomainId() {
        return sipDomainId;
    }

    /**
     * Returns the Origination Pattern Set ID
     * @return the OriginationPatternSet ID
     */
    public Long getOrigPatternSetId() {
        return origPatternSetId;
    }

    /**
     * Convenience method. 
     * @return true if the digit pattern is a range.
     */
    public boolean isRange () {
        return digitPattern.isRange();
    }

    /**
     * Convenience method. 
     * @return The subpatterns list of the digit pattern.
     */
    public List<DigitPattern> getDigitPatterns () {
        return digitPattern.getSubPatterns();
    }

    /**
     * Compare the width of the digit pattern with that of another row.
     *
     * @param otherrow the other row to compare with.
     * @return the width comparison result.
     */
    public int compareWidth( OriginationDigitPatternRow otherrow) {
        return digitPattern.compareWidth(otherrow.digitPattern);
    }

    //-------------------------------------------------------------------
    @Override
    public boolean equals( Object obj ) 
    {
        if ( this == obj ) {
            return true;
        }
        if ( ! (obj instanceof OriginationDigitPatternRow)) {
            return false;
        }
        OriginationDigitPatternRow otherrow = (OriginationDigitPatternRow)obj;

        // The id is not part of equality: rows with different ids but the same pattern, domain and
        // set are equal.
        if (! this.digitPattern.equals( otherrow.digitPattern) ) {
            return false;
        }

        // Null-safe comparison; two null domain ids count as equal.
        if ((sipDomainId != null && !sipDomainId.equals(otherrow.sipDomainId)) || (sipDomainId == null && otherrow.sipDomainId != null))
            return false;
        if ((origPatternSetId != null && !origPatternSetId.equals(otherrow.origPatternSetId)) || (origPatternSetId == null && otherrow.origPatternSetId != null))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 23;

        hash = hash * 37 + digitPattern.hashCode();
        // Folds the long id into int range by XOR-ing its high and low 32 bits; for example, id 5
        // gives 5 ^ 0 = 5.
        hash = (int)(hash * 37 + (sipDomainId == null ? 0 : sipDomainId ^ (sipDomainId >>> 32)));
        hash = (int)(hash * 37 + (origPatternSetId == null ? 0 : origPatternSetId ^ (origPatternSetId >>> 32)));

        return hash;
    }

    @Override
    public String toString()
    {
        return "OriginationDigitPatternRow[id="+getId() + ": " + digitPattern+ " dom="+getSipDomainId()+" oset="+origPatternSetId+"]";
    }
}
