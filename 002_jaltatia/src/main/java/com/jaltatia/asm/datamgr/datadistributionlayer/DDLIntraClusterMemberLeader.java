/*
 * Keeps, on a cluster's leader node, the data entries stored by members, indexed by key in
 * dataMapByKey and by owning member address in hostIdKeys, and copies each store, update and
 * removal to the redundant leaders that the redundancy handler picks for the entry's userCommId.
 * Internal messages arrive in processInternalMessage, which dispatches to the store, update and
 * remove methods. Each of these changes the local maps, notifies every listener that has not been
 * collected, and forwards the change only when it began in this leader's own cluster. When a
 * member drops, its data is removed and its IP is black-listed so late stores from that exact
 * address are rejected. Entries of categories that the retention rules name for the member's type
 * are parked in a limbo list until a member of the same type is sent them. A read/write lock
 * covers the map changes, while the per-key lists and per-owner key sets are also synchronized on
 * individually.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.ReadWriteLockHandler;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage.TargetAppId;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

/**
 * Leader form of the intra-cluster member. removeDataFromList keeps this rule between the two
 * indexes: a key stays in an owner's key set while at least one entry under that key in
 * dataMapByKey is owned by that owner.
 */
public class DDLIntraClusterMemberLeader extends DDLIntraClusterMember {
	
    private static Logger log = AsmLogger.getLogger(DDLIntraClusterMemberLeader.class);
    
    /**
     * The write lock is taken for removals, bulk stores, owner moves, bulk-store generation and
     * dropped-member handling. The read lock is taken for single adds and in-place updates, which
     * can run side by side because each per-key list and per-owner key set is also guarded by its
     * own synchronized block.
     */
    protected ReadWriteLockHandler lock = new ReadWriteLockHandler("DDLIntraClusterMemberLeader");
    
    // Determines which members should carry a backup of which data entry
    private DDLRedundancyIntfc  redundancyHandler = null;
    
    /**
     * Each DDLRetention pairs a member name, compared with a dropped member's type, with a data
     * key category to keep for limbo processing.
     */
    private List<DDLRetention> retentionList = null; // Specifies retention policy for Limbo List data that should be retained
    
    // The data of dropped members that is retained for Limbo List processing, keyed by the dropped member
    private ConcurrentMap<DataDistLayerMemberAddr, List<DataDistLayerData>> limboList = new ConcurrentHashMap<DataDistLayerMemberAddr, List<DataDistLayerData>>();

    // Map key is member type found within the DataDistLayerMemberAddr
    // Map value is flag indicating whether Limbo List entries of that member type are waiting to be processed
    private ConcurrentMap<String, Boolean> limboListBuilt = new ConcurrentHashMap<String, Boolean>();
    
    // Ensure that we don't store data from recently dropped members, keyed by IP address
    private Map<IPAddress, DataDistLayerMemberAddr>             blackList = new HashMap<IPAddress, DataDistLayerMemberAddr>();
    
    // The keys of all data stored by this leader, indexed by owning member address
    protected volatile Map<DataDistLayerMemberAddr, Set<Object>> hostIdKeys = new ConcurrentHashMap<DataDistLayerMemberAddr, Set<Object>>();

    /**
     * A null retention list becomes an empty one, so handleDroppedMember can loop over it without
     * a check. A null redundancyHandler is allowed as far as getRedundantAddrs is concerned: that
     * method logs a warning and returns null, so nothing is forwarded.
     */
    public DDLIntraClusterMemberLeader(String clusterName, String myType, List<DDLRetention> retentionList, DataDistLayerFactory ddlFactory, DDLRedundancyIntfc redundancyHandler) {
        super(clusterName, myType, ddlFactory);
        this.redundancyHandler = redundancyHandler;
        if (retentionList != null) {
            this.retentionList = retentionList;
        } else {
            this.retentionList = new ArrayList<DDLRetention>();
        }
    }
    
    /**
     * handleDroppedMember reads this field each time it runs, so the new rules apply from the next
     * dropped member on.
     */
    public void setRetentionList(List<DDLRetention> retentionList) {
        this.retentionList = retentionList;
    }
    
