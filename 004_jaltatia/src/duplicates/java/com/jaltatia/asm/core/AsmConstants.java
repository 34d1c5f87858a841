/*
 * Holds shared constants for the asm core code, grouped into nested holder classes. Most values
 * are plain strings and numbers. The only behaviour is TRANSPORT.fromString, which maps text to a
 * transport and falls back to UDP. LOCAL_PARAMETERS and SM_LOCAL_PARAMETERS declare parameter keys
 * whose @Limits and @Description annotations carry the default, value type, allowed range and help
 * text. Nothing here keeps mutable state, so no call order is required.
 */
package com.jaltatia.asm.core;

import java.nio.charset.Charset;

public class AsmConstants
{

	/**
	 * The private constructor stops anyone creating the outer holder, so its members are reached
	 * only through the class name.
	 */
	private AsmConstants()
	{
	}

	/**
	 * Entity type labels are compared as exact strings. Some values differ from their field names,
	 * for example GW holds "Gateway" and TRK holds "SIP Trunk" with a space, so code must use the
	 * constant rather than the field name.
	 */
	public static final class ENTITY_TYPE
	{

		public static final String ASM = "ASM";
		public static final String SBC = "SBC";
		public static final String CM = "CM";
		public static final String VP = "VP";
		public static final String GW = "Gateway";
		public static final String TRK = "SIP Trunk";
		public static final String PS = "PS";
		public static final String ELIN = "ELIN";
		public static final String MMCS = "MMCS";
		public static final String AMS = "AMS";
		public static final String OTHER = "OTHER";
		public static final String SERVICE_PROVIDER = "SVCPRO";
		public static final String EDP = "CE";

	}

	/**
	 * The enum declaration order TLS, TCP, UDP is also the order fromString tests the names in.
	 */
	public static enum TRANSPORT
	{
		TLS, TCP, UDP;

		/**
		 * Matches the input against each constant's name, ignoring case, and returns the first
		 * hit, so "tls" or "Tls" both give TLS. When nothing matches, the result is UDP, including
		 * for null, since equalsIgnoreCase(null) is false. For example, "SCTP" or "" also yields
		 * UDP, so callers cannot tell an unknown value from a real UDP input.
		 */
		public static TRANSPORT fromString(final String transStr)
		{
			for (final TRANSPORT t : values())
			{
				if (t.toString().equalsIgnoreCase(transStr))
				{
					return t;
				}
			}
			// The UDP fallback means the method never returns null and never throws for bad input.
			return UDP;
		}
	}

	/**
	 * Entity name string kept in one place so every user compares against the same spelling.
	 */
	public static final String LSP_FS_ENTITY_NAME = "jaltatia-lsp-fs";

	/**
	 * Upper bound on the number of core instances, expressed as a plain count of 10.
	 */
	public static final int MAX_NUMBER_CORE_SM_INSTANCES = 10;
	/**
	 * Base polling SUBSCRIBE rate, per second as the name states, used together with the rate
	 * adjustment constants below.
	 */
	public static final int POLLING_SUBSCRIBES_PER_SECOND = 65;
	public static final int POLLING_SUBSCRIBE_BASE_RATE_INCREASE = 5;

	/**
	 * Step sizes for changing the polling SUBSCRIBE rate. The decrease of 35 is seven times each
	 * increase of 5.
	 */
	public static final int POLLING_SUBSCRIBE_RATE_DECREASE = 35;
	public static final int POLLING_SUBSCRIBE_OVERLOAD_RATE_INCREASE = 5;

	/**
	 * Format identifiers kept as lowercase strings with underscores, so comparisons must use
	 * exactly these spellings.
	 */
	public static final String STANDARD_FLAT = "standard_flat";
	public static final String ENHANCED_FLAT = "enhanced_flat";
	public static final String ENHANCED_XML = "enhanced_xml";

	/**
	 * Subscription expiry bounds in seconds: a 60 second floor and a 86400 second ceiling.
	 */
	public static final class EVENTING_ATTRIBUTES
	{
		public static final int MIN_SUB_EXPIRY = 60; // 60 seconds
		public static final int MAX_SUB_EXPIRY = 86400; // 24 hours*60 minutes*60
											// seconds
	}

