/*
 * Holds the limits used when slicing tables. The three thresholds that decide the slice count are
 * volatile. They can be loaded from the main configuration section or reset to their defaults at
 * runtime. The remaining limits are plain static values.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigOptions;

public class StrategyConstants {

    public static final long DEFAULT_SLICER_RECS_THEN_SLICE = 500000;
    public static volatile long SLICER_RECS_THEN_SLICE = DEFAULT_SLICER_RECS_THEN_SLICE;

    public static final long DEFAULT_SLICER_SIZE_THEN_SLICE = 250000000;
    public static volatile long SLICER_SIZE_THEN_SLICE = DEFAULT_SLICER_SIZE_THEN_SLICE;

    public static final long DEFAULT_SLICER_DURATION_SEC_THEN_SLICE = 6000;
    /**
     * In seconds; calculateSlices scales it to microseconds to compare with the per-record
     * duration.
     */
    public static volatile long SLICER_DURATION_SEC_THEN_SLICE = DEFAULT_SLICER_DURATION_SEC_THEN_SLICE;

    public static final String AUTO_SLICING_NOT_POSSIBLE =
            "Auto slicing is not possible on this table. Please use Rule-based slicing.";

    public static long SLICER_MAX_SLICES = 10000;

    public static int SLICER_PICK_COLS = 5;

    public static int SLICER_PREFIX_COUNTS = 3;

    public static int SLICER_CARDINAL_FACTOR_IDEAL = 10;

    public static int SLICER_CARDINAL_FACTOR_MAX = 2500;

    public static int SLICER_CARDINAL_FACTOR_MIN = 2;

    public static int SLICER_MAX_STRING_PREFIX = 20;

    public static long SLICER_DURATION_ESTIMATE_ROWS = 1000;

    /**
     * A key that is missing, unparsable or not positive keeps the current value rather than the
     * default, so a bad entry leaves an earlier setting in place.
     */
    public static void loadFromConfig(ConfigManager cm){
        SLICER_RECS_THEN_SLICE = parseLong(cm, ConfigOptions.CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE, SLICER_RECS_THEN_SLICE);
        SLICER_SIZE_THEN_SLICE = parseLong(cm, ConfigOptions.CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE, SLICER_SIZE_THEN_SLICE);
        SLICER_DURATION_SEC_THEN_SLICE = parseLong(cm, ConfigOptions.CONFIG_SETTINGS_SLICER_DURATION_SEC_THEN_SLICE, SLICER_DURATION_SEC_THEN_SLICE);
    }

    /**
     * Keys other than the three threshold keys are ignored.
     */
    public static void resetSlicerThreshold(String key){
        if (ConfigOptions.CONFIG_SETTINGS_SLICER_RECS_THEN_SLICE.equals(key))
            SLICER_RECS_THEN_SLICE = DEFAULT_SLICER_RECS_THEN_SLICE;
        else if (ConfigOptions.CONFIG_SETTINGS_SLICER_SIZE_THEN_SLICE.equals(key))
            SLICER_SIZE_THEN_SLICE = DEFAULT_SLICER_SIZE_THEN_SLICE;
        else if (ConfigOptions.CONFIG_SETTINGS_SLICER_DURATION_SEC_THEN_SLICE.equals(key))
            SLICER_DURATION_SEC_THEN_SLICE = DEFAULT_SLICER_DURATION_SEC_THEN_SLICE;
    }

    private static long parseLong(ConfigManager cm, String key, long fallback){
        if (cm == null) return fallback;
        String s = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, key, "");
        if (s == null || s.length() == 0) return fallback;
        try {
            long v = Long.parseLong(s.trim());
            // Zero and negative values are rejected, so configuration alone never turns off a
            // threshold in calculateSlices.
            return v > 0 ? v : fallback;
        }
        catch (NumberFormatException ex){
            return fallback;
        }
    }
}
