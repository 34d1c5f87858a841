/*
 * Reads contact-related data from a relational store through one static JDBCBasedDAO, which
 * setDataSource must install before any query method runs. Each static query method splices its id
 * argument as a literal into a fixed SQL template with String.replaceAll. It passes the text with
 * an empty parameter array to dataSource.executeQuery and lets a ResultSetMapper from one of the
 * factory methods turn the rows into records, lists, maps or single values. Contact records come
 * from two queries with one column layout: internal contacts joined through csuser, and public or
 * external contacts joined through cscontact, each optionally joined to private contact info. A
 * DMException is logged and replaced by a fallback return value (null, false, zero or an empty
 * list, depending on the method) rather than rethrown.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.ContactRecord;
import com.jaltatia.asm.datamgr.objectapi.ContactRecords;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state apart from the inner data class; all query behaviour is static and
 * shares the dataSource field.
 */
public class ContactOnDemandDAO {
    
    private static final Logger log = AsmLogger.getLogger(ContactOnDemandDAO.class);

    // JDBC Based Data Source object for executing queries
    private static JDBCBasedDAO dataSource;

    /**
     * Set contact Data Service dataSource. <br>
     * @param source  the JDBC based data source
     */
    public static void setDataSource(JDBCBasedDAO source) {
        // Must run before any query method, since every one of them dereferences dataSource
        // directly. The source is shared across all threads and callers because the field is
        // static.
        dataSource = source;
    }

    /**
     * Inner class to get return Asmcommprofileid, csuserid and contactlist id for a particular user
     */
    public class UserInitialLoadData{
        /**
         * Fields stay null only when built with nulls; the mapper in getUserDataFromResultSet
         * always passes values from ResultSet.getLong, which gives 0 for SQL NULL.
         */
        private Long userId = null;
        private Long contactListId = null;
        private Long asmCommProfileId = null;
        
        /**
         * Non-static inner class, so creating one needs an enclosing ContactOnDemandDAO instance,
         * which is why getUserDataFromResultSet builds a fresh outer object per row.
         */
        public UserInitialLoadData( Long userId, Long contactListId, Long asmCommProfileId){
            this.userId = userId;
            this.contactListId = contactListId;
            this.asmCommProfileId = asmCommProfileId;
        }
        
        public Long getUserId() {
            return userId;
        }

        public Long getContactListId() {
            return contactListId;
        }

        public Long getAsmCommProfileId() {
            return asmCommProfileId;
        }
        
        @Override
        public String toString() { 
            return "UserInitialLoadData [userId=" + userId + ", contactListId=" + contactListId + ", asmCommProfileId=" + asmCommProfileId + "]"; 
        }
    }
    
    /////////////////////////////////////
    // CONTACTRECORDS QUERY ELEMENTS
    /////////////////////////////////////

    protected static final String getContactRecordListQueryPart1 =
        // LEFT join is used here to ensure we get user records, even if the corresponding records in PCI table are not
        // available
        "SELECT 'I' as \"contact_type\", " +
        "u_contact.id, u_contact.displayname, u_contact.displaynameascii, u_contact.givenname, " +
        " u_contact.givennameascii, u_contact.surname, u_contact.surnameascii, '' AS \"contact_notes\", " +
        " u_contact.preferredlanguage, u_contact.preferredgivenname, 'FALSE' AS \"ispublic\", null as \"csuserid\", " +
        " u_contact.updatedatetime as contactupdatedatetime, " +
        // cscontactlilstmember fields
        " m.id AS member_id, m.altlabel, m.isfavourite, m.isspeeddial, m.label, m.cscontactaddressid, m.cshandleid, " +
        " m.cscontactlistid, m.ispresencebuddy, m.entryindex, m.csprivatecontactinfoid, " +
        " m.updatedatetime as clmupdatedatetime, " + 
        // cspersonal contact info fields
        " p.id AS p_id, p.displayname AS private_displayname, p.notes AS private_notes, " +
        " p.cspersonid as private_personid, p.ownerid, CASE WHEN p.csuserid IS NULL THEN 'FALSE' " +
        "ELSE 'TRUE' END AS isCsUserId, " +
        " p.updatedatetime as pciupdatedatetime, " +
        " CASE WHEN p.id IS NULL THEN 'FALSE' ELSE 'TRUE' END as hasPCI " +

        " FROM cscontactlistmember m " +     
        " JOIN csuser u_contact ON m.csuserid=u_contact.id" +
        " LEFT JOIN csprivatecontactinfo p ON m.csprivatecontactinfoid = p.id ";
        
    /**
     * The :defaultcontactlistid token is replaced textually by loadContacts; the same clause is
     * appended to both record queries, so they filter the same contact list.
     */
    protected static final String whereContactListId = " WHERE m.cscontactlistid=:defaultcontactlistid ";
    
