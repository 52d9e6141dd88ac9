/*
 * Starts a service with prefix xls and checks cf, /metrics, /healthz and /readyz. It also checks
 * the answer to an unknown command and the rewrite of an unknown path to the dashboard. It then
 * stops the service through the exit file and expects the process to be gone and "Exiting program"
 * in the log. The second test launches IXLMain directly with bad options and expects exit code 2
 * and output starting with "Error: ".
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceStartTest {

	@TempDir
	Path dir;

	@Test
	void startsServesAndStopsOnExitFile() throws Exception {
		try (Service s = new Service("xls", dir)) {
			s.start();
			assertTrue(s.cmd("cf").contains("\"name\":\"src_sessions\""), s.cmd("cf"));
			assertTrue(s.get("/metrics").contains("# TYPE "));
			assertEquals(200, s.status("/healthz"));
			assertEquals(200, s.status("/readyz"));
			assertTrue(s.cmd("nosuch").startsWith("{\"success\":false"));
			// the gateway rewrites unknown paths to the dashboard
			assertTrue(s.get("/some/where").contains("<title>XL Ingest</title>"));
			// The reference is kept here because stop() sets process to null.
			Process p = s.process;
			s.stop();
			assertTrue(!p.isAlive() && s.log().contains("Exiting program"));
		}
	}

	@Test
	void badOptionsEndWithCode2() throws Exception {
		assertOptionError("must be a port number", "--server.port", "70000");
		assertOptionError("needs a value", "--xl.home");
		// A home path that contains a semicolon is refused.
		assertOptionError("contains a semicolon", "--xl.home", dir.resolve("a;b").toString());
	}

	void assertOptionError(String message, String... args) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), IXLMain.class.getName()));
		cmd.addAll(List.of(args));
		// Merged output goes to err.txt, which each call overwrites.
		Path out = dir.resolve("err.txt");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// Sixty seconds is the limit for the launched process to exit on its own.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(2, p.exitValue());
		String text = Files.readString(out);
		assertTrue(text.startsWith("Error: ") && text.contains(message), text);
	}
}
