/*
 * Gathers the shared string keys, labels, limits and paths used across the SIP server code into
 * one holder that cannot be instantiated, with nested classes grouping related values. Almost
 * every member is a static final; the one piece of logic is the transport enum's lookup, which
 * maps free text onto a transport and falls back to UDP. The two local-parameter classes pair each
 * key string with annotations that record a description, a default written as text, optional
 * bounds and the value's type, and the SM class inherits the base class's keys. The String and int
 * finals set from literals are compile-time constants that Java copies into the classes using
 * them, so changing a value means recompiling those classes; the Charset, the boxed endpoint timer
 * and the non-final community-id fields are read at run time instead.
 */
package com.jaltatia.asm.core;

import java.nio.charset.Charset;

/**
 * Holds static members alone; every nested class is static, so none needs an outer instance.
 */
public class AsmConstants
{
    /**
     * The value is a lower-case hyphenated name, unlike the upper-case keys in the parameter
     * classes, so lookups must use this exact string.
     */
    public static final String LSP_FS_ENTITY_NAME = "jaltatia-lsp-fs";
    /**
     * A dotted lower-case key that does not follow the key-equals-field-name pattern of the
     * parameter classes below, so search by the string value when tracing its use.
     */
    public static final String CALLLOG_RETENTION_SECONDS = "calllog.retention.seconds";


    /**
     * The private constructor stops anyone from creating an instance; the nested classes declare
     * no constructors and keep Java's default ones.
     */
    private AsmConstants()
    {
    }
    
    /**
     * Wildcard address in IPv4 text form, paired with the IPv6 form below; both are plain strings,
     * so matching them against other text is an exact textual comparison.
     */
    public static final String ZERO_ADDRESS_IP = "0.0.0.0";
    /**
     * The IPv6 text is written with a trailing zero, so a string equality test against the shorter
     * compressed spelling of the same address would not match.
     */
    public static final String ZERO_ADDRESS_IP_V6 = "::0";
    /**
     * Two declarations share this line, the IPv4 and IPv6 loopback texts, kept as a pair like the
     * wildcard ones above.
     */
    public static final String LOOPBACK_IP = "127.0.0.1";    public static final String LOOPBACK_IP_V6 = "::1";
    /**
     * Container address in IPv4 text form, with its IPv6 counterpart on the next line; keep the
     * two together when either changes.
     */
    public static final String SIP_CONTAINER_IP4 = "127.0.0.2";
    public static final String SIP_CONTAINER_IP6 = "::2";
    
    /**
     * Entity-type labels; several values differ from their field names, so code must compare
     * against the value, not the identifier.
     */
    public final static class ENTITY_TYPE
    {
        public static final String ASM = "ASM";
        public static final String SBC = "SBC";
        public static final String CM = "CM";
        public static final String VP = "VP";
        /**
         * The stored text is the full word "Gateway" rather than the field name, and the next
         * entry contains a space, so these labels are not single-token identifiers.
         */
        public static final String GW = "Gateway";
        public static final String TRK = "SIP Trunk";
        public static final String PS = "PS";
        public static final String ELIN = "ELIN";
        public static final String MMCS = "MMCS";
        public static final String AMS = "AMS";
        public static final String OTHER = "OTHER";
        /**
         * The value "SVCPRO" is shorter than the field name, and the next field's value "CE"
         * shares no letters with its field name; code matching stored types must use these values.
         */
        public static final String SERVICE_PROVIDER = "SVCPRO";
        public static final String EDP = "CE";
        /**
         * A multi-word label with spaces; keep it exactly as written if it is compared with stored
         * or received data.
         */
        public static final String SURVIVABILITY_SERVER = "Survivability Server";
    }
    
    /**
     * Transport names whose enum constant names also serve as the text that fromString accepts.
     */
    public static enum TRANSPORT
    {
        TLS,
        TCP,
        UDP;
        /**
         * Resolves text to a transport by scanning the constants in declaration order and
         * comparing each name case-insensitively, so "tls", "Tls" and "TLS" all give TLS. Text
         * that matches nothing, including null, since equalsIgnoreCase returns false for null,
         * falls through to UDP rather than raising an error, so callers cannot tell an unknown
         * value from an explicit UDP.
         */
        public static TRANSPORT fromString(String transStr)
        {
            for (TRANSPORT t: TRANSPORT.values()){
                // An enum constant's toString returns its name unless overridden, and these
                // constants override nothing, so the comparison is against "TLS", "TCP" and "UDP".
                if (t.toString().equalsIgnoreCase(transStr)) return t;
            }
            // Fallback for any unmatched input; for example "SCTP", or " tcp" with a leading
            // space, reaches this line and yields UDP.
            return UDP;
        }
    }
    
    // Storage charset - used for encoding/decoding Strings
    public static final Charset CHARSET = Charset.forName("UTF-8");
    
    // Call direction - used to describe the relative direction of a call (origination or destination)
    public static final String ORIGINATION = "origination";
    /**
     * Call-direction strings; the third value covers both sides, so code testing a direction must
     * handle all three values, not just origination and destination.
     */
    public static final String DESTINATION = "destination";
    public static final String BOTH = "both";
    
    // Polling SUBSCRIBE parameters
    public static final int POLLING_SUBSCRIBES_PER_SECOND = 65;
    /**
     * Step sizes stored next to the 65-per-second base rate; the decrease step of 35 is seven
     * times either increase step of 5, so one decrease outweighs seven increases if they act on
     * the same rate.
     */
    public static final int POLLING_SUBSCRIBE_BASE_RATE_INCREASE = 5;
    public static final int POLLING_SUBSCRIBE_RATE_DECREASE = 35;
    public static final int POLLING_SUBSCRIBE_OVERLOAD_RATE_INCREASE = 5;

