/*
 * Plans slices on the first primary key column. It first rejects integer keys with a negative
 * minimum or a maximum beyond the signed 64-bit range. It then repeatedly sets a prefix size on
 * the statistics and asks the sliceable to determine slices, adjusting the prefix after each
 * failure. The outcome is reported only through the statistics: failureMessage is set on failure,
 * and every result is logged as an event.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;

public class SingleColumnPkSliceStrategy implements SlicePlanStrategy {

    @Override
    public void execute(Sliceable sliceable, TableStatistics stats) {
        // The first primary key entry is a column index, used to pick the slice column and its
        // type from the structure.
        stats.sliceColumnInx = stats.structure.primaryKeyList.get(0);
        MDColumn sliceColumn = stats.structure.columnList.get(stats.sliceColumnInx);
        TableStatistics.ColumnType type = sliceable.getColumnType(sliceColumn);

        if (type == TableStatistics.ColumnType.INTEGER && isNegativeMin(stats.minColValue)) {
            stats.failureMessage = "Cannot slice integer primary key " + sliceColumn.colName
                    + " because the minimum value is negative (" + stats.minColValue + ")";
            stats.logEvent(stats.failureMessage);
            return;
        }

        if (type == TableStatistics.ColumnType.INTEGER && exceedsLong(stats.maxColValue)) {
            stats.failureMessage = "Cannot slice integer primary key " + sliceColumn.colName
                    + " because the maximum value (" + stats.maxColValue + ") exceeds 9223372036854775807";
            stats.logEvent(stats.failureMessage);
            return;
        }

        // String columns need a prefix of at least one character, so a smaller computed prefix is
        // raised to 1.
        int prefixSize = SliceStrategy.getPrefixSize(sliceable, stats);
        if ((type == TableStatistics.ColumnType.VARCHAR || type == TableStatistics.ColumnType.TO_VARCHAR)
                && prefixSize < 1) {
            prefixSize = 1;
        }

        Exception lastFailure = null;
        boolean sliced = false;
        // Step the prefix until slicing succeeds (integers step down, strings step up). After the
        // first "too fine" failure the direction is reversed once to coarsen, skipping prefixes
        // already tried. Other errors keep stepping until coarsening has started.
        int step = (type == TableStatistics.ColumnType.INTEGER) ? -1 : 1;
        boolean crossed = false;
        int next = prefixSize;
        java.util.Set<Integer> tried = new java.util.HashSet<Integer>();
        // The loop stops after SLICER_PREFIX_COUNTS attempts or when the next prefix leaves the
        // valid range. Integer trace from 5: a generic error moves to 4; a too-fine error at 4
        // reverses to +1 and skips the tried 5 to reach 6; another generic error then stops the
        // loop.
        for (int inx = 0; inx < StrategyConstants.SLICER_PREFIX_COUNTS && prefixInRange(type, next); inx++) {
            // Written before each attempt, so after success stats.prefixSize holds the prefix that
            // worked.
            stats.prefixSize = next;
            tried.add(next);
            Central.log(LogMessage.LOG_TYPE.INFO,
                    "Info(SPS021): Slice column " + sliceColumn.colName + " of type " + type + " with prefix " + next);
            try {
                sliceable.determineSlices(stats);
                sliced = true;
                break;
            } catch (TaskThreadException e) {
                // Task errors propagate unchanged rather than counting as prefix failures. This
                // clause and the too-fine clause must stay ahead of the generic Exception clause.
                throw e;
            } catch (SrcDriver.PrefixTooFineException e) {
                lastFailure = e;
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SPS036): " + e);
                if (!crossed) { crossed = true; step = -step; } // only cross once to coarsen
                next = nextUntried(next, step, tried);
            } catch (Exception e) {
                lastFailure = e;
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SPS036): " + e);
                if (crossed) break; // already coarsening and it still failed; nothing to retry
                next = nextUntried(next, step, tried);
            }
        }

        if (!sliced) {
            // Uses the last exception's message, then its toString when the message is empty, and
            // a generic text when no attempt ran because the starting prefix was out of range.
            if (lastFailure != null && lastFailure.getMessage() != null && lastFailure.getMessage().length() > 0) {
                stats.failureMessage = lastFailure.getMessage();
            } else if (lastFailure != null) {
                stats.failureMessage = lastFailure.toString();
            } else {
                stats.failureMessage = "Failed to determine slices for column " + sliceColumn.colName;
            }
            stats.logEvent(stats.failureMessage);
        } else {
            stats.logEvent("Planned slices on column " + sliceColumn.colName + " prefix=" + stats.prefixSize);
        }
    }

    /**
     * String prefixes must be at least 1; other types accept 0 and up, with integer prefixes
     * capped at 18.
     */
    private static boolean prefixInRange(TableStatistics.ColumnType type, int prefix) {
        if (type == TableStatistics.ColumnType.VARCHAR || type == TableStatistics.ColumnType.TO_VARCHAR) {
            return prefix >= 1;
        }
        if (prefix < 0) {
            return false;
        }
        if (type == TableStatistics.ColumnType.INTEGER && prefix > 18) {
            return false;
        }
        return true;
    }

    /**
     * Skips prefixes already tried; for example, from 4 with step +1 and {4, 5} tried, it returns
     * 6.
     */
    private static int nextUntried(int prefix, int step, java.util.Set<Integer> tried) {
        int next = prefix + step;
        while (tried.contains(next)) {
            next += step;
        }
        return next;
    }

    // True when MAX does not fit in a signed 64-bit long.
    static boolean exceedsLong(String maxColValue) {
        if (maxColValue == null) {
            return false;
        }
        try {
            return new java.math.BigInteger(maxColValue.trim())
                    .compareTo(java.math.BigInteger.valueOf(Long.MAX_VALUE)) > 0;
        } catch (NumberFormatException notNumeric) {
            return false;
        }
    }

    // True when MIN is negative, including values below the long range.
    private static boolean isNegativeMin(String minColValue) {
        // A value that fits in a long is negative when below 0. Text too large to parse falls back
        // to a leading minus sign, so -99999999999999999999 counts as negative.
        if (minColValue == null) {
            return false;
        }
        try {
            return Long.parseLong(minColValue.trim()) < 0;
        } catch (NumberFormatException notInLongRange) {
            return minColValue.trim().startsWith("-");
        }
    }
}
