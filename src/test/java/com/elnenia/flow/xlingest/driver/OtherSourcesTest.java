/*
 * Builds source drivers for Oracle, SQL Server and HANA without connecting. It compares their JDBC
 * URLs, driver classes, generated SELECT lists and folder partition expressions with fixed
 * strings, then checks the Oracle value rules for dates, structured types and binary floats.
 * driver sets parameters from name and value pairs, table adds typed columns to SALES.ORDERS, and
 * sql lets buildSql complete a statement that already starts with SELECT 'A'. ConfigManagerDummy
 * is installed in Central once, before any driver is made.
 */
package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.common.oracle.OracleBinaryFloatUtil;
import com.elnenia.flow.common.oracle.OracleStructured;
import com.elnenia.flow.common.oracle.OracleTemporal;
import com.elnenia.flow.xlingest.config.ConfigManagerDummy;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Oracle, SQL Server and HANA cannot run here: their URLs and SQL are checked as built. */
class OtherSourcesTest {

	@BeforeAll
	static void config() {
		Central.setConfigManager(new ConfigManagerDummy());
	}

	static SrcDriver driver(String type, String... kv) {
		SrcDriver d = SrcDriver.newForType(type);
		Map<String, String> p = new HashMap<>();
		// Arguments are read in pairs, so an odd count runs past the end of kv.
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		d.params = p;
		return d;
	}

	static MDTable table(String... cols) {
		MDTable t = new MDTable("default:SALES.ORDERS");
		for (int i = 0; i < cols.length; i += 2) {
			MDColumn c = new MDColumn();
			c.colName = cols[i];
			c.colType = cols[i + 1];
			t.colList.add(c);
		}
		return t;
	}

	static String sql(SrcDriver d, MDTable t) {
		// buildSql appends each column after this first one, then the FROM clause.
		StringBuffer sb = new StringBuffer("SELECT 'A'");
		d.buildSql(sb, t);
		return sb.toString();
	}

	@Test
	void oracle() throws Exception {
		SrcDriver ora = driver("rds.ora19", "host", "db1", "port", "", "db", "ORCLPDB", "uid", "u", "pwd", "p");
		// An empty port falls back to 1521, and a db without a leading colon is joined after a
		// slash.
		assertEquals("jdbc:oracle:thin:u/p@db1:1521/ORCLPDB", ora.getDbUrl());
		// A db starting with a colon is appended directly after the port.
		assertEquals("jdbc:oracle:thin:u/p@db1:1522:ORCL", driver("rds.ora", "host", "db1", "port", "1522", "db", ":ORCL", "uid", "u", "pwd", "p").getDbUrl());
		// Class.forName fails if the class named by getDriver is not on the test class path.
		Class.forName(ora.getDriver());
		MDTable t = table("ID", "NUMBER", "NAME", "VARCHAR2", "CREATED", "DATE", "TS", "TIMESTAMP(6) WITH TIME ZONE", "BIN", "RAW",
				"BF", "BINARY_FLOAT", "J", "JSON");
		// Each column is projected by its type. DATE and time zone timestamps are formatted as
		// text, the latter in UTC; RAW becomes upper-case hex, non-finite BINARY_FLOAT becomes
		// NULL and JSON is serialised to a CLOB. NUMBER and VARCHAR2 pass through quoted.
		assertEquals("SELECT 'A',\n\t\"ID\",\n\t\"NAME\",\n\tTO_CHAR(\"CREATED\",'SYYYY-MM-DD HH24:MI:SS'),\n"
				+ "\tTO_CHAR(SYS_EXTRACT_UTC(\"TS\"),'SYYYY-MM-DD HH24:MI:SS.FF6'),\n\tUPPER(RAWTOHEX(\"BIN\")),\n"
				+ "\tCASE WHEN \"BF\" IS NAN OR \"BF\" IS INFINITE THEN NULL ELSE \"BF\" END,\n\tJSON_SERIALIZE(\"J\" RETURNING CLOB)\n"
				+ "FROM \"SALES\".\"ORDERS\"", sql(ora, t));
		// In FOLDER, @3 takes the third column, CREATED, formatted by %y and %M as year and month,
		// and @2 takes the second, NAME, upper-cased by %s.
		assertEquals("'/'||TO_CHAR(CREATED,'YYYY')||'-'||TO_CHAR(CREATED,'MM')||'/'||UPPER(NAME)", ora.getPartitionExpression(t, FOLDER));
	}

