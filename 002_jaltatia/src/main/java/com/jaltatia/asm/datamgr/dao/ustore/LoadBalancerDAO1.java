/*
 * Reads, writes, conditionally updates and deletes rows of the "loadbalancer" keyspace, where each
 * row ties a load balancer id and key to a resolved address. Every query builds an
 * LBPreparedStatementBuilder from a statement type plus positional arguments, runs it through the
 * shared sessionDAO with ksBuilder, and reads the loadbalancer_id, key and resolved_address
 * columns. Bulk reads page by hand: getKeys and resolvedAddressByLoadbalancerId re-query from the
 * last row read, and getAllRecordsByLocalTokenRanges walks each token range, re-querying whenever
 * a full page of fetchSize rows came back. compareAndSetResolvedLocation falls back to
 * queryResolvedAddress when its conditional write is not applied. It retries once at the other
 * consistency scope when replicas are insufficient.
 */
package com.jaltatia.asm.datamgr.dao.ustore;

import static com.jaltatia.asm.datamgr.dao.cassandra.LoadBalancerPreparedStatementType.*;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.LoadBalancerAPI;
import com.jaltatia.asm.datamgr.LoadBalancerAPI.DataFilter;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.LoadBalancerPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.LoadBalancerPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.NullUserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO.ExecuteOptions;
import com.jaltatia.asm.datamgr.dao.cassandra.TokenRangeIterator;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreStatementBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.LoadBalancerData;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.Token;
import com.datastax.driver.core.TokenRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * class LoadBalancerDAO1 
 *
 *<br><b>Description:</b>
 *
 *Data access methods for the loadbalancer keyspace.
 *
 */

public class LoadBalancerDAO1 extends SessionBasedDAO {
	private static final Logger log = AsmLogger.getLogger(LoadBalancerDAO1.class);

	/**
	 * Read only by splitKeysByLimit, so only deleteKeys caps each delete statement at this many
	 * keys; deleteResolvedAddresses sends its whole collection in one statement.
	 */
	private static final int maxDeleteLimit = 200000;

	 /*
     *Page size used for bulk reads (40000 rows).
     */
    private static final int fetchSize = 40000;
    
    /*
     * Read timeout in ms used for the conditional update.
     */
    private static final Integer readTimeoutMillis = 3000;
    
    /**
     * Built in the constructor from the same sessionDAO and handed to every
     * LBPreparedStatementBuilder, which cannot be constructed before this field is set.
     */
    private final LoadBalancerPreparedStatements preparedStatements ;
    
    /**
     * Shared by all calls; every LBPreparedStatementBuilder constructor sets its fetch size to
     * fetchSize, and only getAllKeysByResolvedAddress passes it to executeStatement.
     */
    private ExecuteOptions fetchSizeExecOptions = new ExecuteOptions();
    
    /**
     * Fixed keyspace wrapper, passed both into each statement builder and into most
     * executeStatement calls.
     */
    private final UserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder( new UserStoreKeyspace("loadbalancer"));
    
    /**
     * Inner class, not static, so its constructor can reach the outer preparedStatements and
     * fetchSizeExecOptions. The argument order depends on the statement type: SET_RESOLVED_ADDRESS
     * takes addr first, QUERY_RESOLVED_ADDRESS takes the id first.
     */
    public class LBPreparedStatementBuilder extends PreparedStatementBuilder<LoadBalancerPreparedStatementType>{
    
		public LBPreparedStatementBuilder(LoadBalancerPreparedStatementType type, UserStoreKeyspaceBuilder builder,
			Object... args) {
    		super(preparedStatements, type, builder, args);
    		
    		// Runs on every construction; setting the same constant repeatedly leaves the shared
    		// options unchanged after the first time.
    		fetchSizeExecOptions.setFetchSize(fetchSize);
    	}

    	@Override 
    	public Statement getStatement() throws DMException { 
    		return super.getStatement();
    	}
    }

	/**
	 * Both the superclass and the prepared statement cache use the given sessionDAO, so statements
	 * are prepared on the session that later executes them.
	 */
	public LoadBalancerDAO1(SessionDAO sessionDAO) {
		super(sessionDAO);
		preparedStatements = new LoadBalancerPreparedStatements (sessionDAO);
	}

