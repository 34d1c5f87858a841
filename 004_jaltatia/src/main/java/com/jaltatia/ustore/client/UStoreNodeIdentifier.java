package com.jaltatia.ustore.client;

/**
 * Use this interface if you want user store client to employ custom methods to identify
 * the addresses of UStore Servers that may be involved for data lookup operations.
 */
public interface UStoreNodeIdentifier {

    /**
     * The entry point for each custom node identifier implementation 
     * that user store client may optionally employ to determine the node addresses
     * of the UStore cluster that may potentially contain data pertaining to a given
     * user (identified by aor) insertion/lookup operations.
     * 
     * This is a rather compute intensive method and therefore it is up to the caller
     * to optimize the number of calls made to it to identify addresses. The caller may
     * choose to pass in the same addresses that may have been returned from a previous
     * call to this method, however the algorithm is expected to identify a fresh list
     * of addresses every time its called with the same aorURI value
     * 
     * @param aorURI string
     * Aor for which the Ustore Server addresses need to be identified
     * 
     * @param maxEntries An Integer, 
     * The caller may limit the number of addresses it is interested in. This may usually correspond to number
     * of database replicas that the user store instance employs.
     * 
     * @return String[] List of IP addresses as strings.
     * 
     */
    public String[] getOrderedUStoreIPs(String aorURI, Integer maxEntries);
}
