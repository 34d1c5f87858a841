/*
 * Collects constants shared by UStore code: HTTP header names, ports, call-log limits, schema file
 * names, environment variable names and device-handle prefixes. Four values, three ports and the
 * client TLS flag, are read once from environment variables during class initialization. They are
 * read through getEnvInteger and getEnvBoolean, each falling back to a built-in default.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

public class UStoreCommonConstants {

    // HTTP Headers to be used to Original Request from RID-URI filters from co-ordinator to update the response 
    // from replica
    public static final String LOCATION_HEADER = "Location";
    public static final String USTORE_FAULT_DESCRIPTION = "X-Av-US-FaultDescription";
    public static final String USTORE_FAULT_CODE = "X-Av-US-FaultCode";
    public static final String USTORE_SECONDARY_LOCATION = "X-Av-US-SecondaryLocation";
    public static final String USTORE_ORIGINAL_PORT = "X-Av-Server-Port";
	
    public static final String NO_ENTRY = "NoEntryFound";

    /** UStore replication http port */
    public static final int USTORE_HTTP_PORT_LOCAL  = 8280;
    
    public static final int USTORE_HTTP_PORT_REMOTE = 9180;
    
    public static final int MAX_CALL_LOGS_PER_COMMPROFILESET = 100;
    
    public static final int DELETE_ALL_CALL_LOGS = 0;
    
    /* Cassandra schema files */
    public static final String SCHEMA_PATH = "/opt/Jaltatia/ustore/schema/";
    public static final String CONTACT_CF_SCHEMA = "Contact.cql3";
    public static final String DEVICE_CF_SCHEMA = "Device.cql3";
    public static final String MOST_RECENT_DEVICE_CF_SCHEMA = "most_recent_device.cql3";
    public static final String SMGR_CONTACT_REF_CF_SCHEMA = "smgr_contact_ref.cql3";
    public static final String CALL_HISTORY_CF_SCHEMA = "CallHistory.cql3";
    public static final long DUPLICATE_CALL_LOG_TIME_WINDOW = 5000;
	
	
	public static final String KEYSPACE_MARKER = "__KEYSPACE__";
	
	public static final String CASSANDRA_CLUSTER_PORT_VARNAME = "CASSANDRA_CLUSTER_PORT";
    public static final String CASSANDRA_CQL_PORT_VARNAME = "CASSANDRA_NATIVE_PORT";
    public static final String CASSANDRA_JMX_PORT_VARNAME = "CASSANDRA_JMX_PORT";
    public static final String CASSANDRA_USERNAME_VARNAME = "CASSANDRA_USER";
    public static final String CASSANDRA_PASSWORD_VARNAME = "CASSANDRA_PASSWORD";
    public static final String CASSANDRA_USERNAME_VALUE = "5754504c3562796e6f6657754f57586c6230637578513d3d";
    public static final String CASSANDRA_PASSWORD_VALUE = "6c1510b430bcea8184261356309b535335cacf3472f39674";
    public static final String CASSANDRA_CLIENT_TLS_VARNAME = "CASSANDRA_CLIENT_TLS";
    public static final String CASSANDRA_SUPER_USER_VARNAME = "CASSANDRA_SUPER_USER";
    public static final String CASSANDRA_SUPER_USER_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";
    public static final String CASSANDRA_SUPER_PASSWORD_VARNAME = "CASSANDRA_SUPER_PASSWORD";
    public static final String CASSANDRA_SUPER_PASSWORD_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";
	
	//Providing a log. By checking the logs, we can confirm that the value is being
	//read for the port.
	private static final Logger log = AsmLogger.getLogger(UStoreCommonConstants.class);
	
    /**
     * Static initializers run in textual order, so the logger declared above already exists when
     * getEnvInteger logs a bad value. Moving these lines above the logger would leave it null
     * during class initialization.
     */
    public static final int CASSANDRA_CLUSTER_PORT = getEnvInteger(CASSANDRA_CLUSTER_PORT_VARNAME, 7000);
    public static final int CASSANDRA_CQL_PORT = getEnvInteger(CASSANDRA_CQL_PORT_VARNAME, 9042);
    public static final int CASSANDRA_JMX_PORT = getEnvInteger(CASSANDRA_JMX_PORT_VARNAME, 8085);
    /**
     * Only an unset variable gives false here. A set value follows getEnvBoolean's parsing rule.
     */
    public static final boolean CASSANDRA_CLIENT_TLS = getEnvBoolean(CASSANDRA_CLIENT_TLS_VARNAME, false);
	
    public static final String CASSANDRA_CMD_TIMEOUT_VARNAME = "CASSANDRA_CMD_TIMEOUT";
	
	/**
	 * Each of these four names ends with a space, and any text built by appending them keeps it.
	 */
	public static final String cscontactTypeEnum = "cscontacttypeenum ";
	public static final String cscontactCategoryEnum = "cscontactcategoryenum ";
	public static final String cshandleTypeEnum = "cshandletypeenum ";
    public static final String cshandleSubtypeEnum = "cshandlesubtypeenum ";
	
 	public static final String MANUFACTURED_HANDLE_PREFIX = "ep__";	    
 	
    public static final String AADS_SYSTEM_TYPE = "Jaltatia Aura Device Services";	 	
	 
	public static final String DEVICE_HANDLE_START = "@@Jaltatia@@";
    public static final String J100_DEVICE_HANDLE_START = "J1";
    public static final String J100_DEVICE_HANDLE_END = "00";
    public static final String J1X9_DEVICE_HANDLE_END = "9";
    public static final String J1X9CC_DEVICE_HANDLE_END = "9CC";
    
	public static final String JSERIES_DEVICE_HANDLE_GENERIC_DIGIT = "X";
	public static final String JSERIES_GENERIC_4_DIGIT_DEVICE_MODEL = "J1X9";
	public static final String JSERIES_GENERIC_6_DIGIT_DEVICE_MODEL = "J1X9CC";
	public static final String JSERIES_DEVICE_HANDLE_START = DEVICE_HANDLE_START + J100_DEVICE_HANDLE_START;

	public static final String K100_DEVICE_HANDLE_START = "K1";
	
	/**
	 * Integer.decode accepts decimal, hex with a 0x, 0X or # prefix, octal with a leading 0, and a
	 * leading sign. So 0x2352 yields 9042 and 010 yields 8, not 10. Surrounding whitespace is not
	 * trimmed: " 9042" fails to parse, is logged, and returns dfltValue. An unset variable also
	 * returns dfltValue.
	 */
	public static Integer getEnvInteger(String name, Integer dfltValue) {
		String value = System.getenv(name);
		if (value == null) {
			return dfltValue;
		}
		Integer ivalue = null;
		try {
			ivalue = Integer.decode(value);
		} catch (NumberFormatException e) {
			log.error("getEnvInteger: NumberFormatException thrown retrieving " + name +
						", value=" + value);
			return dfltValue;
		}
		return ivalue;
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any letter case. Any other set value, such as
	 * "yes" or "1", yields false rather than dfltValue.
	 */
	public static Boolean getEnvBoolean(String name, Boolean dfltValue) {
		String value = System.getenv(name);
		if (value == null) {
			return dfltValue;
		}
		Boolean ivalue = Boolean.valueOf(value);
		return ivalue;
	}

}
