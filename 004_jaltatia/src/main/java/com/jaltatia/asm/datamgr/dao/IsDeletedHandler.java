/*
 * Gives DAOs a shared way to react when the isdeleted flag of a csuser row changes. On a csuser
 * UPDATE, updateDAO looks up the IDs tied to that user. It then replays them one by one as
 * synthetic DELETE or INSERT events on the subclass's main table, through the subclass's own
 * updateDAO. reinit is wrapped so that it sets reinitedLately, which lets that loop stop early
 * once a full reload has covered the rest. The class also holds SQL fragments for excluding
 * deleted users, which subclasses embed in their own queries.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common super-class for DAO objects which need to handle changes to the CSUser.isdeleted field. When this happens, we
 * re-process existing rows for the given object.
 */
public abstract class IsDeletedHandler extends DataAccessObject {

    private static final Logger    log                          = AsmLogger
                                                                        .getLogger(IsDeletedHandler.class);

    /**
     * JOIN chain from csuser through the set and profile tables to asmcommprofile, using the same
     * aliases u, set, cs and asm as the other queries here.
     */
    public static final String     UserProfileJoinStatement     = "FROM csuser"
                                                                        + " u JOIN "
                                                                        + "cscommprofileset"
                                                                        + " set ON set.csuserid = u.id"
                                                                        + " JOIN "
                                                                        + "cscommprofile"
                                                                        + " cs ON cs.cscommprofilesetid = set.id"
                                                                        + " JOIN "
                                                                        + "asmcommprofile"
                                                                        + " asm ON asm.id = cs.id";

    /**
     * Guarded by this object's monitor. updateDAO clears it before replaying events, and reinit
     * sets it.
     */
    protected boolean              reinitedLately               = false;


    /**
     * Default form with one placeholder, bound to the user ID. A subclass may replace it, but a
     * replacement needing more parameters also needs its own updateDAO, since the one here binds
     * only {id}.
     */
    protected String               getIdsByUserId               = "SELECT set.id, u.isdeleted"
                                                                        + " FROM cscommprofileset set, csuser u"
                                                                        + " WHERE set.csuserid=u.id AND u.id = ?";

    public static String           isDeletedCommProfileSetId    = "SELECT set.id FROM cscommprofileset set, csuser u"
                                                                        + " WHERE set.csuserid=u.id AND u.isdeleted=true";

    /**
     * Meant to be embedded inside NOT IN (...) in subclass queries.
     */
    public static String           isDeletedCsUserId            = "SELECT id FROM csuser WHERE isdeleted=true";

    protected static final ResultSetMapper userMapper                   = new ResultSetMapper() {
                                                                            public Object mapResults(ResultSet rs)
                                                                                    throws SQLException {
                                                                                // Keys on the id column and stores isdeleted as the
                                                                                // value; if an ID appears twice, the later row wins.
                                                                                Map<Long, Boolean> retMap = new HashMap<Long, Boolean>();
                                                                                while (rs.next()) {
                                                                                    long id = rs.getLong("id");
                                                                                    retMap.put(id, rs
                                                                                            .getBoolean("isdeleted"));
                                                                                }
                                                                                return retMap;
                                                                            }
                                                                        };

    public IsDeletedHandler() {
        super();
    }

    public IsDeletedHandler(boolean supportsListeners) {
        super(supportsListeners);
    }


    protected void noteReinit() {
        synchronized (this) {
            reinitedLately = true;
        }
    }

    public DataMgr.Status reinit() {
        // The flag is set before the reload, so a replay loop that checks it afterward stops even
        // if the reload fails.
        noteReinit();
        return super.reinit();
    }


    /**
     * Get the main table for this class.
     */
    public abstract String getMainTable();


    /**
     * Returns the main table followed by csuser, the table whose updates this class reacts to.
     */
    public List<String> getDependentTables() {
        ArrayList<String> retval = new ArrayList<String>();
        retval.add(getMainTable());
        retval.add("csuser");
        return retval;
    }


    public void updateDAO(DAOTableEvent event) {
        // Only csuser events are handled. The synthetic main-table events sent below return here
        // at once unless a subclass overrides updateDAO.
        if (!"csuser".equals(event.getTableName())) {
            return;
        }

        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        Object[] params = new Object[] { id };

        try {
            // we only care about update changes here
            if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                Map<Long, Boolean> userMap = (Map<Long, Boolean>) dataSource.executeQuery(getIdsByUserId, params,
                        userMapper);
                if (log.isFinestEnabled()) {
                    log.finest(logTag(operation, tableName, id) + "IDs for user " + id + " now have deleted state: "
                            + userMap);
                }

                if (!userMap.isEmpty()) {
                    // we just toggle insert/delete for each ID in turn
                    DAOTableEvent newEvent = new DAOTableEvent(getMainTable(), userMap.values().iterator().next() ? DAOReplicationEvent.OperationType.DELETE
                            : DAOReplicationEvent.OperationType.INSERT, 0L);

                    synchronized (this) {
                        // Cleared so that only a reinit during this replay ends the loop.
                        reinitedLately = false;
                    }

                    // pass down each item to be handled separately
                    for (Long id2 : userMap.keySet()) {
                        // One event object is reused with its key changed for each ID. Example:
                        // {11=true, 12=true} sends DELETE for 11, then DELETE for 12 unless the
                        // first caused a reinit.
                        newEvent.setKey(id2);
                        updateDAO(newEvent);
                        // if the undelying updateDAO requires re-init,
                        // leave the current loop, since the following changes
                        // are already included in the reinit
                        synchronized (this) {
                            if (reinitedLately) {
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName()
                    + " object; re-initializing", e);
            // A failed reinit is only logged here.
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
            }
        }
    }

}
