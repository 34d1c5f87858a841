/*
 * A facade over the platform's data-access managers, each fetched by class through the inherited
 * getDataMgr. init builds a fixed list of sub-managers up front, links the asset manager to the
 * instance DAO class and sets the status to OKAY, but does nothing at all when the JVM runs as the
 * management server. Most public methods pass straight through to one DAO. A few combine DAOs: the
 * node's own SIP entity is found by an id taken from the instance DAO, and its entity links are
 * gathered per transport. Two static fields, the factory and the management-server flag, are
 * filled in on first use and then reused for the life of the class.
 */
package com.jaltatia.zephyr.platform.dm;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.AssetDM;
import com.jaltatia.asm.datamgr.BLDMEnumType;
import com.jaltatia.asm.datamgr.BusinessLogicDM;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.objectapi.EntityLink;
import com.jaltatia.asm.datamgr.objectapi.EntityLinkTable;
import com.jaltatia.asm.datamgr.objectapi.InstanceMonitoringParameters;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.collaboration.data.dao.UserDataDAO;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusInstance;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusServiceLicense;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthenticationDetails;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationClientScope;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationUserScope;
import com.jaltatia.zephyr.platform.dal.api.objectapi.EventCatalog;
import com.jaltatia.zephyr.platform.dao.AgentDetailsDAO;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceLicenseDao;
import com.jaltatia.zephyr.platform.dao.AuthenticationDetailsDAO;
import com.jaltatia.zephyr.platform.dao.AuthorizationCertDetailsDAO;
import com.jaltatia.zephyr.platform.dao.AuthorizationDetailsDAO;
import com.jaltatia.zephyr.platform.dao.AuthorizationServiceDAO;
import com.jaltatia.zephyr.platform.dao.ClientFeatureDAO;
import com.jaltatia.zephyr.platform.dao.ClusterAttributeDAO;
import com.jaltatia.zephyr.platform.dao.CommunicationAddressDAO;
import com.jaltatia.zephyr.platform.dao.EventCatalogDAO;
import com.jaltatia.zephyr.platform.dao.HttpCorsByClusterDAO;
import com.jaltatia.zephyr.platform.dao.HttpCorsDAO;
import com.jaltatia.zephyr.platform.dao.LdapAttributeDetailsDAO;
import com.jaltatia.zephyr.platform.dao.LdapConfigDAO;
import com.jaltatia.zephyr.platform.dao.MailboxDetailsDAO;
import com.jaltatia.zephyr.platform.dao.MediaServerDAO;
import com.jaltatia.zephyr.platform.dao.ReliableEventingDAO;
import com.jaltatia.zephyr.platform.dao.StationDetailsDAO;

