package com.jaltatia.asm.datamgr.objectapi;

/**
* Internal representation information for a Location pattern
* @see LocationPatternStructure
*/
public class LocationPattern {
    /**
     * The raw text is kept even when parsing fails, so equals, hashCode and toString still work
     * for patterns that are neither a mask nor a range.
     */
    public final String ipAddressPattern;
    protected final long locationId;

    public static final long INVALID_ADDRESS = -1L;
    public static final int INVALID_LENGTH = -1;

    /**
     * INVALID_LENGTH marks "not a mask". ip1 and ip2 stay null when the text parses as neither a
     * mask nor a range.
     */
    private int maskLength = INVALID_LENGTH;
    protected IPAddress ip1 = null;
    protected IPAddress ip2 = null;

    /**
     * Creates a pattern from its textual form.
     * @param ipAddressPattern an IP address describing part or all of this
     * location.
     * @param locationId the Branch Session Manager identity of the location.
     * @see LocationPatternStructure
     */
    public LocationPattern(final String ipAddressPattern, final long locationId) {
        this.ipAddressPattern = ipAddressPattern;
        this.locationId = locationId;

        int index1;

        // A null pattern throws NullPointerException here, before any field other than the two
        // above is set.
        int length = ipAddressPattern.length();

        // try a mask
        index1 = ipAddressPattern.indexOf('/');
        if (index1 > 0 && index1 + 1 < length) {
            String maskAddressStr = ipAddressPattern.substring(0, index1);
            String maskStr = ipAddressPattern.substring(index1 + 1);
            try {
                this.ip1 = IPAddress.parseIPAddr(maskAddressStr);
                // maskLength is assigned before createMask runs, so the catch must reset it.
                // Otherwise a failed mask would still report isMask() as true.
                this.maskLength = Integer.parseInt(maskStr);
                this.ip2 = this.ip1.createMask(maskLength);
            } catch (Exception e) {
                this.ip1 = this.ip2 = null;
                this.maskLength = INVALID_LENGTH;
            }
            // Returns even when the mask failed to parse, so text containing '/' is never also
            // tried as a range.
            return;
        }

        // try a range
        index1 = ipAddressPattern.indexOf('-');
        if (index1 > 0 && index1 + 1 < length) {
            String startAddrStr = ipAddressPattern.substring(0, index1);
            String endAddrStr = ipAddressPattern.substring(index1 + 1);
            try {
                this.ip1 = IPAddress.parseIPAddr(startAddrStr);
                this.ip2 = IPAddress.parseIPAddr(endAddrStr);
            } catch (Exception e) {
                this.ip1 = this.ip2 = null;
                return;
            }
            if (this.ip1.getAddressFamily() != this.ip2.getAddressFamily()) {
                this.ip1 = this.ip2 = null;
            } else if (this.ip1.compareTo(this.ip2) > 0) {
                this.ip1 = this.ip2 = null;
            }
        }
    }

    /**
     * Returns the IP address pattern.
     * This is an address describing some or all of the location.
     * It may be either a mask, such as address/length, or a contiguous range,
     * such as start-end.
     * @return the IP address pattern.
     */
    public String getIpAddressPattern() {
        return this.ipAddressPattern;
    }

    /**
     * Returns the Location ID of this location itself.
     * @return the Location ID of this location itself.
     */
    public long getLocationId() {
        return this.locationId;
    }


    // -------------------------------------------------------------------------
    // Mask API
    // -------------------------------------------------------------------------

    /**
     * Determines whether the instance represents a mask.
     * @return true if yes.
     */
    public boolean isMask() {
        // True only after the address, the length and the derived mask all parsed.
        return this.maskLength != INVALID_LENGTH;
    }

    /**
     * Returns the mask address.
     * @return the mask address.
     */
    public IPAddress getMaskAddress() {
        return this.ip1;
    }

    /**
     * Returns the length of the mask.
     * @return the length of the mask.
     */
    public int getMaskLength() {
        return this.maskLength;
    }

    /**
     * Returns the mask.
     * For example for a mask of "netmask 32" this would
     * return 255.255.255.255 whereas for a mask of "netmask 8"
     * it would return 255.0.0.0 .
     * @return the mask.
     */
    public IPAddress getMask() {
        return this.ip2;
    }

