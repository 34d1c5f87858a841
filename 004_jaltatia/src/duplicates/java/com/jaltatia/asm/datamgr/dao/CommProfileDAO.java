/*
 * Caches the comm profiles of one subtype in memory, keyed by profile id, with a second map from
 * profile-set id to profile id, and keeps both current as replication events arrive. Subclasses
 * supply the select, the type code and the row mapper. From these, construction builds an
 * all-profiles and a local family of SQL strings; the local family keeps only sets tied to this SM
 * instance. The "local" load rule picks the family and reinitializes on change. init loads
 * everything and swaps both maps under the write lock; updateDAO refreshes one profile or set and
 * notifies listeners; objectChanged turns LocalCommProfileSet additions and removals into set
 * events.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.Local;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * We inherit from IsDeletedHandler here to catch changes in Local CommProfileSet instances.
 */
@ConsumesLoadRules(key = Local.class)
public abstract class CommProfileDAO extends IsDeletedHandler {

	private final Logger log = AsmLogger.getLogger(CommProfileDAO.class);

	// We want to synchronize updates of this member;
	// using ConcurrentHashMap is not enough.
	protected ConcurrentMap<Long, CsCommProfile> csCommProfileMap = new ConcurrentHashMap<Long,CsCommProfile>();

	// This maps CsCommProfileSet IDs to the CsCommProfile IDs.
	protected Map<Long, Long> setIdMap = new HashMap<Long,Long>();

	/**
	 * Chooses the query family and its parameters at each call. It is changed by setLoadRules, or
	 * by setLocalOnly in unit tests.
	 */
	protected boolean localOnly = true;
	/**
	 * Read once per instance. Because fields initialize in textual order, it is already set when
	 * the query strings below pick their Branch or Core join.
	 */
	protected boolean isBranch = DMUtilities.isBranch();

	/**
	 * Any "local" value that does not parse as true turns local loading off. For example, values
	 * {"true", "no"} give false, and no "local" key leaves it true. When the flag changes, an
	 * instance that is already initialized reloads at once; otherwise the next init uses the new
	 * value.
	 */
	@Override
	protected void setLoadRules(final Collection<LoadRule> appLoadRules) {
		super.setLoadRules(appLoadRules);
		boolean reinit = false;
		boolean bestCacheValue = true;
		for (final Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
			if ("local".equals(entry.getKey().toLowerCase())) {
				for (final String value : entry.getValue()) {
					if (! Boolean.parseBoolean(value)) {
						bestCacheValue = false;
						break;
					}
				}
			} else {
				log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
			}
		}
		if (bestCacheValue != localOnly) {
			if (log.isFineEnabled()) {
				log.fine("Setting Locality filter to " + bestCacheValue);
			}
			localOnly = bestCacheValue;
			reinit = true;
		}
		if (reinit) {
			if (! uninitialized()) {
				reinit();
			}
		}
	}

	/**
	 * Changes the flag without reloading, so a test must call init afterwards to see its effect.
	 */
	protected void setLocalOnly(final boolean value) {
		if (!AsmCommon.jUnitEnvironment) throw new IllegalStateException("Attempt to directly set Load Rule!");
		localOnly = value;
	}

	private List<String> dependentTables = null;

	/**
	 * These initializers run inside the CommProfileDAO constructor and call subclass overrides,
	 * which must therefore return constants. This query drops deleted sets and keeps only this
	 * subtype.
	 */
	protected final String getAllProfiles = getSelectFields() + " WHERE cs.cscommprofilesetid NOT IN ("
			+ IsDeletedHandler.isDeletedCommProfileSetId + ") AND cs.commprofiletype = '" + getCommProfileType() + "'";

