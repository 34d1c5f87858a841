/*
 * Holds one CsHandleDAO_cache, created with it; DAOThreadLocalStorage makes one of these per
 * thread.
 */
package com.jaltatia.asm.datamgr.ondemand;

public class DAOThreadLocalStorageData {
    private CsHandleDAO_cache csHandleData;
    
    public DAOThreadLocalStorageData(){
        csHandleData = new CsHandleDAO_cache(); 
    }

    public CsHandleDAO_cache getCsHandleDAO_cache() {
        return csHandleData;
    }
}
