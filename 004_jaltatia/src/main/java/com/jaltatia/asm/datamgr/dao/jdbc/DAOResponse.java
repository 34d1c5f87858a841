package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.exceptions.DMException;

/**
 * This class is used to define a wrapper for responses that are returned from the thread pool
 * after completion
 */
class DAOResponse {
	/**
	 * The two constructors set only one field each. Callers test the exception first, because a
	 * null result alone does not signal failure.
	 */
	protected DMException exception = null;
	protected Object result = null;
		
	/**
	 * Construct a response to an asynchronous calling thread
	 * @param obj The resulting object of the operation
	 */
	public DAOResponse(Object obj) {
		this.result = obj;
	}
	
	/**
	 * Construct a response to an asynchronous calling thread
	 * @param ex The exception resulting from the operation
	 */
	public DAOResponse(DMException ex) {
		this.exception = ex;
	}
	
	/**
	 * Returns the result of the operation
	 * @return the result of the operation
	 */
	public Object getResult() { 
		return this.result; 
	}
	
	/**
	 * Returns the exception that resulted from the operation
	 * @return the exception that resulted from the operation
	 */
	public DMException getException() { 
		return this.exception; 
	}
}
