package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigFacade;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.config.XlPaths;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.driver.loader.PartitionName;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.thread.ExtractLoadThread;
import com.elnenia.flow.xlingest.thread.TaskThreadException;
import com.elnenia.flow.xlingest.util.ProcessStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MSSrcDriver extends SrcDriver {
    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getDbUrl() {
        String port = params.get("port");
        if (port == null || port.length() == 0)
            port = "1433";
        String dbName = params.get("db");
        if (dbName == null) {
            dbName = "";
        }
        else if (dbName.length() > 0)
            dbName = ";DatabaseName=" + dbName;
        String key = params.get("options");
        return "jdbc:sqlserver://" + params.get("host") + ":" + port +
                    dbName + (key == null || key.length() == 0 ? "" : ";" + key);
    }

    @Override
    protected void buildSql(StringBuffer sb, MDTable tab)
    {
        for (Iterator<MDColumn> it=tab.colList.iterator(); it.hasNext(); ) {
            sb.append(",\n");	        // Sep char
            MDColumn ec = it.next();
            String colType = ec.colType.toUpperCase();
            if (colType.endsWith(" IDENTITY"))
                colType = colType.substring(0, colType.length()-9);
            sb.append('\t');		    // Tab after separator
            if (ec.procType == 1) {
                sb.append("' '");
            }
            else if (colType.equals("BIGINT") || colType.equals("BIT") || colType.equals("DATE") ||
                     colType.equals("DECIMAL") || colType.equals("INT") || colType.equals("NUMERIC") ||
                     colType.equals("SMALLINT") || colType.equals("TINYINT"))
                sb.append("CAST(" + "\"" + ec.colName + "\" AS VARCHAR(100))");
            else if (colType.equals("MONEY"))
                sb.append("CAST(CAST(" + ec.colName + " AS DECIMAL(19,4)) AS VARCHAR)");
            else if (colType.equals("SMALLMONEY"))
                sb.append("CAST(CAST(" + ec.colName + " AS DECIMAL(10,4)) AS VARCHAR)");
            else if (colType.equals("FLOAT") || colType.equals("REAL"))
                sb.append("CASE WHEN LTRIM(STR(" + ec.colName + ", 42, 38))='******************************************' THEN LTRIM(STR(" + ec.colName + ", 310, 38)) ELSE LTRIM(STR(" + ec.colName + ", 42, 38)) END");
            else if (colType.equals("DATETIME") || colType.equals("DATETIME2") || colType.equals("SMALLDATETIME"))
                sb.append("SUBSTRING(CONVERT(VARCHAR, " + ec.colName + ", 21),1,26)");
            else if (colType.equals("UNIQUEIDENTIFIER"))
                sb.append("CONCAT('', \"" + ec.colName + "\")");
            else if (colType.equals("TIME"))
                sb.append("CASE \"" + ec.colName + "\" WHEN NULL THEN '' ELSE CONVERT(VARCHAR, \"" + ec.colName + "\", 8) END");		    // HH:MM:SS
            else if (colType.equals("CLOB"))
                sb.append("' '");
            else if (colType.equals("VARBINARYx")) {
                if (ec.colSize > 4096 || ec.colSize == -1) sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )','varchar(max)')");
                else   sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )','varchar("+2*ec.colSize+")')");
            } else if (colType.equals("IMAGE") || colType.equals("VARBINARY") || colType.equals("BINARY")) {
                sb.append("CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), " + ec.colName + "), 1)");
            } else if (colType.equals("TIMESTAMP"))
                sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )','varchar(16)')");
            else if (colType.equals("BINARYx")) {
                if (ec.colSize > 4096) sb.append("CONVERT(CHAR(MAX),\"");
                else   sb.append("CONVERT(CHAR("+(2*ec.colSize)+"),\"");
                sb.append(ec.colName);
                sb.append("\", 2)");
        	} else if (colType.equals("DATETIMEOFFSET")) {
                sb.append("SUBSTRING(CONVERT(VARCHAR, CAST(\"");
                sb.append(ec.colName);
                sb.append("\" AS DATETIME2(7)), 21), 1, 26)");
            } else if (colType.equals("XMLx")) {
                sb.append("SUBSTRING(\"");
                sb.append(ec.colName);
                sb.append("\", 1, 65535)");
            } else			        // Character and all other string types
                sb.append("\"" + ec.colName + "\"");
        }
        if (Central.isExtractWithSrcDate(tab)) {
            sb.append(",CONVERT(VARCHAR, GETDATE(), 21)");
        }
        sb.append("\nFROM ");		    // Append FROM clause
        if (tab.db != null) {
            sb.append("\"" + tab.db + "\"");
            sb.append(".");
        }
        sb.append("\"" + tab.schema + "\"");
        sb.append(".");
        sb.append("\"" + tab.table + "\"");
    }

    protected long executeExtractx(String tab, String groupCol, String groupMin, String groupMax,
                                String name, String partitionName, String userSql, SliceWriter writer)
    {
        setWriter(writer);
        open("0");
        String stage = "1";
        String extractSql = null;
        java.sql.Connection conn = null;
        if (tab.startsWith("default:"))
            tab = tab.substring(8);
        try {
            conn = (java.sql.Connection) createConnRetry();
            srcTab = getMDTable(conn, tab);

            Central.log(LogMessage.LOG_TYPE.INFO, "Connected EXT (" + conn + ")");
            stage = "3";
            extractSql = getExtractSql(srcTab, groupCol, groupMin, groupMax, name, partitionName, userSql);

            stage = "4";
            srcCount = extractBcp(extractSql, srcTab);
            close();
        }
        catch (TaskThreadException ex) {
            throw ex;
        }
        catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR,"Error(OT191-" + stage + "): Error extracting " + ex);
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.UNKNOWN_ERROR, "Error extracting data", ex);
        }
        return srcCount;
    }

    public long extractBcp(String extractSql, MDTable tab) throws Exception {
        stage = "1";
        escapeBsVb = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_ESCAPE, "Y").toUpperCase().equals("Y");
        replaceBs = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_REPLACE_BS, "");
        replaceVb = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_REPLACE_VB, "");

        String s2 = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_UTF_PROC, "0");
        try {
            utfProc = Integer.parseInt(s2);
        }
        catch (Exception ex) {
        }
        boolean hasSrcDate = false;
        String sourceDate = Central.getSourceDateCol();
        if (sourceDate.length() > 0 && ConfigTabList.isLoadTypePkeyHist(tab.xferType))
            hasSrcDate = true;
        int colCount = tab.colList.size();

        Central.log(LogMessage.LOG_TYPE.INFO,"Info(ME188): Stage pre-bcp");
        String fileName = executeCommand(runId, tab.db, extractSql);
        Central.log(LogMessage.LOG_TYPE.INFO,"Info(ME190): Stage post-bcp");

        String srcFmt = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_SRC_FORMAT, "utf-8").toLowerCase();

        try {
            try (FileInputStream fis = new FileInputStream(fileName);
                    BufferedReader inp = new BufferedReader(new InputStreamReader(fis, srcFmt))) {
                String line, prevLine = null;
                long recCount = 0;
                while ((line = inp.readLine()) != null) {   /* Process rows from file */
                    if (line.length() == 0) continue;
                    String[] fld = splitLine(line);    /* Generate fields from row */
                    int inx2 = 0;	/* Handle multiline fields */
                    String lastLine = line;
                    while (fld.length < colCount + 1 +
                            (hasSrcDate ? 1 : 0)) {
                        String line2 = inp.readLine();
                        inx2++;
                        if (line2 == null) break;
                        fld = splitNextLine(fld, line2, lastLine);
                        lastLine = line2;
                    }

                    StringBuffer sb = new StringBuffer();
                    StringBuffer sb2 = new StringBuffer();
                    sb.append('|');
                    sb2.append('|');
                    for (int i = 0; i < fld.length; i++) {
                        if (i == 0) {
                            if (fld[0].length() == 0)
                                Central.log(LogMessage.LOG_TYPE.ERROR, "Error: Bad record <" + line + ">");
                            tabInsCount++;
                        }
                        sb.append(clean(fld[i]));
                        sb.append('|');
                    }
                    recCount++;
                    if (prevLine == null || !prevLine.equals(sb.toString())) {
                        write(srcTab.getFullTable() + sb.toString());
                        prevLine = sb.toString();
                    }
                    writer.flush();
                }
                return recCount;
            }
        }
        finally {
            ExtractLoadThread.deleteSpoolFile(fileName, runId);
        }
    }

    @Override
    protected String[] getMetadataArgs(MDTable mt){
        String[] args = new String[3];
        args[0] = mt.db; args[1]= mt.schema; args[2]= mt.table;
        return args;
    }

    protected String[] splitLine(String line) {
        ArrayList<String> list = new ArrayList<>();
        int inx, len = line.length();
        int start = 0;
        int delimLength = "#\u0000~".length();
        while (start < len) {
            inx = line.indexOf("#\u0000~", start);
            if (inx == -1) {
                list.add(line.substring(start, len));
                start = len;
            }
            else {
                list.add(line.substring(start, inx));
                start = inx + delimLength;
            }
        }
        String[] array = new String[list.size()];
        return list.toArray(array);
    }

    protected String[] splitNextLine(String[] buf, String line, String lastLine) {
        if ((line.indexOf("#\u0000~") == -1) && (!lastLine.endsWith("#\u0000~"))) {
            int i = buf.length - 1;
            buf[i] = buf[i] + " " + line;
            return buf;
        }
        ArrayList<String> list = new ArrayList<>(Arrays.asList(buf));
        if (lastLine.endsWith("#\u0000~")) list.add("");
        line = (String) list.remove(list.size() - 1) + " " + line;
        int inx, len = line.length();
        int start = 0;
        int delimLength = "#\u0000~".length();
        while (start < len) {
            inx = line.indexOf("#\u0000~", start);
            if (inx == -1) {
                list.add(line.substring(start, len));
                start = len;
            }
            else {
                list.add(line.substring(start, inx));
                start = inx + delimLength;
            }
        }
        String[] array = new String[list.size()];
        return list.toArray(array);
    }

    protected String appendLimits(String sql, String fromKey, String toKey) throws Exception {
        int inx;
        inx = sql.indexOf("?");
        if (inx != -1) sql = sql.substring(0, inx) + "'0x" + fromKey + "'" + sql.substring(inx+1);

        inx = sql.indexOf("?");
        if (inx != -1) sql = sql.substring(0, inx) + "'0x" + toKey + "'" + sql.substring(inx+1);
        return sql;
    }

    protected String executeCommand(String runId, String db, String qry) throws Exception {
        String fileName = XlPaths.spool() + "/" + runId + ".din";
        String port = params.get("port");

        List<String> cmdInp = new ArrayList<>();
        cmdInp.add("bcp");
        cmdInp.add(qry);
        cmdInp.add("queryout");
        cmdInp.add(fileName);
        cmdInp.add("-e");
        cmdInp.add(fileName + ".err");
        cmdInp.add("-S");
        cmdInp.add(params.get("host") + (port == null ? "" : "," + port));
        if (db != null) {
            cmdInp.add("-d");
            cmdInp.add(db);
        }
        cmdInp.add("-U");
        cmdInp.add(String.valueOf(params.get("uid")));
        for (String bcpParam : getBcpParam().trim().split("\\s+")) {
            if (bcpParam.length() > 0) cmdInp.add(bcpParam);
        }
        cmdInp.add("-P");
        cmdInp.add("{" + params.get("pwd") + "}");
        cmdInp.add("-t#\\0~");
        cmdInp.add("-r#\\0~\\n");
        cmdInp.add("-q");
        cmdInp.add("-b");
        cmdInp.add("100000");
        try {
            Process p = new ProcessBuilder(cmdInp).start();
            OutputStream out = p.getOutputStream();
            ProcessStream outStream = new ProcessStream(p.getInputStream());
            outStream.start();
            ProcessStream errStream = new ProcessStream(p.getErrorStream());
            errStream.start();
            out.close();
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                String log = outStream.getResponse();
                String[] lines = log.split("\\n");
                Central.log(LogMessage.LOG_TYPE.ERROR,"Extract error - Standard output of session below");
                for (int i=0; i < lines.length; i++) Central.log(LogMessage.LOG_TYPE.INFO, "\t" + lines[i]);
                log = errStream.getResponse();
                lines = log.split("\\n");
                Central.log(LogMessage.LOG_TYPE.ERROR,"Extract error - Standard error of session below");
                for (int i=0; i < lines.length; i++) Central.log(LogMessage.LOG_TYPE.INFO, "\t" + lines[i]);
                logBcpErrFile(fileName + ".err");
                throw new Exception(ErrorCode.MJE369.format());
            }
        }
        catch (Exception ex) {
            ExtractLoadThread.deleteSpoolFile(fileName, runId);
            throw ex;
        }
        finally {
            ExtractLoadThread.deleteSpoolFile(fileName + ".err", runId);
        }

        return fileName;
    }

    void logBcpErrFile(String errFile) {
        File f = new File(errFile);
        if (f.exists())
            Central.log(LogMessage.LOG_TYPE.ERROR, "Extract error - bcp error file " + errFile + " (" + f.length() + " bytes)");
    }
    public String getBcpParam() {
        String srcFmt = ConfigFacade.getIngestConfig().getParamDeafult(
                ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_SRC_FORMAT, "utf-8").toLowerCase();
        if (srcFmt.equals("utf-8")) return " -c -C 65001 ";
        else if (srcFmt.equals("utf-16")) return " -w ";
        return " -c ";  // Default ascii
    }

    @Override
    public boolean isNumType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType != null && colType.endsWith(" IDENTITY"))
            colType = colType.substring(0, colType.length()-9);
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        if (colType.equals("INT") ||
                colType.equals("INTEGER") ||
                colType.equals("BIT") ||
                colType.equals("SMALLINT") ||
                colType.equals("TINYINT") ||
                colType.equals("BIGINT") ||
                colType.equals("DECIMAL") ||
                colType.equals("FLOAT") ||
                colType.equals("MONEY") ||
                colType.equals("NUMBER") ||
                colType.equals("NUMERIC") ||
                colType.equals("REAL") ||
                colType.equals("SMALLMONEY")) return true;
        else
            return false;
    }

    @Override
    protected boolean isRawType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        if (colType.endsWith(" IDENTITY"))
            colType = colType.substring(0, colType.length()-9);
        if (colType.equals("RAW") || colType.equals("UNIQUEIDENTIFIER")) return true;
        else return false;
    }

    @Override
    public boolean isTstampType(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        if (colType.equals("DATE") || colType.equals("DATETIME") ||
                colType.equals("DATETIME2") || colType.equals("SMALLDATETIME") ||
                colType.equals("DATETIMEOFFSET")) return true;
        else
            return false;
    }

    @Override
    protected String getSubstrFunction() {
        return "SUBSTRING";
    }

    @Override
    protected String getRawExpr(MDTable mdt, String colName) {
        MDColumn col = mdt.getCol(colName);
        String colType = col.colType == null ? null : col.colType.toUpperCase();
        if (colType == null)
            throw new TaskThreadException(TaskThreadException.ERROR_CODES.NO_COLUMN_TYPE, "Type for column " + col.colName + " is null");
        if (colType.endsWith(" IDENTITY"))
            colType = colType.substring(0, colType.length()-9);
        if (colType.equals("RAW") || colType.equals("UNIQUEIDENTIFIER")) return "CONCAT('',\"" + colName + "\")";
        else return colName;
    }

    @Override
    protected String getPartitionExpression(MDTable mdt, String pFolder) {
        PartitionName pn = new PartitionName(pFolder);
        StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");
        boolean first = true;
        for (FormatElement fe : pn.getFormatElementList()) {
            String expr = getExpr(fe, (fe.getInx() == -1) ? "" : mdt.colList.get(fe.getColInx()).colName);
            if (first) first = false; else sb.append(",");
            sb.append(expr);
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    protected String getExpr(FormatElement fe, String colName) {
        if (fe.getInx() == -1) return "'" + fe.getText() + "'";
        String expr = "";
        int[] specs = fe.getSpecs();
        int firstSpec = specs[0];
        int secondSpec = specs[1];
        switch (fe.getType()) {
            case 'y':
                return "COALESCE(FORMAT(" + colName + ",'yyyy'), '1900')";
            case 'r':
                return "COALESCE(FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 1,'09'), '01')";
            case 'R':
                return "COALESCE(FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/6)*6 + 6,'09'), '06')";
            case 'q':
                return "COALESCE(FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 1,'00'), '01')";
            case 'Q':
                return "COALESCE(FORMAT(((CAST(FORMAT(" + colName + ",'MM') AS INT)-1)/3)*3 + 3,'09'), '03')";
            case 'M':
                return "COALESCE(FORMAT(" + colName + ",'MM'), '01')";
            case 'd':
                return "COALESCE(FORMAT(" + colName + ",'dd'), '01')";
            case 'H':
                return "COALESCE(FORMAT(" + colName + ",'HH'), '00')";
            case 's':
                if (firstSpec == -1) return "COALESCE(UPPER(" + colName + "), '_')";
                return "COALESCE(UPPER(SUBSTRING(CONCAT(''," + colName + "),1," + firstSpec + ")), '_')";
            case 'i':
                if (firstSpec == -1 && secondSpec == -1) return "COALESCE(" + colName + ", 0)";
                try {
                    expr = "";
                    if (secondSpec != -1)
                        expr = "ROUND(" + colName + "/POWER(10," + secondSpec + "),0,1)*POWER(10," + secondSpec + ")";
                    else expr = colName;
                    if (firstSpec == -1)
                        return expr;
                    expr = "COALESCE(FORMAT(" + expr + ",'";
                    for (int i = 0; i < firstSpec; i++) expr += "0";
                    expr += "'), '0')";
                    return expr;
                }
                catch (NumberFormatException ex) {
                    break;
                }
            default:
                return "'?'";
        }
        if (firstSpec != -1)
            return "COALESCE(UPPER(SUBSTRING(CONCAT(''," + colName + "),1," + firstSpec + ")), '_')";
        else
            return "COALESCE(UPPER(" + colName + "), '_')";
    }

    @Override
    protected String getStrToTstampExpr(String colName) {
        return "CONVERT(DATE," + extendDate(colName) + ",126)";
    }

    @Override
    protected String getTstampToStrExpr(String colName) {
        return "SUBSTRING(CONVERT(VARCHAR," + extendDate(colName) + ",20),1,10)";
    }
}