	/**
	 * Registration expiry bounds mirror the subscription bounds above: 60 to 86400 seconds.
	 */
	public static final class REGISTRATION_ATTRIBUTES
	{
		public static final int MIN_REG_EXPIRY = 60; // 60 seconds
		public static final int MAX_REG_EXPIRY = 86400; // 24 hours*60 minutes*60
											// seconds
	}
	/**
	 * Category and name strings for device data, with case kept as written ("Config", "XML").
	 */
	public static final class DEVICE_DATA_CATEGORY
	{
		public static final String CONFIG = "Config";
	}

	public static final class DEVICE_DATA_NAME
	{
		public static final String XML = "XML";
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so this lookup cannot fail during class
	 * initialisation. It gives the same charset as StandardCharsets.UTF_8.
	 */
	public static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Lowercase direction keywords. BOTH stands for the combination of the other two.
	 */
	public static final String ORIGINATION = "origination";
	public static final String DESTINATION = "destination";
	public static final String BOTH = "both";

	public static final String IPT_STATION_MUTEONOFFHOOK = "muteonoffhookinscmode";

	/**
	 * Domain marker string with leading and trailing double underscores, kept exactly as written
	 * for comparisons.
	 */
	public static final String SMGR_FOREIGN_DOMAIN = "__foreign__";

	/**
	 * Absolute paths to external executables. Callers use them as given, so they depend on these
	 * files being present on the host.
	 */
	public static final class FILE_PATHS
	{
		public static final String SUDO = "/usr/bin/sudo";
		public static final String RNDC_UTIL = "/opt/Jaltatia/CommonServerPlatform/bin/rndcUtil.sh";
	}

	/**
	 * The retry value of 300 and the preservation time of 10 * 60 = 600 are compile-time
	 * constants. Their unit is not stated here.
	 */
	public static final class PERFORMANCE_MONITORING
	{
		public static final int EXPIRATION_RETRY = 300;
		public static final int PRESERVATION_TIME = 10 * 60;

		/**
		 * Location event names whose string values equal their field names.
		 */
		public static final class LOCATION
		{
			public static final String CAC_DENIED = "CAC_DENIED";
			public static final String CAC_DOWNSPED = "CAC_DOWNSPED";
			public static final String CAC_CALL_COMPLETED = "CAC_CALL_COMPLETED";
		}
	}

	public static class LOCAL_PARAMETERS
	{
		/**
		 * Zero is inside the 0..3600 range and, per the description, switches monitoring off. The
		 * default sends OPTIONS every 10 seconds.
		 */
		@Limits(defaultValue = "10", type = Integer.class, minimum = 0L, maximum = 3600L)
		@Description("Seconds between OPTIONS sent for ASSET monitoring; 0 = off")
		public static final String ASSET_MONITORING_INTERVAL = "ASSET_MONITORING_INTERVAL";

		/**
		 * The minimum of 0 allows no retries at all. The default of 1 allows one retry.
		 */
		@Limits(defaultValue = "1", type = Integer.class, minimum = 0L)
		@Description("Defines the numbr of retries for a database query")
		public static final String DATABASE_RETRIES = "DATABASE_RETRIES";

		/**
		 * Default of 30000 with a floor of 0 and no upper bound.
		 */
		@Limits(defaultValue = "30000", type = Integer.class, minimum = 0L)
		@Description("Defines the timeout for a database connection")
		public static final String DATABASE_TIMEOUT = "DATABASE_TIMEOUT";

		/**
		 * The default of true means the Deny New Service state is on until changed.
		 */
		@Limits(defaultValue = "true", type = Boolean.class)
		@Description("Defines whether ASSET is in the Deny New Service state.")
		public static final String DENY_SERVICE = "DENY_SERVICE";

		/**
		 * The default of 0 acts as the "never recorded" timestamp, and Long is used so a full time
		 * value fits.
		 */
		@Limits(defaultValue = "0", type = Long.class)
		@Description("Record last time Deny or Accept New Service state change occurred.")
		public static final String DENY_SERVICE_TIMESTAMP = "DENY_SERVICE_TIMESTAMP";

		@Limits(defaultValue = "0", type = Long.class)
		@Description("Record last time the Jboss identity or trust certificate was changed")
		public static final String JBOSS_CERT_CHANGE = "JBOSS_CERT_CHANGE";

