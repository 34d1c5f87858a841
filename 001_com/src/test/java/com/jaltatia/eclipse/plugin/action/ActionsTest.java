/*
 * Runs the plug-in actions with run(null) on the cluster ticked once in setup, whose nodes are
 * Host.CE1 and Host.CE2. Each test checks the effect by reading state files on the nodes or the
 * System Manager through Host.remote. Service names come from Host.unique and are selected as the
 * project the actions work on, so that one test's deployment can be told apart from another's.
 * Connections are closed once, after all tests.
 */
package com.jaltatia.eclipse.plugin.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eclipse.plugin.Host;
import com.jaltatia.ssh.SSHConnector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The IDE's actions on the checked cluster of the local sshd's simulated hosts. */
class ActionsTest {

	@BeforeAll
	static void tree() {
		Host.addSystemManagerAndCheckCluster();
	}

	@AfterAll
	static void close() {
		Host.disconnect();
	}

	@Test
	void deployUploadsTheSvarToEveryNode() throws Exception {
		// Selecting the project is what tells the deploy action which service's svar to upload.
		String svc = Host.unique("redeploy");
		Host.selectServiceProject(svc);
		new CEDeployAction().run(null);
		for (String ce : new String[] { Host.CE1, Host.CE2 })
			assertTrue(Host.remote(ce, "deployed").contains(svc + "-1.0"), ce);
	}

	@Test
	void logLevelsAreSetOnTheNodes() throws Exception {
		new CEEnableFullLoggingAction().run(null);
		assertTrue(Host.remote(Host.CE1, "loglevel").contains("FULL") && Host.remote(Host.CE2, "loglevel").contains("FULL"));
		new CEEnableInfoLoggingAction().run(null);
		assertTrue(Host.remote(Host.CE1, "loglevel").contains("INFO") && Host.remote(Host.CE2, "loglevel").contains("INFO"));
		String svc = Host.unique("billing");
		Host.selectServiceProject(svc);
		new CEEnableSnapinFullLoggingAction().run(null);
		// Snap-in logging is set per service, in a "loglevel.<service>" file on the node rather
		// than in the node-wide "loglevel" file.
		assertTrue(Host.remote(Host.CE1, "loglevel." + svc).contains("FULL"));
	}

	@Test
	void listServicesPrintsWhatTheNodesReport() throws Exception {
		String svc = Host.unique("listed");
		Host.selectServiceProject(svc);
		new CEDeployAction().run(null);
		// System.out is swapped for a buffer during the listing and restored in finally, even if
		// the action throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			new CEListServicesVerboseAction().run(null);
		} finally {
			System.setOut(old);
		}
		// the two nodes of the checked cluster print into one console at once: each line whole, tagged with its node
		for (String ce : new String[] { Host.CE1, Host.CE2 })
			for (String s : Host.remote(ce, "deployed").split("\n"))
				assertTrue(out.toString().contains(ce + " " + s + "   deploy: +   start: +"), ce + " " + s + "\n" + out);
		// The service deployed at the start of this test must be listed on the second node as
		// well.
		assertTrue(Host.remote(Host.CE2, "deployed").contains(svc + "-1.0"));
	}

	@Test
	void debugOnAndOff() throws Exception {
		new EnableDebugOnCE().run(null);
		// The debug switch takes effect some time after the action returns, so the file is polled
		// rather than read once.
		waitFor(Host.CE2, "debug", "on");
		new DisableDebugOnCE().run(null);
		waitFor(Host.CE2, "debug", "off");
	}

	@Test
	void watchLogsThenStop() throws Exception {
		new CEWatchServiceAction().run(null);
		// Watching keeps an open connection in SSHConnector.continuousSSHConnectionMap, keyed by
		// the node address.
		assertTrue(SSHConnector.continuousSSHConnectionMap.get(Host.CE1).isConnected());
		new CEDisableWatchServiceAction().run(null);
		// After the watch is disabled, the entry is either gone or no longer connected.
		assertFalse(SSHConnector.continuousSSHConnectionMap.containsKey(Host.CE1)
				&& SSHConnector.continuousSSHConnectionMap.get(Host.CE1).isConnected());
	}

	@Test
	void deleteServiceUndeploysFromTheClusterAndTheSystemManager() throws Exception {
		String svc = Host.unique("removed");
		java.io.File dir = Host.selectServiceProject(svc);
		// installed through the System Manager beforehand
		com.jaltatia.ssh.SSHConnection smgr = SSHConnector.getInstance()
				.getSSHConnection(com.jaltatia.eclipse.plugin.model.ElementInfo.createSMGR("smgr", Host.SMGR));
		smgr.put(dir + "/" + svc + "-svar/target/" + svc + "-1.0.svar", "/tmp/");
		smgr.execute("sudo /opt/Jaltatia/AUS/install/service_util.sh -n /tmp/" + svc + "-1.0.svar 'cluster1'");
		assertTrue(Host.remote(Host.CE1, "deployed").contains(svc + "-1.0"));

		new CEDeleteServiceAction().run(null);

		assertFalse(Host.remote(Host.CE1, "deployed").contains(svc + "-1.0"));
		assertFalse(Host.remote(Host.CE2, "deployed").contains(svc + "-1.0"));
		// The System Manager keeps its installed services in its "services" file.
		assertFalse(Host.remote(Host.SMGR, "services").contains(svc + "-1.0"));
	}

	private static void waitFor(String ip, String file, String text) throws Exception {
		// Polls up to 100 times at 200 ms, about 20 s in all; the final assert names the file and
		// host when the text never appears.
		for (int i = 0; i < 100 && !Host.remote(ip, file).contains(text); i++)
			Thread.sleep(200);
		assertTrue(Host.remote(ip, file).contains(text), file + " of " + ip);
	}
}
