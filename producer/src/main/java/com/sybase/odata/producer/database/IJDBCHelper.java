/*
 * Product-specific JDBC details: the driver class that DBRuntimeDelegate loads, the URLs that
 * JDBCSource pools connections by, and the default pool maximum that JDBCSource asks for when
 * configured with 0.
 */
package com.sybase.odata.producer.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The JDBC driver class and connection URLs of a database product.
 */
public interface IJDBCHelper {
    String getDriverClass();

    String buildConnectionURL(String connectionString);

    /**
     * @param dbPassword null to leave the password out
     */
    String buildConnectionURL(String connectionString, String dbUser, String dbPassword);

    /** The URL with its secrets masked, so that it can be logged or used as a key. */
    String sanitizeConnectionURL(String url);

    /** The default size of the connection pool for the server behind conn. */
    int getMaxConnectionPoolSize(Connection conn) throws SQLException;
}
