/*
 * Exercises the device-data data manager against the local Cassandra server. Each test writes
 * records under its own acpId (2201, 2202 or 2203) in a community keyspace built for one SM at
 * 127.0.0.1. It reads them back through the getters, then clears that acpId so the next run starts
 * with no leftover rows.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.DeviceDataDM;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;

/** Endpoint device data on Cassandra. */
class DeviceDataTest {

    @Test
    void setReadAndDeleteDeviceData() throws Exception {
        // The return value is ignored because the call is needed only for its side effect. It
        // registers the superuser credentials for every connection policy before the
        // default-constructed DM asks the factory for a connection.
        LocalCassandra.connInfo();
        DeviceDataDM dm = new DeviceDataDM(); // default host and port, as the back end uses it
        UserStoreKeyspace ks = LocalCassandra.community(2201, "127.0.0.1");
        long acpId = 2201L;
        long now = System.currentTimeMillis();
        DeviceDataKey volume = new DeviceDataKey(acpId, "settings", "dev1", "volume", ks);
        DeviceDataKey ring = new DeviceDataKey(acpId, "settings", "dev1", "ringtone", ks);
        // Both records share acpId, type "settings" and device "dev1" and differ only by name. A
        // read that gives a name therefore returns one record, and a read with a null name returns
        // both, as the asserts below check.
        dm.setDeviceData(Arrays.asList(new DeviceDataRecord(volume, 22L, now, now, "7"),
                new DeviceDataRecord(ring, 22L, now, now, "bells")), true);

        List<DeviceDataRecord> stored = dm.getDeviceData(ks, acpId, "settings", "dev1", "volume");
        assertEquals(1, stored.size());
        assertEquals("7", stored.get(0).getDataValue());
        assertEquals(2, dm.getDeviceData(ks, acpId, "settings", "dev1", null).size());

        // Deleting by key removes only the volume record. deleteDeviceDataForAcpId then removes
        // the ringtone record too, so the null-name read comes back empty.
        dm.deleteDeviceData(ks, Collections.singletonList(volume), true);
        assertTrue(dm.getDeviceData(ks, acpId, "settings", "dev1", "volume").isEmpty());
        dm.deleteDeviceDataForAcpId(ks, acpId);
        assertTrue(dm.getDeviceData(ks, acpId, "settings", "dev1", null).isEmpty());
    }

    @Test
    void stampsRecordsWithTheGivenTimestamp() throws Exception {
        LocalCassandra.connInfo();
        DeviceDataDM dm = new DeviceDataDM();
        UserStoreKeyspace ks = LocalCassandra.community(2201, "127.0.0.1");
        long acpId = 2202L;
        long now = System.currentTimeMillis();
        DeviceDataRecord volume = new DeviceDataRecord(new DeviceDataKey(acpId, "settings", "dev1", "volume", ks),
                22L, now, now, "7");
        dm.setDeviceData(Collections.singletonList(volume), true);

        // The new stamp is one minute (60,000 ms) after the creation time. The read-back update
        // time can match it only if setDeviceDataTimestamp overwrote the stored value.
        dm.setDeviceDataTimestamp(Collections.singletonList(volume), now + 60_000, true);
        assertEquals(now + 60_000, dm.getDeviceData(ks, acpId, "settings", "dev1", "volume").get(0).getUpdateDateTime());
        dm.deleteDeviceDataForAcpId(ks, acpId);
    }

    @Test
    void readsSmEmRecordsWithoutALimit() throws Exception {
        LocalCassandra.connInfo();
        DeviceDataDM dm = new DeviceDataDM();
        UserStoreKeyspace ks = LocalCassandra.community(2201, "127.0.0.1");
        long acpId = 2203L;
        long now = System.currentTimeMillis();
        dm.setDeviceData(Collections.singletonList(new DeviceDataRecord(
                new DeviceDataKey(acpId, "smem2203", "dev1", "volume", ks), 22L, now, now, "7")), true);

        // Every filter but the type is null, and the type "smem2203" is unique to this test. That
        // lets the assert expect exactly the one record written above.
        List<DeviceDataRecord> found = dm.getDeviceDataRecordsForSmEm(ks, null, null, "smem2203", null);
        assertEquals(1, found.size());
        assertEquals("7", found.get(0).getDataValue());
        dm.deleteDeviceDataForAcpId(ks, acpId);
    }
}
