package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.loadrules.DataMgrLoadRules;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class exposes the ability to set and retrieve the desired load rules,
 * per DataMgr interface class and per ClassLoader identity.
 */
public class LoadRulesHandler {
    //~ Static fields/initializers -----------------------------------------------------------------------------------------------------------------------------
    public static final String        DEFAULT_DM_PROP = "dm.properties";
    /**
     * Both file names are looked up in the platform lib directory. setDefaultLoadRules picks the
     * branch file when isBranch is true, and the default file otherwise.
     */
    public static final String        BSM_DM_PROP     = "bsm-dm.properties";

    /** The logger. */
    private static Logger             log             = AsmLogger.getLogger(LoadRulesHandler.class);

    //~ Instance fields ----------------------------------------------------------------------------------------------------------------------------------------

    /** Are we initialized? */
    private boolean                   isInitialized   = false;

    /**
     *  Load rules for all applications, keyed by DataMgr interface class.
     */
    private WeakHashMap<Class<? extends DataMgr>, DataMgrLoadRules> loadRulesByDataMgr              = new WeakHashMap<Class<? extends DataMgr>, DataMgrLoadRules>();

    /**
     *  Holds the id the default rules are stored under, as DataMgrLoadRules holds its ids weakly.
     */
    private String                    defaultClassLoaderId = null;

    //~ Methods ------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns true once the default load rules have been requested, and
     * false otherwise.
     *
     * @return true, if is initialized
     */
    public boolean isInitialized()
        {
            return isInitialized;
        }

    /**
     * Returns true if we have loadRules for no DMs.
     *
     * @return true, if is empty
     */
    public boolean isEmpty()
        {
            // This is true before any rules are applied and right after setDefaultLoadRules clears
            // the map. Entries can also vanish once their interface class is unloaded, because the
            // map holds its keys weakly.
            return loadRulesByDataMgr.isEmpty();
        }


    /**
     * Tries the path on disk first and then the class path. Throws IOException for a null or empty
     * name, or when neither source has the file.
     */
    private Properties loadProperties( String propertyFileName )
    throws IOException
        {
            if ((propertyFileName == null) || propertyFileName.isEmpty())
                {
                    throw new IOException("Must specify a valid property file");
                }

            File           propertyFile            = new File(propertyFileName);

            // First try to open the file directly...
            InputStream    propertyFileInputStream;
            try {
                propertyFileInputStream = new FileInputStream(propertyFile);
            } catch (FileNotFoundException fnfe) {
                log.info(propertyFileName + " not found - will try to load from the application's ClassPath");
                propertyFileInputStream = null;
            }

            // If opening the file explicitly failed, look for it as a resource
            // on the ClassPath.
            if (propertyFileInputStream == null)
                {
                    // Only the bare file name is looked up as a resource, so the directory is
                    // dropped. For example, "/x/lib/dm.properties" is searched as "dm.properties"
                    // through the context class loader.
                    propertyFileInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFile.getName());
                }

            // If even looking for the file as a resource on the ClassPath failed,
            // report the problem...
            if (propertyFileInputStream == null)
                {
                    throw new IOException("Could not find requested properties file on the ClassPath: " + propertyFile.getName());
                }

            // Now that the file is successfully open, read it into our JVM...
            Properties    properties       = new Properties();
            try {
                properties.load(propertyFileInputStream);
            } finally {
                // Closing in finally means a malformed file that makes load throw does not leave
                // the stream open.
                propertyFileInputStream.close();
            }

