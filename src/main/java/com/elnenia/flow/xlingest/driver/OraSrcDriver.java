/*
 * Adapts the generic source driver to Oracle. It builds the JDBC thin URL and renders each column
 * of a table as an Oracle SELECT item. It reads table metadata either through the inherited
 * metadata path or, when a name contains special characters, from the ResultSetMetaData of an
 * empty query. It also supplies the Oracle SQL fragments other code needs: type predicates,
 * RAWTOHEX, TO_CHAR/TO_DATE and partition-folder expressions. Every identifier goes through wrap,
 * which quotes only names that are not plain letters, digits and underscores. Fetched rows are
 * post-processed so date and timestamp values are clamped, with at most one warning per column
 * name per instance, tracked in flooredWarned.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.oracle.OracleBinaryFloatUtil;
import com.elnenia.flow.common.oracle.OracleStructured;
import com.elnenia.flow.common.oracle.OracleTemporal;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Oracle specialisation of SrcDriver; each instance keeps its own flooredWarned set.
 */
public class OraSrcDriver extends SrcDriver {

    /**
     * Column names already warned about for a floored year; Set.add returning false is what
     * suppresses repeat warnings.
     */
    private final Set<String> flooredWarned = new HashSet<String>();

    @Override
    public String getDriver() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    public String getDbUrl() {
        // An explicit "url" parameter overrides host, port and db entirely; an empty string counts
        // as absent.
        String url = params.get("url");
        if (url != null && url.length() > 0) {
            return url;
        }
        String port = params.get("port");
        if (port == null || port.length() == 0) {
            // A missing or empty port falls back to 1521, the usual Oracle listener port.
            port = "1521";
        }

        String dbName = params.get("db");
        if (dbName == null) {
            dbName = "";
        } else if (dbName.startsWith(":")) {
            // A db value starting with ':' is appended directly, giving the SID form, e.g. host
            // db1 and db ":ORCL" produce "jdbc:oracle:thin:uid/pwd@db1:1521:ORCL".
            return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
                                      + params.get("host") + ":" + port + params.get("db");
        }
        // Otherwise db is joined with '/', giving the service-name form, e.g. "@db1:1521/ORCLPDB".
        return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
               + params.get("host") + ":" + port + "/" + dbName;
    }

    @Override
    protected void buildSql(StringBuffer sb, MDTable tab) {
        for (Iterator<MDColumn> it = tab.colList.iterator(); it.hasNext();) {
            sb.append(",\n");

            MDColumn ec = it.next();

            // A null type becomes "" so the string comparisons below cannot throw.
            String colType = ec.colType == null ? "" : ec.colType.toUpperCase();

            sb.append('\t');

            // Columns with procType 1 are not read; a one-space literal keeps the column count and
            // positions aligned with colList.
            if (ec.procType == 1) {
                sb.append("' '");
                continue;
            }

            if (colType.equals("BIGINT") || colType.equals("BIT") || colType.equals("DECIMAL")
                    || colType.equals("FLOAT") || colType.equals("INT") || colType.equals("MONEY")
                    || colType.equals("NUMBER") || colType.equals("NUMERIC") || colType.equals("REAL")
                    || colType.equals("SMALLINT") || colType.equals("SMALLMONEY") || colType.equals("TINYINT")) {
                // Numeric types are selected as-is, with no formatting.
                sb.append(wrap(ec.colName));
            } else if (colType.equals("BINARY_FLOAT")
                    || colType.equals("BINARY_DOUBLE")) {
                // BINARY_FLOAT and BINARY_DOUBLE are passed through
                // OracleBinaryFloatUtil.finiteValueExpr rather than selected raw.
                sb.append(OracleBinaryFloatUtil.finiteValueExpr(wrap(ec.colName)));
            } else {
                String expr;
                // Order matters: any type recognised by OracleTemporal, then OracleStructured,
                // takes precedence over the plain CLOB and character checks below.
                if ((expr = OracleTemporal.projectExpr(wrap(ec.colName), colType)) != null) {
                    sb.append(expr);
                } else if ((expr = OracleStructured.selectExpr(wrap(ec.colName), colType)) != null) {
                    sb.append(expr);
                } else if (colType.equals("CLOB") || colType.equals("NCLOB")) {
                    sb.append(wrap(ec.colName));
                } else if (isOracleXmlType(colType)) {
                    // Extract XMLTYPE as a CLOB of its XML text.
                    sb.append("XMLSERIALIZE(CONTENT ").append(wrap(ec.colName)).append(" AS CLOB)");
                } else if (colType.equals("BLOB") || colType.equals("LONG")
                           || colType.equals("LONG RAW")) {
                    // BLOB, LONG and LONG RAW content is not extracted; a one-space literal keeps
                    // the column slot.
                    sb.append("' '");
                } else if (colType.equals("RAW")) {
                    // RAW becomes uppercase hex, e.g. bytes 0x0a 0xff yield "0AFF".
                    sb.append("UPPER(RAWTOHEX(").append(wrap(ec.colName)).append("))");
                } else if (colType.equals("CHAR") || colType.equals("NCHAR")
                           || colType.equals("VARCHAR") || colType.equals("NVARCHAR")
                           || colType.equals("VARCHAR2") || colType.equals("NVARCHAR2")) {
                    sb.append(wrap(ec.colName));
                } else {
                    // The warning is logged each time an unrecognised type is rendered, and the
                    // column is still selected unchanged.
                    Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: Unknown type " + colType);
                    sb.append(wrap(ec.colName));
                }
            }
        }
        // The optional source timestamp is appended after all table columns, so it has no colList
        // entry.
        if (Central.isExtractWithSrcDate(tab)) {
            sb.append(",TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')");
        }
        sb.append("\nFROM ");
        // Without a schema, Oracle resolves the table in the connected user's default schema.
        if (tab.schema != null) {
            sb.append(wrap(tab.schema)).append(".");
        }
        sb.append(wrap(tab.table));
    }

