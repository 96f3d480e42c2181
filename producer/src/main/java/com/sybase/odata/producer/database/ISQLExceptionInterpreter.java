/*
 * DBReader and InvokeRequest throw the result of interpret for every SQLException they catch.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * Maps the vendor error code of an SQLException to a producer message id.
 */
public interface ISQLExceptionInterpreter {
    UnresolvedException interpret(SQLException sqlEx);
}
