/*
 * A serializable record of one replicated row change: operation, primary table, primary key and a
 * map of column values. The bucket treats an event whose operation, table and key are all null as
 * a prompt to flush every DAO's queue. The listener builds such prompts with the no-argument
 * constructor.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DAOReplicationEvent implements Serializable {

	private static final long serialVersionUID = 6538707808854940262L;

	public static enum OperationType {
		INSERT, UPDATE, DELETE
	};

	private OperationType operation = null;
	private String primaryTable = null;
	private String primaryKey = null;
	/**
	 * Maps column name to value; a repeated column name replaces the earlier value.
	 */
	private Map<String, String> eventData = new HashMap<String, String>();

	public OperationType getOperation() {
		return operation;
	}

	public void setOperation(OperationType operation) {
		this.operation = operation;
	}

	public String getPrimaryTable() {
		return primaryTable;
	}

	public void setPrimaryTable(String primaryTable) {
		this.primaryTable = primaryTable;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public String toString() {
		return "DAOReplicationEvent[operation: " + operation + ", primTable: " + primaryTable + ", primKey: "
				+ primaryKey + ", eventData: " + eventData.toString() + "]";
	}

	public void setEventDataEntry(String repColName, String repColValue) {
		this.eventData.put(repColName, repColValue);
	}

	public Map<String, String> getEventData() {
		return eventData;
	}
}
