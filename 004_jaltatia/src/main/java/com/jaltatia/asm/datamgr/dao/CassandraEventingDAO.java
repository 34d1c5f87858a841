package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no data of its own. It only passes changes on the device table on to listeners, using the
 * table event itself in place of the changed object.
 */
public class CassandraEventingDAO extends DataAccessObject {

	public static final String DEVICE_DATA_TABLE_NAME = "device";

    /** Key in the DAOTableEvent identifying the Device Handle. */
    public static final String DAO_TABLE_EVENT_KEY_DEVICEHANDLE = "deviceHandle";

    /** Key in the DAOTableEvent identifying the CM id. */
    public static final String DAO_TABLE_EVENT_KEY_CMID = "cmId";

	private List<String> dependentTables = new ArrayList<String>();

	/**
	 * Stays empty, because nothing in this class puts anything into it.
	 */
	Map<?,?> mainCollection = new HashMap<Object,Object>();	
	
	public CassandraEventingDAO() {
		super(true);
		
		dependentTables.add(DEVICE_DATA_TABLE_NAME);
	}

	/**
	 * Called to signal the Data Access Object that a database update has occurred.
	 * Changes to a dependent table are passed on to the listeners, with the event
	 * itself standing in for the old and/or new object.
	 *
	 * @param   tableEvent The database event
	 */
    @Override
	public void updateDAO (DAOTableEvent tableEvent) {
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		String tableName = tableEvent.getTableName();

		// Events for other tables, or events with no operation, are dropped without notifying
		// anyone.
		if (!getDependentTables().contains(tableName) || (operation == null)) {
			return;
		}

		// notify listeners of change
		Object oldObject = null;
		Object newObject = null;
		switch (operation) {
			case INSERT: {
				oldObject = null;
				newObject = tableEvent;
				break;
			}
			case UPDATE: {
				// Old and new are the same event reference, so listeners cannot compare fields to
				// see what changed.
				oldObject = tableEvent;
				newObject = tableEvent; 
				break;
			}
			case DELETE: {
				oldObject = tableEvent;
				newObject = null;
				break;
			}
		}
		
		// An operation not handled above leaves both values null, and listeners are still called
		// with (null, null).
		updateListeners(oldObject, newObject);
	}

	/**
	 * Returns the list of tables that this DAO depends on.  The tables are returned in table name
	 * format -- not in java class name format.
	 *
	 * @return  List of tables this object depends on. The tables are returned in table name format.
	 */
	@Override
	public List<String> getDependentTables() {
		return dependentTables;
	}

	@Override
	public int numChangesBeforeReinit() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected Object getMainCollection() {
		return mainCollection;
	}

	/**
	 * Initializes the Data Access Object. Nothing is loaded; the status is simply set to OKAY.
	 */
	@Override
	public void init() {
		setStatus(DataMgr.Status.OKAY);
	}

}
