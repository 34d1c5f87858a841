/*
 * Holds the fixed values the data distribution layer shares, with no state and no methods. Nested
 * static final classes group int message codes by feature, and each group numbers its codes on its
 * own. The outer class adds member type names, metadata keys, version numbers, file and folder
 * names, ports and queue thresholds. Every field is static final, and the primitive and String
 * ones are compile-time constants that Java copies into each class that reads them, so changing a
 * value means rebuilding those classes too.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * Class for the constants used by DDL.
 */
public class DDLConstants {
    /**
     * 10 * 1000 is a constant expression, so this int is 10000.
     */
    public static final int DEFAULT_DDL_QUERY_TIMEOUT = 10 * 1000;

    /////////////////////////////////////////////////
    // General inter-member messages
    /////////////////////////////////////////////////
    public static final class DDLMessageTypes {
        /**
         * Codes in this group run from 1 to 27 without a gap, so the next free value here is 28.
         * Reusing a number would give two messages in this group the same code.
         */
        public static final class DDLInternalMessages {
            public static final int GET_DATA_BY_HOST = 1;
            public static final int GET_DATA_BY_KEY = 2;
            public static final int GET_STORED_HOST_SET = 3;
            public static final int GET_KEY_MAP = 4;
            public static final int INVALIDATE_CACHE_ENTRY = 5;
            public static final int REMOVE_ALL_DATA = 6;
            public static final int REMOVE_DATA = 7;
            public static final int REMOVE_DATA_BY_HOST = 8;
            public static final int REMOVE_DATA_BY_KEY = 9;
            public static final int SEND_MESSAGE = 10;
            public static final int SET_LEADER_ID = 11;
            public static final int STORE_DATA = 12;
            public static final int UPDATE_DATA = 13;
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
            public static final int UPDATE_DATA_BY_KEY = 27;
        }

        /**
         * Numbering starts again at 1 in each nested group, so PREEMPTCALL and GET_DATA_BY_HOST
         * are both 1. A code tells messages apart only within its own group.
         */
        public static final class BandwidthPreemption {
            public static final int PREEMPTCALL = 1;
            public static final int UPD_PREEMPT_ATTEMP = 2;
            public static final int GET_ACCESS_ELEMENT_CANDIDATES = 3;
        }

        /**
         * Values here are not contiguous: 8, 9, 13 to 19 and anything above 20 are free. A new
         * code must be checked against the ones listed so that it does not land on one already
         * taken.
         */
        public static final class EventProxy {
            public static final int REBOOT_AST_PHONE = 1;
            public static final int RELOAD0_AST_PHONE = 2;
            public static final int RELOAD1_AST_PHONE = 3;
            public static final int RELOAD2_AST_PHONE = 4;
            public static final int RELOAD3_AST_PHONE = 5;
            public static final int RELOAD4_AST_PHONE = 6;
            public static final int RELOAD5_AST_PHONE = 7;
            public static final int PROCESS_EVENT_MESSAGE = 10;
            public static final int REMOVE_ALL_SUBSCRIPTIONS = 11;
            public static final int FORCE_UNREGISTER = 12;
            public static final int SEND_ADMIN_FAILBACK = 20;
        }

        /////////////////////////////////////////////////
        // Messages related to the CAC
        ////////////////////////////////////////////////
        public static final class CACMessages {
            /**
             * This group starts at 16 rather than 1, so its codes 16 to 27 equal STATUS_CHECK
             * through UPDATE_DATA_BY_KEY in DDLInternalMessages as plain numbers.
             */
            public static final int CAC_GET_USED_BW = 16;
            public static final int CAC_GET_MORE_BW = 17;
            public static final int CAC_CHECK_BW_LEVEL = 18;
            public static final int CAC_INITIAL_BW_REQUEST = 19;
            public static final int CAC_BW_REQUEST = 20;
            public static final int CAC_GET_ALLOTTED_N_USED_BW = 21;
            public static final int CAC_ADJUST_BW = 22;
            public static final int CAC_GET_TOTAL_SM_USED_BW = 23;
            /**
             * Deprecated codes keep their numbers, so 24, 26 and 27 stay taken in this group.
             * Giving one of them to a new name would make two names here share a value.
             */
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

