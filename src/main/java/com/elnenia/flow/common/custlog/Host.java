/*
 * Holds the one process-wide CustomerLogRuntime slot that the host fills and the writers read,
 * with no other coordination between them.
 */
package com.elnenia.flow.common.custlog;

/**
 * In-process handoff of the customer error-log runtime: the host installs a {@link
 * CustomerLogRuntime} here and the writer modules look it up. The slot is null when nothing was
 * installed.
 */
final class Host {

  /**
   * Volatile, so a runtime installed on one thread is seen by writer threads without locking.
   */
  private static volatile CustomerLogRuntime runtime;

  private Host() {}

  /** Installs the runtime, replacing any previous one; null clears the slot. */
  static void install(CustomerLogRuntime newRuntime) {
    runtime = newRuntime;
  }

  /** The installed runtime, or null. */
  static CustomerLogRuntime get() {
    return runtime;
  }

  /** Whether a runtime is installed. */
  static boolean isInstalled() {
    return runtime != null;
  }
}
