/*
 * Tests the two build actions after the platform is started and the cluster ticked, once for the
 * whole class. The System Manager path builds the service, installs it through the System Manager,
 * where it is recorded in "services", and deploys it to the nodes. The direct path rebuilds a
 * service that a node already runs and redeploys it straight to the nodes, leaving the System
 * Manager unaware of it. The svar helper deletes the build output first, so the artifact existing
 * afterwards shows the build ran.
 */
package com.jaltatia.eclipse.plugin.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eclipse.plugin.Host;
import com.jaltatia.eclipse.plugin.action.CEMavenCleanDeployAction;
import com.jaltatia.eclipse.plugin.action.CEMavenCleanDeploySMGRAction;
import com.jaltatia.eclipse.plugin.model.ElementInfo;
import com.jaltatia.ssh.SSHConnection;
import com.jaltatia.ssh.SSHConnector;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Maven clean install (m2e's external Maven: Debian maven), then deploy, through the System Manager or directly. */
class BuildAndDeployTest {

	@BeforeAll
	static void host() throws Exception {
		Host.startPlatform();
		Host.addSystemManagerAndCheckCluster();
	}

	@AfterAll
	static void close() {
		Host.disconnect();
	}

	@Test
	void cleanInstallThenDeployThroughTheSystemManager() throws Exception {
		String svc = Host.unique("built");
		File svar = svar(svc);

		new CEMavenCleanDeploySMGRAction().run(null);

		assertTrue(svar.exists());
		assertTrue(Host.remote(Host.SMGR, "services").contains(svc + "-1.0"));
		assertTrue(Host.remote(Host.CE2, "deployed").contains(svc + "-1.0"));
	}

	@Test
	void cleanInstallThenRedeployStraightToTheNodesOfAClusterRunningTheService() throws Exception {
		String svc = Host.unique("rebuilt");
		File svar = svar(svc);
		SSHConnection ce1 = SSHConnector.getInstance().getSSHConnection(ElementInfo.createCE("ce1", Host.CE1));
		// The prebuilt svar from the project's src folder is put on the first node and deployed
		// there, so the cluster already runs the service before the action.
		ce1.put(Host.WORKSPACE + "/" + svc + "/" + svc + "-svar/src/" + svc + "-1.0.svar", "/tmp/");
		ce1.execute("deploy_service /tmp/" + svc + "-1.0.svar");

		new CEMavenCleanDeployAction().run(null);

		assertTrue(svar.exists());
		assertTrue(Host.remote(Host.CE2, "deployed").contains(svc + "-1.0"));
		// The direct redeploy bypasses the System Manager, so its "services" file must not list
		// the service.
		assertFalse(Host.remote(Host.SMGR, "services").contains(svc + "-1.0"));
	}

	/** Selects a new service project; its svar is removed so that only the build makes it again. */
	private static File svar(String svc) throws Exception {
		// The expected build output is name-svar/target/name-1.0.svar inside the selected project.
		File svar = new File(Host.selectServiceProject(svc), svc + "-svar/target/" + svc + "-1.0.svar");
		svar.delete();
		return svar;
	}
}
