/*
 * Looks up Cassandra user-defined types, chosen by ContactUserDefinedType, within a given keyspace
 * through getUserType from UserTypes.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.UserType;

public class ContactUserDefinedTypes extends UserTypes<ContactUserDefinedType> {
	
	private final Logger log = AsmLogger.getLogger(ContactUserDefinedTypes.class);

	public ContactUserDefinedTypes(SessionDAO dao) {
		super(ContactUserDefinedType.class, dao);
	}

	/**
	 * Returns null for a null keyspace without calling getUserType; at finer level it logs entry
	 * and exit with the result.
	 */
	@Override
	public UserType getUserDefinedType(ContactUserDefinedType udt, UserStoreKeyspace keyspace) {
        final String fcn_name ="getUserDefinedType";
        // Checked once, so the log strings are built only when finer logging is on.
        boolean isFiner = log.isFinerEnabled();
        UserType ut = null;
        if(isFiner)
            log.finer(fcn_name + ": enter with userType: " + udt + " and Keyspace: " + keyspace);        

        if (keyspace != null)
            ut = getUserType(udt,keyspace);
        if(isFiner)
            log.finer(fcn_name + ": leave with userType: " + udt + ": " + ut);        

        return ut;
    }


}
