/*
 * Pairs a ResolvedLocation with a preferred near port string, and treats two pairs as equal when
 * both parts are equal, with the hash taken from the toString text.
 */
package com.jaltatia.asm.core;

public class ResolvedLocationPair {
	private ResolvedLocation resolvedLocation;
	private String preferredNearPort;


	public ResolvedLocationPair(ResolvedLocation resolvedLocation, String preferredPort) {
		this.resolvedLocation = resolvedLocation;
		this.preferredNearPort = preferredPort;
	}

	/**
	 * @return the resolvedLocation
	 */
	public ResolvedLocation getResolvedLocation() {
		return resolvedLocation;
	}

	/**
	 * @param resolvedLocation the resolvedLocation to set
	 */
	public void setResolvedLocation(ResolvedLocation resolvedLocation) {
		this.resolvedLocation = resolvedLocation;
	}

	/**
	 * @return the preferredNearPort
	 */
	public String getPreferredPort() {
		return preferredNearPort;
	}

	/**
	 * @param preferredPort the preferredNearPort to set
	 */
	public void setPreferredPort(String preferredPort) {
		this.preferredNearPort = preferredPort;
	}


	@Override
	public boolean equals(final Object obj) {
		boolean bThis = this == obj;

		if (bThis) {
			return true;
		}
		else if ((obj != null) && (obj instanceof ResolvedLocationPair)) {
			ResolvedLocationPair location = (ResolvedLocationPair) obj;
			// Both fields of this object must be non-null here, since equals is called on each of
			// them.
			return resolvedLocation.equals(location.resolvedLocation) && preferredNearPort.equals(location.preferredNearPort);
		}

		return false;
	}

	@Override
	public int hashCode() {
	    // Equal pairs give the same text and so the same hash, provided ResolvedLocation's
	    // toString matches its equals.
	    return toString().hashCode();
	}

    @Override
	public String toString() {
        // resolvedLocation must be non-null; a null preferredNearPort prints as "null".
        return "ResolvedLocation=" + resolvedLocation.toString() + ", preferredNearPort=" + preferredNearPort ;
    }
}
