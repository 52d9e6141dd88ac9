/*
 * Supplies the HANA-specific pieces that SrcDriver combines into extraction and partition SQL: the
 * driver class and URL from params, the select list and FROM clause of the extract query, type
 * tests on table columns, and per-element expressions for a partition folder pattern. buildSql
 * appends to a buffer the caller has already started, and getPartitionExpression parses the folder
 * name with PartitionName and hands each element to getExpr. The type tests look up the column in
 * the MDTable by name and compare its upper-cased type name against fixed lists.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;

import java.util.Iterator;

/**
 * SrcDriver implementation for HANA tables
 */
public class HanaSrcDriver extends SrcDriver
{
    @Override
    public String getDriver()
    {
        // The driver class name is read from the "drv" entry of the inherited params map.
        return params.get("drv");
    }
    
    @Override
    public String getDbUrl()
    {
        return params.get("url");
    }
    
    @Override
    protected void buildSql(final StringBuffer sb, final MDTable tab)
    {
        // Every column is prefixed with ",\n", so the caller must already have written at least
        // one select item; an empty colList adds no columns here.
        for (final Iterator<MDColumn> it = tab.colList.iterator(); it.hasNext();)
        {
            sb.append(",\n");
            final MDColumn ec = it.next();
            String colType = ec.colType.toUpperCase();
            sb.append('\t');
            // Columns with procType 1 become a blank literal, which keeps the column position
            // without reading its value.
            if(ec.procType == 1){
                sb.append("' '");
            }
            else if(colType.equals("BIGINT") || colType.equals("BIT") || colType.equals("DATE") ||
                    colType.equals("DECIMAL") || colType.equals("INT") || colType.equals("NUMERIC") ||
                    colType.equals("SMALLINT") || colType.equals("TINYINT") || 
                    colType.equals("VARBINARY") ){
            	// These types are cast to VARCHAR so they arrive as text; a DECIMAL column AMT
            	// yields CAST("AMT" AS VARCHAR).
            	sb.append("CAST(\"")
                .append(ec.colName)
                .append("\" AS VARCHAR)");
            }else{
            	// Any other type is selected as it is, with the name double-quoted so its case and
            	// special characters are kept.
            	sb.append("\"" + ec.colName + "\"");
            }
        }
        // For tables configured to carry the source extraction time, CURRENT_TIMESTAMP becomes an
        // extra column after all table columns.
        if (Central.isExtractWithSrcDate(tab))
        {
            sb.append(",CURRENT_TIMESTAMP");
        }
        
        sb.append("\nFROM ");
        // The database qualifier is optional, while schema and table are always written, giving
        // "S"."T" or "D"."S"."T".
        if (tab.db != null)
        {
            sb.append("\"" + tab.db + "\"").append(".");
        }
        sb.append("\"" + tab.schema + "\"").append(".");
        sb.append("\"" + tab.table + "\"");
    }
    
