/*
 * Pairs a TokenComps with an optional user id and a call-logging flag, as a mutable value object.
 * hashCode and equals both use all three fields and accept a null token or user id.
 */
package com.jaltatia.asm.cassandra.locator;

public class UstoreAuditComboObject {
    TokenComps tokenComps;
    Long userId;
    boolean callLoggingEnabled;

    /**
     * Starts with an empty TokenComps whose valid flag is false, no user id, and logging off.
     */
    public UstoreAuditComboObject() {
        tokenComps = new TokenComps();
        userId = null;
        callLoggingEnabled = false;
    }

    /**
     * Keeps the given TokenComps reference. Changing that token's fields afterwards changes this
     * object's hash, which matters if it is already a key in a hash-based collection.
     */
    public UstoreAuditComboObject(TokenComps tokenComps, Long userId,
            boolean callLoggingEnabled) {
        super();
        this.tokenComps = tokenComps;
        this.userId = userId;
        this.callLoggingEnabled = callLoggingEnabled;
    }

    public TokenComps getTokenComps() {
        return tokenComps;
    }

    public void setTokenComps(TokenComps tokenComps) {
        this.tokenComps = tokenComps;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean getCallLoggingEnabled() {
        return callLoggingEnabled;
    }

    public void setCallLoggingEnabled(boolean callLoggingEnabled) {
        this.callLoggingEnabled = callLoggingEnabled;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (callLoggingEnabled ? 1231 : 1237);
        // A null token or user id adds 0, matching the null handling in equals.
        result = prime * result
                + ((tokenComps == null) ? 0 : tokenComps.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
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
        UstoreAuditComboObject other = (UstoreAuditComboObject) obj;
        if (callLoggingEnabled != other.callLoggingEnabled) {
            return false;
        }
        // Two null tokens count as equal; otherwise TokenComps.equals compares the ids and valid
        // flags.
        if (tokenComps == null) {
            if (other.tokenComps != null) {
                return false;
            }
        } else if (!tokenComps.equals(other.tokenComps)) {
            return false;
        }
        // Long.equals compares the values, so two separate Long objects holding 42 are equal.
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "UstoreAuditComboObject [tokenComps=" + tokenComps + ", userId="
                + userId + ", callLoggingEnabled=" + callLoggingEnabled + "]";
    }
}
