/*
 * Builds extraction and partition SQL for generic JDBC sources, picking per-source variants by
 * substrings of the driver class name ("redshift", "tera", "com.microsoft") or by the dbType given
 * to the constructor. buildSql asks getExtractExpr for one expression per column, chosen from the
 * upper-cased type name. Every identifier passes through wrap, which keeps a plain name after
 * renameReserved or decodes and double-quotes anything else. Partition folder patterns become a ||
 * chain of per-element expressions from getExpr, and getColExpr separately builds null-safe text
 * expressions for a column.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * SrcDriver implementation for ANSI standard JDBC sources
 */
public class JdbcSrcDriver extends SrcDriver
{

	/**
	 * getCurrDateExpr tests the prefix of this value to choose the timestamp expression.
	 */
	String dbType;
	
	public JdbcSrcDriver(final String type){
		dbType = type;
	}
	
    @Override
    public String getDriver()
    {
    	// The dialect checks below call contains or startsWith on this value, so the "drv" entry
    	// must be present.
    	String driver =  params.get("drv");
        return driver;
    }
    
    @Override
    public String getDbUrl()
    {
    	String url =  params.get("url");
        return url;
    }
    
    @Override
    protected void buildSql(final StringBuffer sb, final MDTable tab)
    {
        // As in the other drivers, each column is prefixed with ",\n", so the caller must have
        // written the first select item already.
        for (final Iterator<MDColumn> it = tab.colList.iterator(); it.hasNext();)
        {
            sb.append(",\n");
            final MDColumn ec = it.next();
            sb
              .append('\t');
            // Now, build the extracting expression based on the source data type;
            if(ec.procType == 1){
                sb.append("' '");
            }else{
                String ec_expr = getExtractExpr(ec);
                sb.append(ec_expr);
            }
        }
        if (Central.isExtractWithSrcDate(tab))
        {
            // The extraction-time column uses getCurrDateExpr, so its form depends on dbType.
            sb.append("," + getCurrDateExpr());
        }
        sb.append("\nFROM ");
        // Database and schema are both optional here; only the table name is always written.
        if (tab.db != null)
        {            
            sb.append(wrap(tab.db)).append(".");
        }
        if(tab.schema != null){
        	sb.append(wrap(tab.schema)).append(".");
        }
        sb.append(wrap(tab.table));
    }
    
    
    @Override
    protected String[] getMetadataArgs(MDTable mt)
    {
    	String[] args = new String[3];
    	// Redshift drivers get schema and table lower-cased for the metadata lookup; db is always
    	// passed unchanged.
    	if(getDriver().contains("redshift")){
        	args[0] = mt.db;
        	args[1] = mt.schema.toLowerCase();
        	args[2] = mt.table.toLowerCase();
        }else{
        	args[0] = mt.db;
        	args[1] = mt.schema;      
        	args[2] = mt.table;
        }
    	return args;
    }
    
    protected String getTSConvert(String col){
    	// Drivers whose name contains "tera" cast to TIMESTAMP(6); all others format through
    	// TO_CHAR with getTSFormat.
    	if(getDriver().contains("tera")){
    		return "CAST("+ wrap(col) + " AS TIMESTAMP(6))";
    	}else{
    	return "TO_CHAR(" + wrap(col) + "," + getTSFormat() + ")";
    	}
    }
    
    protected String getTSFormat(){
    	// Redshift uses the MS element for the fraction; the other pattern ends in .000 instead.
    	if(getDriver().contains("redshift")){
    		return "'YYYY-MM-DD HH24:MI:SS.MS'";
    	}else{
    		return "'YYYY-MM-DD HH24:MI:SS.000'";
    	}
    }
    
