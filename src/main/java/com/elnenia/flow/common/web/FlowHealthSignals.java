/*
 * Lets a service add its own start and fault flags to the health probes by overriding two default
 * methods. An implementation that overrides neither behaves exactly like NONE.
 */
package com.elnenia.flow.common.web;

/**
 * Optional per-service signals folded into the {@code /healthz} + {@code /readyz} probes, beyond the
 * Spring-managed {@link org.springframework.boot.availability.ApplicationAvailability} state.
 *
 * <p>Every method defaults neutral (started, not failed). Resolved via an
 * {@link org.springframework.beans.factory.ObjectProvider} in {@link FlowHealthController}, so when no
 * implementation is registered the probes are driven purely by availability.
 */
public interface FlowHealthSignals {

  /** Neutral default used when no implementation is registered. */
  FlowHealthSignals NONE = new FlowHealthSignals() { };

  /** Has the service started? While false, {@code /readyz} reports not ready. */
  default boolean started() {
    // Returning true leaves readiness governed by availability alone for services with no startup
    // phase of their own.
    return true;
  }

  /** Has a fault occurred? While true, {@code /healthz} reports DOWN. */
  default boolean failed() {
    return false;
  }

}