    /**
     * The :clmid token is replaced textually in loadContactFromCLMID and appended to whichever
     * record query is run, so the filter applies to the member row.
     */
    protected static final String whereContactListMemberId = " WHERE m.id=:clmid ";

    /**
     * Returns the same column names and order as getContactRecordListQueryPart1, so one mapper
     * serves both. Here contact_type is 'P' when c.ispublic is 't' and 'E' otherwise, and csuserid
     * and notes come from cscontact instead of being constant. Part1 always reports type 'I',
     * FALSE for ispublic and null csuserid.
     */
    protected static final String getContactRecordListQueryPart2 =		
        // JOIN is used for cscontact and cscontactlistmember join
    	" SELECT CASE WHEN c.ispublic='t' THEN 'P' ELSE 'E' END AS \"contact_type\", " +
    	" c.id, c.displayname, c.displaynameascii, c.givenname, " +
    	" c.givennameascii, c.surname, c.surnameascii, c.notes AS \"contact_notes\", " +
    	" c.preferredlanguage, c.preferredgivenname, c.ispublic, c.csuserid, " +
    	" c.updatedatetime as contactupdatedatetime, " +
        // cscontactlilstmember fields
	    " m.id AS \"member_id\", m.altlabel, m.isfavourite, m.isspeeddial, m.label, m.cscontactaddressid, m.cshandleid, " +
	    " m.cscontactlistid, m.ispresencebuddy, m.entryindex, m.csprivatecontactinfoid, " +
        " m.updatedatetime as clmupdatedatetime, " + 
        // cspersonal contact info fields
	    " p.id AS \"p_id\", p.displayname " + 
	    " AS \"private_displayname\", p.notes AS \"private_notes\", " + 
	    " p.cspersonid as private_personid, p.ownerid, CASE WHEN p.csuserid IS NULL THEN 'FALSE' " +
	    "ELSE 'TRUE' END AS isCsUserId, " + 
	    " p.updatedatetime as pciupdatedatetime, " +
	    " CASE WHEN p.id IS NULL THEN 'FALSE' ELSE 'TRUE' END as hasPCI " +
		" FROM cscontactlistmember m " + 
        " JOIN cscontact c ON m.cscontactid = c.id" + 
        " LEFT JOIN csprivatecontactinfo p ON m.csprivatecontactinfoid = p.id ";

    // CONTACT ADDRESS QUERY ELEMENTS
    public static final String getContactAddressQuery =
        "SELECT DISTINCT id, address, altlabel, label, "
        + " updatedatetime, cscontactaddresscategoryid, cscontactaddresstypeid, cscontactid, csprivatecontactinfoid "
        + " from cscontactaddress where ";
    
    /**
     * Both tokens must be replaced before use. loadContactAddressList writes 0 for a missing side
     * so the OR stays syntactically complete.
     */
    private static final String whereClauseForContactIdOrPCIId = " cscontactid=:contactId OR csprivatecontactinfoid=:pciId ";

    /**
     * Appended to getContactAddressQuery, whose text ends in "where", so this fragment supplies
     * the whole condition.
     */
    private static final String whereClauseForContactAddressId = " id=:addressId";
    
    // IS VIDEO ENABLED QUERY ELEMENTS
    private static final String isVideoCapableUserQuery = 
        "select is_ipvideosoftphone from ipt_station " +
        " ipt_s, cmcommprofile cm_cp, cscommprofile cs_cp, csuser cu where " +
        " cu.defaultcommprofilesetid = cs_cp.cscommprofilesetid AND " + 
        " cs_cp.commprofiletype = 'CM' AND cm_cp.id=cs_cp.id AND " + 
        " cm_cp.station_id=ipt_s.id AND cu.id=:csUserId";

    // GET ASM INSTANCE IDS FOR USER
    private static final String getAsmInstancesQuery = 
        "select asminstance_id, priorityorder from asmusercommunityassign " +
        " where asmusercommunity_id=(select usercommunity_id from asmcommprofile " +
        " where id = (select id from cscommprofile where cscommprofilesetid = " +
        " (select defaultcommprofilesetid from csuser where id=:cs_user_id) " +
        " AND commprofiletype='SIP'))";


    // Query to get the owner id from a contact list id.
    public static final String getOwnerIdFromCsContactListId = " select id from csuser " +
        " where  defaultcontactlistid=:defaultContactListId";
    // Query to get the contact list name from a contact list id.
    public static final String getContactListNameFromCsContactListId = " select name from cscontactlist " +
        " where  id=:contactListId";
    
    // Query to get ownerId from csContactId (public contact)
    public static final String getOwnerIdFromCsContactId = "select csuserid AS id from cscontact " +
        " where id=:csContactId";
    
