/*
 * Gives the call-processing side a way to look up an enterprise handle by handle string and domain
 * id. It passes both values unchanged to the inherited getHandle.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.datamgr.loadrulekeys.FilterSurvivabilityServer;
import com.jaltatia.asm.datamgr.loadrulekeys.HandleTypes;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;

@ConsumesLoadRules (key = {FilterSurvivabilityServer.class, HandleTypes.class})
public class CallpCsHandleDAO extends CsHandleDAO {

    public CsHandle getEnterpriseHandle(String  handleString,long csDomainId) {
        return getHandle(handleString, csDomainId);
    }

}
