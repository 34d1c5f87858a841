/*
 * Keeps an in-memory cache of public contacts, keyed by contact id, and answers contact and owner
 * lookups. init loads every public cscontact row into a fresh map and swaps it in under the write
 * lock. updateDAO re-reads one contact through the local-or-public union query and adds, replaces
 * or drops its cache entry. objectChanged turns contact list membership changes into cscontact
 * events that it feeds back through updateDAO. The id lookup methods put the id into a named
 * placeholder and read the first row's id column through a shared mapper.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.IsDeletedHandler;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ContactRecord;
import com.jaltatia.asm.datamgr.objectapi.ContactRecords;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactListMember;
import com.jaltatia.asm.datamgr.objectapi.ppm.CsContact;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends IsDeletedHandler and sets its inherited getIdsByUserId query in the constructor. The
 * lock, dataSource, status and reinit used below are inherited, not declared here.
 */
public class ContactDAO extends IsDeletedHandler 
{    
    private static final Logger log = AsmLogger.getLogger(ContactDAO.class);
    /**
     * Cache of public contacts only. init replaces the whole map and updateDAO edits single
     * entries, each under the write lock. getMainCollection hands this same live map to the base
     * class.
     */
    protected Map<Long, CsContact> publicContactMap = new HashMap<Long, CsContact>();

    // Get local contacts for local SIP Users.

    private static final String selectContacts =	"SELECT con.id, con.displayname, con.displaynameascii, con.preferredgivenname, con.ispublic, " +
									"con.notes, con.csuserid, con.givenname, con.givennameascii,  " +
									"con.surname, con.surnameascii, con.preferredlanguage, con.ispublic, con.updatedatetime " +
									" FROM cscontact con";

    /**
     * Limits the rows to private contacts that are on a contact list of a non-deleted user whose
     * comm profile belongs to this instance. On a branch, the profile's survivability server must
     * be the SIP entity of the asminstance bound to the single ?. Elsewhere, the profile's user
     * community must be assigned to that asminstance. The branch choice is fixed once, when the
     * class loads.
     */
    private static final String localConditional = " JOIN cscontactlistmember clm ON clm.cspersonid = con.id " + 
									"JOIN cscontactlist cl ON cl.id = clm.cscontactlistid " + 
									"JOIN csuser u ON u.id = cl.csuserid " + 
									"JOIN cscommprofileset set ON set.csuserid = u.id " + 
									"JOIN cscommprofile cs ON cs.cscommprofilesetid = set.id " +
									"JOIN asmcommprofile asm ON asm.id = cs.id" +
									(DMUtilities.isBranch() ? " WHERE u.isDeleted = false AND asm.survivability_server_id IN (SELECT sipentity_id FROM asminstance WHERE id=?)" :
									" JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id WHERE u.isDeleted = false AND uca.asminstance_id = ?") + 
									" AND con.ispublic = false";

    /**
     * Needs one bound parameter, the asminstance id used by localConditional.
     */
    protected static final String getLocalContacts = selectContacts + localConditional;
    /**
     * Has no placeholders, so init runs it with an empty parameter array.
     */
    protected static final String getPublicContacts = selectContacts + " WHERE con.ispublic = true";
    protected static final String getContacts = getLocalContacts + " UNION " + getPublicContacts;
    /**
     * Takes three parameters in order: the asminstance id, then the contact id twice, once for
     * each side of the UNION. getUpdateParams builds exactly this order.
     */
    protected static final String getContact = getLocalContacts + " AND con.id = ?" + " UNION " + getPublicContacts + " AND con.id = ?";
    
    /**
     * The :name placeholders here are not JDBC parameters. The lookup methods replace them in the
     * text with the id and then run the query with no bound parameters.
     */
    public static final String getOwnerIdFromCsContactId = "select csuserid AS id from cscontact  where id=:csContactId";
    /**
     * Finds the owner's default-list member row for a private contact. For a public contact the
     * innermost select matches nothing, so the query returns no row.
     */
    public static final String getClmIdFromCsContactId = "select id from cscontactlistmember  where cscontactlistid =(select defaultcontactlistid from csuser where  id=(select csuserid from cscontact where id=:csContactId AND ispublic='f')) AND cscontactid=:csContactId";
    public static final String getOwnerIdFromCsPciId = " select ownerid AS id from csprivatecontactinfo  where id=:pciId";
    public static final String getClmIdFromCsPciId = " select id from cscontactlistmember  where csprivatecontactinfoid=:pciId";
    
