/*
 * Keeps a member's local cache of data lists, keyed by data key, and sends every write to the
 * cluster leader. Each write (store, update, remove) goes to the leader through myClusterGroup and
 * drops the local cache entry for its key. Reads look in the cache first, ask the leader on a miss
 * and cache a non-null answer. Internal messages from the leader invalidate or replace cache
 * entries, clear the cache, or set myClusterLeaderId. When no leader is known, DDLMessageSender
 * queues messages in savedIntraMessageQueue through saveIntraMessage. serviceSavedIntraMessages
 * sends them once a leader id arrives.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DDLIntraClusterMember extends DataDistLayerMember implements DDLDataManagerIntf  {
	private static Logger log = AsmLogger.getLogger(DDLIntraClusterMember.class);

	/**
	 * Stays null until saveIntraMessage first queues a message. Both methods that touch it are
	 * synchronized on this member.
	 */
	protected Queue<DataDistLayerMessage> savedIntraMessageQueue = null;
	
	/**
	 * A missing key means the leader must be asked. retrieveDataFromMap treats an entry holding an
	 * empty list as missing too.
	 */
	protected ConcurrentMap<Object, List<DataDistLayerData>> dataMapByKey = new ConcurrentHashMap<Object, List<DataDistLayerData>>();

	public DDLIntraClusterMember(String clusterName, String myType, DataDistLayerFactory ddlFactory) {
		super(clusterName, myType, ddlFactory);
		// myGroupType must be set before createGroup, because createGroup passes it to the factory
		// when it builds the group.
		myGroupType = GroupCommIntf.DDLGroupType.INTRA_SM_CLUSTER;      	
		createGroup();
	}

	@Override
	protected void createGroup() {
		// With no factory the method returns and myClusterGroup is not assigned here.
		if (ddlFactory == null) {
			log.info("Can't create group:  null ddlFactory");
			return;
		}
		myClusterGroup = ddlFactory.createGroupCommIntf( myClusterName, this, DDLUtilities.getManagementIP(), null, myGroupType );

		log.info("Created DataDistLayerMember for cluster name " + myClusterName);		
	}

	public void sendMessage(DataDistLayerMemberAddr member,
			DataDistLayerMessage message) throws DDLException {
		// Passing false keeps this send inside the cluster. An address in another cluster is
		// routed to this cluster's leader, or queued when there is no leader.
		DDLMessageSender.sendMessage(member, message, false);		
	}
	
    public void multicastMessage(DataDistLayerMessage message, boolean isSynchronous) {
      if( log.isFinestEnabled() ) {
        log.finest("DataDistLayer leader broadcasting message: " + message.toString() );
      }                 
      myClusterGroup.multicastMessage(message, isSynchronous);
    }

	public Object queryHost( DataDistLayerMemberAddr member, DataDistLayerMessage message, int timeout ) {
		return DDLMessageSender.queryHost( member, message, timeout, false );
	}

	public void storeData(DataDistLayerData data, boolean messageFromPeer) {
		// The payload is the data object itself. The leader receives it only when a leader id is
		// known; otherwise nothing is sent or queued, but the cache entry is still removed below.
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     12, data);
		if( myClusterLeaderId != null )
			myClusterGroup.sendMessage(myClusterLeaderId, message);
		
      if( log.isFinestEnabled() ) {
        log.finest("DataDistCluster sent saveData to leader: " + data.toString() );
        log.finest("Invalidating local cache for: " + data.getKey().toString() );
      }
      
      // Dropping the entry makes the next retrieveDataByKey ask the leader, so it does not return
      // the value held before this write.
      dataMapByKey.remove( data.getKey() );
	}

	public void updateData(DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     13, null);

		// The payload is a two-element list, oldData then newData. Only the entry under oldData's
		// key is invalidated.
		List<Object> tempList = new ArrayList<Object>();
		tempList.add( oldData );
		tempList.add( newData );

		message.setPayload( (Serializable) tempList );
		if( myClusterLeaderId != null )
			myClusterGroup.sendMessage(myClusterLeaderId, message);
		
      if( log.isFinestEnabled() ) {
        log.finest("DataDistCluster sent updateData to leader, oldData: " + oldData.toString() + " newData: " + newData.toString() );
        log.finest("Invalidating local cache for: " + oldData.getKey().toString() );
      }
		
      dataMapByKey.remove( oldData.getKey() );
	}

	public void updateDataByKey(DataDistLayerData oldData, DataDistLayerData newData, boolean messageFromPeer, boolean updatedByRef, boolean pushData) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     27, null);

		// Only newData goes in the one-element payload list, and the cache entry under newData's
		// key is the one dropped.
		List<Object> tempList = new ArrayList<Object>();
		tempList.add( newData );

		message.setPayload( (Serializable) tempList );
		if( myClusterLeaderId != null )
			myClusterGroup.sendMessage(myClusterLeaderId, message);
		
      if( log.isFinestEnabled() ) {
        log.finest("DataDistCluster sent updateData to leader, new data key: " + newData.getKey() + " newData: " + newData.toString() );
        log.finest("Invalidating local cache for: " + newData.getKey().toString() );
      }
		
      dataMapByKey.remove( newData.getKey() );
	}

	public void removeData(DataDistLayerData data, boolean messageFromPeer) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     7, data);
		if( myClusterLeaderId != null )
			myClusterGroup.sendMessage(myClusterLeaderId, message);
		
      if( log.isFinestEnabled() ) {
    	  log.finest("DataDistCluster sent removeData to leader: " + data.toString() );
          log.finest("Invalidating local cache for: " + data.getKey().toString() );
      }
      
      dataMapByKey.remove( data.getKey() );	
	} 

	public void removeDataByKey(DataDistLayerData data, boolean messageFromPeer) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     9, new DataDistLayerData( data.getKey(), data.getUserCommId()) );
		if( myClusterLeaderId != null )
			myClusterGroup.sendMessage(myClusterLeaderId, message);
		
      if( log.isFinestEnabled() ) {
    	  log.finest("DataDistCluster sent removeData to leader: " + data.toString() );
          log.finest("Invalidating local cache for: " + data.getKey().toString() );	  
      }
      
      dataMapByKey.remove( data.getKey() );
	}	

	public List<DataDistLayerData> retrieveDataByKey(DataDistLayerDataKey key) {
		// On a cache hit the cached list instance itself is returned. For example, the first call
		// for key K misses, the leader returns [d1], and [d1] is stored. Later calls return [d1]
		// from the cache until a write or a leader message removes K.
		List<DataDistLayerData> list = retrieveDataFromMap(key);
		if( list == null ) {
			DataDistLayerMessage message = 
				new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                         2 ,  key );

			list = (List<DataDistLayerData>) queryLeader(message);
			
            if( log.isFinestEnabled() ) {
              log.finest("leader returned data: " + list);
            }
			
            // A null answer is not cached. An empty list is stored, but retrieveDataFromMap treats
            // it as a miss, so the leader is asked again next time.
            if( list != null )
                dataMapByKey.put( key, list);

			
		} else {
          if( log.isFinestEnabled() ) {
            log.finest("returning data from local cache, key: " + key + " data: " + list);
          }
        }
		
		return list;
	}

	public List<DataDistLayerData> retrieveDataByMatchingKey(DataDistLayerDataKey key) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     14 ,  key );
		
	    // Matching-key results are never cached; each call goes to the leader.
	    List<DataDistLayerData> list = (List<DataDistLayerData>) queryLeader(message);
	    
        if( log.isFinestEnabled() ) {
          log.finest("leader returned matching data: " + list);
        }
				
		return list;
	}

	public List<DataDistLayerData> retrieveDataByHost(DataDistLayerMemberAddr hostId) {
		DataDistLayerMessage message = 
			new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL,
                                     1, hostId);
		
		// The query goes straight to myClusterLeaderId through the group, even when that id is
		// null.
		List<DataDistLayerData> list = (List<DataDistLayerData>) myClusterGroup.queryTheHost( myClusterLeaderId, message );
		
        if( log.isFinestEnabled() ) {
          log.finest("retrieveDataByHost returning data: " + list);
        }
		
		return list;
	}

	/**
	 * 
	 * Clears the leader id when the leader has left the group.
	 * 
	 **/
	public void membershipChanged(String clusterName, List<Object> newMembers) {
		// The base class updates its membership first; after that, this member checks whether the
		// leader is still present.
		super.membershipChanged(clusterName, newMembers);
		
		if( myClusterLeaderId != null && !newMembers.contains( myClusterLeaderId) ) {
			log.info("Leader " + myClusterLeaderId + " left the group");
			// With no leader id, writes are not sent. Sends routed through DDLMessageSender are
			// queued until a type 11 message sets a new id.
			myClusterLeaderId = null;
		}
		
	}
	
	public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
		DataDistLayerMemberAddr destination = message.getHost();
      
		// A query addressed to another member is forwarded to that member instead of being
		// answered here.
		if( destination != null && !destination.equals( getMyId() ) ) {
          if( log.isFinestEnabled() ) {
            log.finest("forwarding query intended for " + destination);
          }
          return queryHost( destination, message );
		} else {
	      if(message.getAppId() == DataDistLayerMessage.TargetAppId.INTERNAL) {
	          switch (message.getMessageType()) {
		        //DDL internal message types
				case 1:
				case 3:
	        	case 15:
					// These types are answered by the leader, not by this member.
					return queryLeader(message);
				case 2:
					// lookup in the local cache by key
					Serializable newPayload = message.getPayload();
					DataDistLayerDataKey key = (DataDistLayerDataKey) newPayload;
					
					// Answered only from the local cache: null when the key is missing or maps to
					// an empty list.
					return retrieveDataFromMap(key);
				case 4:
		             if( log.isFinestEnabled() ) {
		                 log.finest("GET_KEY_MAP returning " + dataMapByKey);
		               }
					// The live cache map itself is returned, so the caller sees later changes to
					// it.
					return dataMapByKey;               	
				case 14:
					return retrieveDataByMatchingKey((DataDistLayerDataKey) message.getPayload());

	            default:
	            	break;
	          }
	      }
      
          // Non-internal messages and unhandled internal types go to the base class.
          return super.handleQuery(message, srcMember);		
		}			
	}	


	protected void processInternalMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sender) throws DDLException {
 
		switch (message.getMessageType()) {
			// Types 7, 12 and 13 are ignored here and not passed to the base class.
			case 7: break;
			case 12: break;
			case 13:  break;
			case 5:
				// invalidate the local cache
		        Serializable payload2 = message.getPayload();
		        DataDistLayerDataKey key = null;
		        List<DataDistLayerData> pushedList = null;
		        DataDistLayerData data = null;
		        
		        // The payload has three forms. A list removes every listed key. A single data
		        // object replaces its key's entry with a one-element list. Anything else is cast
		        // to a key, and that key is removed.
		        if( payload2 instanceof List<?> ) {
		          pushedList = (List<DataDistLayerData>) payload2;
		          for( DataDistLayerData d : pushedList ) {
		            dataMapByKey.remove(  d.getKey() );
		          }
		        } else if( payload2 instanceof DataDistLayerData ) {
		          data = (DataDistLayerData) payload2;
		          key = data.getKey();

		          List<DataDistLayerData> newList = new ArrayList<DataDistLayerData>();	          
		          newList.add( data );

		          // Data pushed from the leader is cached directly, so the next read for this key
		          // needs no query.
		          dataMapByKey.put( key, newList );		          
		        } else {
		          // Any other payload type makes this cast throw ClassCastException.
		          key = (DataDistLayerDataKey) payload2;
		          dataMapByKey.remove( key );
		        }
		        
		        if( log.isFinestEnabled() ) {
		          // The key stays null only in the list branch.
		          if( key != null ) {
		            log.finest("DataDistCluster leader invalidated cache for: " + key.toString() );
		          } else {
		            log.finest("DataDistCluster leader invalidated cache for a bulk list.");	              
		          }
		        }
		        break;
			case 6:       
				log.warn("Received a REMOVE_ALL_DATA message");
				dataMapByKey.clear();
				break;
			case 11:
				// The payload becomes the leader id. Queued messages are then sent to it, oldest
				// first.
				myClusterLeaderId = message.getPayload();
				log.info("got a DDL SET_LEADER_ID: " + myClusterLeaderId);
				serviceSavedIntraMessages(); //try to service anything that got queued because no leader
				break;
			case 8:
	            // Types 8 and 9 are passed on to the leader when one is known; otherwise they are
	            // dropped.
	            if( myClusterLeaderId != null ) {
	                myClusterGroup.sendMessage(myClusterLeaderId, message);
	            }
	            break;
			case 9:
	            if( myClusterLeaderId != null ) {
	                myClusterGroup.sendMessage(myClusterLeaderId, message);
	            }					
				break;
			default:
				super.processInternalMessage(message, sender);
				break;                	
		}      
	}
	
	/**
	 * The message is kept for later delivery, and a DDLException is thrown anyway, so the caller's
	 * send still fails at once.
	 */
	protected synchronized void saveIntraMessage(DataDistLayerMessage msg) throws DDLException {
		if (savedIntraMessageQueue == null) {
			savedIntraMessageQueue = new LinkedBlockingQueue<DataDistLayerMessage>();
		}
		
		savedIntraMessageQueue.add(msg);
		throw new DDLException("Unable to send message - leaderId == null");		
	}
	
	protected synchronized void serviceSavedIntraMessages() {
		// Nothing is sent until both a leader id and a queue exist. poll runs until the queue is
		// empty, and synchronized stops saveIntraMessage from adding messages while the queue is
		// drained.
		if (myClusterLeaderId != null && savedIntraMessageQueue != null) {
			log.info("Servicing queued messages due to leader being down.");
			DataDistLayerMessage msg = null;
			int count = 0;
			while ((msg = savedIntraMessageQueue.poll()) != null) {
				if (log.isFinestEnabled()) {
					log.finest("Processing " + ++count);
				}
				myClusterGroup.sendMessage(myClusterLeaderId, msg);
			}
		}
	}
	
	public DataDistLayerMemberAddr getLeaderAddr() {
		// The leader id can be null here, for example after the leader has left the group.
		return new DataDistLayerMemberAddr(myClusterName, myClusterLeaderId);
	}	
	
	protected List<DataDistLayerData> retrieveDataFromMap(Object key) {
		List<DataDistLayerData> list = dataMapByKey.get( key );
		
		// Both a missing key and an empty list give null, so callers only test for null.
		if( list == null || list.size() == 0 ) {
			return null;
		}
		
		return list;
	}

	/**
  	* Release resources consumed by this object.
  	*/	
	public void destroy() {
		super.destroy();
		// A fresh map replaces the old one rather than clearing it, so a map handed out earlier by
		// handleQuery keeps its old contents.
		dataMapByKey = new  ConcurrentHashMap<Object, List<DataDistLayerData>>();
	}


}
