/*
 * Answers read requests by dispatching on the request type. The service document and $metadata are
 * written straight from the cached EDM; everything else turns the request into a DBReader through
 * ODataRequestConverter, reads rows over the handler's connection and writes them with the
 * matching writer. Every reader is opened, read and then closed in a finally block. Entity sets
 * and $links may first check that the navigation source exists and count rows for the inline
 * count, then stream one page; single resources honour If-None-Match.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.odata.Format;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataEntityWriter;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataFeedWriter;
import com.sybase.odata.producer.odata.ODataLink;
import com.sybase.odata.producer.odata.ODataLinkWriter;
import com.sybase.odata.producer.odata.ODataLinksWriter;
import com.sybase.odata.producer.odata.ODataRequest.RequestType;
import com.sybase.odata.producer.odata.ODataWriter;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;
import org.pellara.core.OProperty;
import org.pellara.format.json.JsonServiceDocumentFormatWriter;
import org.pellara.format.xml.AtomServiceDocumentFormatWriter;
import org.pellara.format.xml.EdmxFormatWriter;
import org.pellara.internal.InternalUtil;
import org.pellara.internal.URLUtil;

/**
 * GET and HEAD: the service document, $metadata, entity sets, entities, properties and their
 * $value, $count, $links, and function imports called by GET. A collection is written a page
 * (PageSize) at a time; when rows remain it ends with a next link whose $skiptoken holds the
 * $orderby values of the last row.
 */
public class GetHandler extends AbstractHandler {

	public GetHandler(ODataServlet servlet, ProducerLogger logger, ProducerConfig producerConfig, HttpServletRequest request, HttpServletResponse response) {
		super(servlet, logger, producerConfig, request, response);
	}

	public GetHandler(ODataServlet servlet, ProducerLogger logger, Connection conn, String user, ProducerConfig producerConfig, BatchOperation batchOperation, MetadataCache.CacheEntry metadata) {
		super(servlet, logger, conn, user, producerConfig, batchOperation, metadata);
	}

	@Override
	protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException {
		// Buffered, so that an error met while writing can still replace the response.
		response.setBuffering(!isBatchOperation);

		switch (odataRequest.getRequestType()) {
			case RETRIEVE_SERVICE_DOC:
				// The service document follows the requested output format: JSON if asked for,
				// Atom otherwise.
				if (odataRequest.getOutputFormat() == Format.JSON)
					new JsonServiceDocumentFormatWriter(null).write(odataRequest.getURIInfo(), response.getWriter(), metadata.getEdm());
				else
					new AtomServiceDocumentFormatWriter().write(odataRequest.getURIInfo(), response.getWriter(), metadata.getEdm());
				break;
			case RETRIEVE_SERVICE_METADATA:
				new EdmxFormatWriter().write(odataRequest.getURIInfo(), response.getWriter(), metadata.getEdm());
				break;
			case RETRIEVE_ENTITY_SET:
			case RETRIEVE_LINKS:
				handleCollectionRequest();
				break;
			case RETRIEVE_ENTITY:
			case RETRIEVE_ENTITY_0_1:
			case RETRIEVE_LINK:
			case RETRIEVE_PROPERTY:
			case RETRIEVE_VALUE:
				handleSingleRequest();
				break;
			case RETRIEVE_COUNT:
				// Counting through a navigation needs the entity it starts from.
				if (odataRequest.getResourcePath().getSize() > 2)
					existsCheck(odataRequest.getResourcePath().iterator(odataRequest.getResourcePath().getSize() - 2));
				// The count is written as plain decimal text, for example 42.
				response.getWriter().write(Long.toString(count()));
				break;
			case INVOKE:
			case INVOKE_COL_CT:
			case INVOKE_COL_PRIM:
			case INVOKE_CT:
			case INVOKE_PRIM:
			case INVOKE_PRIM_VALUE:
				handleInvokeRequest(false);
				break;
			// Any other request type writes nothing here.
			default:
				break;
		}
	}

	/**
	 * GET needs no CSRF token. "X-CSRF-Token: Fetch" outside a batch gets a new token, in the
	 * header and in a cookie.
	 */
	@Override
	protected void doCSRF() throws UnresolvedException {
		if (!isBatchOperation && Constants.HTTP_X_CSRF_FETCH.equalsIgnoreCase(request.getHeader(Constants.HTTP_X_CSRF_TOKEN))) {
			Cookie tokenCookie = servlet.getCookieManager().createCSRFToken(requestUser, request.getUserAgent());

			// When the cookie manager returns no cookie, neither the header nor a cookie is set.
			if (tokenCookie != null) {
				response.setHeader(Constants.HTTP_X_CSRF_TOKEN, tokenCookie.getValue());
				response.setCookie(tokenCookie);
			}
		}
	}

