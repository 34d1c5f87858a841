package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddressLists;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.AddressData;
import com.jaltatia.ustore.objectapi.ContactListMemberData;
import com.jaltatia.ustore.objectapi.StationData;
import com.jaltatia.ustore.objectapi.UserData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Read-only lookups against the user store tables. Each public query takes a connection from
 * connMgr and builds its SQL by appending ids or names to the constant prefixes below. It then
 * closes the result set and statement and releases the connection, through closeResources or, when
 * the query itself fails, inside executeSqlQuery. The type lookup maps are per-instance state.
 */
public class CommonDBUtils {
	/**
	 * Logger.
	 */
	private static final Logger log = AsmLogger.getLogger(CommonDBUtils.class);
	
	// Private fields
	private ConnectionMgr connMgr = null;
	/**
	 * These lookup maps start empty and are filled only by getSpecificCpdTypes, one table at a
	 * time. Until the matching table is loaded, the getSpecific lookups return null or an empty
	 * list. Handle subtypes keep only the id-to-name direction.
	 */
	private Map<String, Long> contactAddressTypesByName = new HashMap<String, Long>();
	private Map<Long, String> contactAddressTypesById = new HashMap<Long, String>();
	private Map<String, Long> contactAddressCategoriesByName = new HashMap<String, Long>();
	private Map<Long, String> contactAddressCategoriesById = new HashMap<Long, String>();
	private Map<String, Long> handleTypesByName = new HashMap<String, Long>();
	private Map<Long, String> handleTypesById = new HashMap<Long, String>();
	private Map<Long, String> handleSubtypesById = new HashMap<Long, String>();
	
	// Protected constants used in getAllContactAddressesForContact
	protected static final String csPrivateContactInfoIds = "csprivatecontactinfoid";
	/**
	 * The surrounding spaces let the WHERE clause be assembled by plain appending. For example,
	 * ids [1,2] and private ids [7] yield WHERE ( cscontactid  IN (1,2) OR csprivatecontactinfoid
	 * IN (7) ).
	 */
	protected static final String csContactIds = " cscontactid ";
	/**
	 * Ends in a space so that WHERE can be appended directly.
	 */
	protected static final String selectContactAddresses = "SELECT id, cscontactid, csprivatecontactinfoid, address, altlabel, label, cscontactaddresscategoryid, " +
			"cscontactaddresstypeid, updatedatetime FROM cscontactaddress ";
	/**
	 * Needs a parenthesised id list appended, such as the one buildIdList produces.
	 */
	protected static final String getContactAddressById = "SELECT id, cscontactid, csprivatecontactinfoid, address, altlabel, label, cscontactaddresscategoryid, " +
	"cscontactaddresstypeid, updatedatetime FROM cscontactaddress WHERE id IN ";

	// Protected constants used in getSpecificCpdTypes
	protected static final String selectTypes = "SELECT id, name FROM ";

	// Protected constants used in getAllHandlesForContact
	protected static final String selectHandles = "SELECT hdl.id, hdl.handle, hdl.csdomainid, hdl.credential, hdl.cscommprofilesetid, hdl.cshandletypeid, " +
			"hdl.cshandlesubtypeid FROM cshandle hdl, cscommprofileset cpset WHERE hdl.cscommprofilesetid = cpset.id AND cpset.csuserid = ";

	// Protected constants used in getAllCsDomains
	protected static final String selectDomains = "SELECT id, domainname FROM csdomain";

	// Protected constants used in getCsContactInfo
	protected static final String selectContactInfo = "SELECT displayname, givenname, surname, displaynameascii, givennameascii, surnameascii, "
			+ "preferredgivenname, preferredlanguage "
			+ "FROM cscontact WHERE id = ";
	
	// Protected constants used in getCsUserInfo
	protected static final String selectUserInfo = "SELECT displayname, givenname, surname, displaynameascii, givennameascii, surnameascii, preferredlanguage, managername, isdeleted, loginname "
			+ "FROM csuser WHERE id = ";
	
	// Protected constants used in getCsAddressInfo
	protected static final String selectAddressInfoForUser = "SELECT addr.name, addr.id, addr.street, addr.building, addr.localityname, " +
			"addr.stateorprovince, addr.country, addr.postalcode, addr.room " +
			"FROM csuser usr, csuseraddressassign assign, csaddress addr " +
			"WHERE usr.id = assign.cspersonid AND assign.csaddressid = addr.id and usr.id = ";
		
	protected static final String selectAddressInfoForContact = "SELECT addr.name, addr.id, addr.street, addr.building, addr.localityname, " +
    "addr.stateorprovince, addr.country, addr.postalcode, addr.room " +
    "FROM cscontact cont, csuseraddressassign assign, csaddress addr " +
    "WHERE cont.id = assign.cspersonid AND assign.csaddressid = addr.id and cont.id = ";
	
