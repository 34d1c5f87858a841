/*
 * Answers lookups about users, communication profile sets, handles, CS and SIP domains, SIP
 * entities and the local Session Manager instance, sending each query to one DAO. The nested enum
 * pairs each DAO class with a constant whose get() fetches that DAO from the shared DMFactory at
 * call time, so no DAO reference is held between calls. init checks every constant's DAO and marks
 * this manager failed if any is not okay. Handle-based queries go through CsHandleDAO to a comm
 * profile set id, then on to a user, community or profile. User lookups fall back to static
 * UserInfoOnDemandDAO calls when local data is missing, and comm profile lookups use that DAO
 * directly.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.SIPDomainDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserDAO;
import com.jaltatia.asm.datamgr.dao.UserInfoOnDemandDAO;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.ListenPort;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.User;
import com.jaltatia.common.logging.client.Logger;

import java.util.EnumSet;
import java.util.List;

public class UserInfoDM extends BusinessLogicDM
{

    /**
     * One logger per instance; init and the fallback and warning paths below write to it.
     */
    private final Logger      log = AsmLogger.getLogger(UserInfoDM.class);

    /**
     * Static, so it is shared by every instance and by the uiDM constants; it stays null until
     * getFactory or setFactory assigns it.
     */
    private static DMFactory  factory;

    /**
     * Takes DMFactory.getInstance() only on the first call while the field is null, so a factory
     * assigned earlier through setFactory is kept, not replaced.
     */
    public static DMFactory getFactory()
    {
        if( factory == null ) {
            factory = DMFactory.getInstance();
        };
        return( factory );
    }

    /**
     * Though called on an instance, this writes the static field, so the factory given here is the
     * one every UserInfoDM and every uiDM.get() uses from then on.
     */
    public void setFactory(DMFactory factory)
    {
        this.factory = factory;
    }

    /**
     * Each constant names one DAO this manager depends on; getDMUsages reports all of them, and
     * init checks each one in declaration order.
     */
    public static enum uiDM implements BLDMEnumType
    {
        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        CS_DOMAIN_DAO(CsDomainDAO.class),
        CS_HANDLE_DAO(CsHandleDAO.class),
        SET_COMMUNITY_DAO(SetCommunityDAO.class),
        SIP_DOMAIN_DAO(SIPDomainDAO.class),
        SIP_ENTITY_DAO(SIPEntityDAO.class),
        USER_DAO(UserDAO.class),
        USER_SET_DAO(UserSetDAO.class);

        private Class<? extends DataMgr> subDM;

        uiDM(Class<? extends DataMgr> dm)
        {
            subDM = dm;
        }

        @Override
        public DataMgr get()
        {
            // Resolves the DAO through the static factory on every call, so callers cast the
            // returned DataMgr to the DAO type that matches the constant.
            return (UserInfoDM.getFactory().getDataMgr(subDM));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        log.info("Started initializing UserInfoDM");
        // Starts at OKAY and can only move to FAIL, so a single failing DAO fails the whole
        // manager; the loop does not stop early, so each failing DAO gets its own error line.
        Status thisStatus = Status.OKAY;
        for ( uiDM udm : uiDM.values() ) {
            DataMgr dm = udm.get();
            if( ! dm.okay() ) {
                thisStatus = Status.FAIL;
                log.error("Failed to init: " + udm);
            }
        }

        // Set once, after all DAOs have been checked, so the status reflects every constant.
        setStatus(thisStatus);
        log.info("Finished initializing UserInfoDM");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages()
    {
        // Reports every uiDM constant, the same set init walks.
        return EnumSet.allOf(uiDM.class);
    }

    public Long getUserIdByCommProfileSetId(Long commProfileSetId)
    {
        // Passes through whatever UserSetDAO.getUserId returns; getAnyUserByCommProfileSetId reads
        // a null here as the user not being local.
        return (((UserSetDAO) uiDM.USER_SET_DAO.get()).getUserId(commProfileSetId));
    }

    
    @SMConsole(
    parameterNames = "getAnyUserByCommProfileSetId",
    description = "Get the User object for the given csCommProfileSetId from any SM.")
    public User getAnyUserByCommProfileSetId(Long id)
    {
        String fcn_name = "getAnyUserByCommProfileSetId";
        
        // Local data is tried first, set id to user id and then user id to User. Both kinds of
        // miss, no local user id or a user id with no local User record, send the same set id to
        // UserInfoOnDemandDAO.
        Long userId = this.getUserIdByCommProfileSetId(id);
        User u     = null;
        if (userId != null) {
            u = getUser(userId);
            if (u == null) {
                log.finest(fcn_name + ": userId " + userId + " has no local User record.  Calling the onDemandeDAO");
                u   = UserInfoOnDemandDAO.getAnyUserByCommProfileSetId(id);
            }
        } else {
            log.finest(fcn_name + ": user not local call OnDemandDAO");
            u   = UserInfoOnDemandDAO.getAnyUserByCommProfileSetId(id);
        }
        return u;
    }

    @SMConsole(
    parameterNames = "getUser",
    description = "Get the User object for the given CsUser ID.")
    public User getUser(Long id)
    {
        return (((UserDAO) uiDM.USER_DAO.get()).getUser(id));
    }

    @SMConsole(
    parameterNames = "domain",
    description = "Get the CS domain ID for the given domain.")
    public Long getCSDomainId(String domain)
    {
        // Maps a domain name to its id; getCSDomain does the reverse through the same DAO.
        return (((CsDomainDAO) uiDM.CS_DOMAIN_DAO.get()).getCsDomainId(domain));
    }

    @SMConsole(
    parameterNames = "csDomainId",
    description = "Get the domain for the given CS domain ID.")
    public String getCSDomain(Long domainId)
    {
        return (((CsDomainDAO) uiDM.CS_DOMAIN_DAO.get()).getCsDomain(domainId));
    }

    public Long getAnyCsCommProfileSetId(String handle, Long csDomainId)
    {
        // Yields the set id of the handle found in the given CS domain, or null when no handle
        // matches.
        CsHandle csHandle = ((CsHandleDAO) uiDM.CS_HANDLE_DAO.get()).getHandle(
                handle, csDomainId);

        if( null != csHandle ) {
            return (csHandle.getCsCommProfileSetId());
        }
        return null;
    }

    @SMConsole(
    parameterNames = "sipEntityId",
    description = "Get the SIPEntity object corresponding to this Session Manager.")
    public Long getMySIPEntityId()
    {
        return (((AsmInstanceDAO) uiDM.ASM_INSTANCE_DAO.get()).getMySIPEntityId());

    }

    public String getAddressForSipentityId(Long sipEntityId)
    {
        // Defaults the address family to IPv4.
        return getAddressForSipentityId(IPAddress.IPAddressFamily.IPV4, sipEntityId);
    }

    public String getAddressForSipentityId(IPAddress.IPAddressFamily family, Long sipEntityId)
    {
        // Gives null when the DAO finds no entity for the id, so callers must check the result.
        SIPEntity se = ((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get()).getSIPEntity(sipEntityId);
        if( null != se ) {
            return (se.getFqdnoripaddr(family));
        }
        return null;
    }

    public String getSipFqdnForSipentityId(Long sipEntityId)
    {
        // Same entity lookup as above, but returns the SIP FQDN, with no address family involved.
        SIPEntity se = ((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get()).getSIPEntity(sipEntityId);
        if( null != se ) {
            return (se.getSIPFqdn());
        }
        return null;
    }

    @SMConsole(
    parameterNames = "sipEntityId",
    description = "Get the ListenPort objects for the given SIPEntity ID.")
    public List<ListenPort> getListenPortsForSipEntityId(Long sipEntityId)
    {
        return (((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get()).getListenPorts(sipEntityId));
    }

    @SMConsole(
    parameterNames = "sipDomainId",
    description = "Get the domain for the given SIP domain ID.")
    public String getSIPDomain(Long id)
    {
        // Two variants share one DAO: this one asks for the canonical domain, getActualSIPDomain
        // for the actual one.
        return (((SIPDomainDAO) uiDM.SIP_DOMAIN_DAO.get()).getCanonicalSIPDomain(id));
    }

    @SMConsole(
    parameterNames = "sipDomainId",
    description = "Get the domain for the given SIP domain ID.")
    public String getActualSIPDomain(Long id)
    {
        return (((SIPDomainDAO) uiDM.SIP_DOMAIN_DAO.get()).getActualSIPDomain(id));
    }

    @SMConsole(
    parameterNames = "setId",
    description = "Get the User Community ID for the parameter.")
    public Long getUserCommunityIdBySetId(Long setId)
    {
        return (((SetCommunityDAO) uiDM.SET_COMMUNITY_DAO.get()).getUserCommunityId(setId));
    }

    @SMConsole(
    parameterNames =
    { "handle",
      "csDomainId" },
    description = "Get the ID of the User object corresponding to the parameters.")
    public Long getUserIdByHandle(String handle, Long domainId)
    {
        // Two lookups: handle and domain to CsHandle, then its set id through
        // getUserIdByCommProfileSetId. An unknown handle gives null; otherwise the result is
        // whatever the set lookup returns, which may also be null.
        CsHandle csHandle = ((CsHandleDAO) uiDM.CS_HANDLE_DAO.get()).getHandle(
                handle, domainId);
        if( null != csHandle ) {
            return (getUserIdByCommProfileSetId(csHandle.getCsCommProfileSetId()));
        }
        return null;
    }

    public Long getCsCommProfileSetId(String handle, Long domainId)
    {
        CsHandle csHandle = ((CsHandleDAO) uiDM.CS_HANDLE_DAO.get()).getHandle(
                handle, domainId);
        if( null != csHandle ) {
            return (csHandle.getCsCommProfileSetId());
        }
        return null;
    }

    @SMConsole(
    parameterNames =
    { "handle",
      "csDomainId" },
    description = "Get the User Community ID for the parameters.")
    public Long getUserCommunityIdByHandle(String handle, Long domainId)
    {
        // Same handle step as getUserIdByHandle, but the set id is then mapped to a community id
        // through SetCommunityDAO.
        CsHandle csHandle = ((CsHandleDAO) uiDM.CS_HANDLE_DAO.get()).getHandle(
                handle, domainId);
        if( null != csHandle ) {
            return (getUserCommunityIdBySetId(csHandle.getCsCommProfileSetId()));
        }
        return null;
    }

    @SMConsole(
    parameterNames =
    { "handle",
      "csDomainId" },
    description = "Get the CommProfile of the AsmUser object corresponding to the parameters.")
    public AsmCommProfile getAnyCommProfileByHandle(String handle, Long domainId)
    {
        AsmCommProfile commProf = null;
        // Only the handle lookup uses a local DAO; the profile itself comes from
        // getAnyCommProfileBySetId.
        CsHandle csHandle = ((CsHandleDAO) uiDM.CS_HANDLE_DAO.get()).getHandle(
                handle, domainId);
        if( null != csHandle ) {
            commProf = getAnyCommProfileBySetId(csHandle
                    .getCsCommProfileSetId());
        }
        return commProf;
    }

    @SMConsole(
    parameterNames = "setId",
    description = "Get the CommProfile of the CommProfileSet object corresponding to the parameters.")
    public AsmCommProfile getAnyCommProfileBySetId(long setId)
    {
        String fcn_name = "getAnyCommProfileBySetId";
        // Goes straight to the on-demand DAO, with no local lookup first.
        List<AsmCommProfile> commProfList = UserInfoOnDemandDAO.getAnyCommProfile(setId);
        AsmCommProfile commProfile = null;
        // A null or empty list gives null. With more than one profile, for example three, it logs
        // a warning with the count 3 and returns the first in list order.
        if (commProfList != null && commProfList.isEmpty() == false) {
            if (commProfList.size() > 1) {
                log.warn(fcn_name + ": " + commProfList.size() + " cscommprofiles found for setId " + setId);
            }
            commProfile = commProfList.get(0);
        }
        return (commProfile);
    }

    public User getUser(String loginName)
    {
        // Overload keyed by login name rather than numeric id, answered by
        // UserDAO.getUserForLoginName with no on-demand fallback.
        return (((UserDAO) uiDM.USER_DAO.get()).getUserForLoginName(loginName));
    }

}
