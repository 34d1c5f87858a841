/*
 * Groups a name with three sets of keyspace entries: plain strings for two of them and
 * NetworkTopologyInfo objects for the third. All four values are changeable through setters and
 * stored by reference, and equals and hashCode cover all four, with null treated as equal only to
 * null.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Set;

public class AppParams {
    
    private String name;
    /**
     * Sets are kept as passed in and the getters return the same instance, so a caller changing a
     * returned set changes this object and its hash.
     */
    private Set<String> keySpacesColumnFamilies;
    private Set<String> backupKeyspaces;
    /**
     * Membership and equality of these entries depend on NetworkTopologyInfo.equals and hashCode,
     * which compare the name, replicationFactor and unassignedRF but not the compiled pattern.
     */
    private Set<NetworkTopologyInfo> networkTopologyKeyspaces;
    
    public AppParams(
            String name,
            Set<String> keySpacesColumnFamilies,
            Set<String> backupKeyspaces,
            Set<NetworkTopologyInfo> networkTopologyKeyspaces) {
        this.name = name;
        this.keySpacesColumnFamilies = keySpacesColumnFamilies;
        this.backupKeyspaces = backupKeyspaces;
        this.networkTopologyKeyspaces = networkTopologyKeyspaces;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getKeySpacesColumnFamilies() {
        return keySpacesColumnFamilies;
    }

    public void setKeySpacesColumnFamilies(Set<String> keySpacesColumnFamilies) {
        this.keySpacesColumnFamilies = keySpacesColumnFamilies;
    }

    public Set<String> getBackupKeyspaces() {
        return backupKeyspaces;
    }

    public void setBackupKeyspaces(Set<String> backupKeyspaces) {
        this.backupKeyspaces = backupKeyspaces;
    }

    public Set<NetworkTopologyInfo> getNetworkTopologyKeyspaces() {
        return networkTopologyKeyspaces;
    }

    public void setNetworkTopologyKeyspaces(
            Set<NetworkTopologyInfo> networkTopologyKeyspaces) {
        this.networkTopologyKeyspaces = networkTopologyKeyspaces;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Under the Set contract a set's hash code is the sum of its element hashes, so element
        // order does not affect the result.
        result = prime * result + ((backupKeyspaces == null) ? 0 : backupKeyspaces.hashCode());
        result = prime * result + ((keySpacesColumnFamilies == null) ? 0 : keySpacesColumnFamilies.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((networkTopologyKeyspaces == null) ? 0 : networkTopologyKeyspaces.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison keeps subclasses out of equality.
        if (getClass() != obj.getClass())
            return false;
        AppParams other = (AppParams) obj;
        // Set equality ignores order and implementation, so a HashSet and a TreeSet holding the
        // same strings compare equal here.
        if (backupKeyspaces == null) {
            if (other.backupKeyspaces != null)
                return false;
        } else if (!backupKeyspaces.equals(other.backupKeyspaces))
            return false;
        if (keySpacesColumnFamilies == null) {
            if (other.keySpacesColumnFamilies != null)
                return false;
        } else if (!keySpacesColumnFamilies.equals(other.keySpacesColumnFamilies))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (networkTopologyKeyspaces == null) {
            if (other.networkTopologyKeyspaces != null)
                return false;
        } else if (!networkTopologyKeyspaces.equals(other.networkTopologyKeyspaces))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Each set prints through its own toString, so the order shown follows that set's
        // iteration order.
        return "AppParams [name=" + name + ", keySpacesColumnFamilies=" + keySpacesColumnFamilies + ", backupKeyspaces="
                + backupKeyspaces + ", networkTopologyKeyspaces=" + networkTopologyKeyspaces + "]";
    }

}
