/*
 * Publishes XL Ingest metrics through a Prometheus registry owned by a lazily created singleton.
 * Most gauges are pushed through the static setters, and the callback gauges read disk, JVM and
 * spool figures at scrape time. The constructor registers every metric, creates each known label
 * combination, and only then restores the persisted counters and timestamps from a properties
 * file. A daemon thread rewrites that file every 30 seconds and a shutdown hook does a final save.
 * forEachPersistedCounter is the single list of persisted keys that both loading and saving walk.
 */
package com.elnenia.flow.xlingest.metrics;

import com.elnenia.flow.common.custlog.CustomerLogMetrics;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.Build;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.main.Central;

import io.prometheus.metrics.core.datapoints.CounterDataPoint;
import io.prometheus.metrics.core.datapoints.DistributionDataPoint;
import io.prometheus.metrics.core.datapoints.GaugeDataPoint;
import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * XL Ingest metrics (flow_xl_*).
 *
 * Most values are gauges or callbacks computed at scrape time. The cumulative Counters (records
 * transferred, records loaded, completed tasks, handoffs, connection errors) and the last
 * extract/load timestamps are persisted to a .properties file every SAVE_INTERVAL_SECONDS and
 * restored on the next startup. If the file is missing or unreadable the values simply start at
 * zero: persistence is best-effort, never a reason to take the process down.
 *
 * The static recordXxx/setXxx methods are the call sites used by the rest of XL Ingest; they all
 * reach the process-wide instance.
 */
public class XlMetrics {

	// Slice durations observed into the slice histogram, by phase.
	public static final String PHASE_EXTRACT = "extract";
	public static final String PHASE_WAIT    = "wait";
	public static final String PHASE_LOAD    = "load";

	// flow_xl_completed_tasks and flow_xl_handoffs outcome labels.
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILED  = "failed";

	// flow_xl_completed_tasks task-type labels.
	public static final String TYPE_SYNC    = "sync";
	public static final String TYPE_COMPARE = "compare";
	public static final String TYPE_COUNT   = "count";
	public static final String TYPE_SLICE   = "slice";
	public static final String TYPE_OTHER   = "other";

	// flow_xl_completed_tasks failure-stage labels. "none" is the stage label on a successful completion.
	public static final String STAGE_NONE        = "none";
	public static final String STAGE_SOURCE      = "source";
	public static final String STAGE_DESTINATION = "destination";
	public static final String STAGE_POST        = "post";

	// flow_xl_connection_errors endpoint labels - which of a task's two JDBC endpoints the failing
	// connection belonged to.
	public static final String ENDPOINT_SOURCE      = "source";
	public static final String ENDPOINT_DESTINATION = "destination";

	// All task-type labels, used to (a) pre-initialise every completed-tasks series so each label set
	// exists from the first scrape, and (b) serialise counter values into the properties file.
	private static final String[] TASK_TYPES = { TYPE_SYNC, TYPE_COMPARE, TYPE_COUNT, TYPE_SLICE, TYPE_OTHER };

	// Only meaningful on failed rows; "none" never appears as a failure stage.
	private static final String[] FAILURE_STAGES = { STAGE_SOURCE, STAGE_DESTINATION, STAGE_POST };

	/**
	 * Minimum gap between recursive walks of the spool directory; scrapes inside this window reuse
	 * the last total.
	 */
	private static final long SPOOL_SCAN_INTERVAL_MS = 30_000L;

	// How often the persisted values are saved to the metrics file.
	private static final long SAVE_INTERVAL_SECONDS = 30L;

	// Persisted alongside the counters: when a slice extract/load last finished.
	private static final String KEY_LAST_EXTRACT = "last_extract_timestamp_seconds";
	private static final String KEY_LAST_LOAD    = "last_load_timestamp_seconds";

	/**
	 * Read once by the constructor and rewritten whole by savePersisted through a ".tmp" sibling.
	 */
	private final File                      metricsFile;
	/**
	 * A registry owned by this instance rather than a shared default, so an instance built
	 * directly keeps its metrics separate from the singleton's.
	 */
	private final PrometheusRegistry        registry;

