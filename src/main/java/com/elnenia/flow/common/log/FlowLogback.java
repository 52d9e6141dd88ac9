package com.elnenia.flow.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Flow-owned file and console sinks over Logback.
 *
 * <p>Each {@code prefix} gets its own category logger {@code com.elnenia.flow.log.file.<prefix>}
 * with a monthly rolling file appender; a separate {@link #CONSOLE_LOGGER} carries the console
 * appender. With no sink attached a write is a no-op and returns false.
 */
public final class FlowLogback {

    /** Prefix of the category loggers carrying the file appenders. */
    static final String FILE_LOGGER = "com.elnenia.flow.log.file.";

    /**
     * The console logger. It lies outside the {@code FILE_LOGGER} hierarchy and is not additive, so a
     * console line is written only once.
     */
    static final String CONSOLE_LOGGER = "com.elnenia.flow.log.console";

    private static final String FILE_APPENDER = "flow-file-";
    private static final String CONSOLE_APPENDER = "flow-console";

    private FlowLogback() {
    }

    /**
     * Routes the {@code prefix} category to a monthly {@code <prefix>-yyyy-MM.log} file under
     * {@code directory} and enables the console sink. Idempotent; a no-op when SLF4J is not bound
     * to Logback.
     */
    public static void install(String prefix, String directory) {
        LoggerContext ctx = context();
        if (ctx == null) {
            return;
        }
        Logger fileLog = ctx.getLogger(FILE_LOGGER + prefix);
        fileLog.setAdditive(false);
        fileLog.setLevel(Level.INFO);
        if (fileLog.getAppender(FILE_APPENDER + prefix) == null) {
            attachFile(ctx, fileLog, prefix, directory);
        }

        Logger con = ctx.getLogger(CONSOLE_LOGGER);
        con.setAdditive(false);
        con.setLevel(Level.INFO);
        if (con.getAppender(CONSOLE_APPENDER) == null) {
            attachConsole(ctx, con);
        }
    }

    /**
     * Appends {@code line} to the {@code prefix} category file.
     *
     * @return true when the file sink accepted the line; false when no running file sink is installed
     */
    public static boolean write(String prefix, String line) {
        LoggerContext ctx = context();
        if (ctx == null) {
            return false;
        }
        Logger fileLog = ctx.getLogger(FILE_LOGGER + prefix);
        if (!accepts(fileLog, FILE_APPENDER + prefix)) {
            return false;
        }
        // "{}" passes the line through as-is instead of treating it as a message pattern.
        fileLog.info("{}", line);
        return true;
    }

    /** Writes {@code line} to the console sink only (no file). */
    public static boolean console(String line) {
        LoggerContext ctx = context();
        if (ctx == null) {
            return false;
        }
        Logger con = ctx.getLogger(CONSOLE_LOGGER);
        if (!accepts(con, CONSOLE_APPENDER)) {
            return false;
        }
        con.info("{}", line);
        return true;
    }

    /** An auto-flushing {@link PrintWriter} whose lines are written to the {@code prefix} category file. */
    public static PrintWriter writer(String prefix) {
        return new PrintWriter(new FlowLineWriter(prefix), true);
    }

    /** The file a category currently logs to; null when no file sink is installed. */
    public static String currentFile(String prefix) {
        LoggerContext ctx = context();
        if (ctx == null) {
            return null;
        }
        Logger fileLog = ctx.getLogger(FILE_LOGGER + prefix);
        if (fileLog.getAppender(FILE_APPENDER + prefix) instanceof FileAppender) {
            return ((FileAppender<?>) fileLog.getAppender(FILE_APPENDER + prefix)).getFile();
        }
        return null;
    }

    /** Detaches and stops the file sink of {@code prefix}; safe to call when absent. */
    public static void detach(String prefix) {
        LoggerContext ctx = context();
        if (ctx == null) {
            return;
        }
        Logger fileLog = ctx.getLogger(FILE_LOGGER + prefix);
        Appender<ILoggingEvent> app = fileLog.getAppender(FILE_APPENDER + prefix);
        if (app != null) {
            fileLog.detachAppender(app);
            app.stop();
        }
    }

    /** Detaches and stops the console sink registered by {@link #install}; safe to call when absent. */
    public static void detachConsole() {
        LoggerContext ctx = context();
        if (ctx == null) {
            return;
        }
        Logger con = ctx.getLogger(CONSOLE_LOGGER);
        Appender<ILoggingEvent> app = con.getAppender(CONSOLE_APPENDER);
        if (app != null) {
            con.detachAppender(app);
            app.stop();
        }
    }

    /** True when the named appender is attached and running on this logger. */
    private static boolean accepts(Logger log, String appenderName) {
        Appender<ILoggingEvent> app = log.getAppender(appenderName);
        return app != null && app.isStarted();
    }

    private static void attachFile(LoggerContext ctx, Logger fileLog, String prefix, String directory) {
        File dir = new File(directory);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return; // no directory: no file sink
        }
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(ctx);
        appender.setName(FILE_APPENDER + prefix);
        appender.setAppend(true);
        appender.setImmediateFlush(true); // a line is on disk as soon as it is written
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(ctx);
        policy.setParent(appender);
        // Calendar year (yyyy), not week-year, so late-December lines stay in their own year's file.
        policy.setFileNamePattern(directory + "/" + prefix + "-%d{yyyy-MM}.log");
        appender.setRollingPolicy(policy);
        policy.start();
        PatternLayoutEncoder encoder = encoder(ctx);
        appender.setEncoder(encoder);
        appender.start();
        if (appender.isStarted()) {
            fileLog.addAppender(appender);
        }
    }

    private static void attachConsole(LoggerContext ctx, Logger con) {
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setContext(ctx);
        appender.setName(CONSOLE_APPENDER);
        appender.setEncoder(encoder(ctx));
        appender.start();
        if (appender.isStarted()) {
            con.addAppender(appender);
        }
    }

    private static PatternLayoutEncoder encoder(LoggerContext ctx) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(ctx);
        encoder.setCharset(StandardCharsets.UTF_8);
        encoder.setPattern("%msg%n");
        encoder.start();
        return encoder;
    }

    private static LoggerContext context() {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        return factory instanceof LoggerContext ? (LoggerContext) factory : null;
    }

    /** Splits the character stream into lines and passes each to {@code write}. */
    private static final class FlowLineWriter extends Writer {

        private final String prefix;
        private final StringBuilder pending = new StringBuilder();

        private FlowLineWriter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            pending.append(cbuf, off, len);
            int start = 0;
            for (int i = 0; i < pending.length(); i++) {
                if (pending.charAt(i) == '\n') {
                    int end = i;
                    if (end > start && pending.charAt(end - 1) == '\r') {
                        end--;
                    }
                    FlowLogback.write(prefix, pending.substring(start, end));
                    start = i + 1;
                }
            }
            if (start > 0) {
                pending.delete(0, start);
            }
        }

        @Override
        public void flush() {
            if (pending.length() > 0) {
                FlowLogback.write(prefix, pending.toString());
                pending.setLength(0);
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
