package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.List;

/**
 * Represents a special {@link DDLUsageType} that acts as the leader in the cluster and delivers messages to Use Cases in the whole inter-cluster.
 * 
 */
public abstract class DDLUsageTypeLeader extends DDLUsageType {
	/**
	 * Every leader use case is flagged as leader from construction on.
	 */
	public DDLUsageTypeLeader() {
		leader = true;
	}
	@Override
	public abstract List<DataDistLayerListener> getUsageListeners();

	/**
	 * Redeclared abstract so that leaders must supply these instead of inheriting the null
	 * defaults.
	 */
	@Override
	public abstract List<DataDistLayerListener> getInterClusterUsageListeners();

	@Override
	public abstract List<DDLRetention> getRetentionRules();

}