    @Override
    public boolean isNumType(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = (col.colType == null) ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException("Type for column " + col.colName + " is null");
        }
        // The match is exact after upper-casing, so a type name carrying extra text, such as a
        // precision suffix, returns false.
        if (!colType.equals("INTEGER") && !colType.equals("INT") && !colType.equals("BIT") &&
            !colType.equals("SMALLINT") && !colType.equals("TINYINT") && !colType.equals("BIGINT") &&
            !colType.equals("DECIMAL") && !colType.equals("FLOAT") && !colType.equals("MONEY") &&
            !colType.equals("NUMBER") && !colType.equals("NUMERIC") && !colType.equals("REAL") &&
            !colType.equals("SMALLMONEY"))
        {
            return false;
        }
        return true;
    }
    
    @Override
    protected boolean isRawType(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = (col.colType == null) ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException("Type for column " + col.colName + " is null");
        }
        // RAW and UNIQUEIDENTIFIER are the only types treated as raw.
        if (!colType.equals("RAW") && !colType.equals("UNIQUEIDENTIFIER"))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isTstampType(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = (col.colType == null) ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        }
        // Only DATETIME counts as a timestamp here; DATE and TIMESTAMP return false.
        if (colType.equals("DATETIME"))
        {
            return true;
        }
        return false;
    }
    
    @Override
    protected String getSubstrFunction()
    {
        return "SUBSTRING";
    }
    
    @Override
    protected String getRawExpr(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = (col.colType == null) ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException("Type for column " + col.colName + " is null");
        }
        // Non-raw columns come back as the bare name passed in; raw ones are wrapped as
        // CONCAT('',"name") so the value is turned into text.
        if (!colType.equals("RAW") && !colType.equals("UNIQUEIDENTIFIER"))
        {
            return colName;
        }
        return "CONCAT('',\"" + colName + "\")";
    }
    
    @Override
    protected String getPartitionExpression(final MDTable mdt, final String pFolder)
    {
        // Each format element becomes one argument of a single CONCAT call; literal elements
        // (getInx -1) get an empty column name, and the others take the column at getColInx in
        // colList.
        final PartitionName pn = new PartitionName(pFolder);
        final StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");
        // The flag puts a comma only between arguments, never before the first.
        boolean first = true;
        for (final FormatElement fe : pn.getFormatElementList())
        {
            final String expr = getExpr(fe, (fe.getInx() == -1) ? "" : mdt.colList.get(fe.getColInx()).colName);
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(",");
            }
            sb.append(expr);
        }
        sb.append(")");
        return sb.toString();
    }
    
    @Override
    protected String getExpr(final FormatElement fe, final String colName)
    {
        // Literal text between format elements
        if (fe.getInx() == -1)
        {
            // Literal text is placed inside single quotes unchanged.
            return "'" + fe.getText() + "'";
        }
        // specs holds two values where -1 means unset; for 'i' the first is a digit width and the
        // second a power of ten, and for 's' the first is a character count.
        final int[] specs = fe.getSpecs();
        final int firstSpec = specs[0];
        final int secondSpec = specs[1];
        switch (fe.getType())
        {
            case 'H': // Two-digit hour of day
                return "FORMAT(" + colName + ",'HH')";
            case 'M': // Two-digit month
                return "FORMAT(" + colName + ",'MM')";
            case 'Q': // Two-digit quarter of year
                return "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 3,'09')";
            case 'R': // Two-digit range of month ('06' .. '12')
                return "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 6,'09')";
            case 'd': // Two-digit day of month
                return "FORMAT(" + colName + ",'dd')";
            case 'i': // Integer (rounded down to the next multiple of 10 on secondSpec,
                      // displayed on firstSpec digits)
                if (firstSpec == -1 && secondSpec == -1)
                {
                    return colName;
                }
                try
                {
                    String expr = "";
                    if (secondSpec != -1)
                    {
                        // With secondSpec 2 on column N this builds
                        // ROUND(N/POWER(10,2),0,1)*POWER(10,2).
                        expr = "ROUND(" + colName + "/POWER(10," + secondSpec + "),0,1)*POWER(10," + secondSpec + ")";
                    }
                    else
                    {
                        expr = colName;
                    }
                    if (firstSpec == -1)
                    {
                        return expr;
                    }
                    // firstSpec zeros form the FORMAT pattern, so firstSpec 4 gives
                    // FORMAT(expr,'0000').
                    expr = "FORMAT(" + expr + ",'";
                    for (int i = 0; i < firstSpec; i++)
                    {
                        expr += "0";
                    }
                    expr += "')";
                    return expr;
                }
                catch (NumberFormatException nfe)
                {
                    break;
                }
            case 'q': // Two-digit quarter of year
                return "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 1,'00')";
            case 'r': // Two-digit range of month ('01' .. '07')
                return "FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 1,'09')";
            case 's': // Column value itself
                // 's' leaves the switch and is built by the code after it.
                break;
            case 'y': // Four-digit year
                return "FORMAT(" + colName + ",'yyyy')";
            default:
                // An unknown element type yields the literal '?'.
                return "'?'";
        }
        // With firstSpec 3 this gives the first three characters upper-cased; CONCAT with an empty
        // string turns the value into text before SUBSTRING.
        if (firstSpec != -1)
        {
            return "UPPER(SUBSTRING(CONCAT(''," + colName + "),1," + firstSpec + "))";
        }
        return "UPPER(" + colName + ")";
    }
}
