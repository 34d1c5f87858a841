/*
 * Builds the CQL text for each ContactPreparedStatementType against two tables, contact and
 * smgr_contact_ref, and hands it to the inherited prepareQuery together with the caller's keyspace
 * builder. Column lists are assembled once as static strings, and each switch case adds a WHERE
 * clause, a VALUES list or a condition to them. Callers must bind values in the exact order the
 * column list or clause names them.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.ContactDAO;
import com.datastax.driver.core.PreparedStatement;

public class ContactPreparedStatements extends
		PreparedStatements<ContactPreparedStatementType> {
	private static final String COMMA = ", ";
	private static final String FROM = " FROM ";
	private static final String IF = " IF ";
	private static final String IF_NOT_EXISTS = " IF NOT EXISTS ";
	private static final String SET = " SET ";
	private static final String COUNT = " count(*) ";

	/* ---------- contact column family, field and query definitions ---------- */

	private static final String CONTACT_CF = "__KEYSPACE__.contact";

	/**
	 * Columns shared by the add and update statements, 25 in all; appending here changes every
	 * statement built from it and requires one more placeholder in both VALUES lists.
	 */
	private static final String COMMON_ADD_AND_UPDATE_CONTACT_FIELDS = "" + "displaynamelocal"
			+ COMMA + "firstnamelocal" + COMMA + "lastnamelocal" + COMMA
			+ "displaynameascii" + COMMA + "firstnameascii" + COMMA
			+ "lastnameascii" + COMMA + "preferredlanguage" + COMMA + "alias"
			+ COMMA + "notes" + COMMA + "isbuddy" + COMMA + "videocapable"
			+ COMMA + "primarynumber" + COMMA + "csuserid" + COMMA
			+ "cscontactid" + COMMA + "endpointdata" + COMMA + "ppmaddress"
			+ COMMA + "cscontactlistmemberid" + COMMA + "csprivatecontactinfoid" + COMMA
			+ "manager" + COMMA + "pictureurl" + COMMA + "favourite" + COMMA
			+ "instantconnection" + COMMA + "servicedata" + COMMA + "handles"
			+ COMMA + "addresses";

	/**
	 * Five key and timestamp columns followed by the 25 shared ones, giving 30 columns and the 30
	 * placeholders of ADD_CONTACT.
	 */
	private static final String ALL_ADD_CONTACT_FIELDS = "" + "ownercsuserid"
			+ COMMA + "id" + COMMA + "type" + COMMA + "createddatetime" + COMMA
			+ "updatedatetime" + COMMA + COMMON_ADD_AND_UPDATE_CONTACT_FIELDS;
	private static final String SPECIAL_CONTACT_FIELDS = "is_global_migrated";
	/**
	 * Same 30 columns as ALL_ADD_CONTACT_FIELDS plus is_global_migrated last, so results from the
	 * special reads carry 31 columns.
	 */
	private static final String ALL_CONTACT_FIELDS_SPECIAL = "" + 
			"ownercsuserid" + COMMA + "id" + COMMA + "type" + COMMA + "createddatetime" + COMMA
			+ "updatedatetime" + COMMA + COMMON_ADD_AND_UPDATE_CONTACT_FIELDS + COMMA + SPECIAL_CONTACT_FIELDS ;

	/**
	 * Leaves out createddatetime, so the 29-column UPDATE_CONTACT insert does not write it.
	 */
	private static final String ALL_UPDATE_CONTACT_FIELDS = "" + "ownercsuserid"
			+ COMMA + "id" + COMMA + "type" + COMMA + "updatedatetime" + COMMA
			+ COMMON_ADD_AND_UPDATE_CONTACT_FIELDS;

	private static final String ADD_CONTACT_QRY = "INSERT INTO " + CONTACT_CF;

	private static final String DELETE_CONTACT_QRY = "DELETE FROM " + CONTACT_CF;

	public static final String GET_CONTACT_QRY = "SELECT " + ALL_ADD_CONTACT_FIELDS
			+ FROM + CONTACT_CF;
	
	public static final String GET_CONTACT_WITH_SPECIAL_QRY = "SELECT " + ALL_CONTACT_FIELDS_SPECIAL
			+ FROM + CONTACT_CF;
	public static final String GET_CONTACT_COUNT_QRY = "SELECT " + COUNT + FROM + CONTACT_CF;
	private static final String GET_OWNERCSUSERIDS = "SELECT DISTINCT ownercsuserid FROM " + CONTACT_CF;

	/* ---------- smgr_contact_ref column family, field and query definitions ---------- */

	private static final String SMGR_CONTACT_REF_CF = "__KEYSPACE__.smgr_contact_ref";

	/**
	 * Order here is also the bind order for the six placeholders built by
	 * buildSmgrContactRefAddQuery.
	 */
	private static final String ADD_SMGR_CONTACT_REF_FIELDS = "" + "ownercsuserid"
			+ COMMA + "rectype" + COMMA + "recid" + COMMA + "updatedatetime"
			+ COMMA + "clmid" + COMMA + "contactid";

	private static final String ADD_SMGR_CONTACT_REF_QRY = "INSERT INTO "
			+ SMGR_CONTACT_REF_CF;

	private static final String DELETE_SMGR_CONTACT_REF_QRY = "DELETE FROM "
			+ SMGR_CONTACT_REF_CF;

	private static final String GET_SMGR_CONTACT_REF_QRY = "SELECT "
			+ ADD_SMGR_CONTACT_REF_FIELDS + FROM + SMGR_CONTACT_REF_CF;

	private static final String UPDATE_SMGR_CONTACT_REF_QRY = "UPDATE "
			+ SMGR_CONTACT_REF_CF;

	// Just to sub-class from PreparedStatements
	// and use methods such as prepareQuery
	public ContactPreparedStatements(SessionDAO dao) {
		super(ContactPreparedStatementType.class, dao);
	}
	
	// Override default method
	@Override
	public PreparedStatement prepareStatement(
			ContactPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
		StringBuilder query = new StringBuilder();

		switch(queryType) {
		case ADD_CONTACT:
			// Bind 30 values: ownercsuserid, id, type, createddatetime and updatedatetime, then
			// the shared columns in declared order.
			query.append(ADD_CONTACT_QRY).append(" (" + ALL_ADD_CONTACT_FIELDS + ")");
			query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); break; /*order should be same as ALL_ADD_CONTACT_FIELDS */
		case UPDATE_CONTACT:
			// A CQL INSERT acts as an upsert, so this rewrites the listed 29 columns of the row
			// keyed by ownercsuserid and id, and createddatetime is left out of the write.
			query.append(ADD_CONTACT_QRY).append(" (" + ALL_UPDATE_CONTACT_FIELDS + ")");
			query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); break;/*order should be same as ALL_UPDATE_CONTACT_FIELDS */
		case DELETE_CONTACT:
			query.append(DELETE_CONTACT_QRY).append(" WHERE ownercsuserid=? AND id=?"); break;

		case DELETE_ALL_CONTACTS:
			query.append(DELETE_CONTACT_QRY).append(" WHERE ownercsuserid=?");
			break;
			
		case GET_CONTACT:
			query.append(GET_CONTACT_QRY).append(" WHERE ownercsuserid=? AND id=?"); break;
		case GET_ALL_CONTACTS:
			// id>? lets a caller read an owner's contacts in pages by binding the last id already
			// read.
			query.append(GET_CONTACT_QRY).append(" WHERE ownercsuserid=? AND id>?"); break;
			
		case GET_CONTACT_WITH_SPECIAL_CONTACT:
			// The value returned by ContactDAO.getMinTimeUUID() is written into the text when the
			// statement is prepared, so one bound id fetches that row together with the row at the
			// fixed id.
			query.append(GET_CONTACT_WITH_SPECIAL_QRY).append(" WHERE ownercsuserid=? AND id IN (" + ContactDAO.getMinTimeUUID() + ",?)"); break;
		case GET_ALL_CONTACTS_WITH_SPECIAL_CONTACT:
			query.append(GET_CONTACT_WITH_SPECIAL_QRY).append(" WHERE ownercsuserid=?"); break;
			
		case GET_CONTACTS_COUNT:
			// This case filters on csuserId rather than ownercsuserid; ALLOW FILTERING makes
			// Cassandra run such a predicate by scanning instead of rejecting it.
			query.append(GET_CONTACT_COUNT_QRY).append(" WHERE csuserId=? ALLOW FILTERING"); break;

		case ADD_SMGR_CONTACT_REF:
			query.append(buildSmgrContactRefAddQuery()); break;
		case ADD_SMGR_CONTACT_REF_IF_NOT_EXISTS:
			// IF NOT EXISTS makes the insert a lightweight transaction that writes only when no
			// row with the same key exists.
			query.append(buildSmgrContactRefAddQuery()).append(IF_NOT_EXISTS); break;
		case DELETE_ALL_SMGR_CONTACT_REFS:
			query.append(DELETE_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=?");
			break;
		case DELETE_SMGR_CONTACT_REF:
			query.append(DELETE_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=? AND rectype=? AND recid=?"); break;

		case GET_SMGR_CONTACT_REFS:
			query.append(GET_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=? AND rectype=? AND recid =?"); break;
		case GET_SMGR_CONTACT_REFS_BY_CONTACT_ID:
			query.append(GET_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=? AND contactid=?"); break;
		case GET_SMGR_CONTACT_REFS_BY_RECTYPE:
			query.append(GET_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=? AND rectype=?"); break;
		case GET_SMGR_CONTACT_REFS_BY_OWNER_ID:
			query.append(GET_SMGR_CONTACT_REF_QRY).append(" WHERE ownercsuserid=?"); break;

		case UPDATE_SMGR_CONTACT_REF:
			query.append(buildSmgrContactRefUpdateQuery()); break;
		case UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL:
			// Bind order is clmid, contactid, updatedatetime, ownercsuserid, rectype, recid, then
			// the updatedatetime to compare; the write applies only when the stored updatedatetime
			// differs from that value.
			query.append(buildSmgrContactRefUpdateQuery()).append(IF).append("updatedatetime" + "!=?"); break;
		case GET_OWNERCSUSERIDS:
			query.append(GET_OWNERCSUSERIDS); break;
		case GET_MIGRATION_CONTACT:
			query.append(GET_CONTACT_WITH_SPECIAL_QRY).append(" WHERE ownercsuserid=? AND id = ?"); break;

		case SET_MIGRATION_CONTACT:
			// Writes only four columns, so other columns of the row are left unwritten.
			query.append(ADD_CONTACT_QRY).append("(" + ("ownercsuserid" + COMMA + "id" + COMMA + "createddatetime" + "," + "is_global_migrated") + ")");
			query.append(" VALUES(?, ?, ?, ?)"); break;

		default:
			break;
		}
		return prepareQuery(query.toString(), keyspaceBuilder);
	}

	public StringBuilder buildSmgrContactRefAddQuery() {
		StringBuilder query = new StringBuilder();
		query.append(ADD_SMGR_CONTACT_REF_QRY).append(" (" + ADD_SMGR_CONTACT_REF_FIELDS + ")");
		query.append(" VALUES(?, ?, ?, ?, ?, ?)");
		return query;
	}
	
	public StringBuilder buildSmgrContactRefUpdateQuery() {
		StringBuilder query = new StringBuilder();
		// SET values come first, then the three WHERE keys; UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL
		// appends its condition after this text, so its bound value goes last.
		query.append(UPDATE_SMGR_CONTACT_REF_QRY).append(SET + "clmid" + "=?").append(COMMA + "contactid" + "=?").append(COMMA + "updatedatetime" + "=?").append(" WHERE ownercsuserid=? AND rectype=? AND recid =?");
		return query;
	}

}
