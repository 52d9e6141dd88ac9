/*
 * Collects customer-visible pipeline errors in memory and periodically upserts them as aggregated
 * rows into the flow_pipeline_errors table of a metadata database. Callers hand errors to accept,
 * which folds repeats of the same condition into one pending aggregate. A single scheduled thread
 * runs tick: it reloads settings, forgets idle keys, writes one batch through a token-bucket rate
 * limit, and purges expired rows once a day. A failed write puts its rows back and puts health
 * into backoff. A commit with an unknown outcome is counted as written. start must run before any
 * ticks happen, and shutdown drains the buffer one last time within a deadline.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Two kinds of thread use this class. Any caller thread may call accept and the status getters.
 * The one executor thread runs tick and drain, and it alone touches the connection, purge state
 * and throttle-log timing.
 */
public final class ErrorWriter implements AutoCloseable {

    /**
     * Written only by backOff and recovered on the executor thread, and read by status callers, so
     * it is volatile.
     */
    private volatile WriterSupport.Health health = WriterSupport.Health.OK;
    private volatile long lastSuccessfulWrite;
    private volatile String lastFailureReason;
    /**
     * Set when the last failure was classified as schema-not-ready; it shortens the backoff cap
     * and suppresses the CLG164 log.
     */
    private volatile boolean waitingForSchema;
    private volatile boolean waitingToUpgrade;

    /**
     * Makes sure CLG164 is logged once per failure streak; recovered clears it and uses its old
     * value to decide whether to log the recovery.
     */
    private volatile boolean failureLogged;

    public WriterSupport.Health health() {
        return health;
    }

    public long getLastSuccessfulWrite() {
        return lastSuccessfulWrite;
    }

    public String getLastFailureReason() {
        return lastFailureReason;
    }

    boolean isWaitingForSchema() {
        // The flag survives a recovery only until recovered clears it, and the state check also
        // makes it read false once health has left BACKOFF.
        return waitingForSchema && health.getState() == WriterSupport.State.BACKOFF;
    }

    boolean isWaitingToUpgrade() {
        // An upgrade wait only counts while the writer is also waiting for the schema.
        return waitingToUpgrade && isWaitingForSchema();
    }

    /**
     * Includes the throttle row, so take gathers at most 499 condition rows per batch.
     */
    static final int MAX_BATCH = 500;
    static final long FLUSH_INTERVAL_MS = 5000;
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    static final long PURGE_INTERVAL_MS = 24L * 60 * 60 * 1000;
    static final long DRAIN_TIMEOUT_MS = 5000;

    /**
     * Five minutes; it caps the backoff delay and is also the retry delay after a failed purge.
     */
    static final long REPROBE_INTERVAL_MS = 5L * 60 * 1000;

    static final long FIRST_BACKOFF_MS = 5000;

    /**
     * When the schema is not ready, the backoff cap becomes min(reprobeInterval, 30,000 ms), so
     * schema creation is noticed sooner.
     */
    static final long SCHEMA_REPROBE_MS = 30_000;

    /**
     * A key written at time 0 is forgotten at 3,600,000 ms or later, and only if nothing is
     * pending for it.
     */
    static final long KEY_MEMORY_MS = 60L * 60 * 1000;

    /**
     * At most this many throttled conditions are named in one CLG163 line.
     */
    static final int THROTTLED_NAMED = 5;
    /**
     * Pending holds max(2000, maxRowsPerMin) distinct conditions: 600 rows/min gives 2000 and 5000
     * rows/min gives 5000.
     */
    static final int MAP_CAP_MIN = 2000;

    private static final long THROTTLE_LOG_INTERVAL_MS = 60_000;

    // Deadline value meaning a flush is not bounded in time.
    private static final long NO_DEADLINE = 0;

    /**
     * Connections are opened lazily from this source and cached in conn.
     */
    private final WriterSupport.ConnectionSource source;
    private final String component;
    /**
     * Injected clock used for timestamps, the token bucket, backoff and tick times; shutdown
     * deadlines use wall-clock time instead.
     */
    private final LongSupplier clock;

    private final long reprobeInterval;
    private final long flushInterval;

    /**
     * Null in the constructors that take fixed settings; refreshSettings then does nothing, and
     * the settings applied at construction stay for good.
     */
    private final Supplier<WriterSettings> settingsSource;
    /**
     * Runs at the end of every tick, even one that returned early, and any exception it throws is
     * logged.
     */
    private final Runnable afterTick;

    /**
     * Drives all behaviour. OFF rejects accepts, WAITING buffers without writing, and only ON
     * writes. The fields below are replaced together under the accept write lock in use.
     */
    private volatile WriterSettings applied;
    private volatile String db;
    private volatile FlowIdentity identity;
    private volatile CustomerLogConfig config;
    private volatile TokenBucket bucket;
    private volatile int mapCap;

    /**
     * Holds the text of the last logged failure to read settings, so the same failure is warned
     * about once until a read succeeds.
     */
    private String loggedSettingsFailure;

    public ErrorWriter(
            WriterSupport.ConnectionSource source,
            String db,
            String component,
            FlowIdentity identity,
            CustomerLogConfig config
    ) {
        // Production entry point: wall-clock time with the default five-minute reprobe and
        // five-second flush interval.
        this(source, db, component, identity, config,
                System::currentTimeMillis, REPROBE_INTERVAL_MS, FLUSH_INTERVAL_MS);
    }

    ErrorWriter(
            WriterSupport.ConnectionSource source,
            String db,
            String component,
            FlowIdentity identity,
            CustomerLogConfig config,
            LongSupplier clock,
            long reprobeInterval,
            long flushInterval
    ) {
        // Builds a writer with no settings supplier, then applies ON settings for the given
        // destination once.
        this(source, component, null, null, clock, reprobeInterval, flushInterval);
        use(WriterSettings.on(db, null, identity, config));
    }

