/*
 * Holds one communication profile: its key, name, owning user and the ids of its handles. Equality
 * and hashing use the key, the name without regard to case, and the user, but never the handle
 * ids, so changing the handles keeps a profile's place in a hash set.
 */
package com.jaltatia.collaboration.data.api.model;

import java.io.Serializable;
import java.util.Set;

/**
 * UserCommProfile holds a communication profile linked to a user.
 * 
 */
public class UserCommProfile implements Serializable{

	private static final long serialVersionUID = 1L;

	private Long profileID; // Primary key
	private String profileName; // Comm Profile Name
	private Long userID; // Links this commProfile to a user
	private Set<Long> handleIDs;
	
	public void setProfileID(Long profileID) {
		this.profileID = profileID;
	}

	public long getProfileID() {
		return this.profileID;
	}
	
	public UserCommProfile(Long profileID, String profileName, Long userID) {
		this.profileID = profileID;
		this.profileName = profileName;
		this.userID = userID;
	}
	
	public void setHandleIDs(Set<Long> handleIDs) {
		this.handleIDs = handleIDs;
	}

	public Set<Long> getHandleIDs() {
		return handleIDs;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public Long getUserID() {
		return userID;
	}

	@Override
	public boolean equals(Object obj) {
		
		if(this == obj)			
			return true;
		
		if(!(obj instanceof UserCommProfile))
			return false;
		
		UserCommProfile tmp = (UserCommProfile)obj;
		
		// Profile ids are compared as unboxed long values, so two distinct Long objects holding
		// the same number match.
		return (tmp.getProfileID() == this.getProfileID() && 
				tmp.getProfileName().equalsIgnoreCase(this.getProfileName()) &&
				tmp.getUserID().longValue() == this.getUserID().longValue());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((profileID == null) ? 0 : profileID.hashCode());
		// The name is hashed without case so that it agrees with equalsIgnoreCase in equals.
		result = prime * result
				+ ((profileName == null) ? 0 : caseInsensitiveHash(profileName));
		result = prime * result
				+ ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	/**
	 * Folds each character through upper then lower case, as equalsIgnoreCase compares, so "Ab"
	 * and "AB" both give 31*97+98 = 3105.
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	@Override
	public String toString() {
		return "UserCommProfile [profileID=" + profileID + ", profileName="
				+ profileName + " userID=" + userID +"]";
	}
}
