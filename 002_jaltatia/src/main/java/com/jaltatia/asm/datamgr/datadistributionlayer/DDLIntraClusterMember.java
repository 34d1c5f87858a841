package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class represents a Data Distribution Layer member in an intra-cluster arrangement.
 * In an intra-cluster DDL arrangement, the DDL instances residing on a single SM all talk
 * to a leader instance using a proprietary protocol (also implemented in this class) to
 * deliver data and perform intra-cluster data management and distribution.
 *
 */
public class DDLIntraClusterMember extends DataDistLayerMember implements DDLDataManagerIntf {

    private static Logger log = AsmLogger.getLogger(DDLIntraClusterMember.class);

    // Queue to store intra-cluster messages while the leader id is temporarily null
    protected Queue<DataDistLayerMessage> savedIntraMessageQueue = null;

    // Local cache of data lists, keyed by data key
    protected ConcurrentMap<Object, List<DataDistLayerData>> dataMapByKey = new ConcurrentHashMap<>();


    /**
     * Constructor
     * @param clusterName The name of the cluster represented by this class
     * @param myType The type associated with this member
     * @param ddlFactory A reference to the factory creating this instance
     */
    public DDLIntraClusterMember(String clusterName, String myType, DataDistLayerFactory ddlFactory) {
        // myGroupType must be set before createGroup() runs, because createGroup passes it to the
        // factory when creating the group.
        super(clusterName, myType, ddlFactory);
        myGroupType = GroupCommIntf.DDLGroupType.INTRA_SM_CLUSTER;

        createGroup();
    }


    /**
     * Performs initial setup, including creating a GroupComm instance to write to the
     * intra-cluster gossip channel.  Values used the DDL parent class variables must be
     * initialized BEFORE calling this method.
     */
    @Override
    protected void createGroup() {

        // With no factory, no group is created and myClusterGroup keeps whatever the parent left
        // there. Every later send, multicast and query in this class goes through that field.
        if (ddlFactory == null) {
            log.info("Can't create group:  null ddlFactory");
            return;
        }

        myClusterGroup = ddlFactory.createGroupCommIntf(
                                        myClusterName, this,
                                        DDLUtilities.getManagementIP(), null, myGroupType);

        log.info("Created DataDistLayerMember for cluster name " + myClusterName);
    }


    /**
     * Sends a message to the specified member of this intra-cluster arrangement.
     * @param member The address of the target member
     * @param message The message, already populated, to send to the target
     * @throws DDLException if there is an exception throw while sending the message
     */
    @Override
    public void sendMessage(DataDistLayerMemberAddr member, DataDistLayerMessage message)
    throws DDLException {
        DDLMessageSender.sendMessage(member, message, false);
    }


    /**
     * Does a broadcast multicast on the given message to the cluster.
     * @param message The message to send to the cluster
     * @param isSynchronous Whether (true) or not (false) the multicast is synchronous
     */
    @Override
    public void multicastMessage(DataDistLayerMessage message, boolean isSynchronous) {

        if (log.isFinestEnabled()) {
            log.finest("DataDistLayer leader broadcasting message: " + message.toString());
        }
        myClusterGroup.multicastMessage(message, isSynchronous);
    }


    /**
     * Queries the given host and waits for one response, which it returns.
     * @param member The address of the host to query
     * @param message The message, already populated, to send to the target
     * @param timeout The time (in milliseconds) to wait for input from a peer node
     * @return The response to the query
     */
    @Override
    public Object queryHost(DataDistLayerMemberAddr member, DataDistLayerMessage message, int timeout) {

        return DDLMessageSender.queryHost(member, message, timeout, false);
    }


    /**
     * Queries the leader of this intra-cluster arrangement.
     * @param message The message, already populated, to send to the target
     * @param timeout The time (in milliseconds) to wait for input from a peer node
     * @return The response to the query
     */
    @Override
    public Object queryLeader(DataDistLayerMessage message, int timeout) {

        // A response may come back wrapped as a temp file. It is unwrapped here so that callers
        // get the payload itself.
        Object retVal = super.queryLeader(message, timeout);

        if (retVal instanceof TempFileResponseWrapper) {
            try {
                return ((TempFileResponseWrapper) retVal).fromTempFile();
            } catch (Exception e) {
                // If unwrapping fails, null is returned, the same as when the leader gives no
                // answer.
                log.error("cannot deserialize response", e);
                return null;
            }
        }
        else {
            return retVal;
        }
    }


