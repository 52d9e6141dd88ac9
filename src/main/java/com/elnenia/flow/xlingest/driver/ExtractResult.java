/*
 * Plain holder that an extraction fills in with the record count, the source timestamp range, the
 * new last key and, for a splitter, the table list.
 */
package com.elnenia.flow.xlingest.driver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// class to collect results from extractor process
public class ExtractResult {
    public Date fromSourceTS; // min source TS
    public Date toSourceTS;   // max source TS
    public long recCount; // count records unloaded
    public String newToKey = null; //new last key value
    public int fileCount = 1;

    public List<String> tabList = null; // list of tables - in case of splitter extractor

    /**
     * Sets only toSourceTS; text that does not match yyyy-MM-dd HH:mm:ss leaves the previous value
     * in place.
     */
    public void setSourceDate(String s) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            toSourceTS = sdf.parse(s);
        } catch (ParseException ex) {
        }
    }
}