    ErrorWriter(
            WriterSupport.ConnectionSource source,
            String component,
            Supplier<WriterSettings> settings,
            Runnable afterTick,
            LongSupplier clock,
            long reprobeInterval,
            long flushInterval
    ) {
        this.source = source;
        this.component = component;
        this.settingsSource = settings;
        this.afterTick = afterTick;
        this.clock = clock;
        this.reprobeInterval = reprobeInterval;
        this.flushInterval = flushInterval;
        // Config built from no values gives a working bucket and map cap before any settings
        // arrive.
        CustomerLogConfig defaults = CustomerLogConfig.from(null, k -> null);
        this.config = defaults;
        this.bucket = new TokenBucket(defaults.getMaxRowsPerMin(), clock);
        this.mapCap = Math.max(MAP_CAP_MIN, defaults.getMaxRowsPerMin());
        // In WAITING mode accept still buffers errors, since only OFF rejects them, but tick
        // writes nothing until the mode becomes ON.
        this.applied = WriterSettings.waiting("Settings not read yet");
    }

    // Occurrences waiting to be written, one aggregate per condition.
    private final Map<Key, Agg> pending = new ConcurrentHashMap<>();

    // When each key last reached the table; known keys bypass the rate limit and the map cap.
    private final Map<Key, Long> lastWrittenAt = new ConcurrentHashMap<>();

    // Occurrences dropped while the map was full, counted on the throttle row.
    private final AtomicLong overflow = new AtomicLong();

    /**
     * Counts occurrences after a committed upsert and also after a commit whose outcome is
     * unknown.
     */
    private final AtomicLong written = new AtomicLong();
    private final Map<ErrorCode.Category, AtomicLong> writtenByCategory =
            categoryCounters();
    /**
     * droppedRateLimit grows by the throttle row's count when that row lands. droppedQueueFull
     * counts each occurrence turned away by a full map. writeFailures counts occurrences discarded
     * at shutdown, on abandonment, or because the server refused their row.
     */
    private final AtomicLong droppedRateLimit = new AtomicLong();
    private final AtomicLong droppedQueueFull = new AtomicLong();
    private final AtomicLong writeFailures = new AtomicLong();

    /**
     * Guards started, stopped and exec so that start and shutdown cannot race.
     */
    private final Object lifecycle = new Object();

    /**
     * accept stores under the read lock, while stopAccepting and use take the write lock. A store
     * therefore never runs across a close or a settings switch.
     */
    private final ReentrantReadWriteLock acceptLock = new ReentrantReadWriteLock();
    private volatile boolean open = true;
    private volatile boolean running;
    /**
     * started and stopped are read and written only inside the lifecycle lock. abandoned is
     * volatile because shutdown sets it while the executor thread checks it.
     */
    private boolean started;
    private boolean stopped;
    private volatile boolean abandoned;

    /**
     * The fields from here on are used by tick and drain, which run one at a time on the single
     * executor thread.
     */
    private ScheduledThreadPoolExecutor exec;
    private Connection conn;
    /**
     * Starts at 0, so the first tick that writes also purges.
     */
    private long nextPurgeAt;
    private boolean purgeFailing;
    private long nextThrottleLogAt;

