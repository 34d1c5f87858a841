package com.jaltatia.zephyr.platform.dm;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.BLDMEnumType;
import com.jaltatia.asm.datamgr.BusinessLogicDM;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.zephyr.platform.dao.DynamicDevicePairingDAO;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * A business logic data manager for DynamicDevicePairing
 */
public class DynamicDevicePairingDM extends BusinessLogicDM {
    // the list of DAOs on which this object depends
    private List<Class<?>> allDAOs = Arrays.asList((Class<?>)DynamicDevicePairingDAO.class);

    /** cache a singleton instance of the DMFactory for this BIZDM instance. */
    private static DMFactory factory;

    /**
     * Fetched on first use, then shared by every DdpDM.get call.
     */
    public static DMFactory getFactory() {
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    /** Return the list of DataMgrs on which this object depends */
    public List<Class<?>> getAllDAOs() {
        // Returns the same fixed-size list each time, so callers cannot add or remove entries.
        return allDAOs;
    }

    /** Get a handle to this object's only DAO */
    protected DynamicDevicePairingDAO getDDPDAO() {
        // This assumes the data manager registered for this class is a
        // DynamicDevicePairingDAO.
        return getDataMgr(DynamicDevicePairingDAO.class);
    }

    /** Initialize this Business Logic DM */
    @Override
    public void init() {
        // we must acquire a reference to every DAO we need in the init() method
        for (Class<?> dm : allDAOs) {
            // The return value is discarded. Status becomes OKAY only after every listed DAO has
            // been requested.
            getDataMgr(dm);
        }

        // change my status to indicate I am ready to receive data manager events
        setStatus(Status.OKAY);
    }

    @SMConsole(description = "Get the paired number for a given user of the form 'handle@domain'.", parameterNames = { "userHandle" })
    public String getPairedDevice(final String userHandle) {
        // Passes the handle straight through. Its format is not checked here.
        return getDDPDAO().getPairedDevice(userHandle);
    }

    @SMConsole(description = "Set the paired number for a given user of the form 'handle@domain'.", parameterNames = { "userHandle",
            "pairedNumber" })
    public void setPairedDevice(final String userHandle, final String pairedNumber) {
        // Writes through the DAO's setDummyPairedDevice, and neither argument is checked here.
        getDDPDAO().setDummyPairedDevice(userHandle, pairedNumber);
    }

    /**
     * enum to express the DAOs and BOs this BLDM depends on
     * 
     */
    public static enum DdpDM implements BLDMEnumType {
        /**
         * The cast through the raw Class type is unchecked, so the compiler does not verify that
         * this class is a DataMgr.
         */
        DYNAMIC_DEVICE_PAIRING_DAO((Class<? extends DataMgr>) (Class) DynamicDevicePairingDAO.class);

        private Class<? extends DataMgr> subDM;

        DdpDM(final Class<? extends DataMgr> dm) {
            subDM = dm;
        }

        public DataMgr get() {
            // Resolves through the shared static factory, not through this instance's getDataMgr.
            return getFactory().getDataMgr(subDM);
        }

    }

    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        // Reports every DdpDM constant, so adding a constant adds a declared dependency.
        return EnumSet.allOf(DdpDM.class);
    }

}
