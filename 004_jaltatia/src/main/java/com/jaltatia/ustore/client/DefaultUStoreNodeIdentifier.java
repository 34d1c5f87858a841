package com.jaltatia.ustore.client;

/**
 * Default UStoreNodeIdentifier implementation just returns loopback address.
 */
public class DefaultUStoreNodeIdentifier implements UStoreNodeIdentifier {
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
    @Override
    public String[] getOrderedUStoreIPs(String aorURI, Integer maxEntries) {
        // Both arguments are ignored. The result is always a new one-element array holding the
        // loopback address, even when maxEntries is null or 0, so callers may modify it freely.
        return new String[] { "127.0.0.1" };
    }

}