	private final Gauge activeSrcSessions;
	private final Gauge activeDstSessions;
	private final Gauge taskQueueLength;
	private final Gauge configuredSrcSessions;
	private final Gauge configuredDstSessions;
	private final Histogram sliceDurationSeconds;
	private final Counter completedTasksTotal;
	private final Counter handoffsTotal;
	private final Gauge dstQueuedTasks;
	private final Counter recordsTransferredTotal;
	private final Counter recordsLoadedTotal;
	private final Gauge lastExtractTimestamp;
	private final Gauge lastLoadTimestamp;
	private final Counter connectionErrorsTotal;

	/**
	 * Written by the scrape callback. spoolScannedAt starting at 0 makes the first scrape always
	 * scan, because now - 0 exceeds the interval.
	 */
	private volatile long spoolBytes     = 0L;
	private volatile long spoolScannedAt = 0L;

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialisation
	 * guarantees that happens only once. Because it passes scheduleSaves = true, that first call
	 * also starts the save thread and registers the shutdown hook.
	 */
	private static final class Holder {
		static final XlMetrics INSTANCE = new XlMetrics(new File(XlPaths.metrics()), true);
	}

	/**
	 * @param metricsFile where the persisted values are stored
	 * @param scheduleSaves whether to start the periodic save and the shutdown flush
	 */
	XlMetrics(File metricsFile, boolean scheduleSaves) {
		// The order below matters: metrics are registered, then every known label set is created,
		// then loadPersisted increments those series, and saving starts last so no save runs
		// before the restore.
		this.metricsFile = metricsFile;
		this.registry = new PrometheusRegistry();

		this.activeSrcSessions = Gauge.builder()
				.name("flow_xl_active_src_sessions")
				.help("XL Ingest source extraction tasks currently running")
				.register(registry);

		this.activeDstSessions = Gauge.builder()
				.name("flow_xl_active_dst_sessions")
				.help("XL Ingest destination load tasks currently running")
				.register(registry);

		this.taskQueueLength = Gauge.builder()
				.name("flow_xl_task_queue_length")
				.help("XL Ingest tasks waiting to run")
				.register(registry);

		this.configuredSrcSessions = Gauge.builder()
				.name("flow_xl_configured_src_sessions")
				.help("Configured maximum concurrent source sessions (src_sessions)")
				.register(registry);

		this.configuredDstSessions = Gauge.builder()
				.name("flow_xl_configured_dst_sessions")
				.help("Configured maximum concurrent destination sessions (dst_sessions)")
				.register(registry);

		// Buckets span 1 second to 2 hours.
		this.sliceDurationSeconds = Histogram.builder()
				.name("flow_xl_slice_duration_seconds")
				.help("Per-slice duration by phase (extract, wait, load)")
				.labelNames("phase")
				.classicUpperBounds(1, 5, 10, 30, 60, 120, 300, 600, 1800, 3600, 7200)
				.register(registry);

		// Pre-initialised below with 5 task types × (1 success stage + 3 failure stages) = 20
		// series.
		this.completedTasksTotal = Counter.builder()
				.name("flow_xl_completed_tasks")
				.help("XL Ingest tasks finished, by outcome, task type and failing stage")
				.labelNames("status", "type", "stage")
				.register(registry);

		this.handoffsTotal = Counter.builder()
				.name("flow_xl_handoffs")
				.help("XL to Ingest handoff calls, by outcome (success, failed)")
				.labelNames("status")
				.register(registry);

		this.dstQueuedTasks = Gauge.builder()
				.name("flow_xl_dst_queued_tasks")
				.help("Extracted slices waiting for a destination session")
				.register(registry);

		// Counters below are persisted (see the class docs).
		this.recordsTransferredTotal = Counter.builder()
				.name("flow_xl_records_transferred")
				.help("Rows extracted from the source")
				.register(registry);

		this.recordsLoadedTotal = Counter.builder()
				.name("flow_xl_records_loaded")
				.help("Rows inserted or deleted in the destination by slice loads")
				.register(registry);

		// Last time a slice extract / load finished.
		this.lastExtractTimestamp = Gauge.builder()
				.name("flow_xl_last_extract_timestamp_seconds")
				.help("Unix time the most recent slice extract finished (0 if none yet)")
				.register(registry);

		this.lastLoadTimestamp = Gauge.builder()
				.name("flow_xl_last_load_timestamp_seconds")
				.help("Unix time the most recent slice load finished (0 if none yet)")
				.register(registry);

		this.connectionErrorsTotal = Counter.builder()
				.name("flow_xl_connection_errors")
				.help("Failed JDBC connection attempts, by endpoint (source, destination)")
				.labelNames("endpoint")
				.register(registry);

		// spoolVolume() falls back to the XL root when the spool dir does not exist yet.
		GaugeWithCallback.builder()
				.name("flow_xl_disk_free_bytes")
				.help("Free disk space on the volume holding the XL spool directory")
				.callback(callback -> callback.call(spoolVolume().getFreeSpace()))
				.register(registry);

		GaugeWithCallback.builder()
				.name("flow_xl_spool_disk_usage_bytes")
				.help("Disk space used by XL spool files (refreshed at most every 30s)")
				.callback(callback -> callback.call(cachedSpoolBytes()))
				.register(registry);

		GaugeWithCallback.builder()
				.name("flow_xl_jvm_heap_used_bytes")
				.help("XL Ingest JVM heap memory in use")
				.callback(callback -> {
					Runtime rt = Runtime.getRuntime();
					// Used heap is the allocated heap minus its free part: 512 MB total with 200
					// MB free reports 312 MB.
					callback.call(rt.totalMemory() - rt.freeMemory());
				})
				.register(registry);

		GaugeWithCallback.builder()
				.name("flow_xl_jvm_threads_active")
				.help("Live threads in the XL Ingest JVM")
				.callback(callback -> callback.call(ManagementFactory.getThreadMXBean().getThreadCount()))
				.register(registry);

		// Collection time per collector is cumulative; collectors named "Old" or "Mark" count as old.
		GaugeWithCallback.builder()
				.name("flow_xl_jvm_gc_pause_seconds")
				.help("Cumulative XL Ingest JVM GC pause time in seconds")
				.labelNames("gc_type")
				.callback(callback -> {
					double young = 0;
					double old   = 0;
					// Collectors are split by a substring of their name, and their cumulative
					// milliseconds are turned into seconds, so 2500 ms adds 2.5 to that bucket.
					for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
						if (gc.getName().contains("Old") || gc.getName().contains("Mark")) {
							old += gc.getCollectionTime() / 1000.0;
						} else {
							young += gc.getCollectionTime() / 1000.0;
						}
					}
					callback.call(young, "young");
					callback.call(old, "old");
				})
				.register(registry);

