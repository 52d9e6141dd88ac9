/*
 * Runs the tcn, tsl and asl commands against one shared service whose source orders and notes
 * tables each get 300 more rows, and checks the counts, slice boundaries and saved settings that
 * come back. The service is built, filled through SQL and only then started. Both tables are then
 * selected through tdp so the jobs accept them. Every test reads its results back through td or
 * rsl and from config/ingestxl.xml.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** tcn, tsl, asl on tables of a few hundred rows, with and without a primary key. */
class SliceJobsTest {

	@TempDir
	static Path dir;
	static Service s;
	static String orders, notes;

	@BeforeAll
	static void start() throws Exception {
		s = new Service("xlp", dir);
		// The inserted ids are seq + 10, so they run from 11 to 310 in both tables.
		Service.sql("INSERT INTO xlp_src.orders SELECT seq + 10, CONCAT('c', seq), seq, NOW() FROM xlp_src.seq_1_to_300",
				"INSERT INTO xlp_src.notes SELECT seq + 10, CONCAT('n', seq) FROM xlp_src.seq_1_to_300");
		s.start();
		orders = s.table("orders");
		notes = s.table("notes");
		for (String t : new String[] { orders, notes }) {
			s.post("tdp", "{\"id\":\"" + t + "\",\"select\":true}");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	static JsonNode run(String cmd, String... params) throws Exception {
		return s.run(cmd, params);
	}

	@Test
	void countTable() throws Exception {
		assertEquals("C", run("tcn", "tab", orders, "col", "id").get("status").asText());
		JsonNode td = Service.JSON.readTree(s.cmd("td", "tab", orders));
		// 305 is the 300 inserted rows plus five that were already in orders, and the ids span 1
		// to 310.
		assertEquals(305, td.get("recCount").asLong());
		assertEquals("1", td.get("srcMin").asText());
		assertEquals("310", td.get("srcMax").asText());
		assertTrue(Files.readString(s.xlHome.resolve("config/ingestxl.xml")).contains("name=\"recCount\" value=\"305\""));
	}

	@Test
	void sliceTableOnColumn() throws Exception {
		assertEquals("C", run("tsl", "tab", notes, "col", "id", "prf", "0", "num", "4").get("status").asText());
		JsonNode slices = Service.JSON.readTree(s.cmd("rsl", "tab", notes));
		long covered = 0;
		for (JsonNode sl : slices) covered += sl.get("srcRecords").asLong();
		// The slices together hold 304 rows, so notes had four rows before the insert; asking for
		// four slices may yield more than four.
		assertEquals(304, covered);
		assertTrue(slices.size() >= 4, slices.toString());
		assertEquals("1", slices.get(0).get("sliceMin").asText());
		String xml = Files.readString(s.xlHome.resolve("config/ingestxl.xml"));
		assertTrue(xml.contains("name=\"sliceCol\" value=\"id\"") && xml.contains("name=\"sliceCount\" value=\"" + slices.size() + "\""), xml);
		// A non-numeric prf or num makes the command answer with an error object instead of
		// running.
		assertTrue(s.cmd("tsl", "tab", notes, "col", "id", "prf", "x", "num", "4").startsWith("{\"error\":"));
		assertTrue(s.cmd("tsl", "tab", notes, "col", "id", "prf", "0", "num", "four").startsWith("{\"error\":"));
	}

	@Test
	void autoSliceWithSlicerThresholds() throws Exception {
		// With slicer_recs at 100, the 305 rows of orders must split into at least three slices.
		s.post("cfp", "[{\"name\":\"slicer_recs\",\"value\":\"100\"}]");
		assertEquals("C", run("asl", "tab", orders).get("status").asText());
		JsonNode slices = Service.JSON.readTree(s.cmd("rsl", "tab", orders));
		assertTrue(slices.size() >= 3, slices.toString());
		// a table without a key cannot be sliced automatically
		JsonNode refused = run("asl", "tab", notes);
		assertEquals("F", refused.get("status").asText());
		assertTrue(refused.get("error").asText().contains("Auto slicing is not possible"), refused.toString());
	}
}
