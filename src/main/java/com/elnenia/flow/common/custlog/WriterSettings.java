/*
 * Captures one snapshot of a writer's inputs as an immutable value: a mode, a reason when not ON,
 * and the destination, identity and tunables when ON. Writers can compare successive snapshots by
 * destination, identity and rate to see what changed. equals looks only at the fields that matter
 * for that comparison.
 */
package com.elnenia.flow.common.custlog;

import java.util.Objects;

/**
 * The settings a writer runs against, looked up fresh through the {@link CustomerLogRuntime}: the
 * tunables ({@link CustomerLogRuntime#metadataSettings()}), the destination and the instance
 * identity ({@link CustomerLogRuntime#resolveIdentity()}).
 *
 * <p>A missing input means "cannot proceed yet" ({@link Mode#WAITING}), not "disable"; only an
 * explicit {@code err_log_enable=N} disables.
 */
public final class WriterSettings {

  /** What the writer does with the current settings. */
  public enum Mode {
    /** Active: the runtime supplies everything needed. */
    ON,
    /** Disabled by {@code err_log_enable=N}. */
    OFF,
    /** Cannot proceed yet (no runtime, no store, no identity). */
    WAITING
  }

  private final Mode mode;
  private final String reason; // why, when not ON
  private final String metaDb; // the log DB
  /**
   * Never null; the factories substitute "", so sameDestination can call equals on it directly.
   */
  private final String endpoint; // destination identity
  private final FlowIdentity identity;
  private final CustomerLogConfig config;

  private WriterSettings(
      Mode mode,
      String reason,
      String metaDb,
      String endpoint,
      FlowIdentity identity,
      CustomerLogConfig config) {
    this.mode = mode;
    this.reason = reason;
    this.metaDb = metaDb;
    this.endpoint = endpoint;
    this.identity = identity;
    this.config = config;
  }

  /**
   * Reads and resolves everything through the runtime. Order matters: opt-out first (it must never
   * create identity), then destination, then identity.
   */
  public static WriterSettings read(CustomerLogRuntime runtime) {
    if (runtime == null) {
      return waiting("Waiting for a component runtime");
    }
    CustomerLogConfig config = CustomerLogConfig.from(runtime.metadataSettings());
    // The opt-out is checked before resolveIdentity, because resolving can generate and persist a
    // new id.
    if (!config.isEnabled()) {
      return off("Disabled by err_log_enable=N");
    }
    if (runtime.metadataStore() == null) {
      return waiting("No destination metadata store configured");
    }
    // A null identity means waiting, not off, so a later read can become ON once an id is
    // available.
    FlowIdentity id = runtime.resolveIdentity();
    if (id == null) {
      return waiting("Waiting for a Flow instance id");
    }
    return on(config.getMetaDb(), runtime.destinationEndpoint(), id, config);
  }

  public static WriterSettings on(
      String metaDb, String endpoint, FlowIdentity identity, CustomerLogConfig config) {
    // A null endpoint is stored as "", so a missing endpoint and an empty one compare as the same
    // destination.
    return new WriterSettings(Mode.ON, null, metaDb, endpoint == null ? "" : endpoint, identity,
        config);
  }

  public static WriterSettings off(String reason) {
    return new WriterSettings(Mode.OFF, reason, null, "", null, null);
  }

  public static WriterSettings waiting(String reason) {
    return new WriterSettings(Mode.WAITING, reason, null, "", null, null);
  }

  public Mode getMode() {
    return mode;
  }

  /** Why the mode is not ON; null when ON. */
  public String getReason() {
    return reason;
  }

  /** The log DB; null when not ON. */
  public String getMetaDb() {
    return metaDb;
  }

  /** The instance reference; null when not ON. */
  public FlowIdentity getIdentity() {
    return identity;
  }

  /** The resolved tunables; null when not ON. */
  public CustomerLogConfig getConfig() {
    return config;
  }

  /** Whether another look targets the same log DB and endpoint. */
  public boolean sameDestination(WriterSettings other) {
    // metaDb is null outside ON, so Objects.equals is needed; two non-ON snapshots count as the
    // same destination.
    return other != null
        && Objects.equals(metaDb, other.metaDb)
        && endpoint.equals(other.endpoint);
  }

  /** Whether another look carries the same instance id and name. */
  public boolean sameIdentity(WriterSettings other) {
    return other != null && sameIdentity(identity, other.identity);
  }

  /** Whether both looks carry the same rate limit. */
  boolean sameRate(WriterSettings other) {
    // False whenever either side has no config, so an OFF or WAITING snapshot never matches a
    // rate.
    return other != null
        && config != null
        && other.config != null
        && config.getMaxRowsPerMin() == other.config.getMaxRowsPerMin();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof WriterSettings)) {
      return false;
    }
    WriterSettings other = (WriterSettings) o;
    // Config is compared only by retention days and rows per minute, and identity only by id and
    // name.
    return mode == other.mode
        && Objects.equals(reason, other.reason)
        && sameDestination(other)
        && sameIdentity(identity, other.identity)
        && sameConfig(config, other.config);
  }

  @Override
  public int hashCode() {
    // Hashes only the id of the identity; this stays consistent with equals because equal
    // snapshots always share mode, reason, metaDb, endpoint and id.
    return Objects.hash(mode, reason, metaDb, endpoint, identity == null ? null : identity.getId());
  }

  private static boolean sameIdentity(FlowIdentity a, FlowIdentity b) {
    // Two null identities are equal, and a null one never equals a present one.
    if (a == null || b == null) {
      return a == b;
    }
    return Objects.equals(a.getId(), b.getId()) && Objects.equals(a.getName(), b.getName());
  }

  private static boolean sameConfig(CustomerLogConfig a, CustomerLogConfig b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.getRetentionDays() == b.getRetentionDays()
        && a.getMaxRowsPerMin() == b.getMaxRowsPerMin();
  }
}
