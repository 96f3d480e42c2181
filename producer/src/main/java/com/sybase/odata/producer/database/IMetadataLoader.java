package com.sybase.odata.producer.database;

import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads the tables, views and procedures visible to a connection, with their keys and foreign keys.
 */
public interface IMetadataLoader {
    /**
     * @param convertAssociations whether foreign keys are loaded as well
     * @throws UnresolvedException a MetadataException when a column type is unknown
     */
    void loadMetadata(Connection conn, DBMetadataBuilder builder, boolean convertAssociations)
            throws SQLException, UnresolvedException;

    /**
     * Reads one procedure or function with its parameters and result columns.
     *
     * @param generateNames whether result columns get generated names (ServiceOperationColumnNames)
     * @return null if the database has no procedure of that owner and name
     */
    Function loadFunction(Connection conn, String owner, String name, boolean generateNames)
            throws SQLException, UnresolvedException;
}