	/*
	 * The local queries restrict the profiles to sets tied to the local SM instance:
	 * through the User Community assignment on Core, or through the
	 * survivability server on Branch.
	 *
	 * If (joinAsmCommProfile) then the set must also have a SIP (ASM) Comm Profile.
	 */
	protected final String joinLocalCommon = " JOIN cscommprofileset set ON cs.cscommprofilesetid = set.id"
			+ (joinAsmCommProfile() ?
					" JOIN cscommprofile cs_a ON cs_a.cscommprofilesetid = set.id " +
					" JOIN asmcommprofile asm ON asm.id = cs_a.id":
					"" );
	protected final String joinLocalCore = " JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id";
	protected final String joinLocalBranch = " JOIN asminstance ai ON asm.survivability_server_id = ai.sipentity_id";
	/**
	 * Branch ties a set to this instance through the survivability server of its SIP profile; Core
	 * ties it through the user-community assignment.
	 */
	protected final String joinLocalSmType = isBranch ?
			" JOIN asminstance ai ON asm.survivability_server_id = ai.sipentity_id" :
			" JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id";
	protected final String whereLocalCore = " AND uca.asmusercommunity_id = asm.usercommunity_id AND uca.asminstance_id = ?";
	protected final String whereLocalBranch = " AND ai.id = ?";
	/**
	 * Contributes the instance placeholder. In single-row local queries it comes before the
	 * trailing id placeholder, so the parameters from getLocalAsmInstanceParams(id) must follow
	 * that order.
	 */
	protected final String whereLocalSmType = isBranch ?
			" AND ai.id = ?" :
			" AND uca.asmusercommunity_id = asm.usercommunity_id AND uca.asminstance_id = ?";