        /////////////////////////////////////////////////
        // Messages related to the Call Reconstruction
        ////////////////////////////////////////////////
        public static final class CallReconstruction {
            /**
             * Four codes, 1 to 4, with no gaps.
             */
            public static final int RECONSTRUCT_CALL = 1;
            public static final int QUERY_SM_HEALTH = 2;
            public static final int QUERY_USERCOMM_ID = 3;
            public static final int RECONSTRUCTION_COMPLETE = 4;
        }

        /////////////////////////////////////////////////
        // Messages related to dynamic SM reassignment
        /////////////////////////////////////////////////
        public static final class DynamicSMAssign {
            /**
             * Five contiguous codes from 1; a new code would take 6.
             */
            public static final int DYN_SM_ASSIGN = 1;
            public static final int DYN_COMMPROFILE_CHANGED = 2;
            public static final int DYN_COMMPROFILES_REINIT = 3;
            public static final int DYN_GET_ASSIGNS = 4;
            public static final int DYN_CROSS_SM_ASSIGN = 5;
        }

        //////////////////////////////////
        // Messages for push notification
        //////////////////////////////////
        public static final class PushNotification {
            /**
             * Codes 1 to 3; the single send code in PushNotificationService below also uses 1, in
             * its own group.
             */
            public static final int STORE_PUSH_NOTIFICATION_ACTIVATION = 1;
            public static final int REMOVE_PUSH_NOTIFICATION_ACTIVATION = 2;
            public static final int REMOVE_ALL_PUSH_NOTIFICATION_ACTIVATIONS = 3;
        }

        //////////////////////////////////
        // Messages for push notification Service
        //////////////////////////////////
        public static final class PushNotificationService {
            public static final int SEND_PUSH_NOTIFICATION = 1;
        }


        public static final class DebuggingMessages {
            /**
             * Codes 1 to 4, with no gaps.
             */
            public static final int SET_LOCAL_SETTING = 1;
            public static final int STORE_DDL_TEST_DATA = 2;
            public static final int RETRIEVE_DDL_TEST_DATA = 3;
            public static final int REMOTE_SMCONSOLE_QUERY = 4;
        }

        public static final class AsmCallProcServletMessages {
            /**
             * This group, MgmtQueryMessages and DatabaseReplication count from 0, while most other
             * groups count from 1.
             */
            public static final int CALL_ROUTING_TEST = 0;
            public static final int REJOIN_INTERCLUSTER = 1;
        }

        public static final class MgmtQueryMessages {
            /**
             * Codes 0 to 15 with no gaps, GET_LOAD_FACTOR_DATA last at 15.
             */
            public static final int GET_REGISTRATION_DATA = 0;
            public static final int GET_REGISTRATION_DETAIL = 1;
            public static final int GET_REGISTRATION_SUMMARY = 2;
            public static final int GET_PERFMON_SM_DATA = 3;
            public static final int GET_PERFMON_SE_DATA = 4;
            public static final int GET_PERFMON_CAC_DATA = 5;
            public static final int GET_UNIQUE_INVITE_SESSION_COUNT = 6;
            public static final int GET_PERFMON_PUSH_NOTIFICATION_APPLICATION_DATA = 7;
            public static final int GET_PERFMON_PUSH_NOTIFICATION_PROVIDER_DATA = 8;
            public static final int TEST_PUSH_NOTIFICATION_PROVIDER = 9;
            public static final int TEST_PUSH_NOTIFICATION_PROVIDER_DEMAND = 10;
            public static final int TEST_PUSH_NOTIFICATION_APPLICATION = 11;
            public static final int TEST_PUSH_NOTIFICATION_APPLICATION_DEMAND = 12;
            public static final int GET_PUSH_NOTIFICATION_ACTIVATION = 13;
            public static final int SET_PUSH_NOTIFICATION_DEACTIVATION = 14;

            // Dynamic Performance Monitor
            public static final int GET_LOAD_FACTOR_DATA = 15;
        }

        public static final class MtcAgentMessages {
            /**
             * The two deprecated codes keep 1 and 2, and GET_DENY_NEW_SERVICE and
             * SET_DENY_NEW_SERVICE go on at 3 and 4 rather than starting again.
             */
            @Deprecated
            public static final int GET_MANAGEMENT_DISABLED = 1;
            @Deprecated
            public static final int SET_MANAGEMENT_DISABLED = 2;

            public static final int GET_DENY_NEW_SERVICE = 3;
            public static final int SET_DENY_NEW_SERVICE = 4;
        }
    }

    public static final class AdaptationMessages {
        /**
         * Sits outside DDLMessageTypes but numbers from 1 in the same way.
         */
        public static final int ADAPTATION_ADDED_OR_UPDATED = 1;
        public static final int ADAPTATION_DELETED = 2;
    }