    // Maximum number of Core SM instances allowed in a site
    public static final int MAX_NUMBER_CORE_SM_INSTANCES = 28;

    // IPTCM attribute for Mute on OffHook feature
    public static final String IPT_STATION_MUTEONOFFHOOK = "muteonoffhookinscmode";
    
    // SMGR foreign entity domain id
    public static final String SMGR_FOREIGN_DOMAIN = "__foreign__";

    // AVPS format property values
    public static final String STANDARD_FLAT = "standard_flat";
    /**
     * Format values are lower-case with underscores; comparing them with configured text is exact
     * unless the caller folds case.
     */
    public static final String ENHANCED_FLAT = "enhanced_flat";
    public static final String ENHANCED_XML = "enhanced_xml";
    /**
     * Includes the equals sign, so appending a value directly produces a parameter such as
     * avext=abc with no extra separator.
     */
    public static final String AVEXT_PARAMETER_EQ = "avext=";
    
    // URI schemes
    public static final String SIP_URI_SCHEME = "sip";
    /**
     * Scheme names carry no trailing colon, so building a URI needs one added, e.g. "sip" + ":" +
     * "user@host".
     */
    public static final String XMPP_URI_SCHEME = "xmpp";
    public static final String SMTP_URI_SCHEME = "smtp";

    /**
     * Subscription expiry bounds in seconds: 60 is one minute and 86400 is 24 × 60 × 60, one day.
     */
    public final static class EVENTING_ATTRIBUTES
    {
        public static final int MIN_SUB_EXPIRY = 60; //in seconds (1min)
        public static final int MAX_SUB_EXPIRY = 86400; //in seconds (1day)
    }

    /**
     * Same numeric bounds as the eventing class but held as separate constants, so changing one
     * leaves the other untouched.
     */
    public final static class REGISTRATION_ATTRIBUTES
    {
        public static final int MIN_REG_EXPIRY = 60; //in seconds (1min)
        public static final int MAX_REG_EXPIRY = 86400; //in seconds (1day)
    }

    /**
     * Single-value holders; the category "Config" and name "XML" are mixed- and upper-case strings
     * that must match stored data exactly.
     */
    public final static class DEVICE_DATA_CATEGORY
    {
        public static final String CONFIG = "Config";
    }

    public final static class DEVICE_DATA_NAME
    {
        public static final String XML = "XML";
    }

    /**
     * Bit layout for compact user-community ids. These fields are not final, so they are set once
     * at class load but could be reassigned at run time.
     */
    public final static class USER_COMMUNITY_ID
    {
        public static int COMPACT_ID_BITS = 8;
        /**
         * Computed once when the class initialises: with 8 bits, (1L << 8) - 1 = 255, a long with
         * the low eight bits set, so id & mask keeps values 0 to 255. Reassigning the bit count
         * afterwards does not recompute this mask.
         */
        public static long COMPACT_ID_MASK = (1L << COMPACT_ID_BITS) - 1L;
        /**
         * Also a mutable static, so its value of 4 is read from the field at run time rather than
         * copied into callers at compile time.
         */
        public static int MAX_USERCOMMUNITY_ASM = 4; // max user communities available for a ASM
    }

    /**
     * Performance-monitoring names grouped by area; the location names are upper-case and the
     * push-notification names lower-case, exactly as written.
     */
    public final static class PERFORMANCE_MONITORING
    {
        public static final class LOCATION
        {
            public static final String CAC_DENIED = "CAC_DENIED";
            public static final String CAC_DOWNSPED = "CAC_DOWNSPED";
            public static final String CAC_CALL_COMPLETED = "CAC_CALL_COMPLETED";
        }

        public static final class PUSH_NOTIFICATION
        {
            public static final String ACTIVATE = "activate";
            public static final String ACTIVATE_TOTAL = "activatetotal";
            public static final String DEACTIVATE = "deactivate";
            public static final String NOTIFY_OK = "notifyok";
            public static final String NOTIFY_ERR = "notifyerr";
            public static final String VOIP_NOTIFY_OK = "voipnotifyok";
            public static final String VOIP_NOTIFY_ERR = "voipnotifyerr";
        }

        /**
         * Two ints of 300 and 600, the second twice the first; no unit is stated here.
         */
        public static final int EXPIRATION_RETRY = 300;
        public static final int PRESERVATION_TIME = 600;
    }
    
    /**
     * Defaults held as strings, not ints, so they must be parsed before arithmetic; they repeat
     * the "20" and "10" defaults declared on LF_REG_WEIGHT and LF_USER_WEIGHT further down, and
     * the two copies are independent literals that must be changed together to stay equal.
     */
    public final static class LOAD_FACTOR
    {
        public static final String DEFAULT_REG_WEIGHT = "20";
        public static final String DEFAULT_USER_WEIGHT = "10";
    }
    
    public static class LOCAL_PARAMETERS
    {
        /**
         * Bounds 0 to 3600 with default 10; the description treats 0 as off, so the minimum
         * doubles as the off switch.
         */
        @Description("Seconds between OPTIONS sent for ASSET monitoring; 0 = off")
        @Limits(defaultValue="10", minimum=0, maximum = 3600, type=Integer.class)
        public static final String ASSET_MONITORING_INTERVAL = "ASSET_MONITORING_INTERVAL";
        
        /**
         * Only a minimum of 0 is declared, so no upper bound on retries is recorded.
         */
        @Description("Number of OPTIONS retry attempts for ASSET monitoring")
        @Limits(defaultValue="2", minimum=0, type=Integer.class)
        public static final String ASSET_MONITORING_RETRIES = "ASSET_MONITORING_RETRIES";
        
        @Description("Defines the numbr of retries for a database query")
        @Limits(defaultValue="1", minimum=0, type=Integer.class)
        public static final String DATABASE_RETRIES = "DATABASE_RETRIES";
        
