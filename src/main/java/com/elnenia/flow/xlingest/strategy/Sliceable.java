/*
 * Source operations SliceStrategy calls on a table: populateTableStructure fills in the structure,
 * getTableSizing records sizes or a failureMessage, and getColumnType classifies columns for
 * choosing and validating limits.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStatistics.ColumnType;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;

public interface Sliceable {
    public void executeGetTableStatistics(String tableDescriptor);
    void populateTableStructure(String tableDescriptor, TableStatistics stats) throws Exception;
    void getTableSizing(TableStatistics stats, MDColumn col) throws Exception;
    ColumnType getColumnType(MDColumn col);
    void determineSlices(TableStatistics stats) throws Exception;
}
