package com.jaltatia.asm.datamgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.helpers.RndcInvoker;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedName;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * A host name's zone is written and added to the local BIND through RndcInvoker and the
 * stand-in rndcUtil.sh (stubs/sbin/install.sh). The writer's test hook is pointed at the zone's
 * file in /var/named/master (it then keeps a fixed serial and leaves the DAOs alone).
 */
class ZoneFileWriterTest {
    private static final String FQDN = "sm1.zonetest.example";

    @Test
    void hostNameZoneIsServedByNamed() throws Exception {
        AsmCommon.jUnitEnvironment = true; // local settings at their defaults, without the database
        Path file = Path.of("/var/named/master", FQDN + ".zone");
        ZoneFileWriter.setMockPrintWriter(new PrintWriter(file.toFile()));
        ZoneFileWriter zfw = ZoneFileWriter.getInstance();
        try {
            ResolvedName rn = new ResolvedName(FQDN, true);
            rn.addResolvedIP(new ResolvedIPAddress("127.0.0.7", 5062, "UDP"));
            zfw.publishZoneFile(rn, OperationType.INSERT);
            assertTrue(Files.readString(file).contains(
                    "_sip._udp." + FQDN + ".\t900\tIN\tSRV\t0\t0\t5062\t1-dmmySRVTrgt." + FQDN + "."));

            // the 1 s timer runs rndcUtil.sh: addzone + reload
            String answer = "";
            for (int i = 0; i < 20 && answer.isEmpty(); i++) {
                Thread.sleep(500);
                answer = dig(FQDN, "A");
            }
            assertEquals("127.0.0.7", answer);
            assertEquals("0 0 5062 1-dmmySRVTrgt." + FQDN + ".", dig("_sip._udp." + FQDN, "SRV"));
        } finally {
            zfw.destroy();
            ZoneFileWriter.setMockPrintWriter(null);
            RndcInvoker rndc = RndcInvoker.Open();
            rndc.delzone(FQDN);
            assertEquals(0, rndc.Close());
            Files.deleteIfExists(file);
        }
        // deleting a zone named does not hold: the script's failure comes back as the wait status
        RndcInvoker rndc = RndcInvoker.Open();
        rndc.delzone(FQDN);
        assertNotEquals(0, rndc.Close());
    }

    private static String dig(String name, String type) throws Exception {
        Process p = new ProcessBuilder("dig", "+short", "@127.0.0.1", name, type).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }
}
