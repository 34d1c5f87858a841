/*
 * Routes DDL messages and queries between the intra-cluster member and the inter-cluster member,
 * both held in static fields set by setIntraMember and setInterMember. sendMessage and queryHost
 * take the same path. An address in this member's cluster goes directly through the intra group.
 * Otherwise, when canSendToInter is true, the address goes to the inter group, either directly
 * when the cluster name matches or to the inter member whose IP address matches the cluster name.
 * In every other case it goes to the intra leader. sendInterClusterMessage converts data keys for
 * targets that fail the DDLUtilities support check. queryOtherMember passes a query from one
 * member to the other.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DDLMessageSender {
  /**
   * Shared by every caller. Before sendMessage or queryHost runs, intraMember must be set, and
   * interMember must be set before any inter route is taken; otherwise a NullPointerException
   * follows.
   */
  protected static DDLInterClusterMember interMember = null;
  protected static DDLIntraClusterMember intraMember = null;
  
  private static Logger log = AsmLogger.getLogger(DDLMessageSender.class);

  protected static void sendMessage(DataDistLayerMemberAddr member,
                                    DataDistLayerMessage message, boolean canSendToInter) throws DDLException {

    // The target is stamped on the message so that a receiver's handleQuery can forward it if it
    // lands on the wrong member.
    message.setHost(member);
    String clusterName = member.getClusterName();
    
    if (intraMember.myClusterName.equals(clusterName)) {

      if (intraMember.myClusterGroup != null) {
    	  intraMember.myClusterGroup.sendMessage(member.getHostId(), message);
      }
    } else {
    	// sending to the inter group using the cluster name from the address
      if (canSendToInter) {
    	  
        // When the cluster name equals the inter group's own name, the target host id is used as
        // it stands.
        if (interMember.myClusterName.equals(clusterName)) {
          if (interMember.myClusterGroup != null) {
            if (!sendInterClusterMessage(member, message))
              log.error("Failed sending " + message + " to " + member + " due to interoperation conversion problems." );
          }
        } else { // sending to the inter member whose ip address matches the cluster name
          // The cluster name is compared with each inter member's IP address. The first match
          // receives the message and the method returns, so later matches are ignored.
          for (Iterator<DataDistLayerMemberAddr> iterator = interMember.getMembers().iterator(); iterator.hasNext();) {
        	  
        	  DataDistLayerMemberAddr address = iterator.next();
            String curClusterName = address.getIpAddress();
            if( IPAddress.areEqual( curClusterName, clusterName ) ) {
              if (interMember.myClusterGroup != null ) {
                if (!sendInterClusterMessage(address, message))
                  log.error("Failed sending " + message + " to " + member + " due to interoperation conversion problems." );
              }
              
              return;
            }
          }
          // Reaching this point means no inter member matched, and the message is not sent.
          if (log.isFinerEnabled()) {
            log.error("Failed to send " + message + " to leader for " + member);
          }
        }
      } else {
	    	// Without inter routing, a message for another cluster goes to the intra leader. With
	    	// no leader, saveIntraMessage queues it and throws DDLException, which propagates to
	    	// the caller.
	    	if (intraMember.myClusterLeaderId  != null && intraMember.myClusterGroup != null) {

	    		intraMember.myClusterGroup.sendMessage(intraMember.myClusterLeaderId, message);
	    	} else {
	    		intraMember.saveIntraMessage(message);
	    	}
      }
    }
  }

  protected static Long getAsmCommProfileId(String commProfileSetId) {
      // A non-numeric id such as "abc" gives null. "42" is parsed to 42L and converted by
      // DDLUtilities.
      try {
          return DDLUtilities.getAsmCommProfileId(Long.parseLong(commProfileSetId));
      } catch (NumberFormatException e) {
          return null;
      }
  }
  
  protected static boolean sendInterClusterMessage(final DataDistLayerMemberAddr target, final DataDistLayerMessage message) {
	  // Only internal messages may need key conversion; others are sent unchanged.
	  if (DataDistLayerMessage.TargetAppId.INTERNAL != message.getAppId()) {
		  interMember.myClusterGroup.sendMessage(target.getHostId(), message);
		  return true;
	  }
	  
	  List<DataDistLayerData> list =  null;
	  DataDistLayerData data = null;
	  DataDistLayerDataKey key = null;
	  Long asmId = null;

	  switch (message.getMessageType()) {
	  case DDLInternalMessages.REMOVE_DATA:
	  case DDLInternalMessages.UPDATE_DATA:
	  case DDLInternalMessages.STORE_DATA: 
		  // older SMs expect AsmCommProfile ids as keys
		  if (!DDLUtilities.supportsCommProfileSetIdBasedDDL(target)) {
			  list =  null;
			  final List<DataDistLayerData> sendList = new ArrayList<DataDistLayerData>();
			  // A list payload or a single data payload is normalised to a list. Any other payload
			  // leaves list null, and the message is sent unchanged.
			  if (message.getPayload() instanceof List<?>) {
				  list = (List<DataDistLayerData>)message.getPayload();
			  } else if (message.getPayload() instanceof DataDistLayerData) {
				  list = new ArrayList<DataDistLayerData>();
				  list.add((DataDistLayerData)message.getPayload());
			  }
			  if (list != null) {
				  for (DataDistLayerData item : list) {
					  data = item;
					  key = item.getKey();
					  
					  // Only the URE_CONTACTS and URE_SUBSCRIPTIONS categories are converted;
					  // other items are added as they are.
					  if (key.getKeyCategory() == DataDistLayerDataKey.Category.URE_CONTACTS || 
							  key.getKeyCategory() == DataDistLayerDataKey.Category.URE_SUBSCRIPTIONS) {
						  asmId = getAsmCommProfileId(key.getKeyValue());
						  if (asmId == null) {
							  log.error("Sending DDL Data to older SM that used AsmCommProfile ID as key, but couldn't convert to CommProfileSet ID. Discarding data: " + item);
							  // An item whose key cannot be converted is dropped, and the
							  // remaining items are still sent.
							  continue;
						  }
						  
						  if (log.isFinestEnabled()) {
							  log.finest("Converting " + key.getKeyCategory() +   " key from " + key.getKeyValue() + " to " + asmId + " before sending to SM with version " + target.getMemberVersion());
						  }
						  
						  // A new DataDistLayerData is built from the item, and the converted id
						  // is written as its key value.
						  data = new DataDistLayerData(data);
						  data.getKey().setKeyValue(Long.toString(asmId));
						  if (data.getKey().getKeyCategory() == DataDistLayerDataKey.Category.URE_SUBSCRIPTIONS) {
							  // Subscription entries also carry the converted id as their data.
							  data.setData(asmId);
						  }
						  
					  }
					  sendList.add(data);
				  }
				  if (sendList.isEmpty()) {
					  // When every item was dropped, nothing is sent, and false makes the caller
					  // log an error.
					  return false;
				  }
				  // One surviving item is sent as a single object, so a one-element list payload
				  // is sent as a single object. For example, a list holding a contact keyed "42"
				  // and one other item is sent as a two-element list with "42" replaced by its
				  // converted id.
				  if (sendList.size() == 1) {
					  message.setPayload(sendList.get(0));
				  } else {
					  message.setPayload((Serializable) sendList);
				  }
			  }
		  }
		  break;		  
		default:
			break;
	  }
	  interMember.myClusterGroup.sendMessage(target.getHostId(), message);
	  return true;

  }

  /**
   * Sends a query to the given member and returns its reply.
   * @param member the member to query
   * @param message the query message
   * @param timeout the time to wait for the reply
   * @param canSendToInter whether the query may go to the inter-cluster group
   * @return the reply, or null if the query couldn't be sent
   */
  protected static Object queryHost( DataDistLayerMemberAddr member, DataDistLayerMessage message, int timeout, boolean canSendToInter ) {
    message.setHost( member );
    String clusterName = member.getClusterName();

    if (intraMember.myClusterName.equals(clusterName)) {

      // A null reply here means no group existed, not that the host answered null.
      if (intraMember.myClusterGroup == null) 
        return null;

      // send message and wait for response to make sure that message has been delivered
      return intraMember.myClusterGroup.queryTheHost(member.getHostId(), message, timeout);

    } else {
      if (canSendToInter) {

        if (interMember.myClusterName.equals(clusterName)) {

          if (interMember.myClusterGroup == null)
            return null;

          return interMember.myClusterGroup.queryTheHost(member.getHostId(), message, timeout);
        } else {

          // The IP address is matched as in sendMessage. The first inter member that matches is
          // queried.
          for (Iterator<DataDistLayerMemberAddr> iter = interMember.getMembers().iterator(); iter.hasNext();) {

        	  DataDistLayerMemberAddr address =  iter.next();
            String curClusterName = address.getIpAddress();
            if( IPAddress.areEqual( curClusterName, clusterName ) ) {
              if (interMember.myClusterGroup == null)
                return null;

              return interMember.myClusterGroup.queryTheHost(address.getHostId(), message, timeout);
            }
          }

          if (log.isFinerEnabled()) {
            log.finer("Failed to send query " + message + " to leader for "+ member);

          }
        }
      } else {

	    	if (intraMember.myClusterGroup == null)
	            return null;

          // Without inter routing, the intra leader answers, even when myClusterLeaderId is null.
          return intraMember.myClusterGroup.queryTheHost(intraMember.myClusterLeaderId, message, timeout);
      }
    }
    // Reached only when inter routing was allowed but no inter member matched.
    return null;
    
  }

  protected static Object queryOtherMember(GroupCommIntf.DDLGroupType type, DataDistLayerMessage message) {
    // A query from the inter group is answered by the intra member with the inter member's id as
    // source. This path needs interMember set as well.
    if (type == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER) {

      if (log.isFinestEnabled()) {
        log.finest("queryOtherMember: Querying the intra member leader.");
      }
      return intraMember.handleQuery(message, interMember.getMyId());
    } else if (interMember != null){
      if (log.isFinestEnabled()) {
        log.finest( "queryOtherMember: Querying the inter member");
      }     
      // Otherwise the inter member answers, if it is set. When it is not, the result is null.
      return interMember.handleQuery(message, intraMember.getMyId());
    }
    return null;
  }

  public static void setIntraMember(DDLIntraClusterMember intraMbr) {
    intraMember = intraMbr;
  }

  public static void setInterMember(DDLInterClusterMember interMbr) {
    interMember = interMbr;
  }
}