		// Process-level CPU, not host-level; a negative (unavailable) reading reports as 0.
		GaugeWithCallback.builder()
				.name("flow_xl_process_cpu_usage_ratio")
				.help("XL Ingest process CPU utilization 0.0 to 1.0")
				.callback(callback -> {
					double ratio     = 0;
					OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
					if (os instanceof com.sun.management.OperatingSystemMXBean) {
						double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
						// Clamps the reading into 0..1: an unavailable -1 reports as 0, and
						// anything above 1.0 reports as 1.0.
						ratio = load >= 0 ? Math.min(load, 1.0) : 0;
					}
					callback.call(ratio);
				})
				.register(registry);

		GaugeWithCallback.builder()
				.name("flow_xl_uptime_seconds")
				.help("Seconds since the XL Ingest JVM started")
				.callback(callback -> callback.call(ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0))
				.register(registry);

		CustomerLogMetrics.register(registry);

		// Value 1, version as a label - the standard _info idiom.
		String version = Build.getInstance().getVersion();
		// If Build reports a null or empty version, the label becomes "unknown"; the value stays
		// 1.0.
		Gauge.builder()
				.name("flow_xl_instance_details")
				.help("Static info about this XL Ingest instance")
				.labelNames("xl_version")
				.register(registry)
				.labelValues(version != null && !version.isEmpty() ? version : "unknown")
				.set(1.0);

		// Calling labelValues without observing creates each phase series, so all three appear
		// with zero counts from the first scrape.
		sliceDurationSeconds.labelValues(PHASE_EXTRACT);
		sliceDurationSeconds.labelValues(PHASE_WAIT);
		sliceDurationSeconds.labelValues(PHASE_LOAD);

