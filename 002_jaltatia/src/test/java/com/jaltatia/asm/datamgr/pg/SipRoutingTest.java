/*
 * Builds SIP routing configuration in the asm database and checks the lookups made on it. These
 * cover entities and links, digit-map best match (also per caller origination set), ranking of
 * routing policies by time of day, location and application-set patterns, conference factories,
 * name resolution and failover groups. Further tests cover rows with unset columns, the order of
 * preemption candidates, a provisioned name kept after its row is deleted, branch installs that
 * load only part of the data, and table events that arrive before the rows they depend on. Tests
 * that call setBranch(true) reset it in finally, so later tests run as a core SM.
 */
package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.ResolvedLocation;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.NameResolutionDM;
import com.jaltatia.asm.datamgr.dao.AppSetPatternDAO;
import com.jaltatia.asm.datamgr.dao.AppSetRegExpDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.ConfFactoryDAO;
import com.jaltatia.asm.datamgr.dao.DigitMapRouterDAO;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.FailoverGroupDAO;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.LocationPatternDAO;
import com.jaltatia.asm.datamgr.dao.OriginationDigitPatternSetDAO;
import com.jaltatia.asm.datamgr.dao.RoutePolicyDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.TimeDAO;
import com.jaltatia.asm.datamgr.dao.branch.BranchAppSetDAO;
import com.jaltatia.asm.datamgr.dao.branch.BranchFeatureServerDAO;
import com.jaltatia.asm.datamgr.dao.branch.BranchSIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AppSetMember;
import com.jaltatia.asm.datamgr.objectapi.PreemptionCandidate;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.RoutePolicy;
import java.sql.Time;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** SIP routing configuration read from asm and the lookups the call path makes on it. */
class SipRoutingTest {

    /**
     * The sipentity insert values below follow this column order.
     */
    static final String ENTITY_COLUMNS = "id, name, fqdnoripaddr, entitytype, cdrsetting, do_monitoring, userfc3263, ipaddr_family_type";

