/*
 * Builds the CQL text for each UpdatedContactsPreparedStatementType and hands it to the inherited
 * prepareQuery to get a driver PreparedStatement. Both tables sit in the fixed global_dc keyspace,
 * so the query text does not depend on any user store keyspace. Most cases build their text inline
 * with ? bind markers, which callers must fill in the order shown.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class UpdatedContactsPreparedStatements extends PreparedStatements <UpdatedContactsPreparedStatementType> {
    /**
     * Every table name below is qualified with this keyspace, so the statements do not rely on a
     * session's current keyspace.
     */
    public static final String KEYSPACE = "global_dc";
    private static final String UPDATEDCONTACTS_CF = KEYSPACE + ".updatedcontacts";
    private static final String USERINFO_CF = KEYSPACE + ".userinfo";
    
    private static final String ADD_UPDATEDCONTACTS_QRY = "INSERT INTO" + " " + UPDATEDCONTACTS_CF;
    private static final String DELETE_UPDATEDCONTACTS_QRY = "DELETE FROM" +  " " + UPDATEDCONTACTS_CF;

    public static final String  GET_UPDATEDCONTACTS_QRY = "SELECT" +
                                                  " " + "day,csuserid,lastupdatedatetime " +
                                                  " "+"FROM"+" "+
                                                  " " + UPDATEDCONTACTS_CF;

    /**
     * Reads at most one csuserid, so a caller can tell an empty table from a non-empty one by
     * whether any row comes back.
     */
    public static final String  IS_EMPTY_UPDATEDCONTACTS_QRY =
            "SELECT" + " "+ "csuserid" +" "+"FROM"+ " " +
                    UPDATEDCONTACTS_CF + " LIMIT 1;";
    public static final String  TRUNCATE_UPDATEDCONTACTS_QRY = "TRUNCATE" +  " " + UPDATEDCONTACTS_CF;

    public static final String UPD_USERINFO_QRY = "UPDATE" + " " + USERINFO_CF;
    public static final String  GET_USERINFO_DATAOK_QRY = "SELECT" +
            " " + "dataok FROM " + USERINFO_CF;
    public static final String  GET_USERINFO_TIMESTAMP_QRY = "SELECT" +
            " " + "lastupdatedatetime FROM " + USERINFO_CF;

    public static final String  IS_EMPTY_USERINFO_QRY =
            "SELECT" + " "+ "csuserid" +" "+"FROM"+ " " +
                    USERINFO_CF + " LIMIT 1;";
    public static final String  TRUNCATE_USERINFO_QRY = "TRUNCATE" +  " " + USERINFO_CF;
    /**
     * Hands the enum class and the DAO to the PreparedStatements base class.
     */
    public UpdatedContactsPreparedStatements (SessionDAO dao) {
        super(UpdatedContactsPreparedStatementType.class, dao);
    }

    /**
     * keyspaceBuilder is not read here because both tables live in global_dc.
     */
    @Override
    protected PreparedStatement prepareStatement(UpdatedContactsPreparedStatementType queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException
    {
        StringBuilder query = new StringBuilder();
        switch (queryType)
        {
            // Bind markers in order: day, csuserid, lastupdatedatetime; binding (d, 42, t) writes
            // one row for user 42 on day d.
            case ADD_UPDATEDCONTACTS:
                query.append("INSERT INTO").append(" ").append(UPDATEDCONTACTS_CF);
                query.append(" (day,csuserid,lastupdatedatetime)");
                query.append(" VALUES(?, ?, ?)");
                break;
            // Returns every contact row for the bound day; DELETE_ALL_UPDATEDCONTACTS below
            // removes the same set of rows.
            case GET_ALL_UPDATEDCONTACTS: {
                query.append("SELECT");
                query.append(" day,csuserid,lastupdatedatetime ");
                query.append(" FROM " + " ").append(UPDATEDCONTACTS_CF);
                query.append(" WHERE day=?");
                break;
            }
            case DELETE_ALL_UPDATEDCONTACTS:
                query.append("DELETE");
                query.append(" FROM").append(" ").append(UPDATEDCONTACTS_CF);
                query.append(" WHERE day=?");
                break;
            case IS_EMPTY_UPDATEDCONTACTS:
                query.append(IS_EMPTY_UPDATEDCONTACTS_QRY);
                break;
            case TRUNCATE_UPDATEDCONTACTS:
                query.append(TRUNCATE_UPDATEDCONTACTS_QRY);
                break;

            // Both userinfo updates bind the new value first and csuserid second; for example,
            // (true, 42) sets dataok for user 42.
            case UPD_USERINFO_TIMESTAMP:
                query.append("UPDATE").append(" ").append(USERINFO_CF);
                query.append(" SET lastupdatedatetime=? WHERE csuserid = ?");
                break;
            case UPD_USERINFO_DATAOK_FLAG:
                query.append("UPDATE").append(" ").append(USERINFO_CF);
                query.append(" SET dataok=? WHERE csuserid = ?");
                break;
            // Each userinfo read looks up one user by csuserid and returns only the column it
            // names.
            case GET_USERINFO_DATASOK_FLAG: {
                query.append("SELECT").append(" dataok FROM ");
                query.append( USERINFO_CF);
                query.append(" WHERE csuserid = ?");
                break;
            }
            case GET_USERINFO_TIMESTAMP: {
                query.append("SELECT").append(" lastupdatedatetime FROM ");
                query.append( USERINFO_CF);
                query.append(" WHERE csuserid = ?");
                break;
            }
            case IS_EMPTY_USERINFO:
                query.append(IS_EMPTY_USERINFO_QRY);
                break;
            case TRUNCATE_USERINFO:
                query.append(TRUNCATE_USERINFO_QRY);
                break;
            // Every current enum constant has its own case above, so none of them reaches this
            // branch.
            default:
                break;
        }
        return prepareQuery(query.toString());
    }


}
