/*
 * Holds process-wide static state: the active ConfigManager, the metadata driver, the license
 * manager and the extraction statistics, plus thin logging wrappers over FlowLogger. The metadata
 * driver is rebuilt through Factory whenever the configuration timestamp passes the last refresh,
 * so setConfigManager must run before getMetadatax. Free-license extraction totals are read from
 * the local configuration on first use, increased as records are extracted, and written back
 * encoded after each update, so they carry across restarts. The license description exists only
 * after getUpdatedLicenseDescription has run once.
 */
package com.elnenia.flow.xlingest.main;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.FileLogger;
import com.elnenia.flow.xlingest.driver.Metadata;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.util.LimitsEncoder;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Map;

/**
 * Class to be used as repository for central functions and variables, only static stuff
 */
public class Central
{
	/**
	 * Display limit used by get1stLine, counting the three-character ellipsis.
	 */
	private static final int MAX_MSG_LEN = 80;

	private static ConfigManager configManager = null; // configuration

	private static Metadata meta = null;   // message repository connection

	/**
	 * Configuration timestamp at the last metadata refresh; 0 forces a refresh on the first
	 * getMetadatax call.
	 */
	private static long metaTS = 0;        // metadata last refresh
	private static long commsTS = 0;        // comms last refresh

	private static LicenseManager licenseManager = null;

	private static StatisticChecker statsChecker = null;

