/*
 * Loads global settings from the single-row AsmGlobalParm table and per-instance settings from
 * AsmProvParm into one two-level map. The outer key is an instance id string, and the null key
 * holds the global values. Lookups try this instance's entry first and then fall back to the null
 * entry. init runs both queries and swaps in the new map under the write lock. After a short
 * random delay it may also copy keystore bytes from the database to local files, asking the
 * inter-cluster member to rejoin when a file changed. reinit reruns init and notifies listeners of
 * every parameter whose effective value for this instance changed; replication events on either
 * table and AsmInstance changes trigger it.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.datamgr.JGroupsKeystoreAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.core.exceptions.JGroupsKeystoreException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLInterClusterHelper;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLInterClusterMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.loadrulekeys.WriteJbossKs;
import com.jaltatia.asm.datamgr.loadrulekeys.WriteKs;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.GlobalParm;
import com.jaltatia.common.logging.client.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * The WriteKs and WriteJbossKs load-rule keys feed setLoadRules, which turns on keystore file
 * writing. The lock, dataSource, eventQueue, loadRules and listener plumbing used below are
 * inherited from DataAccessObject.
 */
@ConsumesLoadRules(key={WriteKs.class, WriteJbossKs.class})
public class GlobalDAO extends DataAccessObject {
	private final static Logger log = AsmLogger.getLogger(GlobalDAO.class);

	// The outer key is the AsmProvParm instance column as text, or null for global values; the
	// inner map goes from parameter name to value. init replaces this reference as a whole instead
	// of editing the map, so a reader holding an old reference keeps a consistent snapshot.
	protected Map<String, Map<String, Object>> globalMap;

	// While this is null, getGlobalParameter with no explicit instances searches only the global
	// (null) entry.
	protected Long myInstanceId = null;

	// Only these columns are loaded, and globalsMapper reads just the first row of the result.
	protected static final String getGlobalParms = "SELECT allow_nonauth_emergency, failback_policy, elin_sipEntity_id, prefer_location_all_patterns, cac_ignore_sdp, cac_disable_threshold_alarms, dpt_routing_string, jgrppw, jgrpkeyfile, enable_inter_tenant_control, sip_user_implicit_sequencing " +
	" FROM AsmGlobalParm";

	// value_large is consulted only for the two names tested in provsMapper; every other row keeps
	// the plain value column.
	protected static final String getProvParms = "SELECT instance, name, value , value_large FROM AsmProvParm";
	
	public static final String ALLOW_NONAUTH_EMERGENCY = "allow_nonauth_emergency";
	public static final String CAC_IGNORE_SDP = "cac_ignore_sdp";
	public static final String PREFER_LOCATION_ALL_PATTERNS = "prefer_location_all_patterns";
	public static final String FAILBACK_POLICY = "failback_policy";
	public static final String ELIN_SIPENTITY_ID = "elin_sipEntity_id";
	public static final String DISABLE_CAC_ALARMS = "cac_disable_threshold_alarms";
	public static final String DPT_ROUTING_STRING = "dpt_routing_string";
	public static final String JGROUPS_PW = "jgrppw";
	public static final String JGROUPS_KEY_FILE = "jgrpkeyfile";
	// These two ppmcluster names live in AsmProvParm, so their values arrive as text;
	// getJBossJGroupsKeystore decodes them instead of casting them to bytes.
	public static final String JGROUPS_PW_JBOSS = "jgrppw.ppmcluster";
	public static final String JGROUPS_KEY_FILE_JBOSS = "jgrpkeyfile.ppmcluster";
	public static final String ENABLE_INTER_TENANT_CONTROL = "enable_inter_tenant_control";
	public static final String SIP_USER_IMPLICIT_SEQUENCING = "sip_user_implicit_sequencing";
	public static final String END_TO_END_SECURE_INDICATOR = "endToEndSecureIndication";

	public static final String CLIENT_MUTUAL_AUTHENTICATION ="clientMutualAuthentication" ;
	public static final String ENABLE_STORAGE_CLUSTER = "ustore.enableStorageCluster";
	public static final String USTORE_CLIENT_USER="ustore.client.user";
	public static final String USTORE_CLIENT_PASSWORD="ustore.client.password";
	public static final String USTORE_SUPER_USER="ustore.super.user";
	public static final String USTORE_SUPER_PASSWORD="ustore.super.password";
	
	public static final String SIPENTITY_TLS_VERSION="tls_version.sipentity"; // to specify the SSL version and ciphers for Sip-entities
	public static final String ENDPT_TLS_VERSION="tls_version.endpoint"; // to specify the SSL version and ciphers for Elements

	//regexp based adaptation enabler flag
	public static final String ENABLE_REGEXPBASED_ADAPTATION = "regexp.adaptation.enabled";
	
	//Support for IPv6.
	public static final String IPV6_ENABLED = "ipv6.enabled";
	
	// Support for DOD
	public static final String DOD_ENABLED = "dod.enabled";
	
	public static final String EMER_APPSEQ_ENABLED = "emer.appseq.enabled";
	
	public static final String CALL_RESILIENCY_ENABLED = "call.resiliency.enabled";

