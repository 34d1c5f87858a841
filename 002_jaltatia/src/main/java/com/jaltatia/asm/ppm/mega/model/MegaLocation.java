/*
 * Extends the shared device settings with a list of IP address mappings, and folds that list into
 * the inherited toString, hashCode and equals, so two locations match only when both the shared
 * settings and the mapping lists match.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for maintaining mega locations from CCS
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MegaLocation extends MegaDeviceSettings implements Serializable{

    private static final long serialVersionUID = 6217807927029411004L;

///////////Variables for holding objects////////////////////////
    private ArrayList<IpAddressMap> ipAddressMap = null;
	
//////////////Getters and Setters/////////////////////////////
    public ArrayList<IpAddressMap> getIpAddressMap() {
		return ipAddressMap;
	}
	public void setIpAddressMap(ArrayList<IpAddressMap> ipAddressMap) {
		this.ipAddressMap = ipAddressMap;
	}
	
	///////////////Hash code, string, and equals /////////////////
	@Override
	public String toString() {
		return "MegaLocation [ipAddressMap=" + ipAddressMap + ", name=" + name
				+ ", description=" + description + ", vlanParameters="
				+ vlanParameters + ", diffServerQosParameters="
				+ diffServerQosParameters + ", stationAdminPassword="
				+ stationAdminPassword + ", stationAdminPasswordSalt="
				+ stationAdminPasswordSalt + ", stationAdminPasswordHash="
				+ stationAdminPasswordHash + ", stationAdminPasswordAlgorithm="
				+ stationAdminPasswordAlgorithm + ", officeLocation="
				+ officeLocation + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent hash so every shared field counts, then folds the list in; an
		// absent list adds 0.
		int result = super.hashCode();
		result = prime * result
				+ ((ipAddressMap == null) ? 0 : ipAddressMap.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals rejects null and any other class before the cast, so the cast below cannot
		// fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MegaLocation other = (MegaLocation) obj;
		if (ipAddressMap == null) {
			if (other.ipAddressMap != null)
				return false;
		} else if (!ipAddressMap.equals(other.ipAddressMap))
			return false;
		return true;
	}
	
	
}
