/*
 * Holds shared constants: HTTP header names and ports, schema file names, device handle prefixes
 * and model strings, setting names, and the names of environment variables together with values
 * read from them. String and number literals, and concatenations of them, are compile-time
 * constants that the compiler copies into every class using them, so changing one means
 * recompiling those classes. The fields set by EnvVarUtils calls or VersionHelper constructors are
 * computed once, when the class is first initialized, in the order they appear in the file.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.datamgr.helpers.EnvVarUtils;

/**
 * Constants related to the uStore solution
 *
 */
public class UStoreCommonConstants {

    /**
     * Name of the standard HTTP Location response header.
     */
    public static final String LOCATION_HEADER = "Location";

    // Headers carrying fault details
    public static final String USTORE_FAULT_DESCRIPTION = "X-Av-US-FaultDescription";
    public static final String USTORE_FAULT_CODE = "X-Av-US-FaultCode";

    /**
     * Header names in this group use the same X-Av- style prefix as the fault headers above.
     */
    public static final String USTORE_SECONDARY_LOCATION = "X-Av-US-SecondaryLocation"; 
    public static final String USTORE_ORIGINAL_PORT = "X-Av-Server-Port";


    public static final String NO_ENTRY = "NoEntryFound";

    public static final int USTORE_HTTP_PORT_LOCAL = 8280;
    public static final int USTORE_HTTP_PORT_REMOTE = 9180;

    public static final int    MAX_CALL_LOGS_PER_COMMPROFILESET = 100;
    public static final int    DELETE_ALL_CALL_LOGS = 0;

    // Schema constants
    public static final String SCHEMA_PATH = "/opt/Jaltatia/ustore/schema/";

    /**
     * SCHEMA_PATH ends with a slash, so these file names can be appended directly; SCHEMA_PATH +
     * CONTACT_CF_SCHEMA gives a path ending in /schema/Contact.cql3.
     */
    public static final String CONTACT_CF_SCHEMA = "Contact.cql3";
    public static final String DEVICE_CF_SCHEMA = "Device.cql3";
    public static final String MOST_RECENT_DEVICE_CF_SCHEMA = "most_recent_device.cql3";
    public static final String SMGR_CONTACT_REF_CF_SCHEMA = "smgr_contact_ref.cql3";
    public static final String CALL_HISTORY_CF_SCHEMA = "CallHistory.cql3";

    public static final long   DUPLICATE_CALL_LOG_TIME_WINDOW = 5000L;

    public static final String KEYSPACE_MARKER = "__KEYSPACE__";
    public static final String GLOBAL_USER_DC_KS = "global_user_dc";
    public static final String DEVICE_SETTINGS = "DeviceSettings";
    
    public static final String VERSION = "version";
    
    public static final String APP_VERSION = "APP_VERSION";
    public static final String IS_GLOBAL_MIGRATED = "is_global_migrated";
    
    // handles for 96x0 and 96x1
    public final static String HANDLE_96x0 = "96x0";
    public final static String HANDLE_96x0_EMULATOR = "EMUL";
    public final static String HANDLE_96x1 = "96x1";

    public final static String HANDLE_96xx = "96xx";
    public final static String HANDLE_J100 = "J100";

    /* Fav's and prefs settings */
    
    // maximum number of Favorites for 96xx
    public final static int MAX_FAVORITES_96xx = 9;
    /**
     * A favorites list is one string with entries joined by this comma, such as "a,b,c" for three
     * entries.
     */
    public final static String FAVORITES_SEPARATOR = ",";
    
    // scope
    public static final String XML = "XML";
    public static final String CONFIG = "Config";
    public static final String PUBLIC = "public";
    public static final String VOLUME = "Volume";
    
    public static final String COMMON_MODEL = "Common";
    public static final String DEVICE_HANDLE_START = "@@Jaltatia@@";
    /**
     * Built from two constants, so it is itself a compile-time constant: DEVICE_HANDLE_START
     * immediately followed by "Common", with no separator.
     */
    public static final String COMMON_DEVICE_HANDLE = DEVICE_HANDLE_START + COMMON_MODEL;
    
    public static final String DEVICE_MODEL = "deviceModel";
    
    // Namespace for configs
    public static final String CONFIG_DATA_NAMESPACE = "http://xml.jaltatia.com/endpointAPI";

    // Cassandra related constants
    public final static String  CASSANDRA_CLUSTER_PORT_VARNAME = "CASSANDRA_CLUSTER_PORT";
    /**
     * These *_VARNAME strings are environment variable names, not values; several are passed to
     * EnvVarUtils further down.
     */
    public final static String  CASSANDRA_CQL_HOST_VARNAME = "CASSANDRA_NATIVE_HOST";
    public final static String  CASSANDRA_CQL_PORT_VARNAME = "CASSANDRA_NATIVE_PORT";
    public final static String  CASSANDRA_CQL_PORT_SSL_VARNAME = "CASSANDRA_NATIVE_PORT_SSL";
    public final static String  CASSANDRA_JMX_PORT_VARNAME = "CASSANDRA_JMX_PORT";
    public final static String  CASSANDRA_USERNAME_VARNAME = "CASSANDRA_USER";
    public final static String  CASSANDRA_USERNAME_VALUE = "5754504c3562796e6f6657754f57586c6230637578513d3d";
    public final static String  CASSANDRA_PASSWORD_VARNAME = "CASSANDRA_PASSWORD";
    public final static String  CASSANDRA_PASSWORD_VALUE = "6c1510b430bcea8184261356309b535335cacf3472f39674";
    public final static String  CASSANDRA_SUPER_USERNAME_VARNAME = "CASSANDRA_SUPER_USER";
    public final static String  CASSANDRA_SUPER_USERNAME_DEFAULT_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";
    public final static String  CASSANDRA_SUPER_USERNAME_VALUE = "3447436b76307a394b5048767748303032376f3059413d3d";
    public final static String  CASSANDRA_SUPER_PASSWORD_VARNAME = "CASSANDRA_SUPER_PASSWORD";
    public final static String  CASSANDRA_SUPER_PASSWORD_DEFAULT_VALUE = "6a74e3436a8fde0fd308c4cb2b658ebb9bf481fb5a51d38a";
    public final static String  CASSANDRA_SUPER_PASSWORD_VALUE = "2f4247635651305766537851635043766d30633137316b4975714a6f7a43456d41627950726255333771383d";
    
