/*
 * Gives writers three shared tools: sorting a failed write into a tier, tracking an outage as an
 * immutable Health stamp, and computing the backoff delay. Writers classify the exception, and on
 * TRANSIENT they build Health.backoff using backoffDelay for the failure count. Each cycle they
 * check inBackoff before connecting.
 */
package com.elnenia.flow.common.custlog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;

/**
 * Machinery shared by the component writers: the write-failure classification and {@link Health},
 * the outage stamp.
 *
 * <p>The classification decides what the writers do with a failed batch:
 *
 * <ul>
 *   <li>{@link Failure#TRANSIENT} - connection-class trouble or anything unrecognised.
 *   <li>{@link Failure#DATA} - bind failures, data exceptions (SQLSTATE 22) and constraint
 *       violations (SQLSTATE 23).
 *   <li>{@link Failure#REJECTED} - the schema is not ready, or the statement was refused
 *       (SQLSTATE 42).
 * </ul>
 */
public final class WriterSupport {

  private WriterSupport() {}

  /** The reprobe period for the rejection tier. */
  public static final long REPROBE_INTERVAL_MS = 5 * 60_000L;

  /** The first backoff after one failure. */
  public static final long FIRST_BACKOFF_MS = 5_000L;

  /** The schema-detection reprobe period. */
  public static final long SCHEMA_REPROBE_MS = 30_000L;

  /** Opens writer connections on demand. */
  @FunctionalInterface
  public interface ConnectionSource {
    Connection open() throws Exception;
  }

  /** The outage stamp's lifecycle state - see {@link Health}. */
  public enum State {
    /** Nothing is pending: connect every cycle. */
    OK,
    /** A transient failure said stop until the stamp's deadline. */
    BACKOFF
  }

  /**
   * The outage stamp that keeps a dead destination from costing a connection attempt per flush:
   * after consecutive failures, connecting is skipped until the deadline passes.
   */
  public static final class Health {
    /** Nothing is pending. */
    public static final Health OK = new Health(State.OK, 0, 0);

    private final State state;
    private final long until;
    private final int failures;

    Health(State state, long until, int failures) {
      this.state = state;
      this.until = until;
      this.failures = failures;
    }

    /** The pause after a failure; {@code failures} must be at least 1. */
    public static Health backoff(long until, int failures) {
      // backoffDelay treats the failure count as starting at 1, so a zero count is refused here
      // rather than producing an ambiguous stamp.
      if (failures < 1) {
        throw new IllegalArgumentException("failures must be at least 1: " + failures);
      }
      return new Health(State.BACKOFF, until, failures);
    }

    public State getState() {
      return state;
    }

    /** The deadline a backoff runs to (0 when nothing is pending). */
    public long getUntil() {
      return until;
    }

    public int getFailures() {
      return failures;
    }

    /** Whether the cycle should skip connecting. */
    public boolean inBackoff(long now) {
      // Strictly before the deadline: at exactly now == until the cycle connects again.
      return state == State.BACKOFF && now < until;
    }
  }

  public enum Failure {
    TRANSIENT,
    DATA,
    REJECTED
  }

  /** A flush bind failure - wraps the runtime exception thrown for it. */
  public static final class BindFailed extends Exception {
    public BindFailed(RuntimeException cause) {
      super(cause);
    }
  }

  /** Classifies by SQLSTATE class and the schema marker; see the tier rules above. */
  public static Failure classify(Exception ex) {
    // Bind failures are checked first, so a wrapped runtime exception never reaches the SQLSTATE
    // checks.
    if (ex instanceof BindFailed) {
      return Failure.DATA;
    }
    // The schema marker takes priority over SQLSTATE, so a marker whose state starts with 08 still
    // counts as REJECTED.
    if (SchemaNotReadyException.in(ex)) {
      return Failure.REJECTED;
    }
    // Timeouts skip the SQLSTATE checks and end up TRANSIENT.
    if (ex instanceof SQLException && !(ex instanceof SQLTimeoutException)) {
      String state = ((SQLException) ex).getSQLState();
      // A missing SQLSTATE is treated like connection trouble.
      if (state == null || state.startsWith("08") || state.startsWith("HYT")) {
        return Failure.TRANSIENT;
      }
      if (state.startsWith("22") || state.startsWith("23")) {
        return Failure.DATA;
      }
      if (state.startsWith("42")) {
        return Failure.REJECTED;
      }
      // Any other class, for example 40, is treated as transient and will be retried.
      return Failure.TRANSIENT;
    }
    return Failure.TRANSIENT;
  }

  public static boolean schemaNotReady(Throwable failure) {
    return SchemaNotReadyException.in(failure);
  }

  /**
   * The n-th consecutive failure's pause: doubling from {@link #FIRST_BACKOFF_MS} up to the cap.
   */
  public static long backoffDelay(int failures, long cap) {
    // A cap at or below the first delay is returned as is, and a negative cap becomes 0.
    if (cap <= FIRST_BACKOFF_MS) {
      return Math.max(0, cap);
    }
    long delay = FIRST_BACKOFF_MS;
    // With a 60000 cap, failure counts 1 to 5 give 5000, 10000, 20000, 40000 and 60000; a count of
    // 0 or less gives 5000.
    for (int i = 1; i < failures && delay < cap; ++i) {
      // The delay is checked against half the cap before doubling, so it jumps straight to the cap
      // and never doubles past it or overflows.
      delay = delay > cap / 2 ? cap : delay * 2;
    }
    return delay;
  }

  /**
   * The failure description: the cause's simple class name plus its message, truncated by
   * ErrorRedactor.truncate. No stack trace is included.
   */
  public static String failureReason(Exception cause) {
    if (cause == null) {
      return "Unknown failure";
    }
    // A null message yields only the class name, with no trailing colon.
    String message = cause.getMessage();
    return cause.getClass().getSimpleName()
        + (message == null ? "" : ": " + ErrorRedactor.truncate(message));
  }
}
