/*
 * Base type for loader output files: holds the source and destination table names, file id, file
 * and directory names and per-table row counters, and declares the accessors each file format
 * implements. Subclasses fill the protected fields; SIAvroFile does it in its constructor.
 */
package com.elnenia.flow.xlingest.driver.loader;

import com.elnenia.flow.xlingest.driver.extractor.MDTable;

/**
 * Constants and abstract methods used in Loader
 *
 */
public abstract class SIFile {
    /**
     * In Java source these differ: BCP_DELIMITER contains a backslash followed by '0', while
     * FILE_DELIMITER contains a NUL character.
     */
    public static final String BCP_DELIMITER="#\\0~";
    public static final String FILE_DELIMITER="#\0~";

    // per-table row counters
    public long tabInsCount = 0;
    public long tabUpdCount = 0;
    public long tabDelCount = 0;
    public long tabDstInsCount = 0;
    public long tabDstUpdCount = 0;
    public long tabDstDelCount = 0;

    // output file fields
    protected String srcTab;  // database.schema.table
    protected String dstTab;  // db_dst.schema.table
    /**
     * Stays 0 until a subclass's open stores the id that getFileId returns.
     */
    protected int currFileId=0;
    protected String fileName;
    protected String dirName;

    abstract public String  getFullFileName();
    abstract public String  getDestFullTable();
    abstract public void removeFile();
    abstract public MDTable getMDTable();
    abstract public String getDestTable();
    abstract public boolean isLoadXferPkeyHist();

    public int getFileId() { return currFileId; }

    /**
     * Get the source table name
     *
     * @return name of source table for this output file
     */
    public String getSourceTable() {
        return srcTab;
    }

    /**
     * Set the output file name
     *
     * @param fName file name
     */
    public void setFileName(String fName){
        // SIAvroFile's getFullFileName returns this field, so changing it redirects later file
        // creation and removeFile.
        fileName=fName;
    }

    /**
     * Get DirName associated with this file
     *
     * @return directory name
     */
    public String getDirName(){
        return dirName;
    }

    /**
     * Get FileName
     *
     * @return file name
     */
    public String getFileName(){
        return fileName;

    }
}