	/**
	 * Global property to enable Flexible Call Routing functionality.
	 */
	public static final String FLEXIBLE_ROUTING_ENABLED = "flexible.routing.enabled";

	/**
	 * Global property that lets an administrator specify the ordering in which routing pattern and routing extension matches should be applied.
	 */
	public static final String FLEXIBLE_ROUTING_RULES_PRECEDENCE = "flexible.routing.rules.precedence";

	public static final String FLEXIBLE_ROUTING_MATCH_PRECEDENCE = "flexible.routing.match.precedence";
	
	// Global property to configure the common device data parameters
	public static final String COMMON_DEVICE_DATA_PARAMETERS = "ppm.commondevicedataparameters";
	
	/**
	 * Global property that definies the number of days in which the containers logs should be retained.
	 */
	public static final String LOG_RETENTION_DAYS = "log.rotation.days";
	
	/**
	 * Global property that defines whether Visiting BSM feature is enabled
	 */
	public static final String VISITING_BSM_ENABLED = "visitingbsm.enabled";
	
	/**
	 * Global property that defines whether Push Notification feature is enabled
	 */
	public static final String PUSH_NOTIFICATION_ENABLED = "pushnotification.enabled";

	public static final String PUSH_NOTIFICATION_EC500_DELAY = "pushnotification.ec500delay";

    /** 
     * Global property that defines whether Dynamic SM Policy feature is enabled
     */
    public static final String DYNAMIC_SM_POLICY_ENABLED = "dynamicsm.policy.enabled";

	/**
	 * Global property that defines the warning threshold for high load factor on an instance.
	 */
	public static final String LOAD_FACTOR_ALARM_THRESHOLD = "loadfactor.alarmthreshold";
	
	/**
     * Global property that defines the http proxy host for
     * given application file.
     */
	public static final String HTTPS_FORWARD_PROXY_HOST = "apnp_proxy_host";
	
	/**
     * Global property that defines the http proxy port for
     * given application file.
     */
	public static final String HTTPS_FORWARD_PROXY_PORT = "apnp_proxy_port";

	// setupJgroupsSecurity writes these two destination files and getMD5HashJGroupsKeyStore hashes
	// them; each path is chosen by keystore kind.
	protected static final String JG_KEYSTORE_FILE="/opt/IBM/WebSphere/AppServer/lib/ext"+ File.separator+"jgroupsKeystore.gen.jceks";
	protected static final String JG_KEYSTORE_FILE_JBOSS= "/opt/Jaltatia/wildfly-24.0.0.Final/modules/system/layers/base/com/jaltatia/asm/conf/main" + File.separator +"jgroupsKeystore.gen.jceks";

	// init and reinit reach the inter-cluster member through this hook instead of calling the
	// singleton directly.
	protected static DataDistLayerFactory getDDLFactory() {
		return DataDistLayerFactory.getInstance();
	}
	
	public GlobalDAO() {
		super(true);
		globalMap = new HashMap<String, Map<String, Object>>();
	}
	// Turns the first AsmGlobalParm row into a name-to-typed-value map. With no row the map is
	// empty, so the Boolean getters fall back to their defaults. getBoolean yields false for SQL
	// NULL, so a NULL flag column reads as false, not absent.
	protected static final ResultSetMapper globalsMapper = new ResultSetMapper() {
		@Override
        public Object mapResults(ResultSet rs) throws SQLException {
			Map<String, Object> valueMap = new HashMap<String, Object>();
			if (rs.next()) {
				valueMap.put(ALLOW_NONAUTH_EMERGENCY, rs.getBoolean(ALLOW_NONAUTH_EMERGENCY));
				valueMap.put(FAILBACK_POLICY, rs.getString(FAILBACK_POLICY));
				// make sure we get null if database has null
				long elinSipEntityId = rs.getLong(ELIN_SIPENTITY_ID);
				valueMap.put(ELIN_SIPENTITY_ID, rs.wasNull() ? null : new Long(elinSipEntityId));
				valueMap.put(PREFER_LOCATION_ALL_PATTERNS, rs.getBoolean(PREFER_LOCATION_ALL_PATTERNS));
				valueMap.put(CAC_IGNORE_SDP, rs.getBoolean(CAC_IGNORE_SDP));
				valueMap.put(DISABLE_CAC_ALARMS, rs.getBoolean(DISABLE_CAC_ALARMS));
				valueMap.put(DPT_ROUTING_STRING, rs.getString(DPT_ROUTING_STRING));
				valueMap.put(JGROUPS_PW, rs.getString(JGROUPS_PW));
				// The WAS-style keystore is kept as raw bytes, which getJGroupsKeystore() casts
				// back to byte[].
				valueMap.put(JGROUPS_KEY_FILE, rs.getBytes(JGROUPS_KEY_FILE));
				valueMap.put(ENABLE_INTER_TENANT_CONTROL, rs.getBoolean(ENABLE_INTER_TENANT_CONTROL));
				valueMap.put(SIP_USER_IMPLICIT_SEQUENCING, rs.getBoolean(SIP_USER_IMPLICIT_SEQUENCING));
			}
			return valueMap;
		}
	};