    /**
     * Sends an internal message to the leader of this intra-cluster arrangement to
     * add the given data.
     * @param data The data to add
     * @param messageFromPeer Whether (true) or not (false) this message is from a peer
     */
    @Override
    public void storeData(DataDistLayerData data, boolean messageFromPeer) {

        DataDistLayerMessage message = new DataDistLayerMessage(
                                           DataDistLayerMessage.TargetAppId.INTERNAL,
                                           DDLInternalMessages.STORE_DATA, data);

        // Make sure the myClusterLeaderId has the latest-and-greatest value!
        if (myClusterLeaderId != null) {
            myClusterGroup.sendMessage(myClusterLeaderId, message);
        }

        if (log.isFinestEnabled()) {
            log.finest("DataDistCluster sent saveData to leader: " + data.toString());
            log.finest("Invalidating local cache for: " + data.getKey().toString());
        }

        // Invalidate the cache based on key so the next pull returns the most up-to-date data
        dataMapByKey.remove(data.getKey());
    }


    /**
     * Sends an internal message to the leader of this intra-cluster arrangement to
     * update the given data.
     * @param oldData The old data reference to update
     * @param newData The new data to overwrite the old with
     * @param messageFromPeer Whether (true) or not (false) this message is from a peer
     * @param updatedByRef Whether (true) or not (false) the data has been updated by
     * reference.  Not used by this class.
     * @param pushData Whether (true) or not (false) to push new data out to peers
     */
    @Override
    public void updateData(DataDistLayerData oldData, DataDistLayerData newData,
                           boolean messageFromPeer, boolean updatedByRef, boolean pushData) {

        DataDistLayerMessage message = new DataDistLayerMessage(
                                    DataDistLayerMessage.TargetAppId.INTERNAL,
                                    DDLInternalMessages.UPDATE_DATA, null);

        // The leader receives both objects in one list, old first and new second. This order is
        // part of the message-type-13 payload.
        List<Object> tempList = new ArrayList<>();
        tempList.add(oldData);
        tempList.add(newData);
        message.setPayload((Serializable) tempList);

        // Make sure the myClusterLeaderId has the latest-and-greatest value!
        if (myClusterLeaderId != null) {
            myClusterGroup.sendMessage(myClusterLeaderId, message);
        }

        if (log.isFinestEnabled()) {
            log.finest("DataDistCluster sent updateData to leader, oldData: " +
                        oldData.toString() + " newData: " + newData.toString());
            log.finest("Invalidating local cache for: " + oldData.getKey().toString());
        }

        // Invalidate the cache based on key so the next pull returns the most up-to-date data
        dataMapByKey.remove(oldData.getKey());
    }


    /**
     * Replaces the specified peer data in the data store.  Only the new data is sent to
     * the leader, which replaces the stored data having the same key.
     * @param oldData The existing data that the caller wants to be replaced
     * @param newData The data that the caller wants to put in old data's place
     * @param messageFromPeer Whether (<code>true</code>) or not (<code>false</code>)
     * this method was initiated by a message coming in from a peer as opposed to locally.
     * @param updatedByRef Whether (<code>true</code>) or not (<code>false</code>) the data
     * was updated by reference
     * @param pushData Whether (<code>true</code>) or not (<code>false</code>) to push
     * new data out to peers
     */
    public void updateDataByKey(DataDistLayerData oldData, DataDistLayerData newData,
                           boolean messageFromPeer, boolean updatedByRef, boolean pushData) {

        DataDistLayerMessage message = new DataDistLayerMessage(
                                    DataDistLayerMessage.TargetAppId.INTERNAL,
                                    DDLInternalMessages.UPDATE_DATA_BY_KEY, null);

        List<Object> tempList = new ArrayList<>();
        tempList.add(newData);
        message.setPayload((Serializable) tempList);

        // Make sure the myClusterLeaderId has the latest-and-greatest value!
        if (myClusterLeaderId != null) {
            myClusterGroup.sendMessage(myClusterLeaderId, message);
        }

        if (log.isFinestEnabled()) {
            log.finest("DataDistCluster sent updateData to leader, new data key: " +
                        newData.getKey() + " newData: " + newData.toString());
            log.finest("Invalidating local cache for: " + newData.getKey().toString());
        }

        // Invalidate the cache based on key so the next pull returns the most up-to-date data
        dataMapByKey.remove(newData.getKey());
    }


