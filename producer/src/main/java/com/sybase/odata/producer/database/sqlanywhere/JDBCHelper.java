/*
 * Supplies the SQL Anywhere JDBC details: the driver class name, jdbc:sqlanywhere: URLs built from
 * a connection string and optional credentials, URLs with secret values masked, and the pool size
 * the server allows. One instance is built lazily and shared. Building it probes the driver
 * classes once, and that probe may change the static name that getDriverClass reports.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.util.Fortify;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCHelper implements IJDBCHelper {

    static final String SA_JDBC_PREFIX = "jdbc:sqlanywhere:";

    static final String SAP_JDBC_DRIVER = "sap.jdbc4.sqlanywhere.IDriver";
    static final String SYBASE_JDBC_DRIVER = "sybase.jdbc4.sqlanywhere.IDriver";

    /**
     * Starts as the SAP driver name. The constructor switches it only when the SAP class fails to
     * instantiate and the Sybase class succeeds, so if neither loads it keeps the SAP name.
     */
    static String SA_JDBC_DRIVER = SAP_JDBC_DRIVER;

    private static volatile JDBCHelper instance = null;

    private static final int DEFAULT_CONN_LIMIT = 100;

    private static final String CONN_LIMIT_SQL =  "SELECT PROPERTY( 'MAXCONNECTIONS' )";

    private JDBCHelper() {
        try {
            Driver driver = (Driver) Class.forName(SA_JDBC_DRIVER).newInstance();
            driver.getMajorVersion();
        } catch (Exception e) {
            // fall back to the older Sybase-branded driver
            try {
                Driver driver = (Driver) Class.forName(SYBASE_JDBC_DRIVER).newInstance();
                driver.getMajorVersion();
                SA_JDBC_DRIVER = SYBASE_JDBC_DRIVER;
            } catch (Exception e1) {
                // do nothing
            }
        }
    }

    /**
     * Double-checked locking on the volatile field runs the driver probe in the constructor at
     * most once.
     */
    public static JDBCHelper getInstance() {
        if (instance == null) {
            synchronized (JDBCHelper.class) {
                if (instance == null) {
                    instance = new JDBCHelper();
                }
            }
        }

        return instance;
    }

    @Override
    public String getDriverClass() {
        return SA_JDBC_DRIVER;
    }

    @Override
    public String buildConnectionURL(String connectionString) {
        return SA_JDBC_PREFIX + connectionString;
    }

    @Override
    public String buildConnectionURL(String connectionString, String dbUser, String dbPassword) {

        // uid comes first, then pwd only for a non-null password, then the caller's string, all
        // joined by ';': user dba, password null and string eng=demo give
        // jdbc:sqlanywhere:uid=dba;eng=demo.
        StringBuilder url = new StringBuilder(SA_JDBC_PREFIX);

        // add the database userid to the URL
        url.append("uid=").append(dbUser);

        // (optionally) add the password to the URL
        if (dbPassword != null) {
            url.append(";pwd=").append(dbPassword);
        }

        // add the connection string to the URL
        url.append(';').append(connectionString);

        return url.toString();
    }

    @Override
    public String sanitizeConnectionURL(String url) {

        if (url == null) return null;

        // sanitize the URL tokens
        StringBuilder cannonical = new StringBuilder();
        // Every token is written back with a trailing ';'. A key of pwd, password or
        // securitytoken, matched in any case, keeps its spelling but gets *** as its value. Tokens
        // with no key before '=' pass unchanged, so uid=dba;PWD=sql gives uid=dba;PWD=***;.
        for (String token : url.split(";")) {
            int idx = token.indexOf("=");
            if (idx > 0) {
                String key = token.substring(0, idx);

                // sanitize the URL value when the property is 'password' (overriding the value with ***)
                if (key.equalsIgnoreCase("pwd") || key.equalsIgnoreCase("password") || key.equalsIgnoreCase("securitytoken")) {
                    cannonical.append(key).append("=***");
                } else {
                    cannonical.append(token);
                }
            } else {
                cannonical.append(token);
            }

            // token delimiter
            cannonical.append(';');
        }

        return cannonical.toString();
    }

    @Override
    public int getMaxConnectionPoolSize(Connection conn) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int max = DEFAULT_CONN_LIMIT;
        // The finally block closes the result set and the statement even when preparing or
        // executing throws, and that SQLException still reaches the caller.
        try {
            pstmt = Fortify.checkedPrepareStatement(conn, CONN_LIMIT_SQL);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                max = rs.getInt(1);
            }
        } finally {
            //cleanup JDBC resources
            if (rs != null) rs.close();
            if (pstmt != null) pstmt.close();
        }

        // Caps the server's value at 100: 32767 gives 100 and 40 gives 40. With no row, the
        // default of 100 stands.
        return Math.min(DEFAULT_CONN_LIMIT, max);
    }
}
