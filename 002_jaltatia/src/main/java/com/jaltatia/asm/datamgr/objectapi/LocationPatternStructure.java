/*
 * Holds one location's digit-pattern rule as an immutable value: the location id, the pattern, a
 * deny flag, an emergency description and order, and an optional pattern-set id. Every field is
 * set once in the constructor and only read afterwards. equals and hashCode both cover all six
 * fields, so two instances built from the same values match as set members or map keys.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class LocationPatternStructure{
    private long locationId;
    private String digitPattern;
    private boolean deny;
    private String emerDesc;
    private int emerOrder;    
    /**
     * Boxed so that "no pattern set" can be null; the five-argument constructor stores null here.
     */
    private Long digitmap_origination_pattern_set_id;

    public LocationPatternStructure(long locationId, String digitPattern, boolean deny, String emerDesc, int emerOrder){
        // Delegates to the full constructor with a null pattern-set id, so both constructors set
        // fields in one place.
        this(locationId, digitPattern, deny, emerDesc, emerOrder,null);
    }

    public LocationPatternStructure(long locationId, String digitPattern, boolean deny, String emerDesc, int emerOrder, Long digitmap_origination_pattern_set_id){
        this.locationId=locationId;
        this.digitPattern=digitPattern;
        this.deny=deny;
        this.emerDesc=emerDesc;
        this.emerOrder=emerOrder;
        this.digitmap_origination_pattern_set_id=digitmap_origination_pattern_set_id;

    }
    public long getLocationId(){
        return locationId;
    }

    public String getDigitPattern(){
        return digitPattern;
    }

    public boolean isDeny(){
        return deny;
    }

    public String getEmerDesc(){
        return emerDesc;
    }
    
    public int getEmerOrder(){
        return emerOrder;
    }
    public Long getDigitmapOriginationPatternsetId(){
        return digitmap_origination_pattern_set_id;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses 1231 and 1237 for true and false, the same values Boolean.hashCode uses.
        result = prime * result + (deny ? 1231 : 1237);
        result = prime * result
                + ((digitPattern == null) ? 0 : digitPattern.hashCode());
        result = prime
                * result
                + ((digitmap_origination_pattern_set_id == null) ? 0
                        : digitmap_origination_pattern_set_id.hashCode());
        result = prime * result + ((emerDesc == null) ? 0 : emerDesc.hashCode());
        result = prime * result + emerOrder;
        // Folds the 64-bit id into an int by XOR-ing its high 32 bits onto its low 32 bits.
        result = prime * result + (int) (locationId ^ (locationId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance is never equal to an instance of a
        // subclass, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        LocationPatternStructure other = (LocationPatternStructure) obj;
        if (deny != other.deny)
            return false;
        // Each nullable field counts as equal when both sides are null, or when both are non-null
        // and equals agrees.
        if (digitPattern == null) {
            if (other.digitPattern != null)
                return false;
        } else if (!digitPattern.equals(other.digitPattern))
            return false;
        if (digitmap_origination_pattern_set_id == null) {
            if (other.digitmap_origination_pattern_set_id != null)
                return false;
        } else if (!digitmap_origination_pattern_set_id
                .equals(other.digitmap_origination_pattern_set_id))
            return false;
        if (emerDesc == null) {
            if (other.emerDesc != null)
                return false;
        } else if (!emerDesc.equals(other.emerDesc))
            return false;
        if (emerOrder != other.emerOrder)
            return false;
        if (locationId != other.locationId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "LocationPatternStructure [deny=" + deny + ", digitPattern="
                + digitPattern + ", emerDesc=" + emerDesc + ", emerOrder="
                + emerOrder + ", locationId=" + locationId + "]";
    }  
}