    /**
     * Sends an internal message to the leader of this intra-cluster arrangement to
     * remove the given data.
     * @param data The data to remove
     * @param messageFromPeer Whether (true) or not (false) this method call originated from a peer
     */
    @Override
    public void removeData(DataDistLayerData data, boolean messageFromPeer) {

        DataDistLayerMessage message = new DataDistLayerMessage(
                                           DataDistLayerMessage.TargetAppId.INTERNAL,
                                           DDLInternalMessages.REMOVE_DATA, data);

        // Make sure the myClusterLeaderId has the latest-and-greatest value!
        if (myClusterLeaderId != null) {
            myClusterGroup.sendMessage(myClusterLeaderId, message);
        }

        if (log.isFinestEnabled()) {
            log.finest("DataDistCluster sent removeData to leader: " + data.toString());
            log.finest("Invalidating local cache for: " + data.getKey().toString());
        }

        // Invalidate the cache based on key so the next pull returns the most up-to-date data
        dataMapByKey.remove(data.getKey());
    }


    /**
     * Remove the specified peer data from the data store.  The data to remove is
     * represented here by just the key for the data object.
     * @param data The data object to delete
     * @param messageFromPeer Whether (<code>true</code>) or not (<code>false</code>)
     * this method was initiated by a message coming in from a peer as opposed to locally.
     */
    public void removeDataByKey(DataDistLayerData data, boolean messageFromPeer) {

        // The payload is a new object built from just the key and user comm id, so the data body
        // of the caller's object is not sent.
        DataDistLayerMessage message = new DataDistLayerMessage(
                                           DataDistLayerMessage.TargetAppId.INTERNAL,
                                           DDLInternalMessages.REMOVE_DATA_BY_KEY,
                                           new DataDistLayerData(data.getKey(), data.getUserCommId()));

        // Make sure the myClusterLeaderId has the latest-and-greatest value!
        if (myClusterLeaderId != null) {
            myClusterGroup.sendMessage(myClusterLeaderId, message);
        }

        if (log.isFinestEnabled()) {
            log.finest("DataDistCluster sent removeData to leader: " + data.toString());
            log.finest("Invalidating local cache for: " + data.getKey().toString());
        }

        // Invalidate the cache based on key so the next pull returns the most up-to-date data
        dataMapByKey.remove(data.getKey());
    }


    /**
     * Return the substantive portion of a Map entry.  Queries the local map to see if the
     * data exists there or queries the leader directly if the there is no local data
     * corresponding to the key provided.  Returned in a CopyOnWriteArrayList so that the
     * return value can be iterated safely even if some other thread modifies the underlying
     * copy.
     * @param key Argument to use when looking up data to return
     */
    @Override
    public List<DataDistLayerData> retrieveDataByKey(DataDistLayerDataKey key) {

        // See if the data exists in our local dataMap first
        List<DataDistLayerData> list = retrieveDataFromMap(key);

        // A key mapped to an empty list also counts as a miss here, because retrieveDataFromMap
        // returns null for it. Such keys are therefore fetched from the leader again on every
        // call.
        if (list == null) {  // No, the data doesn't appear locally
            DataDistLayerMessage message = new DataDistLayerMessage(
                                               DataDistLayerMessage.TargetAppId.INTERNAL,
                                               DDLInternalMessages.GET_DATA_BY_KEY, key);
            // A null answer from the leader is returned to the caller as null and is not cached.
            list = (List<DataDistLayerData>) queryLeader(message);

            if (log.isFinestEnabled()) { log.finest("leader returned data: " + list); }

            // Update our local copy
            if (list != null) {
                // The leader's list is cached as received. The caller gets a separate copy, so
                // changes to the returned list never reach the cache.
                dataMapByKey.put(key, list);
                list = new CopyOnWriteArrayList<>(list);
            }

        }
        else {  // Yes, the data exists in our local dataMap
            // A copy is returned even on a hit, so the cached list itself never leaves this class.
            list = new CopyOnWriteArrayList<>(list);

            if (log.isFinestEnabled()) {
                log.finest("returning data from local cache, key: " + key + " data: " + list);
            }
        }

        return list;
    }


