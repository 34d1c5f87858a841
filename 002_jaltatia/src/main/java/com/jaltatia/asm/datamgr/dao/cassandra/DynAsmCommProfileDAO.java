/*
 * Reads, writes and deletes rows that link a comm profile id to a user community id in a Cassandra
 * table. Each call builds a DynAsmCommProfilePreparedStatementBuilder from a statement type plus
 * values and runs it through the inherited sessionDAO against the single fixed keyspace builder
 * ksBuilder. Bulk reads and deletes split id lists into IN-clause chunks of FETCHSIZE, and the
 * token-range scan pages through the table by feeding the last id seen into the next query picked
 * by getStatementBuilder. The two writes get consistency levels from createExecuteOptions and
 * retry once under the opposite scope when the driver reports too few replicas, and the
 * conditional write can record per-attempt outcomes into a caller-supplied CompareAndSetStats.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO.ExecuteOptions;
import com.jaltatia.asm.datamgr.objectapi.DynAsmCommProfile;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.Token;
import com.datastax.driver.core.TokenRange;
import com.datastax.driver.core.exceptions.WriteTimeoutException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The type <code>DynAsmCommProfileDAO</code> class is the Home for
 * <code>DynAsmCommProfile</code> managed objects.
 * 
 */
public class DynAsmCommProfileDAO extends SessionBasedDAO {
    /**
     * Cassandra logger.
     */
    private static final Logger log = AsmLogger.getLogger(DynAsmCommProfileDAO.class);
    /**
     * Read timeout passed only by setUserCommunityId and compareAndSetUserCommunityId; every other
     * statement, including the conditional write's read-back, is run without an explicit timeout.
     */
    private static final Integer readTimeoutMillis = 3000;
    
    /**
     * Maximum number of ids or rows handled per query.
     */
    private static final int FETCHSIZE = 500;

    /**
     * Register the <code>DynAsmCommProfile</code> named queries
     */
    private final DynAsmCommProfilePreparedStatements preparedStatements;
    
    /**
     * Statement builder tied to this DAO's prepared statement registry. Being a non-static inner
     * class, it reads preparedStatements through the enclosing instance, so one can only be built
     * after the DAO constructor has assigned that field, which holds for every method here.
     */
    public class DynAsmCommProfilePreparedStatementBuilder extends PreparedStatementBuilder<DynAsmCommProfilePreparedStatementType> {

        public DynAsmCommProfilePreparedStatementBuilder(DynAsmCommProfilePreparedStatementType type, UserStoreKeyspaceBuilder builder,
                Object... args) {
            // Hands the enclosing instance's registry to the base builder together with the
            // statement type, keyspace builder and the values the caller supplied.
            super(DynAsmCommProfileDAO.this.preparedStatements, type, builder, args);
        }

        /**
         * Overridden only to delegate unchanged to the base class, so the statement returned is
         * the same.
         */
        @Override
        public Statement getStatement() throws DMException {
            return super.getStatement();
        }

    }
    
    /**
     * Per-call diagnostics for compareAndSetUserCommunityId: a QueryStats entry is appended for
     * each executed update and for each caught failure, and the total time is rewritten after
     * every attempt. Nothing in the DAO resets it, so a caller reusing one instance across calls
     * must call clear() first or entries from earlier calls stay in the list.
     */
    @SuppressWarnings("unused")
    public static class CompareAndSetStats {
    	
    	/**
    	 * The conditional write tags its first attempt NO_RETRY and the attempt after a scope
    	 * switch NOT_ENOUGH_REPLICAS.
    	 */
    	public static enum RetryCause { NO_RETRY, WRITE_TIMEOUT_EXCEPTION, NOT_ENOUGH_REPLICAS };
    	public static enum QueryType { SELECT, UPDATE };    	
    	/**
    	 * SUCCESS means the statement ran without an exception, whether or not its condition
    	 * applied; wasApplied tells those two apart.
    	 */
    	public static enum QueryResult { SUCCESS, NOT_ENOUGH_REPLICA_EXCEPTION, WRITE_TIMEOUT_EXCEPTION, OTHER_EXCEPTION };
    	    	
    	/**
    	 * One record per attempt or failure; all fields are fixed at construction except
    	 * queryResult, which has a setter.
    	 */
    	public static class QueryStats {

    		private long queryDurationMS = 0;
    		private boolean wasApplied = false;
    		private RetryCause retryCause = RetryCause.NO_RETRY;
    		private QueryType queryType;
    		private ConsistencyScope consistencyScope;
    		private QueryResult queryResult;
    		
    		/**
    		 * Parameter order differs from the field order: consistencyScope comes before
    		 * queryType, so positional callers must follow this signature.
    		 */
    		public QueryStats(long queryDurationMS, boolean wasApplied, ConsistencyScope consistencyScope,
    				QueryType queryType, QueryResult queryResult, RetryCause retryCause) {
    			this.queryDurationMS = queryDurationMS;
    			this.wasApplied = wasApplied;
    			this.consistencyScope = consistencyScope;
    			this.queryType = queryType;
    			this.queryResult = queryResult;
    			this.retryCause = retryCause;
    		}
    		
