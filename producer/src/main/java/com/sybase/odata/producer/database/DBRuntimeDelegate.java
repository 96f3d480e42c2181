/*
 * Static helpers that map the configured database product to its singleton runtime delegate and
 * build the pooled connection source from that delegate's JDBC helper. loadDBRuntimeDelegate comes
 * first, and initJDBCSource needs its result.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.database.iq.IQDBRuntimeDelegate;
import com.sybase.odata.producer.database.sqlanywhere.SADBRuntimeDelegate;
import com.sybase.odata.producer.util.ConfigException;

/**
 * Chooses the runtime delegate of the configured database product and sets up its connection pool.
 */
public final class DBRuntimeDelegate {

    private DBRuntimeDelegate() {
    }

    /**
     * @throws ConfigException for a product without a delegate (ASE)
     */
    public static IDBRuntimeDelegate loadDBRuntimeDelegate(DatabaseProduct product) throws ConfigException {
        switch (product) {
        case SQLA:
            return SADBRuntimeDelegate.getInstance();
        case IQ:
            return IQDBRuntimeDelegate.getInstance();
        default:
            // The error carries the setting name and the product value, so it names the
            // unsupported setting.
            throw new ConfigException(50001, "DbProduct", product.toString());
        }
    }

    /**
     * Loads the delegate's JDBC driver and creates the connection pool.
     *
     * @param poolMax the pool maximum; 0 takes the database's default
     * @param authExpiry seconds a pooled connection's login stays valid
     * @throws ConfigException if the driver class cannot be loaded
     */
    public static JDBCSource initJDBCSource(IDBRuntimeDelegate delegate, int poolMax, int authExpiry)
            throws ConfigException {
        String driver = delegate.getJDBCHelper().getDriverClass();
        try {
            // Loading the driver class makes it known to DriverManager before JDBCSource opens its
            // first connection; no connection is opened here.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new ConfigException(50022, driver);
        }
        return new JDBCSource(delegate.getJDBCHelper(), poolMax, authExpiry);
    }
}