    protected String getExtractExpr(MDColumn ec){
    	// Now, build the extracting expression based on the source data type;
    	      String colType = ec.colType.toUpperCase();
    	      String expr = null;
            // The FLOAT, DOUBLE and INT prefixes also accept variants such as INT4 or DOUBLE
            // PRECISION; these numeric types are selected unchanged.
            if (colType.equals("BIGINT") || colType.equals("BYTEINT") || colType.equals("BIT") ||
              colType.equals("BOOLEAN") || 
              colType.equals("DECIMAL") || colType.startsWith("FLOAT") || colType.startsWith("DOUBLE")
              || colType.startsWith("INT") || colType.equals("INTEGER") || 
              colType.equals("MONEY") || colType.equals("NUMBER") || colType.equals("NUMERIC") || colType.equals("REAL") || 
              colType.equals("SMALLINT") || colType.equals("SMALLMONEY") || colType.equals("TINYINT"))
            {
                expr =  wrap(ec.colName);
            }
            else if (colType.equals("DATE"))
            {
              // DATE is rendered as text to whole seconds.
              expr =  "TO_CHAR(" + wrap(ec.colName) + ",'YYYY-MM-DD HH24:MI:SS')";
            }
            else if (colType.equals("DATETIME") || colType.equals("DATETIME2") || colType.equals("SMALLDATETIME") || colType.equals("TIME") || colType.startsWith("TIMESTAMP"))
            {
              expr =  wrap(ec.colName);
            }
            // Large object and binary types are not extracted
            else if (colType.equals("CLOB"))
            {
              // This and the next three branches emit a blank literal, so the column keeps its
              // position without being read.
              expr = "' '";
            }
            else if (colType.equals("BLOB"))
            {
              expr = "' '";
            }
            else if (colType.equals("LONG") || colType.equals("LONG RAW"))
            {
              expr = "' '";
            }
            else if (colType.equals("BINARY_FLOAT") || colType.equals("BINARY_DOUBLE"))
            {
              expr = "' '";
            }
            
            
            else if (colType.equals("RAW"))
            {
              // RAW values are turned into upper-case hexadecimal text.
              expr = "UPPER(RAWTOHEX(" + wrap(ec.colName) + "))";
            }
            else if (colType.equals("CHAR") || colType.equals("CHARACTER") || colType.equals("NCHAR") ||
              colType.equals("VARCHAR") || colType.equals("NVARCHAR") || colType.equals("VARCHAR2") ||
              colType.equals("NVARCHAR2"))
            {
              expr =  wrap(ec.colName);
            }
            else
            {
            	// An unrecognised type is logged as a warning and still selected plainly, so
            	// extraction goes on.
            	Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: Unknown type " + colType);
            	expr = wrap(ec.colName);
            }

    	return expr;
    }
    
    protected String getCurrDateExpr(){
    	// dbType values starting with "rds.hana" get SYSTIMESTAMP as text with three fractional
    	// digits; every other type gets CURRENT_TIMESTAMP.
    	if(dbType.startsWith("rds.hana")){
    		return "TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')";
    	}
    	return "CURRENT_TIMESTAMP";
    }
    
    @Override
    public boolean isNumType(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        }
        // This list differs from getExtractExpr: BYTEINT, BOOLEAN and DOUBLE are not treated as
        // numeric here.
        if(
            !colType.startsWith("INT") && !colType.equals("BIT") &&
            !colType.equals("SMALLINT") && !colType.equals("TINYINT") 
            && !colType.equals("BIGINT") &&
            !colType.equals("DECIMAL") && !colType.startsWith("FLOAT") && !colType.equals("MONEY") &&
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
        // The type is not upper-cased here, so only the exact spelling "RAW" returns true.
        String colType = col.colType;
        if (colType == null)
        {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        }
        if(colType.equals("RAW"))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isTstampType(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        }
        // The match is exact, so DATE, DATETIME and TIMESTAMP qualify, but TIMESTAMP(6) does not.
        if (!colType.equals("DATE") && !colType.equals("DATETIME") && !colType.equals("TIMESTAMP"))
        {
            return false;            
        }
        return true;
    }
    
    @Override
    protected String getSubstrFunction()
    {
    	String driver = getDriver();
    	// SUBSTRING for com.microsoft or Redshift drivers and SUBSTR for all others; getExpr uses
    	// it for 's' elements.
    	if(driver.startsWith("com.microsoft") || driver.contains("redshift"))
            return "SUBSTRING";
    	return "SUBSTR";    
    }
    
    @Override
    protected String getRawExpr(final MDTable mdt, final String colName)
    {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
        {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        }
        if (colType.equals("RAW"))
        {
           // The name is not passed through wrap here, and the hex text is not upper-cased as it
           // is in getExtractExpr.
           return "RAWTOHEX(" + colName + ")";
        }
        else
        {        
          return  colName;
        }
    }
    
    @Override
    protected String getPartitionExpression(final MDTable mdt, final String pFolder)
    {
        // Elements are joined with ||; the length check puts the operator only between elements.
        final PartitionName pn = new PartitionName(pFolder);
        final StringBuilder sb = new StringBuilder();
        for (final FormatElement fe : pn.getFormatElementList())
        {
            final String expr = getExpr(fe, (fe.getInx() == -1) ? "" : mdt.colList.get(fe.getColInx()).colName);
            if (sb.length() > 0)
            {
                sb.append("||");
            }
            sb.append(expr);
        }
        return sb.toString();
    }
    
