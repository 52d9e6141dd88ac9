/*
 * Turns delimited extracted records into rows of an Avro data file for one source table. The
 * constructor reads the table's pkey and transfer type through ConfigTabList. open only stores the
 * file id and resets the sequence counter; the file itself is created lazily by the first write,
 * or by close, through createAvroFile. getAvroSchema builds the schema and the avroFields list in
 * one pass, and write depends on that list following the order of srcMDTab.colList. Each row holds
 * op_, the column values, an optional eff_dt and a running seq_no_.
 */
package com.elnenia.flow.xlingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.Driver;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.TabUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

/**
 * Writes extracted records to an AVRO file
 *
 */
public class SIAvroFile extends SIFile {
    /**
     * Null until createAvroFile runs, and null again after close; isOpen only tests this
     * reference.
     */
    DataFileWriter<GenericRecord> out = null;
    Schema schema;
    MDTable srcMDTab;
    String pkey;
    String xferType;
    /**
     * One-based row counter within the current file, written as seq_no_; open resets it to 1 and
     * write increments it after each row.
     */
    int seqNo = 1;
    /**
     * Assigned inside getAvroSchema, so it stays null until the first createAvroFile; entry k is
     * the field name for srcMDTab.colList entry k.
     */
    private List<String> avroFields;

    /**
     * Constructor
     *
     * @param cm       configuration manager
     * @param mdt      the metadata table definition
     * @param dstTable destination table
     * @param fName    output file name
     * @throws Exception
     */
    public SIAvroFile(ConfigManager cm, MDTable mdt, String dstTable, String fName) throws Exception {
        srcMDTab = mdt;
        srcTab = mdt.getFullTable();
        dstTab = dstTable;
        dirName = TabUtils.getDirName();
        fileName = fName;

        // get XFER_TYPE via ConfigTabList
        ConfigTabList ct = new ConfigTabList(cm);
        // The encoded full table name is the key for both lookups, the pkey here and xferType
        // below.
        String configTab = mdt.getFullEncodedTable();
        Map<String, String> map = ct.getTabDetails(configTab);
        // A missing entry is only logged: pkey stays null, construction continues and getXferType
        // is still called with the same key.
        if (map == null)
            Central.log(LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.STF70, "Entry for table " + configTab + " not found");
        if (map != null && map.get("pkey") != null) {
            pkey = map.get("pkey");
        }

        xferType = ct.getXferType(configTab);
    }

    /**
     * Check if AVRO file is open for writing
     *
     * @return true if open
     */
    public boolean isOpen() {
        return out != null;
    }

    /**
     * Open a AVRO output file
     *
     * @param fileId source file id
     * @param suffix unused
     * @throws Exception
     */
    public void open(int fileId, String suffix) throws Exception {
        currFileId = fileId;
        seqNo = 1;
    }

    /**
     * Write a record to the AVRO file
     *
     * @param record record to write in the AVRO file
     */
    public void write(String record) {
        // Expected layout: index 1 is the operation code, column values start at index 2 with one
        // per colList entry, and eff_dt follows them when source dates are extracted.
        String[] fld = Driver.parse(record);
        boolean hasSrcDate = Central.isExtractWithSrcDate(srcMDTab);

        // check if the AVRO file is open, open if neccessary
        if (!isOpen()) {
            // The first write creates the file and sets schema and avroFields, which the record
            // built below needs.
            createAvroFile();
        }

        // create a record based on the schema
        GenericRecord rec = new GenericData.Record(schema);
        rec.put("op_", fld[1]);

        // write fields to the record; column values start at field 2
        int i = 2;
        // Defaults to "y"; the flag selects the null marker, either the literal *NULL* or an empty
        // field.
        boolean useNullVal = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
        String nullValue = (useNullVal) ? "*NULL*" : "";
        for (MDColumn mc : srcMDTab.colList) {
            // avroFields is zero-based while column values start at fld index 2, hence i-2.
            String field = avroFields.get(i-2);
            // Only one null convention applies at a time; with useNullVal false "" becomes null,
            // but with it true "" is kept as an empty string, or as a zero-length buffer for a
            // binary column.
            if (!useNullVal && fld[i].length() == 0) {
                rec.put(field, null);
            } else if (useNullVal && fld[i] != null && fld[i].equals(nullValue)) {
                rec.put(field, null);
            } else if (isBinary(mc)) {
                try {
                    // Decode errors are rethrown with table, column, field index and seqNo so the
                    // bad row can be located.
                    rec.put(field, getByteBuffer(fld[i]));
                } catch (XLIngestException ex) {
                    throw new XLIngestException(com.elnenia.flow.common.custlog.ErrorCode.SAF87.format("invalid binary value for " +srcMDTab.getFullTable()+ "." +mc.colName+ " (field " +i+ ", seq " +seqNo+ "): " +ex.getMessage()), ex);
                }
            } else {
                // Non-binary values are only unescaped, because the schema types every non-binary
                // column as a string.
                rec.put(field, unClean(fld[i], mc.colType));
            }
            ++i;
        }
        // eff_dt sits right after the last column, at index colList.size() + 2.
        if (hasSrcDate)
            rec.put("eff_dt", fld[i++]);
        // Stored as a string to match the seq_no_ type in the schema.
        rec.put("seq_no_", "" + seqNo);
        ++seqNo;

        // write record to file
        try {
            // seqNo has already advanced when append fails, and the failure surfaces as an
            // XLIngestException.
            out.append(rec);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new XLIngestException(com.elnenia.flow.common.custlog.ErrorCode.SAF107.format("writing avro file " + getFullFileName() + " - " + ex));
        }
    }

