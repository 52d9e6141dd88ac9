/*
 * Copies one slice of a table from source to destination through a spool file; the slice is a key
 * range, a partition or the whole table. srcRun builds the spool path from runId and extracts into
 * it with a SliceWriter, recording timings, counts, the source metadata table and the slice column
 * type. dstRun then loads that file and must come after srcRun, because it reads those fields.
 * postRun writes the per-slice results, and releaseResources closes the writer and deletes the
 * spool file. Extract, load, task code and slice name choose between partition, full table and
 * range in the same order.
 */
package com.elnenia.flow.xlingest.thread;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.driver.DbDriver;
import com.elnenia.flow.xlingest.driver.Driver;
import com.elnenia.flow.xlingest.driver.DstDriver;
import com.elnenia.flow.xlingest.driver.SliceWriter;
import com.elnenia.flow.xlingest.driver.SrcDriver;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.main.Status;
import com.elnenia.flow.xlingest.metrics.XlMetrics;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

// *****************************************************************
/***
 * ExtractLoadThread performs an extract and load of a table slice
 * through a spool file.
 *
 */
public class ExtractLoadThread extends TaskThread {
    /**
     * A non-empty partitionFolder selects partition mode over everything else; the range
     * constructor leaves it null.
     */
    String partitionFolder = null;
    String partitionName = null;
    String colList;
    String query;
    String pkeyCol;
    String sliceCol;
    String sliceMin;
    String sliceMax;
    MDTable srcTab;
    SliceWriter writer;
    String fileName;
    long rows;
    /**
     * Stays at character type until extractSlice reads the slice column's type from the source
     * driver; the load receives this value.
     */
    DbDriver.SliceType isNum = DbDriver.SliceType.TYPE_CHAR;
    
    public ExtractLoadThread(String tab, String col, String pkey, String qry, String min, String max, int inx, int sliceCount) {
    	tabName = tab;
        sliceCol = col;
        query = qry;
        pkeyCol = pkey;
        sliceMin = min;
        sliceMax = max;
        sliceInx = inx;
        totalSlices = sliceCount;
        // runId here is the value inherited at construction. With the default: prefix and a runId
        // longer than 12 chars, table default:orders and runId abcdefghi1234 give orders_1234.
        if (tabName.startsWith("default:") && (runId.length() > 12)) {
            //--- drop the "default:" prefix and the first 9 chars of the run id
            runId = tabName.substring(8) + "_" + runId.substring(9);
        } else {
            runId = tabName + "_" + runId;
            // Only the first colon is replaced, e.g. table sales:orders and runId R1 give
            // sales:orders_R1 and then sales_orders_R1.
            int pos = runId.indexOf(":");
            if (pos != -1) {
                runId = runId.substring(0, pos) + "_" + runId.substring(pos + 1);
            }
        }
    }
    
    public ExtractLoadThread(String tab, String pkey, String qry, String pfSpec, String pfName, int inx, int sliceCount) {
        tabName = tab;
        pkeyCol = pkey;
        query = qry;
        partitionFolder = pfSpec;
        // An empty folder spec becomes null, so later checks treat it as no partition.
        if ((partitionFolder != null) && (partitionFolder.length() == 0)) {
            partitionFolder = null;
        }
        partitionName = pfName;
        sliceInx = inx;
        totalSlices = sliceCount;
        // Unlike the range constructor, no colon is replaced here, so a colon in the table name
        // stays in runId and in the spool file name.
        runId = tabName + "_" + runId;
    }

    /***
     * Handles the extraction of the data.
     *
     * @param pool
     * @return null on success, or error message on failure
     */
    @Override
    public String srcRun(ThreadPool pool) {
        parent = pool;
        String[] parts = TabUtils.splitTable(tabName);
        if (parts[0] == null) {
            parts[0] = "default";
        }
        // Each task writes to its own file named after runId, e.g. <spool>/sales_orders_R1.dat.
        fileName = XlPaths.spool() + "/" + runId + ".dat";
        try {
        	extractSlice();
       		return null;
        } catch (TaskThreadCancelException ex) {
            srcErrorMsg = "Task cancelled";
        	return srcErrorMsg;
        } catch (Exception ex) {
            logStepFailure(ErrorCode.ELT082, (getTaskCode() + " - " + ex));
            ex.printStackTrace();
        	return ex.toString();
        }
    }

