/*
 * Works through ContactDM on a local Cassandra. It adds an external contact with its SMGR
 * references, then updates, reads and deletes it. The same contact is read through the
 * UstoreContactMgr facade, which also takes a Postgres connection. It moves a user's contacts to
 * another community keyspace, where contacts without references or with an unmatched reference
 * stay behind. Each test first clears its owner's contacts, so reruns start empty. The helper
 * external builds one full record whose key, notes and times are the only parts that vary.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.ContactDM;
import com.jaltatia.asm.datamgr.UpdatedContactsDM;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.PostgresConnectionInfo;
import com.jaltatia.ustore.client.mgr.UstoreContactMgr;
import com.jaltatia.ustore.client.objectapi.ContactData;
import com.jaltatia.ustore.objectapi.AddressData;
import com.jaltatia.ustore.objectapi.HandleData;
import com.jaltatia.ustore.objectapi.HandleDataKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey;
import com.jaltatia.ustore.objectapi.SmgrContactRefKey.RecordType;
import com.jaltatia.ustore.objectapi.SmgrContactRefRecord;
import com.jaltatia.ustore.objectapi.UstoreContactKey;
import com.jaltatia.ustore.objectapi.UstoreContactRecord;

/** Registered contacts through ContactDM and the UstoreContactMgr facade. */
class ContactsTest {

    private static UstoreContactRecord external(UstoreContactKey key, String notes, long now) {
        HashMap<HandleDataKey, HandleData> handles = new HashMap<>();
        handles.put(new HandleDataKey("bob@example.com", "sip"),
                new HandleData(11L, 12L, "work", "Bob", null, true, Collections.singletonMap("k", "v")));
        HashMap<String, AddressData> addresses = new HashMap<>();
        addresses.put("office", new AddressData(21L, "1 Main St", "Acme", null, "Springfield", null, "US",
                "12345", null, null, Collections.<String, String>emptyMap()));
        return new UstoreContactRecord(key, "E", now, now, "Bob Smith", "Bob", "Smith", "Bob Smith", "Bob", "Smith",
                "en", null, notes, false, true, "2001", null, 51L, new HashMap<String, String>(),
                "sip:bob@example.com", 31L, null, null, null, false, false, new HashMap<String, String>(),
                handles, addresses, null);
    }

    @Test
    void addUpdateLookUpAndRemove() throws Exception {
        CassandraConnectionInfo conn = LocalCassandra.connInfo();
        ContactDM dm = new ContactDM(conn);
        UserStoreKeyspace ks = LocalCassandra.community(2001, "127.0.0.1");
        // The keyspace and contact column families must exist before any contact call.
        dm.createKeyspaceAndCFs(ks);
        assertTrue(dm.doesContactCFExist(ks.getName()));
        long owner = 2001L;
        dm.deleteAllContacts(ks, owner); // contacts and their SMGR references
        // No id yet: the add assigns one.
        UstoreContactKey key = new UstoreContactKey(owner, null, ks);
        long now = System.currentTimeMillis();
        SmgrContactRefRecord ref = new SmgrContactRefRecord(
                new SmgrContactRefKey(owner, RecordType.CONTACT_LIST_MEMBER, 31L, ks), now, 41L, null);
        dm.addContact(external(key, "first", now), Collections.singletonList(ref), true);
        UUID id = ref.getContactId(); // the contact id the DAO gave the reference and the contact
        // The key gets that id so the update below hits the same contact.
        key.setId(id);

        // No references added or removed, so only the record changes: notes go from "first" to
        // "second".
        dm.updateContact(external(key, "second", now + 1000), null, null, true);
        UstoreContactRecord stored = dm.getContactWithKeyspace(ks, owner, id);
        assertEquals("second", stored.getNotes());
        // Addresses come back as a map keyed by address name.
        assertEquals("Acme", stored.getAddressData().get("office").getCompany());
        assertEquals(1, dm.getAllContactsWithKeyspace(ks, owner).size());
        List<SmgrContactRefRecord> refs = dm.getSmgrContactRefsByContactId(ks, owner, id);
        // The reference keeps the clmId 41 it was written with.
        assertEquals(41L, refs.get(0).getClmId());

        // the facade: data-ok flag set, then the contact merged into ContactData
        new UpdatedContactsDM(conn).setUserInfoDataOkFlag(owner, true);
        // The facade also reads a Postgres store, given by URL, user and password.
        PostgresConnectionInfo pg = new PostgresConnectionInfo("jdbc:postgresql://127.0.0.1/asm", "asm", "asm");
        UstoreContactMgr mgr = new UstoreContactMgr();
        // The contact comes back merged into ContactData, with its sip address as the address.
        ContactData data = mgr.getContactWithAsmInstances(ks.getAsmInstances(), owner, id, conn, pg);
        assertEquals("sip:bob@example.com", data.getAddress());
        assertEquals(1, mgr.getAllContactsWithAsmInstances(ks.getAsmInstances(), owner, conn, pg)
                .getContactList().size());

        // Deleting by id leaves nothing to read back.
        dm.deleteContacts(ks, owner, Collections.singletonList(id));
        assertNull(dm.getContactWithKeyspace(ks, owner, id));
    }

