/*
 * Implements SMInfoAPI on top of an SMInfoDAO supplied by a CassandraDAOFactory. Each operation
 * logs entry and exit at finer level, gets a DAO through getSMInfoDAO, and makes one DAO call. A
 * DMException from either step reaches the caller. The connection info given to the constructor is
 * passed to the factory on every lookup; the no-arg constructor leaves it null.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.ustore.SMInfoDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.Collection;

public class SMInfoDM implements SMInfoAPI
{
	// The cached "Log"
	private final Logger log = AsmLogger.getLogger(SMInfoDM.class);

	// The DAO factory for SMInfo.
	private CassandraDAOFactory<SMInfoDAO> smInfoDAOFactory = new CassandraDAOFactory<SMInfoDAO>();

	// Additional connection information specified in the constructor
	private CassandraConnectionInfo cConnInfo = null;

	/**
	 * The stored info is not used here; it is handed to the factory on each DAO lookup.
	 */
	public SMInfoDM( CassandraConnectionInfo cConnInfo )
	{
		this.cConnInfo = cConnInfo;
	}
	
	public SMInfoDM()
	{
	}

	@Override
	public void setSMInfo( SMInfo smInfo ) throws DMException
	{
		String fcn_name = "setSMInfo";
		// Read once, so the log strings are built only when finer logging is on.
		boolean isFiner = log.isFinerEnabled();
	
		if ( isFiner )
			log.finer( fcn_name + ": enter, smInfo=" + smInfo );

		SMInfoDAO smInfoDAO = getSMInfoDAO();
		
		smInfoDAO.setSMInfo( smInfo );
		
		if ( isFiner )
			log.finer( fcn_name + ": leave" );
	}
	
	@Override
	public SMInfo getSMInfo( long asmInstId ) throws DMException
	{
		String fcn_name = "getSMInfo";
		boolean isFiner = log.isFinerEnabled();
	
		if ( isFiner )
			log.finer( fcn_name + ": enter, asmInstId=" + asmInstId );

		SMInfoDAO smInfoDAO = getSMInfoDAO();
		
		SMInfo smInfo = smInfoDAO.getSMInfo( asmInstId );
		
		if ( isFiner )
			log.finer( fcn_name + ": leave, smInfo=" + smInfo );

		return smInfo;
	}
	
	@Override
	public void getAllSMInfo( Collection<SMInfo> smInfoColl ) throws DMException
	{
		String fcn_name = "getAllSMInfo";
		boolean isFiner = log.isFinerEnabled();
	
		if ( isFiner )
			log.finer( fcn_name + ": enter" );

		SMInfoDAO smInfoDAO = getSMInfoDAO();
		
		smInfoDAO.getAllSMInfo( smInfoColl );
		
		// size() is called only when finer logging is enabled, after the DAO has filled the
		// collection.
		if ( isFiner )
			log.finer( fcn_name + ": leave, smInfoColl.size()=" + smInfoColl.size() );
	}
	
	@Override
	public void deleteSMInfo( long asmInstId ) throws DMException
	{
		String fcn_name = "deleteSMInfo";
		boolean isFiner = log.isFinerEnabled();
	
		if ( isFiner )
			log.finer( fcn_name + ": enter, asmInstId=" + asmInstId );

		SMInfoDAO smInfoDAO = getSMInfoDAO();
		
		smInfoDAO.deleteSMInfo( asmInstId );
		
		if ( isFiner )
			log.finer( fcn_name + ": leave" );
	}
	

	/**
	 * Asks the factory for a DAO on every operation. A null instance is logged with the connection
	 * info and turned into a DMException, so callers never receive null.
	 */
	private SMInfoDAO getSMInfoDAO() throws DMException
	{
		String fcn_name = "getSMInfoDAO";

		SMInfoDAO dao = smInfoDAOFactory.getDAOInstance( cConnInfo, SMInfoDAO.class );
		
		if ( dao == null )
		{
			String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
			log.error( msg );
			throw new DMException( msg );
		}

		return dao;
	}
}
