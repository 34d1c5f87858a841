/*
 * Carries one message through the data distribution layer: an optional destination member address,
 * a target application, an integer message type, a serializable payload and a priority flag.
 * Instances are built by one of several constructors or filled in through setters. Equality and
 * hashing both work on the string form, so the two stay consistent.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.Serializable;

public class DataDistLayerMessage implements java.io.Serializable {
	
	public enum TargetAppId {
		ADAPTATION,
		ASM_CALL_PROC_SERVLET,
		BANDWIDTH,
		BW_PREEMPTION,
		CALLADMCONTROL,
		CALLCOUNT,
		CALLRECONSTRUCTION_DDM,
		CALLRECONSTRUCTION,
		DEBUGGING,
		EVENTPROXY,
		INTERNAL,
		LIMBO_HANDLER,
		LOAD_BALANCER_UTILITIES,
		MGMT_REQ,
		MTCAGENT,
		REGISTRAR,
		REPLICATION,
		SIPMONITOR,
		SMCONSOLE,
		USER_COMMUNITY,
		USTORE_DB_EVENTS,
		DYN_SM_ASSIGN,
		PUSH_NOTIFICATION_DDM,
		PUSH_NOTIFICATION_SERVICE
	}
	
	private DataDistLayerMemberAddr host = null;
	private TargetAppId appId = DataDistLayerMessage.TargetAppId.INTERNAL;
	private int messageType;
	private Serializable payload;
	/**
	 * Stays false unless the four-argument constructor, the copy constructor or setIsHighPriority
	 * sets it.
	 */
	private boolean isHighPriority = false;
	
	private static final long serialVersionUID = 5602671847248981508L;

	/** Default Constructor */
	public DataDistLayerMessage() {
		// Overrides the INTERNAL field initializer, so a message built this way has a null target
		// app until setAppId is called.
		appId = null;
		messageType = 0;
		payload = null;
	}
	
	//Without destination Host address
	public DataDistLayerMessage(final TargetAppId pAppId, final int pMsgType, final Serializable pPayload) {
		super();
		appId = pAppId;
		messageType = pMsgType;
		payload = pPayload;
	}

    // Without destination Host address, with an explicit priority flag
    public DataDistLayerMessage(final TargetAppId pAppId, final int pMsgType,
            final Serializable pPayload, boolean pIsHighPriority) {
        super();
        appId = pAppId;
        messageType = pMsgType;
        payload = pPayload;
        isHighPriority = pIsHighPriority;
    }
    
    //Destination Host address given
	public DataDistLayerMessage(final DataDistLayerMemberAddr pHost, final TargetAppId pAppId, final int pMsgType, final Serializable pPayload) {
		super();
		host = pHost;
		appId = pAppId;
		messageType = pMsgType;
		payload = pPayload;
	}
	
	/** Copy Constructor */ 
	public DataDistLayerMessage (final DataDistLayerMessage pMsg) {
		super();
		host = pMsg.getHost();
		appId = pMsg.getAppId();
		messageType = pMsg.getMessageType();
		// Only the payload reference is taken, so the copy and the source share one payload object
		// and changes to it show through both.
		payload = pMsg.getPayload();
		isHighPriority = pMsg.isHighPriority();
	}

    public DataDistLayerMemberAddr getHost() {
		return host;
	}

	public TargetAppId getAppId() {
		return appId;
	}

	public int getMessageType() {
		return messageType;
	}

	public Serializable getPayload() {
		return payload;
	}

	public void setHost(DataDistLayerMemberAddr destination) {
		this.host = destination;
	}

	public void setAppId(TargetAppId appId) {
		this.appId = appId;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setPayload(Serializable payload) {
		this.payload = payload;
	}

    public boolean isHighPriority() {
        return isHighPriority;
    }

    public void setIsHighPriority(boolean isHighPriority) {
        this.isHighPriority = isHighPriority;
    }

    @Override
	public String toString() {
		// The priority flag is left out, so two messages that differ only in priority print the
		// same text.
		return ("DataDistLayerMessage[" + 
				"host=" + host + 
				", targetApp=" + appId +
				", messageType=" + messageType + 
				", payload=" + payload +
				"]");	
	}
	
	public boolean equals(Object obj) {
		if (obj == null ) {
			return false;
		} else if ( this == obj) {
			return true;
		} else if (!(obj instanceof DataDistLayerMessage)) {
			return false;
		} else {
			DataDistLayerMessage that = (DataDistLayerMessage) obj;
			// Fields are compared through their printed forms, with host and payload using their
			// own toString. Messages that differ only in isHighPriority are therefore equal.
			return this.toString().equals(that.toString());
		}
	}
	
	/**
	* The hash code is computed as if it were the result of calling 
	* toString().hashCode()
	**/
	@Override
	public int hashCode() {
		// Built on the same string as equals, so equal messages always get equal hash codes.
		return this.toString().hashCode();	
	}	
}
