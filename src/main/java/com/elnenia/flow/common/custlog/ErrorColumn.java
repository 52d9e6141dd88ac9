/*
 * The columns of flow_pipeline_errors and the SQL that writes them: one row per error_id, upserted
 * so that counts add up, first_seen keeps the earliest time and last_seen, with the texts, the
 * latest. Column order here is the bind order.
 */
package com.elnenia.flow.common.custlog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the table's column list, the upsert and purge SQL built from it, and bind, which fills the
 * upsert's placeholders in the same order that COLUMNS lists them.
 */
final class ErrorColumn {

  /** What one row is written from. */
  interface Source {
    /**
     * Bound first, as error_id, which is the table's primary key and so the key the upsert's ON
     * DUPLICATE KEY branch matches on.
     */
    String errorId();

    FlowIdentity identity();

    String component();

    CustomerError latest();

    ErrorRedactor.Redacted text();

    /**
     * Bound as occurrence_count; when the row already exists this value is added to the stored
     * count instead of replacing it.
     */
    long count();

    /**
     * Epoch milliseconds; bind wraps this and lastSeen in java.sql.Timestamp.
     */
    long firstSeen();

    long lastSeen();
  }

  /** Column name and its SQL type. */
  static final Map<String, String> COLUMNS = columns(
      "error_id", "CHAR(64) NOT NULL",
      "flow_instance_id", "VARCHAR(64)",
      "flow_instance_name", "VARCHAR(100)",
      "component", "VARCHAR(32)",
      "error_code", "VARCHAR(32)",
      "category", "VARCHAR(32)",
      "severity", "VARCHAR(16)",
      "operation", "VARCHAR(64)",
      "run_id", "VARCHAR(128)",
      "file_id", "VARCHAR(255)",
      "src_type", "VARCHAR(64)",
      "src_database", "VARCHAR(255)",
      "src_schema", "VARCHAR(255)",
      "src_table", "VARCHAR(255)",
      "dst_database", "VARCHAR(255)",
      "dst_table", "VARCHAR(255)",
      "message", "TEXT",
      "action", "TEXT",
      "detail", "TEXT",
      "occurrence_count", "BIGINT",
      "first_seen", "DATETIME(3)",
      "last_seen", "DATETIME(3)");

  /**
   * Only these columns are refreshed when the incoming last_seen is not older than the stored one;
   * the rest, such as component, error_code and the src and dst columns, are never rewritten once
   * the row exists.
   */
  private static final List<String> LATEST = List.of("flow_instance_name", "severity", "operation", "run_id",
      "file_id", "message", "action", "detail");

  private ErrorColumn() {}

  /**
   * Arguments alternate name and type, so an odd count throws ArrayIndexOutOfBoundsException;
   * LinkedHashMap keeps insertion order, which is the order DDL and bind rely on.
   */
  private static Map<String, String> columns(String... pairs) {
    Map<String, String> map = new java.util.LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return java.util.Collections.unmodifiableMap(map);
  }

  static String upsertSql(String qualifiedTable) {
    String names = String.join(", ", COLUMNS.keySet());
    String marks = COLUMNS.keySet().stream().map(c -> "?").collect(Collectors.joining(", "));
    // The new last_seen decides whether the texts are replaced, so it is compared before it is set.
    String texts = LATEST.stream()
        .map(c -> c + " = IF(VALUES(last_seen) >= last_seen, VALUES(" + c + "), " + c + ")")
        .collect(Collectors.joining(", "));
    // Example: the stored row has last_seen 10:00 and the incoming row has 09:00, so the texts are
    // kept, the count still grows and first_seen drops to the earlier time; on a tie (>=) the
    // texts are replaced.
    return "INSERT INTO " + qualifiedTable + " (" + names + ") VALUES (" + marks + ")"
        + " ON DUPLICATE KEY UPDATE occurrence_count = occurrence_count + VALUES(occurrence_count), "
        + texts + ", first_seen = LEAST(first_seen, VALUES(first_seen)),"
        + " last_seen = GREATEST(last_seen, VALUES(last_seen))";
  }

  /**
   * A negative retention is clamped to 0, which deletes every row whose last_seen is before now;
   * the day count is an int written into the SQL, not bound.
   */
  static String purgeSql(String qualifiedTable, int retentionDays) {
    return "DELETE FROM " + qualifiedTable + " WHERE last_seen < NOW() - INTERVAL "
        + Math.max(0, retentionDays) + " DAY";
  }

  /**
   * Precondition: latest() and its code must be non-null because they are dereferenced; identity
   * and text may be null. The pre-increment starts i at 1 and ends at 22, one for each column.
   */
  static void bind(PreparedStatement stmt, Source src) throws SQLException {
    CustomerError err = src.latest();
    Map<String, String> tokens = err.tokens();
    FlowIdentity id = src.identity();
    ErrorRedactor.Redacted text = src.text();
    int i = 0;
    stmt.setString(++i, src.errorId());
    stmt.setString(++i, id == null ? null : id.getId());
    stmt.setString(++i, id == null ? null : id.getName());
    stmt.setString(++i, src.component());
    stmt.setString(++i, err.getCode().getCode());
    stmt.setString(++i, err.getCode().getCategory().name());
    stmt.setString(++i, err.getCode().getSeverity().name());
    // These nine keys are the column names from operation to dst_table, in COLUMNS order, read
    // from the error's tokens.
    for (String token : List.of("operation", "run_id", "file_id", "src_type", "src_database", "src_schema",
        "src_table", "dst_database", "dst_table")) {
      stmt.setString(++i, tokens.get(token));
    }
    stmt.setString(++i, text == null ? null : text.message());
    stmt.setString(++i, text == null ? null : text.action());
    // A null detail is bound through setNull with an explicit VARCHAR type.
    if (text == null || text.detail() == null) {
      stmt.setNull(++i, Types.VARCHAR);
    } else {
      stmt.setString(++i, text.detail());
    }
    stmt.setLong(++i, src.count());
    stmt.setTimestamp(++i, new Timestamp(src.firstSeen()));
    stmt.setTimestamp(++i, new Timestamp(src.lastSeen()));
  }
}
