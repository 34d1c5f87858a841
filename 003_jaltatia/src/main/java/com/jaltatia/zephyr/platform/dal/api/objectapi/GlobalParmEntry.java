/*
 * Record holding global settings: an id, whitelist and challenge flags, and a license limit.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class GlobalParmEntry {
	
	/**
	 * Has no setter, so the id is fixed once constructed, while the other three fields can change.
	 */
	private Long    id;
	private boolean isWhiteListEnabled;
	private boolean isChallengeEnabled;
	/**
	 * A primitive int, so it defaults to zero and can never be null.
	 */
	private int		amsLicenseLimit;

	public GlobalParmEntry(Long id, boolean isWhiteListEnabled, boolean isChallengeEnabled, int amsLicenseLimit) {
		super(); 
		this.id = id;
		this.isWhiteListEnabled = isWhiteListEnabled;
		this.isChallengeEnabled = isChallengeEnabled;
		this.amsLicenseLimit = amsLicenseLimit;
	}

	public Long getId() {
		return id;
	}

	public boolean isWhiteListEnabled() {
		return isWhiteListEnabled;
	}

	public void setWhiteListEnabled(boolean isWhiteListEnabled) {
		this.isWhiteListEnabled = isWhiteListEnabled;
	}

	public boolean isChallengeEnabled() {
		return isChallengeEnabled;
	}

	public void setChallengeEnabled(boolean isChallengeEnabled) {
		this.isChallengeEnabled = isChallengeEnabled;
	}

	public int getAmsLicenseLimit() {
		return amsLicenseLimit;
	}

	public void setAmsLicenseLimit(int amsLicenseLimit) {
		this.amsLicenseLimit = amsLicenseLimit;
	}
}
