/*
 * Gives a component runtime its configuration by reading named sections and single settings
 * through two supplied reader functions. Any failure from a reader becomes a null result instead
 * of an exception. Each distinct failure text is written to the local log once, and a later
 * successful read clears what was remembered so the same failure is logged again if it comes back.
 * The metadata store is opened from the "CDCDST" and "CDCMETA" sections together with this
 * runtime.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class ConfigBackedRuntime implements CustomerLogRuntime {

    @FunctionalInterface
    public interface SectionReader {
        Map<String, String> read(String sectionId) throws Exception;
    }

    @FunctionalInterface
    public interface SettingReader {
        String read(String key) throws Exception;
    }

    private final String component;
    private final CustomerLogStore store;
    private final SectionReader sections;
    private final SettingReader settings;
    private final Consumer<String> localLog;

    /**
     * Holds the last failure text logged for each section id, so repeated identical failures stay
     * quiet. A successful read removes the entry.
     */
    private final Map<String, String> loggedSectionFailures = new ConcurrentHashMap<>();
    /**
     * One slot shared by every setting name, so a successful read of any key clears it.
     */
    private volatile String loggedSettingFailure;

    protected ConfigBackedRuntime(String component, SectionReader sections, SettingReader settings,
                                  Consumer<String> localLog) {
        this.component = component;
        this.store = new CustomerLogStore();
        this.sections = sections;
        this.settings = settings;
        this.localLog = localLog;
    }

    @Override
    public final String componentName() {
        return this.component;
    }

    @Override
    public final MetadataStore metadataStore() {
        // Opens the store on every call and passes whatever siteSection returns, which may be null
        // after a failed read.
        return this.store.open(
                siteSection("CDCDST"),
                siteSection("CDCMETA"),
                this
        );
    }

    @Override
    public final Map<String, String> siteSection(final String id) {
        // A null id never reaches the reader or the failure map; ConcurrentHashMap rejects null
        // keys.
        if (id == null) {
            return null;
        }

        try {
            final var found = this.sections.read(id);
            this.loggedSectionFailures.remove(id);

            return found;
        } catch (final Throwable t) {
            this.logOnce(t, this.loggedSectionFailures.get(id),
                    remembered -> this.loggedSectionFailures.put(id, remembered),
                    "Customer logging could not read its configuration - ");

            return null;
        }
    }

    @Override
    public final String mainSetting(final String name) {
        try {
            final var value = this.settings.read(name);
            this.loggedSettingFailure = null;

            return value;
        } catch (final Throwable t) {
            this.logOnce(t, this.loggedSettingFailure,
                    remembered -> this.loggedSettingFailure = remembered,
                    "Customer logging could not read its settings - ");

            return null;
        }
    }

    /**
     * Compares String.valueOf(failure), which is the class name plus message. Two IOExceptions
     * reading "timeout" log once, while a different message logs again. The text is remembered
     * before logging.
     */
    private void logOnce(final Throwable failure, final String already,
                         final Consumer<String> remember, final String prefix) {
        final var detail = String.valueOf(failure);
        if (detail.equals(already)) {
            return;
        }

        remember.accept(detail);
        this.localLog.accept(prefix + failure);
    }
}
