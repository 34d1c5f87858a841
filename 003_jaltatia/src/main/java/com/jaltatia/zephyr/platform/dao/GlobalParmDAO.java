package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.GlobalParmEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * This DAO contains mappings for the zr_global_parm table and caches its global parameter entry.
 * 
 */
public class GlobalParmDAO extends DataAccessObject {

    private GlobalParmEntry globalParmEntry;

    public GlobalParmDAO() {
        super(true);
    }

    /** The log. */
    private static final Logger LOG = AsmLogger.getLogger(GlobalParmDAO.class);

    protected static final String ZR_GLOBAL_PARM = "zr_global_parm";

    /**
     * Reads every row of the table. The mapper keeps only the last row, so a single row is
     * expected.
     */
    protected static final String getGlobalParmEntryQuery = "SELECT id, is_whitelist_enabled, is_challenge_enabled, ams_license_limit From "
            + ZR_GLOBAL_PARM;
    protected static final String getGlobalParmEntryById = getGlobalParmEntryQuery + " where id = ?";

    public GlobalParmEntry getGlobalParmEntry() {
        return globalParmEntry;
    }

    protected void setGlobalParmEntry(GlobalParmEntry globalParmEntry) {
        this.globalParmEntry = globalParmEntry;
    }

    /**
     * DAO initializer. Reads the global parameter entry from repository (DB) in to memory
     */
    @Override
    public void init() {
        // On DMException the status becomes FAIL and the current entry is kept. An empty table
        // sets the entry to null.
        GlobalParmEntry globalParmEntryTmp = null;
        try {
            globalParmEntryTmp = (GlobalParmEntry) dataSource.executeQuery(getGlobalParmEntryQuery, new Object[0], globalParmEntryMapper());
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);

        lock.acquireWriteLock();
        try {
            globalParmEntry = globalParmEntryTmp;
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Returns the result set mapper for the global parameter entry.
     * 
     * @return the result set mapper for the global parameter entry (last row read).
     */
    protected ResultSetMapper globalParmEntryMapper() {
        // Returns the entry from the last row, or null when the table is empty.
        return new ResultSetMapper() {
            @Override
            public GlobalParmEntry mapResults(ResultSet results) throws SQLException, DMException {
                GlobalParmEntry gpE = null;
                while (results.next()) {
                    gpE = getEntry(results);
                }
                return gpE;
            }
        };
    }

    /**
     * Reads the current row only. The null check guards the ResultSet reference, not the row
     * position.
     */
    private GlobalParmEntry getEntry(ResultSet results) throws SQLException {
        GlobalParmEntry entry = null;
        if (results != null) {
            entry = new GlobalParmEntry(results.getLong("id"), results.getBoolean("is_whitelist_enabled"),
                    results.getBoolean("is_challenge_enabled"), results.getInt("ams_license_limit"));
        }
        return entry;
    }

    /**
     * Returns the result set mapper for a single entry matching a given ID.
     * 
     * @return the result set mapper for a single entry matching a given ID.
     */
    protected ResultSetMapper globalParmEntryMapperById() {
        // Returns the last matching row, or null when the id is not found.
        return new ResultSetMapper() {
            @Override
            public GlobalParmEntry mapResults(ResultSet results) throws SQLException, DMException {
                GlobalParmEntry entry = null;
                while (results.next()) {
                    entry = getEntry(results);
                }
                return entry;
            }
        };
    }

    /**
     * Returns the list of dependent tables for this DAO.
     */
    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(ZR_GLOBAL_PARM);
    }

    /**
     * This function is invoked by the replication framework to sync-up the DAO data with repository (DB).
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        // The table name is compared case-sensitively here. DELETE clears the entry whatever its
        // id, and the removed entry is passed to listeners as the old value. The query and reinit run
        // while the write lock is held.
        Long id = (Long) tableEvent.getKey();
        GlobalParmEntry oldEntry = null;
        GlobalParmEntry newEntry = null;
        if (tableEvent.getTableName().equals(ZR_GLOBAL_PARM) && tableEvent.getOperation() != null) {
            try {
                lock.acquireWriteLock();
                if (tableEvent.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {
                    oldEntry = globalParmEntry;
                    globalParmEntry = null;
                } else {
                    try {
                        // If the row is missing, newEntry is null and the cached entry is cleared.
                        newEntry = (GlobalParmEntry) dataSource.executeQuery(getGlobalParmEntryById, new Object[] { id }, globalParmEntryMapperById());
                        oldEntry = globalParmEntry;
                        globalParmEntry = newEntry;
                    } catch (DMException e) {
                        LOG.error("Error while updating cache for change in table " + ZR_GLOBAL_PARM + " For id=" + id + " Exception:" + e.getMessage());
                        reinit();
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
            if (!(oldEntry == null && newEntry == null)) {
                // notify listeners only when at least one of the entries is set
                updateListeners(oldEntry, newEntry);
            }
        }
    }

    @Override
    protected Object getMainCollection() {
        return null;
    }
}
