/*
 * Exercises the DAOs that read users from the database against rows each test inserts by hand: a
 * user's profile set, comm profiles, handles, user-community assignments, tenants and locality
 * flags. Each test empties the tables it fills, inserts rows whose ids chain one table to the
 * next, loads DAOs through Pg and asserts what they return. Several tests first change a row with
 * SQL and then hand the DAO a DAOTableEvent for it. That order lets the DAO read the changed row
 * when it handles the event, and the assertions then fix how its cache keeps or drops entries.
 */
package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.LocalAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.LocalUserDAO;
import com.jaltatia.asm.datamgr.dao.TenantDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserDAO;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.dao.branch.BranchCallpCsHandleDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** A user with a SIP comm profile and handle in a community of this SM, a tenant, and what is local. */
class UsersTest {

    @Test
    void usersProfilesHandlesAndLocality() throws Exception {
        // Emptying every table this test fills keeps rows left by other tests out of what the DAOs
        // load.
        Pg.clear("asm", "csuser", "cscommprofileset", "cscommprofile", "asmcommprofile", "csdomain", "cshandletypeenum",
            "cshandle", "asmusercommunityassign", "dyn_asmcommprofile", "cstenant", "csusertenantassign");
        // The assignment row below points at this instance id, which is what makes community 46
        // belong to this SM.
        long thisSm = Pg.thisSm();
        // The ids form one chain: user 42 owns profile set 43, which holds SIP profile 44 with
        // preferred handle 45. Handle 45 is "ann" in domain 47 and belongs to set 43. Profile 44
        // sits in user community 46, which is assigned to this SM, and tenant 48 is assigned to
        // user 42.
        Pg.insert("csuser", "id, loginname, displayname, isdeleted, defaultcontactlistid", 42L, "ann@example.com", "Ann", false, 72L);
        Pg.insert("cscommprofileset", "id, csuserid", 43L, 42L);
        Pg.insert("cscommprofile", "id, cscommprofilesetid, commprofiletype, preferredhandleid", 44L, 43L, "SIP", 45L);
        Pg.insert("asmcommprofile", "id, usercommunity_id", 44L, 46L);
        Pg.insert("csdomain", "id, domainname", 47L, "example.com");
        Pg.insert("cshandletypeenum", "id, name", 1L, "sip");
        Pg.insert("cshandle", "id, handle, csdomainid, cscommprofilesetid, cshandletypeid", 45L, "ann", 47L, 43L, 1L);
        Pg.insert("asmusercommunityassign", "id, asminstance_id, asmusercommunity_id, priorityorder", 49L, thisSm, 46L, 1);
        // This is_local flag on profile 44 is the one the last assertions flip.
        Pg.insert("dyn_asmcommprofile", "id, dyn_usercommunity_id, is_local", 44L, 46L, true);
        Pg.insert("cstenant", "id, name", 48L, "acme");
        Pg.insert("csusertenantassign", "cspersonid, cstenantid", 42L, 48L);

        // the user fields a host asks UserDAO to cache, as a load rule
        Properties rules = new Properties();
        // The rule is keyed by the DAO's class name and lists the user columns to fetch; it is
        // registered with the factory before UserDAO is loaded below.
        rules.put(UserDAO.class.getName(), "UserFields=loginname,displayname");
        Pg.factory().register(this, rules);
        UserDAO users = Pg.load(UserDAO.class);
        // The login name is asked for with a capital A while the row holds it in lower case, so
        // this assertion needs a lookup that ignores case.
        assertEquals("Ann", users.getUserForLoginName("Ann@example.com").getDisplayName());
        // The handle is found by its text together with domain id 47, and it leads back to set 43.
        assertEquals(43L, Pg.load(CsHandleDAO.class).getHandle("ann", 47L).getCsCommProfileSetId());
        // Set 43 resolves both ways: forward to its ASM profile 44 here, and back to its owner,
        // user 42, on the next line.
        assertEquals(44L, Pg.load(AsmCommProfileDAO.class).getAsmCommProfileBySetId(43L).getId());
        assertEquals(42L, Pg.load(UserSetDAO.class).getUserId(43L));
        TenantDAO tenants = Pg.load(TenantDAO.class);
        // The returned mappings are copied into a List so that List.equals can compare them with
        // the single tenant 48.
        assertEquals(List.of(48L), List.copyOf(tenants.getTenantMappings(42L)));
        assertEquals("acme", tenants.getTenantName(48L));
        // Community 46 is listed for this SM because assignment 49 ties the two together.
        assertEquals(List.of(46L), Pg.load(UserCommunityDAO.class).getUserCommunityIds(thisSm));
        // local to this SM: through its user community (asm) and the dynamic profile flag
        assertTrue(Pg.load(LocalAsmCommProfileDAO.class).isLocal(44L));
        // User 42 counts as local only through profile 44's community and its is_local flag.
        assertTrue(Pg.load(LocalUserDAO.class).getLocalUserIDs().contains(42L));
        Pg.run("asm", "UPDATE dyn_asmcommprofile SET is_local = ? WHERE id = ?", false, 44L);
        // After the flag is set to false in the table, a LocalUserDAO loaded again no longer lists
        // user 42.
        assertFalse(Pg.load(LocalUserDAO.class).getLocalUserIDs().contains(42L));
    }

