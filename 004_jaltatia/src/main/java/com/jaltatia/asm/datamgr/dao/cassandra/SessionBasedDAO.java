package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * Base class for DAO components that work through a shared SessionDAO.
 */
public abstract class SessionBasedDAO
{
	/**
	 * Subclasses work through the SessionDAO given at construction.
	 */
	protected SessionDAO sessionDAO;
	
	protected SessionBasedDAO(SessionDAO sessionDAO){
		this.sessionDAO = sessionDAO;
	}

}