		/**
		 * No minimum is declared, unlike most integer parameters here. The default is 10000.
		 */
		@Limits(defaultValue = "10000", type = Integer.class)
		@Description("Threshold limit for JGroups executing synchronous CAC queries")
		public static final String JGROUP_QUEUE_THRESHOLD = "JGROUP_QUEUE_THRESHOLD";

		@Limits(defaultValue = "2100", type = Integer.class, minimum = 0L)
		@Description("JGroup Single host query timeout")
		public static final String JGROUP_SINGLEHOST_QUERY_TIMEOUT = "JGROUP_SINGLEHOST_QUERY_TIMEOUT";

		/**
		 * The floor of 20 keeps the count threshold from being set very low. The description says
		 * the larger of this and the threshold below is used.
		 */
		@Limits(defaultValue = "50", type = Integer.class, minimum = 20L)
		@Description("The minimum number of contiguous replication events that a "
			+ "particular DAO receives before we determine that it is better to "
			+ "reinit the DAO instead of process each event individually.  Also see "
			+ "MIN_CONTIG_EVENTS_REINIT_THRESHOLD - code takes MAX between these "
			+ "two numbers.")
		public static final String MIN_CONTIG_EVENTS_REINIT = "MIN_CONTIG_EVENTS_REINIT";

		/**
		 * A Double fraction bounded by the long limits 0 and 1, so .1 means 10%. Worked example
		 * with the defaults: for a collection size of 6000, max(50, 600) = 600 events are needed;
		 * for a size of 200, max(50, 20) = 50 events.
		 */
		@Limits(defaultValue = ".1", type = Double.class, minimum = 0L, maximum = 1L)
		@Description("The minimum threshold, based on the size of DAOs main collection, for "
			+ "contiguous replication events receive before we determine that it is better "
			+ "to reinit the DAO instead of process each event individually. ie. size=6000, "
			+ "threshold=10%, we must get at least 600 contiguous replication events prior "
			+ "to reiniting.  Also see MIN_CONTIG_EVENTS_REINIT - code takes MAX between these "
			+ "two numbers.")
		public static final String MIN_CONTIG_EVENTS_REINIT_THRESHOLD = "MIN_CONTIG_EVENTS_REINIT_THRESHOLD";

		/**
		 * Stored as an integer version with a default of 8000 and no bounds.
		 */
		@Limits(defaultValue = "8000", type = Integer.class)
		@Description("The minimum version of SM for the whole cluster.  This is "
			+ "used to determine which jgroups version to use.")
		public static final String MIN_SM_VERSION = "MIN_SM_VERSION";


		@Limits(defaultValue = "0", type = Long.class)
		@Description("Record last time the WebSphere identity or trust certificate was changed")
		public static final String WEBSPHERE_CERT_CHANGE = "WEBSPHERE_CERT_CHANGE";
	}

	/**
	 * Extends LOCAL_PARAMETERS so the shared keys are also reachable through this class name.
	 * Reflection through getFields() returns the inherited public fields too, while
	 * getDeclaredFields() returns only the ones declared here.
	 */
	public static final class SM_LOCAL_PARAMETERS extends LOCAL_PARAMETERS
	{
		@Description("Total time limit (mS) for querying access element(s) for preemption candidates.")
		@Limits(defaultValue = "1000", type = Integer.class, minimum = 0L)
		public static final String ACCESS_ELEMENT_QUERY_TIMEOUT = "ACCESS_ELEMENT_QUERY_TIMEOUT";

		@Description("If true, modifies all events/alarms to trigger alarm/clear events immediately on first discovery of the problem, rather than using retries to minimize alarm noise.")
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String ALARM_IMMEDIATELY = "ALARM_IMMEDIATELY";

		@Description("If true, we will process all replication events ASAP. If false, "
			+ "then when a large number of events for a single DAO come in, we may "
			+ "wait several minutes until the events stop, then process all the "
			+ "events with a single DAO reinit.")
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String BULK_UPDATE_ASAP = "BULK_UPDATE_ASAP";

		/**
		 * The maximum is 60 * 24 * 7 = 10080 minutes, which is the 7 days the description states.
		 * The minimum of 1 prevents a zero interval.
		 */
		@Description("Maximum time in minutes between Call Admission Controls Audits for a given limit. Max value is 7 days.")
		@Limits(defaultValue = "120", type = Integer.class, minimum = 1L, maximum = 60L * 24L * 7L)
		public static final String CAC_AUDIT_INTERVAL = "CAC_AUDIT_INTERVAL";

