/*
 * String constants shared by the plug-in's operations: action keys, command lines, UI labels, node
 * target names and user messages. Command strings that end in a space are prefixes, with an
 * argument appended after them.
 */
package com.jaltatia.eclipse.plugin.util;

/**
 * Stores common constants used in operation
 *
 */
public class CEOperationConstants {

    
	/**
	 * Action keys that identify which operation to run, as opposed to the command text itself.
	 */
	public static final String DEPLOY_ACTION = "DEPLOY";
    public static final String CLEAN_BUILD_DEPLOY = "CLEAN_BUILD_DEPLOY";
    public static final String CLEAN_BUILD_DEPLOY_SMGR = "CLEAN_BUILD_DEPLOY_SMGR";
    /**
     * Commands run the service_util.sh script with sudo. Only the option flag differs between
     * them, such as -p, -i, -n, -u, -v, -fu or --delete.
     */
    public static final String C_SMGR_LIST_SERVICES = "sudo /opt/Jaltatia/AUS/install/service_util.sh -p";
    /**
     * Trailing space is kept so the appended service argument stays a separate word.
     */
    public static final String C_CE_DEPLOY = "deploy_service ";
    public static final String C_SMGR_DEPLOY = "sudo /opt/Jaltatia/AUS/install/service_util.sh -i ";
    public static final String C_SMGR_DEPLOY_NEW = "sudo /opt/Jaltatia/AUS/install/service_util.sh -n ";
    /**
     * Same command text as C_WATCH_LOG. Only the action that uses it differs.
     */
    public static final String C_WATCH_SERVICE_LOG = "ce dlogw";
    public static final String C_WATCH_LOG = "ce dlogw";
    public static final String C_LIST_SERVICES_VERBOSE = "deploy_service -lv";
    public static final String C_DELETE_SERVICE_AFTER_UNDEPLOY = "sudo /opt/Jaltatia/AUS/install/service_util.sh --delete ";
    public static final String C_FORCE_UNINSTALL_SERVICE = "sudo /opt/Jaltatia/AUS/install/service_util.sh -fu ";
    public static final String C_TRACE_CE = "traceSM -m";
    public static final String C_DELETE_SERVICE = "sudo /opt/Jaltatia/AUS/install/service_util.sh -u ";
    public static final String C_UNDEPLOY_SERVICE = "sudo /opt/Jaltatia/AUS/install/service_util.sh -v ";
    public static final String C_CE_UNDEPLOY_SERVICE = "deploy_service -u ";
    /**
     * Logging switches. The full-logging and snap-in full-logging commands are identical text,
     * while the INFO variant passes an explicit level.
     */
    public static final String C_ENABLE_FULL_LOGGING = "ce dlogon";
    public static final String C_ENABLE_INFO_LOGGING = "ce dlogoff INFO";
    public static final String C_ENABLE_SNAPIN_FULL_LOGGING = "ce dlogon";
    public static final String C_ENABLE_SNAPIN_INFO_LOGGING = "ce dlogoff";
    public static final String C_ENABLE_DEBUG = "enableDebugCe";
    public static final String C_DISABLE_DEBUG = "disableDebugCe";
    /**
     * Uses a different helper script, eclipse_helper.sh, with the -s option and an appended
     * argument.
     */
    public static final String C_SMGR_LIST_SERVICE_CLUSTER = "sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -s ";
    public static final String MESSAGE_SMGR_LIST_SERVICES = "Check the service deployment status in SMGR";
    public static final String MESSAGE_CE_DEPLOY_SUCCESS = "Service Successfully Deployed on to Jaltatia Breeze\u00ae";
    /**
     * Readable action labels. The "disable" forms pair with the watch-log labels above them.
     */
    public static final String WATCH_SERVICE_LOG_ACTION = "watch service log";
    public static final String WATCH_LOG_ACTION = "watch log";
    public static final String WATCH_LOG_ACTION_DISABLED = "disable watch log";
    public static final String WATCH_SERVICE_LOG_ACTION_DISABLED = "disable watch service log";
    public static final String LIST_SERVICES_VERBOSE = "list services verbose";
    public static final String ENABLE_INFO_LOGGING = "info logging";
    public static final String ENABLE_FULL_LOGGING = "full logging";
    public static final String ENABLE_SNAPIN_INFO_LOGGING = "info snapin logging";
    public static final String ENABLE_SNAPIN_FULL_LOGGING = "full snapin logging";
    public static final String DELETE_SERVICE = "delete service";
    /**
     * Status text, followed by field labels that each end in a colon.
     */
    public static final String CE_STATUS_LOADED = "Loaded";
    public static final String LEGACY_CLUSTER = "legecy cluster";
    public static final String IS_ADMIN_VISIBLE = "Is Admin Visible:";
    public static final String IS_USER_CHANGABLE = "Is User Changeable:";
    public static final String VALUE = "Value:";
    public static final String DISPLAY_NAME = "Display Name:";
    public static final String ATTRIBUTE_NAME = "Name:";

    /**
     * Target values naming which kind of node an action is sent to: Jaltatia Breeze, System Manager,
     * or both.
     */
    public static final String DEVICE_TARGET_CE = "CE";
    public static final String DEVICE_TARGET_SMGER = "SMGR";
    public static final String DEVICE_TARGET_BOTH = "BOTH";

    /**
     * Full display names for the CE and SMGR node kinds.
     */
    public static final String NAME_CE = "Jaltatia Breeze";
    public static final String NAME_SMGR = "System Manager";

   /** * Messages */
    public static final String CLUSTER_NOT_SELECTED_MESSAGE = "Please select at least one cluster to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.";
    /**
     * Selection prompts, one per node kind and per terminal-launch action.
     */
    public static final String SMGR_NOT_SELECTED_MESSAGE = "Please select at least one System Manager to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.";
    public static final String CE_NOT_SELECTED_MESSAGE = "Please select at least one Jaltatia Breeze\u00ae node to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.";
    public static final String LAUNCH_SMGR_NOT_SELECTED_MESSAGE = "Please select at least one System Manager for 'Launch System Manager Terminal' Jaltatia Breeze\u00ae Eclipse plug-in action.";
    public static final String LAUNCH_CE_NOT_SELECTED_MESSAGE = "Please select at least one Jaltatia Breeze\u00ae node for 'Launch Jaltatia Breeze\u00ae Terminal' Jaltatia Breeze\u00ae Eclipse plug-in action.";
    public static final String NODE_NOT_SELECTED_MESSAGE = "Please select at least one Node 'System Manager/Jaltatia Breeze\u00ae' to proceed with Jaltatia Breeze\u00ae Eclipse plug-in action.";
    /**
     * Generic and host-key failure texts, pointing the user to node selection, address, port and
     * credentials.
     */
    public static final String GLOBAL_ERROR_MESSAGE = "An error occurred while trying to perform the operation. Please check the node selection, reachability and credentials configured for servers.";
    public static final String HostKeyVerification_ERROR_MESSAGE = "An error occurred while trying to perform the operation. Please check the 'System Manager/Jaltatia Breeze\u00ae' IP address, SSH Port, reachability and credentials configured for servers.";
    /**
     * Contains a literal '{}' placeholder that the caller must substitute with text before it is
     * shown.
     */
    public static final String Authentication_ERROR_MESSAGE ="Please check the '{}' IP address, SSH Port, reachability and credential configured for the server.";
    
    }