	@SuppressWarnings("unchecked")
	protected static final ResultSetMapper provsMapper = new ResultSetMapper() {
		@Override
        public Object mapResults(ResultSet rs) throws SQLException {
			Map<String, Map<String, Object>> valueMap = new HashMap<String, Map<String, Object>>();
			while (rs.next()) {
				String instance = rs.getString("instance");
				if (!valueMap.containsKey(instance)) {
					valueMap.put(instance, new HashMap<String, Object>());
				}
				valueMap.get(instance).put(rs.getString("name"), rs.getString("value"));
				// For these two names the value_large text replaces the value just stored. If
				// value_large is NULL the entry becomes null, and getGlobalParameter treats a null
				// value as missing.
				if(rs.getString("name").equalsIgnoreCase("jgrpkeyfile.ppmcluster")||rs.getString("name").equalsIgnoreCase(COMMON_DEVICE_DATA_PARAMETERS)) //these values are kept in value_large
					valueMap.get(instance).put(rs.getString("name"), rs.getString("value_large"));
			}
			return valueMap;
		}
	};

	// Because this lock is static, init runs one at a time across every GlobalDAO object in the
	// JVM, not only within this one.
	private static Object mutex = new Object();

	@Override
	public Object getMainCollection() {
		return globalMap;
	}

	// setLoadRules only ever sets these to true. Each init run reads them to decide whether to
	// write keystore files, and getMD5HashJGroupsKeyStore() reads the JBOSS flag to pick which
	// file to hash.
	protected boolean createKeyStore = false;
	protected boolean createJbossKeyStore = false;
	@Override
	public void init() {
		synchronized (mutex) {
			if (log.isFineEnabled()) { log.fine("Initializing "+GlobalDAO.class.getSimpleName()); }

			// The new data is built off to the side, so readers keep seeing the previous map until
			// the swap below.
			Map<String, Map<String, Object>> globalMap_tmp = new HashMap<String, Map<String, Object>>();
			Object params[] = {};
			try {
				myInstanceId = getDataMgr(AsmInstanceDAO.class).getMyInstanceId();
				globalMap_tmp = (Map<String, Map<String, Object>>)dataSource.executeQuery(getProvParms, params, provsMapper);
				@SuppressWarnings("unchecked")
				Map<String, Object> valueMap = (Map<String, Object>)dataSource.executeQuery(getGlobalParms, params, globalsMapper);
				// Any global-table column that also appears as a NULL-instance AsmProvParm row
				// overwrites that row, because putAll runs after the provisioned rows are in
				// place. For example, if both sources hold failback_policy, the AsmGlobalParm
				// value is kept.
				if (!globalMap_tmp.containsKey(null)) { globalMap_tmp.put(null, valueMap); }
				else { globalMap_tmp.get(null).putAll(valueMap); }

				setStatus(DataMgr.Status.OKAY);
			}
			catch (DMException dme) {
				// On a query failure the status becomes FAIL, an alarm is raised, and the method
				// returns before the swap. The old map and the keystore files stay as they were.
				setStatus(DataMgr.Status.FAIL);
				log.error("Error initializing "+getClass().getSimpleName(), dme);
				GenericAlarmHandler.handleFailureEvent(this, dme);
				return;
			}

			if (okay()) {
				try {
					// The reference swap is done under the write lock so no reader sees it halfway
					// through a read-locked lookup.
					lock.acquireWriteLock();
					globalMap = globalMap_tmp;
				}
				finally {
					lock.releaseWriteLock();
				}
			}

			// random short delay, then set up jgroups for the inter cluster
			try {
				// The wait lasts 1000 to 2999 ms, because nextInt excludes its upper bound. An
				// interruption only cuts the wait short, and setup goes on.
				Thread.sleep(ThreadLocalRandom.current().nextInt(1000, 3000));
			} catch (InterruptedException e) { }

			// The two keystore setups are checked independently, so if both files are rewritten,
			// two rejoin requests are submitted.
			if (this.setupJgroupsSecurity(createKeyStore)) {
				log.info("Performing an Inter-Cluster rejoin because we wrote out a new Keystore.");
				rejoinInter();
			}
			if (this.setupJbossJgroupsSecurity(createJbossKeyStore)) {
				log.info("Performing an Jboss Inter-Cluster rejoin because we wrote out a new Jboss Keystore.");
				rejoinInter();
			}
		}
	}

	// Does nothing when the factory has no inter-cluster member; otherwise the rejoin is handed
	// off asynchronously and this call does not wait for it.
	protected void rejoinInter() {
		// Submit a task to rejoin the inter-cluster member
		DataDistLayerFactory ddlFactory = getDDLFactory();

		DDLInterClusterMember member = ddlFactory.getInterClusterMember();
		if (member != null) {
			ddlFactory.asynchRejoinMember(member);
		}
	}

