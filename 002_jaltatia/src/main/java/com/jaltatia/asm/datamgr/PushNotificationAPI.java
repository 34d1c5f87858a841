package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationClientInstance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

/**
 * This interface defines the API methods required to push notifications. The
 * push notifications data will be stored in the transient store. <br>
 * <br>
 */

public interface PushNotificationAPI {

    
    /**
     * This API is responsible for getting a client from the transient store which has the specified identity.
     * 
     * @param commProfileSetId
     * @param identityAddress
     * @return PushNotificationClientInstance
     * @throws DMException
     */
    public PushNotificationClientInstance getPushNotification(long commProfileSetId, String identityAddress) throws DMException;
    
    
    /**
     * Get all the Push notification entries for the specified Comm Profile Set
     * 
     * @param commProfileSetId
     *            The Pointer Id whose Clients list has to be retrieved
     * @return List<PushNotificationClientInstance> All the registered clients
     * @throws DMException
     *             If a DataManager specific exception is encountered
     */
    public List<PushNotificationClientInstance> getAllPushNotification(long commProfileSetId) throws DMException;
    
    
    /**
     * Register a client to the Push Notification service.
     * 
     * A Client can be any entity like a Personal Profile Manager. Each Push
     * Notification instance has to be identified by a unique key.
     * 
     * @param pushNotificationClient
     *            PushNotificationClientInstance Details of the client
     * @throws DMException
     *             If a DataManager specific exception is encountered
     */
    public void setPushNotification(PushNotificationClientInstance pushNotificationClient)
                    throws DMException;
    
    
    /**
     * Delete the specified client from the Push Notification Entry
     * 
     * Delete an entry in the Push Notification list for the specified Comm
     * Profile Set Id.
     * 
     * @param commProfileSetId
     *            The CommProfileSet Id under which the client is present
     * @param clientUri
     *            The Key to determine the client to be deleted
     * @throws DMException
     *             If a DataManager specific exception is encountered
     */
    public void deletePushNotification(long commProfileSetId, String clientUri)
                    throws DMException;

    
    /**
     * Delete the Push Notification Entry for the specified Comm Profile Set Id
     * 
     * With this call, remove the push notification entry altogether from the
     * store along with all the Clients registered for it.
     * 
     * @param commProfileSetId The CommProfileSet Id which has to be deleted
     * @throws DMException If a DataManager specific exception is encountered
     */
    public void deleteAllPushNotification(long commProfileSetId)
                    throws DMException;
    
    
    /**
     * Get all the Push Notification Entries pertaining to the passed Local
     * Token Ranges.
     * 
     * Get all the PushNotifcation Entries whose keys fall under the local token
     * ranges passed as arguments. This can be used to get the list of Push
     * Notification instances which has to be re-registered.
     * 
     * @param localTokenRanges
     *            List of ranges whose pointers have to be retrieved
     * @return The found Push Notification entries
     * @throws DMException
     *             If a DataManager specific exception is encountered
     */
    public List<PushNotificationClientInstance> getAllLocalPushNotification(
                    List localTokenRanges) throws DMException;
    
    
    /**
     * Get all the unique CommProfileSet IDs of the Push Notification entries
     * for the specified list of Inet Addresses.
     * 
     * Get all local bucket pointers. Only pointers whose keys fall under the
     * local token ranges of the subject node will be returned.
     * 
     * @param localAddresses
     *            The addresses whose token ranges are iterated over to retrieve the results.
     * @param tokenBuckets
     *            Out Parameter which will hold the unique bucket Ids
     * @throws DMException
     *             If a DataManager specific exception is encountered
     * @throws UnknownHostException
     *             If the InetAddress passed is invalid and the token values
     *             corresponding to it could not be determined.
     */
    public void getCommProfileSetIdsByLocalBucket(
                    List<InetAddress> localAddresses,
                    Collection<Long> tokenBuckets) throws DMException, UnknownHostException;
    
    
    /**
     * Get all the Push Notification Entries pertaining to the passed Local
     * bucket Ranges.
     * 
     * Get all the PushNotifcation Entries whose buckets falls under the local
     * bucket ranges passed as arguments. This can be used to get the list of
     * Push Notification instances which has to be re-registered.
     * 
     * @param localBuckets
     *            List of bucket Ids whose pointers have to be retrieved
     * @return The found Push Notification entries
     * @throws DMException
     *             If a DataManager specific exception is encountered
     */
    public List<PushNotificationClientInstance> getAllLocalPushNotificationByBucket(
                    List<Long> localBuckets) throws DMException;
    
}
