/*
 * Packs a row count and a size into one 32-character hex string and unpacks it again.
 */
package com.elnenia.flow.xlingest.util;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.main.Central;

public class LimitsEncoder
{


    public static class ValuesPair
    {
        public long rows = 0;
        public long size = 0;

        ValuesPair(long rows, long size) {
            this.rows = rows;
            this.size = size;
        }
    }

    public static String encode(long rows, long size)
    {
        // Each value becomes 16 uppercase hex digits, e.g. encode(5, 255) gives "0000000000000005"
        // followed by "00000000000000FF".
        return String.format("%016X",rows) + String.format("%016X",size);
    }

    public static ValuesPair decode(String encodedValue)
    {
        try
        {
            // Null or any length other than 32 yields rows 0 and size 0 without logging.
            // Unparsable hex yields the same zeros after an error log.
            if (encodedValue == null || encodedValue.length() != 32) {
                return new ValuesPair(0,0);
            }
            long rows = Long.parseLong(encodedValue.substring(0, 16), 16);
            long size = Long.parseLong(encodedValue.substring(16), 16);
            return new ValuesPair(rows, size);
        }
        catch (NumberFormatException ex)
        {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value parsing for "+ encodedValue + " : " + ex.getMessage());
            return new ValuesPair(0,0);
        }

    }
}
