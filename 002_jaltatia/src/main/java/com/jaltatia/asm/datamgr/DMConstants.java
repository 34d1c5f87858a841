package com.jaltatia.asm.datamgr;

/**
 * Shared keys, file paths and limits for the data manager. The private constructor below keeps the
 * class from being instantiated. CacConstants and its nested classes group the CAC values.
 */
public class DMConstants
{

    /** All the types of products that ASM can manage */
    public static enum ProductType
    {
        /** Neither an AUS instance nor an SM instance */
        UNKNOWN,
        /** AUS instance */
        AUS_INSTANCE,
        /** Session Manager instance */
        SM_INSTANCE
    }

	/** Constant that specifies the SM instance product type  */
	public static final String SM_INSTANCE 		= "SM";

	/** Constant that specifies the AUS instance product type */
	public static final String AUS_INSTANCE 	= "AUS";

	/** The location of the common server platform */
	public static final String CSP_DIR	= "/opt/Jaltatia/CommonServerPlatform";

	//START  - Properties from install.properties file
	
	/** The key of the property whose value is the inter cluster name */
	public static final String INTER_CLUSTER_NAME	=	"InterClusterName";

	/** The key of the property whose value is the System Manager IP address */
	public static final String SMGR_PROPERTY		=	"SmgrIP";
	
	/** The key of the property whose value is the Management IP address */
	public static final String MGMT_IP_PROPERTY 	= 	"MgmtIP";	
	
	/** Property defined in /opt/Jaltatia/install.properties that indicates the type of SM install. */
	public static final String INSTALL_TYPE = "SmInstallType";
	
	/** The location of the install properties file */
	public static final String INSTALL_PROP_FILE = "/opt/Jaltatia/install.properties";

    /** The key of the property whose value is the version */
    public static final String VERSION_PROPERTY = "Release";

    /** The key of the property whose value is the Patch version.*/
    public static final String PATCH_PROPERTY = "patchVersionInstall";

	
	/** The key of the property whose value is the Install type */
	public static final String INSTALL_TYPE_PROPERTY 	=	"InstallType";
	
	/** Suffix appended to the inter cluster name */
	public static final String INTER_CLUSTER_APPEND = "_InterCluster6.0c";
	
	/** Suffix appended to the inter cluster name */
	public static final String INTER_CLUSTER_3_0 = "_InterCluster-3.0";
		
	/** Suffix appended to the inter cluster name */
	public static final String INTER_CLUSTER_3_6 = "_InterCluster-3.6";

	/** The key of the property whose value is Mega Core Configuration Server Url.
	 * @see #MEGA_CONFIG_AUTH_TOKEN_URL_PROPERTY
	 */
	public static final String MEGA_CORE_CONFIG_SERVER_URL_PROPERTY = "AFConfigServerUrl";

	/** The key of the property whose value is Mega PubSub Url. */
	public static final String MEGA_PUB_SUB_URL_PROPERTY = "AFConfigPubUrl";

	/** The key of the property whose value is Mega TenantID. */
	public static final String MEGA_TENANT_ID_PROPERTY = "AFTenant";

	/**
	 * The key of the property whose value is Mega Authentication Token Url
	 */
	public static final String MEGA_CONFIG_AUTH_TOKEN_URL_PROPERTY = "AFConfigAuthTokenUrl";

	/**
	 * The key of the property whose value is Mega Authentication Api Key
	 */
	public static final String MEGA_CONFIG_API_KEY_PROPERTY = "AFConfigApiKey";

	/**
	 * The key of the property whose value is Mega Authentication Client ID
	 */
	public static final String MEGA_CONFIG_CLIENT_ID_PROPERTY = "AFConfigClientId";

	//END - Properties defined in file /opt/Jaltatia/install.properties

	/************* ASM Database related constant**************/
	
	/** The value of the property that defines how often the replication should be done */
	public static final int REPLICATION_PULL_INTERVAL = 50000;
	
	/** The key to get the CallCountObj from the session */
    public static final String CALL_COUNT_INFO_MAP = "CALL_COUNT_INFO_MAP";

    /** String that indicates the request was sent by an Originating Service Entity */
    public static final String CALL_COUNT_ORIG_SE = "CALL_COUNT_ORIG_SE";

    /** String that indicates the request was sent by a Terminating Service Entity*/
    public static final String CALL_COUNT_TERM_SE = "CALL_COUNT_TERM_SE";

    /** String that indicates the request was sent by an ASM */
    public static final String CALL_COUNT_ASM = "CALL_COUNT_ASM";
    
    /** String to get the request type parameter for a call count request */
    public static final String CALL_COUNT_TYPE = "CALL_COUNT_TYPE";
    
    /** The number of user events subscriptions that are stored in the subscriptions ddl */
    public static final int MAX_USER_EVENT_SUBSCRIPTIONS = 10;
    
//  Subscription Keys
    
    /** The key to get the Contact Uri from the session */
    public static final String SUB_CONTACT_URI = "SUB_CONTACT_URI";
    
    /** The key to get the Contact CommProfSetId uri from the session */
    public static final String SUB_CONTACT_COMM_PROF_SET_ID = "SUB_CONTACT_COMM_PROF";
    
    /** The key to get the Contact Uri Actual from the session */
    public static final String SUB_CONTACT_URI_ACTUAL = "SUB_CONTACT_URI_ACTUAL";

    /** The key to get the asm/adapter instance Id from the session */
    public static final String SUB_INSTANCEID = "SUB_INSTANCEID";

