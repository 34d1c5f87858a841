/*
 * Builds CsPrivateContactInfo objects from ContactRecords a caller passes in, either the single
 * record matching a private contact info id or every record flagged as having one; nothing is read
 * from the database here. Replication events for csprivatecontactinfo reach updateDAO but are only
 * logged, and LocalUser add or remove notifications are turned into csuser events that end the
 * same way. No main collection is kept, so there is no state to refresh.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.LocalUserDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ContactRecord;
import com.jaltatia.asm.datamgr.objectapi.ContactRecords;
import com.jaltatia.asm.datamgr.objectapi.LocalUser;
import com.jaltatia.asm.datamgr.objectapi.ppm.CsPrivateContactInfo;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CsPrivContInfoDAO extends DataAccessObject
{
	private final Logger log = AsmLogger.getLogger( CsPrivContInfoDAO.class );

	public CsPrivContInfoDAO()
	{
		super(false);
	}
	
	protected LocalUserDAO getLocalUserDAO()
	{
		return getDataMgr(LocalUserDAO.class);
	}

	/**
	 * Only the status is set; the LocalUserDAO lookup result is dropped and no data is loaded.
	 */
	public synchronized void init()
	{
		if( log.isFineEnabled() ) log.fine( "Initializing " + getClass().getSimpleName() );
		
		getLocalUserDAO();

		setStatus( DataMgr.Status.OKAY );
	}

	public List<String> getDependentTables()
	{
		List<String> list = new ArrayList<String>();
		list.add( "csprivatecontactinfo" );
		return list;
	}

	/**
	 * Only logs the event: there is no query, lock or listener call, so events for either table
	 * change nothing.
	 */
	public void updateDAO(DAOTableEvent tableEvent)
	{
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();

		if( log.isFineEnabled() ) log.fine( logTag(operation, tableName, id) );

		if( log.isFineEnabled() ) log.fine( logTag(operation, tableName, id) + "update successful" );
	}
	
	/**
	 * Adding or removing a LocalUser becomes a csuser event for updateDAO, which just logs it; a
	 * change with both sides non-null is dropped.
	 */
	public void objectChanged(Object oldObject, Object newObject)
	{
		if (oldObject instanceof LocalUser || newObject instanceof LocalUser) {
			if(newObject==null){
				long userId = ((LocalUser)oldObject).getId();
				updateDAO(new DAOTableEvent("csuser", DAOReplicationEvent.OperationType.DELETE, userId));
			}else if(oldObject==null){
				long userid = ((LocalUser)newObject).getId();
				updateDAO(new DAOTableEvent("csuser", DAOReplicationEvent.OperationType.INSERT, userid));
			}
		} else {
			super.objectChanged(oldObject, newObject);
		}
	}

	/**
	 * Returns the first record whose private contact info id equals id, so for id 7 and records
	 * with ids 3, 7, 7 the second record is used and the loop stops; a null id or id 0 always
	 * gives null, and dbRecords and its record list must be non-null.
	 */
	public CsPrivateContactInfo getCsPrivateContactInfoByOwnerId(ContactRecords dbRecords, Long id )
	{
		CsPrivateContactInfo csPrivateContactInfo = null;
		boolean isFinest = log.isFinestEnabled();
		String fcn_name = "getCsPrivateContactInfo";
		if( isFinest ) log.finest( "getCsPrivateContactInfo: id = " + id +" CR = " + dbRecords.toString() );
		
		if( id == null )
			return csPrivateContactInfo;
		
		Collection<ContactRecord> contactRecordList = dbRecords.getContactRecordList();
		
		for(ContactRecord record : contactRecordList) {
			
			if( isFinest ) log.finest( "getCsPrivateContactInfo: record = " + record.toString() );
			if( id.equals( record.getCsprivatecontactinfoid() ) && !id.equals(0L))
			{
				if( isFinest ) log.finest( "getCsPrivateContactInfo: id = " + id +" record.getCsprivatecontactinfoid() = "+record.getCsprivatecontactinfoid() );
				
				// create csprivatecontactinfo object
				csPrivateContactInfo = createCsPrivateContactInfo( record );				

				break;
			}
			else
			{
				if( isFinest ) log.finest( "getCsPrivateContactInfo: contactRecord does not have PCI - " + record );
			}
		}

		return csPrivateContactInfo;
	
	}
	/**
	 * A null dbRecords gives null, otherwise a list, possibly empty, with one entry per record
	 * whose hasPCI flag is set, in record order and without checking the id.
	 */
	public List<CsPrivateContactInfo> getCsPrivateContactInfo(ContactRecords dbRecords)
	{
		List<CsPrivateContactInfo>csPrivateContactInfoList = null;
		String fcn_name = "getCsPrivateContactInfo";
		boolean isFinest = log.isFinestEnabled();
		if (dbRecords != null)
		{
			csPrivateContactInfoList = new ArrayList<CsPrivateContactInfo>();
			Collection<ContactRecord> contactRecordList = dbRecords.getContactRecordList();
			for(ContactRecord record : contactRecordList)
			{
				if( isFinest ) log.finest( "getCsPrivateContactInfo: record.getCsPrivContInfoId = " + record.getCsprivatecontactinfoid() + " record.hasPCI = "+record.isHasPCI());
				if ( record.isHasPCI())
				{
					CsPrivateContactInfo csPrivateContactInfo = null;

					// create csprivatecontactinfo object
					csPrivateContactInfo = createCsPrivateContactInfo( record );

					csPrivateContactInfoList.add( csPrivateContactInfo );
				}
			}

		}
		
		return csPrivateContactInfoList;
}
	
	protected Object getMainCollection()
	{
		return null;
	}


	/**
	 * Copies the record's private-contact fields into a new object, passing null as the last
	 * constructor argument.
	 */
	private CsPrivateContactInfo createCsPrivateContactInfo( ContactRecord record )
	{
		return new CsPrivateContactInfo( 
				record.getP_id(), 
				record.getPrivate_displayname(), 
				record.getPrivate_notes(), 
				record.getPrivate_personid(), 
				record.isCsUserId(),
				record.getOwnerid(),
				null );

	}

	
	/**
	 * Returns the largest int, so the change count measured against it is never expected to reach
	 * it.
	 */
	public int numChangesBeforeReinit()
	{
		return Integer.MAX_VALUE;
	}

}
