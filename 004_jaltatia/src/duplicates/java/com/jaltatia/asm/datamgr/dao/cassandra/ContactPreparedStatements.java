/*
 * Builds the CQL text for each ContactPreparedStatementType against the contact and
 * smgr_contact_ref tables and hands it to prepareQuery, which returns the PreparedStatement. Table
 * names carry a __KEYSPACE__ prefix in place of a real keyspace name, and prepareQuery receives
 * the keyspaceBuilder along with the text. The column lists are shared constants, so SELECT column
 * order matches INSERT order. The two smgr helper methods build text that both the plain and the
 * conditional variants reuse. Callers bind values in the order each case lays out its
 * placeholders.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class ContactPreparedStatements extends PreparedStatements<ContactPreparedStatementType> {
    private static final String COMMA = ", ";
    private static final String FROM = " FROM ";
    private static final String IF = " IF ";
    private static final String IF_NOT_EXISTS = " IF NOT EXISTS ";
    private static final String SET = " SET ";

    private static final String COUNT = " count(*) ";

    private static final String CONTACT_CF = "__KEYSPACE__.contact";
    /**
     * Shared tail of the add and update column lists, 25 columns; adding or removing one means
     * changing the marker count in both the ADD_CONTACT and the UPDATE_CONTACT VALUES lists.
     */
    private static final String COMMON_ADD_AND_UPDATE_CONTACT_FIELDS = "displaynamelocal, firstnamelocal, lastnamelocal, " +
            "displaynameascii, firstnameascii, lastnameascii, " +
            "preferredlanguage, alias, notes, isbuddy, videocapable, primarynumber, " +
            "csuserid, cscontactid, endpointdata, ppmaddress, cscontactlistmemberid, csprivatecontactinfoid, " +
            "manager, pictureurl, favourite, " +
            "instantconnection, servicedata, handles, addresses";
    /**
     * 5 key and timestamp columns plus the 25 shared ones give 30, matching the 30 markers in
     * ADD_CONTACT.
     */
    private static final String ALL_ADD_CONTACT_FIELDS = "ownercsuserid, id, type, " +
            "createddatetime, updatedatetime, " + COMMON_ADD_AND_UPDATE_CONTACT_FIELDS;

    /**
     * Leaves out createddatetime, giving 29 columns; a Cassandra INSERT writes only the columns it
     * names, so an update through this list keeps the stored creation time.
     */
    private static final String ALL_UPDATE_CONTACT_FIELDS = "ownercsuserid, id, type, " +
            "updatedatetime, " + COMMON_ADD_AND_UPDATE_CONTACT_FIELDS;

    private static final String ADD_CONTACT_QRY = "INSERT INTO " + CONTACT_CF;

    private static final String DELETE_CONTACT_QRY = "DELETE FROM " + CONTACT_CF;

    /**
     * Selects in ALL_ADD_CONTACT_FIELDS order, so a row from GET_CONTACT or GET_ALL_CONTACTS has
     * ownercsuserid at index 0, id at 1, type at 2, and so on.
     */
    public static final String GET_CONTACT_QRY = "SELECT " + ALL_ADD_CONTACT_FIELDS + FROM + CONTACT_CF;

    public static final String GET_CONTACT_COUNT_QRY = "SELECT " + COUNT + FROM + CONTACT_CF;

    /**
     * No WHERE clause, so this statement takes no bound values.
     */
    private static final String GET_OWNERCSUSERIDS = "SELECT DISTINCT ownercsuserid FROM " + CONTACT_CF;
    
    private static final String SMGR_CONTACT_REF_CF = "__KEYSPACE__.smgr_contact_ref";
    private static final String ADD_SMGR_CONTACT_REF_FIELDS = "ownercsuserid, " +
            "rectype, recid, updatedatetime, " +
            "clmid, contactid";

    private static final String ADD_SMGR_CONTACT_REF_QRY = "INSERT INTO " + SMGR_CONTACT_REF_CF;

    private static final String DELETE_SMGR_CONTACT_REF_QRY = "DELETE FROM " + SMGR_CONTACT_REF_CF;

    private static final String GET_SMGR_CONTACT_REF_QRY = "SELECT " + ADD_SMGR_CONTACT_REF_FIELDS + FROM +
            SMGR_CONTACT_REF_CF;

    private static final String UPDATE_SMGR_CONTACT_REF_QRY = "UPDATE " + SMGR_CONTACT_REF_CF;


    public ContactPreparedStatements(SessionDAO dao) {
        super(ContactPreparedStatementType.class, dao);
    }

    @Override
    public PreparedStatement prepareStatement(ContactPreparedStatementType queryType,
                                              UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {

        StringBuilder query = new StringBuilder();

        switch (queryType) {
            /**
             * add contact
             */
            case ADD_CONTACT:
            query.append(ADD_CONTACT_QRY);
            query.append(" (");
            query.append(ALL_ADD_CONTACT_FIELDS);
            query.append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); // 30 VALUES
            break;
            /**
             * add smgr contact ref
             */
            case ADD_SMGR_CONTACT_REF:
                query.append(buildSmgrContactRefAddQuery());
                break;
            // Appending IF NOT EXISTS makes this a Cassandra lightweight transaction: an existing
            // row with the same key is left unchanged, and the result reports the write as not
            // applied.
            case ADD_SMGR_CONTACT_REF_IF_NOT_EXISTS:
                query.append(buildSmgrContactRefAddQuery());
                //add if not exists 
                query.append(IF_NOT_EXISTS);
                break;
            case DELETE_CONTACT:
                query.append(DELETE_CONTACT_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                query.append(" AND id=?");
                break;
                
            case DELETE_ALL_CONTACTS:
                query.append(DELETE_CONTACT_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                break;
                
            case DELETE_SMGR_CONTACT_REF:
                query.append(DELETE_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append( "ownercsuserid=?");
                query.append(" AND rectype=?");
                query.append( " AND recid=?");
                break;
            case DELETE_ALL_SMGR_CONTACT_REFS:
                query.append(DELETE_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                break;
            case GET_CONTACT:
                query.append(GET_CONTACT_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=? AND id=?");
                break;
            case GET_ALL_CONTACTS:
                query.append(GET_CONTACT_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                break;

            // ALLOW FILTERING lets Cassandra run this count even when the filtered column can't
            // serve as a direct key lookup, at the cost of scanning.
            case GET_CONTACTS_COUNT:
                query.append(GET_CONTACT_COUNT_QRY);
                query.append(" WHERE ");
                query.append("csuserId=?");
                query.append(" ALLOW FILTERING");
                break;
            case GET_SMGR_CONTACT_REFS:
                query.append(GET_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                query.append(" AND rectype=?");
                query.append(" AND recid =?");
                break;
            case GET_SMGR_CONTACT_REFS_BY_RECTYPE:
                query.append(GET_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                query.append(" AND rectype=?");
                break;
            case GET_SMGR_CONTACT_REFS_BY_CONTACT_ID:
                query.append(GET_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                query.append(" AND contactid=?");
                break;
            case GET_SMGR_CONTACT_REFS_BY_OWNER_ID:
                query.append(GET_SMGR_CONTACT_REF_QRY);
                query.append(" WHERE ");
                query.append("ownercsuserid=?");
                break;

            /**
             * update contact
             * will allow override in primary key, so use insert command
             * (if need to partially update, will set the updated date time when constructing
             * the query parameters)
             */
            case UPDATE_CONTACT:
            // Binds 29 values: ownercsuserid, id, type, updatedatetime, then the 25 shared fields
            // in COMMON_ADD_AND_UPDATE_CONTACT_FIELDS order.
            query.append(ADD_CONTACT_QRY);
            query.append(" (");
            query.append(ALL_UPDATE_CONTACT_FIELDS);
            query.append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); // 29 VALUES
            break;
            /**
             * update smgr contact ref, add if doesn't exist
             */
            case UPDATE_SMGR_CONTACT_REF:
                query.append(buildSmgrContactRefUpdateQuery());
                break;
            // The IF clause turns the update into a lightweight transaction whose last marker is a
            // second updatedatetime. Seven values are bound, e.g. (clmid, contactid, t, owner,
            // rectype, recid, t), and the write applies only when the stored time differs from t.
            case UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL:
                query.append(buildSmgrContactRefUpdateQuery());
                //add if
                query.append(IF);
                query.append("updatedatetime!=?");
                break;
            case GET_OWNERCSUSERIDS:
                query.append(GET_OWNERCSUSERIDS);
                break;
            default:
                break;
        }

        return prepareQuery(query.toString(), keyspaceBuilder);
    }

    /**
     * Returns a new builder on each call, so a caller can append IF NOT EXISTS without changing
     * the text other cases use; its six markers follow ADD_SMGR_CONTACT_REF_FIELDS order.
     */
    public StringBuilder buildSmgrContactRefAddQuery() {
        StringBuilder query = new StringBuilder();
        query.append(ADD_SMGR_CONTACT_REF_QRY);
        query.append(" (");
        query.append(ADD_SMGR_CONTACT_REF_FIELDS);
        query.append(")");
        query.append(" VALUES(");
        query.append("?, ?, ?, ?, ?, ?");
        query.append(")");
        return query;
    }

    /**
     * SET values come first and key values last: clmid, contactid, updatedatetime, then
     * ownercsuserid, rectype, recid. That order differs from the insert order, so binding code for
     * the two can't be shared.
     */
    public StringBuilder buildSmgrContactRefUpdateQuery() {
        StringBuilder query = new StringBuilder();
        query.append(UPDATE_SMGR_CONTACT_REF_QRY);
        query.append(SET);
        query.append("clmid=?");
        query.append(COMMA);
        query.append("contactid=?");
        query.append(COMMA);
        query.append("updatedatetime=?");
        query.append(" WHERE ");
        query.append("ownercsuserid=?");
        query.append(" AND rectype=?");
        query.append(" AND recid =?");
        return query;
    }
}
