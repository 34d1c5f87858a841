package com.jaltatia.collaboration.call;

import com.jaltatia.commons.lang.ArgAssert;

/**
 * The ParticipantFactory provides methods to create or acquire instances of the
 * {@link Participant} interface implementations.
 */
public final class ParticipantFactory {

    /**
     * The singleton instance of the participant factory delegate.
     */
    private static volatile ParticipantFactoryInterface instance;

    /**
     * Hide the default constructor to provide the facility of a static factory class.
     */
    private ParticipantFactory() {
    };

    /**
     * Sets the delegate instance; once set, later calls are ignored.
     *
     * @param inst
     *            (ParticipantFactoryInterface) {@link ParticipantFactoryInterface} implementaion
     */
    static synchronized void setInstance(ParticipantFactoryInterface inst) {
        // Only the first delegate is kept, and later calls are ignored. Setting null leaves the
        // factory unset.
        if (instance != null) {
            return;
        }
        instance = inst;
    }

    /**
     * Other package classes in this bundle can access the instance of factory delegate.
     *
     * @return (ParticipantFactoryInterface) {@link ParticipantFactoryInterface} implementaion
     */
    static ParticipantFactoryInterface getInstance() {
        return instance;
    }

    /**
     * Creates a {@link Participant} based on a handle.
     *
     * @param handle
     *            (String) handle
     *
     * @return (Participant) participant object
     *
     * @see Participant
     */
    public static Participant create(String handle) {
        // The handle must be non-empty. A handle of only spaces still passes this check.
        ArgAssert.assertNotEmpty(handle, "handle");

        // If no delegate was set, this throws a NullPointerException.
        return getInstance().create(handle);
    }

    /**
     * Creates a {@link Participant} based on a handle and the domain it belongs
     * to.
     *
     * @param handle
     *            (String) handle
     * @param domain
     *            (String) domain
     *
     * @return (Participant) participant object
     *
     * @see Participant
     */
    public static Participant create(String handle, String domain) {
        ArgAssert.assertNotEmpty(handle, "handle");
        ArgAssert.assertNotEmpty(domain, "domain");

        return getInstance().create(handle, domain);
    }

    /**
     * Creates a {@link Participant} based on a handle, the domain it belongs
     * to and a display name.
     *
     * @param handle
     *            (String) handle
     * @param domain
     *            (String) domain
     * @param displayName
     *            (String) display name
     *
     * @return (Participant) participant object
     */
    public static Participant create(String handle, String domain, String displayName) {
        ArgAssert.assertNotEmpty(handle, "handle");
        ArgAssert.assertNotEmpty(domain, "domain");
        // The display name is only checked for null, so create("1234", "example.com", "") is
        // accepted with an empty name.
        ArgAssert.assertNotNull(displayName, "displayName");

        // Handle and domain are validated above. The display name reaches the delegate as given.
        return getInstance().create(handle, domain, displayName);
    }

}