    public ContactDAO()
    {
    super(false);    
    // Maps a user id to that user's contact ids, each paired with the user's isdeleted flag.
    getIdsByUserId  = "SELECT con.id, u.isdeleted FROM cscontact con JOIN csuser u ON con.csuserid=u.id WHERE u.id = ?";
    }
    
    
    /**
     * Builds a HashMap from id to CsContact over every row. An empty result gives an empty map,
     * never null, and a repeated id keeps the row read last.
     */
    protected static final ResultSetMapper mapper = new ResultSetMapper()
    {
        public Object mapResults(ResultSet rs) throws SQLException
        {
            Map<Long, CsContact> map = new HashMap<Long, CsContact>();
            while (rs.next())
            {
                Long id = rs.getLong("id");
                map.put(id, createCsContact(rs));
            }
            return map;
        }
    };

    /**
     * Builds a CsContact from the current row. csuserid is passed as the owner only when ispublic
     * is true, and private rows get a null owner. getLong reads SQL NULL as 0, so a public row
     * with no user gets owner 0.
     */
    private static CsContact createCsContact(ResultSet rs) throws SQLException
    {
        Long id = rs.getLong("id");
        boolean ispublic = rs.getBoolean("ispublic");
        Long csuserid = rs.getLong("csuserid");
        Long publicContactOwner = null;

        if (ispublic)
            publicContactOwner = csuserid;

        return new CsContact(id, rs.getString("displayname"), rs.getString("displaynameascii"),
                rs.getString("preferredgivenname"), rs.getString("givenname"), rs.getString("givennameascii"),
                rs.getString("surname"), rs.getString("surnameascii"),
                rs.getString("preferredlanguage"),
                ispublic, rs.getString("notes"), publicContactOwner, 
         rs.getTimestamp("updatedatetime"));       
    }

    /**
     * Builds the parameters for getContact. For instance parameter 7 and id 42 the array is {7,
     * 42, 42}: the first value fills localConditional's ? and the id fills each con.id = ?.
     */
    protected Object[] getUpdateParams(Object id)
    {
        return new Object[] { DMUtilities.getLocalAsmInstanceParams()[0], id, id };
    }
    

    protected ContactListMemberDAO getContactListMemberDAO()
    {
        return getDataMgr(ContactListMemberDAO.class);
    }

    /**
     * Returns the live cache map, not a copy.
     */
    @Override
    protected Object getMainCollection()
    {
        return publicContactMap;
    }

