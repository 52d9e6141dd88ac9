package com.elnenia.flow.common.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DebeziumArrayParserTest {

	@Test
	void literalsOfEachElementKind() {
		assertEquals("[1,-2,null]", DebeziumArrayParser.parseArrayToJson("{1,-2,NULL}", "_int4"));
		assertEquals("[1.50,\"NaN\"]", DebeziumArrayParser.parseArrayToJson("{1.50,NaN}", "numeric[]"));
		assertEquals("[true,false,null]", DebeziumArrayParser.parseArrayToJson("{t,f,NULL}", "_bool"));
		// A bare NULL becomes JSON null, but a quoted "NULL" stays text. Backslash escapes inside
		// quotes are read and written again as JSON escapes, and a quoted comma does not split the
		// element.
		assertEquals("[\"a b\",\"NULL\",null,\"q\\\"\\\\\",\"x,y\"]",
				DebeziumArrayParser.parseArrayToJson("{\"a b\",\"NULL\",NULL,\"q\\\"\\\\\",\"x,y\"}", "_text"));
		assertEquals("[[1,2],[3,4]]", DebeziumArrayParser.parseArrayToJson("{{1,2},{3,4}}", "_int8"));
		// The explicit bounds prefix [0:1]= is dropped and only the elements remain.
		assertEquals("[\"a\",\"b\"]", DebeziumArrayParser.parseArrayToJson("[0:1]={a,b}", "_varchar"));
		assertEquals("[]", DebeziumArrayParser.parseArrayToJson("{}", "_int4"));
	}

	@Test
	void jdbcArraysFromPostgres() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT ARRAY[[1,2],[3,NULL]]::int[], ARRAY['a\"b',NULL]::text[], ARRAY[true,false]")) {
			rs.next();
			assertEquals("[[1,2],[3,null]]", DebeziumArrayParser.parseJdbcArray(rs.getArray(1), "_int4"));
			assertEquals("[\"a\\\"b\",null]", DebeziumArrayParser.parseJdbcArray(rs.getArray(2), "_text"));
			assertEquals("[true,false]", DebeziumArrayParser.parseJdbcArray(rs.getArray(3), "_bool"));
		}
	}
}
