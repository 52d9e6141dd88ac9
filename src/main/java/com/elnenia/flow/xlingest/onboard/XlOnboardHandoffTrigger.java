/*
 * Decides when an XL-initialised table may be handed off to Ingest, and then makes the handoff
 * call. When an extract-load task finishes successfully, its table enters a shared pending map
 * keyed by table, recording the time it first became pending. tryHandoff runs right away and again
 * on each pollPendingHandoffs pass; it re-checks the Ingest status and the buffer row count before
 * calling handoff. Both static maps are shared across threads and are always cleared together
 * through clearPending. If the handoff call fails, the table is re-entered with its original start
 * time so later polls retry it.
 */
package com.elnenia.flow.xlingest.onboard;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.IXLMain;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.metrics.XlMetrics;
import com.elnenia.flow.xlingest.thread.ExtractLoadThread;
import com.elnenia.flow.xlingest.thread.TaskGroup;
import com.elnenia.flow.xlingest.thread.TaskThread;
import com.elnenia.flow.xlingest.web.IngestOnboardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * When an XL init table can be handed off, call Ingest {@code xl-handoff} once all XL slices are OK.
 */
public final class XlOnboardHandoffTrigger {

    private static final String INIT_MODE_XL = "xl";
    private static final String ONBOARD_ACTIVE = "active";
    private static final String ONBOARD_HANDOFF = "handoff";

    /** Max total wait for the buffer to settle before forcing handoff (3min). */
    static final long HANDOFF_MAX_BUFFER_WAIT_MS = 180_000L;
    /** Minimum wait after slices OK, and minimum time the buffer row count must stay unchanged. */
    static final long HANDOFF_BUFFER_QUIESCE_MS = 15_000L;
    /** Table -> time it first became pending handoff. */
    private static final ConcurrentHashMap<String, Long> pendingHandoffSince = new ConcurrentHashMap<>();
    /** Table -> {last observed buffer rows, time the count last changed}. */
    private static final ConcurrentHashMap<String, long[]> bufferWatch = new ConcurrentHashMap<>();

    private XlOnboardHandoffTrigger() {}

    /**
     * After an ExtractLoad task finishes successfully; check its table for handoff eligibility.
     */
    public static void maybeHandoffAfterSyncComplete(TaskThread task) {
        // Only extract-load tasks that finished successfully and reached the done stage can
        // complete an XL table; every other task is ignored.
        if (!(task instanceof ExtractLoadThread)) {
            return;
        }
        if (task.getTaskState() != TaskThread.TaskState.STATE_SUCCESS) {
            return;
        }
        if (task.getTaskStage() != TaskThread.TaskStage.STAGE_DONE) {
            return;
        }
        String table = task.getTable();
        if (table == null || table.length() == 0) {
            return;
        }
        if (!isEligibleForHandoff(table)) {
            return;
        }
        // putIfAbsent keeps the first pending time, so later task completions for the same table
        // do not restart the wait clock.
        pendingHandoffSince.putIfAbsent(table, System.currentTimeMillis());
        tryHandoff(table);
    }

    /**
     * Retry pending handoffs; tables no longer eligible are dropped.
     */
    public static void pollPendingHandoffs() {
        if (pendingHandoffSince.isEmpty()) {
            return;
        }
        // Iterates over a copy of the keys because tryHandoff and clearPending remove entries from
        // the map during the loop.
        for (String table : new ArrayList<String>(pendingHandoffSince.keySet())) {
            if (isEligibleForHandoff(table)) {
                tryHandoff(table);
            } else {
                clearPending(table);
            }
        }
    }

    static void tryHandoff(String table) {
        Long since = pendingHandoffSince.get(table);
        // A missing entry means another caller already cleared or handed off this table, so there
        // is nothing to do.
        if (since == null) {
            return;
        }
        HashMap<String, Object> status = IngestOnboardClient.getStatus(table);
        if (status != null) {
            String onboardState = (String) status.get("onboard_state");
            // If Ingest already reports active or handoff, the handoff has happened, so the table
            // is dropped from both maps without calling handoff again.
            if (ONBOARD_ACTIVE.equalsIgnoreCase(onboardState) || ONBOARD_HANDOFF.equalsIgnoreCase(onboardState)) {
                clearPending(table);
                return;
            }
        }
        long now = System.currentTimeMillis();
        long bufferRows = IngestOnboardClient.getBufferRowCount(status);
        long waitedMs = now - since;
        long stableForMs = observeBufferAndStableFor(table, bufferRows, now);
        // Waits for the buffer to settle. For example, a table pending for 20000 ms with 500 rows
        // unchanged for 10000 ms is deferred, and it proceeds once the count has been unchanged
        // for 15000 ms.
        if (shouldDeferHandoffForBuffer(bufferRows, waitedMs, stableForMs)) {
            return;
        }
        // Clears before the remote call with a conditional remove, so a concurrent caller that
        // loses the removal returns instead of triggering a second handoff.
        if (!pendingHandoffSince.remove(table, since)) {
            return;
        }
        bufferWatch.remove(table);
        Central.log(LogMessage.LOG_TYPE.INFO, "Info(XOB): All XL slices OK for " + table + " — triggering Ingest xl-handoff (buffer_rows=" + bufferRows + ", waited_ms=" + waitedMs + ", stable_ms=" + stableForMs + ")");
        boolean handedOff = IngestOnboardClient.handoff(table);
        XlMetrics.recordHandoff(handedOff);
        if (handedOff) {
            HashMap<String, Object> after = IngestOnboardClient.getStatus(table);
            String state = after == null ? null : (String) after.get("onboard_state");
            if (ONBOARD_ACTIVE.equalsIgnoreCase(state)) {
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(XOB): Ingest onboard_state=active for " + table);
            }
        } else {
            // On failure the table is re-queued with its original start time. The buffer watch was
            // cleared, though, so the stability timer restarts at zero unless the total wait has
            // already reached the maximum.
            pendingHandoffSince.putIfAbsent(table, since);
        }
    }

