/*
 * Gathers the Mega PPM's fixed settings: cache limits, button type and parameter names, dialplan
 * and global configuration keys, REST log thresholds, and HTTP pool and timeout values. The server
 * address fields are filled once, when the class is initialized, by reading SIP_SERVER and
 * SIP_SERVER2 through getServerEntry, which picks either an IP-literal entry or a name entry from
 * each variable. The port and transport come from EnvVarUtils with the defaults shown. An unset
 * SIP_SERVER, SIP_SERVER2 or AF_TENANT leaves the matching fields null.
 */
package com.jaltatia.asm.ppm.mega.common;

import com.jaltatia.asm.datamgr.helpers.EnvVarUtils;
import com.google.common.net.InetAddresses;

import java.util.concurrent.TimeUnit;

public class MegaPPMConstants {
	//******************** General *************************
	public static final long LOGIN_CACHE_EXPIRATION_MS = TimeUnit.MINUTES.toMillis(2);
	
	public static final long DEFAULT_CACHE_SIZE = 20000;
	
	//******************** Connection ***********************
	public static final String MEGA_SERVER_IP = getServerIP("SIP_SERVER");
	/**
	 * Read from the same SIP_SERVER value as the IP field above; a variable holding only IP
	 * literals gives this field null.
	 */
	public static final String MEGA_SERVER_FQDN = getServerFQDN("SIP_SERVER");
	/**
	 * The HA pair follows the same rule against SIP_SERVER2, so both fields are null when that
	 * variable is unset or empty.
	 */
	public static final String HA_MEGA_SERVER_IP = getServerIP("SIP_SERVER2");
	public static final String HA_MEGA_SERVER_FQDN = getServerFQDN("SIP_SERVER2");
	/**
	 * Null when AF_TENANT is not set, because System.getenv returns null for a missing variable.
	 */
	public static final String TENANT_ID = System.getenv("AF_TENANT");
	
	/**
	 * Read from the environment, with a default when the variable is not set.
	 */
	public static final String DEFAULT_LISTENPORT = EnvVarUtils.getEnvString("SIP_PORT", "5222");
	public static final String DEFAULT_TRANSPORT = EnvVarUtils.getEnvString("SIP_TRANSPORT", "udp");
	public static final long DEFAULT_SIPENTITY_ID = 1;
	public static final long HA_SIPENTITY_ID = 2;
	public static final long DEFAULT_ASMINSTANCE_ID = 1;
	public static final long HA_ASMINSTANCE_ID = 2;
	
	//******************** Config ***********************
	public static final long DEFAULT_USER_COMMUNITY_ID = 1;
	public static final long DEFAULT_LOCATION_ID = 1;
	public static final long DEFAULT_CM_ID = 1;
	
	//******************** Buttons ***********************
	public static final String CALL_APPR_BUTTON_TYPE = "call-appr";
	public static final String AGNT_LOGIN_BUTTON_TYPE = "agnt-login";
	public static final String AGNT_LOGOUT_BUTTON_TYPE = "agnt-logout";
	public static final String CALL_FWD_BUTTON_TYPE = "call-fwd";
	public static final String AUTODIAL_BUTTON_TYPE = "autodial";
	public static final String AUTO_IN_BUTTON_TYPE = "auto-in";
	public static final String AFTER_CALL_BUTTON_TYPE = "after-call";
	public static final String AUX_WORK_BUTTON_TYPE = "aux-work";
	public static final String SIP_SOBSRV_BUTTON_TYPE = "sip-sobsrv";
	public static final String VU_DISPLAY_BUTTON_TYPE = "vu-display";
	public static final String Q_CALLS_BUTTON_TYPE = "q-calls";
	public static final String SEND_CALLS_BUTTON_TYPE = "send-calls";
	public static final String ASSIST_BUTTON_TYPE = "assist";
	public static final String LOGOUT_OVR_BUTTON_TYPE = "logout-ovr";
	public static final String WORK_CODE_BUTTON_TYPE = "work-code";
	public static final String STROKE_CNT_BUTTON_TYPE = "stroke-cnt";
	public static final String UUI_INFO_BUTTON_TYPE = "uui-info";
	
