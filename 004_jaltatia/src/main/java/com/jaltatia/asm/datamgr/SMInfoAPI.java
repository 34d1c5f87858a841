/*
 * Contract for storing, fetching, listing and deleting SMInfo records keyed by ASM instance id;
 * every operation may throw DMException.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.Collection;

public interface SMInfoAPI
{
	public void setSMInfo( SMInfo smInfo ) throws DMException;
	public SMInfo getSMInfo( long asmInstId ) throws DMException;
	public void getAllSMInfo( Collection<SMInfo> smInfoColl ) throws DMException;
	public void deleteSMInfo( long asmInstId ) throws DMException;
	
}
