package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.FilterSurvivabilityServer;
import com.jaltatia.asm.datamgr.loadrulekeys.HandleTypes;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;

/**
 * Dao to access handles of local subscribers.
 */
@ConsumesLoadRules(key = { FilterSurvivabilityServer.class,
		HandleTypes.class })
public class CallpCsHandleDAO extends CsHandleDAO {

	@Override
	public void updateDAO(DAOTableEvent event) {
		// Changes to these two tables are passed to LocalCommProfileSetDAO first, then to the
		// superclass.
		if ("csuser".equals(event.getTableName())
				|| "dyn_asmcommprofile".equals(event.getTableName())) {
			LocalCommProfileSetDAO localCommProfileSetDAO = getDataMgr(LocalCommProfileSetDAO.class);
			localCommProfileSetDAO.updateDAO(event);
		}
		super.updateDAO(event);
	}

	/**
	 * Changes of {@link LocalCommProfileSet} objects are ignored; all other
	 * changes are handed to the superclass.
	 */
	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		// The check applies if either the old or the new object is a LocalCommProfileSet.
		if (oldObject instanceof LocalCommProfileSet
				|| newObject instanceof LocalCommProfileSet) {
			// nothing to do for LocalCommProfileSet changes
		} else
			super.objectChanged(oldObject, newObject);
	}

	/**
	 * Looks up the CS Handle for the given handle string within the given
	 * domain.
	 */
	public CsHandle getEnterpriseHandle(String handleString, long csDomainId) {
		return getHandle(handleString, csDomainId);
	}

	/**
	 * Get credentials of {@link CsHandle} matching given handleString inside
	 * given domain. Returns null if no handle matches and an empty string if
	 * the handle has no credential.
	 */
	public String getCredential(String handleString, long csDomainId) {
		CsHandle csHandle = getEnterpriseHandle(handleString, csDomainId);
		if (csHandle == null)
			return null;
		String credential = csHandle.getCredential();
		// A missing credential is mapped to an empty string, so that null only means no matching
		// handle.
		if (credential == null)
			return "";

		return csHandle.getCredential();
	}

}
