/*
 * Exercises the collaboration data factory, and the data managers behind it, against a PostgreSQL
 * schema that loadDatabase rebuilds once for the class from two SQL scripts. Each test reads
 * through CollaborationDataFactory or through a DAO obtained from DMFactory. Tests that add rows
 * write them with plain SQL, then tell the DAO about the change before reading, either with a
 * DAOTableEvent carrying table, operation and row id, or with reinit. The schema is shared by all
 * tests in the class and is not rebuilt between them, so rows one test inserts stay for the
 * others.
 */
package com.jaltatia.collaboration.dal.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.tools.SMConsoleCommand;
import com.jaltatia.asm.datamgr.tools.SMConsoleListener;
import com.jaltatia.asm.datamgr.tools.SMConsoleParam;
import com.jaltatia.collaboration.businessdata.api.ClusterData;
import com.jaltatia.collaboration.businessdata.api.ClusterNotFoundException;
import com.jaltatia.collaboration.businessdata.api.NoServiceProfileFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceData;
import com.jaltatia.collaboration.businessdata.api.ServiceLicenseData;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.collaboration.data.api.EmailType;
import com.jaltatia.collaboration.data.api.MobileType;
import com.jaltatia.collaboration.data.api.UserData;
import com.jaltatia.collaboration.data.api.model.UserHandleAttribute;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dao.AusAttributeDAO;
import com.jaltatia.zephyr.platform.dao.AusDigitMapRouterDAO;
import com.jaltatia.zephyr.platform.dao.AuthorizationDetailsDAO;
import com.jaltatia.zephyr.platform.dao.AuthorizationServiceDAO;
import com.jaltatia.zephyr.platform.dao.CommunicationAddressDAO;
import com.jaltatia.zephyr.platform.dao.LdapConfigDAO;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;
import com.jaltatia.zephyr.platform.dm.DynamicDevicePairingDM;
import com.jaltatia.zephyr.platform.dm.PlatformServiceDM;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the collaboration data API, as a service calls them, on data in PostgreSQL
 * (database asm on 127.0.0.1, user asm/asm), in a schema of their own that each run fills anew.
 */
class CollaborationDataFactoryTest {

    /**
     * Schema name used both when loadDatabase drops and recreates the schema and in the
     * currentSchema parameter of every connection URL. This way the test's own SQL and the data
     * managers work on the same tables.
     */
    static final String SCHEMA = "collab_test";

