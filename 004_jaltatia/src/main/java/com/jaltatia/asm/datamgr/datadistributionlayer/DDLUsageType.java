package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.List;

/**
 * Represents a use case using the DDL.
 */
public abstract class DDLUsageType {
	/**
	 * Package-private and false by default. DDLUsageTypeLeader sets it to true in its constructor.
	 */
	boolean leader = false;
	
	/**
	 * Answers if this member is the leader in the connected cluster 
	 */
    public final boolean isLeader() {
        // Final, so a subclass can report leadership only through the leader field.
        return leader;
    }
	
	/**
	 * @return A list of the intra-cluster DDL listeners for this use case. The list is a point-in-time snapshot. If this instance is acting as a leader then
	 *         implemented methods should include listeners of all members in the inter-cluster, else only the intra-cluster listeners.
	 */
	public abstract List<DataDistLayerListener> getUsageListeners();

	/**
	 * @return A list of inter-cluster DDL listeners for this use case. The list is a point-in-time snapshot. If this instance is acting as a leader then
	 *         implemented methods should include listeners of all members in the inter-cluster, else only the intra-cluster listeners. <code>null</code> is returned
	 *         unless the use case is acting as the leader
	 */
	public List<DataDistLayerListener> getInterClusterUsageListeners() {
		// Non-leaders get null rather than an empty list, so callers must check for null.
		return null;
	}

	/**
	 * @return The configured retention rules for this use case. Only leaders use this.
	 */
	public List<DDLRetention> getRetentionRules() {
		// Null unless overridden, as leaders must do.
		return null;
	}
	
	/**
	 * @return the name of this member 
	 */
	public abstract String getMemberName();

}
