package com.jaltatia.ustore.client.mgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DeviceDataDM;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.ppm.AsmSipDeviceData;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.AsmDBMgr;
import com.jaltatia.ustore.UtilityErrorHandler;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * All methods are static, so one data manager is shared by every caller in the process.
 */
public class UstoreDeviceMgr {
	
	private static final Logger log = AsmLogger.getLogger(UstoreDeviceMgr.class); 
	private static DeviceDataDM deviceDataDM = new DeviceDataDM();

	/**
	 * This replaces the data manager for all later calls from every caller, not only for the
	 * caller that sets it.
	 */
	public static void setDeviceDataDM(DeviceDataDM ddm)
	{
		deviceDataDM = ddm;
	}
	
	/**
	 * Create a DeviceDataKey instance from parameters passed.
	 *
	 * @param acpId the AA User Id of the user this object represents.
	 * @param dataCategory A String to be used as part of the DeviceDataKey.
	 * @param deviceHandle A String to be used as part of the DeviceDataKey.
	 * @param dataName A String to be used as part of the DeviceDataKey.
	 * @param instanceIds a list of arbitrary long identifiers to be used to create a list of ASM instance objects, one for each instance id.
	 *
	 * @return a DeviceDataKey instance composed of the parameter values.
	 */
	public static DeviceDataKey getDeviceDataKey(long acpId, String dataCategory, String deviceHandle, String dataName,
		List<Long> instanceIds) throws DMException
	{
		String fcn_name = "getDeviceDataKey";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with acpId: " + acpId + ", dataCategory: " + dataCategory +  ", deviceHandle: " + deviceHandle + ", dataName: " + dataName + ", list of"
					+ " asmInstanceIds: " + instanceIds);
		}
		AsmDBMgr dbMgr = new AsmDBMgr(new UtilityErrorHandler());
		List<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
		try {
			// This works like UstoreContactMgr.getUstoreContactKey. Any SQLException on a hostname
			// query aborts the whole key, and an empty id list builds a keyspace from no
			// instances.
			for (Long id : instanceIds) {
				AsmInstance instance =
					new AsmInstance(id.longValue(), 65535L,
						dbMgr.queryAsmHostName(id.longValue()), false);

				if (isFinest) {
					log.finest(fcn_name + ": newly created Asminstance: " + instance);
				}

				asmInstanceList.add(instance);
			}

		} catch (SQLException sql) {
			throw new DMException(fcn_name + ": had trouble getting the Asm's hostname ",
				sql);
		}

		UserStoreKeyspace keyspace = new UserStoreKeyspace(asmInstanceList);
		return new DeviceDataKey(acpId, dataCategory, deviceHandle, dataName, keyspace);
	}

	/**
	 * Add or update device data records in the data store.
	 *
	 * @param ddrList List of DeviceDataRecords to store.
	 * @param deviceDataRequestFromAdmin boolean to specify if the update is from an admin app; not used here
	 */
	public static void addUserStoreDeviceData(List<DeviceDataRecord> ddrList, boolean deviceDataRequestFromAdmin) throws DMException 
	{
		String fcn_name = "addUserStoreDeviceData ";
		boolean isFiner = log.isFinerEnabled();
		boolean isAtomic = true;

		if (isFiner) {
			log.finer(fcn_name + ": Adding device data - " + ddrList);
		}
		//Add or update existing Device data
		deviceDataDM.setDeviceData(ddrList, isAtomic);
	}

	/**
	 * Returns a list of DeviceDataRecord objects based on a list of AsmSipDeviceData objects,
	 * one DeviceDataRecord for each AsmSipDeviceData object.
	 * If deviceHandle is null, an empty list is returned.
	 * <p />
	 * 
	 * @param asmSipDDList list of AsmSipDeviceData objects 
	 * @param acpId AA user id
	 * @param deviceHandle AA device handle for which these values are to be set
	 * @param keyspace AA keyspace where these records are present/to be created
	 * @param ownerCsUserId CS user id of the owner of this AA user 
	 * 
	 * @return List<DeviceDataRecord> a newly created list of DeviceDataRecords
	 */
	public static List<DeviceDataRecord> getDeviceDataRecordListFromAsmSipDeviceDataList(List<AsmSipDeviceData> 
	asmSipDDList, long acpId, String deviceHandle, UserStoreKeyspace keyspace, Long ownerCsUserId) {
		
		String fcn_name = "getDeviceDataRecordListFromAsmSipDeviceDataList";
		boolean isFiner = log.isFinerEnabled();
		List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
		
		if (isFiner) {
			log.finer(fcn_name + ": Enter with asmSipDDList: " + asmSipDDList + ", acpId = " + acpId
					+ ", deviceHandle = " + deviceHandle + ", keyspace = " + keyspace
					+ ", ownerCsUserId = " + ownerCsUserId);
		}
		
		// With a null deviceHandle, asmSipDDList is never read and an empty list is returned. With
		// a non-null handle, asmSipDDList must not be null.
		if(deviceHandle != null) {
			// The time is read once, so every record in one batch gets the same creation time. For
			// example, with three entries read at 1000 ms, all three records get 1000 as their
			// creation time. Any entry with a null update time also gets 1000.
			long currentTimeInMillis = System.currentTimeMillis();
			
			for (AsmSipDeviceData asdd : asmSipDDList) {
				DeviceDataKey ddk =  new DeviceDataKey(acpId, asdd.getDatacategory(), deviceHandle, asdd.getDataname(), keyspace);
				
				// Use current time if update date time is null
				long updateDateTime  = (asdd.getUpdatedatetime() != null) ? asdd.getUpdatedatetime().getTime() : currentTimeInMillis;
				DeviceDataRecord ddr = new DeviceDataRecord(ddk, ownerCsUserId, currentTimeInMillis, updateDateTime, asdd.getDatavalue());
				ddrList.add(ddr);
			}
			if (isFiner) {
				log.finer(fcn_name + ": Leave with ddrList: " + ddrList);
			}
		} else {
			log.error(fcn_name + ": deviceHandle is null for acpId = " + acpId 
					+ ", ownerCsUserId = " + ownerCsUserId
					+ ", asmSipDDList = " + asmSipDDList);
		}
		
		return ddrList;
	}
	
}