    // Query to get ownerId from clmId
    public static final String getCsUserIdFromClmId = "select id from csuser where defaultcontactlistid=" +
            "(select cscontactlistid from cscontactlistmember where id=:clmId)";
    
    /**
     * Walks from an ASM instance to the user communities assigned to it, then keeps only
     * communities that some user's default SIP comm profile points at. DISTINCT collapses repeats
     * from several users in one community.
     */
    public static final String getCommunityIdsAssociatedWithAsmInstanceIdQuery = 
        "SELECT DISTINCT ac.usercommunity_id as id FROM csuser u, cscommprofile c, asmcommprofile ac WHERE " +
        " u.defaultcommprofilesetid = c.cscommprofilesetid AND c.commprofiletype = 'SIP' AND ac.id = c.id AND ac.usercommunity_id " + 
        " IN ( SELECT asmusercommunity_id FROM asmusercommunityassign a WHERE a.asminstance_id = :asmInstanceId )";
    
    /**
     * Produces one row per non-deleted user whose default SIP comm profile belongs to the
     * community. The aliases clid, acpid and uid are the column names read by
     * getUserDataFromResultSet.
     */
    public static final String getUserClIdAndCPIdsAndUIdForCommunityIdQuery = 
        "SELECT u.defaultcontactlistid as clid, acp.id as acpid, u.id as uid FROM " + 
        " csuser u, cscommprofile c, asmcommprofile acp " + 
        " WHERE u.defaultcommprofilesetid = c.cscommprofilesetid AND c.commprofiletype = 'SIP' " + 
        " AND acp.id = c.id AND acp.usercommunity_id = :communityId AND u.isdeleted = 'f'";


    //CONTACT COUNT 
    public static final String  getCsContactListMemberCountForCsUserId= "SELECT count(*) FROM cscontactlistmember m WHERE m.csuserid = :csuserId" ;
  
    /////////////////////////////////////
    // QUERY DATA MAPPERS
    /////////////////////////////////////

