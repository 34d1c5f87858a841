package com.jaltatia.zephyr.platform.dm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.BLDMEnumType;
import com.jaltatia.asm.datamgr.BusinessLogicDM;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.UserDomainAOR;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.client.UStoreNodeIdentifier;
import com.jaltatia.ustore.client.UserStoreClient;
import com.jaltatia.ustore.client.UserStoreFactory;
import com.jaltatia.ustore.client.objects.UserStoreException;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusInstance;
import com.jaltatia.zephyr.platform.dao.AusAssetDAO;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import com.jaltatia.zephyr.platform.dao.ClusterAttributeDAO;
import com.jaltatia.zephyr.platform.dao.GlobalParmDAO;
import com.jaltatia.zephyr.platform.dao.HttpCorsDAO;
import com.jaltatia.zephyr.platform.dao.NetworkDAO;
import com.jaltatia.zephyr.platform.dao.ZephyrCsHandleDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Business Logic Service DataMgr that implements PlatformService related business logic.
 */
public class PlatformServiceDM extends BusinessLogicDM implements UStoreNodeIdentifier {

    private final Logger log = AsmLogger.getLogger(PlatformServiceDM.class);

    /** Domain ID used for address types other than SIP, E.164 and XMPP */
    private static final Long DEFAULT_DOMAIN_ID = 50L;
   
    /** An enumeration of all the data managers used by this DM. */
    public enum PlatDM implements BLDMEnumType {
        /** AsmComm Profile DAO Map */
        ASM_COMMPROFILE_DAO(AsmCommProfileDAO.class),
        /** CS Domain DAO Map */
        CS_DOMAIN_DAO(CsDomainDAO.class),
        /** CS Handle DAO Map */
        CS_HANDLE_DAO(ZephyrCsHandleDAO.class),
        /** Set Community DAO Map */
        SET_COMMUNITY_DAO(SetCommunityDAO.class),
        /** SIP Entity DAO Map */
        SIP_ENTITY_DAO(SIPEntityDAO.class),
        /** AUS Asset DAO Map */
        AUS_ASSET_DAO(AusAssetDAO.class),
        /** User Community DAO Map */
        USER_COMMUNITY_DAO(UserCommunityDAO.class),
        /** AUS Instance DAO Map */
        AUS_INSTANCE_DAO(AusInstanceDAO.class),
        /** ASM Instance DAO Map */
        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        /** Cluster Attributes DAO Map */
        AUS_CLUSTER_DAO(ClusterAttributeDAO.class),
        /** HTTP CORS DAO Map */
        HTTP_CORS_DAO(HttpCorsDAO.class),
        /** Global Parm DAO Map */
        GLOBAL_PARM_DAO(GlobalParmDAO.class),
        /** Network DAO Map */
        NETWORK_DAO(NetworkDAO.class);

        /** The BLDM associated with this enum. */
        private Class<? extends DataMgr> subDM;

        /**
         * Creates a new enum entry.
         * 
         * @param dm
         *            the DM.
         */
        PlatDM(Class<? extends DataMgr> dm) {
            subDM = dm;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DataMgr get() {
            // The DAO is looked up through the factory on every call. Nothing is cached in the
            // enum except its class.
            return getFactory().getDataMgr(subDM);
        }
    }

