/*
 * Holds the data manager's shared names, file paths, property keys, PostgreSQL connection settings
 * and CAC limits as static constants, in a class that cannot be instantiated. DMUtilities reads
 * the install properties file with these keys to find the install type, product type, version and
 * SMGR address. It also turns the CAC pool numbers into display names. Nested classes group the
 * main and local database settings and the CAC timing, threshold and state values.
 */
package com.jaltatia.asm.datamgr;

public class DMConstants {
	
	private DMConstants() {}
	
	/**
	 * getProductType looks for this as a substring of the install type only after AUS_INSTANCE
	 * fails to match, so a value containing both gives AUS_INSTANCE.
	 */
	public static final String SM_INSTANCE = "SM";
	public static final String AUS_INSTANCE = "AUS";
	public static final String CSP_DIR = "/opt/Jaltatia/CommonServerPlatform";
	/**
	 * getSMGRIpAddr reads this key first and uses SMGR_PROPERTY only when it is absent. It
	 * resolves the name to its first address, or keeps the name as is when it cannot be resolved.
	 */
	public static final String INTER_CLUSTER_NAME = "InterClusterName";
    public static final String SMGR_PROPERTY = "SmgrIP";
    public static final String MGMT_IP_PROPERTY = "MgmtIP";
    /**
     * getInstallType reads and trims this key's value and caches it. A value starting with "BSM"
     * makes isBranch true, and the exact values BSM, BSMD, BSME and BSML pick the branch server
     * size.
     */
    public static final String INSTALL_TYPE = "SmInstallType";
	/**
	 * readPropFile returns the text after the first '=' on the first line that starts with the
	 * key, so "Release=x" gives "x". A line with no '=' gives the whole line, because indexOf
	 * returns -1 and the substring starts at 0.
	 */
	public static final String INSTALL_PROP_FILE = "/opt/Jaltatia/install.properties";
	public static final String VERSION_PROPERTY = "Release";
	public static final String INSTALL_TYPE_PROPERTY = "InstallType";
	public static final String INTER_CLUSTER_APPEND = "_InterCluster6.0c";
	public static final String INTER_CLUSTER_3_0 = "_InterCluster-3.0";
	public static final String INTER_CLUSTER_3_6 = "_InterCluster-3.6";
    public static final int REPLICATION_PULL_INTERVAL = 50000; // Milliseconds
    public static final String CALL_COUNT_INFO_MAP = "CALL_COUNT_INFO_MAP";
    public static final String CALL_COUNT_ORIG_SE = "CALL_COUNT_ORIG_SE";
    public static final String CALL_COUNT_TERM_SE = "CALL_COUNT_TERM_SE";
    public static final String CALL_COUNT_ASM = "CALL_COUNT_ASM";
    public static final String CALL_COUNT_TYPE = "CALL_COUNT_TYPE";
    
    public static final int MAX_USER_EVENT_SUBSCRIPTIONS = 10;
    public static final String SUB_CONTACT_URI = "SUB_CONTACT_URI";
    public static final String SUB_CONTACT_COMM_PROF_SET_ID = "SUB_CONTACT_COMM_PROF";
    public static final String SUB_CONTACT_URI_ACTUAL = "SUB_CONTACT_URI_ACTUAL";
    public static final String SUB_INSTANCEID = "SUB_INSTANCEID";
    
    public static final String ADAPTER_NAME = "AdapterName";
    public static final String APP_SET_TABLE = "asmappset";
    public static final String ENTITY_LINK_TABLE = "entitylink";
    public static final String CS_USER_TABLE = "csuser";
    public static final String FAILBACK_POLICY_AUTO = "auto";
    public static final String FAILBACK_POLICY_ADMIN = "admin";
    
    public static final String JNDI_DDLFACTORY = "DataDistLayerFactory";
    public static final String JNDI_DMFACTORY = "DMFactory";
    
	/**
	 * getProductType caches one of the two instance values. It returns UNKNOWN when the install
	 * type is missing or matches neither name.
	 */
	public enum ProductType {
        UNKNOWN,
        AUS_INSTANCE,
        SM_INSTANCE                  
    };
    
    public static final class ASMDATABASE {
        public static final String URL="jdbc:postgresql://localhost/asm?ssl";
        public static final String USER="asm";
        /**
         * Unlike the other fields, PASSWORD is not a compile-time constant. DatabaseConfig is
         * therefore queried when this nested class is first initialized, while URL, USER and the
         * numbers are inlined into callers.
         */
        public static final String PASSWORD=DatabaseConfig.getInstance().getPassword();
        public static final int TIMEOUT=10000;
        public static final int RETRIES=2;
        public static final int POOLSIZE=5;
        public static final String DRIVER_CLASS="org.postgresql.Driver";        
    }
    