    @Test
    void routingLookups() throws Exception {
        // Every table this test writes is cleared first, so each lookup sees only the rows below.
        Pg.clear("asm", "sipentity", "entitylink", "routingpolicy", "timezone", "timerange", "timeofday", "digitmap",
            "digitmaptopolicy", "digitmap_origination_pattern_set", "digitmap_origination_pattern", "routingorigination",
            "routingoriginationpattern", "asmpatterntoappset", "asmregexptoappset", "asm_conf_factory",
            "asmhostnameresolution", "asmhostnameresolutionip", "asm_failover_group", "asm_failover_group_to_entity");
        long thisSm = Pg.thisSm(); // SIP entity 70
        Pg.insert("sipentity", ENTITY_COLUMNS, 70L, "sm1", "127.0.0.1", "SM", "none", "no", false, "IPv4");
        Pg.insert("sipentity", ENTITY_COLUMNS, 11L, "gw1", "192.0.2.11", "SIP Trunk", "none", "no", false, "IPv4");
        // gw2 is given by name rather than address; that name is resolved through the
        // asmhostnameresolution rows further down.
        Pg.insert("sipentity", ENTITY_COLUMNS, 12L, "gw2", "gw2.example.com", "SIP Trunk", "both", "no", true, "IPv4");
        // Link 13 joins this SM's entity 70 with gw1 (11).
        Pg.insert("entitylink", "id, entity1_id, entity2_id, transportprotocol, listenportentity1, listenportentity2, trusted",
            13L, 70L, 11L, "TCP", 5060, 5060, true);
        // two policies for one digit map, ranked by their time-of-day rank
        Pg.insert("timezone", "id, name", 1L, "UTC");
        // Every day from 00:00 to 23:59, so any time but the last minute of the day falls in this
        // range.
        Pg.insert("timerange", "id, includesmonday, includestuesday, includeswednesday, includesthursday, includesfriday, "
            + "includessaturday, includessunday, starttime, stoptime", 15L, true, true, true, true, true, true, true,
            Time.valueOf("00:00:00"), Time.valueOf("23:59:00"));
        Pg.insert("routingpolicy", "id, sipentity_id, timezone_id, disabled, retries", 14L, 11L, 1L, false, 0);
        Pg.insert("routingpolicy", "id, sipentity_id, timezone_id, disabled, retries", 31L, 12L, 1L, false, 0);
        // Policy 14 gets rank 2 and policy 31 rank 1 in the same time range, so rank alone decides
        // their order.
        Pg.insert("timeofday", "id, routingpolicy_id, rank, timerange_id", 16L, 14L, 2, 15L);
        Pg.insert("timeofday", "id, routingpolicy_id, rank, timerange_id", 32L, 31L, 1, 15L);
        Pg.insert("digitmap", "id, digitpattern, mindigits, maxdigits, deny, treatasemergency", 17L, "1555", 4, (short) 11, false, false);
        // Digit maps 17 (1555) and 19 (1) both match a number that starts with 1555.
        Pg.insert("digitmap", "id, digitpattern, mindigits, maxdigits, deny, treatasemergency", 19L, "1", 1, (short) 11, false, false);
        // callers matching origination pattern 1303 use their own digit map set
        Pg.insert("digitmap_origination_pattern_set", "id, name", 34L, "denver");
        Pg.insert("digitmap_origination_pattern", "id, digitmap_origination_pattern_set_id, digitpattern, mindigits, maxdigits",
            35L, 34L, "1303", 4, (short) 11);
        // Digit map 36 repeats pattern 1555 but belongs to origination set 34, so only callers
        // from that set reach it.
        Pg.insert("digitmap", "id, digitpattern, mindigits, maxdigits, deny, treatasemergency, digitmap_origination_pattern_set_id",
            36L, "1555", 4, (short) 11, false, false, 34L);
        Pg.insert("digitmaptopolicy", "id, digitmap_id, routingpolicy_id", 18L, 17L, 14L);
        // Both policies hang off digit map 17, which is the set getRoutePolicies(17) returns.
        Pg.insert("digitmaptopolicy", "id, digitmap_id, routingpolicy_id", 33L, 17L, 31L);
        Pg.insert("routingorigination", "id, name", 20L, "hq");
        // The wildcard pattern places matching source addresses in location 20.
        Pg.insert("routingoriginationpattern", "id, ipaddresspattern, routingorigination_id", 21L, "192.0.2.*", 20L);
        // Digits 1555 in domain 47 select origination app set 23 and termination app set 24.
        Pg.insert("asmpatterntoappset", "id, digitpattern, mindigits, maxdigits, csdomain_id, origappset_id, termappset_id",
            22L, "1555", 4, (short) 11, 47L, 23L, 24L);
        Pg.insert("asmregexptoappset", "id, pattern, origappset_id, termappset_id", 25L, "sip:.*@example\\.com", 23L, 24L);
        Pg.insert("asm_conf_factory", "id, asm_conf_factory_set_id, priority_order, uri, sip_entity_id, accepts_audio, "
            + "accepts_video, accepts_text, match_type, if_no_sdp", 26L, 27L, 1, "sip:conf@example.com", 11L, "YES", "DONT_CARE",
            "NO", "ANY", "INVOKE");
        Pg.insert("asmhostnameresolution", "id, fqdn", 28L, "gw2.example.com");
        Pg.insert("asmhostnameresolutionip", "id, hostnameresolution_id, ipaddress, portnumber, transportprotocol, priority, weight",
            29L, 28L, "192.0.2.12", 5061, "TLS", 1, 1);
        // Failover group 30 pairs this SM with instance 8; the next row adds entity 11 to it.
        Pg.insert("asm_failover_group", "id, asm_instance1, asm_instance2, domain_name, inverse_domain_name", 30L, thisSm, 8L,
            "fo.example.com", "2.0.192.in-addr.arpa");
        Pg.insert("asm_failover_group_to_entity", "asm_failover_group_id, sipentity_id", 30L, 11L);

        // Lookup by address returns a list; its first entry is gw1.
        assertEquals(11L, Pg.load(SIPEntityDAO.class).getSIPEntityByAddress("192.0.2.11").get(0).getId());
        // gw1's link table holds exactly one link to entity 70, link 13.
        assertEquals(1, Pg.load(EntityLinkTableDAO.class).getEntityLinkTable(11L).getEntityLinks(70L).size());
        // digit-tree best match (also per caller origination pattern), then the digit map's policies ranked at noon
        DigitMapRouterDAO digitMaps = Pg.load(DigitMapRouterDAO.class);
        // With no caller set, maps 17 and 19 both match 15551234; 17 wins as the longer match.
        assertEquals(17L, digitMaps.getDigitMapRouter(null, null, null).getRoute("15551234"));
        OriginationDigitPatternSetDAO origination = Pg.load(OriginationDigitPatternSetDAO.class);
        // The caller number matches origination pattern 1303, whose row belongs to set 34.
        Long callerSet = origination.getOriginationDigitPatternRow(
            origination.getOriginationPatternSetRouter(null).getRoute("13035550100")).getOrigPatternSetId();
        // With set 34 given, the same dialed digits route to map 36 instead of 17.
        assertEquals(36L, digitMaps.getDigitMapRouter(callerSet, null, null).getRoute("15551234"));
        List<RoutePolicy> policies = Pg.load(RoutePolicyDAO.class).getRoutePolicies(17L);
        // Noon UTC; the only time range spans the whole day, so the date itself does not change
        // the result.
        long noon = Instant.parse("2026-01-07T12:00:00Z").toEpochMilli();
        // Both policies are in range at noon, so they are ordered by rank: 31 (rank 1) before 14
        // (rank 2).
        assertEquals(List.of(31L, 14L), Pg.load(TimeDAO.class).rankRoutePolicies(policies, noon).stream().map(RoutePolicy::getId).toList());
        // The address matches the wildcard pattern of location 20.
        assertEquals(20L, Pg.load(LocationPatternDAO.class).getMatchingLocation("192.0.2.7"));
        // Domain 47 with digits starting 1555 gives origination app set 23.
        assertEquals(23L, Pg.load(AppSetPatternDAO.class).getAppSetPattern(47L, "15551234").getOrigappset_id());
        // The regular expression matches the URI, so row 25 is returned.
        assertEquals(25L, Pg.load(AppSetRegExpDAO.class).getMatchingAppSetRegExp("sip:bob@example.com").getId());
        // Factory set 27 at priority 1 gives the one factory row inserted.
        assertEquals("sip:conf@example.com", Pg.load(ConfFactoryDAO.class).getConfFactory(27L, 1).getUri());
        Pg.load(HostNameDAO.class); // the DAO NameResolutionDM asks, reloaded with the rows above
        // The name is asked for with upper-case letters and still matches the stored lower-case
        // one, with its TLS address.
        assertTrue(Pg.load(NameResolutionDM.class).resolveName("GW2.example.com").hasAddress("192.0.2.12", "TLS"));
        // Entity 11 belongs to failover group 30 through the mapping row.
        assertEquals("fo.example.com", Pg.load(FailoverGroupDAO.class).getFailoverGroup(11L).getDomainName());
    }

