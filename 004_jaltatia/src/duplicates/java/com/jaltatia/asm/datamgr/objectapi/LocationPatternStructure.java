package com.jaltatia.asm.datamgr.objectapi;

/**
* Information for a location pattern
* @see LocationPattern
*/
public class LocationPatternStructure {
    private long locationId;
    private String digitPattern;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it without
     * isDeny().
     */
    boolean deny;
    private String emerDesc;
    private int emerOrder;
    private Long digitmap_origination_pattern_set_id;

    /**
     * Constructor without digitmap_origination_pattern_set_id.
     * @param locationId the ID of the location.
     * @param digitPattern the dial pattern to add to the routing policy.
     * @param deny indicates whether or not the pattern denies access to a call server
     * @param emerDesc the associated emergency description for this pattern
     * @param emerOrder the emergency order parameter associated with this pattern
     * @see #LocationPatternStructure(long, String, boolean, String, int, Long)
     */
    public LocationPatternStructure(long locationId, String digitPattern,
			boolean deny, String emerDesc, int emerOrder) {
        // The digit map origination pattern set id is left null.
        this(locationId, digitPattern, deny, emerDesc, emerOrder, null);
	}
    
    /**
     * Full constructor.
     * @param locationId the ID of the location.
     * @param digitPattern the dial pattern.
     * @param deny whether the pattern denies access.
     * @param emerDesc the emergency description.
     * @param emerOrder the emergency order.
     * @param digitmap_origination_pattern_set_id the digit map origination
     *                   pattern set ID, or null.
     */
    public LocationPatternStructure(long locationId, String digitPattern,
            boolean deny, String emerDesc, int emerOrder,
            Long digitmap_origination_pattern_set_id) {
        super();
        this.locationId = locationId;
        this.digitPattern = digitPattern;
        this.deny = deny;
        this.emerDesc = emerDesc;
        this.emerOrder = emerOrder;
        this.digitmap_origination_pattern_set_id = digitmap_origination_pattern_set_id;
	}

	/**
	 * Duplicating CTOR
	 * @param lps the instance to copy
	 */
	public LocationPatternStructure(LocationPatternStructure lps) {
	    // Copies through the getters, including the digit map origination pattern set id. The
	    // String and Long values are shared references.
	    this(lps.getLocationId(), lps.getDigitPattern(), lps.isDeny(),
	            lps.getEmerDesc(), lps.getEmerOrder(),
	            lps.getDigitmapOriginationPatternsetId());
	}
	
	/**
	 * Returns the ID of the location.
	 * @return the ID of the location.
	 */
	public long getLocationId() {
		return locationId;
	}
	
	/**
	 * Returns the dial pattern to add to the routing policy.
	 * @return the dial pattern to add to the routing policy.
	 */
	public String getDigitPattern() {
		return digitPattern;
	}
	
	/**
	 * Indicates whether or not the pattern denies access to a call server.
	 * @return true if yes
	 */
	public boolean isDeny() {
		return deny;
	}
	
	/**
	 * Returns the associated emergency description for this pattern.
	 * @return the associated emergency description.
	 */
	public String getEmerDesc() {
		return emerDesc;
	}
	
	/**
	 * Sets the associated emergency description for this pattern.
	 * @param emerDesc the associated emergency description.
	 */
	public void setEmerDesc(String emerDesc) {
		// emerDesc takes part in equals, so setting it changes which instances compare equal.
		this.emerDesc = emerDesc;
	}
	
	/**
	 * Returns the emergency order parameter associated with this pattern.
     * @return the emergency order.
	 */
	public int getEmerOrder() {
		return emerOrder;
	}
	
	/**
	 * Sets the emergency order parameter associated with this pattern.
     * @param emerOrder the emergency order.
	 */
	public void setEmerOrder(int emerOrder) {
		// emerOrder takes part in equals, so setting it changes which instances compare equal.
		this.emerOrder = emerOrder;
	}

	public Long getDigitmapOriginationPatternsetId() {
		return digitmap_origination_pattern_set_id;
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocationPatternStructure other = (LocationPatternStructure) obj;
        // The digit map origination pattern set id is not compared, so two instances that differ
        // only in it are equal.
        if (this.deny != other.deny) {
            return false;
        }
        if (this.digitPattern == null) {
            if (other.digitPattern != null) {
                return false;
            }
        } else if (!this.digitPattern.equals(other.digitPattern)) {
            return false;
        }
        if (this.emerDesc == null) {
            if (other.emerDesc != null) {
                return false;
            }
        } else if (!this.emerDesc.equals(other.emerDesc)) {
            return false;
        }
        if (this.emerOrder != other.emerOrder) {
            return false;
        }
        if (this.locationId != other.locationId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.deny ? 1231 : 1237);
        result = prime * result + ((this.digitPattern == null) ? 0 : this.digitPattern.hashCode());
        result = prime * result + ((this.emerDesc == null) ? 0 : this.emerDesc.hashCode());
        result = prime * result + this.emerOrder;
        result = prime * result + (int) (this.locationId ^ (this.locationId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The digit map origination pattern set id is not included in the text.
        return "LocationPatternStructure [deny=" + this.deny + ", digitPattern="
                + this.digitPattern + ", emerDesc=" + this.emerDesc + ", emerOrder="
                + this.emerOrder + ", locationId=" + this.locationId + "]";
    }

}