	@Override
	public DataMgr.Status reinit() {
		Map<String, Map<String, Object>> oldGlobalMap;
		Map<String, Map<String, Object>> newGlobalMap;
		try {
			lock.acquireReadLock();
			oldGlobalMap = globalMap;
		}
		finally {
			lock.releaseReadLock();
		}
		eventQueue.clear();
		init();
		try {
			lock.acquireReadLock();
			newGlobalMap = globalMap;
			String myInstanceString = (myInstanceId == null ? null : myInstanceId.toString());
			// A List with contains() removes duplicate names while keeping this instance's names
			// ahead of global ones. Each check is linear, which is fine for the small parameter
			// sets here.
			List<String> names = new ArrayList<String>();
			if (oldGlobalMap.containsKey(myInstanceString)) {
				for (String name: oldGlobalMap.get(myInstanceString).keySet()) { names.add(name); }
			}
			if (newGlobalMap.containsKey(myInstanceString)) {
				for (String name: newGlobalMap.get(myInstanceString).keySet()) { if (!names.contains(name)) {names.add(name);} }
			}
			if (oldGlobalMap.containsKey(null)) {
				for (String name: oldGlobalMap.get(null).keySet()) { if (!names.contains(name)) {names.add(name);} }
			}
			if (newGlobalMap.containsKey(null)) {
				for (String name: newGlobalMap.get(null).keySet()) { if (!names.contains(name)) {names.add(name);} }
			}
			for (String name: names) {
				GlobalParm oldObject = null;
				GlobalParm newObject = null;
				if (oldGlobalMap.containsKey(myInstanceString) && oldGlobalMap.get(myInstanceString).containsKey(name)) {
					oldObject = new GlobalParm(name, oldGlobalMap.get(myInstanceString).get(name));
				}
				if (oldObject == null && oldGlobalMap.containsKey(null) && oldGlobalMap.get(null).containsKey(name)) {
					oldObject = new GlobalParm(name, oldGlobalMap.get(null).get(name));
				}
				if (newGlobalMap.containsKey(myInstanceString) && newGlobalMap.get(myInstanceString).containsKey(name)) {
					newObject = new GlobalParm(name, newGlobalMap.get(myInstanceString).get(name));
				}
				if (newObject == null && newGlobalMap.containsKey(null) && newGlobalMap.get(null).containsKey(name)) {
					newObject = new GlobalParm(name, newGlobalMap.get(null).get(name));
				}

				// This also fires when a value disappears, since equals(null) is false under the
				// equals contract. When both sides resolve to null, nothing fires.
				if ((oldObject == null && newObject != null) || (oldObject != null && !oldObject.equals(newObject))) {
					updateListeners(oldObject, newObject);
				}
			}
		} 
		finally { 
			lock.releaseReadLock(); 
		}
		// If init failed, the map was not swapped, so the comparison finds no differences and the
		// FAIL status is returned.
		return getStatus();
	}