    /**
     * Returns all data having matching keys.  That is, match is done looking only at
     * parts of the key identified in the DataDistLayerDataKey (as opposed to the actual
     * Hashtable key, which is out of this class's control).
     * @param key Argument to use when looking up data to return
     * @return List of DataDistLayerData objects having matching keys
     */
    public List<DataDistLayerData> retrieveDataByMatchingKey(DataDistLayerDataKey key) {

        // The answer is never taken from or written into the local cache. Every call is a round
        // trip to the leader.
        DataDistLayerMessage message = new DataDistLayerMessage(
                                   DataDistLayerMessage.TargetAppId.INTERNAL,
                                   DDLInternalMessages.GET_DATA_BY_KEY_MATCH, key);

        List<DataDistLayerData> list = (List<DataDistLayerData>)queryLeader(message);

        if (log.isFinestEnabled()) {
            log.finest("leader returned matching data: " + list);
        }
        return list;
    }


    /**
     * Return the <code>DataDistLayerData</code> objects having the given host field in
     * the key object, as reported by the leader.
     * @param hostId The identifier used for matching the host field in key objects
     * @return List of <code>DataDistLayerData</code> objects matching the given criteria.
     */
    @Override
    public List<DataDistLayerData> retrieveDataByHost(DataDistLayerMemberAddr hostId) {

        DataDistLayerMessage message = new DataDistLayerMessage(
                                DataDistLayerMessage.TargetAppId.INTERNAL,
                                DDLInternalMessages.GET_DATA_BY_HOST, hostId);

        // This goes straight to the group rather than through queryLeader, so a temp-file wrapped
        // response is returned without being unwrapped. If no leader is known, myClusterLeaderId
        // is passed as null.
        List<DataDistLayerData> list = (List<DataDistLayerData>)
                                myClusterGroup.queryTheHost(myClusterLeaderId, message);

        if (log.isFinestEnabled()) {
            log.finest("retrieveDataByHost returning data: " + list);
        }
        return list;
    }


    /**
     * Modify local variables to reflect the fact that someone left.  For this class, that
     * means if the left member was the leader, we null out the myClusterLeaderId and
     * proceed.
     * @param clusterName The name of the group whose membership has changed
     * @param newMembers A List object containing the names of the memebers of the group.
     */
    @Override
    public void membershipChanged(String clusterName, List<Object> newMembers) {
        // The parent updates its own membership state first. Only then is the leader id cleared,
        // and only if the leader is missing from the new member list.
        super.membershipChanged(clusterName, newMembers);

        if ((myClusterLeaderId != null) &&
            !newMembers.contains(myClusterLeaderId)) {  // if the leader left the group...
            log.info("Leader " + myClusterLeaderId + " left the group");
            // After this, data operations skip sending until a message of type 11 supplies a new
            // leader id.
            myClusterLeaderId = null;
        }
    }


    /**
     * Handle a query from a user of the DDL -- not message from a peer.  The parameters are
     * exactly the same as for a message as described for
     * <code>DataDistLayerMemberIntf.receiveMessage</code>.
     * @param message The actual message to be sent to the intended destination(s).
     * @param srcMember The <code>DataDistLayerMemberAddr</code> object containing the
     *  address of the host that sent this message.
     * @return Object that would be wrapped in the reply message.
     */
    @Override
    public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
        DataDistLayerMemberAddr destination = message.getHost();

