package com.jaltatia.eclipse.plugin.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eclipse.plugin.Host;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** J62: Maven clean install (Debian maven), then deploy through the System Manager. */
class BuildAndDeployTest {

	@AfterAll
	static void close() {
		Host.disconnect();
	}

	@Test
	void cleanInstallThenDeployThroughTheSystemManager() throws Exception {
		Host.addSystemManagerAndCheckCluster();
		String svc = Host.unique("built");
		File dir = Host.selectServiceProject(svc);
		new File(dir, svc + "-svar/target/" + svc + "-1.0.svar").delete();

		assertEquals(0, Host.buildAndDeployThroughSystemManager(dir));

		assertTrue(new File(dir, svc + "-svar/target/" + svc + "-1.0.svar").exists());
		assertTrue(Host.remote(Host.SMGR, "services").contains(svc + "-1.0"));
		assertTrue(Host.remote(Host.CE2, "deployed").contains(svc + "-1.0"));
	}
}
