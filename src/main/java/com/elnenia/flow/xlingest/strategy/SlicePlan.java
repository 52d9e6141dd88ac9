/*
 * Holds a slice plan in final fields and checks candidate limits before use. One factory builds a
 * plan with null limits, which reports itself unsliced; the other builds a plan from the given
 * lists. validate is a separate static check that returns a reason string instead of throwing. It
 * compares integer limits numerically and checks string limits for uniqueness and for characters
 * unsafe in quoted bounds.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.TableStatistics;

import java.util.List;

/**
 * A computed slice plan: slice column, limits, per-slice counts and prefix size.
 * Limits are kept as strings.
 */
public final class SlicePlan {

    private final String column;
    private final List<String> limits;
    private final List<Long> counts;
    private final int prefixSize;

    /**
     * Stores the lists as passed, without copying, so later changes to them show through the
     * getters.
     */
    private SlicePlan(String column, List<String> limits, List<Long> counts, int prefixSize) {
        this.column = column;
        this.limits = limits;
        this.counts = counts;
        this.prefixSize = prefixSize;
    }

    /** Plan for a table that is not sliced. */
    public static SlicePlan unsliced() {
        // Has an empty column name and null lists; isUnsliced is true for this plan and for any
        // plan built with null limits.
        return new SlicePlan("", null, null, 0);
    }

    public static SlicePlan of(String column, List<String> limits, List<Long> counts, int prefixSize) {
        return new SlicePlan(column, limits, counts, prefixSize);
    }

    /**
     * Rejects a degenerate plan: mismatched counts, non-increasing integer limits, or duplicate or
     * unsafe string limits.
     *
     * @return a reason the plan is unsafe for its column type, or null if it is safe to slice.
     */
    public static String validate(TableStatistics.ColumnType type, List<String> limits, List<Long> counts) {
        // Null or a single limit needs no checks and passes.
        if (limits == null || limits.size() < 2) {
            return null; /* unsliced single slice, nothing to order */
        }
        // N limits bound N-1 slices, so four limits need three counts; null counts skip this
        // check.
        if (counts != null && counts.size() != limits.size() - 1) {
            return "Slice plan has " + counts.size() + " counts for " + (limits.size() - 1) + " slices";
        }
        // For example, with limits 10, 20, 20, 5 only 10, 20 and 20 are checked, so the repeated
        // 20 is rejected while the final 5 is never compared.
        int bounded = limits.size() - 1; /* the last limit is not checked */
        if (type == TableStatistics.ColumnType.INTEGER) {
            java.math.BigInteger prev = null;
            for (int inx = 0; inx < bounded; inx++) {
                java.math.BigInteger cur;
                try {
                    // Parsed as a BigInteger after trimming, so limits beyond the long range are
                    // accepted and compared exactly.
                    cur = new java.math.BigInteger(limits.get(inx).trim());
                } catch (NumberFormatException notNumeric) {
                    return "Slice limit '" + limits.get(inx) + "' is not an integer";
                }
                if (prev != null && cur.compareTo(prev) <= 0) {
                    return "Slice limits are not increasing at '" + limits.get(inx) + "'";
                }
                prev = cur;
            }
        } else {
            // String limits are not checked for order, only for unsafe characters and exact
            // duplicates.
            java.util.Set<String> seen = new java.util.HashSet<String>();
            for (int inx = 0; inx < bounded; inx++) {
                String limit = limits.get(inx);
                String unsafe = unsafeCharLimitReason(limit);
                if (unsafe != null) {
                    return unsafe;
                }
                if (!seen.add(limit)) {
                    return "Slice limit '" + limit + "' appears more than once";
                }
            }
        }
        return null;
    }

    /**
     * Why a string slice limit cannot be used as a quoted slice bound, or null when it is safe.
     */
    private static String unsafeCharLimitReason(String limit) {
        if (limit == null || limit.isEmpty()) {
            return "Slice limit is empty";
        }
        for (int inx = 0; inx < limit.length(); inx++) {
            // Rejects whitespace, Unicode space characters, control characters, single quotes and
            // backslashes anywhere in the limit.
            char c = limit.charAt(inx);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)
                    || c == '\'' || c == '\\') {
                return "Slice limit contains a character that cannot be used in a slice bound"
                        + " (whitespace, quote, backslash or control character)";
            }
        }
        return null;
    }

    public boolean isUnsliced() {
        return limits == null;
    }

    public String getColumn() {
        return column;
    }

    public List<String> getLimits() {
        return limits;
    }

    public List<Long> getCounts() {
        return counts;
    }

    public int getPrefixSize() {
        return prefixSize;
    }
}