	/**
	 * An entity set or $links: the entity navigated from must exist. With $top up to PageSize
	 * exactly $top rows are read, otherwise one row more than a page tells whether a next link is
	 * due.
	 */
	private void handleCollectionRequest() throws IOException, ODataException, UnresolvedException {
		boolean links = odataRequest.getRequestType() == RequestType.RETRIEVE_LINKS;
		int pageSize = odataRequest.getMaxFeedSize();
		Integer top = odataRequest.getTop();
		// Example with PageSize 100: no $top, or $top 250, is paged and reads 101 rows, writing
		// 100 and a next link if the 101st exists. $top 50 reads exactly 50 rows and never gets a
		// next link.
		boolean paged = top == null || top > pageSize;
		ODataFeedWriter feedWriter = null;
		ODataLinksWriter linksWriter = null;
		// last holds the final row written, which is the source of the skip token.
		DBEntry last = null;
		String skipToken = null;

		if (odataRequest.getResourcePath().getSize() > 1)
			existsCheck(getSourceEntityResourcePath());

		// The inline count comes from a separate count query that runs before the page is read.
		Integer count = odataRequest.getInlineCount() ? Integer.valueOf((int) count()) : null;
		DBReader reader = ODataRequestConverter.getInstance().convertToDBReadRequest(servlet, metadata.getODataMetadata(), metadata.getMapper(),
				odataRequest, paged ? pageSize + 1 : top);

		// The writer's start takes the count, which is null when no inline count was requested.
		if (links) {
			linksWriter = new ODataLinksWriter(odataRequest, response.getWriter());
			linksWriter.start(count);
		} else {
			feedWriter = new ODataFeedWriter(odataRequest, response.getWriter());
			feedWriter.start(count);
		}

		try {
			reader.open(conn);
			reader.startRead(logger);

			// The n < pageSize bound stops before the extra row, so that row is only probed by
			// hasNext.
			for (int n = 0; (!paged || n < pageSize) && reader.hasNext(); n++) {
				last = reader.next(logger);
				ODataEntity entity = toODataEntity(last);

				if (links)
					linksWriter.writeLink(entity);
				else
					writeEntity(feedWriter, entity);
			}

			// A skip token is built only when the page was filled and a further row exists.
			if (paged && last != null && reader.hasNext())
				skipToken = getSkipToken(last);
		} finally {
			// The reader is closed even when reading or writing throws.
			reader.close();
		}

		// For $links the next link is a full URI built from the request URI, the skip token and
		// the page size; the feed writer receives only the token.
		if (links)
			linksWriter.end(skipToken == null ? null : URLUtil.nextLink(odataRequest.getURIInfo().getRequestUri().toString(), skipToken, pageSize));
		else
			feedWriter.end(skipToken);
	}

	/**
	 * One entity, or its property, $value or link. No row gives NOT_FOUND, except through a 0..1
	 * navigation, whose missing target gives NO_CONTENT once the entity it starts from exists. An
	 * If-None-Match matching the ETag (or *) gives NOT_MODIFIED with no body.
	 */
	private void handleSingleRequest() throws IOException, ODataException, UnresolvedException {
		RequestType type = odataRequest.getRequestType();
		DBEntry entry = null;

		// Runs before the read, so the NO_CONTENT below applies only after the source check.
		if (type == RequestType.RETRIEVE_ENTITY_0_1 || type == RequestType.RETRIEVE_LINK)
			existsCheck(getSourceEntityResourcePath());

		// null is passed where the collection path passes its row limit; only the first row is
		// used.
		DBReader reader = ODataRequestConverter.getInstance().convertToDBReadRequest(servlet, metadata.getODataMetadata(), metadata.getMapper(),
				odataRequest, null);

		try {
			reader.open(conn);
			reader.startRead(logger);

			if (reader.hasNext())
				entry = reader.next(logger);
		} finally {
			reader.close();
		}

		if (entry == null) {
			if (type == RequestType.RETRIEVE_ENTITY_0_1 || type == RequestType.RETRIEVE_LINK) {
				response.setStatus(HttpStatus.NO_CONTENT);
				return;
			}
			// Every other type with no row fails with NOT_FOUND and message 30010.
			throw new ODataException(HttpStatus.NOT_FOUND, 30010);
		}

		String etag = entry.getETag();
		Set<String> noneMatch = getIfNoneMatchHeader(request);

		// The ETag header is sent even when the answer is NOT_MODIFIED.
		if (etag != null)
			response.setHeader("ETag", etag);

		// The ETag's first three characters and last character are stripped before the comparison,
		// so W/"v1" is compared as v1. A * matches even when the entity has no ETag.
		if (noneMatch.contains("*") || (etag != null && noneMatch.contains(etag.substring(3, etag.length() - 1)))) {
			response.setStatus(HttpStatus.NOT_MODIFIED);
			return;
		}

		ODataEntity entity = toODataEntity(entry);

		switch (type) {
			case RETRIEVE_LINK:
				ODataLinkWriter linkWriter = new ODataLinkWriter(odataRequest, response.getWriter());
				linkWriter.start();
				linkWriter.writeLink(entity);
				linkWriter.end();
				break;
			case RETRIEVE_PROPERTY:
				entity.writePropertyResponse(odataRequest, odataRequest.getPropertyName(), response.getWriter());
				break;
			case RETRIEVE_VALUE:
				// $value goes to the byte stream in the request's response charset, unlike the
				// writer-based cases.
				entity.writePropertyValueResponse(odataRequest, odataRequest.getPropertyName(), response.getOutputStream(), request.getResponseCharset());
				break;
			// Entities, including 0..1 navigation targets, are written as a single entry.
			default:
				ODataEntityWriter entityWriter = new ODataEntityWriter(odataRequest, response.getWriter());
				entityWriter.start();
				writeEntity(entityWriter, entity);
				entityWriter.end();
		}
	}