	// Protected constants used in getClmInfoForContact
	protected static final String selectCLMInfo = "SELECT isfavourite, ispresencebuddy, isspeeddial, cshandleid, cscontactaddressid "
			+ "FROM cscontactlistmember WHERE id = ";
	
	// Protected constants used in getAliasFromCsPrivateContactInfo
	protected static final String selectPrivateContactAliasInfo_Part1 = "SELECT displayname FROM csprivatecontactinfo WHERE ownerid = ";
	/**
	 * Starts with a space so the two ids join as "ownerid = 5 AND cspersonid = 9".
	 */
	protected static final String selectPrivateContactAliasInfo_Part2 = " AND cspersonid = ";
	
	// Protected constants used in getStationDataFromCsUserId
	protected static final String  selectStationData = "SELECT sta.is_ipvideosoftphone, ext.extension " +
			"FROM cscommprofile cs_cp, csuser usr, cscommprofileset cs_cpset, cmcommprofile cm_cp, ipt_station sta, ipt_extension ext " +
			"WHERE sta.extension_id = ext.id " +
			"AND cm_cp.station_id = sta.id " +
			"AND cs_cp.commprofiletype = 'CM' " +
			"AND cs_cp.id = cm_cp.id " +
			"AND cs_cp.cscommprofilesetid = cs_cpset.id " +
			"AND cs_cpset.id = usr.defaultcommprofilesetid " +
			"AND usr.id = ";
	/**
	 * Connection manager interface
	 *
	 */
	protected interface ConnectionMgr {
		/**
		 * Every connection obtained here is passed to rlsConnection after its result set and
		 * statement are closed. The implementation decides whether that closes it.
		 */
		public Connection getConnection() throws SQLException;
		public void rlsConnection(Connection conn) throws SQLException;
	}
	
	/**
	 * Driver manager implementation of ConnectionMgr 
	 *
	 */
	protected class DriverManagerConnectionMgr implements ConnectionMgr {
		private Connection db;

		/**
		 * Opens one connection when constructed and hands that same connection to every caller.
		 * rlsConnection leaves it open, so all queries of this instance share it. If the driver
		 * class cannot be loaded or the connection fails, the error is only logged, db stays null,
		 * and getConnection throws SQLException.
		 */
		public DriverManagerConnectionMgr(PostgresConnectionInfo pConnInfo) {
		    String fcn_name = "DriverManagerConnectionMgr";

		    try {
		    	Class.forName("org.postgresql.Driver");
		    }
		    catch (ClassNotFoundException e) {
		    	log.error("DriverManagerConnectionMgr: ClassNotFoundException received: " + e);
		    	return;
		    }

		    try {
		    	db = DriverManager.getConnection(pConnInfo.getUrl(), pConnInfo.getUser(), pConnInfo.getPassword());
		    }
		    catch(SQLException e) {
		    	log.error("DriverManagerConnectionMgr: SQLException received: " + e);
		    	return;
		    }
		}

		public Connection getConnection() throws SQLException {
			if (db == null) {
				throw new SQLException("DriverManagerConnectionMgr: no database connection available");
			}
			return db;
		}
		
		/**
		 * Does nothing, so the single shared connection stays open for the next call.
		 */
		public void rlsConnection(Connection conn) throws SQLException {
		}
	}

	/**
	 * Data source interface implementation of ConnectionMgr 
	 *
	 */
	protected class DataSourceConnectionMgr implements ConnectionMgr {
		private DataSource ds;

		public DataSourceConnectionMgr(DataSource ds) {
			this.ds = ds;
		}

		public Connection getConnection() throws SQLException {
			return ds.getConnection();
		}
		
		/**
		 * Every getConnection call obtains a new connection from the data source, so each one must
		 * be paired with this close.
		 */
		public void rlsConnection(Connection conn) throws SQLException {
			conn.close();
		}
	}
	
	/**
	 * Constructor for the utility class
	 *  
	 * @param pConnInfo mandatory postgres connection info
	 */
	public CommonDBUtils(PostgresConnectionInfo pConnInfo) {
		// A configured DataSource takes precedence. Without one, a single DriverManager connection
		// is opened from the URL and credentials.
		DataSource ds = pConnInfo.getDataSource();

		if(ds == null) {
			connMgr = new DriverManagerConnectionMgr(pConnInfo);
		}
		else {
			connMgr = new DataSourceConnectionMgr(pConnInfo.getDataSource());
		}
	}

