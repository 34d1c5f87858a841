/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rse.core.model.SystemSignonInformation;

/** Keeps sign-on information in memory, keyed by host and user. */
public class PasswordPersistenceManager {
	private static final PasswordPersistenceManager INSTANCE = new PasswordPersistenceManager();
	private final Map<String, SystemSignonInformation> store = new HashMap<>();

	public static PasswordPersistenceManager getInstance() {
		return INSTANCE;
	}

	public synchronized int add(SystemSignonInformation info, boolean overwrite, boolean updateDefault) {
		String key = info.getHostname() + "/" + info.getUserId();
		if (!overwrite && store.containsKey(key))
			return 1;
		store.put(key, info);
		return 0;
	}
}
