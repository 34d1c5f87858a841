/*
 * Stores, reads and deletes device data records in a Postgres table named device through one
 * static JDBC data source, which setDataSource must install before any other call. Reads and
 * writes build SQL text by putting quoted values in place of colon placeholders in the template
 * strings, then pass an empty parameter array. Deletes instead pass the key fields as positional
 * parameters. setDeviceData first reads each record's key and chooses an INSERT when no row comes
 * back and an UPDATE otherwise. Rows read back become DeviceDataRecord objects whose keys all
 * carry the fixed global keyspace.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDataPostgresDAO {

	private static final Logger log = AsmLogger.getLogger(DeviceDataPostgresDAO.class);
	
	//Static UserStoreKeyspace for Postgres environment
	private static UserStoreKeyspace globalKS = new UserStoreKeyspace("global_user_dc");
	
	/**
	 * Shared by every instance and null until setDataSource runs, so any read, write or delete
	 * before that call fails with a NullPointerException.
	 */
	private static JDBCBasedDAO dataSource;
	
	/**
	 * Holds no quotes of its own because replaceParams substitutes values that getStringWithQuote
	 * has already wrapped, for example :devicehandle becomes 'h1'.
	 */
	protected static final String getDeviceDataQuery = "SELECT * FROM device" +
			" WHERE"           +
			" acpid=:acpid AND"              +
			" datacategory=:datacategory AND"        +
			" devicehandle=:devicehandle"  ;

	protected static final String getDeviceDataQueryWithDataName = "SELECT * FROM device" +
			" WHERE"           +
			" acpid=:acpid AND"              +
			" datacategory=:datacategory AND"        +
			" devicehandle=:devicehandle" + " AND" +
			" dataname=:dataname"  ;
	
	/**
	 * Has no placeholders, so only the second part goes through replaceParams, and setDeviceData
	 * then prepends this column list to the result.
	 */
	protected static final String insertDDQueryPart1 = "INSERT INTO device" +
			"(acpid, datacategory, devicehandle, dataname, createddatetime, datavalue, families, ownercsuserid, updatedatetime) ";
	
	protected static final String insertDDQueryPart2 = " VALUES" +
			"(:acpid,:datacategory,:devicehandle,:dataname,:createddatetime,:datavalue,:families,:ownercsuserid,:updatedatetime) ";
	
	/**
	 * Rewrites only the value and update time, matching the row by all four key columns that
	 * getDeviceData used to find it.
	 */
	protected static final String updateDDQuery = "UPDATE device " +
			"SET"                                           +
			" datavalue=:datavalue, updatedatetime=:updatedatetime " +
			"WHERE"                                         +
			" acpid=:acpid AND"                             +
			" datacategory=:datacategory AND"               +
			" devicehandle=:devicehandle AND"               +
			" dataname=:dataname" ;

	/**
	 * Uses positional markers, filled in order by acp id, category, handle and name from
	 * deleteDeviceData.
	 */
	protected static final String deleteDDQuery = "DELETE FROM device" +
			" WHERE"           +
			" acpid=? AND"              +
			" datacategory=? AND"        +
			" devicehandle=? AND"  +
			" dataname=?" ;

	public static void setDataSource(JDBCBasedDAO source) {
		dataSource = source;
	}
	
	/**
	 * Returns an empty ArrayList rather than null when no rows match, and setDeviceData treats
	 * that as "record does not exist".
	 */
	protected final ResultSetMapper getDeviceDataMapper() {
        return new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException {
                ArrayList<DeviceDataRecord> deviceList = new ArrayList<DeviceDataRecord>();
                while (rs.next()) {
                    deviceList.add(buildDeviceDataFromResultSet(rs));
                }
                return deviceList;
            }
        };
    }
	
	// SetDeviceData
    public boolean setDeviceData(Collection<DeviceDataRecord> ddrCollection, boolean isAtomic) {
    	String fcn_name = "setDeviceData";
		// Iterate through all the DDRs and store all of them
    	for (DeviceDataRecord ddr : ddrCollection) {
    		DeviceDataKey ddk = ddr.getKey();
	    	String category = ddk.getDataCategory();

        	// Config records are never written here, whatever their case, and skipping them does
        	// not make the result false.
        	if (category.equalsIgnoreCase("Config")) {
        		continue;
        	}
    		
	    	// Create the DB Update query 
			long currentTimeMillis = System.currentTimeMillis();
			// Both timestamps fall back to the same currentTimeMillis reading, so a new record
			// with neither set gets equal created and updated times.
			Timestamp cdtime = (ddr.getCreatedDateTime() != null) ?
	               new Timestamp(ddr.getCreatedDateTime()) :
	               new Timestamp(currentTimeMillis);
			Timestamp udtime = (ddr.getUpdateDateTime() != null) ?
		               new Timestamp(ddr.getUpdateDateTime()) :
		               new Timestamp(currentTimeMillis);
			
			//Fill out all the columns
			String acpid = String.valueOf(ddk.getAsmCommProfileId());
	    	// The acp id goes in as a bare number, while the text columns and timestamps get
	    	// quotes, with embedded quotes doubled.
	    	String datacategory = getStringWithQuote(ddk.getDataCategory());
	    	String devicehandle = getStringWithQuote(ddk.getDeviceHandle());
	    	String dataname = getStringWithQuote(ddk.getDataName());
	    	String createddatetime = getStringWithQuote(cdtime.toString());
	    	String datavalue = getStringWithQuote(ddr.getDataValue());
	    	// The unquoted word Null becomes SQL NULL. A non-empty set becomes a quoted array
	    	// literal such as '{device,default}', with the element order that of the Set.
	    	String families = "Null"; // initializing to null
	    	String ownercsuserid = String.valueOf(ddr.getOwnerCsUserId());
	    	String updatedatetime = getStringWithQuote(udtime.toString());
	    	Set<String> family = ddr.getFamily();
	    	if (family != null && !family.isEmpty()) {
	    		families = getStringWithQuote("{" + String.join(",", family) + "}"); //string that begins and ends with {} and columns separated by a comma (,) 
	    		// familt should be families='{device,default}'
	    	}

	    	/* Map that contains the keys (which are needed to be replaced and their corresponding values.
	    	 * For instance, key=:acpid has value=<acpid>. Now the query would be something like this:
	    	 * "UPDATE device SET datavalue=:datavalue,updatedatetime=:updatedatetime WHERE acpid=:acpid AND devicehandle=:devicehandle ..."
	    	 * We then take this map and replace convert the query in this format"UPDATE device SET datavalue='<datavalue>', updatedatetime='<updatedatetime'
	    	 * 										WHERE acpid=<acpid>  AND devicehandle=<devicehandle> ..."
	    	 * and save in query variable
	    	 */
	    	Map<String, String> paramsToReplace = new HashMap<String, String>();
	    	paramsToReplace.put(":acpid", acpid);
	    	paramsToReplace.put(":datacategory", datacategory);
	    	paramsToReplace.put(":devicehandle", devicehandle);
	    	paramsToReplace.put(":dataname", dataname);
	    	paramsToReplace.put(":createddatetime", createddatetime);
	    	paramsToReplace.put(":datavalue", datavalue);
	    	paramsToReplace.put(":families", families);
	    	paramsToReplace.put(":ownercsuserid", ownercsuserid);
	    	paramsToReplace.put(":updatedatetime", updatedatetime);
	    	
	    	// Empty because every value is already inlined into the SQL text.
	    	Object[] params = {};
	    	
	    	
	    	String query = null;
	    	try {
	            // The data name is passed through, so when it is non-empty this looks for the
	            // exact row. When it is empty, any row with the same other three keys counts as
	            // existing.
	            List<DeviceDataRecord> gDDRespList = getDeviceData(ddk.getKeyspace(),
	            		ddk.getAsmCommProfileId(),
		                ddk.getDataCategory(),
		                ddk.getDeviceHandle(),
		                ddk.getDataName(), null);

	            if (gDDRespList == null || gDDRespList.isEmpty()) { // record does not exist
	            	query = replaceParams(insertDDQueryPart2, paramsToReplace);
	            	
	            	dataSource.executeUpdate(insertDDQueryPart1 + query, params);
	            } else {
	            	query = replaceParams(updateDDQuery, paramsToReplace);
	            	
	            	dataSource.executeUpdate(query, params);
	            }    	
			} catch (DMException ex) {
				// Stops at the first failure. Records earlier in the collection stay written and
				// later ones are not tried.
				log.error("setDeviceData Got DMException with SetDeviceData for ddr = " + ddr + ", query = " + query, ex);
				return false;
			}
    	}
    	return true;
    }
    
    // DeleteDeviceData: deletes the record of each key; a null collection deletes nothing
    public void deleteDeviceData(Collection<DeviceDataKey> ddkCollection) throws DMException {
    	if (ddkCollection == null) {
    		return;
    	}
    	for (DeviceDataKey ddk : ddkCollection) {
    		// Values are bound rather than inlined, so no quoting is applied here.
    		Object[] params = {ddk.getAsmCommProfileId(), ddk.getDataCategory(), ddk.getDeviceHandle(), ddk.getDataName()};
    		dataSource.executeUpdate(deleteDDQuery, params);
    	}
    }

    // GetDeviceDataRecord
    public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace,
            long acpId, String dataCategory, String deviceHandle,
            String dataName) throws DMException {
    	return getDeviceData(keyspace,
                acpId, dataCategory, deviceHandle,
                dataName, null);
    }

    // GetDeviceDataRecord
    public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace,
            long acpId, String dataCategory, String deviceHandle,
            String dataName, String indexingFamily) throws DMException {
    	String fcn_name = "getDeviceData";
		// Prepare the query that will fetch the result from the database
	     String query = getDeviceDataQuery;
	     Map<String, String> paramsToReplace = new HashMap<String, String>();
	     paramsToReplace.put(":acpid", getStringWithQuote(String.valueOf(acpId)));
	     paramsToReplace.put(":datacategory", getStringWithQuote(dataCategory));
	     paramsToReplace.put(":devicehandle", getStringWithQuote(deviceHandle));
	     
	     // A null or empty name selects the template without the dataname condition, which returns
	     // every name stored under the other three keys.
	     if (dataName != null && !dataName.isEmpty()) {
	    	 paramsToReplace.put(":dataname", getStringWithQuote(dataName));
	    	 query = getDeviceDataQueryWithDataName;
	     }
	     Object[] params = {};
	     query = replaceParams(query, paramsToReplace);

	     List<DeviceDataRecord> ddrList = null;
		try {
			// The cast holds because getDeviceDataMapper always produces an ArrayList of
			// DeviceDataRecord.
			ddrList = (List<DeviceDataRecord>) dataSource.executeQuery(query, params, getDeviceDataMapper());
		} catch (DMException ex) {
    		log.error("getDeviceData, Got DMException for acpId = " +
    				acpId + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle, ex);
    		throw ex;
		}
	     return ddrList;
	}
	
    private DeviceDataRecord buildDeviceDataFromResultSet(ResultSet rs)
            throws SQLException {
    	
        // Every key built from a row gets globalKS, whatever keyspace the caller asked about.
        DeviceDataKey ddk = new DeviceDataKey(
        		rs.getLong("acpid"),
        		rs.getString("datacategory"), 
        		rs.getString("devicehandle"), 
        		rs.getString("dataname"), 
        		globalKS);
        
        // check for null in family
        Array rsArr = rs.getArray("families");
        Set<String> family = null;
        // A NULL families column leaves the family null rather than an empty set, matching
        // setDeviceData, which writes NULL for a null or empty set.
        if (rsArr != null) {
        	String[] familyArr = (String[])rsArr.getArray();
	        if (familyArr != null) {
	        	family = new HashSet<String>(Arrays.asList(familyArr));
	        }
        }
        return new DeviceDataRecord(
        		ddk, 
        		rs.getLong("ownercsuserid"), 
        		rs.getTimestamp("createddatetime").getTime(),
        		rs.getTimestamp("updatedatetime").getTime(), 
        		rs.getString("datavalue"), 
        		family);
    }
    
    private static final String SINGLE_QUOTE = "'";
    // Wraps the value in single quotes, doubling any embedded single quotes
    private static String getStringWithQuote(String value) {
    	// Doubling quotes keeps a value like O'Neil inside one literal, 'O''Neil'. A null value
    	// skips escaping, and the concatenation turns it into the quoted text 'null'.
    	String escaped = (value == null) ? null : value.replace(SINGLE_QUOTE, SINGLE_QUOTE + SINGLE_QUOTE);
    	return SINGLE_QUOTE + escaped + SINGLE_QUOTE;
    }
    
    /**
     * Matches a colon followed by lowercase letters, so every placeholder in the templates is
     * found.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(":[a-z]+");
    // Replaces every placeholder in a single pass so substituted values are never rescanned
    private static String replaceParams(String query, Map<String, String> paramsToReplace) {
    	Matcher m = PLACEHOLDER.matcher(query);
    	StringBuffer sb = new StringBuffer();
    	// Each match is looked up in the map, and a placeholder with no entry is written back as
    	// found. quoteReplacement keeps any dollar sign or backslash in a value literal. Because
    	// the scan moves forward over the original text, a value that itself contains :dataname is
    	// not substituted again.
    	while (m.find()) {
    		String value = paramsToReplace.get(m.group());
    		m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
    	}
    	m.appendTail(sb);
    	return sb.toString();
    }
    
    
}