    //--------------------------------------------------------------------------------
    /***
     * Extracts the slice to the spool file.
     */
    void extractSlice() throws Exception {
        //--- Extract the table to a file
        SrcDriver srcDrv = srcDriver = SrcDriver.create(runId);
        srcStartTS = System.currentTimeMillis();
        schedDuration = srcStartTS - schedTS;
        //--- create slice writer and extract to the file
        writer = new SliceWriter(tabName, fileName);
        if ((partitionFolder != null) && (partitionFolder.length() != 0)) {
            rows = srcDrv.executePartitionExtract(tabName, partitionFolder, partitionName, query, writer);
        } else if (sliceMin == null && sliceMax == null) {
            rows = srcDrv.executeSliceExtract(tabName, null, null, null, query, writer);
        } else {
            rows = srcDrv.executeSliceExtract(tabName, sliceCol, sliceMin, sliceMax, query, writer);
        }
        if (Central.getCurrentLicenseDescription().isFree()) {
        	//--- free license: add the extracted records to the record stats
        	Central.addAndVerifyRecStats(rows, 0);
        }
        srcEndTS = System.currentTimeMillis();
        // isNum, srcTab and srcEndTS are read later by loadSlice, which relies on this method
        // having completed first.
        isNum = srcDrv.getSliceColType();
        srcDuration = srcEndTS - srcStartTS;
        xferCount = rows;
        XlMetrics.recordRecordsTransferred(rows);
        srcTab = srcDrv.getSrcMDT();
        // srcCount is recorded by postRun as srcRecords and stands in for the destination count
        // when the load cannot report one.
        srcCount = srcDrv.getResultsInputCount();
        Status.setExtractTS(srcEndTS);
    }

    /***
     * Handles the loading of the data.
     *
     * @param pool
     * @return null on success, or error message on failure
     */
    @Override
    public String dstRun(ThreadPool pool) {
        parent = pool;
        try {
            loadSlice();
            return null;
        } catch (TaskThreadCancelException ex) {
            return "Task cancelled";
        } catch (Exception ex) {
            logStepFailure(ErrorCode.ELT137, (getTaskCode() + " - " + ex));
            return ex.toString();
        }
    }

    //--------------------------------------------------------------------------------
    /***
     * Loads the slice from the spool file.
     */
    void loadSlice() throws Exception {
        DstDriver dstDrv = dstDriver = DstDriver.create(runId);
        dstStartTS = System.currentTimeMillis();
        // The time the spool file waited between the end of the extract and the start of the load,
        // e.g. srcEndTS 4000 and dstStartTS 4500 give 500 ms.
        waitDuration = dstStartTS - srcEndTS;
        if ((partitionFolder != null) && (partitionFolder.length() != 0)) {
            // Partition loads pass the partition name and slice index 0 instead of sliceInx.
            dstDrv.executeSliceLoad(srcTab, tabName, partitionName, pkeyCol, null, null, null, 0, fileName, query, isNum);
        } else if (sliceMin == null && sliceMax == null) {
            dstDrv.executeSliceLoad(srcTab, tabName, null, pkeyCol, null, null, null, sliceInx, fileName, query, isNum);
        } else {
            dstDrv.executeSliceLoad(srcTab, tabName, null, pkeyCol, sliceCol, sliceMin, sliceMax, sliceInx, fileName, query, isNum);
        }
        dstEndTS = System.currentTimeMillis();
        dstDuration = dstEndTS - dstStartTS;
        // updateCount feeds the records-loaded metric, while dstCount is what postRun records as
        // dstRecords.
        updateCount = dstDrv.getResultsUpdateCount();
        dstCount = dstDrv.getResultsOutputCount();
        if (dstCount == -2) {
        	//--- -2 means we couldn't get the count. Assume the total records loaded equals the total extracted.
        	dstCount = srcCount;
        }

        XlMetrics.recordRecordsLoaded(updateCount);
        Status.setLoadTS(dstEndTS);
        // Called last, so the destination timestamps it reads are already set.
        recordSliceMetrics();
    }

