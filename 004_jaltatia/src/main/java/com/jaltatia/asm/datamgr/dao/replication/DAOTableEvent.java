/*
 * A per-DAO view of a replication change. The bucket builds it from a DAOReplicationEvent and
 * passes it to each dependent DAO's queueUpdate. It keeps the primary key as a String and, when
 * numeric, also as a long, and takes its own copy of the column data.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import java.util.HashMap;
import java.util.Map;

public class DAOTableEvent {

	private String tableName;
	private DAOReplicationEvent.OperationType operation;
	/**
	 * Numeric form of the key; -1 when the string key does not parse as a long.
	 */
	private long key;
	private String objKey = null;

	private Map<String, String> tblEventData;

	public DAOTableEvent(DAOReplicationEvent evt) {
		this.tableName = evt.getPrimaryTable();
		this.operation = evt.getOperation();
		this.objKey = evt.getPrimaryKey();
		try {
			// Long.parseLong throws NumberFormatException for null as well as for non-numeric
			// text, so both give -1. Example: "42" gives 42, while "a7" gives -1 and objKey stays
			// "a7".
			this.key = Long.parseLong(this.objKey);
		} catch (NumberFormatException e) {
			this.key = -1L;
			// Not a long; the key is kept only as a String in objKey
		}
		// A copy, so later changes to the source event's map do not reach this event.
		this.tblEventData = new HashMap<String, String>(evt.getEventData());
	}

	/**
	 * Create an event for a table based on a long key.
	 * @param tableName
	 * @param operation
	 * @param key
	 */
	public DAOTableEvent(String tableName, DAOReplicationEvent.OperationType operation, long key) {
		this.tableName = tableName;
		this.operation = operation;
		// Both key forms agree, e.g. 42 and "42".
		this.objKey = Long.valueOf(key).toString();
		this.key = key;
		this.tblEventData = new HashMap<String, String>();
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public DAOReplicationEvent.OperationType getOperation() {
		return this.operation;
	}

	public void setOperation(DAOReplicationEvent.OperationType operation) {
		this.operation = operation;
	}

	/**
	 * Returns the long boxed; -1 for a non-numeric key.
	 */
	public Long getKey() {
		return this.key;
	}

	public void setKey(long key) {
		this.key = key;
		this.objKey = "" + key; // keep the String key in sync
	}

	// This is needed for event bucket to work with string keys
	public Object getObjKey() {
		return this.objKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + (int) (this.key ^ (this.key >>> 32));
		result = (prime * result) + ((this.objKey == null) ? 0 : this.objKey.hashCode());
		result = (prime * result) + ((this.operation == null) ? 0 : this.operation.hashCode());
		result = (prime * result) + ((this.tableName == null) ? 0 : this.tableName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		DAOTableEvent other = (DAOTableEvent) obj;
		if (this.key != other.key) return false;
		if (this.objKey == null) {
			if (other.objKey != null) return false;
		} else if (!this.objKey.equals(other.objKey))
			return false;
		if (this.operation != other.operation) return false;
		if (this.tableName == null) {
			if (other.tableName != null) return false;
		} else if (!this.tableName.equals(other.tableName)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "DAOTableEvent[tableName=" + this.tableName + ", operation=" + this.operation + ", key=" + this.key
				+ "]";
	}

	public String getTblEventtDataEntry(String repColName) {
		return this.tblEventData.get(repColName);
	}

	public Map<String, String> getTblEventData() {
		return this.tblEventData;
	}

}
