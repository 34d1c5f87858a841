package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.IPAddress.IPAddressFamily;
import com.jaltatia.asm.datamgr.objectapi.LocationPattern;
import com.jaltatia.asm.datamgr.objectapi.LocationPatternTree;
import com.jaltatia.common.logging.client.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A LocationPatternDM object contains a map of LocationPattern objects, where key is the pattern ID and value is the
 * LocationPattern object, and 2 LocationPatternTree objects, one for IPV4 patterns and one for IPV6
 * patterns. When a client requests a match for an IP address, getMatchingLocation() is called and the IP address is
 * matched <br>
 * First against the IPV4 or IPV6 pattern tree <br>
 * Second against the IPV4 or IPV6 range set {@link #ipv4RangeSet} / {@link #ipv6RangeSet}<br>
 * Third against the IPV4 or IPV6 mask list {@link #ipv4MatchList} / {@link #ipv6MatchList}<br>
 * If there is a match against a pattern in the either set or list, then the location ID found is returned.
 */
public class LocationPatternDM  {
    protected final Logger log   = AsmLogger.getLogger(LocationPatternDM.class);
    // Location pattern data
    protected Map<Long, LocationPattern>      patternMap   = new HashMap<Long, LocationPattern>();
    // Tree map with locationPatterns
    protected LocationPatternTree ipv4PatternTree = new LocationPatternTree(); // tree containing IPV4 terminal
                                                                               // patterns as strings
    protected LocationPatternTree ipv6PatternTree = new LocationPatternTree(); // tree containing IPV6 terminal
                                                                               // patterns as strings
    // Patterns that are ranges.
    protected Set<LocationPattern>     ipv4RangeSet = new HashSet<LocationPattern>();
    protected Set<LocationPattern>     ipv6RangeSet = new HashSet<LocationPattern>();

    // Patterns that have a mask. Kept in a list so they can be sorted from
    // specific to generic.
    protected List<LocationPattern>    ipv4MatchList = new ArrayList<LocationPattern>();
    protected List<LocationPattern>    ipv6MatchList = new ArrayList<LocationPattern>();
    
    public LocationPatternDM() {
    }

    
    public LocationPatternDM(Map<Long, LocationPattern> patternMap) {
        loadMaps(patternMap);
    }
    
    public void loadMaps(Map<Long, LocationPattern> patternMapTMP) {
        if (log.isFineEnabled()) log.fine("Initializing " + getClass().getSimpleName());
        // The caller's map is kept, not copied, so later addPattern and removePattern calls change
        // it too. The range sets, mask lists and trees are added to, not cleared first.
        patternMap = patternMapTMP;
        for (LocationPattern pattern : patternMapTMP.values()) {
            // Any pattern not reported as IPV6 is filed under the IPv4 structures.
            if (IPAddress.getAddressFamily(pattern.getIpAddressPattern()) == IPAddressFamily.IPV6) {
                insertPattern(pattern, ipv6RangeSet, ipv6MatchList, ipv6PatternTree);
            } else {
                insertPattern(pattern, ipv4RangeSet, ipv4MatchList, ipv4PatternTree);
            }
        }
    }

    /**
     * remove location pattern from the cache
     *
     * @param id
     * @return Location pattern that is removed from the cache
     */
    public LocationPattern removePattern(long id) {
        // The set, list and tree are touched only if the id was present in the map.
        LocationPattern pattern = patternMap.remove(id);
        if (pattern != null) {
            if (IPAddress.getAddressFamily(pattern.getIpAddressPattern()) == IPAddressFamily.IPV6) {
                deletePattern(pattern, ipv6RangeSet, ipv6MatchList, ipv6PatternTree);
            } else {
                deletePattern(pattern, ipv4RangeSet, ipv4MatchList, ipv4PatternTree);
            }
        }
        return pattern;
    }
    
    /**
     * Add/replace location pattern to the cache
     *
     * @param id location pattern unique id
     * @param pattern location pattern
     */
    public void addPattern(long id, LocationPattern pattern) {
        removePattern(id);
        if (IPAddress.getAddressFamily(pattern.getIpAddressPattern()) == IPAddressFamily.IPV6) {
            insertPattern(pattern, ipv6RangeSet, ipv6MatchList, ipv6PatternTree);
        } else {
            insertPattern(pattern, ipv4RangeSet, ipv4MatchList, ipv4PatternTree);
        }
        patternMap.put(id, pattern);
    }

    /**
     * Insert a location pattern into the range set if the pattern is a range, into the mask list if the
     * pattern is a mask, or into the pattern tree if the pattern is a single address.
     *
     * @param pattern
     * @param rangeSet
     * @param maskList
     * @param tree
     */
    protected void insertPattern(LocationPattern pattern, Set<LocationPattern> rangeSet, List<LocationPattern> maskList, LocationPatternTree tree) {
        if (pattern.isRange()) { // if a range
            // save range in range set
            rangeSet.add(pattern);
        } else if (pattern.isMask()) { // if a mask
            // save mask in match list; order is based on mask length, highest
            // first
            int index = 0;
            for (LocationPattern rop : maskList) {
                // A new mask goes in before the first entry whose length is less than or equal to
                // its own, so the list stays longest first. Example: lengths [24, 16] plus a new
                // 16 give [24, new 16, 16].
                if (rop.getMaskLength() <= pattern.getMaskLength()) break;
                index++;
            }
            maskList.add(index, pattern);
        } else { // single address
            // The tree is keyed by the expanded form. Deletion uses the same expansion, so
            // compressed and full spellings of one address reach the same node.
            tree.insert(expandAddressPattern(pattern.getIpAddressPattern()), pattern.getLocationId());
        }
    }

    /**
     * Delete a location pattern from the range set if the pattern is a range, from the mask list if the
     * pattern is a mask, or from the pattern tree if the pattern is a single address.
     *
     * @param pattern
     * @param rangeSet
     * @param maskList
     * @param tree
     */
    protected void deletePattern(LocationPattern pattern, Set<LocationPattern> rangeSet, List<LocationPattern> maskList, LocationPatternTree tree) {
        if (pattern.isRange()) { // if a range
            rangeSet.remove(pattern);
        } else if (pattern.isMask()) { // if a mask
            maskList.remove(pattern);
        } else { // single address
            tree.delete(expandAddressPattern(pattern.getIpAddressPattern()));
        }
    }

    /**
     * Expand IPV6 address if necessary. IPV6 addresses can be compressed by dropping groups or leading zeros in a group,
     * so they are expanded when building the pattern tree.
     *
     * @param address address to be expanded
     * @return String
     */
    protected String expandAddressPattern(String address) {
        IPAddressFamily type = IPAddress.getAddressFamily(address);
        if (type != IPAddressFamily.IPV6) return address; // IPV4, no need for
                                                          // expand
        StringBuilder buf = new StringBuilder();
        // Example: "fe80::1" splits into ["fe80", "", "1"]. The limit of -1 keeps empty strings at
        // the ends, so "::1" gives ["", "", "1"].
        String[] groups = address.split(":", -1); // don't ignore trailing empty
                                                  // groups
        int nGroups = 0;
        int emptyGroups = 0;
        int emptyCount = 0;
        for (String group : groups) {
            if (group.isEmpty()) emptyCount++;
        }
        for (String group : groups) {
            if (group.isEmpty()) {
                if (emptyGroups++ == 0) {
                    // The fill count is 8 minus the number of non-empty groups. For "fe80::1" that
                    // is 8 - 3 + 1 = 6 zeros, giving "fe80:0:0:0:0:0:0:1". Only the first empty
                    // group fills; the extra empty group from a leading or trailing "::" adds
                    // nothing.
                    for (int i = 0; i < 8 - groups.length + emptyCount; i++) {
                        if (nGroups++ != 0) buf.append(":");
                        buf.append("0"); // zero fill
                    }
                }
            } else {
                if (nGroups++ != 0) buf.append(":");
                buf.append(formatGroup(group)); // add formatted group
            }
        }
        return buf.toString();
    }

    /**
     * Suppress leading zeros in a group and make lower case.
     *
     * @param group Group to be formatted
     * @return String
     */
    protected String formatGroup(String group) {
        int len = group.length();
        int i = 0;
        while (i < len && group.charAt(i) == '0')
            i++;
        // Example: "0000" gives "0" and "00A1" gives "a1".
        if (i >= len) return "0"; // all zeros, return 1 zero
        // copy remaining characters
        StringBuilder buf = new StringBuilder();
        for (int j = i; j < len; j++) {
            char c = group.charAt(j);
            // In ASCII, 'A'..'F' plus 32 is 'a'..'f'. All other characters are copied unchanged.
            if (c >= 'A' && c <= 'F') c += 32; // convert to lowercase
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * get location Id for address if it exists in cache
     *
     * @param address to check against cache
     * @return location id corresponding to address or null if not found
     */
    public Long getMatchingLocation(String address) {
        if (address != null) {
            // A null or unparsable address returns null; parse errors are logged, not thrown.
            try {
                // Convert String address to IPAddress for lookup
                return getMatchingLocation(IPAddress.parseIPAddr(address));
            } catch (ParseException e) {
                log.warn("getMatchingLocation: bad address " + address);
            }
        }
        return null;
    }

    /**
     * get location Id for address if it exists in cache
     *
     * @param address to check against cache
     * @return location id corresponding to address or null if not found
     */
    public Long getMatchingLocation(IPAddress address) {
        LocationPatternTree patternTree;
        Set<LocationPattern> rangeSet;
        List<LocationPattern> matchList;
        if (address.getAddressFamily() == IPAddressFamily.IPV6) {
            patternTree = ipv6PatternTree;
            rangeSet = ipv6RangeSet;
            matchList = ipv6MatchList;
        } else {
            patternTree = ipv4PatternTree;
            rangeSet = ipv4RangeSet;
            matchList = ipv4MatchList;
        }
        // An exact single-address match wins over both ranges and masks.
        LocationPatternTree tree = patternTree.matchPattern(address);
        if (tree != null) {
            return tree.getLocationId();
        }
        // HashSet iteration order is unspecified, so when ranges overlap, which location is
        // returned is not fixed.
        for (LocationPattern pattern : rangeSet) {
            if (pattern.matchesRange(address)) return pattern.getLocationId();
        }
        // The list is ordered longest mask first, so the most specific matching mask wins.
        for (LocationPattern pattern : matchList) {
            if (pattern.matchesMask(address)) return pattern.getLocationId();
        }
        return null;
    }
    
    /**
     * Get the address patterns of a location
     *
     * @param id location id
     * @return address patterns of the location
     */
    public String[] getLocationPatternsAsArray(Long id) {
    	
    	List<String> locationPatterns = new ArrayList<String>();
    	
    	for(LocationPattern pattern : patternMap.values()){
    		
    		// id must not be null, since it is unboxed here. Every pattern is scanned on each
    		// call.
    		if(pattern.getLocationId() == id.longValue()){
    			locationPatterns.add(pattern.getIpAddressPattern());
    		}
    	}
    	
    	return locationPatterns.toArray(new String[0]);
    }

    /**
     * Debug for location pattern cache
     *
     * @return Location pattern cache as string
     */
    public String getLocationPatternsAsString() {
        return "patterns: " + patternMap + "\n" + 
               "IPV4 ranges: " + ipv4RangeSet + "\n" + 
               "IPV4 masks: " + ipv4MatchList + "\n" +
               "IPV4 tree: " + ipv4PatternTree.print() + "\n" +
               "IPV6 ranges: " + ipv6RangeSet+ "\n" + 
               "IPV6 masks: " + ipv6MatchList+ "\n" +
               "IPV6 tree: " + ipv6PatternTree.print();
    }

    public Map<Long, LocationPattern> getPatternMap() {
        // Returns the live map, not a copy.
        return patternMap;
    }
}
