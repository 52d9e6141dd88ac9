/*
 * Drives one running service over HTTP. A single Service with prefix xlc is started before all
 * tests and closed after them, so a setting saved by one test is still in place for the others.
 * Settings go in through cfp, cfmp and tdp and are read back with cf, cfm, td and tl. Some checks
 * also read the config/ingestxl.xml file under xlHome.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cf, cfp, cfsr, cfm, cfmp, htl, htd, tl, td, tdp through the running service. */
class ConfigureJobsTest {

	@TempDir
	static Path dir;
	static Service s;

	@BeforeAll
	static void start() throws Exception {
		s = new Service("xlc", dir).start();
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	/**
	 * cf answers a JSON array of name/value objects. This returns the value of the first entry
	 * with the given name, or null if there is none.
	 */
	static String setting(String name) throws Exception {
		for (JsonNode n : Service.JSON.readTree(s.cmd("cf"))) {
			if (n.get("name").asText().equals(name)) return n.get("value").asText();
		}
		return null;
	}

	@Test
	void settingsAreSavedAndSurviveARestart() throws Exception {
		assertEquals(200, s.post("cfp", "[{\"name\":\"src_sessions\",\"value\":\"4\"},{\"name\":\"slicer_recs\",\"value\":\"1000\"}]").statusCode());
		// The saved value appears in ingestxl.xml as a name/value attribute pair. The stop and
		// start that follow check it is read back from that file.
		assertTrue(Files.readString(s.xlHome.resolve("config/ingestxl.xml")).contains("name=\"slicer_recs\" value=\"1000\""));
		s.stop();
		s.start();
		assertEquals("4", setting("src_sessions"));
		assertEquals("1000", setting("slicer_recs"));
	}

	@Test
	void nonPositiveSlicerValueIsRefused() throws Exception {
		// A negative slicer_size is answered with HTTP 400 and success false.
		var r = s.post("cfp", "[{\"name\":\"slicer_size\",\"value\":\"-5\"}]");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("\"success\":false"));
	}

	@Test
	void invalidKeyLeavesTheFreeLicence() throws Exception {
		s.post("cfp", "[{\"name\":\"key\",\"value\":\"NOT-A-KEY\"}]");
		// An unparseable key leaves expiry at "Free License".
		assertEquals("Free License", setting("expiry"));
	}

	@Test
	void sourceReadEndpoint() throws Exception {
		JsonNode n = Service.JSON.readTree(s.cmd("cfsr"));
		// The endpoint and database come from the example Ingest config.xml after the prefix
		// rename, hence xlc_src.
		assertEquals("127.0.0.1:3306", n.get("primaryEndpoint").asText());
		assertEquals("xlc_src", n.get("primaryDatabase").asText());
	}

	@Test
	void metadataSettingsOnAFreshHome() throws Exception {
		assertTrue(s.cmd("cfm").contains("\"name\":\"host\""));
		assertTrue(s.post("cfmp", "[{\"name\":\"host\",\"value\":\"127.0.0.1\"},{\"name\":\"pwd\",\"value\":\"secret\"}]").body().contains("\"success\":true"));
		String cfm = s.cmd("cfm");
		// The password is shown as eight asterisks and must appear neither in the cfm answer nor
		// in ingestxl.xml.
		assertTrue(cfm.contains("\"value\":\"127.0.0.1\"") && cfm.contains("\"value\":\"********\"") && !cfm.contains("secret"), cfm);
		assertFalse(Files.readString(s.xlHome.resolve("config/ingestxl.xml")).contains("secret"));
	}

	@Test
	void ingestTablesAndSourceColumns() throws Exception {
		String htl = s.cmd("htl");
		assertTrue(htl.contains(s.table("orders")) && htl.contains(s.table("notes")), htl);
		JsonNode cols = Service.JSON.readTree(s.cmd("htd", "tab", s.table("orders")));
		// The column names must come back in this order.
		assertEquals("[\"id\",\"customer\",\"amount\",\"created\"]", cols.toString());
		// a handler that fails answers with status 500 and the error
		String path = "/ixl?cmd=htd&tab=" + s.table("missing");
		assertEquals(500, s.status(path));
		assertTrue(s.get(path).contains("\"success\":false"));
	}

	@Test
	void selectAndConfigureATable() throws Exception {
		String t = s.table("notes");
		// tdp takes the slice boundaries as objects with a name; td gives them back as a plain
		// list of strings.
		assertTrue(s.post("tdp", "{\"id\":\"" + t + "\",\"select\":true,\"where\":\"id > 1\",\"sliceCol\":\"id\",\"sliceList\":[{\"name\":\"0\"},{\"name\":\"10\"}]}")
				.body().contains("\"success\":true"));
		assertTrue(s.cmd("tl").contains(t));
		JsonNode td = Service.JSON.readTree(s.cmd("td", "tab", t));
		assertEquals("id > 1", td.get("where").asText());
		assertEquals("[\"0\",\"10\"]", td.get("sliceList").toString());
	}
}
