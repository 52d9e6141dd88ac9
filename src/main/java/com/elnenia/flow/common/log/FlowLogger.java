package com.elnenia.flow.common.log;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Static access point to the Flow logging pipeline. Keeps a single {@link Loggable} instance,
 * registered via {@link #setLoggable(Loggable)}; error-type messages are additionally tee'd to
 * the Loggable registered via {@link #setErrorLoggable(Loggable)}.
 *
 * <p>All logging funnels through a single emit point. The topic-less overloads use a
 * {@code null} topic.
 */
public final class FlowLogger {
    private static Loggable logger = null;
    private static Loggable errorLogger = null;
    
    private FlowLogger() {
    }
    
    public static void setLoggable(Loggable l) {
        logger = l;
    }
    
    public static Loggable getLoggable() {
        return logger;
    }
    
    public static void setErrorLoggable(Loggable l) {
        errorLogger = l;
    }
    
    public static Loggable getErrorLoggable() {
        return errorLogger;
    }
    
    /** Writes a free-form message at the given type/severity (no topic). */
    public static void log(LogMessage.LOG_TYPE type, String msg) {
        log(type, (Loggable.LOG_TOPIC) null, msg);
    }

    /** Writes a free-form message under {@code topic} at the given type/severity. */
    public static void log(LogMessage.LOG_TYPE type, Loggable.LOG_TOPIC topic, String msg) {
        write(type, topic, msg, false);
    }

    public static void log(LogMessage.LOG_TYPE type, ErrorCode code) {
        log(type, null, code, null);
    }

    public static void log(LogMessage.LOG_TYPE type, ErrorCode code, Object extra) {
        log(type, null, code, extra);
    }

    /** Formats {@code code} (null -> logs {@code extra} via toString), logs it, and reports a customer-facing entry. */
    private static void log(LogMessage.LOG_TYPE type, Loggable.LOG_TOPIC topic, ErrorCode code, Object extra) {
        if (code == null) {
            if (extra != null) {
                log(type, topic, String.valueOf(extra));
            }
            return;
        }

        write(type, topic, code.format(extra), false);

        // build customer facing log
        CustomerLog.report(code, extra);
    }

    public static void log(ErrorCode code) {
        log(code, null);
    }

    public static void log(ErrorCode code, Object extra) {
        log(code == null ? LogMessage.LOG_TYPE.INFO : code.getSeverity(), (Loggable.LOG_TOPIC) null, code, extra);
    }

    /**
     * Logs {@code code} at its own severity to the local log(s) only, without a customer-facing
     * report.
     */
    public static void logLocal(ErrorCode code, Object extra) {
        if (code == null) {
            return;
        }
        write(code.getSeverity(), null, code.format(extra), false);
    }
    
    public static void logRecoverable(LogMessage.LOG_TYPE type, String msg) {
        write(type, null, msg, true);
    }

    public static void logRecoverable(LogMessage.LOG_TYPE type, ErrorCode code, Object extra) {
        if (code == null) {
            if (extra != null) {
                logRecoverable(type, String.valueOf(extra));
            }
            return;
        }
        write(type, null, code.format(extra), true);
    }
    
    public static void logException(Exception ex) {
        ByteArrayOutputStream baos  = new ByteArrayOutputStream();
        ex.printStackTrace(new PrintStream(baos));
        String text = baos.toString();
        if(logger != null) {
            logger.log(LogMessage.LOG_TYPE.INFO, text);
        }
    }

    /** The most recent message for {@code topicStr} from the active Loggable, or null. */
    public static LogMessage getLastError(String topicStr) {
        return logger == null ? null : logger.getLastMessage(topicStr);
    }

    /**
     * The single emit point: routes to the active Loggable (recoverable or not) and tees an
     * error-type message to the dedicated error Loggable when one is registered.
     */
    private static void write(LogMessage.LOG_TYPE type, Loggable.LOG_TOPIC topic, String msg, boolean recoverable) {
        if (logger == null) {
            return;
        }

        if (recoverable) {
            logger.logRecoverable(type, msg);
            if (errorLogger != null && type == LogMessage.LOG_TYPE.ERROR) {
                errorLogger.logRecoverable(type, msg);
            }
        } else {
            logger.log(type, topic, msg);
            if (errorLogger != null && type == LogMessage.LOG_TYPE.ERROR) {
                errorLogger.log(type, topic, msg);
            }
        }
    }
}
