package com.jaltatia.asm.datamgr.dao.jdbc;

import java.util.Arrays;

/**
 * This class is used to define requests that are sent to the thread pool for execution
 */
class DAORequest {   
	/**
	 * The type decides the path in asyncExecuteRequest: queries go through the mapper, and updates
	 * return a DAOResult.
	 */
	public enum RequestType {REQUEST_QUERY, REQUEST_UPDATE};
	
	protected String request = null;
	/**
	 * Null means the statement has no parameter markers. Element i binds to marker i + 1.
	 */
	protected Object[] params = null;
	/**
	 * Set only for queries. The update constructors always leave it null.
	 */
	protected ResultSetMapper mapper = null;
	/**
	 * The default is overwritten by every constructor, so the type always matches whether a mapper
	 * was supplied.
	 */
	protected RequestType type = RequestType.REQUEST_QUERY;
	
	/**
	 * Constructs a DAO request for a query that uses replacement parameters
	 * @param request An SQL statement.
	 * @param params A list of parameters that correspond to the parameter markers in the request 
	 * @param rsMapper The result set mapper for the results of the query
	 */
	public DAORequest(String request, 
			          Object[] params,
			          ResultSetMapper rsMapper) {
		this.request = request;
		this.params = params;
		this.mapper = rsMapper;
		this.type = RequestType.REQUEST_QUERY;		
	}
	
	/**
	 * Constructs a DAO request for a query
	 * @param request An SQL statement.
	 * @param rsMapper The result set mapper for the results of the query
	 */
	public DAORequest(String request, ResultSetMapper rsMapper) {
		this.request = request;
		this.params = null;
		this.mapper = rsMapper;
		this.type = RequestType.REQUEST_QUERY;		
	}
	
	/**
	 * Constructs a DAO request for an update (insert, update, delete) that uses replacement parameters
	 * @param request An SQL statement.
	 * @param params A list of parameters that correspond to the parameter markers in the request 
	 */
	public DAORequest(String request, Object[] params) {
		this.request = request;
		this.params = params;
		this.mapper = null;
		this.type = RequestType.REQUEST_UPDATE;		
	}

	/**
	 * Constructs a DAO request for an update (insert, update, delete)
	 * @param request An SQL statement.
	 */
	public DAORequest(String request) {
		this.request = request;
		this.params = null;
		this.mapper = null;
		this.type = RequestType.REQUEST_UPDATE;		
	}

	/**
	 * Returns the SQL request string
	 * @return the SQL request string
	 */
	public String getRequest() {
		return request;
	}
	
	/**
	 * Returns the list of parameters for replacement parameter markers in the request
	 * @return the list of parameters for replacement parameter markers in the request
	 */
	public Object[] getParams() {
		return params;
	}

	/**
	 * Returns the request type
	 * @return the request type
	 */
	public RequestType getType() {
		return type;
	}
	
	/**
	 * Returns the result set mapper to use to process the results of the query
	 * @return the result set mapper to use to process the results of the query
	 */
	public ResultSetMapper getMapper() {
		return mapper;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for a parameterless request, so this never throws on a
		// null array.
		return "DAORequest [request=" + request + ", params="
				+ Arrays.toString(params) + ", mapper=" + mapper + ", type="
				+ type + "]";
	}
	
	
}