    /**
     * Answers internal queries from the leader's own indexes. Any other internal message type, and
     * any message for another app id, goes to the base class.
     */
    @Override
    public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
        if (message.getAppId() == TargetAppId.INTERNAL) {
            switch (message.getMessageType()) {
                case DDLInternalMessages.GET_STORED_HOST_SET:
                    if (log.isFinestEnabled()) {
                    	log.finest("GET_STORED_HOST_SET returning " + hostIdKeys);
					}
                    // Replies with the number of keys per owner, not the key sets themselves. For
                    // example, an owner whose set holds keys a, b and c maps to 3.
                    final Map<DataDistLayerMemberAddr, Integer> hostKeys = new HashMap<DataDistLayerMemberAddr, Integer>();
                    for (Entry<DataDistLayerMemberAddr, Set<Object>> e : hostIdKeys.entrySet()) {
                        hostKeys.put(e.getKey(), e.getValue().size());
                    }
                    return hostKeys;
                case DDLInternalMessages.GET_DATA_BY_HOST: // data owned by the given member
                    // The payload must be a DataDistLayerMemberAddr; any other type fails the cast
                    // with a ClassCastException.
                    final DataDistLayerMemberAddr host = (DataDistLayerMemberAddr) message.getPayload();
                    return retrieveDataByHost(host);
                case DDLInternalMessages.GET_DATA_BY_HOST_MATCH: // data owned by members whose host id matches the given pattern
                    DataDistLayerMemberAddr hostId = (DataDistLayerMemberAddr) message.getPayload();
                    List<DataDistLayerData> mHosts = new ArrayList<DataDistLayerData>();
                    try {
                        // The request's host id string is a regular expression that must match the
                        // whole of each known owner's host id string. For example, the pattern
                        // ab.* selects owner ids abc and ab1 but not xab.
                        for( DataDistLayerMemberAddr addr : hostIdKeys.keySet() ) {
                            if(addr.getHostId().toString().matches(hostId.getHostId().toString())) {
                                if (log.isFinestEnabled()) {
                                    log.finest(hostId.getHostId() + " matches " + addr.getHostId());
                                }
                                mHosts.addAll(retrieveDataByHost(addr));
                            }
                        }
                    } catch (PatternSyntaxException ex) {
                        // An invalid pattern stops the loop. Entries from owners matched before
                        // the error are still returned in mHosts.
                        log.error("GetDataByHost: Exception on Regular Expression: " + hostId, ex);
                    }
                    return mHosts;
                case DDLInternalMessages.GET_DATA_BY_KEY_MATCH: // data whose key matches the given key
                    DataDistLayerDataKey key = (DataDistLayerDataKey) message.getPayload();
                    return retrieveDataByMatchingKey(key);
                case DDLInternalMessages.GET_INTER_CLUSTER_INFO: // forwarded to another member of our group type
                	// The reply comes from another member of this node's group type, not from this
                	// leader's maps.
                	return DDLMessageSender.queryOtherMember(myGroupType, message);
                default:
                    // Fall through to the base class
                    break;
            }
        }
        return super.handleQuery(message, srcMember);
    }
    
    /**
     * After the base class announces our type, this also tells the member our host id as its
     * leader id.
     */
    @Override
    protected void sendMyType(DataDistLayerMemberAddr member) {
        super.sendMyType(member);
        if (log.isFineEnabled()) {
            log.fine("sendMyType: Sending SET_LEADER_ID to: " + member + ", myClusterGroup = {" + (myClusterGroup == null ? null : myClusterGroup.getClusterVersion() + ", " + myClusterGroup.getGroupName()) + "}");
        } 
        sendLeaderId(member);
    }
    
    /**
     * Sends our leader id (SET_LEADER_ID) to the given member.
     * @param member The cluster member we are informing of our leader id.
     */
    private void sendLeaderId(DataDistLayerMemberAddr member) {
        // The payload is this node's host id taken from the cluster group. It is addressed by the
        // member's host id rather than by its full address.
        DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.SET_LEADER_ID, (Serializable) myClusterGroup.getThisHostId());
        myClusterGroup.sendMessage(member.getHostId(), message);
    }
    
    /**
     * Local callers have no sender address, so the sender is passed on as null.
     */
    @Override
    public void storeData(DataDistLayerData storedData, boolean messageFromPeer) {
        storeData(null, storedData, messageFromPeer);
    }    
    
    /**
     * Leader's data storage method, handles both storing locally and storing for an intra silo peer
     * @see DataDistLayerListener.dataStored()
     * @param sender The member the data came from, may be null
     * @param storedData The actual data we're to store
     * @param messageFromPeer True if the message came from a member of another cluster
     */
    public void storeData(DataDistLayerMemberAddr sender, DataDistLayerData storedData, boolean messageFromPeer) {

        DataDistLayerData data = storedData;
        // addDataToList returns without storing when the owner is black-listed, logging only a
        // warning. The listener and forwarding steps below run either way.
        addDataToList(data.getKey(), data);

        // listenerMap holds weak references, so listeners that have been collected are skipped. An
        // exception from one listener is logged and does not stop the listeners after it.
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.dataStored(sender, storedData);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataStored().", e);
            }
        }
        
        // A change received from another cluster is not forwarded again. Only the leader that
        // first got it from its own cluster sends it on to the redundant leaders.
        if (!messageFromPeer) {
            DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.STORE_DATA, storedData);
            sendMessageToOtherLeaders(message);
        }

    }
    
    /**
     * Replaces everything held for one owner with the given list. The owner is read from the first
     * entry, so the list must hold a single owner's data. An empty list stores nothing, calls
     * listeners with a null owner and an empty list, and if local is forwarded as an empty list,
     * for which sendMessageToOtherLeaders finds no destination.
     */
    private void bulkStoreData(List<DataDistLayerData> dataList, boolean messageFromPeer) {
        DataDistLayerMemberAddr owner = null;
        lock.acquireWriteLock();
        try {
            if (dataList.size() > 0) {
                owner = dataList.get(0).getOwnerId();
                if (log.isFineEnabled()) {
                    log.fine("Handling bulk store from " + owner);
                }
                // If we already have data stored for the owner, empty it out first
                removeDataByList(owner, retrieveDataByHost(owner));
                for (DataDistLayerData data : dataList) {
                    addDataToList(data.getKey(), data);
                }
                if (log.isFineEnabled()) {
                    log.fine("Completed handling bulk store for " + dataList.size() + " sets of data for " + owner);
                }
            }
        } finally {
            lock.releaseWriteLock();
        }
        // Listeners are notified after the write lock is released, so a listener that calls back
        // into this leader does not run inside the bulk update.
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.bulkStoreReceived(owner, dataList);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s bulkStoreReceived().", e);
            }
        }
        
        if (!messageFromPeer) {
            // The bulk form uses the same STORE_DATA type as a single store.
            // processInternalMessage tells them apart by whether the payload is a List.
            DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.STORE_DATA, (Serializable) dataList);
            sendMessageToOtherLeaders(message);
        }
    }
    
    @Override
    public void updateData(DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
        updateData(null, oldData, newData, messageFromPeer, updatedByRef, pushData);
    }    
    
    /**
     * With updatedByRef set, the stored object was already changed in place, so the maps are left
     * as they are and only listeners and redundant leaders are told.
     */
    public void updateData(DataDistLayerMemberAddr sender, DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
    	// One message object is created here and given its type and payload below. The
    	// remove-and-store branch reuses it for two sends.
    	DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.UPDATE_DATA, null);
        
        if (!updatedByRef) {
            updateDataInList(oldData.getKey(), oldData, newData);
            if (log.isFinestEnabled()) {
            	log.finest("DataDistCluster leader updated data: " + oldData.toString() + " to : " + newData.toString());
			}
        } else {
            if (log.isFinestEnabled()) {
            	log.finest("DataDistCluster leader updated data, by reference, to: " + newData.toString());
			}
        }
        
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.dataUpdated(sender, oldData, newData);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataUpdated().", e);
            }
        }
        
        if (!messageFromPeer) {
        	// A null userCommId on the old data counts as the same group.
        	if (oldData.getUserCommId() == null || oldData.getUserCommId().equals(newData.getUserCommId()) ) {

                // The old and new data belong to the same group, send an update
                message.setMessageType(DDLInternalMessages.UPDATE_DATA);
                // The payload is [old, new]; the UPDATE_DATA case in processInternalMessage reads
                // it back by index 0 and 1.
                List<Object> tempList = new ArrayList<Object>();
                tempList.add(oldData);
                tempList.add(newData);
                message.setPayload((Serializable)tempList);
                if (log.isFinestEnabled()) {
                    log.finest("DataDistCluster sent updateData to leader, oldData: " + oldData.toString() + " newData: " + newData.toString());
                }
                sendMessageToOtherLeaders(message);
            }
        	else {
        		// The old and new data belong to different groups, send a remove and a store
        		message.setMessageType(DDLInternalMessages.REMOVE_DATA);
                message.setPayload((Serializable)oldData);
                sendMessageToOtherLeaders(message);
                
                message.setMessageType(DDLInternalMessages.STORE_DATA);
                message.setPayload((Serializable)newData);
                sendMessageToOtherLeaders(message);
        	}
        }
    }
    
      /**
       * Update known only by the new data. updateDataInList(newData) removes whichever stored
       * entry equals newData under its key and appends newData, so it depends on equals matching
       * the earlier stored version. Listeners receive null as the old data.
       */
      public void updateData(DataDistLayerMemberAddr sender, DataDistLayerData newData,
              boolean messageFromPeer, boolean updatedByRef) {
          DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.UPDATE_DATA_BY_KEY, null);
  
          if (!updatedByRef) {
               updateDataInList(newData);
              if (log.isFinestEnabled()) {
                  log.finest("DataDistCluster leader updated data: " + newData.toString());
              }
          } else {
              if (log.isFinestEnabled()) {
                  log.finest("DataDistCluster leader updated data, by reference, to: " + newData.toString());
              }
          }
  
          for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
              DataDistLayerListener listener = weakListener.get();
              if (listener == null) {
                  // This listener has been collected, skip it
                  continue;
              }
              try {
                  listener.dataUpdated(sender, null, newData);
              } catch (Exception e) {
                  log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataUpdated().", e);
              }
          }
          if (!messageFromPeer) {
                  message.setMessageType(DDLInternalMessages.UPDATE_DATA_BY_KEY);
                  List<Object> tempList = new ArrayList<Object>();
                  tempList.add(newData);
                  // The payload is a one-element list. The receiving leader looks up its own first
                  // entry under the key to use as the old data.
                  message.setPayload((Serializable)tempList);
                  if (log.isFinestEnabled()) {
                      log.finest("DataDistCluster sent updateData to leader,  newData: " + newData.toString());
                  }
                  sendMessageToOtherLeaders(message);
          }
      }
      
      @Override
      public void updateDataByKey(DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
          updateDataByKey(null, oldData, newData, messageFromPeer, updatedByRef, pushData);
      }
      
      /**
       * Unlike the four-argument updateData, the old value is given here. It is removed from, and
       * newData added to, the list under newData's key. Remote leaders receive only newData.
       */
      public void updateDataByKey(DataDistLayerMemberAddr sender, DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
  DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.UPDATE_DATA_BY_KEY, null);
  
  if (!updatedByRef) {
       updateDataInList(newData.getKey(), oldData, newData);
      if (log.isFinestEnabled()) {
      	log.finest("DataDistCluster leader updated data: " + newData.toString());
  }
  } else {
      if (log.isFinestEnabled()) {
      	log.finest("DataDistCluster leader updated data, by reference, to: " + newData.toString());
  }
  }
  
  for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
      DataDistLayerListener listener = weakListener.get();
      if (listener == null) {
          // This listener has been collected, skip it
          continue;
      }
      try {
          listener.dataUpdated(sender, oldData, newData);
      } catch (Exception e) {
          log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataUpdated().", e);
      }
}
  if (!messageFromPeer) {
          message.setMessageType(DDLInternalMessages.UPDATE_DATA_BY_KEY);
          List<Object> tempList = new ArrayList<Object>();
          tempList.add(newData);
          message.setPayload((Serializable)tempList);
          if (log.isFinestEnabled()) {
              log.finest("DataDistCluster sent updateData to leader,  newData: " + newData.toString());
          }
          sendMessageToOtherLeaders(message);
  }
}
      
    @Override
    public void removeDataByKey(DataDistLayerData actualData, boolean messageFromPeer) {
        removeDataByKey(null, actualData, messageFromPeer);
    }
    
    /**
     * A null entry returns before listeners or forwarding. This is what happens when a
     * REMOVE_DATA_BY_KEY message names a key this leader does not hold.
     */
    public void removeDataByKey(DataDistLayerMemberAddr sender, DataDistLayerData actualData, boolean messageFromPeer) {
        if (actualData == null) {
            // Nothing to remove
            return;
        }
        DataDistLayerData data = actualData;
        this.removeDataFromList(data.getKey(), data);
        
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.dataRemoved(sender, actualData);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataRemoved().", e);
            }
        }
        
        // If it came from a peer, there's no need to update others.
        if (!messageFromPeer) {
        	// Only the key portion is sent
        	DataDistLayerData msgData = new DataDistLayerData(data.getKey(),data.getUserCommId()); 
        	// The forwarded entry is rebuilt from just the key and userCommId. The key is enough
        	// for the receiver to find its own copy, and the userCommId is what
        	// sendMessageToOtherLeaders uses to choose destinations.
        	DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.REMOVE_DATA_BY_KEY, msgData);
            sendMessageToOtherLeaders(message);
        }
    }
    
    /**
     * Removes each entry under the write lock. When the request came from another cluster, entries
     * owned by this leader's own cluster are kept and logged instead. For example, with
     * myClusterName A, a peer list holding entries owned by A-1 and B-2 removes only B-2's.
     * Listeners still receive the whole list.
     */
    public void bulkRemoveData(DataDistLayerMemberAddr sender, List<DataDistLayerData> dataList, boolean messageFromPeer) {
        try {
            lock.acquireWriteLock();
            List<DataDistLayerData> ownDataList = new ArrayList<DataDistLayerData>();
            for (DataDistLayerData data : dataList) {
                // Each entry must carry a non-null owner address with a cluster name.
                if (messageFromPeer && myClusterName.equals(data.getOwnerId().getClusterName())) {
                    // We won't remove data owned by our own members if told by a peer to remove it.
                    ownDataList.add(data);
                } else {
                    removeDataFromList(data.getKey(), data);
                }
            }
            if (ownDataList.size() > 0) {
                log.warn("removeDataInternal: Were asked to remove " + ownDataList.size() + " sets of data that we own from another member.");
                if (log.isFinerEnabled()) {
                    log.finer("removeDataInternal: The entries that we own and were told to remove are: " + ownDataList);
                }
            }
        } finally {
            lock.releaseWriteLock();
        }
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.bulkRemoveReceived(sender, dataList);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s bulkRemoveReceived().", e);
            }
        }
        // In the local case no entry was held back, so the forwarded list is the same as what was
        // removed.
        if (!messageFromPeer) {
            DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.REMOVE_DATA, (Serializable)dataList);
            sendMessageToOtherLeaders(message);
        }
    }

    /**
     * Removes the data without a known sender.
     * @see DataDistLayerListener.dataRemoved()
     * @param removedData The actual data we're to remove from this node.
     * @param messageFromPeer Indicates whether the message came from a member of another cluster.
     */ 
    @Override
    public void removeData(DataDistLayerData removedData, boolean messageFromPeer) {
        removeData(null, removedData, messageFromPeer);
    }

    /**
     * Removes the given entry, matched by equals, from the list under its key. Unlike
     * removeDataByKey, the whole entry is forwarded, not only its key and userCommId.
     */
    public void removeData(DataDistLayerMemberAddr sender, DataDistLayerData removedData, boolean messageFromPeer) {
        DataDistLayerData data = removedData;
        this.removeDataFromList(data.getKey(), data);
        
        for (WeakReference<DataDistLayerListener> weakListener : listenerMap.values()) {
            DataDistLayerListener listener = weakListener.get();
            if (listener == null) {
                // This listener has been collected, skip it
                continue;
            }
            try {
                listener.dataRemoved(sender, removedData);
            } catch (Exception e) {
                log.error("Error processing " + listener.getClass().getSimpleName() + "'s dataRemoved().", e);
            }
        }
        
        // If it came from a peer, there's no need to update others.
        if (!messageFromPeer) {
            DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.REMOVE_DATA, removedData);
            sendMessageToOtherLeaders(message);
        }
    }    

    @Override
    public List<DataDistLayerData> retrieveDataByKey(DataDistLayerDataKey key) {
        // The lookup itself is the base class's retrieveDataFromMap; this override adds only
        // finest-level logging.
        List<DataDistLayerData> data = retrieveDataFromMap(key);
        if (log.isFinestEnabled()) {
			log.finest("retrieveDataByKey key=" + key + " retrieved data=" + data);
		}
        return data;
    }
    
    @Override
    public List<DataDistLayerData> retrieveDataByMatchingKey(DataDistLayerDataKey key) {
        List<DataDistLayerData> mKeys = new ArrayList<DataDistLayerData>();
        try{
        // The cast assumes every key in dataMapByKey is a DataDistLayerDataKey.
        for( Object keyFromMap :  dataMapByKey.keySet() ) {
            DataDistLayerDataKey ddlKey = (DataDistLayerDataKey) keyFromMap;
            if (ddlKey.getKeyCategory() == key.getKeyCategory())
            {
                if (key.getKeyValue() == null || key.getKeyValue().length() == 0 || ddlKey.getKeyValue().matches(key.getKeyValue())) {
                    if (log.isFinestEnabled()) {
                        log.finest(key.toString() + " matches " + ddlKey.toString());
                    }

                    mKeys.addAll(dataMapByKey.get(ddlKey));
                }
            }
        }
        } catch (PatternSyntaxException ex)
          {
            // An invalid pattern is logged only at finest level, and keys matched before it are
            // still returned.
            if (log.isFinestEnabled()) {
                log.finest("GetDataByKey: Exception on Regular Expression: " + key, ex);
            }
          }
        return mKeys;
    }    
    
    @Override
    public List<DataDistLayerData> retrieveDataByHost(DataDistLayerMemberAddr addr) {
        List<DataDistLayerData> list = new ArrayList<DataDistLayerData>();
        
        if (addr == null) {
            log.error("retrieveDataByHost: member address is null");
            return list;
        }
        
        Set<Object> ownedKeys = hostIdKeys.get(addr);
        if (ownedKeys != null) {
            // The owner's key set is a plain HashSet. Reads here synchronize on it, just as
            // addDataToList and removeDataFromList do when they change it.
            synchronized (ownedKeys) {
                for (Object ownedKey : ownedKeys) {
                    for (DataDistLayerData data : dataMapByKey.get(ownedKey)) {
                        if (data != null && addr.equals(data.getOwnerId())) {
                            list.add(data);
                        }
                    }
                }
            }
        }
        if (log.isFinestEnabled()) {
            log.finest("returning data for host " + addr + ": " + list);
        }
        return list;
    }

	@Override
    protected boolean handleNewMember(DataDistLayerMemberAddr member, String newName) {
        // The black list entry for the member's IP is cleared before anything else, so a member
        // that rejoins can store data again.
        removeBlackListEntry(member);
        boolean isFullyResolved = super.handleNewMember(member, newName);
        if (isFullyResolved && myClusterGroup != null && myClusterGroup.isConnected()) {
            /* The below logic handles changes to group leaderIds.
             */
            final Object currentHostId = myClusterGroup.getThisHostId();
            if (myClusterLeaderId != null) {
                // The member is this node, but its current host id differs from the recorded
                // leader id. Data owned under the old id is moved to the current id, and the move
                // is sent on to inter-cluster members because messageFromPeer is false.
                if (member.getHostId().equals(currentHostId) && !currentHostId.equals(myClusterLeaderId)) {
                    // Our leaderId changed, move the data owned under the old id
                    DataDistLayerMemberAddr oldAddr = new DataDistLayerMemberAddr(myClusterName, myClusterLeaderId);
                    DataDistLayerMemberAddr newAddr = new DataDistLayerMemberAddr(getMyId());
                    updateOwnedData(oldAddr, newAddr, false);
                    // The recorded id is changed only after the move, because oldAddr was built
                    // from the previous value.
                    myClusterLeaderId = currentHostId;
                }
            } else {
                // We just learned our leaderId 
                myClusterLeaderId = currentHostId;
                if (log.isFineEnabled()) {
                    log.fine("Leader joined the group with ID " + myClusterLeaderId);
                }
            }
        }
        return isFullyResolved;
    }
    
    /**
     * Moves all data owned by oldHostAddr: its key set in hostIdKeys is re-filed under
     * newHostAddr, and the host id inside each entry's owner address is overwritten in place. A
     * null old host id returns silently, while a null new host id is logged as an error.
     */
    public void updateOwnedData(DataDistLayerMemberAddr oldHostAddr, DataDistLayerMemberAddr newHostAddr, boolean messageFromPeer) {
        if (oldHostAddr.getHostId() == null) return;
        if (newHostAddr.getHostId() == null) {
            log.error("updateOwnedData: Received null newHostId, oldHostId was " + oldHostAddr);
            return;
        }
        log.info("updateOwnedData: " + (messageFromPeer ? "Another " : "Our ") + "intra cluster node's Address changed from " + oldHostAddr + " to " + newHostAddr);
        // The owner's entries are collected before the write lock is taken.
        List<DataDistLayerData> dataToUpdate = retrieveDataByHost(oldHostAddr);
        if (dataToUpdate != null) {
            try {
                lock.acquireWriteLock();                

                // newHostAddr is marked immutable before it becomes a hostIdKeys key, matching the
                // immutable addresses that addDataToList puts there.
                newHostAddr.setIsMutable(false);
                // Move the owned keys to the new address
                final Set<Object> prevData = hostIdKeys.remove(oldHostAddr);
                if (prevData != null) {
                    hostIdKeys.put(newHostAddr, prevData);
                }                

                for (DataDistLayerData d : dataToUpdate) {
                    // These are the same objects held in dataMapByKey, so the stored entries
                    // change owner without being re-indexed by key.
                    d.getOwnerId().setHostId(newHostAddr.getHostId());
                }
            } finally {
                lock.releaseWriteLock();
            }
            if (log.isFineEnabled()) {
                log.fine("updateOwnedData: Updated " + dataToUpdate.size() + (messageFromPeer ? "." : ".  Sending updates to other inter cluster members."));
            }
            if (!messageFromPeer) {
                // The payload is [old, new]; the UPDATE_OWNER case checks for exactly two
                // elements. It is sent to all inter-cluster members through the factory, not only
                // to redundant leaders.
                DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.UPDATE_OWNER, new DataDistLayerMemberAddr[] {oldHostAddr, newHostAddr});
                super.ddlFactory.getInterClusterMember().sendMessageToAll(message);            
            }
        }
    }    
    
    /**
     * Audits the limbo list if it has outstanding entries.
     */
    @Override
    protected void newMemberFullyResolved(DataDistLayerMemberAddr addr) {
        // A newly resolved member may be of a type whose flagged limbo entries had no member to go
        // to before.
        if (limboList.size() > 0) {
            auditLimboList();
        }
    }
    
    @Override
    protected void processInternalMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sender) throws DDLException {

    	List<DataDistLayerData> dataList = null;
        // A sender whose cluster name differs from ours marks the message as coming from a peer.
        // The sender must not be null.
        boolean messageFromPeer = !myClusterName.equals(sender.getClusterName());

        switch (message.getMessageType()) {
            case DDLInternalMessages.INVALIDATE_CACHE_ENTRY:
                // Nothing to do on the leader
                break;
            case DDLInternalMessages.STORE_DATA: // store data, single or bulk
                // A List payload is a bulk store for one owner; anything else is a single entry.
                if (message.getPayload() instanceof List) {
                    bulkStoreData((List<DataDistLayerData>)message.getPayload(), messageFromPeer);
                } else {
                    storeData(sender, (DataDistLayerData)message.getPayload(), messageFromPeer);
                }
                break;
            case DDLInternalMessages.UPDATE_DATA: { // update data, payload holds old and new data
                List<Object> tempList = (List<Object>)message.getPayload();
                DataDistLayerData oldData = (DataDistLayerData)tempList.get(0);
                DataDistLayerData newData = (DataDistLayerData)tempList.get(1);
                
                updateData(sender, oldData, newData, messageFromPeer, false, false);
                break;
            }
                
            case DDLInternalMessages.UPDATE_DATA_BY_KEY:{ // update data by key, payload holds new data only
                List<Object> tempListBykey = (List<Object>)message.getPayload();
                 DataDistLayerData newDataByKey = (DataDistLayerData)tempListBykey.get(0);
                 // The first entry stored locally under the key is used as the old data, or null
                 // if none is stored. With null, updateDataInList finds no old cluster, so the new
                 // entry is stored as fresh data instead of replacing anything.
                 dataList = dataMapByKey.get(newDataByKey.getKey());
                updateDataByKey( sender, (dataList == null || dataList.size() == 0) ? null : dataList.get(0), newDataByKey,messageFromPeer, false, false);
             break;}
            case DDLInternalMessages.REMOVE_DATA: // remove data, single or bulk
                if (message.getPayload() instanceof List) {
                    bulkRemoveData(sender, (List<DataDistLayerData>)message.getPayload(), messageFromPeer);
                } else {
                     removeData(sender, (DataDistLayerData)message.getPayload(), messageFromPeer);
                }
                break;
            case DDLInternalMessages.REMOVE_DATA_BY_HOST: {
                final Object host = message.getPayload();
                if (log.isFinestEnabled()) {
					log.finest("Host got REMOVE_DATA_BY_HOST for host " + host);
				}
                final List<DataDistLayerData> data = retrieveDataByHost((DataDistLayerMemberAddr)host);
                // removeDataByList removes without forwarding, and its listeners receive the
                // requesting sender rather than the host whose data was named.
                removeDataByList(sender, data);
                break;
                    
            } 
            case DDLInternalMessages.REMOVE_DATA_BY_KEY: {
                DataDistLayerData data = (DataDistLayerData) message.getPayload();
                final DataDistLayerDataKey k = data.getKey();
                if (log.isFinestEnabled()) {
					log.finest("Host got REMOVE_DATA_BY_KEY for key " + k);
				}
                dataList = dataMapByKey.get(k);
                // Only the first entry under the key is removed, even when several owners have
                // entries stored under it.
                final DataDistLayerData removedData = (dataList == null || dataList.size() == 0) ? null : dataList.get(0);
                removeDataByKey(sender,  removedData, messageFromPeer);
                break;
            }
            case DDLInternalMessages.REMOVE_ALL_DATA:
                // Both indexes are cleared without notifying listeners or forwarding, and the
                // limbo list and black list are kept.
                log.warn("Received a REMOVE_ALL_DATA message");
                hostIdKeys.clear();
                dataMapByKey.clear();
                break;
            case DDLInternalMessages.UPDATE_OWNER: // owner address changed, payload holds old and new address
                final DataDistLayerMemberAddr[] oldNewAddr = (DataDistLayerMemberAddr[]) message.getPayload();
                if (oldNewAddr.length != 2) {
                    log.error("Incorrect size of message array for: " + message);
                } else {
                    // messageFromPeer is passed as true whatever the sender's cluster, so an owner
                    // change received here is never broadcast again.
                    updateOwnedData(oldNewAddr[0], oldNewAddr[1], true);
                }
                break;
            default:
                // Pass to the base class
                super.processInternalMessage(message, sender);
                break;
        }
    }
    
    /**
     * Both sendMessage and queryHost send through DDLMessageSender with its final flag set to
     * true.
     */
    @Override
    public void sendMessage(DataDistLayerMemberAddr member, DataDistLayerMessage message) throws DDLException {
        DDLMessageSender.sendMessage(member, message, true);
    }

    @Override
    public Object queryHost(DataDistLayerMemberAddr member, DataDistLayerMessage message, int timeout) {
        return DDLMessageSender.queryHost(member, message, timeout, true);
    }
    
    /**
     * Returns null when no redundancy handler is set. If the handler has no addresses for the
     * userCommId, which may be null, it falls back to the redundant addresses for this leader's
     * own id.
     */
    private Collection<DataDistLayerMemberAddr> getRedundantAddrs(Long userCommId) {
        if (redundancyHandler == null){
            log.warn("No redundant member specified.");
            return null;
        } else {
            Collection<DataDistLayerMemberAddr> otherAddrs = redundancyHandler.getRedundantMemberAddrs(userCommId);
            if (otherAddrs == null) {
                // Fall back to the redundant members for our own address
                otherAddrs = redundancyHandler.getRedundantMemberAddrs(getMyId());
            }
            return otherAddrs;
        }
    }
    
    /**
     * Groups the payload by destination. A single entry goes whole to each redundant address that
     * has a host id. A list is split so each address gets only the entries it backs up; for
     * example, e1 in a group backed by L1 and L2 and e2 backed only by L2 give L1:[e1] and L2:[e1,
     * e2]. Any other payload type sends nothing.
     */
    protected void sendMessageToOtherLeaders(DataDistLayerMessage message) {
        // Send the payload to the redundant member(s) of each data entry
        try {
            Map<DataDistLayerMemberAddr, Serializable> redundancyMap = new HashMap<DataDistLayerMemberAddr, Serializable>();
            if (message.getPayload() instanceof DataDistLayerData) {
                Long userCommId = ((DataDistLayerData) message.getPayload()).getUserCommId();
                final Collection<DataDistLayerMemberAddr> redundantAddrs = getRedundantAddrs(userCommId);
                if (redundantAddrs != null) {
                    for (DataDistLayerMemberAddr redundantAddr : redundantAddrs) {
                        // Skip redundant members without a host id
                        if (redundantAddr.getHostId() != null) {
                            if (log.isFinestEnabled()) {
                                log.finest("sendMessageToOtherLeaders: Determined redundant member is " + redundantAddr + ", userCommId=" + userCommId);
                            }
                            redundancyMap.put(redundantAddr, (DataDistLayerData) message.getPayload());
                        }
                    }
                }
            } else if (message.getPayload() instanceof List) {
                List<DataDistLayerData> dataList = (List<DataDistLayerData>) message.getPayload();
                for (DataDistLayerData data : dataList) {
                    final Collection<DataDistLayerMemberAddr> redundantAddrs = getRedundantAddrs(data.getUserCommId());
                    if (redundantAddrs != null) {
                        for (DataDistLayerMemberAddr redundantAddr : redundantAddrs) {
                            // Skip redundant members without a host id
                            if (redundantAddr.getHostId() != null) {
                                // The cast holds because, in the list branch, every map value is
                                // an ArrayList created just below.
                                ArrayList<DataDistLayerData> curList = (ArrayList<DataDistLayerData>) redundancyMap.get(redundantAddr);
                                if (curList == null) {
                                    curList = new ArrayList<DataDistLayerData>();
                                    redundancyMap.put(redundantAddr, curList);
                                    if (log.isFinestEnabled()) {
                                        log.finest("sendMessageToOtherLeaders: Determined redundant member is " + redundantAddr + ", userCommId=" + data.getUserCommId());
                                    }
                                }
                                curList.add(data);
                            }
                        }
                    }
                }
            }
            for(DataDistLayerMemberAddr otherAddr : redundancyMap.keySet()) {
                // The same message object is given each destination's payload in turn, so when
                // this returns it holds the last destination's payload rather than what the caller
                // set.
                message.setPayload(redundancyMap.get(otherAddr));
                
                if (otherAddr != null && otherAddr.getHostId() != null) {
                    if (log.isFinerEnabled()) {
                        log.finer("sendMessageToOtherLeaders: Sending message to redundant member " + otherAddr + ": " + message);
                    }
                    // A DDLException from one destination is caught below, which ends the loop, so
                    // later destinations are not sent to.
                    sendMessage(otherAddr, message);   
                } else {
                    if (log.isFineEnabled()) {
                        log.fine("sendMessageToOtherLeaders: We seem to know about a redundant member, but they are shown as being down or unavailable.");
                    }
                }
            }    
        } catch (Exception e) {
            log.error("sendMessageToOtherLeaders: Caught exception trying to send to other community leader.", e); 
        }
    }
            
   
    /**
     * The member's IP string is parsed into the IPAddress key the black list uses. A parse failure
     * or any other exception is logged and not thrown, and a null IP does nothing.
     */
    public void removeBlackListEntry(DataDistLayerMemberAddr member) {
        try {
            String removeIp = member.getIpAddress();
            if (removeIp != null) {
                IPAddress removeIpAddr = IPAddress.parseIPAddr(removeIp);
                // Removes whatever address is filed under that IP, even if it is not the same
                // member address that was black-listed.
                DataDistLayerMemberAddr removed = blackList.remove(removeIpAddr);
                if (log.isFinestEnabled()) {
                    log.finest("Removed " + removed + " for (" + removeIp + ") from the black list, now contains: " + blackList);
                }
            } 
        } catch (Exception e) {
            log.error("Unable to remove blacklist member: ", e);
        }
    }
    
    /**
     * Rejects data only when its owner is not yet in hostIdKeys, the owner's IP parses, and the
     * address black-listed for that IP equals the owner exactly. An IP that fails to parse also
     * rejects. A null IP, or an owner already holding data here, never rejects.
     */
    private boolean rejectBlackListedMember(DataDistLayerData data) {
        // Only check owners we don't already hold data for
        boolean ret = false;
        if (!hostIdKeys.containsKey(data.getOwnerId())) {
            String ownerIp = data.getOwnerId().getIpAddress();
            if (ownerIp != null) {
                try {
                    IPAddress ownerIpAddr = IPAddress.parseIPAddr(ownerIp);
                    DataDistLayerMemberAddr rejectAddr = blackList.get(ownerIpAddr);
                    if (rejectAddr != null && rejectAddr.equals(data.getOwnerId())) {
                        ret = true;
                    }
                } catch (Exception e) {
                    log.error("rejectBlackListedMember: bad ownerIp: " + ownerIp);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * This method can be called to remove all data stored by any member of a particular
     * cluster.
     *  
     * @param clusterName The cluster whose members' data is removed, null for all other clusters
     */
    public void removeClusterData(String clusterName) {
		/*
		 * We don't just clear all our data, only the data of the other
		 * cluster's members is removed.
		 */
		if (myClusterName.equals(clusterName)) {
			// This leader's own cluster is never cleared this way.
			log.warn("Ignored attempt to remove all data for cluster " + clusterName);
			return;
		}
		if (log.isFineEnabled()) {
			log.fine("removeClusterData: " + clusterName);
		}
		
		List<DataDistLayerMemberAddr> lostMembers = new ArrayList<DataDistLayerMemberAddr>();
		Set<DataDistLayerMemberAddr> keySet = hostIdKeys.keySet();
		if (keySet != null) {
			// The set is a key view of the concurrent hostIdKeys map, synchronized on here while
			// the dropped members are collected.
			synchronized (keySet) {
				for (DataDistLayerMemberAddr member : keySet) {
					// Our own cluster's members are skipped even when clusterName is null, so null
					// means every other cluster.
					if (myClusterName.equals(member.getClusterName())) {
						continue;
					}
					if (clusterName == null || clusterName.equals(member.getClusterName())) {
						lostMembers.add(member);
					}
				}
			}
		}

		for(DataDistLayerMemberAddr member : lostMembers){
			// handleDroppedMember matches retention rules by member type, so the rules named for
			// this type decide which of these entries go to the limbo list.
			member.setMemberType("WAS-SM");
			// Members are collected first and dropped afterwards, because handleDroppedMember
			// removes entries from hostIdKeys.
			handleDroppedMember(member);
		}
	}
    
    /**
     * Sends a bulk store of the relevant data to an inter cluster member that just joined
     * @param newInterMember inter cluster member address that just joined us
     */
    public void generateBulkStore(DataDistLayerMemberAddr newInterMember) {
        // Runs only when the joining inter-cluster member backs up this leader.
        if (redundancyHandler.isMemberRedundantToUs(newInterMember)) { 
            final List<DataDistLayerMemberAddr> members = getMembers();
            try {
                // The write lock is held for the whole scan and all the sends.
                lock.acquireWriteLock();                
                if (log.isFineEnabled()) {
                    log.fine("generateBulkStore: The inter cluster member that just joined needs all our data, send a bulk store to " + newInterMember);
                }
                for (DataDistLayerMemberAddr member : members) {
                    // For each member returned by getMembers, only the entries whose redundant
                    // addresses include the new member are kept.
                    List<DataDistLayerData> bulkStoreData = retrieveDataByHost(member);
                    if (bulkStoreData.size() > 0) {
                        // Send only the entries for which the new member is redundant
                        List<DataDistLayerData> filteredList = new ArrayList<DataDistLayerData>();
                        for (DataDistLayerData redunData : bulkStoreData) {
                            final Collection<DataDistLayerMemberAddr> redundantAddrs = getRedundantAddrs(redunData.getUserCommId());                    
                            if (redundantAddrs != null) {
                                if (redundantAddrs.contains(newInterMember)) {    
                                    filteredList.add(redunData);
                                }
                            }
                        }
                        DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.INTERNAL, DDLInternalMessages.STORE_DATA, (Serializable)filteredList);
                        // The filtered list is split again by userCommId in
                        // sendMessageToOtherLeaders, so each entry also goes to its other
                        // redundant leaders, not only the new one. An empty filtered list sends
                        // nothing.
                        sendMessageToOtherLeaders(message); 
                    }
                }
                if (log.isFineEnabled()) {
                    log.fine("generateBulkStore: Completed sending bulk store to " + newInterMember);
                }                
            } finally {
                lock.releaseWriteLock();
            }      
        } else {
            if (log.isFineEnabled()) {
                log.fine("generateBulkStore: The inter cluster member that just joined does not need our data, ignoring.");
            }
        }
    }
    
    @Override
    protected void handleDroppedMember(DataDistLayerMemberAddr member) {
        // Override in order to specifically manage this leader's limbo list
        List<DataDistLayerData> dataList;
        try {
            lock.acquireWriteLock();
            // The dropped member's entries are gathered before any removal, because the limbo list
            // below is built from them.
            dataList = retrieveDataByHost(member);
            final String droppedIp = member.getIpAddress();
            synchronized (hostIdKeys) {
                for (DataDistLayerMemberAddr addr : hostIdKeys.keySet()) {
                    // Every owner address that shares the dropped IP is black-listed. The list is
                    // keyed by IP, so when several addresses share one IP, the last one put is the
                    // one kept.
                    if (droppedIp != null && droppedIp.equals(addr.getIpAddress())) {
                        try {
                            IPAddress droppedIpAddr = IPAddress.parseIPAddr(droppedIp);
                            blackList.put(droppedIpAddr, addr);
                            if (log.isFinestEnabled()) {
                                log.finest("Added entry for (" + droppedIp + ") to the black list, now contains: " + blackList);
                            }
                        } catch (ParseException e) {
                            log.error("handleDroppedMember: bad droppedIp: " + droppedIp);                    
                        }
                    }
                }
            }
            int listSize = 0;
            
            // Collects the categories retained for this member's type. For example, rules (X, C1),
            // (X, C2) and (Y, C1) give [C1, C2] for a dropped member of type X. A null type
            // retains nothing.
            List<DataDistLayerDataKey.Category> categoryList = new ArrayList<DataDistLayerDataKey.Category>();
            if (member.getMemberType() != null) {
            	for (DDLRetention retention : retentionList) {            		
            		if (member.getMemberType().equals(retention.getMemberName())) {
            			categoryList.add(retention.getCategory());
            		}
				}
            }
            
            // Retained entries are appended to the member's limbo list, which is created on first
            // use.
            synchronized (dataList) {
                listSize = dataList.size(); 
                for (DataDistLayerData data : dataList) {
                    // Retain data of the categories kept for this member type in the limbo list
                	if (categoryList.contains(data.getKey().getKeyCategory())) {
                    		if (!limboList.containsKey(member)) {
                            limboList.put(member, new ArrayList<DataDistLayerData>());
                        }
                        limboList.get(member).add(data);
                	}
                        
                }
            }
            
            /*
             * The bulk remove is done after building the Limbo List, since it removes the
             * data from the maps used above to build it.
             */
            bulkRemoveData(member, dataList, !myClusterName.equals(member.getClusterName()));            
            // The owner's key set is removed entirely once its data is gone.
            hostIdKeys.remove(member);

            // The size counts limbo entries of any member, not only this one, so older waiting
            // entries also trigger an audit.
            if (limboList.size() > 0) {
                // Mark that entries of this member type need processing
                synchronized (myClusterMembers) {
                    if (member.getMemberType() != null) {
                        limboListBuilt.put(member.getMemberType(), true);
                    }
                }
                auditLimboList();
            }
            
            String logMessage = "Departure of " + member.toString() + " resulted in deletion of " + listSize + " data entries.";
            if (limboList.containsKey(member)) {
                logMessage +=  " " + limboList.get(member).size() + " entries were retained for Limbo List processing due to rules saving data of type(s) " + categoryList + " for members of type " + member.getMemberType();
            }
            
            if (listSize > 0) {
                // Only log at info level for members that actually had data
                log.info(logMessage);
            } else if (log.isFinerEnabled()) {
                log.finer(logMessage);
            }
            
        } finally {
            lock.releaseWriteLock();
        }
        
        // The base class's dropped-member handling runs after the write lock is released.
        super.handleDroppedMember(member);
    }
    

    
    /**
     * Sends each limbo list entry to a cluster member of the same member type, if that type is flagged for processing.
     */
    protected void auditLimboList() {
        
        if (log.isFinerEnabled()) {
            log.finer("Limbo List contains the following keys: " + limboList.keySet() + ".  Limbo List built=" + limboListBuilt);
        }
        // Iterating a ConcurrentHashMap's entries allows the limbo entries to be removed inside
        // the loop.
        for (Entry<DataDistLayerMemberAddr, List<DataDistLayerData>> entry : limboList.entrySet()) {            
            synchronized (myClusterMembers) {  
                for (DataDistLayerMemberAddr member : myClusterMembers) {
                    
                    // Ensure that we're processing the limbo list only for the same member types
                    if (member.getMemberType() != null && member.getMemberType().equals(entry.getKey().getMemberType())) {
                    	
                        // The flag is cleared after the first matching member is handled. Each
                        // audit therefore sends an entry to at most one member, and sends at most
                        // one entry per member type; the rest wait until the next dropped member
                        // of that type sets the flag again.
                        if (limboListBuilt.get(member.getMemberType()) != null && limboListBuilt.get(member.getMemberType())) {
                            // Only take action if we hit a flag for this member type to take action on
                            
                            try {
                                SimpleEntry<DataDistLayerMemberAddr, List<DataDistLayerData>> simpleEntry = new SimpleEntry<DataDistLayerMemberAddr, List<DataDistLayerData>>(entry.getKey(), entry.getValue());
                                DataDistLayerMessage message = new DataDistLayerMessage(TargetAppId.LIMBO_HANDLER, DDLInternalMessages.PROCESS_LIMBO_ENTRY, simpleEntry); 
                                
                                // Both branches send the same message; the only difference is the
                                // log text.
                                if (getMyId().equals(member)) {
                                    if (log.isFineEnabled()) {
                                        log.fine("Processing Limbo List entry with key " + entry.getKey());
                                    }
                                    sendMessage(member, message);
                                } else {
                                    if (log.isFineEnabled()) {
                                        log.fine("Sending Limbo List entry with key " + entry.getKey() + " to " + member);
                                    }
                                    sendMessage(member, message);
                                }
                                // Remove used limbo entry to prevent it from repeatedly being sent
                                limboList.remove(entry.getKey());  
                            } catch (DDLException e) {
                                // On a failed send the entry stays in the limbo list, but the flag
                                // below is still cleared.
                                log.error("Failed to send PROCESS_LIMBO_ENTRY to " + member + " for processing of limbo list entry for member " + entry.getKey());
                            }

                            // Clear the flag, the next dropped member of this type sets it again
                            limboListBuilt.put(member.getMemberType(), false);
                        }
                    }
                }
            }
        }
    }
    
    /*
     * Private Data Manipulation Methods
     */    
    
    private void removeDataByList(DataDistLayerMemberAddr sender, List<DataDistLayerData> dataList) {
        // Sends a copy, so bulkRemoveData and its listeners get their own list. Removal is not
        // forwarded, and with messageFromPeer set to true, entries owned by members of this
        // leader's own cluster are kept.
        if (dataList != null) {
            List<DataDistLayerData> dataListCopy = new ArrayList<DataDistLayerData>(dataList);
            bulkRemoveData(sender, dataListCopy, true);
        }
    }
    
    /**
     * Runs under the read lock, so adds can overlap. Concurrent map operations and the per-list
     * and per-set monitors keep the two indexes consistent.
     */
    private void addDataToList(Object dataKey, DataDistLayerData data) {
        try {
            lock.acquireReadLock();
            // Ensure that we don't store data from a recently dropped member.
            if (rejectBlackListedMember(data)) {
                log.warn("Rejected message from recently dropped member: " + data);
                return;
            }
            
            List<DataDistLayerData> mapEntry = dataMapByKey.get(dataKey);
            if (mapEntry == null) {
                List<DataDistLayerData> newEntry = new CopyOnWriteArrayList<DataDistLayerData>();
                // If another thread installed a list first, putIfAbsent returns that list and it
                // is used instead, so no entries are lost to a race.
                mapEntry = dataMapByKey.putIfAbsent(dataKey, newEntry);
                if (mapEntry == null) {
                    // There wasn't an existing entry there, use the new one.
                    mapEntry = newEntry;
                }
            }
            synchronized (mapEntry) {
                // An entry equal to one already under the key is not added a second time.
                if (mapEntry.contains(data)) {
                    if (log.isFinerEnabled()) {
                        log.finer("Blocked attempt to store duplicate data " + data);
                    }
                } else {
                    mapEntry.add(data);
                }
            }
            // Double-checked creation under the hostIdKeys monitor, so two threads cannot install
            // separate sets for the same owner. The key is a new immutable address built from only
            // the owner's cluster name and host id.
            Set<Object> ownedKeys = hostIdKeys.get(data.getOwnerId());
            if (ownedKeys == null) {
                synchronized (hostIdKeys) {
                    ownedKeys = hostIdKeys.get(data.getOwnerId());
                    if (ownedKeys == null) {
                        ownedKeys = new HashSet<Object>();
                        DataDistLayerMemberAddr addr = new DataDistLayerMemberAddr(data.getOwnerId().getClusterName(), data.getOwnerId().getHostId());
                        addr.setIsMutable(false);
                        hostIdKeys.put(addr, ownedKeys);
                    }
                }
            }
            synchronized (ownedKeys) {
                ownedKeys.add(dataKey);
            }
        } finally {
            lock.releaseReadLock();
        }
    }
            
    /**
     * Runs under the write lock. The entry is removed by equals, and the key's list is dropped
     * from dataMapByKey once it is empty.
     */
    private void removeDataFromList(Object dataKey, DataDistLayerData data) {
        try {
            lock.acquireWriteLock();
            List<DataDistLayerData> mapEntry = dataMapByKey.get(dataKey);
            if (mapEntry != null) {
                synchronized (mapEntry) {
                    if (mapEntry.remove(data)) {
                        if (log.isFinestEnabled()) {
                            log.finest("DataDistCluster leader removed data: " + data.toString() + " from dataMapByKey");
                        }
                    }
                }
                if (mapEntry.isEmpty()) {
                    dataMapByKey.remove(dataKey);
                }
            } 
           
            final Set<Object> ownedKeys = hostIdKeys.get(data.getOwnerId());
            if (ownedKeys == null) {
                log.warn("removeDataFromList: Told to remove data owned by " + data.getOwnerId() + ", hostIdKeys didn't have a record for the address.");
            } else {
                // The key stays in the owner's set while another entry of the same owner remains
                // under it. For example, key k holding A1 and A2, both owned by A: removing A1
                // leaves A2, so k stays in A's set.
                synchronized (ownedKeys) {
                    // only remove the key if no other data of this owner remains under it
                    boolean shouldRem = true;

                    if (mapEntry != null) {
                        synchronized (mapEntry) {
                            for (DataDistLayerData tmpData : mapEntry) {
                                if (tmpData.getOwnerId().equals(data.getOwnerId())) {
                                    shouldRem = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (shouldRem) {
                        ownedKeys.remove(dataKey);
                    }
                }
            }
        } finally {
            lock.releaseWriteLock();
        }
    }
    

    /**
     * Stores newData as a fresh entry when nothing is stored under the key, or when the old and
     * new owners are in different clusters. A null oldData has no cluster, so it always takes this
     * path. Otherwise the old entry is removed by equals and newData is appended to the same list.
     */
    private void updateDataInList(Object dataKey, DataDistLayerData oldData, DataDistLayerData newData) {
        try {
            lock.acquireReadLock();
            List<DataDistLayerData> mapEntry = dataMapByKey.get(dataKey);
            String oldDataCluster = oldData == null ? null : oldData.getOwnerId().getClusterName();
            String newDataCluster = newData.getOwnerId().getClusterName();

            if (mapEntry == null || !newDataCluster.equals(oldDataCluster)) {

                if (mapEntry == null) {
                    log.warn("updateData(" + (oldData == null ? null : oldData.toString()) + ") mapEntry is null, cannot update. Will store instead");

                } else if (log.isFinerEnabled()) {

                    log.finer("updateData: Owning members of old and new data are not in the same cluster, we will store the newData.  oldData=" + oldData + ", newData=" + newData);

                }
                addDataToList(dataKey, newData);
            } else {

                synchronized (mapEntry) {

                    if (oldData != null) {
                        if (!mapEntry.remove(oldData)) {
                            if (log.isFinestEnabled()) {
                                log.finest("updateData() failed to remove old data: " + oldData.toString());
                                log.finest("updateData(" + oldData.getKey() + ") contains " + mapEntry.size() + " elements; first is " + mapEntry.get(0).toString());
                            }
                        }
                    }
                    mapEntry.add(newData);
                }

            }

        } finally {
            lock.releaseReadLock();
        }
    }    
  
    /**
     * Removes the stored entry equal to newData and appends newData. If nothing is stored under
     * the key, it stores newData as a fresh entry through addDataToList.
     */
    private void updateDataInList(DataDistLayerData newData) {
        try {
            lock.acquireReadLock();
            List<DataDistLayerData> mapEntry = dataMapByKey.get(newData.getKey());
            
            
            
            if (mapEntry != null) {
                synchronized (mapEntry) {
                    if (!mapEntry.remove(newData)) {
                        if (log.isFinestEnabled()) {
                            log.finest("updateData() failed to remove old data: " + newData.toString());
                            log.finest("updateData(" + newData.getKey() + ") contains " + mapEntry.size() + " elements; first is " + mapEntry.get(0).toString());
                        }
                    }
                
                    mapEntry.add(newData);
                }                
            } else {
                if (mapEntry == null) {
                    log.warn("updateData(" + newData.toString() + ") mapEntry is null, cannot update. Will store instead");
                }
                addDataToList(newData.getKey(), newData);
            }
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Causes the redundancy handler to flush its cache of redundancy info.
     */
    public void clearRedundancyCache() {
        // Passes straight through to the redundancy handler.
        redundancyHandler.clearRedundancyCache();
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }
    
    /**
     * After clearing, stores from recently dropped members are accepted again.
     */
    protected void clearBlackList() {
        if (log.isFineEnabled()) {
            log.fine("Clearing the black list now.");
        }
        blackList.clear();
    }
    
}
