package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * Constants that affect the DataDistributionLayer, between ASMs,
 * between PPMs, between an ASM and a PPM, or, sometimes, between
 * an ASM and any other machine that uses the DDL.  Also, the subclass
 * DDLMessageTypes contains constants that are used to indicate the different
 * types of messages that can be sent via the DDL.
 */
public class DDLConstants {


	//
	// Messaging types supported by the DDL, and used by various subsystems.
	public static final class DDLMessageTypes {

		// Types used internally, by the DDL library code
		public static final class DDLInternalMessages {
			/**
			 * Each nested group numbers its codes on its own, so a value means something only
			 * within its group. For example, 16 is STATUS_CHECK here and CAC_GET_USED_BW in
			 * CACMessages.
			 */
			public static final int GET_DATA_BY_HOST    = 1;
			public static final int GET_DATA_BY_KEY     = 2;
			public static final int GET_STORED_HOST_SET = 3;
			public static final int GET_KEY_MAP         = 4;
			public static final int INVALIDATE_CACHE_ENTRY = 5;
			public static final int REMOVE_ALL_DATA     = 6;
			public static final int REMOVE_DATA         = 7;
			public static final int REMOVE_DATA_BY_HOST = 8;
			public static final int REMOVE_DATA_BY_KEY  = 9;
			public static final int SEND_MESSAGE        = 10;
			public static final int SET_LEADER_ID       = 11;
			public static final int STORE_DATA          = 12;
			public static final int UPDATE_DATA         = 13;

			public static final int GET_DATA_BY_KEY_MATCH = 14;
			public static final int GET_DATA_BY_HOST_MATCH = 15;

			public static final int STATUS_CHECK = 16;
			public static final int GET_DDL_VERSION = 17;
			public static final int SET_DDL_VERSION = 18;
			public static final int GET_INTER_CLUSTER_INFO = 19;
			public static final int SET_MEMBER_TYPE = 20;
			public static final int TALK_MESSAGE = 21;
			public static final int PROCESS_LIMBO_ENTRY = 22;
			public static final int DELETE_LIMBO_ENTRY = 23;
			public static final int UPDATE_OWNER = 24;
			public static final int VIEW_AUDIT = 25;

			public static final int SET_JGROUP_VERSION = 26;
			
			/**
			 * New internal codes continue from the highest value. These numbers mark message types
			 * sent between machines, so existing values should not be renumbered.
			 */
			public static final int UPDATE_DATA_BY_KEY = 27;
		
		}

		public static final class CallReconstruction {
			public static final int RECONSTRUCT_CALL    = 1;
			public static final int QUERY_SM_HEALTH     = 2;
			public static final int QUERY_USERCOMM_ID   = 3;
			public static final int RECONSTRUCTION_COMPLETE = 4;
		}

		public static final class BandwidthPreemption {	
			public static final int PREEMPTCALL = 1;
			public static final int UPD_PREEMPT_ATTEMP = 2;
			public static final int GET_ACCESS_ELEMENT_CANDIDATES = 3;
		}
		
		public static final class MtcAgentMessages {
			/**
			 * Deprecated codes stay declared so that 1 and 2 remain taken in this group.
			 */
			@Deprecated
			public static final int GET_MANAGEMENT_DISABLED        = 1;
			@Deprecated
			public static final int SET_MANAGEMENT_DISABLED        = 2;
			public static final int GET_DENY_NEW_SERVICE           = 3;
			public static final int SET_DENY_NEW_SERVICE           = 4;
		}

		public static final class MgmtQueryMessages {
			/**
			 * This group starts at 0, unlike most other groups, which start at 1.
			 */
			public static final int GET_REGISTRATION_DATA = 0;
			public static final int GET_REGISTRATION_DETAIL  = 1;
			public static final int GET_REGISTRATION_SUMMARY  = 2;
			public static final int GET_PERFMON_SM_DATA = 3;
			public static final int GET_PERFMON_SE_DATA  = 4;
			public static final int GET_PERFMON_CAC_DATA = 5;
			public static final int GET_UNIQUE_INVITE_SESSION_COUNT = 6;
		}

		/**
		 * Messages used by AsmCallProcServlet
		 */
		public static final class AsmCallProcServletMessages {
			public static final int CALL_ROUTING_TEST = 0;
			public static final int REJOIN_INTERCLUSTER = 1;
		}

		// Messages for debugging and testing only
		public static final class DebuggingMessages {
			public static final int SET_LOCAL_SETTING    = 1;
			public static final int STORE_DDL_TEST_DATA  = 2;
			public static final int RETRIEVE_DDL_TEST_DATA  = 3;
		}
		public static final class CACMessages {	
			/**
			 * CAC codes start at 16 and run without gaps up to 32. The deprecated entries keep
			 * their numbers reserved.
			 */
			public static final int CAC_GET_USED_BW = 16;
			public static final int CAC_GET_MORE_BW = 17;
			public static final int CAC_CHECK_BW_LEVEL = 18;
			public static final int CAC_INITIAL_BW_REQUEST = 19;
			public static final int CAC_BW_REQUEST = 20;
			public static final int CAC_GET_ALLOTTED_N_USED_BW = 21;
			public static final int CAC_ADJUST_BW = 22;
			public static final int CAC_GET_TOTAL_SM_USED_BW = 23;

