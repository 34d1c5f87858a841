/*
 * Declares the contract for DDL data: storing, updating and removing DataDistLayerData entries,
 * and retrieving lists of entries by data key or by member address.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.List;

/**
 * Interface for storing, updating, removing and retrieving DDL data.
 */
public interface DDLDataManagerIntf {

	public void storeData(DataDistLayerData data, boolean retry);

	/**
	 * Takes both the old and the new entry, with flags for transient data, sync and retry.
	 */
	public void updateData(DataDistLayerData oldData, DataDistLayerData  newData,
            boolean transientData, boolean sync, boolean retry);

	public void removeData(DataDistLayerData data, boolean retry);

	public List<DataDistLayerData>  retrieveDataByKey(DataDistLayerDataKey key);

	public List<DataDistLayerData>  retrieveDataByHost(DataDistLayerMemberAddr memberAddr);

}
