/*
 * Declares contact storage for a user store split into keyspaces. It covers adding, updating,
 * reading, deleting and moving the contact records of one csUserId, together with their
 * SmgrContactRef link records. It also looks up those links by contact id, record type or owner
 * id. Every method reports failure by throwing DMException, and getOwnerCsUserIdsForKeyspace fills
 * a caller-supplied collection instead of returning one.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefRecord;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface ContactAPI {
   
    /**
     * The contact and its link records are passed together, so one call writes both.
     */
    public void addContact(
            UstoreContactRecord contactRecord, 
            List<SmgrContactRefRecord> contactRefRecords,
            boolean addToSameKeyspaceOnly) throws DMException;
    

    /**
     * Update takes the link records to write, a separate list of link keys to delete, and a flag
     * for inserting links that are missing.
     */
    public void updateContact(
            UstoreContactRecord contactRecord, 
            List<SmgrContactRefRecord> contactRefRecords, 
            List<SmgrContactRefKey> contactRefRecordsToDelete,
            boolean insertMissingSmgrContactRefs) throws DMException;

    /**
     * Deletes only the listed contact ids of this user; deleteAllContacts covers the whole user.
     */
    public void deleteContacts(UserStoreKeyspace keyspace, long csUserId, List<UUID> contactIds) throws DMException;

    public void deleteAllContacts(UserStoreKeyspace lookupKeyspace, long csUserId) throws DMException;

    public UstoreContactRecord getContactWithKeyspace(
            UserStoreKeyspace keyspace,
            long csUserId,
            UUID contactId) throws DMException;

    public List<UstoreContactRecord> getAllContactsWithKeyspace(UserStoreKeyspace keyspace,
                                                                long csUserId) throws DMException;

    public UstoreContactRecord getContactFromCurrentKeyspace(
            UserStoreKeyspace keyspace, 
            long csUserId, 
            UUID contactId) throws DMException;

    public List<UstoreContactRecord> getAllContactsFromCurrentKeyspace(
            UserStoreKeyspace keyspace, 
            long csUserId) throws DMException;

    public SmgrContactRefRecord getSmgrContactRef(UserStoreKeyspace keyspace, long csUserId, String recType, long ownerId) throws DMException;
    public List<SmgrContactRefRecord> getSmgrContactRefsByContactId(UserStoreKeyspace keyspace, long csUserId, UUID contactId) throws DMException;
    public List<SmgrContactRefRecord> getSmgrContactRefsByRecType(UserStoreKeyspace keyspace, long csUserId, String recType) throws DMException;
    /**
     * Unlike the other link lookups, this one is keyed by owner id alone, with no csUserId.
     */
    public List<SmgrContactRefRecord> getSmgrContactRefsByOwnerId(UserStoreKeyspace keyspace, long ownerId) throws DMException;


    /**
     * Source and target keyspaces are given apart from the user id; removeFromSrcKs is handed to
     * the implementation as is.
     */
    public void moveContacts(long csUserId, UserStoreKeyspace fromKeyspace, UserStoreKeyspace toKeyspace, boolean removeFromSrcKs) throws DMException;


    public void getOwnerCsUserIdsForKeyspace(UserStoreKeyspace keyspace, Collection<Long> ownerCsUserIds) throws DMException;
}
