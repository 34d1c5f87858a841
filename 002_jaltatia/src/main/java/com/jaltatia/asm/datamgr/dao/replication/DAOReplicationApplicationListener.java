package com.jaltatia.asm.datamgr.dao.replication;

/**
 * Provides notification of some replication-related events at the application
 * layer.
 *
 * <p>
 * Implementors of this interface should register with the
 * DAOReplicationListener.
 */
public interface DAOReplicationApplicationListener {
	/**
	 * Initial DRS load is starting.
	 */
	public void startingInitialLoad(DAOReplicationEventList eventList);

	/**
	 * The replicated data has been loaded; the DAO layer is about to be
	 * reinitialized.
	 */
	public void beforeDAOReinit(DAOReplicationEventList eventList);

	/**
	 * DRS has just finished the initial load process.
	 */
	public void finishedInitialLoad(DAOReplicationEventList eventList);

	/**
	 * A replication event has come in.
	 */
	public void replicationEvent(DAOReplicationEventList eventList);
}