	/**
	 * Splits keys into consecutive views of at most maxDeleteLimit keys each. Keys that are not a
	 * List are copied into one first. Example: 450000 keys give [0,200000), [200000,400000) and
	 * [400000,450000). Exactly 200000 keys give one list, and an empty collection gives one empty
	 * list. The views are backed by keys, so keys must not be structurally changed while they are
	 * in use.
	 */
	private static List<List<String>> splitKeysByLimit(Collection<String> keys){
		final String fcn_name ="splitKeysByLimit";
		boolean isFiner = log.isFinerEnabled();
		int fromIndex = 0 ;
		int toIndex = maxDeleteLimit;
		List<List<String>> partition =  new ArrayList<List<String>>();
		
		if(isFiner) {
			 log.finer(fcn_name + ": enter with keys of size=" + keys.size());
		}
		// A List argument is sliced directly without copying, so the returned views share it with
		// the caller.
		List<String> keyList = (keys instanceof List) ? (List<String>) keys : new ArrayList<String>(keys);
		while(toIndex < keys.size()){
			partition.add(keyList.subList(fromIndex, toIndex));
			fromIndex = toIndex;
			toIndex = toIndex + maxDeleteLimit;
			
		}
		partition.add(keyList.subList(fromIndex, keys.size()));
		if(isFiner) {
			 log.finer(fcn_name + ": Leave with partition of size=" + partition.size());
		}
		return partition;
		
	}

	
		/**
		 * Runs QUERY_RESOLVED_ADDRESS bound to loadBalancerId then key, with default execute
		 * options. compareAndSetResolvedLocation also calls it to learn the stored value after a
		 * rejected conditional write.
		 */
		public String queryResolvedAddress(long loadBalancerId, String key) throws DMException {
			String fcn_name = "queryResolvedAddress";
			boolean isFiner = log.isFinerEnabled();
			boolean isFinest = log.isFinestEnabled();
			long startTime = 0;
			String resolvedAddress = null;
			
			if (isFiner) {
				log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId + ", key=" + key);
			}
	
			LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(QUERY_RESOLVED_ADDRESS, ksBuilder
					,loadBalancerId,key);
	
			// startTime stays 0 unless finest logging is on, and it is only read inside the
			// matching finest block.
			if (isFinest) {
				startTime = System.currentTimeMillis();
			}
	
			
			ResultSet rs = sessionDAO.executeStatement(psBuilder, ksBuilder );
	
			if (isFinest) {
				long endTime = System.currentTimeMillis();
				log.finest(fcn_name + ": loadBalancerDAO.queryResolvedAddress took " + (endTime - startTime));
			}
	
			// Only the first row is read; null results either when no row matches or when that
			// row's resolved_address column is null.
			if (!rs.isExhausted()) {
				resolvedAddress = rs.one().getString("resolved_address");
			}
	
			if (isFiner) {
				log.finer(fcn_name + ": Leave: with resolvedAddress=" + resolvedAddress);
			}

			return resolvedAddress;
		}


	/**	getAll the keys for a particular load balancer Id and resolved address
	 * @param loadBalancerId
	 * @param addr
	 * @return List<String> of all keys with matching loadbalancerId and resolved address.
	 * If no values then return a zero size of list.
	 * @throws DMException
	 */
	public List<String> getAllKeysByResolvedAddress(long loadBalancerId, String addr) throws DMException {
		String fcn_name = "getAllKeysByResolvedAddress";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0;

		if (isFiner) {
			log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId + ",addr=" + addr);
		}

		// Bound only to addr, so rows of every load balancer with this address come back and are
		// filtered by id in the loop below.
		LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(GET_All_KEYS_BULK_READ, ksBuilder ,addr);

		if (isFinest) {
			startTime = System.currentTimeMillis();
		}
		// The shared options page the read at fetchSize rows; iterating the result set makes the
		// driver fetch later pages as rows are consumed.
		ResultSet rs = sessionDAO.executeStatement(psBuilder, fetchSizeExecOptions, ksBuilder);
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<Row> rowIt = rs.iterator();
		int numUnequalLbIds = 0; // rows skipped because of a different loadbalancer id
		while (rowIt.hasNext()) {
			Row row = rowIt.next();

			long lb_id = row.getLong("loadbalancer_id");
			// Rows of other load balancers are only counted for the finer log; they never reach
			// the returned list.
			if (loadBalancerId != lb_id) {
				numUnequalLbIds++;
				continue;
			}

			// Null keys are logged and skipped, so the returned list never contains null.
			if (row.isNull("key")) {
				log.warn(fcn_name + ": null key for lb_id=" + lb_id + ", addr=" + addr);
				continue;
			}
			String key = row.getString("key");
			keys.add(key);
			
		}

		if (isFinest) {
			long endTime = System.currentTimeMillis();
			log.finest(fcn_name + ": loadBalancerDAO.getAllKeysBulkRead took " + (endTime - startTime));
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, keys.size=" + keys.size() + ", numUnequalLbIds=" + numUnequalLbIds);
		}
		return keys;
	}



	/**
	 * Writes addr for loadBalancerId and key; cscope appears only in the log and does not affect
	 * the consistency level used.
	 */
	public String setResolvedAddress(long loadBalancerId, String key, String addr,
	    		LoadBalancerAPI.ConsistencyScope cscope, boolean downgrade) throws DMException
	    	{
	                String fcn_name = "setResolvedAddress";
	    		    boolean isFiner = log.isFinerEnabled();
	    		    boolean isFinest = log.isFinestEnabled(); 
	    	        long startTime = 0;
	    	        String resolvedAddress = null;
	    		    
	    		    if(isFiner) {
	    			   log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId
	    					   + ", key=" + key+ " ,addr=" + addr +  ", cScope=" + cscope + ", downgrade" + downgrade  );
	    	        }
	    	        
	    	        // With a null scope no consistency level is set, so session defaults apply;
	    	        // only the downgrade flag is carried and no read timeout is set.
	    	        ExecuteOptions executeOptions = createExecuteOptions(null, downgrade, null);
	    	        
	    	        LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(SET_RESOLVED_ADDRESS,ksBuilder ,addr,loadBalancerId,key );
	    	        if (isFinest) {
	    	            startTime = System.currentTimeMillis();
	    	        }

	    	        ResultSet rs = sessionDAO.executeStatement(psBuilder,executeOptions, ksBuilder);

	    	        if (isFinest) {

	    	            long endTime = System.currentTimeMillis();
	    	            log.finest(fcn_name + ": loadBalancerDAO.setResolvedAddress took " + (endTime - startTime));
	    	        }
	    	        
	    	        // The driver reports wasApplied as true for any statement it does not see as
	    	        // conditional, so null comes back only when a conditional write is rejected.
	    	        if(rs.wasApplied()){
	    	        	if(isFiner) {
				   			 log.finer(fcn_name + ": Leave: with resolved_address=" + addr);
				         }
	    	        	resolvedAddress = addr;
	    	        	 return resolvedAddress;
	    	        	
	    	        }
	    	        else{
	    	        	
	    	        	return resolvedAddress;
	    	        	}
	    		}