    /**
     * Returns true to keep waiting. At or past the maximum wait it never defers, and before the
     * quiesce time it always defers. With zero or fewer buffer rows it defers until the maximum,
     * so 0 rows at 60000 ms waits while 0 rows at 180000 ms proceeds. Otherwise it defers until
     * the count has stayed unchanged for the quiesce time.
     */
    static boolean shouldDeferHandoffForBuffer(long bufferRows, long waitedMs, long stableLowForMs) {
        if (waitedMs >= HANDOFF_MAX_BUFFER_WAIT_MS) {
            return false;
        }
        if (waitedMs < HANDOFF_BUFFER_QUIESCE_MS) {
            return true;
        }
        if (bufferRows <= 0) {
            return true;
        }
        return stableLowForMs < HANDOFF_BUFFER_QUIESCE_MS;
    }

    /**
     * The first observation seeds the entry with the current count and time and reports 0. A count
     * of 100 seen again 20000 ms later reports 20000, and a change to 120 resets the time and
     * reports 0. Each per-table array is locked so both fields change together.
     */
    static long observeBufferAndStableFor(String table, long bufferRows, long now) {
        long[] watch = bufferWatch.computeIfAbsent(table, k -> new long[]{bufferRows, now});
        synchronized (watch) {
            if (watch[0] != bufferRows) {
                watch[0] = bufferRows;
                watch[1] = now;
            }
            return now - watch[1];
        }
    }

    static void clearPending(String table) {
        pendingHandoffSince.remove(table);
        bufferWatch.remove(table);
    }

    /**
     * Checks, in order: no unfinished task on the table; every recorded slice OK; a table config
     * section with init_mode xl; an onboard_state of xl_pending or xl_running (a missing state
     * counts as none and fails); and no running task group.
     */
    static boolean isEligibleForHandoff(String table) {
        if (hasRunningTasksForTable(table)) {
            return false;
        }
        if (!allSlicesOk(table)) {
            return false;
        }
        ConfigManager ingestCm = ConfigFacade.getIngestConfig();
        Map<String, String> tabMap = ingestCm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, table);
        if (tabMap == null) {
            return false;
        }
        String initMode = tabMap.get("init_mode");
        if (initMode == null || !INIT_MODE_XL.equalsIgnoreCase(initMode)) {
            return false;
        }
        String onboardState = tabMap.get("onboard_state");
        if (onboardState == null) {
            onboardState = "none";
        }
        if (ONBOARD_ACTIVE.equalsIgnoreCase(onboardState) || ONBOARD_HANDOFF.equalsIgnoreCase(onboardState)) {
            return false;
        }
        if (!"xl_pending".equalsIgnoreCase(onboardState) && !"xl_running".equalsIgnoreCase(onboardState)) {
            return false;
        }
        // A table with no task group counts as idle.
        TaskGroup tg = IXLMain.getPool().getTaskGroup(table);
        return tg == null || !tg.isRunning();
    }

    static boolean hasRunningTasksForTable(String table) {
        for (TaskThread t : IXLMain.getPool().getCurrentTaskList()) {
            // A task in any stage other than done blocks handoff. The task that triggered the
            // check is already done, so it does not block itself.
            if (table.equals(t.getTable()) && t.getTaskStage() != TaskThread.TaskStage.STAGE_DONE) {
                return true;
            }
        }
        return false;
    }

    static boolean allSlicesOk(String table) {
        List<HashMap<String, Object>> slices = ConfigFacade.getResults().getTabSummary(table);
        // An absent or empty summary means no slices were recorded, and that is treated as not
        // ready rather than trivially OK.
        if (slices == null || slices.isEmpty()) {
            return false;
        }
        for (HashMap<String, Object> slice : slices) {
            String status = (String) slice.get("status");
            // The comparison is exact and case-sensitive, so a status of ok or a missing status
            // blocks handoff.
            if (status == null || !"OK".equals(status)) {
                return false;
            }
        }
        return true;
    }
}
