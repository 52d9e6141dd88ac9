/*
 * Turns a product's parameter map and one environment variable into fixed customer error log
 * settings: enable flag, metadata database, retention days and per-minute row cap. Values are read
 * trimmed, and a blank value takes the default. An unparsable or out-of-range value is logged once
 * per distinct value, takes the default, and is held in a static list until
 * replayUndeliveredBadValues can pass it to the customer log. Both static collections are shared
 * by every parse in the process, so only forgetReportedBadValues lets a value that was already
 * seen be reported again.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Customer error log tunables. A missing value uses the default; an invalid or out-of-range value
 * is reported and also uses the default.
 */
public final class CustomerLogConfig {

    /**
     * Feature flag; {@code N} (any case) turns it off. {@link CustomerLogConfig#ENV_ENABLE} wins when it is set.
     */
    public static final String PARAM_ENABLE = "err_log_enable";
    /**
     * Read through the injected lookup, and it counts only when non-blank, so an empty variable
     * leaves err_log_enable in charge; a null lookup means there is no override.
     */
    public static final String ENV_ENABLE = "FLOW_ERR_LOG_ENABLE";
    /** The metadata database name. */
    public static final String PARAM_META_DB = "meta_db";
    /** Older name of {@link #PARAM_META_DB}, read when that one is not set. */
    public static final String PARAM_LEGACY_META_DB = "err_meta_db";
    /** A section's database name. */
    public static final String PARAM_DB = "db";

    /** How many days an error row is kept. */
    public static final String PARAM_RETENTION_DAYS = "err_retention_days";

    /** Per-minute cap on written error rows. */
    public static final String PARAM_MAX_ROWS_PER_MIN = "err_max_rows_per_min";

    /** The metadata database when none is configured. */
    public static final String DEFAULT_META_DB = "_flow_metadata";
    public static final int DEFAULT_RETENTION_DAYS = 30;
    public static final int DEFAULT_MAX_ROWS_PER_MIN = 600;

    /** The highest accepted {@link #PARAM_MAX_ROWS_PER_MIN}. */
    public static final int MAX_ROWS_PER_MIN_LIMIT = 60_000;

    /** The highest accepted retention, about 10 years. */
    public static final int MAX_RETENTION_DAYS = 3650;

    /**
     * Set only through from, so every value here has already been defaulted or range-checked.
     */
    private final boolean enabled;
    private final String metaDb;
    private final int retentionDays;
    private final int maxRowsPerMin;

    private CustomerLogConfig(boolean enabled, String metaDb, int retentionDays, int maxRowsPerMin) {
        this.enabled = enabled;
        this.metaDb = metaDb;
        this.retentionDays = retentionDays;
        this.maxRowsPerMin = maxRowsPerMin;
    }

    /** Reads the tunables, environment included. */
    public static CustomerLogConfig from(Map<String, String> params) {
        return from(params, System::getenv);
    }

    /** The same parse, with the environment lookup injected. */
    public static CustomerLogConfig from(Map<String, String> params, FlowIdentity.EnvLookup env) {
        String override = env == null ? null : env.get(ENV_ENABLE);
        return new CustomerLogConfig(
                enabled(trimmed(params, PARAM_ENABLE), override),
                metaDb(params),
                intParam(params, PARAM_RETENTION_DAYS, DEFAULT_RETENTION_DAYS, 1, MAX_RETENTION_DAYS),
                intParam(params, PARAM_MAX_ROWS_PER_MIN, DEFAULT_MAX_ROWS_PER_MIN, 1, MAX_ROWS_PER_MIN_LIMIT));
    }

    /** Off only when the effective value is {@code N}; a non-blank override wins over the configured value. */
    static boolean enabled(String configured, String override) {
        // The override is trimmed before the check, so an override of ' n ' turns logging off, and
        // one of '   ' falls back to the configured value.
        String raw = override != null && !override.trim().isEmpty() ? override.trim() : configured;
        // Anything except N keeps logging on, including null and words like 'no': configured 'no'
        // with no override gives true, and configured 'n' gives false.
        return raw == null || !"N".equalsIgnoreCase(raw);
    }

    /**
     * The metadata database: {@code meta_db}, else {@code err_meta_db}, else the default. A legacy
     * value that differs from the chosen one is reported.
     */
    static String metaDb(Map<String, String> params) {
        // configuredMetaDb already falls back to err_meta_db, so when only the legacy name is set,
        // db equals legacy and nothing is reported. With meta_db=a and err_meta_db=b, the recorded
        // value is 'a / b' and a is used.
        String db = configuredMetaDb(params);
        String legacy = trimmed(params, PARAM_LEGACY_META_DB);
        // Compared against the chosen name; both are trimmed, so surrounding spaces are no conflict.
        if (legacy != null && !legacy.isEmpty() && !legacy.equals(db)) {
            reportBadValue(PARAM_LEGACY_META_DB, db + " / " + legacy, ErrorCode.CLG112,
                    "meta_db=" + db + " and err_meta_db=" + legacy + " differ; using meta_db (" + db + ")");
        }
        return db.isEmpty() ? DEFAULT_META_DB : db;
    }

