package com.elnenia.flow.common.custlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** flow_pipeline_errors on the real MariaDB: schema preparation, the upsert and redaction. */
class ErrorTableTest {

	/**
	 * No state carries from one test to the next. The connection has no default schema, so every
	 * statement names DB.
	 */
	static final String DB = "xl_errtest";
	Connection c;

	@BeforeEach
	void fresh() throws Exception {
		c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
		try (Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE DATABASE " + DB);
		}
	}

	@Test
	void checkingRoleNeedsTheTableThatTheOwnerCreates() throws Exception {
		// Before the owner has run, the checking role gets SchemaNotReadyException, and
		// requireSchemaOwner refuses "xl" with IllegalStateException.
		assertThrows(SchemaNotReadyException.class, () -> ErrorSchema.prepare(c, DB, false, "xl", "1"));
		assertThrows(IllegalStateException.class, () -> ErrorSchema.requireSchemaOwner("xl"));
		ErrorSchema.prepare(c, DB, true, "ingest", "1");
		ErrorSchema.prepare(c, DB, false, "xl", "1");
		try (Statement s = c.createStatement()) {
			// Dropping a column leaves the table out of date. The checker must report this as an
			// upgrade case, and once the owner prepares again, the check passes.
			s.execute("ALTER TABLE " + DB + ".flow_pipeline_errors DROP COLUMN detail");
		}
		SchemaNotReadyException ex = assertThrows(SchemaNotReadyException.class, () -> ErrorSchema.prepare(c, DB, false, "xl", "1"));
		assertTrue(SchemaNotReadyException.upgrades(ex));
		ErrorSchema.prepare(c, DB, true, "ingest", "1");
		ErrorSchema.prepare(c, DB, false, "xl", "1");
	}

	@Test
	void upsertAddsCountsIntoOneRow() throws Exception {
		ErrorSchema.prepare(c, DB, true, "ingest", "1");
		CustomerError err = CustomerError.builder(ErrorCode.values()[0]).operation("sync").srcTable("orders")
				.cause(new RuntimeException("login failed: password=hunter2 for jdbc:mariadb://bob:pw@h/db")).occurredAt(1_000).build();
		FlowIdentity id = FlowIdentity.of("Test", "id-1");
		// Worked through: the count becomes 2 + 3 = 5, first_seen is min(1000, 500) = 500 and
		// last_seen is max(2000, 1500) = 2000, as asserted below.
		write(err, id, 2, 1_000, 2_000);
		write(err, id, 3, 500, 1_500);
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
				"SELECT occurrence_count, first_seen, last_seen, detail, src_table, flow_instance_name FROM " + DB + ".flow_pipeline_errors")) {
			assertTrue(rs.next());
			assertEquals(5, rs.getLong(1));
			assertEquals(500, rs.getTimestamp(2).getTime());
			assertEquals(2_000, rs.getTimestamp(3).getTime());
			// The cause message holds a password and a JDBC URL with credentials; neither may
			// survive into detail.
			assertFalse(rs.getString(4).contains("hunter2") || rs.getString(4).contains(":pw@"), rs.getString(4));
			assertEquals("orders", rs.getString(5));
			assertEquals("Test", rs.getString(6));
			assertFalse(rs.next());
		}
	}

	/**
	 * Redacts the error's cause, then binds the upsert with count, first and last taken straight
	 * from the arguments.
	 */
	void write(CustomerError err, FlowIdentity id, long count, long first, long last) throws Exception {
		ErrorRedactor.Redacted text = ErrorRedactor.redact(err, id, null, ErrorRedactor.detail(err.getCause()));
		try (PreparedStatement ps = c.prepareStatement(ErrorColumn.upsertSql(DB + ".flow_pipeline_errors"))) {
			ErrorColumn.bind(ps, new ErrorColumn.Source() {
				// The error id is the same on every call, which makes the second write update the
				// existing row.
				public String errorId() { return "a".repeat(64); }
				public FlowIdentity identity() { return id; }
				public String component() { return "xl"; }
				public CustomerError latest() { return err; }
				public ErrorRedactor.Redacted text() { return text; }
				public long count() { return count; }
				public long firstSeen() { return first; }
				public long lastSeen() { return last; }
			});
			ps.executeUpdate();
		}
	}
}