			@Deprecated
			public static final int CAC_GET_SINGLE_LOC_ALLOT_N_USED_BW = 24;
			public static final int CAC_GET_ALLOCATED_BW = 25;

			@Deprecated
			public static final int CAC_INC_USED_BW = 26;
			
			@Deprecated
			public static final int CAC_DEC_USED_BW = 27;

			public static final int CAC_BW_SHARING_LOCK = 28;
			public static final int CAC_USED_BW_DATA = 29;
			public static final int CAC_USED_BW_DATA2 = 30;
			public static final int CAC_USED_BW_DATA3 = 31;
			public static final int CAC_TOTAL_CLUSTER_USED_BW = 32;
 		}

		/**
		 * Constants for event proxy replication
		 */
		public static final class EventProxy {
			/**
			 * The numbering has gaps: 8 to 9 and 13 to 19 are unused in this group.
			 */
			public static final int REBOOT_AST_PHONE = 1;
			public static final int RELOAD0_AST_PHONE = 2;
			public static final int RELOAD1_AST_PHONE = 3;
			public static final int RELOAD2_AST_PHONE = 4;
			public static final int RELOAD3_AST_PHONE = 5;
			public static final int RELOAD4_AST_PHONE = 6;
			public static final int RELOAD5_AST_PHONE = 7;

			/**
			 * PROCESS_EVENT_MESSAGE starts a new range at 10, apart from the phone reboot and
			 * reload codes 1 to 7.
			 */
			public static final int PROCESS_EVENT_MESSAGE = 10;

			public static final int REMOVE_ALL_SUBSCRIPTIONS = 11;

			public static final int FORCE_UNREGISTER = 12;	
		
			public static final int SEND_ADMIN_FAILBACK = 20;
		}
	}



	// Adaptation change events
	public static final class AdaptationMessages {
		public static final int ADAPTATION_ADDED_OR_UPDATED = 1;
		public static final int ADAPTATION_DELETED = 2;
	}

	/**
	 * Keys used to access Hashtable entries in management query results
	 */
	public static final class MgmtQueryKeys {
		public static final String INITIAL_REG_TIME = "INITIAL_REG_TIME";
		public static final String EVENT_PACKAGES = "EVENT_PACKAGES";
		public static final String HANDLE = "HANDLE";
		public static final String ELIN = "ELIN";
		public static final String ELIN_UPDATE_TIME = "ELIN_UPDATE_TIME";
		public static final String INSTANCE_ID = "INSTANCE_ID";
		public static final String IP_ADDRESS = "IP_ADDRESS";
	}

	/**
	 * Keys used to access Hashtable entries used between ASM members about DDL versions
	 */
	public static final class DDLTypeKeys {
		public static final String TYPE_NAME = "TYPE_NAME";
		public static final String VERSION = "VERSION";
		public static final String IP_ADDRESS = "IP_ADDRESS";
		public static final String NEED_YOUR_TYPE = "NEED_YOUR_TYPE";

	}

	/**
	 * Constants for database replication events
	 */
	public static final class DatabaseReplication {
		public static final int STARTING_INITIAL_LOAD = 0;
		public static final int FINISHED_INITIAL_LOAD = 1;

		public static final int REPLICATION_EVENT = 2;
	}

	/**
	 * Constants for sip monitoring
	 */
	public static final class SipMonitorMessages {
		public static final int ON_DEMAND = 1;
	}
	
	/**
	 * Constants used to send UStore DB Events to remote locations
	 */
	public static final class UstoreDBEventTypes {
		public static final int CONTACT = 1;
		public static final int DEVICE_DATA = 2;
	}

	/**
	 * Constants that represent various Session Manager versions
	 */
	public static final class Version {
		/** Session Manager 6.1 */
		public static final double SM6_1 = 6.01;

		/** Session Manager 6.2 */
		public static final double SM6_2 = 6.02;

		/** Session Manager 6.3 */
		public static final double SM6_3 = 6.03;

		/** Session Manager 6.3 feature pack 4 */
		public static final double SM6_3_FP4 = 6.0308;

		/** Session Manager 7.1 */
		public static final double SM7_1 = 7.01;

        /** Session Manager 8.0 */
        public static final double SM8_0 = 8.00;
		
	}

	


	// JGROUP SPECIFIC

	// DDL Protocol Stack Location
	public static final String PROTOCOL_STACK_DIR = "/opt/Jaltatia/CommonServerPlatform/lib/";

