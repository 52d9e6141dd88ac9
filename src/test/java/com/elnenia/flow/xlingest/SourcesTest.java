/*
 * Syncs one PostgreSQL table through three source kinds and compares what lands in the
 * destination. postgresTable rebuilds the xlg_pg database once, with rows covering nulls,
 * infinities, arrays and bit strings. start gives each test its own service under a separate
 * prefix and directory, rewrites the source site and table id in its Ingest config before
 * starting, and selects the table. sync then runs slice 0 and reads back the destination rows. The
 * last test points the source at the local MariaDB instead and checks how that source is sliced.
 */
package com.elnenia.flow.xlingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sync from each source that runs here: PostgreSQL, generic JDBC and the destination kind. */
class SourcesTest {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

	@TempDir
	Path dir;

	@BeforeAll
	static void postgresTable() throws Exception {
		// Connects to the default postgres database, since PostgreSQL cannot drop or create a
		// database while connected to it.
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS xlg_pg");
			s.execute("CREATE DATABASE xlg_pg");
		}
		try (Connection c = DriverManager.getConnection(PG + "xlg_pg", "postgres", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE items (id int PRIMARY KEY, name text, price numeric(10,2), ok boolean, flags bit(4), uid uuid,"
					+ " ts timestamp, tstz timestamptz, tags text[], nums int[])");
			s.execute("INSERT INTO items VALUES (1, 'a', 1.50, true, B'1010', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11',"
					+ " '2026-01-02 03:04:05.123456', '2026-01-02 03:04:05+02', ARRAY['x','y z'], ARRAY[1,2]),"
					+ " (2, 'b\"q', NULL, false, B'0001', NULL, 'infinity', '-infinity', ARRAY[NULL,'w'], NULL),"
					+ " (3, NULL, 3, NULL, NULL, NULL, NULL, NULL, NULL, '{{1,2},{3,4}}')");
		}
	}

	/** A service with CDCSRC pointed at another source and the orders entry at the given table, selected. */
	Service start(String prefix, String site, String table) throws Exception {
		Service s = new Service(prefix, dir.resolve(prefix));
		// Every column that PostgreSQL types differently is held as text here, so the checks see
		// the exact string each source produces.
		Service.sql("CREATE OR REPLACE TABLE " + prefix + "_dst.items (id INT PRIMARY KEY, name TEXT, price DECIMAL(10,2), ok VARCHAR(10),"
				+ " flags VARCHAR(10), uid VARCHAR(40), ts VARCHAR(40), tstz VARCHAR(40), tags TEXT, nums TEXT)");
		Path cfg = s.ingestHome.resolve("config/config.xml");
		// (?s) lets .*? run across lines; the non-greedy match replaces everything from the first
		// rds.mysql type parameter up to its closing site tag with the given parameters.
		String xml = Files.readString(cfg).replaceFirst("(?s)<Param name=\"type\" value=\"rds.mysql\"/>.*?</site>", site + "</site>");
		// The default orders id is swapped for the table under test, so the tdp post and the sync
		// address that entry.
		Files.writeString(cfg, xml.replace("default:" + prefix + "_src.orders", table));
		s.start();
		s.post("tdp", "{\"id\":\"" + table + "\",\"select\":true}");
		return s;
	}

	/** Syncs the whole table through such a service. */
	List<String> sync(String prefix, String site, String table) throws Exception {
		try (Service s = start(prefix, site, table)) {
			// The service log is the failure message, to show why a sync did not complete.
			assertEquals("C", s.run("tsy", "tab", table, "sl", "0").get("status").asText(), s.log());
			// The destination table name is the part after the last dot, so default:public.items
			// reads prefix_dst.items.
			return Service.rows("SELECT * FROM " + prefix + "_dst." + table.substring(table.lastIndexOf('.') + 1) + " ORDER BY id");
		}
	}

	static String pgSite(String type) {
		return "<Param name=\"type\" value=\"" + type + "\"/><Param name=\"host\" value=\"127.0.0.1\"/><Param name=\"port\" value=\"5432\"/>"
				+ "<Param name=\"db\" value=\"xlg_pg\"/><Param name=\"uid\" value=\"postgres\"/><Param name=\"pwd\" value=\"\"/>";
	}

	@Test
	void postgresValuesInTheFormsFetchRowGives() throws Exception {
		// Booleans arrive as 1 and 0 and bit strings as their number, so B'1010' gives 10. The +02
		// timestamp is shifted two hours to UTC, the infinities become fixed end values, arrays
		// become JSON, and the DECIMAL(10,2) column pads 3 to 3.00.
		assertEquals(List.of(
				"1|a|1.50|1|10|a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11|2026-01-02 03:04:05.123456|2026-01-02 01:04:05.000000|[\"x\",\"y z\"]|[1,2]",
				"2|b\"q|null|0|1|null|9999-12-31 00:00:00.000000|1000-01-01 00:00:00.000000|[null,\"w\"]|null",
				"3|null|3.00|null|null|null|null|null|null|[[1,2],[3,4]]"),
				sync("xlg", pgSite("rds.pgres"), "default:public.items"));
	}

	@Test
	void genericJdbcSource() throws Exception {
		List<String> rows = sync("xlj", pgSite("rds.jdbcfe") + "<Param name=\"drv\" value=\"org.postgresql.Driver\"/>"
				+ "<Param name=\"url\" value=\"" + PG + "xlg_pg\"/>", "default:public.items");
		assertEquals(3, rows.size());
		// The first 16 characters cover id through flags: through plain JDBC the boolean stays t
		// and the bits stay 1010.
		assertEquals("1|a|1.50|t|1010|", rows.get(0).substring(0, 16));
	}

	@Test
	void destinationKindSourceIsSlicedOnItsColumnTypes() throws Exception {
		String t = "default:xlk_src.orders";
		try (Service s = start("xlk", "<Param name=\"type\" value=\"rds.sstfe\"/><Param name=\"host\" value=\"127.0.0.1\"/>"
				+ "<Param name=\"port\" value=\"3306\"/><Param name=\"db\" value=\"xlk_src\"/><Param name=\"uid\" value=\"root\"/>", t)) {
			// Moving one row's created value apart from the others makes it show up as its own
			// boundary in the date slicing below.
			Service.sql("UPDATE xlk_src.orders SET created = '2026-02-05 09:00:00' WHERE id = 5");
			s.run("tcn", "tab", t, "col", "id");
			s.run("tsl", "tab", t, "col", "id", "prf", "0", "num", "2");
			assertEquals("[\"1\",\"3\",\"5\",\"~~OPEN~~\"]", Service.JSON.readTree(s.cmd("td", "tab", t)).get("sliceList").toString());
			// a DATETIME column is sliced as a timestamp, on its dates
			s.run("tsl", "tab", t, "col", "created", "prf", "10", "num", "2");
			assertEquals("[\"2026-01-02\",\"2026-01-04\",\"2026-02-05\",\"9999-12-31\"]", Service.JSON.readTree(s.cmd("td", "tab", t)).get("sliceList").toString());
			// Each slicing gives four boundaries and so three slices, numbered 0 to 2.
			for (String sl : new String[] { "0", "1", "2" }) {
				assertEquals("C", s.run("tsy", "tab", t, "sl", sl).get("status").asText(), s.log());
			}
			// After all three slices the destination must match the source row for row.
			assertEquals(Service.rows("SELECT * FROM xlk_src.orders ORDER BY id"), Service.rows("SELECT * FROM xlk_dst.orders ORDER BY id"));
		}
	}
}
