package com.jaltatia.ssh;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J70: MavenStartPoint as its own program (a child JVM, as MavenCommandline starts it). */
class MavenStartPointTest {

	@Test
	void runsAGoalOnAProject(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion>"
				+ "<groupId>t</groupId><artifactId>t</artifactId><version>1</version><packaging>pom</packaging></project>");
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Dmaven.multiModuleProjectDirectory=" + dir, MavenStartPoint.class.getName(), "-o,validate", dir.toString())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out.contains("BUILD SUCCESS"), out);
	}
}
