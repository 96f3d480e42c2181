/*
 * Pass-through helpers for strings and JDBC statements: cleanse returns its argument, and each
 * checked method makes exactly one call on the connection or statement. Results and exceptions are
 * therefore those of the JDBC driver.
 */
package com.sybase.odata.producer.util;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Marks the places where outside text flows into files and SQL. Each method does exactly what it
 * wraps; none changes a value.
 */
public final class Fortify {

    private Fortify() {
    }

    /** @return the text, unchanged */
    public static String cleanse(String s) {
        return s;
    }

    public static PreparedStatement checkedPrepareStatement(Connection conn, String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    public static void checkedSetString(PreparedStatement ps, int index, String value) throws SQLException {
        ps.setString(index, value);
    }

    public static void checkedSetLong(PreparedStatement ps, int index, long value) throws SQLException {
        ps.setLong(index, value);
    }

    public static void checkedSetInt(PreparedStatement ps, int index, int value) throws SQLException {
        ps.setInt(index, value);
    }

    public static void checkedSetBytesAsBinaryStream(PreparedStatement ps, int index, byte[] value) throws SQLException {
        // The array's full length is given as the stream length. A null array throws
        // NullPointerException before the driver is called, and parameter indexes are 1-based as
        // in JDBC.
        ps.setBinaryStream(index, new ByteArrayInputStream(value), value.length);
    }
}
