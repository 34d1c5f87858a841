/*
 * Checks endpoint data served from the asm database: contact lists loaded on demand, per-device
 * SIP data written, updated and deleted through DeviceDataPostgresDM, minimum registration expiry
 * looked up by location, and push-notification providers and applications. Each test writes its
 * rows through Pg before reading them back. ContactOnDemandDAO and DeviceDataPostgresDAO take
 * their data source through a static setter, which must be called before they are used.
 */
package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DeviceDataPostgresDM;
import com.jaltatia.asm.datamgr.dao.CPDeviceSettingsDAO;
import com.jaltatia.asm.datamgr.dao.PushNotificationApplicationDAO;
import com.jaltatia.asm.datamgr.dao.PushNotificationProviderDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ppm.ContactDAO;
import com.jaltatia.asm.datamgr.dao.ppm.ContactOnDemandDAO;
import com.jaltatia.asm.datamgr.dao.ppm.DeviceDataPostgresDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ContactRecord;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Contact lists, SIP device data set and read back, terminal settings by location, push-notification data. */
class EndpointDataTest {

    @Test
    void endpointDataFromPostgres() throws Exception {
        // Every table the first test writes is cleared, so the lookups see only the rows below.
        Pg.clear("asm", "csuser", "cscontact", "cscontactlistmember", "device", "asmterminalgroupparm",
            "asmterminalgrouptoloc", "asm_push_notification_provider", "asm_push_notification_application");
        Pg.insert("csuser", "id, displayname, isdeleted", 41L, "Ann", false);
        Pg.insert("cscontact", "id, displayname, ispublic", 51L, "Bob", false);
        // Contact list 71 gets two members, one pointing at user 41 by csuserid and one at contact
        // 51 by cscontactid.
        Pg.insert("cscontactlistmember", "id, cscontactlistid, csuserid", 61L, 71L, 41L);
        Pg.insert("cscontactlistmember", "id, cscontactlistid, cscontactid", 62L, 71L, 51L);
        Pg.insert("asmterminalgroupparm", "id, terminal_group_num, name, reg_min_expire_secs", 5L, 1, "lobby", 120);
        // Terminal group 5 is mapped to location 9, the id used for the lookup further down.
        Pg.insert("asmterminalgrouptoloc", "asmterminalgroupparm_id, routingorigination_id", 5L, 9L);
        Pg.insert("asm_push_notification_provider", "id, name, address, port, use_fwd_proxy", 3L, "apns", "127.0.0.1", 2197, false);
        // Application 4 refers to provider 3 by asm_push_notification_provider_id.
        Pg.insert("asm_push_notification_application", "id, name, application_identifier, asm_push_notification_provider_id",
            4L, "softphone", "com.example.phone", 3L);

        // the on-demand PPM DAOs take the asm data source from their host
        DMFactory factory = Pg.factory();
        ContactOnDemandDAO.setDataSource(factory.getDataSource());
        DeviceDataPostgresDAO.setDataSource(factory.getDataSource());

        List<ContactRecord> contacts = ContactOnDemandDAO.loadContacts(71L).getContactRecordList();
        assertEquals(List.of("Ann:I", "Bob:E"), contacts.stream().map(c -> c.getDisplayname() + ":" + c.getContact_type()).toList());

        DeviceDataPostgresDM devices = new DeviceDataPostgresDM();
        UserStoreKeyspace ks = new UserStoreKeyspace("global_user_dc");
        // One key names a single value; both writes below use it.
        DeviceDataKey key = new DeviceDataKey(81L, "Settings", "dev1", "ringtone", ks);
        devices.setDeviceData(List.of(new DeviceDataRecord(key, 41L, null, null, "bells", Set.of("audio"))), false);
        // The second record has the same key and no family, so it replaces the value: one row,
        // chimes, with the family audio from the first write kept.
        devices.setDeviceData(List.of(new DeviceDataRecord(key, 41L, null, null, "chimes")), false); // an update
        // Read with every part of the key given.
        List<DeviceDataRecord> stored = devices.getDeviceData(ks, 81L, "Settings", "dev1", "ringtone");
        assertEquals(1, stored.size());
        assertEquals("chimes", stored.get(0).getDataValue());
        assertEquals(Set.of("audio"), stored.get(0).getFamily());

        // Location 9 leads to terminal group 5, whose reg_min_expire_secs is 120.
        assertEquals(120, Pg.load(CPDeviceSettingsDAO.class).getMinRegistrationExpiration(9L));
        // The application is found by its application identifier, and its provider id is 3.
        assertEquals(3L, Pg.load(PushNotificationApplicationDAO.class)
            .getPushNotificationApplicationByAppIdentifier("com.example.phone").getAsmPushNotificationProviderId());
        // Provider 3 comes back with the port it was inserted with, 2197.
        assertEquals(2197, Pg.load(PushNotificationProviderDAO.class).getPushNotificationProvider(3L).getPort());
    }