    /**
     * Determines whether the specified address matches the mask represented
     * by this instance.
     * @param address an IP address.  This has to be well-formed.
     * @return true if the address matches the mask.
     * @see #matchesMask(IPAddress)
     */
    public boolean matchesMask(final String address) {
        // Unparsable text returns false instead of throwing.
        try {
            return matchesMask(IPAddress.parseIPAddr(address));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Determines whether the specified address matches the mask represented
     * by this instance.
     * If this instance does not have a mask then this returns false immediately.
     * If the address itself does not match the mask then this returns false.
     * @param address an IP address.
     * @return true if the address matches the mask.
     */
    public boolean matchesMask(final IPAddress address) {
        if (!isMask()) {
            return false;
        }
        // The family check comes first so the three group arrays below are read with the same
        // length.
        if (address.getAddressFamily() != getMask().getAddressFamily()) {
            return false;
        }

        char[] addrGroups = address.getGroups();
        char[] maskAddrGroups = getMaskAddress().getGroups();
        char[] maskGroups = getMask().getGroups();
        for (int i=0; i<addrGroups.length; i++) {
            int addrGroup = addrGroups[i] & 0xFFFF;
            int maskAddrGroup = maskAddrGroups[i] & 0xFFFF;
            int maskGroup = maskGroups[i] & 0xFFFF;

            if ((addrGroup & maskGroup) != (maskAddrGroup & maskGroup)) {
                return false;
            }
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // Range API
    // -------------------------------------------------------------------------

    /**
     * Determines whether the instance represents a range.
     * @return true if yes.
     */
    public boolean isRange() {
        // Requires ip1, so a pattern whose parsing failed is neither a range nor a mask.
        return this.ip1 != null && this.maskLength == INVALID_LENGTH;
    }

    /**
     * Returns the start of the range (if this instance is a range).
     * @return the start of the range.
     */
    public IPAddress getRangeStart() {
        return this.ip1;
    }

    /**
     * Returns the end of the range (if this instance is a range).
     * Note that the end of the range compares as greater than
     * or equal to the start of the range.
     * @return the end of the range.
     */
    public IPAddress getRangeEnd() {
        return this.ip2;
    }

    /**
     * Unparsable text returns false instead of throwing.
     */
    public boolean matchesRange(final String address) {
        try {
            return matchesRange(IPAddress.parseIPAddr(address));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean matchesRange(final IPAddress address) {
        if (!isRange()) {
            return false;
        }
        if (address.getAddressFamily() != getRangeStart().getAddressFamily()) {
            return false;
        }

        // Both ends are inclusive: the start and end addresses themselves match.
        return getRangeStart().compareTo(address) <= 0
                && getRangeEnd().compareTo(address) >= 0;
    }

    // -------------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------------

    public long getMaskAddressAsLong() {
        return convertToLong(getMaskAddress());
    }

    public long getMaskAsLong() {
        return convertToLong(getMask());
    }

    public long getRangeStartAsLong() {
        return convertToLong(getRangeStart());
    }

    public long getRangeEndAsLong() {
        return convertToLong(getRangeEnd());
    }

    /**
     * Converts the address to a long.
     * @param address dotted decimal IPv4 address or colon separated IPv6 address.
     * @return a packed (long) representation of the IP or 0 in
     *         the case of a failure.
     */
    public long parseAddress(final String address) {
        // On failure this returns 0, whereas convertToLong returns INVALID_ADDRESS (-1) for a null
        // address.
        try {
            return convertToLong(IPAddress.parseIPAddr(address));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Each group is shifted in 8 bits at a time. If the groups hold 192, 168, 1 and 10, the result
     * is 0xC0A8010A.
     */
    protected long convertToLong(final IPAddress addr) {
        long longAddr = 0L;

        if (addr != null) {
            char[] groups = addr.getGroups();
            for (char group : groups) {
                longAddr = (longAddr << 8) | group;
            }
            return longAddr;
        } else {
            return INVALID_ADDRESS;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal patterns always hash the same.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((this.ipAddressPattern == null) ? 0 : this.ipAddressPattern
                        .hashCode());
        result = prime
                * result
                + (int) (this.locationId ^ (this.locationId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Equality uses only the raw text and the location id, not the parsed addresses, which
        // derive from that text.
        if (getClass() != obj.getClass())
            return false;
        LocationPattern other = (LocationPattern) obj;
        if (this.ipAddressPattern == null) {
            if (other.ipAddressPattern != null)
                return false;
        } else if (!this.ipAddressPattern.equals(other.ipAddressPattern))
            return false;
        if (this.locationId != other.locationId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "LocationPattern[" + this.ipAddressPattern + " --> locationId=" + this.locationId + "]";
    }

}