    /** A policy whose time zone is not filled in is ranked as in GMT, with the others. */
    @Test
    void policyWithoutTimeZoneIsRanked() throws Exception {
        Pg.factory();
        // The time zone table is emptied, so no policy's zone can be found.
        Pg.clear("asm", "timezone", "timerange", "timeofday");
        Pg.insert("timerange", "id, includesmonday, includestuesday, includeswednesday, includesthursday, includesfriday, "
            + "includessaturday, includessunday, starttime, stoptime", 15L, true, true, true, true, true, true, true,
            Time.valueOf("00:00:00"), Time.valueOf("23:59:00"));
        Pg.insert("timeofday", "id, routingpolicy_id, rank, timerange_id", 16L, 14L, 2, 15L);
        Pg.insert("timeofday", "id, routingpolicy_id, rank, timerange_id", 32L, 31L, 1, 15L);
        // The policies are built directly rather than read from routingpolicy.
        List<RoutePolicy> policies = List.of(new RoutePolicy(14L, 11L, 0L, false, 0), new RoutePolicy(31L, 12L, 0L, false, 0));
        long noon = Instant.parse("2026-01-07T12:00:00Z").toEpochMilli();
        // Ranking still succeeds and gives the same order as with a zone: 31 before 14.
        assertEquals(List.of(31L, 14L), Pg.load(TimeDAO.class).rankRoutePolicies(policies, noon).stream().map(RoutePolicy::getId).toList());
    }

