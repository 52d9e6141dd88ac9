/*
 * Seeds ingestxl.xml with proc_id already at 9,999,995 extracted rows and starts the service with
 * FLOW_LICENSE_ROLLBACK set. The tsy of notes then completes and the stored count becomes
 * 9,999,999, which means notes copied four rows. The next tsy, of orders, fails with the
 * free-licence row-limit message.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.xlingest.util.LimitsEncoder;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The free licence counts extracted rows in the Service ID setting and stops at its limit. */
class LicenceTest {

	@TempDir
	Path dir;

	@Test
	void syncPastTheFreeRowLimitFails() throws Exception {
		try (Service s = new Service("xll", dir)) {
			Files.createDirectories(s.xlHome.resolve("config"));
			// proc_id holds the row count in LimitsEncoder form, so the file is seeded with the
			// encoded value directly.
			Files.writeString(s.xlHome.resolve("config/ingestxl.xml"), "<Config><mainList><main><Param name=\"proc_id\" value=\""
					+ LimitsEncoder.encode(9_999_995L, 0) + "\"/></main></mainList></Config>");
			s.env.put("FLOW_LICENSE_ROLLBACK", "1");
			s.start();
			assertTrue(s.log().contains("there is no current license key to replace"));
			String notes = s.table("notes");
			s.post("tdp", "{\"id\":\"" + notes + "\",\"select\":true}");
			assertEquals("C", s.run("tsy", "tab", notes, "sl", "0").get("status").asText());
			// 9,999,995 plus the rows just copied must now be stored in the same encoded form.
			assertTrue(Files.readString(s.xlHome.resolve("config/ingestxl.xml")).contains(LimitsEncoder.encode(9_999_999L, 0)));

			s.post("tdp", "{\"id\":\"" + s.table("orders") + "\",\"select\":true}");
			JsonNode failed = s.run("tsy", "tab", s.table("orders"), "sl", "0");
			assertEquals("F", failed.get("status").asText());
			assertTrue(failed.get("error").asText().contains("rows limit for non-production free license"), failed.toString());
		}
	}
}
