package com.jaltatia.collaboration.businessdata.api;

/**
 * Each setter returns an Attribute, so calls chain up to getValue(). Only serviceName() throws the
 * checked AccessControlException, so any chain that includes it must handle that exception.
 */
public interface Attribute
{
    /**
     * Cluster name.
     *
     * @param clusterName the cluster name
     * @return the attribute
     */
    public Attribute clusterName( String clusterName );

    /**
     * Service name.
     *
     * @param serviceName the service name
     * @return the attribute
     * @throws AccessControlException the access control exception
     */
    public Attribute serviceName( String serviceName ) throws AccessControlException;

    /**
     * Attribute name.
     *
     * @param attributeName the attribute name
     * @return the attribute
     */
    public Attribute attributeName( String attributeName );

    /**
     * Scope.
     *
     * @param scope the scope
     * @return the attribute
     */
    public Attribute scope( SCOPE scope );

    /**
     * Gets the value.
     *
     * @return the value
     * @throws IllegalArgumentException Thrown when value of scope is not set
     */
    public String getValue() throws IllegalArgumentException;

    /**
     * The Enum SCOPE.
     *
     */
    enum SCOPE
    {

        /** The global. */
        GLOBAL,
        /** The cluster. */
        CLUSTER,
        /** The profile. */
        PROFILE;
    }
}
