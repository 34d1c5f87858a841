/*
 * Stores and reads contact rows and their smgr_contact_ref reference rows in Cassandra through a
 * shared SessionDAO, using per-type prepared statements and keyspace-specific user-defined types.
 * Writes go references first. addContact inserts all reference rows as one batch sharing a new
 * time UUID, then checks wasApplied() to learn whether they already existed, and hands over to
 * updateContact when they did or when replicas were insufficient. updateContact writes references,
 * then deletes the listed references, then writes the contact row, in that order. Readers turn
 * rows into UstoreContactRecord and SmgrContactRefRecord, rebuilding the handle and address UDT
 * maps that the writers built. The FromCurrentKeyspace readers query global_user_dc first, where a
 * row whose id is MIN_TIME_UUID marks an owner as migrated, and fall back to the given keyspace
 * otherwise.
 */
package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.BoundStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.ContactKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.ContactPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.ContactPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.ContactUserDefinedType;
import com.jaltatia.asm.datamgr.dao.cassandra.ContactUserDefinedTypes;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraUtils;
import com.jaltatia.ustore.objectapi.AddressData;
import com.jaltatia.ustore.objectapi.HandleData;
import com.jaltatia.ustore.objectapi.HandleDataKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefRecord;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.UDTValue;
import com.datastax.driver.core.UserType;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class providing access to the Cassandra contact column families.
 *
 */
public class ContactDAO extends SessionBasedDAO {
    private final Logger log = AsmLogger.getLogger(ContactDAO.class);

    /**
     * Built from the session in the constructor; the inner builder classes read preparedStatements
     * through ContactDAO.this, so it must be set before any builder is created.
     */
    protected ContactPreparedStatements preparedStatements;
    /**
     * Looked up per keyspace when handle and address maps are turned into UDT values, because a
     * UDT value must come from the type of the keyspace it is written to.
     */
    protected ContactUserDefinedTypes userDefinedTypes;

    /**
     * UUIDs.startOf(0) gives the smallest time-based UUID for timestamp 0. It is the id of the
     * per-owner migration marker row that setMigrationContact writes and that the global readers
     * compare each row id against.
     */
    private static UUID MIN_TIME_UUID = UUIDs.startOf(0);

    /**
     * Shared by all instances; the global readers use the null builder below, while
     * setMigrationContact and contactsMigratedToGlobalUserDC wrap the same keyspace in a
     * ContactKeyspaceBuilder.
     */
    private static final UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace("global_user_dc");
    private static final NullUserStoreKeyspaceBuilder globalUserDCKeyspaceBuilder = new NullUserStoreKeyspaceBuilder(globalUserDCKeyspace);
    /**
     * Null means "not yet known"; doesGlobalTableExist fills it in after the first check that does
     * not throw, and it is not reset afterwards.
     */
    private Boolean globalTableExists = null;

    /**
     * Wraps one prepared statement of the given type together with its positional bind values, for
     * single queries such as the reference and contact lookups.
     */
    private class ContactPreparedStatementBuilder extends PreparedStatementBuilder<ContactPreparedStatementType> {
        public ContactPreparedStatementBuilder(ContactPreparedStatementType psType, UserStoreKeyspaceBuilder ksBuilder, Object... args) {
            super(ContactDAO.this.preparedStatements, psType, ksBuilder, args);
        }

    }
    
    /**
     * Collects statements through addToBatch so that sessionDAO.executeStatement sends them as one
     * batch against the single keyspace builder given here.
     */
    private class ContactBatchStatementBuilder extends BatchStatementBuilder<ContactPreparedStatementType> {
        public ContactBatchStatementBuilder(UserStoreKeyspaceBuilder ksBuilder) {
            super(ContactDAO.this.preparedStatements, ksBuilder);
        }
    }

    /**
     * Binds an ADD_CONTACT statement where the caller supplies the time used for both the created
     * and the updated timestamps.
     */
    private class AddContactBoundStatementBuilder extends BoundStatementBuilder<ContactPreparedStatementType> {
        private UstoreContactRecord uCRecord;
        private Date updateTime;
        
        public AddContactBoundStatementBuilder(UserStoreKeyspaceBuilder ksBuilder, UstoreContactRecord rec, Date updateTime) {
            super(ContactDAO.this.preparedStatements, ContactPreparedStatementType.ADD_CONTACT, ksBuilder);
            this.uCRecord = rec;
            this.updateTime = updateTime;
        }
        
        @Override
        public void bindStatement(BoundStatement bs) {
            // Key columns come from the record's key, so the caller must have set the contact id
            // on that key before the statement is bound.
            bs.setLong("ownercsuserid", uCRecord.getKey().getOwnerCsuserId());
            bs.setUUID("id", uCRecord.getKey().getId());
            bs.setString("type", uCRecord.getType());

            // Both timestamps get the same value, so a freshly added row has createddatetime equal
            // to updatedatetime; addContact passes the reference rows' saved time or the current
            // time.
            bs.setTimestamp("createddatetime", updateTime);
            bs.setTimestamp("updatedatetime", updateTime);
            
            // The remaining non-key columns are bound the same way for add and update.
            fillInTheUcrFields(bs, uCRecord);
        }
    }

    /**
     * The statement type is fixed at construction: addFlag true selects ADD_CONTACT, otherwise
     * UPDATE_CONTACT, and bindStatement branches on that psType.
     */
    private class UpdateContactBoundStatementBuilder extends BoundStatementBuilder<ContactPreparedStatementType> {
        private UstoreContactRecord uCRecord;
        
        public UpdateContactBoundStatementBuilder(UserStoreKeyspaceBuilder ksBuilder, UstoreContactRecord rec, boolean addFlag) {
            super(ContactDAO.this.preparedStatements, addFlag ? ContactPreparedStatementType.ADD_CONTACT : ContactPreparedStatementType.UPDATE_CONTACT, ksBuilder);
            this.uCRecord = rec;
        }
        
        @Override
        public void bindStatement(BoundStatement bs) {
            bs.setLong("ownercsuserid", uCRecord.getKey().getOwnerCsuserId());
            bs.setUUID("id", uCRecord.getKey().getId());
            bs.setString("type", uCRecord.getType());
            
            // For an add, the record's own createdDateTime (epoch milliseconds) is used; for an
            // update, the current time. Example: addContact's fallback sets createdDateTime to
            // 1000, so an add binds new Date(1000) to both columns.
            Date dateTime = psType.equals(ContactPreparedStatementType.ADD_CONTACT) ? new Date(uCRecord.getCreatedDateTime()): new Date();

            // Only the add binds createddatetime; the update binds updatedatetime alone.
            if (psType.equals(ContactPreparedStatementType.ADD_CONTACT)) {
                bs.setTimestamp("createddatetime", dateTime);
            }
            
            bs.setTimestamp("updatedatetime", dateTime);

            fillInTheUcrFields(bs, uCRecord);
        }
    }

    /**
     * Both helpers are created from the same SessionDAO the superclass keeps, so statements and
     * types come from that session.
     */
    public ContactDAO(SessionDAO sessionDAO) {
        super(sessionDAO);
        preparedStatements = new ContactPreparedStatements(sessionDAO);
        userDefinedTypes = new ContactUserDefinedTypes(sessionDAO);
    }

