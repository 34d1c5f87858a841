package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.List;

/*
 * An interface to interact with the group listener.
 */
public interface GroupCommListener {
	
	/**
	 * Hands a received query message to the implementing class, which processes its payload and returns 
	 * an object as the answer.
	 * @param message
	 * @param sourceAddr
	 * @return processed payload as an Object.
	 */
	public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr sourceAddr);
	
	/**
	 * Hands a received message to the implementing class. The implementing class should 
	 * process the message according to its type and the payload data present in the message.
	 * @param message
	 * @param sourceAddr
	 */
	public void receivedMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sourceAddr);



	/**
	 * Members arrive as native group library addresses. getDDLMemberFromAddress converts each one
	 * to a DataDistLayerMemberAddr.
	 */
	public void membershipChanged(String clusterName, List<Object>  members);
	
	/**
	 * Convert the provided native jgroups address to a DataDistLayerMemberAddr.
	 * @param jgroupsAddr
	 * @return DDLMemberAddr
	 */
	public DataDistLayerMemberAddr getDDLMemberFromAddress(Object jgroupsAddr);

}
