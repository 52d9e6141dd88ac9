/*
 * Reads one table's column definitions from INFORMATION_SCHEMA.COLUMNS in ordinal order and turns
 * each row into an MDColumn. The type string comes from COLUMN_TYPE or DATA_TYPE, as useColumnType
 * decides. The JDBC code comes from SingleStoreSqlTypes, and the size is the first non-NULL of
 * numeric precision, character length and datetime precision.
 */
package com.elnenia.flow.xlingest.util;

import com.elnenia.flow.xlingest.driver.extractor.MDColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches column metadata for a table from {@code INFORMATION_SCHEMA.COLUMNS}.
 */
public final class SingleStoreColumnMetadata {

    private SingleStoreColumnMetadata() { }

    public static List<MDColumn> fetchColumns(Connection conn, String schema, String table) throws SQLException {

        String query = "SELECT COLUMN_NAME, COLUMN_TYPE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION" +
                " FROM INFORMATION_SCHEMA.COLUMNS" +
                " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION" ;

        List<MDColumn> columns = new ArrayList<>();

        // Both the statement and the result set are closed here, while the connection belongs to
        // the caller and stays open. A schema or table that matches no rows gives an empty list.
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    MDColumn mc = new MDColumn();
                    mc.colName = rs.getString("COLUMN_NAME");
                    String columnType = rs.getString("COLUMN_TYPE");
                    String dataType = rs.getString("DATA_TYPE");
                    // The type is uppercased with Locale.ROOT only for matching; colType keeps the
                    // original case.
                    String normalizedColumnType = columnType == null ? null : columnType.toUpperCase(Locale.ROOT);
                    // E.g. "int(11) unsigned" keeps the full COLUMN_TYPE, while "varchar(255)"
                    // falls back to the DATA_TYPE "varchar" and its length goes to colSize
                    // instead.
                    if (useColumnType(normalizedColumnType)) {
                        mc.colType = columnType;
                    }
                    else {
                        mc.colType = dataType;
                    }

                    // The JDBC code always comes from DATA_TYPE, even when colType holds the
                    // longer COLUMN_TYPE.
                    mc.sqlColType = SingleStoreSqlTypes.jdbcTypeForDataType(dataType);
                    mc.colSize = resolveColumnSize(rs);
                    int numScale = rs.getInt("NUMERIC_SCALE");
                    mc.colScale = rs.wasNull() ? 0 : numScale;
                    columns.add(mc);
                }
            }
        }

        return columns;
    }

    static boolean useColumnType(String normalizedColumnType) {
        if (normalizedColumnType == null)
            return false;

        // Returns true when COLUMN_TYPE carries detail that DATA_TYPE lacks: enum or set members,
        // vector dimensions, bit width, fractional-second precision, float precision, integer
        // display width or UNSIGNED. "decimal(10,2)" returns false, and its precision and scale go
        // to colSize and colScale.
        return normalizedColumnType.startsWith("ENUM") || normalizedColumnType.startsWith("VECTOR")
            || normalizedColumnType.startsWith("SET")
            || normalizedColumnType.startsWith("BIT(")
            || normalizedColumnType.startsWith("TIME(")
            || normalizedColumnType.startsWith("DATETIME(")
            || normalizedColumnType.startsWith("TIMESTAMP(")
            || normalizedColumnType.matches("^(FLOAT|DOUBLE)\\s*\\(.*\\).*")
            || normalizedColumnType.matches("^(TINYINT|SMALLINT|MEDIUMINT|INT|INTEGER|BIGINT)\\s*\\(\\d+\\).*")
            || normalizedColumnType.contains("UNSIGNED");
    }

    static int resolveColumnSize(boolean hasNumPrecision, int numPrecision,
                                 boolean hasCharMaxLen, long charMaxLen,
                                 boolean hasDateTimePrecision, int dateTimePrecision) {
        // Numeric precision wins over character length, which wins over datetime precision. So
        // decimal(10,2) gives 10, varchar(255) gives 255, and a column with none of the three
        // gives 0.
        if (hasNumPrecision)
            return numPrecision;
        if (hasCharMaxLen) {
            // Guard against unusual metadata values that exceed the int range.
            if (charMaxLen > Integer.MAX_VALUE) {
                // A length such as 4294967295 is above Integer.MAX_VALUE (2147483647), so it is
                // reported as 0 instead of being cast to a negative int.
                return 0;
            }
            return (int) charMaxLen;
        }
        if (hasDateTimePrecision)
            return dateTimePrecision;
        return 0;
    }

    private static int resolveColumnSize(ResultSet rs) throws SQLException {
        // wasNull reports only on the most recent getter, so each check must come directly after
        // its own get.
        int numPrecision = rs.getInt("NUMERIC_PRECISION");
        boolean hasNumPrecision = !rs.wasNull();

        long charMaxLen = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
        boolean hasCharMaxLen = !rs.wasNull();

        int dateTimePrecision = rs.getInt("DATETIME_PRECISION");
        boolean hasDateTimePrecision = !rs.wasNull();

        return resolveColumnSize(hasNumPrecision, numPrecision,
                hasCharMaxLen, charMaxLen, hasDateTimePrecision, dateTimePrecision);
    }
}
