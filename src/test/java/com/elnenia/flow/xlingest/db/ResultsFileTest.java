/*
 * Round-trips slice results through IXLResultsJson and checks the JsonUtils helpers for maps,
 * lists, numbers, escaping and dates.
 */
package com.elnenia.flow.xlingest.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.xlingest.util.JsonUtils;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON round trips the results store and the run history rely on. */
class ResultsFileTest {

	@TempDir
	Path dir;

	@Test
	void resultsWrittenAreReadBack() throws Exception {
		String file = dir.resolve("results.json").toString();
		IXLResultsJson r = new IXLResultsJson(file);
		assertTrue(Files.exists(Path.of(file)), "a missing file is created empty");
		// Three limits with two counts describe two slices, each bounded by adjacent limits, with
		// 49 and 50 rows.
		r.setTabSliceLimits("db:s.t", false, List.of("1", "50", "100"), List.of(49L, 50L));
		r.save();

		// A fresh instance reads the saved file, so the check covers the copy on disk, not the one
		// in memory.
		List<HashMap<String, Object>> slices = new IXLResultsJson(file).getTabSummary("db:s.t");
		assertEquals(2, slices.size());
		assertEquals("1", slices.get(0).get("sliceMin"));
		assertEquals("100", slices.get(1).get("sliceMax"));
		assertEquals(50L, JsonUtils.getLong(slices.get(1), "srcRecords"));
	}

	@Test
	void jsonHelpers() throws Exception {
		assertThrows(FileNotFoundException.class, () -> JsonUtils.getStringFromFile(dir.resolve("none").toString()));
		HashMap<String, Object> map = JsonUtils.getMapFromJson("{\"a\":{\"b\":[1,2]},\"n\":null,\"q\":\"x\\\"y\"}");
		HashMap<String, Object> inner = JsonUtils.getHashMap(map.get("a"));
		// getList hands back the list held in the map, so adding 3 here shows up when the map is
		// serialised.
		JsonUtils.getList(inner, "b").add(3);
		assertEquals(JsonUtils.getMapFromJson("{\"a\":{\"b\":[1,2,3]},\"n\":null,\"q\":\"x\\\"y\"}"),
				JsonUtils.getMapFromJson(JsonUtils.getJsonFromMap(map)));
		assertNull(JsonUtils.getLong(map, "n"));
		// A JSON number parsed as a double still reads as a Long.
		assertEquals(2L, JsonUtils.getLong(Map.of("i", 2.0), "i"));
		// Malformed JSON gives null rather than an exception.
		assertNull(JsonUtils.getMapFromJson("{broken"));
		assertEquals("a\\\"b\\\\c\\n", JsonUtils.escape("a\"b\\c\n"));
		assertEquals("[[1,null],[\"x\"]]", JsonUtils.getJsonFromObject(new Object[] { new Integer[] { 1, null }, new String[] { "x" } }));
		// The ISO string starts with a ten-character date, so the T sits at index 10.
		assertEquals(10, JsonUtils.getISODateString(0).indexOf('T'));
	}
}
