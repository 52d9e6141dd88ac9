/*
 * Counts the rows of one table in the source phase and stores the count and related statistics.
 * srcRun asks the source driver to run the count, then copies the driver's results into fields:
 * count, min and max, slice column and type, row size and 1K time. postRun writes these into the
 * per-table results, then, if srcRun succeeded, persists the count as recCount in the local
 * configuration and saves it.
 * There is no destination phase.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.main.Central;

public class CountThread extends TaskThread {
    /**
     * Filled only by srcRun; the fields keep their defaults (0 or null) if srcRun fails, and
     * postRun writes them either way.
     */
    long count;
    String minValue;
    String maxValue;
    String colName;
    String colType;
    int srcRowSize;
    long time1K;
    private boolean counted;

    public CountThread(String tab, String col) {
        tabName = tab;
        colName = col;
    }

    @Override
    public String srcRun(ThreadPool pool) {
        parent = pool;
        try {
            SrcDriver srcDrv = srcDriver = SrcDriver.create(runId);
            srcStartTS = System.currentTimeMillis();
            schedDuration = srcStartTS - schedTS;
            srcDrv.executeGetCount(tabName);
            count = srcDrv.getResultsCount();
            minValue = srcDrv.getResultsMinValue();
            maxValue = srcDrv.getResultsMaxValue();
            // The column given to the constructor is replaced by the one the driver reports, so
            // postRun records the driver's slice column.
            colName = srcDrv.getResultsSliceCol();
            colType = srcDrv.getResultsSliceType();
            srcRowSize = srcDrv.getResultsRowSize();
            time1K = srcDrv.getResults1KTime();
            counted = true;
            srcEndTS = System.currentTimeMillis();
            srcDuration = srcEndTS - srcStartTS;
            return null;
        } catch (TaskThreadCancelException ex) {
            srcErrorMsg = "Task cancelled";
            return srcErrorMsg;
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTH034, ex);
            srcErrorMsg = errorText(ex);
            return srcErrorMsg;
        }
    }

    @Override
    public String dstRun(ThreadPool pool) {
        return null;
    }
    
    public boolean hasDstRun() {
    	return false;
    }

    @Override
    public String postRun() {
        ConfigFacade.getResults()
            .setTabResults(tabName, this.getType(), "srcCount", count,
                    "srcRunTime", toTimestamp(srcStartTS), "srcEndTime", toTimestamp(srcEndTS),
                    "schedTime", toTimestamp(schedTS), "schedDuration", schedDuration,
                    "srcDuration", srcDuration,
                    "srcMin", minValue, "srcMax", maxValue,
                    "sliceCol", colName, "sliceType", colType,
                    "srcRowSize", srcRowSize, "src1KTime", time1K);

        if (!counted) {
            return null;
        }
        ConfigManager localConfig = ConfigFacade.getLocalConfig();
        // Stored as text under the table's own section and saved at once, so the count is kept in
        // the local configuration beyond this task.
        localConfig.setParam(ConfigManager.CONFIG_SECTION_TABLE, tabName, "recCount", ""+count);
        localConfig.saveConfig();
        return null;
    }

    //--------------------------------------------------------------------------------
    /***
     * Checks the table name and column name.
     *
     * @param task
     * @return true if tasks match
     */
    public boolean xisTaskEqualsLocal(TaskThread task) {
        // The cast throws ClassCastException for any other task type. Tasks match when the table
        // names are equal and the column names are either both null or equal, e.g. (t, null)
        // matches (t, null) but not (t, id).
        CountThread tk = (CountThread) task;
        if (!tabName.equals(tk.tabName)) {
            return false;
        }
        if ((colName == null && tk.colName == null)
                || (colName != null && tk.colName != null && colName.equals(tk.colName))) {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    @Override
    public String getTaskCode() {
        // Only the table is in the code, so count tasks on one table with different columns share
        // a code.
        return getType() + ":" + tabName;
    }

    @Override
    public String getType() {
        return "Count";
    }

    @Override
    protected Operation getOperation() {
        return Operation.COUNT;
    }

    @Override
    public String toString() {
        return "Task:" + getType() + ",tab=" + tabName;
    }
}