        /**
         * Default 30000 with no unit given in the description; only the lower bound 0 is declared.
         */
        @Description("Defines the timeout for a database connection")
        @Limits(defaultValue="30000", minimum=0, type=Integer.class)
        public static final String DATABASE_TIMEOUT = "DATABASE_TIMEOUT";
        
        /**
         * Boolean key defaulting to true; the paired timestamp key below is a Long defaulting to
         * 0.
         */
        @Description("Defines whether ASSET is in the Deny New Service state.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String DENY_SERVICE = "DENY_SERVICE";

        @Description("Record last time Deny or Accept New Service state change occurred.")
        @Limits(defaultValue="0", type=Long.class)
        public static final String DENY_SERVICE_TIMESTAMP = "DENY_SERVICE_TIMESTAMP";
        
        @Description("Record last time the Jboss identity or trust certificate was changed")
        @Limits(defaultValue="0", type=Long.class)
        public static final String JBOSS_CERT_CHANGE = "JBOSS_CERT_CHANGE";

        /**
         * No minimum or maximum is declared for this threshold, unlike the neighbouring keys.
         */
        @Description("Threshold limit for JGroups executing synchronous CAC queries")
        @Limits(defaultValue="10000", type=Integer.class)
        public static final String JGROUP_QUEUE_THRESHOLD = "JGROUP_QUEUE_THRESHOLD";

        /**
         * Default 2100 with a floor of 0 and no ceiling.
         */
        @Description("JGroup Single host query timeout")
        @Limits(defaultValue="2100", minimum=0, type=Integer.class)
        public static final String JGROUP_SINGLEHOST_QUERY_TIMEOUT = "JGROUP_SINGLEHOST_QUERY_TIMEOUT";

        /**
         * As the descriptions put it, the two reinit keys combine as the larger of a fixed count
         * and a fraction of the collection size; with the defaults 50 and 0.1, a collection of 200
         * gives 20, so the count of 50 governs, while 6000 gives 600.
         */
        @Description("The minimum number of contiguous replication events that a particular DAO receives before we determine that it is better to reinit the DAO instead of process each event individually.  Also see MIN_CONTIG_EVENTS_REINIT_THRESHOLD - code takes MAX between these two numbers.")
        @Limits(defaultValue="50", minimum=20, type=Integer.class)
        public static final String MIN_CONTIG_EVENTS_REINIT = "MIN_CONTIG_EVENTS_REINIT";
 
        /**
         * The fraction is bounded 0 to 1 and typed Double, so the default ".1" is text without a
         * leading zero that must parse as a double.
         */
        @Description("The minimum threshold, based on the size of DAOs main collection, for contiguous replication events receive before we determine that it is better to reinit the DAO instead of process each event individually. ie. size=6000, threshold=10%, we must get at least 600 contiguous replication events prior to reiniting.  Also see MIN_CONTIG_EVENTS_REINIT - code takes MAX between these two numbers.")
        @Limits(defaultValue=".1", minimum=0, maximum=1, type=Double.class)
        public static final String MIN_CONTIG_EVENTS_REINIT_THRESHOLD = "MIN_CONTIG_EVENTS_REINIT_THRESHOLD";

        /**
         * Integer default 8000 with no bounds declared.
         */
        @Description("The minimum version of SM for the whole cluster.  This is used to determine which jgroups version to use.")
        @Limits(defaultValue="8000", type=Integer.class)
        public static final String MIN_SM_VERSION = "MIN_SM_VERSION";

        /**
         * Long timestamp key defaulting to 0, mirroring the other certificate-change key above.
         */
        @Description("Record last time the WebSphere identity or trust certificate was changed")
        @Limits(defaultValue="0", type=Long.class)
        public static final String WEBSPHERE_CERT_CHANGE = "WEBSPHERE_CERT_CHANGE";
    }

    /**
     * Extends the base parameter class, so its static keys are also reachable through this class's
     * name; SM_LOCAL_PARAMETERS.DENY_SERVICE refers to the same field as the base class's. This
     * class is final, so nothing can extend it further.
     */
    public static final class SM_LOCAL_PARAMETERS extends LOCAL_PARAMETERS
    {
        /**
         * Millisecond limit with only a floor of 0; the default 1000 is one second.
         */
        @Description("Total time limit (mS) for querying access element(s) for preemption candidates.")
        @Limits(defaultValue="1000", minimum=0, type=Integer.class)
        public static final String ACCESS_ELEMENT_QUERY_TIMEOUT = "ACCESS_ELEMENT_QUERY_TIMEOUT";
    
        /**
         * Boolean key defaulting to false.
         */
        @Description("If true, modifies all events/alarms to trigger alarm/clear events immediately on first discovery of the problem, rather than using retries to minimize alarm noise.")
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String ALARM_IMMEDIATELY = "ALARM_IMMEDIATELY";

        /**
         * The default -1 lies below the described override range of 0 to 200 but within the
         * declared minimum, so the default leaves the override off.
         */
        @Description("Load Factor value which SM sets in Av-SM-Load-Factor header of SIP message (set value between 0 and 200 to override the load factor calculation mechanism).")
        @Limits(defaultValue="-1", minimum=-1, maximum=200, type=Integer.class)
        public static final String ASM_LOAD_FACTOR = "ASM_LOAD_FACTOR";

        /**
         * Bounded 0 to 3 alternate retries, default 1.
         */
        @Description("Maximum number of user's alternate SMs to retry push notifications on upon failure.")
        @Limits(defaultValue="1", minimum=0, maximum=3, type=Integer.class)
        public static final String APN_ALTSM_RETRIES = "APN_ALTSM_RETRIES";

