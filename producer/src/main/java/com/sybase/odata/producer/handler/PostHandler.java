/*
 * Handles OData POST requests: batches, entity inserts with nested inline entities, link inserts
 * and function invocations, plus an admin call that changes producer settings at runtime. A batch
 * is parsed into parts, and each operation is handed to a handler picked from its HTTP method or
 * its X-HTTP-METHOD header. That handler shares this handler's connection, and each part ends in a
 * commit or rollback. An entity insert resolves any parent entity from the resource path, then
 * calls processInsert. processInsert inserts principal inline entities first, then the entity
 * itself, then its dependent or association-linked inline entities. Database error codes are
 * mapped to OData codes before the Created response is written.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.Batch;
import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.batches.BatchParser;
import com.sybase.odata.producer.batches.BatchPart;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.metadata.EntityContainer;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.NavigationPropertyMapper;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.HttpServletRequestWrapper;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.edm.EdmDataServices;
import org.pellara.internal.URLUtil;

public class PostHandler extends AbstractHandler {

	/**
	 * Used for a top-level servlet request.
	 */
	public PostHandler(ODataServlet servlet, ProducerLogger logger, ProducerConfig producerConfig, HttpServletRequest request, HttpServletResponse response) {
		super(servlet, logger, producerConfig, request, response);
	}

	/**
	 * Used for one operation inside a batch, reusing the batch's connection, user and cached
	 * metadata instead of setting up its own.
	 */
	public PostHandler(ODataServlet servlet, ProducerLogger logger, Connection conn, String user, ProducerConfig producerConfig, BatchOperation batchOperation, MetadataCache.CacheEntry metadata) {
		super(servlet, logger, conn, user, producerConfig, batchOperation, metadata);
	}

	/**
	 * Inserts of entities and links are refused with 403 (code 30088) when the producer is
	 * read-only; invocations are not checked against read-only. Buffering is enabled only outside
	 * a batch, because a batch operation writes into the enclosing multipart response. A link
	 * insert writes no body and answers 204. Other request types do nothing here.
	 */
	@Override
	protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException {
		switch (odataRequest.getRequestType()) {
			case BATCH:
				handleBatchRequest();
				break;
			case INSERT_ENTITY:
				if (producerConfig.isReadOnly())
					throw new ODataException(HttpStatus.FORBIDDEN, 30088);
				response.setBuffering(!isBatchOperation);
				handleInsertEntityRequest();
				break;
			case INSERT_LINK:
				if (producerConfig.isReadOnly())
					throw new ODataException(HttpStatus.FORBIDDEN, 30088);
				handleInsertLinkRequest();
				response.setStatus(HttpStatus.NO_CONTENT);
				break;
			case INVOKE:
			case INVOKE_COL_CT:
			case INVOKE_COL_PRIM:
			case INVOKE_CT:
			case INVOKE_PRIM:
			case INVOKE_PRIM_VALUE:
				response.setBuffering(!isBatchOperation);
				handleInvokeRequest(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Any exception, including a validation failure, is turned into a 500 error response carrying
	 * code 40035, and the response is finished in every case. All validation comes before the
	 * first setter call, so if a validator throws, no setting has been changed yet.
	 */
	public void handleAdminRequest() throws IOException {
		Properties properties = new Properties();

		boolean firstUpdate = true;
		int currentISQLConnections = 0;
		try {
			// A request can reach here without a wrapped request, so the raw servlet request is
			// wrapped before its encodings and charsets are checked.
			if (request == null)
				request = new HttpServletRequestWrapper(rawRequest);
			request.validateContentEncodingsAndCharsets();
			response.setCharset(request.getResponseCharset());
			response.setEncoding(request.getResponseEncoding());
			// 204 is set up front as the success status; a later error response is written over
			// it.
			response.setStatus(HttpStatus.NO_CONTENT);
			
			// As part of the POST payload, client will be passing us info
			// in the form of an input stream that represents standard
			// Java properties
			properties.load(request.getReader());

			int currentConnectionPoolMaximum = producerConfig.getConnectionPoolMaximum();
			int newConnectionPoolMaximum = currentConnectionPoolMaximum;
			String connectionPoolMax = properties.getProperty("ConnectionPoolMaximum");
			if (connectionPoolMax != null) {
				// ConnectionPoolMaximum must come with PropertyMaxConnections. If that property is
				// missing, Integer.parseInt(null) throws NumberFormatException, which becomes
				// error 50001. For example, ConnectionPoolMaximum=20 with no
				// PropertyMaxConnections fails before anything is applied.
				newConnectionPoolMaximum = ProducerConfig.validateConnectionPoolMax(connectionPoolMax);
				String connections = properties.getProperty("PropertyMaxConnections");
				try {
					currentISQLConnections = Integer.parseInt(connections);
				}
				catch (NumberFormatException ignore) {
					throw new ODataException(50001, "PropertyMaxConnections", connections);
				}
			}

			int currentConnectionAuthExpiry = producerConfig.getConnectionAuthExpiry();
			int newConnectionAuthExpiry = currentConnectionAuthExpiry;
			String connectionAuthExpiry = properties.getProperty("ConnectionAuthExpiry");
			if (connectionAuthExpiry != null)
				newConnectionAuthExpiry = ProducerConfig.validateConnectionAuthExpiry(connectionAuthExpiry);

			int currentPageSize = producerConfig.getMaxFeedSize();
			int newPageSize = currentPageSize;
			String pageSize = properties.getProperty("PageSize");
			if (pageSize != null)
				newPageSize = ProducerConfig.validateMaxFeedSize(pageSize);

			boolean currentReadOnly = producerConfig.isReadOnly();
			boolean newReadOnlyValue = currentReadOnly;
			String readOnlyValue = properties.getProperty("ReadOnly");
			if (readOnlyValue != null) {
				newReadOnlyValue = ProducerConfig.validateBoolean(readOnlyValue, "ReadOnly");
				// Read-only can be switched on but never off. A request turning it from true to
				// false fails with 30088; true to true and false to true are accepted.
				if (currentReadOnly) {
					if (!newReadOnlyValue)
						throw new ODataException(30088);
				}
			}

			int numRepeatRequestForDays = 0;
			int newRequestForDays = 0;
			// When no admin object is configured, both day counts stay 0, so the change check
			// further down never fires for RepeatRequestForDays.
			if (producerConfig.getODataAdmin() != null) {
				numRepeatRequestForDays = producerConfig.getRepeatRequestForDays();
				String requestForDays = properties.getProperty("RepeatRequestForDays");
				if (requestForDays != null) {
					newRequestForDays = ProducerConfig.validateRepeatRequestForDays(requestForDays);
				} else {
					newRequestForDays = numRepeatRequestForDays;
				}				
			}
			
			int numCSRFTokenTimeout = 0;
			int newCSRFTokenTimeout = 0;
			// When CSRF tokens are disabled, both timeouts stay 0 and the CSRFTokenTimeout
			// property is ignored.
			if (producerConfig.getIsCSRFTokenAllowed()) {
				numCSRFTokenTimeout = producerConfig.getCSRFTokenTimeout();
				String csrfTokenTimeout = properties.getProperty("CSRFTokenTimeout");
				if (csrfTokenTimeout != null) {
					newCSRFTokenTimeout = ProducerConfig.validateCSRFTokenTimeout(csrfTokenTimeout);
				} else {
					newCSRFTokenTimeout = numCSRFTokenTimeout;
				}				
			}
			
			// SecurityToken is applied whenever it is present, even if unchanged. An empty value
			// clears the token by storing null. The value is logged masked as "***".
			String securityToken = properties.getProperty("SecurityToken");
			if (securityToken != null) {
				if (securityToken.length() == 0)
					securityToken = null;
				producerConfig.setSecurityToken(securityToken);
				// Message 10026 is logged once, before the first changed setting; each change is
				// then logged with 10016 and its new value.
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "SecurityToken", "***");
			}
			
			// The pool change always has a parsed PropertyMaxConnections value here. A differing
			// maximum can only come from the ConnectionPoolMaximum property, and that branch
			// parsed or rejected PropertyMaxConnections.
			if (currentConnectionPoolMaximum != newConnectionPoolMaximum) {
				servlet.getJDBCSource().setMaxConnections(newConnectionPoolMaximum, currentISQLConnections);
				producerConfig.setConnectionPoolMaximum(newConnectionPoolMaximum);
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "ConnectionPoolMaximum", Integer.toString(newConnectionPoolMaximum));
			}
			
			if (currentConnectionAuthExpiry != newConnectionAuthExpiry) {
				// this is on jdbcSource, not connection pool
				servlet.getJDBCSource().setConnectionAuthExpiry(newConnectionAuthExpiry);
				producerConfig.setConnectionAuthExpiry(newConnectionAuthExpiry);
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "ConnectionAuthExpiry", Integer.toString(newConnectionAuthExpiry));
			}
			
			if (currentPageSize != newPageSize) {
				producerConfig.setMaxFeedSize(newPageSize);
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "PageSize", Integer.toString(newPageSize));
			}
			
			// setIsReadOnly takes no value. The only transition that survives the earlier check is
			// false to true, so this switches the producer to read-only.
			if (currentReadOnly != newReadOnlyValue) {
				producerConfig.setIsReadOnly();
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "ReadOnly", newReadOnlyValue);
			}
			
			// RepeatRequestForDays is applied only while the producer stays writable. For example,
			// ReadOnly=true with RepeatRequestForDays=5 in one request sets read-only and leaves
			// the day count unchanged.
			if ((!newReadOnlyValue) && (numRepeatRequestForDays != newRequestForDays)) {
				modifyRepeatForDays(newRequestForDays);
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "RepeatRequestForDays", Integer.toString(newRequestForDays));				
			}
			
			if (producerConfig.getIsCSRFTokenAllowed() && (numCSRFTokenTimeout != newCSRFTokenTimeout)) {
				servlet.getCookieManager().setCSRFTokenTimeout(newCSRFTokenTimeout);
				producerConfig.setCSRFTokenTimeout(newCSRFTokenTimeout);
				if (firstUpdate) {
					logger.info(10026);
					firstUpdate = false;
				}
				logger.info(10016, "CSRFTokenTimeout", Integer.toString(newCSRFTokenTimeout));				
			}
		}
		catch (Exception e) {
			// Some exceptions have no message, so toString supplies the text for the error
			// response.
			String msg = e.getMessage();
			if ((msg == null) || (msg.length() == 0))
				msg = e.toString();
			writeErrorResponse(new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 40035, msg));
		} finally {
			response.finish();
		}
	}

	/**
	 * The response gets 202 and the batch's multipart content type before any operation runs. The
	 * parts are handled one after another on the shared connection.
	 */
	private void handleBatchRequest() throws IOException, ODataException, UnresolvedException {
		Batch batch = (new BatchParser(request, response)).parse();
		boolean allOperationsSuccessful = true;

		response.setStatus(HttpStatus.ACCEPTED);
		response.setContentType(batch.getContentType());
		BatchPart batchPart = batch.getNext();
		while (batchPart != null) {
			// The success flag is reset for each part, so one failed part does not roll back the
			// parts after it. A part with no operations is committed.
			allOperationsSuccessful = true;
			BatchOperation operation = batchPart.getNext();
			while (operation != null) {
				// Each operation's handler shares this connection and does not commit, which lets
				// this loop decide commit or rollback for the whole part.
				AbstractHandler handler = getBatchHandler(operation);
				handler.handleRequest();
				// The first failing operation is recorded on the part and the rest of that part's
				// operations are skipped.
				if (operation.hasError()) {
					batchPart.setError(operation);
					allOperationsSuccessful = false;
					break;
				}
				operation = batchPart.getNext();
			}
			try {
				if (allOperationsSuccessful)
					conn.commit();
				else
					conn.rollback();
			}
			catch (SQLException sqlEx) {
				// A failed commit or rollback is interpreted into an exception and thrown, which
				// ends the batch and leaves the remaining parts unprocessed.
				throw servlet.getSQLExceptionInterpreterInstance().interpret(sqlEx);
			}
			batchPart = batch.getNext();
		}
	}

	/**
	 * A path with one segment is a plain insert: there is no parent entry, and fromRoleIsDependent
	 * keeps its default true. With more segments, the new entity is inserted through a navigation
	 * property. The last segment supplies that property, the path up to but not including the last
	 * segment must resolve to an existing row, and the segment before the last gives the parent's
	 * type mapper.
	 */
	private void handleInsertEntityRequest() throws IOException, ODataException, UnresolvedException {
		DBEntry inEntry = null;
		ODataEntity outEntry = null;
		EntityTypeMapper mapperForInRelation = null;
		NavigationPropertyMapper mapperForInRelationNav = null;
		NavigationProperty inRelationNav = null;
		ODataEntity odataEntity = null;

		Writer writer = response.getWriter();
		Mapper theMapper = metadata.getMapper();
		boolean fromRoleIsDependent = true;
		ODataEntityConverter entityConv = ODataEntityConverter.getInstance();
		ResourcePath resourcePath = odataRequest.getResourcePath();
		int sz = resourcePath.getSize();
		if (sz > 1) {
			EntityPathSegment pathSegment = (EntityPathSegment) resourcePath.get(sz - 1);
			inRelationNav = pathSegment.getNavigationProperty();
			inEntry = existsCheck(resourcePath.iterator(sz - 1));

			pathSegment = (EntityPathSegment) resourcePath.get(sz - 2);
			mapperForInRelation = theMapper.getEntitySetMapper(pathSegment.getEntitySet()).getEntityTypeMapper();
			
			mapperForInRelationNav = mapperForInRelation.getNavigationPropertyMapping(inRelationNav);
			fromRoleIsDependent = inRelationNav.getFromRoleIsDependent();
		}

		// Builds the entity to insert from the request body; this handler passes null as the
		// argument.
		odataEntity = getODataEntity(null);
		DBEntry outRelationDB;
		try {
			// Starts the recursive insert at level 1; processInsert refuses depths of 10 or more.
			outRelationDB = processInsert(servlet, metadata.getEdm(), metadata.getODataMetadata(), theMapper, odataRequest, odataEntity, inEntry, mapperForInRelationNav, mapperForInRelation, fromRoleIsDependent, 1);
		}
		catch (UnresolvedException ude) {
			// Database-level codes are translated into OData codes. 40018 depends on the database
			// product: on ASE or IQ it gets the same code as 40002 (30063), and elsewhere the same
			// code as 40040 (30145). 40031 is also logged. Unlisted codes are rethrown unchanged.
			switch (ude.getCode()) {
				case 40001:
					throw new ODataException(30054);
				case 40002:
					throw new ODataException(30063);
				case 40007:
				case 40011:
					throw new ODataException(30127);
				case 40008:
					throw new ODataException(30124);
				case 40018:
					if ((servlet.getDatabaseProduct() == DatabaseProduct.ASE) || (servlet.getDatabaseProduct() == DatabaseProduct.IQ))
						throw new ODataException(30063);
					else
						throw new ODataException(30145);
				case 40024:
					throw new ODataException(30126);
				case 40026:
					throw new ODataException(30142);
				case 40031:
					logger.error(40031);
					throw new ODataException(30126);
				case 40040:
					throw new ODataException(30145);
				default:
					throw ude;
			}
		}

		// If we get here everything should have worked
		response.setStatus(HttpStatus.CREATED);
		// Converts the row returned by the insert back into an entity so the response reflects
		// what the database stored.
		outEntry = entityConv.convertDBEntryToODataEntity(metadata.getEdm(), theMapper, odataRequest.getBaseRequestInfo(), outRelationDB);
		// In a batch, an operation carrying a Content-ID header registers the new entity under
		// that ID.
		if ((isBatchOperation) && (request.getHeader("Content-ID") != null))
			((BatchOperation)request).assignContentID(outEntry);
		// The location is the encoded service URL, then the entity set name, then the entity key,
		// and the whole string is encoded with encodeRel for the header.
		String location = odataRequest.getServiceURLEncoded() + outEntry.getEntity().getEntitySetName() + outEntry.getEntity().getEntityKey();
		//Use encoded location in the Location header
		response.setHeader("Location", URLUtil.encodeRel(location));

		// An ETag header is sent only when the entity has one.
		String etag = outEntry.getEntity().getETag();
		if (etag != null)
			response.setHeader("ETag", etag);
		outEntry.writeInsertEntityResponse(odataRequest, writer);
	}

	/**
	 * The source entity and the linked target must both exist, or existsCheck fails before any
	 * update is built. The converter's relationship updates then run in order on the shared
	 * connection, and no commit happens here.
	 */
	private void handleInsertLinkRequest() throws ODataException, IOException, UnresolvedException {
		ODataRequestConverter reqConv = ODataRequestConverter.getInstance();
		DBEntry ancestor = null;
		DBEntry entry = null;

		ancestor = existsCheck(getSourceEntityResourcePath());
		ResourcePath lRelationPath = getLinkAsResourcePath();
		entry = existsCheck(lRelationPath.iterator());

		List<IDBRequest> dbRequests = reqConv.convertToUpdateRelationshipRequest(servlet, odataRequest, metadata.getMapper(), ancestor, entry);
		try {
			for (IDBRequest dbRequest : dbRequests)
				dbRequest.execute(conn, logger);
		}
		catch (UnresolvedException ude) {
			// A duplicate link row (40002, or 40018 on IQ) is reported as 30090. Other codes pass through.
			if (ude.getCode() == 40018 || ude.getCode() == 40002)
				throw new ODataException(30090);
			else
				throw ude;
		}
	}

	/**
	 * A POST may tunnel another method through the X-HTTP-METHOD header: MERGE or PATCH becomes a
	 * merging update (true), PUT a full update (false), DELETE a delete, and anything else stays a
	 * POST. Without tunnelling, the same mapping applies to the method itself, and any unlisted
	 * method, GET included, goes to GetHandler.
	 */
	private AbstractHandler getBatchHandler(BatchOperation batchOperation) {
		AbstractHandler theHandler;
        String method = batchOperation.getMethod();
		String tunnelMethod = batchOperation.getHeader("X-HTTP-METHOD");
        if ("POST".equalsIgnoreCase(method)) {
			if (("MERGE".equalsIgnoreCase(tunnelMethod)) || ("PATCH".equalsIgnoreCase(tunnelMethod)))
				theHandler = new UpdateHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata, true);
			else if ("PUT".equalsIgnoreCase(tunnelMethod))
				theHandler = new UpdateHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata, false);
			else if ("DELETE".equalsIgnoreCase(tunnelMethod))
				theHandler = new DeleteHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata);
			else
				theHandler = new PostHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata);
        }
        else if ("PUT".equalsIgnoreCase(method))
			theHandler = new UpdateHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata, false);
        else if (("PATCH".equalsIgnoreCase(method)) || ("MERGE".equalsIgnoreCase(method)))
			theHandler = new UpdateHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata, true);
		else if ("DELETE".equalsIgnoreCase(method))
			theHandler = new DeleteHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata);
		else
			theHandler = new GetHandler(servlet, logger, conn, requestUser, producerConfig, batchOperation, metadata);
		// Each operation inherits the data service versions of the enclosing batch request.
		theHandler.setDataServiceVersions(odataRequest);
		return theHandler;
	}

	/**
	 * Process inserting an entity and all of its in-line relations insert
	 * requests. The insert requests are produced by the ODataRequestConverter.
	 * This function does the real work of submitting inserts to the database.
	 * 
	 * @throws ODataException
	 * @throws UnresolvedException
	 */
	private DBEntry processInsert(ODataServlet servlet, EdmDataServices edm, ODataMetadata odataMeta, Mapper theMapper, ODataRequest oDataRequest, ODataEntity requestOEntity, DBEntry ancestor, NavigationPropertyMapper relationshipDB, EntityTypeMapper entityTypeMapperOfParent, boolean fromRoleIsDependent, int level) throws ODataException, UnresolvedException {

		// Recursion keeps the order required by foreign keys. Inline principals of this entity are
		// inserted before it so their keys can fill its columns. This entity's own inserts come
		// next. Inline entities that depend on it, or are joined through an association table,
		// follow, with this row as their ancestor.
		DBEntry dbEntry = null;
		ODataRequestConverter reqConv = ODataRequestConverter.getInstance();
		ODataEntityConverter entityConv = ODataEntityConverter.getInstance();
		IDBRequest dbRequest = null;
		DBEntry dbEntryOfChild = null;

		EntitySet entitySet = requestOEntity.getEntitySet();
		EntityTypeMapper tableMapper = theMapper.getEntitySetMapper(entitySet).getEntityTypeMapper();
		EntityType entityType = entitySet.getEntityType();
		OEntity requestOEntityData = requestOEntity.getEntity();
		NavigationProperty relationNav = null;

		EntityContainer entityContainer = odataMeta.getDefaultEntityContainer();

		// The top call uses level 1, so a chain of ten nested inline entities reaches level 10
		// here and is rejected with 30188.
		if (level >= 10)
			throw new ODataException(30188);						

		// Entities whose table metadata does not allow creation are rejected with 30013 before any
		// SQL runs.
		dbEntry = entityConv.convertODataEntityToDBEntry(theMapper, requestOEntity);
		boolean isCreatable = dbEntry.getTableMetadata().getIsCreatable();
		if (!isCreatable)
			throw new ODataException(30013);

		// First pass over inline links: only links where this entity is the dependent side and no
		// association table is used are handled here. Each related principal is inserted first and
		// then linked into this entry's foreign key values.
		for (OLink navLink : requestOEntityData.getLinks()) {
			if (!navLink.isInline())
				continue;
			String relatedEntity = navLink.getTitle();
			relationNav = entityType.getNavigationProperty(relatedEntity);
			// An inline link naming no navigation property of this entity type is rejected with
			// 30015.
			if (null == relationNav)
				throw new ODataException(30015, relatedEntity);

			relationNav.getAssociation();
			// Since we got this navPath from the metadata object tree, it must
			// have a mapper somewhere.
			NavigationPropertyMapper relationMapper = tableMapper.getNavigationPropertyMapping(relationNav);
			if ((relationMapper.getAssociationTable() != null) || (!relationNav.getFromRoleIsDependent()))
				// This is not a composite what we care about.
				continue;

			// In this case the relation we are looking at is not an association
			// and the current entity is the child. Thus the parent entity which
			// we are looking for is the one which is being related.
			if (navLink.isCollection())
				throw new ODataException(30190);

			OEntity currRelatedEntity = navLink.getRelatedEntity();
			if (currRelatedEntity == null)
				throw new ODataException(30189, relatedEntity);
			EntitySet nextEntitySet = entityContainer.getNextEntitySet(entitySet, relationNav);
			ODataEntity childODataEntity = new ODataEntity(currRelatedEntity, nextEntitySet);

			// The principal is inserted with no ancestor, no relationship mapper and
			// fromRoleIsDependent false, because it does not depend on this entity.
			dbEntryOfChild = processInsert(servlet, edm, odataMeta, theMapper, oDataRequest, childODataEntity, null, null, null, false, level + 1);
			reqConv.dbLinkEntries(relationMapper, dbEntry, dbEntryOfChild);
		}

		// The parent entry is passed to the insert conversion only when this entity is not the
		// dependent side of the relation it was reached through; otherwise the relation is handled
		// by the exported-relationship step below.
		Iterator<IDBRequest> dbRequestIterator = reqConv.convertToDBInsertRequest(servlet, edm, odataMeta, theMapper, oDataRequest, dbEntry, requestOEntity, (!fromRoleIsDependent) ? ancestor : null, relationshipDB).iterator();
		while (dbRequestIterator.hasNext()) {
			dbRequest = dbRequestIterator.next();
			dbRequest.execute(conn, this.logger);
		}
		// The entry held by the last executed request becomes the result, so values the database
		// filled in during the insert can be carried into later steps.
		dbEntry = dbRequest.getDBEntry();

		// These requests update the relation between this new row and the ancestor it was inserted
		// under, using the parent's mapper and the dependency direction.
		for (IDBRequest exportedRequest : reqConv.convertToModifyExportedRelationships(servlet, edm, odataMeta, theMapper, oDataRequest, dbEntry, ancestor, relationshipDB, entityTypeMapperOfParent, fromRoleIsDependent, requestOEntity))
			exportedRequest.execute(conn, this.logger);

		String currRelatedEntity = "";
		// Second pass: inline links skipped in the first pass are inserted after this entity, so
		// each child can reference this row's new key. Unknown navigation names were already
		// rejected in the first pass, so the lookup here finds a property.
		for (OLink navLink : requestOEntityData.getLinks()) {
			if (!navLink.isInline())
				continue;
			currRelatedEntity = navLink.getTitle();
			relationNav = entityType.getNavigationProperty(currRelatedEntity);
			relationNav.getAssociation();
			relationshipDB = tableMapper.getNavigationPropertyMapping(relationNav);
			if (navLink.isCollection()) {
				// Dependent-side links without an association table were inserted in the first
				// pass and are skipped.
				if ((relationNav.getFromRoleIsDependent()) && (relationshipDB.getAssociationTable() == null))
					// There are no need to look at relationships here, they
					// were already done.
					continue;
				List<OEntity> currRelatedEntities = navLink.getRelatedEntities();
				if (currRelatedEntities == null)
					throw new ODataException(30189, currRelatedEntity);
				EntitySet nextEntitySet = entityContainer.getNextEntitySet(entitySet, relationNav);
				// Each element of an inline collection is inserted separately, with this entry as
				// ancestor, this table's mapper as the parent mapper and the navigation property's
				// own dependency direction.
				for (OEntity oEntity : currRelatedEntities) {
					ODataEntity childODataEntity = new ODataEntity(oEntity, nextEntitySet);
					processInsert(servlet, edm, odataMeta, theMapper, oDataRequest, childODataEntity, dbEntry, relationshipDB, tableMapper, relationNav.getFromRoleIsDependent(), level + 1);
				}
			}
			else {
				// Same skip as for collections: single principals on the dependent side were
				// already inserted and linked.
				if ((relationNav.getFromRoleIsDependent()) && (relationshipDB.getAssociationTable() == null))
					// There are no need to look at relationships here, they
					// were already done.
					continue;
				OEntity currRelatedEntityNav = navLink.getRelatedEntity();
				if (currRelatedEntityNav == null)
					throw new ODataException(30189, currRelatedEntity);
				EntitySet nextEntitySet = entityContainer.getNextEntitySet(entitySet, relationNav);
				ODataEntity childODataEntity = new ODataEntity(currRelatedEntityNav, nextEntitySet);
				processInsert(servlet, edm, odataMeta, theMapper, oDataRequest, childODataEntity, dbEntry, relationshipDB, tableMapper, relationNav.getFromRoleIsDependent(), level + 1);
			}

		}
		// Returns the entry for this entity as read back from its own insert; the nested inserts
		// in the second pass do not replace it.
		return dbEntry;
	}

}
