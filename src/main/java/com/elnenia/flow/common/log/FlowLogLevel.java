package com.elnenia.flow.common.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.jar.Manifest;

/**
 * Resolves the Flow log verbosity (DEBUG or INFO).
 *
 * <p><b>Precedence</b> — the first source holding a recognised level wins:</p>
 * <ol>
 *   <li>the {@code flow.log.level} JVM system property ({@code -Dflow.log.level=DEBUG});</li>
 *   <li>the {@code FLOW_LOG_LEVEL} environment variable;</li>
 *   <li>the {@code Flow-Log-Level} manifest attribute;</li>
 *   <li>off (normal logging).</li>
 * </ol>
 *
 * <p>{@code set} overrides the resolved level; package-private {@code reset} clears it.</p>
 */
public final class FlowLogLevel {

    /** The system-property name: {@code java -Dflow.log.level=DEBUG -jar ...}. */
    public static final String PROPERTY = "flow.log.level";

    /** The environment-variable name. */
    public static final String ENV = "FLOW_LOG_LEVEL";

    /** The manifest-attribute name for per-artifact defaults. */
    public static final String MANIFEST_ATTRIBUTE = "Flow-Log-Level";

    private static volatile Boolean debug;
    private static volatile String source;

    private FlowLogLevel() {
    }

    /** Whether verbose (DEBUG) logging is on for this artifact. */
    public static boolean debug() {
        Boolean d = debug;
        if (d == null) {
            resolve();
            d = debug;
        }
        return d;
    }

    /** A short description for the startup log line, e.g. {@code "DEBUG (FLOW_LOG_LEVEL)"}. */
    public static String describe() {
        return (debug() ? "DEBUG" : "INFO") + " (" + source + ")";
    }

    /** Sets the level explicitly, bypassing resolution. */
    public static void set(boolean isDebug, String from) {
        source = from;
        debug = isDebug;
    }

    /** Clears all state so the next read re-resolves. */
    static void reset() {
        debug = null;
        source = null;
    }

    private static synchronized void resolve() {
        if (debug != null) {
            return;
        }
        // The first resolvable source wins.
        String[][] candidates = new String[][] {
                { System.getProperty(PROPERTY), "-D" + PROPERTY },
                { System.getenv(ENV), ENV },
                { manifestLevel(), "manifest " + MANIFEST_ATTRIBUTE },
        };
        for (String[] c : candidates) {
            Boolean d = parse(c[0]);
            if (d != null) {
                source = c[1];
                debug = d;
                return;
            }
        }
        source = "default";
        debug = Boolean.FALSE;
    }

    /** Parse a level token; an unresolvable token leaves the level to the next source. */
    static Boolean parse(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "DEBUG":
            case "TRACE":
            case "ALL":
                return Boolean.TRUE;
            case "INFO":
            case "WARN":
            case "WARNING":
            case "ERROR":
            case "OFF":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static String manifestLevel() {
        try (InputStream in = FlowLogLevel.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            if (in == null) {
                return null;
            }
            return new Manifest(in).getMainAttributes().getValue(MANIFEST_ATTRIBUTE);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