    // Shared lazily created factory for this DM and its subclasses
    private static DMFactory factory;
    /**
     * The first call fetches the DMFactory singleton, and later calls reuse it for all PlatDM
     * lookups.
     */
    public static DMFactory getFactory() {
        if (factory == null) {        
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    /**
     * Shared by every instance and replaced on each init. It stays null on a management server, so
     * getDMUsages returns null there.
     */
    private static EnumSet<PlatformServiceDM.PlatDM> serviceDM = null;

    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return serviceDM;
    }

    @Override
    public void init() {
        // do not initialize associated DAOs in Management Server instances
        if (ZephyrDM.isMgmtServer()) {
            log.info("Skipping preload of DAOs on management server.");
            return;
        }
        // EnumSet.range follows declaration order, so this takes ASM_COMMPROFILE_DAO through
        // USER_COMMUNITY_DAO (seven DAOs) and leaves out the instance, cluster, CORS, global parm
        // and network DAOs. Reordering or inserting enum constants silently changes which DAOs are
        // preloaded.
        setServiceDM(EnumSet.range(PlatDM.ASM_COMMPROFILE_DAO, PlatDM.USER_COMMUNITY_DAO));
        if (DMUtilities.isAusInstance()) {
            // Only one of the two instance DAOs is preloaded, chosen by the role of this node. The
            // other is still created on first use through its getter.
            serviceDM.add(PlatDM.AUS_INSTANCE_DAO);
        } else {
            serviceDM.add(PlatDM.ASM_INSTANCE_DAO);
        }

        Status status = Status.OKAY;
        // Every DAO is checked even after a failure, so each failing one is logged before the
        // overall status is set to FAIL.
        for (PlatDM dm : serviceDM) {
            if (!dm.get().okay()) {
                status = Status.FAIL;
                log.error("Failed to init: " + dm);
            }
        }
        setStatus(status);
    }

    /**
     * Set the data managers used by this DM.
     * @param newServiceDM
     *            the data managers to be used.
     */
    private static void setServiceDM(EnumSet<PlatDM> newServiceDM) {
        serviceDM = newServiceDM;
    }

    /**
     * Get the data manager instance for Domain business objects.
     * @return the data manager instance.
     */
    protected CsDomainDAO getCsDomainDAO() {
        return (CsDomainDAO)PlatDM.CS_DOMAIN_DAO.get();
    }

    /**
     * Get the data manager instance for Network compute / routing resources.
     * @return the data manager instance.
     */
    protected NetworkDAO getNetworkDAO() {
        return (NetworkDAO)PlatDM.NETWORK_DAO.get();
    }

    /**
     * Get the data manager instance to access Handle business objects.
     * 
     * @return the data manager instance.
     */
    protected ZephyrCsHandleDAO getCsHandleDAO() {
        return (ZephyrCsHandleDAO)PlatDM.CS_HANDLE_DAO.get();
    }

    /**
     * Get the data manager instance to access ASM Comm Profile business objects.
     * @return the data manager instance.
     */
    protected AsmCommProfileDAO getAsmCommProfileDAO() {
        return (AsmCommProfileDAO)PlatDM.ASM_COMMPROFILE_DAO.get();
    }

    /**
     * Get the data manager instance to access ASM Instance business objects.
     * 
     * @return the data manager instance.
     */
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO)PlatDM.ASM_INSTANCE_DAO.get();
    }

    /**
     * Get the data manager instance to access AUS Asset business objects.
     * 
     * @return the data manager instance.
     */
    protected AusAssetDAO getAusAssetDAO() {
        return (AusAssetDAO)PlatDM.AUS_ASSET_DAO.get();
    }

    /**
     * Get the data manager instance to access AUS Instance business objects.
     * 
     * @return the data manager instance.
     */
    protected AusInstanceDAO getAusInstanceDAO() {
        return (AusInstanceDAO)PlatDM.AUS_INSTANCE_DAO.get();
    }

    /**
     * Get the data manager instance for Set (Community) business objects.
     * @return the data manager instance.
     */
    protected SetCommunityDAO getSetCommunityDAO() {
        return (SetCommunityDAO)PlatDM.SET_COMMUNITY_DAO.get();
    }

    /**
     * Get the data manager instance to access SIP Entity business objects.
     * 
     * @return the data manager instance.
     */
    protected SIPEntityDAO getSIPEntityDAO() {
        return (SIPEntityDAO)PlatDM.SIP_ENTITY_DAO.get();
    }

    /**
     * Get the data manager instance to access User Community business objects.
     * @return the data manager instance.
     */
    protected UserCommunityDAO getUserCommunityDAO() {
        return (UserCommunityDAO)PlatDM.USER_COMMUNITY_DAO.get();
    }

    /**
     * Get the UStore client to access data
     */
    protected UserStoreClient getUStoreClient() {
        return UserStoreFactory.getUserStoreRESTClient();
    }

    /**
     * Get the IPs (internal) for the home SMs of users 
     */
    @SMConsole (description = "Get the primary and secondary SM based on the " +
                        "user and domain and the resulting SIP Comm Profile", parameterNames = {"user", "domain"})
    public List<String> getUserHomeSMInstanceIPs(String user, String domain) {
        List<String> homeInstanceIPs = new ArrayList<String>();
        Long commProfSetId = getCommProfileSetId(user, domain);
        if (commProfSetId == null) {
            // An unprovisioned user or domain yields an empty list, not null.
            return homeInstanceIPs;
        }
        Long communityId = getSetCommunityDAO().getUserCommunityId(commProfSetId);
        List<Long> asmInstanceIdList = getUserCommunityDAO().getUserCommAsmInstanceIds(communityId);
        for (Long asmInstanceId : asmInstanceIdList) {
            // This returns each instance's management access point host name.
            // getUserHomeASMSipEntityIPs returns the SIP entity addresses instead.
            homeInstanceIPs.add(getAsmInstanceDAO().getAsmInstance(asmInstanceId).getManagementAccessPointHostName());
        }
        return homeInstanceIPs;
    }