    /**
     * Mapper to create ContactRecords from
     * result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getContactRecordsDataMapper() {
        // Builds a new mapper on every call; it reads every row and returns a possibly empty
        // ArrayList, never null.
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                ArrayList<ContactRecord> contactRecordList = new ArrayList<ContactRecord>();
                while (rs.next()) {
                    // Nullable ids such as cscontactaddressid and cshandleid are read with
                    // getObject and cast so that SQL NULL stays null. Columns read with getLong or
                    // getInt become 0 on NULL, for example p_id for a member without private
                    // contact info.
                    ContactRecord cr =
                            new ContactRecord(rs.getString("contact_type"), rs.getLong("id"),
                                    rs.getString("displayname"), 
                                    rs.getString("displaynameascii"), rs.getString("givenname"), 
                                    rs.getString("givennameascii"), rs.getString("surname"), 
                                    rs.getString("surnameascii"), rs.getString("contact_notes"),
                                    rs.getString("preferredlanguage"), rs.getString("preferredgivenname"), 
                                    rs.getBoolean("ispublic"), rs.getLong("csuserid"),
                                    
                                    rs.getLong("member_id"), rs.getString("altlabel"), 
                                    rs.getBoolean("isfavourite"), rs.getBoolean("isspeeddial"),
                                    rs.getString("label"), 
                                    (Long) rs.getObject("cscontactaddressid"), (Long) rs.getObject("cshandleid"),
                                    rs.getLong("cscontactlistid"), rs.getBoolean("ispresencebuddy"),
                                    rs.getInt("entryindex"), rs.getLong("csprivatecontactinfoid"),
                                    
                                    rs.getLong("p_id"), rs.getString("private_displayname"),
                                    rs.getString("private_notes"), rs.getLong("private_personid"),
                                    rs.getLong("ownerid"), rs.getBoolean("isCsUserId"),
                                    
                                    rs.getBoolean("hasPCI"), rs.getTimestamp("contactupdatedatetime") ,
                                    rs.getTimestamp("pciupdatedatetime"), rs.getTimestamp("clmupdatedatetime")
                            );

                    contactRecordList.add(cr);
                }

                return contactRecordList;
            }
        };
    }

    /**
     * Mapper to create ContactAddrList from result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getContactAddressesDataMapper() {
        // Like the record mapper, it drains all rows and returns an empty list rather than null
        // when nothing matches.
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                List<ContactAddress> contactAddressList = new ArrayList<ContactAddress>();
                while (rs.next()) {
                    // SQL NULL in cscontactid or csprivatecontactinfoid arrives as 0 here, because
                    // getLong cannot return null.
                    ContactAddress ca =
                            new ContactAddress( rs.getLong("id"), rs.getLong("cscontactid"), 
                                    rs.getLong("csprivatecontactinfoid"), rs.getString("address"), 
                                    rs.getString("altlabel"), rs.getString("label"), 
                                    rs.getInt("cscontactaddresscategoryid"), rs.getInt("cscontactaddresstypeid"),
                                    rs.getTimestamp("updatedatetime"));

                    contactAddressList.add(ca);
                }

                return contactAddressList;
            }
        };
    }
    
    /**
     * Mapper to return CsUserId from result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getCsUserIdMapper() {
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                // Returns 0, not null, when the query yields no row. Callers therefore see 0 for
                // "no owner found" and null only when a DMException was caught.
                Long csUserId = 0L;
                
                // Only the first row is read; any further rows are ignored.
                if (rs.next()) {
                    csUserId = rs.getLong("id");
                }
                return csUserId;
            }
        };
    }
    
    /**
     * Mapper to return CsContact List Name from result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getCsContactListMapper() {
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                // Stays null when no contact list has the id, which callers cannot tell apart from
                // a caught DMException.
                String contactlistname = null;
                
                if (rs.next()) {
                    contactlistname = rs.getString("name");
                }
                return contactlistname;
            }
        };
    }

    /**
     * Mapper to return isVideoEnabled from result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getVideoEnabledDataMapper() {
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                // Starts false, so a user with no matching station row reads as not video enabled.
                Boolean isVideoEnabled = false;

                // Loops over all rows, so with several stations the value from the last row
                // returned wins. For example, rows true then false give false.
                while (rs.next()) {
                    isVideoEnabled = rs.getBoolean("is_ipvideosoftphone");
                }
                return isVideoEnabled;
            }
        };
    }

    /**
     * Mapper to return ASM instance Ids from a result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getAsmInstanceIdsForUser() {
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                // Keyed by instance id; if the same id appeared twice, the later row's priority
                // would overwrite the earlier one.
                HashMap<Long, Integer> asmInstanceIdAndPOmap = new HashMap<Long, Integer>();
                while (rs.next()) {
                    asmInstanceIdAndPOmap.put( rs.getLong("asminstance_id"), rs.getInt("priorityorder"));
                }
                return asmInstanceIdAndPOmap;
            }
        };
    }


    /**
     * Get contact records for handle. Return ContactRecords for the contactlistid from db.
     * @param defaultContactListId
     * @return ContactRecords
     */
    //
    // Main Query to retrieve the contact records for an handle.
    //
    @SMConsole(description="Get all Internal, Public and External for a particular handle")
    public static ContactRecords loadContacts(long defaultContactListId) {
        // Runs both record queries for the contact list and concatenates the results: internal
        // contacts first, then public and external ones. A DMException on either query discards
        // everything and returns null. Success returns a ContactRecords whose list may be empty.
        final String fcn_name = "loadContacts";
        Boolean isFinest = log.isFinestEnabled();
        ContactRecords contactRecords = new ContactRecords();
        // Empty because every value is already spliced into the SQL text; the same applies in
        // every method below.
        Object[] params = new Object[0];
        String subQuery = null;

        // For example, id 15 turns the clause into " WHERE m.cscontactlistid=15 ", which is
        // appended to both queries.
        subQuery = whereContactListId.replaceAll(":defaultcontactlistid", Long.toString(defaultContactListId));
        if (isFinest) {
            log.finest(fcn_name + ": QUERY #1 = " + getContactRecordListQueryPart1 + subQuery + 
                    " QUERY #2 = " + getContactRecordListQueryPart2 + subQuery);
        }

        try {
            ArrayList<ContactRecord> totalContactRecordList = new ArrayList<ContactRecord>();
            List<ContactRecord> contactRecordList;

            // Reset before the second query, so the logged duration covers only the Part2 query,
            // not both.
            Long currentTime = System.currentTimeMillis();
            contactRecordList = (List<ContactRecord>) dataSource.executeQuery(getContactRecordListQueryPart1 + subQuery, 
                    params, ContactOnDemandDAO.getContactRecordsDataMapper());
            totalContactRecordList.addAll(contactRecordList);

            currentTime = System.currentTimeMillis();
            contactRecordList = (List<ContactRecord>) dataSource.executeQuery(getContactRecordListQueryPart2 + subQuery, 
                    params, ContactOnDemandDAO.getContactRecordsDataMapper());
            if (isFinest) {
                log.finest(fcn_name + ": Time required for loadContacts query = " + (System.currentTimeMillis() - currentTime) + 
                        " ms.");
            }
            totalContactRecordList.addAll(contactRecordList);
            // Set only after both queries succeed, so a caller never receives a half-filled record
            // list.
            contactRecords.setContactRecordList(totalContactRecordList);

        } catch (DMException dme) {
            log.error(fcn_name + ": contactlistid = " + defaultContactListId + " Caught DMException ", dme);
            contactRecords = null;
        }

        if (isFinest && contactRecords != null && contactRecords.getContactRecordList() != null) {
            log.finest(fcn_name + ": contactRecords list size = " +
                    contactRecords.getContactRecordList().size() + " CONTACT RECORDS = { "
                            + contactRecords + " }");
        }
        return contactRecords;
    }
    
    
    /**
     * Get contact for a particular contactlistmemberid. Return the ContactRecord for the contactlistmemberid from db.
     * @param contactListMemberId
     * @return ContactRecord
     */
    //
    // Main Query to retrieve the contactRecord from clmid.
    //
    @SMConsole(description="Get a contact (could be one of Internal, Public and External) for a particular ContactListMember.id")
    public static ContactRecord loadContactFromCLMID(long contactListMemberId) {
        // Looks up one contact list member, trying the internal-contact query first and the
        // cscontact query only when that returns nothing. It returns the first row found, null
        // when neither query matches, and null after a DMException.
        final String fcn_name = "loadContactFromCLMID";
        Boolean isFinest = log.isFinestEnabled();
        ContactRecord contactRecord = null;
        Object[] params = new Object[0];
        List<ContactRecord> recordList = null;
        String subQuery = null;

        // For example, member id 7 yields " WHERE m.id=7 ", used for whichever of the two queries
        // runs.
        subQuery = whereContactListMemberId.replaceAll(":clmid", Long.toString(contactListMemberId));
        if (isFinest) {
            log.finest(fcn_name + ": QUERY #1 = " + getContactRecordListQueryPart1 + subQuery + 
                    " QUERY #2 = " + getContactRecordListQueryPart2 + subQuery);
        }

        try {
            Long currentTime = System.currentTimeMillis();
            recordList = (List<ContactRecord>) dataSource.executeQuery(getContactRecordListQueryPart1 + subQuery, 
                    params, ContactOnDemandDAO.getContactRecordsDataMapper());

            if (isFinest) {
                log.finest(fcn_name + ": QUERY #1: Output - " + recordList);
            }

            // Needed because a member row joins either a csuser or a cscontact. When Part1 finds
            // the member, Part2 is skipped entirely.
            if (recordList == null || recordList.size() == 0) {
                recordList = (List<ContactRecord>) dataSource.executeQuery(getContactRecordListQueryPart2 + subQuery, 
                        params, ContactOnDemandDAO.getContactRecordsDataMapper());
            }

            if (recordList != null && recordList.size() > 0) {
                // The member id is the filter, so one row is expected; extra rows are only logged
                // and the rest are dropped.
                contactRecord = recordList.get(0);
                if (isFinest) {
                    log.finest(fcn_name + ": contactRecord = " + contactRecord);
                }
                if (recordList.size() > 1 && isFinest) {
                    log.finest(fcn_name + ": More than one record found - " + recordList);
                }
            } else if (isFinest) {
                log.finest(fcn_name + ": contactRecord not found for contactListMemberId = " + contactListMemberId);
            }

            if (isFinest) {
                log.finest(fcn_name + ": Time required for loadContacts query = " + (System.currentTimeMillis() - currentTime) + 
                        " ms.");
            }

        } catch (DMException dme) {
            log.error(fcn_name + ": contactListMemberId = " + contactListMemberId + " Caught DMException ", dme);
            contactRecord = null;
        }

        if (isFinest && contactRecord != null) {
            log.finest(fcn_name + ": contactRecord = " + contactRecord.toString());
        }
        
        return contactRecord;
    }


