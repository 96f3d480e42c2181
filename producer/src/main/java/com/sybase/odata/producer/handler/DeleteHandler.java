package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DeleteEntry;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DeleteHandler is responsible for handling DELETE requests.
 *
 */
public class DeleteHandler extends AbstractHandler {

    /**
     * Constructs a new DeleteHandler.
     */
    public DeleteHandler(ODataServlet servlet,
            ProducerLogger logger,
            ProducerConfig producerConfig,
            HttpServletRequest request,
            HttpServletResponse response) {
        super(servlet, logger, producerConfig, request, response);
    }

    /**
     * Constructs a new DeleteHandler for executing operations as part of a batch requests
     */
    public DeleteHandler(ODataServlet servlet,
            ProducerLogger logger,
            Connection conn,
            String user,
            ProducerConfig producerConfig,
            BatchOperation operation,
            MetadataCache.CacheEntry mainMDCacheEntry) {
        super(servlet, logger, conn, user, producerConfig, operation, mainMDCacheEntry);
    }

    @Override
    protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException {
        beginChange();

        // execute appropriate request type
        switch (odataRequest.getRequestType()) {
            case DELETE_ENTITY:
                handleDeleteEntityRequest();
                break;

            case DELETE_LINK:
                handleDeleteLinkRequest();
                break;

            case DELETE_VALUE:
                handleDeleteValueRequest();
                break;

            // Any other request type runs no statement but still reaches the 204 below.
            default:
                break;
        }

        // send response
        response.setStatus(HttpStatus.NO_CONTENT);
    }

    /**
     * Handles an DELETE request where the source resource type is an entity
     * and the target resource is not a link from the source entity.
     *
     * @throws ODataException
     */
    private void handleDeleteEntityRequest() throws ODataException, UnresolvedException {

        // execute the delete statement
        IDBRequest delEntryRequest = new DeleteEntry(servlet);
        // The statement is built from the entry returned by existsCheckIfMatch, so that lookup
        // runs before the DELETE executes.
        delEntryRequest.buildSqlStmt(existsCheckIfMatch(getSourceEntityResourcePath(),getSourceEntitySet()));
        try {
            delEntryRequest.execute(conn, logger);
        } catch (UnresolvedException e) {
            switch (e.getCode()) {
                // 40011 (vendor codes -194/-198) is reported as 30084. All other codes propagate
                // unchanged.
                case 40011:
                    throw new ODataException(30084);
                default:
                    throw e;
            }
        }
    }

    /**
     * Handles an DELETE request where the source resource is an entity, and the
     * target resource is a link.
     *
     * @throws ODataException
     */
    private void handleDeleteLinkRequest() throws ODataException, UnresolvedException {
        ODataRequestConverter converter = ODataRequestConverter.getInstance();
        IDBRequest delRelationshipRequest = null;
        // execute the delete statement
        DBEntry fromEntry = null;
        DBEntry toEntry = null;
        fromEntry = existsCheck(getSourceEntityResourcePath());
        // The source is resolved from getSourceEntityResourcePath and the target from the full
        // resource path. Both are resolved before the relationship request is built.
        toEntry = existsCheck(odataRequest.getResourcePath().iterator());
        delRelationshipRequest = converter.convertToDeleteRelationshipRequest(servlet, odataRequest, metadata.getMapper(), fromEntry, toEntry);
        try {
            delRelationshipRequest.execute(conn, logger);
        } catch (UnresolvedException e) {
            switch (e.getCode()) {
                // Only 40018 (vendor code -196) is remapped, to 30146. Everything else is rethrown
                // as is.
                case 40018:
                    throw new ODataException(30146);
                default:
                    throw e;
            }
        }
    }

    /**
     * Handles an DELETE request where the source resource is an entity, and the
     * target resource is a property.
     *
     * @throws ODataException
     */
    private void handleDeleteValueRequest() throws ODataException, UnresolvedException {
        ODataRequestConverter converter = ODataRequestConverter.getInstance();
        IDBRequest deleteValueRequest = null;
        DBEntry entry = null;

        entry = existsCheck(getSourceEntityResourcePath());
        deleteValueRequest = converter.convertToDeletePropertyRequest(servlet, odataRequest, metadata.getMapper(), entry);
        try {
            deleteValueRequest.execute(conn, logger);
        } catch (UnresolvedException e) {
            switch (e.getCode()) {
                // Unlike link deletes, 40040 (vendor code -209) also maps to 30146 here, alongside
                // 40018.
                case 40018:
                case 40040:
                    throw new ODataException(30146);
                default:
                    throw e;
            }
        }
    }
}
