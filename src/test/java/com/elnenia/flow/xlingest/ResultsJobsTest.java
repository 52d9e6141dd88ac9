/*
 * Sets slice boundaries 0, 3 and 9 on orders, runs tsy on both slices and tqc on slice 1, then
 * checks the rl, rsl, st, sk, rd and croom answers. After a restart, today's rd entry must be
 * unchanged, kl must still list the first sync task, and rsl must show an OK status.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** rl, rsl, st, sk, rd and croom after a few runs, and the run history across a restart. */
class ResultsJobsTest {

	@TempDir
	Path dir;

	@Test
	void resultsAndHistorySurviveARestart() throws Exception {
		try (Service s = new Service("xlr", dir).start()) {
			String orders = s.table("orders");
			// Three boundary names make two slices, which matches srcSlices 2 and the two rsl
			// entries.
			s.post("tdp", "{\"id\":\"" + orders + "\",\"select\":true,\"sliceCol\":\"id\",\"sliceList\":[{\"name\":\"0\"},{\"name\":\"3\"},{\"name\":\"9\"}]}");
			String sync = s.run("tsy", "tab", orders, "sl", "0").get("taskId").asText();
			s.run("tsy", "tab", orders, "sl", "1");
			s.run("tqc", "tab", orders, "sl", "1");

			JsonNode rl = Service.JSON.readTree(s.cmd("rl")).get(0);
			assertEquals(orders, rl.get("tabName").asText());
			assertEquals(2, rl.get("successCount").asInt());
			assertEquals(2, rl.get("srcSlices").asInt());
			assertEquals(2, Service.JSON.readTree(s.cmd("rsl", "tab", orders)).size());
			JsonNode st = Service.JSON.readTree(s.cmd("st"));
			assertEquals(1, st.get("tabCount").asInt());
			assertEquals(2, st.get("sliceCount").asInt());
			JsonNode sk = Service.JSON.readTree(s.cmd("sk"));
			// Only lower bounds are checked, since the transfer count and free disk space are not
			// fixed values.
			assertTrue(sk.get("recTransferCount").asLong() >= 2 && sk.get("diskFreeGB").asDouble() > 0, sk.toString());

			JsonNode today = today(s);
			assertTrue(today.get("recTransferCount").asLong() >= 2, today.toString());

			JsonNode status = Service.JSON.readTree(s.cmd("croom", "func", "status"));
			assertEquals("Free License", status.get("expiry").asText());
			assertTrue(status.has("customerLogging"));
			assertTrue(s.cmd("croom", "func", "list").contains("\"tableName\":\"" + orders + "\""));
			// The event function answers an empty JSON object here.
			assertEquals("{}", s.cmd("croom", "func", "event"));

			s.stop();
			s.start();
			// Comparing the whole JSON text means every field of today's entry must survive the
			// restart.
			assertEquals(today.toString(), today(s).toString());
			assertTrue(s.cmd("kl").contains(sync), s.cmd("kl"));
			assertTrue(s.cmd("rsl", "tab", orders).contains("\"status\":\"OK\""));
		}
	}

	/**
	 * Returns the rd entry whose dateTime equals today's local date in ISO form, and fails the
	 * test if there is none.
	 */
	static JsonNode today(Service s) throws Exception {
		for (JsonNode day : Service.JSON.readTree(s.cmd("rd", "limit", "30,0"))) {
			if (day.get("dateTime").asText().equals(LocalDate.now().toString())) return day;
		}
		throw new AssertionError("no entry for today in rd");
	}
}
