package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UpdatedContactsPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.UpdatedContactsPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.UpdatedUser;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <code>UpdatedContactsHistoryDAO</code> is used to access the updatedcontacts
 * table.
 */
public class UpdatedContactsHistoryDAO extends SessionBasedDAO {

    private final Logger log = AsmLogger.getLogger(UpdatedContactsHistoryDAO.class);

    /**
     * Prepared statements used within this class.
     */
    protected UpdatedContactsPreparedStatements preparedStatements;

    /**
     * Prepared statement builder for preparing UpdatedContacts statements.
     */
    private class UpdatedContactsPreparedStatementBuilder
            extends PreparedStatementBuilder<UpdatedContactsPreparedStatementType> {

        /**
         * This inner class is non-static so it can pass the enclosing DAO's preparedStatements to
         * the superclass. It must therefore only be created after the constructor has assigned
         * that field.
         */
        public UpdatedContactsPreparedStatementBuilder(
                UpdatedContactsPreparedStatementType type,
                Object ... args) {
            super(preparedStatements, type, createKeyspaceBuilder(), args);
        }

    }

    /**
     * Batch statement builder for UpdatedContacts statements.
     */
    private class UpdatedContactsBatchStatementBuilder
            extends BatchStatementBuilder<UpdatedContactsPreparedStatementType> {

        /**
         * Every batch built here is UNLOGGED and bound to the same fixed keyspace as single
         * statements.
         */
        public UpdatedContactsBatchStatementBuilder() {
            super(preparedStatements,
                    createKeyspaceBuilder(),
                    BatchStatement.Type.UNLOGGED);
        }
    }

    /**
     * Constructor.
     *
     * @param sessionDAO SessionDAO to be used by this DAO.
     */
    public UpdatedContactsHistoryDAO(SessionDAO sessionDAO) {
        super(sessionDAO);
        // Built from the same SessionDAO passed to the superclass, so statements are prepared
        // against the session this DAO executes on.
        preparedStatements =
          new UpdatedContactsPreparedStatements(sessionDAO);
    }

