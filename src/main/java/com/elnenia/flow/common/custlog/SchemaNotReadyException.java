/*
 * Marks an SQLException as a log-schema problem so that failure classification can spot it
 * anywhere in a cause chain, and records whether an upgrade would resolve it.
 */
package com.elnenia.flow.common.custlog;

import java.sql.SQLException;

/**
 * Marks a schema problem in the log catalog: the schema is missing or does not match what this
 * component expects.
 */
final class SchemaNotReadyException extends SQLException {
  private static final long serialVersionUID = 1L;

  /** Whether upgrading the schema would settle this problem. */
  private final boolean upgrade;

  SchemaNotReadyException(String message) {
    this(message, null, false);
  }

  SchemaNotReadyException(String message, Throwable cause) {
    this(message, cause, false);
  }

  /**
   * The upgrade flag is only set through the upgrade factory; both public constructors leave it
   * false.
   */
  private SchemaNotReadyException(String message, Throwable cause, boolean upgrade) {
    super(message, cause);
    this.upgrade = upgrade;
  }

  static SchemaNotReadyException upgrade(String message) {
    return new SchemaNotReadyException(message, null, true);
  }

  /** Whether the cause chain carries this exception. */
  static boolean in(Throwable failure) {
    // Walks the whole cause chain, so a marker wrapped inside other exceptions still counts.
    for (Throwable t = failure; t != null; t = t.getCause()) {
      if (t instanceof SchemaNotReadyException) {
        return true;
      }
    }
    return false;
  }

  /** Whether the cause chain carries one that an upgrade fixes. */
  static boolean upgrades(Throwable failure) {
    // Keeps scanning past a marker without the flag, so a flagged marker deeper in the chain still
    // returns true.
    for (Throwable t = failure; t != null; t = t.getCause()) {
      if (t instanceof SchemaNotReadyException && ((SchemaNotReadyException) t).upgrade) {
        return true;
      }
    }
    return false;
  }
}
