/*
 * Declares contact storage operations over UserStoreKeyspace partitions: whole contact records and
 * their SmgrContactRef records, read and removed by owner id, plus moving an owner's contacts
 * between keyspaces and listing owner user ids per keyspace. Every method can fail with
 * DMException.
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

public interface ContactAPI
{

    // Contact Methods
    public void addContact(UstoreContactRecord ct, List<SmgrContactRefRecord> smga,
                           boolean convertToNewKeyspace) throws DMException;

    /**
     * Takes the contact, its ref records and a separate list of SmgrContactRefKey values, unlike
     * addContact, which takes records alone; neither method takes a keyspace argument.
     */
    public void updateContact(UstoreContactRecord ustoreCt, List<SmgrContactRefRecord> smgra,
                              List<SmgrContactRefKey> smgrk, boolean convertToNewKeyspace) throws DMException;

    public void deleteContacts(UserStoreKeyspace keyspace, long ownerId, List<UUID> contactIds) throws DMException;

    public void deleteAllContacts(UserStoreKeyspace keyspace, long ownerId) throws DMException;

    public UstoreContactRecord getContactWithKeyspace(UserStoreKeyspace keyspace, long ownerId, UUID contactId)
	    throws DMException;

    public List<UstoreContactRecord> getAllContactsWithKeyspace(UserStoreKeyspace keyspace, long ownerId)
	throws DMException;

    // Contact Ref Methods
    public SmgrContactRefRecord getSmgrContactRef(UserStoreKeyspace keyspace, long ownerId, String recType,
	    long recordId) throws DMException;

    /**
     * A ref is found singly by record type plus record id, or in lists by contact id, by record
     * type, or by owner alone.
     */
    public List<SmgrContactRefRecord> getSmgrContactRefsByContactId(UserStoreKeyspace keyspace, long ownerId, UUID contactId)
	throws DMException;

    public List<SmgrContactRefRecord> getSmgrContactRefsByRecType(UserStoreKeyspace keyspace, long ownerId, String recType)
	throws DMException;

    public List<SmgrContactRefRecord> getSmgrContactRefsByOwnerId(UserStoreKeyspace keyspace, long ownerId)
	throws DMException;

    public void moveContacts (long ownerId,
			      UserStoreKeyspace fromKeyspace,
			      UserStoreKeyspace toKeyspace,
			      boolean convertToNewKeyspace)
	throws DMException;

    /**
     * Returns void, so any ids reach the caller only through the csUserIds collection.
     */
    public void getOwnerCsUserIdsForKeyspace (UserStoreKeyspace keyspace,
					      Collection<Long> csUserIds)
	throws DMException;
	
}
