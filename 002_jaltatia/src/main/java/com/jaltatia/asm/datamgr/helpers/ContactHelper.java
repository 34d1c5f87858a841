/*
 * Lazily builds one shared ContactHelper and reports whether contacts belong in the global user DC
 * keyspace. The answer is true only when both the SM and AADS version checkers return
 * Boolean.TRUE. Both checkers are queried again on every call, so the result follows whatever they
 * report at that moment.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.AADSVersionChecker;
import com.jaltatia.ustore.SMVersionChecker;

/**
 * Singleton helper deciding where contacts are stored, based on SM and AADS versions.
 */
public class ContactHelper {
	private static final Logger log = AsmLogger.getLogger(ContactHelper.class);
    /**
     * Volatile, so a thread that reads a non-null value outside the lock sees a fully constructed
     * instance.
     */
    private static volatile ContactHelper contactHelper = null;
    protected SMVersionChecker smVersionChecker = null;
    protected AADSVersionChecker aadsVersionChecker = null;
    private static Object mutex = new Object();
    
    public static ContactHelper getInstance() {
    	// Copying the field into a local means the common path does a single volatile read.
    	ContactHelper tmp = contactHelper;
    	if(tmp==null) {
    		synchronized (mutex) {
    			// Re-read under the lock, so two threads that both saw null build only one
    			// instance.
    			tmp=contactHelper;
    			if(tmp==null) {
    				tmp=new ContactHelper();
    			}
    			contactHelper=tmp;
    		}
    	}
    	return tmp;
    }

	protected ContactHelper() {
		smVersionChecker = new SMVersionChecker("8.1.11");
		aadsVersionChecker = new AADSVersionChecker();
	}

	/**
	 * Returns true only when both the minimum SM version and the minimum AADS versions are met.
	 */
	public boolean storeContactsInGlobalUserDCKeyspace() {
		String fcn_name = "storeContactsInGlobalUserDCKeyspace";
		final boolean isFiner = log.isFinerEnabled();
		if(isFiner) log.finer(fcn_name + ": enter ");
		Boolean checkMinimumAADSVersions = aadsVersionChecker.checkMinimumAADSVersions();
		Boolean checkMinimumSMVersions = smVersionChecker.checkMinimumSMVersions();
		boolean storeContactsInGlobalUserDCKeyspace = false;
		// Boolean.TRUE.equals treats a null from either checker as false instead of failing on
		// unboxing.
		if(Boolean.TRUE.equals(checkMinimumSMVersions) && Boolean.TRUE.equals(checkMinimumAADSVersions)){
			storeContactsInGlobalUserDCKeyspace = true;
		}
		
		if(isFiner) log.finer(fcn_name + " : Leave, storeContactsInGlobalUserDCKeyspace : " + storeContactsInGlobalUserDCKeyspace);
		return storeContactsInGlobalUserDCKeyspace;
	}
}
