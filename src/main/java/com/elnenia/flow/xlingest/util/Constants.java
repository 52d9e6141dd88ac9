/*
 * Shared numeric multipliers, date-format patterns and placeholder values used in place of nulls.
 */
package com.elnenia.flow.xlingest.util;

public class Constants {
    /**
     * Durations in milliseconds are built by multiplication, e.g. PERIOD_MS_DAY = 1000 × 60 × 60 ×
     * 24 = 86,400,000.
     */
    public static final  long PERIOD_MS_SECOND = 1000;
    public static final  long PERIOD_MS_MINUTE = PERIOD_MS_SECOND * 60;
    public static final  long PERIOD_MS_HOUR = PERIOD_MS_MINUTE * 60;
    public static final  long PERIOD_MS_DAY = PERIOD_MS_HOUR * 24;
    public static final  long PERIOD_MS_WEEK = PERIOD_MS_DAY * 7;
    /**
     * These are decimal multipliers, so COUNT_G is 1,000,000,000 rather than a power of two.
     */
    public static final long COUNT_K = 1000;
    public static final long COUNT_M = COUNT_K * 1000;
    public static final long COUNT_G = COUNT_M * 1000;

    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String INGEST_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String INGEST_DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    public static final String INGEST_DATE_ONLY_FORMAT = "yyyy-MM-dd";

    /**
     * These placeholders combine into NULL_DATE_VALUE, which is "1900-01-01".
     */
    public static final String NULL_YYYY_VALUE = "1900";
    public static final String NULL_MM_VALUE = "01";
    public static final String NULL_DD_VALUE = "01";
    public static final String NULL_NUM_VALUE = "0";
    public static final String NULL_CHAR_VALUE = "_";
    public static final String NULL_DATE_VALUE = NULL_YYYY_VALUE + "-" +  NULL_MM_VALUE + "-" + NULL_DD_VALUE;
}
