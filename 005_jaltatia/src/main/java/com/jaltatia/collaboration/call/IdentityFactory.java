package com.jaltatia.collaboration.call;

import com.jaltatia.commons.lang.ArgAssert;

/**
 * The IdentityFactory provides methods to create or acquire instances of the
 * {@link Identity} interface implementations.
 *
 */
public final class IdentityFactory {

    /**
     * The singleton instance of the identity factory delegate.
     */
    private static volatile IdentityFactoryInterface instance;

    /**
     * Hide the default constructor to provide the facility of a static factory class.
     */
    private IdentityFactory() {
    };

    /**
     * Sets the delegate instance; once set, later calls are ignored.
     *
     * @param inst
     *            (IdentityFactoryInterface) {@link IdentityFactoryInterface} implementaion
     */
    static synchronized void setInstance(IdentityFactoryInterface inst) {
        // Only the first delegate is kept, and later calls are silently ignored. Setting null
        // leaves the factory unset.
        if (instance != null) {
            return;
        }
        instance = inst;
    }

    /**
     * Other package classes in this bundle can access the instance of delegate.
     *
     * @return (IdentityFactoryInterface) {@link IdentityFactoryInterface} implementaion
     */
    static IdentityFactoryInterface getInstance() {
        return instance;
    }

    /**
     * Creates an {@link Identity} based on given address.
     *
     * @param address
     *            (String) representing the SIP URI of this identity.
     *
     * @return (Identity) identity object
     *
     * @see Identity
     */
    public static Identity create(String address) {
        // A blank address is rejected before the delegate is used.
        ArgAssert.assertNotBlank(address, "address");

        // If no delegate was set, this throws a NullPointerException.
        return getInstance().create(address);
    }

    /**
     * Creates an {@link Identity} based on given address and displayName.
     * @param address
     *            (String) representing the SIP URI of this identity.
     * @param displayName
     *            (String) representing the display name of this identity.
     * @return (Identity) identity object
     *
     * @see Identity
     */
    public static Identity create(String address, String displayName) {
        ArgAssert.assertNotBlank(address, "address");
        // The display name must be non-blank here. ParticipantFactory only requires its display
        // name to be non-null.
        ArgAssert.assertNotBlank(displayName, "displayName");

        return getInstance().create(address, displayName);
    }
}
