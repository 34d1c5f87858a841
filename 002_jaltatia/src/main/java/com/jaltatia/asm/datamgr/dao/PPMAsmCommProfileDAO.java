/*
 * Overrides both AsmCommProfileDAO profile lookups, each delegating unchanged to the parent, so
 * lookup results match AsmCommProfileDAO exactly.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;

public class PPMAsmCommProfileDAO extends AsmCommProfileDAO {

	@Override
	public AsmCommProfile getAsmCommProfile(Long id) {
		return super.getAsmCommProfile(id);
	}

	@Override
	public AsmCommProfile getAsmCommProfileBySetId(Long setId) {
		return super.getAsmCommProfileBySetId(setId);
	}

}