    public final static String  CASSANDRA_AUTH_KEYSPACE = "system_auth";
    public final static String  GLOBAL_SM_INFO = "global.sminfo";

    // Values read from the environment, with defaults
    public final static int     CASSANDRA_CLUSTER_PORT = EnvVarUtils.getEnvInteger(CASSANDRA_CLUSTER_PORT_VARNAME, 7000);
    /**
     * The default here is null, so code reading CASSANDRA_CQL_HOST has to handle a null host.
     */
    public final static String  CASSANDRA_CQL_HOST = EnvVarUtils.getEnvString(CASSANDRA_CQL_HOST_VARNAME, null);
    public final static int     CASSANDRA_CQL_PORT = EnvVarUtils.getEnvInteger(CASSANDRA_CQL_PORT_VARNAME, 9142);
    /**
     * The default is the already resolved CASSANDRA_CQL_PORT, which works only because that field
     * is declared, and therefore initialized, just above; for example, when EnvVarUtils falls back
     * to defaults for both, each ends up as 9142. Moving this line above it would make the default
     * read as 0.
     */
    public final static int     CASSANDRA_CQL_PORT_SSL = EnvVarUtils.getEnvInteger(CASSANDRA_CQL_PORT_SSL_VARNAME, CASSANDRA_CQL_PORT);
    public final static int     CASSANDRA_JMX_PORT = EnvVarUtils.getEnvInteger(CASSANDRA_JMX_PORT_VARNAME, 8085);
    public final static String  CASSANDRA_CLIENT_TLS_VARNAME = "CASSANDRA_CLIENT_TLS";
    public final static boolean CASSANDRA_CLIENT_TLS = EnvVarUtils.getEnvBoolean(CASSANDRA_CLIENT_TLS_VARNAME,false);
    public final static String  CASSANDRA_CMD_TIMEOUT_VARNAME = "CASSANDRA_CMD_TIMEOUT";

    /**
     * Each of these four values ends with a space character, which is part of the string wherever
     * it is compared or concatenated.
     */
    public static final String cscontactTypeEnum       = "cscontacttypeenum ";
    public static final String cscontactCategoryEnum   = "cscontactcategoryenum ";
    public static final String cshandleTypeEnum        = "cshandletypeenum ";
    public static final String cshandleSubtypeEnum     = "cshandlesubtypeenum ";

    public static final String MANUFACTURED_HANDLE_PREFIX = "ep__";
    public static final String AADS_SYSTEM_TYPE = "Jaltatia Aura Device Services";

    /*
     * J100 and related devices
     */
    public final static String CS1K_DEVICE_FAMILY_START = "CS1k";
    public final static String J100_DEVICE_HANDLE_START = "J1";
    public final static String J100_DEVICE_HANDLE_END = "00";
    public final static String J1X9_DEVICE_HANDLE_END = "9";
    public final static String J1X9CC_DEVICE_HANDLE_END = "9CC";
    public final static String JSERIES_DEVICE_HANDLE_GENERIC_DIGIT = "X";
    /**
     * Concatenates to "J1" + "X" + "9" = "J1X9".
     */
    public final static String JSERIES_GENERIC_4_DIGIT_DEVICE_MODEL = J100_DEVICE_HANDLE_START + JSERIES_DEVICE_HANDLE_GENERIC_DIGIT + J1X9_DEVICE_HANDLE_END;
    /**
     * Concatenates to "J1" + "X" + "9CC" = "J1X9CC".
     */
    public final static String JSERIES_GENERIC_6_DIGIT_DEVICE_MODEL = J100_DEVICE_HANDLE_START + JSERIES_DEVICE_HANDLE_GENERIC_DIGIT + J1X9CC_DEVICE_HANDLE_END;
    /**
     * Repeats "J1" as its own literal rather than using J100_DEVICE_HANDLE_START, so changing that
     * constant does not change this prefix.
     */
    public final static String JSERIES_DEVICE_HANDLE_START = DEVICE_HANDLE_START + "J1";

    public static final String K100_DEVICE_HANDLE_START = "K1";
    /**
     * Written as a literal rather than built from DEVICE_HANDLE_START and COMMON_MODEL, so its
     * value is not equal to COMMON_DEVICE_HANDLE.
     */
    public static final String COMMON_HANDLE = "@@Avaya@@Common";
    public static final String FAVORITES = "Favorites";

    public static final String USER_PREFERRED_LANGUAGE = "UserPreferredLanguage";
    public static final String USER_PREFERRED_LANGUAGE_CS1K = "Language";
    public static final String PERSONAL_LABELS = "PersonalLabels";
    public static final String TIME_FORMAT = "TimeFormat";
    public static final String DEFAULT_SMGR_LANGAUGE = "English";

    /**
     * Objects created once during class initialization, so every user of these fields shares the
     * same two instances.
     */
    public static final VersionHelper MIN_VERSION = new VersionHelper(0,0,0);
    public static final VersionHelper VALID_AADS_VERSION = new VersionHelper(1,1,1);
}
