/*
 * Pairs a keyspace name with two int settings and keeps a case-insensitive regex compiled from
 * that name, which getMatcher applies to other names. The constructor and setKeyspaceName both
 * compile the pattern from the name they store, so the pattern follows the current name.
 */
package com.jaltatia.ustore.objectapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkTopologyInfo {
    
    private String keyspaceName;
    private int replicationFactor;
    private int unassignedRF;
    /**
     * Left out of equals, hashCode and toString; Pattern does not define value equality.
     */
    private Pattern ksNamePattern;

    public NetworkTopologyInfo(String keyspaceName, int replicationFactor, int unassignedRF) {
        this.keyspaceName = keyspaceName;
        this.replicationFactor = replicationFactor;
        this.unassignedRF = unassignedRF;
        // The name is read as a regex, so a null name throws NullPointerException and an invalid
        // one throws PatternSyntaxException, and construction then fails.
        ksNamePattern = Pattern.compile(keyspaceName, Pattern.CASE_INSENSITIVE);
    }

    public String getKeyspaceName() {
        return keyspaceName;
    }

    public void setKeyspaceName(String keyspaceName) {
        this.keyspaceName = keyspaceName;
        ksNamePattern = Pattern.compile(keyspaceName, Pattern.CASE_INSENSITIVE);
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    public void setReplicationFactor(int replicationFactor) {
        this.replicationFactor = replicationFactor;
    }

    public int getUnassignedRF() {
        return unassignedRF;
    }

    public void setUnassignedRF(int unassignedRF) {
        this.unassignedRF = unassignedRF;
    }

    /**
     * Returns a new Matcher each call; the caller picks matches or find, and a name of app.*
     * matches APP_DATA with matches() because case is ignored.
     */
    public Matcher getMatcher(String ksName) {
        return ksNamePattern.matcher(ksName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyspaceName == null) ? 0 : keyspaceName.hashCode());
        result = prime * result + replicationFactor;
        result = prime * result + unassignedRF;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetworkTopologyInfo other = (NetworkTopologyInfo) obj;
        // Equality compares the raw name case-sensitively, so App and app are unequal even though
        // their patterns match the same names.
        if (keyspaceName == null) {
            if (other.keyspaceName != null)
                return false;
        } else if (!keyspaceName.equals(other.keyspaceName))
            return false;
        if (replicationFactor != other.replicationFactor)
            return false;
        if (unassignedRF != other.unassignedRF)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NetworkTopologyInfo [keyspaceName=" + keyspaceName + ", replicationFactor=" + replicationFactor
                + ", unassignedRF=" + unassignedRF + "]";
    }
    

}
