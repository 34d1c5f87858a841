/*
 * Serves lookups of user, handle, domain, SIP entity and community data by handing each request to
 * one of a fixed set of DAO data managers held in the nested enum. Each enum constant gets its
 * data manager from DMFactory once, and every lookup method casts that shared instance to its DAO
 * type. init() only checks that all of those data managers report okay and records the combined
 * status. Handle-based lookups first turn a handle and CS domain ID into a CsHandle, then follow
 * its comm profile set ID to a user, community or comm profile.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.PPMCsHandleDAO;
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

/**
 * Represents the business logic Data Manager for miscellaneous user data.
 */
public class UserInfoDM extends BusinessLogicDM {

    private final Logger log = AsmLogger.getLogger(UserInfoDM.class);

    /**
     * Each constant pairs a DAO class with the data manager DMFactory returns for it. get() hands
     * back that same instance on every call, so callers must cast it to the DAO type named by the
     * constant.
     */
    public static enum uiDM implements BLDMEnumType {

        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        CS_DOMAIN_DAO(CsDomainDAO.class), CS_HANDLE_DAO(CsHandleDAO.class),
        SET_COMMUNITY_DAO(SetCommunityDAO.class),
        SIP_DOMAIN_DAO(SIPDomainDAO.class), SIP_ENTITY_DAO(SIPEntityDAO.class),
        USER_DAO(UserDAO.class), USER_SET_DAO(UserSetDAO.class),
        PPMCs_HANDLE_DAO(PPMCsHandleDAO.class);

        private DataMgr subDM;

        /**
         * Runs once per constant when the enum class is initialized, so the factory lookup happens
         * before the first get() or values() call.
         */
        private uiDM(Class<? extends DataMgr> cl) {
            this.subDM = DMFactory.getInstance().getDataMgr(cl);
        }

        @Override
        public DataMgr get() {
            return this.subDM;

        }

    }

    /**
     * Every constant is checked rather than stopping at the first failure, so each failing data
     * manager is logged. One failure makes the overall status FAIL, and the status is set only
     * once, after the loop.
     */
    @Override
    public void init() {

        log.info("Started initializing UserInfoDM");

        DataMgr.Status status = DataMgr.Status.OKAY;

        for (uiDM dm : uiDM.values()) {

            DataMgr dataMgr = dm.get();

            if (!dataMgr.okay()) {

                status = DataMgr.Status.FAIL;

                log.error("Failed to init: " + dm);
            }
        }

        setStatus(status);

        log.info("Finished initializing UserInfoDM");
    }

    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {

        // Reports every uiDM constant as a dependency of this data manager.
        return EnumSet.allOf(uiDM.class);
    }

    /**
     * A null result here is what getAnyUserByCommProfileSetId treats as a user that is not local.
     */
    public Long getUserIdByCommProfileSetId(Long commProfileSetId) {

        UserSetDAO userSetDAO = (UserSetDAO) uiDM.USER_SET_DAO.get();

        return userSetDAO.getUserId(commProfileSetId);
    }

    
    /** Get the User object for the given comm profile set ID, locally or from any SM. */ 
    @SMConsole(parameterNames = "getAnyUserByCommProfileSetId", description = "Get the User object for the given csCommProfileSetId from any SM.")
    public User getAnyUserByCommProfileSetId(Long setId) {
    	String fcn_name = "getAnyUserByCommProfileSetId";

    	User user = null;
 
    	// The local user ID is tried first. The on-demand DAO is used both when no user ID is
    	// known locally and when the ID exists but UserDAO has no User record for it.
    	Long userId = getUserIdByCommProfileSetId(setId);
    	
       	if (userId != null) {
       		//user is a local user!
    		user  = getUser(userId);
    		if (user == null) {
    	    	if (log.isFinestEnabled()) log.finest(fcn_name +": userId " + userId + " has no local User record.  Calling the onDemandeDAO");
    	    	user  = UserInfoOnDemandDAO.getAnyUserByCommProfileSetId(setId);    			
    		}
    	} else {
    		//ok must be a remote user!!
    		if (log.isFinestEnabled()) log.finest(fcn_name +": user not local call OnDemandDAO");
    		user = UserInfoOnDemandDAO.getAnyUserByCommProfileSetId(setId);
    	}
    	
    	// Null only when the local lookup and the on-demand lookup both yield nothing.
    	return user;
    }
    