    /** The metadata database as configured, empty when none is named. */
    public static String configuredMetaDb(Map<String, String> params) {
        String db = trimmed(params, PARAM_META_DB);
        if (db == null || db.isEmpty()) {
            db = trimmed(params, PARAM_LEGACY_META_DB);
        }
        return db == null ? "" : db;
    }

    private static String trimmed(Map<String, String> params, String key) {
        if (params == null) {
            return null;
        }
        String v = params.get(key);
        // Null stands for a null map and for an absent key alike; trimming here means every caller
        // compares and parses the same text.
        return v == null ? null : v.trim();
    }

    /**
     * The bad values already reported, keyed by parameter and valued by what was seen. A value is
     * reported again only when it changes.
     */
    private static final Map<String, String> reportedBadValues = new HashMap<>();

    /** An integer parameter within {@code min..max}; anything else is reported and yields the default. */
    private static int intParam(Map<String, String> params, String key, int dflt, int min, int max) {
        String raw = trimmed(params, key);
        // A value that is present but blank is treated like an absent one: it takes the default
        // and is not reported.
        if (raw == null || raw.isEmpty()) {
            return dflt;
        }
        int value;
        try {
            // parseInt accepts a leading sign but no decimals or separators, so '+30' parses,
            // while '12.5' or '1_000' lands in the catch.
            value = Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            reportBadValue(key, raw, ErrorCode.CLG110, key + "=" + raw + " is not a number; using " + dflt);
            return dflt;
        }
        // Both bounds are inclusive. For retention, 3650 is kept, and 0 logs CLG111 and returns
        // 30.
        if (value < min || value > max) {
            reportBadValue(key, raw, ErrorCode.CLG111, key + "=" + value + " is outside " + min + ".." + max
                    + "; using " + dflt);
            return dflt;
        }
        return value;
    }

    /** Reported bad values not yet handed to the customer log. */
    private static final List<ErrorCode> undeliveredBadValues = new ArrayList<>();

    /**
     * Reports are deduplicated by parameter and raw text, not by code, so a parameter that flips
     * between two bad values is reported on every flip.
     */
    private static void reportBadValue(String key, String raw, ErrorCode code, String message) {
        // The check and the record happen under one lock, so two threads that see the same bad
        // value produce only one report.
        synchronized (reportedBadValues) {
            if (raw.equals(reportedBadValues.get(key))) {
                return;
            }
            reportedBadValues.put(key, raw);
        }
        FlowLogger.log(code.getSeverity(), code.format(message));
        // Held until the customer log accepts it (see replayUndeliveredBadValues).
        synchronized (undeliveredBadValues) {
            // Only the code is kept for replay; the message text goes only to the process log.
            undeliveredBadValues.add(code);
        }
    }

    /**
     * Hands the held bad-value reports to the customer log once it accepts reports. Refused ones
     * keep their place at the front for the next call.
     */
    static void replayUndeliveredBadValues() {
        // Checked first, so nothing is taken off the list while the customer log cannot accept it.
        if (!CustomerLog.isAccepting()) {
            return;
        }
        List<ErrorCode> codes;
        synchronized (undeliveredBadValues) {
            if (undeliveredBadValues.isEmpty()) {
                return;
            }
            // The snapshot and clear happen under the lock, and reporting happens outside it, so a
            // slow report never blocks reportBadValue.
            codes = new ArrayList<>(undeliveredBadValues);
            undeliveredBadValues.clear();
        }
        List<ErrorCode> refused = new ArrayList<>();
        for (ErrorCode code : codes) {
            if (!CustomerLog.report(code, null)) {
                refused.add(code);
            }
        }
        if (!refused.isEmpty()) {
            synchronized (undeliveredBadValues) {
                // Refused codes are put back at index 0 in their original order, ahead of anything
                // queued while this call ran, so the next replay tries them first.
                undeliveredBadValues.addAll(0, refused);
            }
        }
    }

    /** Clears the reported and the held bad values. */
    static void forgetReportedBadValues() {
        synchronized (reportedBadValues) {
            reportedBadValues.clear();
        }
        synchronized (undeliveredBadValues) {
            undeliveredBadValues.clear();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMetaDb() {
        return metaDb;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public int getMaxRowsPerMin() {
        return maxRowsPerMin;
    }
}
