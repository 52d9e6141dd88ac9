/*
 * Prepares flow_pipeline_errors in the metadata database. The component that applies the schema
 * (SchemaRole) creates the table from ErrorColumn's columns and adds any that are missing; the
 * others only check it and report what is not ready. A column of another type is logged and left.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.util.SqlIdentifiers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Creates or checks the table before ErrorColumn's upsert runs against it.
 */
final class ErrorSchema {

  static final String TABLE = "flow_pipeline_errors";

  private ErrorSchema() {}

  /** Throws unless the component applies the schema. */
  static void requireSchemaOwner(String component) {
    // A component whose role does not migrate gets IllegalStateException.
    if (!SchemaRole.of(component).migrates()) {
      throw new IllegalStateException("Component " + component + " does not own the " + TABLE + " schema");
    }
  }

  /**
   * With migrate set, missing pieces are created; without it, the first missing piece throws
   * SchemaNotReadyException. The database name passes requireSafe before it is spliced into DDL,
   * while the column query binds it.
   */
  static void prepare(Connection c, String database, boolean migrate, String component, String version)
      throws SQLException {
    String table = SqlIdentifiers.qualified(SqlIdentifiers.requireSafe(database), TABLE,
        SqlIdentifiers.Dialect.BACKTICK);
    // No rows from information_schema means the table does not exist.
    Map<String, String> existing = columns(c, database);
    if (existing.isEmpty()) {
      if (!migrate) {
        throw new SchemaNotReadyException(database + "." + TABLE + " does not exist; start Ingest to create it");
      }
      // IF NOT EXISTS keeps the create from failing if the table appears after the column query.
      StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
      for (Map.Entry<String, String> col : ErrorColumn.COLUMNS.entrySet()) {
        ddl.append(col.getKey()).append(' ').append(col.getValue()).append(", ");
      }
      // The upsert's ON DUPLICATE KEY depends on error_id being the primary key.
      ddl.append("PRIMARY KEY (error_id))");
      run(c, ddl.toString(), "create table " + TABLE);
      return;
    }
    // Only columns named in COLUMNS are checked, so extra columns in the table are left alone;
    // each missing one is added by its own ALTER, in COLUMNS order.
    for (Map.Entry<String, String> col : ErrorColumn.COLUMNS.entrySet()) {
      String type = existing.get(col.getKey());
      if (type == null) {
        if (!migrate) {
          throw SchemaNotReadyException.upgrade(database + "." + TABLE + " lacks column " + col.getKey()
              + "; start Ingest " + (version == null ? "" : version + " ") + "to upgrade it");
        }
        run(c, "ALTER TABLE " + table + " ADD COLUMN " + col.getKey() + " " + col.getValue(),
            "add column " + TABLE + "." + col.getKey());
      } else if (!sameType(type, col.getValue())) {
        // A type mismatch is only logged as CLG132; the column is not altered and prepare goes on.
        FlowLogger.log(ErrorCode.CLG132, TABLE + "." + col.getKey() + " is " + type + ", expected "
            + col.getValue());
      }
    }
  }

  private static Map<String, String> columns(Connection c, String database) throws SQLException {
    Map<String, String> map = new LinkedHashMap<>();
    try (PreparedStatement stmt = c.prepareStatement("SELECT column_name, column_type FROM information_schema.columns"
        + " WHERE table_schema = ? AND table_name = ?")) {
      stmt.setString(1, database);
      stmt.setString(2, TABLE);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // Names are lowercased so that lookups with ErrorColumn's lowercase keys match whatever
          // case the server returns.
          map.put(rs.getString(1).toLowerCase(Locale.ROOT), rs.getString(2));
        }
      }
    }
    return map;
  }

  // Compares the base type name, so CHAR(64) NOT NULL matches char(64) and BIGINT matches bigint(20).
  private static boolean sameType(String actual, String expected) {
    // Length and precision are not compared, so varchar(64) matches VARCHAR(100) and datetime(3)
    // matches DATETIME(3).
    String a = actual.toLowerCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
    String e = expected.toLowerCase(Locale.ROOT).replaceAll("[( ].*", "").trim();
    return a.equals(e);
  }

  /**
   * A failed statement is logged as CLG131 with its step and the driver's message, then rethrown,
   * so prepare stops at the first failure.
   */
  private static void run(Connection c, String sql, String step) throws SQLException {
    try (Statement stmt = c.createStatement()) {
      stmt.executeUpdate(sql);
    } catch (SQLException ex) {
      FlowLogger.log(ErrorCode.CLG131, step + " - " + ex.getMessage());
      throw ex;
    }
  }
}
