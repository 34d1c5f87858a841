package com.jaltatia.asm.datamgr.objectapi;

import java.util.Map;
import java.util.TreeMap;

/**
 * A character trie of single-address location patterns (expanded form). A '*' in a pattern
 * matches the rest of an address; the longest pattern that matches wins.
 * Each node is itself a tree; a node holding a location id ends a pattern.
 */
public class LocationPatternTree {

    private final Map<Character, LocationPatternTree> children = new TreeMap<Character, LocationPatternTree>();
    private Long locationId;

    public void insert(String pattern, long locationId) {
        LocationPatternTree node = this;
        for (char c : pattern.toCharArray()) {
            LocationPatternTree next = node.children.get(c);
            if (next == null) {
                next = new LocationPatternTree();
                node.children.put(c, next);
            }
            node = next;
        }
        node.locationId = locationId;
    }

    public void delete(String pattern) {
        delete(pattern, 0);
    }

    /** Returns true when this node is left empty and can be dropped. */
    private boolean delete(String pattern, int pos) {
        if (pos == pattern.length()) {
            locationId = null;
        } else {
            LocationPatternTree next = children.get(pattern.charAt(pos));
            if (next != null && next.delete(pattern, pos + 1)) {
                children.remove(pattern.charAt(pos));
            }
        }
        return locationId == null && children.isEmpty();
    }

    /** The node of the pattern that matches the address, or null. */
    public LocationPatternTree matchPattern(IPAddress address) {
        return match(address.toExpandedForm(false), 0);
    }

    private LocationPatternTree match(String address, int pos) {
        if (pos == address.length()) {
            return locationId != null ? this : null;
        }
        LocationPatternTree next = children.get(address.charAt(pos));
        if (next != null) {
            LocationPatternTree found = next.match(address, pos + 1);
            if (found != null) {
                return found;
            }
        }
        LocationPatternTree wildcard = children.get('*');
        return wildcard != null && wildcard.locationId != null ? wildcard : null;
    }

    public Long getLocationId() {
        return locationId;
    }

    public String print() {
        StringBuilder sb = new StringBuilder();
        print(sb, "");
        return sb.toString();
    }

    private void print(StringBuilder sb, String prefix) {
        if (locationId != null) {
            sb.append(prefix).append('=').append(locationId).append(' ');
        }
        for (Map.Entry<Character, LocationPatternTree> e : children.entrySet()) {
            e.getValue().print(sb, prefix + e.getKey());
        }
    }
}
