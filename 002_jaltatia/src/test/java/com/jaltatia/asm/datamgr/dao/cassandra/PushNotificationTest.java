/*
 * Round-trips one push-notification registration through the data manager built with its default
 * connection. The registration is stored under a comm-profile set id and a SIP instance id. It is
 * read back by both ids, listed for the set, and deleted.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.core.AESEncrypter;
import com.jaltatia.asm.datamgr.PushNotificationDM;
import com.jaltatia.asm.datamgr.objectapi.DelayedEC500NetworkType;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationClientInstance;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceControls;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceDelayedEC500Info;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationServiceType;

/** Push-notification registrations per comm-profile set and SIP instance. */
class PushNotificationTest {

    @Test
    void registerReadAndRemove() throws Exception {
        LocalCassandra.connInfo();
        PushNotificationDM dm = new PushNotificationDM(); // as the back end builds it: default host, DC round robin
        long setId = 2301L;
        // The client instance carries the push tokens, a delayed EC500 alternate network address,
        // four service control flags, an encryption scheme with its key, and a millisecond
        // timestamp. The asserts check that the VoIP token and the alternate address survive
        // storage.
        dm.setPushNotification(new PushNotificationClientInstance(setId, PushNotificationServiceType.APPLE, "app",
                "token", "voiptoken", "<urn:uuid:1>",
                new PushNotificationServiceDelayedEC500Info(DelayedEC500NetworkType.MOBILE, "+15550100"),
                new PushNotificationServiceControls(true, false, true, false),
                AESEncrypter.EncryptionScheme.CBC_128, "key", 1_700_000_000_000L));

        PushNotificationClientInstance stored = dm.getPushNotification(setId, "<urn:uuid:1>");
        assertEquals("voiptoken", stored.getApplicationVoIPPushToken());
        assertEquals("+15550100", stored.getDelayedEC500Information().getAlternateNetworkAddress());
        // One registration is expected because the test deletes it at the end, so no earlier run
        // leaves another under this set id.
        assertEquals(1, dm.getAllPushNotification(setId).size());

        dm.deletePushNotification(setId, "<urn:uuid:1>");
        assertNull(dm.getPushNotification(setId, "<urn:uuid:1>"));
    }
}