    /**
     * Add a user to updatedcontacts table with the given update time, using a
     * day-based row key.
     *
     * @param day             Day used for partition key of updatedcontacts
     * @param csuserId        user ID of the user id to add
     * @param updateTimeMillis time in millis since epoch 
     * @throws DMException Thrown if there is a problem adding the user to updatedcontacts.
     */
    public void addUser(
        int day, long csuserId, long updateTimeMillis)
    throws DMException {

        String fcn_name = "addUser";
        // The level is checked once per call so the enter and leave messages stay consistent
        // within a call.
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        Date updateDateTime = new Date(updateTimeMillis);

        // Both statements are sent as one unlogged batch: the second one
        // updates the last update timestamp in userinfo.

        UpdatedContactsBatchStatementBuilder batchBuilder =
                new UpdatedContactsBatchStatementBuilder();

        // The two writes are sent as one UNLOGGED batch, so Cassandra keeps no batch log for it
        // and does not promise that both are applied together. Each builder's arguments bind by
        // position and must follow its statement's placeholder order: day, user ID, time here.
        batchBuilder.addToBatch(
                UpdatedContactsPreparedStatementType.ADD_UPDATEDCONTACTS,
             day, csuserId, updateDateTime);
        // The argument order is reversed here (time first, then user ID) to match this statement's
        // placeholders. Both statements reuse the same Date, so updatedcontacts and userinfo
        // record the same instant for this user.
        batchBuilder.addToBatch(
                UpdatedContactsPreparedStatementType.UPD_USERINFO_TIMESTAMP,
             updateDateTime, csuserId);

        sessionDAO.executeStatement(batchBuilder);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /**
     * Retrieve all users within the given day from the updatedcontacts table.
     *
     * @param day Day from which to retrieve rows.
     * @return List containing the users.
     * @throws DMException Thrown if there is a problem reading from updatedcontacts.
     */
    public List<UpdatedUser> getUsers(int day) throws DMException {

        String fcn_name = "getUsers";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        UpdatedContactsPreparedStatementBuilder stBuilder =
          new UpdatedContactsPreparedStatementBuilder(
            UpdatedContactsPreparedStatementType.GET_ALL_UPDATEDCONTACTS, day);

        ResultSet rs = sessionDAO.executeStatement(stBuilder);

        // For a day with no rows this returns an empty list, never null.
        List<UpdatedUser> updatedUsers = new ArrayList<>();

        // Build an UpdatedUser from each row in the result set.
        for (Row row : rs) {

            UpdatedUser updatedUser = createUpdatedUser(row);
            updatedUsers.add(updatedUser);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave , ");
        }

        return updatedUsers;
    }

    /**
     * Delete all users from the given day from the updatedcontacts table.
     *
     * @param day Day from which to delete rows.
     * @throws DMException Thrown if there is a problem deleting from updatedcontacts.
     */
    public void deleteUsers(int day)
    throws DMException {

        String fcn_name = "deleteUsers";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        UpdatedContactsPreparedStatementBuilder stBuilder =
          new UpdatedContactsPreparedStatementBuilder(
            UpdatedContactsPreparedStatementType.DELETE_ALL_UPDATEDCONTACTS, day);

        // Removes every row in the given day's partition in one statement.
        sessionDAO.executeStatement(stBuilder);

        if (isFiner) {
            log.finer(fcn_name + ": leave , ");
        }
    }

    /**
     * Return true if the IS_EMPTY_UPDATEDCONTACTS query returns no rows, false otherwise.
     */
    public boolean isEmptyUpdatedContacts() throws DMException {

        String fcn_name = "isEmptyUpdatedContacts";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        boolean rc =
            isEmptyColumnFamily(UpdatedContactsPreparedStatementType.IS_EMPTY_UPDATEDCONTACTS);

        if (isFiner) {
            log.finer(fcn_name + ": leave , noRows = " + rc);
        }

        return rc;
    }

    /**
     * Truncate the updatedcontacts table.
     *
     * @throws DMException  Thrown if there is a problem truncating updatedcontacts.
     */
    public void truncateUpdatedContacts() throws DMException {

        String fcn_name = "truncateUpdatedContacts";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }
       
        // Unlike deleteUsers, this clears every day, not just one partition.
        truncateColumnFamily(
            UpdatedContactsPreparedStatementType.TRUNCATE_UPDATEDCONTACTS);

        if (isFiner) {
            log.finer(fcn_name + ": leave ");
        }
    }

    /**
     * Updates the data ok flag in userinfo table for the specified user.
     * 
     * @param csuserId  User being updated
     * @param dataok    true=update succeeded, false = update failed
     * @throws DMException
     */
    public void setUserInfoDataOkFlag(long csuserId, boolean dataok)
    throws DMException {
    
        String fcn_name = "setUserInfoDataOkFlag";
        boolean isFiner = log.isFinerEnabled();
    
        if (isFiner) {
            log.finer(fcn_name + ": enter csuserid=" + csuserId + ", dataok=" + dataok);
        }
    
        UpdatedContactsPreparedStatementBuilder stBuilder =
          new UpdatedContactsPreparedStatementBuilder(
            UpdatedContactsPreparedStatementType.UPD_USERINFO_DATAOK_FLAG,
            dataok,csuserId);
    
        // Argument order is dataok first, then user ID, matching the statement's placeholders.
        sessionDAO.executeStatement(stBuilder);    
                        
        if (isFiner) {
            log.finer(fcn_name + ": leave  ");
        }        
    }

    /**
     * Return data ok flag in userinfo table for the specified user.
     */
    public boolean getUserInfoDataOkFlag(long csuserId)
    throws DMException {
            
        String fcn_name = "getUserInfoDataOkFlag";
        boolean isFiner = log.isFinerEnabled();
    
        // If no row is returned, or every row has a null dataok, the method returns true.
        boolean dataok = true;
    
        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }
    