	/**
	 * Filters on the set's deleted user rather than on deleted sets. With the ASM join, the set
	 * must also carry a SIP profile.
	 */
	protected final String getAllLocalProfiles = getSelectFields()
			+ joinLocalCommon + joinLocalSmType
			+ " WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ") "
			+ "AND cs.commprofiletype = '" + getCommProfileType() + "'"
			+ (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "")
			+ whereLocalSmType;

	/**
	 * Excludes profiles whose owning user is deleted. getProfile then narrows this to one id bound
	 * by the single "?".
	 */
	protected final String getProfileBase = getSelectFields()
			+ " JOIN cscommprofileset set ON set.id = cs.cscommprofilesetid"
			+ " JOIN csuser u ON u.id = set.csuserid WHERE cs.commprofiletype = '" + getCommProfileType() + "'"
			+ " AND u.isdeleted= false";
	protected final String getProfile = getProfileBase + " AND cs.id = ?";

	protected final String getLocalProfileBase = getSelectFields()
			+ joinLocalCommon + joinLocalSmType
			+ " JOIN csuser u ON u.id = set.csuserid WHERE u.isdeleted = false"
			+ " AND cs.commprofiletype = '" + getCommProfileType() + "'"
			+ (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "")
			+ whereLocalSmType;
	protected final String getLocalProfile = getLocalProfileBase + " AND cs.id = ?";

	/**
	 * Can return several rows, but updateDAO keeps only the first one it iterates.
	 */
	protected final String getProfilesBySetId = getProfileBase + " AND cs.cscommprofilesetid = ?";

	protected final String getLocalProfilesBySetId = getLocalProfileBase + " AND cs.cscommprofilesetid = ?";

	protected abstract String getSelectFields();

	protected abstract String getCommProfileType();

	protected boolean joinAsmCommProfile() {
		return true;
	}

	protected abstract ResultSetMapper getMapper();

	protected String getInitQuery() {
		return localOnly ? getAllLocalProfiles : getAllProfiles;
	}

	protected String getUpdateQuery() {
		return localOnly ? getLocalProfile : getProfile;
	}

	protected String getSetQuery() {
		return localOnly ? getLocalProfilesBySetId : getProfilesBySetId;
	}

	/**
	 * In local mode, init treats a first parameter of 0 as "no local instance" and loads nothing.
	 */
	protected Object[] getInitParams() {
		return localOnly ? DMUtilities.getLocalAsmInstanceParams() : new Object[] {};
	}

	protected Object[] getUpdateParams(final Object id) {
		return localOnly ? DMUtilities.getLocalAsmInstanceParams(id) : new Object[] { id };
	}

	/*
	 * We need the ability to (programmatically) force the LocalCommProfileSet DAO to ensure
	 * that the items it's interested in are current in memory before trying to reach
	 * for individual items from it.
	 */
	protected LocalCommProfileSetDAO getLocalCommProfileSetDAO() {
		return (LocalCommProfileSetDAO) getDataMgr(LocalCommProfileSetDAO.class);
	}

	/**
	 * Points the inherited per-user query at this subtype's tables: it returns each profile id of
	 * the given user together with the user's isdeleted flag.
	 */
	public CommProfileDAO () { 
		super(true); 
		getIdsByUserId =
				"SELECT cs.id, u.isdeleted " +
				"FROM cscommprofile cs JOIN cscommprofileset set ON cs.cscommprofilesetid=set.id " +
				"JOIN csuser u ON set.csuserid=u.id WHERE u.id = ?";
	}

	@Override
	protected Object getMainCollection() {
		return csCommProfileMap;
	}

	@Override
	public void init() {
		if (log.isFineEnabled()) {
			log.fine("Initializing " + this.getClass().getSimpleName());
		}
		if (localOnly) {
			/*
			 * If we have been designated LOCAL,
			 * be sure that any LocalCommProfileSet instances have been initialized.
			 */
			getLocalCommProfileSetDAO();
		}
		// Loading into temporary maps lets readers keep the old cache while the query runs.
		ConcurrentMap<Long, CsCommProfile> csCommProfileMapTMP = new ConcurrentHashMap<Long,CsCommProfile>();
		Map<Long, Long> setIdMapTMP = new HashMap<Long,Long>();
		final Object[] params = getInitParams();
		try {
			// In local mode without an instance id, empty maps are installed and the status is
			// still OKAY.
			if (!localOnly || ((Long) params[0]).longValue() != 0L) {
				csCommProfileMapTMP = (ConcurrentMap<Long, CsCommProfile>) dataSource.executeQuery(getInitQuery(), params, getMapper());
				for (final CsCommProfile profile : csCommProfileMapTMP.values()) {
					// Each set id maps to one profile; if two loaded profiles share a set,
					// whichever is iterated last wins.
					setIdMapTMP.put(profile.getCsCommProfileSetId(), profile.getId());
				}
			}
			setStatus(DataMgr.Status.OKAY);
		} catch (final DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		if (okay()) {
			try {
				lock.acquireWriteLock();
				csCommProfileMap = csCommProfileMapTMP;
				setIdMap = setIdMapTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}

	@Override
	public List<String> getDependentTables() {
		// The list is built once. The contains checks avoid duplicates when the parent already
		// lists a table.
		if (dependentTables != null) return dependentTables;
		dependentTables = super.getDependentTables();
		if (!dependentTables.contains("cscommprofileset")) dependentTables.add("cscommprofileset");
		if (!dependentTables.contains("asmcommprofile")) dependentTables.add("asmcommprofile");
		if (!dependentTables.contains("pscommprofile")) dependentTables.add("pscommprofile");
		if (!dependentTables.contains("cmcommprofile")) dependentTables.add("cmcommprofile");
		if (!dependentTables.contains("zr_commprofile")) dependentTables.add("zr_commprofile");
		if (!dependentTables.contains("cshandle")) dependentTables.add("cshandle");
		if (!dependentTables.contains("cscommprofile")) dependentTables.add("cscommprofile");
		return dependentTables;
	}

	@Override
	public void updateDAO(final DAOTableEvent event) {
		final DAOReplicationEvent.OperationType operation = event.getOperation();
		final String tableName = event.getTableName();
		final Long id = event.getKey();

		// In local mode, user changes reach this cache through LocalCommProfileSet events in
		// objectChanged instead.
		if ("csuser".equals(tableName)) {
			/*
			 * IsDeletedHandler handles the "csuser" table, but if we're only
			 * local-loading, then we need to delegate to another mechanism.
			 */
			if (!localOnly) super.updateDAO(event);
			return;
		}
		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id.longValue()));
		}
		boolean locked = false;
		CsCommProfile oldProfile = null;
		CsCommProfile newProfile = null;
		try {
			if (getMainTable().equals(tableName)) { // equals covers null test for tableName
				// The query runs before the write lock is taken, so readers are not blocked during
				// database access. If the row no longer qualifies, for example because its user is
				// deleted or it is not local, the result is empty and the update acts as a
				// removal.
				if (operation != DAOReplicationEvent.OperationType.DELETE) {
					final Map<Long, CsCommProfile> map =
						(Map<Long, CsCommProfile>) dataSource.executeQuery(getUpdateQuery(), getUpdateParams(id), getMapper());
					newProfile = map.get(id);
				}
				lock.acquireWriteLock();
				locked = true;
				oldProfile = csCommProfileMap.remove(id);
				if (oldProfile != null) {
					setIdMap.remove(oldProfile.getCsCommProfileSetId());
				}
				if (newProfile != null) {
					csCommProfileMap.put(id, newProfile);
					setIdMap.put(newProfile.getCsCommProfileSetId(), newProfile.getId());
				}
			} else if ("cscommprofileset".equals(tableName)) {
				Map<Long, CsCommProfile> map = null;
				if (operation != DAOReplicationEvent.OperationType.DELETE) {
					map = (Map<Long, CsCommProfile>) dataSource.executeQuery(getSetQuery(), getUpdateParams(id), getMapper());
				}
				lock.acquireWriteLock();
				locked = true;
				final Long oldProfileId = setIdMap.remove(id);
				if (oldProfileId != null) {
					oldProfile = csCommProfileMap.remove(oldProfileId);
				}
				if (map != null && !map.isEmpty()) {
					newProfile = map.values().iterator().next();
					csCommProfileMap.put(newProfile.getId(), newProfile);
					setIdMap.put(id, newProfile.getId());
				}
			}
		} catch (final DMException e) {
			// init takes the write lock itself, so the lock is released first, and locked is
			// cleared so the finally block does not release it again. Clearing the profiles
			// suppresses the listener call; the reload replaces the whole cache.
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
			oldProfile = newProfile = null;
			log.error(logTag(operation, tableName, id.longValue()) + "Error updating "
					+ this.getClass().getSimpleName() + " object; re-initializing", e);
			reinit();
			if (! okay()) { // reinit might fail...
				log.error(logTag(operation, tableName, id.longValue()) + "Reinit NOT successful!");
				return;
			}
		} finally {
			if (locked) {
				lock.releaseWriteLock();
			}
		}
		// Listeners hear only real changes. For example, a DELETE of an id that was never cached
		// leaves both values null and sends nothing, and a reloaded profile equal to the old one
		// is also skipped.
		if ((oldProfile == null) ? (newProfile != null) : (! oldProfile.equals(newProfile))) {
			updateListeners(oldProfile, newProfile);
		}
		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id.longValue()) + "update successful");
		}
	}

	@Override
	public void objectChanged(final Object oldObject, final Object newObject) {
		// Only an addition or a removal is translated; a change where both objects are present is
		// ignored. The set id becomes the key of a cscommprofileset event.
		if (oldObject instanceof LocalCommProfileSet || newObject instanceof LocalCommProfileSet) {
			/*
			 * When loading locally, a LocalCommProfileSet being added or removed
			 * is handled as an insert or delete of the matching CsCommProfileSet.
			 */
			if (!localOnly) return;
			if (newObject == null) {
				final long cmId = ((LocalCommProfileSet) oldObject).getId();
				updateDAO(new DAOTableEvent("cscommprofileset",
						DAOReplicationEvent.OperationType.DELETE,
						cmId));
			} else if (oldObject == null) {
				final long cmId = ((LocalCommProfileSet) newObject).getId();
				updateDAO(new DAOTableEvent("cscommprofileset",
						DAOReplicationEvent.OperationType.INSERT,
						cmId));
			}
		} else {
			super.objectChanged(oldObject, newObject);
		}
	}

	/**
	 * Prints the six strings as built at construction, so they reflect this instance's isBranch
	 * and subtype.
	 */
	protected void printQueries() {
		System.out.println("getAllProfiles=" + getAllProfiles);
		System.out.println("getAllLocalProfiles=" + getAllLocalProfiles);
		System.out.println("getProfile=" + getProfile);
		System.out.println("getLocalProfile=" + getLocalProfile);
		System.out.println("getProfilesBySetId=" + getProfilesBySetId);
		System.out.println("getLocalProfilesBySetId=" + getLocalProfilesBySetId);
	}

}
