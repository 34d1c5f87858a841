package com.jaltatia.collaboration.call;

/**
 * The IdentityFactory provides methods to create or acquire instances of the
 * {@link Identity} interface implementations.
 *
 */
public interface IdentityFactoryInterface {

    /**
     * Creates an {@link Identity} based on given address.
     *
     * @param address
     *            (String) representing the SIP URI of this address.
     *
     * @return (Identity) identity object
     *
     *
     * @see Identity
     */
    Identity create(String address);

    /**
     * Creates an {@link Identity} based on given address and displayName.
     * @param address
     *            (String) representing the SIP URI of this address.
     * @param displayName
     *            (String) representing the display name of this address.
     * @return (Identity) identity object
     * @see Identity
     */
    Identity create(String address, String displayName);

}
