/*
 * Holds the process-wide configuration behind one lazily built instance. getConfig runs init once,
 * which does four things: it loads or creates the local settings file, loads Ingest's config.xml
 * from the Ingest home, starts the JSON results store and opens database access. All state sits in
 * static fields, so each accessor calls getConfig first to make sure init has run. Ingest's
 * config.xml has two views. ingestConfig is replaced only by a full loadIngestConfig, while
 * customerLogConfig is also swapped by reloadIngestConfigIfNewer whenever the file's modification
 * time advances. Slice plans go through writeSlicePlan into both the results store and the
 * per-table section of the local settings, which is then saved.
 */
package com.elnenia.flow.xlingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.AppHome;
import com.elnenia.flow.xlingest.db.DbAccess;
import com.elnenia.flow.xlingest.db.IXLResults;
import com.elnenia.flow.xlingest.db.IXLResultsJson;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.web.IXLService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

public class ConfigFacade {
	
	// Singleton pattern - our instance
	static ConfigFacade me = null;
	
	// The cached config for ingest.
	// Other objects usually call getIngestSetting() rather than reading this directly
	// NOTE: use the accessor method (below) here, since it might need to be refreshed/loaded on first access
	static ConfigManager ingestConfig;
	/**
	 * Second view of Ingest's config.xml that follows the file on disk through polling, while
	 * ingestConfig keeps the instance from the last full load.
	 */
	static volatile ConfigManager customerLogConfig;
	static ConfigManagerXml localConfig;
	/**
	 * Set once a load has been attempted against a real config.xml; while it is null, or the
	 * config is a dummy, polling does nothing.
	 */
	static volatile File ingestConfigFile;
	/**
	 * Modification time of config.xml that customerLogConfig reflects; the poll reloads only when
	 * the file's time is greater.
	 */
	static volatile long customerLogConfigMtime;
	static DbAccess db;
	static IXLResults results;
	/**
	 * Normalized absolute path, or null when no override was given, in which case home_dir from
	 * settings.xml is used.
	 */
	static volatile String givenIngestHome; // from --ingest.home

	// Everyone gets and uses the same instance of this
	public static ConfigFacade getConfig() {
		if (me == null) {
			me = new ConfigFacade();
			try {
				me.init();
			} catch (Throwable t) {
				me = null;
				throw t;
			}
		}
		return me;
	}

	public static void useIngestHome(Path dir) {
		// Must be called before the first getConfig to affect startup, since init reads the home
		// then; null clears the override. Example: ingest/../ingest2 run from /opt becomes
		// /opt/ingest2.
		givenIngestHome = (dir == null) ? null : dir.toAbsolutePath().normalize().toString();
	}

	static String ingestHome() {
		String given = givenIngestHome;
		// The override wins; otherwise home_dir, defaulting to ../ingest, is resolved through
		// AppHome.
		return (given != null) ? given : AppHome.resolve(savedHomeDir());
	}

