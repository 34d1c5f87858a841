/*
 * Loads the rows of zr_implicit_pattern into a table keyed by id and indexes every subrow of each
 * row in a DigitMapRouter, with each subrow entry pointing back to its parent row.
 * findTemplateForMatchedPattern asks that router for the best match of dialed digits. init builds
 * a new table and router side by side and then assigns both. updateDAO first removes the existing
 * row's patterns from the live router, and for inserts and updates it reloads the row and indexes
 * it again. Both methods are synchronized, so an event cannot interleave with a reload or with
 * another event.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.DigitMapRouter;
import com.jaltatia.zephyr.platform.dal.api.objectapi.DigitMapRow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AusDigitMapRouterDAO provides the interface to the implicit pattern table.
 * Maintains a table of DigitMapRows and the corresponding DigitMapRouter.
 * 
 */
public class AusDigitMapRouterDAO extends DataAccessObject {
	
	protected static final Logger log = Logger.getLogger(AusDigitMapRouterDAO.class);
	/**
	 * Row table keyed by id; deleteRowFromDmrMap needs the stored row to know which patterns to
	 * remove from the router.
	 */
	private Map<Long, DigitMapRow> digitMapTable = new ConcurrentHashMap<Long, DigitMapRow>();
	private DigitMapRouter digitMapRouter = new DigitMapRouter();
	
	private static final String queryDMR = "SELECT id, min_digits, max_digits, digit_pattern, description, template_id " +
	                                       "FROM zr_implicit_pattern";
	private static final String queryDMRRow = "SELECT id, min_digits, max_digits, digit_pattern, description, template_id " +
                                              "FROM zr_implicit_pattern WHERE id = ?";
	
	/**
	 * Builds an id to DigitMapRow map from the six selected columns; an empty result gives an
	 * empty map.
	 */
	protected static final ResultSetMapper digitMapRowsMapper = new ResultSetMapper() {

		@Override
		public Object mapResults(ResultSet rs) throws SQLException 
		{
			Map<Long, DigitMapRow> digRowMap = new ConcurrentHashMap<Long, DigitMapRow>();

			while (rs.next())
			{
				long id = rs.getLong("id");
				
				digRowMap.put(id, new DigitMapRow(id,
                        rs.getShort("min_digits"),
                        rs.getShort("max_digits"),
                        rs.getString("digit_pattern"),
                        rs.getString("description"),
                        rs.getLong("template_id")));
			}
			
			return digRowMap;
		}
	};

	/**
	 * Insert each subrow of the row into the given router
	 *  
	 * @param dmrTMP router to insert into
	 * @param row to add
	 * @throws DMException 
	 */
	protected void insertRowIntoDmrMap(DigitMapRouter dmrTMP, DigitMapRow row) throws DMException
	{
		if (log.isFinerEnabled()) log.finer("insertRowIntoDmrMap ENTER");
		if (row == null) return;
		try {
			for (DigitMapRow subrow : row.getSubrows()) {
				dmrTMP.insert(subrow.getDigits(), subrow.getMin(),
						subrow.getMax(), row);
			}
		} catch (IllegalArgumentException | UnsupportedOperationException e) {
			throw new DMException(e);
		}
		if (log.isFinerEnabled())
			log.finer("insertRowIntoDmrMap EXIT, Inserted " + row
					+ " into DigitMapRouter");
	}

	/**
	 * Delete row from our Map
	 * 
	 * @param row to delete
	 * @throws DMException 
	 */
	private void deleteRowFromDmrMap(DigitMapRow row) throws DMException
	{
		if (log.isFinerEnabled()) log.finer("deleteRowFromDmrMap ENTER");
		if (row == null) return;
		try {
			for (DigitMapRow subrow : row.getSubrows()) {
				digitMapRouter.delete(subrow.getDigits(), subrow.getMin(),
						subrow.getMax(), row);
			}
		} catch (UnsupportedOperationException e) {
			// a pattern that is already gone is ignored
			if (!"pattern/min/max not found".equals(e.getMessage())) {
				// Any other failure message is rethrown so updateDAO falls back to reinit.
				throw new DMException(e);
			}
		}
		if (log.isFinerEnabled())
			log.finer("deleteRowFromDmrMap EXIT, Removed " + row
					+ " from DigitMapRouter");
	}
	
    @Override
    public Object getMainCollection()
    {
    	//no main collection
    	return null;
    }

