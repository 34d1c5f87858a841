package com.jaltatia.asm.core;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides useful methods for accessing local options set upon installation of
 * the Core application.
 */
public class LocalSettings {

    /**
     * Logger
     */
    private static final Logger log = AsmLogger.getLogger(LocalSettings.class);

    /**
     * For a given setting, stores the limits of the setting
     */
    protected static Map<String, Limits> limitMap = null;
    protected static List<Field> loadedFields = null;
    protected static DMFactory dmFactory = null;
    protected static final int MAX_PROFILE_CPUS = 20;

    static {
        // Loads the built-in parameter class at class init, so limitMap and loadedFields are never
        // null for the public lookups; other classes may add more settings later through
        // loadLocalSettings.
        loadLocalSettings(AsmConstants.LOCAL_PARAMETERS.class);
    }

    // Allow JUnit to set the dmFactory as LocalSettings is frequently used
    // during the tests
    public static void setJUnitDMFactory(DMFactory jUnitDmFactory) {
        dmFactory = jUnitDmFactory;
    }

    /**
     * Under JUnit this returns the injected factory, which may be null; getDBValue and setDBValue
     * check for that before calling it.
     */
    protected static DMFactory getDMFactory() {
        // For JUnit, use the protected dmFactory which may not be set for each
        // test.
        if (AsmCommon.jUnitEnvironment) {
            return dmFactory;
        }
        return DMFactory.getInstance();
    }

    /**
     * Loads the settings from the given parameter class into limitMap and
     * loadedFields. The map and list are only created on the first call; a
     * field already present in loadedFields is not added again. <br>
     * <p>
     * Synchronized so that we do not end up with multiple classes calling
     * LocalSettings.loadLocalSettings at the same time and overwriting each
     * other's settings.
     * 
     * @param localParamClass
     */
    protected static synchronized void loadLocalSettings(Class<?> localParamClass) {
        // Only the first call creates the map and list; later calls add to them, and a name loaded
        // again gets the later class's annotation.
        if (limitMap == null) {
            // Use ConcurrentHashMap to keep LocalSettings thread safe
            limitMap = new ConcurrentHashMap<String, Limits>();
            loadedFields = new ArrayList<Field>();
        }
        // getFields returns public fields only, including inherited ones.
        for (Field f : localParamClass.getFields()) {
            Limits limitAnnotation = f.getAnnotation(Limits.class);
            // ConcurrentHashMap holds no null values, so a field without Limits has no entry.
            if (limitAnnotation != null) {
                limitMap.put(f.getName(), limitAnnotation);
            } else {
                limitMap.remove(f.getName());
            }
            // Field.equals compares declaring class, name and type, so reloading one class adds
            // nothing, but a same-named field from another class is listed again.
            if (!loadedFields.contains(f))
                loadedFields.add(f);
        }
    }

    /**
     * Returns the field representing the local setting provided if it is found
     * and it verifies the newly set value using the parameters in the Limit
     * annotation for it.
     * 
     * @param localSetting
     *            is the local setting to verify a new setting value for
     * @param newValue
     *            is the new value to put in place
     * @return the field name that was verified, or null when localSetting is
     *         not found
     * @throws IllegalArgumentException
     *             when the setting has no Limits annotation, newValue is not
     *             the correct datatype, or newValue is not a legal value
     */
    public static String verifyLimits(String localSetting, String newValue) throws IllegalArgumentException {
        String fieldName = null;

        // Names match case-insensitively and the loop does not stop at a match, so every key
        // differing only in case is checked and the last one checked is returned.
        for (Entry<String, Limits> e : limitMap.entrySet()) {
            String fName = e.getKey();
            if (fName.equalsIgnoreCase(localSetting)) {
                // use Limits to verify the annotation limits
                Limits limits = e.getValue();
                if (limits == null) {
                    log.error("SMConsole unable to set local setting " + "\"" + localSetting + "\""
                            + " due to lack of Limits annotation");
                    throw new IllegalArgumentException("Setting is broken. No Limits annotation was provided for it.");
                }
                // Integer settings are parsed as long; a non-numeric value throws
                // NumberFormatException, which is an IllegalArgumentException.
                if (limits.type().equals(Long.class) || limits.type().equals(Integer.class)) {
                    long num = Long.parseLong(newValue);
                    // Long.MIN_VALUE and Long.MAX_VALUE mean no bound was set, so that side is not
                    // checked.
                    if (limits.minimum() != Long.MIN_VALUE && num < limits.minimum()) {
                        throw new IllegalArgumentException("minimum value " + limits.minimum() + " exceeded!");
                    }
                    if (limits.maximum() != Long.MAX_VALUE && num > limits.maximum()) {
                        throw new IllegalArgumentException("maximum value " + limits.maximum() + " exceeded!");
                    }
                } else if (limits.type().equals(Float.class) || limits.type().equals(Double.class)) {
                    // Decimal values are checked against the same long bounds, e.g. a minimum of 1
                    // rejects 0.5.
                    double num = Double.parseDouble(newValue);
                    if (limits.minimum() != Long.MIN_VALUE && num < limits.minimum()) {
                        throw new IllegalArgumentException("minimum value " + limits.minimum() + " exceeded!");
                    }
                    if (limits.maximum() != Long.MAX_VALUE && num > limits.maximum()) {
                        throw new IllegalArgumentException("maximum value " + limits.maximum() + " exceeded!");
                    }
                } else if (limits.type().equals(Boolean.class)) {
                    // Only "true" or "false" are accepted, in any letter case.
                    if (!newValue.equalsIgnoreCase("false") && !newValue.equalsIgnoreCase("true")) {
                        throw new IllegalArgumentException("incorrect boolean value: " + newValue);
                    }
                } else if (limits.type().equals(String.class)) {
                    // string values are not verified
                } else {
                    log.error("SMConsole unable to set local setting " + "\"" + localSetting + "\"" + " of type "
                            + limits.type().toString());
                    throw new IllegalArgumentException("type " + limits.type().toString() + " not supported!");
                }
                if (log.isFinestEnabled()) {
                    log.finest("verifyLimits: Found " + fName + " and verified.");
                }
                fieldName = fName;
            }
        }
        // Null means no setting has this name; a value that fails its limits throws instead.
        return fieldName;
    }