    public static final class ASMLOCALDATABASE {
        public static final String URL="jdbc:postgresql://localhost/asmlocal";
        public static final String USER="asm";
        /**
         * Fetched the same way as ASMDATABASE.PASSWORD, when this class is first initialized.
         */
        public static final String PASSWORD=DatabaseConfig.getInstance().getPassword();
        public static final int TIMEOUT=10000;
        public static final int RETRIES=2;
        public static final int POOLSIZE=3;
        public static final String DRIVER_CLASS="org.postgresql.Driver";
    }

	/**
	 * Constants for CAC
	 */
	public static final class CacConstants {

	   	/*
	   	 *  This the max timeout for a CAC query that ASM starts.
	   	 */
	   	public static final int MAX_TIMEOUT_CAC_QUERY = 30 * 1000; 

	   	/**
	   	 * getPoolName maps pool numbers 0 to 6 to names. For example, AUDIO gives "A" or "audio",
	   	 * or "overall" when borrowing is allowed, and any other number gives "U" or "unknown".
	   	 */
	   	public static final int AUDIO = 0;
	   	public static final int MULTIMEDIA = 1;
	   	public static final int BORROW = 2;
	   	public static final int FAX = 3;
	   	public static final int TEXT = 4;
	   	public static final int OTHER = 5;
	   	public static final int CALL_DENIAL = 6;
	   	
	   	/* CAC Thread Count Threshold. In order to keep the number of backlogged CAC requests within reasonable
	   	 * limit, each processor is allowed to run CAC_THREAD_COUNT_THRESHOLD number of threads
	   	 */
	   	public static final String CAC_THREAD_COUNT_THRESHOLD_DEFAULT = "12";
		public static final String CAC_TOTAL_QUERY_TIMEOUT_DEFAULT = "4000"; // in millisec, 4 sec.
		public static final String CAC_REQUEST_TIME_LIMIT_DEFAULT = "600"; // in millisec, 600ms.
		
	   	public static final class Time {
	   		public static final long MINIMUM_REQ_SLEEP_TIME = 1 * 1000L;
	   		public static final long MAX_SLEEP_TIME = 10 * 1000L; // max sleep time in millisec if there is a backlog of request
	   		public static final int MAX_VARIATION_TIME = 500; //minimum variation time in millisec
	   		public static final long PERIODIC_AUDIT_TIMER = 2 * 60 * 60 * 1000L; //in millisec == 2hr
	   		public static final long MEMBERLEFT_AUDIT_TIMER = 5 * 60 * 1000L; //in millisec == 5min
	   		public static final long USED_BW_CLEANUP_TIMER = 5 * 60 * 1000L; //in millisec == 5min
	   		public static final long NEWMEMBER_AUDIT_TIMER = 10 * 1000L;
	   		
	   		// Object key into dmTimerData in case the owner of the object needs to recreate the DM timer
	   		public static final String LOCATION_UPDATE_AUDIT_KEY = "cacDBUpdate";
	   		public static final long LOCATION_UPDATE_AUDIT_TIMER = 70 * 1000L; // in millisec == 70sec. default 
	   		
	   		public static final int DEFAULT_CALL_REQUEST_TIMEOUT = 2; //in seconds
	   		public static final long USED_BW_PERIOD = 3 * 1000L; // in millisec
	   		public static final long USED_BW_DELAY = 2 * 1000L; // in millisec
	   	}

	   	public static final class Threshold {
	   		public static final double CRITICAL_THRESHOLD_LEVEL = 0.95; // 95%
	   		public static final double HIGH_THRESHOLD_LEVEL = 0.90;    // 90%
	   		public static final double LOW_THRESHOLD_LEVEL = 0.85;     // 85%
	   		public static final double NORMAL_REQUEST_AMOUNT = 0.05;   // 5%: plus or minus 5%
	   		public static final double SMALL_REQUEST_AMOUNT = 0.005;   // 0.5%: plus or minus 0.5%
	   		public static final double HIGH_REQUEST_THRESHOLD = 0.98;  // 98%
	   		public static final long BW_UPDATE_THRESHOLD = 2000;   // 2000 Kbits
	   	}

	   	public static final class State {
	   		public static final long INFINITE_BANDWIDTH = -1L; // token for infinite bw
	   	}
	}

}