        // A query addressed to another host is relayed as is and never handled locally, even when
        // its type is one this member knows.
        if ((destination != null) && !destination.equals(getMyId())) {
            if (log.isFinestEnabled()) {
                log.finest("forwarding query intended for " + destination);
            }

            return queryHost(destination, message);
        }

        if (message.getAppId() == DataDistLayerMessage.TargetAppId.INTERNAL) {
            switch (message.getMessageType()) {
                case DDLInternalMessages.GET_DATA_BY_HOST:
                case DDLInternalMessages.GET_STORED_HOST_SET:
                case DDLInternalMessages.GET_DATA_BY_HOST_MATCH:
                    // These types are answered by the leader and not from local state.
                    return queryLeader(message);

                case DDLInternalMessages.GET_DATA_BY_KEY:
                     DataDistLayerDataKey key = (DataDistLayerDataKey) message.getPayload();
                     // This answers from the local cache only. A miss returns null; the leader is
                     // not asked.
                     return retrieveDataFromMap(key);

                case DDLInternalMessages.GET_DATA_BY_KEY_MATCH:
                     key = (DataDistLayerDataKey) message.getPayload();
                     return retrieveDataByMatchingKey(key);

                case DDLInternalMessages.GET_KEY_MAP:
                    if (log.isFinestEnabled()) {
                        log.finest("GET_KEY_MAP returning " + dataMapByKey);
                    }
                    // This returns the live cache map itself and not a copy, so the caller sees
                    // later changes to it.
                    return dataMapByKey;

                default:
                    break;
            }
        }

