/*
 * Names and defaults of XL settings, kept as mutable statics except the per-table param names,
 * plus a helper that reads a setting string as a yes/no flag.
 */
package com.elnenia.flow.xlingest.config;

public class ConfigOptions {

	public static String CONFIG_SETTINGS_SRC_SESSIONS = "src_sessions";
	public static String CONFIG_SETTINGS_DST_SESSIONS = "dst_sessions";
	public static int CONFIG_SETTINGS_SRC_SESSIONS_DEFAULT = 2;
	public static int CONFIG_SETTINGS_DST_SESSIONS_DEFAULT = 2;
	public static String CONFIG_SETTINGS_SCHEDULE = "schedule";
	public static String CONFIG_SETTINGS_DST_DELETE = "dst_delete";
	public static String CONFIG_SETTINGS_SKIP_DISK_CHECK = "skip_disk_check";
	public static String CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE = "slicer_recs";
	public static String CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE = "slicer_size";
	public static String CONFIG_SETTINGS_SLICER_DURATION_SEC_THEN_SLICE = "slicer_duration";

	/**
	 * Per-table param names; slices is the same key writeSlicePlan writes.
	 */
	public static final String PARAM_TAB_QUERY = "where";
	public static final String PARAM_TAB_SLICE_COL = "col";
	public static final String PARAM_TAB_SLICE_VALUES = "slices";

	// Was it set to 1 (enabled), true, or some yes-like value
	public static boolean isEnabledSetting(String value) {
		// Null or empty is false; 1 matches exactly and true, Y and yes in any case, without
		// trimming, so " yes", "on" or "2" are false.
		if (value == null || value.isEmpty()) return false;
		return	value.equalsIgnoreCase("true") ||
				value.equals("1") ||
				value.equalsIgnoreCase("Y") ||
				value.equalsIgnoreCase("yes");
	}
}
