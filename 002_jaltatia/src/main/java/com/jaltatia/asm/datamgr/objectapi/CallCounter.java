/*
 * Keeps per-pool call counts for one object identified by an id and a type label. The counts are
 * AtomicIntegers in a ConcurrentHashMap whose five pool keys are fixed by the constructor. Callers
 * change counts with adjust, which adds a delta and logs a warning when the result goes negative,
 * or overwrite them with the setCallCount methods. isEmpty and setToZero lock the map itself, so
 * an emptiness check never sees a half-zeroed set of pools. equals and hashCode include the
 * current counts, so both change whenever a count does.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CallCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pool code to count. Only the constructor puts keys, so the five pools never change and
     * lookups for any other code return null.
     */
    private Map<Integer, AtomicInteger> callCounts;

    /**
     * Transient, so it is skipped by serialization; readObject recreates it after deserialization.
     */
    protected transient Logger log = AsmLogger.getLogger(CallCounter.class);
    private Long id;
    private String idBasedType;

    /**
     * A null array or missing positions give 0: new CallCounter(7L, type, 2, 5) starts multimedia
     * at 2, audio at 5 and the other three pools at 0. A null element throws NullPointerException
     * on unboxing.
     */
    public CallCounter(Long id, String idBasedType, Integer... values) {
        callCounts = new ConcurrentHashMap<Integer, AtomicInteger>(6, 0.9f, 2);
        this.id = id;
        this.idBasedType = idBasedType;

        // values are given in the order of pools 1, 0, 3, 4, 5
        callCounts.put(Integer.valueOf(DMConstants.CacConstants.MULTIMEDIA), new AtomicInteger(extractValue(values,0)));
        callCounts.put(Integer.valueOf(DMConstants.CacConstants.AUDIO), new AtomicInteger(extractValue(values,1)));
        callCounts.put(Integer.valueOf(DMConstants.CacConstants.FAX), new AtomicInteger(extractValue(values,2)));
        callCounts.put(Integer.valueOf(DMConstants.CacConstants.TEXT), new AtomicInteger(extractValue(values,3)));
        callCounts.put(Integer.valueOf(DMConstants.CacConstants.OTHER), new AtomicInteger(extractValue(values,4)));
    }

    private int extractValue(Integer[] values, int idx) {
        return values != null && values.length >= idx+1 ? values[idx] : 0;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        log = AsmLogger.getLogger(CallCounter.class);
    }

    /**
     * @param pool
     * @param amt how many additional calls on the pool
     * @return the new call count of the pool
     */
    @SuppressWarnings("nls")
    public int adjust(Integer pool, int amt) {
        // An unknown pool is logged, and 0 is returned without changing anything.
        AtomicInteger count = callCounts.get(pool);
        if (count == null) {
            log.warn("Unknown pool "+ pool);
            return 0;
        } else {
            int curVal;
            // Add synchronization to this value while we're doing the adjust in the atomic variable
            // so that we know what to write into the log
            synchronized (count) {
                // A negative result is stored and returned as is, not clamped: a count of 1
                // adjusted by -3 becomes -2 and is logged.
                curVal = count.addAndGet(amt);
                if (curVal < 0) {
                    log.warn("adjust: We're negative for the call count in the "
                            + DMUtilities.getPoolName(pool, false) + " (" + pool + ") pool.  "
                            + "Adjustment was "+ amt
                            + " on the " + idBasedType + " with id="+ id);
                }
            }
            return curVal;
        }
    }

    public Long getId() {
        return id;
    }

    public int getCallCount(int pool) {
        AtomicInteger count = callCounts.get(Integer.valueOf(pool));
        if (count == null) {
            log.warn("Unknown pool "+ pool);
            return 0;
        }
        return count.get();
    }


    public void setCallCount(int pool, int amt) {
        AtomicInteger count = callCounts.get(Integer.valueOf(pool));
        if (count == null) {
            log.warn("Unknown pool "+ pool);
        } else {
            count.set(amt);
        }
    }

    /**
     * Only pools named in the map change. A key that isn't one of the five pools makes get return
     * null and throws NullPointerException, whereas the single-pool setter only logs.
     */
    public void setCallCount(Map<Integer, Integer> amt) {
        for (Map.Entry<Integer, Integer> e: amt.entrySet()) {
            callCounts.get(e.getKey()).set(e.getValue());
        }
    }

    public Map<Integer, Integer> getAllCallCounts() {
        // Pools are read one at a time, so concurrent adjusts can leave this snapshot mixing
        // earlier and later values.
        Map<Integer, Integer> amt = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, AtomicInteger> e : callCounts.entrySet()) {
            amt.put(e.getKey(), Integer.valueOf(e.getValue().get()));
        }
        return amt;
    }

    public boolean isEmpty() {
        synchronized (callCounts) { // not interleaved with setToZero
            for (AtomicInteger c: callCounts.values()) {
                // Any nonzero count, negative ones included, makes the counter non-empty.
                if (c.get() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getTotalCallCounts() {
        int ret = 0;
        if (callCounts != null) {
            for (AtomicInteger c: callCounts.values()) {
                // Negative counts lower the sum: counts of 3 and -1 total 2.
                ret += c.get();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "id="+id+" idType="+idBasedType+"\n"+ toStringCounts(false);
    }

    public String toStringCounts(boolean shortName) {
        List<Integer> counts = new ArrayList<Integer>(callCounts.keySet());
        // Sorting by pool code gives a fixed output order regardless of hash order.
        Collections.sort(counts);
        String callCountsStr = new String();
        for (Integer i: counts) {
            callCountsStr += DMUtilities.getPoolName(i.intValue(), shortName)+"=" +
                    callCounts.get(i).get()+ (shortName ? " " : "\n");
        }
        return callCountsStr;
    }


    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o instanceof CallCounter) {
            CallCounter cc = (CallCounter) o;
            isEqual = (cc.id == null ? id == null : cc.id.equals(id)) &&
                    (cc.idBasedType == null ? idBasedType == null : cc.idBasedType.equals(idBasedType));
            // Both maps hold the constructor's five keys, so every key of the other counter is
            // found here and counts are compared pool by pool.
            if (isEqual && cc.callCounts.size() == callCounts.size()) {
                for (Map.Entry<Integer, AtomicInteger> e: cc.callCounts.entrySet()) {
                    isEqual &= cc.callCounts.get(e.getKey()).get() == callCounts.get(e.getKey()).get();
                }
            } else {
                isEqual = false;
            }
        }
        return isEqual;
    }

    public void setToZero() {
        synchronized (callCounts) {
            for (AtomicInteger c: callCounts.values()) {
                c.set(0);
            }
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // The long id is cast to int, which keeps only its low 32 bits.
        hashCode = hashCode * 31 + (int) (id == null ? 0 : id.longValue());
        hashCode = hashCode * 31 + (idBasedType == null ? 0 : idBasedType.hashCode());
        // Because counts feed the hash, an instance stored in a hash-based collection can't be
        // found after its counts change.
        hashCode = hashCode * 31 + getAllCallCounts().hashCode();
        return hashCode;
    }

}
