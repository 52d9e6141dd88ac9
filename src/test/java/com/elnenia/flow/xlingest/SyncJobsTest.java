/*
 * Drives sync, compare, task group, cancel, handoff and schedule commands against one service. Its
 * orders table has fixed slices on id and its notes table has no key. The tests share state and
 * run in the order their Order annotations give, not in source order; each later test relies on
 * rows that earlier ones synced, deleted or restored. Helpers read the slice list through rsl, the
 * ids on each side through SQL, task state through tgst and kl, and the Ingest onboarding state
 * straight from its config file.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Sync and compare of slices and whole tables, tasks, schedule and the handoff to Ingest. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncJobsTest {

	@TempDir
	static Path dir;
	static Service s;
	static String orders, notes;

	@BeforeAll
	static void start() throws Exception {
		s = new Service("xly", dir);
		Service.sql("INSERT INTO xly_src.orders SELECT seq + 10, CONCAT('c', seq), seq, NOW() FROM xly_src.seq_1_to_300");
		// a non-empty Ingest buffer lets the handoff go ahead once it has been stable for 15 s
		Path cfg = s.ingestHome.resolve("config/config.xml");
		// Only the first buffer_row_count of 0 is replaced, so the config must still hold that
		// value when the service is built.
		Files.writeString(cfg, Files.readString(cfg).replaceFirst("\"buffer_row_count\" value=\"0\"", "\"buffer_row_count\" value=\"7\""));
		s.start();
		orders = s.table("orders");
		notes = s.table("notes");
		// Boundaries 0, 100 and 400 make two slices, ids below 100 and ids from 100 on, which is
		// why the group tests expect two tasks.
		s.post("tdp", "{\"id\":\"" + orders + "\",\"select\":true,\"sliceCol\":\"id\",\"sliceList\":[{\"name\":\"0\"},{\"name\":\"100\"},{\"name\":\"400\"}]}");
		s.post("tdp", "{\"id\":\"" + notes + "\",\"select\":true}");
	}

	@AfterAll
	static void stop() throws Exception {
		s.close();
	}

	static JsonNode task(String id) throws Exception {
		return s.task(id);
	}

	static JsonNode run(String cmd, String... params) throws Exception {
		return s.run(cmd, params);
	}

	static JsonNode slice(String table, int inx) throws Exception {
		// inx counts slices from 0 in the order rsl returns them.
		return Service.JSON.readTree(s.cmd("rsl", "tab", table)).get(inx);
	}

	static String dst(String table, String where) throws Exception {
		// where is pasted into the SQL as is and may be empty; the ids come back joined by commas,
		// so whole sets compare as one string.
		return String.join(",", Service.rows("SELECT id FROM xly_dst." + table + " " + where + " ORDER BY id"));
	}

	static String src(String table, String where) throws Exception {
		return String.join(",", Service.rows("SELECT id FROM xly_src." + table + " " + where + " ORDER BY id"));
	}

	@Test
	@Order(1)
	void syncSliceAndBringItInLine() throws Exception {
		assertEquals("C", run("tsy", "tab", orders, "sl", "0").get("status").asText());
		// Only slice 0 has been synced, so the destination holds just the ids below 100.
		assertEquals(src("orders", "WHERE id < 100"), dst("orders", ""));
		// An empty spool directory shows the sync left no files behind.
		assertEquals(0, s.xlHome.resolve("spool").toFile().list().length);
		JsonNode sl = slice(orders, 0);
		assertEquals("OK", sl.get("status").asText());
		// 94 is the five rows present before the insert plus ids 11 to 99.
		assertEquals(94, sl.get("srcRecords").asLong());
		assertEquals(94, sl.get("dstRecords").asLong());

		// with a key: new rows are inserted, removed rows stay until dst_delete is Y
		Service.sql("INSERT INTO xly_src.orders VALUES (6, 'new', 1, NULL)", "DELETE FROM xly_src.orders WHERE id = 2");
		run("tsy", "tab", orders, "sl", "0");
		// Row 2 is still there after its delete in the source, and the new row 6 sits before 11.
		assertTrue(dst("orders", "").startsWith("1,2,3,4,5,6,11"));
		s.post("cfp", "[{\"name\":\"dst_delete\",\"value\":\"Y\"}]");
		run("tsy", "tab", orders, "sl", "0");
		assertEquals(src("orders", "WHERE id < 100"), dst("orders", ""));
		// dst_delete is set back to N so the later tests see N again.
		s.post("cfp", "[{\"name\":\"dst_delete\",\"value\":\"N\"}]");

		// without a key the slice range is replaced
		run("tsy", "tab", notes, "sl", "0");
		Service.sql("UPDATE xly_src.notes SET note = 'changed' WHERE id = 1", "DELETE FROM xly_src.notes WHERE id = 3");
		run("tsy", "tab", notes, "sl", "0");
		// Comparing the whole tables shows that slice 0 covers all of notes, including the changed
		// and removed rows.
		assertEquals(Service.rows("SELECT * FROM xly_src.notes ORDER BY id"), Service.rows("SELECT * FROM xly_dst.notes ORDER BY id"));
	}

	@Test
	@Order(2)
	void quickCompareShowsTheVariation() throws Exception {
		run("tqc", "tab", orders, "sl", "0");
		assertEquals("0%", slice(orders, 0).get("variation").asText());
		Service.sql("DELETE FROM xly_dst.orders WHERE id = 50");
		run("tqc", "tab", orders, "sl", "0");
		JsonNode sl = slice(orders, 0);
		// Row 50, removed from the destination only, must show as one row fewer there and as a
		// variation other than 0%.
		assertEquals(sl.get("srcRecords").asLong() - 1, sl.get("dstRecords").asLong());
		assertNotEquals("0%", sl.get("variation").asText());
	}

	static JsonNode group(String cmd) throws Exception {
		s.cmd(cmd, "tab", orders);
		// path with asBoolean(true) treats a reply without isRunning as still running, so the wait
		// ends only on an explicit false.
		Service.waitFor(cmd, 120, () -> !Service.JSON.readTree(s.cmd("tgst", "tab", orders)).path("isRunning").asBoolean(true));
		return Service.JSON.readTree(s.cmd("tgst", "tab", orders));
	}

	@Test
	@Order(3)
	void taskGroupsRunEverySlice() throws Exception {
		JsonNode st = group("tgsy");
		assertEquals(st.get("tasksTotal"), st.get("tasksComplete"), st.toString());
		for (JsonNode sl : Service.JSON.readTree(s.cmd("rsl", "tab", orders))) assertEquals("OK", sl.get("status").asText());
		// Slice 1, ids from 100 on, is synced here for the first time.
		assertEquals(src("orders", "WHERE id >= 100"), dst("orders", "WHERE id >= 100"));
		// the forced sync also re-syncs the slice that was OK, restoring the row deleted above
		st = group("tgfs");
		// The two slices give two tasks.
		assertEquals(2, st.get("tasksTotal").asInt(), st.toString());
		assertEquals(src("orders", ""), dst("orders", ""));
		// The tgqc and tgfc groups each complete two tasks, one per slice.
		assertEquals(2, group("tgqc").get("tasksComplete").asInt());
		assertEquals(2, group("tgfc").get("tasksComplete").asInt());
	}

	@Test
	@Order(5)
	void tasksAreListedAndCancelled() throws Exception {
		// tgfs is started without waiting, so that tgk finds a running group to cancel.
		s.cmd("tgfs", "tab", orders);
		JsonNode cancelled = Service.JSON.readTree(s.cmd("tgk", "tab", orders));
		assertEquals(orders, cancelled.get("table").asText());
		Service.waitFor("tgk", 60, () -> !Service.JSON.readTree(s.cmd("tgst", "tab", orders)).get("isRunning").asBoolean());

		String id = Service.JSON.readTree(s.cmd("tsy", "tab", notes, "sl", "0")).get("taskId").asText();
		// The notes sync is cancelled by its task id right after it is queued.
		assertEquals("SUCCESS", Service.JSON.readTree(s.cmd("kc", "id", id)).get("status").asText());
		// A cancelled task ends with stage C while its status is something other than C, so stage
		// and status must be read separately.
		Service.waitFor("cancel", 30, () -> task(id).get("stage").asText().equals("C"));
		assertNotEquals("C", task(id).get("status").asText());
		// An unknown id is not reported as a success.
		assertFalse(Service.JSON.readTree(s.cmd("kc", "id", "nosuch")).get("status").asText().equals("SUCCESS"));
		JsonNode kl = Service.JSON.readTree(s.cmd("kl", "st", "C", "limit", "0,50"));
		// kl filtered on st C lists only tasks whose status is C.
		for (JsonNode t : kl.get("taskList")) assertEquals("C", t.get("status").asText());
		assertTrue(s.cmd("klt", "tab", orders).startsWith("["));
	}

	@Test
	@Order(4)
	void handoffToIngestOnceEverySliceIsOk() throws Exception {
		Path cfg = s.ingestHome.resolve("config/config.xml");
		// notes was never handed off and stays in xl_running.
		assertEquals("xl_running", stateOf(cfg, "notes"));
		// the trigger waits on a table whose last sync found every slice OK
		run("tsy", "tab", orders, "sl", "1");
		Service.waitFor("handoff of orders", 120, () -> "active".equals(stateOf(cfg, "orders")));
	}

	static String stateOf(Path cfg, String table) throws Exception {
		String xml = Files.readString(cfg);
		// The table must appear in the file; otherwise indexOf gives -1 and substring throws.
		int at = xml.indexOf("default:xly_src." + table + "\"");
		// Searching only from the table's id onward picks the first onboard_state after it, which
		// is taken as that table's value.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"onboard_state\" value=\"(\\w+)\"").matcher(xml.substring(at));
		// Gives null when no onboard_state follows the table.
		return m.find() ? m.group(1) : null;
	}

	@Test
	@Order(6)
	void scheduleQueuesSyncs() throws Exception {
		long before = syncs(notes);
		s.post("cfp", "[{\"name\":\"schedule\",\"value\":\"1m\"}]");
		// A 1m schedule must queue at least one more Sync task for notes before the wait runs out.
		Service.waitFor("scheduled sync", 150, () -> syncs(notes) > before);
		s.post("cfp", "[{\"name\":\"schedule\",\"value\":\"\"}]");
	}

	static long syncs(String table) throws Exception {
		long n = 0;
		// Counts every Sync task that kl lists for the table, so a growing count means a new sync
		// was queued.
		for (JsonNode t : Service.JSON.readTree(s.cmd("kl")).get("taskList")) {
			if (t.get("table").asText().equals(table) && t.get("taskType").asText().equals("Sync")) n++;
		}
		return n;
	}
}
