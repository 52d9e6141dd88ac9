/*
 * Plans how a source table is split into slices for extraction. execute reads the table's cached
 * TableStatistics and has the Sliceable fill in structure and sizing. It then computes a slice
 * count from record, size and duration thresholds. When more than one slice is needed, a
 * SlicePlanStrategy produces limits, which are completed, validated and turned into a SlicePlan.
 * The instance keeps that plan and any error message for its getters to read after execute, and
 * publish writes the statistics back to TableCache, including on most failure paths, so the cache
 * records the failure.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.TableCache;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStatistics.ColumnType;
import com.elnenia.flow.xlingest.config.TableStructure;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.main.Central;

import java.util.ArrayList;
import java.util.List;

public class SliceStrategy{

    private final String tabName;
    private final Sliceable sliceable;
    /**
     * Set on every failure path of execute and left untouched on success; execute never clears it,
     * so a reused instance keeps an earlier message.
     */
    private String errorMessage;
    /**
     * Stays null until copySliceInfo runs and is reset to null when validation fails; hasSlicePlan
     * and the plan getters test it.
     */
    private SlicePlan slicePlan;

    public SliceStrategy(String tabName, Sliceable sliceable){
        this.tabName = tabName;
        this.sliceable = sliceable;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage){
        this.errorMessage = errorMessage;
    }

    /**
     * Most failures are reported through errorMessage rather than thrown, but calls outside the
     * try, such as getTableSizing, can still throw.
     */
    public void execute() throws Exception{
        TableStatistics stats = (TableStatistics) TableCache.getInstance().asMap().get(tabName);
        // Works on a new TableStatistics or the result of copy(), and only publish puts an object
        // back into the cache.
        stats = stats == null ? new TableStatistics() : stats.copy();

        try {
            sliceable.populateTableStructure(tabName, stats);
        }
        catch(Exception ex){
            // An exception with no message falls back to toString, which at least names its class;
            // this path returns without publishing, so the cache entry is left as it was.
            this.setErrorMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            return;
        }

        if (stats.structure == null){
            setErrorMessage("No table statistics for " + tabName);
            return;
        }

        // Clears any failure left in the cached statistics so the checks below only see failures
        // raised in this run.
        stats.failureMessage = null;
        List<Integer> pk = stats.structure.primaryKeyList;
        // The first primary key column goes to getTableSizing, or null when there is no key or its
        // index lies outside columnList.
        MDColumn col = (pk != null && pk.size() > 0
                && stats.structure.columnList != null
                && pk.get(0) < stats.structure.columnList.size())
                ? stats.structure.columnList.get(pk.get(0)) : null;
        sliceable.getTableSizing(stats, col);

        if (stats.failureMessage != null) {
            setErrorMessage(stats.failureMessage);
            publish(stats);
            return;
        }

        ConfigFacade.copySizingResults(tabName, stats);
        calculateSlices(stats);

        if (stats.failureMessage != null) {
            setErrorMessage(stats.failureMessage);
            publish(stats);
            return;
        }

        // calculateSlices always leaves sliceCount set to 0, 1 or more; only above 1 is a plan
        // strategy chosen, otherwise the table goes down the unsliced path below.
        if (stats.sliceCount != null && stats.sliceCount > 1) {
            SlicePlanStrategy sliceStrategy = select(stats, sliceable);
            if (sliceStrategy == null) {
                // No strategy fits, for example a composite key or a key column that is not
                // INTEGER, VARCHAR or TO_VARCHAR.
                stats.failureMessage = StrategyConstants.AUTO_SLICING_NOT_POSSIBLE;
                stats.logEvent(stats.failureMessage);
                setErrorMessage(stats.failureMessage);
                publish(stats);
                return;
            }
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(SLS041): Slice strategy " + sliceStrategy.getClass().getSimpleName() + " for " + tabName);
            sliceStrategy.execute(sliceable, stats);
            if (stats.failureMessage != null) {
                setErrorMessage(stats.failureMessage);
                publish(stats);
                return;
            }

            // copySliceInfo prepends the lower domain limit and builds slicePlan before
            // validation, so a rejected plan must be set back to null below.
            copySliceInfo(stats);
            MDColumn plannedCol = sliceColumn(stats);
            // A missing slice column is validated as OTHER.
            String invalid = SlicePlan.validate(
                    plannedCol == null ? ColumnType.OTHER : sliceable.getColumnType(plannedCol),
                    stats.sliceLimitsList, stats.sliceCountList);
            if (invalid != null) {
                slicePlan = null;
                stats.failureMessage = invalid;
                stats.logEvent(stats.failureMessage);
                setErrorMessage(stats.failureMessage);
                publish(stats);
                return;
            }
            // Column name and type are passed on only when the strategy left a valid
            // sliceColumnInx.
            ConfigFacade.copySlicePlanResults(tabName, stats,
                    plannedCol == null ? null : plannedCol.colName,
                    plannedCol == null ? null : plannedCol.colType);
            publish(stats);
            return;
        }

        // Lists are emptied; because sliceCount is 0 or 1 here, copySliceInfo skips the domain
        // limits and records SlicePlan.unsliced().
        clearSlicePlan(stats);
        copySliceInfo(stats);
        ConfigFacade.copySlicePlanResults(tabName, stats, null, null);
        publish(stats);
    }

    private void publish(TableStatistics stats){
        TableCache.getInstance().asMap().put(tabName, stats);
    }

    // The slice count is the largest of the counts required by the record, size and duration thresholds.
    public void calculateSlices(final TableStatistics stats) {
        // No rows means zero slices, and recsPerSlice is left as it was.
        if (stats.count == null || stats.count == 0) {
            stats.sliceCount = 0L;
            stats.logEvent("Calculated sliceCount=0");
            return;
        }
        long recs = stats.count;
        long sliceCount;
        // Each threshold gives its own slice count by ceiling division, or 1 when its threshold or
        // input is missing. With the defaults, 1,200,000 rows of 100 bytes at 500 microseconds
        // each give byCount 3, bySize ceil(120,000,000/250,000,000)=1 and byDuration
        // ceil(600,000,000/6,000,000,000)=1, so sliceCount is 3.
        long byCount = StrategyConstants.SLICER_RECS_THEN_SLICE > 0 ? ceilDiv(recs, StrategyConstants.SLICER_RECS_THEN_SLICE) : 1;
        long bySize = 1;
        if (stats.rowSize != null && StrategyConstants.SLICER_SIZE_THEN_SLICE > 0)
            bySize = ceilDiv(recs * stats.rowSize.longValue(), StrategyConstants.SLICER_SIZE_THEN_SLICE);
        long byDuration = 1;
        // The threshold is in seconds and the per-record duration in microseconds, hence the
        // factor of 1,000,000.
        if (stats.xferDurationUsPerRec != null && StrategyConstants.SLICER_DURATION_SEC_THEN_SLICE > 0)
            byDuration = ceilDiv(recs * stats.xferDurationUsPerRec.longValue(), StrategyConstants.SLICER_DURATION_SEC_THEN_SLICE * 1000000);
        sliceCount = Math.max(1, Math.max(byCount, Math.max(bySize, byDuration)));

        if (sliceCount <= 1){
            stats.sliceCount = 1L;
            stats.logEvent("Calculated sliceCount=1");
            return;
        }
        // Capping comes before recsPerSlice so the rows are spread over the capped count.
        if (sliceCount > StrategyConstants.SLICER_MAX_SLICES){
            stats.logEvent("Capped sliceCount " + sliceCount + " at " + StrategyConstants.SLICER_MAX_SLICES);
            sliceCount = StrategyConstants.SLICER_MAX_SLICES;
        }
        // Rounds up so that sliceCount slices of recsPerSlice rows cover every row; 1,200,000 rows
        // over 3 slices gives 400,000.
        long recCount = ceilDiv(recs, sliceCount);
        stats.sliceCount = sliceCount;
        stats.recsPerSlice = recCount;
        stats.logEvent("Calculated sliceCount=" + stats.sliceCount + ", recsPerSlice=" + stats.recsPerSlice);
    }

    /**
     * Ceiling of num/den for positive den, e.g. ceilDiv(7, 3) = 3.
     */
    private static long ceilDiv(long num, long den) {
        return (num + den - 1) / den;
    }

    /**
     * Requires structure, columnList and a valid sliceColumnInx. Column types other than INTEGER,
     * VARCHAR and TO_VARCHAR get prefix 0.
     */
    public static int getPrefixSize(Sliceable sliceable, TableStatistics stats){
        MDColumn mdCol = stats.structure.columnList.get(stats.sliceColumnInx);
        ColumnType type = sliceable.getColumnType(mdCol);

        int prefixSize = 0;
        if (type == ColumnType.INTEGER){
            prefixSize = integerPrefixSize(stats);
        }
        else if (type == ColumnType.VARCHAR || type == ColumnType.TO_VARCHAR) {
            // e.g. min "ABC100" and max "ABD200" share 2 characters; with 10 slices
            // stringPrefixEstimate adds 2, giving 4.
            prefixSize = commonPrefixLength(stats.minColValue, stats.maxColValue)
                    + stringPrefixEstimate(stats.sliceCount);
        }
        if (prefixSize < 0)
            prefixSize = 0;
        return prefixSize;
    }

    /**
     * Counts the low decimal digits that can be zeroed while still leaving about
     * SLICER_CARDINAL_FACTOR_IDEAL values per slice. Returns 0 when there is at most one slice,
     * the bounds are missing or not integers, or the range is empty.
     */
    static int integerPrefixSize(final TableStatistics stats) {
        if (stats.sliceCount == null || stats.sliceCount <= 1
                || stats.minColValue == null || stats.maxColValue == null)
            return 0;
        long min;
        long max;
        try {
            min = Long.parseLong(stats.minColValue.trim());
            max = Long.parseLong(stats.maxColValue.trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }

        if (max <= min)
            return 0;

        // Doubles keep max - min from overflowing. Min 0, max 1,000,000, 10 slices and factor 10
        // give width 10,000, and log10 then yields prefix 4.
        double idealWidth = ((double)max - (double)min)
                / (stats.sliceCount.doubleValue()
                   * StrategyConstants.SLICER_CARDINAL_FACTOR_IDEAL);
        if (idealWidth < 1.0)
            return 0;

        int prefix = (int)Math.floor(Math.log10(idealWidth));
        // 10^18 is the largest power of ten that fits in a long, and firstIntegerLimit builds
        // 10^prefixSize as its multiplier.
        if (prefix > 18) {
            prefix = 18;
        }
        return prefix;
    }

    static int commonPrefixLength(final String min, final String max) {
        if (min == null || max == null)
            return 0;
        int n = Math.min(min.length(), max.length());
        int i = 0;
        while (i < n && min.charAt(i) == max.charAt(i))
            ++i;
        return i;
    }

    /**
     * Roughly the number of hexadecimal digits needed to tell sliceCount *
     * SLICER_CARDINAL_FACTOR_IDEAL values apart: 10 slices give log16(100), about 1.66, rounded to
     * 2.
     */
    static int stringPrefixEstimate(final Long sliceCount) {
        if (sliceCount == null || sliceCount < 1)
            return 0;
        return (int)Math.round(
                Math.log(sliceCount.longValue()
                         * StrategyConstants.SLICER_CARDINAL_FACTOR_IDEAL) / Math.log(16.0));
    }

    /**
     * Does nothing when there is no limits list, so slicePlan keeps its earlier value. When
     * sliceCount is above 1 or unset, the lower domain limit is prepended before the plan is
     * built; an empty list yields an unsliced plan.
     */
    public void copySliceInfo(final TableStatistics stats) {
        if (stats == null || stats.sliceLimitsList == null)
            return;
        if (stats.sliceCount == null || stats.sliceCount > 1){
            applyExtremeSliceLimits(sliceable, stats);
            stats.logEvent("Applied slice domain limits");
        }
        if (stats.sliceLimitsList.isEmpty()){
            slicePlan = SlicePlan.unsliced();
            return;
        }
        final MDColumn sliceCol = sliceColumn(stats);
        slicePlan = SlicePlan.of(sliceCol == null ? null : sliceCol.colName, stats.sliceLimitsList, stats.sliceCountList, stats.prefixSize);
    }

    /**
     * Index -1 makes sliceColumn return null afterwards.
     */
    private void clearSlicePlan(TableStatistics stats) {
        stats.sliceColumnInx = -1;
        stats.prefixSize = 0;
        stats.sliceLimitsList = new ArrayList<>();
        stats.sliceCountList = new ArrayList<>();
        long slices = stats.sliceCount == null ? 0 : stats.sliceCount;
        stats.logEvent(slices < 1 ? "Unsliced sliceCount=0" : "Unsliced sliceCount=1");
    }

    public boolean hasSlicePlan(){
        return slicePlan != null;
    }

    public String getSliceColumn(){
        return slicePlan == null ? null : slicePlan.getColumn();
    }

    public List<String> getSliceLimits(){
        return slicePlan == null ? null : slicePlan.getLimits();
    }

    public List<Long> getSliceCounts(){
        return slicePlan == null ? null : slicePlan.getCounts();
    }

    public Integer getPrefixSize(){
        return slicePlan == null ? null : Integer.valueOf(slicePlan.getPrefixSize());
    }

    /**
     * A missing Sliceable or column is treated as OTHER, which takes the string form of the first
     * limit. The prepend is skipped when the value already equals the first limit, so repeated
     * calls add no duplicate.
     */
    static void applyExtremeSliceLimits(final Sliceable sliceable, final TableStatistics stats) {
        if (stats == null || stats.sliceLimitsList == null)
            return;
        ColumnType type = ColumnType.OTHER;
        final MDColumn sliceCol = sliceColumn(stats);
        if (sliceable != null && sliceCol != null)
            type = sliceable.getColumnType(sliceCol);
        // Make sure the first limit covers the column's minimum value
        String first = firstLimit(stats, type);
        if (first != null) {
            if (stats.sliceLimitsList.isEmpty())
                stats.sliceLimitsList.add(first);
            else if (!first.equals(stats.sliceLimitsList.get(0)))
                stats.sliceLimitsList.add(0, first);
        }
        SrcDriver.applySliceDomainLimits(type, stats.sliceLimitsList, stats.prefixSize);
    }

    private static MDColumn sliceColumn(final TableStatistics stats) {
        if (stats.structure == null || stats.structure.columnList == null
                || stats.sliceColumnInx < 0
                || stats.sliceColumnInx >= stats.structure.columnList.size())
            return null;
        return stats.structure.columnList.get(stats.sliceColumnInx);
    }

    private static String firstLimit(final TableStatistics stats, final ColumnType type) {
        if (type == ColumnType.INTEGER)
            return firstIntegerLimit(stats.minColValue, stats.prefixSize);
        return firstStringLimit(stats.minColValue, stats.prefixSize);
    }

    /**
     * Zeroes the low prefixSize digits of the minimum: 12345 with prefixSize 2 gives 12300. A
     * missing minimum gives "0", and a non-integer one is returned unchanged.
     */
    private static String firstIntegerLimit(final String minColValue, final int prefixSize) {
        if (minColValue == null)
            return "0";
        try {
            SrcDriver.checkIntegerPrefixSize(prefixSize);
            long min = Long.parseLong(minColValue.trim());
            long mult = 1;
            for (int i = 0; i < prefixSize; i++)
                mult *= 10;
            long first = Math.floorDiv(min, mult) * mult;
            return Long.toString(first);
        }
        catch (NumberFormatException e) {
            return minColValue;
        }
    }

    /**
     * Keeps the first prefixSize characters, e.g. "ABCDEF" with prefix 3 gives "ABC". With prefix
     * 0 or a shorter value, the whole minimum is used.
     */
    private static String firstStringLimit(final String minColValue, final int prefixSize) {
        if (minColValue == null)
            return "";
        if (prefixSize > 0 && minColValue.length() > prefixSize)
            return minColValue.substring(0, prefixSize);
        return minColValue;
    }

    /**
     * Only a single-column primary key of type INTEGER, VARCHAR or TO_VARCHAR gets a strategy; any
     * other table yields null, which execute reports as a failure.
     */
    static SlicePlanStrategy select(final TableStatistics stats, final Sliceable sliceable) {
        if (stats == null || stats.structure == null)
            return null;
        TableStructure structure = stats.structure;
        List<Integer> primaryKeyList = structure.primaryKeyList;
        if (primaryKeyList != null && primaryKeyList.size() == 1 && primaryKeyList.get(0) != null) {
            MDColumn pkCol = columnAt(structure, primaryKeyList.get(0));
            ColumnType pkType = (sliceable != null && pkCol != null)
                    ? sliceable.getColumnType(pkCol)
                    : ColumnType.OTHER;
            if (pkType == ColumnType.INTEGER
                    || pkType == ColumnType.VARCHAR
                    || pkType == ColumnType.TO_VARCHAR)
                return new SingleColumnPkSliceStrategy();
        }
        return null;
    }

    private static MDColumn columnAt(final TableStructure structure, final int inx) {
        if (structure.columnList == null || inx < 0 || inx >= structure.columnList.size())
            return null;
        return structure.columnList.get(inx);
    }
}
