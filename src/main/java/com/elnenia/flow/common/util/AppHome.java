/*
 * Holds one process-wide root directory and rebases relative path strings onto it. set stores the
 * root already absolute and normalized, and resolve reads the volatile field once into a local, so
 * a concurrent set cannot swap the root partway through one call.
 */
package com.elnenia.flow.common.util;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Root directory that relative paths are resolved against. Left unset, every path passes through
 * unchanged. Absolute paths are never rebased.
 */
public final class AppHome {

  private static volatile Path root;

  private AppHome() {
  }

  /** Set the root directory; {@code null} clears it (relative paths then resolve as-is). */
  public static void set(Path dir) {
    root = (dir == null) ? null : dir.toAbsolutePath().normalize();
  }

  /**
   * Resolve {@code path} against the installed root. Absolute paths pass through unchanged; relative paths
   * are rebased onto the root; with no root installed the path passes through unchanged.
   */
  public static String resolve(String path) {
    Path dir = root;
    if ((dir == null) || new File(path).isAbsolute()) {
      return path;
    }
    try {
      // Normalizing collapses "." and ".." segments, so "../x" under root /a/b yields /a/x.
      return dir.resolve(path).normalize().toString();
    } catch (InvalidPathException ex) {
      // The host file system cannot represent this relative path; fall back to a plain File join.
      return new File(dir.toFile(), path).getPath();
    }
  }
}
