package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a flexible cache. If used with default arguments, it will perform the same as a HashMap. It accepts an 
 * optional capacity. If given, then create a LinkedHashMap of that initial capacity, which will evict entries 
 * in least recently accessed order once the capacity is exceeded and report the entries which have been evicted. 
 */
public class FlexCache<K,V> implements Map<K,V> {
    private final Logger       log    = AsmLogger.getLogger(FlexCache.class);

    public static class EvictEntry<KK,VV> {
        private KK key;
        private VV value;
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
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
            @SuppressWarnings("unchecked")
            EvictEntry<KK, VV> other = (EvictEntry<KK, VV>) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }
        public EvictEntry(KK key, VV value) {
            this.key = key;
            this.value = value;
        }
        public KK getKey() {
            return key;
        }
        public VV getValue() {
            return value;
        }
        
        @Override
        public String toString() {
            return key.toString() + ", " + value.toString();
        }
    }
    
    /**
     * Holds the evictions of the last insert; every put and putAll clears it first. In HashMap
     * mode nothing is ever added, so it stays empty.
     */
    private HashSet<EvictEntry<K, V>> evicted = new HashSet<EvictEntry<K, V>>();
    private boolean isLinkedHashMap = false;
    private int capacity = -1;
    protected Map<K,V> map;
    
    /**
     * Construct with the given capacity and INITIALIZE FROM the given HashMap. 
     * @param capacity >0 to construct a LinkedHashMap else a HashMap.
     * @param map A value map to use to initialize the cache. Must be a HashMap. Null if none.
     * @param useReference If true, then use the reference of the map, else make a copy.
     * @throws IllegalArgumentException If map is not a HashMap.
     */
    public FlexCache (int capacity, HashMap<K,V> map, boolean useReference) {
        // Only an exact HashMap passes. isAssignableFrom is true for HashMap itself but false for
        // subclasses such as LinkedHashMap.
        if (map != null && !map.getClass().isAssignableFrom(HashMap.class))
            throw new IllegalArgumentException("Parameter 'map' must be a HashMap");
        construct(capacity, map, useReference);
    }


    /**
     * Construct with the given capacity. If the capacity is > 0 then
     * create a LinkedHashMap which will not exceed the capacity and
     * models a _cache_. If the capacity is <= 0
     * then create like a HashMap.
     */
    public FlexCache (int capacity) {
       construct(capacity, null, false);
    }


    /**
     * Construct without passing an initial capacity. This is like constructing a HashMap, but
     * will perform as a HashMap and will not create a LinkedHashMap.
     */
    public FlexCache () {
        // -1 means that not a FlexCache, not a bounded map, just a map
        // that expands with additional elements.
        construct(-1, null, false);
    }

    /**
     * Construct without passing an int but give the map to use.
     * @throws IllegalArgumentException If map is not a HashMap.
     */
    public FlexCache (HashMap<K,V> map, boolean useReference) {
        // -1 means that not a FlexCache, not a bounded map, just a map
        // that expands with additional elements.
        this(-1, map, useReference);
    }
    
    /**
     * @param addValues incoming map values
     */
    private void construct (final int newSize, HashMap<K,V> addValues, boolean useReference) {
        // Keeps the value passed in, so getCapacity reports 0 or a negative number for a plain
        // map.
        capacity = newSize;
        if (newSize > 0) {
             isLinkedHashMap = true;
             // accessOrder true makes get() and put() move an entry to the end, so the eldest
             // entry is the least recently accessed. Because get() changes the order, reads are
             // synchronized in this mode too.
             map = new LinkedHashMap<K,V>(newSize, 0.75f, true)  
             {
                private static final long serialVersionUID = -5022033447219621256L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<K,V> eldest)  
                {  
                   return FlexCache.this.flexCacheRemoveEldestEntry(eldest);
                }  
             };
             // In this mode values are always copied and useReference is ignored. A source map
             // larger than the capacity loses entries to eviction during putAll.
             if (addValues != null) {
                 map.putAll(addValues);
             }
        }
        else {
            // Not a cache.
            if (addValues == null) {
                map = new HashMap<K, V>();
            }
            else if (useReference)  {
                // Shares the caller's map, so changes made through either one are visible in both.
                map = addValues;
            }
            else {
                map = new HashMap<K,V>(addValues);
            }
        }
}


    /**
     * @return the capacity If <= 0 then this is not a cache but a map that automatically grows.
     */
    public int getCapacity() {
        return capacity;
    }


    
    /**
     * In HashMap mode this returns the live, always-empty set itself. In cache mode it returns a
     * copy taken under the lock.
     */
    public Set<EvictEntry<K, V>> reportEvictions() {
        if (isLinkedHashMap)     
            return reportEvictionsSynchronized();
        else
            return evicted;
    }
    /**
     * Report on the evicted entries synchronously.
     */
    synchronized private Set<EvictEntry<K, V>> reportEvictionsSynchronized() {
        return new HashSet<EvictEntry<K,V>>(evicted);
    }

    /**
     * Called by LinkedHashMap after each insertion. Example: with capacity 3, putting a fourth key
     * gives delta 1, so the eldest entry is recorded in evicted and removed.
     */
    protected boolean flexCacheRemoveEldestEntry(Map.Entry<K,V> eldest)  
    {  
       final int delta = size() - capacity;
       if (delta <= 0)
           return false;
       else {
           // LinkedHashMap removes at most one entry per insertion, so any excess beyond one is
           // only logged, not trimmed.
           if (delta > 1) {
               if (log.isFineEnabled())
                   log.fine("This FlexCache is unexpectedly large. The expected size is " + capacity + 
                           " entries but the actual size is " + size() + " entries");
           }
           evicted.add(new EvictEntry<K,V>(eldest.getKey(), eldest.getValue()));
           return true;
       }
    }  

    @Override
    public int size() {
        if (isLinkedHashMap)
            return sizeSynchronized();
        else
            return map.size();
    }

    @Override
    public boolean isEmpty() {
        if (isLinkedHashMap)
            return isEmptySynchronized();
        else
            return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        if (isLinkedHashMap)
            return containsKeySynchronized(key);
        else
            return map.containsKey(key);
    }

    synchronized private int sizeSynchronized() {
        return map.size();
    }

    synchronized private boolean isEmptySynchronized() {
        return map.isEmpty();
    }

    synchronized private boolean containsKeySynchronized(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // In cache mode, calls go through synchronized helpers that lock this instance. In HashMap
        // mode, calls are unsynchronized.
        if (isLinkedHashMap) 
            return containsValueSynchronized(value);
        else
            return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        if (isLinkedHashMap) 
            return getSynchronized(key);
        else
            return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        if (isLinkedHashMap)
            return putSynchronized(key, value);
        else
            return map.put(key, value);
    }
    
    /**
     * In HashMap mode nothing is evicted, and the live empty set is returned.
     */
    public final Set<EvictEntry<K, V>> putReportEviction(K key, V value) {
        if (isLinkedHashMap)
            return putReportEvictionSynchronized(key, value);
        else {
            map.put(key, value);
            return evicted;
        }
    }

    @Override
    public V remove(Object key) {
        if (isLinkedHashMap)
            return removeSynchronized(key);
        else
            return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        if (isLinkedHashMap)
            putAllSynchronized(m);
        else
            map.putAll(m);
    }
    
    public final Set<EvictEntry<K, V>> putAllReportEvictions(Map<? extends K, ? extends V> m) {
        if (isLinkedHashMap)
            return putAllReportEvictionsSynchronized(m);
        else {
            map.putAll(m);
            return evicted;
        }
    }

    @Override
    public void clear() {
        if (isLinkedHashMap) 
            clearSynchronized();
        else
            map.clear();
    }

    /**
     * Report a copy of the keySet.
     */
    @Override
    public final Set<K> keySet() {
        // Returns a copy, so changes to the returned set do not reach the cache. values() and
        // entrySet() copy in the same way.
        if (isLinkedHashMap) 
            return keySetSynchronized();
        else
            return new HashSet<K>(map.keySet());
    }

    @Override
    public Collection<V> values() {
        if (isLinkedHashMap)
            return valuesSynchronized();
        else
            return new ArrayList<V>(map.values());
    }

    @Override
    public Set<java.util.Map.Entry<K, V>> entrySet() {
        if (isLinkedHashMap)
            return entrySetSynchronized();
        else
            return new HashSet<java.util.Map.Entry<K, V>>(map.entrySet());
    }
    
    @Override
    public String toString() {
        if (isLinkedHashMap)
            return toStringSynchronized();
        else
            return map.toString();
    }

    synchronized private boolean containsValueSynchronized(Object value) {
        return map.containsValue(value);
    }

    synchronized private V getSynchronized(Object key) {
        return map.get(key);
    }

    synchronized private V putSynchronized(K key, V value) {
        evicted.clear();
        return map.put(key, value);
    }
    
    synchronized private Set<EvictEntry<K, V>> putReportEvictionSynchronized(K key, V value) {
        // Cleared first so the returned copy holds only what this put evicted. The copy is taken
        // under the same lock.
        evicted.clear(); 
        map.put(key, value);
        return new HashSet<FlexCache.EvictEntry<K,V>>(evicted);
    }

    synchronized private V removeSynchronized(Object key) {
        return map.remove(key);
    }

    synchronized private void putAllSynchronized(Map<? extends K, ? extends V> m) {
        evicted.clear();
        map.putAll(m);
    }
    
    synchronized private Set<EvictEntry<K, V>> putAllReportEvictionsSynchronized(Map<? extends K, ? extends V> m) {
        evicted.clear();
        map.putAll(m);
        return new HashSet<EvictEntry<K,V>>(evicted);
    }

    synchronized private void clearSynchronized() {
        map.clear();
    }

    synchronized private Set<K> keySetSynchronized() {
        return new HashSet<K>(map.keySet());
    }

    synchronized private Collection<V> valuesSynchronized() {
        return new ArrayList<V>(map.values());
    }

    synchronized private Set<java.util.Map.Entry<K, V>> entrySetSynchronized() {
        return new HashSet<java.util.Map.Entry<K, V>>(map.entrySet());
    }
    
    synchronized private String toStringSynchronized() {
        return map.toString();
    }
    
    /**
     * Get a copy of the internal map (not this map, but the default map used to implement this map).
     */
    public Map<K,V>getCopyOfInternalMap() {
        // Returns a plain HashMap copy in both modes, so access order is not kept.
        if (isLinkedHashMap) 
            return getCopyOfInternalMapSynchronized();
        else
            return new HashMap<K,V>(map);
    }
    
    synchronized private Map<K,V> getCopyOfInternalMapSynchronized() {
        return new HashMap<K,V>(map);
    }
    
    /**
     * Get the simple class name of the internal map ("LinkedHashMap" when it is a LinkedHashMap). 
     */
    public String getInternalMapClassName() {
        // The LinkedHashMap here is an anonymous subclass, and getSimpleName() gives no name for
        // it, hence the fixed string.
        if (map instanceof LinkedHashMap)
            return "LinkedHashMap";
        else
            return map.getClass().getSimpleName();
            
    }
}
