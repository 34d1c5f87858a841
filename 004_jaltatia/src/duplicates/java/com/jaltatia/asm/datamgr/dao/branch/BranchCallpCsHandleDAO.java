/*
 * Extends the call-processing handle DAO with a branch-wide set of enterprise SIP handle strings,
 * kept without their domains. init loads the inherited data and then every SIP handle of an ASM
 * SIP comm profile whose profile set is not deleted. updateDAO keeps the set current on csuser
 * updates and on cshandle inserts and updates. getEnterpriseHandle tries the inherited lookup,
 * then the flexCache LRU list, and uses the set as a gate before querying the database and caching
 * what it finds. All shared state is read and written under the inherited lock.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.CallpCsHandleDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.IsDeletedHandler;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.FilterSurvivabilityServer;
import com.jaltatia.asm.datamgr.loadrulekeys.HandleTypes;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

@ConsumesLoadRules( key={FilterSurvivabilityServer.class,HandleTypes.class})
public class BranchCallpCsHandleDAO extends CallpCsHandleDAO {
	private final Logger log = AsmLogger.getLogger(BranchCallpCsHandleDAO.class);
	// Holds handle strings only, so a string present here may belong to any domain. init replaces
	// the set wholesale, while updateDAO and getEnterpriseHandle edit it in place.
	protected Set<String> enterpriseSipHandles;

	public BranchCallpCsHandleDAO() {
		super();
		this.enterpriseSipHandles = new HashSet<String>();
	}
	
	@Override
	public void init() {
		
		if (log.isFineEnabled())
			log.fine("Initializing "+BranchCallpCsHandleDAO.class.getSimpleName());
		
		// The inherited data loads first, and the status set below then reflects only this class's
		// query.
		super.init();
		
		Set<String> enterpriseSipHandlesTMP = new HashSet<String>();
		Object[] params = new Object[0];
		
		
		try {
			enterpriseSipHandlesTMP =  (Set<String>)  dataSource.executeQuery(getAllEnterpriseSipHandles, params, enterpriseSipHandleMapper);
			setStatus(DataMgr.Status.OKAY);
		}
		
		catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing "+this.getClass().getSimpleName()+": " + e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		
		// Swapping the whole set under the write lock means readers see either the old set or the
		// new one.
		if (okay()) {
			try {
				lock.acquireWriteLock();
				enterpriseSipHandles = enterpriseSipHandlesTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}
	
	// Joins handles to SIP comm profiles that have an ASM profile and keeps only the sip handle
	// type. Sets listed by the isDeleted subquery are excluded.
	protected static final String getAllEnterpriseSipHandles =
		"SELECT h.handle "+
		"FROM cshandle h, cscommprofile cs, asmcommprofile asm "+
		"WHERE h.cscommprofilesetid=cs.cscommprofilesetid AND "+
			"asm.id=cs.id AND "+
			"h.cshandletypeid=(SELECT id FROM cshandletypeenum WHERE name='sip') AND "+
			"cs.commprofiletype='SIP' AND "+
			"cs.cscommprofilesetid NOT IN (" + IsDeletedHandler.isDeletedCommProfileSetId + ")";

	// The same set narrowed to one handle string, in any domain.
	protected static final String getEnterpriseSipHandle =
		getAllEnterpriseSipHandles + " AND h.handle=?";

	
	@Override
	public void updateDAO(DAOTableEvent event) {
		// Inherited handling runs first. This class then reacts only to its dependent tables and
		// to events that carry an operation.
		super.updateDAO(event);
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		if (!getDependentTables().contains(tableName) || operation == null)
			return;
		Long id = event.getKey();
		if (log.isFineEnabled())
			log.fine(logTag(operation,tableName,id)); 

		// Records whether the write lock is held. The catch releases it before reinit and clears
		// the flag so that finally does not release it a second time.
		boolean locked = false;
		try {		
			if("csuser".equals(tableName))
			{
				// A user update can mark the user deleted or undeleted. userMap gives each of the
				// user's comm profile sets with its deleted flag.
				if (operation == DAOReplicationEvent.OperationType.UPDATE)
				{
					Object [] params;
					Map<Long,Boolean> userMap;

					params = new Object[] {id};

					userMap = (Map<Long,Boolean>)  dataSource.executeQuery(getIdsByUserId, params, userMapper);
					            
					if (log.isFinestEnabled())
						log.finest(logTag(operation,tableName,id)+"CsCommProfileSets for user now have deleted state: "+userMap); 
			
					// Handles are gathered before locking. For example, sets 20 (deleted) and 21
					// (live) remove 20's handles and add 21's. A handle found in both ends up
					// present, because removal runs before addition.
					Set<String> addedHandles = new HashSet<String>();
					Set<String> deletedHandles = new HashSet<String>();
					for (Map.Entry<Long,Boolean> entry : userMap.entrySet())
					{
						params = getHandleParam(entry.getKey());
				        Set<String> handleSet = (Set<String>) dataSource.executeQuery(BranchCallpCsHandleDAO.getSipHandlesBySetId, params, BranchCallpCsHandleDAO.enterpriseSipHandleMapper);
				        if (handleSet != null) {
				        	if (entry.getValue())
				        		deletedHandles.addAll(handleSet);
				        	else
				        		addedHandles.addAll(handleSet);
				        }
					}
					
					lock.acquireWriteLock();
					locked = true;
					enterpriseSipHandles.removeAll(deletedHandles);
					enterpriseSipHandles.addAll(addedHandles);
				}
			}
			else if("cshandle".equals(tableName))
			{
				Object [] params;
				String newHandle = null;
				// A DELETE on cshandle, or any other operation, leaves the set unchanged here.
				if (operation == DAOReplicationEvent.OperationType.INSERT || operation == DAOReplicationEvent.OperationType.UPDATE) 
				{
					params = getHandleParam(id);
					newHandle = (String)  dataSource.executeQuery(getHandleByHandleId, params, handleStringMapper);
					// A null result means the handle is not a SIP handle of a live user's SIP
					// profile, so nothing is added.
					if (newHandle != null) {
						if (log.isFinerEnabled())
							log.finer(logTag(operation,tableName,id)+"Retrieved new Handle "+newHandle); 

						
						// TODO: for update, should probably delete any old associated handle
						lock.acquireWriteLock();
						locked = true;
						enterpriseSipHandles.add(newHandle);
					}
				}
			}
		} catch (DMException e) {
			// On a query failure the whole DAO is rebuilt through reinit. If reinit succeeds,
			// control falls through to the success log.
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
			log.error(logTag(operation,tableName,id)+"Error updating "+CsHandleDAO.class.getSimpleName()+" object; re-initializing", e);
			reinit();
			if (!okay()) {
				log.error(logTag(operation,tableName,id)+"Update NOT successful!");
				return;
			}
		} finally {
			if (locked)
				lock.releaseWriteLock();
		}
		if (log.isFineEnabled())
			log.fine(logTag(operation,tableName,id)+"Update successful"); 
	}
	
	// Unlike the all-handles query, this one has no deleted filter, because the caller chooses to
	// add or remove from each set's deleted flag.
	protected static final String getSipHandlesBySetId =
		"SELECT cshandle.handle "+
		"FROM cshandle JOIN cscommprofile ON cshandle.cscommprofilesetid=cscommprofile.cscommprofilesetid "+
			"JOIN asmcommprofile ON asmcommprofile.id=cscommprofile.id "+
		"WHERE cshandle.cshandletypeid=(SELECT id FROM cshandletypeenum WHERE name='sip') AND "+
			"cscommprofile.commprofiletype='SIP'  AND "+
			"cscommprofile.cscommprofilesetid=?";
	
	// Duplicate handle strings collapse into one entry, and an empty result yields an empty set,
	// never null.
	protected static final ResultSetMapper enterpriseSipHandleMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet resultSet) throws SQLException {
			Set<String> set = new HashSet<String>();
			while (resultSet.next()) {
				set.add(resultSet.getString("handle"));
			}
			return set;
		}
	};
	
	// Returns a row only while the owning user is not deleted.
	protected static final String getHandleByHandleId =
		"SELECT cshandle.handle, cshandle.id "+
		"FROM cshandle JOIN cscommprofile ON cshandle.cscommprofilesetid=cscommprofile.cscommprofilesetid "+
			"JOIN cscommprofileset ON cscommprofile.cscommprofilesetid=cscommprofileset.id "+
			"JOIN csuser ON cscommprofileset.csuserid=csuser.id "+
			"JOIN asmcommprofile ON asmcommprofile.id=cscommprofile.id "+
		"WHERE cshandle.cshandletypeid=(SELECT id FROM cshandletypeenum WHERE name='sip') AND "+
			"cscommprofile.commprofiletype='SIP' AND csuser.isdeleted=false AND cshandle.id=?";
	
	// Reads only the first row. The result is null when no row matches.
	protected static final ResultSetMapper handleStringMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet resultSet) throws SQLException {
			String handle = null;
			if (resultSet.next()) {
				handle = resultSet.getString("handle");
			}
			return handle;
		}
	};

	// Resolution order: the inherited lookup, then flexCache, then the enterprise set as a gate,
	// then a database query whose hit is cached.
	@Override
	public CsHandle getEnterpriseHandle(String handleString, long csDomainId) {
		CsHandle csHandle = getHandle(handleString,csDomainId);
		if (csHandle != null)
			return csHandle;
		
		// check the LRU cache
		CsHandle retVal = null;
		try {
			lock.acquireReadLock();
			
			// In a foreign domain a match needs both a case-insensitive string compare and
			// handleMatches. Otherwise an exact compare is enough.
			for (CsHandle handle : flexCache)
				if (handle.getCsDomainId() == csDomainId)
				{ 
					if(isForeignDomain(csDomainId))
					{
						if(handle.getHandle().equalsIgnoreCase(handleString) &&
							handleMatches(handle, handleString))
						{
							retVal = handle;
							break;
						}
					}
					else
					{
						if(handle.getHandle().equals(handleString))
						{
							retVal = handle;
							break;
						}
					}
				}
		} finally {
			lock.releaseReadLock();
		}
		
		// The read lock was released before this point, so the hit is moved under a separately
		// taken write lock.
		if (retVal != null) {
			try {
				lock.acquireWriteLock();
				
				// move handle to the head of the LRU cache
				flexCache.remove(retVal);
				flexCache.addFirst(retVal);
				
				// remove LRU element, if over the flex cache size limit
				pruneFlexCache();
			} finally {
				lock.releaseWriteLock();
			}
			return retVal;
		}
		
		
		// A string absent from the set returns null without touching the database.
		boolean known;
		lock.acquireReadLock();
		try {
			known = enterpriseSipHandles.contains(handleString);
		} finally {
			lock.releaseReadLock();
		}
		if (!known)
			return null;
		
		// Binds the domain and then the handle string. On failure map stays null and the method
		// returns null.
		Object [] params = new Object[] {csDomainId,handleString};
		Map<Long,CsHandle> map = null;
		try {
			map =  (Map<Long, CsHandle>)
				dataSource.executeQuery(getHandleByHandle, params, handleMapper);
		} catch (DMException e) {
			log.warn("Exception querying for handle with parameters "+handleString+" "+csDomainId);
		}
		if (map != null) {
			try {
				lock.acquireWriteLock();
				// Only the first row that passes handleMatches is cached and returned. Returning
				// inside the try still releases the lock in finally.
				for (CsHandle handle : map.values())
					if(handleMatches(handle, handleString))
					{
						// add handle to the head of the LRU cache
						flexCache.remove(handle);
						flexCache.addFirst(handle);
						
						// remove LRU element, if over the flex cache size limit
						pruneFlexCache();
						return handle;
					}
			} finally {
				lock.releaseWriteLock();
			}
			/* not in this domain; unless another domain has it, remove from enterprise Sip Handles */
			Set<String> owners = null;
			// A failed query leaves owners null, which keeps the string in the set.
			try {
				owners = (Set<String>) dataSource.executeQuery(getEnterpriseSipHandle, new Object[] {handleString}, enterpriseSipHandleMapper);
			} catch (DMException e) {
				log.warn("Exception querying for handle "+handleString+" in any domain");
			}
			// The string is removed only when no domain holds it. For example, if "alice" has no
			// row anywhere, later lookups stop at the gate.
			if (owners != null && owners.isEmpty()) {
				try {
					lock.acquireWriteLock();
					enterpriseSipHandles.remove(handleString);
				} finally {
					lock.releaseWriteLock();
				}
			}
		}
		
		return null;
	}
	
	// Returns a copy taken under the read lock, so callers can iterate it without holding the
	// lock.
	@SMConsole(description="Get all enterprise Sip Handles on a BSM.")
	public Set<String> getAllEnterpriseSipHandles() {
		lock.acquireReadLock();
		try {
			return new HashSet<String>(enterpriseSipHandles);
		} finally {
			lock.releaseReadLock();
		}
	}
	
	// Returns the same list object that this DAO mutates, not a copy. The lock covers only the
	// read of the reference.
	@SMConsole(description="Get flexCache.")
	public LinkedList<CsHandle> getFlexCache() {
		lock.acquireReadLock();
		try {
			return flexCache;
		} finally {
			lock.releaseReadLock();
		}
	}
}
