package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;

/**
 * A statement that changes the database: built once from an entry, then executed.
 */
public interface IDBRequest
{
    /**
     * Runs the statement; database errors come back as the interpreted UnresolvedException.
     */
    void execute( Connection connection, ProducerLogger logger ) throws UnresolvedException;

    /**
     * Builds the statement for the entry.
     */
    void buildSqlStmt( DBEntry dbEntry ) throws UnresolvedException;

    /**
     * The entry the request works on; after an insert, the inserted row as read back.
     */
    DBEntry getDBEntry();
}
