/*
 * Holds one call's record (ids, start time, length, parties, dialog id, type and flags) with
 * setters for every field. equals and hashCode cover all twelve fields, so two logs are equal only
 * when every field agrees. isDuplicateCallLogByFieldEquality is a looser test for the same call
 * seen twice: it accepts matching remote ids with a shared dialog id, or with one dialog id
 * missing. toString formats the timestamp through one shared formatter under a lock.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.text.SimpleDateFormat;
import java.util.UUID;

/** 
 * Stores information about a specific call
 */
public class CallLog {
	
	/**
	 * unknown is the type the no-argument constructor assigns, so a default log never has a null
	 * type.
	 */
	public static enum CallLogType {
		unknown,
		outgoing,
		missed,
		answered,
		redirected;
	};
	
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so toString locks on this
	 * shared instance; any other code that formats with it needs the same lock.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
    protected UUID uuid;
    /**
     * Passed straight to DATE_FORMAT.format, which reads a Long as milliseconds since the epoch.
     */
    protected long timestamp;
    protected int duration;
    protected String localPartyId;
    protected String remotePartyId;
    
    /** AV extension of the remote party, if it exists */
    protected String remotePartyAvExt;
    
    /** Display name of the remote party, if it exists */
    protected String remotePartyName;
    
    protected String dialogId;
    protected CallLogType type; 
    protected boolean bridged;
    protected boolean privacy;
    /**
     * A nullable wrapper: both constructors that lack this argument leave it null, and hashCode
     * maps null to 0.
     */
    protected Boolean isGlobalMigrated;
	   
   /**
    * Chains to the eleven-argument constructor, so isGlobalMigrated stays null, the type is
    * unknown and all other references are null.
    */
   public CallLog() {
	 this(null, 0, 0, null, null, null, null, null, CallLogType.unknown, false, false);
   }
	
   public CallLog(UUID uuid, long timestamp, int duration, String localPartyId, 
			                String remotePartyId, String remotePartyAvExt, String remotePartyName, 
			                String dialogId, CallLogType type, boolean bridged, boolean privacy) {
	   this.uuid = uuid;
	   this.timestamp = timestamp;
	   this.duration = duration;
	   this.localPartyId = localPartyId;
	   this.remotePartyId = remotePartyId;
	   this.remotePartyAvExt = remotePartyAvExt;
	   this.remotePartyName = remotePartyName;
	   this.dialogId = dialogId;
	   this.type = type;
	   this.bridged = bridged;
	   this.privacy = privacy;
   }
   
   /**
    * Repeats every assignment instead of chaining, so a new field must be set in both full
    * constructors.
    */
   public CallLog(UUID uuid, long timestamp, int duration, String localPartyId, 
		                String remotePartyId, String remotePartyAvExt, String remotePartyName, 
		                String dialogId, CallLogType type, boolean bridged, boolean privacy, Boolean isGlobalMigrated) {
	   this.uuid = uuid;
	   this.timestamp = timestamp;
	   this.duration = duration;
	   this.localPartyId = localPartyId;
	   this.remotePartyId = remotePartyId;
	   this.remotePartyAvExt = remotePartyAvExt;
	   this.remotePartyName = remotePartyName;
	   this.dialogId = dialogId;
	   this.type = type;
	   this.bridged = bridged;
	   this.privacy = privacy;
	   this.isGlobalMigrated = isGlobalMigrated;
	}

public UUID getUUID() {
	return uuid;
}

public void setUUID(UUID uuid) {
	this.uuid = uuid;
}

public long getTimestamp() {
	return timestamp;
}

public void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
}

public int getDuration() {
	return duration;
}

public void setDuration(int duration) {
	this.duration = duration;
}

public String getLocalPartyId() {
	return localPartyId;
}

public void setLocalPartyId(String localPartyId) {
	this.localPartyId = localPartyId;
}

public String getRemotePartyId() {
	return remotePartyId;
}

