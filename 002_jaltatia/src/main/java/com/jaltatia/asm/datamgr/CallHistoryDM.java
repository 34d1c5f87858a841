/*
 * Stores, reads, trims, de-duplicates, moves and deletes call logs per CallHistoryKey by
 * delegating to a CallHistoryDAO fetched from the factory with cConnInfo. updateCallHistory
 * enforces a cap: it reads the stored ids, merges them with incoming UUIDs, orders them by the
 * time embedded in the UUID and deletes the oldest. getCallHistory reads everything, removes
 * duplicates from the list and the database, drops the special log (the one whose UUID equals
 * dao.getMinTimeUUID()) unless asked for, then trims from the head. moveCallHistory chains
 * getCallHistory, optional TTL filtering, updateCallHistory on the new key and
 * deleteAllCallHistory on the old one.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.SMVersionChecker;
import com.jaltatia.ustore.UStoreCommonConstants;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CallHistoryDM implements CallHistoryAPI {
    private final Logger log = AsmLogger.getLogger(CallHistoryDM.class);
    /**
     * Asked for a DAO on each call through getCallHistoryDAO rather than holding one instance.
     */
    private CassandraDAOFactory<CallHistoryDAO> callHistoryDAOFactory=new CassandraDAOFactory<>();
    /**
     * Stays null when the no-argument constructor is used and is then passed as null to
     * getDAOInstance.
     */
    private CassandraConnectionInfo cConnInfo;
    /**
     * Passed as the delete list when addCallHistory writes directly, so that write asks for no
     * deletions.
     */
    private final List<UUID> emptyUUIDList = new ArrayList<UUID>();
    protected final SortByTimestampComparator sorter=new SortByTimestampComparator();
    /**
     * Minimum SM version consulted by addCallHistory to choose between the capped and the direct
     * write.
     */
    private SMVersionChecker smVersionChecker = new SMVersionChecker("8.1.12");
    
    public SMVersionChecker getSmVersionChecker() {
		return smVersionChecker;
	}
    
    /**
     * moveCallHistory compares the target key's keyspace with this one, relying on
     * UserStoreKeyspace.equals, to decide whether expired logs are filtered out first.
     */
    private static final UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace("global_user_dc");

    /**
     * The DAO factory is asked for instances with this connection info.
     */
    public CallHistoryDM(CassandraConnectionInfo cConnInfo)
    {
        this.cConnInfo=cConnInfo;
    }
    
	public CallHistoryDM()
	{
		cConnInfo = null;
	}
    
    /**
     * Orders call logs by ascending getTimestamp value.
     */
    class SortByTimestampComparator implements Comparator<CallLog> {
        @Override
        public int compare(CallLog callLog1, CallLog callLog2) {
            Long clTimestamp1 = callLog1.getTimestamp();
            Long clTimestamp2 = callLog2.getTimestamp();
             
            // equals is tested first because == on two boxed Long values compares references; the
            // < test unboxes and compares the numbers.
            if (clTimestamp1.equals(clTimestamp2))
                return 0;
            else if (clTimestamp1 < clTimestamp2)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Orders time-based UUIDs by the Unix millisecond time they embed, breaking ties with
     * UUID.compareTo so two different UUIDs from the same millisecond never compare as 0.
     * UUIDs.unixTimestamp throws IllegalArgumentException for a UUID that is not time-based. The
     * binary searches in updateCallHistory depend on this order.
     */
    private Comparator<UUID> timeBasedUUIDComparator = new Comparator<UUID>() {

		@Override
		public int compare(UUID o1, UUID o2) {
			long t1 = UUIDs.unixTimestamp(o1);
			long t2 = UUIDs.unixTimestamp(o2);
			int rc = Long.compare(t1, t2);
			if( rc == 0 ) {
				rc = o1.compareTo(o2);
			}
			return rc;
		}
	};

	/**
	 * Lets Collections.binarySearch find a CallLog by UUID alone, using a probe CallLog that
	 * carries only the UUID.
	 */
	private Comparator<CallLog> callLogComparatorByUUID = new Comparator<CallLog>() {

		@Override
		public int compare(CallLog o1, CallLog o2) {
			return timeBasedUUIDComparator.compare(o1.getUUID(), o2.getUUID());
		}
	};

    /*
	 * Adds the given call logs. For SMs with a version less than 8.1.12 the
	 * call logs are written through updateCallHistory instead.
	 */

    @Override
	public List<CallLog> addCallHistory(CallHistoryKey key, List<CallLog> callLogs)
			throws DMException {
		final String fcn_name = "addCallHistory";
		final boolean isFinest = log.isFinestEnabled();
		final boolean isFiner = log.isFinerEnabled();
		long startTime = 0;
		if (isFiner) {
			log.finer(
					fcn_name + ": enter with key=" + key + ", callLogs.size()=" + callLogs.size());
		}

		if (isFinest) {
			startTime = System.currentTimeMillis();
		}
		// Same list object as the caller's; it is what this method returns on both paths.
		List<CallLog> addCallLogs = callLogs;
		CallHistoryDAO dao = this.getCallHistoryDAO();
		// SMs older than 8.1.12 go through updateCallHistory; newer ones write directly
		Boolean rc = smVersionChecker.checkMinimumSMVersions();
		if (!Boolean.TRUE.equals(rc)) {
			if (isFinest) {
				log.finest(fcn_name + ": smVersionChecker.checkMinimumSMVersions() returned " + rc
						+ ". Since SMs version is less 8.1.12 calling updateCallhistory");
			}
			// The cap may drop or reorder entries inside updateCallHistory, but its return value
			// is discarded, so the caller still gets its own list back.
			updateCallHistory(key, UStoreCommonConstants.MAX_CALL_LOGS_PER_COMMPROFILESET, addCallLogs);
		} else {
			if (isFinest) {
				log.finest(fcn_name + ": smVersionChecker.checkMinimumSMVersions() returned " + rc
						+ ". Since SMs version is 8.1.12 or higher calling updateCallLogs directly");
			}
			// Direct write: no cap is applied and nothing is deleted, so the stored history can
			// grow past MAX_CALL_LOGS_PER_COMMPROFILESET.
			dao.updateCallLogs(key, emptyUUIDList, addCallLogs);
		}
		
		// startTime is only set when finest is enabled, so the timing is measured only then; it
		// covers whichever branch ran.
		if (isFinest) {
			long endTime = System.currentTimeMillis();
			log.finest(fcn_name + ": dao.updateCallLogs took " + (endTime - startTime) + "ms");
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, addCallLogs.size = " + addCallLogs.size());
		}
		return addCallLogs;
	}

	@Override
	public List<CallLog> updateCallHistory(CallHistoryKey key, Integer maxLogs,
			List<CallLog> callLogs) throws DMException {
		final String fcn_name = "updateCallHistory";
		final boolean isFinest = log.isFinestEnabled();
		final boolean isFiner = log.isFinerEnabled();
		long startTime = 0;
		if (isFiner) {
			log.finer(fcn_name + ": enter with key=" + key + ", maxLog=" + maxLogs
					+ ", callLogs.size()=" + callLogs.size());
		}

		// Returns null before any DAO access; callers such as moveCallHistory treat this as
		// nothing written.
		if (key == null) {
			log.warn(fcn_name + ": key was null");
			return null;
		}

		CallHistoryDAO dao = getCallHistoryDAO();
		List<CallLog> addCallLogs = callLogs;
		List<UUID> deleteUuids = null;
		int numToDelete = 0;

		// A null maxLogs skips trimming: all callLogs are written and deleteUuids stays null.
		if (maxLogs != null) {

			if (maxLogs <= 0) {
				throw new IllegalArgumentException("maxLogs is <= 0: " + maxLogs);
			}

			/*
			 * If we have too many logs, we need to make sure we only add the
			 * newer, new ones and we need to clean up (delete) some older ones
			 * as well
			 */
			if (isFinest) {
				startTime = System.currentTimeMillis();
			}
			List<UUID> existingUuids = dao.getCallLogIds(key);
			if (isFinest) {
				long endTime = System.currentTimeMillis();
				log.finest(fcn_name + ": dao.getCallLogIds took " + (endTime - startTime)
						+ "ms, existingUuids.size=" + existingUuids.size());
			}
			// Trimming happens only when stored plus incoming exceed the cap; otherwise the
			// incoming list is written as is with no deletions.
			int totalNum = existingUuids.size() + callLogs.size();
			if (totalNum > maxLogs) {

				// Split the new log entries into those that already carry a UUID
				// and the rest, which are new entries that need to be added
				addCallLogs = new ArrayList<>(callLogs.size());
				// Holds the incoming UUIDs followed by the stored ones; a UUID both stored and
				// incoming appears twice.
				ArrayList<UUID> allUuids = new ArrayList<>(existingUuids.size() + callLogs.size());
				ArrayList<CallLog> callLogsWithUUID = null;
				for (CallLog cl : callLogs) {
					UUID uuid = cl.getUUID();
					if (uuid != null) {
						allUuids.add(cl.getUUID());
						if (callLogsWithUUID == null) {
							callLogsWithUUID = new ArrayList<>();
						}
						callLogsWithUUID.add(cl);
					} else {
						addCallLogs.add(cl);
					}
				}

				/*
				 * Make sure the callLogs that we are adding do not exceed the max logs.
				 */
				int addCallLogsSize = addCallLogs.size();
				if (addCallLogsSize > maxLogs) {
					// Keeps the tail of the caller's list. Example: 7 new logs without UUID and
					// maxLogs 5 keep entries 2 to 6.
					addCallLogs = addCallLogs.subList(addCallLogsSize - maxLogs, addCallLogsSize);
					addCallLogsSize = maxLogs;
				}

				allUuids.addAll(existingUuids);
				final int allUuidsSize = allUuids.size();
				// sort them such that the oldest are at the head
				Collections.sort(allUuids, timeBasedUUIDComparator);

				/*
				 * The size of addCallLogs may have changed.
				 * Let's re-evaluate how many we need to delete
				 */
				deleteUuids = new ArrayList<>();
				// Since addCallLogsSize is at most maxLogs, numToDelete never exceeds
				// allUuidsSize, so it.next() below cannot run past the end; it is also never
				// negative. Example: stored [A,B], incoming X (with a UUID newer than B) and N
				// (without), maxLogs 3: allUuids sorted is [A,B,X], numToDelete is 3+1-3 = 1.
				numToDelete = allUuidsSize + addCallLogsSize - maxLogs;
				if (isFinest) {
					log.finest(fcn_name + ": allUuidsSize=" + allUuidsSize + ", numToDelete="
							+ numToDelete + ", addCallLogsSize=" + addCallLogsSize);
				}
				ListIterator<UUID> it = allUuids.listIterator();
				int idx = 0;
				// The oldest numToDelete UUIDs are consumed here; only those already stored are
				// deleted, and incoming ones among them are simply not written. In the example A
				// is deleted.
				for (idx = 0; idx < numToDelete; idx++) {
					UUID uuid = it.next();
					// binarySearch expects existingUuids to be in timeBasedUUIDComparator order
					// already, as returned by getCallLogIds; the list is not sorted here.
					if (Collections.binarySearch(existingUuids, uuid, timeBasedUUIDComparator) >= 0) {
						deleteUuids.add(uuid);
					}
				}

				/*
				 * Keep the latest of the CallLogs that came with a UUID,
				 * i.e. those past the deleted part
				 */
				if (callLogsWithUUID != null) {
					CallLog cl = new CallLog();
					// Continues the same iterator from idx, so only UUIDs newer than the deleted
					// part are looked at. In the example B is skipped because it is only stored,
					// and X is appended, so the write deletes A and adds N and X, leaving B, N, X.
					for (; idx < allUuidsSize; idx++) {
						UUID uuid = it.next();
						cl.setUUID(uuid);
						// Binary search over callLogsWithUUID, which keeps the caller's order, so
						// that order must ascend by UUID time.
						int curIdx = Collections.binarySearch(callLogsWithUUID, cl,
								callLogComparatorByUUID);
						if (curIdx >= 0) {
							// addCallLogs may be a subList view here; adding through the view
							// appends to the backing list.
							addCallLogs.add(callLogsWithUUID.get(curIdx));
						}
					}
				}

				if (isFinest) {
					log.finest(fcn_name + ": deleteUuids=" + deleteUuids + " , addCallLogs="
							+ addCallLogs);
				}
			}
		}

		// Update the call logs
		if (isFinest) {
			startTime = System.currentTimeMillis();
			log.finest(fcn_name + ": We will now update the call logs for: " + key);
		}
		// deleteUuids is null when no trimming was needed.
		dao.updateCallLogs(key, deleteUuids, addCallLogs);
		if (isFinest) {
			long endTime = System.currentTimeMillis();
			log.finest(
					fcn_name + ": dao.updateCallLogs took " + (endTime - startTime) + "ms, deleteUuids.size="
							+ (deleteUuids != null ? deleteUuids.size() : -1));
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, addCallLogs.size = " + addCallLogs.size());
		}
		// Returns the logs actually written, which can differ from callLogs when the cap applied.
		return addCallLogs;

	}

	@Override
	public void deleteCallHistoryById(CallHistoryKey key, List<UUID> callLogUuids) throws DMException {
		CallHistoryDAO dao = this.getCallHistoryDAO();
		dao.deleteCallLogs(key, callLogUuids);
	}

	@Override
	public void deleteCallHistoryByLimit(CallHistoryKey key, int maxLogs) throws DMException {
		final String fcn_name = "deleteCallHistoryByLimit";
		final boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with key=" + key + ", maxLogs=" + maxLogs);
		}

		if (key == null) {
			log.warn(fcn_name + ": key was null ");
			return;
		}

		CallHistoryDAO dao = this.getCallHistoryDAO();
		// Zero means delete everything. The first attempt keeps the special log; any DMException,
		// not only an InvalidQueryException cause, triggers a second attempt that also deletes the
		// special log, and a failure there propagates.
		if (maxLogs == 0) {
			/*
			 * If the size is zero, we just need to delete everything
			 * for the key.
			 */
			try {
				dao.deleteAllCallLogs(key, false);
			} catch (DMException e) {
				Throwable cause = e.getNestedException();
				if (cause instanceof InvalidQueryException) {
					log.warn(fcn_name + " : " + "Delete CallLog query failed with :" + cause.getMessage());
				}
				// now try again with deleteSpecialLog set to true
				dao.deleteAllCallLogs(key, true);
			}
		} else {
				/*
				 * Remove the oldest call logs beyond maxLogs.
				 */
				List<UUID> deleteUuids = null;
				List<UUID> allUuids = dao.getCallLogIds(key);
				// Deletes from the head of the id list, which is taken as the oldest. Example: 12
				// ids and maxLogs 10 delete the first 2.
				int numToDelete = allUuids.size() - maxLogs;
				if (numToDelete > 0) {
					deleteUuids = allUuids.subList(0, numToDelete);
					dao.deleteCallLogs(key, deleteUuids);
				}
			}
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.asm.datamgr.CallHistoryAPI#getCallHistory(com.jaltatia.ustore.CallHistoryKey, java.lang.Integer)
	 */
	@Override
	public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs) throws DMException {
		// Excludes the special log.
		return getCallHistory(key, maxLogs, false);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.asm.datamgr.CallHistoryAPI#getCallHistory(com.jaltatia.ustore.CallHistoryKey, java.lang.Integer, boolean)
	 */
	@Override
	public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs, boolean includeSpecialCL) throws DMException {
		final String fcn_name = "getCallHistory";
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with key =" + key + ", maxLogs=" + maxLogs);
		}

		if (key == null) {
			log.warn(fcn_name + ": key was null ");
			return null;
		}

		CallHistoryDAO dao = this.getCallHistoryDAO();
		// A null limit reads every stored log; trimming to maxLogs happens in memory below.
		List<CallLog> allCallLogs = dao.getCallHistory(key, null);
		if (isFinest) {
			log.finest(fcn_name + ": DB returned callLogs.size()=" + allCallLogs.size());
		}

		// Has a side effect on read: duplicates are removed from this list and also deleted from
		// the database.
		removeDuplicateCallHistoryRecords(key, allCallLogs);
		
		// A null or non-positive maxLogs returns everything.
		boolean maxLogCheck = (maxLogs != null && maxLogs > 0);
		
		/* 
		 * If the SpecialCL exists, and they don't want the SpecialCL, remove it before we compare
		 * against maxLogs.
		 */
		int size = allCallLogs.size();
		boolean specialCLExists = false;
		if (size > 0) {
			// Only index 0 is checked, so the special log is found only when the DAO returns it
			// first.
			CallLog callLog = allCallLogs.get(0);
			if (callLog.getUUID().equals(dao.getMinTimeUUID())) {
				specialCLExists = true;
				if ((!includeSpecialCL)) {
					// Call log removed, so update size
					allCallLogs.remove(0);
					size--;
					specialCLExists = false;
					
					if (isFinest) {
						log.finest(fcn_name + ": removed special CL from call log list, new size=" + size);
					}
				} else if (isFinest) {
					log.finest(fcn_name + ": keeping the special CL in the calllog list, size=" + size);
				}
	        } else if (isFinest) {
				log.finest(fcn_name + ": no special CL in the calllog list, size=" + size);
			}
		}
		
		if (maxLogCheck) {
			/*
			 * There are more call logs than maxLogs.  Remove some to insure
			 * we only return the maxLogs.
			 */
			int firstIdx = specialCLExists ? 1 : 0;
			
			int numDelete = 0;
			if (size - firstIdx > maxLogs) {
				numDelete = (size - maxLogs) - firstIdx;
			}
			
			if (isFinest) {
				log.finest(fcn_name + ": firstIdx=" + firstIdx + ", size=" + size
						+ ", maxLogs=" + maxLogs + ", numDelete=" + numDelete);
			}

			for (int i = 0; i < numDelete; i++) {
				// Removing at a fixed index drops the oldest entries from the head, so the newest
				// ones are returned.
				allCallLogs.remove(firstIdx);
			}
		}

		if (isFiner) {
			log.finer(fcn_name + ": leave, allCallLogs.size()=" + allCallLogs.size());
		}
		return allCallLogs;
		
	}

    @Override
	public void moveCallHistory(CallHistoryKey oldKey, CallHistoryKey newKey) throws DMException {
		final String fcn_name = "moveCallHistory";
		final boolean isFinest = log.isFinestEnabled();
    	// Runs when oldKey is null or differs from newKey; a null oldKey then ends quietly because
    	// getCallHistory returns null, and equal keys do nothing.
    	if ((oldKey == null) || (!oldKey.equals(newKey))) {
    		// Read through getCallHistory, so the special log is left out, duplicates are removed
    		// and at most the cap is moved.
    		List<CallLog> oldKSCallLogs = getCallHistory(oldKey, UStoreCommonConstants.MAX_CALL_LOGS_PER_COMMPROFILESET);
    		if ((oldKSCallLogs != null) && (!oldKSCallLogs.isEmpty())) {
    			List<CallLog> updatedOldKSCallLogs = null;
    			
    			// TTL filtering applies only when the destination is the global_user_dc keyspace.
    			if ((newKey == null) || (!newKey.getKeyspace().equals(CallHistoryDM.globalUserDCKeyspace))) {
					updatedOldKSCallLogs = oldKSCallLogs;
	    		} else {
		    		updatedOldKSCallLogs = filterOutExpiredCallLogs(newKey, oldKSCallLogs);
	    		}
    			if ((updatedOldKSCallLogs != null) && (!updatedOldKSCallLogs.isEmpty())) {
    				if (isFinest) {
    					log.finest(fcn_name + " : size of updated callLogs of oldKeyspace after removing expired callLogs is : " 
		    		                                                                          + updatedOldKSCallLogs.size());
    				}
		    		// The cap is applied again on the new key, merged with whatever is already
		    		// stored there.
		    		updateCallHistory(newKey, UStoreCommonConstants.MAX_CALL_LOGS_PER_COMMPROFILESET, updatedOldKSCallLogs);
		    	} else {
		    		if (isFinest) {
						log.finest(fcn_name + ": All the callLogs of keyspace : " + oldKey.getKeyspace().getName() 
							                          + " is expired. Nothing to move. updatedOldKSCallLogs : " + updatedOldKSCallLogs);
		    		}
		    	}
    			// The old history, including its special log, is deleted whenever it had logs,
    			// even if all of them had expired and nothing was written.
    			deleteAllCallHistory(oldKey);
    		}
    		else {
        		if (isFinest) {
        			log.finest(fcn_name + ": Tried to move the user's Call Logs, but no call logs were found " +
        					"for oldCallHistoryKeyInfo: " + oldKey);
        		}
        	}
    	}
	}
    
	/**
	 * Drops logs whose age in seconds, measured from the time in their UUID, has reached the
	 * calllog TTL of the target keyspace. Example: TTL 86400 and a log two days old (age 172800)
	 * is dropped. Returns the input list unchanged when the TTL is 0 or less, and null when every
	 * log expired.
	 */
	protected List<CallLog> filterOutExpiredCallLogs(CallHistoryKey newKey, List<CallLog> callLogs) throws DMException {
		final String fcn_name = "filterOutExpiredCallLogs";
		final boolean isFinest = log.isFinestEnabled();
		final boolean isFiner = log.isFinerEnabled();
		
		List<CallLog> filteredCallLogs = null;
		long calllogTimestamp = 0;
		long currentTime = 0;
		long currentCLTime = 0;
		int expiredCLCount = 0;
			
		CallHistoryDAO dao = this.getCallHistoryDAO();
		long currentTTL = dao.getCurrentTTL(newKey.getKeyspace(), "calllog");
		if (currentTTL > 0)	{ 
			currentTime = System.currentTimeMillis();
			for (CallLog calllog : callLogs) {
				currentCLTime = 0;
				calllogTimestamp = 0;
				try {
			        // UUIDs.unixTimestamp () throws an IllegalArgumentException for an
					// unsuitable UUID. In this case, we print a WARN log but don't throw it up.
					calllogTimestamp = UUIDs.unixTimestamp (calllog.getUUID());
			    } catch (IllegalArgumentException e) {
			        log.warn("filterOutExpiredCallLogs : " + "provided argument calllog.getUUID - " 
			            	 + calllog.getUUID() +  " is Illegal, for UUIDs.unixTimestamp()" );
			    }
				// A log with an unreadable UUID keeps a timestamp of 0, so its age counts from the
				// epoch; a log stamped in the future gets age 0 and is kept.
				if (calllogTimestamp < currentTime) {
					currentCLTime = TimeUnit.MILLISECONDS.toSeconds (currentTime - calllogTimestamp);
				}
				if (currentTTL <= currentCLTime) {
					expiredCLCount++;
					if (isFinest) {
						log.finest("filterOutExpiredCallLogs : " + "calllog - " + calllog + ", is expired with "
								                                                  + "currentCLTime - " + currentCLTime);
					}
				}
				else {
					if (filteredCallLogs == null) {
						filteredCallLogs = new ArrayList<>();
					}
					filteredCallLogs.add(calllog);
				}
			}
		} else {
				filteredCallLogs = callLogs;
		}
		if (isFiner) {
			log.finer("filterOutExpiredCallLogs : " + "count of expired callLogs is - " + expiredCLCount);
		}
		return filteredCallLogs;
	}
    
    @Override
	public void deleteAllCallHistory(CallHistoryKey key) throws DMException {
    	// Also deletes the special log.
    	deleteAllCallHistory(key, true);
	}

	@Override
	public void deleteAllCallHistory(CallHistoryKey key, boolean deleteSpecialLog) throws DMException {
		CallHistoryDAO dao = getCallHistoryDAO();
		dao.deleteAllCallLogs(key, deleteSpecialLog);
	}

	/**
	 * Throws DMException instead of returning null, so callers may use the result directly.
	 */
	protected CallHistoryDAO getCallHistoryDAO() throws DMException {
	    final String fcn_name = "getCallHistoryDAO";
		CallHistoryDAO dao = callHistoryDAOFactory.getDAOInstance(cConnInfo, CallHistoryDAO.class);
		if (dao == null) {
			String msg =  fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
			log.error(msg);
			throw new DMException(msg);
		}
		
		return dao;
	}

	/**
	 * Uses the cConnInfo parameter, not the field, and fills ids in the caller's collection.
	 */
	@Override
	public void getSetIdsForKeyspace(UserStoreKeyspace keyspace, CassandraConnectionInfo cConnInfo, Collection<Long> ids)
			throws DMException {
		CallHistoryDAO dao = this.getCallHistoryDAO();
		dao.getSetIdsForKeyspace(keyspace, cConnInfo, ids);
	}

	@Override
	public void removeDuplicateCallHistoryRecords(CallHistoryKey key, List<CallLog> callLogsFromDb) throws DMException {
		final String fcn_name = "removeDuplicateCallHistoryRecords";
		final boolean isFiner = log.isFinerEnabled();
		final boolean isFinest = log.isFinestEnabled();
		List<UUID> uuidsToDelete = null;
		
		if (isFiner) {
			log.finer("removeDuplicateCallHistoryRecords" + ": Enter with Call History Key: " + key +
																  " and callLogsfromDB size: " + callLogsFromDb.size());
		}
		
		// The bound is re-read each pass because removals shrink the list.
		for (int i=0;  i < (callLogsFromDb.size()-1) ; i++) {
			CallLog currentCallLog = callLogsFromDb.get(i);
			if (isFinest) {
				log.finest("removeDuplicateCallHistoryRecords" + ": callLog from the DB #" + i + ": " + currentCallLog);
			}
			int j = i+1;
			while (j < callLogsFromDb.size()) {
				
				CallLog compareCallLog = callLogsFromDb.get(j);
				if (isFinest) {
					log.finest("removeDuplicateCallHistoryRecords" + ": callLog from the DB #" + j + ": " + compareCallLog + 
                                                              " to compare with the previous call log to see if it's a duplicate or not.");
				}
				// If the two call log records don't have timestamps that are within 5 seconds of each other,
				// then it's not going to be a duplicate, and no need to compare them
				if ((compareCallLog.getTimestamp() - currentCallLog.getTimestamp()) <= UStoreCommonConstants.DUPLICATE_CALL_LOG_TIME_WINDOW) {
					
					if (currentCallLog.isDuplicateCallLogByFieldEquality(compareCallLog)) {
						if (isFinest) {
							log.finest("removeDuplicateCallHistoryRecords" + ": Found callLog to remove because it's a duplicate.");
						}
						
						if (uuidsToDelete == null) {
							uuidsToDelete = new ArrayList<>();
						}
						
						// If one of the records has a dialog id and the other one doesn't,
						// remove the one that is missing the dialog id from the callLogsfromDB list
						if ((currentCallLog.getDialogId() == null) && (compareCallLog.getDialogId() != null)) {
							uuidsToDelete.add(currentCallLog.getUUID());
							callLogsFromDb.remove(i);
							// get(i) is within bounds: before the removal j was beyond i and in
							// range, so at least one element remains at i.
							currentCallLog = callLogsFromDb.get(i);
							j = i + 1;
							
						} else if ((currentCallLog.getDialogId() != null) && (compareCallLog.getDialogId() == null)) {
							uuidsToDelete.add(compareCallLog.getUUID());
							// j is not advanced because the next element shifts into position j.
							callLogsFromDb.remove(j);
							
						} else {
							// Either both records have a dialog id or both have missing dialog ids.
							// Either way, just remove the later one.
							uuidsToDelete.add(compareCallLog.getUUID());
							callLogsFromDb.remove(j);
						}
						
					} else {
						// Only a non-matching neighbour advances j.
						j++;
						if (isFinest) {
							log.finest("removeDuplicateCallHistoryRecords" + ": The two call logs we just compared don't match, so the callLogsfromDB size remains the same. ");
						}
					}
				} else {
					if (isFinest) {
						log.finest("removeDuplicateCallHistoryRecords" + ": The timestamps of the call Logs are more than 5 seconds apart, move onto the next one.");
					}
					break;
				}
			}
			
		}
		
		if (isFinest) {
			log.finest("removeDuplicateCallHistoryRecords" + ": Final callLogsfromDB size: " + callLogsFromDb.size());
		}
		
		// Delete the duplicates found above from the DB
		if ( uuidsToDelete != null && ! uuidsToDelete.isEmpty()) {
			if (isFinest) {
				log.finest("removeDuplicateCallHistoryRecords" + ": uuidsToDelete size: " + uuidsToDelete.size());
			}
			deleteCallHistoryById(key, uuidsToDelete);
		}

		if (isFiner) {
			log.finer("removeDuplicateCallHistoryRecords" + ": Leaving");
		}

	}

	@Override
	public boolean checkAndSetTimeToLive(UserStoreKeyspace keyspace , long seconds) throws DMException {
		final String fcn_name = "checkAndSetTimeToLive";
		final boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer("checkAndSetTimeToLive" + ": enter with seconds = " + seconds);
		}
		// Negative values are invalid
		if (seconds < 0) {
			throw new IllegalArgumentException("checkAndSetTimeToLive"
																					 + "Invalid value of TTL, It can't be negative : "
					                                                 + seconds);
		}

		CallHistoryDAO dao = this.getCallHistoryDAO();
		boolean fcnRC = dao.checkAndSetTimeToLive (keyspace, seconds);
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
		return fcnRC;
	}

	@Override
	public boolean calllogsMigratedToGlobalDC(long cscommprofilesetId)
			throws DMException {
		final String fcn_name = "calllogsMigratedToGlobalDC";
		final boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with cscommprofilesetId = " + cscommprofilesetId);
		}

		CallHistoryDAO dao = this.getCallHistoryDAO();
		boolean fcnRC = dao.calllogsMigratedToGlobalDC(cscommprofilesetId);
		if (isFiner) {
			log.finer(fcn_name + ": leave with isCalllogsMigratedToGlobalDC : " 
		                                                           + fcnRC);
		}
		return fcnRC;	
	}

	@Override
	public void setMigrationCallLog(long cscommprofilesetId)
			throws DMException {
		final String fcn_name = "setMigrationCallLog";
		final boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with cscommprofilesetId = " + cscommprofilesetId);
		}
		CallHistoryDAO dao = this.getCallHistoryDAO();
		dao.setMigrationCallLog(cscommprofilesetId);
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}

	}
	
	/**
	 * Returns the UUID getCallHistory uses to recognise the special log.
	 */
	public UUID getMinTimeUUID() throws DMException {
		final String fcn_name = "getMinTimeUUID";
		final boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer("CallHistoryDM." + fcn_name + " : enter.");
		}
		
		CallHistoryDAO dao = this.getCallHistoryDAO();
		return dao.getMinTimeUUID();
	}
}