		@Description("Time limit (mS) for sequentially querying other SMs for bandwidth")
		@Limits(defaultValue = "600", type = Integer.class, minimum = 0L)
		public static final String CAC_REQUEST_TIME_LIMIT = "CAC_REQUEST_TIME_LIMIT";

		/**
		 * The minimum of -1 admits the disabled value named in the description. All other values
		 * start at 0.
		 */
		@Description("Maximum SIP threads able to do concurrent inter-SM CAC bandwidth queries (-1 = disabled)")
		@Limits(defaultValue = "12", scaleToProfile = true, type = Integer.class, minimum = -1L)
		public static final String CAC_THREAD_COUNT_THRESHOLD = "CAC_THREAD_COUNT_THRESHOLD";

		/**
		 * Default total of 4000 compared with the 600 per-request limit above.
		 */
		@Description("Total time limit (mS) for querying other SMs for bandwidth")
		@Limits(defaultValue = "4000", type = Integer.class, minimum = 0L)
		public static final String CAC_TOTAL_QUERY_TIMEOUT = "CAC_TOTAL_QUERY_TIMEOUT";


		/**
		 * Rate bounded to 1..200 calls per second, with a default of 40.
		 */
		@Description("Defines the SIP Resiliency call reconstruction rate in calls per second.")
		@Limits(defaultValue = "40", scaleToProfile = true, type = Integer.class, minimum = 1L, maximum = 200L)
		public static final String CALL_RECONSTRUCTIONS_PER_SECOND = "CALL_RECONSTRUCTIONS_PER_SECOND";

		@Description("Defines the SIP Resiliency polling interval in seconds at which state of other SMs is checked.")
		@Limits(defaultValue = "5", type = Integer.class, minimum = 1L)
		public static final String CALL_RECONSTRUCTION_POLLING_INTERVAL = "CALL_RECONSTRUCTION_POLLING_INTERVAL";

		/**
		 * A value of 0 allows no retries. The maximum is 100.
		 */
		@Description("Defines the SIP Resiliency call reconstruction retries per call.")
		@Limits(defaultValue = "3", type = Integer.class, minimum = 0L, maximum = 100L)
		public static final String CALL_RECONSTRUCTION_RETRIES = "CALL_RECONSTRUCTION_RETRIES";



		/**
		 * The maximum of 2 * 60 = 120 minutes caps preserved bandwidth at two hours. The default
		 * is 5 minutes.
		 */
		@Description("Time in minutes during which SM will assume bandwidth remains in use after "
			+ "the serving SM fails. This value is only used if this SM is the CAC Auditor.")
		@Limits(defaultValue = "5", type = Integer.class, minimum = 0L, maximum = 2 * 60L)
		public static final String CONN_PRESERVED_CALL_LENGTH = "CONN_PRESERVED_CALL_LENGTH";

		/**
		 * Default and minimum are both 90, so the default sits at the floor. The maximum is 24 *
		 * 60 * 60 = 86400 seconds.
		 */
		@Description("Defines the default Min-SE value for call reconstruction.")
		@Limits(defaultValue = "90", type = Integer.class, minimum = 90L, maximum = 24 * 60 * 60L)
		public static final String DEFAULT_MIN_SE = "DEFAULT_MIN_SE";

		/**
		 * The minimum of 0 admits the per-registration mode the description names. The default
		 * waits 10 seconds between batches.
		 */
		@Description("Defines the interval at which SM will wait before attempting to "
			+ "batch up ELIN requests for newly registered users into one PUBLISH "
			+ "messagee to the ELIN server.  The units are in seconds.  Setting to "
			+ "0 will send individual PUBLISH messages for each registration event.")
		@Limits(defaultValue = "10", type = Integer.class, minimum = 0L)
		public static final String ELIN_BATCH_SEND_INTERVAL = "ELIN_BATCH_SEND_INTERVAL";

		/**
		 * The minimum of 1 keeps a batch from being empty.
		 */
		@Description("Defines batch size for bulk ELIN PUBLISH and SUBSCRIBE.")
		@Limits(defaultValue = "50", type = Integer.class, minimum = 1L)
		public static final String ELIN_BATCH_SIZE = "ELIN_BATCH_SIZE";