	private static StatisticChecker getStatsChecker() {
		// Built lazily on first use. The stored encoded totals are decoded and become the starting
		// row and size counts, so counting continues from earlier runs.
		if(statsChecker == null) {
			ConfigManager cm = ConfigFacade.getLocalConfig();
			cm.loadConfig();
			String limits = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
					ConfigManager.CONFIG_SETTINGS_PROC_ID, "");
			log(LogMessage.LOG_TYPE.INFO, "Service ID: " + limits);
			LimitsEncoder.ValuesPair values = LimitsEncoder.decode(limits);
			statsChecker = new StatisticChecker(getLicenceManager(), values.rows, values.size);
			log(LogMessage.LOG_TYPE.INFO, "initialized service. " + statsChecker.getExtractedRows() + ":" + statsChecker.getExtractedSize());
		}
		return statsChecker;
	}

	public static void verifyRowsLimits(long rows) throws LimitsException{
		getStatsChecker().verifyLimits(rows);
	}

	public static void addAndVerifyRecStats(long count, int size){

		// Only free licenses are counted. getCurrentLicenseDescription returns null until
		// getUpdatedLicenseDescription has run, so that call must come first.
		if(!getLicenceManager().getCurrentLicenseDescription().isFree()) {
			return;
		}

		getStatsChecker().addAndVerifyRecStats(count, size);

		long extractedRows = getStatsChecker().getExtractedRows();
		long extractedBytes = getStatsChecker().getExtractedSize();
		log(LogMessage.LOG_TYPE.INFO, "Extracted rows : " + extractedRows + " with total size : " + (extractedBytes == 0 ? "<unknown>" : extractedBytes));

		// The new totals are encoded and saved to the local config, where getStatsChecker reads
		// them back on the next start.
		String encoded = LimitsEncoder.encode(extractedRows, extractedBytes);
		log(LogMessage.LOG_TYPE.INFO, "Encoded : " + encoded);

		ConfigManager cm = ConfigFacade.getLocalConfig();
		cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_PROC_ID, encoded);
		cm.saveConfig();
    }

	private static LicenseManager getLicenceManager(){
		if(licenseManager == null) {
			// The calendar is captured once here, so license expiry is judged against the moment
			// this manager was created.
			licenseManager = new LicenseManager(Calendar.getInstance());
		}
		return licenseManager;
	}

	public static LicenseDescription getUpdatedLicenseDescription() {
		LicenseManager licManager = getLicenceManager();
		String key = ConfigFacade.getConfig().getLocalSetting("key",
				"");
		return licManager.updateLicenseForKey(key);
	}

	public static LicenseDescription getCurrentLicenseDescription() {
		return getLicenceManager().getCurrentLicenseDescription();
	}

	public static void setLoggable(Loggable l) {
		FlowLogger.setLoggable(l);
	}

	public static void setErrorLoggable(Loggable l) {
		FlowLogger.setErrorLoggable(l);
	}

	public static Loggable getLoggable() {
		return FlowLogger.getLoggable();
	}

	public static void setConfigManager(ConfigManager cm) {
		configManager = cm;
	}

	public static ConfigManager getConfigManager() {
		return configManager;
	}

	public static void setMetadata(Metadata m) {
		meta = m;
	}

	public static Metadata getMetadatax() {
		// refresh metadata
		if(getConfigManager().getTimestamp() > metaTS) {
			// Runs only when the configuration timestamp is newer than metaTS, so an unchanged
			// configuration keeps the existing driver.
			refreshMetaDriver();
			metaTS = getConfigManager().getTimestamp();
		}
		return meta;
	}

	/**
	 * Refreshes metadata driver from the configuration
	 */
	private static void refreshMetaDriver() {
		Map<String, String> map = getConfigManager().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA);
		if(map != null) {
			// This local variable shadows the static field. setMetadata stores whatever Factory
			// returns, including null, while a thrown exception leaves the previous driver in
			// place.
			Metadata meta = null;
			try {
				meta =  (Metadata)Factory.getDriver(Factory.DRIVER_METADATA, ((String)map.get(ConfigManager.CONFIG_PARAM_TYPE)));
				setMetadata(meta);
			} catch(Exception ex) {
				Central.log(LogMessage.LOG_TYPE.INFO, ex.getMessage());
			}
			if(meta != null) {
				// Params are applied only to a driver that was actually created.
				meta.setParams(map);
			}
		}
	}

	public static void log(LogMessage.LOG_TYPE type, String msg) {
		FlowLogger.log(type, msg);
	}

	public static void log(LogMessage.LOG_TYPE type, ErrorCode code) {
		FlowLogger.log(type, code);
	}

	public static void log(LogMessage.LOG_TYPE type, ErrorCode code, Object extra) {
		FlowLogger.log(type, code, extra);
	}

	public static void logRecoverable(LogMessage.LOG_TYPE type, ErrorCode code, Object extra) {
		FlowLogger.logRecoverable(type, code, extra);
	}

	public static void logRecoverable(LogMessage.LOG_TYPE type, String msg) {
		FlowLogger.logRecoverable(type, msg);
	}

	public static void log(ErrorCode code) {
		FlowLogger.log(code);
	}

	public static void log(ErrorCode code, Object extra) { FlowLogger.log(code, extra); }

	public static void logLocal(ErrorCode code, Object extra) {
		FlowLogger.logLocal(code, extra);
	}

	/**
	 * Console log - used to log initialization flow
	 *
	 * @param msg
	 */
	public static void conlog(String msg) {
		log(LogMessage.LOG_TYPE.INFO, msg);
	}

	public static void logException(Exception ex) {
		FlowLogger.logException(ex);
	}

	public static PrintWriter getWriter() {
		// Works only when the installed Loggable is a FileLogger; any other type throws
		// ClassCastException.
		return ((FileLogger)FlowLogger.getLoggable()).getLogOutput();
	}

	/**
	 * Returns first line of string and trims it to max display length
	 *
	 * @param s
	 * @return
	 */
	public static String get1stLine(String s)
	{
		// Trimming happens only when a newline is found. Example: a 100-character first line
		// becomes its first 77 characters plus "...", 80 characters in all.
		if (s == null) return "";
		int inx = s.indexOf("\n");
		if (inx != -1)
		{
			s = s.substring(0, inx).trim();
		}
		if (s.length() > MAX_MSG_LEN)
		{
			s = s.substring(0, MAX_MSG_LEN - 3) + "...";
		}
		return s;
	}

	public static String getSourceDateCol() {
		// Lowercased, and empty when no column is configured, which isExtractWithSrcDate treats as
		// off.
		String sourceDate = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "src_date", "").toLowerCase();
		return  sourceDate;
	}

	public static boolean isExtractWithSrcDate(MDTable tab){
			// True only when a source date column is configured and the table's xferType passes
			// ConfigTabList.isLoadTypePkeyHist or isLoadTypeInsert.
			return getSourceDateCol().length() > 0
					&& (ConfigTabList.isLoadTypePkeyHist(tab.xferType)
						|| ConfigTabList.isLoadTypeInsert(tab.xferType));
	}
}
