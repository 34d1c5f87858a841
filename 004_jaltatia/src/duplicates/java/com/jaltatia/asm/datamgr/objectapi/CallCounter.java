package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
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

/**
 * This is a class used to hold a collection of call counts per pool for an element with an id.
 */
public class CallCounter
implements
Serializable
{
    private static final long       serialVersionUID = 1L;

    /**
     * Map of call counts: the key is the pool ID, the value is the number of calls in that pool.
     */
    private Map<Integer, AtomicInteger> callCounts;

    protected transient Logger      log              = AsmLogger.getLogger(CallCounter.class);

    /**
     * The id of the element these counts belong to.
     * 
     * @see #idBasedType
     */
    private Long                    id;
    /**
     * The type of element the id belongs to.
     */
    private String                  idBasedType;


    /**
     * Creates the counters for pools 1, 0, 3, 4 and 5, initialized from values in that order (missing values are zero).
     */
    public CallCounter(Long id, String idBasedType, Integer... values) {
        // The pool set is fixed at the five pools below (there is no pool 2). Unknown pools are
        // never added later.
        callCounts = new ConcurrentHashMap<Integer, AtomicInteger>(
                        6,
                        (float) 0.9,
                        2);

        this.id = id;
        this.idBasedType = idBasedType;
        // values[0] goes to pool 1 and values[1] to pool 0, so callers must pass values in this
        // order. A null element inside values throws on unboxing.
        callCounts.put(1, new AtomicInteger(extractValue(values, 0)));
        callCounts.put(0, new AtomicInteger(extractValue(values, 1)));
        callCounts.put(3, new AtomicInteger(extractValue(values, 2)));
        callCounts.put(4, new AtomicInteger(extractValue(values, 3)));
        callCounts.put(5, new AtomicInteger(extractValue(values, 4)));
    }


    /**
     * @param values The input values from which to harvest.
     * @param idx The index to read.
     * @return The value in that given index, or zero if values is null or too short.
     */
    private int extractValue(Integer[] values, int idx) {
        return (values == null || values.length < idx + 1) ? 0 : values[idx];
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        log = AsmLogger.getLogger(CallCounter.class);
    }


    /**
     * This method adjusts the count in a particular pool.
     * 
     * @param pool The pool of which to adjust the quantity.
     * @param amt The amount by which to adjust that pool counter.
     * @return The resultant count, or zero for an unknown pool.
     */
    public int adjust(Integer pool, int amt) {
        // Unknown pools are logged and give 0, with nothing stored.
        AtomicInteger count = callCounts.get(pool);
        if (count == null) {
            log.warn("Unknown pool " + pool);
            return 0;
        }

        // Locking the counter makes concurrent adjusts to one pool log in order. The value
        // returned below is the count this adjustment produced.
        // Negative counts are kept, not clamped.
        int curVal;
        synchronized (count) {
            curVal = count.addAndGet(amt);
            if (curVal < 0) {
                // A negative count means an unbalanced adjustment somewhere.
                log.warn("adjust: We're negative for the call count in the "
                    + DMUtilities.getPoolName(pool, false) + " (" + pool
                    + ") pool.  Adjustment was " + amt + " on the "
                    + idBasedType + " with id=" + id);
            }
        }
        return curVal;
    }


    /**
     * @see #id
     */
    public Long getId() {
        return id;
    }


    public int getCallCount(int pool) {
        AtomicInteger count = callCounts.get(pool);
        if (count == null) {
            log.warn("Unknown pool " + pool);
            return 0;
        }
        return count.get();
    }


    public void setCallCount(int pool, int amt) {
        AtomicInteger count = callCounts.get(pool);
        if (count == null) {
            log.warn("Unknown pool " + pool);
        } else {
            count.set(amt);
        }
    }


    public void setCallCount(Map<Integer, Integer> amt) {
        for (Map.Entry<Integer, Integer> e : amt.entrySet()) {
            // A key outside the five pools, or a null value, throws NullPointerException here
            // rather than being logged as the single-pool setter does.
            callCounts.get(e.getKey()).set(e.getValue());
        }
    }


    public Map<Integer, Integer> getAllCallCounts() {
        // Snapshot copy. Pools are read one at a time, so the result is not one atomic view, and
        // later changes are not reflected.
        Map<Integer, Integer> amt = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, AtomicInteger> e : callCounts.entrySet()) {
            amt.put(e.getKey(), e.getValue().get());
        }
        return amt;
    }


    public boolean isEmpty() {
        // adjust locks each counter, not this map, so a concurrent adjust can change counts during
        // this scan.
        synchronized (callCounts) {
            for (AtomicInteger c : callCounts.values()) {
                if (c.get() != 0) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Sum over all pools. A negative pool count lowers the total.
     */
    public int getTotalCallCounts() {
        int ret = 0;
        if (callCounts != null) {
            for (AtomicInteger c : callCounts.values()) {
                ret += c.get();
            }
        }
        return ret;
    }


    @Override
    public String toString() {
        return "id=" + id + " idType=" + idBasedType + "\n" + toStringCounts(false);
    }


    public String toStringCounts(boolean shortName) {
        List<Integer> counts = new ArrayList<Integer>(callCounts.keySet());
        // Sorted by pool id so the output order is stable: 0, 1, 3, 4, 5.
        Collections.sort(counts);
        String callCountsStr = new String();
        for (Integer i : counts) {
            callCountsStr += DMUtilities.getPoolName(i, shortName) + "=" + callCounts.get(i).get()
                + (shortName ? " " : "\n");
        }
        return callCountsStr;
    }


    /**
     * @param o An object to which this may be compared for equality.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o instanceof CallCounter) {
            CallCounter cc = (CallCounter) o;
            isEqual = (cc.id == null ? id == null : cc.id.equals(id))
                && (cc.idBasedType == null ? idBasedType == null : cc.idBasedType.equals(idBasedType));
            // Beyond id and type, the same number of pools and the same count in every pool are
            // required.
            if (isEqual && cc.callCounts.size() == callCounts.size()) {
                for (Map.Entry<Integer, AtomicInteger> e : cc.callCounts.entrySet()) {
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
            for (AtomicInteger c : callCounts.values()) {
                c.set(0);
            }
        }
    }


    @Override
    public int hashCode() {
        int hashCode = 1;
        // The id is widened to long and cut to its low 32 bits, so id 4294967297 (2^32 + 1)
        // contributes 1.
        hashCode = hashCode * 31 + (int) (id == null ? 0 : id);
        hashCode = hashCode * 31 + (idBasedType == null ? 0 : idBasedType.hashCode());
        hashCode = hashCode * 31 + getAllCallCounts().hashCode();
        return hashCode;
    }
}