	@Test
	void sqlServer() throws Exception {
		SrcDriver ms = driver("rds.mssql", "host", "h", "db", "sales", "uid", "u", "pwd", "p");
		// Without a port, 1433 is used and the db is added as DatabaseName; in the second URL the
		// options parameter follows a semicolon instead.
		assertEquals("jdbc:sqlserver://h:1433;DatabaseName=sales", ms.getDbUrl());
		assertEquals("jdbc:sqlserver://h:2000;encrypt=false", driver("rds.ms", "host", "h", "port", "2000", "options", "encrypt=false").getDbUrl());
		Class.forName(ms.getDriver());
		MDTable t = table("ID", "INT", "NAME", "NVARCHAR", "CREATED", "DATETIME2", "BIN", "VARBINARY", "M", "MONEY");
		// INT is cast to text, DATETIME2 is cut to 26 characters, VARBINARY becomes a hex string
		// and MONEY goes through DECIMAL(19,4).
		assertEquals("SELECT 'A',\n\tCAST(\"ID\" AS VARCHAR(100)),\n\t\"NAME\",\n\tSUBSTRING(CONVERT(VARCHAR, CREATED, 21),1,26),\n"
				+ "\tCONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), BIN), 1),\n\tCAST(CAST(M AS DECIMAL(19,4)) AS VARCHAR)\n"
				+ "FROM \"SALES\".\"ORDERS\"", sql(ms, t));
		// Unlike Oracle's expression, each part here falls back to a fixed value when its column
		// is NULL.
		assertEquals("CONCAT('/',COALESCE(FORMAT(CREATED,'yyyy'), '1900'),'-',COALESCE(FORMAT(CREATED,'MM'), '01'),'/',COALESCE(UPPER(NAME), '_'))",
				ms.getPartitionExpression(t, FOLDER));
	}

	@Test
	void hana() throws Exception {
		for (String type : new String[] { "rds.hanafe", "rds.hanats", "rds.hanactm" }) {
			// All three HANA types get the same driver class.
			assertEquals(HanaSrcDriver.class, SrcDriver.newForType(type).getClass());
		}
		SrcDriver hana = driver("rds.hanafe", "drv", "com.sap.db.jdbc.Driver", "url", "jdbc:sap://h:30015/?databaseName=HXE");
		// The URL is taken whole from the url parameter.
		assertEquals("jdbc:sap://h:30015/?databaseName=HXE", hana.getDbUrl());
		Class.forName(hana.getDriver());
		MDTable t = table("ID", "INTEGER", "NAME", "NVARCHAR", "CREATED", "TIMESTAMP", "BIN", "VARBINARY");
		// Only VARBINARY is cast; the other columns pass through quoted.
		assertEquals("SELECT 'A',\n\t\"ID\",\n\t\"NAME\",\n\t\"CREATED\",\n\tCAST(\"BIN\" AS VARCHAR)\nFROM \"SALES\".\"ORDERS\"", sql(hana, t));
		assertEquals("CONCAT('/',FORMAT(CREATED,'yyyy'),'-',FORMAT(CREATED,'MM'),'/',UPPER(NAME))", hana.getPartitionExpression(t, FOLDER));
	}

	static final String FOLDER = "/@3(%y-%M)/@2(%s)";

	@Test
	void oracleValueRules() {
		// Years under the floor are raised to it, keeping a time part when the input has one;
		// surrounding spaces are trimmed, and *NULL* passes through unchanged.
		assertEquals("1000-01-01 00:00:00", OracleTemporal.clamp("-0044-03-15 10:00:00"));
		assertEquals("1000-01-01", OracleTemporal.clamp("0999-12-31"));
		assertEquals("1999-12-31", OracleTemporal.clamp(" 1999-12-31 "));
		assertEquals("*NULL*", OracleTemporal.clamp("*NULL*"));
		assertEquals(true, OracleTemporal.wasFloored("0500-01-01"));
		assertEquals(false, OracleTemporal.wasFloored("*NULL*"));
		// Local time zone timestamps are first cast to TIMESTAMP(9) WITH TIME ZONE so that
		// SYS_EXTRACT_UTC can take them, and the type name is matched regardless of case.
		assertEquals("TO_CHAR(SYS_EXTRACT_UTC(CAST(c AS TIMESTAMP(9) WITH TIME ZONE)),'SYYYY-MM-DD HH24:MI:SS.FF6')",
				OracleTemporal.projectExpr("c", "timestamp(6) with local time zone"));
		assertEquals("TO_CHAR(c)", OracleTemporal.projectExpr("c", "INTERVAL DAY(2) TO SECOND(6)"));
		// A type without a rule gives null.
		assertEquals(null, OracleTemporal.projectExpr("c", "VARCHAR2"));
		assertEquals("CAST(c AS VARCHAR2(5))", OracleStructured.selectExpr("c", "boolean"));
		assertEquals(null, OracleStructured.selectExpr("c", "NUMBER"));
		assertEquals("XMLSERIALIZE(CONTENT SYS_XMLGEN(c) AS CLOB)", OracleStructured.selectExpr("c", "MDSYS.SDO_GEOMETRY"));
		// The type is matched after trimming and regardless of case; a doubled sign or a type that
		// is not a binary float gives false.
		assertEquals(true, OracleBinaryFloatUtil.isNonFiniteBinaryFloat("-Inf", " binary_double "));
		assertEquals(false, OracleBinaryFloatUtil.isNonFiniteBinaryFloat("--Inf", "BINARY_FLOAT"));
		assertEquals(false, OracleBinaryFloatUtil.isNonFiniteBinaryFloat("NaN", "NUMBER"));
	}
}
