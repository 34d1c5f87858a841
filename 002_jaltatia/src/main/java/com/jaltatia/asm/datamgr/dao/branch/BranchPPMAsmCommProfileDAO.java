/*
 * Looks up an AsmCommProfile first through the inherited lookup and, only when that returns null,
 * by querying the joined cscommprofile and asmcommprofile tables on demand. Both lookups share one
 * SELECT text and differ only in the WHERE clause appended to it, by profile set id or by profile
 * id. The query runs under the inherited read lock, which is released in a finally block even when
 * the query fails. Query errors are logged and the method then returns null.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.PPMAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.util.concurrent.ConcurrentMap;

/**
 * 
 * 
 * This class provides asmcommProfile object
 * 
 * 
 */

public class BranchPPMAsmCommProfileDAO extends PPMAsmCommProfileDAO {

	private final Logger log = AsmLogger.getLogger(BranchPPMAsmCommProfileDAO.class);

	/**
	 * Column list with no WHERE clause; callers append CONDITION_SETID or CONDITION_CSID, each
	 * binding exactly one parameter.
	 */
	protected String asmCommProfileBySetId = "SELECT cs.id, asm.forkingpolicy, asm.simultaneous_devices, asm.origappset_id, asm.termappset_id, asm.usercommunity_id, asm.subscriptionset_id, asm.homelocation_id, "
		+ "asm.survivability_server_id, asm.asm_conf_factory_set_id, asm.block_reg_if_max, asm.call_logging, cs.cscommprofilesetid, cs.preferredhandleid, asm.emer_origappset_id, asm.emer_termappset_id, asm.asm_assign_policy_id, asm.asm_region_community_id FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id ";
	protected String CONDITION_SETID = " where cs.cscommprofilesetid=?";
	protected String CONDITION_CSID = " where cs.id=?";

	@Override
	/*
	 * This method is used get FS specific AsmCommProfile
	 */
	public AsmCommProfile getAsmCommProfileBySetId (Long setId) {

		String fcn_name = "getAsmCommProfileBySetId";

		// A non-null result from the parent skips the database entirely; only a null falls through
		// to the on-demand query.
		AsmCommProfile asmCommprofile = super.getAsmCommProfileBySetId(setId);

		if(asmCommprofile != null) {

			return asmCommprofile;

		}

		try {
			lock.acquireReadLock();
			ConcurrentMap<Long, AsmCommProfile> map = null;
			try {
				// A DMException leaves map null, so the scan below is skipped and null is
				// returned.
				map = (ConcurrentMap<Long, AsmCommProfile>) dataSource.executeQuery(asmCommProfileBySetId + CONDITION_SETID ,new Object[] { setId }, getMapper());
			} catch (DMException e) {
				log.error(fcn_name + " Exception while executing query ="+ asmCommProfileBySetId, e);
			}
			if(map != null) {
				// only the first returned profile is considered
				for(AsmCommProfile asm : map.values()) {
					// The profile is kept only if that first row's set id equals setId; otherwise
					// the break still ends the loop and null is returned.
					if(asm.getCsCommProfileSetId().equals(setId)) {
						asmCommprofile = asm;
					}
					break;
				}
			}
		}finally {
			lock.releaseReadLock();
		}

		return asmCommprofile;

	}

	@Override
	public AsmCommProfile getAsmCommProfile (Long id) {

		String fcn_name = "getAsmCommProfile";
		final boolean is_finer = log.isFinerEnabled();

		if (is_finer) {
			log.finer(fcn_name + " enter with id=" + id);
		}

		AsmCommProfile asmCommprofile = super.getAsmCommProfile(id);

		if(asmCommprofile != null) {

			log.finer(fcn_name + " Leaving without On Demand query and with asmCommprofile="+ asmCommprofile);

			return asmCommprofile;

		}

		try {

			lock.acquireReadLock();

			ConcurrentMap<Long, AsmCommProfile> map = null;

			try {

				// Same select, filtered by cs.id instead of the set id; the result map is then
				// scanned for the entry whose id matches.
				map = (ConcurrentMap<Long, AsmCommProfile>) dataSource.executeQuery(asmCommProfileBySetId + CONDITION_CSID, new Object[] { id }, getMapper());

			} catch (DMException e) {

				log.error(fcn_name + " Exception while executing query ="+ asmCommProfileBySetId, e);

			}

			if(map != null) {

				for(AsmCommProfile asm : map.values()) {

					if(asm.getId() == id) {

						asmCommprofile = asm;
						break;

					}

				}
			}
		}finally {
			lock.releaseReadLock();
		}

		if(is_finer) {

			log.finer(fcn_name + " Leaving with asmCommProfile=" + asmCommprofile);

		}

		return asmCommprofile;

	}
}