    /** Get the User object for the given CsUser ID */    
    @SMConsole(parameterNames = "getUser", description = "Get the User object for the given CsUser ID.")
    public User getUser(Long id) {
        return ((UserDAO) uiDM.USER_DAO.get()).getUser(id);
    }

    @SMConsole(parameterNames = "domain", description = "Get the CS domain ID for the given domain.")
    public Long getCSDomainId(String domain) {
        return ((CsDomainDAO) uiDM.CS_DOMAIN_DAO.get()).getCsDomainId(domain);
    }

    @SMConsole(parameterNames = "csDomainId", description = "Get the domain for the given CS domain ID.")
    public String getCSDomain(Long csDomainId) {
        return ((CsDomainDAO) uiDM.CS_DOMAIN_DAO.get()).getCsDomain(csDomainId);
    }
    
    /**
     * Returns null without querying when csDomainId is null, and also when the handle is not found
     * in that domain; otherwise returns the handle's comm profile set ID.
     */
    public Long getAnyCsCommProfileSetId(String handle, Long csDomainId) {
        if (csDomainId == null) {

            return null;
        }
        
		CsHandle csHandle = ((PPMCsHandleDAO) uiDM.PPMCs_HANDLE_DAO.get())
        		.getHandle(handle, csDomainId);

        if (csHandle != null) {

            return csHandle.getCsCommProfileSetId();
        } else {

            return null;
        }
    }

	@SMConsole(parameterNames = "sipEntityId", description = "Get the SIPEntity object corresponding to this Session Manager.")
    public Long getMySIPEntityId() {

        return ((AsmInstanceDAO) uiDM.ASM_INSTANCE_DAO.get()).getMySIPEntityId();
    }

    /**
     * Defaults to the IPv4 address family; a caller needing another family must use the
     * two-argument form.
     */
    public String getAddressForSipentityId(Long sipEntityId) {
        return getAddressForSipentityId(IPAddress.IPAddressFamily.IPV4,
                sipEntityId);
    }

