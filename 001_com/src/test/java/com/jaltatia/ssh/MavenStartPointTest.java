/*
 * Runs MavenStartPoint as a separate JVM with this test's classpath, passing comma-separated Maven
 * arguments first and the project directory second. Each test writes a minimal pom-packaged
 * project into a temporary directory. The tests check the child's merged output and its exit code
 * for a build that passes and for one that fails.
 */
package com.jaltatia.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MavenStartPoint as its own program (a child JVM, as MavenCommandline starts it). */
class MavenStartPointTest {

	@Test
	void runsAGoalOnAProject(@TempDir Path dir) throws Exception {
		// "-o" keeps Maven offline, and validate is a phase this bare project can run.
		Process p = run(dir, "-o,validate");
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("BUILD SUCCESS"), out);
	}

	@Test
	void failedBuildExitsNonZero(@TempDir Path dir) throws Exception {
		// An unknown phase fails the build, so the child must exit with a non-zero code.
		Process p = run(dir, "-o,nosuchphase");
		String out = new String(p.getInputStream().readAllBytes());
		assertNotEquals(0, p.waitFor(), out);
	}

	private static Process run(Path dir, String goals) throws Exception {
		Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
				+ "<groupId>t</groupId><artifactId>t</artifactId><version>1</version><packaging>pom</packaging></project>");
		// Under Surefire the test classpath is in surefire.test.class.path; otherwise the JVM's
		// own classpath is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Maven's launcher reads maven.multiModuleProjectDirectory, so it is set to the project.
		// Merging stderr into stdout lets one read collect all output.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dmaven.multiModuleProjectDirectory=" + dir, MavenStartPoint.class.getName(), goals, dir.toString())
				.redirectErrorStream(true).start();
	}
}
