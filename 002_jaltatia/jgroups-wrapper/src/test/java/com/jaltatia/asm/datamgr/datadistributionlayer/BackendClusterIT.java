package com.jaltatia.asm.datamgr.datadistributionlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.GlobalDAO;
import com.jaltatia.asm.datamgr.dao.SIPDomainDAO;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEventList;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DatabaseReplication;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage.TargetAppId;
import com.jaltatia.asm.datamgr.tools.SMConsoleCommand;
import com.jaltatia.asm.datamgr.tools.SMConsoleParam;
import com.jaltatia.bootstrap.util.BootstrapUtilities;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two members of one SM's intra cluster on loopback: this JVM starts as the leader the way the
 * application server does (BootstrapUtilities), the backend-start example runs as the other
 * member in a second JVM. JGroups and the wrapper come from /opt/Jaltatia/CommonServerPlatform/lib/jgroups.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackendClusterIT {

    static final String MEMBER_TYPE = DDLConstants.MemberTypes.AUS_PLATFORM;
    static final List<String> events = new CopyOnWriteArrayList<>();
    static final DataDistLayerListener listener = new Recorder();
    static Process member;
    static DDLIntraClusterMember leader;
    /** DMFactory holds data managers weakly: like a host, the test keeps the ones it uses. */
    static SIPDomainDAO domains;
    static LocalParamDAO localParams;
    static GlobalDAO globals;

    @BeforeAll
    static void start() throws Exception {
        BootstrapUtilities.runCommonBootStrap(new BackendClusterIT(), true, DDLConstants.MemberTypes.SERVICEHOST, null);
        await(() -> DataDistLayerFactory.getInstance().getIntraClusterMember() != null
            && !DataDistLayerFactory.getInstance().getIntraClusterMember().getMembers().isEmpty());
        leader = DataDistLayerFactory.getInstance().getIntraClusterMember();
        domains = DMFactory.getInstance().getDataMgr(SIPDomainDAO.class);
        localParams = DMFactory.getInstance().getDataMgr(LocalParamDAO.class);
        leader.addListener(listener);
        member = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.net.preferIPv4Stack=true",
            "-Djgroups.bind_addr=127.0.0.1", "-cp", System.getProperty("java.class.path"),
            "com.jaltatia.examples.backend.BackendStart", "member")
            .redirectErrorStream(true).redirectOutput(new File("target/member.log")).start();
        await(() -> events.contains("joined " + MEMBER_TYPE));
    }

    @AfterAll
    static void stop() {
        member.destroyForcibly();
    }

    static DataDistLayerMemberAddr member() {
        return leader.getMembers().stream().filter(m -> MEMBER_TYPE.equals(m.getMemberType())).findFirst().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The member forwards what it gets in an INTERNAL SEND_MESSAGE to the address inside. */
    static void viaMember(int type, Serializable payload) throws DDLException {
        List<Object> forward = new ArrayList<>(Arrays.asList(leader.getMyId(),
            new DataDistLayerMessage(TargetAppId.INTERNAL, type, payload)));
        leader.sendMessage(member(), new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.SEND_MESSAGE, (Serializable) forward));
    }

    static Object console(String command, SMConsoleParam... params) throws Exception {
        Object answer = leader.queryHost(member(), new DataDistLayerMessage(TargetAppId.SMCONSOLE, 10,
            new SMConsoleCommand(command, new ArrayList<>(Arrays.asList(params)))), 10000);
        return answer instanceof File ? Files.readString(((File) answer).toPath()) : answer;
    }

    @Test
    @Order(1)
    void messagesAndSharedData() throws Exception {
        assertEquals(Boolean.TRUE, leader.queryHost(member(), new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.STATUS_CHECK, null)));
        Map<DataDistLayerMemberAddr, Object> versions = leader.queryAllHosts(new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.GET_DDL_VERSION, null));
        assertEquals(2, versions.size());
        assertEquals(member().getMemberVersion(), versions.get(member()));
        leader.multicastMessage(new DataDistLayerMessage(TargetAppId.CALLCOUNT, 1, "to all"));
        await(() -> events.contains("message to all"));

        DataDistLayerDataKey key = new DataDistLayerDataKey(DataDistLayerDataKey.Category.UNSPECIFIED, "sharedEntry");
        DataDistLayerData data = new DataDistLayerData(key, 8L);
        data.setData("one");
        viaMember(DDLInternalMessages.STORE_DATA, data);
        await(() -> events.contains("stored " + MEMBER_TYPE));
        assertEquals(1, leader.retrieveDataByKey(key).size());
        DataDistLayerData newer = new DataDistLayerData(data);
        newer.setData("two");
        viaMember(DDLInternalMessages.UPDATE_DATA, new ArrayList<>(Arrays.asList(data, newer)));
        await(() -> events.contains("updated " + MEMBER_TYPE));
        assertEquals(Arrays.asList(newer).toString(), leader.retrieveDataByKey(key).toString());
        viaMember(DDLInternalMessages.REMOVE_DATA, newer);
        await(() -> events.contains("removed " + MEMBER_TYPE));
        assertNull(leader.retrieveDataByKey(key));
    }

    @Test
    @Order(2)
    void consoleCommandsAnsweredByTheMember() throws Exception {
        List<?> methods = (List<?>) console("METHODS");
        assertTrue(methods.toString().contains("GET LocalSetting"), methods.toString());
        assertTrue(((String) console("DEFINE")).startsWith("DMs:")); // short names come from an app's DebugDMAppBase
        String status = (String) console("STATUS allDMs");
        assertTrue(status.contains("LocalParamDAO OKAY"), status);
        String setting = (String) console("GET LocalSetting",
            new SMConsoleParam(String.class, "settingName", "JGROUP_SINGLEHOST_QUERY_TIMEOUT"));
        assertTrue(setting.startsWith("JGROUP_SINGLEHOST_QUERY_TIMEOUT\n - Current Value: "), setting);
        assertNull(console("GET NoSuchThing"));
    }

    @Test
    @Order(3)
    void replicationEventsReachTheDAOs() throws Exception {
        sql("asm", "DELETE FROM sipdomain WHERE id = ?", 7007L);
        sql("asm", "INSERT INTO sipdomain (id, name) VALUES (?, ?)", 7007L, "replicated.example.com");
        replicate(DatabaseReplication.REPLICATION_EVENT, 1, DAOReplicationEvent.OperationType.INSERT, "sipdomain");
        await(() -> "replicated.example.com".equals(domains.getActualSIPDomain(7007L)));

        // a gap in the sequence reloads every DAO, also those the event does not touch
        sql("asmlocal", "DELETE FROM asmlocalparm WHERE name = ?", "ReplicationCheck");
        sql("asmlocal", "INSERT INTO asmlocalparm (name, value) VALUES (?, ?)", "ReplicationCheck", "gap");
        replicate(DatabaseReplication.REPLICATION_EVENT, 5, DAOReplicationEvent.OperationType.UPDATE, "sipdomain");
        await(() -> "gap".equals(localParams.getParameter("ReplicationCheck")));

        sql("asmlocal", "UPDATE asmlocalparm SET value = ? WHERE name = ?", "initial load", "ReplicationCheck");
        replicate(DatabaseReplication.STARTING_INITIAL_LOAD, 1, null, null);
        replicate(DatabaseReplication.FINISHED_INITIAL_LOAD, 2, null, null);
        await(() -> "initial load".equals(localParams.getParameter("ReplicationCheck")));
        sql("asm", "DELETE FROM sipdomain WHERE id = ?", 7007L);
        sql("asmlocal", "DELETE FROM asmlocalparm WHERE name = ?", "ReplicationCheck");
    }

    /** GlobalDAO as a class this JVM loads first in the test (the inter-cluster set-up loads GlobalDAO itself at start). */
    public static class FirstLoadedGlobalDAO extends GlobalDAO {
    }

    @Test
    @Order(4)
    void eventDuringADAOsFirstLoadReachesIt() throws Exception {
        sql("asm", "DELETE FROM asmprovparm WHERE name = ?", "replicationCheck");
        sql("asm", "INSERT INTO asmprovparm (name, value) VALUES (?, ?)", "replicationCheck", "read by init");
        Thread firstLoad = new Thread(() -> globals = DMFactory.getInstance().getDataMgr(FirstLoadedGlobalDAO.class));
        firstLoad.start();
        // GlobalDAO's init pauses 1-3 s after reading its tables: the event comes in that pause
        await(() -> DMFactory.getInstance().getAllDataMgrs().get(FirstLoadedGlobalDAO.class) != null
            && DMFactory.getInstance().getAllDataMgrs().get(FirstLoadedGlobalDAO.class).okay());
        sql("asm", "UPDATE asmprovparm SET value = ? WHERE name = ?", "replicated", "replicationCheck");
        replicate(DatabaseReplication.REPLICATION_EVENT, 3, DAOReplicationEvent.OperationType.UPDATE, "asmprovparm"); // the case above ended at 2
        firstLoad.join();
        await(() -> "replicated".equals(globals.getGlobal("replicationCheck")));
        sql("asm", "DELETE FROM asmprovparm WHERE name = ?", "replicationCheck");
    }

    /** Plays the replication sender: a DAOReplicationEventList multicast to the cluster. */
    static void replicate(int type, int sequence, DAOReplicationEvent.OperationType op, String table) {
        DAOReplicationEventList list = new DAOReplicationEventList(sequence);
        if (op != null) {
            DAOReplicationEvent event = new DAOReplicationEvent();
            event.setOperation(op);
            event.setPrimaryTable(table);
            event.setPrimaryKey("7007");
            list.add(event);
        }
        leader.multicastMessage(new DataDistLayerMessage(TargetAppId.REPLICATION, type, list));
    }

    static void sql(String db, String statement, Object... values) throws Exception {
        DatabaseConfig config = DatabaseConfig.getInstance();
        try (Connection c = DriverManager.getConnection(config.getUrl(db), config.getUser(), config.getPassword());
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    @Order(5)
    void leaderAndMemberSeeEachOtherJoinAndLeave() throws Exception {
        assertTrue(events.contains("this member joined " + DDLConstants.MemberTypes.SERVICEHOST));
        // the example prints the leader the member has learned
        String log = Files.readString(Path.of("target/member.log"));
        assertTrue(log.matches("(?s).*leader DataDistLayerMemberAddr\\[[^]]*hostId='" + leader.getMyId().getHostId() + "'.*"), log);
        member.destroy();
        await(() -> events.contains("left " + MEMBER_TYPE));
        assertEquals(1, leader.getMembers().size());
    }

    /** Records the callbacks the data distribution layer makes. */
    static class Recorder implements DataDistLayerListener {
        public TargetAppId getListenerAppId() { return TargetAppId.CALLCOUNT; }
        public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) { events.add("message " + message.getPayload()); }
        public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) { return null; }
        public void thisMemberJoinedTheGroup(DataDistLayerMemberAddr id, GroupCommIntf.DDLGroupType type) { events.add("this member joined " + id.getMemberType()); }
        public void otherMemberJoined(DataDistLayerMemberAddr id, GroupCommIntf.DDLGroupType type) { events.add("joined " + id.getMemberType()); }
        public void hostLeftTheGroup(DataDistLayerMemberAddr id, GroupCommIntf.DDLGroupType type) { events.add("left " + id.getMemberType()); }
        public void dataStored(DataDistLayerMemberAddr sender, DataDistLayerData data) { events.add("stored " + sender.getMemberType()); }
        public void dataUpdated(DataDistLayerMemberAddr sender, DataDistLayerData prior, DataDistLayerData data) { events.add("updated " + sender.getMemberType()); }
        public void dataRemoved(DataDistLayerMemberAddr sender, DataDistLayerData data) { events.add("removed " + sender.getMemberType()); }
        public void bulkStoreReceived(DataDistLayerMemberAddr sender, List<DataDistLayerData> list) { }
        public void bulkRemoveReceived(DataDistLayerMemberAddr sender, List<DataDistLayerData> list) { }
        public void destroy() { }
    }
}
