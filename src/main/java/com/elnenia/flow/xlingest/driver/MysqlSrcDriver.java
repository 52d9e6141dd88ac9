/*
 * Generates MySQL/MariaDB SQL for the source side of an extract: the connection URL and session
 * setup, a SELECT list that turns every column into text, partition-key expressions and identifier
 * quoting. initializeConnection runs on a new connection and removes the zero-date sql_mode flags
 * so that zero dates can be read. buildSql then writes the column list and FROM clause, and
 * getSampleExtractSql wraps it with a leading 'A' literal and a LIMIT. A partition folder is
 * parsed into FormatElements, each one rendered by getExpr and all of them joined inside one
 * CONCAT. Every table reference goes through getReadTableDb, so the SELECT, the metadata lookup
 * and the table names all address the same read-side database.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.TableStatistics;
import com.elnenia.flow.xlingest.config.TableStructure;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class MysqlSrcDriver extends SrcDriver {
    /** MySQL/MariaDB support reading from a separate read-side database. */
    @Override
    protected boolean supportsReadEndpoint() {
        return true;
    }

    @Override
    public String getDriver(){
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    public String getDbUrl() {
        String port = getConnectPort();
        String dbName = getConnectDb();
        String key = getConnectOptions();
        String url = "jdbc:mariadb://" + getConnectHost() +
            ((port == null || port.length() == 0) ? "" : ":" + port) +
            ((dbName == null || dbName.length() == 0) ? "" : "/" + dbName) +
            "?useUnicode=true&characterEncoding=UTF-8" +
            ((key == null || key.length() == 0) ? "" : "&" + key);

        return url;
    }

    /** Database names are compared case-insensitively. */
    @Override
    protected boolean databaseNamesEqual(String left, String right) {
        // The left argument must be non-null, or equalsIgnoreCase is never reached and a
        // NullPointerException is thrown.
        return left.equalsIgnoreCase(right);
    }

    /** sql_mode flags that make the session reject zero dates. */
    private static final Set<String> ZERO_DATE_MODES = Set.of(
        "NO_ZERO_DATE", "NO_ZERO_IN_DATE", "TRADITIONAL");

    @Override
    protected void initializeConnection(Connection conn) throws Exception {
        // Drop the zero-date modes from this session's sql_mode, keeping all other flags.
        try {
            // Read the current sql_mode; the result set is closed before the mode is changed.
            String mode;
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT @@SESSION.sql_mode")) {
                // An empty result gives a null mode, and withoutZeroDateModes maps null to null,
                // so the session is left unchanged.
                mode = rs.next() ? rs.getString(1) : null;
            }
            String kept = withoutZeroDateModes(mode);
            if (kept == null) return;                      // nothing to strip
            // The remaining flags are bound as a string parameter, so the mode text is never
            // spliced into the SQL.
            try (PreparedStatement ps = conn.prepareStatement("SET SESSION sql_mode = ?")) {
                ps.setString(1, kept);                     // bind the remaining flag list
                ps.execute();
            }
        } catch (SQLException ex) {
            // A SQLException from either the read or the SET is only logged, and the connection
            // keeps its original mode. Other exceptions propagate through the throws clause.
            Central.log(LogMessage.LOG_TYPE.WARNING,
                "Warning(SDR911): Cannot drop NO_ZERO_DATE from the source session's sql_mode; slices of tables with date columns may fail - " +
                ex.getMessage());
        }
    }

    /**
     * Returns the session {@code sql_mode} token list with the zero-date modes
     * (NO_ZERO_DATE, NO_ZERO_IN_DATE, TRADITIONAL) removed, or {@code null} if no zero-date mode
     * is present (so the caller should leave the session untouched). Other modes are preserved.
     */
    static String withoutZeroDateModes(String mode) {
        if (mode == null) return null;
        List<String> kept = new ArrayList<>();
        boolean dropped = false;
        // Example: "STRICT_TRANS_TABLES, NO_ZERO_DATE,traditional" splits into three tokens. Each
        // token is trimmed and compared upper-cased, so NO_ZERO_DATE and traditional are dropped
        // and the method returns "STRICT_TRANS_TABLES". Kept flags keep their original case, and
        // empty tokens from ",," are discarded without counting as a drop.
        for (String flag : mode.split(",")) {
            String f = flag.trim();
            if (ZERO_DATE_MODES.contains(f.toUpperCase(Locale.ROOT))) {
                dropped = true;
            } else if (!f.isEmpty()) {
                kept.add(f);
            }
        }
        // null means nothing matched. An empty string means every flag was a zero-date mode, and
        // the caller still sets it, which clears sql_mode entirely.
        return dropped ? String.join(",", kept) : null;
    }

    /** 
     * process table, build sql
     */
    @Override
    protected void buildSql(StringBuffer sb, MDTable tab) {
        // Every column is preceded by ",\n", so the caller must already have written one select
        // item; getSampleExtractSql writes 'A' for this. Types are upper-cased before matching, so
        // lower-case metadata still matches, and any type not listed falls to the plain
        // backtick-quoted column at the end.
        Iterator<MDColumn> it = tab.colList.iterator();

        while (it.hasNext()) {
            sb.append(",\n");
            MDColumn ec = it.next();
            String colType = ec.colType.toUpperCase();
            sb.append('\t');
            // procType=1 -> reserve column
            if (ec.procType == 1) {
                // A reserved column always yields a single-space literal, whatever its declared
                // type.
                sb.append("' '");

            } else if (colType.equals("FLOAT") || colType.equals("FLOAT UNSIGNED")) {
                // Multiplying by the double literal 1e0 makes the value a DOUBLE before the CAST.
                // The name is quoted through wrap here, while most branches below put the raw name
                // in backticks.
                sb.append("CAST(").append(wrap(ec.colName)).append(" * 1e0 AS CHAR)");
                
            } else if (colType.equals("BIGINT") || colType.equals("DECIMAL") || colType.equals("DOUBLE") ||
                       colType.equals("INT") || colType.equals("INTEGER") || colType.equals("MEDIUMINT") ||
                       colType.equals("NUMERIC") || colType.equals("REAL") || 
                       colType.equals("SMALLINT") || colType.equals("TINYINT") || colType.equals("YEAR")) {
                // numbers - cast as char
                sb.append("CAST(`");
                sb.append(ec.colName);
                sb.append("` AS CHAR)");

            } else if (colType.equals("BIT")) {
                // NULL stays NULL for the null-value setting's marker. Only a value that casts to
                // unsigned 1 gives '1'; any other value, including a multi-bit value such as b'10',
                // gives '0'.
                sb.append("CASE WHEN `" + ec.colName + "` IS NULL THEN NULL " +
                    "WHEN CAST(`" + ec.colName + "` AS UNSIGNED) = 1 THEN '1' ELSE '0' END");

            } else if (colType.equals("BOOL") || colType.equals("BOOLEAN")) {
                // The column is used directly as the condition, so any non-zero value yields '1'
                // and zero yields '0'.
                sb.append("CASE WHEN `" + ec.colName + "` IS NULL THEN NULL " +
                    "WHEN `" + ec.colName + "` THEN '1' ELSE '0' END");
            } else if (colType.equals("TIME")) {
                // Non-null times keep microseconds as '%H:%i:%s.%f', for example
                // '07:08:09.000000'.
                sb.append("CASE WHEN `" + ec.colName + "` IS NULL THEN NULL " +
                    "ELSE TIME_FORMAT(`" + ec.colName + "`, '%H:%i:%s.%f') END");
            } else if (colType.equals("DATE") || colType.equals("DATETIME") || colType.equals("TIMESTAMP")) {
                // datetypes -> format as string
                // 2020-01-31 00:00:00.000000
                sb.append("CASE ");

                // CASE takes the first matching WHEN, so the NULL and zero-date tests must come
                // before the YEAR tests that would otherwise catch those values.
                sb.append("WHEN `" + ec.colName + "` IS NULL THEN ");

                sb.append("NULL ");                    // left NULL, so the extract writes the null marker of the null-value setting

                // sentinel zero date -> '1000-01-01 00:00:00.000000'
                sb.append("WHEN `" + ec.colName + "` = '0000-00-00 00:00:00' OR `" + ec.colName + "` = '0000-00-00' THEN ");

                sb.append("'1000-01-01 00:00:00.000000' ");

                // Y < 1000 and M or D is zero, add 1000 to the Y
                sb.append("WHEN YEAR(`" + ec.colName + "`) < 1000 AND " +
                "(MONTH(`" + ec.colName + "`) = 0 OR DAY(`" + ec.colName + "`) = 0) THEN ");
                // Example: '0500-00-10' has year 500 and month 0, so the result is '1500-01-01
                // 00:00:00.000000'. Month and day are replaced, not kept.
                sb.append("CONCAT(LPAD(YEAR(`" + ec.colName + "`) + 1000, 4, '0'), '-01-01 00:00:00.000000') ");
    
                // Y below 1000, add 1000 to the Y
                sb.append("WHEN YEAR(`" + ec.colName + "`) < 1000 THEN ");
                // Example: '0099-05-06 07:08:09' becomes '1099-05-06 07:08:09.000000', with month,
                // day and time preserved.
                sb.append("DATE_FORMAT(DATE_ADD(`" + ec.colName + "`, INTERVAL 1000 YEAR), '%Y-%m-%d %H:%i:%s.%f') ");
    
                // Y is >9999, 9999-MM-DD
                sb.append("WHEN YEAR(`" + ec.colName + "`) > 9999 THEN ");
                // Month, day and time are kept, and only the year is forced to 9999.
                sb.append("CONCAT('9999', DATE_FORMAT(`" + ec.colName + "`, '-%m-%d %H:%i:%s.%f')) ");

                // In-range values keep six fractional digits; a DATE column formats with a
                // midnight time of day.
                sb.append("ELSE DATE_FORMAT(`" + ec.colName + "`, '%Y-%m-%d %H:%i:%s.%f') ");

                sb.append("END");   
            
            } else if (colType.equals("BINARY") || colType.equals("VARBINARY") || 
                       colType.equals("BLOB") || colType.equals("LONGBLOB") || 
                       colType.equals("MEDIUMBLOB") || colType.equals("TINYBLOB")) {
                // binary columns - as hex
                String quoted = wrap(ec.colName);
                // The HEX result is aliased with the quoted column name, so the output column
                // keeps the source name. This is the only branch that adds an alias.
                sb.append("HEX(");
                sb.append(quoted);
                sb.append(") AS ");
                sb.append(quoted);
            } else if (colType.equals("ENUM")) {
                // Adding 0 puts the ENUM in numeric context, so the member's index is emitted
                // instead of its label.
                sb.append("`" + ec.colName);
                sb.append("`+0");
            } else {
                sb.append("`" + ec.colName + "`");
            }
        }

        // if set, add timestamp to output
        if (Central.isExtractWithSrcDate(tab)) {
            // The source-side timestamp is always the last select item, after every table column.
            sb.append(",NOW()");
        }

        // from
        sb.append("\nFROM ");

        // When the read-side database is null, the table is left unqualified and resolves against
        // the connection's current database.
        String readSchema = getReadTableDb(tab.schema);
        if (readSchema != null) {
            sb.append(wrapTable(readSchema));
            sb.append(".");
        }
        sb.append(wrapTable(tab.table));
    }

    @Override
    public boolean isNumType(MDTable mdt, String colName) {
        // The stored type is compared exactly as stored, without upper-casing. A null type raises
        // NO_COLUMN_TYPE.
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");

        if (colType.equals("INT") || colType.equals("BIT")  || colType.equals("INT") || colType.equals("SMALLINT") || 
            colType.equals("TINYINT") || colType.equals("BIGINT") || colType.equals("DECIMAL") || colType.equals("FLOAT") || 
            colType.equals("MONEY") || colType.equals("NUMBER") || colType.equals("NUMERIC") || colType.equals("REAL") || 
            colType.equals("SMALLMONEY"))
            return true;
        else
            return false;
    }

    @Override
    protected String[] getMetadataArgs(MDTable mt) {
        // Slot 0 holds the read-side database name, slot 1 is always null and slot 2 holds the
        // table name.
        String[] args = new String[3];
        args[0] = getReadTableDb(mt.schema);
        args[1] = null;
        args[2] = mt.table;
        return args;
    }

    @Override
    protected boolean isRawType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType;
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");

        if (colType.equals("RAW")) 
            return true;
        else
            return false;
    }

    @Override
    public boolean isTstampType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        // After upper-casing, DATE or any type beginning with TIMESTAMP matches, so "timestamp(6)"
        // counts, while DATETIME and TIME do not.
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");

        if (colType.equals("DATE") || colType.startsWith("TIMESTAMP"))
            return true;
        else
            return false;
    }

    @Override
    protected String getSubstrFunction() {
        return "SUBSTR";
    }

    @Override
    protected String getRawExpr(MDTable mdt, String colName) {
        // The column name is returned unchanged for every type other than RAW.
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");

        if (colType.equals("RAW")) 
            return "RAWTOHEX(" + colName + ")";
        else
            return colName;
    }

    @Override
    protected String getStrToTstampExpr(String colName) {
        // The string-to-timestamp and timestamp-to-string conversions produce the same date-only
        // '%Y-%m-%d' text from extendDate's result, so the time of day is dropped.
        return "DATE_FORMAT(" + extendDate(colName) + ",'%Y-%m-%d')";
    }

    @Override
    protected String getTstampToStrExpr(String colName) {
        return "DATE_FORMAT(" + extendDate(colName) + ",'%Y-%m-%d')";
    }

    @Override
    protected String getPartitionExpression(MDTable mdt, String pFolder) {
        // Literal elements (inx -1) are rendered with an empty column name. Other elements use the
        // column at getColInx. Parts are joined by commas inside one CONCAT; every column-based
        // part from getExpr is COALESCE'd, so a NULL value cannot make the whole CONCAT NULL.
        PartitionName pn = new PartitionName(pFolder);
        StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");
        boolean first = true;
        for (FormatElement fe : pn.getFormatElementList()) {
            String expr = getExpr(fe, (fe.getInx() == -1) ? "" : mdt.colList.get(fe.getColInx()).colName);
            if (first)
                first = false;
            else
                sb.append(",");
            sb.append(expr);
            
        }
        sb.append(")");

        return sb.toString(); 
    }

    @Override
    public String getExpr(FormatElement fe, String colName) {
        // a special element (inx == -1) is emitted as its literal text
        if (fe.getInx() == -1) {
            return "'" + fe.getText() + "'";
        }

        // Two specs are read from every element, with -1 meaning absent. Only the 'i' and 's'
        // cases use them.
        int[] specs = fe.getSpecs();
        int firstSpec = specs[0];
        int secondSpec = specs[1];

        String col = wrap(colName);
        // Date parts read dcol, so a zero date takes the COALESCE default; for example,
        // '0000-00-00' under 'y' gives '1900'.
        String dcol = nullIfZeroDate(col);
        // logic for partitioning values

        switch (fe.getType()) {
            case 'y':
                return "COALESCE(DATE_FORMAT(" + dcol + ",'%Y'), '1900')";
            case 'M':
                return "COALESCE(DATE_FORMAT(" + dcol + ",'%m'), '01')";
            case 'd':
                return "COALESCE(DATE_FORMAT(" + dcol + ",'%d'), '01')";
            case 'H':
                return "COALESCE(DATE_FORMAT(" + dcol + ",'%H'), '00')";
            case 'i':
                // Example: with firstSpec 6 and secondSpec 3, the value 123456 truncates to 123000
                // and stays '123000', and 42 truncates to 0 and pads to '000000'. A NULL value
                // becomes 0, or '0' when padded.
                if (firstSpec == -1 && secondSpec == -1) { // %i without anything afterwards are allowed
                    // bucket is just the value, COALESCE(bucket, 0)
                    return "COALESCE(" + col + ", 0)";
                } else {
                    try {
                        String expr = "";
                        if (secondSpec != -1) {
                            // truncate to a multiple of 10^secondSpec
                            expr = "TRUNCATE(" + col + "/POWER(10," + secondSpec + "),0)*POWER(10," + secondSpec + ")";
                        } else {
                            expr = col;
                        }
                        if (firstSpec == -1) {
                            return "COALESCE(" + expr + ", 0)";
                        } else {
                            return "COALESCE(" + lpadMinWidth(expr, firstSpec) + ", '0')";
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // fall through to the string expression
            case 's':
                if (firstSpec != -1) {
                    // Example: with firstSpec 2, 'berlin' becomes 'BE'. A NULL value becomes '_'.
                    return "COALESCE(UPPER(SUBSTR(" + col + ",1," + firstSpec + ")), '_')";
                } else {
                    return "COALESCE(UPPER(" + col + "), '_')";
                }
            case 'q':
                // Start month of the quarter. Month 5 gives TRUNCATE(4/3,0)=1, then 1*3+1=4, so
                // '04'. The 'Q' case below ends the same quarter at '06'.
                return "COALESCE(LPAD(TRUNCATE((MONTH(" + dcol + ")-1)/3,0)*3 + 1,2,'0'), '01')";
            case 'Q':
                return "COALESCE(LPAD(TRUNCATE((MONTH(" + dcol + ")-1)/3,0)*3 + 3,2,'0'), '03')";
            case 'r':
                // Start month of the half-year. Month 8 gives TRUNCATE(7/6,0)=1, then 1*6+1=7, so
                // '07'; 'R' gives '12' for the same month.
                return "COALESCE(LPAD(TRUNCATE((MONTH(" + dcol + ")-1)/6,0)*6 + 1,2,'0'), '01')";
            case 'R':
                return "COALESCE(LPAD(TRUNCATE((MONTH(" + dcol + ")-1)/6,0)*6 + 6,2,'0'), '06')";
            default:
                // Any unrecognised element type renders as the constant '?', so every row lands in
                // the same partition text.
                return "'?'";
        }
    }

    public String getColExpr(MDColumn mc) {
        String col = mc.colType;
        if (col.equals("NUMBER")) {
            if (mc.colScale == 0)
                return "nvl(" + mc.colName + ",0)";
            else if (mc.colScale == -1)
                // trim any sci notation
                return "case when mod(" + mc.colName + ",1) = 0 and " + mc.colName +
                    " BETWEEN -9999999999999 AND 9999999999999 then trim(" + mc.colName + "||'') " +
                    "else nvl(ltrim(to_char(" + mc.colName + ",'0.000000EEEE')),'0') end";
            else {
                // build mask for data
                StringBuffer sb = new StringBuffer();
                // Mask digits: colSize 8 with colScale 2 gives five 9s, then "0.", then two 0s,
                // which is '999990.00'.
                for (int i = 0; i < mc.colSize - mc.colScale - 1; i++) {
                    sb.append("9");
                }
                sb.append("0.");
                for (int i = 0; i < mc.colScale; i++) {
                    sb.append("0");
                }
                return "nvl(ltrim(to_char(" + mc.colName + ",'" + sb + "')),'0')";
            }
        } else if (col.equals("FLOAT")) {
            return "nvl(to_char(" + mc.colName + "),'0')";
        } else if (col.equals("DATE")) {
            return "TO_CHAR(nvl(" + mc.colName + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS')||'.000000'";
        } else if (col.startsWith("TIMESTAMP")) {
            return "TO_CHAR(nvl(" + mc.colName + ",to_date('1970-01-01','yyyy-MM-dd')),'YYYY-MM-DD HH24:MI:SS.FF')";
        } else if (col.startsWith("LONG")) {
            return "' '";
        } else {
            return "nvl(" + mc.colName + ",' ')";
        }
    }

    /**
     * return expr for cur timestamp
     */
    public String getDateExpr()  {
        return "SYSDATE()";
    }

    public String getDbDateSql() {
        return "SELECT SYSDATE() FROM DUAL";
    }

    @Override
    public String getConcatStart() {
        // The start, end and separator together build CONCAT(a,b,...) for this dialect.
        return "CONCAT(";
    }

    @Override
    public String getConcatEnd() {
        return ")";
    }

    public String getConcatOp() {
        return ",";
    }

    /**
     * Wraps a column expression so that NULL, a zero date ({@code '0000-00-00'}) and a zero
     * datetime ({@code '0000-00-00 00:00:00'}) all become NULL; other values pass through unchanged.
     */
    static String nullIfZeroDate(String col) {
        // The column expression is repeated four times in the text, so it should be a plain column
        // reference, not a costly expression.
        return "CASE WHEN " + col + " IS NULL OR " + col + " = '0000-00-00' OR " + col
                + " = '0000-00-00 00:00:00' THEN NULL ELSE " + col + " END";
    }

    /**
     * Renders {@code expr} as a zero-padded character of at least {@code width} characters, leaving it
     * unpadded when {@code expr} is already at least that wide.
     *
     * @param expr  numeric-valued SQL expression
     * @param width desired minimum character width
     * @return {@code expr} cast to char as-is when at least {@code width} long, otherwise LPAD'd to {@code width}
     */
    static String lpadMinWidth(String expr, int width) {
        // The CASE is needed because LPAD cuts strings longer than the width. With width 4, 12345
        // stays '12345' and 7 becomes '0007'.
        String asChar = "CAST((" + expr + ") AS CHAR)";
        return "CASE WHEN CHAR_LENGTH(" + asChar + ") >= " + width
                + " THEN " + asChar + " ELSE LPAD(" + asChar + "," + width + ",'0') END";
    }

    /** Also treat the MySQL zero date and zero datetime as sentinel dates. */
    @Override
    protected String extraSentinelDatePredicate(String col) {
        // Both literals are compared against the same column expression, and the returned
        // predicate has no surrounding parentheses.
        return col + " = '0000-00-00' OR " + col + " = '0000-00-00 00:00:00'";
    }

    @Override
    protected String getSampleExtractSql(MDTable tab, int count) {
        // The result has the form "SELECT \n'A',\n\t<columns>\nFROM <table>\nLIMIT count". The 'A'
        // literal supplies the first item that buildSql's leading comma needs.
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT \n");

        sb.append("'A'");

        // create the middle part of the sql
        buildSql(sb, tab);

        // limit the row count
        sb.append("\nLIMIT " + count);
        return sb.toString();
    }

    @Override
    public String getTabName(String tab) {

        // Fields are database, schema and table. A database that is empty, null or "default" is
        // omitted. The schema is mapped to the read-side database and omitted when null or empty,
        // so ("default", "sales", "orders") yields the schema and table each quoted by wrapTable,
        // joined by a dot.
        String[] fld = TabUtils.splitEncodedTable(tab);
        String db = fld[0];
        String schema = fld[1];

        // map the schema to the read-side database
        schema = getReadTableDb(schema);

        return ((db == null || db.isEmpty() || db.equals("default")) ? "" : wrapTable(db) + ".") +
               ((schema == null || schema.isEmpty()) ? "" : wrapTable(schema) + ".") +
               wrapTable(fld[2]);
    }

    @Override
    public String getFullTableReference(TableStructure struct) {
        return tableReference(struct, getReadTableDb(struct.schema));
    }

    /**
     * A simple identifier is a letter or underscore followed by letters, digits or underscores; a
     * '$' or a non-ASCII character makes the name non-simple.
     */
    static String normalIdent = "[A-Za-z_][A-Za-z_0-9]*";
    /**
     * Wrap an identifier in backticks; a simple ident goes through renameReserved, any other
     * is decoded and quoted preserving its special characters.
     */
    @Override
    public String wrap(String s) {
        // Pattern.matches must match the whole string. Simple names are backticked directly, while
        // other names are first decoded by ConfigTabList.decode and then quoted with special
        // characters allowed.
        if (Pattern.matches(normalIdent, s)) {
            return renameReserved(s);
        } else {
            return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s),
                SqlIdentifiers.Dialect.BACKTICK);
        }
    }

    @Override
    public String renameReserved(String s) {
        // Backticks are added without escaping; wrap only routes names here that matched
        // normalIdent.
        return "`" + s + "`";
    }

    @Override
    public String wrapTable(String s) {
        // Null or empty gives "", so callers such as getTabName check emptiness themselves before
        // adding a dot. Unlike wrap, the name is not decoded first.
        if (s == null || s.isEmpty()) return "";
        else
            // quote in backticks, allowing special characters
            return SqlIdentifiers.quoteAllowingSpecial(s,
                SqlIdentifiers.Dialect.BACKTICK);
    }

    @Override
    public String toVarcharExpr(MDColumn col) {
        return "CAST(" + wrap(col.colName) + " AS CHAR)";
    }

    @Override
    public TableStatistics.ColumnType getColumnType(MDColumn col) {
        // The type is normalised before exact comparison. ENUM and SET count as VARCHAR and YEAR
        // counts as INTEGER, while DECIMAL, floating-point and date types fall to OTHER.
        if (col == null || col.colType == null) {
            return TableStatistics.ColumnType.OTHER;
        }
        String t = normalizeColType(col.colType);
        if (t.equals("CHAR") || t.equals("VARCHAR") || t.equals("TINYTEXT") || t.equals("TEXT")
                || t.equals("MEDIUMTEXT") || t.equals("LONGTEXT") || t.equals("ENUM") || t.equals("SET")
                || t.equals("NCHAR") || t.equals("NVARCHAR")) {
            return TableStatistics.ColumnType.VARCHAR;
        }
        if (t.equals("TINYINT") || t.equals("SMALLINT") || t.equals("MEDIUMINT") || t.equals("INT")
                || t.equals("INTEGER") || t.equals("BIGINT") || t.equals("YEAR")) {
            return TableStatistics.ColumnType.INTEGER;
        }
        return TableStatistics.ColumnType.OTHER;
    }
}