    @Override
    public String getExpr(final FormatElement fe, final String colName)
    {
        if (fe.getInx() == -1)
        {
            return "'" + fe.getText() + "'";
        }
        final int[] specs = fe.getSpecs();
        final int firstSpec = specs[0];
        final int secondSpec = specs[1];
        switch (fe.getType())
        {
            case 'H': // Two-digit hour of day
                return "TO_CHAR(" + colName + ",'HH24')";
            case 'M': // Two-digit month
                return "TO_CHAR(" + colName + ",'MM')";
            case 'Q': // Two-digit quarter of year ('03' .. '12')
                // For May, TO_CHAR gives '05', minus 1 is 4, TRUNC(4/3)*3+3 is 6, and
                // TO_CHAR(6,'09') gives ' 06', whose leading sign blank LTRIM removes, giving
                // '06'.
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 3,'09'))";
            case 'R': // Two-digit range of month ('06' .. '12')
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 6,'09'))";
            case 'd': // Two-digit day of month
                return "TO_CHAR(" + colName + ",'DD')";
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
                        // With secondSpec 2 and value 12345, TRUNC(123.45)*100 gives 12300.
                        expr = "TRUNC(" + colName + "/POWER(10," + secondSpec + "))*POWER(10," + secondSpec + ")";
                    }
                    else
                    {
                        expr = colName;
                    }
                    if (firstSpec == -1)
                    {
                        return expr;
                    }
                    // With firstSpec 5, 12300 becomes ' 12300' through the '00000' mask and
                    // '12300' after LTRIM.
                    expr = "LTRIM(TO_CHAR(" + expr + ",'";
                    for (int i = 0; i < firstSpec; i++)
                    {
                        expr += "0";
                    }
                    expr += "'))";
                    return expr;
                }
                catch (NumberFormatException nfe)
                {
                    break;
                }
            case 'q': // Two-digit quarter of year ('01' .. '10')
                // For May this gives TRUNC(4/3)*3+1 = 4, shown as '04'.
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 1,'09'))";
            case 'r': // Two-digit range of month ('01' .. '07')
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 1,'09'))";
            case 's': // Column value itself
                break;
            case 'y': // Four-digit year
                return "TO_CHAR(" + colName + ",'YYYY')";
            default:
                return "'?'";
        }
        if (firstSpec != -1)
        {
            // With firstSpec 3 the first three characters are upper-cased, using the dialect's
            // substring function.
            return "UPPER(" + getSubstrFunction() + "(" + colName + ",1," + firstSpec + "))";
        }
        return "UPPER(" + colName + ")";
    }
    					
    public String getColExpr(MDColumn mc){
		// Builds a null-safe text expression per column: nulls become 0, '0', 1970-01-01 or a
		// blank, depending on the type.
		String col = mc.colType.toUpperCase();
		if(col.equals("NUMBER") || col.equals("BYTEINT") || col.equals("SMALLINT") || col.startsWith("INT") || col.equals("BIGINT") || col.equals("DECIMAL") || col.equals("NUMERIC")|| col.startsWith("FLOAT")|| col.equals("REAL")|| col.equals("DOUBLE PRECISION")){
			// Scale 0 keeps the number and maps null to 0.
			if(mc.colScale == 0)
			return "nvl(" + mc.colName +",0)";
			else
			if(mc.colScale == -1){
				// Unknown scale (-1): whole values inside ±9999999999999 print as BIGINT text, and
				// the rest print in scientific notation with six decimals.
				return "case when mod(" + mc.colName + ",1) = 0 and " + mc.colName + " BETWEEN -9999999999999 AND 9999999999999 then trim(CAST(" + mc.colName +" AS BIGINT)||'') else nvl(ltrim(to_char(" + mc.colName +",'0.000000EEEE')),'0') end";
			}
			else{
				StringBuffer sb = new StringBuffer();
				// The mask has colSize-colScale-1 nines, then "0.", then colScale zeros; size 10
				// and scale 2 give '99999990.00', so 12.5 prints as '12.50'.
				for(int i=0;i<mc.colSize-mc.colScale-1;i++){
					sb.append("9");
				}
				sb.append("0.");
				for(int i=0;i<mc.colScale;i++){
					sb.append("0");
				}
				return "nvl(ltrim(to_char(" + mc.colName + ",'" + sb +"')),'0')";
			}
		}
		else
			if(col.equals("FLOAT")){
				return "nvl(to_char(" + mc.colName + "),'0')";
		}
			else
				if(col.equals("DATE"))
					return "TO_CHAR(nvl(" + mc.colName +",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
			else
				if(col.startsWith("TIMESTAMP"))
					return "TO_CHAR(nvl(" + mc.colName +",to_date('1970-01-01','yyyy-MM-dd'))," + getTSFormat() + ")";
		else 
			if(col.startsWith("LONG")){
				return "' '";
			}else{
				// Other types keep their value and map null to a single blank.
				return "nvl(" + mc.colName +",' ')";	
			}
			
	}
    
    public String getDateExpr()
    {
    	return "CURRENT_TIMESTAMP";
    }
    
    	public String getDbDateSql()
		{
			// The query selects the timestamp from DUAL.
			return "SELECT CURRENT_TIMESTAMP FROM DUAL";
		}
	
	public String getConcatOp(){
		return "||";
	}
	
	/**
	 * A plain identifier is a letter followed by letters, digits or underscores.
	 */
	static String normalIdent = "[A-Za-z][A-Za-z_0-9]*";

	@Override
	public String wrap(String s) {
	    // Pattern.matches needs the whole string to match, so a name like "my col" or "_x" takes
	    // the quoting branch after ConfigTabList.decode.
	    if (Pattern.matches(normalIdent, s)) {
	       return this.renameReserved(s);
	    }
	    else {
	        return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s), SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	    }
	}
}
