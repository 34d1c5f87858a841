/*
 * Holds one serializable message for the data distribution layer. It carries a target application
 * id, an integer message type, a serializable payload, an optional host address and a
 * high-priority flag. Constructors and setters fill these fields. Both equals and hashCode work on
 * the toString text, so they always agree with each other.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;

public class DataDistLayerMessage implements Serializable{
	
	private static final long serialVersionUID = 5602671847248981508L;
	
	public enum TargetAppId {ADAPTATION, ASM_CALL_PROC_SERVLET, BANDWIDTH, BW_PREEMPTION, CALLADMCONTROL, 
									CALLCOUNT, CALLRECONSTRUCTION_DDM, CALLRECONSTRUCTION, DEBUGGING, EVENTPROXY, 
									INTERNAL, LIMBO_HANDLER, MGMT_REQ, MTCAGENT, REGISTRAR, REPLICATION, 
									SIPMONITOR, SMCONSOLE, USER_COMMUNITY, USTORE_DB_EVENTS}
	
	/**
	 * This flag is not part of toString, so it never affects equals or hashCode. Only the
	 * constructor that takes a boolean and setIsHighPriority can change it from false.
	 */
	private boolean isHighPriority = false;
	
	
	/**
	 * This stays null unless it is passed to the host constructor, copied from another message, or
	 * set later. In that case toString prints host=null.
	 */
	private DataDistLayerMemberAddr host = null;
	private TargetAppId appId = TargetAppId.INTERNAL;
	private  int messageType;
	private Serializable payload;

	
    public DataDistLayerMessage(){
    	
    	this.host = null;
    	appId = null;
    	this.messageType = 0;
    	this.payload = null;
    	
    }

    public DataDistLayerMessage(TargetAppId appId, int messageType, Serializable payload){
    	
    	this.host = null;
    	this.appId = appId;
    	this.messageType = messageType;
    	this.payload = payload;
    	
    }

    public DataDistLayerMessage(TargetAppId appId, int messageType, Serializable payload, boolean isHighPriority){
    	
    	this.host = null;
    	this.appId = appId;
    	this.messageType = messageType;
    	this.payload = payload;
    	this.isHighPriority = isHighPriority;
    }

    public DataDistLayerMessage(DataDistLayerMemberAddr host , TargetAppId appId, int messageType, Serializable payload){
    	
    	this.host = host;
    	this.appId = appId;
    	this.messageType = messageType;
    	this.payload = payload;
    	
    }
    

	/**
	 * Copies references, so the copy shares the same host and payload objects. isHighPriority is
	 * not carried over, so the copy starts at false. A null argument throws NullPointerException.
	 */
	public DataDistLayerMessage(DataDistLayerMessage message) {
		this.host = message.getHost();
    	this.appId = message.getAppId();
    	this.messageType = message.getMessageType();
    	this.payload = message.getPayload();
	}

	/**
	 * @return the host
	 */
	public DataDistLayerMemberAddr getHost() {
		return host;
	}

	/**
	 * @return the targetApp
	 */
	public TargetAppId getAppId() {
		return appId;
	}

	/**
	 * @return the messageType
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * @return the payload
	 */
	public Serializable getPayload() {
		return payload;
	}

	/**
	 * @param destination the host to set
	 */
	public void setHost(DataDistLayerMemberAddr destination) {
		this.host = destination;
	}

	/**
	 * @param appId the targetApp to set
	 */
	public void setAppId(TargetAppId appId) {
		this.appId = appId;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(Serializable payload) {
		this.payload = payload;
	}
	
	/**
	 * @return high priority
	 */
	public boolean isHighPriority() {
		return isHighPriority;
	}
	/**
	 * @param highPriority the highPriority to set
	 */
	public void setIsHighPriority(boolean highPriority) {
		this.isHighPriority = highPriority;
	}


    /**
     * Leaves out isHighPriority and shows the payload through its own toString. Equality and
     * hashing are built on this text.
     */
    public String toString(){
        return "DataDistLayerMessage[" +                 
                "host=" + this.host +
                ", targetApp=" + this.appId + 
                ", messageType=" + this.messageType +
                ", payload=" + this.payload +
            "]";
    }   
    
    public boolean equals(Object obj) {
        if (obj == null) { 
        	return false;
        } else if (this == obj) {
        	return true;
        } else if (!(obj instanceof DataDistLayerMessage)) {
        	return false;
        } else {
        	DataDistLayerMessage that = (DataDistLayerMessage) obj;
        	
        	// Two messages are equal when their text forms match: same host, app id, type and
        	// payload text. For example, messages that differ only in priority compare equal, and
        	// so do distinct payload objects that print the same.
        	return this.toString().equals(that.toString());
        }
    }
    
    /**
     * Hashes the same text that equals compares, so equal messages always get equal hash codes.
     */
    public int hashCode() {
        
        return this.toString().hashCode();
    }

}