    @Override
    public boolean isNumType(MDTable mdt, String colName) {
        // A null colType fails with NO_COLUMN_TYPE; matching is exact and case-sensitive, so
        // "number" returns false.
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;

        if (colType == null) {
            throw new TaskThreadException(
                    TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
                    "Type for column " + col.colName + " is null");
        }

        if (colType.equals("INT") ||
                colType.equals("BIT") ||
                colType.equals("INT") ||
                colType.equals("SMALLINT") ||
                colType.equals("TINYINT") ||
                colType.equals("BIGINT") ||
                colType.equals("DECIMAL") ||
                colType.equals("FLOAT") ||
                colType.equals("MONEY") ||
                colType.equals("NUMBER") ||
                colType.equals("NUMERIC") ||
                colType.equals("REAL") ||
                colType.equals("SMALLMONEY")) {
            return true;
        } else {
            return false;
        }
    }

    //Get schema, table as arguments in metadata query
    @Override
    protected String[] getMetadataArgs(MDTable mt) {
        // Three arguments: no catalog, then schema and table.
        String[] args= new String[3];
        args[0] = null;
        args[1] = mt.schema;
        args[2] = mt.table;
        return args;
    }

    @Override
    public MDTable getMDTable(Object c, String tab)throws Exception{
        // The connection is passed as Object and must be a java.sql.Connection, otherwise the cast
        // throws.
        Connection conn = (Connection)c;

        MDTable mt = new MDTable(tab);
        //If the table or schema name contains '\', '[', '%' or '/', read the metadata through
        //a prepared statement and ResultSetMetaData instead of the metadata query
        boolean specialCharTab = false;
        // Schema and table are scanned together, so a special character in either one selects the
        // second path.
        StringBuffer sb = new StringBuffer(mt.schema + mt.table);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%' || sb.charAt(i) == '/') {
                specialCharTab = true;
                break;
            }
        }
        if (!specialCharTab) {
            // mt is replaced by the inherited metadata result; the MDTable built above is used
            // only on the special-character path.
            mt = super.getMDTable(conn, tab);
            for (MDColumn mc: mt.colList) {
                if (mc.colType==null) {
                    mc.colType = "";
                }
                // The break stops at the first CLOB, NCLOB or XMLTYPE column, so later columns are
                // not visited in this loop.
                if ("CLOB".equals(mc.colType) || "NCLOB".equals(mc.colType) || isOracleXmlType(mc.colType)) {
                    mt.hasClob = true;
                    break;
                }

            }
        } else {
            // WHERE 1 = 2 returns no rows, so only the metadata is read; the query text is stored
            // in the inherited sql field.
            sql= "SELECT * FROM " +
                    SqlIdentifiers.quoteAllowingSpecial(mt.schema, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE) + "." +
                    SqlIdentifiers.quoteAllowingSpecial(mt.table, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE) + " WHERE 1 = 2";
            // Try-with-resources closes the ResultSet and the statement even when metadata reading
            // fails.
            try ( PreparedStatement stmt = conn.prepareStatement(sql);
                  ResultSet rs = stmt.executeQuery();
            ) {
                ResultSetMetaData rsmd = rs.getMetaData();
                // JDBC columns are 1-based, hence i + 1 in every metadata call.
                for(int i=0; i<rsmd.getColumnCount(); i++) {
                    MDColumn mc = new MDColumn();
                    mc.colName = rsmd.getColumnName(i + 1);
                    mc.colType = rsmd.getColumnTypeName(i + 1);
                    if(mc.colType==null) {
                        mc.colType = "";
                    }
                    if ("CLOB".equals(mc.colType) || "NCLOB".equals(mc.colType) || isOracleXmlType(mc.colType)) {
                        mt.hasClob = true;
                    }
                    // RAW size comes from the display size; all other types use precision.
                    if ("RAW".equals(mc.colType)) {
                        mc.colSize = rsmd.getColumnDisplaySize(i + 1);
                    } else {
                        mc.colSize = rsmd.getPrecision(i + 1);
                    }
                    mc.colScale = rsmd.getScale(i + 1);
                    mc.sqlColType = rsmd.getColumnType(i + 1);
                    mt.colList.add(mc);
                }
            }
        }

        // Both paths fail the same way when no columns are found.
        if(mt.colList.size()==0) {
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, "No columns found for table " + tab);
        }

        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        // Configuration is looked up by the encoded full table name, and its "mask" entry, when
        // present, is applied to the table.
        Map<String, String> map = ct.getTabDetails(mt.getFullEncodedTable());

        if (map != null) {
            String maskCols = map.get("mask");
            if (maskCols != null) {
                mt.setMasks(maskCols);
            }
        }
        return mt;
    }

    @Override
    protected boolean isRawType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;

        if (colType == null) {
            throw new TaskThreadException(
                    TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
                    "Type for column " + col.colName + " is null");
        }

        // Only an exact, case-sensitive "RAW" counts.
        if (colType.equals("RAW")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isTstampType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;


        if (colType == null) {
            throw new TaskThreadException(
                    TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
                    "Type for column " + col.colName + " is null");
        }
        // Upper-casing lets "timestamp(6) with time zone" match through startsWith; DATE is
        // included because an Oracle DATE also carries a time.
        colType = colType.toUpperCase();

        if (colType.equals("DATE") || colType.startsWith("TIMESTAMP")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getSubstrFunction() {
        return "SUBSTR";
    }

    //Return colName (unchanged) for cols that do not require raw exp
    @Override
    protected String getRawExpr(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;

        if (colType == null) {
            throw new TaskThreadException(
                    TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE,
                    "Type for column " + col.colName + " is null");
        }
        colType = colType.toUpperCase();

        // colName is used exactly as given and is not wrapped here, e.g. "PAYLOAD" becomes
        // "RAWTOHEX(PAYLOAD)".
        if (colType.equals("RAW")) {
            //Oracle uses RAWTOHEX for RAW types
            return "RAWTOHEX(" + colName + ")";
        }

        return colName;
    }

    /**
     * Uses the same 'YYYY-MM-DD' mask as getTstampToStrExpr, so the two conversions agree at day
     * granularity.
     */
    @Override
    protected String getStrToTstampExpr(String colName) {
        //Date part only
        return "TO_DATE(" + extendDate(colName) + ",'YYYY-MM-DD')";
    }

    @Override
    protected String getTstampToStrExpr(String colName) {
        //Only date, not milli secs for Oracle
        return "TO_CHAR(" + extendDate(colName) + ",'YYYY-MM-DD')";
    }

    @Override
    protected String getPartitionExpression(MDTable mdt, String pFolder)  {
        // Each format element of the folder pattern becomes one SQL fragment, and the fragments
        // are joined with ||, e.g. year, literal "-", month gives
        // TO_CHAR(c,'YYYY')||'-'||TO_CHAR(c,'MM').
        PartitionName pn = new PartitionName(pFolder);
        StringBuilder sb = new StringBuilder();

        for (FormatElement fe : pn.getFormatElementList()) {
            // Literal elements (index -1) need no column; the others look up the column name by
            // getColInx in colList.
            String expr = getExpr(fe, fe.getInx() == -1 ? "" : mdt.colList.get(fe.getColInx()).colName);
            if (sb.length() > 0) {
                sb.append ("||");
            }
            sb.append(expr);
        }
        return sb.toString();
    }

    @Override
    public String getExpr(FormatElement fe, String colName) {
        if (fe.getInx() == -1) {
            // Literal text is emitted as a quoted SQL string.
            return "'" + fe.getText () + "'";
        }
        // The code treats -1 in either spec as "not set".
        int[] specs = fe.getSpecs();
        int firstSpec = specs[0];
        int secondSpec = specs[1];

        switch (fe.getType()) {
            case 'y':
                return "TO_CHAR(" + colName + ",'YYYY')";
            case 'M':
                return "TO_CHAR(" + colName + ",'MM')";
            case 'Q':
                // Q gives the last month of the quarter: for May, TRUNC((5-1)/3)=1, 1*3+3=6, and
                // the result is "06"; LTRIM removes the sign space that the '09' mask leaves.
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 3,'09'))";
            case 'R':
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 6,'09'))";
            case 'q':
                // q gives the first month of the quarter: for May, 1*3+1=4, so "04"; R and r do
                // the same for half-years, giving "06" and "01".
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 1,'09'))";
            case 'r':
                return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 1,'09'))";
            case 'd':
                return "TO_CHAR(" + colName + ",'DD')";
            case 'H':
                return "TO_CHAR(" + colName + ",'HH24')";

            case 'i':
                // Worked case: secondSpec 2 and firstSpec 5 on 12345 give
                // TRUNC(12345/100)*100=12300, then TO_CHAR with '00000' and LTRIM give "12300"; a
                // value wider than firstSpec digits prints as '#' characters.
                if (firstSpec != -1 || secondSpec != -1) {
                    try {
                        String expr = "";

                        if(secondSpec!=-1){
                            //truncate to a multiple of 10^secondSpec
                            expr = "TRUNC(" + colName + "/POWER(10," + secondSpec + "))*POWER(10," + secondSpec + ")";
                        }else{
                            expr = colName;
                        }

                        if(firstSpec==-1){
                            return expr;
                        }

                        //pad with zeros
                        expr = "LTRIM(TO_CHAR(" + expr + ",'";
                        for(int i=0;i<firstSpec;i++)expr += "0";
                        expr += "'))";

                        return expr;
                    } catch (NumberFormatException e) {
                        break;
                    }
                } else {
                    return colName;
                }
            // String elements fall through to the UPPER rendering after the switch.
            case 's':
                break;
            default:
                // Any other element type yields the literal '?'.
                return "'?'";
        }

        if (firstSpec == -1) {
            return "UPPER(" + colName + ")";
        } else {
            //get first chars
            return "UPPER(SUBSTR(" + colName + ",1," + firstSpec + "))";
        }
    }

    public String getColExpr(MDColumn mc) {
        // colType must be non-null here, and every comparison is case-sensitive.
        String col = mc.colType;

        if (col.equals("NUMBER")) {
            if (mc.colScale == 0) {
                // Scale 0 means integer NUMBER, and nulls become 0.
                return "nvl(" + wrap(mc.colName) + ",0)";
            } else if (mc.colScale == -1) {
                //scale -1: integral values within range are sent as is, others in exponential format
                //to preserve precision
                return "case when mod(" + wrap(mc.colName) + ",1) = 0 and " + wrap(mc.colName) + " BETWEEN -9999999999999 AND 9999999999999 then trim(" + wrap(mc.colName) + "||'') else nvl(ltrim(to_char(" + wrap(mc.colName) + ",'0.000000EEEE')),'0') end";
            } else {
                StringBuffer sb = new StringBuffer();
                // The mask has colSize-colScale-1 nines, then "0.", then colScale zeros, e.g.
                // NUMBER(8,2) gives "99999" + "0." + "00" = "999990.00", so 0.5 becomes "0.50" and
                // 1234.5 becomes "1234.50".
                for (int i = 0; i < mc.colSize - mc.colScale - 1; i++) {
                    sb.append("9");
                }
                sb.append("0.");
                for (int i = 0; i < mc.colScale; i++) {
                    sb.append("0");
                }
                return "nvl(ltrim(to_char(" + wrap(mc.colName) + ",'" + sb + "')),'0')";
            }
        } else if (col.equals("FLOAT")) {
            // FLOAT uses default to_char; nulls become '0'.
            return "nvl(to_char(" + wrap(mc.colName) + "),'0')";
        } else if(col.equals("DATE")) {
            // Null dates become 1970-01-01 00:00:00.
            return "TO_CHAR(nvl(" + wrap(mc.colName) + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";  // add fractional seconds
        } else if(col.startsWith("TIMESTAMP")) {
            return "TO_CHAR(nvl(" + wrap(mc.colName) + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
        } else if(col.startsWith("LONG")) {
            return "' '";
        } else if(col.startsWith("RAW")) {
            // Null RAW values become a single space instead of empty hex.
            return "NVL(UPPER(RAWTOHEX("+wrap(mc.colName)+")), ' ')";
        } else if (isOracleXmlType(col)) {
            // Render XMLTYPE as its XML text.
            return "nvl(XMLSERIALIZE(CONTENT " + wrap(mc.colName) + " AS CLOB),' ')";
        } else {
            //No need for to_char for types that return characters: nvl(colName, ' ')
            return "nvl(" + wrap(mc.colName) + ",' ')";
        }
    }

    @Override
    protected String getSampleExtractSql(MDTable tab, int count) {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT\n");
        // buildSql always starts with ",\n", so this first item makes the SELECT list valid.
        sb.append("'A'"); //Include a column of something. Useful for row count idiom of select 'A'
        buildSql(sb, tab);
        // count is appended unchecked; 0 or a negative value returns no rows.
        sb.append("\nWHERE ROWNUM <= " + count);
        return sb.toString();
    }

    public String getDateExpr() {
        return "SYSDATE";
    }

    public String getDbDateSql() {
        return "SELECT SYSDATE FROM DUAL";
    }

    public String getConcatOp() {
        return "||";
    }

    /**
     * Pattern.matches requires the whole name to fit, so "Order_2" passes while "2nd", "emp id"
     * and "emp#1" do not.
     */
    static String normalIdent= "[A-Za-z][A-Za-z_0-9]*";

    //XMLTYPE is an Oracle-specific column type. Covers the bare name and schema-qualified forms.
    protected static boolean isOracleXmlType(String colType) {
        if (colType == null) {
            return false;
        }
        String u = colType.toUpperCase();
        // Accepts "XMLTYPE" and schema-qualified forms such as "sys.xmltype", in any case.
        return "XMLTYPE".equals(u) || u.endsWith(".XMLTYPE");
    }

    @Override
    public String wrap (String s){
        //If an identifer begins with a non letter, or has non-alphanumeric characters (other than '_'),
        //wrap it in double quotes. Else, return the name unchanged (with rename for reserved words)
        if (Pattern.matches(normalIdent, s)) {
            return renameReserved(s);
        } else {
            // A name that is not plain is passed through ConfigTabList.decode first and then
            // double-quoted.
            return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s), SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
        }
    }

    @Override
    protected String[] fetchRow(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        String[] row = super.fetchRow(rs, rsmd);
        // Without source metadata the base row is returned untouched.
        if (srcTab == null || srcTab.colList == null) {
            return row;
        }
        // Clamp Oracle date/timestamp values into the range SingleStore accepts and
        // warn once per column when a value is floored; see OracleTemporal.
        for (int i = 1; i < row.length && (i - 1) < srcTab.colList.size(); i++) {
            String srcType = srcTab.colList.get(i - 1).colType;
            if (srcType == null) {
                continue;
            }
            srcType = srcType.toUpperCase();
            if (!OracleTemporal.isDateOrTimestamp(srcType)) {
                continue;
            }
            String before = row[i];
            row[i] = OracleTemporal.clamp(row[i]);
            String colName = srcTab.colList.get(i - 1).colName;
            // wasFloored is tested on the value before clamping, and the set is keyed by column
            // name alone, so each name is reported at most once per instance.
            if (OracleTemporal.wasFloored(before) && flooredWarned.add(colName)) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OBE613,
                        srcTab.getFullTable() + "." + colName
                        + ": a year before 1000 is stored as 1000-01-01 00:00:00");
            }
            // Normalisation runs after clamping, so it only ever sees an in-range value.
            row[i] = normalizeDateForSingleStore(row[i], true);
        }
        return row;
    }
}
