package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * This POJO class is used to return information about Preemption.
 */
public class BandwidthPreemption implements Serializable{
    
    
    private static final long serialVersionUID = -1520657032518029760L;

    /**
     * Avaible Bandwidth
     */
    private final AVBBandwidth avbBandwidth;

    /**
     * Preemption Candidates
     */
    private final Map<String, PreemptionCandidate> preemptionCandidateMap;

    /**
     * This flag is stored as given; it is not derived from the candidate map.
     */
    private final boolean accessElementCandidates;
    
    /**
     * Constructor
     * @param avbBandwidth AVBBandwidth
     * @param preemptionCandidateMap Preemption Candidate Map
     * @param accessElementCandidates boolean
     */
    public BandwidthPreemption(AVBBandwidth avbBandwidth, 
            Map<String, PreemptionCandidate> preemptionCandidateMap, boolean accessElementCandidates) {
        this.avbBandwidth = avbBandwidth;
        // The map is kept by reference, not copied. The getter returns the same map, so changes
        // made through either side are visible here.
        this.preemptionCandidateMap = preemptionCandidateMap;
        this.accessElementCandidates = accessElementCandidates;
    }

    /**
     * @return Returns the avbBandwidth.
     */
    public AVBBandwidth getAvbBandwidth() {
        return avbBandwidth;
    }
    /**
     * @return Returns the preemptionCandidateMap.
     */
    public Map<String, PreemptionCandidate> getPreemptionCandidateMap() {
        return preemptionCandidateMap;
    }

    /**
     * @return Returns the accessElementCandidates.
     */
    public boolean getAccessElementCandidates() {
        return accessElementCandidates;
    }
    

    
    public String toString() {
        // The output depends on the toString of AVBBandwidth, the map and each
        // PreemptionCandidate.
        return "BandwidthPreemption[avb=" + avbBandwidth
                + ", candidateMap=" + preemptionCandidateMap
                + ", accessElementCandidates=" + accessElementCandidates + "]";
    }

}
