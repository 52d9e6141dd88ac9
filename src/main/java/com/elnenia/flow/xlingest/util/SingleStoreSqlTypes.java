/*
 * Converts an INFORMATION_SCHEMA DATA_TYPE name to a java.sql.Types code with a single switch on
 * the uppercased name. Names must match exactly, with no trimming, and anything not listed becomes
 * OTHER.
 */
package com.elnenia.flow.xlingest.util;

import java.sql.Types;
import java.util.Locale;

/**
 * Maps SingleStore {@code DATA_TYPE} names (from {@code INFORMATION_SCHEMA}) to
 * {@link java.sql.Types} codes.
 *
 * <p><b>SingleStore quirk:</b> {@code VECTOR} has no standard JDBC type code, so
 * it maps to {@link Types#OTHER}.
 */
public final class SingleStoreSqlTypes {

    private SingleStoreSqlTypes() { }

    public static int jdbcTypeForDataType(String dataType) {
        // A missing data type is treated as text.
        if (dataType == null) {
            return Types.VARCHAR;
        }

        // Locale.ROOT keeps the uppercasing independent of the default locale; in a Turkish
        // locale, for example, "int" would otherwise become "İNT" and miss its case.
        String dt = dataType.toUpperCase(Locale.ROOT);
        switch (dt) {
            // Integer
            case "BIT":
                return Types.BIT;
            case "BOOL":
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "TINYINT":
                return Types.TINYINT;
            case "SMALLINT":
                return Types.SMALLINT;
            case "MEDIUMINT":
            case "INT":
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            // Decimal
            case "DECIMAL":
            case "DEC":
            case "FIXED":
            case "NUMERIC":
                return Types.DECIMAL;
            // Float
            case "FLOAT":
            case "REAL":
                return Types.REAL;
            case "DOUBLE":
            case "DOUBLE PRECISION":
                return Types.DOUBLE;
            case "CHAR":
                return Types.CHAR;
            case "VARCHAR":
                return Types.VARCHAR;
            case "BINARY":
                return Types.BINARY;
            case "VARBINARY":
                return Types.VARBINARY;
            // All text types, and JSON and BSON below, map to LONGVARCHAR, and every blob size
            // maps to BLOB.
            case "TINYTEXT":
            case "TEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
                return Types.LONGVARCHAR;
            case "TINYBLOB":
            case "BLOB":
            case "MEDIUMBLOB":
            case "LONGBLOB":
                return Types.BLOB;
            case "JSON":
            case "BSON":
                return Types.LONGVARCHAR;
            // Date and time
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            case "DATETIME":
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            // YEAR is carried as a small integer, not as a date.
            case "YEAR":
                return Types.SMALLINT;
            // Misc / non-standard
            case "ENUM":
            case "SET":
                return Types.VARCHAR;
            case "GEOGRAPHY":
            case "GEOGRAPHYPOINT":
                return Types.VARCHAR;
            case "VECTOR":
                return Types.OTHER;
            // Any other name, including one padded with spaces, returns OTHER, the same code
            // VECTOR gets.
            default:
                return Types.OTHER;
        }
    }
}
