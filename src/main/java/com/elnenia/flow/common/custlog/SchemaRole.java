/*
 * Maps a component name to whether it may migrate the log schema or must only check it.
 */
package com.elnenia.flow.common.custlog;

/**
 * This component's relationship with the log schema: whether it applies the schema or only
 * verifies it.
 */
public enum SchemaRole {
  /** Applies the schema. */
  APPLIES(true),

  /** Uses the schema without writing it. */
  VERIFIES(false);

  private final boolean migrates;

  SchemaRole(boolean migrates) {
    this.migrates = migrates;
  }

  /** Whether this role may bring the schema to the expected version. */
  public boolean migrates() {
    return migrates;
  }

  /**
   * The role of the given component: {@link #APPLIES} for {@code ingest}, {@link #VERIFIES} for
   * anything else.
   */
  public static SchemaRole of(String component) {
    // Exact, case-sensitive match: "Ingest" or a null name both get VERIFIES.
    return "ingest".equals(component) ? APPLIES : VERIFIES;
  }
}