    /**
     * Adds a contact record to the contact ustore table and adds contact reference record(s) in the smgr_contact_ref ustore table.
     * It does NOT get the id from the uCRecord parameter, but sets and uses a new one from here.
     *
     * If any of the smgr_contact_ref record(s) to be added already are in the DB, then, if the uCRecord parameter is not null, its key is set to
     * the contact_id that the contact already has in the DB.  If ifConditionalAddFailsTryUpdate is true, the records are then added/updated
     * unconditionally via updateContact(); otherwise nothing more is added or updated.
     *
     * If a DMException indicating insufficient replicas is caught, then performs an unconditional add and/or update via updateContact().
     * Any other DMException is logged and rethrown.
     *
     * If one or more ContactListMembers are added to the smgr_contact_ref, then we save the updateDateTime info from the addSCRRecordList and use it 
     * when saving the associated contact record, if there is one.
     *
     * @param uCRecord Contact record to be added.  If this parm is null, no contact table record is written.
     * @param addSCRRecordList This list of smgr_contact_ref records to be created.
     * @param ifConditionalAddFailsTryUpdate Boolean specifying whether, if any of the smgr_contact_ref record(s) to be added already exist in the DB,
     *                                       the updateContact() method will be called to add or update all of the records unconditionally.
     * @throws DMException
     */
    public void addContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> addSCRRecordList, boolean ifConditionalAddFailsTryUpdate) throws DMException {
        String fcn_name = "addContact";
        // Log levels are read once per call so the per-record checks in the loops below do not
        // query the logger again.
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            log.finer("addContact: enter with uCRecord:" + uCRecord + ", with addSCRRecordList: " + addSCRRecordList + ", and with ifConditionalAddFailsTryUpdate: " +ifConditionalAddFailsTryUpdate);
        }

        // First add the smgr_contact_ref record(s) using LWT w/ ResultSet returned, so we find out if we created the contact ref rec(s) or not.  
        // If we did create them, then add the contact table record using the following BoundStatement.   
        // If they weren't created then retrieve them to find out the existing contact_id so that the contact is added with the correct contact_id for 
        // the contact ref rec(s).
        UserStoreKeyspaceBuilder ksBuilder = null;
        // Generated lazily for the first reference record, then shared by every reference in the
        // batch and by the contact row, which links them through one contact id.
        UUID commonUUID = null;

        // These four hold the key of the reference to read back if the batch is not applied, plus
        // the time to stamp on the contact; they stay null when the list is null or empty.
        Long savedOwnerCsUserId = null;
        SmgrContactRefKey.RecordType savedRecType = null;
        Long savedRecId = null;
        Long savedUpdateDateTime = null;
        try {
            // With a null or empty list no reference is written; control goes straight to the
            // contact insert, which then gets a fresh UUID.
            if ((addSCRRecordList != null) && !addSCRRecordList.isEmpty()) {
                // The keyspace comes from the first record, and the whole batch goes to that
                // keyspace.
                ksBuilder = getKeyspaceBuilder(addSCRRecordList.get(0).getKey().getKeyspace());
                ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(ksBuilder);
                for (SmgrContactRefRecord sCRR : addSCRRecordList) {
                    if (commonUUID == null) {
                        commonUUID = CassandraUtils.genTimeUUID();
                    }

                    // The caller's record objects are changed in place so that their contact id
                    // matches the UUID the contact row will get.
                    sCRR.setContactId(commonUUID);

                    // The first record's key is kept as a fallback, so a key is saved even when
                    // the list holds no CONTACT_LIST_MEMBER record.
                    if (savedRecType == null) {
                        savedOwnerCsUserId = sCRR.getKey().getOwnerCsuserId();
                        savedRecType = sCRR.getKey().getRecType();
                        savedRecId = sCRR.getKey().getRecId();
                    }

                    // Save the updateDateTime info so that if we have to use it later and so that we set updateDateTime to it if these smgr_contact_ref rec(s), 
                    // which have to do with ContactListMembers, are added.  If it's null, that means no ContactListMember rec(s) have been added so it 
                    // doesn't matter. 
                    if (sCRR.getKey().getRecType().equals(SmgrContactRefKey.RecordType.CONTACT_LIST_MEMBER)) {  
                        if (isFinest) {
                            log.finest("addContact: Saving smgr_contact_ref cscontactlistmember record information for use later on. ");
                        }

                        // A CONTACT_LIST_MEMBER record overrides the fallback, and a later one
                        // overrides an earlier one. Example: for the list [A, B(member),
                        // C(member)], the saved key and time come from C.
                        savedOwnerCsUserId = sCRR.getKey().getOwnerCsuserId();
                        savedRecType = sCRR.getKey().getRecType();
                        savedRecId = sCRR.getKey().getRecId();

                        savedUpdateDateTime = sCRR.getUpdateDateTime();
                    }

                    // Add each smgr_contact_ref entry using LWT via the batch begin & end statements.  Then check the result set to see if the INSERT failed, i.e. the 
                    // smgr_contact_ref entry already exists.
                    batchBuilder.addToBatch(ContactPreparedStatementType.ADD_SMGR_CONTACT_REF_IF_NOT_EXISTS, sCRR.getKey().getOwnerCsuserId(), 
                                                                                                             sCRR.getKey().getRecType().toAbbrevString(), 
                                                                                                             sCRR.getKey().getRecId(),
                                                                                                             new Date(sCRR.getUpdateDateTime()),
                                                                                                             sCRR.getClmId(), 
                                                                                                             sCRR.getContactId());
                }

                // No CONTACT_LIST_MEMBER record supplied a time, so the current time is used for
                // the contact row and any fallback update.
                if (savedUpdateDateTime == null) {
                    savedUpdateDateTime = System.currentTimeMillis();
                }

                // The whole batch runs as one statement; the driver's wasApplied() on its result
                // is false when its condition was not met.
                ResultSet rs = sessionDAO.executeStatement(batchBuilder, ksBuilder);
                if (!rs.wasApplied()) {
                    // One or more of the smgr_contact_ref records couldn't be added because they're already in the DB, so now we need to get the info for that smgr_contact_ref 
                    // record so we can set the contact_id for the contact.  Then if ifConditionalAddFailsTryUpdate, let the updateContact() method try add/update stuff.
                    SmgrContactRefRecord sCRR = getSmgrContactRef(ksBuilder.getKeyspace(), savedOwnerCsUserId, savedRecType.toAbbrevString(), savedRecId);

                    // The existing reference row's contact id is the one the contact must use so
                    // that the references and the contact stay linked.
                    UUID contactId = sCRR.getContactId();
                    if (uCRecord != null) {
                        // The caller's key is replaced with the saved owner, the existing contact
                        // id and the batch keyspace.
                        uCRecord.setKey(new UstoreContactKey(savedOwnerCsUserId, contactId, ksBuilder.getKeyspace()));
                    }

                    if (isFinest) {
                        log.finest("addContact: One or more smgr_contact_ref records to be added already exist in the DB from the addSCRRecordList: " + addSCRRecordList + 
                                   ". The contactId retrieved from Cassandra is: " + contactId);
                    }

                    // With the flag set, every reference is repointed to the existing contact id
                    // and the contact gets the saved time for both timestamps, then everything is
                    // written through updateContact.
                    if (ifConditionalAddFailsTryUpdate) {
                        if (isFinest) {
                            log.finest("addContact: We're not continuing with the addContact operation, but we will try an updateContact operation.");
                        }

                        for (SmgrContactRefRecord sCRR1 : addSCRRecordList) {
                            sCRR1.setContactId(contactId);
                        }
                        
                        if (uCRecord != null) {
                            uCRecord.setCreatedDateTime(savedUpdateDateTime);
                            uCRecord.setUpdateDateTime(savedUpdateDateTime);
                        }
                        
                        // The flag is passed as unconditionalUpdate, which is true on this branch,
                        // and reallyDoingAnAdd is true, so the contact row is written with
                        // ADD_CONTACT and the record's created time.
                        updateContact(uCRecord, addSCRRecordList, null, ifConditionalAddFailsTryUpdate, true);
                    } else if (isFiner) {
                        log.finer("addContact: We're not continuing with the addContact operation, nor are we trying an updateContact operation.");
                    }

                    // Returns on both branches, so the contact insert further down is skipped
                    // whenever the references already existed.
                    return;
                } else if (isFinest) {
                    log.finest("addContact: The smgr_contact_ref records to be added didn't exist already, so they were added.");
                }
            }
        } catch (DMException dme) {
            String theException = dme.getNestedException().toString();

            // When the conditional write could not reach enough replicas, the write is retried
            // through updateContact, keeping the commonUUID already stamped on the references.
            if (SessionDAO.isInsufficientReplicas(dme)) {
                if (isFinest) {
                    log.finest("addContact: We found the '" + theException.getClass().getName() + "' exception, so we'll try an updateContact operation " + 
                               "without LWTs for all applications, i.e. DRS events, PPM, Audits, etc..");
                }

                // Keys the contact with commonUUID, the UUID already placed on every reference
                // record, and stamps both timestamps with the saved time.
                if (uCRecord != null) {
                    uCRecord.setKey(new UstoreContactKey(savedOwnerCsUserId, commonUUID, ksBuilder.getKeyspace()));
                    uCRecord.setCreatedDateTime(savedUpdateDateTime);
                    uCRecord.setUpdateDateTime(savedUpdateDateTime);
                }

                // The caller's flag is passed as unconditionalUpdate, so with false the references
                // go through updateContact's read-then-conditional path rather than a plain
                // overwrite.
                updateContact(uCRecord, addSCRRecordList, null, ifConditionalAddFailsTryUpdate, true);

                return;
            }

            // Got DMException, something else other than InsufficientReplicas, so we don't want to do the update.
            StringBuilder msg = new StringBuilder(fcn_name);
            // Any other DMException is logged and rethrown, and the contact row is not written.
            msg.append(": Here's the exception we found: ");
            msg.append(dme);
            msg.append(".  We won't try an updateContact operation.");
            log.error(msg.toString() + " Exception - " + dme, dme);
            throw dme;
        }

        // Reached when there were no references to add or the reference batch was applied.
        if (uCRecord != null) {
            if (uCRecord != null) {
                // Without references the keyspace builder comes from the contact's own key.
                if (ksBuilder == null) {
                    ksBuilder = getKeyspaceBuilder(uCRecord.getKey().getKeyspace());
                }

                // Then add the contact table record using the BoundStatement below.  Either there waren't any smgr_contact_ref records to be added or any such records
                // were added before there was an exception, so add the contact table record with the correct contact id for the case when the contact table record 
                // gets added.
                uCRecord.getKey().setId((commonUUID != null) ? commonUUID : CassandraUtils.genTimeUUID());

                // Dump info about the associated records, null or not, to help debug upon insert.
                if (isFinest) {
                    log.finest("addContact: csuserId:" + uCRecord.getCsuserId() + ": cscontactId:" + uCRecord.getCscontactId() + ": cscontactlistmember:" + uCRecord.getCscontactlistmemberId() + ": csprivatecontactinfoId:" + uCRecord.getCsprivatecontactinfoId());
                }

                // Uses the saved reference time when references were processed, otherwise the
                // current time. Example: a member reference with updateDateTime 5000 gives
                // createddatetime and updatedatetime of new Date(5000).
                AddContactBoundStatementBuilder sb = new AddContactBoundStatementBuilder(ksBuilder, uCRecord, ((savedUpdateDateTime != null) ? new Date(savedUpdateDateTime.longValue()) : new Date()));

                // Runs after the reference batch has already been executed; an exception here
                // propagates to the caller without this method touching those reference rows
                // again.
                sessionDAO.executeStatement(sb, ksBuilder);
            }
        }

        if (isFiner) {
            log.finer("addContact: leave");
        }
    }

    /**
     * First adds/updates the smgr_contact_ref record(s) in the contact reference table and then adds/updates the contact table record.
     *
     * Also deletes contact ref records from the contact_ref table.
     *
     * Any contact_ref record(s) and contact table record are updated without any checking if unconditionalUpdate is true.
     *
     * If a record exists in the smgr_contact_ref table with the same rec_type and rec_id, then we update it unconditionally if unconditionalUpdate 
     * is true, or conditionally, i.e. if the updateDateTime is not the same as the one specified in the addSCRRecordList, and when updating using
     * LWT, if the update fails because of insufficient replicas, then the update will be done without the LWT this time.
     *
     * If it's not an unconditional update/add, then the contact ref record(s) are updated and committed before the contact table record, and if the
     * conditional update isn't applied, nothing else is added, updated or deleted.  Any other DMException is logged and rethrown.
     *  
     * @param uCRecord Record containing attributes for a contact.
     * @param addSCRRecordList List of smgr_contact_ref records to be added to the smgr_contact_ref table.
     * @param deleteSCRKeyList List of SmgrContactRefKey records specifying smgr_contact_ref records to be deleted from the smgr_contact_ref table.
     * @param unconditionalUpdate Boolean specifying whether the smgr_contact_ref record(s) and contact record do unconditional update/add if true, or doesn't if false.
     * @param reallyDoingAnAdd Boolean specifying whether we're doing an unconditional add with the updateContact() method, which adds the contact
     *                         record with the uCRecord's createdDateTime.
     * @throws DMException
     */
    public void updateContact(UstoreContactRecord uCRecord, List<SmgrContactRefRecord> addSCRRecordList, List<SmgrContactRefKey> deleteSCRKeyList, boolean unconditionalUpdate, boolean reallyDoingAnAdd) throws DMException {
        String fcn_name = "updateContact";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            log.finer("updateContact: enter with uCRecord:" + uCRecord + ", addSCRRecordList: " + addSCRRecordList + ", deleteSCRKeyList: " + deleteSCRKeyList + ", unconditionalUpdate: " + unconditionalUpdate + ", reallyDoingAnAdd: " + reallyDoingAnAdd);
        }

        // The keyspace builder is taken from the first non-empty input in order: references to
        // add, then keys to delete, then the contact's own key.
        UserStoreKeyspaceBuilder ksBuilder = null;
        Long savedUpdateDateTime = null;

        // A null or empty list skips all reference writes, and processing goes on to deletions and
        // the contact row.
        if ((addSCRRecordList != null) && !addSCRRecordList.isEmpty()) {
            ksBuilder = getKeyspaceBuilder(addSCRRecordList.get(0).getKey().getKeyspace());
            ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(ksBuilder);

            // Unconditional mode overwrites every reference with a plain ADD_SMGR_CONTACT_REF in
            // one batch, without reading the current rows first.
            if (unconditionalUpdate) {
                // Updating/adding smgr_contact_ref entries unconditionally:
                for (SmgrContactRefRecord sCRR : addSCRRecordList) {
                    if (savedUpdateDateTime == null) {
                        // Remember the first smgr_contact_ref entry's updateDateTime.
                        if (isFinest) {
                            log.finest("updateContact: (unconditionalUpdate = true) Saving smgr_contact_ref entry updatedatetime information: " + sCRR.getUpdateDateTime());
                        }

                        savedUpdateDateTime = sCRR.getUpdateDateTime();
                    }

                    batchBuilder.addToBatch(ContactPreparedStatementType.ADD_SMGR_CONTACT_REF, sCRR.getKey().getOwnerCsuserId(), 
                                                                                               sCRR.getKey().getRecType().toAbbrevString(), 
                                                                                               sCRR.getKey().getRecId(),
                                                                                               new Date(sCRR.getUpdateDateTime()),
                                                                                               sCRR.getClmId(), 
                                                                                               sCRR.getContactId());
                }

                // No result check is needed here since these statements carry no condition.
                sessionDAO.executeStatement(batchBuilder, ksBuilder);

                if (isFinest) {
                    log.finest("updateContact: The smgr_contact_ref record(s) were added/updated.");
                }
            } else {
                // Updating/adding smgr_contact_ref entries where the associated contact record will only be updated/added if there isn't a 
                // smgr_contact_ref entry in the DB whose record type and record id are the same as one in the addSCRRecordList and which
                // already has the same updatedatetime.
                ContactBatchStatementBuilder updBatchBuilder = new ContactBatchStatementBuilder(ksBuilder);
                // Three batches are filled: conditional updates for rows that exist, the same
                // updates without a condition as a fallback, and plain inserts for rows that do
                // not exist.
                ContactBatchStatementBuilder updBatchBuilderWhenOneNodeDown = new ContactBatchStatementBuilder(ksBuilder);
                ContactBatchStatementBuilder addBatchBuilder = new ContactBatchStatementBuilder(ksBuilder);

                for (SmgrContactRefRecord sCRR : addSCRRecordList) {
                    if (savedUpdateDateTime == null) {
                        // Remember the first smgr_contact_ref entry's updateDateTime.
                        if (isFinest) {
                            log.finest("updateContact: (unconditionalUpdate = false) Saving smgr_contact_ref entry updatedatetime information: " + sCRR.getUpdateDateTime());
                        }

                        savedUpdateDateTime = sCRR.getUpdateDateTime();
                    }

                    // One lookup by the full key (owner, record type abbreviation, record id) per
                    // record decides whether that reference is inserted or updated, so N records
                    // cost N reads before any write.
                    ResultSet oldRecRs = sessionDAO.executeStatement(new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS, ksBuilder, sCRR.getKey().getOwnerCsuserId(), sCRR.getKey().getRecType().toAbbrevString(), sCRR.getKey().getRecId()), ksBuilder);
                    // isExhausted() is true when no row matched; otherwise the first row is turned
                    // into a record.
                    SmgrContactRefRecord sCRR_oldRec = oldRecRs.isExhausted() ? null : createSmgrContactRefRecord(oldRecRs.one(), ksBuilder.getKeyspace());

                    if (sCRR_oldRec == null) {
                        // This smgr_contact_ref entry doesn't exist in the DB so create it.
                        addBatchBuilder.addToBatch(ContactPreparedStatementType.ADD_SMGR_CONTACT_REF, sCRR.getKey().getOwnerCsuserId(), 
                                                                                                      sCRR.getKey().getRecType().toAbbrevString(), 
                                                                                                      sCRR.getKey().getRecId(),
                                                                                                      new Date(sCRR.getUpdateDateTime()),
                                                                                                      sCRR.getClmId(), 
                                                                                                      sCRR.getContactId());
                    } else {
                        // Update the existing record only if its updatedatetime differs from the new one; the second batch does the same
                        // update without the LWT.
                        updBatchBuilder.addToBatch(ContactPreparedStatementType.UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL, sCRR.getClmId(), 
                                                                                                                       sCRR.getContactId(), 
                                                                                                                       new Date(sCRR.getUpdateDateTime()),
                                                                                                                       sCRR.getKey().getOwnerCsuserId(), 
                                                                                                                       sCRR.getKey().getRecType().toAbbrevString(), 
                                                                                                                       sCRR.getKey().getRecId(),
                                                                                                                       new Date(sCRR.getUpdateDateTime()));

                        // Same SET and key arguments as the conditional statement, minus the
                        // trailing time that the conditional one takes for its condition.
                        updBatchBuilderWhenOneNodeDown.addToBatch(ContactPreparedStatementType.UPDATE_SMGR_CONTACT_REF, sCRR.getClmId(), 
                                                                                                                         sCRR.getContactId(),
                                                                                                                         new Date(sCRR.getUpdateDateTime()), 
                                                                                                                         sCRR.getKey().getOwnerCsuserId(), 
                                                                                                                         sCRR.getKey().getRecType().toAbbrevString(), 
                                                                                                                         sCRR.getKey().getRecId());
                    }
                }

                // Set only when the conditional update batch was not applied; it stops all later
                // writes in this call.
                boolean alreadyExists = false;  // Assume it doesn't already exist

                try {
                    // When every record was new, the update batch is empty and is not executed.
                    if (updBatchBuilder.numStatements() > 0) {
                        ResultSet rs = sessionDAO.executeStatement(updBatchBuilder, ksBuilder);
                        // A false wasApplied() means the condition did not hold for the batch,
                        // which this code takes to mean matching rows are already stored.
                        if (!rs.wasApplied()) {
                            // One or more of the to-be-updated smgr_contact_ref records already exist in the DB with the correct updatedatetime , so it can't be updated because of 
                            // that and we don't continue the updateContact operation since we assume those records exist in the DB.
                            alreadyExists = true;
                        } else if (isFinest) {
                            log.finest("updateContact: The smgr_contact_ref record(s) from the addSCRRecordList were updated in the DB. ");
                        }
                    }
                } catch (DMException dme) {
                    // theException is only used in the log message below.
                    String theException = dme.getNestedException().toString();

                    // The insufficient-replicas case falls back to the same updates without a
                    // condition; alreadyExists stays false, so the inserts, deletes and contact
                    // write below still run.
                    if (SessionDAO.isInsufficientReplicas(dme)) {
                        if (isFinest) {
                            log.finest("updateContact: We found the '" + theException.getClass().getName() + "' exception, so we'll try the updateContact operation without the LWT this time.");
                        }

                        // The result of this fallback batch is not checked; any exception from it
                        // propagates.
                        sessionDAO.executeStatement(updBatchBuilderWhenOneNodeDown, ksBuilder);
                    } else {
                        // Got DMException, something else other than InsufficientReplicas, so we don't want to do the update again.
                        StringBuilder msg = new StringBuilder(fcn_name);
                        msg.append(": Here's the exception we found: ");
                        msg.append(dme);
                        msg.append(".  We won't try the updateContact operation again.");
                        log.error(msg.toString() + " Exception - " + dme, dme);
                        throw dme;
                    }
                }

                // Returns before new references are inserted, listed keys deleted or the contact
                // row written.
                if (alreadyExists) {
                    if (isFiner) {
                        log.finer("updateContact: The smgr_contact_ref record(s) to be updated already exist in the DB with the correct updatedatetime , so we didn't update those record(s) and we're not continuing with the updateContact operation.");
                    }

                    return;
                }

                // Inserts for new references run only after the update batch was applied or its
                // fallback ran.
                if (addBatchBuilder.numStatements() > 0) {
                    sessionDAO.executeStatement(addBatchBuilder, ksBuilder);

                    if (isFinest) {
                        log.finest("updateContact: The smgr_contact_ref record(s) from the addSCRRecordList were added to the DB. ");
                    }
                }
            }
        }

        // Deletions run in both modes, after any reference adds and before the contact row is
        // written.
        if ((deleteSCRKeyList != null) && !deleteSCRKeyList.isEmpty()) {
            if (ksBuilder == null) {
                // The keyspace is taken from the first delete key only when no reference records
                // set it above.
                ksBuilder = getKeyspaceBuilder(deleteSCRKeyList.get(0).getKeyspace());
            }

            ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(ksBuilder);
            
            for (SmgrContactRefKey sCRK : deleteSCRKeyList) {
                batchBuilder.addToBatch(ContactPreparedStatementType.DELETE_SMGR_CONTACT_REF, sCRK.getOwnerCsuserId(),
                                                                                              sCRK.getRecType().toAbbrevString(),
                                                                                              sCRK.getRecId());
            }
            
            // All listed keys are removed in one batch.
            sessionDAO.executeStatement(batchBuilder, ksBuilder);                
        }

        // The contact row is written last, so a failure in an earlier batch leaves it unwritten.
        if (uCRecord != null) {
            if (ksBuilder == null) {
                ksBuilder = getKeyspaceBuilder(uCRecord.getKey().getKeyspace());
            }

            // reallyDoingAnAdd selects ADD_CONTACT, which takes the record's created time, instead
            // of UPDATE_CONTACT, which stamps the current time.
            UpdateContactBoundStatementBuilder sb = new UpdateContactBoundStatementBuilder(ksBuilder, uCRecord, reallyDoingAnAdd);

            // Dump info about the associated records, null or not, to help debug upon unconditional add.
            if (isFinest) {
                log.finest("updateContact: csuserId:" + uCRecord.getCsuserId() + ": cscontactId:" + uCRecord.getCscontactId() + ": cscontactlistmember:" + uCRecord.getCscontactlistmemberId() + ": csprivatecontactinfoId:" + uCRecord.getCsprivatecontactinfoId());
            }

            sessionDAO.executeStatement(sb, ksBuilder);	// Do the insert or update of the contact record in the contact table.
        }

        if (isFiner) {
            log.finer("updateContact: leave");
        }
    }

    /**
     * Binds every non-key contact column shared by the add and update statements, including the
     * handle and address UDT maps built for the record's keyspace.
     */
    private void fillInTheUcrFields(BoundStatement bs, UstoreContactRecord uCRecord) {
        bs.setString("displaynamelocal", uCRecord.getDisplayNameLocal());
        bs.setString("firstnamelocal", uCRecord.getFirstNameLocal());
        bs.setString("lastnamelocal", uCRecord.getLastNameLocal());
        bs.setString("displaynameascii", uCRecord.getDisplayNameAscii());
        bs.setString("firstnameascii", uCRecord.getFirstNameAscii());
        bs.setString("lastnameascii", uCRecord.getLastNameAscii());
        bs.setString("preferredlanguage", uCRecord.getPreferredLanguage());
        bs.setString("alias", uCRecord.getAlias());
        bs.setString("notes", uCRecord.getNotes());
        bs.setBool("isbuddy", uCRecord.isBuddy());
        bs.setBool("videocapable", uCRecord.isVideoCapable());
        bs.setString("primarynumber", uCRecord.getPrimaryNumber());

        // setLong takes a primitive long, so a null Long would throw NullPointerException on
        // unboxing; nullable ids are set to null explicitly instead.
        if (uCRecord.getCsuserId() == null) {
            bs.setToNull("csuserid");
        } else {
            bs.setLong("csuserid", uCRecord.getCsuserId());
        }

        if (uCRecord.getCscontactId() == null) {
            bs.setToNull("cscontactid");
        } else {
            bs.setLong("cscontactid", uCRecord.getCscontactId());
        }

        // The maps are handed to the driver as they are, with no copying or conversion.
        bs.setMap("endpointdata", uCRecord.getEndpointData());

        bs.setString("ppmaddress", uCRecord.getPpmAddress());

        bs.setLong("cscontactlistmemberid", uCRecord.getCscontactlistmemberId());

        if (uCRecord.getCsprivatecontactinfoId() == null) {
            bs.setToNull("csprivatecontactinfoid");
        } else {
            bs.setLong("csprivatecontactinfoid", uCRecord.getCsprivatecontactinfoId());
        }

        bs.setString("manager", uCRecord.getManager());
        bs.setString("pictureurl", uCRecord.getPictureUrl());
        bs.setBool("favourite", uCRecord.isFavourite());
        bs.setBool("instantconnection", uCRecord.isInstantConnection());
        bs.setMap("servicedata", uCRecord.getServiceData());

        // Both UDT maps are built for the keyspace in the record's key; with a null source map or
        // a missing type an empty map is bound instead.
        bs.setMap("handles", createHandlesUDTMap(uCRecord.getHandleData(), uCRecord.getKey().getKeyspace()));
        bs.setMap("addresses", createAddressesUDTMap(uCRecord.getAddressData(), uCRecord.getKey().getKeyspace()));
    }

    /**
     * Converts handle entries into a map from a (handle, type) UDT to a data UDT, using the
     * keyspace's types. Returns an empty map, never null, when handleData is null or either type
     * is not found for that keyspace.
     */
    public Map<UDTValue, UDTValue> createHandlesUDTMap(Map<HandleDataKey, HandleData> handleData, UserStoreKeyspace keyspace) {
        Map<UDTValue, UDTValue> handles = new HashMap<UDTValue, UDTValue>();

        // Types are resolved per keyspace, so values built for one keyspace are meant only for
        // statements against that keyspace.
        UserType keyUserType = userDefinedTypes.getUserDefinedType(ContactUserDefinedType.HANDLE_DATA_KEY_TYPE, keyspace);
        UserType dataUserType = userDefinedTypes.getUserDefinedType(ContactUserDefinedType.HANDLE_DATA_TYPE, keyspace);
        // All three must be present; otherwise no entries are converted and the empty map is
        // returned.
        if ((handleData != null) && (keyUserType != null) && (dataUserType != null)) {
            for (HandleDataKey handleDataKey : handleData.keySet()) {
                HandleData hData = handleData.get(handleDataKey);

                // The key UDT carries only the handle string and its type, mirroring
                // HandleDataKey.
                UDTValue handleDataKeyUDTValue = keyUserType.newValue()
                                                            .setString("handle", handleDataKey.getHandle())
                                                            .setString("type", handleDataKey.getType());

                UDTValue handleDataUDTValue = dataUserType.newValue();

                // Nullable Long ids are mapped to UDT nulls rather than unboxed, for the same
                // unboxing reason as in fillInTheUcrFields.
                if (hData.getCshandleId() == null) {
                    handleDataUDTValue.setToNull("cshandleid");
                } else {
                    handleDataUDTValue.setLong("cshandleid", hData.getCshandleId());
                }

                if (hData.getCscontactaddressId() == null) {
                    handleDataUDTValue.setToNull("cscontactaddressid");
                } else {
                    handleDataUDTValue.setLong("cscontactaddressid", hData.getCscontactaddressId());
                }

                // The setters return the UDT value, which allows the chained calls; the boolean is
                // taken from isSpeedDialEnabled().
                handleDataUDTValue.setString("category", hData.getCategory())
                                  .setString("label1", hData.getLabel1())
                                  .setString("label2", hData.getLabel2())
                                  .setBool("speeddialenabled", hData.isSpeedDialEnabled())
                                  .setMap("servicedata", hData.getServiceData());

                handles.put(handleDataKeyUDTValue, handleDataUDTValue);
            }
        }

        return handles;
    }

    /**
     * Converts address entries to data UDTs while keeping the caller's string keys unchanged.
     * Returns an empty map when addressData is null or the address type is not found for the
     * keyspace.
     */
    public Map<String, UDTValue> createAddressesUDTMap(Map<String, AddressData> addressData, UserStoreKeyspace keyspace) {
        Map<String, UDTValue> addresses = new HashMap<String, UDTValue>();

        UserType addrDataUserType = userDefinedTypes.getUserDefinedType(ContactUserDefinedType.ADDRESS_DATA_TYPE, keyspace);

        if ((addressData != null) && (addrDataUserType != null)) {
            for (String addrDataKey : addressData.keySet()) {
                AddressData addrData = addressData.get(addrDataKey);

                UDTValue addressDataUDTValue = addrDataUserType.newValue();
                
                // csaddressid is the only nullable Long here and is mapped to a UDT null.
                if (addrData.getCsaddressId() == null) {
                    addressDataUDTValue.setToNull("csaddressid");
                } else {
                    addressDataUDTValue.setLong("csaddressid", addrData.getCsaddressId());
                }

                addressDataUDTValue.setString("streetaddress", addrData.getStreetAddress())
                                   .setString("company", addrData.getCompany())
                                   .setString("location", addrData.getLocation())
                                   .setString("city", addrData.getCity())
                                   .setString("state", addrData.getState())
                                   .setString("country", addrData.getCountry())
                                   .setString("postalcode", addrData.getPostalCode())
                                   .setString("department", addrData.getDepartment())
                                   .setString("workroomno", addrData.getWorkRoomNo())
                                   .setMap("servicedata", addrData.getServiceData());

                addresses.put(addrDataKey, addressDataUDTValue);
            }
        }

        return addresses;
    }

    /**
     * Deletes the listed contacts and every reference pointing at them in one batch. The reference
     * lookups run right away, one per contact id, while the deletes are only queued.
     * contactIdsToDelete must not be null, since the for-each would throw NullPointerException,
     * and the batch is executed even when the list is empty.
     */
    public void deleteContacts(UserStoreKeyspace keyspace, long ownerCsuserId, List<UUID> contactIdsToDelete) throws DMException {
        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);

        ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(ksBuilder);

        for (UUID contactId : contactIdsToDelete) {
            batchBuilder.addToBatch(ContactPreparedStatementType.DELETE_CONTACT, ownerCsuserId, contactId);

            // Also delete any smgr_contact_ref entries that have been associated with the deleted contact.
            ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS_BY_CONTACT_ID, ksBuilder, ownerCsuserId, contactId);
            // Finds the reference rows that carry this contact id so their own keys can be
            // deleted.
            ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

            for (Row row : rs) {
                // Each delete uses the row's own owner, record type and record id columns, which
                // form the reference key.
                batchBuilder.addToBatch(ContactPreparedStatementType.DELETE_SMGR_CONTACT_REF, row.getLong("ownercsuserid"), 
                                                                                              row.getString("rectype"), 
                                                                                              row.getLong("recid"));
            }
        }

        sessionDAO.executeStatement(batchBuilder, ksBuilder);
    }

    /**
     * Removes all of an owner's contacts with one DELETE_ALL_CONTACTS statement, and adds one
     * delete for each reference row read for that owner, all in a single batch.
     */
    public void deleteAllContacts(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);

        ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(ksBuilder);

        batchBuilder.addToBatch(ContactPreparedStatementType.DELETE_ALL_CONTACTS, ownerCsuserId);

        // Also delete all smgr_contact_ref entries.
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS_BY_OWNER_ID, ksBuilder, ownerCsuserId);
        // The reference read runs before the batch, so rows written after this read are not
        // included in the delete.
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

        for (Row row : rs) {
            batchBuilder.addToBatch(ContactPreparedStatementType.DELETE_SMGR_CONTACT_REF, row.getLong("ownercsuserid"), 
                                                                                          row.getString("rectype"), 
                                                                                          row.getLong("recid"));
        }

        sessionDAO.executeStatement(batchBuilder, ksBuilder);
    }

    /**
     * Gets the contact record with specified keyspace, ownerCsuserId, and contact id from the designated keyspace.
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @param contactId      Contact id of contact to be retrieved.
     * @return UstoreContactRecord instance containing contact information.
     */
    public UstoreContactRecord getContact(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
        String fcn_name = "getContact";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("getContact: enter, keyspace=" + keyspace + ", ownerCsuserId=" + ownerCsuserId + ", contactId=" + contactId);
        }
        
        UstoreContactRecord contact = null;
        // getKeyspaceBuilder wraps the keyspace in a ContactKeyspaceBuilder. The helper returns
        // null when no row matches and throws DMException if more than one does.
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        
        contact = getContactByKeyspaceBuilder(builder, ownerCsuserId, contactId);
        
        if (isFiner) {
            log.finer("getContact: leave, contact retrieved from the DB: " + contact);
        }
        
        return contact;
    }
        
    /**
     * Gets all the contact records with specified keyspace and ownerCsuserId.
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @return List of UstoreContactRecord instances containing contact information.
     */
    public List<UstoreContactRecord> getAllContacts(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
        String fcn_name = "getAllContacts";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("getAllContacts: enter, keyspace=" + keyspace + ", ownerCsuserId=" + ownerCsuserId);
        }
        
        // The helper fills the list passed in, so the result is empty rather than null when the
        // owner has no contacts.
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        
        List<UstoreContactRecord> contacts = new ArrayList<UstoreContactRecord>();
        
        getAllContactsByKeyspaceBuilder(builder, ownerCsuserId, contacts);

        if (isFiner) {
            log.finer("getAllContacts: leave, contacts.size retrieved from the DB: " + contacts.size());
        }

        return contacts;
    }

    /**
     * Maps one contact row to a record. Null timestamps become 0, nullable id columns become null,
     * a null cscontactlistmemberid becomes 0 with a warning, and the two plain maps are copied
     * into new HashMaps. isGlobalKS tells whether the row came from global_user_dc, where
     * is_global_migrated is also read.
     */
    private UstoreContactRecord createUstoreContactRecord(Row row, UserStoreKeyspace keyspace, boolean isGlobalKS) throws DMException {
        String fcn_name = "createUstoreContactRecord";
        boolean isFiner = log.isFinerEnabled();

        Date createdDateTime = row.getTimestamp("createddatetime");
        // A missing createddatetime is reported as 0 epoch milliseconds, not null; the same holds
        // for updatedatetime below.
        long cdTimestamp = (createdDateTime != null) ? createdDateTime.getTime() : 0;

        Date updateDateTime = row.getTimestamp("updatedatetime");
        long udTimestamp = (updateDateTime != null) ? updateDateTime.getTime() : 0;

        UstoreContactKey uCKey = new UstoreContactKey(row.getLong("ownercsuserid"), row.getUUID("id"), keyspace);

        HashMap<HandleDataKey, HandleData> handleData = new HashMap<HandleDataKey, HandleData>();

        Map<UDTValue, UDTValue> handlesUDT = row.getMap("handles", UDTValue.class, UDTValue.class);

        if (isFiner) {
            log.finer("createUstoreContactRecord: handlesUDT keys: " + handlesUDT.keySet().toString());
            log.finer("createUstoreContactRecord: handlesUDT values: " + handlesUDT.values().toString());
        }

        // Reverses createHandlesUDTMap: each key UDT becomes a HandleDataKey and each value UDT a
        // HandleData.
        for (UDTValue handleDataKeyUDT : handlesUDT.keySet()) {
            HandleDataKey hDataKey = new HandleDataKey(handleDataKeyUDT.getString("handle"), handleDataKeyUDT.getString("type"));
            UDTValue handleDataValue = handlesUDT.get(handleDataKeyUDT);

            // isNull is checked before getLong, so an absent id becomes null rather than 0.
            HandleData hData = new HandleData(handleDataValue.isNull("cshandleid") ? null : handleDataValue.getLong("cshandleid"),
                                              handleDataValue.isNull("cscontactaddressid") ? null : handleDataValue.getLong("cscontactaddressid"),
                                              handleDataValue.getString("category"), 
                                              handleDataValue.getString("label1"), 
                                              handleDataValue.getString("label2"), 
                                              handleDataValue.getBool("speeddialenabled"),
                                              handleDataValue.getMap("servicedata", String.class, String.class));

            handleData.put(hDataKey, hData);
            
            if (isFiner) {
                log.finer("createUstoreContactRecord: handleData: " + handleData.toString());
            }
        }

        HashMap<String, AddressData> addressData = new HashMap<String, AddressData>();

        Map<String, UDTValue> addressDataUDT = row.getMap("addresses", String.class, UDTValue.class);

        if (isFiner) {
            log.finer("createUstoreContactRecord: addressDataUDT: " + addressDataUDT.toString());
        }

        for (String addrDataKey : addressDataUDT.keySet()) {
            UDTValue addrDataValue = addressDataUDT.get(addrDataKey);

            // Each address keeps its map key; only csaddressid is treated as nullable.
            AddressData addrData = new AddressData(addrDataValue.isNull("csaddressid") ? null : addrDataValue.getLong("csaddressid"),
                                                   addrDataValue.getString("streetaddress"), 
                                                   addrDataValue.getString("company"), 
                                                   addrDataValue.getString("location"), 
                                                   addrDataValue.getString("city"), 
                                                   addrDataValue.getString("state"),
                                                   addrDataValue.getString("country"), 
                                                   addrDataValue.getString("postalcode"), 
                                                   addrDataValue.getString("department"), 
                                                   addrDataValue.getString("workroomno"),
                                                   addrDataValue.getMap("servicedata", String.class, String.class));
            addressData.put(addrDataKey, addrData);
            if (isFiner) {
                log.finer("createUstoreContactRecord: addressData: " + addressData.toString());
            }
        }

        // The argument order must follow UstoreContactRecord's constructor. invalidTableIdFound
        // logs the null cscontactlistmemberid and supplies 0 in its place.
        UstoreContactRecord contact = new UstoreContactRecord(uCKey, row.getString("type"), 
                                                              cdTimestamp, udTimestamp, 
                                                              row.getString("displaynamelocal"), row.getString("firstnamelocal"), row.getString("lastnamelocal"), 
                                                              row.getString("displaynameascii"), row.getString("firstnameascii"), row.getString("lastnameascii"),                                   
                                                              row.getString("preferredlanguage"), row.getString("alias"), row.getString("notes"), 
                                                              row.getBool("isbuddy"), row.getBool("videocapable"), row.getString("primarynumber"), 
                                                              row.isNull("csuserid") ? null : row.getLong("csuserid"), row.isNull("cscontactid") ? null : row.getLong("cscontactid"), 
                                                              new HashMap<String, String>(row.getMap("endpointdata", String.class, String.class)),  
                                                              row.getString("ppmaddress"), row.isNull("cscontactlistmemberid") ? (invalidTableIdFound(fcn_name, "cscontactlistmemberid", (long)0)) : row.getLong("cscontactlistmemberid"), row.isNull("csprivatecontactinfoid") ? null : row.getLong("csprivatecontactinfoid"),
                                                              row.getString("manager"), row.getString("pictureurl"), row.getBool("favourite"), 
                                                              row.getBool("instantconnection"), new HashMap<String, String>(row.getMap("servicedata", String.class, String.class)), 
                                                              handleData,
                                                              addressData);
        
        // is_global_migrated is read only for global keyspace rows, and a null column leaves the
        // record's flag unset.
        if (isGlobalKS && !row.isNull("is_global_migrated")) {
            contact.setGlobalMigrated(row.getBool("is_global_migrated"));
        }
        
        if (isFiner) {
            log.finer("createUstoreContactRecord: leave");
        }

        return contact;
    }
        
    /**
     * Returns a SmgrContactRefRecord record for specified primary key.
     */
    public SmgrContactRefRecord getSmgrContactRef(UserStoreKeyspace keyspace, long ownerCsuserId, String recType, long recId) throws DMException {
        String fcn_name = "getSmgrContactRef";

        SmgrContactRefRecord sCRR = new SmgrContactRefRecord();

        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);

        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS, ksBuilder, ownerCsuserId, recType, recId);
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

        boolean rowFound = false;

        // The second row triggers the exception before it is converted, so at most one row is ever
        // converted.
        for (Row row : rs) {
            if (rowFound) {
                throw new DMException(fcn_name + ": multiple smgr_contact_ref CF rows were returned from the DB.");
            }

            sCRR = createSmgrContactRefRecord(row, keyspace);
            rowFound = true;
        }
        
        return sCRR;
    }
        
    /**
     * Returns list of SmgrContactRefRecord records for specified ownerCsuserId and recType.
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @param recType        String abbreviation of the record type.
     * @return List of SmgrContactRefRecord's
     */
    public List<SmgrContactRefRecord> getSmgrContactRefsByRecType(UserStoreKeyspace keyspace, long ownerCsuserId, String recType) throws DMException {
        // Returns all of an owner's references of one record type, as an empty list when none
        // match; recType is the abbreviation string, as produced by toAbbrevString.
        String fcn_name = "getSmgrContactRefsByRecType";
        boolean isFiner = log.isFinerEnabled();

        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);
        
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS_BY_RECTYPE, ksBuilder, ownerCsuserId, recType);
        List<SmgrContactRefRecord> sCRRList = new ArrayList<SmgrContactRefRecord>();    
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

        for (Row row : rs) {
            SmgrContactRefRecord sCRR = createSmgrContactRefRecord(row, keyspace);
            sCRRList.add(sCRR);
        }
            
        if (isFiner) {
            log.finer("getSmgrContactRefsByRecType: leave: SmgrContactRef records found via rectype: " + sCRRList);
        }
       
        return sCRRList;
    }
       
        /**
     * Returns list of SmgrContactRefRecord records for specified ownerCsuserId and contactId.
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @param contactId      Contact id of the smgr_contact entries.
     * @return List of SmgrContactRefRecord's
     */
    public List<SmgrContactRefRecord> getSmgrContactRefsByContactId(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
        String fcn_name = "getSmgrContactRefsByContactId";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("getSmgrContactRefsByContactId: enter with keyspace: " + keyspace + ", ownerCsuserId: " + ownerCsuserId + ", contactId: " + contactId);
        }

        // Returns every reference whose contact id matches, in result order; an empty list means
        // no references point at that contact.
        List<SmgrContactRefRecord> sCRRList = new ArrayList<SmgrContactRefRecord>();

        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);
        
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS_BY_CONTACT_ID, ksBuilder, ownerCsuserId, contactId);
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

        for (Row row : rs) {
            SmgrContactRefRecord sCRR = createSmgrContactRefRecord(row, keyspace);
            sCRRList.add(sCRR);
        }
            
        if (isFiner) {
            log.finer("getSmgrContactRefsByContactId: leave: SmgrContactRef records found via contactId: " + sCRRList);
        }
       
        return sCRRList;
    }    
    /**
     * Returns every reference row for the owner; deleteAllContacts reads the same statement type
     * to find the rows it deletes.
     */
    public List<SmgrContactRefRecord> getSmgrContactRefsByOwnerId(UserStoreKeyspace keyspace, long ownerCsuserId) throws DMException {
        String fcn_name = "getSmgrContactRefsByOwnerId";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("getSmgrContactRefsByOwnerId: enter with keyspace: " + keyspace + ", ownerCsuserId: " + ownerCsuserId);
        }
        
        List<SmgrContactRefRecord> sCRRList = new ArrayList<SmgrContactRefRecord>();

        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);
        
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_SMGR_CONTACT_REFS_BY_OWNER_ID, ksBuilder, ownerCsuserId);
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);

        for (Row row : rs) {
            SmgrContactRefRecord sCRR = createSmgrContactRefRecord(row, keyspace);
            sCRRList.add(sCRR);
        }
            
        if (isFiner) {
            log.finer("getSmgrContactRefsByOwnerId: leave: SmgrContactRef records found via ownerId: " + sCRRList);
        }
       
        return sCRRList;
    }

    /**
     * Appends each owner id found in the keyspace to the caller's collection, which is not cleared
     * first. Rows whose first column is null are skipped with a warning, and the elapsed time is
     * logged at FINER.
     */
    public void getOwnerCsUserIdsByKeyspace(UserStoreKeyspace keyspace, Collection<Long> ids) throws DMException {
        String fcn_name = "getOwnerCsUserIdsByKeyspace";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("getOwnerCsUserIdsByKeyspace: enter, keyspace=" + keyspace + ", ids.size=" + ids.size());
        }

        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_OWNERCSUSERIDS, ksBuilder);
        long startTime = System.currentTimeMillis();

        // Unlike the other queries, this executes with only the statement builder and no keyspace
        // builder argument.
        ResultSet rs = sessionDAO.executeStatement(stBuilder);
        
        for (Row row : rs) {
            if (row.isNull(0)) {
                log.warn("getOwnerCsUserIdsByKeyspace: retrieved a null ownercsuserid");
                continue;
            }

            // The owner id is read by column index 0, the first selected column.
            long ownerCsUserId = row.getLong(0);
            ids.add(ownerCsUserId);
        }

        long endTime = System.currentTimeMillis();
        
        if (isFiner) {
            log.finer("getOwnerCsUserIdsByKeyspace: leave, ids.size=" + ids.size() + ", totalTimeMS=" + (endTime - startTime));
        }
    }

    /**
     * Maps one reference row to a record. A null updatedatetime becomes 0, a null owner or clmid
     * becomes 0 with a warning, and a null contactid is replaced by a freshly generated time UUID
     * that is not written back.
     */
    private SmgrContactRefRecord createSmgrContactRefRecord(Row row, UserStoreKeyspace keyspace) {
        String fcn_name = "createSmgrContactRefRecord";

        Date updateDateTime = row.getTimestamp("updatedatetime");
        long udTimestamp = (updateDateTime != null) ? updateDateTime.getTime() : 0;

        // The record type is parsed from its stored abbreviation with fromAbrevString; recid is
        // read without a null check.
        SmgrContactRefKey sCRKey = new SmgrContactRefKey(row.isNull("ownercsuserid") ? (invalidTableIdFound(fcn_name, "ownercsuserid", (long) 0)) : row.getLong("ownercsuserid"), SmgrContactRefKey.RecordType.fromAbrevString(row.getString("rectype")), row.getLong("recid"), keyspace);
        return new SmgrContactRefRecord(
                sCRKey,
                udTimestamp,
                row.isNull("clmid") ? (invalidTableIdFound(fcn_name, "clmid", (long) 0)) : row.getLong("clmid"),
                row.isNull("contactid") ? CassandraUtils.genTimeUUID() : row.getUUID("contactid"));
    }
        
    /**
     * Each call returns a new ContactKeyspaceBuilder; the method is protected so a subclass can
     * supply a different builder.
     */
    protected UserStoreKeyspaceBuilder getKeyspaceBuilder(UserStoreKeyspace keyspace) {
        return new ContactKeyspaceBuilder(keyspace);
    }

    /**
     * SessionDAO fills the list and returns false on failure, which is turned into a logged
     * DMException.
     */
    public List<KeyspaceMetaData> getKeyspaces() throws DMException {
        String fcn_name = "getKeyspaces";
        boolean isFiner = log.isFinerEnabled();

        List<KeyspaceMetaData> keyspaceList = new ArrayList<KeyspaceMetaData>();
        boolean rc = sessionDAO.getKeyspaces(keyspaceList);
        if (!rc) {
            String msg = fcn_name + ": getKeyspaces() failed";
            log.error(msg);
            throw new DMException(msg);
        }

        if (isFiner) {
            log.finer("getKeyspaces: keyspaces returned from SessionDAO: " + keyspaceList);
        }

        return keyspaceList;
    }
        
    /**
     * Delegates to SessionDAO; doesGlobalTableExist caches the result of this method for the
     * global contact table.
     */
    public boolean doesTableExist(String keyspace, String tableName) throws DMException {
        String fcn_name = "doesTableExist";
        boolean isFiner = log.isFinerEnabled();

        boolean tableExists = false;

        tableExists = sessionDAO.doesTableExist(keyspace, tableName);

        if (isFiner) {
            log.finer("doesTableExist: contact table exists: " + tableExists);
        }
        
        return tableExists;
    }

    /**
     * ksexist false creates the keyspace first; the column families are created in both cases, so
     * the keyspace must already exist when ksexist is true.
     */
    public void createKeyspaceAndCFs(UserStoreKeyspace keyspace, boolean ksexist) throws DMException {
        String fcn_name = "createKeyspaceAndCFs";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        String ksName = keyspace.getName();
        
        UserStoreKeyspaceBuilder ksbuilder = getKeyspaceBuilder(keyspace);
        
        if (!ksexist) {
            ksbuilder.createKeyspace(sessionDAO);
            
            if (isFinest) {
                log.finest("createKeyspaceAndCFs: created keyspace: " + keyspace);
            }
        }
        
        ksbuilder.createColumnFamilies(sessionDAO);
        if (isFiner) {
            log.finer("createKeyspaceAndCFs contact CFs are created for keyspace : " + ksName + ", keyspace exists: " + ksexist);
        }
    }

    /**
     * Logs that a column expected to hold an id was null and returns the supplied substitute.
     * Example: a null clmid in createSmgrContactRefRecord logs "createSmgrContactRefRecord: clmid
     * was null and shouldn't be, returning 0" and yields 0.
     */
    public Long invalidTableIdFound(String callingMethodName, String typeOfDbId, Long valueToReturn) {
        log.warn(callingMethodName + ": " + typeOfDbId + " was null and shouldn't be, returning " + valueToReturn);
        
        return valueToReturn;
    }

    /**
     * Returns the owner's contact count, or null when the count query returns no row.
     */
    public Integer getContactsCount(UserStoreKeyspace keyspace, long csuserId) throws DMException {
        String fcn_name = "getContactsCount";
        boolean isFinest = log.isFinestEnabled();

        Integer count = null;
        
        UserStoreKeyspaceBuilder ksBuilder = getKeyspaceBuilder(keyspace);
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_CONTACTS_COUNT, ksBuilder, csuserId);
        ResultSet rs = sessionDAO.executeStatement(stBuilder, ksBuilder);
        
        if (!rs.isExhausted()) {
            // The (int) cast narrows the long count, so a count above Integer.MAX_VALUE would
            // wrap.
            count = (int) rs.one().getLong("count");
        }

        if (isFinest) {
            log.finest("getContactsCount: contactCount retrieved from the DB: " + count);
        }

        return count;
    }
    
    /**
     * Reads the owner's migration marker query in global_user_dc. Returns true at the first row
     * whose is_global_migrated is true, and false when no row has it.
     */
    public boolean contactsMigratedToGlobalUserDC(long ownercsuserid) throws DMException {
        String fcn_name = "contactsMigratedToGlobalUserDC";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("contactsMigratedToGlobalUserDC: enter, ownercsuserid = " + ownercsuserid);
        }
        
        UserStoreKeyspaceBuilder builder = new ContactKeyspaceBuilder(globalUserDCKeyspace);
        
        // The query is bound with the owner and MIN_TIME_UUID, the marker row's id.
        ContactPreparedStatementBuilder psBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_MIGRATION_CONTACT, builder, ownercsuserid, getMinTimeUUID());
        ResultSet rs = sessionDAO.executeStatement(psBuilder, builder);
        
        boolean isGlobalKS = true;
        int recordCount = 0;
        
        for (Row row : rs) {
            recordCount++;
            UstoreContactRecord contact = createUstoreContactRecord(row, globalUserDCKeyspace, isGlobalKS);
            
            Boolean isGlobalMigrated = contact.isGlobalMigrated(); 
            if (isGlobalMigrated != null && isGlobalMigrated){
                if(isFiner) {
                    log.finer("contactsMigratedToGlobalUserDC: leave, Migration is Done, for ownercsuserid =" + ownercsuserid);
                }
                
                return true;
            }
        }
        
        // Reached only when no row was flagged, so the duplicate-marker warning is logged only for
        // owners found not migrated.
        if (recordCount > 1) {
            log.warn("contactsMigratedToGlobalUserDCSpecialContact can't be more than one for ownercsuserid : " + ownercsuserid);
        }
        
        if (isFiner) {
            log.finer("contactsMigratedToGlobalUserDC: leave, Migration is Not Done, for ownercsuserid =" + ownercsuserid);
        }
        
        return false;
    }
    
    /**
     * Writes the owner's marker row (owner, MIN_TIME_UUID, current time, true) to global_user_dc
     * as a one-statement batch, which the global readers then treat as "migrated".
     */
    public void setMigrationContact(long ownercsuserid) throws DMException {
        String fcn_name = "setMigrationContact";
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner){
            log.finer("setMigrationContact: enter, ownercsuserid = " + ownercsuserid);
        }
        
        UserStoreKeyspaceBuilder builder = new ContactKeyspaceBuilder(globalUserDCKeyspace);
        
        ContactBatchStatementBuilder batchBuilder = new ContactBatchStatementBuilder(builder);
        
        batchBuilder.addToBatch(ContactPreparedStatementType.SET_MIGRATION_CONTACT, ownercsuserid, MIN_TIME_UUID, new Date(), true);
        
        sessionDAO.executeStatement(batchBuilder, builder);
    }
    
    /**
     * Exposes the marker id so callers can recognize or skip the marker row.
     */
    public static UUID getMinTimeUUID() {
        return MIN_TIME_UUID;
    }

    /**
     * Gets the contact record with specified keyspace, ownerCsuserId, and contact id.
     *
     * First try the global_user_dc. If the contacts aren't migrated there and no contact was found, then try the designated keyspace.
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @param contactId      Contact id of contact to be retrieved.
     * @return UstoreContactRecord instance containing contact information.
     */
    public UstoreContactRecord getContactFromCurrentKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId, UUID contactId) throws DMException {
        // When the global table exists, global_user_dc is queried for the contact and the marker
        // together. A flagged marker makes the global result final, even when it is null. Without
        // a flagged marker, a contact found globally is returned, and only when none is found is
        // the given keyspace read.
        String fcn_name = "getContactFromCurrentKeyspace";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        
        UstoreContactRecord contact = null;
        ResultSet rs = null;
        boolean areContactsMigrated = false;

        // The existence check is cached per instance, so this normally costs no schema lookup
        // after the first call.
        if (doesGlobalTableExist()) {
            ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_CONTACT_WITH_SPECIAL_CONTACT, globalUserDCKeyspaceBuilder, ownerCsuserId, contactId);
            rs = sessionDAO.executeStatement(stBuilder, globalUserDCKeyspaceBuilder);
            
            UUID specialUUID = getMinTimeUUID();
            for (Row row : rs) {
                UUID id = row.getUUID("id");
                // The marker row is told apart by its id and is never returned as a contact.
                if (specialUUID.equals(id)) {
                    areContactsMigrated = isMigrationContactOK(id, row);
                } else {
                    // Several non-marker rows keep only the last one, after a warning for each
                    // extra.
                    if (contact != null) {
                        log.warn("getContactFromCurrentKeyspace: found multiple contacts" + 
                                 " for id " + id + ", contact=" + contact);
                    }
                    contact = createUstoreContactRecord(row, globalUserDCKeyspace, true);
                }
            }
        }
        
        // Marked as migrated means only global data counts, so no fallback to the given keyspace
        // happens then.
        if (!areContactsMigrated) {
            if (contact != null) {
                if (isFinest) {
                    log.finest("getContactFromCurrentKeyspace: no migration contact in the " + 
                               globalUserDCKeyspace.getName() + " keyspace but we found " + 
                               "contact=" + contact);
                }
            } else {
                // The fallback read builds a NullUserStoreKeyspaceBuilder for the given keyspace
                // instead of calling getKeyspaceBuilder.
                NullUserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder(keyspace);
                contact = getContactByKeyspaceBuilder(ksBuilder, ownerCsuserId, contactId);
            }
        }
        
        if (isFiner) {
            log.finer("getContactFromCurrentKeyspace: contact retrieved from the DB: " + contact);
        }
        
        return contact;
    }
        
    /**
     * Gets all the contact records with specified ownerCsuserId from the global_user_dc, or else from the designated keyspace.
     *
     * The global_user_dc takes precedence over the designated keyspace
     *
     * @param keyspace       Destination keyspace to be used for contact.
     * @param ownerCsuserId  Id of owner of contact(s).
     * @return List of UstoreContactRecord instances containing contact information.
     */
    public List<UstoreContactRecord> getAllContactsFromCurrentKeyspace(UserStoreKeyspace keyspace, long ownerCsuserId)
                                                                                                              throws DMException {
        // Same precedence as getContactFromCurrentKeyspace, but for all of an owner's contacts.
        // The marker row is excluded from the list, and a flagged marker returns the global list
        // even when it is empty.
        String fcn_name = "getAllContactsFromCurrentKeyspace";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        
        ResultSet rs = null;
        boolean areContactsMigrated = false;
        List<UstoreContactRecord> contacts = new ArrayList<UstoreContactRecord>();
        
        if (doesGlobalTableExist()) {
            ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_ALL_CONTACTS_WITH_SPECIAL_CONTACT,
                                                                                            globalUserDCKeyspaceBuilder,
                                                                                            ownerCsuserId);
            rs = sessionDAO.executeStatement(stBuilder, globalUserDCKeyspaceBuilder);
            
            UUID specialUUID = getMinTimeUUID();
            for (Row row : rs) {
                UUID id = row.getUUID("id");
                if (specialUUID.equals(id)) {
                    // If several marker rows occur, the flag from the last one read decides.
                    areContactsMigrated = isMigrationContactOK(id, row);
                } else {
                    UstoreContactRecord contact = createUstoreContactRecord(row, globalUserDCKeyspace, true);
                    contacts.add(contact);
                }
            }
        }
        
        if (!areContactsMigrated) {
            // Global contacts without a flagged marker are returned as they are; the given
            // keyspace is read only when the global list is empty.
            if (!contacts.isEmpty()) {
                if (isFinest) {
                    log.finest("getAllContactsFromCurrentKeyspace: no migration contact in the " + 
                               globalUserDCKeyspace.getName() + " keyspace for ownerCsuserId=" +
                               ownerCsuserId + " but we found " + contacts.size() + " contacts");
                }
            } else {
                NullUserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder(keyspace);
                // The helper appends to the same list, which is empty at this point.
                getAllContactsByKeyspaceBuilder(ksBuilder, ownerCsuserId, contacts);
            }
        }
        
        if (isFiner) {
            log.finer("getAllContactsFromCurrentKeyspace: leave, retrieved " + contacts.size()
                              + " contacts from the DB");
        }
        
        return contacts;
    }

    /**
     * True only when the row has an is_global_migrated column, it is not null, and it holds true.
     * A false or null value logs a warning, and a missing column returns false without one.
     */
    private boolean isMigrationContactOK(UUID id, Row row) {
        String fcn_name = "isMigrationContactOK";
        boolean isOK = false;
        
        if (row.getColumnDefinitions().contains("is_global_migrated")) {
            if (!row.isNull("is_global_migrated")) {
                isOK = row.getBool("is_global_migrated");
                if (!isOK) {
                    log.warn(fcn_name + ": contact id " + id + " is the migration contact" +
                             " but the " + "is_global_migrated" + " is false");
                }
            } else {
                log.warn(fcn_name + ": contact id " + id + " is the migration contact" +
                         " but the " + "is_global_migrated" + " is null");
            }
        }

        return isOK;
    }

    private UstoreContactRecord getContactByKeyspaceBuilder(UserStoreKeyspaceBuilder builder,
                                                            long ownerCsuserId, UUID contactId) throws DMException {
        String fcn_name = "getContactByKeyspaceBuilder";
        boolean isFiner = log.isFinerEnabled();
        
        UstoreContactRecord contact = null;
        ResultSet rs = null;

        // Looks up one contact by owner and contact id in the builder's keyspace;
        // is_global_migrated is not read because isGlobalKS is false.
        ContactPreparedStatementBuilder stBuilder = new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_CONTACT, builder, ownerCsuserId, contactId);
        rs = sessionDAO.executeStatement(stBuilder, builder);

        boolean rowFound = false;
        for (Row row : rs) {
            if (rowFound) {
                // The second row triggers the exception, so a duplicate never silently replaces
                // the first.
                throw new DMException(fcn_name + ": multiple contact CF rows were returned from the DB.");
            }

            contact = createUstoreContactRecord(row, builder.getKeyspace(), false);
            rowFound = true;
        }
        
        if (isFiner) {
            log.finer("getContactByKeyspaceBuilder: contact retrieved from the DB: " + contact);
        }
        
        return contact;
    }
    
    /**
     * Appends every contact of the owner to the given list and returns that same list.
     */
    private List<UstoreContactRecord> getAllContactsByKeyspaceBuilder(UserStoreKeyspaceBuilder builder,
                                                                      long ownerCsuserId,
                                                                      List<UstoreContactRecord> contacts)
                                                                                                       throws DMException {
        String fcn_name = "getAllContactsByKeyspaceBuilder";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer("getAllContactsByKeyspaceBuilder: enter, keyspace=" + builder.getKeyspace() +
                              ", ownerCsuserId=" + ownerCsuserId);
        }
        
        // MIN_TIME_UUID is bound as the second value next to the owner id.
        ContactPreparedStatementBuilder stBuilder =
                new ContactPreparedStatementBuilder(ContactPreparedStatementType.GET_ALL_CONTACTS, builder,
                                                    ownerCsuserId, getMinTimeUUID());
        ResultSet rs = sessionDAO.executeStatement(stBuilder, builder);
        
        for (Row row : rs) {
            UstoreContactRecord uCR = createUstoreContactRecord(row, builder.getKeyspace(), false);
            contacts.add(uCR);
            
            if (isFinest) {
                log.finest("getAllContactsByKeyspaceBuilder: contact retrieved from the DB: " + uCR.toString());
            }
        }

        if (isFiner) {
            log.finer("getAllContactsByKeyspaceBuilder: leave, contacts.size retrieved from the DB: " +
                              contacts.size());
        }
        
        return contacts;
    }

    /**
     * Double-checked lazy check: the field is read into a local, then read again under the lock
     * before doesTableExist is called, so concurrent first callers run the check once. Only a
     * successful result is stored; an exception yields FALSE for that call alone.
     */
    private Boolean doesGlobalTableExist() {
        String fcn_name = "doesGlobalTableExist";
        
        Boolean tmpGlobalTableExists = globalTableExists;
        
        if (tmpGlobalTableExists == null) {
            synchronized (this) {
                tmpGlobalTableExists = globalTableExists;
                
                if (tmpGlobalTableExists == null) {
                    try {
                        // Checks the contact table of global_user_dc by name.
                        tmpGlobalTableExists = doesTableExist(globalUserDCKeyspace.getName(), "contact");
                        globalTableExists = tmpGlobalTableExists;
                    } catch (DMException e) {
                        log.error(fcn_name + ": DMException thrown from doesTableExist for " + globalUserDCKeyspace.getName() + ".contact table");
                        // Not cached, so the check is retried on the next call.
                        tmpGlobalTableExists = Boolean.FALSE;
                    }
                }
            }
        }
        
        return tmpGlobalTableExists;
    }

}
