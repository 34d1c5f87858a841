package com.jaltatia.collaboration.data.api.model;

/**
 * This class exposes the user entries defined for an user and its values
 *
 */
public class UserExtnEntry {
	/**
	 * Plain mutable holder that is not Serializable and has no equals or hashCode, so two entries
	 * are equal only if identical.
	 */
	private Long csUserId;
	private String mobileNumber;
	private String otherMobile;
	
	public Long getCsUserId() {
		return csUserId;
	}
	public void setCsUserId(Long csUserId) {
		this.csUserId = csUserId;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getOtherMobile() {
		return otherMobile;
	}
	public void setOtherMobile(String otherMobile) {
		this.otherMobile = otherMobile;
	}
	
}
