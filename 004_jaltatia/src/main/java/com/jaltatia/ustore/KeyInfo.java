package com.jaltatia.ustore;

/**
 * The ids that key a comm-profile set's call history in the legacy (7.0) keyspaces, with the number
 * of SMs that serve its user community.
 */
public class KeyInfo {
    private final long asmId;
    private final long commId;
    private final long bsmId;
    private final long userId;
    private final long setId;
    private final int numSMs;

    public KeyInfo(long asmId, long commId, long bsmId, long userId, long setId, int numSMs) {
        this.asmId = asmId;
        this.commId = commId;
        this.bsmId = bsmId;
        this.userId = userId;
        this.setId = setId;
        this.numSMs = numSMs;
    }

    public long getAsmId() {
        return asmId;
    }

    public long getCommId() {
        return commId;
    }

    public long getBsmId() {
        return bsmId;
    }

    public long getUserId() {
        return userId;
    }

    public long getSetId() {
        return setId;
    }

    public int getNumSMs() {
        return numSMs;
    }

    @Override
    public String toString() {
        return "KeyInfo [asmId=" + asmId + ", commId=" + commId + ", bsmId=" + bsmId + ", userId=" + userId
                + ", setId=" + setId + ", numSMs=" + numSMs + "]";
    }
}