	private static String savedHomeDir() {
		return localConfig.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				"home_dir", "../ingest");
	}

	static void warnIfHomeDirIsElsewhere() {
		String given = givenIngestHome;
		if (given == null) return;
		String saved = savedHomeDir();
		// Compares against the resolved saved value, not the raw string, so a relative home_dir
		// naming the same place gives no warning.
		if (!sameDirectory(given, AppHome.resolve(saved))) {
			Central.log(LogMessage.LOG_TYPE.WARNING, "Warn(CFD110): home_dir is " + saved + ", but --ingest.home is " + given + ". XL reads Ingest's config.xml under " + given);
		}
	}

	static boolean sameDirectory(String a, String b) {
		try {
			Path pa = Paths.get(a).toAbsolutePath().normalize();
			Path pb = Paths.get(b).toAbsolutePath().normalize();
			// Normalized paths are compared first, e.g. /a/b/../c equals /a/c; isSameFile then
			// catches links or aliases, and throws for a missing path, which yields false.
			return pa.equals(pb) || Files.isSameFile(pa, pb);
		} catch (IOException | InvalidPathException ex) {
			return false;
		}
	}
	
	// Load the config from disk, or create if missing (using defaults)
	private void init() {
		// First, local settings
		localConfig = new ConfigManagerXml(XlPaths.settings());
		try {
			localConfig.loadConfig();
		} catch (Exception ex) {
			// Load errors arrive wrapped, so the cause is what separates a missing file from a
			// malformed one; only the missing case is recovered.
			if (ex.getCause() instanceof FileNotFoundException) {
				// First time run, our config file may not exist yet - so handle this special case
				Central.log(LogMessage.LOG_TYPE.INFO, "Config file not found - creating it.");
				// configDefaults is a flat array of name, value pairs, hence the step of two, so
				// it must have even length.
				for (int i = 0; i < IXLService.configDefaults.length; i+=2) {
					localConfig.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, IXLService.configDefaults[i], IXLService.configDefaults[i+1]);
				}
				localConfig.saveConfig();
			} else {
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CFD104, "reading config file - " + ex.getMessage());
				// Any other failure is logged and propagates out of getConfig.
				throw ex;
			}
		}
		// --ingest.home wins over any value saved in settings.xml; warn if they disagree.
		warnIfHomeDirIsElsewhere();

		// Next, the Ingest config settings.
		// Ingest config file might not exist, if user hasnt run any Ingest jobs, etc., so handle that case here too
		loadIngestConfig();

		// Slice plans and sizing copies are all written to this one store.
		results = new IXLResultsJson(XlPaths.results());
		results.start();

		db = new DbAccess();
		try {
			// A database failure is only logged, so startup goes on and getDb may return an
			// instance whose init failed.
			db.init();
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SOP41, ex);
		}
	}

	/**
	 * Changes limits only: with a null column, slices is written but sliceCol and sliceCount keep
	 * their saved values.
	 */
	public synchronized void setTabSliceLimits(String tabName, boolean isPartition, List<String> limitValues,
			List<Long> limitCounts) {
		// No slice column -> sliceCol / sliceCount are not touched in settings.xml.
		applySlicePlan(tabName, isPartition, null, limitValues, limitCounts);
	}

	public synchronized void applySlicePlan(String tabName, boolean isPartition, String sliceCol,
			List<String> limitValues, List<Long> limitCounts) {
		applySlicePlan(tabName, isPartition, sliceCol, limitValues, limitCounts, null);
	}

	// Push a slice plan to the run results and the XL settings.
	// null sliceCol = plan doesn't carry a column: sliceCol / sliceCount aren't touched.
	// null prefixSize = per-table prefixSize not touched.
	public synchronized void applySlicePlan(String tabName, boolean isPartition, String sliceCol, List<String> limitValues, List<Long> limitCounts, Integer prefixSize) {
		// Synchronized on the facade instance, so concurrent plans don't interleave their settings
		// writes and save.
		writeSlicePlan(results, localConfig, tabName, isPartition, sliceCol, limitValues, limitCounts, prefixSize);
	}

	// Write a slice plan to the results store and the per-table slice params of the local settings.
	static void writeSlicePlan(IXLResults results, ConfigManager localConfig, String tabName, boolean isPartition,
			String sliceCol, List<String> limitValues, List<Long> limitCounts) {
		writeSlicePlan(results, localConfig, tabName, isPartition, sliceCol, limitValues, limitCounts, null);
	}

	/**
	 * Example: non-partition, sliceCol "id", limits [10, 20], counts [5, 7] gives slices "10 20",
	 * sliceCol "id" and sliceCount "2", the number of counts, not their sum. Non-partition with
	 * sliceCol "" and no limits is the unsliced case: results get nulls and all three params are
	 * reset.
	 */
	static void writeSlicePlan(IXLResults results, ConfigManager localConfig, String tabName, boolean isPartition,
			String sliceCol, List<String> limitValues, List<Long> limitCounts, Integer prefixSize) {
		// "No slices" plan: non-partition + sliceCol="" + empty limits
		boolean unsliced = (!isPartition && sliceCol != null && sliceCol.length() == 0
				&& (limitValues == null || limitValues.isEmpty()));

		// If unsliced, pass null lists to the results store
		List<String> resultsLimits = unsliced ? null : limitValues;
		List<Long> resultsCounts = unsliced ? null : limitCounts;
		// A partition plan is never unsliced, so its lists reach the results store as given, even
		// when empty.
		results.setTabSliceLimits(tabName, isPartition, resultsLimits, resultsCounts);

		// XL config (settings.xml): slice params
		if (unsliced) {
			// Clear all slice params
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "slices", "");
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "sliceCol", "");
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "sliceCount", "0");
		} else if (limitValues != null) {
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "slices", String.join(" ", limitValues));
		}
		if (!unsliced && sliceCol != null && sliceCol.length() > 0) {
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "sliceCol", sliceCol);
			// Null counts record a slice count of zero.
			int sliceCount = (limitCounts == null) ? 0 : limitCounts.size();
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "sliceCount", "" + sliceCount);
		}
		// Per-table prefix bucket count; skipped when null, leaving the per-table value untouched.
		if (prefixSize != null) {
			localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "prefixSize", Integer.toString(prefixSize));
		}

		// Saves the whole settings file on every call, even when no param was set.
		localConfig.saveConfig();
	}

	// Get a param from the actual Ingest config xml file (can be null if missing)
	public String getIngestSetting(String settingName, String def) {
		// Forces init so ingestConfig is set; unlike getIngestConfig, this never retries a
		// config.xml that was missing at startup.
		getConfig();
		return ingestConfig.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, settingName, def);
	}

	// Get a param from our own config - the local working config file
	public String getLocalSetting(String settingName, String def) {
		getConfig();
		return localConfig.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, settingName, def);
	}

	public void setLocalSetting(String settingName, String value) {
		getConfig();
		// Changes memory only; nothing reaches disk until a saveConfig call, such as the one after
		// a slice plan.
		localConfig.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, settingName, value);
	}

	/**
	 * Loads home/config/config.xml and on success publishes the new instance to every holder at
	 * once. On failure it keeps any previous real config. With no real config yet, a missing file
	 * installs a dummy and a broken file an empty XML config, and a broken-file error is then
	 * rethrown.
	 */
	void loadIngestConfig() {
		String home = ingestHome();
		ConfigManager previous = ingestConfig;

		File file = new File(home, "config/config.xml");
		try {
			// Built with installAsGlobal false so a failed parse is never installed globally;
			// setConfig installs it only after the load succeeds.
			ConfigManagerXml loaded = new ConfigManagerXml(file.getPath(), false);
			// Baseline the mtime before the parse, so a write that lands mid-parse still makes the next poll reload rather than be lost.
			long mtime = file.lastModified();
			loaded.loadConfig();

			ingestConfigFile = file;
			ingestConfig = loaded;
			customerLogConfig = loaded;
			customerLogConfigMtime = mtime;
			ConfigManager.setConfig(loaded);
			Central.setConfigManager(ingestConfig);

			// Some config settings are always pulled from our config
			String s = localConfig.getParam(ConfigManager.CONFIG_SECTION_MAIN , ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_LIC_CODE);
			// Reapplied after every load, so the license code from settings.xml overrides Ingest's
			// value, in memory only.
			ingestConfig.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_LIC_CODE, s);

		} catch (Exception ex) {
			// A dummy counts as no config, so a later load may replace it.
			boolean first = previous == null || previous instanceof ConfigManagerDummy;
			// A bad config.xml must never clobber a working one — keep the previous config, and only fall back if we have none.
			if (!first) {
				ingestConfig = previous;
				customerLogConfig = previous;
			}
			// A missing file when a real previous config exists is silent and keeps that config.
			if (ex.getCause() instanceof FileNotFoundException) {
				// First time run, Ingest config not yet set up - use a dummy config
				if (first) {
					Central.log(LogMessage.LOG_TYPE.INFO, "Ingest config file not found at " + new File(home).getAbsolutePath());
					ingestConfig = new ConfigManagerDummy();
					customerLogConfig = ingestConfig;
					Central.setConfigManager(ingestConfig);
				}
			} else {
				if (first) {
					// Need a usable instance to start up with; an empty ConfigManagerXml, can be overwritten/re-tried later.
					ingestConfigFile = file;
					ingestConfig = new ConfigManagerXml(file.getPath(), false);
					customerLogConfig = ingestConfig;
					// Baselines the mtime so the poll reparses only after the broken file changes.
					customerLogConfigMtime = file.lastModified();
					Central.setConfigManager(ingestConfig);
				}
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CFD105, "reading ingest file - " + ex.getMessage());
				// On startup this propagates out of init; on a retry from getIngestConfig it is
				// swallowed.
				throw ex;
			}
		}
	}

	// Polled loops call this once per iteration.
	public static void reloadIngestConfigIfNewer() {
		getConfig();
		File file = ingestConfigFile;
		// Nothing to poll until a real file was loaded; a dummy is upgraded only through
		// getIngestConfig.
		if (file == null || ingestConfig instanceof ConfigManagerDummy) return;
		long mtime = file.lastModified();
		// lastModified gives 0 for a missing or unreadable file, which keeps the current config.
		if (mtime == 0 || mtime <= customerLogConfigMtime) return;

		try {
			ConfigManagerXml loaded = new ConfigManagerXml(file.getPath(), false);
			// Only customerLogConfig moves to the new instance; ingestConfig, the global config
			// and Central keep the one from the last full load.
			loaded.loadConfig(false);
			customerLogConfig = loaded;
			customerLogConfigMtime = mtime;
		} catch (Exception ex) {
			// Bump the baseline so a broken file doesn't re-parse every single poll — the previous config stays in place.
			customerLogConfigMtime = mtime;
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CFD105, "re-reading ingest file - " + ex.getMessage());
		}
	}

	public static ConfigManager customerLogConfig() {
		// Reads the volatile once so the null check and the return see the same value; falls back
		// to ingestConfig before any load has set it.
		ConfigManager copy = customerLogConfig;
		return (copy != null) ? copy : ingestConfig;
	}

	public static ConfigManager getIngestConfig() {
		getConfig();
		if (ingestConfig instanceof ConfigManagerDummy) {
			ConfigManagerDummy cmd = (ConfigManagerDummy)ingestConfig;
			// Checks that the Ingest home exists, then retries the full load; if that fails,
			// ingestConfig stays a dummy or becomes the empty XML fallback.
			if (cmd.fileExists(ingestHome())) {
				// try to load the config now - may have been missing when we first started
				try {
					me.loadIngestConfig();
				} catch (Exception ignore) {
					// dont care, had a go, may still be corrupted
				}
			}
		}
		return ingestConfig;
	}

	public static ConfigManager getLocalConfig() {
		getConfig();
		return localConfig;
	}


	public static DbAccess getDb() {
		getConfig();
		return db;
	}

	public static IXLResults getResults() {
		getConfig();
		return results;
	}

	public static void copySizingResults(String tabName, TableStatistics stats) {
		// Unlike the getters, this does not call getConfig, so before init the copy is dropped
		// rather than starting everything up.
		if (me == null || results == null) return; // no results store set up
		results.copySizingResults(tabName, stats);
	}

	public static void copySlicePlanResults(String tabName, TableStatistics stats, String sliceCol, String sliceType) {
		// Same no-op before init as copySizingResults.
		if (me == null || results == null) return;
		results.copySlicePlanResults(tabName, stats, sliceCol, sliceType);
	}
}
