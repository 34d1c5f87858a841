package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.SystemGlobalData;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;

import java.util.List;

/**
 * SystemGlobalData implementation reading global attributes from the
 * platform service data manager.
 */
public class EnterpriseDataImpl implements SystemGlobalData {

    /**
     * Exposes the data manager that every attribute getter of this instance uses.
     */
    public AusPlatformServiceDM getDm() {
        return dm;
    }

    /**
     * Looked up once, when the instance is created, and reused by every call below.
     */
    private AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class);

    /**
     * {@inheritDoc}
     */
    public String getAttributeValue(String attrName) throws NoAttributeFoundException {

        return dm.getGlobalAttribute(attrName);

    }

    /**
     * {@inheritDoc}
     */
    public List<String> getAttributeList() {

        return dm.getGlobalAttributeList();

    }

    /**
     * Returns the Jaltatia Media Server host name from the global attributes.
     * 
     * @return the value of the "ams_host_name" global attribute
     * @throws NoAttributeFoundException 
     */
    public String getJaltatiaMediaServer() throws NoAttributeFoundException {
        // Reads the global attribute named ams_host_name, with the same not-found behaviour as
        // getAttributeValue.
        return dm.getGlobalAttribute("ams_host_name");

    }

}