    /**
     * Returns parameter value.
     * <p>
     * Returns null if a parameter with given name is not found.
     * 
     * @param paramName
     *            the parameter name
     * @return the parameter value
     */
    public static String getLocalParameter(String paramName) {
        // A stored value is returned as is, without checking it against the limits.
        String value = getDBValue(paramName);
        // if a value has already been set in the database, always return this
        // value
        if (value != null) {
            return value;
        }

        // else fetch the default value according to its annotation
        for (Entry<String, Limits> e : limitMap.entrySet()) {
            String fName = e.getKey();

            if (fName.equalsIgnoreCase(paramName)) {
                // try to get the current value
                value = null;

                try {
                    // Looks up again with the declared spelling, since the row may be stored under
                    // that name and not the caller's.
                    value = getDBValue(fName);
                } catch (Exception ex) {
                    log.warn("Error getting " + fName + " value from database.");
                }

                if (value != null) {
                    return value;
                } else {
                    // else use the default value
                    // if no default value, just return what is there
                    Limits limits = e.getValue();
                    if (limits != null) {
                        // Writing the default back makes later reads find it in the database; if
                        // the write fails, the default is still returned.
                        value = getDefaultValue(limits);
                        try {
                            setDBValue(fName, value);
                        } catch (Exception ex) {
                            // This is OK if we have no Database Connection.
                        }
                        return value;
                    } else {
                        // A setting without Limits has no default, so null is returned.
                        break;
                    }
                }
            }
        }

        if (log.isFinestEnabled()) {
            log.finest("getLocalParameter: paramName not found: " + paramName);
        }

        return value;
    }

    /**
     * Returns the default value of a given local parameter.
     * @param localSetting
     * @return the default value
     */
    public static String getDefaultValue(String localSetting) {
        for (Entry<String, Limits> e : limitMap.entrySet()) {
            String fName = e.getKey();
            if (fName.equalsIgnoreCase(localSetting)) {
                // return the default according to its annotation
                return getDefaultValue(e.getValue());
            }
        }
        return null;
    }

    /**
     * Returns the default value of an annotation, scaling the value if scaling
     * is enabled.
     * @param limits annotation
     * @return the default value
     */
    public static String getDefaultValue(Limits limits) {
        return limits.scaleToProfile()
            ? scaleToProfile(limits.defaultValue())
            : limits.defaultValue();
    }

