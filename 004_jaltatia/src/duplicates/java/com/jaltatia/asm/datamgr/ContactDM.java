/*
 * Wraps a Cassandra-backed contact DAO with argument checks and trace logging, and adds a keyspace
 * migration built from its own read, add and delete methods. One DAO is obtained from a factory in
 * the constructor and shared by every method. The add and update methods return with a warning
 * when there is nothing to persist, while the read and delete methods reject a null keyspace or
 * missing ids with IllegalArgumentException. moveContacts reads all of a user's contacts and
 * contact refs from one keyspace, rekeys them into another, adds them there, and clears the old
 * keyspace only when nothing was left behind.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ustore.ContactDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefRecord;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Data Manager class for Contact related DAO classes and methods
 *
 */
public class ContactDM implements ContactAPI {
    private final Logger log = AsmLogger.getLogger(ContactDM.class);

    private CassandraDAOFactory<ContactDAO> contactDAOFactory = new CassandraDAOFactory<ContactDAO>();
    /**
     * Set once in the constructor; every data method below delegates to this DAO, so it must be
     * non-null before any of them runs.
     */
    private ContactDAO cDAO = null;

    public ContactDM(CassandraConnectionInfo cConnInfo) {
        // The class token tells the factory which DAO type to build for this connection.
        cDAO = contactDAOFactory.getDAOInstance(cConnInfo, ContactDAO.class);
    }