		/**
		 * Default of 300 seconds. 0 is allowed and disables retries.
		 */
		@Description("Defines the ELIN request retry time in seconds.  A value of 0 disables retries.")
		@Limits(defaultValue = "300", type = Integer.class, minimum = 0L)
		public static final String ELIN_REQUEST_RETRY = "ELIN_REQUEST_RETRY";

		@Description("Defines the number of requests per second sent to the ELIN server.")
		@Limits(defaultValue = "20", type = Integer.class, minimum = 1L)
		public static final String ELIN_REQUESTS_PER_SECOND = "ELIN_REQUESTS_PER_SECOND";

		/**
		 * With the defaults, ESHDOWN_RETRY_MIN of 30 and ESHDOWN_RETRY_RANGE of 60 give a
		 * Retry-After in [30, 90).
		 */
		@Description("Minimum retry-after header value used in BSM when ESH is down.")
		@Limits(defaultValue = "30", type = Integer.class, minimum = 0L)
		public static final String ESHDOWN_RETRY_MIN = "ESHDOWN_RETRY_MIN";

		/**
		 * A range of 0 is allowed by the minimum, which leaves the interval [min, min) empty per
		 * the description's formula.
		 */
		@Description("Range of randomized retry-after header value used in BSM when ESH is down. Randomized interval is [min, range+min)")
		@Limits(defaultValue = "60", type = Integer.class, minimum = 0L)
		public static final String ESHDOWN_RETRY_RANGE = "ESHDOWN_RETRY_RANGE";

		/**
		 * Boolean feature switches follow. Their defaults differ: ELIN subscribe and mid-call
		 * preemption are off, while IP interworking, capability checking and the reboot event are
		 * on.
		 */
		@Description("Defines whether sending SUBSCRIBE to ELIN server is enabled.")
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String ENABLE_ELIN_SUBSCRIBE = "ENABLE_ELIN_SUBSCRIBE";

		@Description("Defines whether IP interworking is enabled.")
		@Limits(defaultValue = "true", type = Boolean.class)
		public static final String ENABLE_IP_INTERWORKING = "ENABLE_IP_INTERWORKING";

		@Description("Defines whether mid-call preemption is enabled.")
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String ENABLE_MID_CALL_PREEMPTION = "ENABLE_MID_CALL_PREEMPTION";

		@Description("Defines whether capability checking for SIP Resiliency is enabled.")
		@Limits(defaultValue = "true", type = Boolean.class)
		public static final String ENABLE_RESILIENCY_CAPABILITY_CHECKING = "ENABLE_RESILIENCY_CAPABILITY_CHECKING";

		@Description("Defines whether SM will log an operational event when an endpoint refreshes a registration with a Call-ID "
			+ "that is different from the previous Call-ID. This is usually evidence that the device has rebooted.")
		@Limits(defaultValue = "true", type = Boolean.class)
		public static final String ENABLE_REBOOT_EVENT = "ENABLE_REBOOT_EVENT";

		/**
		 * The default of 12000 ms equals 12 seconds of queued subscribes. No bounds are declared.
		 */
		@Description("Defines the amount of time (in ms) worth of jaltatia-cm-feature-status polling subscribes which we allow in " + "queuing before sending 503s to endpoint subscribe attempts. This should correspond "
			+ "to the endpoint's provisioned retry interval.")
		@Limits(defaultValue = "12000", type = Integer.class)
		public static final String FEATURE_STATUS_RETRY = "FEATURE_STATUS_RETRY";

		@Description("Defines the multiplier applied to jaltatia-cm-feature-status subscription randomized Retry-After " + "header value when 503 response is sent.")
		@Limits(defaultValue = "24", type = Integer.class)
		public static final String FEATURE_STATUS_RETRY_FACTOR = "FEATURE_STATUS_RETRY_FACTOR";

		/**
		 * Bounded between 3 and 60 * 24 = 1440 minutes. The default of 480 is 8 hours.
		 */
		@Description("Defines the maximum amount of time (in minutes) that IPTCM DAOs will go without " + "processing replication events due to IPTCM syncs being in progress before they stop "
			+ "waiting and start processing database changes.")
		@Limits(defaultValue = "480", type = Integer.class, minimum = 3L, maximum = 60 * 24L)
		public static final String IPTCM_SYNC_TIMEOUT = "IPTCM_SYNC_TIMEOUT";

