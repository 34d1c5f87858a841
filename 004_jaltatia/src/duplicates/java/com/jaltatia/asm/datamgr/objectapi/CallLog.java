package com.jaltatia.asm.datamgr.objectapi;

import java.text.SimpleDateFormat;
import java.util.UUID;

/**
 * <p>
 * This object represents an entry in the user's call log and an entry in the
 * user's missed calls log.
 * </p>
 */
public class CallLog {
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
	 * synchronized on itself, as in toString. Any new use needs the same lock.
	 */
	public static final SimpleDateFormat	DATE_FORMAT	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * <p>
	 * This enumeration distinguishes the 5 types of call logs that can be
	 * kept.
	 * </p>
	 */
	public enum CallLogType {
		/** Not Available */
		unknown,
		/** Outgoing calls */
		outgoing,
		/** Missed calls */
		missed,
		/** Answered calls */
		answered,
		/** Redirected calls */
		redirected, }
	
	/** The call UUID */
	protected UUID			uuid;
	
	/** The time the call occurred */
	protected long			timestamp;
	
	/** The duration of the call */
	protected int			duration;
	
	/** The local party ID. */
	protected String		localPartyId;
	
	/** The remote party ID. */
	protected String		remotePartyId;
	
	/** The extension number of the remote party, if available. */
	protected String		remotePartyAvExt;
	
	/** The display name of the remote party, if available. */
	protected String		remotePartyName;
	
	/** The SIP dialog ID of the call */
	protected String		dialogId;
	
	/** This is the type of call log entry */
	protected CallLogType	type;
	
	/** Was the call bridged? */
	protected boolean		bridged;
	
	/** was the calling number privacy restricted? */
	protected boolean		privacy;
	
	/** Empty constructor. */
	public CallLog() {
		// Leaves uuid, the strings and dialogId null, and timestamp and duration zero, but sets
		// the type to unknown rather than null.
		this(null, 0, 0, null, null, null, null, null, CallLogType.unknown, false, false);
	}
	