    // Scales the value by the number of available processors relative to
    // MAX_PROFILE_CPUS, rounding to the nearest whole number
    private static String scaleToProfile(String value) {
        if (value == null) {
            return null;
        }
        try {
            long longValue = Long.parseLong(value);
            // Adding half of MAX_PROFILE_CPUS rounds to nearest: default 25 on 6 processors gives
            // (150 + 10) / 20 = 8, for an exact 7.5. More than 20 processors scales above the
            // default.
            return Long.toString((longValue * Runtime.getRuntime().availableProcessors() + (MAX_PROFILE_CPUS / 2) ) / MAX_PROFILE_CPUS);
        } catch (NumberFormatException e) {
            log.warn("Cannot scale local setting, bad defaultValue number format: " + value);
            return value;
        }
    }
    /**
     * Returns what is in the DB for the key provided.
     * 
     * @param name
     *            is the key to lookup in the DB
     * @return the value for the key
     */
    public static String getDBValue(String name) {
        // Under JUnit with no factory injected, reads act as if nothing is stored.
        if (AsmCommon.jUnitEnvironment && dmFactory == null) {
            return null;
        }
        return getDMFactory().<LocalParamDAO>getDataMgr(LocalParamDAO.class).getParameter(name);
    }

    public static void setDBValue(String name, String value) {
        // Under JUnit with no factory injected, writes are dropped.
        if (AsmCommon.jUnitEnvironment && dmFactory == null) {
            return;
        }
        getDMFactory().<LocalParamDAO>getDataMgr(LocalParamDAO.class).setParameter(name, value);
    }

    /**
     * Returns a copy of all the Fields loaded, sorted by name.
     * 
     * @return the sorted list of loaded fields
     */
    public static List<Field> getLoadedSettings() {
        // Sorts a copy so loadedFields keeps load order and callers cannot change it.
        List<Field> loadedFieldsCopy = new ArrayList<Field>(loadedFields);
        Collections.sort(loadedFieldsCopy, new Comparator<Field>() {
            // place alphabetically in the list so that the console looks nicer
            public int compare(Field f1, Field f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        return loadedFieldsCopy;
    }

    /*
     * Returns the number of retries to attempt to fetch data from the database
     * when an error occurs.
     * 
     * @return the number of retries
     */
    public static Integer getDatabaseRetries() {
        Integer retries;
        try {
            // A missing setting gives null, and Integer.parseInt(null) throws
            // NumberFormatException, so DatabaseConfig supplies the value.
            retries = Integer.parseInt(getLocalParameter("DATABASE_RETRIES"));
        } catch (NumberFormatException e) {
            DatabaseConfig cfg = DatabaseConfig.getInstance();
            retries = cfg.getRetries();
        }

        return retries;
    }

    /**
     * Returns the database timeout. Falls back to the DatabaseConfig timeout
     * when the local setting is not a valid number.
     * 
     * @return the database timeout
     */
    public static Integer getDatabaseTimeout() {
        Integer timeout;
        try {
            // A missing setting also lands in the catch, since parseInt(null) throws
            // NumberFormatException.
            timeout = Integer.parseInt(getLocalParameter("DATABASE_TIMEOUT"));
        } catch (NumberFormatException e) {
            DatabaseConfig cfg = DatabaseConfig.getInstance();
            timeout = cfg.getTimeout();
        }

        return timeout;
    }

    /**
     * Returns the retry interval for the JGROUP_TYPE
     * 
     * @return number of milliseconds to wait before resending message
     */
    public static Long getJGroupTypeRetryInterval() {
        Long retryInterval;
        try {
            // The setting is in seconds, e.g. 5 gives 5000 ms; a missing or non-numeric value
            // gives 10000.
            retryInterval = 1000L * Long.parseLong(getLocalParameter("JGROUP_TYPE_RETRY_INTERVAL"));
        } catch (NumberFormatException e) {
            // If the local setting is not valid, then return 10 seconds for it.
            retryInterval = 10000L;
        }

        return retryInterval;
    }
    
    public static int getMinContiguousEventsForReinit() {
        try {
            // A missing or non-numeric setting gives 50.
            return Integer.parseInt(getLocalParameter("MIN_CONTIG_EVENTS_REINIT"));
        } catch (NumberFormatException e) {
            return 50;
        }
    }
    
    public static double getMinThresholdContiguousEventsForReinit() {
        try {
            // A missing or non-numeric setting gives 0.10.
            return Double.parseDouble(getLocalParameter("MIN_CONTIG_EVENTS_REINIT_THRESHOLD"));
        } catch (NumberFormatException e) {
            return 0.10;
        } catch (NullPointerException e) {
            return 0.10;
        }
    }

    /**
     * Returns the monitoring interval for assets. Returns 0 when the setting
     * is missing or not a valid number.
     * 
     * @return the interval when the monitoring should be performed, 0 for none
     */
    public static int getAssetMonitoringInterval() {
        try {
            return Integer.parseInt(getLocalParameter("ASSET_MONITORING_INTERVAL"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