        /**
         * The default 5000 ms is five seconds and the ceiling 32000 is 32 seconds; 0 is allowed by
         * the minimum and described as no timeout.
         */
        @Description("Timeout (in milliSeconds) for push notification HTTP requests (0=no timeout).")
        @Limits(defaultValue="5000", minimum=0, maximum=32000, type=Integer.class)
        public static final String APN_HTTP_TIMEOUT = "APN_HTTP_TIMEOUT";

        /**
         * Default 0, which the description treats as no limit; the ceiling of 60000 ms is one
         * minute.
         */
        @Description("Maximum time (in milliSeconds) for alternate SM push notification retries (0=no timeout).")
        @Limits(defaultValue="0", minimum=0, maximum=60000, type=Integer.class)
        public static final String APN_RETRY_TIMEOUT = "APN_RETRY_TIMEOUT";

        /**
         * The default equals the maximum, 3600 seconds or one hour, so the value can only be
         * lowered, down to 60 seconds.
         */
        @Description("APNS expiration timer(in seconds).")
        @Limits(defaultValue="3600", minimum=60, maximum=3600, type=Integer.class)
        public static final String APN_EXPIRATION_TIMER = "APN_EXPIRATION_TIMER";

        /**
         * Boolean key defaulting to false.
         */
        @Description("If true, we will process all replication events ASAP. If false, then when a large number of events for a single DAO come in, we may wait several minutes until the events stop, then process all the events with a single DAO reinit.")
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String BULK_UPDATE_ASAP = "BULK_UPDATE_ASAP";

        /**
         * Minutes: 10080 = 7 × 24 × 60, one week, and the default 120 is two hours.
         */
        @Description("Maximum time in minutes between Call Admission Controls Audits for a given limit. Max value is 7 days.")
        @Limits(defaultValue="120", minimum=1, maximum=10080, type=Integer.class)
        public static final String CAC_AUDIT_INTERVAL = "CAC_AUDIT_INTERVAL";

        /**
         * Milliseconds, default 600, floor 0, no ceiling.
         */
        @Description("Time limit (mS) for sequentially querying other SMs for bandwidth")
        @Limits(defaultValue="600", minimum=0, type=Integer.class)
        public static final String CAC_REQUEST_TIME_LIMIT = "CAC_REQUEST_TIME_LIMIT";

        /**
         * Default 12 with minimum -1, the value the description treats as disabled; scaleToProfile
         * is set here, a flag most keys omit.
         */
        @Description("Maximum SIP threads able to do concurrent inter-SM CAC bandwidth queries (-1 = disabled)")
        @Limits(defaultValue="12", scaleToProfile=true, minimum=-1, type=Integer.class)
        public static final String CAC_THREAD_COUNT_THRESHOLD = "CAC_THREAD_COUNT_THRESHOLD";

        /**
         * Default 4000 ms, four seconds, floor 0.
         */
        @Description("Total time limit (mS) for querying other SMs for bandwidth")
        @Limits(defaultValue="4000", minimum=0, type=Integer.class)
        public static final String CAC_TOTAL_QUERY_TIMEOUT = "CAC_TOTAL_QUERY_TIMEOUT";

        /**
         * Bounded 1 to 200 calls per second, default 40, with scaleToProfile set.
         */
        @Description("Defines the SIP Resiliency call reconstruction rate in calls per second.")
        @Limits(defaultValue="40", scaleToProfile=true, minimum=1, maximum=200, type=Integer.class)
        public static final String CALL_RECONSTRUCTIONS_PER_SECOND = "CALL_RECONSTRUCTIONS_PER_SECOND";

        /**
         * Seconds, at least 1, default 5, no ceiling.
         */
        @Description("Defines the SIP Resiliency polling interval in seconds at which state of other SMs is checked.")
        @Limits(defaultValue="5", minimum=1, type=Integer.class)
        public static final String CALL_RECONSTRUCTION_POLLING_INTERVAL = "CALL_RECONSTRUCTION_POLLING_INTERVAL";

        /**
         * Hours, default 10; 0 is allowed by the minimum and described as unlimited.
         */
        @Description("Defines the SIP Resiliency call age threshold in hours (0 = unlimited).")
        @Limits(defaultValue="10", minimum=0, type=Integer.class)
        public static final String CALL_RECONSTRUCTION_AGE_THRESHOLD = "CALL_RECONSTRUCTION_AGE_THRESHOLD";

        /**
         * Retries bounded 0 to 100, default 3.
         */
        @Description("Defines the SIP Resiliency call reconstruction retries per call.")
        @Limits(defaultValue="3", minimum=0, maximum = 100, type=Integer.class)
        public static final String CALL_RECONSTRUCTION_RETRIES = "CALL_RECONSTRUCTION_RETRIES";

        /**
         * Minutes bounded 0 to 120, default 5.
         */
        @Description("Time in minutes during which SM will assume bandwidth remains in use after the serving SM fails. This value is only used if this SM is the CAC Auditor.")
        @Limits(defaultValue="5", minimum=0, maximum=120, type=Integer.class)
        public static final String CONN_PRESERVED_CALL_LENGTH = "CONN_PRESERVED_CALL_LENGTH";

        /**
         * The default 90 equals the minimum, so it can only be raised, up to 86400, one day in
         * seconds.
         */
        @Description("Defines the default Min-SE value for call reconstruction.")
        @Limits(defaultValue="90", minimum=90, maximum=86400, type=Integer.class)
        public static final String DEFAULT_MIN_SE = "DEFAULT_MIN_SE";

        /**
         * Counted per five-second interval, so the default 10 works out to 2 per second or 120 per
         * minute; 0 is described as off.
         */
        @Description("Defines the number of commprofiles audited per 5 second interval (0 = off).")
        @Limits(defaultValue="10", scaleToProfile=true, minimum=0, maximum=100, type=Integer.class)
        public static final String DYNAMIC_ASSIGN_AUDIT_RATE = "DYNAMIC_ASSIGN_AUDIT_RATE";