    /**
     * Get the SIP Entity addresses for the home SMs of users 
     */
    @SMConsole (description = "Get the primary and secondary SM based on the " +
            "user and domain and the resulting SIP Comm Profile", parameterNames = {"user", "domain"})
    public List<String> getUserHomeASMSipEntityIPs(String user, String domain) {
        List<String> homeInstanceIPs = new ArrayList<String>();
        List<Long> entityIds = getHomeASMSipEntityIds(user, domain);
        for (Long id : entityIds) {
            SIPEntity se = getSIPEntityDAO().getSIPEntity(id);
            // Missing SIP entities are skipped, so the result can be shorter than the list of home
            // instance IDs.
            if (se != null) {
                homeInstanceIPs.add(se.getFqdnoripaddr());
            }
        }
        return homeInstanceIPs;
    }

    /**
     * Get the CommProfile for the given user and domain
     * 
     * @return the ID of the joined (set) CommProfile
     */
    public Long getCommProfileSetId(String user, String domain) {

        // The guard skips building the message string when finest logging is off.
        if (log.isFinestEnabled()) {
            log.finest("getCommProfileSetId ENTER : User is " + user + " and domain is " + domain);
        }
        
        Long csDomainId = getCsDomainDAO().getCsDomainId(domain);
        // The address type comes from the first character of user, so user must be non-null and
        // non-empty. This runs before the domain check, even for an unprovisioned domain.
        AddressType addressType = getAddressType(user);

        if (csDomainId != null) {
            CsHandle csHandle = getCsHandleDAO().getHandle(user, domain, addressType, csDomainId);
            
            // A null handle means the user is not provisioned in this domain with that address
            // type.
            if (csHandle != null) {
                log.finest("getCommProfileSetId EXIT : csHandle not null");
                return csHandle.getCsCommProfileSetId();
            }
        } else {
            if (log.isFinestEnabled()) {
                log.finest("getCommProfileSetId EXIT : Queried domain '" + domain + "' for user '" + user +
                       "' is not provisioned!");
            }
        }
        log.finest("getCommProfileSetId EXIT : Returning null");

        return null;
    }

    public Long getCommProfileSetId(String user, String domain, AddressType addressType) {

        if (log.isFinestEnabled()) {
            log.finest("getCommProfileSetId ENTER : User is " + user + ", domain is " + domain + " and addressType = " + addressType);
        }

        Long csDomainId = null;
        
        if (addressType == null) {
            // A null type falls back to the two-argument lookup, which infers SIP or E.164 from
            // the leading character of user.
            return getCommProfileSetId(user, domain);
        } else if (addressType == AddressType.JALTATIA_SIP || addressType == AddressType.JALTATIA_E164 || addressType == AddressType.JALTATIA_XMPP) {
            // Only SIP, E.164 and XMPP handles are scoped to a provisioned domain. For these, an
            // unknown domain gives a null ID and the method returns null.
            csDomainId = getCsDomainDAO().getCsDomainId(domain);
        } else {
            // Other address types use the fixed domain ID, so the domain name need not be
            // provisioned. On this path csDomainId is never null.
            csDomainId = DEFAULT_DOMAIN_ID;
        }

        if (csDomainId != null) {
            CsHandle csHandle = getCsHandleDAO().getHandle(user, domain, addressType, csDomainId);
            
            if (csHandle != null) {
                log.finest("getCommProfileSetId EXIT : csHandle not null");
                return csHandle.getCsCommProfileSetId();
            }
        } else {
            if (log.isFinestEnabled()) {
                log.finest("getCommProfileSetId : Queried domain '" + domain + "' for user '" + user +
                       "' is not provisioned!");
            }
        }
        
        log.finest("getCommProfileSetId EXIT : Returning null");
        return null;
    }

    /**
     * Get the ASM SipEntity Ids - the user's home SMs. 
     * @param commProfileSetId (CP Set identifier)
     */
    public List<Long> getHomeASMSipEntityIds(Long commProfileSetId) {
        List<Long> sipEntityIdList = new ArrayList<Long>();
        Long userCommunityId = getSetCommunityDAO().getUserCommunityId(commProfileSetId);
        // A set with no user community yields an empty list, which is the non-SIP user case.
        if (userCommunityId != null) {
            List<Long> asmInstanceIdList = getUserCommunityDAO().getUserCommAsmInstanceIds(userCommunityId);
            // All instances are loaded once and looked up by ID, rather than one DAO call per home
            // instance.
            Map<Long, Instance> instanceMap = getAsmInstanceDAO().getAllAsmInstances();
            for(Long instanceId : asmInstanceIdList) {
                sipEntityIdList.add(instanceMap.get(instanceId).getSipEntityId());
            }
        }
        return sipEntityIdList;
    }
    