    /**
     * Null when SIPEntityDAO has no entity for the ID; otherwise the entity's FQDN or IP address
     * for the requested family.
     */
    public String getAddressForSipentityId(IPAddress.IPAddressFamily family,
            Long sipEntityId) {
        SIPEntity sipEntity = ((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get())
                .getSIPEntity(sipEntityId);

        if (sipEntity != null) {

            return sipEntity.getFqdnoripaddr(family);

        } else {

            return null;
        }
    }

    /**
     * Same entity lookup as getAddressForSipentityId, but returns the entity's SIP FQDN, which
     * does not depend on an address family.
     */
    public String getSipFqdnForSipentityId(Long sipEntityId) {

        SIPEntity sipEntity = ((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get())
                .getSIPEntity(sipEntityId);

        if (sipEntity != null) {

            return sipEntity.getSIPFqdn();

        } else {

            return null;
        }
    }

    @SMConsole(parameterNames = "sipEntityId", description = "Get the ListenPort objects for the given SIPEntity ID.")
    public List<ListenPort> getListenPortsForSipEntityId(Long sipEntityId) {
        return ((SIPEntityDAO) uiDM.SIP_ENTITY_DAO.get())
                .getListenPorts(sipEntityId);
    }
    
    @SMConsole(parameterNames = "sipDomainId", description = "Get the domain for the given SIP domain ID.")
    public String getSIPDomain(Long sipDomainId) {
    	// Returns the DAO's canonical form of the domain; getActualSIPDomain below asks the same
    	// DAO for the actual domain instead.
    	return ((SIPDomainDAO) uiDM.SIP_DOMAIN_DAO.get())
    	.getCanonicalSIPDomain(sipDomainId);
    }
    
    @SMConsole(parameterNames = "sipDomainId", description = "Get the domain for the given SIP domain ID.")
    public String getActualSIPDomain(Long sipDomainId) {
    	return ((SIPDomainDAO) uiDM.SIP_DOMAIN_DAO.get())
    	.getActualSIPDomain(sipDomainId);
    }    

    /** Get the User Community ID for the parameter */
    @SMConsole(parameterNames = "setId", description = "Get the User Community ID for the parameter.")
    public Long getUserCommunityIdBySetId(Long setId) {

        return ((SetCommunityDAO) uiDM.SET_COMMUNITY_DAO.get())
                .getUserCommunityId(setId);
    }

    /** Get the ID of the User object corresponding to the parameters */
    @SMConsole(parameterNames = {
        "handle", "csDomainId"
    }, description = "Get the ID of the User object corresponding to the parameters.")
    public Long getUserIdByHandle(String handle, Long csDomainId) {
        // Two-step lookup: the handle and CS domain ID give a CsHandle, and its comm profile set
        // ID gives the user ID through UserSetDAO. Unlike getCsCommProfileSetId, a null csDomainId
        // is passed on to the DAO rather than answered with null.
        CsHandle csHandle = ((PPMCsHandleDAO) uiDM.PPMCs_HANDLE_DAO.get())
                .getHandle(handle, csDomainId);

        if (csHandle != null) {

            return getUserIdByCommProfileSetId(csHandle.getCsCommProfileSetId());

        } else {

            // Handle not found in this subdomain
            return null;
        }
    }

    /**
     * Same steps and results as getAnyCsCommProfileSetId: null for a null csDomainId or an unknown
     * handle, otherwise the handle's comm profile set ID.
     */
    public Long getCsCommProfileSetId(String handle, Long csDomainId) {
        if (csDomainId == null) {

            return null;
        }
        
		CsHandle csHandle = ((PPMCsHandleDAO) uiDM.PPMCs_HANDLE_DAO.get())
        		.getHandle(handle, csDomainId);

        if (csHandle != null) {

            return csHandle.getCsCommProfileSetId();
        } else {

            return null;
        }
    }

    /** Get the User Community ID for the parameters */
    @SMConsole(parameterNames = {
        "handle", "csDomainId"
    }, description = "Get the User Community ID for the parameters.")
    public Long getUserCommunityIdByHandle(String handle, Long csDomainId) {
        // Follows the handle's comm profile set ID to the user community ID through
        // SetCommunityDAO.
        CsHandle csHandle = ((PPMCsHandleDAO) uiDM.PPMCs_HANDLE_DAO.get())
                .getHandle(handle, csDomainId);

        if (csHandle != null) {

            return getUserCommunityIdBySetId(csHandle.getCsCommProfileSetId());
        } else {

            // Handle not found in this subdomain
            return null;
        }
    }
    
    /** Get the CommProfile of the AsmUser object corresponding to the parameters */
    @SMConsole(parameterNames = {
        "handle", "csDomainId"
    }, description = "Get the CommProfile of the AsmUser object corresponding to the parameters.")
    public AsmCommProfile getAnyCommProfileByHandle(String handle, Long csDomainId) {
    	
	    AsmCommProfile commProfile = null;
	
	    // The profile comes from getAnyCommProfileBySetId, which always asks the on-demand DAO;
	    // the result is null when the handle is unknown.
	    CsHandle csHandle = ((PPMCsHandleDAO) uiDM.PPMCs_HANDLE_DAO.get())
	    		.getHandle(handle, csDomainId);
	    
	    if (csHandle != null) {
	    	commProfile = getAnyCommProfileBySetId(csHandle.getCsCommProfileSetId());
	    }
	    		
	    return commProfile;
    }  
    
    @SMConsole(parameterNames = "setId", description = "Get the CommProfile of the CommProfileSet object corresponding to the parameters.")
    public AsmCommProfile getAnyCommProfileBySetId(long setId) {
        String fcn_name = "getAnyCommProfileBySetId";

	    // There is no local lookup first; the on-demand DAO is the only source here.
	    List<AsmCommProfile> commProfList = UserInfoOnDemandDAO.getAnyCommProfile(setId);
	    
	    AsmCommProfile commProfile = null;
	    
	    // A null or empty list gives null. With several profiles, for example three, a warning
	    // reports "3 cscommprofiles found" and the first element of the list is returned.
	    if ((commProfList == null) || (commProfList.isEmpty())) {
	    	//keep commProfile null!
	    } else {
	    	if (commProfList.size() > 1) {
	    		log.warn(fcn_name+": "+ commProfList.size() +" cscommprofiles found for setId " + setId);
	    	}
	    	commProfile = commProfList.get(0);
	    }
	    return commProfile;
    }   
    
    /**
     * Overload of getUser that finds the user by login name instead of by CsUser ID.
     */
    public User getUser(String loginName) {
        return ((UserDAO) uiDM.USER_DAO.get())
        	.getUserForLoginName(loginName);
    }
}
