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
 * UstoreDeviceMgr builds and stores user store device data.
 *
 */
public class UstoreDeviceMgr
{

    private static final Logger log = AsmLogger.getLogger(UstoreDeviceMgr.class);
    /**
     * Static and replaceable through setDeviceDataDM, so all callers in the JVM share whichever
     * instance was set last.
     */
    private static DeviceDataDM deviceDataDM = new DeviceDataDM();

    public static void setDeviceDataDM(DeviceDataDM ddm) {
        deviceDataDM = ddm;
    }

    /**
     * This getDeviceDataKey method builds a DeviceDataKey given
     * an id, dataCategory, deviceHandle, dataName and asm instances
     *
     * @param id acpId from the AsmSipDeviceData object
     * @param dataCategory categoreyName from the AsmSipDeviceData object
     * @param deviceHandle handle from the AsmSipDevice object
     * @param dataName name from the AsmSipDeviceData object
     * @param asmInstanceIds asm IDs from an AsmSipDevice object's asm instance set
     * @throws DMException
     */
    public static DeviceDataKey getDeviceDataKey(long id, String dataCategory, String deviceHandle,
                                                 String dataName, List<Long> asmInstanceIds)
    throws DMException
    {

        final String fcn_name = "getDeviceDataKey";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {log.finer(fcn_name + ": enter with acpId: " + id + ", dataCategory: " + dataCategory +
                ", deviceHandle: " + deviceHandle + ", dataName: " + dataName +
                ", list of asmInstanceIds: " + asmInstanceIds);}
        AsmDBMgr dbMgr = new AsmDBMgr(new UtilityErrorHandler());
        List<AsmInstance> asmInstanceList = new ArrayList<AsmInstance>();
        try
        {
            // Each id costs one hostname query. The first SQLException aborts and is rethrown as
            // DMException, so no key is built from a partial list.
            for (Long aid : asmInstanceIds)
            {
                // 0xFFFF and false are the same for every instance built here.
                AsmInstance instance = new AsmInstance(aid, 0xFFFF,
                        dbMgr.queryAsmHostName(aid),
                        false);
                if (isFinest) {log.finest(fcn_name + ": newly created Asminstance: " + instance);}
                asmInstanceList.add(instance);
            }
        }
        catch (SQLException sql)
        {
            throw new DMException(fcn_name + ": had trouble getting the Asm's hostname ", sql);
        }
        UserStoreKeyspace keyspace = new UserStoreKeyspace(asmInstanceList);
        return new DeviceDataKey(id, dataCategory, deviceHandle, dataName, keyspace);
    }

    /**
     * This addUserStoreDeviceData method stores the given device data records atomically.
     * @param dataRecordList
     * @throws DMException
     */

    public static void addUserStoreDeviceData(List<DeviceDataRecord> dataRecordList) throws DMException
    {
        String fcn_name = "addUserStoreDeviceData ";
        final boolean isFiner = log.isFinerEnabled();
        // Every call asks for an atomic write of the whole list; there is no non-atomic path here.
        final boolean isAtomic = true;
        if(isFiner) {log.finer(fcn_name + ": Adding device data - " + dataRecordList);}
        deviceDataDM.setDeviceData(dataRecordList, isAtomic);
    }

    /**
     * This helper method builds and returns a List of DeviceDataRecord objects from an AsmSipDevice object's list
     * of AsmSipDeviceData objects, which it repurposes specifically for the user store. The user store
     * is quite different in its DB structure from the AsmSipDeviceData region in
     * the Asm DB, hence the use of the processed list of DeviceDataRecord objects.
     *
     * @param asmSipDDList
     * @param acpId
     * @param deviceHandle
     * @param keyspace
     * @param ownerCsUserId
     * @return the built records, empty if deviceHandle is null
     */
    public static List<DeviceDataRecord> getDeviceDataRecordListFromAsmSipDeviceDataList(List<AsmSipDeviceData> asmSipDDList,
                                                                        long acpId, String deviceHandle,
                                                                        UserStoreKeyspace keyspace, Long ownerCsUserId)
    {
        String fcn_name = "getDeviceDataRecordListFromAsmSipDeviceDataList";
        boolean isFiner = log.isFinerEnabled();

        List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();

        if (isFiner)
        {
            log.finer(fcn_name + ": Enter with" +
                    " asmSipDDList: " + asmSipDDList +
                    ", acpId = " + acpId +
                    ", deviceHandle = " + deviceHandle +
                    ", keyspace = " + keyspace +
                    ", ownerCsUserId = " + ownerCsUserId);
        }
        // deviceHandle should never be null here, but just in case for some reason it is, than we
        // don't want to continue.
        if (deviceHandle != null)
        {
            // One timestamp serves the whole batch. Every record gets it as its creation time, and
            // it also replaces a missing update time. For example, an entry with no update
            // datetime gets updateDateTime equal to currentTimeInMillis.
            long currentTimeInMillis = System.currentTimeMillis();

            // An empty asmSipDDList yields an empty list.
            for (AsmSipDeviceData asdd : asmSipDDList)
            {
                // Only category and name vary per entry; acpId, deviceHandle and keyspace are the
                // same for all keys in the batch.
                DeviceDataKey ddk = new DeviceDataKey(acpId, asdd.getDatacategory(), deviceHandle, asdd.getDataname(),
                        keyspace);
                long updateDateTime = asdd.getUpdatedatetime() != null ? asdd.getUpdatedatetime().getTime() : currentTimeInMillis;
                DeviceDataRecord ddr = new DeviceDataRecord(ddk, ownerCsUserId , currentTimeInMillis, updateDateTime, asdd.getDatavalue());
                ddrList.add(ddr);
            }
            if (isFiner)
            {
                log.finer(fcn_name + ": Leave with ddrList: " + ddrList);
            }
        }
        else
        {
            // A null handle is logged, not thrown, and the caller receives an empty list.
            log.error(fcn_name + ": deviceHandle is null for acpId = " + acpId + ", ownerCsUserId = " + ownerCsUserId +
                    ", asmSipDDList = " + asmSipDDList);
        }
        return ddrList;
    }
}