    /** A location's bandwidth preemption candidates sort by priority, whatever order they are added in. */
    @Test
    void preemptionCandidatesSortByPriority() {
        PreemptionCandidate first = new PreemptionCandidate("a", 1, 100L, true, null, 11L, 7L);
        PreemptionCandidate second = new PreemptionCandidate("b", 2, 100L, true, null, 11L, 7L);
        PreemptionCandidate third = new PreemptionCandidate("a", 3, 100L, true, null, 12L, 7L);
        List<PreemptionCandidate> sorted = List.of(first, second, third);
        // Two different insertion orders give the same sorted list, so the order comes from the
        // candidates alone; first and third share the name a yet both stay in the set, so they do
        // not compare as equal.
        assertEquals(sorted, List.copyOf(new TreeSet<>(List.of(third, second, first))));
        assertEquals(sorted, List.copyOf(new TreeSet<>(List.of(first, third, second))));
    }

    /**
     * A provisioned name that an entity registered in other case stays, once its row is deleted,
     * as a TTL entry, and new DNS results for it replace the addresses it had.
     */
    @Test
    void deletedProvisionedNameKeptForItsEntity() throws Exception {
        Pg.clear("asm", "asmhostnameresolution", "asmhostnameresolutionip");
        Pg.insert("asmhostnameresolution", "id, fqdn", 40L, "gw4.example.com");
        Pg.insert("asmhostnameresolutionip", "id, hostnameresolution_id, ipaddress, portnumber, transportprotocol, priority, weight",
            41L, 40L, "192.0.2.40", 5060, "TCP", 1, 1);
        HostNameDAO names = Pg.load(HostNameDAO.class);
        // Entity 42 registers the name in upper case with an empty address list.
        names.setSIPEntityAddresses(42L, "GW4.example.com", false, List.of(), false, 0L); // provisioned data stays
        Pg.run("asm", "DELETE FROM asmhostnameresolution WHERE id = ?", 40L);
        // The row is deleted before the event, so the DAO acts on the event alone.
        names.updateDAO(new DAOTableEvent("asmhostnameresolution", DAOReplicationEvent.OperationType.DELETE, 40L));
        // The name stays, lower-cased, among the entries kept by TTL.
        assertTrue(names.getSIPEntityAddressesByTTL().stream().anyMatch(n -> n.getFqdn().equals("gw4.example.com")));
        // A DNS result for the name, with no entity id.
        names.setSIPEntityAddresses(null, "gw4.example.com", false, List.of(new ResolvedLocation("192.0.2.44", 5060, "TCP")), false, 0L);
        // Only the new address is left; the provisioned one has been replaced.
        assertEquals(List.of("192.0.2.44"),
            names.getResolvedName("gw4.example.com").getAddresses().stream().map(ResolvedIPAddress::getIpaddress).toList());
    }