    @Test
    void movingContactsKeepsOneThatHasNoRefs() throws Exception {
        ContactDM dm = new ContactDM(LocalCassandra.connInfo());
        UserStoreKeyspace ks = LocalCassandra.community(2001, "127.0.0.1");
        dm.createKeyspaceAndCFs(ks);
        long owner = 2002L;
        dm.deleteAllContacts(ks, owner);
        long now = System.currentTimeMillis();
        SmgrContactRefRecord ref = new SmgrContactRefRecord(
                new SmgrContactRefKey(owner, RecordType.CONTACT_LIST_MEMBER, 32L, ks), now, 42L, null);
        // One contact with one list-member reference.
        dm.addContact(external(new UstoreContactKey(owner, null, ks), "only", now), Collections.singletonList(ref), true);
        dm.updateContact(null, null, Collections.singletonList(ref.getKey()), true); // its last ref removed

        // A contact without references is expected to stay put: the old keyspace still holds it.
        dm.moveContacts(owner, ks, LocalCassandra.community(2003, "127.0.0.1"), true);
        assertEquals(1, dm.getAllContactsWithKeyspace(ks, owner).size());
        dm.deleteAllContacts(ks, owner);
    }

    @Test
    void movingContactsKeepsARefThatMatchesNoContact() throws Exception {
        ContactDM dm = new ContactDM(LocalCassandra.connInfo());
        UserStoreKeyspace ks = LocalCassandra.community(2001, "127.0.0.1");
        UserStoreKeyspace newKs = LocalCassandra.community(2003, "127.0.0.1");
        dm.createKeyspaceAndCFs(ks);
        dm.createKeyspaceAndCFs(newKs);
        long owner = 2003L;
        dm.deleteAllContacts(ks, owner);
        dm.deleteAllContacts(newKs, owner);
        long now = System.currentTimeMillis();
        // Two references: a list member with clmId 31 and a CONTACT reference with clmId 99.
        dm.addContact(external(new UstoreContactKey(owner, null, ks), "kept", now), Arrays.asList(
                new SmgrContactRefRecord(new SmgrContactRefKey(owner, RecordType.CONTACT_LIST_MEMBER, 31L, ks), now, 31L, null),
                new SmgrContactRefRecord(new SmgrContactRefKey(owner, RecordType.CONTACT, 51L, ks), now, 99L, null)), true);

        dm.moveContacts(owner, ks, newKs, true); // the second ref's clmId matches no contact
        // Both references are still in the old keyspace after the move.
        assertEquals(2, dm.getSmgrContactRefsByOwnerId(ks, owner).size());
        // Both keyspaces are cleared, so this owner's data does not outlive the test.
        dm.deleteAllContacts(ks, owner);
        dm.deleteAllContacts(newKs, owner);
    }

    @Test
    void addingAnExistingNonListMemberReferenceUpdatesItsContact() throws Exception {
        ContactDM dm = new ContactDM(LocalCassandra.connInfo());
        UserStoreKeyspace ks = LocalCassandra.community(2001, "127.0.0.1");
        dm.createKeyspaceAndCFs(ks);
        long owner = 2002L;
        dm.deleteAllContacts(ks, owner);
        long now = System.currentTimeMillis();
        // A CONTACT reference, not a list member, for record 32.
        SmgrContactRefKey refKey = new SmgrContactRefKey(owner, RecordType.CONTACT, 32L, ks);
        dm.addContact(external(new UstoreContactKey(owner, null, ks), "first", now),
                Collections.singletonList(new SmgrContactRefRecord(refKey, now, 42L, null)), true);
        // Looked up by owner, type code "C" and 32, giving the id the first add assigned.
        UUID id = dm.getSmgrContactRef(ks, owner, "C", 32L).getContactId();

        // the reference exists already: the contact keeps its id and is updated
        UstoreContactRecord again = external(new UstoreContactKey(owner, null, ks), "second", now + 1000);
        dm.addContact(again, Collections.singletonList(new SmgrContactRefRecord(refKey, now + 1000, 42L, null)), true);
        // addContact writes the existing id back into the record's key instead of creating a
        // second contact.
        assertEquals(id, again.getKey().getId());
        // The contact under that id now carries the second notes.
        assertEquals("second", dm.getContactWithKeyspace(ks, owner, id).getNotes());
    }
}