//set and compare method

	public String compareAndSetResolvedLocation(long loadBalancerId,String key,String expect,
	    		String update,LoadBalancerAPI.ConsistencyScope cscope, boolean downgrade) throws DMException
	    	{
	    		    // Conditionally replaces expect with update and returns the address stored
	    		    // afterwards. If applied, it returns update; if not, it returns whatever
	    		    // queryResolvedAddress reads, which may be null when no row exists. Each
	    		    // attempt uses the 3000 ms read timeout.
	    		    String fcn_name = "compareAndSetResolvedAddress";
	    		    boolean isFiner = log.isFinerEnabled();
	    		    boolean isFinest = log.isFinestEnabled(); 
	    	        long startTime = 0;
	    		    
	    		    if(isFiner) {
	    			   log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId + ", key=" + key
	    					   +",update="+ update + "expect"+ expect + ",cScope="+cscope );
	    	        }
	    	        // Built once and reused unchanged across the retry; bound as update,
	    	        // loadBalancerId, key, expect.
	    	        LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(CONDITIONAL_SET_RESOLVED_ADDRESS, ksBuilder, update, 
	    	        		loadBalancerId,key, expect);

	    	        if (isFinest) {
	    	            startTime = System.currentTimeMillis();
	    	        }
	    	         
	    	        LoadBalancerAPI.ConsistencyScope curScope = cscope;
	    	        // The retry scope is the other scope. For CLUSTER_LEVEL (QUORUM/SERIAL), a
	    	        // retry runs at DATACENTER_LEVEL (LOCAL_QUORUM/LOCAL_SERIAL). DATACENTER_LEVEL
	    	        // or null retries at CLUSTER_LEVEL. Because curScope equals retryScope after
	    	        // one switch, at most two attempts run.
	    	        LoadBalancerAPI.ConsistencyScope retryScope = (cscope == LoadBalancerAPI.ConsistencyScope.CLUSTER_LEVEL)
	    	            ? LoadBalancerAPI.ConsistencyScope.DATACENTER_LEVEL : LoadBalancerAPI.ConsistencyScope.CLUSTER_LEVEL;
	    	        String returnedAddress = null;
	    	        while (true) {
	    	            try {
	    	                // Options are rebuilt on every pass so that a scope switched in the
	    	                // catch block takes effect on the next attempt.
	    	                ExecuteOptions executeOptions = createExecuteOptions(curScope, downgrade, readTimeoutMillis);
	    	                ResultSet rs = sessionDAO.executeStatement(psBuilder,executeOptions, ksBuilder);
	    	                if (rs.wasApplied()){
	    	                	if(isFiner) {
	    				   			 log.finer(fcn_name + ": Leave: with addr=" + update);
	    				         }
	    	                	if(isFinest){
	    	                long  endTime = System.currentTimeMillis();
	    	                  log.finest(fcn_name + ": applied, executeStatement took " + (endTime-startTime) + " ms, cscope=" + curScope);
	    	                  // startTime is moved forward after each logged attempt so each
	    	                  // finest message times one attempt only.
	    	                  startTime = endTime;
	    	                       	}
	    	                    returnedAddress = update;
	    	                    break;
	    	                }
	    	                
	    	               
	    	                /*If the CAS failed then it will query and get the resolvedAddress*/
	    	                
	    	               
	    	                
	    	                if(isFinest){
	    	                long endTime = System.currentTimeMillis();
	    	                    log.finest(fcn_name + ": NOT applied, executeStatement took " + (endTime-startTime) + " ms, cscope=" + curScope);
	    	                    startTime = endTime;
	    	                	    }
	    	                // This read sits inside the try, so an insufficient-replicas failure
	    	                // here also triggers the scope switch and reruns the conditional
	    	                // write.
	    	                returnedAddress = queryResolvedAddress(loadBalancerId,key);
	    	                break;
	    	            }
	    	            catch(DMException dme){
	    	                if(isFinest){
	    	                long endTime = System.currentTimeMillis();
	    	                    log.finest(fcn_name + ": DME exception caught, loadBalancerDAO.compareAndSetResolvedAddress took " + (endTime-startTime) + "ms, curScope=" + curScope, dme);
	    	                    startTime = endTime;
	    	                    }
	    	                
	    	                    Throwable thr = dme.getNestedException();
	    	                    // Retries only when the exception wraps a cause, SessionDAO
	    	                    // classifies it as insufficient replicas, and the scope has not
	    	                    // already switched; every other DMException, and a second failure,
	    	                    // propagates to the caller.
	    	                    if((thr != null) && SessionDAO.isInsufficientReplicas(dme) && (curScope != retryScope)){
	    	                        curScope = retryScope;
	    	                        continue;
	    	                    }
	    	                    else{
	    	                        throw dme;
	    	                    }
	    	            }
	    	        }
	    	        
	    	        if(isFiner) {
	    				 log.finer(fcn_name + ": leave, returning " + returnedAddress);
	    			}
	    	        return returnedAddress;

	    	    }
	        
	    	    /**
	    	     * Maps the arguments onto ExecuteOptions and sets only those that are non-null.
	    	     * CLUSTER_LEVEL gives QUORUM with SERIAL, and DATACENTER_LEVEL gives LOCAL_QUORUM
	    	     * with LOCAL_SERIAL. A null scope leaves both consistency levels at the
	    	     * ExecuteOptions defaults.
	    	     */
	    	    private ExecuteOptions createExecuteOptions(LoadBalancerAPI.ConsistencyScope cscope, Boolean downgrade, Integer readTimeoutMS )
	    	    {
	                ConsistencyLevel cl = null;
	                ConsistencyLevel serialCL = null;
	                
	                ExecuteOptions execOpts = new ExecuteOptions();
	                
	                if(cscope != null){
	                    switch(cscope){
	                        case CLUSTER_LEVEL:
	                            cl = ConsistencyLevel.QUORUM;
	                            serialCL = ConsistencyLevel.SERIAL;
	                            break;
	                        case DATACENTER_LEVEL:
	                            cl = ConsistencyLevel.LOCAL_QUORUM;
	                            serialCL = ConsistencyLevel.LOCAL_SERIAL;
	                            break;
	                        // Any other scope value falls through with no consistency levels set.
	                        default:
	                    }
	                }
	                
	                if(cl != null){
	                    execOpts.setConsistencyLevel(cl);
	                }
	                
	                if(serialCL != null){
	                    execOpts.setSerialConsistencyLevel(serialCL);
	                }
	                
	                // Boxed so a null can mean "leave unset"; the shown callers pass primitives,
	                // so it is always set from them.
	                if(downgrade != null){
	                    execOpts.setDowngradingConsistencyRetry(downgrade);
	                }
	                
	                if(readTimeoutMS != null){
	                    execOpts.setReadTimeOutMillis(readTimeoutMS);
	                }
	                
	                return execOpts;    	        
	    	    }
	        

 /**
  * 
  * @param loadBalancerId
  * @param addr
  * @param keys collection of keys for loadBalancerId and resolved address 
  * @throws DMException
  */
	public void getKeys(long loadBalancerId, String addr, Collection<String> keys) throws DMException {
		// Adds to the caller's collection every key stored for loadBalancerId and addr, paging by
		// hand. The collection must be non-null and mutable; keys are added as read, with no null
		// check, and duplicates follow the collection's own rules.
		String fcn_name = "getKeys";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0;
		long loadbalancerId;
		String key = null;
		
		// The first page is bound as addr, loadBalancerId, fetchSize.
		LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(GET_KEYS,ksBuilder,addr,loadBalancerId,fetchSize);
	
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
	
		if (isFinest) {
			startTime = System.currentTimeMillis();
		}
		
		ResultSet rs= sessionDAO.executeStatement(psBuilder,ksBuilder) ;
		
		
		// Ends only when a query returns no rows, so there is always one more query after the last
		// non-empty page.
		while(!rs.isExhausted()) {
			
			loadbalancerId = 0;
			key = null;
			
			// The for-each consumes the whole result set, so isExhausted above is checked only on
			// the next query's result.
			for (Row row : rs) {
				
				// Only the last row's id and key matter: they seed the next query's start
				// position.
				loadbalancerId = row.getLong("loadbalancer_id");
				key = row.getString("key");
				keys.add(key);
				
			}
			
			// continue after the last row read
			rs = sessionDAO.executeStatement(new LBPreparedStatementBuilder(
					GET_KEYS_START_TOKEN, ksBuilder, 
					addr, loadBalancerId, loadbalancerId, key, fetchSize) ,ksBuilder );
			
			
		}
	
		if (isFinest) {
			long endTime = System.currentTimeMillis();
			log.finest(fcn_name + ": loadBalancerDAO.getKeys took " + (endTime - startTime));
		}
	
		if (isFiner) {
			log.finer(fcn_name + ": Leave: with Keys of size=" + keys.size());
		}
	
	}
    
	
	/**
	 * 
	 * @param loadBalancerId
	 * @param keys 
	 * @throws DMException
	 */
    public void deleteKeys(long loadBalancerId, Collection<String> keys) throws DMException {
		// Deletes the given keys of loadBalancerId in batches from splitKeysByLimit, one statement
		// per batch. For example, 450000 keys run three deletes, and an empty collection still
		// runs one delete with an empty list.
		String fcn_name = "deleteKeys";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0;

		if (isFiner) {
			log.finer(fcn_name + ": enter, loadBalancerId=" + loadBalancerId + ", keys.size()=" + keys.size());
		}

		// The batches are views over keys, so the caller must not change the collection until this
		// method returns.
		List<List<String>> splitKeysByLimit = splitKeysByLimit(keys);

		if (isFinest) {
			startTime = System.currentTimeMillis();
		}

		for (final List<String> keysList : splitKeysByLimit) {
			
			

			// Each call to getStatement builds a new bound DELETE_RESOLVED_ADDRESSES statement
			// from the captured batch; newSession does nothing here.
			UserStoreStatementBuilder stmt = new UserStoreStatementBuilder() {
				
				@Override
				public Statement getStatement() throws DMException {
					
					LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(DELETE_RESOLVED_ADDRESSES,ksBuilder,loadBalancerId, keysList);
					return psBuilder.getStatement();
				}

				@Override
				public void newSession() {
					
					
				}
			};

			sessionDAO.executeStatement(stmt,ksBuilder);
		}
		if(isFinest){
			long endTime = System.currentTimeMillis();
		    log.finest(fcn_name + ": loadBalancerDAO.deleteKeys took " + (endTime-startTime));
		}
		
		if(isFiner){
			log.finer(fcn_name + ": Leave");
		}
		
	}
    
    
    /**
     * 
     * @param loadBalancerId
     * @param resolvedAddressByloadbalancerId , map with all keys and resolvedaddress for a loadbalancerId
     * @throws DMException
     */
	public void resolvedAddressByLoadbalancerId(long loadBalancerId, Map<String,String> resolvedAddressByloadbalancerId)
	            throws DMException {
	       
	        
			// Fills the caller's map with key to resolved_address for every row of loadBalancerId,
			// paging as getKeys does but keyed only by id. A repeated key overwrites the earlier
			// entry, and null addresses are stored as null values.
			String fcn_name = "resolvedAddressByLoadbalancerId";
			boolean isFiner = log.isFinerEnabled();
			boolean isFinest = log.isFinestEnabled();
			long startTime = 0;
			long loadbalancerId;
			String key = null;

		    
		    LBPreparedStatementBuilder psBuilder =  new LBPreparedStatementBuilder(RESOLVED_ADDRESS_BY_LOADBALANCERID, ksBuilder, 
		    		loadBalancerId,fetchSize);
    
		   if (isFiner) {
				log.finer(fcn_name + ": enter with loadbalancerId=" + loadBalancerId);
			}
		
			if (isFinest) {
				startTime = System.currentTimeMillis();
			}
			// The first page is bound as loadBalancerId, fetchSize; later pages restart after the
			// last row read, bound as loadBalancerId, last id, last key, fetchSize.
			ResultSet rs = sessionDAO.executeStatement(psBuilder,ksBuilder) ;
			
			// Stops only when a continuation query returns nothing, so one extra empty query
			// always ends the read.
			while(!rs.isExhausted()) {
				
				loadbalancerId = 0;
				key = null;
				for (Row row : rs) {
					loadbalancerId = row.getLong("loadbalancer_id");
					key = row.getString("key");
					resolvedAddressByloadbalancerId.put(key,row.getString("resolved_address"));
				}
				
				rs = sessionDAO.executeStatement(new LBPreparedStatementBuilder( 
						BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID, ksBuilder, 
						loadBalancerId, loadbalancerId, key, fetchSize) ,ksBuilder );
				
				
			}
			
		    if(isFinest){
			long endTime = System.currentTimeMillis();
		    log.finest(fcn_name + ": loadBalancerDAO.getAllResolvedAddress took " + (endTime-startTime));
		    }
		
		    if(isFiner){
			log.finer(fcn_name + ": Leave with loadBalancerData of size=" + resolvedAddressByloadbalancerId.size());
		   }
		}

	/**
	 * get default time to live for a loadbalancer column family
	 * @param keyspace
	 * @param columnfamilyname
	 * @return default time to live of the given column family
	 * @throws DMException if the column family metadata is not found
	 */
	public int getDefaultTimeToLive(String keyspace, String columnfamilyname)throws DMException{
		String fcn_name = "getColumnFamily";
	    boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0;
		
		if(isFiner) {
			log.finer(fcn_name + ": enter with keyspace=" + keyspace + " and columnFamilyName=" + columnfamilyname);
		}
		
		if(isFinest) {
			startTime = System.currentTimeMillis();
		}
		
		// Nothing here is tied to the loadbalancer keyspace; any keyspace and column family name
		// are looked up through sessionDAO.
		ColumnFamilyMetaData columnFamily = sessionDAO.getColumnFamily(keyspace,columnfamilyname);
		
        if(columnFamily == null){
			
			throw new DMException("ColumnFamilyMetaData is Null with columnFamilyName=" + columnfamilyname + " and keyspace=" +keyspace);
		}
	    int defaultTimeToLive = columnFamily.getDefaultTimeToLive();
	
		if(isFinest) {
			long endTime = System.currentTimeMillis();
			log.finest(fcn_name + ": loadBalancerDAO.getColumnFamily took "+ (endTime - startTime));
		}
		
		if(isFiner) {
			log.finer(fcn_name + ": Leave with defaultTimeToLive =" +defaultTimeToLive);
		}
			
		return defaultTimeToLive;
		
	}

		
		/**
		 * Deletes all given keys of loadBalancerId in one statement, without the batching
		 * deleteKeys applies.
		 */
		public void deleteResolvedAddresses (long loadBalancerId,Collection<String> keys) throws DMException{
			    String fcn_name = "deleteResolvedAddresses";
			    boolean isFiner = log.isFinerEnabled();
			    boolean isFinest = log.isFinestEnabled(); 
			    long startTime = 0;
			    
			    if(isFiner) {
				   log.finer(fcn_name + ": enter with loadBalancerId=" + loadBalancerId + ", keys.size=" + keys.size());
			    }
			    LBPreparedStatementBuilder psBuilder = new LBPreparedStatementBuilder(DELETE_RESOLVED_ADDRESSES,ksBuilder,loadBalancerId,keys);
				
				
			    if (isFinest) {
			    	    startTime = System.currentTimeMillis();
			    }
				       
				    
			    // Uses the executeStatement overload without ksBuilder, unlike the other calls in
			    // this class.
			    sessionDAO.executeStatement(psBuilder);
				    
				   
				if (isFinest) {
					long endTime = System.currentTimeMillis();
					log.finest(fcn_name + ": loadBalancerDAO.deleteResolvedAddress took " + (endTime - startTime) + " ms");
				}
			
				if(isFiner) {
					log.finer(fcn_name + ": leave");
				}
		}
			
