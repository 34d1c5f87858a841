/*
 * Supplies the "CM" details to CommProfileDAO: the table name, the type code, a select that joins
 * cscommprofile with cmcommprofile, and a mapper that turns each row into a CmCommProfile. The
 * lookup methods read the parent's shared maps under its read lock. Lookup by set id goes through
 * setIdMap to a profile id, then to the profile map. main builds an instance only to print the
 * generated queries.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.CmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CmCommProfileDAO extends CommProfileDAO {

	public static final String commProfileType = "CM";

	@Override
	public String getMainTable() {
		return "cmcommprofile";
	}

	/**
	 * The parent calls this from its field initializers while it is being constructed, so it must
	 * return a constant and not read instance fields of this class.
	 */
	@Override
	protected String getSelectFields() {
		return
			"SELECT cs.id, cs.cscommprofilesetid, cs.preferredhandleid, cm.station_id "
			+ "FROM cscommprofile cs JOIN cmcommprofile cm ON cs.id=cm.id";
	}

	@Override
	protected ResultSetMapper getMapper() {
		return mapper;
	}

	/**
	 * Each call fills a fresh ConcurrentHashMap, because the parent's init casts the result to
	 * ConcurrentMap. A repeated id keeps the last row. getObject with a Long cast keeps SQL NULL
	 * as null, where getLong would give 0.
	 */
	private static final ResultSetMapper mapper = (new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			ConcurrentMap<Long, CmCommProfile> profileMap = new ConcurrentHashMap<Long, CmCommProfile>();
			while (rs.next()) {
				final long id = rs.getLong("id");
				profileMap.put(id, new CmCommProfile(id,
						(Long) rs.getObject("cscommprofilesetid"),
						(Long) rs.getObject("preferredhandleid"),
						(Long) rs.getObject("station_id")));
			}
			return profileMap;
		}
	});

	public CmCommProfile getCmCommProfile(final Long id) {
		try {
			lock.acquireReadLock();
			// ConcurrentHashMap rejects a null key, so a null id returns null here; the finally
			// still releases the read lock.
			if (id == null) return null;
			return (CmCommProfile) csCommProfileMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	public CmCommProfile getCmCommProfileBySetId(final Long setId) {
		try {
			lock.acquireReadLock();
			final Long id = setIdMap.get(setId);
			if (id == null) return null;
			return (CmCommProfile) csCommProfileMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(description = "Get all CmCommProfiles cached in memory.")
	public Map<Long,CsCommProfile> getCmCommProfiles() {
		lock.acquireReadLock();
		try {
			// The view wraps whichever map instance is current. A view taken before init swaps in
			// a new map goes on showing the old map.
			return Collections.unmodifiableMap(csCommProfileMap);
		} finally {
			lock.releaseReadLock();
		}
	}

	@Override
	protected String getCommProfileType() {
		return commProfileType;
	}

	public static void main(final String[] args) {
		final CmCommProfileDAO dao = new CmCommProfileDAO();
		dao.printQueries();
	}
}