	/**
	 * On success both new structures hold every row and the status is OKAY. The first row that
	 * fails to index sets FAIL and stops the loop.
	 */
	@Override
	public synchronized void init()
	{
		if (log.isFinerEnabled()) log.finer("Initializing " + AusDigitMapRouterDAO.class.getSimpleName());
		//Get entire table for initialization
		Map<Long, DigitMapRow> digitMapTableTMP = new ConcurrentHashMap<Long, DigitMapRow>();
		DigitMapRouter digitMapRouterTMP = new DigitMapRouter();
		
		try
		{
			Object[] params = new Object[] {};
			// Replaces the empty map above with the query result.
			digitMapTableTMP = (Map<Long, DigitMapRow>)dataSource.executeQuery(queryDMR, params, digitMapRowsMapper);
			for (Map.Entry<Long, DigitMapRow> e : digitMapTableTMP.entrySet())
			{
				DigitMapRow row = e.getValue();
				try
				{
					insertRowIntoDmrMap(digitMapRouterTMP, row);
				} catch (DMException e1)
				{
					setStatus(DataMgr.Status.FAIL);
					log.error("Error on initializing for key=" + e.getKey() + ", and value="
							+ e.getValue(), e1);
					// Rethrown so the outer catch handles it, which logs again and leaves the
					// status at FAIL.
					throw e1;
				}
			}
			
			setStatus(DataMgr.Status.OKAY);
		}
		catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
		}
		
        // These assignments run whether or not loading succeeded; after a failed query both fields
        // become the empty structures created above.
        digitMapRouter = digitMapRouterTMP;
		digitMapTable = digitMapTableTMP;
	}

	/**
	 * Events for other tables, or with no operation, are ignored.
	 */
	@Override
	public synchronized void updateDAO(DAOTableEvent event) 
	{
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		if (!getDependentTables().contains(tableName) || (operation == null)) return;
		Long id = event.getKey();
		
		try
		{
			//Deletion of old rows handled for all operations
			DigitMapRow remRow = digitMapTable.remove(id);
			// Removal runs for every operation, so an update never leaves the old patterns in the
			// router and a delete is complete at this point.
			if (remRow != null) {
				//If we have it in our table, remove it from our router.
				//This also keeps us from inserting something on an INSERT or UPDATE that already exists.
				this.deleteRowFromDmrMap(remRow);
			} 
                        else if (operation != DAOReplicationEvent.OperationType.INSERT)
			{ 
                            // Only updates and deletes warn about a missing row; for an insert,
                            // having no previous row is normal.
                            log.warn("Tried to remove a DigitMapRow for a " + operation +
						 " that didn't exist; we are probably out of sync.");
			}

			
			if (operation == DAOReplicationEvent.OperationType.UPDATE || operation == DAOReplicationEvent.OperationType.INSERT)
			{
					Object[] params = new Object[] { id };
				Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>)dataSource.executeQuery(queryDMRRow, params,
						digitMapRowsMapper);
				// The mapper keys its result by id, so a missing row shows up here as null.
				DigitMapRow row = rows.get(id);
				if (row == null)
				{
						// Raised so the catch below rebuilds everything, because the old row has
						// already been removed from the table and the router.
						throw new DMException("updateDAO query returned null");
				}
				//Add new row(s)
				digitMapTable.put(id, row);
				// Indexed into the live router, so lookups see the new row immediately.
				insertRowIntoDmrMap(digitMapRouter, row);
			}
		
		}
		catch (DMException e) {
			log.error("Error updating " + AusDigitMapRouterDAO.class.getSimpleName() + " object; re-initializing", e);
			// reinit reloads the table and router from scratch; okay() then reports whether that
			// reload worked.
			reinit();
			if (!okay()) {
				log.finer("Update NOT successful.");
				return;
			}
		}	
	}
	
	@Override
	public List<String> getDependentTables()
	{
		// A new list on every call, holding the single tracked table.
		List<String> list = new ArrayList<String>();
		list.add("zr_implicit_pattern");
		return list;
	}
	public static void setLogLevelForJUnit()
	{
	}
	
	/**
	 * Reads the router field without synchronization, so a lookup during init uses the previous
	 * router until the new one is assigned.
	 */
	@SMConsole(description = "Get the template id for matching implicit pattern")
	public DigitMapRow findTemplateForMatchedPattern(String dialedDigits)
	{
		return digitMapRouter.findBestMatch(dialedDigits);
		
	}
	
	
}
