/*
 * Adapts SMInfoDM to the DataAccessObject lifecycle so SMInfo records can be written, read, listed
 * and deleted by ASM instance id. Each method forwards to the delegate and lets DMException
 * through. Replication events are ignored, no tables are declared, and init reports OKAY with no
 * check.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.Collection;
import java.util.List;

public class SMSMInfoDM extends DataAccessObject
{
	private final Logger log = AsmLogger.getLogger(SMSMInfoDM.class);

	/**
	 * Built with the no-arg constructor, so its connection info stays null and is handed to the
	 * DAO factory as is.
	 */
	SMInfoDM smInfoDM = new SMInfoDM();
	
	
	public void setSMInfo( SMInfo smInfo ) throws DMException
	{
		smInfoDM.setSMInfo( smInfo );
	}
	
	public SMInfo getSMInfo( long asmInstId ) throws DMException
	{
		return smInfoDM.getSMInfo( asmInstId );
	}
	
	/**
	 * Results are added to the caller's collection rather than returned.
	 */
	public void getAllSMInfo( Collection<SMInfo> smInfoColl ) throws DMException
	{
		smInfoDM.getAllSMInfo( smInfoColl );
	}
	
	public void deleteSMInfo( long asmInstId ) throws DMException
	{
		smInfoDM.deleteSMInfo( asmInstId );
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
		setStatus( DataMgr.Status.OKAY );
	}

}
