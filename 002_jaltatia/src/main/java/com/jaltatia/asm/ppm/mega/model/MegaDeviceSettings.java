/*
 * Holds the settings shared by location and device records from CCS: name, description, VLAN and
 * DiffServ QoS parameter objects, a station admin password with its salt, hash and algorithm, and
 * an office location UUID. Every field starts null and is protected, so subclasses such as
 * MegaLocation read them directly in their own toString, hashCode and equals. JSON binding goes
 * through the getters and setters and skips unknown properties; equals and hashCode compare all
 * nine fields, treating null as a value of its own.
 */
package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.UUID;

/**
 * Class for holding Settings common to Megalocations and Megadevices
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MegaDeviceSettings implements Serializable{
    private static final long serialVersionUID = -7538100968650853232L;


///////////Variables for holding objects and values////////////////////////
    protected String name = null;
    protected String description = null;
    /**
     * Nested parameter objects stay null until set; hashCode counts a null one as 0 and equals
     * lets it match only another null.
     */
    protected VlanParameters vlanParameters = null;
    protected DiffServerQosParameters diffServerQosParameters = null;
    /**
     * The plain password and its salt, hash and algorithm are four independent fields; nothing
     * here derives one from another or keeps them consistent.
     */
    protected String stationAdminPassword = null;
    protected String stationAdminPasswordSalt = null;
    protected String stationAdminPasswordHash = null;
    protected String stationAdminPasswordAlgorithm = null;
    /**
     * Held as a UUID, so JSON input must carry a UUID-formatted string for this property.
     */
    protected UUID officeLocation = null;

/////////////////getters and setters///////////////////////////////////////

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public VlanParameters getVlanParameters() {
        return vlanParameters;
    }
    public void setVlanParameters(VlanParameters vlanParameters) {
        this.vlanParameters = vlanParameters;
    }
    public DiffServerQosParameters getDiffServerQosParameters() {
        return diffServerQosParameters;
    }
    public void setDiffServerQosParameters(DiffServerQosParameters diffServerQosParameters) {
        this.diffServerQosParameters = diffServerQosParameters;
    }
    public String getStationAdminPassword() {
        return stationAdminPassword;
    }
    public void setStationAdminPassword(String stationAdminPassword) {
        this.stationAdminPassword = stationAdminPassword;
    }
    public String getStationAdminPasswordSalt() {
        return stationAdminPasswordSalt;
    }
    public void setStationAdminPasswordSalt(String stationAdminPasswordSalt) {
        this.stationAdminPasswordSalt = stationAdminPasswordSalt;
    }
    public String getStationAdminPasswordHash() {
        return stationAdminPasswordHash;
    }
    public void setStationAdminPasswordHash(String stationAdminPasswordHash) {
        this.stationAdminPasswordHash = stationAdminPasswordHash;
    }
    public String getStationAdminPasswordAlgorithm() {
        return stationAdminPasswordAlgorithm;
    }
    public void setStationAdminPasswordAlgorithm(String stationAdminPasswordAlgorithm) {
        this.stationAdminPasswordAlgorithm = stationAdminPasswordAlgorithm;
    }
    public UUID getOfficeLocation() {
        return officeLocation;
    }
    public void setOfficeLocation(UUID officeLocation) {
        this.officeLocation = officeLocation;
    }
    
    //////////// To String, Hash code, equals... /////////////////

	@Override
	public String toString() {
		// Prints every field, the password and its hash and salt included, with any null shown as
		// the word null.
		return "MegaDeviceSettings [name=" + name + ", description="
				+ description + ", vlanParameters=" + vlanParameters
				+ ", diffServerQosParameters=" + diffServerQosParameters
				+ ", stationAdminPassword=" + stationAdminPassword
				+ ", stationAdminPasswordSalt=" + stationAdminPasswordSalt
				+ ", stationAdminPasswordHash=" + stationAdminPasswordHash
				+ ", stationAdminPasswordAlgorithm="
				+ stationAdminPasswordAlgorithm + ", officeLocation="
				+ officeLocation + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field, null counted as 0, is folded with 31 in alphabetical field order; with only
		// name set to "a", the first two steps give 31 and 961, name makes 961 times 31 plus 97,
		// 29888, and the remaining six fields keep multiplying.
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime
				* result
				+ ((diffServerQosParameters == null) ? 0
						: diffServerQosParameters.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((officeLocation == null) ? 0 : officeLocation.hashCode());
		result = prime
				* result
				+ ((stationAdminPassword == null) ? 0 : stationAdminPassword
						.hashCode());
		result = prime
				* result
				+ ((stationAdminPasswordAlgorithm == null) ? 0
						: stationAdminPasswordAlgorithm.hashCode());
		result = prime
				* result
				+ ((stationAdminPasswordHash == null) ? 0
						: stationAdminPasswordHash.hashCode());
		result = prime
				* result
				+ ((stationAdminPasswordSalt == null) ? 0
						: stationAdminPasswordSalt.hashCode());
		result = prime * result
				+ ((vlanParameters == null) ? 0 : vlanParameters.hashCode());
		// int arithmetic wraps silently, so large intermediate products overflow without error and
		// the result may be negative.
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match means a MegaLocation never equals a plain MegaDeviceSettings, even
		// when every shared field is identical.
		if (getClass() != obj.getClass())
			return false;
		MegaDeviceSettings other = (MegaDeviceSettings) obj;
		// Each field uses the same null-safe pattern: two nulls match, one null fails, otherwise
		// the field's own equals decides; the first differing field returns false.
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (diffServerQosParameters == null) {
			if (other.diffServerQosParameters != null)
				return false;
		} else if (!diffServerQosParameters
				.equals(other.diffServerQosParameters))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (officeLocation == null) {
			if (other.officeLocation != null)
				return false;
		} else if (!officeLocation.equals(other.officeLocation))
			return false;
		if (stationAdminPassword == null) {
			if (other.stationAdminPassword != null)
				return false;
		} else if (!stationAdminPassword.equals(other.stationAdminPassword))
			return false;
		if (stationAdminPasswordAlgorithm == null) {
			if (other.stationAdminPasswordAlgorithm != null)
				return false;
		} else if (!stationAdminPasswordAlgorithm
				.equals(other.stationAdminPasswordAlgorithm))
			return false;
		if (stationAdminPasswordHash == null) {
			if (other.stationAdminPasswordHash != null)
				return false;
		} else if (!stationAdminPasswordHash
				.equals(other.stationAdminPasswordHash))
			return false;
		if (stationAdminPasswordSalt == null) {
			if (other.stationAdminPasswordSalt != null)
				return false;
		} else if (!stationAdminPasswordSalt
				.equals(other.stationAdminPasswordSalt))
			return false;
		if (vlanParameters == null) {
			if (other.vlanParameters != null)
				return false;
		} else if (!vlanParameters.equals(other.vlanParameters))
			return false;
		return true;
	}
}