    //
    // Query to retrieve the contact address details for a contact.
    //
    /**
     * Get contact address record for a particular cscontactid OR csprivatecontactinfoid. 
     *
     * return ContactAddress record list
     */
    @SMConsole(description="Get ContactAddress list for a particular cscontactid OR CsPrivateContatInfoId")
    public static List<ContactAddress> loadContactAddressList(Long csContactId, Long csPrivContInfoId) {
        // Returns every address tied to the contact id or to the private contact info id, combined
        // with OR. It returns null after a DMException and otherwise whatever list the mapper
        // built, possibly empty.
        final String fcn_name = "loadContactAddressList";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        ArrayList<ContactAddress> contactAddressList = null;
        String id = null;

        // A null id is written as 0 so the WHERE text stays complete. For example, csContactId 42
        // and a null pci id give " cscontactid=42 OR csprivatecontactinfoid=0 ".
        if (csContactId != null ) {
            id = Long.toString(csContactId);
        } else {
            id = "0";
        }
        // The id variable is reused: it holds the contact id here and is overwritten with the
        // private contact info id before the second replacement.
        String subQuery = whereClauseForContactIdOrPCIId.replaceAll(":contactId", id);
        if (csPrivContInfoId != null) {
            id = Long.toString(csPrivContInfoId);
        } else {
            id = "0";
        }
        subQuery = subQuery.replaceAll(":pciId", id);
        
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + getContactAddressQuery + subQuery);
        }

        try {
            Long currentTime = System.currentTimeMillis();
            contactAddressList = (ArrayList<ContactAddress>) dataSource.executeQuery(getContactAddressQuery + subQuery,
                    params, getContactAddressesDataMapper());
            if (isFinest) {
                    log.finest(fcn_name + ": Time required for loadContactAddressList query = " + (System.currentTimeMillis() - currentTime) + 
                            " ms.");
            }

        } catch (DMException dme) {
            log.error(fcn_name + ": csContactId = " + csContactId + " pciId = " + csPrivContInfoId + " Caught DMException ", dme);
            contactAddressList = null;
        }

        return contactAddressList;
    }

    /**
     * Get contact address record for a particular cscontactaddressid.
     *
     * return ContactAddress record for a particular cscontactaddressid
     */
    @SMConsole(description="Get ContactAddress for a particular cscontactaddressid")
    public static  ContactAddress loadContactAddress(long contactAddressId) {
        // Fetches the address with the given id and returns the first mapped row, or null when
        // none matches or the query fails.
        final String fcn_name = "loadContactAddress";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        ContactAddress contactAddress = null;
        ArrayList<ContactAddress> contactAddressList = null;

        String subQuery = whereClauseForContactAddressId.replaceAll(":addressId", Long.toString(contactAddressId));

        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + getContactAddressQuery + subQuery);
        }

        try {
            Long currentTime = System.currentTimeMillis();
            contactAddressList = (ArrayList<ContactAddress>) dataSource.executeQuery(getContactAddressQuery + subQuery,
                    params, getContactAddressesDataMapper());
            if (isFinest) {
                    log.finest(fcn_name + ": Time required for loadContactAddress query = " + (System.currentTimeMillis() - currentTime) + 
                            " ms.");
            }

        } catch (DMException dme) {
            log.error(fcn_name + ": contactAddressId = " + contactAddressId + " Caught DMException ", dme);
            // contactAddressList is still null after a failure, so the check below leaves the
            // result null.
            contactAddress = null;
        }
        
        // Guards both the failure case, where the list is null, and the no-match case, where it is
        // empty.
        if (contactAddressList != null && contactAddressList.size() > 0) {
            contactAddress = contactAddressList.get(0);
        }

        return contactAddress;
    }

    /**
     * Get if the user is video enabled for a particular csuserid.
     */
    @SMConsole(description="Get if the user is video enabled.")
    public static Boolean isUserVideoEnabled(long csUserId) {
        // Follows the user's default comm profile set to its CM profile and station and reports
        // the station's video softphone flag. It gives false when no row matches and also when the
        // query fails.
        final String fcn_name = "isUserVideoEnabled";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        // Kept as the return value when a DMException is caught, so a failure reads the same as
        // "not enabled".
        Boolean isVideoEnabled = false;
        String query = isVideoCapableUserQuery.replaceAll(":csUserId", Long.toString(csUserId));
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        try {
            Long currentTime = System.currentTimeMillis();
            isVideoEnabled = (Boolean) dataSource.executeQuery(query, params,
                    getVideoEnabledDataMapper());

            if (isFinest) {
                log.finest(fcn_name + ": Time required for isVideoCapableUserQuery query = " +
                        (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": csuserid = " + csUserId + " Caught DMException ", dme);
        }

        return isVideoEnabled;
    }


    /**
     * Finds the user whose default contact list is the given id. It returns 0 when none matches
     * and null when the query fails. A null argument is unboxed by Long.toString and throws
     * NullPointerException before any query runs.
     */
    @SMConsole(description="Get contact's ownerCsUserId from contactListId.")
    public static Long getCsUserIdFromCsContactListId(Long contactListId) {
        final String fcn_name = "getCsUserIdFromCsContactListId";
        Long csUserId = null;
        // For example, list id 15 produces "select id from csuser where defaultcontactlistid=15".
        String query = getOwnerIdFromCsContactListId.replaceAll(":defaultContactListId", Long.toString(contactListId));
        try {
            csUserId = executeQueryForCsUserId(query);
        } catch (DMException dme) {
            log.error(fcn_name + ": contactListId = " + contactListId + " Caught DMException ", dme);
        }
        return csUserId;
    }

    /**
     * Shared runner for single-id queries; unlike the public methods it lets DMException
     * propagate, so the caller decides the fallback.
     */
    private static Long executeQueryForCsUserId(String query) throws DMException {
        final String fcn_name = "executeQueryForCsUserId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        Long csUserId = null;
        
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        Long currentTime = System.currentTimeMillis();
        // getCsUserIdMapper never returns null, so a null from this method can only come from the
        // data source itself.
        csUserId = (Long) dataSource.executeQuery(query, params,
                    getCsUserIdMapper());
        
        if (isFinest) {
            log.finest(fcn_name + ": Time required for getOwnerIdFromCsContactListId query = " +
                    (System.currentTimeMillis() - currentTime) + " ms.");
        }
        return csUserId;
    }
    
    /**
     * Resolves the member's contact list, then the user whose default contact list it is. It gives
     * 0 if either step finds nothing and null after a DMException.
     */
    @SMConsole(description="Get csUserId from clmId.")
    public static Long getCsUserIdFromClmId(Long clmId) {
        final String fcn_name = "getCsUserIdFromClmId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        Long csUserId = null;
        // The member id is substituted into the inner subselect, so only one user lookup query is
        // sent.
        String query = getCsUserIdFromClmId.replaceAll(":clmId", Long.toString(clmId));
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        try {
            Long currentTime = System.currentTimeMillis();
            csUserId = (Long) dataSource.executeQuery(query, params,
                    getCsUserIdMapper());
            if (isFinest) {
                log.finest(fcn_name + ": Time required for getCsUserIdFromClmId query = " +
                        (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": csPciId = " + clmId + " Caught DMException ", dme);
        }
       
        return csUserId;
    }
        
    /**
     * Returns the name of the contact list with the given id, or null both when no list matches
     * and when the query fails.
     */
    public static String getCsContactListNameFromCsContactListId(Long contactListId) {
        final String fcn_name = "getCsContactListNameFromCsContactListId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        String contactlistName = null;
        String query = getContactListNameFromCsContactListId.replaceAll(":contactListId", Long.toString(contactListId));
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        
        try {
            Long currentTime = System.currentTimeMillis();
            contactlistName = (String) dataSource.executeQuery(query, params,
                    getCsContactListMapper());
            if (isFinest) {
                log.finest(fcn_name + ": Time required for getCsContactListNameFromCsContactListId query = " +
                        (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": csContactlistId = " + contactListId + " Caught DMException ", dme);
        }
       
        return contactlistName;
    }

    /**
     * Get asmInstanceId(Priority) for the contact.
     * @param csUserId 
     * @return Map<Long,Integer>
     */
    @SMConsole(description="Get asminstance ids for ownerCsUserId.")
    public static Map<Long,Integer> getListOfAsmInstanceIdsForCsUserId(Long csUserId) {
        // Maps each ASM instance assigned to the user's SIP community to its priority order. The
        // result is null after a DMException and may be empty when the user has no assignments.
        final String fcn_name = "getListOfAsmInstanceIdsForCsUserId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        HashMap<Long,Integer> asmInstanceIdsAndPOmap = null;
        
        // Substitutes the user id into the innermost subselect of getAsmInstancesQuery; the outer
        // subselects then narrow down to the single SIP comm profile's community.
        String query =
            getAsmInstancesQuery.replaceAll(":cs_user_id", Long.toString(csUserId));
        
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        
        try {
            Long currentTime = System.currentTimeMillis();
            asmInstanceIdsAndPOmap = (HashMap<Long,Integer>) dataSource.executeQuery(query, params,
                    getAsmInstanceIdsForUser());

            if (isFinest) {
                log.finest(fcn_name + ": Time required for getListOfAsmInstanceIdsForCsUserId query = " +
                        (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": csUserId = " + csUserId + " Caught DMException ", dme);
        }

        return asmInstanceIdsAndPOmap;
    }


    /**
     * Mapper to return Inner UserInitialLoadData from a result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getUserDataFromResultSet() {
        // Converts each row's uid, clid and acpid columns into one UserInitialLoadData, giving an
        // empty list for no rows.
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                List<UserInitialLoadData> userILDataList = new ArrayList<UserInitialLoadData>();
                while (rs.next()) {
                    // The outer instance created here exists only to satisfy the inner-class
                    // constructor and holds no data.
                    UserInitialLoadData udata = new ContactOnDemandDAO().new UserInitialLoadData( rs.getLong("uid"), rs.getLong("clid"), rs.getLong("acpid"));
                    userILDataList.add(udata);
                }
                return userILDataList;
            }
        };
    }

    /**
     * Mapper to return a list of ids from a result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getIdsFromResultSet() {
        // Reads the id column of every row; an SQL NULL id would be added as 0.
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                List<Long> idsList = new ArrayList<Long>();
                while (rs.next()) {
                    idsList.add(rs.getLong("id") );
                }
                return idsList;
            }
        };
    }
    
    /**
     * Get a list comprising of community id for an asm instance id's
     * @param asmInstanceId 
     * @return List<Long>
     */
    @SMConsole(description="Get List comprising of community ids for asmInstanceId.")
    public static List<Long> getListOfCommunityIdsAssociatedWithAsmInstanceId(Long asmInstanceId) {
        // Lists community ids served by the given ASM instance. Unlike most methods here, a
        // DMException yields an empty list instead of null, so callers can iterate without a null
        // check.
        final String fcn_name = "getListOfCommunityIdsAssociatedWithAsmInstanceId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        List<Long> communityIds = null;
        
        String query =
            getCommunityIdsAssociatedWithAsmInstanceIdQuery.replaceAll(":asmInstanceId", Long.toString(asmInstanceId));
        
        if (isFinest) {
            log.finest(fcn_name + ": getCommunityIdsAssociatedWithAsmInstanceIdQuery QUERY = " + query);
        }
        
        try {
            Long currentTime = System.currentTimeMillis();
            communityIds = (List<Long>) dataSource.executeQuery(query, params,
                    getIdsFromResultSet());

            if (isFinest) {
                log.finest(fcn_name + ": Time required for getCommunityIdsAssociatedWithAsmInstanceIdQuery query = "
                        + (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": asmInstanceId = " + asmInstanceId + " Caught DMException ", dme);
            // Replaces whatever partial value the variable held with an empty list so that failure
            // and no match look the same.
            communityIds = new ArrayList<Long>();
        }

        return communityIds;
    }

    /**
     * Get a list comprising of contact list ids, csuserid and asmcommprofileid's
     * @param communityId 
     * @return List<UserInitialLoadData>
     */
    @SMConsole(description="Get List comprising of contact list ids, asmcommprofileids and csuserid for communityId.")
    public static List<UserInitialLoadData> getUserILDataListForCommunityId(Long communityId) {
        // Returns initial-load data for every active SIP user in the community, or null if the
        // query throws DMException.
        final String fcn_name = "getUserInitialLoadDataListForCommunityId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        List<UserInitialLoadData> userDataList = null;
        
        String query =
            getUserClIdAndCPIdsAndUIdForCommunityIdQuery.replaceAll(":communityId", Long.toString(communityId));
        
        if (isFinest) {
            log.finest(fcn_name + ": getUserClIdAndCPIdsAndUIdForCommunityIdQuery QUERY = " + query);
        }
        
        try {
            Long currentTime = System.currentTimeMillis();
            userDataList = (List<UserInitialLoadData>) dataSource.executeQuery(query, params,
                    getUserDataFromResultSet());

            if (isFinest) {
                log.finest(fcn_name + ": Time required for getUserClIdAndCPIdsAndUIdForCommunityIdQuery query = "
                        + (System.currentTimeMillis() - currentTime) + " ms.");
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": communityId = " + communityId + " Caught DMException ", dme);
        }

        return userDataList;
    }

 
     /**
     * Mapper to return a count from a result-set
     * 
     * @return
     */
    protected static final ResultSetMapper getcountFromResultSet() {
        // Returns a boxed int. Callers cast it to Integer, so the mapped value must stay an int
        // and not become a long.
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                int count = 0;
                while (rs.next()) {
                    // Reads the column by the label "count", so the count(*) column in the query
                    // must be reported under that name.
                    count =  rs.getInt("count");
                }
                return count ;
            }
        };
    }
    
    /**
     *API to get contact count for a particular cs user
     * 
     * @param csuserId
     *            : CS user whose contact count has to be fetched
     * @return : Integer: contact count
     */
    @SMConsole(description="Get contact count for csUserId.")
    public static Integer getContactCount(Long csuserId) {
        // Counts the contact list member rows that point at the user through their csuserid
        // column. It returns 0 both for no members and after a DMException.
        final String fcn_name = "getContactCountForcsUserId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[0];
        // Initialised to 0 so that the catch path still returns a number instead of null.
        Integer contactCount = 0;
        
        String query =
        		getCsContactListMemberCountForCsUserId.replaceAll(":csuserId", Long.toString(csuserId));
        
        if (isFinest) {
            log.finest(fcn_name + ": QUERY = " + query);
        }
        
        try {
            Long currentTime = System.currentTimeMillis();
            // The mapper's int arrives boxed as Integer and is cast back before being stored.
            contactCount = ((Integer) dataSource.executeQuery(query, params,
                    getcountFromResultSet())).intValue();

            if (isFinest) {
                log.finest(fcn_name + ": Time required for getContactCountForcsUserIdQuery = "
                        + (System.currentTimeMillis() - currentTime) + " ms. ANd count is :"+contactCount);
            }
        } catch (DMException dme) {
            log.error(fcn_name + ": csuserId = " + csuserId + " Caught DMException ", dme);
        }

        return contactCount;
    }

}