    /**
     * Close the AVRO file
     */
    public void close() {
        // check if avro file is open, open if neccessary
        if (!isOpen()) {
            // Closing a file that was never written still creates it, so close always leaves an
            // Avro file with the header and schema, possibly with zero rows.
            createAvroFile();
        }

        // close the output file
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new XLIngestException("error 117");
            }
        }

        // Clearing the reference makes a later write call createAvroFile again at getFullFileName.
        out = null;
    }

    /**
     * Get the primary key
     *
     * @return table's primary key
     */
    public String getPKey() {
        return pkey;
    }

    /**
     * Create AVRO file for writing
     */
    private void createAvroFile() {
        // The schema is rebuilt from metadata on every create; the parser rejects illegal names,
        // which is why field and record names are sanitized.
        schema = new Schema.Parser().parse(getAvroSchema());
        File avroFile = new File(getFullFileName());
        GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(schema);
        out = new DataFileWriter<>(datumWriter);
        try {
            out.create(schema, avroFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                out.close();
            } catch (Exception closeEx) {
                // ignore, the create failure is reported below
            }
            out = null;
            throw new XLIngestException("error 64");
        }
    }

    /**
     * Parse a binary column field into a {@link ByteBuffer} of its raw bytes.
     * Fails fast on a malformed hex payload rather than producing a
     * silently-truncated value.
     *
     * @param s hex column value
     * @return ByteBuffer
     * @throws XLIngestException on odd length or a non-hex character
     */
    protected ByteBuffer getByteBuffer(String s) {
        // Null passes through unchanged; the schema's union with null accepts it.
        if(s == null) {
            return null;
        }

        // strip a 0x.. / \x.. prefix if present; otherwise treat the raw value as hex
        if(s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        } else if(s.startsWith("\\x") || s.startsWith("\\X")) {
            s = s.substring(2);
        }
        return ByteBuffer.wrap(hexToBytes(s));
    }

    // Decode a hex string to bytes, failing fast on an odd length or a
    // non-hex character.
    static byte[] hexToBytes(String s) {
        int len = s.length();
        // An odd length would leave a dangling nibble, so for example "ABC" (len 3) is rejected
        // instead of being shortened to one byte.
        if((len & 1) != 0) {
            Central.log(LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.SAF238, "odd-length hex binary value (len=" +len);
            throw new XLIngestException(com.elnenia.flow.common.custlog.ErrorCode.SAF238.format("odd-length hex binary value (len=" +len+ "); refusing to decode to avoid silent truncation"));
        }
        byte byteArr[] = new byte[len / 2];
        // Each pair of characters yields one byte; "1F" gives hi 1 and lo 15, so (1 << 4) + 15 =
        // 31.
        for(int i=0; i < len; i+=2) {
            int hi = hexNibble(s.charAt(i));
            int lo = hexNibble(s.charAt(i+1));
            if(hi < 0 || lo < 0) {
                // The position reported is the first bad character of the pair; for "1G", hi is
                // valid, so position 1 is reported.
                int badPos = (hi < 0) ? i : (i+1);
                Central.log(LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.SAF239, "invalid hex character '" +s.charAt(badPos));
                throw new XLIngestException(com.elnenia.flow.common.custlog.ErrorCode.SAF239.format("invalid hex character '" +s.charAt(badPos)+ "' at position " +badPos+ " in binary value"));
            }
            // The sum is at most 255 and the cast wraps it, so "FF" is stored as byte -1.
            byteArr[i/ 2] = (byte)((hi << 4) + lo);
        }
        return byteArr;
    }

    // Return the 0..15 value of a hex nibble char, or -1
    // if the char is not a hex digit.
    private static int hexNibble(char c) {
        // Accepts both letter cases; -1 is the sentinel the caller checks for.
        if(c >= '0' && c <= '9')
            return c - '0';
        if(c >= 'a' && c <= 'f')
            return (c - 'a') + 10;
        if(c >= 'A' && c <= 'F')
            return (c - 'A') + 10;
        return -1;
    }


    /**
     * Maps by character range with no validation; 'A' gives 65-55=10, 'a' gives 97-87=10, and
     * characters outside the hex digits give values outside 0..15.
     */
    public static byte toHex(char c) {
        if(c <= '9') {
            return (byte)((byte)((int)(c - '0')) & 0xFF);
        } else if(c <= 'F') {
            return (byte)((byte)((int)(c - 55)) & 0xFF);
        } else {
            return (byte)((byte)((int)(c - 87)) & 0xFF);
        }
    }

    /**
     * Get a schema compliant with the table
     */
    private String getAvroSchema() {
        boolean hasSrcDate = Central.isExtractWithSrcDate(srcMDTab);
        StringBuilder sb = new StringBuilder();
        // op_ is the first field and is not nullable; starting the builder with it also makes
        // every column entry take a leading comma.
        sb.append("{\"name\": \"op_\", \"type\": \"string\"}");
        List<MDColumn> colList = srcMDTab.colList;

        // Avro field names can not contain special characters, nor can two
        // source columns collapse to one field.  Build the sanitized, deduped
        // name list once and reuse it for schema + write so field order is
        // identical in both places.
        avroFields = avroFieldNames(srcMDTab);
        int i = 0;
        // Default assume STRING
        for (MDColumn mc : colList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Each column becomes a nullable union, bytes for binary columns and string otherwise;
            // a BLOB column, for example, gets ["null","bytes"].
            sb.append("{\"name\": \"" + avroFields.get(i++) + "\", " +
                    "\"type\": [\"null\", \"" + (isBinary(mc) ? "bytes" : "string") + "\"]}");
        }
        // Sanitize the record name (same rules as field names) so the
        // schema is a valid Avro schema.
        sb.insert(0, "{\"type\":\"record\",\"name\": \"" + sanitizeAvroName(srcMDTab.getTable()) + "\",\"fields\": [");
        // eff_dt and seq_no_ are plain strings; write decides on eff_dt with the same
        // isExtractWithSrcDate call, so the two must agree.
        if (hasSrcDate) {
            sb.append(",");
            sb.append("{\"name\": \"eff_dt\", \"type\": \"string\"}");
        }
        sb.append(",");
        sb.append("{\"name\": \"seq_no_\", \"type\": \"string\"}");
        sb.append("]}");

        return sb.toString();
    }

    /**
     * Render a metadata name string as a valid Avro identifier: replace any
     * character which is not a letter, digit or underscore with an underscore.
     *
     * @param name raw name (table or column)
     * @return sanitized name
     */
    public static String sanitizeAvroName(String name) {
        // Null or empty names map to "_" so the schema always has a name.
        if (name == null || name.isEmpty()) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length()+1);
        for (int i=0; i< name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_';
            sb.append(valid ? c : '_');
        }
        // Avro names must start with a letter or underscore
        if (sb.charAt(0) >= '0' && sb.charAt(0) <= '9') {
            sb.insert(0, 'f');
        }
        return sb.toString();
    }

    /**
     * Field names for the schema + records, in source column order, with
     * Avro-illegal characters replaced by underscores and collisions
     * resolved.  The writer emits fields in the same order as this list.
     *
     * @param mdt the table's metadata
     * @return list aligned to mdt.colList
     */
    public static List<String> avroFieldNames(MDTable mdt) {
        List<String> fields = new ArrayList<>(mdt.colList.size());
        for (MDColumn mc : mdt.colList) {
            fields.add(sanitizeAvroName(mc.colName));
        }
        // Sanitizing can merge distinct columns, such as "a-b" and "a.b" into "a_b", so the list
        // goes through ColumnNameMap.dedup along with the full table name.
        return ColumnNameMap.dedup(fields, mdt.getFullTable());
    }

    /**
     * Determine if a column is a binary column or not
     *
     * @param mc the column metadata
     */
    protected boolean isBinary(MDColumn mc) {
        // The match is case-insensitive; the BLOB substring test also covers names such as
        // LONGBLOB or MEDIUMBLOB.
        String type = mc.colType.toUpperCase();
        if(type.equals("VARBINARY") || type.equals("BINARY") || type.equals("BYTEA")
                || type.contains("BLOB")) {
            return true;
        }
        return false;
    }

    /**
     * Get the source table name
     *
     * @return name of source table for this output file
     */
    @Override
    public String getSourceTable() {
        return srcTab;
    }


    /**
     * Get the destination schema
     *
     * @return name of destination schema for this file
     */
    public String getDestSchema() {
        // With no destination table the source name is split instead; index 1 is the schema part.
        String[] fld = (dstTab == null)?TabUtils.splitTable(srcTab):TabUtils.splitDestTable(dstTab);
        return fld[1];
    }


    /**
     * Get the destination db name
     *
     * @return database name from the destination (or source) table
     */
    public String getDestDb() {
        String[] fld = (dstTab == null)?TabUtils.splitTable(srcTab):TabUtils.splitDestTable(dstTab);
        return fld[0];
    }

    /**
     * Get the out put file name (full path)
     *
     * @return an absolute path
     */
    @Override
    public String getFullFileName() {
        return fileName;
    }


    /**
     * Get destination table (fully qualified)
     *
     * @return fully qualified destination table name
     */
    @Override
    public String getDestFullTable() {
        return dstTab;
    }


    /**
     * Remove the AVRO file
     */
    @Override
    public void removeFile() {
        File f = new File(getFullFileName());
        f.delete();
    }

    /**
     * Get the MDTable
     *
     * @return always null
     */
    @Override
    public MDTable getMDTable() {
        return null;
    }

    /**
     * Get destination table (NOT fully qualified)
     *
     * @return destination table base name
     */
    @Override
    public String getDestTable() {
        String[] fld = TabUtils.splitDestTable(dstTab);
        return fld[2];
    }

    /**
     * Does this file use LOAD PKEY HISTORY
     */
    @Override
    public boolean isLoadXferPkeyHist() {
        // xferType is fixed when the object is constructed, so config changes made afterwards are
        // not seen here.
        return ConfigTabList.isLoadTypePkeyHist(xferType);
    }

    /**
     * Undo the escaping of a field value
     *
     * @param s field value
     * @param colType column type (unused)
     * @return unescaped value
     */
    public String unClean(String s, String colType) {
        // colType is ignored, so every non-binary value gets the same unescaping.
        return unescapeDelimitedField(s);
    }

    /**
     * Reverse the backslash-escaping of a delimited field:
     * {@code \\} -> {@code \}, {@code \|} -> {@code |}, {@code \'} -> {@code '},
     * {@code \r/\n/\t} -> {@code CR/LF/TAB}.  Other backslashes are kept.
     *
     * <p>Input with no backslashes is returned unchanged.
     */
    public static String unescapeDelimitedField(String s) {
        if (s == null) return null;
        int inx = s.indexOf('\\');
        // Fast path: input without any backslash is returned as the same instance.
        if (inx == -1) return s;
        int n = s.length();
        StringBuilder sb = new StringBuilder(n);
        // The text before the first backslash is copied in one step before the character loop.
        if (inx > 0) sb.append(s, 0, inx);
        for (int i = inx; i < n; i++) {
            char c = s.charAt(i);
            // A backslash in last position fails the i+1 test and is kept as is.
            if (c == '\\' && i + 1 < n) {
                char nextChar = s.charAt(i + 1);
                if (nextChar == '|' || nextChar == '\'' || nextChar == '\\') {
                    sb.append(nextChar);
                    i++;
                } else if (nextChar == 'r') {
                    sb.append('\r');
                    i++;
                } else if (nextChar == 'n') {
                    sb.append('\n');
                    i++;
                } else if (nextChar == 't') {
                    sb.append('\t');
                    i++;
                } else {
                    // An unknown escape keeps the backslash, and the next character is copied on
                    // the next pass; "\q" stays "\q", and "a\|b\\n" becomes "a|b\n" with a literal
                    // backslash.
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