    /** The key-value to get the adapter name */
    public static final String ADAPTER_NAME = "AdapterName";
    /************ Table names. *************/
    public static final String APP_SET_TABLE	= "asmappset";
    public static final String ENTITY_LINK_TABLE	= "entitylink";
    public static final String CS_USER_TABLE	= "csuser";
    public static final String ROUTING_POLICY_TABLE	= "routingpolicy";
    /************Failback Policy ************/
    public static final String FAILBACK_POLICY_AUTO		= "auto";
    /**
     * "auto" and "admin" are the only failback policy values defined here.
     */
    public static final String FAILBACK_POLICY_ADMIN	= "admin";

    /************** JNDI names */
    public final static String JNDI_DDLFACTORY = "DataDistLayerFactory";
    /**
     * These are the JNDI binding names for the data distribution layer factory and for DMFactory.
     */
    public final static String JNDI_DMFACTORY  = "DMFactory";
    
    /**
     * Do not allow instantiation of this class.
     */
    private DMConstants() {}

/************* CAC related constant**************************************************************************************/

	/** CAC related constants **/
	public static final class CacConstants
	{
	    /**
	     * Pool indices run from 0 to 6. DMUtilities.getPoolName maps each of them to a name and
	     * any other value to "unknown", so a new pool needs a branch there as well.
	     */
	    public static final int AUDIO		    = 0;
	    public static final int MULTIMEDIA 	    = 1;
	    public static final int BORROW 		    = 2;
	    public static final int FAX             = 3;
	    public static final int TEXT            = 4;
	    public static final int OTHER           = 5;
	    public static final int CALL_DENIAL     = 6;

        /** Default total CAC query timeout, in milliseconds. */
        public static final String CAC_TOTAL_QUERY_TIMEOUT_DEFAULT = "4000";

        /**
     * Default number of queries from this CAC database to other databases in the domain that may be in progress at once.
     */
    public static final String CAC_THREAD_COUNT_THRESHOLD_DEFAULT = "12";

    /**
     * Default time limit, in milliseconds, for a CAC request.
     */
    public static final String CAC_REQUEST_TIME_LIMIT_DEFAULT = "600";

    /**
     * The limit is 30000 ms, that is 30 s. Unlike the String defaults above, it is an int.
     */
    public static final int MAX_TIMEOUT_CAC_QUERY = 30000; // 30s

    /**
     * These are fractions, not percentages. For example, with a limit of 1000 the low level is
     * breached at 850, the high at 900 and the critical at 950. The levels must keep rising from
     * low to critical.
     */
    public static final class Threshold {

        /** These numbers comprise the level at which the given threshold is breached: 85%, 90%, and 95%. */
        public static final double LOW_THRESHOLD_LEVEL 		= .85d;
        public static final double HIGH_THRESHOLD_LEVEL		= .90d;
        public static final double CRITICAL_THRESHOLD_LEVEL	= .95d;
        
        /** CAC Signaling alarming request amounts **/
       public static final double SMALL_REQUEST_AMOUNT = .005d;
       /**
        * SMALL_REQUEST_AMOUNT above is 0.5% and this one is 5%. Against a 10000 maximum they come
        * to 50 and 500.
        */
       public static final double NORMAL_REQUEST_AMOUNT = .05d;
       
       /**
        * The high bandwidth request threshold, as a proportion of the maximum permitted to be allocated.
        */
        public static final double HIGH_REQUEST_THRESHOLD = .98d;

        public static final long BW_UPDATE_THRESHOLD = 2000L;
}
	/** These are used for the various times within the CAC code. */
	public static final class Time 
	{
	    /**
	     * The sleep bounds run from 1000 to 10000, with a variation of 500. The minimum must stay
	     * below the maximum.
	     */
	    public static final long MINIMUM_REQ_SLEEP_TIME          = 1000L;
	    public static final long MAX_SLEEP_TIME                  = 10000L; // 10000  
	    public static final int MAX_VARIATION_TIME               = 500;

        /** Periodic audit interval: 2 hours */
        public static final long PERIODIC_AUDIT_TIMER = 2 * 60 * 60 * 1000L;

        /** Member-left audit interval: 5 min */
        public static final long MEMBERLEFT_AUDIT_TIMER = 5 * 60 * 1000L;
        /**
         * This is the same 5 minutes as the member-left audit: 5 * 60 * 1000 = 300000 ms. The
         * trailing L keeps each product a long, as in 2 * 60 * 60 * 1000L = 7200000 for the
         * periodic audit. Larger products would overflow int without it.
         */
        public static final long USED_BW_CLEANUP_TIMER  = 5 * 60 * 1000L;

        /** Default value for new member audit time */
        public static final long NEWMEMBER_AUDIT_TIMER = 10 * 1000L;
        
        /**
         * This is an int with no factor of 1000, unlike the timers around it.
         */
        public static final int DEFAULT_CALL_REQUEST_TIMEOUT = 2;
        
    	/** Location update audit interval and its key */
    	public final static long LOCATION_UPDATE_AUDIT_TIMER = 70 * 1000L;
    	/**
    	 * This is the key paired with LOCATION_UPDATE_AUDIT_TIMER above, which is 70 * 1000 =
    	 * 70000 ms.
    	 */
    	public final static String LOCATION_UPDATE_AUDIT_KEY = "cacDBUpdate";
    	
    	/** Default value for checking the negotiated bandwidth with other cac members */
    	public static final long USED_BW_PERIOD = 3000L;
    	/**
    	 * The delay of 2000 is shorter than the period of 3000 above.
    	 */
    	public static final long USED_BW_DELAY = 2000L;
}
	/**
	 * INFINITE_BANDWIDTH is a negative sentinel. Code that compares or adds bandwidth values must
	 * test for -1 before treating the value as an amount.
	 */
	public static final class State {
        /** Constant to indicate that a vertex has infinite bandwidth. **/
        public static final long INFINITE_BANDWIDTH = -1L;
	}


}
}
