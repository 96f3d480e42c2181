/*
 * Passed to getSQLName and the modify hooks to tell which statement they serve.
 */
package com.sybase.odata.producer.database;

/**
 * The kind of SQL statement a name or request is built for.
 */
public enum SQLStmtType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE
}
