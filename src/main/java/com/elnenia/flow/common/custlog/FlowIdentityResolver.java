/*
 * Works out the instance's logging name and id from, in turn, the environment, the
 * metadata-settings section, the source database name, or a fresh random id. All inputs are
 * trimmed and blank ones count as absent. Names over the limit are cut short, but ids over the
 * limit make resolution fail. Once both are chosen, any value that did not come from the
 * environment is written back through Source.save when it differs from the stored one. A null
 * result means there is no usable id, either because none could be had or because writing a
 * generated or configured id back failed.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;
import java.util.UUID;

/**
 * Shared resolution of this instance's logging identity.
 *
 * <p>Resolution order (highest priority first):
 *
 * <ol>
 *   <li>the {@code FLOW_INSTANCE_NAME} / {@code FLOW_INSTANCE_ID} environment variables;
 *   <li>the {@code flow_instance_name} / {@code flow_instance_id} keys of the component's
 *       metadata-settings section;
 *   <li>for the name only: the source database name;
 *   <li>for the id only: a random id, generated when the source can persist it.
 * </ol>
 *
 * <p>When the chosen name/id was not taken from an environment variable, it is persisted back to
 * the subject's config when it differs from what is recorded. Environment-derived values and a
 * name taken from the source database are never written.
 */
public final class FlowIdentityResolver {

  /**
   * Keys read from the flat map returned by Source.metadataSection.
   */
  static final String KEY_NAME = "flow_instance_name";
  static final String KEY_ID = "flow_instance_id";
  static final String KEY_TYPE = "type";

  /** Maximum instance-name length; longer names are shortened. */
  private static final int NAME_MAX = 100;

  /** Maximum instance-id length; longer ids are rejected. */
  private static final int ID_MAX = 64;

  private FlowIdentityResolver() {}

  /**
   * Read access to the subject's identity config. Implementations report the flat key/value map of
   * the component's own metadata-settings section ({@code flow_instance_name}, {@code
   * flow_instance_id}, ...) and whether they can persist changes back.
   */
  public interface Source {

    /** The component's metadata-settings section, or {@code null} when it cannot be read. */
    Map<String, String> metadataSection();

    /**
     * The name of the source database to use as a human-readable fallback, or {@code null} when
     * there is none.
     */
    String sourceDatabaseName();

    /** Whether {@link #save} is supported. */
    boolean persists();

    /**
     * Persists the given values back to the config. Each flag selects which value to write.
     * Returns {@code false} when the write failed.
     */
    boolean save(String flowInstanceName, String flowInstanceId, boolean writeName, boolean writeId);
  }

  /**
   * Resolves this instance's identity, persisting a configured or generated value back to the
   * subject's config when the source supports it.
   *
   * @return the resolved identity, or {@code null} if the id is too long, no id is available for a
   *     non-persisting source, or a needed id write failed
   * @param env environment-variable lookup
   */
  public static FlowIdentity resolve(Source source, FlowIdentity.EnvLookup env) {
    Map<String, String> meta = source.metadataSection();

    // Over-long names are shortened rather than rejected.
    String envName = fitName(blankToNull(env.get("FLOW_INSTANCE_NAME")));
    // value tolerates a null section, so an unreadable config behaves like an empty one.
    String configuredName = fitName(blankToNull(value(meta, KEY_NAME)));
    String srcName = fitName(blankToNull(source.sourceDatabaseName()));
    String name =
        envName != null ? envName : (configuredName != null ? configuredName : srcName);
    // True only when the database name was the fallback actually taken; persist uses it so such a
    // name is never recorded as if configured.
    boolean nameFromSrc = envName == null && configuredName == null && name != null;

    String envId = blankToNull(env.get("FLOW_INSTANCE_ID"));
    String configuredId = blankToNull(value(meta, KEY_ID));
    String id;
    // An over-long environment id fails outright rather than falling through to the configured id.
    if (envId != null) {
      if (!fitsId(envId)) {
        return null;
      }
      id = envId;
    } else if (configuredId != null) {
      if (!fitsId(configuredId)) {
        return null;
      }
      id = configuredId;
    } else if (source.persists()) {
      // Never derived from the name: the id is random and recorded once.
      id = UUID.randomUUID().toString();
    } else {
      // A source that cannot persist and has no id from the environment or config yields no
      // identity at all.
      return null;
    }

    FlowIdentity identity = FlowIdentity.of(name, id);

    // Persist any value that was resolved but not sourced from an environment variable.
    if (source.persists()
        && !persist(source, meta, name, id, envName != null, envId != null, nameFromSrc)) {
      // A needed id write failed: returning the unpersisted id would let the next start derive a
      // different one.
      return null;
    }
    return identity;
  }

  /**
   * Writes the resolved name and/or id back to the subject's config when they differ from what is
   * recorded. Environment-sourced values and a name from the source database are never written.
   * Returns false only when a needed id write could not be completed.
   */
  private static boolean persist(
      Source source,
      Map<String, String> meta,
      String name,
      String id,
      boolean nameFromEnv,
      boolean idFromEnv,
      boolean nameFromSrc) {
    // The recorded name is compared untrimmed, so a stored " abc " differs from the resolved "abc"
    // and is rewritten as "abc".
    String persistedName = value(meta, KEY_NAME);
    String persistedId = blankToNull(value(meta, KEY_ID));
    // A missing name compares as "", so having no name and no recorded name causes no write.
    String resolvedName = name == null ? "" : name;
    boolean writeName =
        !nameFromEnv
            && !nameFromSrc
            && !resolvedName.equals(persistedName == null ? "" : persistedName);
    // A generated id always differs from the recorded null and is written; a configured id matches
    // its own trimmed stored value and is not rewritten.
    boolean writeId = !idFromEnv && !id.equals(persistedId);
    if (!writeName && !writeId) {
      return true;
    }
    // Both values are always passed, and the flags tell the source which ones to apply.
    boolean stored = source.save(resolvedName, id, writeName, writeId);
    // A failed name-only write is tolerated; a failed id write is not.
    return stored || !writeId;
  }

  private static String value(Map<String, String> section, String key) {
    return section == null ? null : section.get(key);
  }

  /** Shortens an over-long name instead of dropping it. */
  private static String fitName(String name) {
    // For example, a 130-character name keeps only its first 100 characters.
    return name != null && name.length() > NAME_MAX ? name.substring(0, NAME_MAX) : name;
  }

  private static boolean fitsId(String id) {
    return id.length() <= ID_MAX;
  }

  /**
   * A whitespace-only value becomes null, so resolution moves on to the next source instead of
   * using an empty name or id.
   */
  private static String blankToNull(String s) {
    if (s == null) {
      return null;
    }
    String t = s.trim();
    return t.isEmpty() ? null : t;
  }
}