/**
 * getALL Records by loadbalancer Token Ranges 
 * @param downNodes
 * @param lbDataRecs
 * @param filter
 * @throws DMException
 */
		public void getAllRecordsByLocalTokenRanges(List<InetAddress> downNodes,
				Collection<LoadBalancerData> lbDataRecs, DataFilter filter) throws DMException {
			
			// Collects rows from every token range the iterator yields into lbDataRecs, keeping
			// only rows the filter accepts; a null filter keeps all rows. downNodes is passed
			// straight to TokenRangeIterator.
			String fcn_name = "getAllRecordsByLocalTokenRanges";
			boolean isFiner = log.isFinerEnabled();
			boolean isFinest = log.isFinestEnabled();
			long startTime = 0;
			
			if(isFiner) {
				log.finer(fcn_name + ": enter with downNodes=" + downNodes);
			}

			// A null target is reported as an unchecked IllegalArgumentException, not a
			// DMException, before any query runs.
			if(lbDataRecs == null){
				String msg = "lbDataRecs cannot be null";
				log.error(fcn_name + ": " + msg + ", downNodes=" + downNodes);
				throw new IllegalArgumentException(msg);	
			}
		
			if (isFinest) {
				startTime = System.currentTimeMillis();
			}
			
			TokenRangeIterator tokenRangeIterator = null;
			
			try{
				tokenRangeIterator = newTokenRangeIterator(downNodes);
				
			}catch (java.net.UnknownHostException e){
				
				if (isFinest) {
					log.finest(fcn_name + ": newTokenRangeIterator threw " + e.getLocalizedMessage());
				}
				
				// An unresolvable host is wrapped in a DMException so callers handle a single
				// checked exception type.
				DMException dme = new DMException(e);
				
				if(isFiner) {
					log.finer(fcn_name + ": leave, throwing "
                                                + dme.getClass().getSimpleName() );
                }
				
                throw new DMException(e);
            }
            catch(DMException e){
					if (isFinest) {
					log.finest(fcn_name + ": newTokenRangeIterator threw " + e.getLocalizedMessage());
				}
			
				if (isFiner) {
					log.finer(fcn_name + ": leave, throwing "+ e.getClass().getSimpleName());
				}
				throw e;
			}
			TokenRange next = null;
            if(tokenRangeIterator != null) {
                next = tokenRangeIterator.getNext();    
            }
            
            // Ranges are read one after another; each range pages to its end before the next range
            // starts.
            while(next != null){
                getDataFromTokenRange(next, lbDataRecs, filter);
                next = tokenRangeIterator.getNext();
            }
			
            if(isFinest) {
				long endTime = System.currentTimeMillis();
				log.finest(fcn_name + ": loadBalancerDAO.getAllRecordsByLocalTokenRanges took "+ (endTime - startTime));
			}
			
			if(isFiner) {
				log.finer(fcn_name + ": leave, lbDataRecs.size="+lbDataRecs.size());
			}   
            
		}
		
		/**
		 * Pages through one token range, adding filtered rows to lbDataRecs. A null range leaves
		 * both bounds null, which getStatementBuilder treats as the whole ring. Each page after
		 * the first restarts from the last row of the previous page.
		 */
		private void getDataFromTokenRange(TokenRange tokenRange, Collection<LoadBalancerData> lbDataRecs, DataFilter filter) throws DMException {
			
			final String fcn_name = "getDataFromTokenRange";
			boolean isFiner = log.isFinerEnabled();
            boolean isFinest = log.isFinestEnabled();
            long startTime = 0;
            
			if(isFiner) {
				 log.finer(fcn_name + ": enter, tokenRange=" + tokenRange
		                    +", lbDataRecs.size=" + lbDataRecs.size());
	        }
			
			Token start = null;
            Token end = null;
            if(tokenRange != null){
                start = tokenRange.getStart();
                end = tokenRange.getEnd();
            }
            
			LoadBalancerData lastLbData = null; 

			while(true){
	            
	            // A null lastLbData selects a first-page statement; otherwise the statement
	            // restarts from the last id and key read.
	            LBPreparedStatementBuilder builder = getStatementBuilder(start, end, lastLbData);
	            
	            // Reset on every page, so the final finest log times only the last query of the
	            // range.
	            if (isFinest) {
	                startTime = System.currentTimeMillis();
                }
	            
	            ResultSet rs = sessionDAO.executeStatement(builder);
	            
	            Iterator<Row> it = rs.iterator();
	            int numRows = 0;
	            // The -1 id and null key and address hold only if a page has no convertible rows;
	            // they then seed lastLbData.
	            long lbId = -1l;
	            String key = null;
	            String addr = null;
	            
	            // A restarted page is expected to return the previous last row again. Rows up to
	            // and including the first one matching its id and key are skipped, so no row is
	            // added twice. Keys match when both are null.
	            boolean skipPastLastLbData = (lastLbData != null);
	            
	            while(it.hasNext()){
	                Row row = it.next();
	                //note, could be null values in row
	                final Object[] columns = new Object[3];
	                
	                numRows++;
	                // A row with a null id or key ends this page early. For example, a break at
	                // row 10 leaves numRows at 10, below fetchSize, so the whole range is
	                // abandoned.
	                if(!getRowColumns(row, columns)){
	                    log.warn(fcn_name +": Couldn't convert row="+row);
	                    break; //something wrong with this row, goto next tokenRange
	                }
	                
	                lbId = (Long)columns[0];
	                key = (String)columns[1];
	                addr = (String)columns[2];
	                
	                if(skipPastLastLbData){
	                    boolean found = true;
	                    if(lbId != lastLbData.getLoadbalancerId()){
	                        found = false;
	                    }
	                    else {
	                        if (key != null) {
	                            if (!key.equals(lastLbData.getKey())) {
	                                found = false;
	                            }
	                        }
	                        else {
	                            if (lastLbData.getKey() != null) {
	                                found = false;
	                            }
	                        }
	                    }
	                    
	                    // The matching row itself is not added; only rows after it are.
	                    if(found){
	                        skipPastLastLbData = false;
	                    }
	                }
	                else {
	                    if((filter == null) || filter.apply(lbId, key, addr)){
	                        LoadBalancerData lbData = new LoadBalancerData(lbId, key, addr);
	                        lbDataRecs.add(lbData);
	                        
	                        if(isFinest) {
	                            log.finest(fcn_name +": added lbData="+ lbData);
	                        }
	                    }
	                    else {
	                        if(isFinest) {
	                            log.finest(fcn_name +": not adding lbId=" + lbId + ", key=" + key + ", addr=" + addr );
	                        }
	                    }
	                }
	            }
	            
	            // For example, a page of 40000 rows triggers another query, while a page of 12
	            // rows ends the range.
	            if(numRows < fetchSize){
	                //done with this particular token range
	                break;
	            }

	            // Rebuilt from the last row processed, so the next query resumes from that id and
	            // key.
	            lastLbData = new LoadBalancerData(lbId, key, addr);
	        }
			
			if (isFinest) {
	            long endTime = System.currentTimeMillis();
	            log.finest(fcn_name + ": getDataFromTokenRange took " + (endTime-startTime));
			}
			
			if (isFiner) {
	            log.finer(fcn_name + ": enter, lbDataRecs.size=" + lbDataRecs.size() );
			}
		}
		
		/**
		 * Reads columns by position: 0 is loadbalancer_id, 1 is key and 2 is resolved_address, so
		 * every statement used with it must select them in that order. A null id or key returns
		 * false; a null address is allowed and stored as null. The caller supplies the
		 * three-element array.
		 */
		private boolean getRowColumns(Row row, Object[] columns){
		    final String fcn_name = "getRowColumns";
		    
		    if(row.isNull(0)){
		        log.warn(fcn_name+": row has null loadbalancer_id, row="+row);
		        return false;
		    }
		    
		    if(row.isNull(1)){
		        log.warn(fcn_name+": row has null key, row="+row);
		        return false;
		    }
		    
		    long lbId = row.getLong(0);
		    String key = row.getString(1);
		    
            String address = null;
            
            if (!row.isNull(2)){
            	
                address = row.getString(2);
            }
		    
		    columns[0] = lbId;
		    columns[1] = key;
		    columns[2] = address;
		    
		    return true;
		}
		
		/**
		 * Picks one of six statement types from which of start, end and lastLbData are null. A
		 * restart from lastLbData ignores start, since the last row read replaces it; end is still
		 * bound when present. With no lastLbData, the start and end tokens present are bound.
		 * Every branch assigns a builder, so the result is never null.
		 */
		private LBPreparedStatementBuilder getStatementBuilder(Token start, Token end, LoadBalancerData lastLbData){
		    final String fcn_name = "getStatementBuilder";
		    boolean isFiner = log.isFinerEnabled();
		    
		    if(isFiner){
		        log.finer(fcn_name+": enter, start="+start+", end="+end+", lastLbData="+lastLbData);
		    }
		    LBPreparedStatementBuilder builder = null;
		    LoadBalancerPreparedStatementType type = null;
		    
		    if(start == null){
		        if(end == null){
		            type = GET_All_RESOLVED_ADDRESS;               
		            if(lastLbData == null){
		                //get all starting from beginning
		                type = GET_All_RESOLVED_ADDRESS;
		                // Neither bound nor a previous row: reads from the start of the table,
		                // bound only to fetchSize.
		                builder = new LBPreparedStatementBuilder(type, ksBuilder, fetchSize);
		            }
		            else {
		                //continue from last row
		                type = GET_ALL_START_KEY_UNBOUNDED;
		                builder = new LBPreparedStatementBuilder(type, ksBuilder,
		                        lastLbData.getLoadbalancerId(), lastLbData.getKey(), fetchSize);
		            }
		        }
		        else {
		            //bounded to end
		            if(lastLbData == null){
		                //get all starting from beginning but bounded to the end of range
		                type = GET_ALL_BOUNDED;
		                builder = new LBPreparedStatementBuilder(type, ksBuilder, end, fetchSize);
		            }
		            else {
		                //continue from last row bounded to end of range
		                type = GET_ALL_START_KEY_BOUNDED;
		                builder = new LBPreparedStatementBuilder(type, ksBuilder,
		                        lastLbData.getLoadbalancerId(), lastLbData.getKey(), end, fetchSize);
		            }
		        }
		    }
		    else {
		        if(end == null) {
		            //get unbounded to end of range
		            if(lastLbData != null) {
		                //continue from last row
		                type = GET_ALL_START_KEY_UNBOUNDED;
		                builder = new LBPreparedStatementBuilder(type, ksBuilder,
		                        lastLbData.getLoadbalancerId(), lastLbData.getKey(), fetchSize);
		            }
		            else {
		                //get all starting from the start token
		                type = GET_ALL_START_TOKEN_UNBOUNDED;
		                // Bound as start, fetchSize.
		                builder = new LBPreparedStatementBuilder(type, ksBuilder, start, fetchSize);
		            }
		        }
		        else {
                    if(lastLbData != null) {
                        //bounded to end: continue from last row
                        type = GET_ALL_START_KEY_BOUNDED;
                        builder = new LBPreparedStatementBuilder(type, ksBuilder,
                                lastLbData.getLoadbalancerId(), lastLbData.getKey(), end, fetchSize);
                    }
                    else {
                        //get all starting from the start token and bounded to end
                        type = GET_ALL_START_TOKEN_BOUNDED;
                        // Bound as start, end, fetchSize.
                        builder = new LBPreparedStatementBuilder(type, ksBuilder, start, end, fetchSize);
                    }
                }
		    }
		    
		    if(isFiner){
		        log.finer(fcn_name+": leave, statementType="+builder.getType());
		    }
		    return builder;
		}
		
		/**
		 * Convenience method to create a new TokenRange iterator
		 * 
		 * @param downNodes
		 * @return the new iterator over the loadbalancer keyspace token ranges
		 * @throws UnknownHostException - a hostname wasn't found
		 * @throws DMException
		 */
		private TokenRangeIterator newTokenRangeIterator(List<InetAddress> downNodes) throws UnknownHostException, DMException{
		    
		    // The keyspace name is fixed to match the one ksBuilder wraps.
		    return new TokenRangeIterator(sessionDAO, "loadbalancer", downNodes);
		}


	}