		/**
		 * Long type with a 30 second floor. The default of 3600 is one hour.
		 */
		@Description("Defines the delay in seconds between inter cluster fragmentation audits")
		@Limits(defaultValue = "3600", type = Long.class, minimum = 30L)
		public static final String INTER_CLUSTER_AUDIT_INTERVAL = "INTER_CLUSTER_AUDIT_INTERVAL";

		/**
		 * A fraction from 0 to 1. With the default of .5, rejoining happens at or below half.
		 */
		@Description("Defines the threshold that the inter cluster fragmentation audit will rejoin "
			+ "the inter cluster member at or below.  Set this to a logical value that the minority "
			+ "(island) cluster(s) rejoins the majority cluster and not the other way around.")
		@Limits(defaultValue = ".5", type = Double.class, minimum = 0L, maximum = 1L)
		public static final String INTER_CLUSTER_AUDIT_REJOIN_THRESHOLD = "INTER_CLUSTER_AUDIT_REJOIN_THRESHOLD";

		/**
		 * Bounded to 1..120 seconds, with a default of 10.
		 */
		@Description("Defines the retry interval (in seconds) that the JGroups " + "cluster will wait for a newly joined member to broadcast its type information before "
			+ "proactively requesting it.  This can be used to reduce multiple bulk stores.")

		@Limits(defaultValue = "10", type = Long.class, minimum = 1L, maximum = 120L)
		public static final String JGROUP_TYPE_RETRY_INTERVAL = "JGROUP_TYPE_RETRY_INTERVAL";

		/**
		 * A free String type, so the allowed values listed in the description are not expressed in
		 * the annotation. The default is CALCULATE.
		 */
		@Description("Method used to synchronize event state between SM and CM. Allowed values are 'CALCULATE', 'POLLING_SUBSCRIBE', and 'PUBLISH_ALL'.")
		@Limits(defaultValue = "CALCULATE", type = String.class)
		public static final String LINK_RECOVERY_METHOD = "LINK_RECOVERY_METHOD";

		/**
		 * All four LOG_ATTRIBUTES keys share the default "ALL", matched without case. Any other
		 * value is a case-sensitive attribute list.
		 */
		@Description("List of SipApplicationSession-level attributes that are printed by the GET CallAttributes command " + "and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all "
			+ "stored attributes. Otherwise, attribute names are case-sensitive.")
		@Limits(defaultValue = "ALL", type = String.class)
		public static final String LOG_ATTRIBUTES_APPSESSION = "LOG_ATTRIBUTES_APPSESSION";

		@Description("List of CallData-level attributes that are printed by the GET CallAttributes command " + "and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all "
			+ "stored attributes. Otherwise, attribute names are case-sensitive.")
		@Limits(defaultValue = "ALL", type = String.class)
		public static final String LOG_ATTRIBUTES_CALL = "LOG_ATTRIBUTES_CALL";

		@Description("List of SipServletMessage-level attributes that are printed by the GET CallAttributes command " + "and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all "
			+ "stored attributes. Otherwise, attribute names are case-sensitive.")
		@Limits(defaultValue = "ALL", type = String.class)
		public static final String LOG_ATTRIBUTES_MESSAGE = "LOG_ATTRIBUTES_MESSAGE";

		@Description("List of SipSession-level attributes that are printed by the GET CallAttributes command " + "and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all "
			+ "stored attributes. Otherwise, attribute names are case-sensitive.")
		@Limits(defaultValue = "ALL", type = String.class)
		public static final String LOG_ATTRIBUTES_SESSION = "LOG_ATTRIBUTES_SESSION";

		/**
		 * Flag with no description annotation, defaulting to false.
		 */
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String MEASURE_PROCESSING_DELAY = "MEASURE_PROCESSING_DELAY";

		/**
		 * Default of 1 ms with no bounds.
		 */
		@Description("The minimum time (in milliseconds) that SM will ever allocate for the task of sending one "
			+ "polling SUBSCRIBE. This value is only meaningful if the SM is connected to an event state holder "
			+ "that supports rate adjustment.")
		@Limits(defaultValue = "1", type = Integer.class)
		public static final String MIN_POLLING_SUBSCRIBE_TIME = "MIN_POLLING_SUBSCRIBE_TIME";

