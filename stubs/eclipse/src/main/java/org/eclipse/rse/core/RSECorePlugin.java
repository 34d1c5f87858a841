/* Stand-in for the Eclipse RSE (Target Management) type of the same name; RSE is served by p2 only. */
package org.eclipse.rse.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISubSystemConfigurator;
import org.eclipse.rse.core.model.ISystemProfile;
import org.eclipse.rse.core.model.ISystemProfileManager;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem.ShellServiceSubSystem;

/** In-memory registry: hosts kept by profile and alias, each with an "ssh.shells" subsystem. */
public class RSECorePlugin {

	private static final ISubSystemConfiguration SHELLS = () -> "ssh.shells";
	private static final ISystemProfile PROFILE = () -> "Private";
	/**
	 * Any id, even one never registered, gives a system type; RSE returns null for an unregistered
	 * id.
	 */
	private static final IRSECoreRegistry CORE = id -> () -> id;

	private static final ISystemRegistry REGISTRY = new ISystemRegistry() {
		private final Map<String, IHost> hosts = new LinkedHashMap<>();

		public ISubSystem[] getSubSystems(IHost host) {
			// Any host gets a new shell subsystem on each call; RSE returns the host's own
			// subsystems.
			return new ISubSystem[] { new ShellServiceSubSystem(SHELLS) };
		}

		public ISystemProfileManager getSystemProfileManager() {
			return () -> PROFILE;
		}

		public ISubSystemConfiguration[] getSubSystemConfigurationsBySystemType(IRSESystemType type, boolean filterDuplicates) {
			return new ISubSystemConfiguration[] { SHELLS };
		}

		public synchronized IHost getHost(ISystemProfile profile, String alias) {
			return hosts.get(profile.getName() + "/" + alias);
		}

		public synchronized void deleteHost(IHost host) {
			hosts.values().remove(host);
		}

		public synchronized IHost createHost(String profileName, IRSESystemType type, String alias, String hostName,
				String description, String userId, int userIdLocation, ISubSystemConfigurator[] configurators) {
			List<ISubSystemConfiguration> confs = new ArrayList<>();
			for (ISubSystemConfigurator c : configurators)
				confs.add(c.getSubSystemConfiguration());
			IHost host = new IHost() {
				public String getAliasName() { return alias; }
				public String getHostName() { return hostName; }
				public String getDefaultUserId() { return userId; }
			};
			hosts.put(profileName + "/" + alias, host);
			return host;
		}
	};

	public static ISystemRegistry getTheSystemRegistry() {
		return REGISTRY;
	}

	public static IRSECoreRegistry getTheCoreRegistry() {
		return CORE;
	}
}
