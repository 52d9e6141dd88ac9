/*
 * Shared base for OData source drivers. It builds the create-table record from a table's
 * destination columns, maps column types to SQL type text, and parses duration strings into
 * seconds. getFloatDate turns numeric date values into the ingest timestamp format, using
 * per-column formats from getTSTypeMap. That map also decides which columns writeCreateRec
 * declares as TIMESTAMP.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SapOdataBase extends SrcDriver {

  SimpleDateFormat ingestDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Returns null instead of an empty map, so callers treat "no timestamp columns" as tsMap ==
   * null.
   */
  protected HashMap<String, String> getTSTypeMap(MDTable mdTable) {
    HashMap<String, String> tsMap = new HashMap<String, String>();

    return (tsMap.size() == 0) ? null : tsMap;
  }

  protected String getFloatDate(HashMap<String, String> tsMap, String colName, String colValue) {
    // Keys in tsMap are upper-case column names without a "d:" prefix, so the name is normalised
    // the same way before lookup.
    colName = colName.replace("d:", "").toUpperCase();
    if (tsMap == null) {
      return null;
    }
    if (tsMap.containsKey(colName)) {
      // A zero value means no date and gives an empty string, not null.
      if (colValue.equals("0") || colValue.equals("0.")) {
        return "";
      }
      String dtFormat = (String) tsMap.get(colName);
      SimpleDateFormat df = new SimpleDateFormat(dtFormat);
      Date floatDate = null;
      String decValue = null;
      try {
        decValue = new BigDecimal(colValue).toPlainString();
        // The value is cut to the length that the format gives for the current time. With
        // "yyyyMMdd" that is 8 characters, so only the first 8 digits of the plain decimal form
        // are parsed. A shorter value throws StringIndexOutOfBoundsException, which is not caught
        // here.
        decValue = decValue.substring(0, df.format(new Date()).length());
        floatDate = df.parse(decValue);
        return ingestDF.format(floatDate);
      } catch (ParseException e) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CPT0189,
            "Unparseable date <" + decValue + "> for column " + colName
                + " (Date format " + (String) tsMap.get(colName) + ")");
      }

      return null;
    }
    return null;
  }

  /**
   * Writes one record: full table name, 'C' or 'c' for the create flag, then "name TYPE" per
   * destination column, all separated by '|'. Example: T|C|A CHAR(1)|B VARCHAR(10).
   */
  public void writeCreateRec(MDTable table, Writer writer, boolean create) {
    StringBuffer sb = new StringBuffer();
    sb.append(table.getFullTable());
    sb.append('|');
    sb.append(create ? 'C' : 'c');
    sb.append('|');
    HashMap<String, String> tsMap = this.getTSTypeMap(table);

    for (Iterator<MDColumn> it = table.getDestColList().iterator(); it.hasNext();) {
      MDColumn col = it.next();
      sb.append(col.colName);
      sb.append(' ');

      // Columns with procType 1 are always declared CHAR(1), whatever tsMap or colType say.
      if (col.procType == 1) {
        sb.append("CHAR(").append(1).append(')');
      } else {
        if (tsMap != null && tsMap.containsKey(col.colName.toUpperCase())) {
          sb.append("TIMESTAMP");
        } else {
          sb.append(getColType(col));
        }
      }
      if (it.hasNext()) {
        sb.append('|');
      }
    }
    writer.write(sb.toString());
  }

  /**
   * Only VARCHAR gets a size; for example, colSize 40 gives "VARCHAR(40)". Any other colType is
   * returned unchanged.
   */
  protected String getColType(MDColumn mdColumn) {
    String colType = mdColumn.colType;
    if (colType.equalsIgnoreCase("VARCHAR")) {
      return "VARCHAR(" + mdColumn.colSize + ")";
    }

    return colType;

  }

  // Converts a duration such as "1D2H3M4S" into a number of seconds
  public static long getSeconds(String durationStr) throws Exception {
    // Digits build up in tokenVal until a unit letter adds it and resets it. "1D2H3M4S" gives
    // 86400 + 7200 + 180 + 4 = 93784. Trailing digits with no unit are not added, and an empty
    // string gives 0.
    long seconds = 0;
    long tokenVal = 0;

    for (int i = 0; i < durationStr.length(); i++) {
      char ch = durationStr.charAt(i);

      if ((ch >= '0') && (ch <= '9')) {
        tokenVal = (tokenVal * 10) + (ch - '0');
        continue;
      }

      switch (ch) {
        case 'D':
          seconds += (tokenVal * 24 * 60 * 60);
          tokenVal = 0;
          break;
        case 'H':
          seconds += (tokenVal * 60 * 60);
          tokenVal = 0;
          break;
        case 'M':
          seconds += (tokenVal * 60);
          tokenVal = 0;
          break;
        case 'S':
          seconds += tokenVal;
          tokenVal = 0;
          break;
        // Any other character, including lower-case units, spaces or a sign, throws.
        default:
          throw new Exception(
              ErrorCode.CPT075.format("Unexpected character " + ch + " in " + durationStr));
      }
    }
    return seconds;
  }

}
