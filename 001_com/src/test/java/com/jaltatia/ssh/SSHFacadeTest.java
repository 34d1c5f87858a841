/*
 * Exercises SSHConnector, SSHConnection and SSHConnectionGroup against the local simulated hosts.
 * A single connection runs commands on the System Manager. A group expands a cluster element into
 * its nodes, uploads a file to each and returns a map from host address to output, with "Failure"
 * for a host it could not reach. A wrong password yields an unconnected connection instead of an
 * exception, while a host key differing from known_hosts makes the constructor throw. All
 * connections opened through the connector are closed after the class.
 */
package com.jaltatia.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eclipse.plugin.model.ElementInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** SSHFacade against the local sshd of stubs/ssh/setup-sshd.sh (System Manager 127.0.0.2, nodes .3/.4). */
class SSHFacadeTest {

	@AfterAll
	static void closeAll() {
		SSHConnector.getInstance().disconnectAll();
	}

	@Test
	void commandOnOneHost() throws Exception {
		SSHConnection smgr = SSHConnector.getInstance().getSSHConnection(ElementInfo.createSMGR("smgr", "127.0.0.2"));
		assertTrue(smgr.isConnected());
		// The helper's -l listing on the System Manager has to include cluster1.
		assertTrue(smgr.execute("sudo /opt/Jaltatia/AUS/install/eclipse_helper.sh -l").contains("cluster1"));
	}

	@Test
	void uploadAndRunOnAClusterGroup() throws Exception {
		// The cluster element carries the System Manager's address; the group acts on its two
		// associated nodes instead.
		ElementInfo cluster = ElementInfo.createCluster("cluster1", "127.0.0.2");
		cluster.addAssociatedElement(ElementInfo.createCE("ce-1", "127.0.0.3"));
		cluster.addAssociatedElement(ElementInfo.createCE("ce-2", "127.0.0.4"));
		// The temporary name starts with "groupsvc-1.0" and ends in ".svar", with the random part
		// in between.
		File svar = File.createTempFile("groupsvc-1.0", ".svar");
		Files.writeString(svar.toPath(), "svar");
		svar.deleteOnExit();

		SSHConnectionGroup group = new SSHConnectionGroup(List.of(cluster));
		group.put(svar.getAbsolutePath(), "/tmp/");
		Map<String, String> out = group.execute("deploy_service /tmp/" + svar.getName());

		// Exactly one entry per node, keyed by node address; the cluster's own address is not a
		// key.
		assertEquals(2, out.size());
		for (String ip : List.of("127.0.0.3", "127.0.0.4"))
			assertTrue(out.get(ip).contains("Initialized successfully"), out.get(ip));
	}

	@Test
	void unreachableHostOfAGroupIsReported() throws Exception {
		SSHConnectionGroup group = new SSHConnectionGroup(
				List.of(ElementInfo.createCE("ce-1", "127.0.0.3"), ElementInfo.createCE("ce-9", "127.0.0.9")));
		Map<String, String> out = group.execute("deploy_service -lv");

		assertEquals(2, out.size());
		// An unreachable host is not left out of the map; its value is the string "Failure".
		assertEquals("Failure", out.get("127.0.0.9"));
	}

	@Test
	void wrongPasswordGivesNoConnection() throws Exception {
		ElementInfo smgr = ElementInfo.createSMGR("smgr", "127.0.0.1");
		// A wrong password must yield a connection object whose isConnected is false, without an
		// exception.
		smgr.setPassword("wrong");
		SSHConnection c = SSHConnector.getInstance().getSSHConnection(smgr);
		assertTrue(!c.isConnected());
	}

	@Test
	void hostWhoseRecordedKeyDiffersIsRefused() throws Exception {
		// a home whose known_hosts records another key (of the type the library agrees on with the sshd) for 127.0.0.1
		File home = Files.createTempDirectory("home").toFile();
		new File(home, ".ssh").mkdir();
		Files.writeString(new File(home, ".ssh/known_hosts").toPath(), "127.0.0.1 ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBOx6aggXBdGRZs49rDRziNlk5FEtLc47uzesJPDh5oDArFPbJnFwRXLVazNtsh4TfBISlVz57bkfv9z/rYhzdVU=\n");
		String userHome = System.getProperty("user.home");
		// user.home is pointed at the temporary home so that the connection reads this known_hosts
		// file; it is restored in finally.
		System.setProperty("user.home", home.getPath());
		try {
			assertThrows(RuntimeException.class, () -> new SSHConnection(ElementInfo.createSMGR("smgr", "127.0.0.1")));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
