/*
 * Points the example Ingest config at a local OData server built on ODataStub, serving items.csv
 * with pages of two entries. It then checks column discovery, the tcn row count of 5, tsl slicing
 * into two ranges, and tsy of each slice into xlo_dst.Items. Its feed override cuts pages short so
 * that paging has to retry.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.stubs.ODataStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Count, slice and sync of an entity set from the stand-in OData service (rds.hanaod). */
class ODataTest {

	@TempDir
	Path dir;

	@Test
	void entitySetIsCountedSlicedAndCopied() throws Exception {
		Path csv = dir.resolve("items.csv");
		// The type suffix on QTY sets that column's type. The rows include a quoted comma, an
		// empty NAME, and a doubled quote next to a pipe.
		Files.writeString(csv, "ID,NAME,QTY:Edm.Int32\nA1,first,1\nA2,\"with, comma\",2\nA3,,3\nB1,\"quote \"\" | pipe\",4\nB2,last,5\n");
		int[] cuts = {0};
		HttpServer odata = new ODataStub(csv, "ZSVC", "Items", "sapuser", "sappw") {
			// While cuts lasts, a next page breaks off after its first entry: each page try fails
			// after reading a row, and the third failure starts the paging over.
			@Override
			protected String feed(Map<String, String> query, String prefer) {
				String feed = super.feed(query, prefer);
				// The kept text runs through the first "</entry>"; the + 8 is that tag's length,
				// so the tag itself stays.
				return query.containsKey("$skiptoken") && cuts[0]-- > 0 ? feed.substring(0, feed.indexOf("</entry>") + 8) : feed;
			}
		}.start(0);
		try (Service s = new Service("xlo", dir.resolve("svc"))) {
			Service.sql("CREATE OR REPLACE TABLE xlo_dst.Items (ID VARCHAR(10) PRIMARY KEY, NAME VARCHAR(100), QTY INT)");
			Path cfg = s.ingestHome.resolve("config/config.xml");
			// With (?s), .*? spans line breaks. The match runs from the rds.mysql type param to
			// the first </site> and is replaced by the OData connection params. The later replaces
			// add sodata_page and switch the table and key to ZSVC.Items and ID.
			String xml = Files.readString(cfg).replaceFirst("(?s)<Param name=\"type\" value=\"rds.mysql\"/>.*?</site>",
					"<Param name=\"type\" value=\"rds.hanaod\"/><Param name=\"host\" value=\"127.0.0.1\"/><Param name=\"port\" value=\""
					+ odata.getAddress().getPort() + "\"/><Param name=\"client\" value=\"100\"/><Param name=\"uid\" value=\"sapuser\"/>"
					+ "<Param name=\"pwd\" value=\"sappw\"/><Param name=\"ssl\" value=\"N\"/></site>")
					.replace("<Param name=\"hist_end\"", "<Param name=\"sodata_page\" value=\"2\"/><Param name=\"hist_end\"")
					.replace("default:xlo_src.orders", "default:ZSVC.Items").replace("\"pkey\" value=\"id\"", "\"pkey\" value=\"ID\"");
			Files.writeString(cfg, xml);
			s.start();
			String t = "default:ZSVC.Items";
			assertEquals("[\"ID\",\"NAME\",\"QTY\"]", Service.JSON.readTree(s.cmd("htd", "tab", t)).toString());
			s.post("tdp", "{\"id\":\"" + t + "\",\"select\":true}");
			s.run("tcn", "tab", t, "col", "ID");
			assertEquals(5, Service.JSON.readTree(s.cmd("td", "tab", t)).get("recCount").asInt());
			s.run("tsl", "tab", t, "col", "ID", "prf", "0", "num", "2");
			JsonNode slices = Service.JSON.readTree(s.cmd("rsl", "tab", t));
			// The expected ranges are 0 to 3 and 3 to 5. List.toString separates items with ", ",
			// which is removed before comparing.
			assertEquals("[\"0\",\"3\",\"3\",\"5\"]", List.of(slices.get(0).get("sliceMin"), slices.get(0).get("sliceMax"),
					slices.get(1).get("sliceMin"), slices.get(1).get("sliceMax")).toString().replace(", ", ","));
			// Three cut pages are armed just before the first sync, and slice 0 must still arrive
			// as A1 to A3.
			cuts[0] = 3;
			s.run("tsy", "tab", t, "sl", "0");
			assertEquals(List.of("A1|first|1", "A2|with, comma|2", "A3||3"), Service.rows("SELECT * FROM xlo_dst.Items ORDER BY ID"));
			s.run("tsy", "tab", t, "sl", "1");
			// In the expected NAME for B1, the pipe has become a space, giving quote, a quote mark
			// and three spaces.
			assertEquals(List.of("A1|first|1", "A2|with, comma|2", "A3||3", "B1|quote \"   pipe|4", "B2|last|5"),
					Service.rows("SELECT * FROM xlo_dst.Items ORDER BY ID"));
		} finally {
			// The finally block shuts down the OData server even when the service fails.
			odata.stop(0);
		}
	}
}