    /**
     * Runs once, before any test. DROP ... CASCADE removes whatever an earlier run left. SET
     * search_path is a session setting, so both scripts must run on this same connection to create
     * their tables in the test schema; the data script runs after the schema script.
     */
    @BeforeAll
    static void loadDatabase() throws Exception {
        String base = "jdbc:postgresql://127.0.0.1:5432/";
        try (Connection c = DriverManager.getConnection(base + "asm", "asm", "asm");
                Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA
                    + "; SET search_path TO " + SCHEMA);
            st.execute(read("/zephyr-schema.sql"));
            st.execute(read("/collaboration-data.sql"));
        }
        // Sets asm.db.url.asm and asm.db.url.asmlocal, each to the database of that name with
        // currentSchema set to the test schema, before any test obtains a data manager.
        for (String db : new String[] {"asm", "asmlocal"}) {
            System.setProperty("asm.db.url." + db, base + db + "?currentSchema=" + SCHEMA);
        }
        // Called here, before any test calls DMFactory.getInstance, so it is in force from the
        // first data manager on.
        DMFactory.setTryJndi(false);
    }

    /**
     * Reads a classpath resource as UTF-8 text. getResourceAsStream gives null for a missing
     * resource, and readAllBytes then fails with a NullPointerException rather than a clearer
     * message.
     */
    private static String read(String resource) throws Exception {
        try (InputStream in = CollaborationDataFactoryTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void serviceAttributes() throws Exception {
        // Makes three lookups on one ServiceData: a per-user attribute, a service-wide attribute,
        // and the encrypted attribute, which is compared with a plain string.
        ServiceData data = CollaborationDataFactory.getServiceData("Lottery", "1.0");
        // user 1000 gets template 100 through the digit pattern 1xxx
        assertEquals("hello gold", data.getServiceAttribute("1000@example.com", "greeting"));
        assertEquals("5", data.getServiceAttribute("maxTickets"));
        assertEquals("s3cret", data.getServiceEncryptedAttribute("apiKey"));
        assertTrue(data.isSignedService());
        assertEquals("acme", data.getSupplierId());
    }

    @Test
    void userWithoutTemplate() {
        ServiceData data = CollaborationDataFactory.getServiceData("Lottery", "1.0");
        // User 2000 has no template. The per-user lookup reports this by throwing
        // NoServiceProfileFoundException rather than returning null.
        assertThrows(NoServiceProfileFoundException.class,
                () -> data.getServiceAttribute("2000@example.com", "greeting"));
    }

    @Test
    void narrowerRangeGivesTemplate() throws Exception {
        // ranges of 500 and of 300 numbers both hold 4100; the narrower one gives the template
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            // Row 51 covers 4000 to 4499 and maps to template 101. Row 52 covers 4000 to 4299 and
            // maps to template 102. The number 4100 lies in both, so the expected template 102 is
            // the one of the 300-number range.
            st.execute("INSERT INTO zr_implicit_pattern (id, min_digits, max_digits, digit_pattern, description, template_id)"
                    + " VALUES (51, 4, 4, '4000:4499', 'wide', 101), (52, 4, 4, '4000:4299', 'narrow', 102)");
        }
        AusDigitMapRouterDAO dao = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class).getAusDigitMapRouterDAO();
        // Rows written with plain SQL are announced to the DAO one at a time, by table, operation
        // and id. The lookup runs only after both events, so both patterns are known to it.
        dao.updateDAO(new DAOTableEvent("zr_implicit_pattern", OperationType.INSERT, 51L));
        dao.updateDAO(new DAOTableEvent("zr_implicit_pattern", OperationType.INSERT, 52L));
        assertEquals(102, dao.findTemplateForMatchedPattern("4100").getTemplateId());
    }

    @Test
    void clusterData() throws Exception {
        ClusterData data = CollaborationDataFactory.getClusterData();
        assertEquals("node1.example.com:4000", data.getLusLocatorForCluster("cl1"));
        assertEquals("127.0.0.1", data.getClusterHostByName("cl1"));
        assertEquals("cl1.example.com", data.getClusterFqdnByClusterName("cl1"));
        assertThrows(ClusterNotFoundException.class, () -> data.getLusLocatorForCluster("nope"));
    }

    /**
     * Builds cluster cl2 (id 6) with two cluster attribute overrides, one of them the range 4000 -
     * 4010, and three instances with lu_order 1, 2 and 3. Each expected locator carries port 4000,
     * the start of that range, and the list follows lu_order.
     */
    @Test
    void lusLocatorsInPrimarySecondaryBackupOrder() throws Exception {
        // the instance map visits backup.example.com before secondary.example.com
        daoSql("INSERT INTO zr_cluster (id, name, domain_name, managed_ip_addr, cluster_profile_id, cluster_db_enabled, auto_switch_over, fqdn)"
                + " VALUES (6, 'cl2', 'example.com', '127.0.0.2', 1, false, false, 'cl2.example.com');"
                + "INSERT INTO zr_map_cattribute_cluster (id, cattribute_id, cluster_id, cluster_override_value) VALUES (3, 1, 6, 'true'), (4, 2, 6, '4000 - 4010');"
                + "INSERT INTO zr_fsinstance (id, cluster_id, sipentity_id, asset_id, managementaccesspointhostname, lu_order, lb_order, is_monitoring) VALUES"
                + " (61, 6, 0, 0, 'primary.example.com', 1, 0, false), (62, 6, 0, 0, 'secondary.example.com', 2, 0, false),"
                + " (63, 6, 0, 0, 'backup.example.com', 3, 0, false)");
        ZephyrDM zephyr = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        // These rows were inserted without events, so both DAOs are reloaded wholesale with reinit
        // before the cluster data is read.
        zephyr.getClusterAttributeDAO().reinit();
        zephyr.getAusInstanceDAO().reinit();
        assertEquals("primary.example.com:4000,secondary.example.com:4000,backup.example.com:4000",
                CollaborationDataFactory.getClusterData().getLusLocatorForCluster("cl2"));
    }

    @Test
    void globalAttribute() throws Exception {
        // Reads a global attribute that comes from the data loaded in loadDatabase.
        assertEquals("ams.example", CollaborationDataFactory.getSystemGlobalData().getAttributeValue("ams_host_name"));
    }

    @Test
    void globalAttributeOutlivesServiceAttributeOfSameName() throws Exception {
        AusAttributeDAO attributes = DMFactory.getInstance().getDataMgr(AusAttributeDAO.class);
        // Metadata row 6 has the same name as the global attribute but global false. Its value row
        // belongs to service 2 and template 100.
        daoSql("INSERT INTO zr_attribute_metadata (id, attribute_name, global, validation_rule_id) VALUES (6, 'ams_host_name', false, 1);"
                + "INSERT INTO zr_attribute_value (id, metadata_id, service_id, template_id, value) VALUES (6, 6, 2, 100, 'lottery.example')");
        attributes.updateDAO(new DAOTableEvent("zr_attribute_value", OperationType.INSERT, 6L));
        // Both rows are gone from the database before the DELETE event arrives, so the DAO must
        // drop its entry from the event's id alone. The final assertion requires that this leaves
        // the global value of the same name in place.
        daoSql("DELETE FROM zr_attribute_value WHERE id = 6; DELETE FROM zr_attribute_metadata WHERE id = 6");
        attributes.updateDAO(new DAOTableEvent("zr_attribute_value", OperationType.DELETE, 6L));
        assertEquals("ams.example", CollaborationDataFactory.getSystemGlobalData().getAttributeValue("ams_host_name"));
    }

    @Test
    void serviceLicence() throws Exception {
        // Licence of the same service and version used above. The mode NORMAL is also the answer
        // to the console command in platformDataManagers.
        ServiceLicenseData licence = CollaborationDataFactory.getServiceLicenseData("Lottery", "1.0");
        assertTrue(licence.hasValidToken());
        assertEquals("NORMAL", licence.getLicenseMode());
    }

    @Test
    void userData() {
        // The maps are keyed by comm profile set name, here Primary. The login name is the key for
        // every lookup except the last, which goes from a phone handle back to the login name.
        UserData users = CollaborationDataFactory.getUserData();
        assertEquals(Map.of("Primary", List.of("1000@example.com")), users.getPhoneNumbers("alice@example.com"));
        // an e164 handle is listed once
        assertEquals(Map.of("Primary", List.of("2001@example.com")), users.getPhoneNumbers("bob@example.com"));
        // Communication addresses are grouped first by profile set and then by AddressType, each
        // type listing its addresses.
        assertEquals(Map.of("Primary", Map.of(AddressType.JALTATIA_SIP, List.of("1000@example.com"),
                AddressType.MICROSOFT_EXCHANGE, List.of("alice@mail.example"))),
                users.getAllCommunicationAddresses("alice@example.com"));
        assertEquals(List.of("alice@mail.example"),
                users.getEmails("alice@example.com").get("Primary").get(EmailType.MICROSOFT_EXCHANGE));
        // The tenant id comes back as a String, not a number.
        assertEquals("7", users.getTenantID("alice@example.com"));
        assertEquals(Map.of(MobileType.MOBILE, List.of("+15550001")), users.getMobileNumbers("alice@example.com"));
        assertEquals("alice@example.com", users.getLoginNameByPhoneNumber("1000@example.com"));
    }

    @Test
    void handleWithoutDomainIsSkipped() throws Exception {
        // handle 3001 has neither a domain part nor a domain id
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            // User 3 with profile set 13 owns two handles. Handle 3000 has domain id 1, and the
            // expected map shows it with that domain appended. Handle 3001 has no domain at all
            // and must be left out rather than listed bare.
            st.execute("INSERT INTO csuser (id, loginname, username, defaultcommprofilesetid, tenantid, displaynameascii, source, dn,"
                    + " isdeleted) VALUES (3, 'carol@example.com', 'carol', 13, 7, 'Carol', 'local', NULL, false);"
                    + " INSERT INTO cscommprofileset (id, commprofilesetname, csuserid) VALUES (13, 'Primary', 3);"
                    + " INSERT INTO cshandle (id, handle, cscommprofilesetid, cshandletypeid, cshandlesubtypeid, csdomainid)"
                    + " VALUES (24, '3000', 13, 1, 1, 1), (25, '3001', 13, 1, 1, NULL)");
        }
        assertEquals(Map.of("Primary", List.of("3000@example.com")),
                CollaborationDataFactory.getUserData().getPhoneNumbers("carol@example.com"));
    }

    @Test
    void changedHandleDropsOldNumber() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            st.execute("INSERT INTO csuser (id, loginname, username, defaultcommprofilesetid, tenantid, displaynameascii, source, dn,"
                    + " isdeleted) VALUES (4, 'dave@example.com', 'dave', 14, 7, 'Dave', 'local', NULL, false);"
                    + " INSERT INTO cscommprofileset (id, commprofilesetname, csuserid) VALUES (14, 'Primary', 4);"
                    + " INSERT INTO cshandle (id, handle, cscommprofilesetid, cshandletypeid, cshandlesubtypeid, csdomainid)"
                    + " VALUES (26, '5000', 14, 1, 1, 1)");
        }
        // The same UserData object is kept and queried after the change, so it must reflect DAO
        // updates without being fetched again.
        UserData users = CollaborationDataFactory.getUserData();
        assertEquals("dave@example.com", users.getLoginNameByPhoneNumber("5000@example.com"));
        // the handle gets a domain part of its own
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            // The handle now carries its own domain part, so no domain is appended to it; the
            // lookup key is the text exactly as stored.
            st.execute("UPDATE cshandle SET handle = '5000@other.example' WHERE id = 26");
        }
        // The change is announced to the user data DAO by handle id 26. The two assertions then
        // require the new text to resolve and the old text to resolve to nothing.
        DMFactory.getInstance().getDataMgr(ZephyrDM.class).getUserDataDAO()
                .updateDAO(new DAOTableEvent("cshandle", OperationType.UPDATE, 26L));
        assertEquals("dave@example.com", users.getLoginNameByPhoneNumber("5000@other.example"));
        assertNull(users.getLoginNameByPhoneNumber("5000@example.com"));
    }

    @Test
    void handleWithChangedTextIsFoundInHashSet() {
        // the same handle id, read before and after its text changed
        UserHandleAttribute before = new UserHandleAttribute(26L, "5000", 1L, 1L, 14L, 1L);
        // Both objects share id 26 and differ only in handle text. The set lookup passes only if
        // equals and hashCode of UserHandleAttribute leave the text out, which the assertion
        // requires.
        UserHandleAttribute after = new UserHandleAttribute(26L, "5000@other.example", 1L, 1L, 14L, 1L);
        assertTrue(new HashSet<>(List.of(before)).contains(after));
    }

    @Test
    void platformDataManagers() throws Exception {
        // Checks that the factory hands out each platform data manager and that the dynamic device
        // pairing manager reports OKAY. It then drives two side channels: a console command and
        // the CORS allow-list script.
        DMFactory factory = DMFactory.getInstance();
        ZephyrDM zephyr = factory.getDataMgr(ZephyrDM.class);
        assertNotNull(factory.getDataMgr(AusPlatformServiceDM.class));
        assertNotNull(factory.getDataMgr(PlatformServiceDM.class));
        DynamicDevicePairingDM ddp = factory.getDataMgr(DynamicDevicePairingDM.class);
        assertEquals(DataMgr.Status.OKAY, ddp.getStatus());

        // console command: the listener writes the answer to a temporary file and returns its path
        SMConsoleCommand cmd = new SMConsoleCommand("GET LicenseMode", List.of(
                new SMConsoleParam(String.class, "serviceName", "Lottery"),
                new SMConsoleParam(String.class, "serviceVersion", "1.0")));
        // The command is wrapped in a DataDistLayerMessage with a null first argument and passed
        // with a null second argument. The listener's result is cast to File, so any other return
        // type fails here with ClassCastException.
        Path answer = ((File) SMConsoleListener.getInstance().handleMessage(
                new DataDistLayerMessage(null, 0, cmd), null)).toPath();
        assertEquals("NORMAL", Files.readString(answer).trim());
        Files.delete(answer);

        // a new CORS entry makes the DAO run the platform script, which rewrites the allow-list
        Path conf = Path.of("/opt/Jaltatia/aura/conf");
        // The conf directory is a fixed absolute path and is created if missing, so the test needs
        // write access there.
        Files.createDirectories(conf);
        Path env = conf.resolve("setupService.env");
        // libpq clients read PGOPTIONS and send -c search_path to the server, so a client started
        // with this environment sees the test schema instead of the default one.
        Files.writeString(env, "PGOPTIONS='-c search_path=" + SCHEMA + "'\n");
        Path origins = conf.resolve("cors-allowed-origins");
        // The old allow-list is removed so the wait below cannot pass on a file left over from
        // before.
        Files.deleteIfExists(origins);
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            st.execute("INSERT INTO zr_http_cors (id, fqdn_or_ip) VALUES (1, 'https://app.example')");
        }
        zephyr.getHttpCorsDAO().updateDAO(new DAOTableEvent("zr_http_cors", OperationType.INSERT, 1L));
        List<String> expected = List.of("https://app.example");
        // the script runs in its own process; an earlier run (DAO init) may still land first
        for (int i = 0; i < 100 && !(Files.exists(origins) && Files.readAllLines(origins).equals(expected)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, Files.readAllLines(origins));
        Files.delete(env);
    }

    @Test
    void deletedAuthorizationKeyIsDropped() throws Exception {
        // Creates a fresh 2048-bit RSA key pair. Only the Base64 of the public key's standard
        // encoding is stored, in row 71 under the identifier authsvc.
        java.security.KeyPairGenerator keys = java.security.KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        String publicKey = java.util.Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
        daoSql("INSERT INTO zr_authorization_key (id, auth_service_identifier, public_key) VALUES (71, 'authsvc', '" + publicKey + "')");
        AuthorizationServiceDAO dao = DMFactory.getInstance().getDataMgr(ZephyrDM.class).getAuthorizationServiceDAO();
        dao.updateDAO(new DAOTableEvent("zr_authorization_key", OperationType.INSERT, 71L));
        // The DAO returns the stored Base64 text unchanged for the identifier.
        assertEquals(publicKey, dao.getPublicKey("authsvc"));
        daoSql("DELETE FROM zr_authorization_key WHERE id = 71");
        // The row is deleted before the DELETE event is sent, and afterwards the identifier must
        // give null.
        dao.updateDAO(new DAOTableEvent("zr_authorization_key", OperationType.DELETE, 71L));
        assertNull(dao.getPublicKey("authsvc"));
    }

    @Test
    void serverPrivateKeyOfKeyWithAuthServiceIdentifierIsFound() throws Exception {
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        // The private key's Base64 text is encrypted with EncryptDecrypt using lotteryServer. The
        // same string is the attribute's factory default and the authorization service's
        // service_name below.
        String privateKey = EncryptDecrypt.encrypt(b64.encodeToString(pair.getPrivate().getEncoded()), "lotteryServer");
        // Links the rows by id: attribute metadata 7 joins service 2, instance 41 and
        // authorization service 1 both sit in cluster 7, and service 1 points to key 72, whose
        // private key is the encrypted text.
        daoSql("INSERT INTO zr_attribute_metadata (id, attribute_name, factory_default_value, global, validation_rule_id)"
                + " VALUES (7, 'com.jaltatia.authorization.server', 'lotteryServer', false, 1);"
                + " INSERT INTO zr_join_service_metadata (attribute_metadata_id, service_id) VALUES (7, 2);"
                + " INSERT INTO zr_fsinstance (id, cluster_id, sipentity_id, asset_id, managementaccesspointhostname, lu_order, lb_order,"
                + " is_monitoring) VALUES (41, 7, 0, 0, '127.0.0.1', 1, 1, false);"
                + " INSERT INTO zr_authorization_service (id, cluster_id, key_id, service_app_id, service_name, sversion_id)"
                + " VALUES (1, 7, 72, 'lottery-server', 'lotteryServer', 20);"
                + " INSERT INTO zr_authorization_key (id, auth_service_identifier, public_key, private_key) VALUES"
                + " (72, 'authsvc-lottery', '" + b64.encodeToString(pair.getPublic().getEncoded()) + "', '" + privateKey + "')");
        ZephyrDM zephyr = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        // while the key is read, this node (127.0.0.1) is the AUS instance 41 of cluster 7
        AsmCommon.jUnitEnvironment = true;
        DMUtilities.setProductType(DMConstants.ProductType.AUS_INSTANCE);
        try {
            // The instance and service DAOs are reloaded while the product type is set, so they
            // load with it in effect.
            zephyr.getAusInstanceDAO().reinit();
            zephyr.getAusServiceDAO().reinit();
            AuthorizationServiceDAO dao = zephyr.getAuthorizationServiceDAO();
            dao.updateDAO(new DAOTableEvent("zr_authorization_key", OperationType.INSERT, 72L));
            // The key must come back decrypted and decoded to an object equal to the generated
            // private key.
            assertEquals(pair.getPrivate(), dao.getServerRSAPrivateKey("Lottery"));
        } finally {
            DMUtilities.setProductType(null);
            AsmCommon.jUnitEnvironment = false;
        }
    }

    @Test
    void userFlaggedDeletedIsNotCached() throws Exception {
        // User 3 is written with isdeleted true and announced as an UPDATE. The row is then
        // removed from the database without any event, so a null from getBaseDN can only mean the
        // DAO did not keep the flagged user.
        daoSql("INSERT INTO csuser (id, loginname, username, tenantid, source, dn, isdeleted) VALUES"
                + " (3, 'carol@example.com', 'carol', 7, 'ldap', 'cn=carol', true)");
        AuthorizationDetailsDAO dao = DMFactory.getInstance().getDataMgr(ZephyrDM.class).getAuthorizationDetailsDAO();
        dao.updateDAO(new DAOTableEvent("csuser", OperationType.UPDATE, 3L));
        daoSql("DELETE FROM csuser WHERE id = 3");
        assertNull(dao.getBaseDN("carol@example.com"));
    }

    @Test
    void handleMovedToAnotherUserLeavesFormerUser() throws Exception {
        CommunicationAddressDAO dao = DMFactory.getInstance().getDataMgr(ZephyrDM.class).getCommunicationAddressDAO();
        // Users 5 and 6 each get a Primary profile set, 15 and 16; handle 27 starts in set 15.
        daoSql("INSERT INTO csuser (id, loginname, username, tenantid, source, dn, isdeleted) VALUES"
                + " (5, 'erin@example.com', 'erin', 7, 'local', NULL, false), (6, 'fred@example.com', 'fred', 7, 'local', NULL, false);"
                + " INSERT INTO cscommprofileset (id, commprofilesetname, csuserid) VALUES (15, 'Primary', 5), (16, 'Primary', 6);"
                + " INSERT INTO cshandle (id, handle, cscommprofilesetid, cshandletypeid, cshandlesubtypeid, csdomainid)"
                + " VALUES (27, '6000', 15, 1, 1, 1)");
        dao.updateDAO(new DAOTableEvent("cshandle", OperationType.INSERT, 27L));
        // Moving the handle to set 16 and sending an UPDATE must remove it from user 5, giving an
        // empty list. It must also add it to user 6, with the domain of id 1 appended.
        daoSql("UPDATE cshandle SET cscommprofilesetid = 16 WHERE id = 27");
        dao.updateDAO(new DAOTableEvent("cshandle", OperationType.UPDATE, 27L));
        assertEquals(List.of(), dao.getCommAddresses(5L));
        assertEquals(List.of("6000@example.com"), dao.getCommAddresses(6L));
    }

    @Test
    void changedLdapConnectionParameterIsReloaded() throws Exception {
        // Datasource 91 gets eight connection parameters, among them port at 389.
        daoSql("INSERT INTO upm_datasource (id, datasourcename, ldapschemaattribute) VALUES (91, 'corp', 'uid');"
                + " INSERT INTO upm_connectionparameter (name, umdatasourceid, value) VALUES ('address', 91, 'ldap.example'),"
                + " ('allowDeletions', 91, 'false'), ('base', 91, 'dc=example'), ('filter', 91, '(objectClass=person)'),"
                + " ('port', 91, '389'), ('principal', 91, 'cn=admin'), ('ssl', 91, 'false'), ('password', 91, 'secret')");
        LdapConfigDAO dao = DMFactory.getInstance().getDataMgr(ZephyrDM.class).getLdapConfigDao();
        dao.updateDAO(new DAOTableEvent("upm_datasource", OperationType.INSERT, 91L));
        daoSql("UPDATE upm_connectionparameter SET value = '636' WHERE umdatasourceid = 91 AND name = 'port'");
        // The UPDATE event for upm_connectionparameter carries the datasource id 91, not a
        // parameter row id. The DAO is then expected to return port 636 from the first config in
        // its list.
        dao.updateDAO(new DAOTableEvent("upm_connectionparameter", OperationType.UPDATE, 91L));
        assertEquals(636, dao.getLdapConfigList().get(0).getPort());
    }

    /**
     * Opens a new connection per call with currentSchema set. JDBC connections start in
     * auto-commit mode, so the rows are committed before the caller sends its event. The
     * PostgreSQL driver runs several semicolon-separated statements in one execute.
     */
    private static void daoSql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/asm?currentSchema=" + SCHEMA,
                "asm", "asm"); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