    /** An entity whose monitoring setting is not filled in loads with the others, its flag unset. */
    @Test
    void entityWithoutMonitoringSetting() throws Exception {
        Pg.factory();
        Pg.clear("asm", "sipentity");
        // The do_monitoring column is left out of the insert, so the row has no value for it.
        Pg.insert("sipentity", "id, name, fqdnoripaddr, entitytype, cdrsetting, userfc3263, ipaddr_family_type",
            61L, "gw9", "192.0.2.61", "SIP Trunk", "none", false, "IPv4");
        // The entity still loads, and its monitoring flag reads null.
        assertNull(Pg.load(SIPEntityDAO.class).getSIPEntity(61L).getDo_monitoring());
    }

    /** A branch SM (BSM) knows only itself, the entities linked to it and the core SMs. */
    @Test
    void branchSeesLinkedEntitiesOnly() throws Exception {
        Pg.factory();
        Pg.clear("asm", "asminstance", "sipentity", "entitylink", "listenport");
        // Instance 9 is a BSM whose management host name is this host, so it is this install.
        Pg.insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type, maincm_for_lsp_app_id",
            9L, 90L, "localhost", "BSM", 95L);
        Pg.insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type", 8L, 80L, "192.0.2.8", "SM");
        Pg.insert("sipentity", ENTITY_COLUMNS, 90L, "bsm1", "127.0.0.1", "SM", "none", "no", false, "IPv4");
        Pg.insert("sipentity", ENTITY_COLUMNS, 80L, "sm2", "192.0.2.8", "SM", "none", "no", false, "IPv4");
        Pg.insert("sipentity", ENTITY_COLUMNS, 11L, "gw1", "192.0.2.11", "SIP Trunk", "none", "no", false, "IPv4");
        Pg.insert("sipentity", ENTITY_COLUMNS, 12L, "gw2", "192.0.2.12", "SIP Trunk", "none", "no", false, "IPv4");
        // Only gw1 (11) is linked to the BSM's entity 90; gw2 (12) has no link.
        Pg.insert("entitylink", "id, entity1_id, entity2_id, transportprotocol, listenportentity1, listenportentity2, trusted",
            13L, 90L, 11L, "TCP", 5060, 5060, true);
        DMUtilities.setProductType(DMConstants.ProductType.SM_INSTANCE);
        DMUtilities.setBranch(true); // a BSM install
        try {
            assertEquals(90L, Pg.load(AsmInstanceDAO.class).getMySIPEntityId());
            // The branch view holds the BSM itself (90), the linked gw1 (11) and the core SM (80),
            // but not the unlinked gw2.
            assertEquals(Set.of(90L, 80L, 11L), Pg.load(BranchSIPEntityDAO.class).getAllSIPEntities().keySet());
            // The ordinary entity DAO still loads all four entities.
            assertEquals(Set.of(90L, 80L, 11L, 12L), Pg.load(SIPEntityDAO.class).getAllSIPEntities().keySet());
        } finally {
            DMUtilities.setBranch(false);
        }
    }

    /** A BSM's feature server is the CM of its CM application before one it reaches through a routing policy. */
    @Test
    void branchFeatureServerFollowsQueryOrder() throws Exception {
        Pg.factory();
        Pg.clear("asm", "asminstance", "sipentity", "entitylink", "asmapplication", "routingpolicy", "asmapplication_to_routingpolicy");
        Pg.insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type, maincm_for_lsp_app_id",
            9L, 90L, "localhost", "BSM", 95L);
        // Application 96 belongs to CM 95, the BSM's main CM application, and its entity is 19.
        Pg.insert("asmapplication", "id, ipt_cm_id, sipentity_id", 96L, 95L, 19L);
        Pg.insert("routingpolicy", "id, sipentity_id", 97L, 17L);
        // The application also reaches entity 17 through routing policy 97.
        Pg.insert("asmapplication_to_routingpolicy", "id, asmapplication_id, routingpolicy_id", 98L, 96L, 97L);
        Pg.insert("sipentity", ENTITY_COLUMNS, 17L, "cm2", "192.0.2.17", "CM", "none", "no", false, "IPv4");
        Pg.insert("entitylink", "id, entity1_id, entity2_id", 99L, 90L, 19L);
        // The BSM has entity links to both 19 and 17.
        Pg.insert("entitylink", "id, entity1_id, entity2_id", 100L, 90L, 17L);
        DMUtilities.setProductType(DMConstants.ProductType.SM_INSTANCE);
        DMUtilities.setBranch(true);
        try {
            // Loaded first so that the branch DAO below sees this instance as the BSM.
            Pg.load(AsmInstanceDAO.class);
            BranchFeatureServerDAO featureServers = Pg.load(BranchFeatureServerDAO.class);
            // The entity of the main CM's application (19) is the feature server, and the one
            // reached by policy (17) comes after it.
            assertEquals(19L, featureServers.getFeatureServerId());
            assertEquals(List.of(17L), featureServers.getOtherFeatureServerIds());
        } finally {
            DMUtilities.setBranch(false);
        }
    }

    /** A BSM's application set keeps its CM member when another of its assignments names an application that is gone. */
    @Test
    void branchAppSetSkipsAssignmentWithoutApplication() throws Exception {
        Pg.factory();
        Pg.clear("asm", "sipentity", "asmapplication", "asmapplicationattribute", "asmappsetassign", "asmapplication_to_routingpolicy");
        Pg.insert("sipentity", ENTITY_COLUMNS, 23L, "cm3", "192.0.2.23", "CM", "none", "no", false, "IPv4");
        Pg.insert("asmapplication", "id, sipentity_id, do_media_filtering, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp",
            96L, 23L, false, "YES", "DONT_CARE", "NO", "ANY", "INVOKE");
        String assign = "id, application_id, appset_id, orderofexecution, ismandatory, isprimaryfs";
        Pg.insert("asmappsetassign", assign, 50L, 96L, 51L, 1, true, false);
        // Assignment 52 names an application id with no asmapplication row.
        Pg.insert("asmappsetassign", assign, 52L, 97L, 51L, 2, false, false); // application 97 is gone
        DMUtilities.setBranch(true);
        try {
            // Set 51 still holds the member from application 96, entity 23, and nothing for the
            // missing application.
            assertEquals(List.of(23L), Pg.load(BranchAppSetDAO.class).getAppSet(51L).stream().map(AppSetMember::getSipEntityId).toList());
        } finally {
            DMUtilities.setBranch(false);
        }
    }

    /** A digit map's policy link added while its policy was unknown, then moved to another digit map. */
    @Test
    void linkAddedBeforeItsPolicyIsMoved() throws Exception {
        Pg.factory();
        Pg.clear("asm", "routingpolicy", "digitmaptopolicy");
        RoutePolicyDAO policies = Pg.load(RoutePolicyDAO.class);
        // The link names policy 62 before any routingpolicy row with that id exists.
        Pg.insert("digitmaptopolicy", "id, digitmap_id, routingpolicy_id", 60L, 61L, 62L);
        // The INSERT event for the link arrives while its policy is still unknown to the DAO.
        policies.updateDAO(new DAOTableEvent("digitmaptopolicy", DAOReplicationEvent.OperationType.INSERT, 60L));
        Pg.insert("routingpolicy", "id, sipentity_id, timezone_id, disabled, retries", 62L, 11L, 1L, false, 0);
        // The policy row and its event follow the link.
        policies.updateDAO(new DAOTableEvent("routingpolicy", DAOReplicationEvent.OperationType.INSERT, 62L));
        Pg.run("asm", "UPDATE digitmaptopolicy SET digitmap_id = ? WHERE id = ?", 63L, 60L);
        // The link now points at digit map 63 instead of 61.
        policies.updateDAO(new DAOTableEvent("digitmaptopolicy", DAOReplicationEvent.OperationType.UPDATE, 60L));
        // Digit map 63 returns policy 62, so the link followed its move even though it was added
        // before its policy.
        assertEquals(List.of(62L), policies.getRoutePolicies(63L).stream().map(RoutePolicy::getId).toList());
    }
}