        /**
         * Hourly limit: 14400 per hour averages 4 per second, and the ceiling 144000 is ten times
         * the default.
         */
        @Description("Defines the maximum admin rate (hourly) limit for SM reassignment.")
        @Limits(defaultValue="14400", scaleToProfile=true, minimum=1, maximum=144000, type=Integer.class)
        public static final String DYNAMIC_ASSIGN_ADMIN_RATE_LIMIT = "DYNAMIC_ASSIGN_ADMIN_RATE_LIMIT";

        @Description("Defines whether cross SM queries are enabled for dynamic SM assignment.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String DYNAMIC_ASSIGN_ENABLE_CROSS_SM_QUERY = "DYNAMIC_ASSIGN_ENABLE_CROSS_SM_QUERY";

        /**
         * The default 36000 per hour averages 10 per second.
         */
        @Description("Defines the maximum level registration rate (hourly) limit for SM reassignment (stops load balancing).")
        @Limits(defaultValue="36000", scaleToProfile=true, minimum=1, maximum=144000, type=Integer.class)
        public static final String DYNAMIC_ASSIGN_REG_RATE_LIMIT = "DYNAMIC_ASSIGN_REG_RATE_LIMIT";

        /**
         * The default 144000 per hour averages 40 per second, four times the lower registration
         * limit's default above; the ceiling 576000 is likewise four times that key's ceiling.
         */
        @Description("Defines the maximum high level registration rate (hourly) limit for SM reassignment (stop all dynamic assignments).")
        @Limits(defaultValue="144000", scaleToProfile=true, minimum=1, maximum=576000, type=Integer.class)
        public static final String DYNAMIC_ASSIGN_HIGH_REG_RATE_LIMIT = "DYNAMIC_ASSIGN_HIGH_REG_RATE_LIMIT";

        /**
         * Seconds bounded 1 to 86400, one day; the default 60 is one minute.
         */
        @Description("Defines the minimum time between SM (re)assignments for a commprofile in seconds.")
        @Limits(defaultValue="60", minimum=1, maximum=86400, type=Integer.class)
        public static final String DYNAMIC_ASSIGN_TIME_THRESHOLD = "DYNAMIC_ASSIGN_TIME_THRESHOLD";

        /**
         * Bounded 1 to 50 per second, default 5, scaleToProfile set.
         */
        @Description("Defines the EC500 delay rate for push notification clients per second.")
        @Limits(defaultValue="5", scaleToProfile=true, minimum=1, maximum=50, type=Integer.class)
        public static final String EC500_DELAYS_PER_SECOND = "EC500_DELAYS_PER_SECOND";

        /**
         * Seconds; 0 is described as sending one PUBLISH per registration, and no upper bound is
         * declared.
         */
        @Description("Defines the interval at which SM will wait before attempting to batch up ELIN requests for newly registered users into one PUBLISH messagee to the ELIN server.  The units are in seconds.  Setting to 0 will send individual PUBLISH messages for each registration event.")
        @Limits(defaultValue="10", minimum=0, type=Integer.class)
        public static final String ELIN_BATCH_SEND_INTERVAL = "ELIN_BATCH_SEND_INTERVAL";

        /**
         * Minimum 1, default 50.
         */
        @Description("Defines batch size for bulk ELIN PUBLISH and SUBSCRIBE.")
        @Limits(defaultValue="50", minimum=1, type=Integer.class)
        public static final String ELIN_BATCH_SIZE="ELIN_BATCH_SIZE";

        /**
         * Seconds; the default 300 is five minutes, and 0 is described as disabling retries.
         */
        @Description("Defines the ELIN request retry time in seconds.  A value of 0 disables retries.")
        @Limits(defaultValue="300", minimum=0, type=Integer.class)
        public static final String ELIN_REQUEST_RETRY = "ELIN_REQUEST_RETRY";

        /**
         * At least 1 request per second, default 20.
         */
        @Description("Defines the number of requests per second sent to the ELIN server.")
        @Limits(defaultValue="20", minimum=1, type=Integer.class)
        public static final String ELIN_REQUESTS_PER_SECOND = "ELIN_REQUESTS_PER_SECOND";

        /**
         * Default 30, floor 0.
         */
        @Description("Minimum retry-after header value used in BSM when ESH is down.")
        @Limits(defaultValue="30", minimum=0, type=Integer.class)
        public static final String ESHDOWN_RETRY_MIN = "ESHDOWN_RETRY_MIN";

        /**
         * With the defaults, a minimum of 30 and a range of 60, the described interval runs from
         * 30 up to but not including 90.
         */
        @Description("Range of randomized retry-after header value used in BSM when ESH is down. Randomized interval is [min, range+min)")
        @Limits(defaultValue="60", minimum=0, type=Integer.class)
        public static final String ESHDOWN_RETRY_RANGE = "ESHDOWN_RETRY_RANGE";

        /**
         * Boolean key defaulting to false.
         */
        @Description("Defines whether sending SUBSCRIBE to ELIN server is enabled.")
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String ENABLE_ELIN_SUBSCRIBE = "ENABLE_ELIN_SUBSCRIBE";
        
        @Description("Defines whether IP interworking is enabled.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String ENABLE_IP_INTERWORKING = "ENABLE_IP_INTERWORKING";
        
        /**
         * Boolean key defaulting to false.
         */
        @Description("Defines whether mid-call preemption is enabled.")
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String ENABLE_MID_CALL_PREEMPTION = "ENABLE_MID_CALL_PREEMPTION";
        
        @Description("Defines whether capability checking for SIP Resiliency is enabled.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String ENABLE_RESILIENCY_CAPABILITY_CHECKING = "ENABLE_RESILIENCY_CAPABILITY_CHECKING";

        /**
         * Boolean key defaulting to true.
         */
        @Description("Defines whether SM will log an operational event when an endpoint refreshes a registration with a Call-ID that is different from the previous Call-ID. This is usually evidence that the device has rebooted.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String ENABLE_REBOOT_EVENT = "ENABLE_REBOOT_EVENT";

        /**
         * Milliseconds with no bounds; the default 12000 is 12 seconds.
         */
        @Description("Defines the amount of time (in ms) worth of jaltatia-cm-feature-status polling subscribes which we allow in queuing before sending 503s to endpoint subscribe attempts. This should correspond to the endpoint's provisioned retry interval.")
        @Limits(defaultValue="12000", type=Integer.class)
        public static final String FEATURE_STATUS_RETRY = "FEATURE_STATUS_RETRY";

        /**
         * Multiplier defaulting to 24 with no bounds declared.
         */
        @Description("Defines the multiplier applied to jaltatia-cm-feature-status subscription randomized Retry-After header value when 503 response is sent.")
        @Limits(defaultValue="24", type=Integer.class)
        public static final String FEATURE_STATUS_RETRY_FACTOR = "FEATURE_STATUS_RETRY_FACTOR";

        /**
         * Minutes bounded 3 to 1440; the default 480 is eight hours and 1440 is one day.
         */
        @Description("Defines the maximum amount of time (in minutes) that IPTCM DAOs will go without processing replication events due to IPTCM syncs being in progress before they stop waiting and start processing database changes.")
        @Limits(defaultValue="480", minimum=3, maximum=1440, type=Integer.class)
        public static final String IPTCM_SYNC_TIMEOUT = "IPTCM_SYNC_TIMEOUT";

        /**
         * Long-typed seconds; the default 3600 is one hour and the floor is 30 seconds.
         */
        @Description("Defines the delay in seconds between inter cluster fragmentation audits")
        @Limits(defaultValue="3600", minimum=30, type=Long.class)
        public static final String INTER_CLUSTER_AUDIT_INTERVAL = "INTER_CLUSTER_AUDIT_INTERVAL";

        /**
         * A fraction bounded 0 to 1; the default ".5" is one half, given as text without a leading
         * zero.
         */
        @Description("Defines the threshold that the inter cluster fragmentation audit will rejoin the inter cluster member at or below.  Set this to a logical value that the minority (island) cluster(s) rejoins the majority cluster and not the other way around.")
        @Limits(defaultValue=".5", minimum=0, maximum=1, type=Double.class)
        public static final String INTER_CLUSTER_AUDIT_REJOIN_THRESHOLD = "INTER_CLUSTER_AUDIT_REJOIN_THRESHOLD";

        /**
         * Long seconds bounded 1 to 120, default 10.
         */
        @Description("Defines the retry interval (in seconds) that the JGroups cluster will wait for a newly joined member to broadcast its type information before proactively requesting it.  This can be used to reduce multiple bulk stores.")
        @Limits(defaultValue="10", minimum=1, maximum=120, type=Long.class)
        public static final String JGROUP_TYPE_RETRY_INTERVAL = "JGROUP_TYPE_RETRY_INTERVAL";

        /**
         * Bounded 0 to 200, default 100, the same range as the load factor override above.
         */
        @Description("The load factor value at which this SM will be considered to be overloaded.")
        @Limits(defaultValue = "100", minimum = 0, maximum = 200, type=Integer.class)
        public static final String LF_OVERLOADED = "LF_OVERLOADED";

        /**
         * Long milliseconds bounded 0 to 60000, one minute; the default 2000 is two seconds.
         */
        @Description("Defines the time threshold (in milliSeconds) for recalculating SM's load factor.")
        @Limits(defaultValue="2000", minimum = 0, maximum = 60000, type=Long.class)
        public static final String LF_RECALCULATE_THRESHOLD = "LF_RECALCULATE_THRESHOLD";

        /**
         * Percentage 0 to 100; the default 20 matches the string default in LOAD_FACTOR, as the
         * user weight's 10 does below.
         */
        @Description("Defines percentage weight of number of registrations (between 0 and 100) for calculation of SM's load factor.")
        @Limits(defaultValue = "20", minimum = 0, maximum = 100, type=Integer.class)
        public static final String LF_REG_WEIGHT = "LF_REG_WEIGHT";

        @Description("Defines percentage weight of number of users (between 0 and 100) for calculation of SM's load factor.")
        @Limits(defaultValue = "10", minimum = 0, maximum = 100, type=Integer.class)
        public static final String LF_USER_WEIGHT = "LF_USER_WEIGHT";

        /**
         * String-typed, so the three allowed words appear only in the description; the default
         * CALCULATE is upper case.
         */
        @Description("Method used to synchronize event state between SM and CM. Allowed values are 'CALCULATE', 'POLLING_SUBSCRIBE', and 'PUBLISH_ALL'.")
        @Limits(defaultValue="CALCULATE", type=String.class)
        public static final String LINK_RECOVERY_METHOD = "LINK_RECOVERY_METHOD";
        
        /**
         * Milliseconds with floor 0 and default 0, described as off.
         */
        @Description("Defines interval in milliseconds at which load balancer reports statistics, 0 = off.")
        @Limits(defaultValue = "0", minimum = 0, type=Integer.class)
        public static final String LOAD_BALANCER_STATS_INT = "LOAD_BALANCER_STATS_INT";

        /**
         * String key defaulting to "ALL"; the description treats that word case-insensitively but
         * other attribute names case-sensitively. The three keys below follow the same pattern.
         */
        @Description("List of SipApplicationSession-level attributes that are printed by the GET CallAttributes command and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all stored attributes. Otherwise, attribute names are case-sensitive.")
        @Limits(defaultValue="ALL", type=String.class)
        public static final String LOG_ATTRIBUTES_APPSESSION = "LOG_ATTRIBUTES_APPSESSION";

        @Description("List of CallData-level attributes that are printed by the GET CallAttributes command and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all stored attributes. Otherwise, attribute names are case-sensitive.")
        @Limits(defaultValue="ALL", type=String.class)
        public static final String LOG_ATTRIBUTES_CALL = "LOG_ATTRIBUTES_CALL";

        @Description("List of SipServletMessage-level attributes that are printed by the GET CallAttributes command and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all stored attributes. Otherwise, attribute names are case-sensitive.")
        @Limits(defaultValue="ALL", type=String.class)
        public static final String LOG_ATTRIBUTES_MESSAGE = "LOG_ATTRIBUTES_MESSAGE";
        
        @Description("List of SipSession-level attributes that are printed by the GET CallAttributes command and similar debug logging. Setting this to \"ALL\" (case-insensitive) will print all stored attributes. Otherwise, attribute names are case-sensitive.")
        @Limits(defaultValue="ALL", type=String.class)
        public static final String LOG_ATTRIBUTES_SESSION = "LOG_ATTRIBUTES_SESSION";
        
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String MEASURE_PROCESSING_DELAY = "MEASURE_PROCESSING_DELAY";
        
        /**
         * Minutes bounded 0 to 1440, one day; the default 0 is described as off.
         */
        @Description("The number of minutes to retain message counts for (0 = off).")
        @Limits(defaultValue = "0", minimum = 0, maximum = 1440, type=Integer.class)
        public static final String MESSAGE_COUNTER_LENGTH = "MESSAGE_COUNTER_LENGTH";

        /**
         * Milliseconds, default 1, no bounds.
         */
        @Description("The minimum time (in milliseconds) that SM will ever allocate for the task of sending one polling SUBSCRIBE. This value is only meaningful if the SM is connected to an event state holder that supports rate adjustment.")
        @Limits(defaultValue="1", type=Integer.class)
        public static final String MIN_POLLING_SUBSCRIBE_TIME = "MIN_POLLING_SUBSCRIBE_TIME";
        
        /**
         * Milliseconds, default 1500, no bounds declared.
         */
        @Description("Timeout value (in milliseconds) for call preemption request.")
        @Limits(defaultValue="1500", type=Integer.class)
        public static final String PREEMPT_CALL_TIMEOUT = "PREEMPT_CALL_TIMEOUT";
        
        /**
         * A percentage with a floor of 0 and no ceiling, so values above 100 fit the declared
         * limits; default 200.
         */
        @Description("Percentage bandwidth factor for preemption candidate queries.")
        @Limits(defaultValue="200", minimum = 0, type=Integer.class)
        public static final String PREEMPT_CANDIDATE_QUERY_BANDWIDTH_PERCENT = "PREEMPT_CANDIDATE_QUERY_BANDWIDTH_PERCENT";

        /**
         * Seconds, default 15; 0 is described as ignoring no re-subscribes.
         */
        @Description("Defines the number of seconds after a CM re-subscribe notification is received during which we will ignore any additional re-subscribes. A value of zero means we will not ignore any re-subscribes.")
        @Limits(defaultValue="15", minimum=0, type=Integer.class)
        public static final String RESUBSCRIBE_IGNORE_PERIOD = "RESUBSCRIBE_IGNORE_PERIOD";

        /**
         * Count defaulting to 1000, floor 0.
         */
        @Description("Number of contiguous updates for a DAO that appear at the end of an update interval that will cause us to retain the events until the next interval in case contiguous eventing continues then.")
        @Limits(defaultValue="1000", minimum=0, type=Integer.class)
        public static final String RETAIN_EVENTS_THRESHOLD = "RETAIN_EVENTS_THRESHOLD";

        @Description("Defines whether sequenced application CAC accounting is enabled.")
        @Limits(defaultValue="true", type=Boolean.class)
        public static final String SEQUENCED_APP_CAC_ACCOUNTING = "SEQUENCED_APP_CAC_ACCOUNTING";

        /**
         * Seconds, default 2, no bounds.
         */
        @Description("The interval (in seconds) between times that SM will re-calculate the throttled polling SUBSCRIBE rate. This value is only meaningful if the SM is connected to an event state holder that supports rate adjustment.")
        @Limits(defaultValue="2", type=Integer.class)
        public static final String THROTTLE_CALCULATION_INTERVAL = "THROTTLE_CALCULATION_INTERVAL";

        /**
         * At least 1 per second, default 100, scaleToProfile set.
         */
        @Description("Defines the number of PPM requests per second triggered by the Message Throttler, which throttles traffic originated by Session Manager.")
        @Limits(defaultValue="100", scaleToProfile=true, minimum=1, type=Integer.class)
        public static final String THROTTLED_PPM_REQUESTS_PER_SECOND = "THROTTLED_PPM_REQUESTS_PER_SECOND";

        /**
         * Default 480 requests per second; as responses are not counted, the description implies
         * total messages can approach 960.
         */
        @Description("Defines the number of SIP requests per second allowed by the Message Throttler, which throttles traffic originated by Session Manager. Note that SIP responses are not counted, so the number of messages is likely twice this number.")
        @Limits(defaultValue="480", scaleToProfile=true, minimum=1, type=Integer.class)
        public static final String THROTTLED_REQUESTS_PER_SECOND = "THROTTLED_REQUESTS_PER_SECOND";

        // Specifies how long (milliseconds) a TLS nonce will be treated as valid upon first occurrence.
        @Limits(defaultValue="3600000", minimum=30000, maximum=3600000, type=Integer.class)
        public static final String TLS_NONCE_VALIDITY = "TLS_NONCE_VALIDITY";

        // Specifies how long (milliseconds) a UDP or TCP nonce will be treated as valid upon first occurrence.
        @Limits(defaultValue="30000", minimum=30000, maximum=3600000, type=Integer.class)
        public static final String UDP_TCP_NONCE_VALIDITY = "UDP_TCP_NONCE_VALIDITY";

        /**
         * Default 100, floor 0.
         */
        @Description("Defines the number of INVITE-created GSIDs that can be active at the time that the daily usage audit is scheduled before the audit will be canceled to avoid performance impacts.")
        @Limits(defaultValue="100", minimum=0, type=Integer.class)
        public static final String USAGE_AUDIT_GSID_THRESHOLD = "USAGE_AUDIT_GSID_THRESHOLD";        

        /**
         * Minutes after midnight: the default 180 is 03:00 and the maximum 1439 is 23:59; the
         * minimum -1 is described as disabling the audit.
         */
        @Description("Defines the time at which a daily audit of all bandwidth and call count usage will be executed. A value of -1 disables the daily audit. Any other value is the number of minutes after 00:00 (midnight) system time at which the audit will run, subject to its other constraints.")
        @Limits(defaultValue="180", minimum=-1, maximum=1439, type=Integer.class)
        public static final String USAGE_AUDIT_TIME = "USAGE_AUDIT_TIME";        

        /**
         * Long milliseconds bounded 0 to 4000, default 100.
         */
        @Description("Defines the number of milliseconds that the daily usage audit is allowed to run before it will terminate in order to avoid performance impacts. During the audit, no SIP traffic which impacts usage will be processed, so the time needs to be short.")
        @Limits(defaultValue="100", minimum=0, maximum=4000, type=Long.class)
        public static final String USAGE_AUDIT_TIMEOUT = "USAGE_AUDIT_TIMEOUT";        

        /**
         * Bounded 1 to 1000 domains, default 600.
         */
        @Description("Defines the maximum number of domains that will be processed at once into the zone configuration file.  This setting is useful for throttling bulk changes in LHNR entries.")
        @Limits(defaultValue="600", minimum=1, maximum=1000, type=Integer.class)
        public static final String ZONEFILE_BATCH_SIZE = "ZONEFILE_BATCH_SIZE";

        /**
         * Seconds bounded 0 to 600, ten minutes; the default 120 is two minutes. The subscription
         * key below has identical limits but is a separate key.
         */
        @Description("Defines the registration expiration grace period in seconds.")
        @Limits(defaultValue="120", minimum=0, maximum=600, type=Integer.class)
        public static final String REGISTRATION_EXPIRATION_GRACE_PERIOD = "REGISTRATION_EXPIRATION_GRACE_PERIOD";

        @Description("Defines the subscription expiration grace period in seconds.")
        @Limits(defaultValue="120", minimum=0, maximum=600, type=Integer.class)
        public static final String SUBSCRIPTION_EXPIRATION_GRACE_PERIOD = "SUBSCRIPTION_EXPIRATION_GRACE_PERIOD";

        /**
         * Boolean key defaulting to false.
         */
        @Description("Disables sending of background PPM related NOTIFY messages to endpoints.")
        @Limits(defaultValue="false", type=Boolean.class)
        public static final String DISABLE_PPM_NOTIFIES = "DISABLE_PPM_NOTIFIES";

        /**
         * The key string is the shortened "CALLDATA_STR_REF_DELAY", not the field name, so text
         * lookups must use that value; the type is Long while the declared maximum is
         * Integer.MAX_VALUE.
         */
        @Description("Number of seconds to keep a strong reference to CallData messages")
        @Limits(defaultValue = "10", minimum = 0, maximum = Integer.MAX_VALUE, type = Long.class)
        public static final String CALLDATA_STRONG_REFERENCE_DELAY = "CALLDATA_STR_REF_DELAY";

        /**
         * A string of day digits; under the described mapping the default "6" is Saturday, and
         * "67" would name Saturday and Sunday.
         */
        @Description("Represents day(s) on which to invoke database refresh on CM homing audit (Allowed values are a sequence of digits between 1 and 7, representing 1-Mon 2-Tues 3-Wed 4-Thur 5-Fri 6-Sat 7-Sun)")
        @Limits(defaultValue = "6", type = String.class)
        public static final String CM_AUDIT_TOUCH_DAYS = "CM_AUDIT_TOUCH_DAYS";

        /**
         * Declared with String type and no bounds, though the default "10" is a numeric string.
         */
        @Description("Number of thread pool size to be used in case of push notification failure")
        @Limits(defaultValue = "10", type = String.class)
        public static final String PUSH_NOTIFICATION_ALT_ROUTE_THREAD_SIZE = "PUSH_NOTIFICATION_ALT_ROUTE_THREAD_SIZE";

        /**
         * Same String typing as the key above, default "5".
         */
        @Description("Number of connection pool size to be used for push notification http client")
        @Limits(defaultValue = "5", type = String.class)
        public static final String PUSH_NOTIFICATION_CONNECTION_POOL_SIZE = "PUSH_NOTIFICATION_CONNECTION_POOL_SIZE";
        
        /**
         * Long milliseconds bounded 1000 to 50000; the default 20000 is 20 seconds.
         */
        @Description("Defines push notification connection keep alive period (in milliseconds)")
        @Limits(defaultValue = "20000", minimum = 1000, maximum = 50000, type = Long.class)
        public static final String PUSH_NOTIFICATION_CONNECTION_KEEP_ALIVE_PERIOD = "PUSH_NOTIFICATION_CONNECTION_KEEP_ALIVE_PERIOD";
    }
    
    /**
     * Absolute executable paths; they resolve only on hosts with files at exactly these locations.
     */
    public static final class FILE_PATHS
    {
        public static final String SUDO = "/usr/bin/sudo";
        /**
         * The script path is fixed, so a different install root needs a change here.
         */
        public static final String RNDC_UTIL = "/opt/Jaltatia/CommonServerPlatform/bin/rndcUtil.sh";
    }
    
    //Endpoint timer B
    public static final Integer ENDPOINT_TIMER_B = 4;
}