    @Override
    public void addContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> sCRRecordList,
                           boolean ifConditionalFailsTryUpdate) throws DMException {
        final String fcn_name = "addContact";
        // Read once per call so the enter and leave traces are both written or both skipped.
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name + ": enter with UstoreContactRecord = " + uCRecord
                    + ", size of sCRRecordList = " + (sCRRecordList != null ? sCRRecordList.size() : null));
        }
        // A contact without any refs is not written at all; moveContacts depends on this early
        // return, which is why it treats a contact with no refs as unmoved data.
        if (uCRecord == null || sCRRecordList == null || sCRRecordList.isEmpty()) {
            //nothing to persist
            log.warn(fcn_name + ": There's nothing to push into the DB. ");
            return;
        }
        // ifConditionalFailsTryUpdate is passed unchanged, so the DAO decides what a failed
        // conditional add leads to.
        cDAO.addContact(uCRecord, sCRRecordList, ifConditionalFailsTryUpdate);
        if(isFiner){
            log.finer(fcn_name + ": leave ");
        }
    }

    @Override
    public void updateContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> addSCRRecordList,
                              List<SmgrContactRefKey> deleteSCRKeyList,
                              boolean unconditionalUpdate) throws DMException {
        final String fcn_name = "updateContact";
       boolean isFiner = log.isFinerEnabled();
       if (isFiner){
           if (uCRecord != null){
               log.finer(fcn_name + ": enter with UstoreContactRecord = " + uCRecord);
           }
           if (addSCRRecordList != null){
               log.finer(fcn_name + ": enter with size of addSCRRecordList = " + addSCRRecordList.size());
           }
           if (deleteSCRKeyList != null){
               log.finer(fcn_name + ": enter with size of deleteSCRKeyList = " + deleteSCRKeyList.size());
           }
       }
        // Returns early only when all three inputs are empty; a record, one added ref or one
        // deleted ref key is enough to reach the DAO, so uCRecord may be null at that call.
        if (uCRecord == null &&
                (addSCRRecordList == null || addSCRRecordList.isEmpty()) &&
                (deleteSCRKeyList == null || deleteSCRKeyList.isEmpty())) {
            //nothing to persist
            log.warn(fcn_name +": There's nothing to push into the DB. ");
            return;
        }
        // The last DAO argument is fixed at false for every update made through this class.
        cDAO.updateContact(uCRecord, addSCRRecordList, deleteSCRKeyList, unconditionalUpdate, false);
        if(isFiner){
            log.finer(fcn_name +": leave ");
        }
    }

    @Override
    public void deleteContacts(UserStoreKeyspace keyspace, long ownerCsuserId,
                               List<UUID> contactIdsToDelete) throws DMException {
        final String fcn_name = "deleteContacts";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = " + keyspace
                      + ", ownerCsuserId = "+ ownerCsuserId
                      + ", number of contactIds to delete = " + contactIdsToDelete.size());
        }
        // An empty id list is rejected as bad input instead of being a quiet no-op, unlike the
        // empty cases in addContact and updateContact.
        if ((keyspace == null) || (contactIdsToDelete.size() <= 0)) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace
                    + ", number of contactIds to delete = " + contactIdsToDelete.size());
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace
                    + ", number of contactIds to delete = " + contactIdsToDelete.size());
        }
        cDAO.deleteContacts(keyspace, ownerCsuserId, contactIdsToDelete);
        if(isFiner){
            log.finer(fcn_name +": leave ");
        }
    }

    @Override
    public void deleteAllContacts(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
        final String fcn_name = "deleteAllContacts";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                                +", ownerCsuserId = "+ownerCsuserId);
        }
        // Only the keyspace is checked; the owner id is passed through with no range check.
        if (keyspace == null) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace);
        }
        cDAO.deleteAllContacts(keyspace, ownerCsuserId);
        if(isFiner){
            log.finer(fcn_name +": leave ");
        }
    }

    @Override
    public UstoreContactRecord getContactWithKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId,
                   UUID contactId) throws DMException {
        final String fcn_name = "getContactWithKeyspace";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                                +", ownerCsuserId = "+ownerCsuserId
                                +", contactId = "+contactId);
        }
        // Both values are needed to address a single contact; ownerCsuserId is passed through
        // unchecked.
        if ((keyspace == null) || (contactId == null)) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace
                              + ", contactId = " + contactId);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace
                              + ", contactId = " + contactId);
        }
        // Whatever the DAO returns is handed back as is.
        UstoreContactRecord uCR = cDAO.getContact(keyspace, ownerCsuserId, contactId);
        if(isFiner){
            log.finer(fcn_name +": leave, UstoreContactRecord = " + uCR);
        }
        return uCR;
    }

    @Override
    public List<UstoreContactRecord> getAllContactsWithKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId)
                                                  throws DMException {
        final String fcn_name = "getAllContactsWithKeyspace";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                                +", ownerCsuserId = "+ownerCsuserId);
        }
        if (keyspace == null) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace);
        }
        // The list can be null, which the trace below allows for; callers such as moveContacts
        // check for both null and empty.
        List<UstoreContactRecord> uCRList = cDAO.getAllContacts(keyspace, ownerCsuserId);
        if(isFiner){
            if (uCRList != null){
                log.finer(fcn_name +": leave, UstoreContactRecord list size = " + uCRList.size());
            }
            else{
                log.finer(fcn_name +": leave, UstoreContactRecord list was null");
            }
        }
        return uCRList;
    }
    /**
     * Counts a user's contacts in one keyspace: only the keyspace is validated, and the DAO's
     * count is returned unchanged.
     */
    public Integer getContactsCount(UserStoreKeyspace keyspace, long csuserId) throws DMException {
        final String fcn_name = "getContactsCountWithKeyspace";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                                +", csuserId = "+csuserId);
        }
        if (keyspace == null) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace
                              + ", csuserId = " + csuserId);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace
                              + ", csuserId = " + csuserId);
        }
        Integer contactCount = cDAO.getContactsCount(keyspace, csuserId);
        if(isFiner){
            log.finer(fcn_name +": leave, UstoreContactRecord count = " + contactCount);
        }
        return contactCount;
    }

    @Override
    public SmgrContactRefRecord getSmgrContactRef(UserStoreKeyspace keyspace, long ownerCsuserId,
                                                  String recType, long recId) throws DMException {
        final String fcn_name = "getSmgrContactRef";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                              +", ownerCsuserId = "+ownerCsuserId
                              +", recType = "+recType
                              +", recId = "+recId);
        }
        // recType is not checked here, so a null value goes through to the DAO.
        if (keyspace == null ) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace);
        }
        SmgrContactRefRecord sCRR = null;
        sCRR = cDAO.getSmgrContactRef(keyspace, ownerCsuserId, recType, recId);
        if (isFiner){
            log.finer(fcn_name + ": leave");
        }
        return sCRR;
    }

    @Override
    public List<SmgrContactRefRecord> getSmgrContactRefsByContactId(UserStoreKeyspace keyspace,
                                                                    long ownerCsuserId, UUID contactId)
        throws DMException {
        final String fcn_name = "getSmgrContactRefsByContactId";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspace = "+ keyspace
                      +", ownerCsuserId = "+ownerCsuserId
                      +", contactId = "+contactId);
        }
        // Refs are looked up by contact, so the contact id is required along with the keyspace.
        if ((keyspace == null) || (contactId == null)) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace
                     + ", contactId = " + contactId);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace
                     + ", contactId = " + contactId);
        }
        List<SmgrContactRefRecord> sCRRList = null;
        sCRRList = cDAO.getSmgrContactRefsByContactId(keyspace, ownerCsuserId, contactId);
        if (isFiner){
            log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = " + sCRRList.size());
        }
        return sCRRList;
    }

    @Override
    public List<SmgrContactRefRecord> getSmgrContactRefsByRecType(UserStoreKeyspace keyspace,
                                                                  long ownerCsuserId, String recType)
        throws DMException {
        final String fcn_name = "getSmgrContactRefsByRecType";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspaceName = "+ keyspace
                     +", recType = "+recType
                     +", ownerCsuserId = "+ownerCsuserId);
        }
        if (keyspace == null) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace);
        }
        List<SmgrContactRefRecord> sCRRList = null;
        // recType passes through unchecked, as in getSmgrContactRef.
        sCRRList = cDAO.getSmgrContactRefsByRecType(keyspace, ownerCsuserId, recType);
        if (isFiner){
            log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = "
                + sCRRList.size());
        }
        return sCRRList;
    }

    @Override
    public List<SmgrContactRefRecord> getSmgrContactRefsByOwnerId(UserStoreKeyspace keyspace,
                                                                  long ownerCsuserId) throws DMException {
        final String fcn_name = "getSmgrContactRefsByContactId";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner){
            log.finer(fcn_name +": enter with keyspaceName = "+ keyspace
                     +", ownerCsuserId = "+ownerCsuserId);
        }
        if (keyspace == null) {
            log.warn(fcn_name +": We got bad data: keyspace = " + keyspace);
            throw new IllegalArgumentException(fcn_name +": We got bad data: keyspace = " + keyspace);
        }
        List<SmgrContactRefRecord> sCRRList = null;
        // moveContacts uses this to load every ref for the owner in one read and then splits them
        // per contact.
        sCRRList = cDAO.getSmgrContactRefsByOwnerId(keyspace, ownerCsuserId);
        if (isFiner){
            log.finer(fcn_name + ": leave, SmgrContactRefRecord list size = "+ sCRRList.size());
        }
        return sCRRList;
    }

    @Override
    public void moveContacts(long csuserId, UserStoreKeyspace oldKeyspace, UserStoreKeyspace newKeyspace,
                               boolean ifConditionalAddFailsTryUpdate) throws DMException{
        final String fcn_name = "moveContacts";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner){
            log.finer(fcn_name+": enter, csuserId="+csuserId
                +", oldKeyspace="+oldKeyspace
                +", newKeyspace="+newKeyspace);
        }
        // A move into the same keyspace returns at once; otherwise deleteAllContacts below would
        // wipe the data just added. oldKeyspace must be non-null, since equals is called on it.
        if (oldKeyspace.equals(newKeyspace)){
            if(isFiner){
                log.finer(fcn_name+": leave, oldKeyspace == newKeyspace: "+oldKeyspace);
            }
            return;
        }
        List<UstoreContactRecord> contacts = null;
        List<SmgrContactRefRecord> allSCRRecords = null;
        // Read failures are logged with the keyspace and rethrown unchanged; nothing has been
        // written to the new keyspace at this point.
        try{
            contacts = getAllContactsWithKeyspace(oldKeyspace, csuserId);
        }
        catch(DMException e){
            log.error(
                    fcn_name+": DMException thrown by contactDM:getAllContactsWithKeyspace for key="
                    + oldKeyspace, e);
            throw e;
        }
        if (isFinest){
            if (contacts == null){
                log.finest(fcn_name+": contacts is null so no contacts for csuserId "+csuserId
                   +", oldKeyspace "+oldKeyspace);
            }
            else{
                log.finest(fcn_name+": num contacts read is "+contacts.size());
            }
        }
        try{
            // Every ref for the owner is read in one call; the loop below removes matched refs
            // from this list as it goes.
            allSCRRecords = getSmgrContactRefsByOwnerId(oldKeyspace, csuserId);
        }
        catch(DMException e){
            log.error(
                    fcn_name+": DMException thrown by contactDM.getSmgrContactRefsByOwnerId for " +
                            "oldKeyspace=" + oldKeyspace, e);
            throw e;
        }
        if (isFinest){
            if (contacts == null){
                log.finest(fcn_name+": contacts is null for csuserId "+csuserId
                  +", oldKeyspace "+oldKeyspace);
            }
            else{
                log.finest(fcn_name+": num contacts read is "+contacts.size());
            }
            if (allSCRRecords == null){
                log.finest(fcn_name+": sCRRecords is null for "+csuserId+", oldKeyspace "+oldKeyspace);
            }
            else{
                log.finest(fcn_name+": num sCRRecords read is "+allSCRRecords.size());
            }
        }
        // With no contacts the old keyspace is left untouched, even if refs were read for the
        // owner.
        if (contacts != null && !contacts.isEmpty()){
            // Set when a contact has no refs, because addContact skips such a contact and the
            // delete below would otherwise lose it.
            boolean unmovedData = false;
            for (UstoreContactRecord ucr : contacts){
                // Each call removes the matched refs from allSCRRecords, so after the loop that
                // list holds only refs whose clmId matched no contact.
                List<SmgrContactRefRecord> sCRRecords = findSmgrContactRefRecords(allSCRRecords,
                             ucr.getCscontactlistmemberId());
                if (sCRRecords.isEmpty()){
                    unmovedData = true;
                }
                try{
                    // The record is rekeyed in place: same contact id, owner taken from csuserId,
                    // keyspace switched to the new one.
                    UstoreContactKey oldCKey = ucr.getKey();
                    UstoreContactKey newCKey = new UstoreContactKey(csuserId, oldCKey.getId(), newKeyspace);
                    ucr.setKey(newCKey);
                    for (SmgrContactRefRecord scr : sCRRecords){
                        SmgrContactRefKey scrk = scr.getKey();
                        // Each ref keeps its own owner, type and id; only the keyspace changes.
                        SmgrContactRefKey newScrKey = new SmgrContactRefKey(scrk.getOwnerCsuserId(),
                                scrk.getRecType(), scrk.getRecId(), newKeyspace);
                        scr.setKey(newScrKey);
                    }
                    // A failure here stops the move part way: contacts already added stay in the
                    // new keyspace and the old one is not deleted.
                    addContact(ucr, sCRRecords, ifConditionalAddFailsTryUpdate);
                }
                catch(DMException e){
                    log.error(fcn_name+ ": DMException thrown by contactDM.addContact for ucr="+ucr, e);
                    throw e;
                }
            }
            try{
                // The old keyspace is cleared only after every contact and ref has been added to the
                // new one; otherwise it is left in place.
                if (unmovedData || (allSCRRecords != null && !allSCRRecords.isEmpty())){
                    // For example, contacts with clmIds 1 and 2 and refs with clmIds 1, 1 and 3:
                    // contact 1 takes both of its refs, contact 2 has none so unmovedData is set,
                    // and the ref for 3 stays in allSCRRecords, so either reason keeps the old
                    // keyspace.
                    log.warn(fcn_name + ": some contacts or refs were not moved for user=" + csuserId
                            + ", so keyspace=" + oldKeyspace + " is left in place");
                }
                else{
                    // Removes all of the user's contacts from the old keyspace, reached only after
                    // every add above returned without an exception.
                    deleteAllContacts(oldKeyspace, csuserId);
                }
            }
            catch(DMException e){
                log.error(fcn_name + ": DMException thrown by contactDM.deleteAllContact for user="+csuserId+
                                ", keyspace="+oldKeyspace, e);
                throw e;
            }
        }
        if (isFiner){
            log.finer(fcn_name+", leave, contacts moved for csuserId "+csuserId+
               " to newKeyspace "+newKeyspace);
        }
    }

    //collects the refs with the given clmId and removes them from allSCRRecords so later lookups scan fewer entries
    protected List<SmgrContactRefRecord> findSmgrContactRefRecords(List<SmgrContactRefRecord> allSCRRecords,
                                                                   long clmId){
        List<SmgrContactRefRecord> sCRRList = new ArrayList<SmgrContactRefRecord>();
        // An explicit Iterator is used so matched entries can be removed while scanning;
        // allSCRRecords must be non-null and modifiable.
        for (Iterator<SmgrContactRefRecord> it = allSCRRecords.iterator(); it.hasNext();){
            SmgrContactRefRecord sCRRecord = it.next();
            // All refs sharing the clmId go into one list, in their original order.
            if (sCRRecord.getClmId() == clmId){
                sCRRList.add(sCRRecord);
                it.remove();
            }
        }
        return sCRRList;
    }

    public List<String> getKeyspaces() throws DMException {
        // Only the names are kept, in the DAO's order, in a list sized up front to the metadata
        // count.
        List<KeyspaceMetaData> ksmdList = cDAO.getKeyspaces();
        List<String> ksNameList = new ArrayList<String>(ksmdList.size());
        for (KeyspaceMetaData ksmd : ksmdList) {
            ksNameList.add(ksmd.getName());
        }
        return ksNameList;
    }

    public boolean doesContactCFExist(String keyspaceName) throws DMException {
        // Checks for the table named contact in the keyspace with this name.
        return cDAO.doesTableExist(keyspaceName, "contact");
    }

    public boolean createKeyspaceAndCFs(UserStoreKeyspace keyspace) throws DMException {
        final String fcn_name = "createKeyspaceAndCFs";
        boolean isFiner = log.isFinerEnabled();

        // keyspace must be non-null; its name drives both existence checks.
        String ksName = keyspace.getName();
        /*
         * Step 1: Find out if the keyspace exists
         */
        boolean ksexist = getKeyspaces().contains(ksName);
        /*
         * Step 2: If the keyspace exists, Find out if the contact table exists.
         * If it does not, then proceed to create the contact table
         */
        boolean createCF = true;
        // The table is only looked up in an existing keyspace; a missing keyspace means the table
        // is missing too.
        if (ksexist) {
            createCF = !cDAO.doesTableExist(ksName, "contact");
        }
        /*
         * Step 3: Create the missing keyspace(if it does not exist) and table
         * if it does not exists
         */
        if (createCF) {
            // ksexist is passed along so the DAO learns whether the keyspace was found.
            cDAO.createKeyspaceAndCFs(keyspace, ksexist);
        }
        if (isFiner) {
            log.finer(fcn_name + ", Is contact CF created  :" + createCF + ", keyspace: " + keyspace);
        }
        // True when creation was requested, false when both the keyspace and its contact table
        // were already present.
        return createCF;
    }

    @Override
    public void getOwnerCsUserIdsForKeyspace(UserStoreKeyspace keyspace, Collection<Long> ids) throws DMException{
        // The caller's collection is passed straight to the DAO, with no keyspace check here.
        cDAO.getOwnerCsUserIdsByKeyspace(keyspace, ids);
    }
}
