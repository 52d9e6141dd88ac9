/*
 * The identity of one Flow instance as recorded on each customer error row: a stable id and an
 * optional display name. Immutable; FlowIdentityResolver decides the values and their lengths.
 */
package com.elnenia.flow.common.custlog;

import java.util.Objects;

public final class FlowIdentity {

  /** Environment-variable lookup, such as {@code System::getenv}. */
  @FunctionalInterface
  public interface EnvLookup {
    String get(String name);
  }

  private final String name;
  private final String id;

  private FlowIdentity(String name, String id) {
    this.name = name;
    this.id = id;
  }

  /** The name may be null. */
  public static FlowIdentity of(String name, String id) {
    return new FlowIdentity(name, Objects.requireNonNull(id, "id"));
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return (name == null ? "" : name) + " (" + id + ")";
  }
}