    public static final class MemberTypes {
        /**
         * Member type names are plain strings, so a match between them depends on exact spelling
         * and case, such as "Console" against "console".
         */
        public static final String PPM = "PPM";
        public static final String SERVICEHOST = "WAS-SM";
        public static final String AUS_PLATFORM = "WAS-AUS";
        public static final String CONSOLE = "Console";
        public static final String SMMGMT = "Management";
    }

    public static final class MgmtQueryKeys {
        public static final String INITIAL_REG_TIME = "INITIAL_REG_TIME";
        public static final String EVENT_PACKAGES = "EVENT_PACKAGES";
        public static final String HANDLE = "HANDLE";
        public static final String ELIN = "ELIN";
        public static final String ELIN_UPDATE_TIME = "ELIN_UPDATE_TIME";
        public static final String INSTANCE_ID = "INSTANCE_ID";
        public static final String IP_ADDRESS = "IP_ADDRESS";
    }

    public static final class DDLTypeKeys {
        public static final String TYPE_NAME = "TYPE_NAME";
        public static final String VERSION = "VERSION";
        /**
         * This key and MgmtQueryKeys.IP_ADDRESS hold the same text, so a String equals test cannot
         * tell them apart.
         */
        public static final String IP_ADDRESS = "IP_ADDRESS";

        // a value (boolean) set in the Metadata containing a flag specifying if
        // this member needs to know about this type
        public static final String NEED_YOUR_TYPE = "NEED_YOUR_TYPE";
    }


    public static final class DatabaseReplication {

        /**
         * The three values 0, 1 and 2 name the start of an initial load, its end and a single
         * replication event.
         */
        public static final int STARTING_INITIAL_LOAD = 0;
        public static final int FINISHED_INITIAL_LOAD = 1;
        public static final int REPLICATION_EVENT = 2;
    }

    public static final class SipMonitorMessages {
        public static final int ON_DEMAND = 1;
    }


    public static final class UstoreDBEventTypes {
        /**
         * Codes 1 and 2, starting at 1 like most groups.
         */
        public static final int CONTACT = 1;
        public static final int DEVICE_DATA = 2;
    }

    /**
     * Version number relation is used to determine migration behaviour between the versions
     */
    public static final class Version {
        /**
         * These are doubles, so they can be ordered with < and >. SM6_1 is 6.01, below SM6_2 at
         * 6.02 and SM6_3 at 6.03.
         */
        public static final double SM6_1 = 6.01;
        public static final double SM6_2 = 6.02;
        public static final double SM6_3 = 6.03;
        /**
         * 6.0308 is above SM6_3 (6.03) and below SM7_1 (7.01), so it falls between those two
         * versions in any comparison.
         */
        public static final double SM6_3_FP4 = 6.0308;
        public static final double SM7_1 = 7.01;
        public static final double SM8_0 = 8.0;
        /**
         * 8.010302 is below SM8_1_12 (8.0112), since the third decimal place is 0 against 1. The
         * list therefore already runs from smallest to largest, and a new entry has to keep that
         * order.
         */
        public static final double SM8_1_FP3_SP2 = 8.010302;
        public static final double SM8_1_12 = 8.0112;
    }

    /**
     * JGroups version specific constants
     */
    public static final String DEFAULT_VERSION = "8000";
    /**
     * These are boxed Integers, not compile-time constants. 7001 lies outside the range of small
     * values Java caches, so compare it with equals or after unboxing, not with ==.
     */
    public static final Integer SM_VERSION_JGROUPS_30 = 63;
    public static final Integer SM_VERSION_JGROUPS_36 = 7001;

    /**
     * JNDI names of the DMFactory objects
     */
    public static final String DMFACTORY_HANDLE = "DataDistLayerFactory";
    /**
     * SERVICEHOST and AUS_PLATFORM both begin with this prefix, while PPM, CONSOLE and SMMGMT do
     * not.
     */
    public static final String AUTO_CONNECT_PREFIX = "WAS-";

    /**
     * Global constants related to secure shared property
     */
    public static final String JGROUP_KEYSTORE_LOC = "/opt/IBM/WebSphere/AppServer/lib/ext";
    /**
     * Both keystore folders are absolute paths fixed at build time, so moving an install needs a
     * change here and a rebuild.
     */
    public static final String JGROUP_KEYSTORE_LOC_JBOSS = "/opt/Jaltatia/wildfly-24.0.0.Final/modules/system/layers/base/com/jaltatia/asm/conf/main";
    public static final String JGROUP_KEYSTORE_ALIAS = "interddl";

