/*
 * Tracks the cumulative count and byte size of extracted rows, and checks them against the row and
 * size limits of the current license description, throwing LimitsException when a limit is hit.
 * The totals are held in atomic counters, so concurrent callers can add to them without locking.
 * verifyLimits checks a requested row count in advance, while addAndVerifyRecStats adds a batch
 * first and then checks the new totals.
 */
package com.elnenia.flow.xlingest.main;

import com.elnenia.flow.common.log.LogMessage;

import java.util.concurrent.atomic.AtomicLong;

public class StatisticChecker {

    private AtomicLong recordsCount = new AtomicLong(0L);
    private AtomicLong recordsSize = new AtomicLong(0L);

    LicenseManager licenseManager = null;

    StatisticChecker(LicenseManager licManager){
        licenseManager = licManager;
    }

    /**
     * Seeds the counters with totals that were already extracted, so later checks count on from
     * those values.
     */
    StatisticChecker(LicenseManager licManager, long rows, long size){
        licenseManager = licManager;
        recordsCount.addAndGet(rows);
        recordsSize.addAndGet(size);
    }

    public long getExtractedRows(){
        return (long) recordsCount.get();
    }
    public long getExtractedSize(){
        return (long) recordsSize.get();
    }

    public void verifyLimits(long rows) throws LimitsException {
        LicenseDescription licDesc = licenseManager.getCurrentLicenseDescription();

        if(!licDesc.isFree()) { return; }

        long extracted = getExtractedRows();

        Central.log(LogMessage.LOG_TYPE.INFO," Verify limits. limit : " + licDesc.getRowsLimit() + " extracted : " + extracted + " requested : " + rows );
        // Passes only if the remaining allowance covers the request: with a limit of 1000 and 900
        // extracted, 100 remain, so a request for 150 throws and a request for 100 passes.
        if(licDesc.getRowsLimit() - extracted < rows){
            throw new LimitsException("Rows count is larger then limit for non-production free license.");
        }
    }

    public void addAndVerifyRecStats(long count, int size) throws LimitsException{
        // The totals are raised before the check, so a batch that trips a limit stays counted
        // afterwards.
        long totalCount = recordsCount.addAndGet(count);
        long totalSize = recordsSize.addAndGet(size);
        verifyStatsLimits(totalCount, totalSize);
    }

    private void verifyStatsLimits(long count, long size) throws LimitsException {
        LicenseDescription licDesc = licenseManager.getCurrentLicenseDescription();

        // The comparison is >=, so reaching a limit exactly already throws: with a limit of 1000,
        // a total of 1000 rows fails. This path does not consult isFree.
        if (count >= licDesc.getRowsLimit()){
            Central.log(LogMessage.LOG_TYPE.INFO,"Extracted rows : " + count + " with total size : " + size );
            throw new LimitsException("You've reached rows limit for non-production free license. Rows limit : " + licDesc.getRowsLimit());
        }
        if (size >= licDesc.getSizeLimit()){
            Central.log(LogMessage.LOG_TYPE.INFO,"Extracted rows : " + count + " with total size : " + size );
            throw new LimitsException("You've reached size limit for non-production free license. Size limit : " + licDesc.getSizeLimit());
        }
    }
}
