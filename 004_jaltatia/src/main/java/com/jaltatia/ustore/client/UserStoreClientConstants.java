package com.jaltatia.ustore.client;

/**
 * Constants for user store client implementations
 */
public class UserStoreClientConstants {
    /**
     * Properties
     *
     */
    public class PROPS {
        /** prefix for properties */
        private static final String BASE = "userstore.";
        /** prefix for connection properties */
        private static final String BASE_CONN = BASE + "connection.";

        /** name of database used by client */
        public static final String PROP_USTORE_DB = BASE + "db";
        /** Max number of non-sip ip entries client can hold. */
        public static final String PROP_USTORE_MAX_HOST_NONSIP_IPS =  BASE + "maxhost.nonsip";
        /** property for http or https */
        public static final String PROP_SECURE = BASE_CONN + "secure";
        /** Property name for local ustore http port */
        public static final String PROP_USTORE_HTTP_PORT_LOCAL = BASE_CONN + "http.port.local";
        /** Property name for remote ustore http port */
        public static final String PROP_USTORE_HTTP_PORT_REMOTE = BASE_CONN + "http.port.remote";
        /** property for https port */
        public static final String PROP_USTORE_HTTPS_PORT = BASE_CONN + "https.port";                
        /** property for maximum number of connections */
        public static final String PROP_MAX_NUM_CONN = BASE_CONN + "max";        
        /** property for maximum number of connections per host*/
        public static final String PROP_MAX_NUM_CONN_HOST = BASE_CONN + "hostmax";          
        /** property for character encoding for request string */
        public static final String PROP_ENCODING = BASE_CONN + "encoding";             
        
        /** default ustore db */
        public static final String USTORE_DB = "ustore";
        /** default whether ustore should use http or https */
        public static final boolean SECURE = false;
        /** Ustore http port for local host */
        public static final int USTORE_HTTP_PORT_LOCAL = 8280;
        /** Ustore http port for remote host */
        public static final int USTORE_HTTP_PORT_REMOTE = 9180;
        /** Ustore https port */
        public static final int USTORE_HTTPS_PORT = 443;
        /** default maximum number of connections */
        public static final int MAX_NUM_CONN = 50;
        /** default maximum number of connections per host*/
        public static final int MAX_NUM_CONN_HOST = 10;
        /** default maximum number of host non-SIP ip entries client can handle.*/
        public static final String MAX_HOST_NONSIP_IP_ENTRIES = "5"; 
        /** default character encoding for request string */
        public static final String CHAR_ENCODING = "UTF-8";
    }
    
    /** Default userstoreclient config file */
    public static final String USTORE_CONFIG = "/opt/Jaltatia/CommonServerPlatform/lib/httpclient/ustoreclient.properties";

    /** Default classname for http client */
    public static final String USTORE_CLIENT = "com.jaltatia.ustore.client.UserStoreRESTClient";
    
    /** foundation directory containing the client config */
    public static final String CLIENT_CONFIG_DIR = "/opt/Jaltatia/CommonServerPlatform/lib/";
    
    /** foundation directory containing the http client jars */
    public static final String HTTP_CLIENT_JARS_DIR = "/opt/Jaltatia/CommonServerPlatform/lib/httpclient/";
    
    /** Content header for plain text */
    public static final String CONTENT_PLAIN_TEXT="text/plain";

    /** Content header for json */
    public static final String CONTENT_JSON="application/json";
}
