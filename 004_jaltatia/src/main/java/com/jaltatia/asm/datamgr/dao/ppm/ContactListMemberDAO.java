/*
 * Turns contact-list member rows into ContactListMember objects, either by querying the database
 * through the two result-set mappers or by copying fields from ContactRecords a caller already
 * holds. Replication events for the cscontactlistmember table go through updateDAO: it re-reads
 * the row for inserts and updates, rebuilds the old row from the event data for deletes, and
 * passes any differing old/new pair to listeners. Single-row queries are limited to non-deleted
 * users served by the local instance, whose id is always bound as the first parameter. No cached
 * collection is kept, so updates only notify and never store.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.LocalUserDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ContactRecord;
import com.jaltatia.asm.datamgr.objectapi.ContactRecords;
import com.jaltatia.asm.datamgr.objectapi.LocalUser;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactListMember;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactListMemberDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(ContactListMemberDAO.class);

    protected final int fetchSize = 10000;

    /**
     * Joins member to list, owning user, comm profile set, comm profile and asm comm profile, then
     * filters to this instance; on a branch the profile's survivability server must be this
     * instance's SIP entity, otherwise the profile's user community must be assigned to this
     * instance. Either branch leaves exactly one placeholder, the instance id, and the choice is
     * fixed once when the class loads because the field is static.
     */
    protected static final String joinStmt = " " +
        "JOIN cscontactlist cl ON cl.id = clm.cscontactlistid " +
        "JOIN csuser u ON u.id = cl.csuserid " +
        "JOIN cscommprofileset set ON set.csuserid = u.id " +
        "JOIN cscommprofile cs ON cs.cscommprofilesetid = set.id " +
        "JOIN asmcommprofile asm ON asm.id = cs.id " +
        (
            DMUtilities.isBranch() ?
                "WHERE u.isdeleted = false AND asm.survivability_server_id IN (SELECT sipentity_id FROM asminstance WHERE id=?)"
            :
                "JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id " +
                    "WHERE u.isdeleted = false AND uca.asminstance_id = ?"
            );
    
    /**
     * The select ends with the alias and no trailing space; joinStmt starts with a space, so the
     * concatenations below stay valid SQL.
     */
    protected static final String selectContactListMembers =  "SELECT clm.id, clm.cspersonid, clm.cscontactlistid, " +
	"clm.ispresencebuddy, clm.isspeeddial, clm.entryindex, clm.cscontactaddressid, " +
	"clm.cshandleid, clm.label, clm.csprivatecontactinfoid, clm.csuserid, clm.updatedatetime, u.id AS userid " +
	"FROM cscontactlistmember " +
	"clm";

    protected String getContactListMembers = selectContactListMembers + joinStmt;
    /**
     * Appending the member id filter gives this query two placeholders in the order instance id,
     * member id, matching getSingleContactListMemberParams.
     */
    protected String getContactListMember = selectContactListMembers + joinStmt + " AND clm.id = ?";
    /**
     * Unlike the queries above this one has no join, so it is not limited to this instance or to
     * non-deleted users; its named token is replaced as text, not bound.
     */
    protected String getAllContactListMembers = "SELECT clm.id, clm.cspersonid, clm.cscontactlistid, " +
	"clm.ispresencebuddy, clm.isspeeddial, clm.entryindex, clm.cscontactaddressid, " +
	"clm.cshandleid, clm.label, clm.csprivatecontactinfoid, clm.csuserid, clm.updatedatetime  " +
	"FROM cscontactlistmember clm  " +
	"WHERE cscontactlistid = :csContactListId";

    public ContactListMemberDAO() {
        super(true);
    }

    /**
     * Orders the parameters to match the placeholders of getContactListMember; a null instance id
     * is bound as 0L, so with no known instance and member 42 the array is [0, 42].
     */
    protected Object[] getSingleContactListMemberParams(Long id) {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        
        return new Object[]{ 
            ( ( myAsmInstanceId == null ) ? (0L) : (myAsmInstanceId) ) ,id };
    }
    
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    protected LocalUserDAO getLocalUserDAO() {
        return getDataMgr(LocalUserDAO.class);
    }

    /**
     * No data is loaded because this DAO keeps no collection; the LocalUserDAO lookup result is
     * dropped before the status is set to OKAY.
     */
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + ContactListMemberDAO.class.getSimpleName());
        }
        getLocalUserDAO();
        setStatus(DataMgr.Status.OKAY);
    }

    /**
     * Names the one table whose events updateDAO acts on; any other table name falls through it
     * without effect.
     */
    public List<String> getDependentTables() {
        List<String> retVal = new ArrayList<String>();
        retVal.add("cscontactlistmember");
        return retVal;
    }

    /**
     * Nullable foreign keys are read with getObject and cast so SQL NULL stays null, where getLong
     * would give 0; csuserid is only tested for presence and becomes the boolean flag.
     */
    private static ContactListMember createContactListMember(ResultSet rs) throws SQLException {
        Long id = rs.getLong("id");
        Long contactaddressid = (Long) rs.getObject("cscontactaddressid");
        Long handleid = (Long) rs.getObject("cshandleid");
        Long privatecontactinfoid = (Long) rs.getObject("csprivatecontactinfoid");
        boolean isCsUserId = false;
        if(rs.getObject("csuserid")!=null)
             isCsUserId=true;

        return new ContactListMember(id, rs.getLong("cspersonid"), rs.getLong("cscontactlistid"),
                rs.getBoolean("ispresencebuddy"), rs.getBoolean("isspeeddial"), rs.getInt("entryindex"),
                contactaddressid, handleid, rs.getString("label"),
                privatecontactinfoid,isCsUserId, rs.getTimestamp("updatedatetime") );
    }

    /**
     * Yields the first row as one member, null when there are no rows, and on a second row logs a
     * warning and stops without reading further.
     */
    protected static final ResultSetMapper contactListMemberMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            ContactListMember clm = null;
            Logger log = AsmLogger.getLogger(ContactListMemberDAO.class);
            while (rs.next()) {
                if (clm != null) {
                    log.warn("ContactListMemberDAO - More than one record found." + rs);
                    break;
                }

                clm = createContactListMember(rs);
            }

            return clm;
        }

    };

    /**
     * Maps every row in result order; an empty result gives an empty list, never null.
     */
    protected static final ResultSetMapper contactListMembersMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            ContactListMember clm = null;
            List<ContactListMember> clmList = new ArrayList<ContactListMember>();
            while (rs.next()) {
                clm = createContactListMember(rs);
                clmList.add(clm);
            }

            return clmList;
        }

    };

    /**
     * The row is re-read before the write lock is taken, so the query runs outside the lock; any
     * exception, including a bad event field for a delete, releases the lock, triggers reinit, and
     * returns early only if reinit leaves the DAO not okay.
     */
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        Long id = event.getKey();

        boolean locked = false;
        List<Object> oldObjects = new ArrayList<Object>();
        List<Object> newObjects = new ArrayList<Object>();
        try {
            if ("cscontactlistmember".equalsIgnoreCase(tableName)) {
                ContactListMember newMember = null;
                if (operation == DAOReplicationEvent.OperationType.INSERT || operation == DAOReplicationEvent.OperationType.UPDATE) {				
                        newMember = (ContactListMember) dataSource.executeQuery(getContactListMember, getSingleContactListMemberParams(id), contactListMemberMapper);                   
		}

                lock.acquireWriteLock();
                locked = true;
                ContactListMember oldMember = null;
                // Only deletes rebuild the old state, from the event's column data; for inserts
                // and updates oldMember stays null, so every visible insert or update is reported
                // as new with no old value.
                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                    oldMember = getContactListMemberFromEvent(event);
                }

                // Records a pair only when old and new differ: a delete gives (old, null), an
                // update gives (null, new), and an insert whose row the instance-scoped query
                // cannot see gives null on both sides and no pair.
                if (oldMember == null ? (newMember != null) : !oldMember.equals(newMember)) {
                    oldObjects.add(oldMember);
                    newObjects.add(newMember);
                }
            }
        } catch (Exception e) {
            // Clearing the flag keeps the finally block from releasing the write lock a second
            // time.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + ContactListMemberDAO.class.getSimpleName()
                    + " object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Update NOT successful!");
                return;
            }
        } finally {
            if (locked) {
                lock.releaseWriteLock();
            }
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }
        // Listeners are called after the lock is released and only when a pair was collected.
        if (!newObjects.isEmpty() || !oldObjects.isEmpty()) {
            updateListeners(oldObjects, newObjects);
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "Update successful");
        }
    }

    /**
     * A missing entry gives null, and an unparsable one is logged and also gives null, so one bad
     * column does not stop the member from being built.
     */
    private Long getLongValue(String columnName, DAOTableEvent event) {
            Long returnValue = null;
            String columnValue = event.getTblEventtDataEntry(columnName);
            if (columnValue != null) {
                try {
                    returnValue = Long.parseLong(columnValue);
                } catch (NumberFormatException nfe) {
                    log.warn("ContactListMemberDAO.getLongValue : NumberFormatException thrown for columnName = "
                            + columnName + " and columnValue = " + columnValue);
                }
            }

            return returnValue;
    }

    /**
     * Same rules as getLongValue, parsed as an int.
     */
    private Integer getIntValue(String columnName, DAOTableEvent event) {
            Integer returnValue = null;
            String columnValue = event.getTblEventtDataEntry(columnName);
            if (columnValue != null) {
                try {
                    returnValue = Integer.parseInt(columnValue);
                } catch (NumberFormatException nfe) {
                    log.warn("ContactListMemberDAO.getIntValue : NumberFormatException thrown for columnName = "
                            + columnName + " and columnValue = " + columnValue);
                }
            }

            return returnValue;
    }

    /**
     * Adding or removing a LocalUser becomes a csuser event, which updateDAO ignores because it
     * only acts on cscontactlistmember; a LocalUser change with both sides non-null is dropped,
     * and all other objects go to the superclass.
     */
    public void objectChanged(Object oldObject, Object newObject) {
            if (oldObject instanceof LocalUser || newObject instanceof LocalUser) {
                if (newObject == null) {
                    long userId = ((LocalUser) oldObject).getId();
                    updateDAO(new DAOTableEvent("csuser", DAOReplicationEvent.OperationType.DELETE, userId));
                } else if (oldObject == null) {
                    long userId = ((LocalUser) newObject).getId();
                    updateDAO(new DAOTableEvent("csuser", DAOReplicationEvent.OperationType.INSERT, userId));
                }
            } else {
                super.objectChanged(oldObject, newObject);
        }
    }

    /**
     * Collects each record's person id in iteration order, duplicates kept; a null or empty record
     * list gives an empty list, while dbRecords itself is dereferenced without a null check.
     */
    public List<Long> getContactIdsForContactList(ContactRecords dbRecords) {

            List<Long> personidList = new ArrayList<Long>();
            String fcn_name = "getContactIdsForContactList";
            boolean isFinest = log.isFinestEnabled();
            if (isFinest) {
                log.finest("getContactIdsForContactList: dbRecords = " + dbRecords);
            }

            if (dbRecords.getContactRecordList() != null && !dbRecords.getContactRecordList().isEmpty()) {
                
                Collection<ContactRecord> contactRecordList = dbRecords.getContactRecordList();
                for(ContactRecord record : contactRecordList) {
                    personidList.add(record.getPerson_id());
                }
            }
            
            return personidList;
    }

    /**
     * Returns an empty list, never null, when dbRecords is null or has no records; otherwise every
     * record is converted.
     */
    public Collection<ContactListMember> getContactListMembers(ContactRecords dbRecords) {

            Collection<ContactListMember> contactmemberList = new ArrayList<ContactListMember>();
            String fcn_name = "getContactListMembers";
            boolean isFinest = log.isFinestEnabled();
            if (isFinest) {
                log.finest("getContactListMembers: dbRecords = " + dbRecords);
            }
            if (dbRecords != null && dbRecords.getContactRecordList() != null && dbRecords.getContactRecordList().size() > 0) {
                
                contactmemberList = getContactListMembersFromContactRecords(dbRecords);
            }

            return contactmemberList;
    }
    
    /**
     * A record is flagged as a user contact when its contact type equals INTERNAL_CONTACT_TYPE;
     * the type is the receiver of equals, so it must be non-null, and the timestamp is null
     * because records carry none.
     */
    private List<ContactListMember> getContactListMembersFromContactRecords(ContactRecords dbRecords) {
        ArrayList<ContactListMember> contactListMembers = new ArrayList<ContactListMember>();
        
        Collection<ContactRecord> contactRecordList = dbRecords.getContactRecordList();
        for(ContactRecord record : contactRecordList) {
            boolean isCsUser = false;
            if(record.getContact_type().equals(ContactRecord.INTERNAL_CONTACT_TYPE)) {
                isCsUser = true;
            }
            ContactListMember clm = new ContactListMember(record.getMember_id(), record.getPerson_id(), record.getCscontactlistid(), record.isIspresencebuddy(), record.isIsspeedial(), record.getEntryindex(), record.getCscontactaddressid(), record.getCshandleid(), record.getLabel(), record.getCsprivatecontactinfoid(), isCsUser, null);
            contactListMembers.add(clm);
        }
        
        return contactListMembers;
    }
    
    /**
     * Returning null means this DAO holds no main collection.
     */
    @Override
    protected Object getMainCollection() {
        return null;
    }

    /**
     * Empty event data gives null, which makes updateDAO see no change for a delete;
     * Boolean.parseBoolean turns a missing or non-"true" flag into false, and Timestamp.valueOf
     * throws if updatedatetime is missing or not in JDBC timestamp format, sending updateDAO into
     * its reinit path.
     */
    public ContactListMember getContactListMemberFromEvent(DAOTableEvent event) {
            Boolean isCsUserId = false;
            ContactListMember member = null;
            if (event.getTblEventData().size() > 0) {
            	if(event.getTblEventtDataEntry("csuserid") != null)
                        isCsUserId = true;

                member = new ContactListMember(getLongValue("id", event), getLongValue("cspersonid", event),
                        getLongValue("cscontactlistid", event),
                        Boolean.parseBoolean(event.getTblEventtDataEntry("ispresencebuddy")),
                        Boolean.parseBoolean(event.getTblEventtDataEntry("isspeeddial")),
                        getIntValue("entryindex", event), getLongValue("cscontactaddressid", event),
                        getLongValue("cshandleid", event), event.getTblEventtDataEntry("label"),
                        getLongValue("csprivatecontactinfoid", event),isCsUserId,Timestamp.valueOf(event.getTblEventtDataEntry("updatedatetime")));

            }

            return member;
    }

    /**
     * On any query failure the error is logged and null is returned, so callers must handle null
     * as well as an empty list.
     */
    public List<ContactListMember> getAllContactListMembers(Long contactListId) {
        List<ContactListMember> clmList = null;

        String query = getAllContactListMembers.replaceAll(
                ":csContactListId", Long.toString(contactListId));
        try {
            // No parameters are bound because the contact list id was already written into the
            // query text.
            Object[] params = new Object[] {};
            clmList = (List) dataSource.executeQuery(query, params, contactListMembersMapper);
        } catch (Exception e) {
            log.error("Error reading contactlistmembers: " + getClass().getSimpleName() + " object", e);
        }

        return clmList;
    }

    /**
     * Returns the largest int, so the change count that this threshold is measured against is
     * never expected to reach it.
     */
    @Override
    public int numChangesBeforeReinit() {
        return Integer.MAX_VALUE;
    }

}
