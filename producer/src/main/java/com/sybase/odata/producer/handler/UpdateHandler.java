/*
 * Applies a PUT, MERGE or PATCH to one entity, to one of its properties, or to one $links
 * relationship, and answers 204 with no body when no exception escapes. handleRequestImpl calls
 * beginChange and then dispatches on the parsed request type: entity, property and $value updates
 * share one path, and link updates take another. Both paths read the affected rows before changing
 * them, turn OData values into database requests through the converter singletons, and run those
 * requests on the handler's connection. They also translate a fixed set of database error codes
 * into OData errors. The merge flag, fixed at construction, decides whether properties left out of
 * a body survive a whole-entity update.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataRequest.RequestType;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UpdateHandler is responsible for handling PUT, MERGE and PATCH requests.
 *
 */
public class UpdateHandler extends AbstractHandler {

    /**
     * True for MERGE and PATCH, which keep the properties a body leaves out; PUT resets them to
     * their defaults.
     */
    private final boolean merge;

    /**
     * Constructs a new UpdateHandler.
     */
    public UpdateHandler(ODataServlet servlet,
            ProducerLogger logger,
            ProducerConfig producerConfig,
            HttpServletRequest request,
            HttpServletResponse response,
            boolean merge) {
        super(servlet, logger, producerConfig, request, response);
        this.merge = merge;
    }

    /**
     * Constructs a new UpdateHandler for executing operations as part of a batch requests
     */
    public UpdateHandler(ODataServlet servlet,
            ProducerLogger logger,
            Connection conn,
            String user,
            ProducerConfig producerConfig,
            BatchOperation operation,
            MetadataCache.CacheEntry mainMDCacheEntry,
            boolean merge) {
        super(servlet, logger, conn, user, producerConfig, operation, mainMDCacheEntry);
        this.merge = merge;
    }

    @Override
    protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException {
        // beginChange runs before the type check, so it happens even for request types the switch
        // ignores.
        beginChange();

        switch (odataRequest.getRequestType()) {
            case UPDATE_ENTITY:
            case UPDATE_PROPERTY:
            case UPDATE_VALUE:
                handleUpdateEntityRequest();
                break;

            case UPDATE_LINK:
                handleUpdateLinkRequest();
                break;

            // Any other request type changes nothing here but still gets the 204 below.
            default:
                break;
        }

        // Reached only when the update finished without an exception; any ETag header set on the
        // entity path stays on the response.
        response.setStatus(HttpStatus.NO_CONTENT);
    }

    /**
     * Updates the entity, or one of its properties, after checking If-Match against its current
     * ETag. The new ETag, if the entity set has one, is sent back.
     */
    private void handleUpdateEntityRequest() throws IOException, ODataException, UnresolvedException {
        ODataEntityConverter entityConv = ODataEntityConverter.getInstance();
        Mapper mapper = metadata.getMapper();
        EntitySet entitySet = getSourceEntitySet();

        // The current entry is read before anything is written; it fills the new entity and is
        // also the row the update request targets.
        DBEntry current = existsCheckIfMatch(getSourceEntityResourcePath(), entitySet);
        // The current entry supplies the key, so the body may leave it out
        ODataEntity orig = entityConv.convertDBEntryToODataEntity(metadata.getEdm(), mapper, odataRequest.getBaseRequestInfo(), current);
        ODataEntity entity = getODataEntity(orig);
        // A property or $value update changes that property alone, whatever the method
        boolean keepOthers = merge || odataRequest.getRequestType() != RequestType.UPDATE_ENTITY;
        try {
            DBEntry dbEntry = entityConv.convertODataEntityToDBEntry(mapper, entity);
            // Checked after conversion but before any SQL is built; the handler below does not
            // catch this ODataException, so a table that cannot be updated leaves the row
            // untouched.
            if (!dbEntry.getTableMetadata().getIsUpdatable()) {
                throw new ODataException(30150, entitySet.getName());
            }
            ODataRequestConverter.getInstance().convertToDBUpdateRequest(servlet, mapper, entitySet, current, dbEntry, keepOthers).execute(conn, logger);
        } catch (UnresolvedException e) {
            // Only these codes are translated, and any other UnresolvedException propagates
            // unchanged; several codes share one OData error, e.g. 40007 and 40040 both become
            // 30144.
            switch (e.getCode()) {
                case 40007:
                case 40011:
                case 40018:
                case 40040:
                    throw new ODataException(30144);
                case 40008:
                    throw new ODataException(30124);
                case 40024:
                    throw new ODataException(30126);
                case 40026:
                    throw new ODataException(30142);
                case 40031:
                    // Unlike the other codes, 40031 is logged before it becomes the same error
                    // that 40024 gives.
                    logger.error(40031);
                    throw new ODataException(30126);
                default:
                    throw e;
            }
        }

        // The entity is read again after the update so the ETag sent back reflects the new column
        // values; if nothing is found or there is no ETag, no header is set.
        DBEntry updated = existsFetchIfETag(getSourceEntityResourcePath(), entitySet);
        if (updated != null && updated.getETag() != null) {
            response.setHeader("ETag", updated.getETag());
        }
    }

    /**
     * Replaces the entity a single-valued navigation property leads to, or the one link of a
     * many-valued navigation property that the key after $links addresses. All ends must exist.
     */
    private void handleUpdateLinkRequest() throws IOException, ODataException, UnresolvedException {
        ODataRequestConverter converter = ODataRequestConverter.getInstance();
        ResourcePath path = odataRequest.getResourcePath();
        DBEntry source = existsCheck(getSourceEntityResourcePath());
        // A key predicate on the last segment means one link of a many-valued property is being
        // replaced, e.g. /Orders(1)/$links/Items(5) looks up Items(5) as the old end, while
        // /Orders(1)/$links/Customer leaves old null; the cast requires that last segment to be an
        // EntityPathSegment.
        DBEntry old = ((EntityPathSegment) path.get(path.getSize() - 1)).hasKeyPredicate() ? existsCheck(path.iterator()) : null;
        // The new end comes from the link in the request body; all three lookups run before any
        // request is built or executed.
        DBEntry target = existsCheck(getLinkAsResourcePath().iterator());

        List<IDBRequest> requests = converter.convertToUpdateRelationshipRequest(servlet, odataRequest, metadata.getMapper(), source, target);
        if (old != null) {
            // The delete goes to the front so the old relationship is removed before the new one
            // is written; the list the converter returns must accept add.
            requests.add(0, converter.convertToDeleteRelationshipRequest(servlet, odataRequest, metadata.getMapper(), source, old));
        }
        try {
            for (IDBRequest dbRequest : requests) {
                dbRequest.execute(conn, logger);
            }
        } catch (UnresolvedException e) {
            // Both codes become one OData error here, whereas an entity update maps 40018 to 30144
            // instead.
            if (e.getCode() == 40018 || e.getCode() == 40002) {
                throw new ODataException(30090);
            }
            throw e;
        }
    }
}
