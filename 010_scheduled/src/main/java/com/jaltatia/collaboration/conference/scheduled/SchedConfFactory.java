package com.jaltatia.collaboration.conference.scheduled;

import com.jaltatia.collaboration.conference.scheduled.scopia.ScopiaRequest;
import com.jaltatia.common.logging.client.Logger;

import java.security.ProviderException;
import java.util.List;

/**
 * This class has static methods to create a new conference in memory -- i.e., one not yet present on any conference
 * server, and not yet persisted locally -- in order to create a new conference, use this method to create an in-memory
 * reference, then invoke the schedule method.
 *
 * This class is threadsafe. However, the SchedConf objects it creates are not.
 */
public final class SchedConfFactory {
    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private SchedConfFactory() {
    }

    /**
     * Volatile so a thread that skips the lock still sees the instance once it is assigned. Null
     * until the first successful lookup.
     */
    private static volatile SchedConfFactoryDelegate confFactoryDelegate;  // the instance of Scheduled Conf Library that talks to a Scheduled Conf connector.
    /**
     * Resolved by name at runtime. The named class must implement SchedConfFactoryDelegate and
     * declare a static INSTANCE field.
     */
    private static String confFactoryImplName = "com.jaltatia.collaboration.conference.scheduled.SchedConfFactoryImpl";
    private static final Logger LOGGER = Logger.getLogger(SchedConfFactory.class);
    /**
     * Returns one singleton class per JVM -- unless the contained instance class is demolished.
     */
    private static SchedConfFactoryDelegate getConfFactoryDelegate() {
        //if the delegate has not yet been assigned, find it.
        if(confFactoryDelegate == null) {
            try{
                //lock it down so that if multiple threads enter here, only one can assign the delegate at a time.
                synchronized(SchedConfFactory.class){
                    final Class<?> clazz = Class.forName(confFactoryImplName);
                    // get(null) works because INSTANCE is static. A value of the wrong type throws
                    // ClassCastException, which is caught below.
                    confFactoryDelegate = (SchedConfFactoryDelegate) clazz.getDeclaredField("INSTANCE").get(null);
                }
            } catch(Exception e) {
                LOGGER.error("getConfFactoryDelegate Could not find delegate class for SchedConfFactory");
                // A missing class, a missing field or a wrong type surfaces as an unchecked
                // ProviderException. The field stays null, so the next call tries the lookup
                // again.
                throw new ProviderException("Failed to find delegate class for SchedConfFactory", e);
            }
        }
        return confFactoryDelegate;

    }


    /**
     * Returns a SchedConf object that can be used to create a new conference (by calling schedule() on that object). The
     * object cannot be used to do anything else (until schedule() has been called, and retrieveConf(int) has been called with its
     * conference number.
     */
    public static SchedConf createConf()
    {
        // Every public method goes through the lazy lookup, so the first call of any of them may
        // throw ProviderException.
        return getConfFactoryDelegate().createConf();
    }

    /**
     * Retrieves the conference with the specified conference id. Returns null if no conference with that number exists
     * in the persistence store.
     */
    public static SchedConf retrieveConf(int confId) {
        return getConfFactoryDelegate().retrieveConf(confId);
    }

    /**
     * Retrieves the conference with the specified conference id but enforces non nesting of EJB transactions.
     * Returns null if no conference with that id exists
     * in the persistence store.
     */
    public static SchedConf retrieveConfOutsideTransaction(int confId) {
        return getConfFactoryDelegate().retrieveConfOutsideTransaction(confId);
    }

    /**
     * Returns a list of all the conferences in the persistence store.
     */
    public static List<SchedConf> retrieveListConf() {
         return getConfFactoryDelegate().retrieveListConf();
    }

    /**
     * Returns a list of all the conferences in the persistence store but enforces
     * non-nesting of EJB transactions.
     */
    public static List<SchedConf> retrieveListConfOutsideTransaction() {
        return getConfFactoryDelegate().retrieveListConfOutsideTransaction();
    }

    /**
     * returns a ScopiaRequest object.
     */
     public static ScopiaRequest createScopiaRequest() {
         return getConfFactoryDelegate().createScopiaRequest();
     }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Can't clone it");
    }
}
