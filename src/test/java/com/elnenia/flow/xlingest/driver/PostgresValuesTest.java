/*
 * Checks how Postgres source values become the text the extract hands on. Dates and timestamps go
 * through PostgresTemporalUtil's normalize methods, and bit strings and timestamp types go through
 * PgresSrcDriver's static helpers. Numeric, money, float and boolean columns go through the SQL
 * that PgresSrcDriver.getSampleExtractSql builds. The first two tests are plain calls. The third
 * needs a local Postgres server on port 5432 with user postgres and an empty password, and it
 * drops and recreates table xlv_nums there.
 */
package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elnenia.flow.common.postgres.PostgresTemporalUtil;
import com.elnenia.flow.xlingest.config.ConfigManagerDummy;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The value conversions PgresSrcDriver and PostgresTemporalUtil apply. */
class PostgresValuesTest {

	/** A table of the given column names and types, under an empty config. */
	static MDTable table(String name, String... colTypes) {
		Central.setConfigManager(new ConfigManagerDummy());
		MDTable t = new MDTable(name);
		// colTypes is read as name, type pairs, so an odd count leaves the last name without a
		// type and throws ArrayIndexOutOfBoundsException at colTypes[i + 1].
		for (int i = 0; i < colTypes.length; i += 2) {
			MDColumn col = new MDColumn();
			col.colName = colTypes[i];
			col.colType = colTypes[i + 1];
			t.colList.add(col);
		}
		return t;
	}

	@Test
	void temporalValuesAreClampedAndMovedToUtc() {
		// Values outside 1000-01-01 to 9999-12-31 are clamped to the nearest end: infinity goes to
		// the top and a BC date to the bottom.
		assertEquals("9999-12-31", PostgresTemporalUtil.normalizePgDateText("infinity"));
		assertEquals("1000-01-01", PostgresTemporalUtil.normalizePgDateText("0044-03-15 BC"));
		// Only the year is capped here: 12345 becomes 9999, while month 05 and day 06 are kept
		// rather than replaced by 12-31.
		assertEquals("9999-05-06", PostgresTemporalUtil.normalizePgDateText("12345-05-06"));
		assertEquals("2026-01-02", PostgresTemporalUtil.normalizePgDateText("2026-01-02"));
		assertEquals("9999-12-31 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestampLocalText("infinity"));
		assertEquals("1000-01-01 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestampLocalText("-infinity"));
		// A timestamp already in range comes back unchanged, with no fraction added. The clamped
		// results above and the shifted ones below carry six fractional digits.
		assertEquals("2026-01-02 03:04:05", PostgresTemporalUtil.normalizePgTimestampLocalText("2026-01-02 03:04:05"));
		// The offset is taken back out to give UTC wall time. With +02, 03:04:05 becomes 01:04:05,
		// and with -05:30, 03:04:05.5 becomes 08:34:05.500000.
		assertEquals("2026-01-02 01:04:05.000000", PostgresTemporalUtil.normalizePgTimestamptzText("2026-01-02 03:04:05+02"));
		assertEquals("2026-01-02 08:34:05.500000", PostgresTemporalUtil.normalizePgTimestamptzText("2026-01-02 03:04:05.5-05:30"));
		assertEquals("1000-01-01 00:00:00.000000", PostgresTemporalUtil.normalizePgTimestamptzText("-infinity"));
	}

	@Test
	void bitsAndTimezoneColumns() {
		// The bit string is read as an unsigned binary number: 101 is 4 + 1 = 5, and leading zeros
		// drop out. An empty string stays empty rather than becoming 0.
		assertEquals("5", PgresSrcDriver.pgBitStringToDecimal("101"));
		assertEquals("1", PgresSrcDriver.pgBitStringToDecimal("0001"));
		assertEquals("", PgresSrcDriver.pgBitStringToDecimal(""));
		// Each call passes the same JDBC type, Types.TIMESTAMP, so the Postgres type name alone
		// decides with or without time zone.
		assertEquals(true, PgresSrcDriver.isPgTimestampWithTimezone("timestamptz", java.sql.Types.TIMESTAMP));
		assertEquals(false, PgresSrcDriver.isPgTimestampWithTimezone("timestamp", java.sql.Types.TIMESTAMP));
		assertEquals(true, PgresSrcDriver.isPgTimestampWithoutTimezone("timestamp", java.sql.Types.TIMESTAMP));
	}

	@Test
	void numbersKeepAllTheirDigitsAndNoTrailingPointAndNullsStayNull() throws Exception {
		// getSampleExtractSql sees these column types, not the live table's; DOUBLE is given for
		// the float8 column.
		MDTable t = table("default:public.xlv_nums", "n", "NUMERIC", "m", "MONEY", "f", "DOUBLE", "b", "BOOLEAN");
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS xlv_nums");
			s.execute("CREATE TABLE xlv_nums (n numeric, m money, f float8, b boolean)");
			s.execute("INSERT INTO xlv_nums VALUES (5, 5, 1e18, NULL), (1.25, 1.5, 0.5, true)");
			// The checks read columns 2 to 5, so the table's four columns follow one leading
			// column in the sample query, whose row limit here is 10.
			try (ResultSet rs = s.executeQuery(new PgresSrcDriver().getSampleExtractSql(t, 10))) {
				// These rows expect three things. 1e18 comes back as all 19 digits, not in
				// exponent form. Numeric 5 and money 5 show no trailing point or zero decimals.
				// true reads as 1, and SQL NULL reads as Java null, which concatenates as the text
				// null. The loop expects the rows in insertion order.
				for (String row : new String[] { "5|5|1000000000000000000|null", "1.25|1.5|0.5|1" }) {
					// The result of next() is not checked, so a missing row makes getString throw
					// instead of failing the assertion.
					rs.next();
					assertEquals(row, rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
				}
			}
		}
	}
}
