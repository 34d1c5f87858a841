/*
 * Resolves a CsHandle for a handle string within a CS domain, trying the inherited getHandle first
 * and querying the database only when that returns null. The requested handle and each stored
 * handle are cut to the text before the first '@' and compared ignoring case, so a suffix after
 * '@' on either side does not prevent a match.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.PPMCsHandleDAO;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.Map;

public class BranchPPMCsHandleDAO extends PPMCsHandleDAO {

    private final Logger log = AsmLogger.getLogger(BranchPPMCsHandleDAO.class);

    @Override
    public CsHandle getHandle(String handleString, long csDomainId) {
        return getCsHandleInfoByHandle(handleString, csDomainId);
    }

    /**
     * This method is used to retrieve the handle information for a given Handle
     * String
     *
     * @param handle
     * @param csDomainId
     * @return CsHandle
     */
    private CsHandle getCsHandleInfoByHandle(String handle, Long csDomainId) {

        final String fcn_name = "getCsHandleInfoByHandle";

        // Everything from the first '@' on is dropped, so the parent lookup, the query parameter
        // and the comparison all use the bare handle.
        handle = handle.contains("@")?handle.split("@")[0]:handle;

        Object[] params = { csDomainId, handle };
        CsHandle responseHandle = null;

        if (log.isFinerEnabled()) {
            log.finer(fcn_name + " enter with handle=" + handle + ",csDomainId=" + csDomainId);
        }

        CsHandle handlefromMap = super.getHandle(handle, csDomainId);

        if(handlefromMap != null) {

            return handlefromMap;

        }
        // Starts as an empty map so that, if the query throws, the loop finds nothing and null is
        // returned.
        Map<Long, CsHandle> map = new HashMap<Long, CsHandle>();
        try {
            map  =  (Map) dataSource.executeQuery(getHandleByHandle,params, handleMapper);
        } catch (DMException e) {
            log.error("ERROR while querying....." + e.getMessage());
            e.printStackTrace();
        }

        if(map != null) {

            for (CsHandle cshandle : map.values()) {

                if(cshandle == null) {

                    continue;
                }

                // Stored handles are cut the same way; the first case-insensitive match wins and
                // ends the scan.
                String handleString = cshandle.getHandle().contains("@")?cshandle.getHandle().split("@")[0]:cshandle.getHandle();
                if (handleString.equalsIgnoreCase(handle)) {
                    responseHandle = cshandle;
                    break;
                }
            }
        }
        if(log.isFinerEnabled()) {

            log.finer("leaving with csHandle=" + responseHandle);
        }
        return responseHandle;

    }
}