		@Description("Timeout value (in milliseconds) for call preemption request.")
		@Limits(defaultValue = "1500", type = Integer.class)
		public static final String PREEMPT_CALL_TIMEOUT = "PREEMPT_CALL_TIMEOUT";

		/**
		 * A percentage that may exceed 100. The default of 200 doubles the bandwidth factor.
		 */
		@Description("Percentage bandwidth factor for preemption candidate queries.")
		@Limits(defaultValue = "200", type = Integer.class, minimum = 0L)
		public static final String PREEMPT_CANDIDATE_QUERY_BANDWIDTH_PERCENT = "PREEMPT_CANDIDATE_QUERY_BANDWIDTH_PERCENT";

		/**
		 * Zero disables the ignore window. The default ignores repeats for 15 seconds.
		 */
		@Description("Defines the number of seconds after a CM re-subscribe notification is received during "
			+ "which we will ignore any additional re-subscribes. A value of zero means we will not ignore any re-subscribes.")
		@Limits(defaultValue = "15", type = Integer.class, minimum = 0L)
		public static final String RESUBSCRIBE_IGNORE_PERIOD = "RESUBSCRIBE_IGNORE_PERIOD";

		/**
		 * Default of 1000 contiguous updates. 0 is allowed.
		 */
		@Description("Number of contiguous updates for a DAO that appear at the end of an update interval "
			+ "that will cause us to retain the events until the next interval in case contiguous eventing "
			+ "continues then.")
		@Limits(defaultValue = "1000", type = Integer.class, minimum = 0L)
		public static final String RETAIN_EVENTS_THRESHOLD = "RETAIN_EVENTS_THRESHOLD";

		@Description("Defines whether sequenced application CAC accounting is enabled.")
		@Limits(defaultValue = "true", type = Boolean.class)
		public static final String SEQUENCED_APP_CAC_ACCOUNTING = "SEQUENCED_APP_CAC_ACCOUNTING";

		/**
		 * Default recalculation every 2 seconds, with no bounds.
		 */
		@Description("The interval (in seconds) between times that SM will re-calculate the throttled polling "
			+ "SUBSCRIBE rate. This value is only meaningful if the SM is connected to an event state holder "
			+ "that supports rate adjustment.")
		@Limits(defaultValue = "2", type = Integer.class)
		public static final String THROTTLE_CALCULATION_INTERVAL = "THROTTLE_CALCULATION_INTERVAL";

		@Description("Defines the number of PPM requests per second triggered by the Message Throttler, "
			+ "which throttles traffic originated by Session Manager.")
		@Limits(defaultValue = "200", scaleToProfile = true, type = Integer.class, minimum = 1L)
		public static final String THROTTLED_PPM_REQUESTS_PER_SECOND = "THROTTLED_PPM_REQUESTS_PER_SECOND";

		/**
		 * Per the description, responses are not counted, so 480 requests per second can mean
		 * about 960 messages per second.
		 */
		@Description("Defines the number of SIP requests per second allowed by the Message Throttler, which "
			+ "throttles traffic originated by Session Manager. Note that SIP responses are not counted, "
			+ "so the number of messages is likely twice this number.")
		@Limits(defaultValue = "480", scaleToProfile = true, type = Integer.class, minimum = 1L)
		public static final String THROTTLED_REQUESTS_PER_SECOND = "THROTTLED_REQUESTS_PER_SECOND";

		/**
		 * The bounds are 1000 * 30 = 30000 and 1000 * 60 * 60 = 3600000. The default of 3600000
		 * sits at the upper bound.
		 */
		@Limits(defaultValue = "3600000", type = Integer.class, minimum = 1000L * 30L, maximum = 1000 * 60 * 60L)
		public static final String TLS_NONCE_VALIDITY = "TLS_NONCE_VALIDITY";

		/**
		 * Same bounds as the TLS key, but the default of 30000 sits at the lower bound.
		 */
		@Limits(defaultValue = "30000", type = Integer.class, minimum = 1000L * 30L, maximum = 1000 * 60 * 60L)
		public static final String UDP_TCP_NONCE_VALIDITY = "UDP_TCP_NONCE_VALIDITY";