    // Initialize the DAO.
    // Cache all the public contacts; the new map is swapped in under the write lock.
    @Override
    public void init()
    {
        if (log.isFineEnabled())
            log.fine("Initializing " + getClass().getSimpleName());
        
        Map<Long, CsContact> contactMapTMP = new HashMap<Long, CsContact>();
        Object[] params = new Object[] {};
        
        try
        {
            // The result goes into a separate map, so readers keep seeing the old cache until the
            // swap below.
            contactMapTMP = (Map<Long, CsContact>) dataSource.executeChunkedQuery(getPublicContacts,
                    params, 
                    mapper,
                    10000, 
                    30000L);

            setStatus(DataMgr.Status.OKAY);
        } 
        catch (DMException e)
        {
            // On failure the status becomes FAIL, an alarm is raised and the method returns before
            // the swap, so the previous cache stays in place.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // Checks the status set just above, so the swap happens only after a successful load.
        if (okay())
        {
        	try
        	{
        		lock.acquireWriteLock();
        		publicContactMap = contactMapTMP;            
        	}
        	finally
        	{
        		lock.releaseWriteLock();
        	}
        }
        

    }
    
    @Override
    public String getMainTable()
    {
        return "cscontact";
    }


    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        // Base handling runs first. Only cscontact events then touch the cache, and other tables
        // get just the log lines.
        super.updateDAO(tableEvent);

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();
        
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id) );

        boolean locked = false;
        try
        {
            if ("cscontact".equals(tableName))
            {
                // The query runs before the write lock is taken, so the database round trip does
                // not block readers. getContact can return a local private contact, so a non-null
                // result is not always public.
                Map<Long, CsContact> map = (Map<Long, CsContact>) dataSource.executeQuery(getContact, getUpdateParams(id), mapper);
                CsContact newContact = map.get(id);
                lock.acquireWriteLock();
                // locked records that this thread holds the write lock, so that only one of catch
                // or finally releases it.
                locked = true;

                // Only public contacts are put in the cache; a missing or private result removes
                // any cached entry for the id. remove followed by put means an existing entry is
                // replaced by the freshly read one.
                if (newContact != null && newContact.isIspublic())
                {
                    if (publicContactMap.containsKey(id))
                    {
                    	publicContactMap.remove(id);
                    }
                    publicContactMap.put(id, newContact);
                }
                else
                {
                    publicContactMap.remove(id);
                }
                
            }
        }
        catch (Exception e)
        {
            // The lock is released before reinit runs, so the rebuild never starts while this
            // thread holds the write lock. Clearing locked stops finally from releasing it a
            // second time.
            if (locked)
            {
                lock.releaseWriteLock();
                locked = false;
            }
            log.error(logTag(operation, tableName, id) 
                    + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
            reinit();
            // If reinit leaves the status not okay, the method returns without logging success. If
            // reinit succeeds, execution falls through to the success log.
            if (!okay())
            {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        }
        finally
        {
            if (locked)
            {
                lock.releaseWriteLock();
                locked = false;
            }
        }
        
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id) + "update successful");
    }


    @Override
    public void objectChanged(Object oldObject, Object newObject)
    {
        if (log.isFinerEnabled())
            log.finer(ContactDAO.class.getSimpleName() + ".objectChanged: " + oldObject + " became " + newObject);
        
        // This function is called any time a contact is added to a contact list
        // or removed from a contact list.
        if (oldObject instanceof ContactListMember || newObject instanceof ContactListMember)
        {
            // Either side may be null, which the casts allow. A member that is added has no old
            // object, and a member that is removed has no new one.
            ContactListMember oldContactListMember = (ContactListMember) oldObject;
            ContactListMember newContactListMember = (ContactListMember) newObject;
            
            // if it is a change to the contactlistmember but the cspersonid is the same that we don't care about it
            if (oldContactListMember != null && newContactListMember != null 
            		&& oldContactListMember.getCspersonid() == newContactListMember.getCspersonid())
            {
                if (log.isFinestEnabled())
                    log.finest(ContactDAO.class.getSimpleName() + ".objectChanged: ContactListMember CHANGED with same cspersonid - ignored");
                return;
            }
            if (oldContactListMember != null)
            {
                // Was ContactListMember deleted
                if (log.isFinestEnabled())
                    log.finest(ContactDAO.class.getSimpleName() + ".objectChanged: ContactListMember DELETED");
                // updateDAO ignores the operation type and re-queries the contact. So this DELETE
                // drops the id from the cache only if the contact is no longer public, and
                // otherwise refreshes it.
                DAOTableEvent event = new DAOTableEvent("cscontact", DAOReplicationEvent.OperationType.DELETE, oldContactListMember.getCspersonid());
                updateDAO(event);
            }
            if (newContactListMember != null)
            {
                // Was ContactListMember added
                if (log.isFinestEnabled())
                    log.finest(ContactDAO.class.getSimpleName() + ".objectChanged: ContactListMember ADDED");
                // If cspersonid changed, both branches run, so the old and the new person ids each
                // get refreshed in turn.
                DAOTableEvent event = new DAOTableEvent("cscontact", DAOReplicationEvent.OperationType.INSERT, newContactListMember.getCspersonid());
                updateDAO(event);
            }                                           
        }
        else
        {
            super.objectChanged(oldObject, newObject);
        }
    }
    
    /**
     * Searches the supplied records by person id first and builds the CsContact from the first
     * match, with the record's csuserid as owner. If contactId is null or no record matches, it
     * falls back to the public cache and returns the cached instance itself. getPublicContact, by
     * contrast, returns a new object.
     */
    public CsContact getCsContact(ContactRecords dbRecords, Long contactId)
    {
        CsContact contact = null;
        String fcn_name = "getCsContact";
        boolean isFinest = log.isFinestEnabled();
        Collection<ContactRecord> contactRecordList = dbRecords.getContactRecordList();
 
        if (isFinest)
        {
            log.finest(fcn_name + ": Searching contactId = " + contactId + " in dbRecords = " + dbRecords);
        }
        // break search leaves the labelled if block, which ends the loop at the first matching
        // record.
        search:
        if (contactId != null)
        {
            for (ContactRecord record : contactRecordList)
            {
                Long recordId = record.getPerson_id();
                if (isFinest)
                {
                    log.finest(fcn_name + ": contactId = " + contactId + " recordId = " + recordId);
                 }
                if (contactId.equals(recordId))
                {
                    contact = createCsContact(record);
                    if (isFinest)
                    {
                        log.finest(fcn_name + ": Found contactId = " + contactId + " csContact = " + contact);
                    }
                    break search;
                }
            }
        }
        
        // Not found in the records - try in list of public contacts.
        if (contact == null)
        {
            contact = publicContactMap.get(contactId);
        }
        
        return contact;
    }
    
    /**
     * Copies the keys under the read lock, so callers can iterate the list while the cache keeps
     * changing.
     */
    public Collection<Long> getPublicContactIds()
    {
       try
        {
            lock.acquireReadLock();
            return new ArrayList<Long>(publicContactMap.keySet());
        }
        finally
        {
            lock.releaseReadLock();
        } 
    }
    
    @Deprecated
    public List<CsContact> getPublicContacts()
    {
        return new ArrayList<CsContact>(publicContactMap.values());
    }
    
    /**
     * Returns null when the id is not cached. Otherwise it returns a new CsContact built from the
     * cached one, not the cached instance.
     */
    public CsContact getPublicContact(Long contactId)
    {
        CsContact contact = null;
        String fcn_name = "getPublicContact";
        boolean isFinest = log.isFinestEnabled();
        CsContact publicContact = publicContactMap.get(contactId);
        if (publicContact != null)
        {
            if (isFinest)
            {
                log.finest(fcn_name + ": Found publicContact - " + publicContact);
            }
            contact = new CsContact(publicContact);
        }
            
        return contact;
    }

    @SMConsole(description="Get all CsContacts which are either for local SIP Users or are public contacts.")
    public Map<Long, CsContact> getCsContacts()
    {
        try
        {
            lock.acquireReadLock();
            // The view wraps a copy of the map taken at the time of the call; later swaps by init
            // and updates from updateDAO do not show through it.
            return Collections.unmodifiableMap(new HashMap<Long, CsContact>(publicContactMap));
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    
    /**
     * Unlike the row-based overload, this one passes csuserid as the owner whatever ispublic says.
     * It also leaves the update time null.
     */
    private CsContact createCsContact(ContactRecord record)
    {
        return new CsContact(record.getPerson_id(), record.getDisplayname(),record.getDisplaynameascii(),
                record.getPreferredgivenname(),
                record.getGivenname(), record.getGivennameascii(),record.getSurname(), record.getSurnameascii(), record.getPreferredlanguage(),
                record.isIspublic(), record.getContact_notes(),record.getCsuserid(),null);
    }

    // Never reinitialize based on the number of changes
    @Override
    public int numChangesBeforeReinit()
    {
        return Integer.MAX_VALUE;
    }


    /**
     * Returns null when the query throws DMException, which is logged, and 0 when no cscontact row
     * has the id, because getIdMapper defaults to 0. A null csContactId throws
     * NullPointerException from unboxing before the try block is reached.
     */
    @SMConsole(description="Get user Id from csContactId.")
    public Long getCsUserIdFromCsContactId(Long csContactId)
    {
        String fcn_name = "getCsUserIdFromCsContactId";
        Long csUserId = null;
        // replaceAll treats the placeholder as a regex and the id as replacement text. Neither has
        // special characters, so id 42 turns the query's ending into "where id=42".
        String query = ContactDAO.getOwnerIdFromCsContactId.replaceAll(":csContactId", Long.toString(csContactId));
        try
        {
        	csUserId = executeQueryForCsUserId(query);
        }
        catch (DMException dme)
        {
            log.error(fcn_name + ": csContactId = " + csContactId + " Caught DMException ", dme );            
        }
        return csUserId;    
    }
    
    /**
     * Runs the prepared text with no bound parameters and times it for finest logging. DMException
     * propagates to the caller, which decides what to return.
     */
    private Long executeQueryForCsUserId(String query) throws DMException
    {
        String fcn_name = "executeQueryForCsUserId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[] {};
        Long csUserId = null;
        if (isFinest)
        {
            log.finest(fcn_name + ": QUERY = " + query);
        }            
        Long currentTime = System.currentTimeMillis();
        csUserId = (Long) dataSource.executeQuery(query, params, getIdMapper());
        if (isFinest)
        {
        	log.finest(fcn_name + ": Time required for query - " + query + " = " +
        			(System.currentTimeMillis() - currentTime) + " ms.");
        }  
        return csUserId;
    }
  
    /**
     * Returns a new mapper on each call. It reads only the first row's id column and returns 0 if
     * there is no row. Because getLong also gives 0 for SQL NULL, a missing row and a null id look
     * the same.
     */
    protected static final ResultSetMapper getIdMapper()
    {
        return new ResultSetMapper()
        {
            
            public Object mapResults(ResultSet rs) throws SQLException
            {
                Long csUserId = 0L;
                if (rs.next())
                {
                	csUserId = rs.getLong("id");
                }
                return csUserId;
            }
        };
    }

    /**
     * Works like getCsUserIdFromCsContactId, but replaceAll fills both :csContactId occurrences in
     * the query. A public contact, or a contact not on its owner's default list, yields 0. A
     * failed query yields null, and a null id throws NullPointerException when longValue is
     * called.
     */
    @SMConsole(description="Get contact\'s clmId from csContactId.")
    public Long getClmIdFromCsContactId(Long csContactId)
    {
        String fcn_name = "getClmIdFromCsContactId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[] {};
        Long clmId = null;
        String query = ContactDAO.getClmIdFromCsContactId.replaceAll(":csContactId", Long.toString(csContactId.longValue()));
        if (isFinest)
        {
            log.finest(fcn_name + ": QUERY = " + query);
        }            
        try
        {                        
            Long currentTime = System.currentTimeMillis();
            clmId = (Long) dataSource.executeQuery(query, params, getIdMapper());
            if (isFinest)
            {
                log.finest(fcn_name + ": Time required for getClmIdFromCsContactId query = " + 
                        (System.currentTimeMillis() - currentTime) + " ms.");
             }               
        }
        catch (DMException dme)
        {
            log.error(fcn_name + ": csContactId = " + csContactId + " Caught DMException ", dme );            
        }
        return clmId;       
    }

    /**
     * Reads the ownerid of a private contact info row. It gives 0 when there is no such row and
     * null when the query fails.
     */
    @SMConsole(description="Get contact\'s ownerCsUserId from csPciId.")
    public Long getCsUserIdFromCsPciId(Long csPciId)
    {
        String fcn_name = "getCsUserIdFromCsPciId";
        Long csUserId = null;
        String query = ContactDAO.getOwnerIdFromCsPciId.replaceAll(":pciId", Long.toString(csPciId));
        try
        {
            csUserId = executeQueryForCsUserId(query);
        }
        catch (DMException dme)
        {
            log.error(fcn_name + ": csPciId = " + csPciId + " Caught DMException ", dme );            
        }
        return csUserId;    
    }
    
    
    /**
     * If several contact list members reference the same private contact info, only the first row
     * the database returns is used. No row gives 0, and a failed query gives null.
     */
    @SMConsole(description="Get contact\'s clmId from csPciId.")
    public Long getClmIdFromCsPciId(Long csPciId)
    {
        String fcn_name = "getClmIdFromCsPciId";
        Boolean isFinest = log.isFinestEnabled();
        Object[] params = new Object[] {};
        Long clmId = null;
        String query = ContactDAO.getClmIdFromCsPciId.replaceAll(":pciId", Long.toString(csPciId));
        if (isFinest)
        {
            log.finest(fcn_name + ": QUERY = " + query);
        }            
        try
        {                        
            Long currentTime = System.currentTimeMillis();
            clmId = (Long) dataSource.executeQuery(query, params, getIdMapper());
            if (isFinest)
            {
                log.finest(fcn_name + ": Time required for getClmIdFromCsPciId query = " + 
                        (System.currentTimeMillis() - currentTime) + " ms.");
             }               
        }
        catch (DMException dme)
        {
            log.error(fcn_name + ": csPciId = " + csPciId + " Caught DMException ", dme );            
        }
        return clmId;       
    }
}
