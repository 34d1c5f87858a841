package com.jaltatia.asm.datamgr.objectapi;

/**
 * Cross-host query API for call routing tests.
 */
public interface CallRoutingTestQueryIntf {
    
    /**
     * Do Call routing test.
     * 
     * @param callRoutingTestInput the test inputs
     * 
     * @return CallRoutingTestResult containing flow info list and Dest info list
     *         of entries.
     */
    public CallRoutingTestResult doTestCall(CallRoutingTestInput callRoutingTestInput);
}