    		public long getQueryDurationMS() {
    			return queryDurationMS;
    		}
    		public boolean isWasApplied() {
    			return wasApplied;
    		}
    		public QueryResult getQueryResult() {
    			return queryResult;
    		}
    		public void setQueryResult(QueryResult queryResult) {
    			this.queryResult = queryResult;
    		}
    		public RetryCause getRetryCause() {
    			return retryCause;
    		}
    		/**
    		 * True for any attempt made after a failure, that is whenever retryCause is something
    		 * other than NO_RETRY.
    		 */
    		public boolean wasRetried() {
    			return (retryCause != RetryCause.NO_RETRY);
    		}
    		public QueryType getQueryType() {
    			return queryType;
    		}
    		public ConsistencyScope getConsistencyScope() {
    			return consistencyScope;
    		}
    	}
    	
		private List<QueryStats> queryStats = new ArrayList<QueryStats>(4);
		/**
		 * Elapsed milliseconds from the start of compareAndSetUserCommunityId to the end of its
		 * latest attempt, overwritten by that method's finally block on each pass.
		 */
		private long totalQueryTimeMS = 0;
		
		public void clear() {
			queryStats.clear();
			totalQueryTimeMS = 0;
		}
		
		public List<QueryStats> getQueryStats() {
			return queryStats;
		}
		public long getTotalQueryTimeMS() {
			return totalQueryTimeMS;
		}

		public void setTotalQueryTimeMS(long totalQueryTimeMS) {
			this.totalQueryTimeMS = totalQueryTimeMS;
		}
		
    }

    /**
     * Initialize this <code>DynAsmCommProfileDAO</code>.
     * 
     * @param sessionDAO
     *            <code>SessionDAO</code> to be used.
     * @throws DMException
     *             if there is a problem initializing this
     *             <code>DynAsmCommProfileDAO</code>.
     */
    public DynAsmCommProfileDAO(SessionDAO sessionDAO) throws DMException {
        // The base constructor runs first and the ksBuilder field initializer runs before the next
        // line, so sessionDAO and ksBuilder are both ready; preparedStatements must be set here
        // before any statement builder is created.
        super(sessionDAO);
        preparedStatements = new DynAsmCommProfilePreparedStatements(sessionDAO);
    }
    
    // User Keyspace Builder to use on user store calls
    private final UserStoreKeyspaceBuilder ksBuilder = new NullUserStoreKeyspaceBuilder(new UserStoreKeyspace("global_user_dc"));

    /**
     * Maps a scope to a regular and a serial consistency level: CLUSTER_LEVEL gives QUORUM with
     * SERIAL, DATACENTER_LEVEL gives LOCAL_QUORUM with LOCAL_SERIAL. Each null argument, and a
     * scope matched by neither case, leaves the matching setting of a fresh ExecuteOptions
     * untouched, so (null, null, null) returns unmodified options.
     */
    private ExecuteOptions createExecuteOptions(ConsistencyScope cscope, Boolean downgrade, Integer readTimeoutMS) {
    	
        ConsistencyLevel cl = null;
        ConsistencyLevel serialCL = null;
        ExecuteOptions execOpts = new ExecuteOptions();
        
        // Guard needed because switching on a null enum reference throws NullPointerException.
        if (cscope != null) {
        	switch(cscope) {
    		case CLUSTER_LEVEL: 
    			cl = ConsistencyLevel.QUORUM;
    			serialCL = ConsistencyLevel.SERIAL;
    			break;
    			
    		case DATACENTER_LEVEL:    	
    			cl = ConsistencyLevel.LOCAL_QUORUM;
    			serialCL = ConsistencyLevel.LOCAL_SERIAL;
    			break;
        	}
        }
    	if (cl != null) {
    		execOpts.setConsistencyLevel(cl);
    	}
    	if (serialCL != null) {
    		execOpts.setSerialConsistencyLevel(serialCL);
    	}
    	if (downgrade != null) {
    		execOpts.setDowngradingConsistencyRetry(downgrade);
    	}
    	if (readTimeoutMS != null) {
    		execOpts.setReadTimeOutMillis(readTimeoutMS);
    	}

        return(execOpts);
        
    }    
    
    /**
     * Builds the iterator over the same keyspace name that ksBuilder uses, passing the caller's
     * down nodes straight through; any UnknownHostException or DMException from its constructor
     * propagates.
     */
    public TokenRangeIterator newTokenRangeIterator(List<InetAddress> downNodes) throws UnknownHostException, DMException {
    	TokenRangeIterator tokenRangeIterator = new TokenRangeIterator(sessionDAO, "global_user_dc", downNodes);
    	return(tokenRangeIterator);
    }
    
    /**
     * Converts one result row, so the statement behind it must select commProfileId,
     * userCommunityId and writetime(userCommunityId) under exactly those names. The isNull checks
     * keep an absent cell as null, because the driver's getLong returns 0 for a null cell.
     */
    private DynAsmCommProfile rowToProfile(Row row) {
        long commProfileId = row.getLong("commProfileId");
        Long userCommunityId = row.isNull("userCommunityId") ? null : row.getLong("userCommunityId");
        Long userCommunityIdWriteTime = row.isNull("writetime(userCommunityId)") ? null : row.getLong("writetime(userCommunityId)");
        DynAsmCommProfile dynAsmCommProfile = new DynAsmCommProfile(commProfileId, userCommunityId, userCommunityIdWriteTime);
    	return(dynAsmCommProfile);
    }