		/**
		 * Default of 100 active GSIDs before the audit is canceled.
		 */
		@Description("Defines the number of INVITE-created GSIDs that can be active at the time "
			+ "that the daily usage audit is scheduled before the audit will be canceled to avoid "
			+ "performance impacts.")
		@Limits(defaultValue = "100", type = Integer.class, minimum = 0L)
		public static final String USAGE_AUDIT_GSID_THRESHOLD = "USAGE_AUDIT_GSID_THRESHOLD";

		/**
		 * The maximum of 1439 is 23 * 60 + 59, the last minute of the day, and -1 is the disable
		 * value. The default of 180 means 03:00.
		 */
		@Description("Defines the time at which a daily audit of all bandwidth and call count usage will "
			+ "be executed. A value of -1 disables the daily audit. Any other value is the number of "
			+ "minutes after 00:00 (midnight) system time at which the audit will run, subject to "
			+ "its other constraints.")
		@Limits(defaultValue = "180", type = Integer.class, minimum = -1L, maximum = 1439L)
		public static final String USAGE_AUDIT_TIME = "USAGE_AUDIT_TIME";

		/**
		 * Long type capped at 4000. The default of 100 keeps the audit window short.
		 */
		@Description("Defines the number of milliseconds that the daily usage audit is allowed to run "
			+ "before it will terminate in order to avoid performance impacts. During the audit, "
			+ "no SIP traffic which impacts usage will be processed, so the time needs to be short.")
		@Limits(defaultValue = "100", type = Long.class, minimum = 0L, maximum = 4000L)
		public static final String USAGE_AUDIT_TIMEOUT = "USAGE_AUDIT_TIMEOUT";

		/**
		 * Bounded to 1..1000 domains per batch, with a default of 600.
		 */
		@Description("Defines the maximum number of domains that will be processed at once into the zone configuration file."
			+ "  This setting is useful for throttling bulk changes in LHNR entries.")
		@Limits(defaultValue = "600", type = Integer.class, minimum = 1L, maximum = 1000L)
		public static final String ZONEFILE_BATCH_SIZE = "ZONEFILE_BATCH_SIZE";

		/**
		 * Registration and subscription grace periods share the same 0..600 second bounds and the
		 * same default of 120.
		 */
		@Description("Defines the registration expiration grace period in seconds.")
		@Limits(defaultValue = "120", type = Integer.class, minimum = 0L, maximum = 600L)
		public static final String REGISTRATION_EXPIRATION_GRACE_PERIOD = "REGISTRATION_EXPIRATION_GRACE_PERIOD";

		@Description("Defines the subscription expiration grace period in seconds.")
		@Limits(defaultValue = "120", type = Integer.class, minimum = 0L, maximum = 600L)
		public static final String SUBSCRIPTION_EXPIRATION_GRACE_PERIOD = "SUBSCRIPTION_EXPIRATION_GRACE_PERIOD";

		@Description("Disables sending of background PPM related NOTIFY messages to endpoints.")
		@Limits(defaultValue = "false", type = Boolean.class)
		public static final String DISABLE_PPM_NOTIFIES = "DISABLE_PPM_NOTIFIES";
		
		/**
		 * The maximum of 0x7FFFFFFFL equals Integer.MAX_VALUE (2147483647) even though the type is
		 * Long. The key string "CALLDATA_STR_REF_DELAY" differs from the field name, so any lookup
		 * must use the value, not the field name.
		 */
		@Description("Number of seconds to keep a strong reference to CallData messages")
        @Limits(defaultValue = "10", type = Long.class, minimum=0L, maximum=0x7FFFFFFFL)
        public static final String CALLDATA_STRONG_REFERENCE_DELAY = "CALLDATA_STR_REF_DELAY";
		
	}


	/**
	 * Includes the trailing "=", so it can be used directly as a prefix when finding or building
	 * the parameter.
	 */
	public static final String AVEXT_PARAMETER_EQ = "avext=";


	public static final String LOOPBACK_IP = "127.0.0.1";
	public static final String LOOPBACK_IP_V6 = "::1";


	public static final String SIP_CONTAINER_IP4 = "127.0.0.2";
	public static final String SIP_CONTAINER_IP6 = "::2";
	/**
	 * URI scheme names are lowercase and carry no trailing colon.
	 */
	public static final String SIP_URI_SCHEME = "sip";
	public static final String XMPP_URI_SCHEME = "xmpp";



}
