/*
 * Implements DeviceDataAPI by forwarding storage calls to a single DeviceDataPostgresDAO held for
 * the life of the manager. Reads by data name, with or without a family, go to the DAO's
 * getDeviceData overloads. Writes go to setDeviceData, whose boolean result decides whether
 * setAndDeleteDeviceData goes on to delete keys.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.ppm.DeviceDataPostgresDAO;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import com.datastax.driver.core.TokenRange;

import java.util.Collection;
import java.util.List;

/**
 * Data manager for device data that goes through DeviceDataPostgresDAO. Only the reads, writes and
 * deletes below that call the DAO reach it; every other method returns null, false or nothing without
 * touching storage.
 */
public class DeviceDataPostgresDM implements DeviceDataAPI {

	/**
	 * Created once when the manager is constructed; no method in this class replaces it, so every
	 * call on one manager uses the same DAO.
	 */
	private DeviceDataPostgresDAO dao = new DeviceDataPostgresDAO();
	
	@Override
	public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace,
			long acpId, String dataCategory, String deviceHandle,
			String dataName) throws DMException {

		// The keyspace is forwarded here, unlike in deleteDeviceData, where the DAO receives only
		// the keys.
		return dao.getDeviceData(keyspace, acpId, dataCategory, deviceHandle, dataName);
	}

	@Override
	public List<DeviceDataRecord> getDeviceModelData(
			UserStoreKeyspace keyspace, List<Long> acpIdList,
			String dataCategory, String dataName) throws DMException {
		// Callers get null rather than an empty list, so they must check for null before
		// iterating.
		return null;
	}

	@Override
	public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(
			UserStoreKeyspace keyspace, Long acpId, TokenRange tokenRange,
			String dataCategory, Integer limit) throws DMException {
		return null;
	}

	@Override
	public List<DeviceDataRecord> getDeviceDataRecordsForSMGR(
			UserStoreKeyspace keyspace, long acpId, String dataCategory,
			String deviceHandle) throws DMException {
		return null;
	}

	@Override
	public List<DeviceDataRecord> getDeviceDataWithNoValues(
			UserStoreKeyspace keyspace, long acpId) throws DMException {
		return null;
	}

	@Override
	public void deleteDeviceData(UserStoreKeyspace keyspace,
			Collection<DeviceDataKey> ddrCollection, boolean isAtomic)
			throws DMException {
		// Only the key collection reaches the DAO; keyspace and isAtomic are accepted for the
		// interface but not passed on.
		dao.deleteDeviceData(ddrCollection);
	}

	@Override
	public void setDeviceData(Collection<DeviceDataRecord> ddrCollection,
			boolean isAtomic) throws DMException {
		// The DAO returns a boolean that is dropped here because this method is void; only
		// setAndDeleteDeviceData acts on it.
		dao.setDeviceData(ddrCollection, isAtomic);

	}

	@Override
	public void setDeviceDataTimestamp(DeviceDataKey deviceDataKey,
			long timestamp) throws DMException {

	}

	@Override
	public void setDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection,
			long timestamp, boolean isAtomic) throws DMException {

	}

	@Override
	public void getDistinctAcpIdsFromKeyspace(
			UserStoreKeyspace keyspace, Collection<Long> distinctAcpIdList)
			throws DMException {

	}

	@Override
	public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId)
			throws DMException {

	}

	@Override
	public void moveDeviceData(long acpId, UserStoreKeyspace oldKS,
			UserStoreKeyspace newKS) throws DMException {

	}

	@Override
	public List<DeviceDataRecord> getDeviceDataUsingFamiliesParameter(
			UserStoreKeyspace keyspace, long acpId, String dataCategory,
			String deviceHandle, String dataName, String family)
			throws DMException {
		
		// Same lookup as getDeviceData, except that family is passed to the six-argument DAO
		// overload.
		return dao.getDeviceData(keyspace, acpId, dataCategory, deviceHandle, dataName, family);
	}

	@Override
	public void updateConfigDeviceDataTimestamp(DeviceDataKey reqDdk,
			long updateTimeStamp) throws DMException {

	}

	@Override
	public void setAndDeleteDeviceData(
			Collection<DeviceDataRecord> ddrCollection,
			Collection<DeviceDataKey> deletedDdrs, boolean isAtomic)
			throws DMException {
		
		// Uses the same DAO write as setDeviceData, with ddrCollection and isAtomic forwarded
		// unchanged. The keys are deleted only after the write succeeded.
		if (dao.setDeviceData(ddrCollection, isAtomic)) {
			// When the write returns false, the delete is skipped and nothing is thrown at this
			// layer. The delete takes only the keys, so isAtomic affects the write alone.
			dao.deleteDeviceData(deletedDdrs);
		}

	}

	@Override
	public void setMigrationDeviceData(long acpId) throws DMException {

	}

	@Override
	public boolean deviceDataMigratedToGlobalUserDC(long acpId)
			throws DMException {
		// Reports false for every acpId without reading storage.
		return false;
	}

	@Override
	public void setCommunityPublicDeviceDataTimestamp(
			Collection<DeviceDataRecord> ddrCollection, long timestamp,
			boolean isAtomic) throws DMException {

	}

}
