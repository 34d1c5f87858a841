package com.jaltatia.asm.datamgr.dao.jdbc;

import java.io.Serializable;

/**
 * This class will wrap the result of a database modification operation (insert, delete, update,
 * etc). It will contain a code describing the output, and will also contain the number of rows
 * affected in the operation
 * 
 *
 */
public class DAOResult implements Serializable {

	/**
	 * Changing this value stops instances serialized with the old value from deserializing.
	 */
	private static final long serialVersionUID = -8897726406515090556L;

	/**
	 * Define a set of statuses that can be returned from a database operation
	 */
	public enum Status {
		OKAY,
		EMPTY,
		NOTFOUND,
		FAIL
	}
	
	private Status status = Status.OKAY;
	/**
	 * This stays 0 unless the result was built from a row count, so status-only results report no
	 * rows.
	 */
	protected int count = 0;
	
	public DAOResult() {
		this.status = Status.OKAY;
	}

	/**
	 * Construct a database response with a given status
	 * @param status The database response status
	 */
	public DAOResult(Status status) {
		this.status = status;
	}
	
	/**
	 * Construct a database response with a row modification count. If the count is <= 0 then
	 * the status will be set to EMPTY.
	 * @param count The number of rows effected
	 */
	public DAOResult(int count) {
		this.count = count;
		// Zero rows gives EMPTY rather than OKAY, as with an UPDATE whose WHERE clause matched
		// nothing or a statement the driver reports as 0. Negative counts also give EMPTY.
		if (count <= 0) {
			this.status = Status.EMPTY;
		} else {
			this.status = Status.OKAY;
		}
	}
	
	/**
	 * Returns the number of rows affected by the operation
	 * @return the number of rows affected by the operation
	 */
	public int getCount() {
		return this.count;
	}
	
	/**
	 * Returns true if the status is EMPTY
	 * @return true if the status is EMPTY
	 */
	public boolean empty() {
		return (this.status == Status.EMPTY);
	}

	/**
	 * Returns true if the status is NOTFOUND
	 * @return true if the status is NOTFOUND
	 */
	public boolean notFound() {
		return (this.status == Status.NOTFOUND);
	}
	
	/**
	 * Returns true if the status is OKAY
	 * @return true if the status is OKAY
	 */
	public boolean okay() {
		return (this.status == Status.OKAY);
	}
	
	/**
	 * Returns true if the status is FAIL
	 * @return true if the status is FAIL
	 */
	public boolean failed() {
		return (this.status == Status.FAIL);
	}
	
	/**
	 * Set the operation status
	 * @param status the operation status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Get the operation status
	 * @return The operation status
	 */
	public Status getStatus() {
		return this.status;
	}
	
	@Override
	public String toString() {
		// Only the status name is printed; the row count is left out.
		return this.status.name();
	}
	
}