	/**
	 * The number of entities of the addressed entity set that pass $filter.
	 */
	private long count() throws ODataException, UnresolvedException {
		DBReader reader = ODataRequestConverter.getInstance().convertToDBCountRequest(servlet, metadata.getODataMetadata(), metadata.getMapper(), odataRequest);

		try {
			reader.open(conn);
			reader.startRead(logger);
			reader.hasNext();

			// Reads the single row of the count query and takes COUNT_COLUMN from it.
			ColumnValue cv = reader.next(logger).getColumnValue(ODataRequestConverter.COUNT_COLUMN.getName());

			// A missing column counts as 0; otherwise any Number is widened to long.
			return cv == null ? 0 : ((Number) cv.getDBValue().getValue()).longValue();
		} finally {
			reader.close();
		}
	}

	/**
	 * Converts a row with the cached EDM and mapper, relative to the base request.
	 */
	private ODataEntity toODataEntity(DBEntry entry) {
		return ODataEntityConverter.getInstance().convertDBEntryToODataEntity(metadata.getEdm(), metadata.getMapper(), odataRequest.getBaseRequestInfo(), entry);
	}

	/**
	 * Writes an entity with its links; an inline link is followed by its entities, written the
	 * same way.
	 */
	private void writeEntity(ODataWriter writer, ODataEntity entity) {
		EntitySet entitySet = entity.getEntitySet();

		writer.startEntity(entity, false);

		for (OLink link : entity.getEntity().getLinks()) {
			if (link.isInline()) {
				// The target entity set is found by following the navigation property named by the
				// link title, starting from this entity set.
				EntitySet target = metadata.getODataMetadata().getDefaultEntityContainer().getNextEntitySet(entitySet,
						entitySet.getEntityType().getNavigationProperty(link.getTitle()));
				// A single-valued link with no related entity yields an empty list, so the inline
				// link is still written, only empty.
				List<OEntity> related = link.isCollection() ? link.getRelatedEntities()
						: link.getRelatedEntity() == null ? Collections.<OEntity>emptyList() : Collections.singletonList(link.getRelatedEntity());

				writer.startLink(ODataLink.buildODataLink(entity, link.getTitle(), false));

				for (OEntity oe : related)
					writeEntity(writer, new ODataEntity(oe, target));

				writer.endLink();
			} else {
				// Links that are not expanded are written deferred, without their related
				// entities.
				writer.writeDeferredLink(ODataLink.buildODataLink(entity, link.getTitle(), true));
			}
		}

		writer.endEntity();
	}

	/**
	 * The $orderby values of a row as URI literals, separated by commas; a generated local key is
	 * the row number.
	 */
	private String getSkipToken(DBEntry entry) {
		RequestInfo info = odataRequest.getBaseRequestInfo();
		EntityTypeMapper etm = metadata.getMapper().getEntitySetMapper(info.getEntitySet()).getEntityTypeMapper();
		StringBuilder token = new StringBuilder();

		for (Iterator<OrderByItem> it = info.getOrderByIterator(); it.hasNext();) {
			Property property = info.getEntitySet().getEntityType().getProperty(it.next().getName());
			Column column = etm.getColumn(property.getName());
			ColumnValue cv = column == null ? null : entry.getColumnValue(column.getName());
			// When the property has no mapped column, the row number is used as a Long value. A
			// column missing from the row gives a null DBValue.
			DBValue<?> dbValue = column == null ? new DBValue<Long>(null, entry.getRowNumber()) : cv == null ? null : cv.getDBValue();
			OProperty<?> value = ODataEntityConverter.getInstance().convertDBValueToOProperty(property.getName(), property.getEdmType(), dbValue);

			// Example: $orderby Name, ID with a last row of 'Ann' and 7 gives the two URI literals
			// joined by one comma.
			if (token.length() > 0)
				token.append(',');

			token.append(InternalUtil.uriLiteral(value.getType(), value.getValue()));
		}

		return token.toString();
	}
}
