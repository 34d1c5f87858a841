/*
 * Extends CsHandleDAO, overriding getHandle only to pass both arguments unchanged to the parent
 * lookup.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.datamgr.objectapi.CsHandle;

public class PPMCsHandleDAO extends CsHandleDAO {
   @Override
    public CsHandle getHandle(String handleString, long csDomainId) {
       return super.getHandle(handleString, csDomainId);
   }

}
