/*
 * Turns a list of Long ids into parenthesized, comma-separated batches of up to 100 ids, one batch
 * per call. The position reached is kept in the instance, so successive calls walk through the
 * list in order. A null or empty list yields an empty string.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build comma-separated list of ACP Ids
 *
 * ACP Ids are grouped into lists of at most limit items each.
 */
public class InClauseListBuilder {

	protected static final int limit = 100;
	/**
	 * Index of the next id to emit. It moves forward one step per id and is never reset, so each
	 * instance walks its list only once.
	 */
	protected int idxOfLastAcpIdProcessed = 0;
	protected List<Long> acpIdList = new ArrayList<Long>();
	
	public int getIdxOfLastAcpIdProcessed() {
		return idxOfLastAcpIdProcessed;
	}

	final static Logger log = AsmLogger.getLogger(InClauseListBuilder.class);
	
	public InClauseListBuilder(List<Long> acpIdList) {
		this.acpIdList = acpIdList;
	}
	
	public String buildNextListOfAcpIds() throws DMException {
		String fcn_name = "buildNextListOfAcpIds";
		final boolean isFiner = log.isFinerEnabled();
		
		StringBuffer listOfAcpIdsForQuery = new StringBuffer();
		int numberOfAcpIds = (acpIdList == null) ? 0 : acpIdList.size();
		// Counts ids in the current batch only, starting again at 0 on each call.
		int nextIdx = 0;
        if (isFiner) log.finer(fcn_name + " enter with nextIdx = " + nextIdx + ", limit = " + limit
        					  + ", idxOfLastAcpIdProcessed = " + idxOfLastAcpIdProcessed 
        					  + ", numberOfAcpIds = " + numberOfAcpIds);        

		if(numberOfAcpIds > 0) {
			listOfAcpIdsForQuery.append("(");
			while(nextIdx < limit) {
				if(nextIdx != 0) listOfAcpIdsForQuery.append(", ");
				listOfAcpIdsForQuery.append(acpIdList.get(idxOfLastAcpIdProcessed));
				nextIdx++;
				idxOfLastAcpIdProcessed++;
				// With 250 ids, three calls give ids 0-99, then 100-199, then "(id200, ...,
				// id249)", closed when the index reaches 250.
				if(nextIdx >= limit || idxOfLastAcpIdProcessed >= numberOfAcpIds) {
					listOfAcpIdsForQuery.append(")");
					break;
				}
			}
		}
        if (isFiner) log.finer(fcn_name + " leave with nextIdx = " + nextIdx + ", idxOfLastAcpIdProcessed = " + idxOfLastAcpIdProcessed + ", listOfAcpIdsForQuery = " + listOfAcpIdsForQuery.toString());        
		
		return listOfAcpIdsForQuery.toString();
	}
}
