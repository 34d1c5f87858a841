package com.jaltatia.ustore;

import com.jaltatia.asm.core.Uptime;

/**
 * A container class responsible for caching a single object.
 * This class does not perform any fetching or initialization
 * of such object. Instead, this class simply informs the user
 * that a cached object is available (if it has not expired) and
 * allows the user to set the timeout on cache. It is up to the user
 * of this class to decide how to interpret its findings.
 */
public class TimeEvictionCache<T> {

    /**
     * cached object, used only internally. To be accessed through
     * {@link TimeEvictionCache#getCachedData()} and
     * {@link TimeEvictionCache#setCachedData(Object)}.
     */
    private T cachedData;

    /**
     * Time in milliseconds after which cache becomes invalid.
     */
    private long evictionTimeMS;

    /**
     * The last point in time in which cache was updated, using
     * {@link Uptime#getUptimeMS()} to reference the current time.
     */
    private Long lastUpdateTimeMS = null;

    /**
     * evictionTimeMS is measured in milliseconds against Uptime.getUptimeMS().
     */
    public TimeEvictionCache(final long evictionTimeMS) {
        this.evictionTimeMS = evictionTimeMS;
    }

    /**
     * Check whether a current cached object is still fresh.
     *
     * @return true if nothing has been cached yet or more than evictionTimeMS milliseconds have
     * passed since the last update, or false otherwise.
     */
    public synchronized boolean isStale() {
        final long currentUptimeMS = Uptime.getUptimeMS();
        // Still fresh at the exact expiry instant: updated at 1000 with eviction 500, it is fresh
        // through 1500 and stale from 1501.
        return (lastUpdateTimeMS == null) || (lastUpdateTimeMS + evictionTimeMS) < currentUptimeMS;
    }

    /**
     * Set this container to have a reference for {@code cachedData}, additionally updating the last update
     * time.
     *
     * @param cachedData the new data to be cached.
     */
    public void setCachedData(final T cachedData) {
        // Storing null still counts as an update and makes the cache fresh.
        this.cachedData = cachedData;
        this.lastUpdateTimeMS = Uptime.getUptimeMS();
    }

    /**
     * Retrieve the cached data that this class is holding.
     * @return cached data.
     */
    public T getCachedData() {
        // Returns the value even when stale; callers check isStale first.
        return cachedData;
    }
}