	//******************** Buttons Parameters ***********************
	public static final String LABEL_NAME_PARM = "LabelName";
	public static final String DIALED_NUMBER_PARM = "DialedNumber";
	public static final String REASON_CODE_PARM = "ReasonCode";
	public static final String LISTEN_ONLY_PARM = "ListenOnly";
	public static final String COACH_ONLY_PARM = "CoachOnly";
	public static final String DISPLAY_FORMAT_PARM = "DisplayFormat";
	public static final String EMPLOYEE_GROUP_PARM = "EmployeeGroup";
	public static final String EXTENSION_GROUP_PARM = "Extension";
	public static final String DN_PARM = "DN";
	public static final String CODE_PARM = "Code";
	
	public static final int DEFAULT_LINE_RESERVATION_TIMER = 30;	//30 seconds

	//******************** Dialplan Parameters ***********************
	public static final String EXTPREFIX_DIALPLAN_CALLTYPE = "external-prefix";
	public static final String LOCAL_DIALPLAN_CALLTYPE = "local";
	public static final String EMERGENCY_DIALPLAN_CALLTYPE = "emergency";
	
	//******************** Global Config Parameters ***********************
	public static final String EXTPREFIX_GLOBAL_CONFIG_KEY = "external_prefix_dialing";
	public static final String GLOBAL_CONFIG_VALUE_KEY = "value";
	public static final String EXTPREFIX_REQUIRED = "REQUIRED";
	public static final String EXTPREFIX_OPTIONAL = "OPTIONAL";
	
	//********************  CCS REST LOG THRESHHOLDS ***********************
	public static final Long REST_GET_LOG_THRESHOLD_MS = null;  // set to <value>L to log results that take that long or longer
	public static final Long REST_PUT_LOG_THRESHOLD_MS = null;  // set to <value>L to log results that take that long or longer
	
	//******************* CCS HTTP CONNECTION POOL/TIMEOUT SETTINGS ************************
	public static final int CCS_CONNECTION_POOL_SIZE = 3;
	/**
	 * Ten seconds, which TimeUnit turns into 10000 ms; the idle socket timeout below works out to
	 * 25000 ms the same way.
	 */
	public static final Long REST_READ_CONNECTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis (10);
	public static final Long REST_IDLE_SOCKET_TIMEOUT_MS = TimeUnit.SECONDS.toMillis (25);
	
	/**
	 * Get the FQDN of the Service Name in the env variable.
	 * @param sipServerEnvName
	 * @return a String with FQDN if valid.
	 */
    private static String getServerFQDN(String sipServerEnvName){
    	return getServerEntry(sipServerEnvName, true);
    }
    
	/**
	 * Get the IP of the Service Name in the env variable.
	 * @param sipServerEnvName
	 * @return a String with IP if valid.
	 */
    private static String getServerIP(String sipServerEnvName){
    	return getServerEntry(sipServerEnvName, false);
    }    
    
    /**
     * Scans the entries in order and returns the first of the wanted kind: an IP literal when
     * returnFQDN is false, any other token when it is true. For a value holding a host name
     * followed by an IP literal, the FQDN call returns the first entry and the IP call returns the
     * second.
     */
    private static String getServerEntry(String sipServerEnvName, boolean returnFQDN){	
		final String sipServer = System.getenv(sipServerEnvName);
		// An unset or empty variable yields null for both kinds, so no splitting is attempted.
		if(sipServer == null || sipServer.isEmpty()){
			return null;
		}
		/**
		 * The variable may hold several whitespace-separated entries
		 */
		final String[] entries = sipServer.split("[\\s]+");
		String rc = null;
		for(String entry : entries){
			// Guava's isInetAddress accepts only IPv4 or IPv6 literals and does no DNS lookup, so
			// the name branch takes any other string as the name without checking it.
			if(InetAddresses.isInetAddress(entry)){
				if(!returnFQDN){
					rc = entry;
					break;
				}
			}
			else{
				if(returnFQDN){
					rc = entry;
					break;
				}
			}
		}
		// Stays null when no entry of the requested kind is found, which is how callers end up
		// with a null address field.
		return rc;
    }
}