    /**
     * Idempotent, and does nothing once shutdown has begun. The first tick runs one flush interval
     * after start.
     */
    public void start() {
        synchronized (lifecycle) {
            if (started || stopped || abandoned || !open) {
                return;
            }
            started = true;
            running = true;
            exec = newExecutor();
            // A fixed delay means a slow tick pushes the next one back instead of letting ticks
            // pile up.
            exec.scheduleWithFixedDelay(
                    () -> tick(clock.getAsLong()),
                    flushInterval,
                    flushInterval,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * One daemon thread, so it never keeps the JVM alive, and every tick and the drain run one
     * after another on it.
     */
    private static ScheduledThreadPoolExecutor newExecutor() {
        return new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "CLG:000000:0000");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void close() {
        shutdown();
    }

    public void shutdown() {
        shutdown(System.currentTimeMillis() + DRAIN_TIMEOUT_MS);
    }

    /**
     * Runs at most once. If start was never called, a fresh executor is created just to run the
     * drain. If the executor is still busy at the deadline, the writer is marked abandoned, its
     * thread is interrupted, intake closes, and whatever is still buffered is counted as write
     * failures.
     */
    void shutdown(long deadline) {
        ScheduledThreadPoolExecutor e;
        synchronized (lifecycle) {
            if (stopped) {
                return;
            }
            stopped = true;
            running = false;
            e = exec != null ? exec : newExecutor();
        }
        // The drain waits behind any tick already running. Under the executor's default policy,
        // shutdown then cancels further periodic ticks, while this submitted task still runs.
        e.execute(() -> drain(deadline));
        e.shutdown();
        // For example, with a deadline 5000 ms away and 1200 ms already spent, the wait is 3800
        // ms; a passed deadline gives 0.
        long wait = Math.max(0, deadline - System.currentTimeMillis());
        if (!awaitTermination(e, wait)) {
            abandoned = true;
            e.shutdownNow();
            stopAccepting();
            addWriteFailures(discardPending());
        }
    }

    /**
     * Closes intake before the last flush so no occurrence arrives after it. The flush is bounded
     * by the deadline, and anything left afterwards is counted as a write failure and reported
     * with CLG162.
     */
    private void drain(long deadline) {
        if (abandoned) {
            return;
        }
        long now = clock.getAsLong();
        stopAccepting();
        try {
            // While in backoff no write is tried, so everything pending is discarded and counted.
            if (writing() && !health.inBackoff(now)) {
                flush(now, deadline);
            }
        } catch (Throwable t) {
            FlowLogger.log(ErrorCode.CLG161, t);
        }
        long left = discardPending();
        if (left > 0) {
            addWriteFailures(left);
            FlowLogger.log(ErrorCode.CLG162,
                    left + " occurrences were not written to " + db + ".flow_pipeline_errors");
        }
        closeConnection();
    }

    /**
     * An interrupt counts as not terminated, which leads shutdown to abandon the writer.
     */
    private static boolean awaitTermination(ScheduledThreadPoolExecutor e, long timeoutMillis) {
        try {
            return e.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Taking the write lock waits for every acceptChecked call in progress, so once this returns
     * no further store can happen.
     */
    private void stopAccepting() {
        acceptLock.writeLock().lock();
        try {
            open = false;
        } finally {
            acceptLock.writeLock().unlock();
        }
    }

    /**
     * Returns the total occurrences removed: for example an overflow of 3 plus aggregates of 2 and
     * 5 gives 10. Removing each key separately means an aggregate stored concurrently is either
     * counted here or left behind, never counted twice.
     */
    private long discardPending() {
        long left = overflow.getAndSet(0);
        for (Key key : pending.keySet()) {
            Agg agg = pending.remove(key);
            if (agg != null) {
                left += agg.count;
            }
        }
        return left;
    }

    /**
     * Cheap unlocked checks come first. The key is built from the current identity before the lock
     * is taken. A true result means the error was taken in, even if it only raised the overflow
     * count.
     */
    public boolean accept(CustomerError err) {
        if (!open || err == null || applied.getMode() == WriterSettings.Mode.OFF
                || !ErrorCode.isCustomerVisible(err.getCode())) {
            return false;
        }
        return acceptChecked(key(err), err);
    }

    /**
     * Checks again under the lock because intake may have closed, or the mode turned OFF, since
     * the unlocked check.
     */
    boolean acceptChecked(Key key, CustomerError err) {
        acceptLock.readLock().lock();
        try {
            if (!open || applied.getMode() == WriterSettings.Mode.OFF) {
                return false;
            }
            store(key, err);
            return true;
        } finally {
            acceptLock.readLock().unlock();
        }
    }

    /**
     * The update of each key is atomic through compute. A repeat joins the existing aggregate. A
     * new condition is admitted if it was written within the last hour or the map is below its
     * cap. Otherwise only the counters move and no entry is created.
     */
    private void store(Key key, CustomerError err) {
        pending.compute(key, (k, existing) -> {
            if (existing != null) {
                existing.add(err);
                return existing;
            }
            if (lastWrittenAt.containsKey(k) || pending.size() < mapCap) {
                return new Agg(err);
            }
            overflow.incrementAndGet();
            droppedQueueFull.incrementAndGet();
            return null;
        });
    }

    /**
     * Settings are refreshed first so the flush uses the current destination. Nothing is written
     * unless the mode is ON and health is out of backoff. purge returns -1 when it is skipped or
     * fails, which schedules a retry after reprobeInterval instead of 24 hours.
     */
    void tick(long now) {
        if (abandoned) {
            return;
        }
        try {
            refreshSettings(now);
            forgetIdleKeys(now);
            if (!writing() || health.inBackoff(now)) {
                return;
            }

            flush(now, NO_DEADLINE);

            // With now at 1000 and a successful purge, the next purge is due at 86,401,000.
            if (now >= nextPurgeAt) {
                nextPurgeAt = now + (purge() < 0 ? reprobeInterval : PURGE_INTERVAL_MS);
            }
        } catch (Throwable t) {
            FlowLogger.log(ErrorCode.CLG161, t);
        } finally {
            // An abandoned writer's connection is closed here too, because a tick may have
            // reopened it after shutdown gave up.
            closeIfAbandoned();
            if (afterTick != null) {
                try {
                    afterTick.run();
                } catch (Throwable t) {
                    FlowLogger.log(ErrorCode.CLG161, t);
                }
            }
        }
    }

    private boolean writing() {
        return applied.getMode() == WriterSettings.Mode.ON;
    }

    void refresh() {
        refreshSettings(clock.getAsLong());
    }

    /**
     * A failed read keeps the current settings. Null or unchanged settings also do nothing. Rows
     * kept by the backoff check stay pending, and since each key carries its own identity they are
     * still bound under the old identity later.
     */
    private void refreshSettings(long now) {
        if (settingsSource == null) {
            return;
        }
        WriterSettings next;
        try {
            next = settingsSource.get();
            loggedSettingsFailure = null;
        } catch (Throwable t) {
            String detail = String.valueOf(t);
            if (!detail.equals(loggedSettingsFailure)) {
                loggedSettingsFailure = detail;
                FlowLogger.log(LogMessage.LOG_TYPE.WARNING,
                        "Customer logging could not read its settings - " + t);
            }
            return;
        }
        if (next == null || next.equals(applied)) {
            return;
        }
        WriterSettings previous = applied;

        // Rows buffered under the old identity are written before the identity changes.
        if (next.getMode() == WriterSettings.Mode.ON
                && previous.getMode() == WriterSettings.Mode.ON
                && !next.sameIdentity(previous)
                && !pending.isEmpty() && !health.inBackoff(now)) {

            flush(now, NO_DEADLINE);
        }

        use(next);
        // Leaving ON, or switching tables, closes the connection so the next write opens one for
        // the new destination. A new destination also resets nextPurgeAt so the new table is
        // purged on the next writing tick.
        if (next.getMode() == WriterSettings.Mode.OFF) {

            closeConnection();
        } else if (next.getMode() == WriterSettings.Mode.WAITING) {

            closeConnection();
        } else if (!next.sameDestination(previous)) {

            closeConnection();
            nextPurgeAt = 0;
        }

    }

    /**
     * Holds the write lock so no accept can store across the switch. Non-ON modes keep the last
     * db, identity and config. The bucket and map cap are rebuilt only when the rate changes, so
     * tokens already spent stay spent.
     */
    private void use(WriterSettings next) {
        WriterSettings previous = applied;
        acceptLock.writeLock().lock();
        try {
            if (next.getMode() == WriterSettings.Mode.ON) {

                this.db = next.getMetaDb();
                this.identity = next.getIdentity();
                CustomerLogConfig c = next.getConfig();
                if (previous == null || !next.sameRate(previous)) {
                    this.bucket = new TokenBucket(c.getMaxRowsPerMin(), clock);
                    this.mapCap = Math.max(MAP_CAP_MIN, c.getMaxRowsPerMin());
                }
                this.config = c;
            }
            applied = next;

            // Occurrences dropped here are not added to any counter.
            if (next.getMode() == WriterSettings.Mode.OFF) {
                discardPending();
            }
        } finally {
            acceptLock.writeLock().unlock();
        }
    }

    WriterSettings settings() {
        return applied;
    }

    private void closeIfAbandoned() {
        if (abandoned) {
            closeConnection();
        }
    }

    /**
     * A key idle for an hour is dropped only when nothing is pending for it. compute makes the
     * check and the removal atomic against a store of the same key. The two-argument remove leaves
     * a timestamp that was refreshed after it was read.
     */
    void forgetIdleKeys(long now) {
        for (Map.Entry<Key, Long> entry : lastWrittenAt.entrySet()) {
            long writtenAt = entry.getValue();
            if (now - writtenAt < KEY_MEMORY_MS) {
                continue;
            }
            pending.compute(entry.getKey(), (k, agg) -> {
                if (agg == null) {
                    lastWrittenAt.remove(k, writtenAt);
                }
                return agg;
            });
        }
    }

    int rememberedKeys() {
        return lastWrittenAt.size();
    }

    long overflowCount() {
        return overflow.get();
    }

    /**
     * A snapshot for inspection, with an id computed for each row and no token marked as spent.
     */
    List<PendingRow> pendingRows() {
        List<PendingRow> rows = new ArrayList<>();
        pending.forEach((key, agg) ->
                rows.add(new PendingRow(key, errorId(key), agg, false)));
        return rows;
    }

    /**
     * Each failure raises the streak count and schedules the next attempt at clock plus a backoff
     * delay capped by the interval chosen here. Schema waits are not logged as failures.
     */
    private void backOff(Exception cause) {
        lastFailureReason = WriterSupport.failureReason(cause);
        waitingForSchema = WriterSupport.schemaNotReady(cause);
        waitingToUpgrade = SchemaNotReadyException.upgrades(cause);
        WriterSupport.Health was = health;
        int failures = was.getFailures() + 1;
        long cap = waitingForSchema ? Math.min(reprobeInterval, SCHEMA_REPROBE_MS) : reprobeInterval;
        health = WriterSupport.Health.backoff(clock.getAsLong() + WriterSupport.backoffDelay(failures, cap), failures);
        if (!waitingForSchema && !failureLogged) {
            failureLogged = true;
            FlowLogger.log(ErrorCode.CLG164,
                    db + ".flow_pipeline_errors" + (cause == null ? "" : " - " + cause));
        }
    }

    /**
     * Called after every successful upsert. Recovery is logged only when health had been in
     * backoff and the failure had been logged.
     */
    private void recovered() {
        lastSuccessfulWrite = System.currentTimeMillis();
        waitingForSchema = false;
        waitingToUpgrade = false;
        boolean wasFailing = failureLogged;
        failureLogged = false;
        WriterSupport.Health was = health;
        health = WriterSupport.Health.OK;
        if (was.getState() == WriterSupport.State.BACKOFF && wasFailing) {
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer logging is writing to " + db + ".flow_pipeline_errors again after "
                            + was.getFailures() + " failed attempts");
        }
    }

    /**
     * Without a deadline, a call writes one batch and returns, so a tick sends at most 500 rows.
     * With a deadline, as in drain, it keeps going while batches come back full, for up to 100
     * batches: 1200 pending conditions go out as 499, 499 and 202.
     */
    private void flush(long now, long deadline) {
        for (int guard = 0; guard < 100 && !abandoned; guard++) {
            if (deadline != NO_DEADLINE && System.currentTimeMillis() >= deadline) {
                return;
            }
            Batch batch = take(now);
            if (batch.isEmpty()) {
                return;
            }
            if (!write(batch, now, deadline)) {
                return;
            }

            // Uses the tick's time, so the throttle summary is logged at most once a minute.
            if (batch.throttleRow != null && now >= nextThrottleLogAt) {
                FlowLogger.log(ErrorCode.CLG163, describeThrottled(batch));
                nextThrottleLogAt = now + THROTTLE_LOG_INTERVAL_MS;
            }
            if (!batch.full || deadline == NO_DEADLINE) {
                return;
            }
        }
    }

    /**
     * Every examined key is removed from pending. Remembered keys skip the bucket. Other keys
     * spend a token or are folded into the throttle row. Only written rows count toward the 499
     * limit; the throttled list is unbounded. For example, with 2 tokens, five new keys with
     * counts 1, 1, 3, 2 and 4, and an overflow of 6, two rows are written and the throttle row
     * counts 3+2+4+6 = 15.
     */
    Batch take(long now) {
        Batch batch = new Batch();
        for (Key key : pending.keySet()) {
            // One slot stays free for the throttle row.
            if (batch.rows.size() >= MAX_BATCH - 1) {
                batch.full = true;
                break;
            }
            Agg agg = pending.remove(key);
            if (agg == null) {
                continue;
            }
            boolean known = lastWrittenAt.containsKey(key);
            if (known || bucket.tryAcquire()) {
                batch.rows.add(new PendingRow(key, errorId(key), agg, !known));
            } else {
                batch.throttled.add(new PendingRow(key, null, agg, false));
            }
        }
        // Taking the overflow resets it to zero, so a failed write must add it back, which putBack
        // does.
        batch.overflowTaken = overflow.getAndSet(0);
        long throttled = batch.overflowTaken;
        for (PendingRow row : batch.throttled) {
            throttled += row.agg.count;
        }
        if (throttled > 0) {
            batch.throttleRow = throttleRow(batch, throttled, now);
        }
        return batch;
    }

    /**
     * Produces text like "15 occurrences counted on the throttle row: C1 db.t x4, ...". Conditions
     * are sorted by count, largest first. With 12 throttled conditions, five are named and ", and
     * 7 more conditions" follows.
     */
    static String describeThrottled(Batch batch) {
        StringBuilder line = new StringBuilder();
        line.append(batch.throttleRow == null ? 0 : batch.throttleRow.getCount())
                .append(" occurrences counted on the throttle row");
        List<PendingRow> byCount = new ArrayList<>(batch.throttled);
        byCount.sort((a, b) -> Long.compare(b.agg.count, a.agg.count));
        int named = 0;
        for (PendingRow row : byCount) {
            if (named == THROTTLED_NAMED) {
                break;
            }
            CustomerError latest = row.agg.latest;
            line.append(named == 0 ? ": " : ", ")
                    .append(latest.getCode().getCode())
                    .append(' ')
                    .append(nullToEmpty(latest.getDstDatabase())).append('.')
                    .append(nullToEmpty(latest.getDstTable()))
                    .append(" x").append(row.agg.count);
            named++;
        }
        if (byCount.size() > named) {
            line.append(", and ").append(byCount.size() - named).append(" more conditions");
        }
        if (batch.overflowTaken > 0) {
            line.append("; ").append(batch.overflowTaken).append(" arrived while the buffer was full");
        }
        return line.toString();
    }

    // The commit may have landed, so the rows must not be written again.
    private static final class AmbiguousCommit extends Exception {
        /**
         * Keeps the commit failure so backOff can classify it.
         */
        private final Exception cause;

        AmbiguousCommit(Exception cause) {
            super(cause);
            this.cause = cause;
        }
    }

    /**
     * The throttle row is written last. Ticks get two attempts and the drain gets one, leaving
     * time before the deadline. Any other failure closes the connection, backs off and puts every
     * row back. A true result means the rows count as written.
     */
    private boolean write(Batch batch, long now, long deadline) {
        List<PendingRow> rows = batch.toWrite();
        Exception failure = null;

        // No retry when bounded by a deadline.
        int attempts = deadline == NO_DEADLINE ? 2 : 1;
        for (int attempt = 0; attempt < attempts && !abandoned; attempt++) {
            if (attempt > 0) {

                // shutdownNow interrupts the thread, and the interrupt stops the retry.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                        "Customer logging: retrying a batch after " + failure);
            }
            try {
                upsert(rows, deadline);
                recovered();
                for (PendingRow row : rows) {
                    landed(row, now);
                }
                return true;
            } catch (AmbiguousCommit ex) {

                for (PendingRow row : rows) {
                    landed(row, now);
                }
                if (!abandoned) {
                    backOff(ex.cause);
                }
                return true;
            } catch (Exception ex) {
                // The connection is dropped so the retry, or the next tick, starts on a fresh one.
                closeConnection();
                failure = ex;
                if (ex instanceof InterruptedException) {

                    Thread.currentThread().interrupt();
                    break;
                }
                lastFailureReason = WriterSupport.failureReason(ex);
                WriterSupport.Failure kind = WriterSupport.classify(ex);
                if (kind == WriterSupport.Failure.DATA) {

                    // One bad row fails the whole batch; write rows singly to isolate it.
                    return writeEachRow(batch, rows, now, deadline);
                }
                // Retrying a rejected batch would fail again, so the loop stops and the rows are
                // put back.
                if (kind == WriterSupport.Failure.REJECTED) {

                    break;
                }

            }
        }
        if (!abandoned) {
            backOff(failure);
        }
        putBack(batch, rows, 0);
        return false;
    }

    /**
     * Rows go one at a time. A row the server refuses is discarded and counted, and the loop
     * continues: with rows A, B and C where B is refused, A and C land and the result is true. Any
     * other failure backs off and puts back the row that failed and all later rows.
     */
    private boolean writeEachRow(Batch batch, List<PendingRow> rows, long now, long deadline) {
        for (int i = 0; i < rows.size(); i++) {
            PendingRow row = rows.get(i);
            if (abandoned || deadline != NO_DEADLINE && System.currentTimeMillis() >= deadline) {

                putBack(batch, rows, i);
                return false;
            }
            try {
                upsert(List.of(row), deadline);
                recovered();
                landed(row, now);
            } catch (AmbiguousCommit ex) {

                landed(row, now);
                if (!abandoned) {
                    backOff(ex.cause);
                }
                putBack(batch, rows, i + 1);
                return false;
            } catch (Exception ex) {
                closeConnection();
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    putBack(batch, rows, i);
                    return false;
                }
                lastFailureReason = WriterSupport.failureReason(ex);
                if (WriterSupport.classify(ex) != WriterSupport.Failure.DATA) {
                    backOff(ex);
                    putBack(batch, rows, i);
                    return false;
                }
                discardRow(row, ex);
            }
        }
        return true;
    }

    /**
     * Remembering the write time lets later occurrences of the key skip the bucket and the map cap
     * for an hour.
     */
    private void landed(PendingRow row, long now) {
        ErrorCode.Category category = row.agg.latest.getCode().getCategory();
        writtenByCategory.get(category).addAndGet(row.getCount());
        // The throttle row has no key; landing it counts its occurrences as dropped by the rate
        // limit.
        if (row.key == null) {
            addDroppedRateLimit(row.getCount());
        } else {
            lastWrittenAt.put(row.key, now);
        }
    }

    /**
     * The occurrences are lost for good, and CLG172 names the condition so the loss is visible.
     */
    private void discardRow(PendingRow row, Exception ex) {
        addWriteFailures(row.getCount());
        CustomerError latest = row.agg.latest;
        FlowLogger.log(ErrorCode.CLG172,
                "the server refused the row for " + latest.getCode().getCode() + " on "
                        + nullToEmpty(latest.getDstDatabase()) + "." + nullToEmpty(latest.getDstTable())
                        + ", " + row.getCount() + " occurrences discarded - " + ex);
    }

    /**
     * Rows from index from onward go back into pending. An abandoned writer counts them as
     * failures instead.
     */
    private void putBack(Batch batch, List<PendingRow> rows, int from) {
        for (int i = from; i < rows.size(); i++) {
            PendingRow row = rows.get(i);
            if (abandoned) {

                addWriteFailures(row.getCount());
            } else if (row.key == null) {
                for (PendingRow throttled : batch.throttled) {
                    restore(throttled);
                }
                overflow.addAndGet(batch.overflowTaken);
            } else {
                restore(row);
                // Refunding the token means the retry does not pay for the same row twice.
                if (row.charged) {

                    bucket.refund();
                }
            }
        }
    }

    /**
     * Merges with an aggregate that arrived while the row was out, or reinserts under the same
     * admission rule as store. If the map is full, the occurrences go into the overflow count
     * instead of vanishing. The array lets the lambda report the spill.
     */
    private void restore(PendingRow row) {
        boolean[] spilled = {false};
        pending.compute(row.key, (k, existing) -> {
            if (existing != null) {
                return Agg.absorb(existing, row.agg);
            }
            if (lastWrittenAt.containsKey(k) || pending.size() < mapCap) {
                return row.agg;
            }
            spilled[0] = true;
            return null;
        });
        if (spilled[0]) {
            overflow.addAndGet(row.getCount());
        }
    }

    /**
     * Null fields become empty strings, so a null and an empty field name the same condition. The
     * identity is the one current when the error arrives.
     */
    Key key(CustomerError err) {
        return new Key(
                identity,
                err.getCode().getCode(),
                nullToEmpty(err.getSourceType()),
                nullToEmpty(err.getOperation()),
                nullToEmpty(err.getSrcDatabase()),
                nullToEmpty(err.getSrcSchema()),
                nullToEmpty(err.getSrcTable()),
                nullToEmpty(err.getDstDatabase()),
                nullToEmpty(err.getDstTable())
        );
    }

    String errorId(CustomerError err) {
        return errorId(key(err));
    }

    /**
     * The throttle row and keys without an identity use the writer's current identity.
     */
    private FlowIdentity identityFor(Key key) {
        return key != null && key.identity != null ? key.identity : identity;
    }

    /**
     * Fields are separated by NUL characters so that ("ab","c") and ("a","bc") give different ids.
     * The same condition from the same component always gets the same id.
     */
    private String errorId(Key key) {
        StringBuilder raw = new StringBuilder();
        raw.append(identityFor(key).getId()).append('\0')
                .append(component).append('\0')
                .append(key.code).append('\0')
                .append(key.sourceType).append('\0')
                .append(key.operation).append('\0')
                .append(key.srcDatabase).append('\0')
                .append(key.srcSchema).append('\0')
                .append(key.srcTable).append('\0')
                .append(key.dstDatabase).append('\0')
                .append(key.dstTable).append('\0');
        return sha256Hex(raw.toString());
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters, high nibble first: the byte 0x3A gives
     * "3a". The masks remove sign extension from negative bytes.
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // Builds the keyless row that counts throttled and overflowed occurrences.
    private PendingRow throttleRow(Batch batch, long count, long now) {
        // With only overflow and no throttled rows, first and last seen are both now. Otherwise
        // the row spans the earliest first-seen to the latest last-seen of the throttled rows.
        long first = now;
        long last = now;
        if (!batch.throttled.isEmpty()) {
            first = Long.MAX_VALUE;
            last = Long.MIN_VALUE;
            for (PendingRow row : batch.throttled) {
                first = Math.min(first, row.getFirstSeen());
                last = Math.max(last, row.getLastSeen());
            }
        }
        // The error has only a code and a time, so every throttle row for the same identity and
        // component gets the same id.
        CustomerError err = CustomerError.builder(ErrorCode.FLOW_INFO_THROTTLE_001)
                .occurredAt(last)
                .build();
        Agg agg = new Agg(err, count);
        agg.span(first, last);

        return new PendingRow(null, errorId(err), agg, false);
    }

    /**
     * All rows go into one JDBC batch inside an explicit transaction. A failed execute is rolled
     * back and rethrown. A failed commit whose outcome may have landed counts the rows as written
     * and throws AmbiguousCommit so the caller does not retry them.
     */
    private void upsert(List<PendingRow> rows, long deadline) throws Exception {
        Connection c = connection();
        PreparedStatement stmt = c.prepareStatement(upsertSql());
        boolean committed = false;
        try {
            limit(c, stmt, deadline);
            for (PendingRow row : rows) {

                try {
                    bind(stmt, row);
                } catch (RuntimeException ex) {

                    throw new WriterSupport.BindFailed(ex);
                }
                stmt.addBatch();
            }
            // Autocommit turns off only after binding, so a bind failure leaves the connection in
            // its usual state. After a failure the caller closes the connection.
            c.setAutoCommit(false);
            try {
                stmt.executeBatch();
            } catch (Exception ex) {

                // The rollback's own failure is logged, not thrown, so the original exception
                // reaches the caller.
                rollback(c);
                throw ex;
            }
            try {
                c.commit();

                committed = true;
            } catch (Exception ex) {

                rollback(c);
                // A commit failure that is clearly not ambiguous is rethrown and treated like any
                // other write failure.
                if (!commitMayHaveLanded(ex)) {

                    throw ex;
                }

                closeConnection();
                FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                        "Customer logging: a commit was not acknowledged, the batch is not retried - " + ex);
                addWritten(occurrences(rows));
                throw new AmbiguousCommit(ex);
            }

        } finally {
            // Autocommit is restored only after a commit; in every other path the connection is
            // closed.
            closeQuietly(stmt);
            if (committed) {
                restoreAutoCommit(c);
            }

        }
        addWritten(occurrences(rows));
    }

    private static long occurrences(List<PendingRow> rows) {
        long count = 0;
        for (PendingRow row : rows) {
            count += row.getCount();
        }
        return count;
    }

    /**
     * Applies only when a deadline is set.
     */
    private static void limit(Connection c, PreparedStatement stmt, long deadline) throws SQLException {
        if (deadline == NO_DEADLINE) {
            return;
        }
        // At least 1 ms. The query timeout rounds up to whole seconds: 2300 ms left gives 3 s, and
        // a passed deadline gives 1 s.
        long left = Math.max(1, deadline - System.currentTimeMillis());
        try {

            c.setNetworkTimeout(Runnable::run, (int) Math.min(Integer.MAX_VALUE, left));
        } catch (SQLFeatureNotSupportedException ignored) {
            // Without a network timeout the query timeout still applies.
        }
        // JDBC query timeouts are whole seconds, so the value is rounded up rather than cut to
        // zero.
        stmt.setQueryTimeout((int) Math.max(1, (left + 999) / 1000));
    }

    /**
     * The connection is cached until it is closed, and a closed one is replaced. Autocommit is set
     * on a new connection, and no connection is opened once the writer is abandoned.
     */
    private Connection connection() throws Exception {
        if (abandoned) {
            throw new SQLException("Customer logging writer was abandoned");
        }
        if (conn != null && conn.isClosed()) {
            conn = null;
        }
        if (conn == null) {
            conn = source.open();
            if (conn == null) {
                throw new SQLException("The metadata store returned no connection");
            }
            conn.setAutoCommit(true);
        }
        return conn;
    }

    /**
     * A timeout, a missing SQL state, an 08 connection-class state or an HYT state leaves the
     * commit's outcome unknown. Other SQL states and non-SQL exceptions are rethrown as ordinary
     * failures.
     */
    private static boolean commitMayHaveLanded(Exception ex) {
        if (ex instanceof SQLTimeoutException) {
            return true;
        }
        if (ex instanceof SQLException sql) {
            String state = sql.getSQLState();
            return state == null || state.startsWith("08") || state.startsWith("HYT");
        }
        return false;
    }

    private static void closeQuietly(PreparedStatement stmt) {
        try {
            stmt.close();
        } catch (SQLException ex) {
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer logging could not close a statement - " + ex);
        }
    }

    private static void rollback(Connection c) {
        try {
            c.rollback();
        } catch (SQLException ex) {
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer logging could not roll back a batch - " + ex);
        }
    }

    private static void restoreAutoCommit(Connection c) {
        try {
            c.setAutoCommit(true);
        } catch (SQLException ex) {
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer logging could not restore autocommit - " + ex);
        }
    }

    /**
     * conn is cleared even when close throws, so the next connection() opens a new one.
     */
    private void closeConnection() {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException ex) {
            FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                    "Customer logging could not close its connection - " + ex);
        } finally {
            conn = null;
        }
    }

    /**
     * db goes through SqlIdentifiers.requireSafe and is quoted with backticks before it enters SQL
     * text.
     */
    private String qualifiedErrors() {
        return SqlIdentifiers.qualified(SqlIdentifiers.requireSafe(db), "flow_pipeline_errors",
                SqlIdentifiers.Dialect.BACKTICK);
    }

    private String upsertSql() {
        return ErrorColumn.upsertSql(qualifiedErrors());
    }

    /**
     * The latest error and its stored detail are redacted with the row's own identity and the
     * current config. The anonymous Source hands the aggregate's values to ErrorColumn.bind.
     */
    private void bind(PreparedStatement stmt, PendingRow row) throws SQLException {
        Agg agg = row.agg;

        FlowIdentity rowIdentity = identityFor(row.key);
        ErrorRedactor.Redacted text = ErrorRedactor.redact(agg.latest, rowIdentity, config, agg.detail);
        ErrorColumn.bind(stmt, new ErrorColumn.Source() {
            @Override public String errorId() { return row.getErrorId(); }
            @Override public FlowIdentity identity() { return rowIdentity; }
            @Override public String component() { return ErrorWriter.this.component; }
            @Override public CustomerError latest() { return agg.latest; }
            @Override public ErrorRedactor.Redacted text() { return text; }
            @Override public long count() { return agg.count; }
            @Override public long firstSeen() { return agg.firstSeen; }
            @Override public long lastSeen() { return agg.lastSeen; }
        });
    }

    /**
     * Uses the cached connection and the current retention days. CLG171 is logged once per failure
     * streak, and success after failures logs a resumption notice.
     */
    int purge() {
        if (health.inBackoff(clock.getAsLong())) {
            return -1;
        }
        try {
            Connection c = connection();
            String sql = ErrorColumn.purgeSql(
                    qualifiedErrors(), config.getRetentionDays());
            try (PreparedStatement stmt = c.prepareStatement(sql)) {
                int removed = stmt.executeUpdate();
                if (purgeFailing) {
                    purgeFailing = false;
                    FlowLogger.log(LogMessage.LOG_TYPE.INFO,
                            "Customer logging is deleting expired rows from "
                                    + db + ".flow_pipeline_errors again");
                }
                if (removed > 0) {
                    FlowLogger.log(LogMessage.LOG_TYPE.INFO, "Removed " + removed
                            + " customer error rows older than " + config.getRetentionDays() + " days");
                }
                return removed;
            }
        } catch (Exception ex) {
            closeConnection();
            if (!purgeFailing) {
                purgeFailing = true;
                FlowLogger.log(ErrorCode.CLG171, ex);
            }
            return -1;
        }
    }

    public long getWritten() {
        return written.get();
    }

    /**
     * A null category gives 0 instead of failing.
     */
    public long getWritten(ErrorCode.Category category) {
        AtomicLong count = writtenByCategory.get(category);
        return count == null ? 0 : count.get();
    }

    /**
     * Every category has a counter from the start, so landed never meets a missing entry.
     */
    private static Map<ErrorCode.Category, AtomicLong> categoryCounters() {
        Map<ErrorCode.Category, AtomicLong> counts = new EnumMap<>(ErrorCode.Category.class);
        for (ErrorCode.Category category : ErrorCode.Category.values()) {
            counts.put(category, new AtomicLong());
        }
        return counts;
    }

    public long getDroppedRateLimit() {
        return droppedRateLimit.get();
    }

    public long getDroppedQueueFull() {
        return droppedQueueFull.get();
    }

    public long getWriteFailures() {
        return writeFailures.get();
    }

    private void addWritten(long n) {
        written.addAndGet(n);
    }

    private void addDroppedRateLimit(long n) {
        droppedRateLimit.addAndGet(n);
    }

    private void addWriteFailures(long n) {
        writeFailures.addAndGet(n);
    }

    /**
     * Counts distinct pending conditions, not occurrences.
     */
    public int getQueueDepth() {
        return pending.size();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Refills continuously at capacity/60,000 tokens per ms and starts full. At 600 rows/min a
     * spent token returns after 100 ms. A rate of 0 or less becomes 1 per minute.
     */
    static final class TokenBucket {
        private final double capacity;
        private final double refillPerMs;
        private final LongSupplier clock;
        private double tokens;
        private long lastRefill;

        TokenBucket(int ratePerMinute, LongSupplier clock) {
            this.capacity = Math.max(1, ratePerMinute);
            this.refillPerMs = capacity / 60_000.0;
            this.clock = clock;
            this.tokens = capacity;
            this.lastRefill = clock.getAsLong();
        }

        synchronized boolean tryAcquire() {
            refill();
            if (tokens < 1.0) {
                return false;
            }
            tokens -= 1.0;
            return true;
        }

        /**
         * Capped at capacity, so a refund never raises the burst above the configured rate.
         */
        synchronized void refund() {
            tokens = Math.min(capacity, tokens + 1.0);
        }

        private void refill() {
            long now = clock.getAsLong();
            long elapsed = now - lastRefill;
            // A clock that stands still or runs backwards adds no tokens and keeps the old refill
            // time.
            if (elapsed <= 0) {
                return;
            }
            lastRefill = now;
            tokens = Math.min(capacity, tokens + elapsed * refillPerMs);
        }

        /**
         * Rounds down, so 0.7 tokens reads as 0.
         */
        synchronized int available() {
            refill();
            return (int) tokens;
        }
    }

    /**
     * Identities are compared only by their id string, so two identity objects with the same id
     * match, and a null identity matches one with a null id.
     */
    static final class Key {
        final FlowIdentity identity;
        final String code;
        final String sourceType;
        final String operation;
        final String srcDatabase;
        final String srcSchema;
        final String srcTable;
        final String dstDatabase;
        final String dstTable;

        Key(
                FlowIdentity identity,
                String code,
                String sourceType,
                String operation,
                String srcDatabase,
                String srcSchema,
                String srcTable,
                String dstDatabase,
                String dstTable
        ) {
            this.identity = identity;
            this.code = code;
            this.sourceType = sourceType;
            this.operation = operation;
            this.srcDatabase = srcDatabase;
            this.srcSchema = srcSchema;
            this.srcTable = srcTable;
            this.dstDatabase = dstDatabase;
            this.dstTable = dstTable;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // hashCode uses the same normalized id, which keeps equal keys in the same hash
            // bucket.
            if (!(other instanceof Key key)) {
                return false;
            }
            return Objects.equals(instanceId(identity), instanceId(key.identity))
                    && Objects.equals(code, key.code)
                    && Objects.equals(sourceType, key.sourceType)
                    && Objects.equals(operation, key.operation)
                    && Objects.equals(srcDatabase, key.srcDatabase)
                    && Objects.equals(srcSchema, key.srcSchema)
                    && Objects.equals(srcTable, key.srcTable)
                    && Objects.equals(dstDatabase, key.dstDatabase)
                    && Objects.equals(dstTable, key.dstTable);
        }

        @Override
        public int hashCode() {
            return Objects.hash(instanceId(identity), code, sourceType, operation,
                    srcDatabase, srcSchema, srcTable, dstDatabase, dstTable);
        }

        private static String instanceId(FlowIdentity id) {
            return id == null ? "" : nullToEmpty(id.getId());
        }
    }

    /**
     * Mutated only inside pending.compute or after removal from the map, so no two threads change
     * one aggregate at once.
     */
    static final class Agg {
        private CustomerError latest;
        private String detail;
        private long count;
        private long firstSeen;
        private long lastSeen;

        Agg(CustomerError first) {
            this(first, 1);
        }

        Agg(CustomerError first, long count) {
            // The cause itself is dropped and only its detail text is kept.
            this.latest = first.withoutCause();
            this.detail = ErrorRedactor.detail(first.getCause());
            this.count = count;
            this.firstSeen = first.getOccurredAt();
            this.lastSeen = first.getOccurredAt();
        }

        void span(long first, long last) {
            this.firstSeen = first;
            this.lastSeen = last;
        }

        /**
         * A tie on time makes the newer arrival the latest: with lastSeen 100, an error at 100
         * replaces latest, while one at 90 only raises the count and may lower firstSeen.
         */
        void add(CustomerError err) {
            count += 1;
            firstSeen = Math.min(firstSeen, err.getOccurredAt());
            if (err.getOccurredAt() >= lastSeen) {
                lastSeen = err.getOccurredAt();
                latest = err.withoutCause();
                detail = ErrorRedactor.detail(err.getCause());
            }
        }

        /**
         * Uses a strict comparison, so on a tie the aggregate that arrived while the row was out
         * stays as latest.
         */
        static Agg absorb(Agg current, Agg back) {
            current.count += back.count;
            current.firstSeen = Math.min(current.firstSeen, back.firstSeen);
            if (back.lastSeen > current.lastSeen) {
                current.lastSeen = back.lastSeen;
                current.latest = back.latest;
                current.detail = back.detail;
            }
            return current;
        }
    }

    /**
     * The throttle row has a null key. Throttled entries have a null errorId because they are
     * never written on their own.
     */
    static final class PendingRow {
        private final Key key;
        private final String errorId;
        private final Agg agg;

        // Whether a rate-limit token was spent on this row.
        private final boolean charged;

        PendingRow(Key key, String errorId, Agg agg, boolean charged) {
            this.key = key;
            this.errorId = errorId;
            this.agg = agg;
            this.charged = charged;
        }

        String getErrorId() {
            return errorId;
        }

        long getCount() {
            return agg.count;
        }

        long getFirstSeen() {
            return agg.firstSeen;
        }

        long getLastSeen() {
            return agg.lastSeen;
        }

        CustomerError getLatest() {
            return agg.latest;
        }

        String getDetail() {
            return agg.detail;
        }
    }

    /**
     * full means take stopped at the row limit and more may remain. overflowTaken is kept so a
     * failed write can add it back.
     */
    static final class Batch {
        final List<PendingRow> rows = new ArrayList<>();
        final List<PendingRow> throttled = new ArrayList<>();
        long overflowTaken;
        PendingRow throttleRow;
        boolean full;

        boolean isEmpty() {
            return rows.isEmpty() && throttleRow == null;
        }

        /**
         * A copy, so adding the throttle row does not change rows.
         */
        List<PendingRow> toWrite() {
            List<PendingRow> out = new ArrayList<>(rows);
            if (throttleRow != null) {
                out.add(throttleRow);
            }
            return out;
        }
    }
}
