package com.jaltatia.eclipse.plugin;

import com.jaltatia.eclipse.plugin.ServerTreeView.Node;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.eclipse.plugin.model.TreeLoader;
import com.jaltatia.ssh.SSHConnector;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.rse.core.RSECorePlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/**
 * The host's part for the tests (and the example): demo mode with a workspace folder, the RSE
 * registry and a selected project injected; the server tree holds the System Manager 127.0.0.2 of
 * the local sshd (stubs/ssh/setup-sshd.sh) with cluster1 checked.
 */
public final class Host {

	public static final String SMGR = "127.0.0.2", CE1 = "127.0.0.3", CE2 = "127.0.0.4";
	public static final File WORKSPACE;
	public static final File STATE = new File("/var/lib/jaltatia-stub");

	static {
		try {
			WORKSPACE = Files.createTempDirectory("workspace").toFile();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		PluginUtilities pu = PluginUtilities.getInstance();
		pu.setDemoMode(true);
		IWorkspaceRoot root = proxy(IWorkspaceRoot.class, "getRawLocation", Path.fromOSString(WORKSPACE.getPath()));
		pu.setWorkspace(proxy(IWorkspace.class, "getRoot", root));
		pu.setRegistry(RSECorePlugin.getTheSystemRegistry());
		pu.setCoreRegistry(RSECorePlugin.getTheCoreRegistry());
		TreeLoader.setStateLocation(WORKSPACE.getPath());
	}

	/** A service name not used by an earlier run (the stand-in hosts keep their state). */
	public static String unique(String name) {
		return name + Long.toString(System.currentTimeMillis() % 10000000, 36);
	}

	private Host() {
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Object... methodAndValue) {
		return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			for (int i = 0; i < methodAndValue.length; i += 2)
				if (m.getName().equals(methodAndValue[i]))
					return methodAndValue[i + 1] == null ? p : methodAndValue[i + 1];
			if (m.getName().equals("hashCode"))
				return System.identityHashCode(p);
			if (m.getName().equals("equals"))
				return p == a[0];
			throw new UnsupportedOperationException(m.getName());
		});
	}

	/** Adds the System Manager (discovering its clusters and nodes) unless present, and checks cluster1. */
	public static void addSystemManagerAndCheckCluster() {
		TreeLoader tl = TreeLoader.getInstance();
		if (smgrNode() == null) {
			ElementInfo smgr = new ElementInfo();
			smgr.setIp(SMGR);
			smgr.setUserName("admin");
			smgr.setPassword("admin");
			tl.addNewNode(smgr);
		}
		// what the view's check box does: cluster1 and its nodes checked, the System Manager grayed
		Node smgrNode = smgrNode();
		Node cluster = smgrNode.getChildren().get(0);
		List<Object> checked = new ArrayList<Object>(cluster.getChildren());
		checked.add(cluster);
		checked.add(smgrNode);
		tl.setUpdated();
		tl.save(checked, List.of(smgrNode));
		tl.load();
	}

	public static Node smgrNode() {
		for (Node n : TreeLoader.getInstance().getRootNode().getChildren())
			if (SMGR.equals(n.getData()))
				return n;
		return null;
	}

	/**
	 * Selects a service project "<name>" (version 1.0) as the IDE would: a Maven project whose
	 * "<name>-svar" module copies its svar to target/ on package; the svar is already built.
	 */
	public static File selectServiceProject(String name) throws Exception {
		File dir = new File(WORKSPACE, name);
		File svarDir = new File(dir, name + "-svar");
		new File(svarDir, "src").mkdirs();
		new File(svarDir, "target").mkdirs();
		String project = "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><version>1.0</version><packaging>pom</packaging>";
		Files.writeString(new File(dir, "pom.xml").toPath(), project + "<artifactId>" + name + "</artifactId><modules><module>"
				+ name + "-svar</module></modules></project>");
		Files.writeString(new File(svarDir, "pom.xml").toPath(), project + "<artifactId>" + name + "-svar</artifactId>"
				+ "<build><plugins><plugin><artifactId>maven-resources-plugin</artifactId><version>3.3.1</version><executions>"
				+ "<execution><id>svar</id><phase>package</phase><goals><goal>copy-resources</goal></goals><configuration>"
				+ "<outputDirectory>target</outputDirectory><resources><resource><directory>src</directory></resource></resources>"
				+ "</configuration></execution></executions></plugin></plugins></build></project>");
		Files.writeString(new File(svarDir, "src/" + name + "-1.0.svar").toPath(), "svar of " + name);
		Files.copy(new File(svarDir, "src/" + name + "-1.0.svar").toPath(), new File(svarDir, "target/" + name + "-1.0.svar").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PluginUtilities.getInstance().setProject(proxy(IProject.class, "getLocation", Path.fromOSString(dir.getPath()),
				"getName", name, "getProject", null));
		return dir;
	}

	private static Framework framework;

	/**
	 * What the IDE has running before the plug-in (the Maven build reads m2e's preferences): an OSGi framework
	 * (Equinox) with the workspace as instance area, the runtime's preference and platform
	 * services started, and m2e's preferences naming Debian's Maven as the external runtime.
	 */
	public static synchronized void startPlatform() throws Exception {
		if (framework != null)
			return;
		File settings = new File(WORKSPACE, ".metadata/.plugins/org.eclipse.core.runtime/.settings");
		settings.mkdirs();
		Files.writeString(new File(settings, "org.eclipse.m2e.core.prefs").toPath(),
				"eclipse.m2.defaultRuntime=debian\neclipse.m2.runtimesNodes/debian/location=/usr/share/maven\n");
		framework = new EquinoxFactory().newFramework(Map.of("osgi.instance.area", WORKSPACE.getPath(),
				"osgi.configuration.area", Files.createTempDirectory("configuration").toString()));
		framework.start();
		// the activators of equinox.common, equinox.preferences and core.runtime, as the framework starts them
		BundleContext context = framework.getBundleContext();
		new org.eclipse.core.internal.runtime.Activator().start(context);
		new org.eclipse.core.internal.preferences.Activator().start(context);
		InternalPlatform.getDefault().start(context);
	}

	/** Once the framework runs, the classes of the class path belong to its system bundle (FrameworkUtil.getBundle). */
	public static class ClassPathBundles implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> type) {
			return Optional.ofNullable(framework);
		}
	}

	/** A state file of a simulated remote host, as its stand-in scripts keep it. */
	public static String remote(String ip, String file) throws Exception {
		File f = new File(STATE, ip + "/" + file);
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	public static void disconnect() {
		SSHConnector.getInstance().disconnectAll();
	}
}
