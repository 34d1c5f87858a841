package com.jaltatia.collaboration.conference.scheduled;

import com.jaltatia.common.logging.client.Logger;

import java.security.ProviderException;

import javax.xml.datatype.Duration;

/**
 * This class has operations that do not deal with a particular conference, but rather is focused on the schedule
 * conference system
 */
public final class SchedConfOperations {
    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private SchedConfOperations() {}

    /**
     * Volatile so a thread that skips the lock still sees the instance once it is assigned. Null
     * until the first successful lookup.
     */
    private static volatile SchedConfOperationsDelegate confOperationsDelegate;  // the instance of Scheduled Conf Library that talks to a Scheduled Conf connector.
    /**
     * Resolved by name at runtime. The named class must implement SchedConfOperationsDelegate and
     * declare a static INSTANCE field.
     */
    private static String confOperationsImplName = "com.jaltatia.collaboration.conference.scheduled.SchedConfOperationsImpl";
    private static final Logger LOGGER = Logger.getLogger(SchedConfOperations.class);
    /**
     * Returns one singleton class per JVM -- unless the contained instance class is demolished.
     */
    private static SchedConfOperationsDelegate getConfOperationsDelegate() {
        //if the delegate has not yet been assigned, find it.
        if(confOperationsDelegate == null) {
            try{
                //lock it down so that if multiple threads enter here, only one can assign the delegate at a time.
                synchronized(SchedConfFactory.class){
                    final Class<?> clazz = Class.forName(confOperationsImplName);
                    // get(null) works because INSTANCE is static. A value of the wrong type throws
                    // ClassCastException, which is caught below.
                    confOperationsDelegate = (SchedConfOperationsDelegate) clazz.getDeclaredField("INSTANCE").get(null);
                }
            } catch(Exception e) {
                LOGGER.error("getConfOperationsDelegate Could not find delegate class for SchedConfOperations");
                // Any lookup failure becomes an unchecked ProviderException. The field stays null,
                // so the next call retries.
                throw new ProviderException("Failed to find delegate class for SchedConfOperations", e);
            }
        }
        return confOperationsDelegate;

    }

    /**
     * Cancels the conference with the specified conference id, if that conference has not yet ended.
     */
    public static void cancelConf(int confId) {
        // Every public method goes through the lazy lookup, so the first call of any of them may
        // throw ProviderException.
        getConfOperationsDelegate().cancelConf(confId);
    }

    /**
     * Does the same thing as cancel conference but to be called in scenarios where the
     * user wishes to enforce non nesting of EJB transactions.
     */
    public static void cancelConfOutsideTransaction(int confId) {
        getConfOperationsDelegate().cancelConfOutsideTransaction(confId);
    }

    /**
     * Returns the maximum amount of time a conference may be scheduled for, configured on the connector
     * when installing the service. Trying to schedule a conference for an amount of time that is
     * greater than this will fail
     */
    public static Duration getMaxDuration() {
        return getConfOperationsDelegate().getMaxDuration();
    }

    /**
     * Returns the minimum amount of time a conference may be scheduled for, configured on the connector
     * when installing the service. Trying to schedule a conference for an amount of time that is
     * less than this will fail.
     */
    public static Duration getMinDuration() {
        return getConfOperationsDelegate().getMinDuration();
    }

    /**
     * Returns the characters allowed in a conference description.
     */
    public static String getCharsAllowedInDescription()
    {
        return getConfOperationsDelegate().getCharsAllowedInDescription();
    }

    /**
     * Allow external users to make sure a given description have chars that conform
     * to the configuration in the connector.
     */
    public static boolean isValidCharsInDescription(String description)
    {
        return getConfOperationsDelegate().isValidCharsInDescription(description);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Can't clone it");
    }
}
