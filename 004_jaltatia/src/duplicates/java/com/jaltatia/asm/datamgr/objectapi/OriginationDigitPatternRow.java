/*
 * Holds one digit pattern row and adds an origination pattern set id to the digit, length-range
 * and domain fields it inherits. The second constructor derives a single-length row from an
 * existing one, keeping its id, domain and set id. Equality and hashing extend the inherited ones
 * with the set id, so two rows that differ only in set id are unequal.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.math.BigInteger;
import java.util.List;

public class OriginationDigitPatternRow extends DigitBasedRow {
    
    private final Long origPatternSetId;

	public OriginationDigitPatternRow(long rowId, 
                                      short min, 
                                      short max,
                                      String digits,
                                      Long domainId,
                                      Long setId) {
		
		super(rowId, min, max, digits, domainId);
        this.origPatternSetId = setId;
	}
    
    public OriginationDigitPatternRow(short length, 
                                      String digits, OriginationDigitPatternRow row) {
        // Both bounds become the given length, so a length of 7 yields min=7 and max=7; only the
        // digits and the length differ from the source row.
        this(row.getId(), length, length, digits, row.getSipDomainId(), row.origPatternSetId);
    }
    
    public Long getOrigPatternSetId() {
        return origPatternSetId;
    }
    
    @SuppressWarnings("unchecked")
	public List<OriginationDigitPatternRow> getSubrows() {
		return (List<OriginationDigitPatternRow>) super.getSubrows(OriginationDigitPatternRow.class);
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}

		if (!(object instanceof OriginationDigitPatternRow)) {
			return false;
		}

		final OriginationDigitPatternRow other = (OriginationDigitPatternRow) object;

		// The inherited fields are compared first; the set ids are checked only when these match.
		if (!super.equals(other)) {
			return false;
		} 
        // the pattern set ids must both be null or be equal
        if ( ( (origPatternSetId != null) && (!origPatternSetId.equals(other.origPatternSetId)) ) 
                || ( (origPatternSetId == null) && (other.origPatternSetId != null) ) ) {
            return false;
        }

		return true;
	}

	@Override
	public int hashCode() {
		int hash;

		hash = 23;
		hash = hash * 37 + super.hashCode();
		// Folds the 64-bit id into 32 bits by XORing its high and low halves; a null id adds 0,
		// which agrees with equals treating two null ids as equal.
		hash = hash * 37 + (origPatternSetId == null ? 0 : (int) (origPatternSetId ^ (origPatternSetId >>> 32)));
		
		return hash;
	}
	
    @Override
    public String toString() {
        StringBuilder buf;

        buf = new StringBuilder("OriginationDigitPatternRow[id=" + getId() + ": " + getDigits() + "/" + getMin() + "/" + getMax() + " dom=" + getSipDomainId() + " oset=" + origPatternSetId);
        // The width is appended only when getWidth(false) returns a value, and it is printed
        // through BigInteger.
        if (getWidth(false) != null) {
            buf.append(" width=" + new BigInteger(getWidth(false)));
        }

        buf.append("]");

        return buf.toString();
    }
}
