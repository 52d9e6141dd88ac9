/*
 * Starts a service with prefix xle and waits for the start event row. It then drops xle_dst.notes
 * so that a tsy run of notes fails. The failure must land as a single row in
 * xle_meta.flow_pipeline_errors, and a second failure must raise that row's occurrence_count from
 * 1 to 2. After err_log_enable is set to N in config.xml and the service restarts, customerLogging
 * must no longer be ACTIVE.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Customer errors reach flow_pipeline_errors in the metadata database as aggregated rows. */
class ErrorLogTest {

	@TempDir
	Path dir;

	/**
	 * Service.rows joins columns with "|", so the expected tail "|sync|notes|xle_dst.notes|1" is
	 * the operation, source, destination and a count of 1.
	 */
	static final String ROWS = "SELECT error_code, operation, src_table, dst_table, occurrence_count FROM xle_meta.flow_pipeline_errors";

	@Test
	void failingSyncLeavesOneRowWhoseCountRises() throws Exception {
		try (Service s = new Service("xle", dir)) {
			s.start();
			Service.waitFor("start row", 60, () -> Service.rows("SELECT flow_instance_name FROM xle_meta.flow_pipeline_errors"
					+ " WHERE error_code = 'FLOW-INFO-START-001'").equals(List.of("XL example")));
			String notes = s.table("notes");
			s.post("tdp", "{\"id\":\"" + notes + "\",\"select\":true}");
			Service.sql("DROP TABLE xle_dst.notes");
			// With the destination table gone, the run ends with status F.
			assertEquals("F", s.run("tsy", "tab", notes, "sl", "0").get("status").asText());
			String where = " WHERE operation = 'sync' AND src_table = 'notes'";
			Service.waitFor("error row", 60, () -> !Service.rows(ROWS + where).isEmpty());
			List<String> first = Service.rows(ROWS + where);
			assertTrue(first.get(0).endsWith("|sync|notes|xle_dst.notes|1"), first.toString());

			s.run("tsy", "tab", notes, "sl", "0");
			Service.waitFor("count raised", 60, () -> Service.rows(ROWS + where).stream().anyMatch(r -> r.endsWith("|2")));
			// The number of rows is unchanged, so the second failure updated the existing row
			// instead of adding one.
			assertEquals(first.size(), Service.rows(ROWS + where).size());

			assertTrue(s.get("/metrics").contains("flow_customer_errors_queue_depth"));
			assertEquals("ACTIVE", Service.JSON.readTree(s.cmd("croom", "func", "status")).get("customerLogging").get("state").asText());

			s.stop();
			Path cfg = s.ingestHome.resolve("config/config.xml");
			// Changes the flag in the Ingest config.xml while the service is stopped, so the next
			// start reads N.
			Files.writeString(cfg, Files.readString(cfg).replace("\"err_log_enable\" value=\"Y\"", "\"err_log_enable\" value=\"N\""));
			s.start();
			assertTrue(!"ACTIVE".equals(Service.JSON.readTree(s.cmd("croom", "func", "status")).get("customerLogging").get("state").asText()));
		}
	}
}
