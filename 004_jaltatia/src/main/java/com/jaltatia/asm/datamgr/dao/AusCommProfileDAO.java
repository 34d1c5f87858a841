package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.AusCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Data access object for AUS comm profiles.
 */
public class AusCommProfileDAO extends CommProfileDAO
{
	public AusCommProfileDAO()
	{
		localOnly = false;
	}

	/**
	 * Returns the name of the table for AUS-based comm profiles.
	 */
	@Override
	public String getMainTable()
	{
		return "zr_commprofile";
	}

	/**
	 * Return the query beginning for AUS-based comm profile updates.
	 */
	@Override
	protected String getSelectFields()
	{
		// The inner join loads only profiles that have a row in both cscommprofile and
		// zr_commprofile.
		return "SELECT cs.id, cs.cscommprofilesetid, cs.preferredhandleid, " + 
		       "aus.template_id FROM cscommprofile cs JOIN " +
		       "zr_commprofile aus ON cs.id=aus.id";
	}

	@Override
	protected String getCommProfileType()
	{
		return "AUS";
	}

	@Override
	protected ResultSetMapper getMapper()
	{
		return mapper;
	}

	private static final ResultSetMapper mapper = new ResultSetMapper() {
		@Override
		public Object mapResults(final ResultSet rs) throws SQLException
		{
			// Keyed by the cscommprofile id. getObject with a cast keeps SQL NULL as null instead
			// of turning it into 0.
			ConcurrentMap<Long,AusCommProfile> profileMap = new ConcurrentHashMap<Long,AusCommProfile>();
			while (rs.next()) {
				long id = rs.getLong("id");
				profileMap.put(id, new AusCommProfile(id,
					(Long)rs.getObject("cscommprofilesetid"),
					(Long)rs.getObject("preferredhandleid"),
					(Long)rs.getObject("template_id") ));

			}
			return profileMap;
		}
	};

	/**
	 * Retrieve an AUS comm profile by its ID.
	 * @param id The AUS comm profile ID.
	 * @return The AUS comm profile.
	 */
	public AusCommProfile getAusCommProfile(final Long id)
	{
		try {
			lock.acquireReadLock();

			// A null id returns null without a lookup.
			if (id == null) {
				return null;
			}

			return (AusCommProfile) csCommProfileMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * Retrieve an AUS comm profile by its CS comm profile set ID.
	 * @param setId The CS comm profile set ID.
	 * @return The AUS comm profile.
	 */
	public AusCommProfile getAusCommProfileBySetId(final Long setId)
	{
		try {
			lock.acquireReadLock();

			// Two-step lookup: set ID to profile ID, then profile ID to profile.
			Long id = setIdMap.get(setId);
			if (id == null) {
				return null;
			}

			// The cast relies on every entry coming from this class's mapper, which only builds
			// AusCommProfile objects.
			return (AusCommProfile) csCommProfileMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(
			description = "Get all AusCommProfiles cached in memory."
	)
	public Map<Long,CsCommProfile> getAusCommProfiles()
	{
		lock.acquireReadLock();
		try {
			// A read-only view of the live map, not a copy.
			return Collections.unmodifiableMap(csCommProfileMap);
		} finally {
			lock.releaseReadLock();
		}
	}

}