public void setRemotePartyId(String remotePartyId) {
	this.remotePartyId = remotePartyId;
}

	public String getRemotePartyAvExt() {
		return remotePartyAvExt;
	}

	public void setRemotePartyAvExt(String remotePartyAvExt) {
		this.remotePartyAvExt = remotePartyAvExt;
	}
	
	public String getRemotePartyName() {
		return remotePartyName;
	}

	public void setRemotePartyName(String remotePartyName) {
		this.remotePartyName = remotePartyName;
	}

public String getDialogId() {
	return dialogId;
}

public void setDialogId(String dialogId) {
	this.dialogId = dialogId;
}

public CallLogType getType() {
	return type;
}

public void setType(CallLogType type) {
	this.type = type;
}

public boolean isBridged() {
	return bridged;
}

public void setBridged(boolean bridged) {
	this.bridged = bridged;
}

public boolean isPrivacy() {
	return privacy;
}

public void setPrivacy(boolean privacy) {
	this.privacy = privacy;
}

/**
 * Returns the wrapper as is; unboxing a null result into a boolean throws NullPointerException.
 */
public Boolean isGlobalMigrated() {
	return isGlobalMigrated;
}

public void setGlobalMigrated(Boolean isGlobalMigrated) {
	this.isGlobalMigrated = isGlobalMigrated;
}   

@Override
public int hashCode() {
	// Mixes the same twelve fields that equals compares, so equal logs hash alike; a null field
	// adds 0, and a boolean adds 1231 or 1237, the values Boolean.hashCode uses.
	final int prime = 31;
	int result = 1;
	result = prime * result + (bridged ? 1231 : 1237);
	result = prime * result
			+ ((dialogId == null) ? 0 : dialogId.hashCode());
	result = prime * result + duration;
	result = prime * result
			+ ((localPartyId == null) ? 0 : localPartyId.hashCode());
	result = prime * result + (privacy ? 1231 : 1237);
	result = prime * result
			+ ((remotePartyAvExt == null) ? 0 : remotePartyAvExt.hashCode());
	result = prime * result
			+ ((remotePartyId == null) ? 0 : remotePartyId.hashCode());
	result = prime * result
			+ ((remotePartyName == null) ? 0 : remotePartyName.hashCode());
	// Folds the long into an int by XOR of its high and low halves; for timestamp 2^32+5 the high
	// half is 1, and (2^32+5)^1 = 2^32+4 truncates to 4.
	result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
	result = prime * result + ((type == null) ? 0 : type.hashCode());
	result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
	result = prime * result + ((isGlobalMigrated == null) ? 0 : (isGlobalMigrated ? 1231 : 1237));
	return result;
}

@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	// Exact class comparison, so an instance of a subclass never equals a plain CallLog, in either
	// direction.
	if (getClass() != obj.getClass())
		return false;
	CallLog other = (CallLog) obj;
	if (bridged != other.bridged)
		return false;
	if (dialogId == null) {
		if (other.dialogId != null)
			return false;
	} else if (!dialogId.equals(other.dialogId))
		return false;
	if (duration != other.duration)
		return false;
	if (localPartyId == null) {
		if (other.localPartyId != null)
			return false;
	} else if (!localPartyId.equals(other.localPartyId))
		return false;
	if (privacy != other.privacy)
		return false;
	if (remotePartyAvExt == null) {
		if (other.remotePartyAvExt != null)
			return false;
	} else if (!remotePartyAvExt.equals(other.remotePartyAvExt))
		return false;
	if (remotePartyId == null) {
		if (other.remotePartyId != null)
			return false;
	} else if (!remotePartyId.equals(other.remotePartyId))
		return false;
	if (remotePartyName == null) {
		if (other.remotePartyName != null)
			return false;
	} else if (!remotePartyName.equals(other.remotePartyName))
		return false;
	if (timestamp != other.timestamp)
		return false;
	// The enum constants are singletons, so a reference comparison is enough here.
	if (type != other.type)
		return false;
	if (uuid == null) {
		if (other.uuid != null)
			return false;
	} else if (!uuid.equals(other.uuid))
		return false;
	if (isGlobalMigrated != other.isGlobalMigrated)
		return false;
	return true;
}

