/*
 * An immutable candidate for preemption, carrying a gsid, its priority, start time, connection
 * state, pool and two owning ids. compareTo ranks candidates by priority, connection and start
 * time, with gsid as the last tie-break, while equals and hashCode cover all seven fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Natural order sorts by ascending priority number, then non-connected before connected, then
 * earlier start time, then gsid. Candidates compare as 0 only when all four match, so a sorted set
 * keeps two candidates of one gsid apart when their priority, connection or start time differ.
 */
public class PreemptionCandidate implements Serializable, Comparable<PreemptionCandidate> {
    private static final long serialVersionUID = -4630872934362682108L;
    private final String      gsid;
    private final long        startTime;
    private final int         priority;
    private final boolean     isConnected;
    private final AudioVideoPool   audioVideoPool;
    private final Long        preemptEntityId;
    private final Long        asmInstanceId;

    /**
     * priority, startTime and isConnected arrive boxed and are unboxed into primitive fields, so
     * passing null for any of them throws NullPointerException here.
     */
    public PreemptionCandidate(String gsid, Integer priority, Long startTime, Boolean isConnected,
            AudioVideoPool audioVideoPool, Long preemptEntityId, Long asmInstanceId) {
        this.gsid = gsid;
        this.startTime = startTime;
        this.priority = priority;
        this.isConnected = isConnected;
        this.audioVideoPool = audioVideoPool;
        this.preemptEntityId = preemptEntityId;
        this.asmInstanceId = asmInstanceId;
    }

    public String getGSID() {
        return gsid;
    }

    /**
     * Boxes the stored primitive, so this getter never returns null.
     */
    public Long getStartTime() {
        return startTime;
    }

    public int getPriority() {
        return priority;
    }

    public AudioVideoPool getAudioVideoPool() {
        return audioVideoPool;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public Long getPreemptEntityId() {
        return preemptEntityId;
    }

    public Long getAsmInstanceId() {
        return asmInstanceId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((asmInstanceId == null) ? 0 : asmInstanceId.hashCode());
        result = prime * result + ((audioVideoPool == null) ? 0 : audioVideoPool.hashCode());
        result = prime * result + ((gsid == null) ? 0 : gsid.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isConnected ? 1231 : 1237);
        result = prime * result + ((preemptEntityId == null) ? 0 : preemptEntityId.hashCode());
        result = prime * result + priority;
        // Folds the 64-bit start time into 32 bits, the same mix Long.hashCode uses.
        result = prime * result + (int) (startTime ^ (startTime >>> 32));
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
        PreemptionCandidate other = (PreemptionCandidate) obj;
        if (asmInstanceId == null) {
            if (other.asmInstanceId != null)
                return false;
        } else if (!asmInstanceId.equals(other.asmInstanceId))
            return false;
        if (audioVideoPool == null) {
            if (other.audioVideoPool != null)
                return false;
        } else if (!audioVideoPool.equals(other.audioVideoPool))
            return false;
        if (gsid == null) {
            if (other.gsid != null)
                return false;
        } else if (!gsid.equals(other.gsid))
            return false;
        if (isConnected != other.isConnected)
            return false;
        if (preemptEntityId == null) {
            if (other.preemptEntityId != null)
                return false;
        } else if (!preemptEntityId.equals(other.preemptEntityId))
            return false;
        if (priority != other.priority)
            return false;
        if (startTime != other.startTime)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PreemptionCandidate[gsid=" + gsid + ", start time=" + startTime + ", priority=" + priority
                + ", usage=" + audioVideoPool + ", isConnected=" + isConnected
                + ", preemptEntityId=" + preemptEntityId + ", asmInstanceId=" + asmInstanceId + "]";
    }

    /**
     * compareTo ignores audioVideoPool, preemptEntityId and asmInstanceId, so two candidates that
     * differ only in those fields compare as 0 while equals returns false, and a TreeSet or
     * TreeMap keeps just one of them.
     */
    @Override
    public int compareTo(PreemptionCandidate other) {
        // the same candidate
        if (this == other) {
            return 0;
        }
        // highest priority first
        else if (priority != other.priority) {
            // Subtraction gives the sign directly; for example, priority 2 against 5 yields -3, so
            // the candidate with priority 2 sorts first.
            return priority - other.priority;
        }
        // non-connected first
        else if ((isConnected == false) && (other.isConnected == true)) {
            return -1;
        }
        else if ((isConnected == true) && (other.isConnected == false)) {
            return 1;
        }
        // oldest start time, then gsid
        else {
            int byTime = Long.compare(startTime, other.startTime);
            // The reference test covers both gsids being null or being the same String object and
            // returns the time result, which is 0 here; equal strings held in different objects
            // reach compareTo below and also give 0.
            if (byTime != 0 || gsid == other.gsid) {
                return byTime;
            }
            // A null gsid sorts before any non-null one, since the two references already differ
            // at this point.
            if (gsid == null) {
                return -1;
            }
            if (other.gsid == null) {
                return 1;
            }
            return gsid.compareTo(other.gsid);
        }
    }

}