    /** The partial cache (local sets only): a replicated change of one profile keeps its cached set whole. */
    @Test
    void changedProfileStaysInItsCachedSet() throws Exception {
        Pg.clear("asm", "csuser", "cscommprofileset", "cscommprofile", "asmcommprofile", "dyn_asmcommprofile");
        // Only profile 54 has asm and dyn rows, and it is marked local. TEL profile 55 shares set
        // 53 with it but has neither row.
        Pg.insert("csuser", "id, loginname, isdeleted", 52L, "bob@example.com", false);
        Pg.insert("cscommprofileset", "id, csuserid", 53L, 52L);
        Pg.insert("cscommprofile", "id, cscommprofilesetid, commprofiletype", 54L, 53L, "SIP");
        Pg.insert("cscommprofile", "id, cscommprofilesetid, commprofiletype", 55L, 53L, "TEL");
        Pg.insert("asmcommprofile", "id, usercommunity_id", 54L, 46L);
        Pg.insert("dyn_asmcommprofile", "id, is_local", 54L, true);
        CsCommProfileDAO profiles = Pg.load(CsCommProfileDAO.class);
        // The row is changed before the event is sent, so handling the event finds the new
        // preferred handle 56.
        Pg.run("asm", "UPDATE cscommprofile SET preferredhandleid = ? WHERE id = ?", 56L, 55L);
        profiles.updateDAO(new DAOTableEvent("cscommprofile", DAOReplicationEvent.OperationType.UPDATE, 55L));
        // Both profiles of set 53 must still come back: handling the update of profile 55, which
        // on its own is not local, must not split or drop the cached set.
        assertEquals(Set.of(54L, 55L), profiles.getCsCommProfiles(53L).stream().map(CsCommProfile::getId).collect(Collectors.toSet()));
    }

    /** A load rule naming only the ASCII name fields: the plain name columns are not selected, nor read. */
    @Test
    void asciiNameFieldsWithoutPlainNames() throws Exception {
        Pg.clear("asm", "csuser");
        Pg.insert("csuser", "id, loginname, givennameascii, surnameascii, isdeleted", 52L, "bob@example.com", "Bob", "Smith", false);
        Properties rules = new Properties();
        // The rule leaves out the plain given name and surname columns and names only their ASCII
        // forms.
        rules.put(UserDAO.class.getName(), "UserFields=loginname,givennameascii,surnameascii");
        Pg.factory().register(this, rules);
        assertEquals("Smith", Pg.load(UserDAO.class).getUserForLoginName("bob@example.com").getSurnameAscii());
    }

    /** The sets of a user marked deleted are not fetched into the cache on a miss. */
    @Test
    void deletedUserHasNoSets() throws Exception {
        Pg.clear("asm", "csuser", "cscommprofileset");
        // The user row is already marked deleted, while its set 54 exists.
        Pg.insert("csuser", "id, loginname, isdeleted", 53L, "gone@example.com", true);
        Pg.insert("cscommprofileset", "id, csuserid", 54L, 53L);
        // The miss for a deleted user gives null, not an empty collection.
        assertNull(Pg.load(UserSetDAO.class).getSetIds(53L));
    }