		// Creates the success row with stage "none" and one failed row per failure stage for every
		// task type, which also provides the series that loadPersisted and savePersisted address.
		for (String taskType : TASK_TYPES) {
			completedTasksTotal.labelValues(STATUS_SUCCESS, taskType, STAGE_NONE);
			for (String stage : FAILURE_STAGES) {
				completedTasksTotal.labelValues(STATUS_FAILED, taskType, stage);
			}
		}

		handoffsTotal.labelValues(STATUS_SUCCESS);
		handoffsTotal.labelValues(STATUS_FAILED);

		connectionErrorsTotal.labelValues(ENDPOINT_SOURCE);
		connectionErrorsTotal.labelValues(ENDPOINT_DESTINATION);

		// Restore persisted values once all label sets exist.
		loadPersisted();

		// With scheduleSaves false, persisted values are still loaded, but nothing saves them
		// unless savePersisted is called directly.
		if (scheduleSaves) {
			// A daemon thread so the saver never keeps the JVM alive; the shutdown hook below
			// covers the final write instead.
			ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "xl-metrics-save");
				t.setDaemon(true);
				return t;
			});
			// Periodic saves on a daemon thread, plus a final save on shutdown.
			saver.scheduleAtFixedRate(this::savePersisted,
					SAVE_INTERVAL_SECONDS, SAVE_INTERVAL_SECONDS, TimeUnit.SECONDS);
			Runtime.getRuntime().addShutdownHook(
					new Thread(this::savePersisted, "xl-metrics-flush"));
		}
	}

	// =========================================================================
	// Counter persistence
	// =========================================================================

	/**
	 * Passes every persisted counter data point to action, together with its key in the metrics file.
	 */
	private void forEachPersistedCounter(BiConsumer<String, CounterDataPoint> action) {
		// Each key names a line in the metrics file; the same walk drives loading and saving, so
		// adding a counter here persists it in both directions.
		action.accept("records_transferred", recordsTransferredTotal);
		action.accept("records_loaded",      recordsLoadedTotal);
		for (String taskType : TASK_TYPES) {
			action.accept(taskKey(STATUS_SUCCESS, taskType, STAGE_NONE),
					completedTasksTotal.labelValues(STATUS_SUCCESS, taskType, STAGE_NONE));
			for (String stage : FAILURE_STAGES) {
				action.accept(taskKey(STATUS_FAILED, taskType, stage),
						completedTasksTotal.labelValues(STATUS_FAILED, taskType, stage));
			}
			action.accept(taskKey(STATUS_FAILED, taskType, STAGE_NONE),
					completedTasksTotal.labelValues(STATUS_FAILED, taskType, STAGE_NONE));
		}
		action.accept("handoffs.success", handoffsTotal.labelValues(STATUS_SUCCESS));
		action.accept("handoffs.failed",  handoffsTotal.labelValues(STATUS_FAILED));
		action.accept("connection_errors.source",
				connectionErrorsTotal.labelValues(ENDPOINT_SOURCE));
		action.accept("connection_errors.destination",
				connectionErrorsTotal.labelValues(ENDPOINT_DESTINATION));
	}

	/**
	 * Builds keys such as "completed_tasks.failed.sync.source" or
	 * "completed_tasks.success.count.none".
	 */
	private static String taskKey(String status, String taskType, String stage) {
		return "completed_tasks." + status + "." + taskType + "." + stage;
	}

	/**
	 * Restores counter values from the metrics file. A missing or unreadable file leaves everything
	 * at zero; a single malformed value leaves just that value at zero.
	 */
	private void loadPersisted() {
		// With no file, every counter and timestamp stays at zero.
		if (!metricsFile.exists()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(metricsFile)) {
			props.load(in);
		} catch (IOException | IllegalArgumentException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING,
					"Warning(XLM01): Failed to load metrics from " + metricsFile + ": " + ex.getMessage());
			return;
		}
		// The counters were just created at zero, so one increment restores the stored total. Only
		// positive values are applied, because counters only go up; a missing, zero or malformed
		// entry leaves that counter at zero.
		forEachPersistedCounter((key, counter) -> {
			long value = parseLong(props.getProperty(key));
			if (value > 0) {
				counter.inc(value);
			}
		});
		// parseDouble turns a missing or invalid entry into 0, matching the gauge's "none yet"
		// value.
		lastExtractTimestamp.set(parseDouble(props.getProperty(KEY_LAST_EXTRACT)));
		lastLoadTimestamp.set(parseDouble(props.getProperty(KEY_LAST_LOAD)));
		Central.log(LogMessage.LOG_TYPE.INFO,
				"Restored metrics from " + metricsFile
				+ ": records_transferred=" + (long) recordsTransferredTotal.get()
				+ ", records_loaded=" + (long) recordsLoadedTotal.get());
	}

	/**
	 * Persists current values to the metrics file, written to a sibling temp file first and then
	 * moved over the target so a crash mid-write never leaves a half-written file behind.
	 */
	synchronized void savePersisted() {
		// Synchronized so the periodic save and the shutdown flush never write the temp file at
		// the same time.
		Properties props = new Properties();
		// Counter values are doubles and are stored truncated to whole numbers.
		forEachPersistedCounter((key, counter) -> props.setProperty(key, Long.toString((long) counter.get())));
		props.setProperty(KEY_LAST_EXTRACT, Double.toString(lastExtractTimestamp.get()));
		props.setProperty(KEY_LAST_LOAD, Double.toString(lastLoadTimestamp.get()));
		// The temp file sits next to the target, so the move stays within one directory. If the
		// filesystem refuses an atomic move, the IOException is logged and the old file is left in
		// place.
		File tmpFile = new File(metricsFile.getPath() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmpFile)) {
				props.store(out, "XL Ingest metrics - persisted counters");
			}
			Files.move(tmpFile.toPath(), metricsFile.toPath(),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING,
					"Warning(XLM02): Failed to save metrics to " + metricsFile + ": " + ex.getMessage());
		}
	}

	/**
	 * Missing or non-integer text becomes 0; surrounding spaces are trimmed, so " 42 " gives 42
	 * but "4.2" gives 0.
	 */
	private static long parseLong(String value) {
		if (value == null) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	private static double parseDouble(String value) {
		if (value == null) {
			return 0.0;
		}
		try {
			double d = Double.parseDouble(value.trim());
			// Only finite positive values are kept: "-5", "Infinity" and "NaN" (which fails d > 0)
			// all become 0.0.
			return d > 0 && !Double.isInfinite(d) ? d : 0.0;
		} catch (NumberFormatException ex) {
			return 0.0;
		}
	}

	// =========================================================================
	// Filesystem
	// =========================================================================

	private static File spoolVolume() {
		// Free space is a property of the whole volume, so when the spool directory is missing,
		// the root directory gives the same figure as long as it is on that volume.
		File spool = new File(XlPaths.spool());
		return spool.exists() ? spool : new File(XlPaths.root());
	}

	private long cachedSpoolBytes() {
		long now = System.currentTimeMillis();
		// With a scan at 100000 ms, a scrape at 125000 (25000 apart) reuses the cached total and a
		// scrape at 130000 rescans.
		if (now - spoolScannedAt >= SPOOL_SCAN_INTERVAL_MS) {
			spoolBytes     = sizeOf(new File(XlPaths.spool()));
			spoolScannedAt = now;
		}
		return spoolBytes;
	}

	/**
	 * Sums the lengths of regular files recursively. listFiles returns null for a plain file, a
	 * missing path or an unreadable directory, so a file contributes its length and the other two
	 * cases contribute 0.
	 */
	private static long sizeOf(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0L;
		}
		long total = 0L;
		for (File child : children) {
			total += sizeOf(child);
		}
		return total;
	}

	/**
	 * The first call builds the instance; see Holder.
	 */
	public static XlMetrics getInstance() {
		return Holder.INSTANCE;
	}

	public static PrometheusRegistry getRegistry() {
		return getInstance().registry;
	}

	// =========================================================================
	// Updaters (call sites - see class docs)
	// =========================================================================

	// Package-private access to this instance's own registry.
	PrometheusRegistry registry() {
		return registry;
	}

	public static void setActiveSrcSessions(int count) {
		getInstance().activeSrcSessions.set(count);
	}

	public static void setActiveDstSessions(int count) {
		getInstance().activeDstSessions.set(count);
	}

	public static void setTaskQueueLength(int count) {
		getInstance().taskQueueLength.set(count);
	}

	public static void setConfiguredSrcSessions(int limit) {
		getInstance().configuredSrcSessions.set(limit);
	}

	public static void setConfiguredDstSessions(int limit) {
		getInstance().configuredDstSessions.set(limit);
	}

	/**
	 * Negative durations are dropped. 1500 ms is observed as 1.5 s and falls into the 5-second
	 * bucket. Any phase string is accepted as the label value.
	 */
	public static void recordSliceDurationMillis(String phase, long millis) {
		if (millis < 0) {
			return;
		}
		getInstance().sliceDurationSeconds.labelValues(phase).observe(millis / 1000.0);
	}

	/**
	 * Records a finished task. "PC" counts as a success with stage="none"; any other state counts as
	 * a failure, labelled by its failing stage ("SF", "DF", "PF"; "none" otherwise).
	 *
	 * @param stageState task state after the phase
	 * @param taskType   the task's raw type
	 */
	public static void recordTaskCompleted(String stageState, String taskType) {
		// "PC" is the only success state; anything else, including null, counts as failed. For
		// example ("DF", "QComp") increments status failed, type compare, stage destination, and
		// null increments failed with stage "none".
		String status = "PC".equals(stageState) ? STATUS_SUCCESS : STATUS_FAILED;
		String typeLabel = taskTypeLabel(taskType);
		// A null string cannot be used in a switch, since it would throw NullPointerException, so
		// null is mapped to "" and reaches the default branch.
		String s = (stageState == null) ? "" : stageState;
		String stage;
		switch (s) {
			case "SF": stage = STAGE_SOURCE;      break;
			case "DF": stage = STAGE_DESTINATION; break;
			case "PF": stage = STAGE_POST;        break;
			default:   stage = STAGE_NONE;        break;
		}
		getInstance().completedTasksTotal.labelValues(status, typeLabel, stage).inc();
	}

	/**
	 * Maps a task's raw type onto the fixed TASK_TYPES vocabulary, defaulting to "other" so an
	 * unrecognised value can never introduce a new label value.
	 */
	private static String taskTypeLabel(String taskType) {
		if (taskType == null) {
			return TYPE_OTHER;
		}
		// Matching is exact and case-sensitive, so "sync" or "SYNC" becomes "other".
		switch (taskType) {
			case "Sync":  return TYPE_SYNC;
			case "QComp": return TYPE_COMPARE;
			case "Count": return TYPE_COUNT;
			case "Slice": return TYPE_SLICE;
			default:      return TYPE_OTHER;
		}
	}

	public static void setDstQueuedTasks(int count) {
		getInstance().dstQueuedTasks.set(count);
	}

	/**
	 * Zero or negative counts are ignored, because a counter can only increase.
	 */
	public static void recordRecordsTransferred(long rows) {
		if (rows > 0) {
			getInstance().recordsTransferredTotal.inc(rows);
		}
	}

	public static void recordRecordsLoaded(long rows) {
		if (rows > 0) {
			getInstance().recordsLoadedTotal.inc(rows);
		}
	}

	/**
	 * The argument is divided by 1000 to give seconds, so 1500 becomes 1.5.
	 */
	public static void setLastExtractTime(long epochMillis) {
		getInstance().lastExtractTimestamp.set(epochMillis / 1000.0);
	}

	public static void setLastLoadTime(long epochMillis) {
		getInstance().lastLoadTimestamp.set(epochMillis / 1000.0);
	}

	/**
	 * Counts a failed JDBC connection attempt for the given endpoint.
	 */
	public static void recordConnectionError(String endpoint) {
		// The caller's string is used as the label directly; only "source" and "destination" are
		// pre-created and persisted.
		getInstance().connectionErrorsTotal.labelValues(endpoint).inc();
	}

	/**
	 * Records one XL-to-Ingest handoff call by outcome.
	 */
	public static void recordHandoff(boolean succeeded) {
		// true counts as success and false as failed; both series exist from construction.
		getInstance().handoffsTotal.labelValues(succeeded ? STATUS_SUCCESS : STATUS_FAILED).inc();
	}
}
