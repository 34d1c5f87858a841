/*
 * Holds the inputs of one call routing test in a serializable object, which
 * CallProcQuery.doTestCall wraps in a Data Distribution Layer message and sends to cluster members
 * one by one until a host returns a result. Every field except the last route header is set only
 * by the constructor.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Container for inputs required for processing a callRoutingTest
 */

public class CallRoutingTestInput implements Serializable {

    private static final long serialVersionUID = -6994611738166144003L;
    
    String callerURI;
    String calledURI;
    String ipOrFQDN;
    int port;
    String transport;
    long timeOfDay;
    /**
     * The last route header is the only field with a setter; it starts as null here and again in
     * the constructor, so it stays null until setLastRouteHeader is called.
     */
    String lastRouteHeader = null;

    public CallRoutingTestInput(String callerURI, String calledURI, String ipOrFQDN,
        int port, String transport, long timeOfDay) {
        this.callerURI = callerURI;
        this.calledURI = calledURI;
        this.ipOrFQDN = ipOrFQDN;
        this.port = port;
        this.transport = transport;
        this.timeOfDay = timeOfDay;
        this.lastRouteHeader = null;
    }

    public String getCallerURI() {
        return callerURI;
    }

    public String getCalledURI() {
        return calledURI;
    }

    public String getIpOrFQDN() {
        return ipOrFQDN;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    public long getTimeOfDay() {
        return timeOfDay;
    }
    
    public String getLastRouteHeader() {
        return lastRouteHeader;
    }
    
    public void setLastRouteHeader(String lastRouteHeader) {
        this.lastRouteHeader = lastRouteHeader;
    }
    /**
     * Joins all seven fields with " : " separators inside brackets; null strings print as "null".
     */
    public String toString() {
        return "CallRoutingTestInput[" + callerURI + " : " + calledURI + " : " + ipOrFQDN
            + " : " + port + " : " + transport + " : " + timeOfDay + " : " + lastRouteHeader + "]";
    }
}