    /**
     * Folder containing all jgroup jars
     */
    public static final String PROTOCOL_STACK_DIR = "/opt/Jaltatia/CommonServerPlatform/lib/";
    public static final String JGROUP_VERSION_LOC = "/opt/Jaltatia/CommonServerPlatform/lib/jgroups";

    /**
     * JGroups3.0 related contants
     */
    public static final Integer i1 = 23;
    public static final String JGROUP_3_0_WRAPPER_JAR = "jgroupsWrappers3.jar";
    /**
     * A fully qualified class name held as text: renaming or moving that class does not update
     * this string.
     */
    public static final String JGROUP_3_0_WRAPPER_CLASS = "com.jaltatia.asm.datamgr.datadistributionlayer.JGroupWrapper30";
    /**
     * The jar and stack file names carry their JGroups version in the text, so the 3.0 and 3.6
     * sets stay apart only by name.
     */
    public static final String JGROUP_3_0_JAR = "jgroups-3.0.10.Final.jar";
    public static final String TCP_3_0_XML = "tcp.3.0.xml";
    public static final String UDP_3_0_XML = "udp.3.0.xml";

    /**
     * JGroups3.6 related contants
     */
    public static final String JGROUP_3_6_JAR = "jgroups-3.6.4.Final.jar";
    public static final String TCP_3_6_XML = "tcp.3.6.xml";
    public static final String UDP_3_6_XML = "udp.3.6.xml";

    /**
     * JGroups protocol stack and keystore file name constants
     */
    public static final String TCP_XML = "tcp.xml";
    public static final String UDP_XML = "udp.xml";

    /**
     * The .jceks ending names the JCEKS keystore format from the Java platform.
     */
    public static final String JGROUP_KS = "jgroupsKeystore.jceks";
    public static final String JGROUP_GEN_KS = "jgroupsKeystore.gen.jceks";

    /**
     * JGroups cluster constants
     */
    public static final int INTER_PORT = 7800;

    /**
     * Threshold constants
     */
    public static final long QUEUE_WARNING_THRESHOLD = 1000;
    /**
     * The queue levels are ordered with warning (1000) below clear (9000), and clear below alarm
     * (10000).
     */
    public static final long QUEUE_ALARM_THRESHOLD = 10000;
    /**
     * The clear level sits 1000 below the alarm level, so a queue that has risen to 10000 must
     * drop back to 9000 to reach it.
     */
    public static final long QUEUE_CLEAR_ALARM_THRESHOLD = 9000;
    /**
     * Holds the same 10000 as QUEUE_ALARM_THRESHOLD, but as a String. Changing one leaves the
     * other as it was.
     */
    public static final String JGROUP_QUEUE_THRESHOLD_DEFAULT = "10000";
    /**
     * A String like the threshold default above, not a number.
     */
    public static final String JGROUP_SINGLEHOST_QUERY_TIMEOUT_DEFAULT = "2100";

    /**
     * Interval between various ddl pushes
     */
    public static final long INTERVAL_BETWEEN_TYPE_SENDS = 10000L;

    /**
     * Intra Cluster constants
     */
    public static final String INTRA_BIND_ADDR = "::2";
    /**
     * Both intra-cluster addresses are IPv6 literals. A multicast address with the ff01 prefix has
     * interface-local scope under the IPv6 addressing rules.
     */
    public static final String INTRA_MULTICAST_ADDR = "ff01::1";
    public static final String INTRA_MULTICAST_PORT = "45688";

    /**
     * Inter Cluster constants - we present these values to the Factory
     * and allow it to work out correct values based on whether its a PPM types or not
     */
    public static final String INTER_BIND_PORT = "7800";
    /**
     * These ports are Strings, like INTER_BIND_PORT. 7800 also appears as the int INTER_PORT, so
     * changing that port means editing both forms.
     */
    public static final String INTER_BIND_PORT_PPM = "7900";
    public static final String INTER_BIND_PORT_NEXT_PPM = "7901";
    public static final String INTER_BIND_FD_SOCK_PORT_PPM = "7904";

    /**
     * Inter PPM cluster suffix
     */
    public static final String INTER_PPM_CLUSTERNAME_SUFFIX = "_PPM";

    public static final String s1 = "Ava";
}