    /**
     * Get the ASM SipEntity Ids - the user's home SMs. 
     * @param user (user portion of a user@domain identity)
     * @param domain (domain portion of a user@domain identity)
     */
    @SMConsole (parameterNames = {"user", "domain"}, 
                description = "Get IDs of SIPEntities for Session Managers " +
                                "in the User Community for the given user@domain.")
    public List<Long> getHomeASMSipEntityIds(String user, String domain) {
        return getHomeASMSipEntityIds(getCommProfileSetId(user, domain));
    }


    /**
     * Get the my instance IP address - the match of the provisioned instance against (eth0) the management access point. 
     * @return ipAddr of the AUS/ASM Instance matching the management access point (eth0)
     */
    @SMConsole (description="Get my instance IP address - the match of the " +
    		"provisioned instance (ASM/AUS) against the manangement access point eth (eth0)")
    public String getMyInstanceIP() {
        String myIp = null;
        // The node role selects which instance DAO is asked. The result is null when no
        // provisioned instance matches this node.
        if (DMUtilities.isAusInstance()) {
            AusInstance instance = getAusInstanceDAO().getMyAusInstance();
            myIp = (instance == null) ? null : instance.getManagementAccessPointHostName();
        } else {
            AsmInstance instance = getAsmInstanceDAO().getMyAsmInstance();
            myIp = (instance == null) ? null : instance.getManagementAccessPointHostName();
        }
        return myIp;
    }

    /**
     * Get the my instance IPv6 address - the match of the provisioned instance against (eth0) the management access point. 
     * @return IPv6 address of the AUS Instance matching the management access point (eth0)
     */
    @SMConsole (description="Get my instance IPv6 address - the match of the " +
            "provisioned instance against the manangement access point eth (eth0)")
    public String getMyInstanceIPv6() {
        // Always reads the AUS instance DAO, whatever the role of this node.
        AusInstance instance = getAusInstanceDAO().getMyAusInstance();
        return (instance == null) ? null : instance.getManagementAccessPointHostNameIPV6();
    }

    /**
     * Query the UStore instances for a data attribute based on the UStore instances assigned to the user. 
     * @param user (user portion of user@domain)
     * @param domain (domain portion of user@domain)
     * @param path (json object/attribute path in store)
     * @return Data as a string (json primitive)
     * @throws UserStoreException thrown if query issue with the UStore servers (e.g., not reachable)
     */
    @SMConsole (description="Get data from the User Store basing the query on " +
    		"the user's UStore instances (primary and secondary SMs).  Optionally, " +
    		"the hosts may be inputted to identify which nodes to query.", 
    		parameterNames = {"user", "domain", "path", "hosts"})
    public String getUserStoreData(String user, String domain, String path, String ... hosts) 
                            throws UserStoreException {
        return getUserStoreData(new UserDomainAOR(user, domain), path, hosts);
    }
    
    /**
     * Get some data (a primitive) from the content store as a string
     * @param aor (user, domain)
     * @param path the json object path to the data
     * @return String - the data
     */
    public String getUserStoreData(UserDomainAOR aor, String path, String ... hosts) throws UserStoreException {
        String attribute = null;
        if (log.isFinestEnabled()) {
            log.finest("getUserStoreData: Retrieving data from UStore instances for " + aor + " on path " + path);
        }
        UserStoreClient client = getUStoreClient();
        // With no client available the result is null, the same as when the data itself is absent.
        if (client == null) {
            return null;
        }
        attribute = client.getData(String.class, aor.getUri(), path, hosts);
        return attribute;
    }
    
    /**
     * Store some data into the user store
     * @param user (user portion of user@domain)
     * @param domain (domain portion of user@domain)
     * @param path (json object/attribute path in store)
     * @param data (json primitive to be stored)
     * @throws UserStoreException thrown if query issue with the UStore servers (e.g., not reachable).
     */
    @SMConsole (description = "Store some data into the User Store",
                parameterNames = {"user", "domain", "path", "data", "hosts"})
    public void setUserStoreData(String user, String domain, String path, String data, String ... hosts) 
                                throws UserStoreException {
        String aorStr = createAOR(user,domain);
        UserStoreClient client = getUStoreClient();
        // With no client available nothing is stored and no exception is raised.
        if (client == null) {
            return;
        }
        client.storeData(aorStr, path, data, hosts);
    }