        // Non-internal messages, and internal types not listed above, are handled by the parent.
        return super.handleQuery(message, srcMember);
    }


    /**
     * Received message from another peer member.  Recall that <code>destination</code>
     * refers to the host that <code>myId</code> represents.  This method processes
     * messages sent by other DDL member of the cluster being represented (for internal,
     * intra-cluster communication).
     * @param message The message received
     * @param sender The host that sent the message and thus the sender of replies
     */
    @Override
    protected void processInternalMessage(DataDistLayerMessage message,
                                          DataDistLayerMemberAddr sender)
    throws DDLException {

        switch (message.getMessageType()) {

            case DDLInternalMessages.REMOVE_ALL_DATA :
                    log.warn("Received a REMOVE_ALL_DATA message");
                    // Only the local cache is cleared. No message is forwarded.
                    dataMapByKey.clear();
                    break;

            case DDLInternalMessages.UPDATE_DATA :
            case DDLInternalMessages.REMOVE_DATA :
            // These types are requests this member sends to the leader, so when they arrive here
            // they are ignored.
            case DDLInternalMessages.STORE_DATA :  // we do nothing
                    break;

            case DDLInternalMessages.REMOVE_DATA_BY_KEY:  // send it to the leader
                    // Like the local senders, this drops the message when no leader is known.
                    if (myClusterLeaderId != null) {
                        myClusterGroup.sendMessage(myClusterLeaderId, message);
                    }
                    break;

            case DDLInternalMessages.REMOVE_DATA_BY_HOST :  // send it to the leader
                    if (myClusterLeaderId != null) {
                        myClusterGroup.sendMessage(myClusterLeaderId, message);
                    }
                    break;

            case DDLInternalMessages.SET_LEADER_ID :
                    // The leader id must be set before serviceSavedIntraMessages runs, because
                    // that method sends nothing while the id is null.
                    myClusterLeaderId = message.getPayload();
                    log.info("got a DDL SET_LEADER_ID: " + myClusterLeaderId);
                    serviceSavedIntraMessages();
                    break;

            case DDLInternalMessages.INVALIDATE_CACHE_ENTRY:
                    Serializable payload = message.getPayload();
                    DataDistLayerData data;
                    DataDistLayerDataKey key = null;
                    List<DataDistLayerData> pushedList = null;
                    data = null;

                    // For a bulk push, the listed keys are only invalidated, not stored. Their
                    // next lookups go to the leader.
                    if (payload instanceof List) { // got a bulk list
                        pushedList = (List<DataDistLayerData>)payload;

                        for (DataDistLayerData d: pushedList) {
                            dataMapByKey.remove(d.getKey());
                        }
                    }
                    else if (payload instanceof DataDistLayerData) {
                        data = (DataDistLayerData) payload;
                        key = data.getKey();

                        // A single pushed item replaces whatever list was cached under its key
                        // with a list holding just that item.
                        List<DataDistLayerData> newList = new ArrayList<>();
                        newList.add(data);
                        dataMapByKey.put(key, newList);
                    }
                    else { // must be a DataDistLayerDataKey:  remove it from our data map
                        // Any payload that is neither a List nor a DataDistLayerData is cast to a
                        // key. A payload of another type throws ClassCastException here.
                        key = (DataDistLayerDataKey) payload;
                        dataMapByKey.remove(key);
                    }

                    if (log.isFinestEnabled()) {
                        if (key != null) {
                            log.finest("DataDistCluster leader invalidated cache for: " + key.toString());
                        }
                        else {
                            log.finest("DataDistCluster leader invalidated cache for a bulk list.");
                        }
                    }
                    break;

            default:
                    super.processInternalMessage(message, sender);
                    break;
        }
    }


    /**
     * Store the given message for later processing to save it from complete failure.
     * @param msg The DataDistLayerMessage that could not be sent (for the time being)
     * @throws DDLException always, after the message has been queued
     */
    protected synchronized void saveIntraMessage(DataDistLayerMessage msg) throws DDLException {

        // The queue is created lazily. Both this method and the drain are synchronized, so
        // creation, adding and draining do not interleave.
        if (savedIntraMessageQueue == null) {
            savedIntraMessageQueue = new LinkedBlockingQueue<>();
        }

        savedIntraMessageQueue.add(msg);

        // The exception is thrown every time, even though the message was queued. Callers see a
        // failure, yet the message is still sent once a leader id arrives.
        throw new DDLException("Unable to send message - leaderId == null");
    }


    /**
     * Service messages that may have been saved previously
     */
    protected synchronized void serviceSavedIntraMessages() {
        // Nothing is drained while the leader is unknown. Queued messages wait for the next
        // type-11 message.
        if ((myClusterLeaderId != null) && (savedIntraMessageQueue != null)) {
            log.info("Servicing queued messages due to leader being down.");
            DataDistLayerMessage msg = null;
            int count = 0;

            // Messages are sent in the order they were saved, and each is removed before it is
            // sent.
            while ((msg = savedIntraMessageQueue.poll()) != null) {
                if (log.isFinestEnabled()) {
                    log.finest("Processing " + ++count);
                }
                myClusterGroup.sendMessage(myClusterLeaderId, msg);
            }
        }
    }


    /**
     * Return the DDL leader's address
     * @return DataDistLayerMemberAddr object containing the leader's address
     */
    public DataDistLayerMemberAddr getLeaderAddr() {
        // The address is built even when the leader id is null.
        return new DataDistLayerMemberAddr(myClusterName, myClusterLeaderId);
    }


    /**
     * Return the list stored in the local map for the given key
     * @param key The key to look up
     * @return The list held in the map for the key, or null if there is no match for the
     *  key provided or the stored list is empty.
     */
    protected List<DataDistLayerData> retrieveDataFromMap(Object key) {

        List<DataDistLayerData> list = dataMapByKey.get(key);

        // An empty list is reported the same way as an absent key, so callers cannot tell the two
        // apart.
        if ((list != null) && (list.size() != 0)) {
            return list;
        } else {
            return null;
        }
    }


    /**
     * Overrides the parent method of the same name.  This method provides for orderly
     * shutdown of the DDL instance.  From this classes's point of view, we replace
     * the dataMapByKey object with an empty one after calling the parent method.
     */
    @Override
    public void destroy() {
        // The parent shuts down first. The cache is then replaced rather than cleared, so a
        // reference to the old map held elsewhere keeps its contents.
        super.destroy();
        dataMapByKey = new ConcurrentHashMap<>();
    }

}