/**
 * Walks the same fields as equals but records what matched instead of returning early. uuid and
 * isGlobalMigrated are never compared, so two logs with different UUIDs can still count as
 * duplicates.
 */
public boolean isDuplicateCallLogByFieldEquality(Object obj) {
	boolean fullMatch = true;
	boolean sameDialogIdMatch = false;
	// Set only when exactly one side has a dialog id. When both are null this stays false, and
	// fullMatch is not lowered by the dialog id.
	boolean oneDialogIdIsNull = false;
	// Set only when both remote ids are non-null and equal; two null remote ids leave it false.
	boolean numbersMatch = false;
	boolean typesMatch = true;
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	CallLog other = (CallLog) obj;
	if (bridged != other.bridged)
		fullMatch = false;
	if (dialogId == null) {
		if (other.dialogId != null) {
			fullMatch = false;
			oneDialogIdIsNull = true;
		}
	} else if (other.dialogId != null) {
		if (!dialogId.equals(other.dialogId)) {
			fullMatch = false;
		}
		else {
			sameDialogIdMatch = true;
		}
	} else {
		oneDialogIdIsNull = true;
		fullMatch = false;
	}
	if (duration != other.duration)
		fullMatch = false;
	if (localPartyId == null) {
		if (other.localPartyId != null)
			fullMatch = false;
	} else if (!localPartyId.equals(other.localPartyId))
		fullMatch = false;
	if (privacy != other.privacy)
		fullMatch = false;
	if (remotePartyAvExt == null) {
		if (other.remotePartyAvExt != null)
			fullMatch = false;
	} else if (!remotePartyAvExt.equals(other.remotePartyAvExt))
		fullMatch = false;
	if (remotePartyId == null) {
		if (other.remotePartyId != null)
			fullMatch = false;
	} else if (!remotePartyId.equals(other.remotePartyId))
		fullMatch = false;
	else {
		numbersMatch = true;
	}
	if (remotePartyName == null) {
		if (other.remotePartyName != null)
			fullMatch = false;
	} else if (!remotePartyName.equals(other.remotePartyName))
		fullMatch = false;
	if (timestamp != other.timestamp)
		fullMatch = false;
	if (type != other.type) {
		fullMatch = false;
		typesMatch = false;
	}
	
	// Example: log A has remote "100", type missed and no dialog id; log B has remote "100", type
	// missed and dialog id "d1". They are duplicates even if their timestamps and durations
	// differ.
	if(numbersMatch && typesMatch && oneDialogIdIsNull) { //If we have the same numbers, type and one of the dialog ids is blank, it is probably the same call
		return true;
	}
	else if(numbersMatch && sameDialogIdMatch) { //If we have the same numbers and dialog ids, it is probably the same call
		return true;
	}
	else if(fullMatch) {
		return fullMatch;
	}
	
	return false;
}

/**
 * Returns a string representation of the Calllog useful for debugging
 */
@Override
public String toString() {
	String tmpTimestamp; 
	// Takes the formatter's lock only for the format call; the string concatenation after it runs
	// without the lock.
	synchronized(DATE_FORMAT) {
		tmpTimestamp = DATE_FORMAT.format(timestamp);
	}
	return "CallLog[uuid=" + uuid + ", timestamp=" + tmpTimestamp + ", "
			+ "duration=" + duration + ", localPartyId=" + localPartyId + ", "
			+ "remotePartyId=" + remotePartyId + ", remotePartyAvExt=" + remotePartyAvExt + ", "
			+ "remotePartyName=" + remotePartyName + ", dialogId=" + dialogId + ", "
			+ "type=" + type + ", bridged=" + bridged + ", privacy=" + privacy + ", isGlobalMigrated=" + isGlobalMigrated + "]";
}
  
}