    /**
     * Basic Util to make a AOR from user and domain
     * @param user (user)
     * @param domain (domain)
     * @return String - the FQ AOR: user@domain
     */
    protected String createAOR(String user, String domain) {
        return user + "@" + domain;
    }

    /**
     * Get the ASM Comm Profile for a CP set id. 
     * @param commProfileSetId (the ID of the CP subscription/set)
     * @return the AsmCommProfile
     */
    public AsmCommProfile getAsmCommProfile(Long commProfileSetId) {
        return getAsmCommProfileDAO().getAsmCommProfileBySetId(commProfileSetId);
    }

    protected List<String> getRandomizedASMSipEntityList(Integer maxNonSIPEntries) {
        List<String> seList = new ArrayList<String>();
        for (Instance instance : getAsmInstanceDAO().getAllAsmInstances().values()) {
        	// Branch instances are never offered as fallback hosts. Instances whose SIP entity is
        	// missing are also dropped.
        	if (!instance.isBranch()){
	            SIPEntity se = getSIPEntityDAO().getSIPEntity(instance.getSipEntityId());
	            if (se != null) {
	                seList.add(se.getFqdnoripaddr());
	            }
        	}
        }
        // The order changes on every call, so callers must not rely on a stable ordering of the
        // fallback hosts.
        Collections.shuffle(seList);
        // A null cap means no limit. With 5 entries and a cap of 2, the first 2 of the shuffled
        // list are returned as a subList view backed by seList.
        if (maxNonSIPEntries != null && seList.size() > maxNonSIPEntries) {
            return seList.subList(0, maxNonSIPEntries);
        }
        return seList;
    }

    /**
     * @param aorURI (user@domain)
     * @return if it is a non-SIP user.  If the user is not provisioned, null is returned. 
     */
    public Boolean isNonSIPUser (String aorURI) {
        UserDomainAOR aor = new UserDomainAOR(aorURI);
        Long cpSetId = getCommProfileSetId(aor.getUser(), aor.getDomain());
        if (cpSetId != null) {
            Long userCommunityId = getSetCommunityDAO().getUserCommunityId(cpSetId);
            // A provisioned user whose comm profile set has no user community counts as non-SIP
            // (true). One with a community gives false, and an unprovisioned user gives null.
            return (userCommunityId == null);
        }
        return null;
    }

    /**
     * Get the ordered User Store IP addresses for which the AOR is assigned - SIP Entity. 
     * The aor is of the form 'user@domain'.  If the user is a non-SIP user, maxNonSIPEntries is applied
     * @param aorURI
     * @return SIP Entity IPs for the user. 
     */
    @SMConsole (description = "Get the ordered User Store IP addresses for " +
                        "which the AOR is assigned - SIP Entity.  The aor " +
                        "is of the form 'user@domain'.  If the user is a " +
                        "non-SIP user, maxNonSIPEntries is applied.",
                        parameterNames = {"aor", "maxNonSIPEntries "})
    public String[] getOrderedUStoreIPs(String aorURI, Integer maxNonSIPEntries) {
        UserDomainAOR aor = new UserDomainAOR(aorURI);
        // Get list of user's ASMs and convert them to SIP Entity IPs
        List<String> hostList = getUserHomeASMSipEntityIPs(aor.getUser(), aor.getDomain());
        // isNonSIPUser returns null for an unprovisioned user. Boolean.TRUE.equals treats that as
        // false, so such a user gets an empty array rather than the random fallback.
        if (hostList.size() == 0 && Boolean.TRUE.equals(isNonSIPUser(aorURI))) {
            hostList = getRandomizedASMSipEntityList(maxNonSIPEntries);
        }
        if (log.isFinestEnabled()) {
            log.finest("getOrderedUStoreIPs: For aorURI=" + aorURI + ", the authoritative SMs are " + hostList);
        }
        // May return an empty array when the user has no home SMs and does not qualify for the
        // fallback.
        return hostList.toArray(new String[0]);
    }

    /**
     * Check to see if the user whose addresses is analyzed / format is an E164 or SIP URI
     * @param user
     * @return Jaltatia Address type
     */
    protected AddressType getAddressType(String user) {
        // A leading '+' marks an E.164 number. Every other form is treated as a SIP user part, and
        // an empty string throws.
        if (user.charAt(0) == '+') {
            return AddressType.JALTATIA_E164;
        } else {
            return AddressType.JALTATIA_SIP;
        }
    }
}
