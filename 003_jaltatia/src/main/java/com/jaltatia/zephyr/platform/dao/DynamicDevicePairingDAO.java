/*
 * Holds an in-memory map from user handle to paired device that starts empty at init and is filled
 * only through setDummyPairedDevice. getPairedDevice looks the device up by handle alone.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicDevicePairingDAO extends DataAccessObject
{
    private Map<String, String> pairedDevices;

    @Override
    public void init()
    {
        pairedDevices = new HashMap<String, String>();
        setStatus(DataMgr.Status.OKAY);
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        // Every event triggers the inherited reinit, whatever its operation or key.
        reinit();
    }

    @Override
    public List<String> getDependentTables()
    {
        return Arrays.asList("ddp");
    }

    public String getPairedDevice(String userHandle, String... usInstances)
    {
        String pairedDevice = pairedDevices.get(userHandle);
        if (pairedDevice != null) {
            return pairedDevice;
        }

        // The instance arguments are iterated but never used, so a handle with no entry returns
        // null.
        for (String usInstance : usInstances) {
            // Lookup by instance is not implemented
        }

        return pairedDevice;
    }

    public void setDummyPairedDevice(String userHandle, String pairedNumber)
    {
        pairedDevices.put(userHandle, pairedNumber);
    }

    @Override
    protected Object getMainCollection()
    {
        return null;
    }

    @SMConsole(description = "Get all the dynamic paired device and numbers.")
    public Map<String, String> getAllPairedDevices()
    {
        // Returns the live map, not a copy.
        return pairedDevices;
    }

}
