/*
 * Base for a set of prepared statements on one table. Subclasses turn each enum value into CQL,
 * and this class caches the prepared result per keyspace and per type, guarded by the instance
 * lock. On the first request for a pair, getPreparedStatement calls prepareStatement, which uses
 * one of the prepareQuery forms to fill in the keyspace and prepare through the dao. clearMap
 * drops every cached statement, so later requests prepare again.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.PreparedStatement;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class PreparedStatements<E extends Enum<E>> {

    private final Logger log = AsmLogger.getLogger(PreparedStatements.class);
	
	/**
	 * Needed to construct the EnumMap for each keyspace.
	 */
	private final Class<E> enumType;
	
	protected SessionDAO dao;
	//Prepared statements cached per keyspace and query type
	protected Map<UserStoreKeyspace, EnumMap<E, PreparedStatement>> keyspaceMap = new HashMap<UserStoreKeyspace, EnumMap<E, PreparedStatement>>();
	
	public PreparedStatements(Class<E> enumType, SessionDAO dao) {
		this.enumType = enumType;
		this.dao = dao;
	}
	/**
	 * Must return a statement prepared for keyspaceBuilder's keyspace, or for the fixed one in the
	 * query text when the builder is null.
	 */
	protected abstract PreparedStatement prepareStatement(E queryType, UserStoreKeyspaceBuilder keyspaceBuilder)
			throws DMException;
	
	protected PreparedStatement prepareQuery(String query, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
    final String fcn_name ="prepareQuery";

	    boolean isFiner = log.isFinerEnabled();
	    if (isFiner) {
	        log.finer( "prepareQuery: enter with query = " + query +  ", KeyspaceBuilder.getKeyspace() = " + keyspaceBuilder.getKeyspace());
	    }
	    // Every __KEYSPACE__ is replaced by the keyspace's toString, so "__KEYSPACE__.device"
	    // becomes that name followed by ".device"; keyspaceBuilder must not be null here.
	    String queryString = query.replace("__KEYSPACE__", keyspaceBuilder.getKeyspace().toString());
		return dao.prepareQuery(queryString, keyspaceBuilder);
	}

	/*
	 * Method similar to the two-arg version, but for global.* 
	 * column families where we don't need a keyspace to prepare the statements with.  
	 */
    protected PreparedStatement prepareQuery(String query) throws DMException {
        final String fcn_name ="prepareQuery";
        
        // we won't need anything from __KEYSPACE__ here
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer( "prepareQuery: enter with query = " + query );
        }
          
        // No builder is passed, so the query text must already name its keyspace.
        return dao.prepareQuery(query, null);
    }
	
	/**
	 * Returns the cached statement for this keyspace and type, preparing and storing it on the
	 * first request.
	 */
	public PreparedStatement getPreparedStatement(E queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        final String fcn_name ="getPreparedStatement";
        boolean isFinestEnabled = log.isFinestEnabled();
        boolean isFinerEnabled = log.isFinerEnabled();
        if (isFinerEnabled) {
            log.finer( "getPreparedStatement: enter with queryType = " + queryType + ", KeyspaceBuilder = " + keyspaceBuilder);
        }
		
	    // Lookup and prepare run under one lock, so one type is never prepared twice for the same
	    // keyspace, but preparing on any keyspace blocks other callers.
	    synchronized (this) {
	        
            if(keyspaceBuilder != null){
                UserStoreKeyspace keyspace = keyspaceBuilder.getKeyspace();
                if (isFinestEnabled) {
                    log.finest( "getPreparedStatement: keyspace = " + keyspace);
                }
                
	            EnumMap<E, PreparedStatement> psMap = keyspaceMap.get(keyspace);
	            
	            // The per-keyspace map is created lazily on the first request for that keyspace.
	            if (psMap == null) {
	                //No statements for this keyspace.  Make a map for them
	                psMap = new EnumMap<E, PreparedStatement>(enumType);
	                keyspaceMap.put(keyspace, psMap);
	            }
	            
	            PreparedStatement ps = psMap.get(queryType);
	            
	            if (ps == null) {
	                if (isFinestEnabled) {
	                    log.finest("getPreparedStatement: query not already prepared for queryType=" + queryType + ", preparing it...");
	                }
	                // If prepareStatement throws, nothing is stored and the next request tries
	                // again.
	                ps = prepareStatement(queryType, keyspaceBuilder);
	                psMap.put(queryType, ps);
	            }
	            else {
	                if (isFinestEnabled) {
	                    log.finest("getPreparedStatement: query already prepared for queryType=" + queryType);
	                }
	            }
	            
	            return ps;
	        }
	        else {
                if (isFinestEnabled) {
                    log.finest("getPreparedStatement: no KeyspaceBuilder so preparing queryType=" + queryType + ", preparing it...");
                }
	            // Without a builder nothing is cached, so the statement is prepared anew on every
	            // call.
	            return prepareStatement(queryType, null);
	        }
	    }
	}

	public void clearMap () {
	    synchronized(this) {
	        // Held under the same lock as getPreparedStatement, so no lookup sees a half-cleared
	        // map.
	        keyspaceMap.clear();
	    }
	}
}
