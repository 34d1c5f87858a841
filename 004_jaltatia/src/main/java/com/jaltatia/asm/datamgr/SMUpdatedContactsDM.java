/*
 * Wraps UpdatedContactsDM as a DataAccessObject. It covers the records of users whose contacts
 * changed: inserting, listing from a time, listing by day range, and removing old ones. It also
 * handles the per-user data-ok flag and timestamp, and emptiness checks and truncation of both
 * tables. Every method forwards straight to ucDM and lets DMException through. The hooks do
 * nothing, and init reports OKAY without any check.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.ustore.objectapi.UpdatedUser;

import java.util.Collection;
import java.util.List;

public class SMUpdatedContactsDM extends DataAccessObject
{

	/**
	 * Built with a null constructor argument and used for every call on this instance.
	 */
	protected UpdatedContactsDM ucDM = new UpdatedContactsDM( null );

	public SMUpdatedContactsDM()
	{
	}

	public List<UpdatedUser> getUsersWithUpdatedContacts( long beginningAtTimeMillis )
			throws DMException
	{
		return ucDM.getUsersWithUpdatedContacts( beginningAtTimeMillis );
	}

	/**
	 * This overload passes no time, so the update time is left to ucDM; the overload below lets
	 * the caller give it explicitly.
	 */
	public void insertUpdatedContact( long csuserId )
			throws DMException
	{
		ucDM.insertUpdatedContact( csuserId );
	}

	public void insertUpdatedContact( long csuserId, long updateTimeMillis )
			throws DMException
	{
		ucDM.insertUpdatedContact( csuserId, updateTimeMillis );
	}

	public void cleanupOldRecords()
			throws DMException
	{
		ucDM.cleanupOldRecords();
	}

	public void setUserInfoDataOkFlag( long csuserId, boolean dataok )
			throws DMException
	{
		ucDM.setUserInfoDataOkFlag( csuserId, dataok );
	}

	public Long getUserInfoTimestamp( long csuserId )
			throws DMException
	{
		return ucDM.getUserInfoTimestamp( csuserId );
	}

	/**
	 * All three values are passed through unchanged; currentTimeInMillis lets the caller fix the
	 * reference time for the day range.
	 */
	public Collection<UpdatedUser> getUsersBetweenDays( int oldestDay, int newestDay, long currentTimeInMillis ) throws DMException
	{
		return ucDM.getUsersBetweenDays( oldestDay, newestDay, currentTimeInMillis );
	}
	
	public boolean isUserInfoEmpty() throws DMException
	{
		return ucDM.isUserInfoEmpty();
	}
	
	public boolean isUpdatedContactsEmpty() throws DMException
	{
		return ucDM.isUpdatedContactsEmpty();
	}
	
	public boolean getUserInfoDataOkFlag( long csuserId ) throws DMException
	{
		return ucDM.getUserInfoDataOkFlag( csuserId );
	}
	
	public void truncateUserInfo() throws DMException
	{
		ucDM.truncateUserInfo();
	}
	
	public void truncateUpdatedContacts() throws DMException
	{
		ucDM.truncateUpdatedContacts();
	}
	
	@Override
	public void updateDAO( DAOTableEvent tableEvent )
	{
		return;
	}

	@Override
	public List<String> getDependentTables()
	{
		return null;
	}

	@Override
	protected Object getMainCollection()
	{
		return null;
	}

	@Override
	public void init()
	{
		// Reports OKAY without checking the delegate.
		setStatus( DataMgr.Status.OKAY );
	}

}