	/**
	 * Directory for JGroups library and version-specific information
	 */
	public static final String JGROUP_VERSION_LOC = PROTOCOL_STACK_DIR + "jgroups";
	
	// Wrapper load jar for 3.0 jgroups.
	public static final String JGROUP_3_0_WRAPPER_JAR = "jgroupsWrappers3.jar";
	/**
	 * Each JGroups jar has a matching pair of stack files below: the 3.0 jar goes with tcp.3.0.xml
	 * and udp.3.0.xml, and the 3.6 jar with tcp.3.6.xml and udp.3.6.xml. The 3.0 release also
	 * needs the wrapper jar and JGROUP_3_0_WRAPPER_CLASS.
	 */
	public static final String JGROUP_3_0_JAR = "jgroups-3.0.10.Final.jar";
	public static final String JGROUP_3_6_JAR = "jgroups-3.6.4.Final.jar";
	
	// DDL Protocol Stack XML file
	public static final String TCP_XML = "tcp.xml";
	public static final String UDP_XML = "udp.xml";
	
	// DDL Stack Keystore file.
	public static final String JGROUP_KS = "jgroupsKeystore.jceks";
	
	// Version-specific JGroups protocol stack XML files
	public static final String TCP_3_0_XML = "tcp.3.0.xml";
	/**
	 * These are version-specific variants of TCP_XML and UDP_XML. Their names embed the
	 * major.minor JGroups release.
	 */
	public static final String UDP_3_0_XML = "udp.3.0.xml";
	public static final String TCP_3_6_XML = "tcp.3.6.xml";
	public static final String UDP_3_6_XML = "udp.3.6.xml";

	// Generated keystore file
	public static final String JGROUP_GEN_KS = "jgroupsKeystore.gen.jceks";

	public static final long QUEUE_WARNING_THRESHOLD = (long)1000;

	/**
	 * This is a String, while the version thresholds below are Integers. Comparing them means
	 * parsing this value first.
	 */
	public static final String DEFAULT_VERSION = "8000";	
	
	public static final Integer SM_VERSION_JGROUPS_30 = 63;

	// This is the first DDL version that JGroups 3.6.4 supports.
	public static final Integer SM_VERSION_JGROUPS_36 = 7001;
	
	public static final String DMFACTORY_HANDLE = "DataDistLayerFactory";

	/**
	 * This prefix matches the start of MemberTypes.SERVICEHOST ("WAS-SM") and AUS_PLATFORM
	 * ("WAS-AUS"), but not Console, Management or PPM.
	 */
	public static final String AUTO_CONNECT_PREFIX = "WAS-";

	// Keystore locations
	public static final String JGROUP_KEYSTORE_LOC = "/opt/IBM/WebSphere/AppServer/lib/ext";
	/**
	 * The WebSphere location is above and the WildFly location here. Each holds its own copy of
	 * the keystore.
	 */
	public static final String JGROUP_KEYSTORE_LOC_JBOSS = "/opt/Jaltatia/wildfly-10.1.0.Final/modules/system/layers/base/com/jaltatia/asm/conf/main";
	
	public static final String JGROUP_KEYSTORE_ALIAS = "interddl";

	public static final Integer DEFAULT_INT_VALUE = 23;

    // wrapper classes for JGROUP 3.0.
    public static final String JGROUP_3_0_WRAPPER_CLASS = "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30";

    /**
     * ff01::1 is an IPv6 interface-local multicast address and ::1 is IPv6 loopback, so
     * intra-cluster traffic stays on this host.
     */
    public static final String INTRA_MULTICAST_ADDR = "ff01::1";
    public static final String INTRA_BIND_ADDR = "::1";
    public static final String INTRA_MULTICAST_PORT = "45688";

    // Bind ports for TCP connections.
    public static final int INTER_PORT = 7800;
    /**
     * This must stay equal to INTER_PORT (7800). One is the int form and the other the String form
     * of the same port.
     */
    public static final String INTER_BIND_PORT = "7800";

    // PPM
    public static final String INTER_BIND_PORT_PPM = "7900";
    /**
     * PPM ports 7900, 7901 and the FD_SOCK port 7904 are all distinct from 7800, so PPM and ASM
     * stacks do not contend for one port.
     */
    public static final String INTER_BIND_PORT_NEXT_PPM = "7901";

    public static final String INTER_BIND_FD_SOCK_PORT_PPM = "7904";
    /**
     * Appended to a cluster name, this gives the PPM cluster a name distinct from the ASM cluster.
     */
    public static final String INTER_PPM_CLUSTERNAME_SUFFIX = "_PPM";
    

	public static final String JALTATIA_PREFIX = "Ava";


    public static final class MemberTypes {		
		public static final String SERVICEHOST = "WAS-SM";
		public static final String AUS_PLATFORM = "WAS-AUS";
	    public static final String CONSOLE = "Console";
		public static final String SMMGMT = "Management";
		public static final String PPM = "PPM";
	}
}