	/**
	 * Get all the contact data for the given cs user id
	 * 
	 * @param csuserId mandatory csuser id to query on.
	 * @return a UserData object that will have all the contact info for the given cs user id.
	 * @throws SQLException if a database operation failed.
	 */
	public UserData getCsUserInfo(Long csuserId) throws SQLException, DMException {
		// Stays null when no csuser row has this id, so callers must handle a null result.
		UserData userData = null;
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getCsUserInfo";
		ResultSet rs = null;

		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		// csuserId must be non-null. Its value is appended directly after "WHERE id = ".
		StringBuilder sqlQuery = new StringBuilder(selectUserInfo + csuserId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		// executeSqlQuery runs before the try on purpose. If the query fails, it has already
		// closed the statement and released the connection, so this method's finally block must
		// not run for that case.
		rs = executeSqlQuery(conn, st, sqlQuery, "CsUser");
		
		// Process the csuser results
		boolean rowFound = false;
		try {			
			while (rs.next()) {
				// There should only be 1 row returned from the csuser table.
				if (rowFound) {
					// DMException is not caught by the handler below. The finally block still
					// closes the result set and statement and releases the connection before it
					// propagates.
					throw new DMException(fcn_name + ": multiple csuser table rows were returned from the DB.");
				}
								
				userData = new UserData(
						rs.getString("displayname"),
						rs.getString("givenname"),
						rs.getString("surname"),
						rs.getString("displaynameascii"),
						rs.getString("givennameascii"),
						rs.getString("surnameascii"),
						// preferredgivenname is not set for a csuser
						null,
						rs.getString("preferredlanguage"),
						rs.getString("managername"),
						rs.getBoolean("isdeleted"),
						// loginname is taken from the csuser table
						rs.getString("loginname")
						);
				rowFound = true;
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		// The measured time covers query execution, reading the rows and releasing the resources.
		if (isFiner) log.finer(fcn_name + ": SQL query for csuser, for user " + csuserId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return userData;
	}
	
	/**
	 * Get all the contact data for the given cs contact id
	 * 
	 * @param cscontactId mandatory cs contact Id to query on.
	 * @return a UserData object that will have all the contact info for the given cs contact id.
	 * @throws SQLException if a database operation failed.
	 */
	public UserData getCsContactInfo(Long cscontactId) throws SQLException, DMException {
		// Stays null when no cscontact row has this id.
		UserData userData = null;
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getCsContactInfo";
		ResultSet rs = null;

		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		StringBuilder sqlQuery = new StringBuilder(selectContactInfo + cscontactId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsContact");
		
		// Process the cscontact results
		boolean rowFound = false;
		try {			
			while (rs.next()) {
				// There should only be 1 row returned from the cscontact table.
				if (rowFound) {
					// As in getCsUserInfo, the finally block still releases resources when this
					// DMException is thrown.
					throw new DMException(fcn_name + ": multiple cscontact table rows were returned from the DB.");
				}
								
				userData = new UserData(
						rs.getString("displayname"),
						rs.getString("givenname"),
						rs.getString("surname"),
						rs.getString("displaynameascii"),
						rs.getString("givennameascii"),
						rs.getString("surnameascii"),
						rs.getString("preferredgivenname"),
						rs.getString("preferredlanguage"),
						// There is no managername for ContactData
						null,
						// There is no isdeleted for ContactData
						false,
						// There is no loginname for ContactData
						null
						);
				rowFound = true;
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for cscontact, for contact " + cscontactId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return userData;
	}
	
	/**
	 * Get a ContactAddressLists object that will contain all of the external contact and
	 * private contact addresses, organized by the cscontact table id and the
	 * private contact info table id.
	 * 
	 * @param contactIdList mandatory list of contact ids of external contacts
	 * @param pciIdList mandatory list of contact ids of private contacts
	 * @return a ContactAddressLists which contains maps of the id- the external and private contacts-to-ContactAddress lists
	 * @throws SQLException if a database operation failed.
	 */
	public ContactAddressLists getAllContactAddressesForContact(List<Long> contactIdList, List<Long> pciIdList) throws SQLException {
		ContactAddressLists contactAddressLists = null;
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		String fcn_name = "getAllContactAddressesForContact";
		if (isFiner) log.finer(fcn_name + ": enter with contactIdList: " + contactIdList + " and with pciIdList: " + pciIdList);
		
		ResultSet rs = null;
		
		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);
			
		StringBuilder sqlQuery = new StringBuilder(selectContactAddresses);
		
		// Set up the query.
		boolean dataFound = false;
		// Records whether " (" was written after WHERE, so the closing parenthesis is added only
		// when one was opened.
		boolean addRParen = false;
		// Handle the external contacts list
		if ((contactIdList != null) && (!contactIdList.isEmpty())) {
			sqlQuery.append("WHERE");
			sqlQuery.append(" (");
			addRParen = true;
			
			sqlQuery.append(csContactIds);
			sqlQuery.append(" IN ");
			
			buildIdList(sqlQuery, contactIdList);
			
			dataFound = true;
		}

		// Handle the private contacts list
		if ((pciIdList != null) && (!pciIdList.isEmpty())) {
            // If there is data from both the external and private list, we need to "OR" the clauses
			if (dataFound) {
				sqlQuery.append(" OR ");
			}
			else {
				// Add in the where and (
				sqlQuery.append("WHERE");
				sqlQuery.append(" (");
				addRParen = true;
				
				dataFound = true;
			}
			
			sqlQuery.append(csPrivateContactInfoIds);
			sqlQuery.append(" IN ");
			
			buildIdList(sqlQuery, pciIdList);
		}
		
		// Close the parenthesis opened after WHERE
		if (addRParen) {
			sqlQuery.append(" )");
		}
		
		// If we haven't found any data, we just return a new ContactAddressLists map
		if (!dataFound) {
			if (isFinest) log.finest(fcn_name + ": no private or external contacts to query.");
			closeResources(conn, st, rs, sqlQuery);
			return new ContactAddressLists();
		}
				
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsContactAddress");
		
		// Process the cscontactaddress results
		try {
			// Create the ContactAddressLists map
			contactAddressLists = new ContactAddressLists();
			
			Map<Long, List<ContactAddress>> pciCaMap = contactAddressLists.getPciList();
			Map<Long, List<ContactAddress>> contactCaMap = contactAddressLists.getCscontactList();
			// Walk through all of the database rows, and for each creating
			// a new ContactAddress object.
			while (rs.next()) {
				ContactAddress contactAddress = new ContactAddress(
						rs.getLong("id"),
						rs.getLong("cscontactid"),
						rs.getLong("csprivatecontactinfoid"),
						rs.getString("address"),
						rs.getString("altlabel"),
						rs.getString("label"),
						rs.getInt("cscontactaddresscategoryid"),
						rs.getInt("cscontactaddresstypeid"),
						rs.getTimestamp("updatedatetime")
						);
				// Add the new contact address to the appropriate list
				if (contactAddress != null) {
					Map<Long, List<ContactAddress>> caMap = null;
					Long id = null;
					// If the csprivatecontactinfoid is set, then this contact address is private
					if (!(contactAddress.getCsprivatecontactinfoid() == 0)) {
						id = contactAddress.getCsprivatecontactinfoid();
						caMap = pciCaMap;
					}
					else {
						id = contactAddress.getCscontactid();
						caMap = contactCaMap;
					}

					// See if there is already a list for this cscontactid or csprivatecontactinfoid
					List<ContactAddress> caList = caMap.get(id);
					if (caList == null) {
						caList = new ArrayList<ContactAddress>();
						caMap.put(id, caList);
					}
					// Add the contact address to the list
					caList.add(contactAddress);
				}
			}

		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		if (isFinest) log.finest(fcn_name + ": SQL query for cscontactaddress, IDs in " + contactIdList + " and " + pciIdList +
				" found cscontact data:" + ((contactAddressLists.getCscontactList().keySet() != null) && 
						(!contactAddressLists.getCscontactList().keySet().isEmpty()) ? contactAddressLists.getCscontactList() : null) +
				" and csprivatecontactinfo data: " + ((contactAddressLists.getPciList().keySet() != null) &&
						(!contactAddressLists.getPciList().keySet().isEmpty()) ? contactAddressLists.getPciList() : null) +
				", and took " + (System.nanoTime() - nanos) + " nsec.");
		return contactAddressLists;
	}

	/**
	 * Build up the list of the IDs for our database queries. This adds the parentheses and the commas between the IDs.
	 * 
	 * @param sqlQuery protected string builder
	 * @param ids mandatory list of IDs that will be used in the query
	 */
	protected void buildIdList(StringBuilder sqlQuery, List<Long> ids) {
		// put the list in parentheses
		sqlQuery.append("(");
		boolean isFirst = true;
		// Each id is unboxed, so a null element throws NullPointerException. An empty list yields
		// "()", which is why callers append only non-empty lists. Example: [3, 5, 9] appends
		// (3,5,9).
		for(long id : ids) {
			if (isFirst) {
				isFirst = false;
			} else {
				sqlQuery.append(",");
			}
			sqlQuery.append(id);	
		}
		sqlQuery.append(")");
	}

	/**
	 * This creates and saves the types (Map - String->Long) and (Map - Long->String) for each of the types and way that handles 
	 * and contact addresses are identified.
	 *
	 * @param enumType mandatory enum type string that corresponds at least to a table name in the database.
	 * @throws SQLException if a database operation failed.
	 */
	public void getSpecificCpdTypes(String enumType) throws SQLException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getSpecificCpdTypes";
		ResultSet rs = null;
		
		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		// The table name is taken verbatim from enumType, so enumType must name one of the enum
		// tables. The trailing space it carries is harmless in the SQL.
		StringBuilder sqlQuery = new StringBuilder(selectTypes + enumType);
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, enumType.toString());
		
		// Process the enumType<ID, name> results
		try {
			while (rs.next()) {
				// Look at the enumType string to see what type of querying pattern to follow
				if (enumType.equals("cscontacttypeenum ")) {
					contactAddressTypesByName.put(rs.getString("name"), rs.getLong("id"));
					contactAddressTypesById.put(rs.getLong("id"), rs.getString("name"));
				} else if (enumType.equals("cscontactcategoryenum ")) {
					contactAddressCategoriesByName.put(rs.getString("name"), rs.getLong("id"));
					contactAddressCategoriesById.put(rs.getLong("id"), rs.getString("name"));
				} else if (enumType.equals("cshandletypeenum ")) {
					handleTypesByName.put(rs.getString("name"), rs.getLong("id"));
					handleTypesById.put(rs.getLong("id"), rs.getString("name"));
				} else if (enumType.equals("cshandlesubtypeenum ")) {
					handleSubtypesById.put(rs.getLong("id"), rs.getString("name"));
				} else {
					log.error(fcn_name + ": Bad enumType: " + enumType);
				}
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) {
			if (enumType.equals("cscontacttypeenum ")) {
				if (isFiner) log.finer(fcn_name + ": SQL query for contact address types found: " + contactAddressTypesByName.toString() +
						" and " + contactAddressTypesById.toString() + " and took " + (System.nanoTime() - nanos) + " nsec.");
			} else if (enumType.equals("cscontactcategoryenum ")) {
				if (isFiner) log.finer(fcn_name + ": SQL query for contact address categories found: " + contactAddressCategoriesByName.toString() +
						" and " + contactAddressCategoriesById.toString() + " and took " + (System.nanoTime() - nanos) + " nsec.");
			} else if (enumType.equals("cshandletypeenum ")) {
				if (isFiner) log.finer(fcn_name + ": SQL query for handle types found: " + handleTypesByName.toString() +
						" and " + handleTypesById.toString() + " and took " + (System.nanoTime() - nanos) + " nsec.");
			} else if (enumType.equals("cshandlesubtypeenum ")) {
				if (isFiner) log.finer(fcn_name + ": SQL query for handle subtypes found: " + handleSubtypesById.toString() + " and took " + (System.nanoTime() - nanos) + " nsec.");
			} 
		}
	}

	/**
	 * Given a list of contact address and handle types, this looks them up in the contact address and handle types maps
	 * and returns a list of the type IDs.
	 * 
	 * @param cpdTypeStrings mandatory list of the type strings to look up
	 * @return List of the type IDs
	 */
	public List<Long> getSpecificCpdTypeIds(List<String> cpdTypeStrings) {
		// Output order follows the input, and a null list throws NullPointerException. The result
		// depends on which enum tables getSpecificCpdTypes has already loaded.
		String fcn_name = "getSpecificCpdTypeIds";
		boolean isFiner = log.isFinerEnabled();
		
		List<Long> cpdTypeIds = new ArrayList<Long>();
		// For cpdTypeStrings, need to go through the cpd types and look them up
		// If the name is found, then put the ID in the cpdTypeIds list
		for(String cpdTypeString : cpdTypeStrings) {

			// Check the contact address types
			if (contactAddressTypesByName.containsKey(cpdTypeString)) {
				// A name present in both maps contributes both ids, and names found in neither are
				// skipped. So the result can be shorter or longer than the input.
				cpdTypeIds.add(contactAddressTypesByName.get(cpdTypeString));
			}
			// Check the handle types
			if (handleTypesByName.containsKey(cpdTypeString)) {
				cpdTypeIds.add(handleTypesByName.get(cpdTypeString));
			}
		}
		if (isFiner) log.finer(fcn_name + ": cpdTypeIds found: " + cpdTypeIds.toString());
	
		return cpdTypeIds;
	}
	
	/**
	 * Given a contact address type ID, this looks up the contact address type string in the contactAddressTypesById map.
	 * 
	 * @param typeId mandatory type ID for the contact address type
	 * @return type string
	 */
	public String getSpecificContactAddressTypeName(Long typeId) {
		String fcn_name = "getSpecificContactAddressTypeName";
		boolean isFiner = log.isFinerEnabled();
		String typeName = null;

		// Returns null both for an unknown id and before the contact address type table has been
		// loaded.
		if (contactAddressTypesById.containsKey(typeId)) {
			typeName = contactAddressTypesById.get(typeId);
		}
		else {
			return null;
		}
		if (isFiner) log.finer(fcn_name + ": contact address typeName found: " + typeName);
	
		return typeName;
	}

	/**
	 * Given a contact address category type ID, this looks up the contact address type string in the contactAddressCategoriesById map.
	 * 
	 * @param typeId mandatory type ID for the contact address type
	 * @return type string
	 */
	public String getSpecificContactAddressCategoryName(Long typeId) {
		String fcn_name = "getSpecificContactAddressCategoryName";
		boolean isFiner = log.isFinerEnabled();
		String categoryName = null;

		// Returns null both for an unknown id and before the category table has been loaded.
		if (contactAddressCategoriesById.containsKey(typeId)) {
			categoryName = contactAddressCategoriesById.get(typeId);
		}
		else {
			return null;
		}
		if (isFiner) log.finer(fcn_name + ": contact address categoryName found: " + categoryName);
	
		return categoryName;
	}

	/**
	 * Given a list of handle types, this looks them up in the handle types map
	 * and returns a list of the type IDs.
	 * 
	 * @param handleTypeStrings mandatory list of the type strings to look up
	 * @return List of the type IDs
	 */
	public List<Long> getSpecificHandleTypeIds(List<String> handleTypeStrings) {
		String fcn_name = "getSpecificHandleTypeIds";
		boolean isFiner = log.isFinerEnabled();
		
		List<Long> handleTypeIds = new ArrayList<Long>();
		// For handleTypeStrings, need to go through the handle types and look them up
		// If the name is found, then put the ID in the handleTypeIds list
		for(String handleTypeString: handleTypeStrings) {
			if (handleTypesByName.containsKey(handleTypeString)) {
				handleTypeIds.add(handleTypesByName.get(handleTypeString));
			}
		}

		if (isFiner) log.finer(fcn_name + ": handleTypeIds found: " + handleTypeIds.toString());	
		
		return handleTypeIds;
	}
	
	/**
	 * Given a handle type ID, this looks up the handle type string in the handleTypesById map.
	 * 
	 * @param typeId mandatory type ID for the handle type
	 * @return type string
	 */
	public String getSpecificHandleTypeName(Long typeId) {
		String fcn_name = "getSpecificHandleTypeName";
		boolean isFiner = log.isFinerEnabled();
		String typeName = null;
		
		// Returns null both for an unknown id and before the handle type table has been loaded.
		if (handleTypesById.containsKey(typeId)) {
			typeName = handleTypesById.get(typeId);
		}
		else {
			return null;
		}
		if (isFiner) log.finer(fcn_name + ": handle typeName found: " + typeName);
	
		return typeName;
	}

	/**
	 * Given a handle subtype ID, this looks up the handle subtype string in the handleSubtypesById map.
	 * 
	 * @param subtypeId mandatory subtype ID for the handle subtype
	 * @return subtype string
	 */
	public String getSpecificHandleSubtypeName(Long subtypeId) {
		String fcn_name = "getSpecificHandleSubtypeName";
		boolean isFiner = log.isFinerEnabled();
		String subtypeName = null;
		
		// Returns null both for an unknown id and before the handle subtype table has been loaded.
		if (handleSubtypesById.containsKey(subtypeId)) {
			subtypeName = handleSubtypesById.get(subtypeId);
		}
		else {
			return null;
		}
		if (isFiner) log.finer(fcn_name + ": handle subtypeName found: " + subtypeName);
	
		return subtypeName;
	}

	/**
	 * For the given csuser ID, this will get all the CsHandles
	 * 
	 * @param csuserId mandatory ID number of the csuser to use in the query
	 * @return List of of CsHandles
	 * @throws SQLException if a database operation failed.
	 */
	public List<CsHandle> getAllHandlesForContact(Long csuserId) throws SQLException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getAllHandlesForContact";
		List<CsHandle> cshandleList = null;
		ResultSet rs = null;

		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);
		
		// The join goes through cscommprofileset.csuserid, so handles from every comm profile set
		// of the user are returned.
		StringBuilder sqlQuery = new StringBuilder(selectHandles + csuserId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsHandle");
		
		// Process the CsHandle results
		try {
			// Created before the loop so a user with no handles yields an empty list rather than
			// null.
			cshandleList = new ArrayList<CsHandle>();
			while (rs.next()) {
				// Walk through all of the database rows, and for each creating
				// a new CsHandle object.
				CsHandle cshandle = new CsHandle(
						rs.getLong("id"),
						rs.getString("handle"),
						rs.getLong("csdomainid"),
						rs.getString("credential"),
						rs.getLong("cscommprofilesetid"),
						rs.getLong("cshandletypeid"),
						rs.getLong("cshandlesubtypeid")
						);
				
				// Add the filled in cshandle object to the handle list
				cshandleList.add(cshandle);
			}

		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for cshandle, for user " + csuserId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return cshandleList;
	}
	
	/**
	 * This builds and returns the cs domains (Map - Long->String) which can be used to retrieve the domain name given the domain Id.
	 *
	 * @return map of domain ID to domain name
	 * @throws SQLException if a database operation failed.
	 */
	public Map<Long, String> getAllCsDomains() throws SQLException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getAllCsDomains";
		ResultSet rs = null;
		
		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		StringBuilder sqlQuery = new StringBuilder(selectDomains);
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsDomain");
		
		// A fresh map is built on every call, and nothing is cached in this instance.
		Map<Long, String> csDomainMap = new HashMap<Long, String>();
		
		// Process the ID/name results
		try {
			// Walk through all of the database rows, and for each creating
			// a new CsDomain entry for the csDomainMap
			while (rs.next()) {
				csDomainMap.put(rs.getLong("id"), rs.getString("domainname"));
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for csdomain found: " + csDomainMap.toString() + " and took " + (System.nanoTime() - nanos) + " nsec.");
		
		return csDomainMap;
	}	

	/**
	 * Get all the address data for the given cs user or contact id
	 * 
	 * @param cspersonId mandatory csuser or cscontact id to query on.
	 * @param isInternalContact true, if this is an internal contact, false otherwise
	 * @return a AddressData map (string -> AddressData) object that will have all the address info for the given cs user/contact id.
	 * @throws SQLException if a database operation failed.
	 */
	public Map<String, AddressData> getCsAddressInfo(Long cspersonId, boolean isInternalContact) throws SQLException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getCsAddressInfo";
		Map<String, AddressData> addressData = new HashMap<String, AddressData>();
		ResultSet rs = null;

		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		// When isInternalContact is true the query joins csuser, otherwise cscontact. Both reach
		// csaddress through csuseraddressassign.cspersonid.
		StringBuilder sqlQuery = new StringBuilder((isInternalContact ? selectAddressInfoForUser : selectAddressInfoForContact) + cspersonId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsAddress");
		
		// Process the csaddress results
		try {			
			while (rs.next()) {
				AddressData addrData = new AddressData(
						rs.getLong("id"),
						rs.getString("street"),
						null,
						rs.getString("building"),
						rs.getString("localityname"),
						rs.getString("stateorprovince"),
						rs.getString("country"),
						rs.getString("postalcode"),
						null,
						rs.getString("room"),
						null
						);
				// Keyed by address name, so a later row with the same name replaces the earlier
				// one, and a null name becomes a null key.
				addressData.put(rs.getString("name"), addrData);
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for csaddress, for user/contact " + cspersonId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return addressData;
	}
	
	/**
	 * Get the cscontactlistmember info for the given cscontactlistmember id
	 * 
	 * @param clmId mandatory clm id to query on
	 * @return a ContactListMemberData object that will have all the CLM info for the given cscontactlistmember id.
	 * @throws SQLException if a database operation failed.
	 */
	public ContactListMemberData getClmInfoForContact(Long clmId) throws SQLException, DMException {
		// Start with an empty clm so that one is returned even if no row is found
		ContactListMemberData clmData = new ContactListMemberData(false, false, false, null, null);
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getClmInfoForContact";
		ResultSet rs = null;

		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		StringBuilder sqlQuery = new StringBuilder(selectCLMInfo + clmId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsContactListMember");
		
		// Process the cscontactlistmember results
		boolean rowFound = false;
		try {			
			while (rs.next()) {
				// There should only be 1 row returned from the cscontactlistmember table.
				if (rowFound) {
					throw new DMException(fcn_name + ": multiple cscontactlistmember table rows were returned from the DB.");
				}
								
				// getLong returns 0 for SQL NULL, so a row without a handle or contact address
				// yields 0 for that id. The no-row default keeps both ids null.
				clmData = new ContactListMemberData(
						rs.getBoolean("isfavourite"),
						rs.getBoolean("ispresencebuddy"),
						rs.getBoolean("isspeeddial"),
						rs.getLong("cshandleid"),
						rs.getLong("cscontactaddressid")
						);
				rowFound = true;
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for cscontactlistmember, for clmId " + clmId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return clmData;
	}
	
	/**
	 * Retrieve a private alias, the user's name in some other user's contact list, given two user ids
	 * 
	 * @param ownercsuserId the userid of the owner of the contact
	 * @param csuserId the userId of the contact being searched on
	 * @return the alias found in the private contact info
	 * @throws SQLException if a database operation failed.
	 */
	public String getAliasFromCsPrivateContactInfo(Long ownercsuserId, Long csuserId) throws SQLException, DMException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getAliasFromCsPrivateContactInfo";
		ResultSet rs = null;
		
		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		// Stays null when the owner has no private contact info row for this user.
		String alias = null;
		StringBuilder sqlQuery = new StringBuilder(selectPrivateContactAliasInfo_Part1 + ownercsuserId.toString()
				 + selectPrivateContactAliasInfo_Part2 + csuserId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "CsPrivateContactInfo");
		
		// Process the csprivatecontactinfo results
		boolean rowFound = false;
		try {			
			while (rs.next()) {
				// There should only be 1 row returned from the csprivatecontactinfo table.
				if (rowFound) {
					throw new DMException(fcn_name + ": multiple csprivatecontactinfo table rows were returned from the DB.");
				}
								
				alias = rs.getString("displayname");
				rowFound = true;
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for csprivatecontactinfo, for ownercsuserId: " + ownercsuserId +
				" and for csuserId: " + csuserId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return alias;
	}
	
	/**
	 * Retrieve the station and is_ipvideosoftphone values for the given csuser id
	 * 
	 * @param csuserId the userId of the contact being searched on
	 * @return the station data found for the given csuser id
	 * @throws SQLException if a database operation failed.
	 */
	public StationData getStationDataFromCsUserId(Long csuserId) throws SQLException, DMException {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "getStationDataFromCsUserId";
		// If no row matches, the extension stays null.
		StationData stationData = new StationData(null, false);
		ResultSet rs = null;
		
		Connection conn = connMgr.getConnection();
		Statement st = createStatement(conn);

		StringBuilder sqlQuery = new StringBuilder(selectStationData + csuserId.toString());
		
		long nanos = 0;
		if (isFiner) nanos = System.nanoTime();
		rs = executeSqlQuery(conn, st, sqlQuery, "Ipt_Station and Ipt_Extension");
		
		// Process the ipt_station/ipt_extension results
		boolean rowFound = false;
		try {			
			while (rs.next()) {
				// There should only be 1 row returned from the ipt_station/ipt_extension tables.
				if (rowFound) {
					throw new DMException(fcn_name + ": multiple ipt_station/ipt_extension table rows were returned from the DB.");
				}
								
				String extension = rs.getString("extension");
				// An empty string marks a station row with no extension, which keeps it distinct
				// from the null left when no row is found.
				stationData.setStationExtension(extension != null ? extension : "");
				// getBoolean returns false for SQL NULL.
				stationData.setVideoCapable(rs.getBoolean("is_ipvideosoftphone"));
				rowFound = true;
			}
		} 
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for rs operation: " + sqlQuery.toString() + " : " + e);
			throw e;
		} 
		finally {
			// close the statement and the result set.
			closeResources(conn, st, rs, sqlQuery);
		}
		
		if (isFiner) log.finer(fcn_name + ": SQL query for ipt_station/ipt_extension, for csuserId: " + csuserId + " took " + (System.nanoTime() - nanos) + " nsec.");
		
		return stationData;
	}
	
	/**
	 * Create a statement for the given connection.
	 * 
	 * @param conn connection to be used for the statement
	 * @return the newly created statement
	 * @throws SQLException if a database operation failed.
	 */
	private Statement createStatement(Connection conn) throws SQLException {
		String fcn_name = "createStatement";
		Statement st = null;
		
		try {
			st = conn.createStatement();
		} catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for createStatement: " + e);
			connMgr.rlsConnection(conn);
			throw e;
		}
		
		return st;
	}
	
	/**
	 * Execute an sql query statement for the given connection and statement.
	 * 
	 * @param conn connection to be used for the statement
	 * @param st statement to be used for the query
	 * @param sqlQuery the actual query to be executed
	 * @param queryType the type of query being executed (eg, CsUser)
	 * @return the result set from the query
	 * @throws SQLException if a database operation failed.
	 */
	private ResultSet executeSqlQuery(Connection conn, Statement st, StringBuilder sqlQuery, String queryType) throws SQLException {
		String fcn_name = "executeSqlQuery";
		boolean isFinest = log.isFinestEnabled();
		
		try {
			String dbQuery = sqlQuery.toString();
			if (isFinest) log.finest(fcn_name + ": " + queryType + " QUERY: " + sqlQuery);
			return st.executeQuery(dbQuery);
		}
		catch (SQLException e) {
			log.error(fcn_name + ": SQLException received for executeQuery: " + sqlQuery.toString() + " : " + e);
			try {
				st.close();
			} catch (SQLException e1) {
				log.error(fcn_name + ": SQLException received for st.close: " + sqlQuery.toString() + " : " + e);
			}
			// Callers invoke this method before entering their try/finally. So on failure the
			// statement is closed and the connection released here, before rethrowing.
			connMgr.rlsConnection(conn);
			throw e;
		}
	}

	/**
	 * Close the result set and the statement and release the connection.
	 * 
	 * @param conn connection to be released
	 * @param st statement to be closed
	 * @param rs result set to be closed
	 * @param sqlQuery the actual query to be displayed in the error string. This is for error display purposes only.
	 */
	private void closeResources(Connection conn, Statement st, ResultSet rs, StringBuilder sqlQuery) {
		// rlsConnection runs last because the data source variant closes the connection, and the
		// result set and statement must be closed first. rs and st may be null.
		String fcn_name = "closeResources";
		
		// close the result set, statement, and release the connection.
		// Note that these are called independently. This is important as we do not want
		// to shortcut one failure with a throw of an exception and fail on the following
		// close operations.
		try {
			if (rs != null) {
				rs.close();
			}
		}
		catch (Exception e) {
			log.error(fcn_name + ": Exception received for rs.close: " + sqlQuery.toString() + " : " + e);
		}

		try {
			if (st != null) {
				st.close();
			}
		}
		catch (Exception e) {
			log.error(fcn_name + ": Exception received for st.close: " + sqlQuery.toString() + " : " + e);
		}

		try {
			connMgr.rlsConnection(conn);
		}
		catch (SQLException e) {
			log.error(fcn_name + ": Exception received for connMgr.rlsConnection: " + sqlQuery.toString() + " : " + e);
		}
	}
}
