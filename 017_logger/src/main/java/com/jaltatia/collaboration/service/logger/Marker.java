package com.jaltatia.collaboration.service.logger;

/**
 * Marker interface.
 */
public interface Marker
{
	/**
	 * Get the markerName of this Marker.
	 * 
	 * @return the markerName.
	 */
	public abstract String getMarkerName();

	/**
	 * Get the markerValues for this Marker.
	 * 
	 * @return the markerValues.
	 */
	public abstract Object[] getMarkerValues();

	/**
	 * Add a reference to a child Marker.
	 * 
	 * @param marker
	 *            the child Marker to add.
	 */
	public abstract Marker add(Marker marker);
}
