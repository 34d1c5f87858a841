package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache element holding per-location data by priority. Equality and hash depend only on uniqueKey,
 * so two elements with the same key are equal whatever their data or expiration.
 */
public class  CacAccessElementData
implements
Serializable
{
    private static final long   serialVersionUID    = 1683814426009150795L;

    private Long                timeStamp           = 0L;
    // Epoch time in milliseconds; never expires unless changed.
    private Long                expiration          = Long.MAX_VALUE;
    // Object may be stored in the cache as a map element, in which case
    // uniqueKey will be set to the key for that element.
    private Object              uniqueKey           = null;
    // Priority 0 data is kept in data; all other priorities are kept in prioData, keyed by priority.
    private Map<Long, CacAccessElementLocation>                    data                = null;
    private Map<Integer, Map<Long, CacAccessElementLocation>>      prioData            = null;


    public CacAccessElementData() {
        timeStamp = System.currentTimeMillis();
        data = new ConcurrentHashMap<Long, CacAccessElementLocation>(16,
                (float) 0.8,
                1);
        prioData = new ConcurrentHashMap<Integer, Map<Long, CacAccessElementLocation>>(5,
                (float) 0.8, 1);
    }


    /**
     * The maps are kept as passed. A null prioData makes getData(Integer) throw for any nonzero
     * priority.
     */
    public CacAccessElementData(Map<Long, CacAccessElementLocation> data,
            Map<Integer, Map<Long, CacAccessElementLocation>> prioData) {
        timeStamp = System.currentTimeMillis();
        this.data = data;
        this.prioData = prioData;
    }


    public Object getUniqueKey() {
        return uniqueKey;
    }


    public void setUniqueKey(Object uniqueKey) {
        this.uniqueKey = uniqueKey;
    }


    /**
     * @return The time stamp (epoch milliseconds) of this cache element.
     */
    public long getTimeStamp() {
        return timeStamp;
    }


    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }


    public long getExpiration() {
        return expiration;
    }


    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }


    public Map<Long, CacAccessElementLocation> getData() {
        return data;
    }


    public Map<Long, CacAccessElementLocation> getData(Integer priority) {
        // Unboxing the priority means a null priority throws NullPointerException.
        if (priority == 0) {
            // Priority 0 is kept in 'data'.
            return data;
        }
        Map<Long, CacAccessElementLocation> map = prioData.get(priority);
        if (map == null) {
            // Created lazily. Only the put is done under the lock, so two callers asking for the
            // same new priority still get the same map.
            synchronized (this) {
                // Check again under the lock so the map is created only once per priority.
                map = prioData.get(priority);
                if (map == null) {
                    map = new ConcurrentHashMap<Long, CacAccessElementLocation>(
                                                16,
                                                (float) 0.8,
                                                1);
                    prioData.put(priority, map);
                }
            }
        }
        return map;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uniqueKey == null) ? 0 : uniqueKey.hashCode());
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
        if (!(obj instanceof CacAccessElementData)) {
            return false;
        }
        CacAccessElementData other = (CacAccessElementData) obj;
        if (uniqueKey == null) {
            if (other.uniqueKey != null) {
                return false;
            }
        } else if (!uniqueKey.equals(other.uniqueKey)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // With the default expiration of Long.MAX_VALUE, this prints a date far in the future.
        String time = new Date(expiration).toString();
        return CacAccessElementData.class.getSimpleName() + "[Expiring at " + time + ", data is " + data + "]";
    }
}