import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZephyrDM extends BusinessLogicDM {
	/**
	 * Stays null until getFactory is first called, then holds the shared DMFactory instance.
	 */
	private static DMFactory factory;
	/**
	 * Name of the JVM system property that isMgmtServer reads; its value is compared
	 * case-insensitively against MGMT_SERVER.
	 */
	private static final String SERVER_PROPERTY_KEY = "server";
	private static final String MGMT_SERVER = "Management";
	/**
	 * Passed as the last constructor argument of InstanceMonitoringParameters in
	 * getMyInstanceMonitoringParameters, fixed at 1 rather than read from the instance record like
	 * the other values.
	 */
	private static final int OK_RESPONSES_MARKING_UP = 1;
	/**
	 * Boxed so that null can mean "not yet computed"; once set, later changes to the system
	 * property are not seen.
	 */
	private static Boolean isMgmtServer = null;
	
	
	/**
	 * Fetches DMFactory.getInstance() once and caches it; AusDM.get resolves its sub-managers
	 * through this factory rather than through an instance of this class.
	 */
	public static DMFactory getFactory() {
		if (factory == null) {
			factory = DMFactory.getInstance();
		}
		
		return factory;
	}

	/**
	 * Computes the flag on the first call and returns the cached value afterwards. For example,
	 * -Dserver=management or -Dserver=MANAGEMENT gives true, while an absent property or any other
	 * value such as "Media" gives false.
	 */
	public static boolean isMgmtServer() {
    	if (isMgmtServer != null) {
    		return isMgmtServer;
    	}
    	String serverType =  System.getProperty(SERVER_PROPERTY_KEY);

        // The null check makes a missing property mean "not management" instead of throwing on
        // equalsIgnoreCase.
        if ((serverType != null) && (serverType.equalsIgnoreCase(MGMT_SERVER))) {
            isMgmtServer = true;
        }
        else {
        	isMgmtServer = false;
        }
        
    	return isMgmtServer;
        
	}	
	/**
	 * Lists the sub-managers that init creates, in order; it covers more classes than the AusDM
	 * enum, for example LdapConfigDAO, AuthorizationServiceDAO and the authentication and
	 * certificate DAOs.
	 */
	@SuppressWarnings("rawtypes")
	final private List<Class> ausDAOs = Arrays.asList(
		  AusInstanceDAO.class
		, AusServiceDAO.class
		, SIPEntityDAO.class
 		, EntityLinkTableDAO.class
		, AssetDM.class
		, UserDataDAO.class
		, AusServiceLicenseDao.class
		, ClusterAttributeDAO.class
		, HttpCorsDAO.class
		, EventCatalogDAO.class
		, HttpCorsByClusterDAO.class
		, LdapConfigDAO.class
		, AuthorizationServiceDAO.class
		, AuthenticationDetailsDAO.class
		, AuthorizationCertDetailsDAO.class
		, LdapAttributeDetailsDAO.class
	);

	/**
	 * A final method, so subclasses cannot change this start-up sequence.
	 */
	@SuppressWarnings("unchecked")
	public final void init() {
		// On the management server the method returns before any sub-manager is built, and the
		// status is left as it was.
		if (isMgmtServer()) {
			return;
		}
    	// Construct the SMControlledDataMgrs now, 
        // instead of being lazy with them...
        for (Class<?> c : ausDAOs) {
            // The returned manager is thrown away; the call is made only so each listed class is
            // created during init rather than at first use.
            getDataMgr( c );
        }
        // Runs after the loop, so AssetDM already exists; it tells the asset manager which class
        // represents the instance record.
        getDataMgr( AssetDM.class).setMyInstanceClass( AusInstanceDAO.class );
        // Reached only after every getDataMgr call above returns, so an exception during
        // construction leaves the status unset.
        setStatus(Status.OKAY);
    }
	
	/**
	 * Each getter from here on resolves its DAO by class through getDataMgr. DAOs missing from
	 * ausDAOs, such as CommunicationAddressDAO or MediaServerDAO, are first requested here rather
	 * than in init.
	 */
	protected final AusServiceLicenseDao getAusServiceLicenseDao() { 
		return getDataMgr( AusServiceLicenseDao.class );
	}
	
	protected final SIPEntityDAO getSIPEntityDAO() {
        return getDataMgr( SIPEntityDAO.class);
    }
	/**
	 * The SMConsole annotation exposes the method on the management console under the given
	 * description.
	 */
	@SMConsole(description = "Get User Data DAO")
	public final UserDataDAO getUserDataDAO() {
		return getDataMgr( UserDataDAO.class );
	}
	
	@SMConsole(description = "Get Cluster Attribute DAO")
	public final ClusterAttributeDAO getClusterAttributeDAO() {
		return getDataMgr( ClusterAttributeDAO.class );
	}
	
	@SMConsole(description = "Get Event Catalog DAO")
	public final EventCatalogDAO getEventCatalogDAO() {
		return getDataMgr( EventCatalogDAO.class );
	}
	@SMConsole(description = "Get Comm Address DAO")
	public final CommunicationAddressDAO getCommunicationAddressDAO() {
		return getDataMgr( CommunicationAddressDAO.class );
	}
	@SMConsole(description = "Get Agent Details DAO")
	public final AgentDetailsDAO getAgentDetailsDAO() {
		return getDataMgr( AgentDetailsDAO.class );
	}
	@SMConsole(description = "Get Station Details DAO")
	public final StationDetailsDAO getStationDetailsDAO() {
		return getDataMgr( StationDetailsDAO.class );
	}
	@SMConsole(description = "Get Mailbox Details DAO")
	public final MailboxDetailsDAO getMailboxDetailsDAO() {
		return getDataMgr( MailboxDetailsDAO.class );
	}
	@SMConsole(description = "Get Authorization Scope DAO")
	public final AuthorizationDetailsDAO getAuthorizationDetailsDAO() {
		return getDataMgr( AuthorizationDetailsDAO.class );
	}
	
	@SMConsole(description = "Get client features DAO")
	public final ClientFeatureDAO getClientFeatureDAO() {
		return getDataMgr( ClientFeatureDAO.class );
	}
	
	@SMConsole(description = "Get the Media Sever DAO")
	public final MediaServerDAO getMediaServerDAO() {
		return getDataMgr( MediaServerDAO.class );
	}
	
	protected final EntityLinkTableDAO getEntityLinkTableDAO() {
		return getDataMgr(EntityLinkTableDAO.class);
	}
	
	public final AusInstanceDAO getAusInstanceDAO() {
		return getDataMgr( AusInstanceDAO.class );
	}
	
	public final AuthorizationServiceDAO getAuthorizationServiceDAO() {
		return getDataMgr( AuthorizationServiceDAO.class );
	}
	
	@SMConsole(description = "Get Authentication Details DAO")
	public final AuthenticationDetailsDAO getAuthenticationDetailsDAO() {
		return getDataMgr( AuthenticationDetailsDAO.class );
	}
	@SMConsole(description = "Get Authentication Details DAO")
	public final AuthorizationCertDetailsDAO getAuthorizationCertDetailsDAO() {
		return getDataMgr( AuthorizationCertDetailsDAO.class );
	}
    
    /**
     * Asks the certificate details DAO for the authorization service app ID of the current node.
     */
    @SMConsole(description = "Get authorization service app ID of the current node")
    public String getAuthServiceAppId() {
        return getAuthorizationCertDetailsDAO().getAuthServiceAppId();
    }
    
    @SMConsole(description = "Get RSA public key for the current node")
    public RSAPublicKey getRSAPublicKey() {
        return getAuthorizationCertDetailsDAO().getRSAPublicKey();
    }
    
    /**
     * Unlike getRSAPublicKey, which returns the current node's key, this looks the key up for the
     * app ID the caller passes in.
     */
    @SMConsole(description = "Get RSA Public key for the input authorization service app ID")
    public RSAPublicKey getRSAPublicKeyWithAuthServiceAppId(String authServiceAppId) {
        return getAuthorizationCertDetailsDAO().getRSAPublicKey(authServiceAppId);
    }
    
    @SMConsole(description = "Get certificate for the current node")
    public String getCertificate() {
        return getAuthorizationCertDetailsDAO().getCertificate();
    }
	
    @SMConsole(description = "Get LDAP Attribute Details DAO")
	public final LdapAttributeDetailsDAO getLdapAttributeDetailsDAO() {
		return getDataMgr( LdapAttributeDetailsDAO.class );
	}
    
	/**
	 * Delegates to the LDAP attribute DAO for the attribute configured as the login name.
	 */
	@SMConsole(description = "Get Ldap attribute for the login name")
    public String getLdapAttributeForLoginName() {
        return getLdapAttributeDetailsDAO().getLdapAttributeForLoginName();
    }	

    /**
     * Goes through getAuthenticationDetailsDAO, so it reaches the same DAO instance that init
     * created.
     */
    @SMConsole(description = "Get Authentication Details")
    public final AuthenticationDetails getAuthenticationDetails() {
        return getAuthenticationDetailsDAO().getAuthenticationDetails();
    }
    

    public final ReliableEventingDAO getReliableEventingDAO() {
        return getDataMgr( ReliableEventingDAO.class );
    }
    
    @SMConsole(description = "Get Service Details")
    public final AusServiceDAO getAusServiceDAO() {
        return getDataMgr( AusServiceDAO.class );
    }

    public final LdapConfigDAO getLdapConfigDao() {
        return getDataMgr( LdapConfigDAO.class );
    }   
    
	/**
	 * Works in two steps: the instance DAO supplies this node's SIP entity id, then the SIP entity
	 * DAO looks up the entity with that id.
	 */
	public final SIPEntity getMySIPEntity() {    	
        return getSIPEntityDAO().getSIPEntity(getMySIPEntityId());
    }
    
    public final Long getMySIPEntityId() {
        return getAusInstanceDAO().getMySIPEntityId();
    }
	    
	/**
	 * Returns a list because more than one SIP entity can share an address.
	 */
	public final List<SIPEntity> getSIPEntityByAddress(String address) {
		return getSIPEntityDAO().getSIPEntityByAddress(address);		
	}
    

	/**
	 * @return the instance details.
	 */
	@SMConsole(description = "Get the AusInstance object for this AUS Instance")
	public final AusInstance getMyAusInstance() {
		return getAusInstanceDAO().getMyAusInstance();
	}

	public final Map<Long, SIPEntity> getAllSipEntities() {
        return getSIPEntityDAO().getAllSIPEntities();
    }
	/**
	 * Collects this node's entity links for the three transports into one new list.
	 */
	public final List<EntityLink> getEntityLinkList() {
		// Assigning the Long returned by getMySIPEntityId to a primitive long unboxes it, so a
		// null id throws NullPointerException here.
		long instanceId = getMySIPEntityId();
		
        EntityLinkTable entityLinkTable = getEntityLinkTableDAO().getEntityLinkTable(instanceId);
        // A fresh LinkedList is filled, so adding to or removing from the returned list does not
        // touch the link table's own lists.
        List<EntityLink> entityLinks = new LinkedList<EntityLink>();
        // The order of these calls fixes the result order: tls first, then tcp, then udp. For
        // example, two tls links and one udp link give three entries, with the two tls links
        // first.
        entityLinks.addAll(entityLinkTable.getEntityLinks("tls"));
        entityLinks.addAll(entityLinkTable.getEntityLinks("tcp"));
        entityLinks.addAll(entityLinkTable.getEntityLinks("udp"));
        return entityLinks;
    }
    /**
     * Copies the monitoring flag, proactive and reactive intervals and retry count from this
     * node's instance record, and adds the fixed OK-response count.
     */
    @SMConsole(description = "Get Instance Monitoring Parameters")
    public final InstanceMonitoringParameters getMyInstanceMonitoringParameters() {
    	final AusInstance aus = this.getMyAusInstance();
    	return new InstanceMonitoringParameters( aus.getIs_monitoring(),
    			aus.getMonitor_proactive_secs(),
    			aus.getMonitor_reactive_secs(),
    			aus.getMonitor_retries(),
    			OK_RESPONSES_MARKING_UP);
    }
    /**
     * Uses this node's link table but filters it by a peer SIP entity id, not by transport as
     * getEntityLinkList does.
     */
    public final List<EntityLink> getEntityLinks(Long aSipEntityId) {
    	return getEntityLinkTableDAO().getEntityLinkTable(this.getMySIPEntityId()).getEntityLinks(aSipEntityId);
    }
    /**
     * Takes a primitive long, so callers cannot pass null; getMySIPEntity looks up the current
     * node's entity through the same DAO call.
     */
    public final SIPEntity getSipEntity( long aSipEntityId ) {
    	return getSIPEntityDAO().getSIPEntity(aSipEntityId);
    }
	/**
	 * Registers the same listener with three DAOs, so it hears about changes to the instance
	 * record, the entity link table and the SIP entities.
	 */
	public final void registerListener( DMListener listener ) {
		getAusInstanceDAO().registerListener(listener);
		getEntityLinkTableDAO().registerListener(listener);
		getSIPEntityDAO().registerListener(listener);
	}

    // Wrapper enum naming the sub-DMs this DM uses, resolved through the DM factory.
    public enum AusDM implements BLDMEnumType {
        AUS_INSTANCE_DAO( AusInstanceDAO.class ),
        SIP_ENTITY_DAO( SIPEntityDAO.class ),
        ENTITY_LINK_TABLE_DAO( EntityLinkTableDAO.class ),    		
		USER_DATA_DAO( UserDataDAO.class ),    		
		Cluster_Attribute_DAO( ClusterAttributeDAO.class ),
		HTTP_CORS_DAO (HttpCorsDAO.class),
		HTTP_CORS_BY_CLUSTER_DAO (HttpCorsByClusterDAO.class),
		EVENT_CATALOG_DAO( EventCatalogDAO.class ),    		
		Asset_DM( AssetDM.class ),    		
		SERVICE_LICENSE_DAO( AusServiceLicenseDao.class ),
        AUS_SERVICE_DAO( AusServiceDAO.class );
        
        /**
         * Holds only the class; get asks the factory for the manager every time instead of keeping
         * a reference.
         */
        private final Class<? extends DataMgr> subDM;
        
        private AusDM( Class<? extends DataMgr> dm ) {
            subDM = dm;
        }
        
        /**
         * Resolves through the static shared factory, so it works without an instance of ZephyrDM.
         */
        public DataMgr get() {
            return getFactory().getDataMgr(subDM);
        }
        
    }
    
    /**
     * Reports every AusDM constant as a usage of this data manager.
     */
    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(AusDM.class);
    }

    /**
     * A public, console-exposed alias for the protected getAusServiceLicenseDao; the license and
     * token methods below all go through it.
     */
    @SMConsole(description = "Get Service License DAO")
    public final AusServiceLicenseDao getServiceLicenseDAO() {
        return getAusServiceLicenseDao();
    }
    
    /**
     * Returns a boxed Boolean straight from the license DAO; ServiceNotFoundException from the DAO
     * is passed on to the caller.
     */
    @SMConsole(description = "Get token status")
    public Boolean hasValidToken(String serviceName, String serviceVersion) throws ServiceNotFoundException {
        return getServiceLicenseDAO().hasValidToken(serviceName, serviceVersion);
    }
    
    /**
     * Returns the token status of each version of the named service, as produced by the license
     * DAO.
     */
    @SMConsole(description = "Get All token status")
    public Map<String, Boolean> getTokenStatusForAllVersions(String serviceName) throws ServiceNotFoundException {
        return getServiceLicenseDAO().getTokenStatusForAllVersions(serviceName);
    }
    
    @SMConsole(description = "Get license mode")
    public String getLicenseMode(String serviceName, String serviceVersion) throws ServiceNotFoundException {
        return getServiceLicenseDAO().getLicenseMode(serviceName, serviceVersion);
    }
    
    @SMConsole(description = "Get all license mode")
    public Map<String, String> getLicenseModeForAllVersions(String serviceName) throws ServiceNotFoundException {
        return getServiceLicenseDAO().getLicenseModeForAllVersions(serviceName);
    }
    
    @SMConsole(description = "Get all the AusServiceLicense data based on the database.")
    public Map<Long, AusServiceLicense> getAllAusLicenses() {
        return getServiceLicenseDAO().getAllAusLicenses();
    }

    /**
     * Returns the DAO's license map as is, with String keys on both levels and String values.
     */
    @SMConsole(description = "Get license map")
    public Map<String, Map<String, String>> getLicenseMap() {
        return getServiceLicenseDAO().getLicenseMap();
    }
    
    @SMConsole(description = "Get token map")
    public Map<String, Map<String, Boolean>> getTokenMap() {
        return getServiceLicenseDAO().getTokenMap();
    }
    
    /**
     * Passes through to the event catalog DAO; the two getEventDefinitions overloads below narrow
     * the lookup by family, or by family and event type.
     */
    @SMConsole(description = "Get the list of all events")
    public List<EventCatalog> getEventList() {
    	return getEventCatalogDAO().getEventList();
    }
    
    @SMConsole(description = "Get list of events of specified family")
    public List<EventCatalog> getEventDefinitions(String family) {
    	return getEventCatalogDAO().getEventDefinitions(family);
    }	
    
    @SMConsole(description = "Get the events of specified family and type")
    public List<EventCatalog> getEventDefinitions(String family, String eventType) {
    	return getEventCatalogDAO().getEventDefinitions(family,eventType);
    }
    
    /**
     * Looks up by user ID; the station, mailbox and communication-address methods below follow the
     * same pattern, each through its own DAO.
     */
    @SMConsole(description = "Get the agent numbers of a user")
    public List<String> getAgentExtensions(Long userId) {
    	return getAgentDetailsDAO().getAgentExtensions(userId);
    }
    
    @SMConsole(description = "Get the station numbers of a user")
    public List<String> getStationExtensions(Long userId) {
    	return getStationDetailsDAO().getStationExtensions(userId);
    }
    
    @SMConsole(description = "Get the mailbox numbers of a user")
    public List<String> getMailboxNumbers(Long userId) {
    	return getMailboxDetailsDAO().getMailboxNumbers(userId);
    }
    
    @SMConsole(description = "Get comm addresses of user ID")
    public List<String> getCommAddresses(Long userId) {
    	return getCommunicationAddressDAO().getCommAddresses(userId);
    }
    
    /**
     * Scopes are looked up by login name, while getClientScopes below looks them up by client
     * application ID.
     */
    @SMConsole(description = "Get user scopes")
    public List<AuthorizationUserScope> getUserScopes(String loginName) {
    	return getAuthorizationDetailsDAO().getUserScopes(loginName);
    }
    
    @SMConsole(description = "Get client scopes")
    public List<AuthorizationClientScope> getClientScopes(String clientAppId) {
    	return getAuthorizationDetailsDAO().getClientScopes(clientAppId);
    }
    
    @SMConsole(description = "Get base dn of user")
    public String getBaseDN(String loginName) {
    	return getAuthorizationDetailsDAO().getBaseDN(loginName);
    }
    
    @SMConsole(description = "Get data source of user")
    public String getDataSourceForUser(String loginName) {
    	return getAuthorizationDetailsDAO().getDataSourceForUser(loginName);
    }
    
    /**
     * Returns AuthorizationClientScope objects, the same type as getClientScopes, but from the
     * client feature DAO.
     */
    @SMConsole(description = "Get client features")
    public List<AuthorizationClientScope> getClientFeatures(String clientAppId) {
    	return getClientFeatureDAO().getClientFeatures(clientAppId);
    }
	
	@SMConsole(description = "Use secure signaling for platform-initiated calls?")
	public boolean useSecureSignalingForPlatformInitiatedCalls() {
		try {
			// Returns true only when the SIPScheme attribute is exactly "true". The comparison is
			// case-sensitive, so "TRUE" gives false, and a null value also gives false because the
			// literal is on the left.
			return "true".equals(getClusterAttributeDAO().getClusterAttribute("SIPScheme"));
		} catch (NoAttributeFoundException e) {
			// A cluster with no SIPScheme attribute is treated as not using secure signaling.
			return false;
		}
	}
	
    /**
     * Both CORS DAOs are listed in ausDAOs, so on a non-management server they already exist once
     * init has run.
     */
    @SMConsole(description = "Get HTTP CORS DAO")
    public final HttpCorsDAO getHttpCorsDAO() {
        return getDataMgr(HttpCorsDAO.class);
    }
    
    @SMConsole(description = "Get HTTP CORS BY CLUSTER DAO")
    public final HttpCorsByClusterDAO getHttpCorsByClusterDAO() {
        return getDataMgr(HttpCorsByClusterDAO.class);
    }
}