    /** An assignment moved to another community: the one it left is still found by its remaining SM. */
    @Test
    void assignMovedToAnotherCommunity() throws Exception {
        Pg.clear("asm", "asmusercommunityassign");
        long thisSm = Pg.thisSm();
        // Sets every asminstance row's compact_id to its id minus 6, so instance 8 gets 2.
        Pg.run("asm", "UPDATE asminstance SET compact_id = CAST(id AS integer) - 6");
        // Both assignments start in community 46: this SM's at priority 0, and instance 8's on the
        // next line at priority 1.
        Pg.insert("asmusercommunityassign", "id, asminstance_id, asmusercommunity_id, priorityorder", 55L, thisSm, 46L, 0);
        Pg.insert("asmusercommunityassign", "id, asminstance_id, asmusercommunity_id, priorityorder", 56L, 8L, 46L, 1);
        UserCommunityDAO communities = Pg.load(UserCommunityDAO.class);
        // Assignment 56 moves to community 57 at priority 0 in the table before the event reports
        // the change.
        Pg.run("asm", "UPDATE asmusercommunityassign SET asmusercommunity_id = ?, priorityorder = ? WHERE id = ?", 57L, 0, 56L);
        communities.updateDAO(new DAOTableEvent("asmusercommunityassign", DAOReplicationEvent.OperationType.UPDATE, 56L));
        // Community 46 is still found for this SM even though one of its two assignments has left
        // it.
        assertEquals(46L, communities.getUserCommunityIdByAsmInstanceIds(thisSm));
        assertEquals(57L, communities.getUserCommunityIdByAsmInstanceIds(8L));
    }

    /** One of a user's two tenant assignments deleted: the other stays. */
    @Test
    void deletedTenantAssignmentLeavesTheOther() throws Exception {
        Pg.clear("asm", "csuser", "cscommprofileset", "cscommprofile", "asmcommprofile", "dyn_asmcommprofile", "csusertenantassign");
        Pg.insert("csuser", "id, loginname, isdeleted", 52L, "bob@example.com", false);
        Pg.insert("cscommprofileset", "id, csuserid", 53L, 52L);
        Pg.insert("cscommprofile", "id, cscommprofilesetid, commprofiletype", 54L, 53L, "SIP");
        Pg.insert("asmcommprofile", "id, usercommunity_id", 54L, 46L);
        Pg.insert("dyn_asmcommprofile", "id, is_local", 54L, true);
        // Rows in this table are keyed by person and tenant, and user 52 gets tenants 48 and 49.
        Pg.insert("csusertenantassign", "cspersonid, cstenantid", 52L, 48L);
        Pg.insert("csusertenantassign", "cspersonid, cstenantid", 52L, 49L);
        TenantDAO tenants = Pg.load(TenantDAO.class);
        Pg.run("asm", "DELETE FROM csusertenantassign WHERE cspersonid = ? AND cstenantid = ?", 52L, 48L);
        // The event names person 52 rather than one row, and the assertion requires that tenant 49
        // survives its handling.
        tenants.updateDAO(new DAOTableEvent("csusertenantassign", DAOReplicationEvent.OperationType.DELETE, 52L));
        assertEquals(List.of(49L), List.copyOf(tenants.getTenantMappings(52L)));
    }

    /** A BSM's handle looked up in a domain that lacks it stays an enterprise handle of the domain that has it. */
    @Test
    void branchHandleMissedInOtherDomainStaysKnown() throws Exception {
        Pg.clear("asm", "csuser", "cscommprofileset", "cscommprofile", "cshandletypeenum", "cshandle");
        Pg.insert("csuser", "id, loginname, isdeleted", 52L, "bob@example.com", false);
        Pg.insert("cscommprofileset", "id, csuserid", 53L, 52L);
        Pg.insert("cscommprofile", "id, cscommprofilesetid, commprofiletype", 54L, 53L, "SIP");
        // The type name sip is what makes handle 55 a SIP handle.
        Pg.insert("cshandletypeenum", "id, name", 1L, "sip");
        Pg.insert("cshandle", "id, handle, csdomainid, cscommprofilesetid, cshandletypeid", 55L, "bob", 47L, 53L, 1L);
        BranchCallpCsHandleDAO handles = Pg.load(BranchCallpCsHandleDAO.class);
        // Domain 57 has no handle bob, so this lookup misses.
        assertNull(handles.getEnterpriseHandle("bob", 57L));
        // The miss must leave bob among the enterprise SIP handles, where it stays by way of
        // domain 47.
        assertTrue(handles.getAllEnterpriseSipHandles().contains("bob"));
    }
}
