package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;

import java.sql.Connection;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class CustomerLog {

    public enum State { DISABLED, DEGRADED, ACTIVE }

    @FunctionalInterface
    public interface Sink {
        boolean accept(CustomerError error);
    }

    private static final ThreadLocal<ReportContext> REPORT_CONTEXT = new ThreadLocal<>();

    static volatile LongSupplier writerClock;
    static volatile long writerTickMs;
    static volatile boolean startWriterThread;

    static {
        writerClock = System::currentTimeMillis;
        writerTickMs = 5_000L;
        startWriterThread = true;
    }

    private static volatile Sink sink;
    private static volatile ErrorWriter writer;
    private static volatile boolean stopped;
    private static volatile String idleMessage = "Not started";

    private static final AtomicBoolean startRowStored = new AtomicBoolean();

    private static final AtomicReference<String> loggedStatus = new AtomicReference<>();

    private static Thread shutdownHook;

    private CustomerLog() {
    }

    public static void installRuntime(final CustomerLogRuntime runtime) {
        Host.install(runtime);
    }

    public static boolean hasRuntime() {
        return Host.isInstalled();
    }

    static void install(final Sink newSink) {
        CustomerLog.sink = newSink;
    }

    public static boolean isActive() {
        return CustomerLog.sink != null;
    }

    static boolean isAccepting() {
        final var w = CustomerLog.writer;
        return CustomerLog.sink != null
                && w != null
                && !CustomerLog.stopped
                && w.settings().getMode() != WriterSettings.Mode.OFF;
    }

    public static boolean report(final ErrorCode code, final Object extra) {
        if (code == null || !code.isCustomerVisible()) {
            return false;
        }

        try {
            final var current = CustomerLog.sink;
            if (current == null) {
                return false;
            }

            final var context = CustomerLog.REPORT_CONTEXT.get();
            final var cause = (extra instanceof final Throwable t) ? t : null;
            final var err = (context == null)
                    ? CustomerError.of(code, cause)
                    : context.toError(code, cause);

            final var accepted = current.accept(err);
            if (accepted && context != null) {
                // Only codes the sink accepted count as reported for the scope.
                context.reported.add(code);
            }

            return accepted;
        } catch (final Throwable t) {
            logDropped(t);
            return false;
        }
    }

    static boolean reportStartup() {
        try {
            final var current = CustomerLog.sink;
            return current != null
                    && current.accept(CustomerError.builder(ErrorCode.FLOW_INFO_START_001).build());
        } catch (final Throwable t) {
            logDropped(t);
            return false;
        }
    }

    private static void logDropped(final Throwable t) {
        try {
            FlowLogger.log(ErrorCode.CLG190, "Customer logging dropped a report - " + t);
        } catch (final Throwable ignore) {
        }
    }

    public static Scope pushContext(
            final Operation operation,
            final String runId,
            final String fileId,
            final String srcSchema,
            final String srcTable,
            final Supplier<String> dstTable
    ) {
        final var previous = CustomerLog.REPORT_CONTEXT.get();
        final var current = new ReportContext(operation, runId, fileId, srcSchema, srcTable, dstTable);
        CustomerLog.REPORT_CONTEXT.set(current);
        return new Scope(previous, current);
    }

    public static Scope pushContext(
            final Operation operation,
            final String runId,
            final String fileId,
            final String srcSchema,
            final String srcTable,
            final String dstTable
    ) {
        return pushContext(operation, runId, fileId, srcSchema, srcTable, () -> dstTable);
    }

    public static Scope pushTable(
            final String srcSchema,
            final String srcTable,
            final Supplier<String> dstTable
    ) {
        final var outer = CustomerLog.REPORT_CONTEXT.get();
        if (outer == null) {
            return pushContext(null, null, null, srcSchema, srcTable, dstTable);
        }
        return pushContext(
                outer.operation, outer.runId, outer.fileId, srcSchema, srcTable, dstTable
        );
    }

    public static Scope pushTable(
            final String srcSchema,
            final String srcTable,
            final String dstTable
    ) {
        return pushTable(srcSchema, srcTable, () -> dstTable);
    }

    public static void recovered(final ErrorCode code) {
        final var context = CustomerLog.REPORT_CONTEXT.get();
        if (context != null && code != null) {
            context.reported.remove(code);
        }
    }

    public static final class Scope implements AutoCloseable {
        private final ReportContext previous;
        private final ReportContext current;
        private boolean closed;

        private Scope(final ReportContext previous, final ReportContext current) {
            this.previous = previous;
            this.current = current;
        }

        public boolean hasReport() {
            return !this.current.reported.isEmpty();
        }

        public void beginStep() {
            this.current.reported.clear();
        }

        public boolean reported(final Throwable failure) {
            if (this.current.reported.isEmpty()) {
                return false;
            }

            var depth = 0;
            for (var t = failure; t != null && depth < 16; t = t.getCause(), depth++) {
                for (final var code : this.current.reported) {
                    if (code.isFormattedIn(t.getMessage())) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public void close() {
            if (this.closed) {
                return;
            }

            this.closed = true;
            if (this.previous == null) {
                CustomerLog.REPORT_CONTEXT.remove();
            } else {
                CustomerLog.REPORT_CONTEXT.set(this.previous);
            }
        }
    }

    private static final class ReportContext {
        private final Operation operation;
        private final String runId;
        private final String fileId;
        private final String srcSchema;
        private final String srcTable;
        private final Supplier<String> dstTable;
        private String resolvedDst;
        private boolean dstResolved;
        private final Set<ErrorCode> reported = EnumSet.noneOf(ErrorCode.class);

        private ReportContext(
                final Operation operation,
                final String runId,
                final String fileId,
                final String srcSchema,
                final String srcTable,
                final Supplier<String> dstTable
        ) {
            this.operation = operation;
            this.runId = runId;
            this.fileId = fileId;
            this.srcSchema = srcSchema;
            this.srcTable = srcTable;
            this.dstTable = dstTable;
        }

        private String destination() {
            if (!this.dstResolved) {
                this.dstResolved = true;
                this.resolvedDst = (this.dstTable == null) ? null : this.dstTable.get();
            }

            return this.resolvedDst;
        }

        private CustomerError toError(final ErrorCode code, final Throwable cause) {
            return CustomerError.fromContext(
                    code,
                    (this.operation == null) ? null : this.operation.value(),
                    this.runId,
                    this.fileId,
                    this.srcSchema,
                    this.srcTable,
                    destination(),
                    cause
            );
        }
    }

    public static void init() {
        final ErrorWriter w;
        synchronized (CustomerLog.class) {
            if (CustomerLog.writer != null && !CustomerLog.stopped) {
                return;
            }

            final var runtime = Host.get();
            if (runtime == null) {
                CustomerLog.writer = null;
                CustomerLog.stopped = false;
                CustomerLog.idleMessage = "Waiting for a component runtime";
                logStatus();
                return;
            }

            try {
                w = new ErrorWriter(
                        CustomerLog::openConnection,
                        runtime.componentName(),
                        CustomerLog::readSettings,
                        CustomerLog::afterTick,
                        CustomerLog.writerClock,
                        300_000L,
                        CustomerLog.writerTickMs
                );

                CustomerLog.writer = w;
                CustomerLog.stopped = false;
                CustomerLog.startRowStored.set(false);

                install(w::accept);
                w.refresh();

                CustomerLogConfig.replayUndeliveredBadValues();
                CustomerLog.startRowStored.set(reportStartup());
                logStatus();
            } catch (final Throwable t) {
                install(null);
                CustomerLog.writer = null;
                CustomerLog.idleMessage = "Customer logging could not start - " + t;
                logStatus();
                return;
            }
        }

        if (CustomerLog.startWriterThread) {
            w.start();
        }
    }

    private static WriterSettings readSettings() {
        return WriterSettings.read(Host.get());
    }

    private static void afterTick() {
        final var w = CustomerLog.writer;
        if (w == null || CustomerLog.stopped) {
            return;
        }

        if (w.settings().getMode() == WriterSettings.Mode.OFF) {
            CustomerLog.startRowStored.set(false);
        } else {
            CustomerLogConfig.replayUndeliveredBadValues();
            if (!CustomerLog.startRowStored.get() && reportStartup()) {
                CustomerLog.startRowStored.set(true);
            }
        }

        logStatus();
    }

    private static void logStatus() {
        final var state = getState();
        final var message = getMessage();
        final var now = state + "\u0000" + message;
        if (now.equals(CustomerLog.loggedStatus.getAndSet(now))) {
            return;
        }

        final var w = CustomerLog.writer;
        final var waiting = w != null && w.isWaitingForSchema();

        switch (state) {
            case ACTIVE -> FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer error logging " + (waiting ? "waiting" : "active")
                            + " - " + message + " as " + getIdentity());

            case DEGRADED -> FlowLogger.log(ErrorCode.CLG101,
                    "Customer error logging degraded - " + message
                            + "; the pipeline is unaffected");

            case DISABLED -> FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer error logging disabled - " + message);
        }
    }

    private static Connection openConnection() throws Exception {
        final var runtime = Host.get();
        final var store = (runtime == null) ? null : runtime.metadataStore();
        if (store == null) {
            throw new IllegalStateException(
                    "The metadata driver is no longer a destination SingleStore store");
        }

        return store.open();
    }

    public static void shutdown() {
        shutdown(System.currentTimeMillis() + 5_000L);
    }

    private static void shutdown(final long deadline) {
        final ErrorWriter w;
        synchronized (CustomerLog.class) {
            w = CustomerLog.stopped ? null : CustomerLog.writer;
            install(null);
            CustomerLog.stopped = true;
            CustomerLog.idleMessage = "Stopped";
        }

        if (w != null) {
            w.shutdown(deadline);
        }

        logStatus();
    }

    public static void registerShutdownHook() {
        synchronized (CustomerLog.class) {
            if (CustomerLog.shutdownHook != null) {
                return;
            }

            final var hook = new Thread(() -> {
                try {
                    shutdown(System.currentTimeMillis() + 5_000L);
                } catch (final Throwable t) {
                    FlowLogger.log(LogMessage.LOG_TYPE.WARNING,
                            "Customer logging shutdown failed - " + t);
                }
            }, "CLG:000000:shutdown");

            Runtime.getRuntime().addShutdownHook(hook);
            CustomerLog.shutdownHook = hook;
        }
    }

    public static boolean isShutdownHookRegistered() {
        synchronized (CustomerLog.class) {
            return CustomerLog.shutdownHook != null;
        }
    }

    static Thread shutdownHookForTest() {
        return CustomerLog.shutdownHook;
    }

    static void forgetWriterForTest() {
        shutdown();
        synchronized (CustomerLog.class) {
            CustomerLog.writer = null;
        }
    }

    static void removeShutdownHookForTest() {
        final Thread hook;
        synchronized (CustomerLog.class) {
            hook = CustomerLog.shutdownHook;
            CustomerLog.shutdownHook = null;
        }

        if (hook != null) {
            Runtime.getRuntime().removeShutdownHook(hook);
        }
    }

    public static State getState() {
        final var w = CustomerLog.writer;
        if (w == null || CustomerLog.stopped || w.settings().getMode() != WriterSettings.Mode.ON) {
            return State.DISABLED;
        }

        if (w.health().getState() == WriterSupport.State.BACKOFF
                && w.getQueueDepth() > 0
                && !w.isWaitingForSchema()) {
            return State.DEGRADED;
        }

        return State.ACTIVE;
    }

    public static boolean isWriting() {
        final var w = CustomerLog.writer;
        return getState() == State.ACTIVE && w != null && delivering(w);
    }

    private static boolean delivering(final ErrorWriter w) {
        return w.health().getState() == WriterSupport.State.OK && w.getWritten() > 0L;
    }

    public static String getMessage() {
        final var w = CustomerLog.writer;
        if (w == null || CustomerLog.stopped) {
            return CustomerLog.idleMessage;
        }

        final var s = w.settings();
        if (s.getMode() != WriterSettings.Mode.ON) {
            return s.getReason();
        }

        final var table = s.getMetaDb() + ".flow_pipeline_errors";
        if (w.isWaitingForSchema()) {
            final var waiting = w.isWaitingToUpgrade()
                    ? "Waiting for Ingest to upgrade "
                    : "Waiting for Ingest to create ";
            return waiting + table + "; reports are held until then";
        }

        return switch (getState()) {
            case DEGRADED -> "Writes to " + table + " are failing; reports are held and retried";
            default -> (delivering(w) ? "Writing to " : "Connecting to ") + table;
        };
    }

    public static FlowIdentity getIdentity() {
        final var w = CustomerLog.writer;
        return (w == null) ? null : w.settings().getIdentity();
    }

    static ErrorWriter getWriter() {
        return CustomerLog.writer;
    }

    public static long getWrittenTotal() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getWritten();
    }

    public static long getLastSuccessfulWrite() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getLastSuccessfulWrite();
    }

    public static String getLastFailureReason() {
        final var w = CustomerLog.writer;
        return (w == null) ? null : w.getLastFailureReason();
    }

    public static long getWrittenTotal(final ErrorCode.Category category) {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getWritten(category);
    }

    public static int getQueueDepth() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0 : w.getQueueDepth();
    }

    public static long getDroppedRateLimitTotal() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getDroppedRateLimit();
    }

    public static long getDroppedQueueFullTotal() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getDroppedQueueFull();
    }

    public static long getWriteFailuresTotal() {
        final var w = CustomerLog.writer;
        return (w == null) ? 0L : w.getWriteFailures();
    }

    public static String getMetaDb() {
        final var w = CustomerLog.writer;
        return (w == null) ? null : w.settings().getMetaDb();
    }
}