    /**
     * Return the <code>DynAsmCommProfile</code> associated with the
     * <code>commProfileId</code>
     * 
     * @param commProfileId
     *            commProfileId associated with <code>DynAsmCommProfile</code>
     * @return the <code>DynAsmCommProfile</code> associated with the
     *         <code>commProfileId</code>
     * @exception DMException
     *                if there is a problem returning <code>DynAsmCommProfile</code>
     */
    public DynAsmCommProfile getDynAsmCommProfile(long commProfileId) throws DMException {
        final String fcn_name = "getDynAsmCommProfile";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        DynAsmCommProfile dynAsmCommProfile = null;
        ResultSet rs;
        Row row;

        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
        }
        
    	// Only the id is supplied and no ExecuteOptions are passed, so consistency and timeout are
    	// whatever executeStatement uses by default.
    	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
    			DynAsmCommProfilePreparedStatementType.GET_DYN_ASMCOMMPROFILE,
                ksBuilder, commProfileId);
        
        // Timing is taken only at FINEST; otherwise startTime stays 0 and is never read.
        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        rs = sessionDAO.executeStatement(psBuilder, ksBuilder);

        // Only the first row is used; when the table has no row for the id the method returns null
        // rather than throwing.
        if (!rs.isExhausted()) {
            row = rs.one();
            dynAsmCommProfile = rowToProfile(row);
        }
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getDynAsmCommProfile took " + (endTime - startTime));
        }
        
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with getDynAsmCommProfile=" + dynAsmCommProfile);
        }	
        return dynAsmCommProfile;
    }

    /**
     * Return the <code>DynAsmCommProfile</code> associated with the
     * <code>commProfileId</code>, read with the given consistency scope.
     * 
     * @param commProfileId
     *            commProfileId associated with <code>DynAsmCommProfile</code>
     * @param cscope
     *            consistency scope of the read
     * @return the <code>DynAsmCommProfile</code>, or null if none exists
     * 
     * @exception DMException
     *                if there is a problem returning <code>DynAsmCommProfile</code>
     */
    public DynAsmCommProfile getDynAsmCommProfile(long commProfileId, ConsistencyScope cscope) throws DMException {
        final String fcn_name = "getDynAsmCommProfile";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        DynAsmCommProfile dynAsmCommProfile = null;
        ResultSet rs;
        Row row;

        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
        }
        
    	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
    			DynAsmCommProfilePreparedStatementType.GET_DYN_ASMCOMMPROFILE,
                ksBuilder, commProfileId);
        
    	// Downgrading is explicitly off and no read timeout is set; a null cscope leaves both
    	// consistency levels unset.
    	ExecuteOptions executeOptions = createExecuteOptions(cscope, false, null);

    	if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        rs = sessionDAO.executeStatement(psBuilder, executeOptions, ksBuilder);

        if (!rs.isExhausted()) {
            row = rs.one();
            dynAsmCommProfile = rowToProfile(row);
        }
        if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getDynAsmCommProfile took " + (endTime - startTime));
        }
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with getDynAsmCommProfile=" + dynAsmCommProfile);
        }	
        
        return dynAsmCommProfile;
    }
    
    /**
     * Fetches profiles for many ids with one IN query per chunk of at most FETCHSIZE ids,
     * appending rows in the order the result sets return them. Ids with no row are simply absent,
     * so the result may be shorter than the input; an empty list sends no query and returns an
     * empty list. A failure in any chunk propagates and the rows already collected are lost.
     */
    public List<DynAsmCommProfile> getAllDynAsmCommProfiles(List<Long> commProfileIds) throws DMException {
        final String fcn_name = "getAllDynAsmCommProfile";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        long totalStartTime = 0l;
        List<DynAsmCommProfile> dynAsmCommProfileList = new ArrayList<DynAsmCommProfile>();
        ResultSet rs;
        Row row;

        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileIds=" + commProfileIds);
        }
        
        /*
         * Send queries with large IN clauses in chunks.
         */
        int numCommProfileIds = commProfileIds.size();
        // Chunk walk for 1200 ids: [0,500) leaves 700, [500,1000) leaves 200, then endIdx 1500
        // exceeds 1200 so the last chunk is [1000,1200) and the count drops to 0. With exactly
        // 1000 ids the second chunk ends at 1000 without exceeding it and leaves 0, so no empty
        // third query is sent.
        int numRemainingIds = numCommProfileIds;
        int startIdx = 0;
        
        if (isFiner) {
        	totalStartTime = System.currentTimeMillis();
        }
        
        while (numRemainingIds > 0) {
        	
        	int endIdx = startIdx + FETCHSIZE;
        	
        	if (endIdx > numCommProfileIds) {
        		endIdx = numCommProfileIds;
        		numRemainingIds = 0;
        	}
        	else {
        		numRemainingIds -= FETCHSIZE;
        	}
        	
        	// subList is a view backed by the caller's list, so that list must not be structurally
        	// modified while this call runs.
        	List<Long> idSubList = commProfileIds.subList(startIdx, endIdx);
        	
        	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
        			DynAsmCommProfilePreparedStatementType.GET_ALL_DYN_ASMCOMMPROFILE,
                    ksBuilder, idSubList);
        	

        	if (isFinest) {
                startTime = System.currentTimeMillis();
            }
            rs = sessionDAO.executeStatement(psBuilder,ksBuilder);

            if (isFinest) {
                long endTime = System.currentTimeMillis();
                log.finest(fcn_name + ": DynAsmCommProfileDAO.getAllDynAsmCommProfile with idSubList.size=" 
                        		+ idSubList.size() + " took " + (endTime - startTime));
            }
            for (Iterator<Row> iterator = rs.iterator(); iterator.hasNext();) {
                row = iterator.next();
                dynAsmCommProfileList.add(rowToProfile(row));
            }

            // The next chunk begins where this one ended, so no id is skipped or sent twice.
            startIdx = endIdx;
        }
        
        if (isFiner) {
        	long totalEndTime = System.currentTimeMillis();
        	log.finer(fcn_name + ": leave, totalQueryTime=" + (totalEndTime - totalStartTime));
        }

        return dynAsmCommProfileList;
    }

    /**
     * Associate the userCommunityId with the <code>DynAsmCommProfile</code> for <code>commProfileId</code>.
     * 
     * @param commProfileId the commProfileId to update
     * @param updateUserCommunityId the userCommunityId for associated commProfileId
     * @throws DMException if there is a problem setting userCommunityId
     */
    public void setUserCommunityId(long commProfileId, Long updateUserCommunityId, ConsistencyScope cScope, boolean downgrade) throws DMException {
        final String fcn_name = "setUserCommunityId";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileId=" + commProfileId + ",updateUserCommunityId=" + updateUserCommunityId + 
            		",cScope=" + cScope + ",downgrade=" + downgrade);
        }       
        
    	// Unconditional write; the new value is supplied before the id, and a null
    	// updateUserCommunityId is passed through unchanged.
    	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
    			DynAsmCommProfilePreparedStatementType.SET_USERCOMMUNITY,
                ksBuilder, updateUserCommunityId, commProfileId);	
    	
    	ConsistencyScope curScope = cScope;
    	// Fallback scope is the opposite one: CLUSTER_LEVEL falls back to DATACENTER_LEVEL, while
    	// DATACENTER_LEVEL or a null scope falls back to CLUSTER_LEVEL. Since the retry test
    	// requires curScope to differ from retryScope, at most one switch happens.
    	ConsistencyScope retryScope = ( cScope == ConsistencyScope.CLUSTER_LEVEL ? 
    			ConsistencyScope.DATACENTER_LEVEL : ConsistencyScope.CLUSTER_LEVEL);
    	Long returnedUserCommunity = null;

    	if (isFinest) {
    		startTime = System.currentTimeMillis();
    	}
    	
    	// Normally runs once and leaves through the break after the try; only an
    	// insufficient-replicas failure under the first scope takes a second pass.
    	for(;;) {
    		
    		try {
    	    	// Options are rebuilt on each pass because curScope may have changed, while the
    	    	// same statement builder is reused.
    	    	ExecuteOptions executeOptions = createExecuteOptions(curScope, downgrade, readTimeoutMillis);

    	    	ResultSet rs = sessionDAO.executeStatement(psBuilder, executeOptions, ksBuilder);
	            
	            // Applied or not, the method returns normally; the difference only shows in the
	            // FINEST log.
	            if (rs.wasApplied()) {
		            if (isFiner) {
		                log.finer(fcn_name + ": Leave: with userCommunity=" + updateUserCommunityId);
		            }
		            if (isFinest) {
		            	long endTime = System.currentTimeMillis();
		                log.finest(fcn_name + ": applied, executeStatement took " + (endTime - startTime) + " ms, cscope=" + curScope);
		                startTime = endTime;
		            }
	 
	            }
	            else {
		            if (isFinest) {
		            	long endTime = System.currentTimeMillis();
		                log.finest(fcn_name + ": NOT applied, executeStatement took " + (endTime - startTime) + " ms, cscope=" + curScope);
		                startTime = endTime;
		            }
	            	
	            }
    		}
    		catch(DMException dme) {
    			
                if (isFinest) {
                	long endTime = System.currentTimeMillis();
                    log.finest(fcn_name + ": DME exception caught, dynAsmCommProfileDAO.setUserCommunity took " + (endTime - startTime) + "ms, curScope=" + curScope, dme);
                    startTime = endTime;
                }
                
    			/*
    			 * Check for insufficient replicas exception and if so try again with the other scope
    			 */
    			Throwable thr = dme.getNestedException();
    			// The nested driver exception must exist and be classed by
    			// SessionDAO.isInsufficientReplicas as a replica shortage; any other DMException,
    			// or a second shortage after the switch, is rethrown to the caller.
    			if ((thr != null) && (SessionDAO.isInsufficientReplicas(dme)) && (curScope != retryScope)) {
    				curScope= retryScope;
    				continue;
    			}
    			else {
    				throw(dme);
    			}
    		}
			
    		break;
    	}

        if (isFiner) {
            log.finer(fcn_name + ": leave, returning " + returnedUserCommunity);
        }
        
        return;
    }

    /**
     * Overload that passes no CompareAndSetStats, so per-attempt timing is kept only when FINEST
     * logging is on.
     */
    public Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId, Long updateUserCommunityId, ConsistencyScope cScope, boolean downgrade) throws DMException {
    	
    	return(compareAndSetUserCommunityId(commProfileId, expectedUserCommunityId, updateUserCommunityId, cScope, downgrade, null));

    }
    
    /**
     * Conditionally associate the userCommunityId with the <code>DynAsmCommProfile</code> for
     * <code>commProfileId</code>, using expectedUserCommunityId as the condition.
     * 
     * @param commProfileId the commProfileId to update
     * @param expectedUserCommunityId the expected value of userCommunityId in db
     * @param updateUserCommunityId the userCommunityId for associated commProfileId
     * @return the new userCommunityId if the update was applied, otherwise the stored one
     * @throws DMException if there is a problem setting userCommunityId
     */
    public Long compareAndSetUserCommunityId(long commProfileId, Long expectedUserCommunityId,
                                             Long updateUserCommunityId, ConsistencyScope cScope, boolean downgrade,
               								 CompareAndSetStats stats) throws DMException {
        final String fcn_name = "compareAndSetUserCommunityId";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTimeMS = 0l;
        long queryStartTimeMS = 0l;
        long queryEndTimeMS = 0l;
        long diffTimeMS = 0l;

        /*
         * Store stats if we are logging them or if a CompareAndSetStats object was passed
         */
        boolean keepStats = (log.isFinestEnabled() || stats != null);
        
        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileId=" + commProfileId + ",expectedUserCommunityId=" + expectedUserCommunityId + 
            		",updateUserCommunityId=" + updateUserCommunityId +",cScope=" + cScope + ",downgrade=" + downgrade);
        }
        
        // startTimeMS anchors the total time written by the finally block after every attempt, so
        // the last value written covers the whole call including any retry.
        if (keepStats) {
            startTimeMS = System.currentTimeMillis();
        }
        
        // Values are supplied as new value, id, then expected value, the last serving as the
        // condition of the write.
        DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
                DynAsmCommProfilePreparedStatementType.CONDITIONAL_SET_USERCOMMUNITY,
                ksBuilder, updateUserCommunityId, commProfileId, expectedUserCommunityId);
    	
    	ConsistencyScope curScope = cScope;
    	// Same fallback rule as setUserCommunityId: at most one retry under the opposite scope,
    	// with CLUSTER_LEVEL used for a null cScope.
    	ConsistencyScope retryScope = ( cScope == ConsistencyScope.CLUSTER_LEVEL ? 
    			ConsistencyScope.DATACENTER_LEVEL : ConsistencyScope.CLUSTER_LEVEL);
        
    	Long returnedUserCommunity = null;
    	boolean insufficientReplicas = false;
    	
    	// Copied into every QueryStats record so each record shows why its attempt ran: NO_RETRY
    	// on the first pass, NOT_ENOUGH_REPLICAS after the switch.
    	CompareAndSetStats.RetryCause retryCause = CompareAndSetStats.RetryCause.NO_RETRY;
    	CompareAndSetStats.QueryType queryType = null;
    	CompareAndSetStats.QueryStats queryStats = null;
    	
    	for(;;) {      
        	
    		try {
	        	ExecuteOptions executeOptions = createExecuteOptions(curScope, downgrade, readTimeoutMillis);

	        	// queryStartTimeMS is taken after the options are built, so a success record times
	        	// only the update, while a failure record also spans a failed read-back.
	        	if (keepStats) {
	                    queryStartTimeMS = System.currentTimeMillis();
	                    queryType = CompareAndSetStats.QueryType.UPDATE;
	            }
	            
	        	ResultSet rs = sessionDAO.executeStatement(psBuilder, executeOptions, ksBuilder);
	
	            boolean wasApplied = rs.wasApplied();
	            
	            if (keepStats) {
                    queryEndTimeMS = System.currentTimeMillis();
                    diffTimeMS = queryEndTimeMS - queryStartTimeMS;
                    if (stats != null) {
	                    // A SUCCESS record is added for every executed update, applied or not; if
	                    // the read-back below then fails, the catch block adds a second record for
	                    // the same attempt.
	                    queryStats = new CompareAndSetStats.QueryStats(diffTimeMS, wasApplied, curScope, queryType, CompareAndSetStats.QueryResult.SUCCESS, retryCause);
	                    stats.getQueryStats().add(queryStats);
                    }
                    if (isFinest) {
                    	log.finest(fcn_name + ": UPDATE took " + diffTimeMS + " ms, cscope=" + curScope + ", wasApplied=" + wasApplied);
                    }
            	}

	            // Example with expected 7 and update 8: if 7 is stored the write applies and 8 is
	            // returned; if 9 is stored the write is refused and the read-back returns 9; if
	            // the row is missing or its column is null, null is returned.
	            if (wasApplied) {
	                returnedUserCommunity = updateUserCommunityId;
	            }
	            else {
	                // When the condition failed, the stored value is read back so the caller
	                // learns the current association. This read uses curScope, the scope of the
	                // update. A DMException from it lands in the catch below exactly like one
	                // from the update, and can trigger the scope switch.
	                DynAsmCommProfile dacp = getDynAsmCommProfile(commProfileId, curScope);
	                if (dacp != null) {
	                    returnedUserCommunity = dacp.getUserCommunityId();
	                }
	            }
    		}
    		catch(DMException dme) {
    			CompareAndSetStats.QueryResult queryResult;
    			boolean isWriteTimeoutException = false;
    			
    			/*
    			 * Check for insufficient replicas exception and if so try again with the other scope
    			 */
    			Throwable thr = dme.getNestedException();
    			
    			// Only the nested driver exception is inspected: a write timeout is recognised by
    			// its type, a replica shortage by SessionDAO.isInsufficientReplicas.
    			if (thr != null) {
    				isWriteTimeoutException=(thr instanceof WriteTimeoutException);
    				insufficientReplicas = SessionDAO.isInsufficientReplicas(dme);
    			}
    			
            	// Write timeout takes precedence over replica shortage when classifying the
            	// record, and every failure record is stored with wasApplied false.
            	if (keepStats) {
	    			if (isWriteTimeoutException) {
	    				queryResult = CompareAndSetStats.QueryResult.WRITE_TIMEOUT_EXCEPTION;
	    			}
	    			else if (insufficientReplicas) {
	    				queryResult = CompareAndSetStats.QueryResult.NOT_ENOUGH_REPLICA_EXCEPTION;
	    			}
	    			else {
	    				queryResult = CompareAndSetStats.QueryResult.OTHER_EXCEPTION;
	    			 }
                    queryEndTimeMS = System.currentTimeMillis();
                    diffTimeMS = queryEndTimeMS - queryStartTimeMS;
                    if (stats != null) {
                    	queryStats = new CompareAndSetStats.QueryStats(diffTimeMS, false, curScope, queryType, queryResult, retryCause);
                    	stats.getQueryStats().add(queryStats);
                    }
        		}
            	
                if (isFinest) {
                    log.finest(fcn_name + ": DME exception caught, dynAsmCommProfileDAO.compareAndSetUserCommunity took " + diffTimeMS + "ms, curScope=" + curScope, dme);
                }
            			
    			// Only a replica shortage under the first scope is retried; write timeouts and all
    			// other failures are rethrown, and the finally block still records the total time
    			// before the exception leaves.
    			if ((insufficientReplicas) && (curScope != retryScope)) {
    	    		curScope= retryScope;
    	    		retryCause = CompareAndSetStats.RetryCause.NOT_ENOUGH_REPLICAS;
                    if (isFinest) {
                        log.finest(fcn_name + ": insufficientReplicas is true and retrying because curScope=" + curScope + ", retryScope=" + retryScope);
                    }
    				continue;
    			}
    			else {
    				throw(dme);
    			}
    		}
            finally {
                // Runs on every exit from the try: after success, before continue and before the
                // rethrow, so totalQueryTimeMS reflects the latest attempt whenever stats is
                // given.
                if (keepStats) {
                	long endTimeMS = System.currentTimeMillis();
                	diffTimeMS = endTimeMS - startTimeMS;
                    if (stats != null) {
                    	stats.setTotalQueryTimeMS(diffTimeMS);
                    }
                }
            }
    		
    		// Reached only when the try completed normally; a retry jumps back to the loop top
    		// through continue instead.
    		break;
    	}
    	
        if (isFiner) {
            log.finer(fcn_name + ": leave, returning " + returnedUserCommunity);
        }

        return returnedUserCommunity;
    }
    
	/**
     * Delete the <code>DynAsmCommProfile</code> associated with the
     * <code>commProfileId</code> 
     * 
     * @param commProfileId
     *            commProfileId associated with <code>DynAsmCommProfile</code>
     * @exception DMException
     *                if there is a problem deleting <code>DynAsmCommProfile</code>
     */
    public void deleteDynAsmCommProfile(long commProfileId) throws DMException {
        final String fcn_name = "deleteDynAsmCommProfile";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long endTime = 0l;
        long startTime = 0l;

        if (isFiner) {
            log.finer(fcn_name + ": enter with commProfileId=" + commProfileId);
        }
        
    	// Single-row delete with default execute options; unlike the reads, its timing is gathered
    	// at FINER rather than FINEST.
    	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
    			DynAsmCommProfilePreparedStatementType.DELETE_DYN_ASMCOMMPROFILE,
                ksBuilder, commProfileId);
        
        if (isFiner) {
        	startTime = System.currentTimeMillis();
        }
        // The result set is ignored, and a Cassandra delete of an id with no row completes without
        // error.
        sessionDAO.executeStatement(psBuilder, ksBuilder);
        if (isFiner) {
        	endTime = System.currentTimeMillis();
        	log.finer(fcn_name + ": leave, queryTime=" + (endTime - startTime));
        }

        return;
    }
    
    /**
     * Deletes by id in IN-clause chunks of at most FETCHSIZE, using the same chunk walk as
     * getAllDynAsmCommProfiles. Chunks are separate statements, so if one fails the earlier chunks
     * stay deleted and the exception propagates; an empty list sends nothing.
     */
    public void deleteDynAsmCommProfiles(List<Long> commProfileIds) throws DMException {
        final String fcn_name = "deleteDynAsmCommProfiles";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        long totalStartTime = 0l;

        if (isFiner) {
            log.finer(fcn_name + ": enter, commProfileIds.size=" + commProfileIds.size());
        }

        if (isFiner) {
        	totalStartTime = System.currentTimeMillis();
        }
        
        /*
         * Send queries with large IN clauses in chunks.
         */
        int numCommProfileIds = commProfileIds.size();
        int numRemainingIds = numCommProfileIds;
        int startIdx = 0;
        
        while (numRemainingIds > 0) {
        	
        	int endIdx = startIdx + FETCHSIZE;
        	
        	if (endIdx > numCommProfileIds) {
        		endIdx = numCommProfileIds;
        		numRemainingIds = 0;
        	}
        	else {
        		numRemainingIds -= FETCHSIZE;
        	}
        	
        	List<Long> idSubList = commProfileIds.subList(startIdx, endIdx);
        	
        	DynAsmCommProfilePreparedStatementBuilder psBuilder = new DynAsmCommProfilePreparedStatementBuilder(
        			DynAsmCommProfilePreparedStatementType.DELETE_DYN_ASMCOMMPROFILES,
                    ksBuilder, idSubList);

        	if (isFinest) {
                startTime = System.currentTimeMillis();
            }
            sessionDAO.executeStatement(psBuilder,ksBuilder);

            if (isFinest) {
                long endTime = System.currentTimeMillis();
                log.finest(fcn_name + ": DynAsmCommProfileDAO.getAllDynAsmCommProfile with idSubList.size=" 
                        		+ idSubList.size() + " took " + (endTime - startTime));
            }
            startIdx = endIdx;
        }
        
        if (isFiner) {
        	long totalEndTime = System.currentTimeMillis();
        	log.finer(fcn_name + ": leave, totalQueryTime=" + (totalEndTime - totalStartTime));
        }
        

        return;
    }

    /**
     * Add the commProfileIds found in the given <code>tokenRange</code> to
     * <code>commProfileIds</code>, reading the table page by page.
     * 
     * @param tokenRange
     *            token range to read, or null for the whole table
     * @param commProfileIds
     *            collection the found commProfileIds are added to
     * @exception DMException
     *                if there is a problem reading the commProfileIds
     */
    public void getCommProfileIdsByTokenRange(TokenRange tokenRange, Collection<Long> commProfileIds) throws DMException {
        final String fcn_name = "getCommProfileIdsByLocalTokenRanges";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        long startTime = 0l;
        ResultSet rs;
        Row row;
        Token startToken = null;
        Token endToken = null;
        Long lastCommProfileId = null;
        int commProfileIdsSize = commProfileIds.size();
        // Ids gather in a set first, so an id returned on two pages is kept once, and they reach
        // the caller's collection only after every page is read; a failure midway adds nothing.
        HashSet<Long> tmpIds = new HashSet<Long>(commProfileIdsSize);
        
        // A null tokenRange leaves both tokens null, which getStatementBuilder turns into a scan
        // of the whole table.
        if (tokenRange != null) {
        	startToken = tokenRange.getStart();
        	endToken = tokenRange.getEnd();
        }
        
        if (isFiner) {
            log.finer(fcn_name + ": enter with tokenRange=" + tokenRange);
        }

        if (isFinest) {
            startTime = System.currentTimeMillis();
        }
        
    	int numRows;
    	
		// Paging loop: each query is built from the tokens and the last id of the previous page,
		// and another page is requested only while a page comes back full. With 1200 ids the pages
		// hold 500, 500 and 200 rows, so three queries run; with exactly 1000 the third query
		// returns nothing and the break ends the loop.
		do  {
			
	    	DynAsmCommProfilePreparedStatementBuilder psBuilder = getStatementBuilder(startToken, endToken, lastCommProfileId);
	
	        rs = sessionDAO.executeStatement(psBuilder, ksBuilder);
	
	        // An empty page ends the scan at once; numRows is read only by the loop condition,
	        // which this break skips.
	        if (rs.isExhausted()) {
	        	break;
	        }
	        else {
	        	numRows = 0;
		    	for (Iterator<Row> iterator = rs.iterator(); iterator.hasNext();) {
		            row = iterator.next();
		            numRows++;
		            // Overwritten on every row, so after the page it holds the id of the final
		            // row, which keys the next query.
		            lastCommProfileId = row.getLong("commProfileId");
		            if (lastCommProfileId == null) {
		            	log.error(fcn_name + ": null commProfileId read from table, startToken=" + startToken + ", endToken=" + endToken);
		            }
		            else {
		            	tmpIds.add(lastCommProfileId);
		            }
		        }
	        }
		}
    	while (numRows >= FETCHSIZE);
    	
    	// The caller's collection is not cleared, so ids from earlier calls remain; a Set
    	// collection drops repeats across calls while a List keeps them.
    	commProfileIds.addAll(tmpIds);

    	if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest(fcn_name + ": getCommProfileIdsByLocalTokenRanges took " + (endTime - startTime));
        }
        
        if (isFiner) {
            log.finer(fcn_name + ": Leave: with commProfileList=" + commProfileIds);
        }

        return;
    }

    /**
     * Truncate <code>DynAsmCommProfile</code>.
     * 
     * @throw <code>DMExeption</code> if there is an error.
     */
    public void truncateDynAsmCommProfile() throws DMException {
        final String fcn_name = "truncateDynAsmCommProfile";
        boolean isFiner = log.isFinerEnabled();
        long endTime = 0l;
        long startTime = 0l;

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }
        
        if (isFiner) {
            startTime = System.currentTimeMillis();
        }
        
    	// This statement is given no values besides the keyspace builder and runs with default
    	// execute options.
    	DynAsmCommProfilePreparedStatementBuilder psBuilderSelect = new DynAsmCommProfilePreparedStatementBuilder(
    			DynAsmCommProfilePreparedStatementType.TRUNCATE_DYN_ASMCOMMPROFILE,
                ksBuilder);
        
        sessionDAO.executeStatement(psBuilderSelect, ksBuilder);
        
        if (isFiner) {
        	endTime = System.currentTimeMillis();
            log.finer(fcn_name + ": leave, queryTime=" + (endTime - startTime));
        }

        return;
    }
    
    /**
     * Chooses the page query from which of start, end and lastCommprofileId are set. A known last
     * id always takes precedence over the start token: with end null it picks
     * GET_COMMPROFILEID_RANGE_START_KEY, otherwise the START_KEY_BOUNDED type with end. Without a
     * last id, the start and end combination picks RANGE_FULL, RANGE_BOUNDED, RANGE_START_TOKEN or
     * RANGE_START_TOKEN_BOUNDED, and FETCHSIZE is the final value passed in every case.
     */
    private DynAsmCommProfilePreparedStatementBuilder getStatementBuilder(Token start, Token end, Long lastCommprofileId) {
    	
        final String fcn_name = "getStatementBuilder";
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, start=" + start + ", end=" + end+ ", lastCommprofileId=" + lastCommprofileId);
        }
    	
    	DynAsmCommProfilePreparedStatementBuilder builder = null;
    	DynAsmCommProfilePreparedStatementType type = null;
    	// Filled only when FINER is on; otherwise it stays null and the closing log line that
    	// reads it is skipped.
    	String args = null;  // For log purposes only
    	
        if (start == null) {
        	
        	if (end == null) {
        		
	        	// Second and later pages of an unbounded scan, where the previous page has set
	        	// lastCommprofileId.
	        	if (lastCommprofileId != null) {
	        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_KEY;
	            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
	        				ksBuilder, lastCommprofileId, FETCHSIZE);
	                if (isFiner) {
	                    args = ", lastCommprofileId=" + lastCommprofileId;
	                }
	        	}
	        	else {
	        		// (start == null) && (end == null) && (lastCommprofileId == null)
	        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_FULL;
	            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
	        				ksBuilder, FETCHSIZE);
	                if (isFiner) {
	                    args = "";
	                }
	        	}
        	}
        	else if (lastCommprofileId != null) {
        		// (start == null) && (end != null) && (lastCommprofileId != null)
        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_KEY_BOUNDED;
            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
        				ksBuilder, lastCommprofileId, end, FETCHSIZE);
                if (isFiner) {
                    args = ", lastCommprofileId=" + lastCommprofileId + ", end=" + end;
                }
        	}
        	else {
        		// (start == null) && (end != null) && (lastCommprofileId == null)
        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_BOUNDED;
            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
        				ksBuilder, end, FETCHSIZE);
                if (isFiner) {
                    args = ", end=" + end;
                }
        	}
    		
    	}
    	else if (end == null) {
    		
        	// Start is set here but this branch ignores it: once a page has been read, paging
        	// continues from the last id, so the start token only shapes the first page.
        	if (lastCommprofileId != null) {
        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_KEY;
            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
        				ksBuilder, lastCommprofileId, FETCHSIZE);
                if (isFiner) {
                    args = ", lastCommprofileId=" + lastCommprofileId;
                }
        	}
        	else {
        		// (start != null) && (end == null) && (lastCommprofileId == null)
        		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_TOKEN;
            	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
        				ksBuilder, start, FETCHSIZE);
                if (isFiner) {
                    args = ", start=" + start;
                }
        	}

    	}
    	else if (lastCommprofileId != null) {
    		// (start != null) && (end != null) && (lastCommprofileId != null)
    		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_KEY_BOUNDED;
        	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
    				ksBuilder, lastCommprofileId, end, FETCHSIZE);
            if (isFiner) {
                args = ", lastCommprofileId=" + lastCommprofileId +", end=" + end;
            }
    	}
    	else {
    		// (start != null) && (end != null) && (lastCommprofileId == null)
    		type = DynAsmCommProfilePreparedStatementType.GET_COMMPROFILEID_RANGE_START_TOKEN_BOUNDED;
        	builder = new DynAsmCommProfilePreparedStatementBuilder(type,
    				ksBuilder, start, end, FETCHSIZE);
            if (isFiner) {
                args = ", start=" + start +", end=" + end;
            }
    	}
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, statement type=" + type + args);
        }

        return(builder);
    }
}
