/*
 * Per-product factory that the producer asks for its utility, metadata loader, error interpreter,
 * JDBC helper and query builders, which keeps product-specific code behind one interface.
 */
package com.sybase.odata.producer.database;

/**
 * Hands out the product-specific parts of the database layer.
 */
public interface IDBRuntimeDelegate {
    DBUtil getDBUtilInstance();

    IMetadataLoader getMetadataLoaderInstance();

    ISQLExceptionInterpreter getSQLExceptionInterpreterInstance();

    IJDBCHelper getJDBCHelper();

    /** A new query builder on every call. */
    SQLQueryBuilder getSQLQueryBuilder();

    /** The directory for exception dumps, or null if none is writable. */
    String getExceptionDumpDirectory();

    DatabaseProduct getDatabaseProduct();
}
