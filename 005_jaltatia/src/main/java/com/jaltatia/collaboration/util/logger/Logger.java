package com.jaltatia.collaboration.util.logger;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.ExtendedCommonLogger;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.commons.lang.ArgAssert;
import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Logger wrapper for SMC application
 * <p>
 * The logger instances returned by this class should be obtained by calling {@link #getLogger(Class)}, {@link #getLogger(String)} methods or by static
 * initialization.
 */
public class Logger extends ExtendedCommonLogger
{

    private static final String     SERVICE_EVENT_LOGGER = "com.jaltatia.serviceEventing";
    static String log4jPropertiesDir = "/opt/Jaltatia/Common/conf";
    static String log4jPropertiesFile = "log4j2.properties";

    // Wrapper class FQCN, used to identify caller's stack frame
    private static final String     FQCN                 = Logger.class.getName();

    //Deny new service message
    private static final String     DENY_NS_MSG          = "Deny New Service State - ";
    // Service Identity(Name-Version) vs Class Loader hashcode Map
    private static final ConcurrentMap<Integer, String>    CLASSLOADER_SERVICEIDENTITY_MAP = new ConcurrentHashMap<Integer, String>();

    // Logger vs Class Loader hashcode Map
    private static final ConcurrentMap<Logger, Integer>    LOGGER_CLASSLOADER_MAP          = new ConcurrentHashMap<Logger, Integer>();

    // Constants
    private static final String     EMPTY_STR            = "";
    private static final String     MESSAGE              = "message";

    private String serviceName;
    /**
     * Messages carry no prefix until setPrefix is called.
     */
    private String prefix  = EMPTY_STR;

    /** Event logger object */
    private com.jaltatia.common.logging.client.Logger eventLogger     = null;

    /**
     *
     * @param loggerType
     */
    public Logger(final String loggerType)
    {
        super(loggerType);

    }

    /**
     * Returns a {@link Logger} for the specified class
     * 
     * @param classInstance
     *            - the class to be logged.
     * @return Logger - The {@link Logger} instance for the specified classInstance
     * @throws NullPointerException
     *             if <code>classInstance</code> is <code>null</code>
     */
    public static Logger getLogger(final Class<?> classInstance)
    {

        ArgAssert.assertNotNull(classInstance, "classInstance");

        // classInstance must be loaded by a non-bootstrap loader, because getClassLoader() returns
        // null for bootstrap classes.
        Integer classLoaderHashCode = classInstance.getClassLoader().hashCode();

        // Get SMC logger using CL Logger
        Logger smcLogger = getServiceLogger(classInstance);

        //Store Logger vs Class Loader hashcode
        LOGGER_CLASSLOADER_MAP.put(smcLogger, classLoaderHashCode);

        return smcLogger;
    }

    /**
     * Returns a {@link Logger} associated to the specified service name. If the log4j configuration defines a logger for
     * the service, a logger with that name is returned; otherwise the class loader based service logger is used.
     * 
     * @param serviceName
     * @return Logger
     */
    public static Logger getLogger(final String serviceName)
    {

        ArgAssert.assertNotNull(serviceName, "serviceName");

        Logger smcLogger;
        // A service with its own "logger.<name>.name=" entry gets a logger keyed by the bare
        // service name, with no version. The properties file is read again on every call.
        if (checkAppender(serviceName))
        {
            // The lock on the shared logger map covers both the lookup and the remove-and-retry
            // below.
            synchronized (extendedLoggerMap)
            {
                try
                {
                    smcLogger = (Logger) getPrivateLogger(serviceName, null);
                }
                catch (Exception e)
                {
                    // Any failure drops the cached entry and retries once. A second failure
                    // propagates to the caller.
                    extendedLoggerMap.remove(serviceName);
                    smcLogger = (Logger) getPrivateLogger(serviceName, null);
                }
            }
            smcLogger.setServiceName(serviceName);
            // The dedicated logger is prefixed with the bare name. For example, service "svc"
            // gives messages like "svc - text".
            smcLogger.setPrefix(serviceName + " - ");
        }
        else
        {
            // Get SMC CL Logger.
            smcLogger = Logger.getServiceLogger(null);
            // Without a class, the thread's context class loader identifies the service. Storing
            // the logger against that loader's hash lets removeServiceIdentity drop it later.
            Integer classLoaderHashCode = Thread.currentThread().getContextClassLoader().hashCode();
            LOGGER_CLASSLOADER_MAP.put(smcLogger, classLoaderHashCode);
        }

        return smcLogger;
    }

    static boolean checkAppender(String serviceName)
    {
        // The directory and file name are read on every call, so changing these fields affects the
        // next lookup.
        File file = new File(log4jPropertiesDir, log4jPropertiesFile);
        try (FileReader fileReader = new FileReader(file)) {
            try (BufferedReader br = new BufferedReader(fileReader)) {
                String line = null;

                // Looks for an uncommented "logger.<serviceName>.name=" entry
                String needle = "logger." + serviceName + ".name=";

                while ((line = br.readLine()) != null) {
                    //Ignore the commented lines
                    if (line.trim().startsWith("#")) {
                        continue;
                    }
                    // The key must be written with no space before '='. A line such as
                    // "logger.svc.name = x" does not match.
                    if (line.contains(needle)) {
                        return true;
                    }
                }
            }
        } catch (IOException ioException) {
            // A missing or unreadable file is reported on System.err and treated as no appender.
            // The caller then falls back to the class loader based logger.
            System.err.println("Exception when looking for appender for " + serviceName);
            ioException.printStackTrace(System.err);
        }

        return false;
    }

    /**
     * Logs an error message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    @Override
    public void error(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        // The prefix is prepended by string concatenation, so the message's toString() is used. A
        // null message is rejected before anything is logged.
        this.log(FQCN, LogLevel.ERROR, prefix + message, null);

    }

    /**
     * Logs an error message with the specified Throwable object as the cause of the error
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */

    @Override
    public void error(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        // The two-argument forms also reject a null throwable. Use the one-argument form when
        // there is no cause.
        this.log(FQCN, LogLevel.ERROR, prefix + message, throwable);

    }

    /**
     * Logs a fatal message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void fatal(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.FATAL, prefix + message, null);

    }

    /**
     * Logs a fatal message with the specified Throwable object as the cause of the error
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void fatal(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.FATAL, prefix + message, throwable);

    }

    /**
     * Logs a fine message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void fine(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.FINE, prefix + message, null);

    }

    /**
     * Logs a fine message with the specified Throwable object as the cause of the fine message
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void fine(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.FINE, prefix + message, throwable);

    }

    /**
     * Logs a finer message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void finer(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.FINER, prefix + message, null);

    }

    /**
     * Logs a finer message with the specified Throwable object as the cause of the finer message
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void finer(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.FINER, prefix + message, throwable);

    }

    /**
     * Logs a finest message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void finest(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.FINEST, prefix + message, null);

    }

    /**
     * Logs a finest message with the specified Throwable object as the cause of the finest message
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void finest(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.FINEST, prefix + message, throwable);

    }

    /**
     * Logs a info message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void info(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.INFO, prefix + message, null);

    }

    /**
     * Logs an info message with the specified Throwable object as the cause
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void info(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.INFO, prefix + message, throwable);

    }

    /**
     * Logs a warning message with the specified Throwable object as the cause of the error
     * 
     * @param message
     * @param throwable
     * @throws NullPointerException
     *             if the message or throwable is <code>null</code>
     */
    public void warn(final Object message, final Throwable throwable)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        ArgAssert.assertNotNull(throwable, "throwable");
        this.log(FQCN, LogLevel.WARN, prefix + message, throwable);

    }

    /**
     * Logs a warning message
     * 
     * @param message
     * @throws NullPointerException
     *             if the message is <code>null</code>
     */
    public void warn(final Object message)
    {

        ArgAssert.assertNotNull(message, MESSAGE);
        this.log(FQCN, LogLevel.WARN, prefix + message, null);

    }

    /**
     * 
     * @return <code>true</code> if the "FINE" level is enabled for this logger, <code>false</code> otherwise
     */
    public boolean isFineEnabled()
    {

        return super.isEnabledFor(LogLevel.FINE);

    }

    /**
     * 
     * @return <code>true</code> if the "FINER" level is enabled for this logger, <code>false</code> otherwise
     */
    public boolean isFinerEnabled()
    {

        return super.isEnabledFor(LogLevel.FINER);

    }

    /**
     * 
     * @return <code>true</code> if the "FINEST" level is enabled for this logger, <code>false</code> otherwise
     */
    public boolean isFinestEnabled()
    {

        return super.isEnabledFor(LogLevel.FINEST);

    }

    /**
     * 
     * @return <code>true</code> if the "INFO" level is enabled for this logger, <code>false</code> otherwise
     */
    public boolean isInfoEnabled()
    {

        return super.isEnabledFor(LogLevel.INFO);

    }

    /**
     * Logs a message associated with an Event Code.
     * 
     * @param eventCode
     * @param argument
     * @throws NullPointerException
     *             if eventCode is <code>null</code>
     */
    final void logEvent(final EventCode eventCode, final Object... argument)
    {

        ArgAssert.assertNotNull(eventCode, "eventCode");
        // The event code is converted to its common string id, which then gets the same
        // service-name handling as a direct call.
        logEvent(eventCode.getCommonEventCode(), argument);

    }

    /**
     * Logs a message associated with an Event Code.
     * 
     * @param eventCode
     * @param throwable
     * @param argument
     * @throws NullPointerException
     *             if eventCode or throwable is <code>null</code>
     */
    final void logEvent(final EventCode eventCode, final Throwable throwable, final Object... argument)
    {

        ArgAssert.assertNotNull(eventCode, "eventCode");
        ArgAssert.assertNotNull(throwable, "throwable");
        logEvent(eventCode.getCommonEventCode(), throwable, argument);

    }

    /**
     * Logs a message associated with an Event Code.
     * 
     * @param eventId
     * @param argument
     * @throws NullPointerException
     *             if eventId is <code>null</code>
     */
    public final void logEvent(final String eventId, final Object... argument)
    {

        ArgAssert.assertNotNull(eventId, "eventCode");

        String finalEventCode;

        // A non-empty service name is joined to the id with "_". For example, service "svc" and id
        // "E100" give "svc_E100".
        if (serviceName != null && serviceName.length() > 0)
        {
            // Prepend service name to event code
            finalEventCode = serviceName + "_" + eventId;
        }
        else
        {
            finalEventCode = eventId;
        }

        // If the state is deny-new-service, then do not
        // process eventing invoke, just update the log
        if (isAdminsteredDenyNewService())
        {
            ((serviceName != null) ? Logger.getLogger(serviceName) : Logger.getLogger(Logger.class)).info(DENY_NS_MSG + finalEventCode);
        }
        else
        {
            // The event logger is created and initialized once per Logger instance, on its first
            // event that is not denied. Later changes to serviceName do not re-initialize it.
            if (eventLogger == null)
            {
              eventLogger = CommonLogManager.getLogger(SERVICE_EVENT_LOGGER);
              // Initialize the event logger
              CommonLogManager.initializeJDO(SERVICE_EVENT_LOGGER, getHostName(), getProcessID(), getServiceName(), TimeZone.getDefault(), "com.jaltatia.ceservices");
              eventLogger.setLogProductType("com.jaltatia.ceservices");
            }

            // Every event is sent at INFO level, whatever the code.
            com.jaltatia.common.logging.helper.EventCode  eventCode = new com.jaltatia.common.logging.helper.EventCode(finalEventCode, "com.jaltatia.ceservices", LogLevel.INFO);
            eventLogger.logEvent(eventCode, argument);
        }

    }

    /**
     * Sets the service identity with it's associated ClassLoader Hash Code.
     *
     * @param classInstance
     * @param prefixMessage - service identity, format name-version
     */
    static void setServiceIdentity(final Class<?> classInstance, final Object prefixMessage)
    {

        // The identity is keyed by class loader hash and replaces any earlier identity for that
        // loader.
        CLASSLOADER_SERVICEIDENTITY_MAP.put(classInstance.getClassLoader().hashCode(), prefixMessage.toString());

    }

    /**
     * Removes the service identity entry for the given Class instance and also it's associated Logger instances.
     *
     * @param classInstance
     */
    static void removeServiceIdentity(final Class<?> classInstance)
    {

        // This removes the identity and every logger mapped to the same class loader hash.
        Integer classLoaderHashCode = classInstance.getClassLoader().hashCode();

        // Remove Service Identity
        CLASSLOADER_SERVICEIDENTITY_MAP.remove(classLoaderHashCode);

        // Remove Logger instances
        Iterator<Map.Entry<Logger, Integer>> iter = LOGGER_CLASSLOADER_MAP.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<Logger, Integer> entry = iter.next();
            // The hashes are compared as int values rather than with == on the Integer objects.
            // Boxed Integers outside the small cached range are distinct objects even when their
            // values are equal.
            if (classLoaderHashCode.intValue() == entry.getValue().intValue())
            {
                iter.remove();
            }
        }
    }

    /**
     * Return the prefix to be used for {@link Logger} message.
     *
     * @return prefix, empty if there is none
     */
    final String getPrefix()
    {

        // Use SMC Classloader based map
        Integer classLoaderHashCode = LOGGER_CLASSLOADER_MAP.get(this);
        // Only loggers registered through getLogger, and not yet removed, resolve to a prefix.
        // This reads the maps, not the prefix field that is used when messages are written.
        if (classLoaderHashCode != null)
        {
            String prefixStr = CLASSLOADER_SERVICEIDENTITY_MAP.get(classLoaderHashCode);
            if (prefixStr == null)
            {
                return EMPTY_STR;
            }
            return prefixStr;
        }
        else
        {
            // Return empty if there is no service identity or ClassLoader entry in the map
            return EMPTY_STR;
        }
    }

    /**
     * Sets the {@link String} to be used as prefix.
     *
     * @param prefix
     */
    public void setPrefix(final String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * Returns the Logger for this service
     *
     * @return the service logger, or a class name based logger if no service is known
     */
    private static Logger getServiceLogger(final Class<?> classInstance)
    {
        // A service descriptor, when present, takes priority over the identity stored for the
        // class loader.
        String serviceIdentity = getServiceIdentity(classInstance);

        // Get service name from serviceIdentity
        String serviceName = getServiceName(serviceIdentity);

        // Get service version from serviceIdentity
        String serviceVersion = getServiceVersion(serviceIdentity);

        int newHashCode ;
        // A null classInstance falls back to the current thread's context class loader.
        if (classInstance != null) {
            newHashCode = classInstance.getClassLoader().hashCode();
        } else {
            newHashCode = Thread.currentThread().getContextClassLoader().hashCode();
        }

        if (serviceName != null)
        {
            // The key joins name and version. Every class loader that resolves to the same service
            // version shares one logger.
            String loggerKey = serviceName + "-" + serviceVersion;
            // The lock is held across lookup, removal and creation. This stops two callers from
            // each replacing or creating the entry for the same key.
            synchronized (extendedLoggerMap)
            {
                if (extendedLoggerMap.containsKey(loggerKey))
                {
                    try
                    {
                        // A cached entry that is not this Logger type fails the cast. It is then
                        // removed, and a new Logger is created below under the same key.
                        return (Logger) extendedLoggerMap.get(loggerKey);
                    }
                    catch (ClassCastException e)
                    {
                        extendedLoggerMap.remove(loggerKey);
                    }
                }
                
                String prefix = loggerKey + " - ";

                // putIfAbsent keeps the first identity registered for a class loader hash.
                // setServiceIdentity uses put, so it overrides the value stored here.
                CLASSLOADER_SERVICEIDENTITY_MAP.putIfAbsent(newHashCode, prefix);
            
                
                //Create a Logger instance for the service key.
                Logger smcLogger = (Logger) getPrivateLogger(loggerKey, serviceName);
                
                smcLogger.setServiceName(serviceName);
                smcLogger.setPrefix(prefix);

                return smcLogger;
            }

        }
        else
        {
            // Use ClassName as key
            synchronized (extendedLoggerMap)
            {
                String loggerKey = ( (classInstance != null) ? classInstance.getName() : EMPTY_STR);
                try
                {
                    return (Logger) getPrivateLogger(loggerKey, null);
                }
                catch (ClassCastException e )
                {
                    extendedLoggerMap.remove(loggerKey);
                    return (Logger) getPrivateLogger(loggerKey, null);
                }
            }
        }

    }

    /**
     * Get Service Identity(Name-Version) string
     *
     * @param classInstance
     *            - the class to be logged.
     * @return Service Identity.
     */
    private static String getServiceIdentity(final Class<?> classInstance)
    {

        // The descriptor is looked up on every call, before the class loader map is consulted.
        ServiceDescriptor serviceDescriptor = ServiceUtil.getServiceDescriptor();
        String serviceIdentity;
        if (serviceDescriptor != null)
        {
            serviceIdentity = serviceDescriptor.getName() + "-" + serviceDescriptor.getVersion();
        }
        else
        {
            int hashcode;
            // A null classInstance falls back to the current thread's context class loader.
            if (classInstance != null) {
                hashcode = classInstance.getClassLoader().hashCode();
            } else {
                hashcode = Thread.currentThread().getContextClassLoader().hashCode();
            }
            // Get service Identity from map
            serviceIdentity = CLASSLOADER_SERVICEIDENTITY_MAP.get(hashcode);
        }

        return serviceIdentity;
    }

    /**
     * Gets the logger specific service name.
     *
     * @return the serviceName, can be <code>null</code>
     */
    final String getServiceName()
    {
        return serviceName;
    }

    /**
     * Sets the logger specific service name.
     *
     * @param serviceName
     *            the serviceName
     */
    final void setServiceName(final String serviceName)
    {
        this.serviceName = serviceName;
    }

    /**
     * Returns the service name as derived from the service identity.
     *
     * @param serviceIdentity
     * @return the service name, can be <code>null</code>
     */
    static String getServiceName(final String serviceIdentity)
    {
        String serviceName = null;

        if ((serviceIdentity != null) && (serviceIdentity.length() > 0))
        {
            if (serviceIdentity.endsWith(" - "))
            {
                // An input ending in " - " is a stored prefix. Cutting at the last '-' drops that
                // suffix, and the call recurses on the "name-version " part. For example, "svc-1.0
                // - " becomes "svc-1.0 ", which yields "svc".
                return getServiceName(serviceIdentity.substring(0, serviceIdentity.lastIndexOf('-')));

            }
            else if (serviceIdentity.contains("("))
            {
                // "serviceIdentity" is of format "serviceName(serviceVersion)", get the serviceName
                serviceName = serviceIdentity.split("[()]")[0];
                // For example, "svc (1.0)" splits into "svc " and "1.0", and the trim leaves
                // "svc". The "(" form is checked before the dash form, so "my-svc(1.0)" also
                // yields "my-svc".
                serviceName=serviceName.trim();
            }
            else if (serviceIdentity.contains("-"))
            {
                // "serviceIdentity" is of format "serviceName-serviceVersion", get the serviceName
                serviceName = serviceIdentity.substring(0, serviceIdentity.lastIndexOf('-'));
                // The split uses the last dash, so a name may contain dashes. For example,
                // "my-svc-2.0" gives name "my-svc".
                serviceName=serviceName.trim();
            }
        }

        return serviceName;
    }

    /**
     * Gets the logger specific service version.
     *
     * @return the serviceVersion, can be <code>null</code>
     */
    final String getServiceVersion()
    {

        // Get service identity from prefix
        String prefixStr = getPrefix();
        // The identity check matches the EMPTY_STR constant that getPrefix returns when no
        // identity is stored. Any other prefix is parsed as an identity. For example, "svc-1.0 - "
        // and "svc-1.0" both parse to version "1.0".
        return ( (prefixStr == EMPTY_STR) ? EMPTY_STR : getServiceVersion(prefixStr));
    }

    /**
     * Returns the service version as derived from the service identity.
     *
     * @param serviceIdentity
     * @return the service version, can be <code>null</code>
     */
    static String getServiceVersion(final String serviceIdentity)
    {
        // Get service version from serviceIdentity
        String serviceVersion = null;

        if ((serviceIdentity != null) && (serviceIdentity.length() > 0))
        {
            if (serviceIdentity.endsWith(" - "))
            {
                return getServiceVersion(serviceIdentity.substring(0, serviceIdentity.lastIndexOf('-')));
            }
            else if (serviceIdentity.contains("("))
            {
                // "serviceIdentity" is of format "serviceName(serviceVersion)", get the serviceVersion
                serviceVersion = serviceIdentity.split("[()]")[1];
                // For example, "svc(1.0)" yields "1.0". The second element exists only when text
                // follows the "(".
                serviceVersion=serviceVersion.trim();
            }
            else if (serviceIdentity.contains("-"))
            {
                // "serviceIdentity" is of format "serviceName-serviceVersion", get the serviceVersion
                serviceVersion = serviceIdentity.substring(serviceIdentity.lastIndexOf('-') + 1);
                // The split uses the last dash. For example, "my-svc-2.0" gives version "2.0", and
                // "svc-" gives an empty version.
                serviceVersion=serviceVersion.trim();
            }
        }

        return serviceVersion;
    }

    // Whether the system is administered to deny new service
    private boolean isAdminsteredDenyNewService()
    {
        ZephyrDM zephyrDM;
        AusInstanceDAO ausInstanceDAO;

        try
        {
            zephyrDM = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
            ausInstanceDAO = zephyrDM.getAusInstanceDAO();

            return ausInstanceDAO.getAdminedToDenyNewServiceFlag();
        }
        catch (Exception e)
        {
            // Any failure to read the flag counts as not denied, so events still go to the event
            // logger. The warning goes through a separate logger instance.
            if (serviceName != null)
            {
                Logger.getLogger(serviceName).warn("isAdminsteredDenyNewService : Could not get system Deny New Service State, returning false. Error = " + e.getMessage());
            }
            else
            {
                Logger.getLogger(Logger.class).warn("isAdminsteredDenyNewService : Could not get system Deny New Service State, returning false. Error = " + e.getMessage());
            }


        }

        return false;
    }
}
