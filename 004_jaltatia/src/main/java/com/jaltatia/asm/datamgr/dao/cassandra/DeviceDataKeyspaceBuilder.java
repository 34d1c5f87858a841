/*
 * Creates the device column families in a keyspace by running the CQL commands from Device.cql3
 * through the session DAO. The file is read once, and the command list is cached in a static field
 * shared by all instances. On each call, insertKeyspaceIntoCommand rewrites the cached commands
 * for this builder's keyspace.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;

public class DeviceDataKeyspaceBuilder extends UserStoreKeyspaceBuilder {
	
	/**
	 * volatile so that threads passing the unlocked null check see the list fully assigned.
	 */
	private static volatile List<String> deviceCommands = null;
	private final Logger log = AsmLogger.getLogger(DeviceDataKeyspaceBuilder.class);

	public DeviceDataKeyspaceBuilder(UserStoreKeyspace keyspace) {
		super(keyspace);
	}

	@Override
	public boolean createColumnFamilies(SessionDAO dao) throws DMException {
		final String fcn_name = "createColumnFamilies";

        // Double-checked locking: only the first caller reads the file, and later callers skip the
        // lock.
        if (deviceCommands == null) {
            synchronized (DeviceDataKeyspaceBuilder.class) {
                CQLFileHandler cqlFileHandler = CQLFileHandler.getInstance();
                if (deviceCommands == null) {
                    deviceCommands = cqlFileHandler.readSchema("Device.cql3");
                    log.info(getClass().getName() + "." +fcn_name+ ": Read " + "Device.cql3" + " CF schema file.");
                }
            }
        }

        // Reached only if readSchema gave null; the field stays null, so the next call tries to
        // read the file again.
        if (deviceCommands == null) {
		    log.error(getClass().getName() + "." +fcn_name+ ": cached device commands unexpectedly null");
		    throw new DMException(getClass().getName() + "." +fcn_name+ ": cached device commands unexpectedly null");
		}
		List<String> ksDeviceCommands = getDeviceCommands();
		// Commands run one by one in the order read from the file.
		for (String command : ksDeviceCommands) {
		    dao.executeQuery(command);
		}
		
		//All column families created. We are done!!!
		return true;
	}
	
    public List<String> getDeviceCommands() throws DMException {
        return insertKeyspaceIntoCommand(deviceCommands);
    }

}
