package com.jaltatia.collaboration.data.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * UserDataAttribute is a POJO holding the data of a user.
 * 
 */
public class UserDataAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;   //User ID
	private String loginName; // Enterprise ID
	private String userName; // User Name
	private Long tenantID;
	private Long defCommProfileID;
	private Set<UserCommProfile> commProfiles;   // profileID's Associated with this User
	
	
	/**
	 * Both lists start empty rather than null, so readers get an empty list until a setter
	 * replaces them.
	 */
	private List<Long> extensionIdList = new ArrayList<Long>();
	private List<Long> addressIdList   = new ArrayList<Long>();
	private String displayNameAscii; // Name of user - ASCII only
	
        private String source;
        private String distinguishedName;
	
	public Long getId() {
		return id;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getUserName() {
		return userName;
	}

	public Long getTenantID() {
		return tenantID;
	}

	public Long getDefCommProfileID() {
		return defCommProfileID;
	}

	public void setDefCommProfileID(Long defCommProfileID) {
		this.defCommProfileID = defCommProfileID;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public Set<UserCommProfile> getCommProfiles() {
		return commProfiles;
	}

	public void setCommProfiles(Set<UserCommProfile> commProfiles) {
		this.commProfiles = commProfiles;
	}

	/**
	 * Returns a fresh copy, so callers adding or removing IDs do not change this object's list.
	 */
	public List<Long> getExtensionIdList() {
		List<Long> temp = new ArrayList<Long>();
		temp.addAll(extensionIdList);
		return temp;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes show through
	 * getExtensionIdList. A null here makes getExtensionIdList throw NullPointerException.
	 */
	public void setExtensionIdList(List<Long> extensionIds){
		this.extensionIdList = extensionIds;
	}

	/**
	 * Unlike getExtensionIdList, this hands out the stored list, so changes to it alter this
	 * object.
	 */
	public List<Long> getAddressIdList() {
		return this.addressIdList;
	}

	public void setAddressIdList(List<Long> addressIdList) {
		this.addressIdList = addressIdList;
	}

	public String getDisplayNameAscii() {
		return displayNameAscii;
	}

	public void setDisplayNameAscii(String displayNameAscii) {
		this.displayNameAscii = displayNameAscii;
	}

	public final String getSource() {
		return source;
	}

	public final void setSource(String source) {
		this.source = source;
	}

	public final String getDistinguishedName() {
		return distinguishedName;
	}

	public final void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	/**
	 * UserDataAttribute overloaded constructor
	 * 
	 * @param id UserID
	 * @param loginName Enterprise ID
	 * @param userName
	 * @param defCommProfileID
	 * @param tenantID
	 * @param displayNameAscii
	 */
	public UserDataAttribute(Long id, String loginName, String userName, 
										Long defCommProfileID, Long tenantID, String displayNameAscii)
	{
		super();
		this.id = id;
		this.loginName = loginName;
		this.userName = userName;
		this.defCommProfileID = defCommProfileID;
		this.tenantID = tenantID;
		this.displayNameAscii = displayNameAscii;
	}
	
         /**
         * UserDataAttribute overloaded constructor
         *
         * @param id UserID
         * @param loginName Enterprise ID
         * @param userName
         * @param defCommProfileID
         * @param tenantID
         * @param displayNameAscii
         * @param source
         * @param dn
         */
        public UserDataAttribute(Long id, String loginName, String userName,
                                                Long defCommProfileID, Long tenantID, String displayNameAscii, String source, String dn)
        {
            super();
            this.id = id;
            this.loginName = loginName;
            this.userName = userName;
            this.defCommProfileID = defCommProfileID;
            this.tenantID = tenantID;
            this.displayNameAscii = displayNameAscii;
            this.source = source;
            this.distinguishedName = dn;
        }
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(!(obj instanceof UserDataAttribute))
			return false;
		
		UserDataAttribute tmp = (UserDataAttribute)obj;
		// Two attributes are equal when their ids match, or failing that when their login names
		// match exactly. A null id on either side throws NullPointerException.
		if(tmp.getId().longValue() == this.getId().longValue())
		{
			return true;
		}
		else
		{
			return tmp.getLoginName().equals(this.getLoginName());
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// equals matches on id alone or on login name alone, so any two attributes can be linked
		// as equal through a third; no field may feed the hash and every instance shares 31.
		result = prime * result;
		return result;
	}

	@Override
	public String toString() {
		return "UserDataAttribute [id=" + id + ", loginName="
				+ loginName + ", userName=" + userName
				+ ", tenantID=" + tenantID + ", defCommProfileID="
				+ defCommProfileID + ", displayNameAscii=" + displayNameAscii 
                                + ", source=" + source 
                                + ", dn=" + distinguishedName + "]";
	}
}