            return properties;
        }


    /**
     * Given \a properties, constructs and returns the appropriate load rules for the supplied \a classLoaderId.
     *
     * @param   classLoaderId   The classLoaderId of the custodial ClassLoader.
     * @param   properties      The properties to convert into load rules.
     *
     * @return  A collection of DataMgrLoadRules objects representing the load rules encapsulated by \a properties for the specified \a classLoaderId.
     */
    public Set<DataMgrLoadRules> parseLoadRules( String classLoaderId, Properties properties )
        {
            // Produces one DataMgrLoadRules per property, each holding only the rule for
            // classLoaderId. Null properties yield an empty set, not null. Keys are taken as
            // interface class names and must be strings.
            Set<DataMgrLoadRules>    loadRules    = new HashSet<DataMgrLoadRules>();

            if (properties == null)
                {
                    return(loadRules);
                }

            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String                    dmInterfaceClass = (String) entry.getKey();

                // For each property, create a LoadRule object...
                LoadRule                  loadRule;
                try {
                    // A value that LoadRule cannot parse is logged and skipped, so one bad line
                    // does not drop the other rules in the file.
                    loadRule = new LoadRule((String) entry.getValue());
                } catch (ParseException pe) {
                    log.warn("Ignoring load rule - not formatted properly '" + dmInterfaceClass + "=" + properties.get(dmInterfaceClass) + "'");

                    continue;
                }

                // Construct the DataMgrLoadRules object for this property
                DataMgrLoadRules          dataMgrLoadRules = new DataMgrLoadRules(dmInterfaceClass);

                // Set the LoadRule for the given dataMgrInterfaceClass
                dataMgrLoadRules.addLoadRule(classLoaderId, loadRule);

                // Collect loadRules
                loadRules.add(dataMgrLoadRules);
            }

            return(loadRules);
        }


    /**
     * Sets the load rules retrieved from the properties. They are "added" to the
     * existing load rules.
     *
     * @param classLoaderId
     *            the classLoaderId of the custodial ClassLoader
     * @param properties
     *            the properties
     */
    public void setLoadRules( String classLoaderId, Properties properties )
        {
            if (log.isFineEnabled()) {
                log.fine("setLoadRules: classLoaderId=" + classLoaderId + " properties=" + properties);
            }

            // Adds to or replaces the rules for classLoaderId without clearing the map, unlike
            // setDefaultLoadRules.
            updateLoadRules(classLoaderId, parseLoadRules(classLoaderId, properties));
        }


    /**
     * Requests load rule from dm.properties or bsm-dm.properties.
     *
     * @param classLoaderId
     *            the classLoaderId of the custodial ClassLoader
     * @param isBranch
     *            if BSM
     */
    public void setDefaultLoadRules( String classLoaderId, boolean isBranch )
        {
            // This is set before the file is read, so a failed load still reports initialized.
            isInitialized = true;

            final String    BASE_DIR    = "/opt/Jaltatia/CommonServerPlatform" + File.separator + "lib" + File.separator;
            // With isBranch false this is the lib directory plus "dm.properties". If the file is
            // absent there, loadProperties falls back to the class path.
            final String    file        = BASE_DIR + (isBranch ? BSM_DM_PROP : DEFAULT_DM_PROP);

            if (log.isFineEnabled()) {
                log.fine("setDefaultLoadRules: classLoaderId=" + classLoaderId + " isBranch=" + isBranch + " file==" + file);
            }

            // Load the properties.
            Properties    properties;
            try {
                properties = loadProperties(file);
            } catch (IOException ioe) {
                log.warn("Error retrieving default load rules: " + ioe);

                // Returning here keeps the existing rules, because the map is cleared only after
                // the file has loaded.
                return;
            }

            // Discard all existing load rules.
            loadRulesByDataMgr.clear();
            defaultClassLoaderId = classLoaderId;

            // Parse the load rules from the properties file.
            Set<DataMgrLoadRules>    loadRules    = parseLoadRules(classLoaderId, properties);

            // Update with the parsed load rules.
            updateLoadRules(classLoaderId, loadRules);
        }


    /**
     * Updates the loadRules to include any new loadRule not defined in loadRules for the specified classLoaderId.
     *
     * @param   classLoaderId           The classLoaderId of the custodial ClassLoader.
     * @param   dataMgrLoadRulesSet     Collection of DataMgrLoadRules.
     */
    private void updateLoadRules( String classLoaderId, Set<DataMgrLoadRules> dataMgrLoadRulesSet )
        {
            // A null classLoaderId drops the whole set with a warning. Nothing is stored or pushed
            // to any DataMgr.
            if (classLoaderId == null)
                {
                    log.warn("Ignoring load rules requested for unregistered application=" + classLoaderId + ", loadRules=" + dataMgrLoadRulesSet);

                    return;
                }

            if (log.isFinerEnabled()) {
                log.finer("updateLoadRules: classLoaderId=" + classLoaderId + ", dataMgrLoadRulesSet=" + dataMgrLoadRulesSet);
            }

            if (dataMgrLoadRulesSet == null)
                {
                    return;
                }

            DMFactory    dmFactory = DMFactory.getInstance();

            for (DataMgrLoadRules dataMgrLoadRules : dataMgrLoadRulesSet) {
                // Resolve the DataMgr interface class by name
                String                          dataMgrInterfaceClassName    = dataMgrLoadRules.getDataMgrInterfaceClass();
                // Names are resolved through DMFactory. A name it does not know is logged and not
                // stored.
                Class<? extends DataMgr>        dataMgrInterfaceClass        = dmFactory.getDMClass(dataMgrInterfaceClassName);

                // Protect against any unresolved interfaces
                if (dataMgrInterfaceClass == null)
                    {
                        log.warn("Ignoring load rules requested for unresolvable interfaceClass=" + dataMgrLoadRules.getDataMgrInterfaceClass());
                    }
                else {
                        // Replace the LoadRule for classLoaderId in the corresponding DataMgrLoadRules entry
                        updateLoadRule(classLoaderId, dataMgrInterfaceClass, dataMgrLoadRules);
                    }

                // Apply configuration parameters to all DataMgrs of type dataMgrInterfaceClass
                DataMgr    existingDM    = dmFactory.getDataMgr(dataMgrInterfaceClass, dataMgrLoadRules.isPermanentDataMgr());

                // A DataMgr marked permanent is registered with the factory again on every update
                // that carries that flag.
                if (dataMgrLoadRules.isPermanentDataMgr())
                    {
                        dmFactory.addPermanentDM(existingDM);
                    }

                // Only a DataMgr that already exists is updated here. It receives every
                // application's rule for this interface, not just the rule for classLoaderId.
                if (existingDM != null)
                    {
                        // Update applications load rules for existing DM of given dataMgrInterfaceClass
                        Map<String, LoadRule>    loadRules    = loadRulesByDataMgr.get(dataMgrInterfaceClass).getLoadRules();

                        existingDM.setLoadRules(loadRules.values());
                    }
            }
        }


    /**
     * Updates the loadRules to include or replace loadRule defined in loadRules for the specified classLoaderId.
     *
     * @param   classLoaderId          The classLoaderId of the custodial ClassLoader.
     * @param   dataMgrInterfaceClass  The DataMgr interface class whose load-rules have are being updated/initialized.
     * @param   newDataMgrLoadRules    Collection of DataMgrLoadRules.
     */
    private void updateLoadRule( String classLoaderId, Class<? extends DataMgr> dataMgrInterfaceClass, DataMgrLoadRules newDataMgrLoadRules )
        {
            if (log.isFinerEnabled()) {
                log.finer("updateLoadRule: classLoaderId=" + classLoaderId + ", newDataMgrLoadRules=" + newDataMgrLoadRules);
            }

            // For each interface class, the first set seen is stored as is. Later sets only add or
            // replace the rule for classLoaderId, leaving other applications' rules in place.
            DataMgrLoadRules    dataMgrLoadRules    = loadRulesByDataMgr.get(dataMgrInterfaceClass);

            if (dataMgrLoadRules == null)
                {
                    // No DataMgrLoadRules yet for dataMgrInterfaceClass, so insert the new one
                    loadRulesByDataMgr.put(dataMgrInterfaceClass, newDataMgrLoadRules);

                    if (log.isFinestEnabled()) {
                        log.finest("updateLoadRule: inserted " + newDataMgrLoadRules);
                    }
                }
            else {
                    // Replace the LoadRule for classLoaderId
                    dataMgrLoadRules.addLoadRule(classLoaderId, newDataMgrLoadRules.getLoadRule(classLoaderId));

                    if (log.isFinestEnabled()) {
                        log.finest("updateLoadRule: after adding load rule, dataMgrLoadRules=" + dataMgrLoadRules);
                    }
                }
        }


    /**
     * Gets the load rules for the given DataMgr interface class.
     *
     * @param clazz
     *            the DataMgr interface class
     * @return the load rules
     */
    public DataMgrLoadRules getLoadRules( Class<? extends DataMgr> clazz )
        {
            // Returns null when no rules were set for clazz, or when its entry was dropped along
            // with the class.
            return(loadRulesByDataMgr.get(clazz));
        }


    @Override
    public String toString()
        {
            // Output has one " *\t<class>: " header per interface class, followed by one line per
            // application such as " \t\tApplication(name): {a=1, b=2}".
            StringBuilder    builder            = new StringBuilder("LoadRules:\n");

            Set<Map.Entry<Class<? extends DataMgr>, DataMgrLoadRules>> iter = loadRulesByDataMgr.entrySet();
            for(Map.Entry <Class<? extends DataMgr>, DataMgrLoadRules> entry : iter){
            	builder.append(" *\t");
                builder.append(entry.getKey());
                builder.append(": \n");

                Map <String, LoadRule>  rules = loadRulesByDataMgr.get(entry.getKey()).getLoadRules();
                Iterator<Map.Entry<String, LoadRule>> iterator = rules.entrySet().iterator();
                while(iterator.hasNext()){
                	Map.Entry<String, LoadRule> rulesEntry = iterator.next();
                    builder.append(" \t\tApplication(");
                    builder.append(DMFactory.getInstance().getAppNameForCLIdentity(rulesEntry.getKey()));
                    builder.append("): {");

                    Iterator<Map.Entry<String, String>>rulesSetEntry = rules.get(rulesEntry.getKey()).getParameters().entrySet().iterator();
                    while(rulesSetEntry.hasNext()){
                    	Map.Entry<String, String> parameter = rulesSetEntry.next();
                        builder.append(parameter.getKey());
                        builder.append("=");
                        builder.append(parameter.getValue());

                        if (rulesSetEntry.hasNext()) {
                            builder.append(", ");
                        }
                    }

                    builder.append("}\n");
                }
            }

            return builder.toString();
        }
}