        UpdatedContactsPreparedStatementBuilder stBuilder =
              new UpdatedContactsPreparedStatementBuilder(
            UpdatedContactsPreparedStatementType.GET_USERINFO_DATASOK_FLAG, csuserId);
    
        ResultSet rs = sessionDAO.executeStatement(stBuilder);
            
        boolean rowFound = false;
    
        // The duplicate check only counts rows whose dataok is non-null, because rowFound is set
        // only for them. A row with a null dataok is skipped and does not count toward the
        // "multiple rows" error.
        for (Row row : rs) {
            if (rowFound) {
                throw new DMException(fcn_name +
                    ": multiple UserInfo CF rows were returned from the DB for userid=" + csuserId);
            }
            if (! row.isNull("dataok")) {
                dataok = row.getBool("dataok");
                rowFound = true;
            }
        }           
        if (isFiner) {
            log.finer(fcn_name + ": leave , dataok = " + dataok);
        }
        return dataok;
    
    }

    /**
     * Create UpdatedUser based on the data in the supplied row.
     * 
     * @param row   Row containing Updateduser data.
     * @return      New UpdatedUser instance.
     */
    private UpdatedUser createUpdatedUser(Row row) {

        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "createUpdatedUser";

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        // Retrieve the last update timestamp and convert to a long value.
        Date dateTime = row.getTimestamp("lastupdatedatetime");
        // A missing lastupdatedatetime becomes 0, so a row without a timestamp reports the epoch
        // rather than failing.
        long timestamp = dateTime != null ? dateTime.getTime() : 0;

        // Create a new UpdateUser instance
        UpdatedUser updateUser =
                new UpdatedUser(row.getLong("csuserId"), timestamp);

        if (isFiner) {
            log.finer(fcn_name + ": leave," + " updateUser=" + updateUser);
        }

        return updateUser;
    }

    /**
     * Get the last update timestamp in userinfo table for the specified user.
     * @param csuserId  User for which timestamp is required.
     * @return Long value containing update timestamp or null if no timestamp could be retrieved.
     * @throws DMException
     */
    public Long getUserInfoTimestamp(long csuserId)
    throws DMException {
            
        String fcn_name = "getUserInfoTimestamp";
        boolean isFiner = log.isFinerEnabled();
    
        // Stays null when the user has no row or the column is null, so callers must handle a null
        // Long.
        Long luDateTime = null;
    
        if (isFiner) {
            log.finer(fcn_name + ": enter with csuserId: " + csuserId);
        }

        UpdatedContactsPreparedStatementBuilder stBuilder =
            new UpdatedContactsPreparedStatementBuilder(
                UpdatedContactsPreparedStatementType.GET_USERINFO_TIMESTAMP, csuserId);

        ResultSet rs = sessionDAO.executeStatement(stBuilder);
            
        boolean rowFound = false;
    
        // As in getUserInfoDataOkFlag, only rows with a non-null lastupdatedatetime count toward
        // the multiple-rows error.
        for (Row row : rs) {
            if (rowFound) {
                throw new DMException(fcn_name +
                    ": multiple UserInfo CF rows were returned from the DB for userid = " + csuserId);
            }
            if (! row.isNull("lastupdatedatetime")) {
                Date lastUpdateDateTime = row.getTimestamp("lastupdatedatetime");
                // The long/int ternary widens to long and is then boxed into Long. Because isNull
                // was checked just above, the 0 branch is not taken for a row that reached this
                // point.
                luDateTime = lastUpdateDateTime != null ? lastUpdateDateTime.getTime() : 0;
                rowFound = true;
            }
        }           
        if (isFiner) {
            log.finer(fcn_name + ": leave , luDateTime = " + luDateTime);
        }
        return luDateTime;
    }

    /**
     * Return true if user info table is empty, false otherwise.
     */
    public boolean isEmptyUserInfo() throws DMException {

        String fcn_name = "isEmptyUserInfo";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        boolean rc =
            isEmptyColumnFamily(UpdatedContactsPreparedStatementType.IS_EMPTY_USERINFO);

        if (isFiner) {
            log.finer(fcn_name + ": leave , noRows = " + rc);
        }

        return rc;
    }

    /**
     * Truncate the userinfo table.
     *
     * @throws DMException  Thrown if there is a problem truncating userinfo.
     */
    public void truncateUserInfo() throws DMException {

        String fcn_name = "truncateUserInfo";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        // Clears all of userinfo, including the timestamps and dataok flags read by the getters
        // above.
        truncateColumnFamily(
            UpdatedContactsPreparedStatementType.TRUNCATE_USERINFO);

        if (isFiner) {
            log.finer(fcn_name + ": leave ");
        }
    }

    /**
     * Deletes all rows from a column family.
     *
     * @param  statementType Statement type whose statement truncates the
     *                       column family.
     * @throws DMException   Thrown if there is a problem truncating the column family.
     */
    public void truncateColumnFamily(
        UpdatedContactsPreparedStatementType statementType)
    throws DMException {

        String fcn_name = "truncateColumnFamily";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        long startTime = 0, prepTime = 0;

        if (isFiner) {
            log.finer(fcn_name + ": enter, statementType=" + statementType);
        }

        // Timing is measured only when FINEST logging is enabled. Otherwise startTime and prepTime
        // stay 0 and are never read.
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }

        UpdatedContactsPreparedStatementBuilder stBuilder =
          new UpdatedContactsPreparedStatementBuilder(statementType);

        if (isFinest) {
            prepTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getPreparedStatement took " +
              (prepTime - startTime) + "ms");
        }

        sessionDAO.executeStatement(stBuilder);

        // This timestamp is taken even when FINEST is off. It is taken again inside the branch, so
        // the logged duration runs from prepTime to after execution.
        long endTime = System.currentTimeMillis();

        if (isFinest) {
            endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": executeStatement took " +
             (endTime - prepTime) + "ms");
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /**
     * Returns 'true' if UpdatedContactsPreparedStatementType of statement contains no rows.
     *
     * @param statementType Statement Type for query.
     * @return True implies empty.
     * @throws DMException  Thrown if there is a problem.
     */
    public boolean isEmptyColumnFamily(
        UpdatedContactsPreparedStatementType statementType)
    throws DMException {

        String fcn_name = "isEmptyColumnFamily";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        long startTime = 0, prepTime = 0;

        if (isFiner) {
            log.finer(fcn_name + ": enter, statementType=" + statementType);
        }

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }

        UpdatedContactsPreparedStatementBuilder stBuilder =
          new UpdatedContactsPreparedStatementBuilder(statementType);

        if (isFinest) {
            prepTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getPreparedStatement took " +
              (prepTime - startTime) + "ms");
        }

        ResultSet rs = sessionDAO.executeStatement(stBuilder);

        // Taken even when FINEST is off, and taken again inside the branch before it is logged.
        long endTime = System.currentTimeMillis();

        if (isFinest) {
            endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": executeStatement took " +
             (endTime - prepTime) + "ms");
        }

        // True when the query returned no rows.
        boolean noRows = rs.isExhausted();
        
        if (isFiner) {
            log.finer(fcn_name + ": leave , noRows = " + noRows);
        }

        return noRows;
    }

    /**
     * @return a UserStoreKeyspaceBuilder fixed to the 'global_dc' keyspace.
     */
    private static UserStoreKeyspaceBuilder createKeyspaceBuilder() {
        // Every statement in this DAO, single or batched, resolves to the fixed "global_dc"
        // keyspace. A new builder is created on each call.
        return new NullUserStoreKeyspaceBuilder(
                new UserStoreKeyspace("global_dc"));
    }
}
