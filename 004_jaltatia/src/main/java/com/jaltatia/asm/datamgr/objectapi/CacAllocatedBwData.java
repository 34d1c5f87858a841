/*
 * Records bandwidth allocated per location id in two maps: a totals map, read by
 * getAllocatedBwData, and a per-pool map of AudioVideoPool values. The pool-taking setter writes
 * both maps, while the long-taking setter writes only the totals map. A location with no total
 * reads as zero.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class Manages the Allocated Bandwidth data for particular Locations.
 */
public class CacAllocatedBwData
implements
Serializable
{

    private static final long       serialVersionUID               = 8110147047785647648L;
    /**
     * @deprecated Totals only; the per-pool values are kept in {@link #smIntanceAllocatedLocationBandwidthMap}.
     */
    @Deprecated
    private Map<Long, Long>         smIntanceAllocatedBandwidthMap;
    private Map<Long, AudioVideoPool>        smIntanceAllocatedLocationBandwidthMap;


    public CacAllocatedBwData() {
        smIntanceAllocatedBandwidthMap = new HashMap<Long, Long>();
        smIntanceAllocatedLocationBandwidthMap=new HashMap<Long,AudioVideoPool>();
    }


    /**
     * The given map becomes the totals map itself, not a copy, so later changes through either
     * reference are seen by both; the pool map starts empty.
     */
    public CacAllocatedBwData(Map<Long, Long> AllocatedBwMap) {
        smIntanceAllocatedBandwidthMap = AllocatedBwMap;
        smIntanceAllocatedLocationBandwidthMap = new HashMap<Long, AudioVideoPool>();
    }


    public long getAllocatedBwData(Long location) {
        long value;
        Long val = smIntanceAllocatedBandwidthMap.get(location);
        if (val == null) {
            // Both a missing location and one mapped to null yield 0.
            value = 0l;
        } else {
            value = val.longValue();
        }
        return value;
    }


    public void setAllocatedBwData(Long location, long allocated) {
        smIntanceAllocatedBandwidthMap.put(location, new Long(allocated));

    }


    public void setAllocatedBwData(Long location, AudioVideoPool allotted) {
        // Keeps the totals map in step with the pool map, so getAllocatedBwData then returns
        // allotted.getTotal() for this location.
        smIntanceAllocatedBandwidthMap.put(location, allotted.getTotal());
        smIntanceAllocatedLocationBandwidthMap.put(location, allotted);
    }


    @Override
    public String toString() {
        // Only the totals map is printed; per-pool values do not appear.
        return "CacAllocatedBwData: " + smIntanceAllocatedBandwidthMap;

    }
}
