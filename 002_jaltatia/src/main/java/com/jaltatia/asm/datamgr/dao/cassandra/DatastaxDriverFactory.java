/*
 * Returns one DatastaxDriverImpl per class loader, created on first call via double-checked
 * locking; volatile ensures other threads see the instance fully constructed.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public class DatastaxDriverFactory {

	private static volatile DatastaxDriverIntfc dsDriver = null;
	private static Object mutex = new Object();

	public  static DatastaxDriverIntfc getInstance() {

		DatastaxDriverIntfc driver = dsDriver;

		if (driver == null) {
			synchronized (mutex) {
				driver = dsDriver;

				if (driver == null) {
					driver = new DatastaxDriverImpl();
					dsDriver = driver;
				}
			}
		}
		return driver;
	}
}
