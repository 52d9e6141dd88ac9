/*
 * Describes where the error log is written: a way to open JDBC connections plus the connection
 * parameters, and a factory for a store that is known to be unusable.
 */
package com.elnenia.flow.common.custlog;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

/**
 * The destination metadata store the error log writes to, supplied by the host.
 */
public interface MetadataStore {

  /** Opens a new connection. Throws if the store cannot be opened. */
  Connection open() throws Exception;

  /** The metadata connection params. */
  Map<String, String> params();

  /**
   * A store whose {@link #open()} always throws the given failure and whose params are empty.
   */
  static MetadataStore failing(IllegalArgumentException failure) {
    // The same exception instance is rethrown on every open call, so the failure appears wherever
    // a connection is first attempted rather than when the store is built.
    return new MetadataStore() {
      @Override
      public Connection open() {
        throw failure;
      }

      @Override
      public Map<String, String> params() {
        return Collections.emptyMap();
      }
    };
  }
}
