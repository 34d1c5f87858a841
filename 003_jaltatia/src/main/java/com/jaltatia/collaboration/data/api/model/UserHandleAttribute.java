package com.jaltatia.collaboration.data.api.model;

import java.io.Serializable;

/**
 * UserHandleAttribute holds a communication address (handle) of a user.
 * 
 */
public class UserHandleAttribute implements Serializable{

	private static final long serialVersionUID = 1L;

	private Long id;   //HandleID
	private String handle; // Handle
	private Long type;
	private Long subType;
	private Long commProfileID; // Links this HandleID to a Communication Profile
	private Long domainID;
	
	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

	public Long getDomainID() {
		return domainID;
	}

	public Long getId() {
		return id;
	}

	public String getHandle() {
		return handle;
	}

	public Long getType() {
		return type;
	}

	public Long getSubType() {
		return subType;
	}

	public Long getCommProfileID() {
		return commProfileID;
	}

	/**
	 * UserHandleAttribute constructor
	 * @param id HandleID
	 * @param handle
	 * @param type
	 * @param subtype
	 * @param commProfileID
	 * @param domainID
	 */
	public UserHandleAttribute(Long id, String handle, Long type,
			Long subtype, Long commProfileID, Long domainID) {
		// Every field is set here. Only domainID can be changed afterwards through a setter.
		super();
		this.id = id;
		this.handle = handle;
		this.type = type;
		this.subType = subtype;
		this.commProfileID = commProfileID;
		this.domainID = domainID;
	}

	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(!(obj instanceof UserHandleAttribute))
			return false;
		
		UserHandleAttribute tmp = (UserHandleAttribute)obj;
		
		// Equality rests on the handle ID alone, ignoring handle text, type and profile. A null ID
		// on either side throws NullPointerException.
		return (tmp.getId().longValue() == this.getId().longValue());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, as equals compares the id alone. With a null id the result is 31.
		result = prime * result
				+ ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "UserHandleAttribute [id=" + id + ", handle="
				+ handle + ", type=" + type + ", subtype=" + subType + "]";
	}
	
}