	/**
	 * Populating constructor for a call log.
	 * 
	 * @param uuid
	 *            global identifier for the call
	 * @param timestamp
	 *            time of call
	 * @param duration
	 *            duration of call
	 * @param localPartyId
	 *            local party's URIs
	 * @param remotePartyId
	 *            remote party's URIs
	 * @param remotePartyAvExt
	 *            remote party's AvExt number
	 * @param remotePartyName
	 *            remote party's name.
	 * @param dialogId
	 *            SIP dialog ID
	 * @param type
	 *            call log entry type
	 * @param bridged
	 *            true if the call was a bridged call.
	 * @param privacy
	 *            true if the calling party was privacy restricted.
	 */
	public CallLog(final UUID uuid, final long timestamp, final int duration, final String localPartyId,
		final String remotePartyId, final String remotePartyAvExt, final String remotePartyName,
		final String dialogId, final CallLogType type, final boolean bridged, final boolean privacy) {
		
		super();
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
	 * @return the call UUID
	 */
	public UUID getUUID() {
		return uuid;
	}
	
	/**
	 * @param uuid
	 *            the call UUID to set
	 */
	public void setUUID(final UUID uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * The timestamp when the call was made/received.
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * The timestamp when the call was made/received.
	 * 
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}
	
	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(final int duration) {
		this.duration = duration;
	}
	
	/**
	 * @return the LocalUserId
	 */
	public String getLocalPartyId() {
		return localPartyId;
	}
	
	/**
	 * 
	 * @param localPartyId
	 *            the LocalUserId to set
	 */
	public void setLocalPartyId(final String localPartyId) {
		this.localPartyId = localPartyId;
	}
	
	/**
	 * @return the remotePartyId
	 */
	public String getRemotePartyId() {
		return remotePartyId;
	}
	
	/**
	 * @param remotePartyId
	 *            the remotePartyId to set
	 */
	public void setRemotePartyId(final String remotePartyId) {
		this.remotePartyId = remotePartyId;
	}
	
	/**
	 * @return the remotePartyAvExt
	 */
	public String getRemotePartyAvExt() {
		return remotePartyAvExt;
	}
	
	/**
	 * @param remotePartyAvExt
	 *            the remotePartyAvExt to set
	 */
	public void setRemotePartyAvExt(final String remotePartyAvExt) {
		this.remotePartyAvExt = remotePartyAvExt;
	}
	
	/**
	 * @return the remotePartyName
	 */
	public String getRemotePartyName() {
		return remotePartyName;
	}
	
	/**
	 * @param remotePartyName
	 *            the remotePartyName to set
	 */
	public void setRemotePartyName(final String remotePartyName) {
		this.remotePartyName = remotePartyName;
	}
	
	/**
	 * @return the dialogId
	 */
	public String getDialogId() {
		return dialogId;
	}
	
	/**
	 * @param dialogId
	 *            the dialogId to set
	 */
	public void setDialogId(final String dialogId) {
		this.dialogId = dialogId;
	}
	
	/**
	 * @return the type
	 */
	public CallLogType getType() {
		return type;
	}
	
	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(final CallLogType type) {
		this.type = type;
	}
	
	/**
	 * @return the bridged
	 */
	public boolean isBridged() {
		return bridged;
	}
	
	/**
	 * @param bridged
	 *            the bridged to set
	 */
	public void setBridged(final boolean bridged) {
		this.bridged = bridged;
	}
	
	/**
	 * @return the privacy
	 */
	public boolean isPrivacy() {
		return privacy;
	}
	
	/**
	 * @param privacy
	 *            the privacy to set
	 */
	public void setPrivacy(final boolean privacy) {
		this.privacy = privacy;
	}
	
	/**
	 * Uses exactly the fields equals compares, so equal logs always hash alike. Add a field to
	 * both methods or to neither. 1231 and 1237 are the values Boolean.hashCode gives for true and
	 * false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (bridged ? 1231 : 1237);
		result = prime * result + (dialogId == null ? 0 : dialogId.hashCode());
		result = prime * result + duration;
		result = prime * result + (localPartyId == null ? 0 : localPartyId.hashCode());
		result = prime * result + (privacy ? 1231 : 1237);
		result = prime * result + (remotePartyAvExt == null ? 0 : remotePartyAvExt.hashCode());
		result = prime * result + (remotePartyId == null ? 0 : remotePartyId.hashCode());
		result = prime * result + (remotePartyName == null ? 0 : remotePartyName.hashCode());
		// Folds the long into an int the way Long.hashCode does, by XOR of the high and low 32
		// bits. Timestamps 1 and 1L << 32 both add 1 here.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + (type == null ? 0 : type.hashCode());
		result = prime * result + (uuid == null ? 0 : uuid.hashCode());
		return result;
	}
	
	/**
	 * Uses getClass rather than instanceof, so a subclass instance never equals a plain CallLog. A
	 * null field matches only null.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final CallLog other = (CallLog) obj;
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
		if (type != other.type)
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	/**
	 * There are call logs that look exactly like each other. You can use this
	 * method in place of equals() to remove such duplicates.
	 * <ul>
	 * <li>We identify duplicate logs by comparing them field by field.
	 * <li>Logs with the same remote party and the same dialog ID are also
	 * duplicates.
	 * <li>Logs with the same remote party and type, where only one of them has
	 * a dialog ID, are also duplicates.
	 * </ul>
	 */
	public boolean isDuplicateCallLogByFieldEquality(final Object obj) {
		// identical tracks a full field match. callidIsNull is set only when exactly one of the
		// two logs has a dialogId. sameTypeAndMSId stays true only when the types match.
		boolean identical = true;
		boolean calllogOccursInSimilarLists = false;
		boolean callidIsNull = false;
		boolean sameDialogId = false;
		boolean sameTypeAndMSId = true;
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final CallLog other = (CallLog) obj;
		if (bridged != other.bridged)
			identical = false;
		
		if (dialogId == null) {
			if (other.dialogId != null) {
				identical = false;
				callidIsNull = true;
			}
		} else if (other.dialogId != null) {
			if (!dialogId.equals(other.dialogId))
				identical = false;
			else
				sameDialogId = true;
		} else {
			callidIsNull = true;
			identical = false;
		}
		
		if (duration != other.duration)
			identical = false;
		
		if (localPartyId == null) {
			if (other.localPartyId != null)
				identical = false;
		} else if (!localPartyId.equals(other.localPartyId))
			identical = false;
		
		if (privacy != other.privacy)
			identical = false;
		if (remotePartyAvExt == null) {
			if (other.remotePartyAvExt != null)
				identical = false;
		} else if (!remotePartyAvExt.equals(other.remotePartyAvExt))
			identical = false;
		
		// The remote parties count as the same only when both ids are non-null and equal. Two null
		// remotePartyIds never make logs duplicates under the looser rules below.
		if (remotePartyId == null) {
			if (other.remotePartyId != null)
				identical = false;
		} else if (!remotePartyId.equals(other.remotePartyId))
			identical = false;
		else
			calllogOccursInSimilarLists = true;
		
		if (remotePartyName == null) {
			if (other.remotePartyName != null)
				identical = false;
		} else if (!remotePartyName.equals(other.remotePartyName))
			identical = false;
		
		if (timestamp != other.timestamp)
			identical = false;
		
		if (type != other.type) {
			identical = false;
			sameTypeAndMSId = false;
		}
		
		// && binds tighter than ||, so this reads: (same remote party, same type, one dialogId
		// missing) or (same remote party, same dialogId) or every field equal. Example: two logs
		// for the same remotePartyId and type, one with dialogId "d1" and one with none, are
		// duplicates even if their timestamps and durations differ.
		return calllogOccursInSimilarLists && sameTypeAndMSId && callidIsNull || calllogOccursInSimilarLists
			&& sameDialogId || identical;
	}
	
	@Override
	public String toString() {
		String timeString;
		// The lock is held only for the format call, because DATE_FORMAT is shared by all
		// instances. The time is shown in the JVM's default time zone.
		synchronized (DATE_FORMAT) {
			timeString = DATE_FORMAT.format(timestamp);
		}
		return "CallLog[uuid=" + uuid + ", timestamp=" + timeString + ", duration=" + duration + ", localPartyId="
			+ localPartyId + ", remotePartyId=" + remotePartyId + ", remotePartyAvExt=" + remotePartyAvExt
			+ ", remotePartyName=" + remotePartyName + ", dialogId=" + dialogId + ", type=" + type + ", bridged="
			+ bridged + ", privacy=" + privacy + "]";
	}
	
}