    /** A public contact deleted in asm leaves the cache with its table event. */
    @Test
    void deletedPublicContactLeavesTheCache() throws Exception {
        Pg.clear("asm", "cscontact");
        Pg.insert("cscontact", "id, displayname, ispublic", 52L, "Cy", true);
        ContactDAO contacts = Pg.load(ContactDAO.class);
        // The row is gone before the event, so the DAO cannot read it and must drop contact 52
        // from the event alone.
        Pg.run("asm", "DELETE FROM cscontact WHERE id = ?", 52L);
        contacts.updateDAO(new DAOTableEvent("cscontact", DAOReplicationEvent.OperationType.DELETE, 52L));
        assertFalse(contacts.getCsContacts().containsKey(52L));
    }

    @Test
    void updateLeavesTheSameDataOfOtherDevices() throws Exception {
        Pg.clear("asm", "device");
        DeviceDataPostgresDAO.setDataSource(Pg.factory().getDataSource());
        DeviceDataPostgresDM devices = new DeviceDataPostgresDM();
        UserStoreKeyspace ks = new UserStoreKeyspace("global_user_dc");
        // Two keys that differ only in the device part.
        DeviceDataKey dev1 = new DeviceDataKey(82L, "Settings", "dev1", "ringtone", ks);
        DeviceDataKey dev2 = new DeviceDataKey(82L, "Settings", "dev2", "ringtone", ks);
        devices.setDeviceData(List.of(new DeviceDataRecord(dev1, 41L, null, null, "bells"),
            new DeviceDataRecord(dev2, 41L, null, null, "buzz")), false);
        devices.setDeviceData(List.of(new DeviceDataRecord(dev1, 41L, null, null, "chimes")), false); // an update of dev1
        // dev2 still reads buzz, so updating dev1 touched only the rows of dev1.
        assertEquals("buzz", devices.getDeviceData(ks, 82L, "Settings", "dev2", "ringtone").get(0).getDataValue());
    }

    /** The keys given to setAndDeleteDeviceData are deleted along with the write, and so are those given to deleteDeviceData. */
    @Test
    void setAndDeleteDeletesTheGivenKeys() throws Exception {
        Pg.clear("asm", "device");
        DeviceDataPostgresDAO.setDataSource(Pg.factory().getDataSource());
        DeviceDataPostgresDM devices = new DeviceDataPostgresDM();
        UserStoreKeyspace ks = new UserStoreKeyspace("global_user_dc");
        DeviceDataKey old = new DeviceDataKey(83L, "Settings", "dev1", "ringtone", ks);
        DeviceDataKey added = new DeviceDataKey(83L, "Settings", "dev1", "volume", ks);
        devices.setDeviceData(List.of(new DeviceDataRecord(old, 41L, null, null, "bells")), false);
        // Writes the volume value and deletes the ringtone key in one call.
        devices.setAndDeleteDeviceData(List.of(new DeviceDataRecord(added, 41L, null, null, "7")), List.of(old), false);
        // A null name reads every value of dev1; only 7 is left because the ringtone was deleted.
        assertEquals(List.of("7"), devices.getDeviceData(ks, 83L, "Settings", "dev1", null).stream()
            .map(DeviceDataRecord::getDataValue).toList());
        devices.deleteDeviceData(ks, List.of(added), false);
        // After deleteDeviceData the device has no values left, so the read returns an empty list.
        assertEquals(List.of(), devices.getDeviceData(ks, 83L, "Settings", "dev1", null));
    }
}