	@Override
	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		if (getDependentTables().contains(tableName) && operation != null) {
			reinit();
			return;
		}
	}

	@Override
	public List<String> getDependentTables() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("asmglobalparm");
		list.add("asmprovparm");
		return list;
	}

	// This getter and the other Boolean-typed ones read AsmGlobalParm columns and return false
	// when the value is absent.
	public boolean allowNonAuthEmergencyCalls() {
		Boolean retval = (Boolean) getGlobal(ALLOW_NONAUTH_EMERGENCY);
		return (retval == null) ? false : retval.booleanValue();
	}

	public boolean cacIgnoreSDP() {
		Boolean retval = (Boolean) getGlobal(CAC_IGNORE_SDP);
		return (retval == null) ? false : retval.booleanValue();
	}

	public String getFailbackPolicy() {
		return (String) getGlobal(FAILBACK_POLICY);
	}

	public String getDPTRoutingString() {
		return (String) getGlobal(DPT_ROUTING_STRING);
	}
	
	public List<Long> getELINServers() {
		List<Long> elinServers = new ArrayList<Long>(); 
		Long elinId = (Long) getGlobal(ELIN_SIPENTITY_ID);
		if (elinId != null) {
			elinServers.add(elinId);
		}
		return elinServers;
	}
	
	public boolean preferLocationAllPatterns() {
		Boolean retval = (Boolean) getGlobal(PREFER_LOCATION_ALL_PATTERNS);
		return (retval == null) ? false : retval.booleanValue();
	}

	// This returns the Boolean itself, so it is null, not false, when the global row is missing.
	public Boolean isCacAlarmingDisabled() {
		return (Boolean) getGlobal(DISABLE_CAC_ALARMS);
	}

	@Deprecated
	public boolean isInterTenantControlEnabled() {
		Boolean retval = (Boolean) getGlobal(ENABLE_INTER_TENANT_CONTROL);
		return (retval == null) ? false : retval.booleanValue();
	}
	
	public boolean isSipUserImplicitSequencingEnabled() {
		Boolean retval = (Boolean) getGlobal(SIP_USER_IMPLICIT_SEQUENCING);
		return (retval == null) ? false : retval.booleanValue();
	}

	// The value comes from AsmProvParm as text, and only the exact string "true" enables it;
	// "TRUE" or a missing value gives false.
	public boolean isEndToEndSecureIndicatorEnabled() {
		String retval = (String) getGlobal(END_TO_END_SECURE_INDICATOR);
		return "true".equals(retval);
	}

	// The value can be a String from AsmProvParm or a Boolean, so both are accepted. Anything
	// absent or of another type means enabled. Any string other than "true" in any case, such as
	// "yes", means disabled.
	public boolean isCACEnabled() {
		Boolean retval = null;
		Object enableCAC = getGlobal("enable_cac");
		//This is required to handle the property at different positions
		if (enableCAC instanceof String) {
			retval = Boolean.valueOf((String) enableCAC);
		} else if (enableCAC instanceof Boolean) {
			retval = (Boolean) enableCAC;
		} else {
			return true;
		}
		return (retval == null) ? true : retval.booleanValue();
	}
	//Support for IPv6: Check if the support for IPv6 is enabled at global level
	public boolean isIPv6Enabled() {
		Boolean retval = null;
		Object enableIPv6 = getGlobal(IPV6_ENABLED);
		//This is required to handle the property at different positions
		if (enableIPv6 instanceof String) {
			retval = Boolean.valueOf((String) enableIPv6);
		} else if (enableIPv6 instanceof Boolean) {
			retval = (Boolean) enableIPv6;
		} else {
			//By default, enable the support for IPv6
			return true;
		}
		return (retval == null) ? true : retval.booleanValue();
	}
	
	//Support for DOD.
	public boolean isDODEnabled() {
		Boolean retval = null;
		Object enableDOD = getGlobal(DOD_ENABLED);
		//This is required to handle the property at different positions
		if (enableDOD instanceof String) {
			retval = Boolean.valueOf((String) enableDOD);
		} else if (enableDOD instanceof Boolean) {
			retval = (Boolean) enableDOD;
		} else {
			//By default, enable the support for DOD
			return true;
		}
		return (retval == null) ? true : retval.booleanValue();
	}
	
	//Support for Emergency application sequencing.
	public boolean isEmerAppSeqEnabled() {
		Boolean retval = null;
		Object enableEmerAppSeq = getGlobal(EMER_APPSEQ_ENABLED);
		//This is required to handle the property at different positions
		if (enableEmerAppSeq instanceof String) {
			retval = Boolean.valueOf((String) enableEmerAppSeq);
		} else if (enableEmerAppSeq instanceof Boolean) {
			retval = (Boolean) enableEmerAppSeq;
		} else {
			return true;
		}
		return (retval == null) ? false : retval.booleanValue();
	}	

	//Support for call resiliency.
	public boolean isCallResiliencyEnabled() {
		Boolean retval = null;
		Object enableCallResiliency = getGlobal(CALL_RESILIENCY_ENABLED);
		//This is required to handle the property at different positions
		if (enableCallResiliency instanceof String) {
			retval = Boolean.valueOf((String) enableCallResiliency);
		} else if (enableCallResiliency instanceof Boolean) {
			retval = (Boolean) enableCallResiliency;
		} else {
			//By default, Disable the call resiliency
			return false;
		}
		return (retval == null) ? false : retval.booleanValue();
	}

	public boolean isRegExpAdaptationEnabled() {
		Boolean retval = null;
		Object enableRegExpAdaptationEnabled = getGlobal(ENABLE_REGEXPBASED_ADAPTATION);
		//This is required to handle the property at different positions
		if (enableRegExpAdaptationEnabled instanceof String) {
			retval = Boolean.valueOf((String) enableRegExpAdaptationEnabled);
		} else if (enableRegExpAdaptationEnabled instanceof Boolean) {
			retval = (Boolean) enableRegExpAdaptationEnabled;
		} else {
			//By default, Disable the regular expression based adaptation
			return false;
		}
		return (retval == null) ? false : retval.booleanValue();

	}
	public boolean isFlexibleRoutingEnabled () {
		Boolean retval = null;
		Object enableFlexibleRouting = getGlobal (FLEXIBLE_ROUTING_ENABLED);
		if (enableFlexibleRouting instanceof String) {
			retval = Boolean.valueOf((String) enableFlexibleRouting);
		} else if (enableFlexibleRouting instanceof Boolean) {
			retval = (Boolean) enableFlexibleRouting;
		} else {
			// Disable Flexible Routing
			return false;
		}
		return (retval == null) ? false : retval.booleanValue();
	}

	// A value of any other type, including a missing one, gives null, leaving the caller to choose
	// a default ordering.
	public String getFlexibleRoutingRulesPrecedence() {
		Object flexibleRoutingRulesPrecedence = getGlobal (FLEXIBLE_ROUTING_RULES_PRECEDENCE);
		if (flexibleRoutingRulesPrecedence instanceof String) {
			return (String) flexibleRoutingRulesPrecedence;
		}

		return null;
	}

	public String getFlexibleRoutingMatchPrecedence() {
		Object flexibleRoutingMatchPrecedence = getGlobal (FLEXIBLE_ROUTING_MATCH_PRECEDENCE);
		if (flexibleRoutingMatchPrecedence instanceof String) {
			return (String) flexibleRoutingMatchPrecedence;
		}

		return null;
	}

	// Looks up the JGROUPS_KEY_FILE bytes, falling back to the global entry where the
	// AsmGlobalParm column is stored. When nothing is found it raises a JGroupsKeystoreException
	// failure alarm and returns null; isCorrected later calls this to see whether the alarm can
	// clear.
	public byte[] getJGroupsKeystore () {
		byte[] retval = null;
		try {
			lock.acquireReadLock();
			if (globalMap.containsKey(myInstanceId)) {
				retval = (byte[]) globalMap.get(myInstanceId).get(JGROUPS_KEY_FILE);
			}
			if (retval == null && globalMap.containsKey(null)) {
				retval = (byte[]) globalMap.get(null).get(JGROUPS_KEY_FILE);
			}
		}
		finally {
			lock.releaseReadLock();
		}
		if (retval == null) {
			JGroupsKeystoreException ex = new JGroupsKeystoreException("The JGroups keystore is not in the Global DAO.  Initial replication may not be complete.");
			GenericAlarmHandler.handleFailureEvent(this, ex);
			return null;
		}
		return retval;
	}
	/**
	 * To get the JGroup keystore value for jboss.
	 * @param key
	 * @return byte[]
	 */ 
	public byte[] getJBossJGroupsKeystore (String key) {
		String retval = null;
		try {
			lock.acquireReadLock();
			String myInstanceString = (myInstanceId == null ? null : myInstanceId.toString());
			if (globalMap.containsKey(myInstanceString)) {
				retval = (String) globalMap.get(myInstanceString).get(key);
			}
			if (retval == null && globalMap.containsKey(null)) {
				retval = (String) globalMap.get(null).get(key);
			}
		}
		finally {
			lock.releaseReadLock();
		}
		if (retval == null) {
			JGroupsKeystoreException ex = new JGroupsKeystoreException("The JGroups keystore "+key+" is not in the Global DAO.  Initial replication may not be complete.");
			GenericAlarmHandler.handleFailureEvent(this, ex);
			return null;
		}
		return decodeJbossJgroupKey(retval);
	}
	/**
	 * Decode the hexString Jboss keystore value to byte[].
	 * 
	 *  @param encodedKey String
	 *  @return byte[]
	 */ 
	private byte[] decodeJbossJgroupKey(String encodedKey) {
		String fcn_name = "decodeJbossJgroupKey";
		
		byte decodedValue[] = null;
		try {
			// Bad hex is logged and gives null. setupJgroupsSecurity treats that null as an empty
			// keystore and writes nothing.
			decodedValue =  Base64.decodeBase64(Hex.decodeHex(encodedKey.toCharArray()));			
		} catch (DecoderException e) {
			log.error("decodeJbossJgroupKeyException while decoding Jboss jgroup key ",e);
		}
		return decodedValue; 
	}
	// JGROUPS_KEY_FILE_JBOSS is sent to the text-decoding path; every other key is read as raw
	// bytes. In both cases the method raises the failure alarm and returns null when the value is
	// missing.
	public byte[] getJGroupsKeystore (String key) {
		byte[] retval = null;
		if (key.equals(JGROUPS_KEY_FILE_JBOSS)) {
			return getJBossJGroupsKeystore(key);
		}
		try {
			lock.acquireReadLock();
			if (globalMap.containsKey(myInstanceId)) {
				retval = (byte[]) globalMap.get(myInstanceId).get(key);
			}
			if (retval == null && globalMap.containsKey(null)) {
				retval = (byte[]) globalMap.get(null).get(key);
			}
		}
		finally {
			lock.releaseReadLock();
		}
		if (retval == null) {
			JGroupsKeystoreException ex = new JGroupsKeystoreException("The JGroups keystore " + key + " is not in the Global DAO.  Initial replication may not be complete.");
			GenericAlarmHandler.handleFailureEvent(this, ex);
			return null;
		}
		return retval;
	}

	/**
	 * Get the value used for a given global parameter name.
	 * 
	 * @param name Global parameter name.
	 * 
	 * @return The value (or null if the name does not exist).
	 */
	@SMConsole(parameterNames={"name"}, description="Get the value used for a given global parameter name.")
	public Object getGlobal(String name) {
		return getGlobalParameter(name);
	}

	/**
	 * Get all data in the AsmGlobalParm and AsmProvParm tables.
	 * 
	 * @return Global and provisioned parameters (top map is indexed by instance, so null contains global parameters).
	 */
	@SMConsole(description="Get all data in the AsmGlobalParm and AsmProvParm tables.")
	public Map<String, Map<String, Object>> getAllGlobalParameters() {
		try {
			lock.acquireReadLock();
			return globalMap;
		}
		finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Get the value of a global parameter.
	 * 
	 * @param name The global parameter name.
	 * 
	 * @param instances The instances in which to look, in order. The last value will search the global list with the
	 * 				same name, as we will automatically add the null-keys at the end.  By default search for the 
	 * 				most-local value.
	 * 
	 * @return The search for the parameter name, in order of the passed-in instances.  
	 */
	public Object getGlobalParameter(String name, String... instances) {

		Object retval = null;
		try {
			lock.acquireReadLock();
			List<String> instanceList = new ArrayList<String>();
			for (String instance: instances) { instanceList.add(instance); }
			if (instanceList.isEmpty() && myInstanceId != null) { instanceList.add(myInstanceId.toString()); }
			for (String instance: instanceList) {
				if (globalMap.containsKey(instance)) {
					retval = globalMap.get(instance).get(name);
					if (retval != null) { return retval; }
				}
			}
			if (globalMap.containsKey(null)) {
				retval = globalMap.get(null).get(name);
			}
		}
		finally {
			lock.releaseReadLock();
		}
		return retval;
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		if (log.isFinestEnabled()) { log.finest("objectChanged: "+oldObject+" became "+newObject); }
		if (oldObject instanceof AsmInstance || newObject instanceof AsmInstance) {
			// need to requery database to make sure this isn't us
			AsmInstance myInstance = getDataMgr(AsmInstanceDAO.class).getMyAsmInstance();
			myInstanceId = (myInstance == null ? null : Long.valueOf(myInstance.getId()));
			updateDAO(new DAOTableEvent("asmglobalparm", DAOReplicationEvent.OperationType.UPDATE, -1L));
		}
		else {
			super.objectChanged(oldObject, newObject);
		}
	}

	@Override
	protected boolean isCorrected(GenericAlarm alarm) {
		if (JGroupsKeystoreAlarm.class.equals(alarm.getClass())) {
			// see if they've updated the keystore
			return getJGroupsKeystore() != null;
		}
		return super.isCorrected(alarm);
	}
	
	@Override
	protected void setLoadRules(Collection<LoadRule> appLoadRules) {
		super.setLoadRules(appLoadRules);

		boolean reinit = false;

		for (Map.Entry<String, Set<String>> entry : loadRules.entrySet())  {
			if (WriteKs.class.getSimpleName().toLowerCase().equals(entry.getKey().toLowerCase())) {
				for (String value : entry.getValue())  {
					boolean writeKeyStore = Boolean.parseBoolean(value);
					if (writeKeyStore) {
						createKeyStore = writeKeyStore;
						reinit = true;
					}
				}
			}
			if (WriteJbossKs.class.getSimpleName().toLowerCase().equals(entry.getKey().toLowerCase())) {
				for (String value : entry.getValue())  {
					boolean writeJbossKeyStore = Boolean.parseBoolean(value);
					if (writeJbossKeyStore) {
						createJbossKeyStore = writeJbossKeyStore;
						reinit = true;

					}
				}
			}

		}


		if (reinit && !this.uninitialized()) {
			this.reinit();
		}

	}

	// When the flag is off, this logs and returns false, so init skips both the file work and the
	// rejoin.
	protected boolean setupJgroupsSecurity(boolean createFile) {
		if (!createFile) {
			log.info("Application will not update or create keystore.");
			return false;
		}

		return setupJgroupsSecurity(JGROUPS_KEY_FILE, JG_KEYSTORE_FILE);
	}
	protected boolean setupJbossJgroupsSecurity(boolean createFile) {
		if (!createFile) {
			log.info("Application will not update or create Jboss keystore.");
			return false;
		}

		return setupJgroupsSecurity(JGROUPS_KEY_FILE_JBOSS, JG_KEYSTORE_FILE_JBOSS);
	}

	/**
	 * set up the jgroups security - 
	 * 
	 * create/update the jceks file from the keystore stored in the database
	 * @param dbkey indicates the respective the keystore key type 
	 * @param filePath indicates the respective commonPath of the keystore
	 * @return boolean to indicate if the file was written or not
	 */
	private boolean setupJgroupsSecurity(String dbkey, String filePath) {
		byte[] dbBytes = getJGroupsKeystore(dbkey);

		if (dbBytes != null && dbBytes.length > 0) {
			File ksFile = new File(filePath);
			try {
				if (!ksFile.exists()) {
					// Write out the file for the first time.
					if (writeKeyStore(ksFile, dbBytes)) {
						// The stream opened here is closed by getFileMD5's finally block.
						log.info("Created new jgroups keystore: " + getFileMD5(new FileInputStream(ksFile)));
						return true;
					}
					return false;
				}
				else {
					// Compare the keystores.
					String currentHash = getFileMD5(new FileInputStream(ksFile));
					String dbHash = getFileMD5(new ByteArrayInputStream(dbBytes));
					if (currentHash.equals(dbHash)) {
						return false;
					} else {
						log.info("Found new keystore: " + dbHash + ", old was: " + currentHash);
						if (writeKeyStore(ksFile, dbBytes)) {
							log.info("Updated keystore: " + dbHash);
							return true;
						}
						return false;
					}
				}
			} catch (Exception e) {
				log.error("Unable to setup Jgroups Security stack. Initial Load may not be complete", e);
				return false;
			}
		} else {
			log.warn("Asked to write out an empty keystore.");
			return false;
		}
	}	

	// Reads in 8 KB chunks and closes the stream whatever the outcome. It returns null for a null
	// stream or a digest failure. BigInteger hex drops leading zeros, so a digest starting with
	// byte 0x0f yields text beginning with "f". Comparisons stay consistent because both sides are
	// hashed by this same routine.
	protected String getFileMD5(InputStream is) {
		if (is == null) { return null; }
		String output = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int read = 0;
			byte[] buffer = new byte[8192];
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5sum);
			output = bigInt.toString(16);
		} 
		catch (Exception e) { log.warn("Unable to calculate MD5 Digest.", e); } 
		finally { try { if (is != null) { is.close(); } } catch (IOException e) { } }
		return output;
	}	

	// Opening with append=false truncates any existing file, so a shorter new keystore leaves no
	// old bytes behind. The parent directory must already exist, and an IOException is logged and
	// returns false.
	protected boolean writeKeyStore(File file, byte[] bytes) {
		OutputStream out = null;

		try {
			out =  new FileOutputStream(file.getAbsoluteFile(), false);
			out.write(bytes);
			return true;
		} catch (IOException e) {
			log.error("Exception writing out jgroups keystore", e);
		}
		finally { 
			try { 
				if (out != null) { out.close(); } 
			} 
			catch (Exception e) { } 
		}
		return false;
	}

	// When JBOSS keystore writing is enabled, only that file is hashed; otherwise the other file
	// is. Null is returned when the chosen file is missing, empty or unreadable.
	public String getMD5HashJGroupsKeyStore() {
		String md5Hash=null;
		if(createJbossKeyStore) {
			md5Hash=getMD5HashJGroupsKeyStore(DDLInterClusterHelper.KeystoreType.JBOSS);
			return md5Hash;
		}
		File ksFile = new File(JG_KEYSTORE_FILE);
		if (ksFile.exists() && ksFile.length() > 0) {
			InputStream is = null;
			try {
				is = new FileInputStream(ksFile);
				md5Hash = getFileMD5(is);
			}
			catch (Exception e) { }
			finally{
				try { 
					if (is != null) { is.close(); } 
				} 
				catch (IOException e) { } 
			}
		}
		return md5Hash;
	}

	/**
	 * This method returns the md5 hash of the keystore based the keystore type.
	 * 
	 * @param kstype
	 */
	public String getMD5HashJGroupsKeyStore(DDLInterClusterHelper.KeystoreType kstype) {
		String md5Hash=null;
		// Only WAS selects JG_KEYSTORE_FILE; every other KeystoreType value selects the JBOSS
		// path.
		String ksFilePath=kstype.equals(DDLInterClusterHelper.KeystoreType.WAS) ?    JG_KEYSTORE_FILE:JG_KEYSTORE_FILE_JBOSS;
		File ksFile = new File(ksFilePath);
		if (ksFile.exists() && ksFile.length() > 0) {
			InputStream is = null;
			try {
				is = new FileInputStream(ksFile);
				md5Hash = getFileMD5(is);
			}
			catch (Exception e) { }
			finally{
				try { 
					if (is != null) { is.close(); } 
				} 
				catch (IOException e) { } 
			}
		}
		return md5Hash;
	}	

	// Returns the client authentication global parameter status
	public String getClientMutualAuthentication() {
		// These String getters return null when the parameter is absent, and they expect the value
		// to be stored as text.
		return (String)getGlobal(CLIENT_MUTUAL_AUTHENTICATION);   
	}

	public String getEnableStorageCluster(){
		return (String)getGlobal(ENABLE_STORAGE_CLUSTER);
	}
	public String getUStoreClientUser(){
		return (String)getGlobal(USTORE_CLIENT_USER);
	}
	public String getUStoreClientPassword(){
		return (String)getGlobal(USTORE_CLIENT_PASSWORD);
	}
	public String getUStoreSuperUser(){
		return (String)getGlobal(USTORE_SUPER_USER);
	}
	public String getUStoreSuperPassword(){
		return (String)getGlobal(USTORE_SUPER_PASSWORD);
	}
	
    public String getSipEntityTlsVersion() {
        return (String)getGlobal(SIPENTITY_TLS_VERSION);
    }
    
    public String getEndptTlsVersion() {
        return (String)getGlobal(ENDPT_TLS_VERSION);
    }
    
    public String getPPMCommonDeviceDataParameters() {
		return (String)getGlobal(COMMON_DEVICE_DATA_PARAMETERS);
	}

    // This parameter name is written inline and has no constant.
    public String getCallLogRetentionSeconds() {
		return (String)getGlobal("calllog.retention.seconds");
	}

	public String getLogRetentionDays() {
		return (String)getGlobal(LOG_RETENTION_DAYS);
	}

    public boolean isVisitingBsmEnabled() {
        String retval = (String) getGlobal(VISITING_BSM_ENABLED);
        return "true".equals(retval);
    }

    public boolean isDynamicSMPolicyEnabled() {
        String retval = (String) getGlobal(DYNAMIC_SM_POLICY_ENABLED);
        return "true".equals(retval);
    }

    public boolean isPushNotificationEnabled() {
        String retval = (String) getGlobal(PUSH_NOTIFICATION_ENABLED);
        return "true".equals(retval);
    }

    public String getPushNotificationEC500Delay() {
		return (String)getGlobal(PUSH_NOTIFICATION_EC500_DELAY);
	}

    public String getLoadFactorAlarmThreshold() {
        return (String)getGlobal(LOAD_FACTOR_ALARM_THRESHOLD);
    }
    
    public String getHttpsForwardProxyHost() {
        return (String)getGlobal(HTTPS_FORWARD_PROXY_HOST);
    }

    // Returns null when the value is absent or not a valid integer; for example, "8080" gives 8080
    // and "80a" gives null.
    public Integer getHttpsForwardProxyPort() {
        String portString = (String)getGlobal(HTTPS_FORWARD_PROXY_PORT);
        if (portString == null) {
            return null;
        }
        final Integer port;
        try {
            port = Integer.valueOf(portString);
        } 
        catch (NumberFormatException e) {
            // Invalid port
            return null;
        }
        return port;
    }
}
