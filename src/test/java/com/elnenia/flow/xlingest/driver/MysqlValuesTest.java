/*
 * Runs the SQL that MysqlSrcDriver builds against a local MariaDB. It checks that NULLs come back
 * as NULL, that TIME and DATETIME carry six fractional digits, and that the database date query
 * returns a value.
 */
package com.elnenia.flow.xlingest.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnenia.flow.xlingest.driver.extractor.MDTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The SQL MysqlSrcDriver runs on the local MariaDB. */
class MysqlValuesTest {

	@Test
	void nullsStayNullAndTheDatabaseDateIsRead() throws Exception {
		// Column names and types come in pairs, matching the table created below.
		MDTable t = PostgresValuesTest.table("default:xlv_my.vals", "b", "BIT", "o", "BOOLEAN", "t", "TIME", "d", "DATETIME");
		MysqlSrcDriver driver = new MysqlSrcDriver();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE OR REPLACE DATABASE xlv_my");
			s.execute("CREATE TABLE xlv_my.vals (b BIT(1), o BOOLEAN, t TIME, d DATETIME)");
			s.execute("INSERT INTO xlv_my.vals VALUES (NULL, NULL, NULL, NULL), (1, 1, '07:08:09', '2026-01-02 03:04:05')");
			// The query's first column comes before the table columns, so values are read from
			// indexes 2 to 5.
			try (ResultSet rs = s.executeQuery(driver.getSampleExtractSql(t, 10))) {
				// A NULL from getString concatenates as the word null, so the first row checks
				// that all four columns stayed NULL.
				for (String row : new String[] { "null|null|null|null", "1|1|07:08:09.000000|2026-01-02 03:04:05.000000" }) {
					rs.next();
					assertEquals(row, rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
				}
			}
			try (ResultSet rs = s.executeQuery(driver.getDbDateSql())) {
				assertTrue(rs.next() && rs.getTimestamp(1) != null);
			}
		}
	}
}