    /***
     * Releases the writer and deletes its spool file.
     * Note that the file might not be in existence if the task did not execute.
     */
    @Override
    public void releaseResources() {
        if (writer != null) {
            writer.closeFile();
        }
        // Runs even when the writer is null; deleteSpoolFile returns at once if fileName was never
        // set because srcRun did not run.
        deleteSpoolFile(fileName, runId);
    }

    public static void deleteSpoolFile(String path, String runId) {
        if (path == null) {
            return;
        }
        try {
            // deleteIfExists returns false when the file is absent, so only an actual removal is
            // logged; failures are logged as warnings and never rethrown.
            boolean success = Files.deleteIfExists(Paths.get(path));
            if (success) {
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(ELT169): Removed spool file " + path + " task " + runId);
            }
        } catch (IOException | InvalidPathException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(ELT170): Could not remove spool file " + path + " task " + runId + " - " + ex);
        }
    }

    void recordSliceMetrics() {
        // Skips tasks whose source timestamps were never set. For example, source 1000 to 4000 and
        // destination 4500 to 9500 give extract 3000, wait 500 and load 5000 ms.
        if ((srcStartTS <= 0) || (srcEndTS <= 0)) {
            return;
        }
        long extractMillis = srcEndTS - srcStartTS;
        long waitMillis = dstStartTS - srcEndTS;
        long loadMillis = dstEndTS - dstStartTS;
        XlMetrics.recordSliceDurationMillis("extract", extractMillis);
        XlMetrics.recordSliceDurationMillis("wait", waitMillis);
        XlMetrics.recordSliceDurationMillis("load", loadMillis);
    }

    /***
     * Logs the results of this task.
     */
    @Override
    public String postRun() {
        // Both branches record the same values, except that the full-table branch passes null
        // slice bounds.
        if (sliceMin == null && sliceMax == null) {
            ConfigFacade.getResults()
            .setSliceResults(tabName, this.getType(), getSliceName(), null, null, "srcRecords", srcCount,
                "schedTime", toTimestamp(schedTS), "srcRunTime", toTimestamp(srcStartTS), "srcEndTime", toTimestamp(srcEndTS), "schedDuration", schedDuration, "srcDuration", srcDuration,
                "dstRecords", dstCount, "dstRunTime", toTimestamp(dstStartTS), "dstEndTime", toTimestamp(dstEndTS), "waitDuration", waitDuration, "dstDuration", dstDuration, "fileName", fileName);
        } else {
            ConfigFacade.getResults()
            .setSliceResults(tabName, this.getType(), getSliceName(), sliceMin, sliceMax, "srcRecords", srcCount,
                "schedTime", toTimestamp(schedTS), "srcRunTime", toTimestamp(srcStartTS), "srcEndTime", toTimestamp(srcEndTS), "schedDuration", schedDuration, "srcDuration", srcDuration,
                "dstRecords", dstCount, "dstRunTime", toTimestamp(dstStartTS), "dstEndTime", toTimestamp(dstEndTS), "waitDuration", waitDuration, "dstDuration", dstDuration, "fileName", fileName);

        }
        return null;
    }

    //--------------------------------------------------------------------------------
    @Override
    protected Operation getOperation() {
        return Operation.SYNC;
    }
    //--------------------------------------------------------------------------------
    @Override
    public String getTaskCode() {
        if ((partitionFolder != null) && (partitionFolder.length() != 0)) {
            return getType() + ":" + tabName + ":" + partitionName;
        }
        if (sliceMin == null && sliceMax == null) {
            // A full-table code keeps sliceCol with empty bounds; a null sliceCol appears as the
            // text null, e.g. <type>:t:null::.
            return getType() + ":" + tabName + ":" + sliceCol + "::";
        }
        // For example, table t, column id, min 1 and max 100 give <type>:t:id:1:100.
        return getType() + ":" + tabName + ":" + sliceCol + ":" + sliceMin + ":" + sliceMax;
    }

    @Override
    public String getSliceName() {
        // The partition name takes precedence over the range, and both bounds null name the slice
        // Full Table.
        if ((partitionFolder != null) && (partitionFolder.length() != 0)) {
            return partitionName;
        }
        if (sliceMin == null && sliceMax == null) {
            return "Full Table";
        }
        return Driver.getLimitName(sliceMin, sliceMax);
    }
}
