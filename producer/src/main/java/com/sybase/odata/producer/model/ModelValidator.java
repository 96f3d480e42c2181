/*
 * Validates a model ahead of any request by running the same load and apply steps on a fresh
 * connection and fresh builders, then discarding the results. Service operations are applied
 * before entities, with a throwaway function cache and generated column names. Any
 * UnresolvedException or SQLException becomes a ConfigException that names the model source. In
 * every case the connection is rolled back and closed.
 */
package com.sybase.odata.producer.model;

import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.FunctionCache;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Checks a model against a database.
 */
public class ModelValidator {

    private ModelValidator() {
    }

    /**
     * Loads the metadata of the database that connString leads to and applies the model to it,
     * as a request would. Does nothing without a model or without a connection string.
     *
     * @param osdlFilename the model file's name; null for a ModelString
     * @param connString   the model connection string (ModelConnectionString, or the last argument
     *                     of -osdl)
     * @throws ConfigException naming the model, for the first problem found
     */
    public static void validateModel(IDBRuntimeDelegate delegate, JDBCSource source, ProducerLogger logger,
            String osdlFilename, Model model, String connString) throws ConfigException {
        // Validation needs both a model and a database; either one missing skips validation
        // without an error.
        if (model == null || connString == null) {
            return;
        }
        Connection conn = null;
        try {
            conn = source.getConnection(delegate.getJDBCHelper().buildConnectionURL(connString));
            IMetadataLoader loader = delegate.getMetadataLoaderInstance();
            DBMetadataBuilder dbBuilder = new DBMetadataBuilder();
            ODataMetadataBuilder odmBuilder = new ODataMetadataBuilder(logger);
            MapperBuilder mapperBuilder = new MapperBuilder();
            // The last argument asks the loader for foreign-key information only when the model
            // declares no associations, which is the only case in which applyModel uses it.
            loader.loadMetadata(conn, dbBuilder, model.getNumAssociations() == 0);
            // Null config: result columns get generated names, and a fresh cache means every
            // procedure is loaded.
            ModelApplicator.applyServiceOps(logger, new FunctionCache(), conn, model, loader, dbBuilder, odmBuilder,
                    mapperBuilder, null);
            // Entities are applied when the model has some, or when it has no service operations
            // at all; a model with only service operations skips this step.
            if (model.getNumEntities() > 0 || model.getNumServiceOps() == 0) {
                ModelApplicator.applyModel(model, dbBuilder.build(), odmBuilder, mapperBuilder);
            }
        } catch (UnresolvedException | SQLException e) {
            // Only the first failure is reported, since every apply step stops at its first
            // exception.
            throw error(osdlFilename, e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.rollback();
                    conn.close();
                } catch (SQLException e) {
                    // nothing was changed
                }
            }
        }
    }

    /**
     * A model from a file uses code 50012 with the file name; one from a ModelString uses 50054
     * with only the message.
     */
    private static ConfigException error(String osdlFilename, String message) {
        return osdlFilename == null ? new ConfigException(50054, message)
                : new ConfigException(50012, osdlFilename, message);
    }
}
