/*
 * Turns each CallHistoryPreparedStatementType into CQL text by joining a base clause for the
 * calllog or calllogids table with a WHERE, LIMIT or TTL suffix. The text is then passed with the
 * keyspace builder to the inherited prepareQuery, whose result is returned. The calllog statements
 * read, write and delete rows by set_id and id. The calllogids statements keep a collection column
 * ids per set_id, adding or removing elements, and page through its distinct set_ids.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class CallHistoryPreparedStatements extends PreparedStatements<CallHistoryPreparedStatementType> {

    /**
     * Both table names keep the literal __KEYSPACE__ prefix, so every query built here reaches
     * prepareQuery with that token in place next to the keyspace builder.
     */
    private static final String CALLLOG_CF = "__KEYSPACE__.calllog";

    private static final String CALLLOGIDS_CF = "__KEYSPACE__.calllogids";

    /**
     * The INSERT base has no column list; each insert case appends its own list and matching
     * VALUES markers.
     */
    private static final String ADD_CALLHISTORY_QRY = "INSERT INTO " + CALLLOG_CF;

    /**
     * Ends at "ids=ids" so a case appends "+?" to add elements or "-?" to remove them, e.g.
     * "UPDATE __KEYSPACE__.calllogids SET ids=ids+? WHERE set_id=?", whose first bound value is
     * the ids and the second the set_id.
     */
    private static final String UPD_CALLLOGIDS_QRY = "UPDATE " + CALLLOGIDS_CF + " SET ids=ids";

    /**
     * This order sets the column positions in every result of GET_CALLHISTORY_QRY and of the
     * is_global_migrated variant, which adds that flag as a twelfth column.
     */
    private static final String GET_CALLHISTORY_FIELDS = "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,avext";

    private static final String GET_CALLHISTORY_QRY = "SELECT " + GET_CALLHISTORY_FIELDS + " FROM " + CALLLOG_CF;
    
    /**
     * to get the migrate flag field to check if the data migrated to global cassandra or not.
     */
    private static final String GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED = "SELECT " + GET_CALLHISTORY_FIELDS + ", is_global_migrated FROM " + CALLLOG_CF;
    private static final String GET_CALLLOGIDS_QRY = "SELECT ids FROM " + CALLLOGIDS_CF;

    private static final String DELETE_CALLLOG_QRY = "DELETE FROM " + CALLLOG_CF;

    private static final String DELETE_CALLLOGIDS_QRY = "DELETE FROM " + CALLLOGIDS_CF;

    // SetIDs which are distinct
    private static final String SELECT_COMMPROF_SETIDS = "SELECT DISTINCT set_id from " + CALLLOGIDS_CF;

    /**
     * This table carries the __KEYSPACE__ prefix, so it resolves against the target keyspace.
     */
    private static final String SELECT_COUNT_CALLLOGIDS = "SELECT count(*) FROM " + CALLLOGIDS_CF;
    
    /** Enabling the is_global_migrated true with infinite TTL. */
    private static final String USING_NO_TTL = "using TTL 0";

    /**
     * Spaces on both sides are needed because it is appended directly after clause text that has
     * no trailing space.
     */
    private static final String LIMIT = " LIMIT ";

    // Number of CALLLOG Ids to be Read for Token based Call History Migration
    private static final int CHUNK_SIZE = 500;

    /**
     * Hands the statement-type enum class and the session DAO to the PreparedStatements base.
     */
    public CallHistoryPreparedStatements(SessionDAO dao) {
        super(CallHistoryPreparedStatementType.class, dao);
    }

    @Override
    public PreparedStatement prepareStatement(CallHistoryPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder)
        throws DMException {
        StringBuilder query = new StringBuilder();
        switch (queryType) {
            case ADD_CALLLOG: {
                query.append(ADD_CALLHISTORY_QRY);
                // Twelve columns for twelve markers; values bind in this order, which differs from
                // the SELECT column order.
                query.append(" (set_id,id,duration,bridged,privacy,datetime,dialog_id,local_number,number,name,type,avext)");
                query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                break;
            }
            case ADD_CALLLOGIDS: {
                query.append(UPD_CALLLOGIDS_QRY);
                query.append("+? WHERE set_id=?");
                break;
            }
            case DELETE_CALLLOGIDS_SETID: {
                query.append(DELETE_CALLLOGIDS_QRY);
                query.append(" WHERE set_id=?");
                break;
            }
            case DELETE_CALLLOGIDS_SETID_ID: {
                query.append(UPD_CALLLOGIDS_QRY);
                // Despite the DELETE name this is an UPDATE that removes the bound ids from the
                // collection for one set_id, leaving the row in place.
                query.append("-? WHERE set_id=?");
                break;
            }
            case DELETE_CALLLOG_SETID_AND_ID_GREATER_THAN: {
                query.append(DELETE_CALLLOG_QRY);
                // Removes every calllog row of the set_id whose id is above the second bound
                // value.
                query.append(" WHERE set_id=? AND id > ?");
                break;
            }
            case DELETE_CALLLOG_SETID_AND_ID_EQUALS: {
                query.append(DELETE_CALLLOG_QRY);
                query.append(" WHERE set_id=? AND id=?");
                break;
            }
            case DELETE_ALL_CALLLOG_SETID: {
                query.append(DELETE_CALLLOG_QRY);
                query.append(" WHERE set_id=?");
                break;
            }
            case GET_CALLLOG: {
                query.append(GET_CALLHISTORY_QRY);
                query.append(" WHERE set_id=?");
                break;
            }
            case GET_CALLLOGIDS: {
                query.append(GET_CALLLOGIDS_QRY);
                query.append(" WHERE set_id=?");
                break;
            }
            case GET_CALLLOG_LIMIT: {
                query.append(GET_CALLHISTORY_QRY);
                query.append(" WHERE set_id=?");
                // Yields " LIMIT ?", so the row limit binds as the second value after set_id.
                query.append(LIMIT + "?");
                break;
            }
            case GET_SETID_CALLLOGIDS: {
                query.append(SELECT_COMMPROF_SETIDS);
                // The chunk size is concatenated into the text, giving " LIMIT 500", so the page
                // size cannot be changed per call; this reads the first page of distinct set_ids.
                query.append(LIMIT + CHUNK_SIZE);
                break;
            }
            case GET_SETID_CALLLOGIDS_TOKEN: {
                query.append(SELECT_COMMPROF_SETIDS);
                // Binding a set_id returns up to 500 distinct set_ids whose token is greater than
                // that set_id's token, so passing the last one from a page yields the next page.
                query.append(" WHERE token(set_id) > token(?)");
                query.append(LIMIT + CHUNK_SIZE);
                break;
            }
            case GET_USERID_COUNT_CALLLOGIDS: {
                query.append(SELECT_COUNT_CALLLOGIDS);
                // Counts the calllogids rows for one set_id; ALLOW FILTERING is part of the text.
                query.append(" WHERE set_id = ? ALLOW FILTERING");
                break;
            }
            case GET_MIGRATION_CALLLOG : {
                query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
                query.append(" WHERE set_id=? AND id = ?");                
                break;
            }
            case SET_MIGRATION_CALLLOG: {
                query.append(ADD_CALLHISTORY_QRY);
                // Writes only the key, datetime and flag columns; the other calllog columns are
                // not part of this insert.
                query.append(" (set_id,id,datetime,is_global_migrated)");
                query.append(" VALUES(?, ?, ?, ?)");
                // TTL 0 makes the written cells never expire.
                query.append(USING_NO_TTL);                
                break;
            }
            case CLEAR_MIGRATION_CALLLOG : {
                query.append(DELETE_CALLLOG_QRY);
                // The text is identical to DELETE_CALLLOG_SETID_AND_ID_EQUALS: one row removed by
                // set_id and id.
                query.append(" WHERE set_id=? AND id=?");
                break;
            }
            case GET_CALLLOG_WITH_GLOBALMIGRATED: {
                query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
                query.append(" WHERE set_id=?");
                break;
            }
            case GET_CALLLOG_LIMIT_WITH_GLOBALMIGRATED: {
                query.append(GET_CALLHISTORY_QRY_WITH_GLOBALMIGRATED);
                query.append(" WHERE set_id=?");
                query.append(LIMIT + "?");
                break;
            }
            default:
                break;
        }
        return prepareQuery(query.toString(), keyspaceBuilder);
    }

}
