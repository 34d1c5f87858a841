package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.ustore.objectapi.UpdatedUser;

import java.util.List;

/**
 * Tracks users whose contacts may be out of sync, using two stores: the updated contacts records
 * and the UserInfo table.
 */
public interface UpdatedContactsAPI
{
	// Fetches a list of {userId, syncTime} pairs that reflect when the user contacts were last updated
	public List<UpdatedUser> getUsersWithUpdatedContacts( long beginningAtTimeMillis )
			throws DMException;

	// Causes the system to record in the updated contacts record  that 
	// the specified user's contacts may be out of sync
	public void insertUpdatedContact( long csuserId )
			throws DMException;

	// Causes the system to record in the updated contacts record  that 
	// the specified user's contacts may be out of sync
	public void insertUpdatedContact( long csuserId, long updateTimeMillis )
			throws DMException;

	// Tells the system to remove any updated contacts records that have been exprect by ASM - call this before get
	public void cleanupOldRecords()
			throws DMException;

	// UserInfo table consistanly tracks the users and their contacts on a TTL - it can be used to determine if a user was in the database at a specific time, or
	// to determine if it is safe to directly read/write contacts
	public void setUserInfoDataOkFlag( long csuserId, boolean dataok )
			throws DMException;

	/**
	 * Reads back the flag written by setUserInfoDataOkFlag.
	 */
	public boolean getUserInfoDataOkFlag( long csuserId )
			throws DMException;

	// Fetch the users timestamp for the last time the user contact data was updated
	public Long getUserInfoTimestamp( long csuserId )
			throws DMException;
	
	/**
	 * Removes every UserInfo row. isUserInfoEmpty can confirm the result.
	 */
	public void truncateUserInfo()
			throws DMException;
	
	public boolean isUserInfoEmpty()
			throws DMException;

	/**
	 * Clears all updated contacts records at once, unlike cleanupOldRecords, which drops only
	 * expired ones.
	 */
	public void truncateUpdatedContacts()
			throws DMException;
	
	public boolean isUpdatedContactsEmpty()
			throws DMException;
}
