package com.jaltatia.ustore.client;

import com.jaltatia.ustore.client.objects.MetaData;
import com.jaltatia.ustore.client.objects.UserStoreException;

import java.net.URI;

/**
 * 
 * Interface for using ustore
 */
public interface UserStoreClient {

    /**
     * Retrieve data from store and return it in an object of specified class type.
     *
     * @param c the {@link Class} type
     * @param dataDomainName Name of data domain
     * @param aor aor address of resource (optional)
     * @param path path to resource (optional - if not supplied, default is "")
     * @return Object which is of type specified by parameter, c 
     */
    public <E> E getData(Class<E> c, String dataDomainName, String aor, String... path)
            throws UserStoreException ;
    
    /**
     * Store data to UserStore
     *
     * @param dataDomainName Name of data domain
     * @param aor aor address of resource (optional)
     * @param dataToStore Object that contains data to store
     * @param path path to resource (optional - if not supplied, default is "")
     */
    public void storeData(String dataDomainName, String aor, Object dataToStore, String... path)
            throws UserStoreException;

    /**
     * Remove data from store
     *
     * @param dataDomainName Name of data domain
     * @param aor aor address of resource (optional)
     * @param recursive if true, delete everything under the container specified by dataDomainName + aor
     *        else only delete the column specified by dataDomainName + aor
     * @param path path to resource (optional - if not supplied, default is "")
     */
    public void removeData(String dataDomainName, String aor, boolean recursive, String... path)
            throws UserStoreException ;

    /**
     * Get meta data from store
     *
     * @param dataDomainName Name of data domain
     * @param path path to resource (optional - if not supplied, default is "")
     * 
     * @return MetaData class containing the requested meta data if found or null.
     */
    public MetaData getMetaData(String dataDomainName, String...path) 
            throws UserStoreException ;
    
    /**
     * Upsert meta data for the resource specified by dataDomain/path(optional).
     *
     * @param dataDomainName Name of data domain
     * @param meta the metadata pojo
     * @param path path to resource (optional - if not supplied, default is "")
     */
    public void storeMetaData(String dataDomainName, MetaData meta, String ... path) 
            throws UserStoreException ;

    /**
     * Delete all metadata associated with dataDomain/path(optional).
     *
     * @param dataDomainName Name of data domain
     * @param path path to resource (optional - if not supplied, default is "")
     */
    public void removeMetaData(String dataDomainName, String ... path) 
            throws UserStoreException ;

    /**
     * Send HTTP DELETE request to ustore server
     * 
     * @param path URI path of resource
     * @throws UserStoreException
     */
    public void doDelete(URI path) throws UserStoreException;

    /**
     * Send HTTP GET request to ustore server
     * 
     * @param path URI path of resource
     * @param type type of data requested (i.e. application/json or text/plain).
     * @return the data
     * @throws UserStoreException
     */
    public Object doGet(URI path, String type)
            throws UserStoreException;

    /**
     * Send HTTP POST request to ustore server
     * 
     * @param path URI path of resource
     * @param type type of data being sent (i.e. application/json or text/plain).
     * @param responseType type of data requested as response (i.e. application/json or text/plain).
     * @throws UserStoreException
     */
    public void doPost(URI path, String type, String entity,
            String responseType) throws UserStoreException;

    /**
     * Send HTTP PUT request to ustore server
     * 
     * @param path URI path of resource
     * @param type type of data being sent (i.e. application/json or text/plain).
     * @param responseType type of data requested as response (i.e. application/json or text/plain).
     * @throws UserStoreException
     */
    public void doPut(URI path, String type, String entity,
            String responseType) throws UserStoreException;
    
    /**
     * Shut down this user store client.  This is best practice and prevents client from being leaked.
     */
    public void destroy();
    
    /**
     * Set node identifier object to be used by Ustore client; each client instance may employ
     * a single node identifier.
     * @param ustoreNodeIdentifier An object whose getOrderedUStoreIPs method is used to identify
     * all Ustore nodes specific to a given aor. This API can also be called with null value, in which case
     * the client retains its existing node identifier implementation. Use this API with care for
     * changing the node identifier implementation.
     * @return the object reference
     */
    
    public UserStoreClient setNodeIdentifier(UStoreNodeIdentifier ustoreNodeIdentifier);

}
