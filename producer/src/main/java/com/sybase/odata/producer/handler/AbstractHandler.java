/*
 * Serves one OData request, or one operation inside a batch, against a JDBC database.
 * handleRequest wraps the request and runs one-time repeatable-request setup. It then opens the
 * caller's connection, builds or reuses cached metadata and parses the OData request. Next it
 * either replays a stored response, or sets headers, checks the CSRF token, calls the subclass's
 * handleRequestImpl, records and commits. Subclasses share the fields and helpers here for
 * existence and If-Match checks, change setup and function-import output. Every failure ends in
 * writeErrorResponse, which picks JSON or XML and can store the error as the repeatable result.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.converter.TypeConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.InvokeRequest;
import com.sybase.odata.producer.handler.MetadataCache.BuildFlag;
import com.sybase.odata.producer.handler.MetadataCache.CacheEntry;
import com.sybase.odata.producer.metadata.DBMetadata;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.MetadataException;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.model.ModelApplicator;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.Format;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataLink;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ODataRequest.RequestType;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.odata.ResourcePathSegment;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.HttpServletRequestWrapper;
import com.sybase.odata.producer.util.HttpServletResponseWrapper;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerConfig.AuthenticationType;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;
import com.sybase.odata.producer.util.UnresolvedException;
import com.sybase.odata.producer.util.Verbosity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pellara.core.ODataVersion;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;
import org.pellara.format.FormatWriter;
import org.pellara.format.StreamedCollectionFormatWriter;
import org.pellara.format.json.JsonPropertyFormatWriter;
import org.pellara.format.json.JsonStreamedCollectionFormatWriter;
import org.pellara.format.xml.XmlPropertyFormatWriter;
import org.pellara.format.xml.XmlStreamedCollectionFormatWriter;
import org.pellara.producer.Responses;
import org.pellara.repack.org.apache.commons.codec.binary.Base64;

/**
 * Abstract base class for all handlers.
 */
public abstract class AbstractHandler {

    // Intermediate objects shared by all handlers
    protected ResponseWrapper response;
    /**
     * Null until handleRequest wraps rawRequest; in batch mode it is the BatchOperation itself,
     * which also serves as the response.
     */
    protected RequestWrapper request;
    protected ProducerConfig producerConfig;
    protected ODataRequest odataRequest;
    /**
     * Metadata for the connection URL, filled from the shared cache in handleRequest for top-level
     * requests and passed in by the constructor for batch operations.
     */
    protected CacheEntry metadata;
    /**
     * The request's own connection; handleRequest commits and closes it only when this is not a
     * batch operation, since a batch shares one connection across its operations.
     */
    protected Connection conn;
    protected boolean isBatchOperation;

    // Uninterpreted request data
    protected HttpServletRequest rawRequest;

    /**
     * Both start at the current OData version and are then narrowed by processDataServiceVersions
     * or copied from another request by setDataServiceVersions.
     */
    protected ODataVersion inputVersion;
    protected ODataVersion outputVersion;
    
    protected ProducerLogger logger;
    protected ODataServlet servlet;
    
    /**
     * Value of the RepeatabilityResult response header (accepted, rejected or unsupported); while
     * null, setHeaders writes no such header.
     */
    protected String repeatabilityResult;
    /**
     * Set from Basic credentials in buildConnectionURL, or queried once from the database by
     * getConnectionUser when still null.
     */
    protected String requestUser;
    /**
     * rrCreation and rrID hold the creation time and normalized RequestID of an accepted
     * repeatable request, and rrAdmin the admin user set by buildAdminConnectionURL; all three go
     * into the row written by recordRepeatableRequest.
     */
    protected long rrCreation;
    protected String rrAdmin;
    protected String rrID;

    // Column positions of the repeatable request check/record queries
    private static final int AGE_CHECK = 1;
    /**
     * These are 1-based JDBC column indexes read in processRepeatableRequest; the first three are
     * checks, the rest rebuild the stored response.
     */
    private static final int CREATION_CHECK = 2;
    private static final int URL_CHECK = 3;
    private static final int RESP_STATUS = 4;
    private static final int RESP_HEADERS = 5;
    private static final int RESP_CONTENT_TYPE = 6;
    private static final int RESP_CHARSET = 7;
    private static final int RESP_BODY = 8;

    // Constructor.
    protected AbstractHandler(ODataServlet servlet, ProducerLogger logger, ProducerConfig producerConfig,
    		HttpServletRequest request, HttpServletResponse response) {

    	this.servlet = servlet;
    	this.logger = logger;
    	rawRequest = request;
		this.response = new HttpServletResponseWrapper(response);
    	this.producerConfig = producerConfig;
    	odataRequest = null;
    	this.metadata = null;
    	this.conn = null;
    	this.isBatchOperation = false;
    	// Left null so handleRequest wraps rawRequest inside its try block; while it stays null,
    	// writeErrorResponse reads the raw headers instead.
    	this.request = null;

    	this.inputVersion = Constants.CURRENT_ODATA_VERSION;
    	this.outputVersion = Constants.CURRENT_ODATA_VERSION;

    	// The full URL with its query string is built here only for the request log entry.
    	String qs = request.getQueryString();
        StringBuffer url = request.getRequestURL();

        if(qs != null) {
        	url.append('?').append(qs);
        }
         
        logger.request(10027, request.getMethod(), url.toString());
    }
    
    /**
     * Batch constructor: the BatchOperation acts as both request and response, and the connection,
     * metadata and user come from the enclosing batch. handleRequest therefore skips
     * authentication and metadata loading, and leaves commit and close to the batch.
     */
    protected AbstractHandler(ODataServlet servlet, ProducerLogger logger, Connection conn, String requestUser, ProducerConfig producerConfig, BatchOperation batchOperation,
    		CacheEntry metadata) {

    	this.servlet = servlet;
    	this.logger = logger;
    	this.request = batchOperation;
		this.response = batchOperation;
    	this.producerConfig = producerConfig;
    	odataRequest = null;
    	this.metadata = metadata;
    	this.conn = conn;
    	isBatchOperation = true;
    	rawRequest = null;
    	this.requestUser = requestUser;
    	
    	this.inputVersion = Constants.CURRENT_ODATA_VERSION;
    	this.outputVersion = Constants.CURRENT_ODATA_VERSION;
    }
    
	/**
	 * Chooses the path segment of the entity the request acts on. Property, count and entity-set
	 * requests drop one trailing segment; link and value requests drop two; other types use the
	 * last one. Example: a three-segment RETRIEVE_LINK path gives segment 0. The chosen segment
	 * must be an EntityPathSegment, or the cast throws.
	 */
	protected EntitySet getSourceEntitySet() {
		ResourcePath path = odataRequest.getResourcePath();
		ResourcePathSegment segment = null;
		
		switch(odataRequest.getRequestType()) {
		case RETRIEVE_COUNT:
		case RETRIEVE_PROPERTY:
		case RETRIEVE_ENTITY_0_1:
		case RETRIEVE_ENTITY_SET:
		case UPDATE_PROPERTY:
			segment = path.get(path.getSize() - 2);
			break;
		case RETRIEVE_LINK:
		case RETRIEVE_LINKS:
		case DELETE_LINK:
		case UPDATE_LINK:
		case INSERT_LINK:
		case DELETE_VALUE:
		case UPDATE_VALUE:
		case RETRIEVE_VALUE:
			segment = path.get(path.getSize() - 3);
			break;
		default:
			segment = path.get(path.getSize() - 1);
		}
		
		return ((EntityPathSegment)segment).getEntitySet();
	}

	/**
	 * Uses the same request-type grouping as getSourceEntitySet: it trims one or two trailing
	 * segments, or keeps the full path for other types. The iterator is what the exists checks
	 * below consume.
	 */
	protected Iterator<ResourcePathSegment> getSourceEntityResourcePath() {	
		ResourcePath path = odataRequest.getResourcePath();
		Iterator<ResourcePathSegment> it = null;
		
		switch(odataRequest.getRequestType()) {
		case RETRIEVE_COUNT:
		case RETRIEVE_PROPERTY:
		case RETRIEVE_ENTITY_0_1:
		case RETRIEVE_ENTITY_SET:
		case UPDATE_PROPERTY:
			it = path.iterator(path.getSize() - 1);
			break;
		case RETRIEVE_LINK:
		case RETRIEVE_LINKS:
		case DELETE_LINK:
		case UPDATE_LINK:
		case INSERT_LINK:
		case DELETE_VALUE:
		case UPDATE_VALUE:
		case RETRIEVE_VALUE:
			it = path.iterator(path.getSize() - 2);
			break;
		default:
			it = path.iterator();
		}
		
		return it;
	}

	/**
	 * Runs an existence query for the entity the iterator addresses and returns its first row; no
	 * row is a 404. The reader is closed in the finally even when the query fails. It passes false
	 * where the ETag-aware variants below pass true.
	 */
	protected DBEntry existsCheck(Iterator<ResourcePathSegment> it) throws ODataException, UnresolvedException {
    	DBReader reader = null;
    	DBEntry entry = null;
    	
    	try {
			reader = ODataRequestConverter.getInstance().convertResourcePathToEntryExists(servlet, metadata.getMapper(), it, false);
			
			reader.open(conn);
    		reader.startRead(logger);
    		
    		if(!reader.hasNext()) {
    			throw new ODataException(HttpStatus.NOT_FOUND, 30010, new Object[0]);
    		} else {
    			entry = reader.next(logger);
    		}
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
		
		return entry;
    }
    
	/*
	 * Returns the DBEntry associated with an entity and validates the If-Match header of the request.
	 * For concurrency-enabled EntitySets, a missing If-Match header or an ETag that doesn't match the
	 * current one throws a PRECONDITION_FAILED ODataException; for other EntitySets only "If-Match: *"
	 * is accepted.
	 */
	protected DBEntry existsCheckIfMatch(Iterator<ResourcePathSegment> it, EntitySet entitySet) throws ODataException, UnresolvedException {
		DBReader reader = null;
		DBEntry entry = null;
    	
		// Resolved before the query, so the concurrency setting is at hand for the header check
		// that follows once the reader is closed.
		EntityTypeMapper entityTypeMapper = metadata.getMapper().getEntitySetMapper(entitySet).getEntityTypeMapper();
		
    	try {
			reader = ODataRequestConverter.getInstance().convertResourcePathToEntryExists(servlet, metadata.getMapper(), it, true);
			
			reader.open(conn);
    		reader.startRead(logger);
    		
    		if(!reader.hasNext()) {
    			throw new ODataException(HttpStatus.NOT_FOUND, 30010, new Object[0]);
    		} else {
    			entry = reader.next(logger);
    		}
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
		
		// getIfMatchHeader has already removed any W/ prefix and the quotes, so the stored ETag is
		// compared with a rebuilt weak form. Example: If-Match W/"5" and a strong "5" both become
		// 5, and both match a stored ETag of W/"5".
		String requestTag = getIfMatchHeader(request);
		
		// For concurrency-enabled sets the header is mandatory, but a * wildcard passes without
		// any comparison.
		if(entityTypeMapper.isConcurrencyEnabled()) {
			if(requestTag == null) {
				throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30155, new Object[0]);
			} else if(!requestTag.equals("*")) {
				String dbTag = entry.getETag();
			
				if(dbTag == null || !dbTag.equals("W/\"" + requestTag + "\"")) {
					throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30157, new Object[0]);
				}
			}
		} else if(requestTag != null && !requestTag.equals("*")) {
			throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30156, new Object[]{"If-Match"});
		}
		
		return entry;
    }
    
	/*
	 * Returns the DBEntry associated with an entity, if the associated EntitySet supports concurrency, otherwise returns null.
	 */
	protected DBEntry existsFetchIfETag(Iterator<ResourcePathSegment> it, EntitySet entitySet) throws ODataException, UnresolvedException {
	    DBEntry entry = null;
		DBReader reader = null;
		
		EntityTypeMapper entityTypeMapper = metadata.getMapper().getEntitySetMapper(entitySet).getEntityTypeMapper();
			
		// When concurrency is off, no query runs and null is returned, so a null result cannot be
		// read as "entity not found".
		if(entityTypeMapper.isConcurrencyEnabled()) {
	    	try {
				reader = ODataRequestConverter.getInstance().convertResourcePathToEntryExists(servlet, metadata.getMapper(), it, true);
				
				reader.open(conn);
	    		reader.startRead(logger);
	    		
	    		if(!reader.hasNext()) {
	    			throw new ODataException(HttpStatus.NOT_FOUND, 30010, new Object[0]);
	    		} else {
	    			entry = reader.next(logger);
	    		}
			} finally {
				if(reader != null) {
					reader.close();
				}
			}
		}
		
		return entry;
    }
    
	/**
	 * Builds an ODataEntity object from the input stream.
	 */
	protected ODataEntity getODataEntity(ODataEntity incomingODataEntity) throws ODataException, IOException {
		return ODataEntity.buildODataEntity(metadata.getEdm(), odataRequest, incomingODataEntity, request);
	}
	
	protected ResourcePath getLinkAsResourcePath() throws ODataException, IOException {
		// Parses the request body as a link, passing the declared content length and the body
		// reader, and resolves it against the cached EDM and OData metadata.
		return ODataLink.getLinkAsResourcePath(metadata.getEdm(), metadata.getODataMetadata(), odataRequest, request.getContentLength(), request.getReader());
	}
	
	/*
	 * Processes DataServiceVersion, MaxDataServiceVersion, and MinDataServiceVersion
	 * headers for the request.  Sets the instance variables inputVersion and outputVersion
	 * accordingly.
	 */
	private void processDataServiceVersions() throws ODataException {
		// inputVersion is updated first because the MaxDataServiceVersion check takes it as an
		// argument; the MinDataServiceVersion check only validates and changes neither field.
		inputVersion = ODataRequest.validateDataServiceVersionHeader(request, inputVersion);
		outputVersion = ODataRequest.validateMaxDataServiceVersionHeader(request, inputVersion, outputVersion);
		
		logger.debug(40027, inputVersion.asString, outputVersion.asString);
		ODataRequest.validateMinDataServiceVersionHeader(request, inputVersion, outputVersion);
	}
	
	/**
	 * Returns true when a stored response was replayed and false otherwise. It also returns false
	 * with no effect when RepeatabilityCreation is absent, which getHeaderDate reports as -1. Each
	 * rejection sets repeatabilityResult before throwing, so writeErrorResponse can report it in
	 * the header. An accepted new request ends with the response set to record its output.
	 */
	private boolean processRepeatableRequest(ODataRequest.RequestType requestType) throws UnresolvedException {
        Connection conn = null;
        DBUtil dbUtil = servlet.getDBUtilInstance();
        long creation;
        boolean requestIDValid = true;
        String requestID = null;
        int requestIDLen = 0;
        ResultSet rs = null;
        
        try {
        	// A malformed RepeatabilityCreation date raises IllegalArgumentException, which
        	// becomes a 400.
        	creation = request.getHeaderDate("RepeatabilityCreation");
        } catch(IllegalArgumentException e) {
	    	repeatabilityResult = "rejected";
        	throw new ODataException(HttpStatus.BAD_REQUEST, 30176, new Object[]{"RepeatabilityCreation"});
        }
        
        if(creation == -1) {
            return false;
        }
        
	    if(!servlet.getIsRepeatableRequestsEnabled()) {
	    	repeatabilityResult = "rejected";
	    	throw new ODataException(HttpStatus.BAD_REQUEST, 30182, new Object[0]);
	    }
	    
	    // Batch requests cannot be repeatable and are reported as unsupported with a 412.
	    if(requestType == ODataRequest.RequestType.BATCH) {
	    	repeatabilityResult = "unsupported";
	    	throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30158, new Object[]{"RepeatabilityCreation"});
	    }
	    
	    requestID = request.getHeader("RequestID");
	    
		/* Check that the RequestID value is acceptable (missing RequestID header is equivalent to empty value). */
		 
	    if(requestID != null) {
	    	// After trimming, any character above 0x7F or any ISO control character makes the ID
	    	// invalid, which leads to the 412 rejection further down.
	    	requestID = requestID.trim();
	    	requestIDLen = requestID.length();

			for(int n = 0; n < requestIDLen; n++) {
				char c = requestID.charAt(n);
				
				if(c > 0x7F || Character.isISOControl(c)) {
					requestIDValid = false;
					break;
				}
			}
			
			// One pair of matching double or single quotes is stripped and the ID lowercased, so
			// "ABC" and 'abc' both become abc. A one-character ID is neither unquoted nor
			// lowercased. A bare pair of quotes leaves an empty ID, which is rejected below.
			if(requestIDValid && requestIDLen > 1) {
				if(requestID.charAt(0) == '"' && requestID.charAt(requestIDLen - 1) == '"') {
					requestID = requestID.substring(1, requestIDLen - 1);
					requestIDLen = requestID.length();
				} else if(requestID.charAt(0) == '\'' && requestID.charAt(requestIDLen - 1) == '\'') {
					requestID = requestID.substring(1, requestIDLen - 1);
					requestIDLen = requestID.length();
				}
				
				requestID = requestID.toLowerCase();
			}
	    }
	    
		// Only a valid, non-empty ID goes on. A missing RequestID header leaves the length at 0
		// and is rejected like an empty one.
		if(requestIDValid && requestIDLen != 0) {
			try {
		        	// Read before the admin connection opens; when requestUser is not yet known,
		        	// getConnectionUser queries the request's own connection field, not the local
		        	// admin connection.
		        	String user = getConnectionUser(dbUtil);
		
		        	// The check runs on a separate admin connection held in the local conn, which
		        	// shadows the field and is closed in the outer finally.
		        	conn = authenticateAndGetODataAdminConnection(buildAdminConnectionURL());
		        	String qs = request.getQueryString();
		        	StringBuilder url = new StringBuilder(request.getRequestURL());
		        
		        	if(qs != null) {
		        		url.append('?').append(qs);
		        	}
		        
		        	List<DBValue<?>> parameters = new ArrayList<DBValue<?>>();
		        	// dbUtil builds the check SQL and fills parameters for binding; the returned
		        	// row is then read by the column-index constants.
		        	String sql = dbUtil.buildCheckRepeatableRequests(creation, url.toString(), user, requestID, parameters);
		        
		        	logger.debug(40017, sql);
		        	PreparedStatement stmt = Fortify.checkedPrepareStatement(conn, sql);
		        	boolean replayed = false;
		        
		        	try {        		
		        		servlet.getJDBCSource().bindParameters(stmt, parameters.iterator());
		
		        		rs = stmt.executeQuery();
		        	
		        		// No row means there is no earlier response, so the request goes on to be
		        		// recorded. Otherwise the checks run in order (AGE_CHECK, CREATION_CHECK,
		        		// URL_CHECK), and a replay happens only if all three equal 1.
		        		if(rs.next()) {
		        			if(rs.getInt(AGE_CHECK) != 1) {
		        				repeatabilityResult = "rejected";
		        				throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30178, new Object[0]);
		        			} else {
		        				long rrSupport = rs.getInt(CREATION_CHECK);
		        			
		        				// A NULL CREATION_CHECK skips the URL check and the replay, so the
		        				// request is handled and recorded as a new one.
		        				if(!rs.wasNull()) {
		        					if(rrSupport != 1) {
		        						repeatabilityResult = "unsupported";
		        						throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30179, new Object[0]);
		        					} else {
		        						if(rs.getInt(URL_CHECK) != 1) {
		        							repeatabilityResult = "rejected";
		        							throw new ODataException(HttpStatus.BAD_REQUEST, 30180, new Object[0]);
		        						} else {
		        							try {
		        								logger.debug(40037, requestUser, requestID);
		        								// Replay: the response is reset and rebuilt from the
		        								// stored status, headers, charset, content type and
		        								// body, which is copied in 1024-byte chunks to the
		        								// raw output stream.
		        								response.reset();
		        								response.setStatus(HttpStatus.get(rs.getInt(RESP_STATUS)));
		
		        								// Stored headers are newline-separated name: value
		        								// lines. The split limit of 2 keeps colons inside
		        								// values, and lines without a colon are skipped.
		        								// Example: "X: a:b" gives name X and value a:b.
		        								String headers[] = rs.getString(RESP_HEADERS).split("\n");
		        								
		        								for(String s : headers) {
		        									String nv[] = s.split(": *", 2);
		        									
		        									if(nv.length == 2) {
		        										response.setHeader(nv[0], nv[1]);
		        									}
		        								}
		        								
		        								String charset = rs.getString(RESP_CHARSET);
		        								
		        								if(charset != null) {
			        								response.setCharset(charset);
		        								}
		        								
		        								String contentType = rs.getString(RESP_CONTENT_TYPE);
		        								
		        								if(contentType != null) {
			        								response.setContentType(contentType);
		        								}
		
		        								InputStream is = rs.getBinaryStream(RESP_BODY);
		        								OutputStream os = response.getRawOutputStream();
		        								byte b[] = new byte[1024];
		        								
		        								for(int nRead = is.read(b); nRead != -1; nRead = is.read(b)) {
		        									os.write(b, 0, nRead);
		        								}
		        								
		        								is.close();
		        								
		        								replayed = true;
		        							} catch(Exception e) {
		        			                	repeatabilityResult = "rejected";
		        			                	logger.error(e);			        			                
		        			                	throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30181, new Object[0]);
		        							}
		        						}
		        					}
		        				}
		        			}
		        		}
		        	} finally {
		        		if(rs != null) {
		        			rs.close();
		        		}
		        		
		        		stmt.close();
		        	}
		        	
		        	// A replayed response ends processing here; the finally still closes the admin
		        	// connection.
		        	if(replayed) {
		        		return true;
		        	}
				} catch(ODataException e) {
					throw e;
				} catch(Exception e) {
					throw new UnresolvedException(4000, e.getMessage());
				} finally {
					if(conn != null) {
						try {
							conn.close();
						} catch(Exception e) {
						}
					}
				}
		}
		else {
			repeatabilityResult = "rejected";
			throw new ODataException(HttpStatus.PRECONDITION_FAILED, 30176, new Object[]{"RequestID"});
		}
		
		// Reached only for a fresh, valid repeatable request: the values are kept for
		// recordRepeatableRequest and the response starts recording its output.
		rrCreation = creation;
		rrID = requestID;
		response.setRecord(true);
		repeatabilityResult = "accepted";
        logger.debug(40036, requestUser, rrID);
		return false;
	}
	
	/**
	 * Inserts the recorded response into the repeatable-request table through the request
	 * connection, and does nothing unless recording was turned on. After a successful
	 * handleRequestImpl it is called with false, so the insert joins the request transaction that
	 * handleRequest then commits. From writeErrorResponse it is called with true: the request's
	 * work is rolled back first, and only the error response is inserted and committed here.
	 */
	private void recordRepeatableRequest(boolean final_frame) throws ODataException {
		DBUtil dbUtil = servlet.getDBUtilInstance();
        
        if(!response.isRecording()) {
        	return;
        }
        
        try {
        	if(final_frame) {
        		// On the error path, recording stops and the request's own changes are rolled
        		// back, so only the stored error response survives the commit below.
        		response.setRecord(false);
        		logger.debug(40017, "ROLLBACK");
            	conn.rollback(); // cancels 1st frame transaction
        	}
        	
    		String qs = request.getQueryString();
    		StringBuilder url = new StringBuilder(request.getRequestURL());
    		
    		if(qs != null) {
    			url.append('?').append(qs);
    		}
    		
    		// The insert SQL depends on rrAdmin, which buildAdminConnectionURL set while
    		// processRepeatableRequest ran.
    		String insRREntrySQL = dbUtil.buildRecordRepeatableRequests(rrAdmin);
    		
    		logger.debug(40017, insRREntrySQL);
    		PreparedStatement insRREntry = Fortify.checkedPrepareStatement(conn, insRREntrySQL);
    		
    		try {
    			// Parameters are bound in the order ID, creation, URL, status, headers, content
    			// type, charset, body; being positional, they must follow the column order of the
    			// built INSERT.
    			int i = 1;
    			Fortify.checkedSetString(insRREntry, i++, rrID);
    			Fortify.checkedSetLong(insRREntry, i++, rrCreation);
    			Fortify.checkedSetString(insRREntry, i++, url.toString());

    			Fortify.checkedSetInt(insRREntry, i++, response.getRawStatus());
    			Fortify.checkedSetString(insRREntry, i++, response.getHeaders());
    			Fortify.checkedSetString(insRREntry, i++, response.getContentType());
    			Fortify.checkedSetString(insRREntry, i++, response.getCharset());
    			Fortify.checkedSetBytesAsBinaryStream(insRREntry, i++, response.getBody());

    			insRREntry.execute();
    			
    			// Only the error path commits and finishes the response here; on success,
    			// handleRequest commits after this call returns.
    			if(final_frame) {
        			logger.debug(40017, "COMMIT");
    				conn.commit();
    				response.finish();
    			}
        	} catch(Exception e) {
    			// Failures turn recording off, mark the request rejected and surface as a 500.
    			response.setRecord(false);
        		repeatabilityResult = "rejected";
                logger.error(e);			        			                
                throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30181, new Object[0]);
    		} finally {
    			try {
    				insRREntry.close();
    			} catch(Exception e) {
    			}
    		}
        	} catch(ODataException e) {
        		throw e;
			} catch(Exception e) {
    			response.setRecord(false);
        		repeatabilityResult = "rejected";
                logger.error(e);			        			                
                throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30181, new Object[0]);
			}
	}

	// Takes over the versions of another request.
	public void setDataServiceVersions(ODataRequest oDataRequest) {
		inputVersion = oDataRequest.getInputVersion();
		outputVersion = oDataRequest.getOutputVersion();
	}
	
	// Sets response headers based on odataRequest.
	protected void setHeaders() {  
		setHeaders(odataRequest.getOutputVersionString(), odataRequest.getOutputFormat()); 
	}
	
	/*
	 * Sets response headers.
	 */
	private void setHeaders(String dsv, Format outputFormat) {
		// Charset and encoding come from the request's negotiated values; writeErrorResponse calls
		// the four-argument form directly with its own fallbacks.
		setHeaders(dsv, outputFormat, request.getResponseCharset(), request.getResponseEncoding());
	}
	
	private void setHeaders(String dsv, Format outputFormat, String charset, String contentEncoding) {
		String contentType = null;
		
		// Inside a batch, the operation's response gets no DataServiceVersion or Cache-Control
		// header.
		if(!isBatchOperation) {
			response.setHeader("DataServiceVersion", dsv);
			response.setHeader("Cache-Control", "no-cache");
		}
		
		// When content type is one of the specified types, the Content-Type response header should always be set.
		switch(outputFormat) {
			case XML:
			case JSON:
			case OCTET:
			case PLAIN:
				// Formats not listed leave contentType null, so no Content-Type header or content
				// type is set. ATOM and ATOM_SVC switch to the XML type when the configuration
				// asks for XML for Atom. The charset is always appended.
				contentType = outputFormat.toString();
				break;
			case ATOM:
			case ATOM_SVC:
				contentType = producerConfig.getXML4Atom() ? Format.XML.toString() : outputFormat.toString();
		}
		
		if(contentType != null) {
			contentType += "; charset=" + charset;
			response.setHeader("Content-Type", contentType);
			response.setContentType(contentType);
		}
		
		// identity means no transformation, so no Content-Encoding header is sent for it.
		if(!"identity".equals(contentEncoding)) {
			response.setHeader("Content-Encoding", contentEncoding);
		}
		
		if(repeatabilityResult != null) {
	    	response.setHeader("RepeatabilityResult", repeatabilityResult);
		}
	}

	/**
	 * Runs once per servlet, under the servlet lock in handleRequest. The first-request flag is
	 * cleared first, so a failed setup is not retried. If an admin is configured and dbUtil
	 * supplies setup statements, they run on an admin connection and repeatable requests are
	 * enabled. Any failure is only logged, which leaves repeatable requests disabled, so later
	 * requests carrying RepeatabilityCreation get a 400.
	 */
	private void handleFirstRequest() {
        Connection conn = null;
        DBUtil dbUtil = servlet.getDBUtilInstance();

		servlet.setNotFirstRequest();
		
		try {
			if(producerConfig.getODataAdmin() != null) {
				Iterator<String> it = dbUtil.buildInitRepeatableRequests(producerConfig.getRepeatRequestForDays());
					
				if(it != null) {
					logger.info(10036);
					conn = authenticateAndGetODataAdminConnection(buildAdminConnectionURL());
					
					try {
						while(it.hasNext()) {
							String sql = it.next();
							
							logger.debug(40017, sql);
							servlet.getJDBCSource().execStatement(conn, sql, null, logger);
						}
						
						servlet.enableRepeatableRequestsEnabled();
					} finally {
						if(conn != null) {
							conn.close();
							conn = null;
						}
					}
				}
			}
		} catch(Throwable t) {
        	logger.error(30001, t.getMessage());
        }
    }
	
    public void handleRequest() throws IOException {
    	// In secure-only mode, a non-HTTPS request gets a bare 404 before anything else runs,
    	// checked against the raw request's scheme or the batch operation's.
    	if(producerConfig.getIsSecureOnly() && !"HTTPS".equalsIgnoreCase(rawRequest != null ? rawRequest.getScheme() : request.getScheme())) {
    		response.setStatus(HttpStatus.NOT_FOUND);
    		return;
    	}

		try {
			if(request == null) {
				request = new HttpServletRequestWrapper(rawRequest);
			}
			
			// Serialized on the servlet so that only one request performs first-request setup.
			synchronized(servlet) {
				if(servlet.getIsFirstRequest()) {
					handleFirstRequest();
				}
			}
			
			/* Check validity of Content-Encoding and Accept-Charset header values. */
			request.validateContentEncodingsAndCharsets();
			
			// Must be set to have an output even if requestType determined later to be invalid.
			response.setCharset(request.getResponseCharset());
			response.setEncoding(request.getResponseEncoding());

			if(!isBatchOperation) {
				IMetadataLoader metadataLoader = servlet.getMetadataLoaderInstance();
				MetadataCache metadataCache = servlet.getMetadataCache();
				MetadataConverter metadataCreator = MetadataConverter.getInstance();
				// The URL carries configuration and, with database authentication, the Basic
				// credentials. A null URL ends in a 401 or 500 inside
				// authenticateAndGetConnection.
				String connURL = buildConnectionURL();
				
				authenticateAndGetConnection(connURL);
				
				// The cache key must not contain the password.
				connURL = servlet.getJDBCHelper().sanitizeConnectionURL(connURL);
				
				metadata = null;
				
				// Metadata is cached per sanitized connection URL, and the loop repeats until an
				// entry is available. The BuildFlag either returns cached metadata or asks the
				// caller to synchronize on its lock; there only a thread told to build loads it,
				// and the others yield and try again.
				while(null == metadata) {
					BuildFlag flag = metadataCache.getBuildFlag(connURL);
						
					if(flag.doSynchronize()) {
						synchronized(flag.getLock()) {
							if (flag.doBuild()) {
								try {
									Model model = producerConfig.getModel();
									DBMetadataBuilder dbMetadataBuilder = new DBMetadataBuilder();
									DBMetadata dbMetadata = null;
									ODataMetadataBuilder oDataMetadataBuilder = new ODataMetadataBuilder(logger);
									ODataMetadata oDataMetadata = null;
									MapperBuilder mapperBuilder = new MapperBuilder();
									// Database associations are converted only when there is no
									// model or the model defines none of its own.
									boolean convertAssociations = model == null || model.getNumAssociations() == 0;
														
									metadataLoader.loadMetadata(conn, dbMetadataBuilder, convertAssociations);
														
									if(model != null) {
										ModelApplicator.applyServiceOps(logger, servlet.getFunctionCache(), conn, model, metadataLoader, dbMetadataBuilder,
												oDataMetadataBuilder, mapperBuilder, producerConfig);
									}
		
									dbMetadata = dbMetadataBuilder.build();
														
									// The model is applied when it has entities or no service
									// operations; otherwise, or with no model, entities come from
									// the database metadata. Example: a model with only service
									// operations gets database-derived entity sets.
									if(model != null && (model.getNumEntities() > 0 || model.getNumServiceOps() == 0)) {
										ModelApplicator.applyModel(model, dbMetadata, oDataMetadataBuilder, mapperBuilder);
									} else {
										metadataCreator.convertMetadata(logger, dbMetadata, oDataMetadataBuilder, mapperBuilder);
									}
		
									oDataMetadata = oDataMetadataBuilder.build();
														
									metadata = new CacheEntry(dbMetadata, oDataMetadata, metadataCreator.convertMetadata(logger, oDataMetadata), mapperBuilder.build());
								} catch(MetadataException e) {
									logger.error(30147, e.getMessage());
									throw new ODataException(30086);
								} finally {
									// The result is cached even when it is still null after a
									// MetadataException.
									metadataCache.cacheMetadata(connURL, metadata);
											
									if(null != metadata) {
										logger.debug(40034, metadataCache.size());
									}
								}
							} else {
								Thread.yield();
							}
						}
					} else {
						metadata = flag.getMetadata();
					}
				}
			}

			processDataServiceVersions();

			// Built only after version negotiation, since it takes both versions and the metadata
			// resolved above.
			odataRequest = ODataRequest.buildODataRequest(servlet, request, metadata.getODataMetadata(), metadata.getEdm(),
					producerConfig, inputVersion, outputVersion, request.getResponseCharset());
			
			/* GET requests are never repeatable. */
			
			if(this instanceof GetHandler || !processRepeatableRequest(odataRequest.getRequestType())) {
				setHeaders();
				
				if(producerConfig.getIsCSRFTokenEnabled()) {
					doCSRF();
				}
	
				try {
					// Ordinary requests run at READ_COMMITTED; beginChange raises this to
					// REPEATABLE_READ for changes. A failure here is reported as 40030 unless it
					// is interpreted as 40042, which the catch below uses to abandon the
					// connection.
					conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				} catch(SQLException sqle) {
					UnresolvedException ue = servlet.getSQLExceptionInterpreterInstance().interpret(sqle);
					
					switch(ue.getCode()) {
						case 40042: 
							throw ue;
						default:
							throw new UnresolvedException(40030, "READ_COMMITTED");
					}
				}

				handleRequestImpl();
				// Stores a successful repeatable response in the same transaction, before the
				// commit below.
				recordRepeatableRequest(false);
	
				if(!isBatchOperation) {
					try {
						conn.commit();
					} catch(SQLException sqle) {
						int code = servlet.getSQLExceptionInterpreterInstance().interpret(sqle).getCode();
						
						switch(code) {
							// Commit failures interpreted as 40011 or 40040 become a 400 whose
							// code depends on the request type; any other is rethrown and handled
							// by the SQLException catch.
							case 40011:
							case 40040:
								switch(odataRequest.getRequestType()) {
									case INSERT_ENTITY:
										throw new ODataException(HttpStatus.BAD_REQUEST, 30145, new Object[0]);
									case UPDATE_ENTITY:
										throw new ODataException(HttpStatus.BAD_REQUEST, 30144, new Object[0]);
									case DELETE_ENTITY:
										throw new ODataException(HttpStatus.BAD_REQUEST, 30146, new Object[0]);
									default:
										throw new ODataException(HttpStatus.BAD_REQUEST, 40040, new Object[0]);
								}
							default:
								throw sqle;
						}
					}
				}
			}
		} catch(UnresolvedException ue) {
			// Unresolved codes map to statuses: 40010 to 401, the CSRF codes to 403 or 400, 40042
			// to 500 with the connection abandoned, and anything else through ODataException's
			// servlet constructor.
			switch(ue.getCode()) {
			case 40010:
				writeErrorResponse(new ODataException(HttpStatus.UNAUTHORIZED, 30076));
				break;

			case 30183:
			case 30184:
			case 30186:
				writeErrorResponse(new ODataException(HttpStatus.FORBIDDEN, ue.getCode()));
				break;

			case 30185:
				writeErrorResponse(new ODataException(HttpStatus.BAD_REQUEST, ue.getCode()));
				break;

			case 40042:
				writeErrorResponse(new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30194));
				// Abandon the connection and force a new one.
				servlet.getJDBCSource().abandonConnection(conn);
				// Nulling conn keeps the finally block from closing a connection that was already
				// abandoned.
				conn = null;
				break;

			default:
				writeErrorResponse(new ODataException(servlet, ue));
				break;
			}
		} catch(SQLException e) {
			UnresolvedException ue = servlet.getSQLExceptionInterpreterInstance().interpret(e);
			writeErrorResponse(new ODataException(servlet, ue));
		} catch (ODataException e) {
			writeErrorResponse(e);
		} catch (URISyntaxException e) {
			writeErrorResponse(new ODataException(30175, new Object[]{e.getIndex()}));
		} catch (Throwable e) {
			// IOExceptions propagate to the servlet instead of producing an error body.
			if(e instanceof IOException) {
				throw (IOException)e;
			} else {
				writeErrorResponse(new ODataException(servlet, e));
			}
		} finally {
			// Batch operations leave their shared connection open, while response.finish runs on
			// every path.
			if(!isBatchOperation && conn != null) {
				try { conn.close(); conn = null; } catch(Exception e) {}
			}
			
			response.finish();
		}
	}
	
	/**
	 * Subclass work, run after headers are set, CSRF is checked and the connection is at
	 * READ_COMMITTED. Exceptions thrown here reach handleRequest's catch blocks; a normal return
	 * leads to recording and commit.
	 */
	protected abstract void handleRequestImpl() throws ODataException, IOException, UnresolvedException;
	
	/**
	 * Begins an update or delete. A read-only producer refuses it before header validation and any
	 * database work, so it answers 403 whatever else the request carries. The If-Match check and
	 * the change run in one REPEATABLE_READ transaction.
	 */
	protected void beginChange() throws ODataException, UnresolvedException {
		if (producerConfig.isReadOnly()) {
			throw new ODataException(HttpStatus.FORBIDDEN, 30088);
		}

		request.validateNoIfNoneMatch();

		try {
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} catch (SQLException e) {
			throw new UnresolvedException(40030, "REPEATABLE_READ");
		}
	}

	protected void handleInvokeRequest(boolean handleIfMatch) throws IOException, ODataException, UnresolvedException {
		InvokeRequest dbInvokeRequest = null;
		
		// Read-only producers refuse function invocation with 403, and neither If-Match nor
		// If-None-Match may be present.
		if (producerConfig.isReadOnly()) {
			throw new ODataException(HttpStatus.FORBIDDEN, 30088);
		}
		
		request.validateNoIfMatch();
		request.validateNoIfNoneMatch();
		
		dbInvokeRequest = ODataRequestConverter.getInstance().convertToDBInvokeRequest(servlet, metadata.getEdm(), metadata.getODataMetadata(), metadata.getMapper(), odataRequest);
		
		RequestType requestType = odataRequest.getRequestType();
		
		if(isBatchOperation) {
			dbInvokeRequest.setBatchOperation(true);
		}
		
		try {			
			// A plain INVOKE returns no data and answers 204. The other listed types open a result
			// reader, dispatch on the return shape and close the reader in the finally.
			if(requestType == RequestType.INVOKE) {
				dbInvokeRequest.execute(conn, logger);
				response.setStatus(HttpStatus.NO_CONTENT);
			} else {
				dbInvokeRequest.open(conn);
				
				try {
					dbInvokeRequest.startRead(logger);
					
					switch(requestType) {
					case INVOKE_COL_CT:
						handleInvokeColCT(dbInvokeRequest);
						break;
					case INVOKE_COL_PRIM:
						handleInvokeColPrimitive(dbInvokeRequest);
						break;
					case INVOKE_CT:
						handleInvokeCT(dbInvokeRequest);
						break;
					case INVOKE_PRIM:
						handleInvokePrimitive(dbInvokeRequest);
						break;
					case INVOKE_PRIM_VALUE:
						handleInvokePrimitiveValue(dbInvokeRequest);
						break;
					}
				} finally {
					dbInvokeRequest.close();
				}
			}
		} catch(UnresolvedException ue) {
			// Database-side codes are turned into OData errors, some naming the function import;
			// unknown codes propagate unchanged.
			switch(ue.getCode()) {
			case 40007:
				throw new ODataException(30170);
			case 40010:
				throw new ODataException(HttpStatus.UNAUTHORIZED, 30078);
			case 40033: 
				throw new ODataException(30169, new Object[]{odataRequest.getBaseRequestInfo().getFunctionImport().getName()});
			case 40038:
				throw new ODataException(30187, new Object[]{odataRequest.getBaseRequestInfo().getFunctionImport().getName()});
			default:
				throw ue;
			}
		}
	}
	
	/**
	 * Streams each result row as one complex-type element of a collection, in JSON or XML by
	 * output format. The type name joins the metadata namespace and the return type name with a
	 * dot. An empty result gives an empty collection, not a 404.
	 */
	private void handleInvokeColCT(InvokeRequest invokeRequest) throws IOException, ODataException, UnresolvedException {
		ODataEntityConverter odataEntityConverter = ODataEntityConverter.getInstance();	
		RequestInfo baseRequestInfo = odataRequest.getBaseRequestInfo();
		FunctionImport functionImport = baseRequestInfo.getFunctionImport();
		String returnType = metadata.getODataMetadata().getNamespace() + "." + functionImport.getReturnType().getName();
		StreamedCollectionFormatWriter collectionWriter = null;
		
		if(odataRequest.getOutputFormat() == Format.JSON) {
			collectionWriter = new JsonStreamedCollectionFormatWriter(null, odataRequest.getURIInfo(), response.getWriter());
		} else {
			collectionWriter = new XmlStreamedCollectionFormatWriter(odataRequest.getURIInfo(), response.getWriter());
		}
		
		collectionWriter.start(functionImport.getName(), returnType);
		
		while(invokeRequest.hasNext()) {
			DBEntry entry = invokeRequest.next(logger);
			
			List<OProperty<?>> oProperties = odataEntityConverter.convertDBEntryToOProperties(baseRequestInfo, entry);
			
			collectionWriter.writeCT(oProperties);
		}
		
		collectionWriter.end();
	}
	
	private void handleInvokeColPrimitive(InvokeRequest invokeRequest) throws IOException, ODataException, UnresolvedException {
		ODataEntityConverter odataEntityConverter = ODataEntityConverter.getInstance();
		RequestInfo baseRequestInfo = odataRequest.getBaseRequestInfo();
		FunctionImport functionImport = baseRequestInfo.getFunctionImport();
		TypeConverter typeConverter = TypeConverter.getInstance();
		// The element type is taken from the first declared result of the function's DB metadata
		// and converted to an EDM type.
		DBType returnDBType = invokeRequest.getDBEntry().getFunctionMetadata().getResults().next().getDBType();
		StreamedCollectionFormatWriter collectionWriter = null;
		
		if(odataRequest.getOutputFormat() == Format.JSON) {
			collectionWriter = new JsonStreamedCollectionFormatWriter(null, odataRequest.getURIInfo(), response.getWriter());
		} else {
			collectionWriter = new XmlStreamedCollectionFormatWriter(odataRequest.getURIInfo(), response.getWriter());
		}
		
		collectionWriter.start(functionImport.getName(), typeConverter.convertDBTypeToEdmType(returnDBType));
		
		while(invokeRequest.hasNext()) {
			DBEntry entry = invokeRequest.next(logger);
			
			OProperty<?> oProperty = odataEntityConverter.convertDBEntryToOProperty(baseRequestInfo, entry);
			
			collectionWriter.writeObject(oProperty.getValue());
		}
		
		collectionWriter.end();
	}
	
	/**
	 * Writes only the first row as a single complex value, and any further rows are left unread;
	 * an empty result is a 404.
	 */
	private void handleInvokeCT(InvokeRequest invokeRequest) throws IOException, ODataException, UnresolvedException {
		ODataEntityConverter odataEntityConverter = ODataEntityConverter.getInstance();
		RequestInfo baseRequestInfo = odataRequest.getBaseRequestInfo();
		FunctionImport functionImport = baseRequestInfo.getFunctionImport();
		
		if(invokeRequest.hasNext()) {
			DBEntry entry = invokeRequest.next(logger);
			String collectionTypeName = metadata.getODataMetadata().getNamespace() + "." + functionImport.getReturnType().getName();
			StreamedCollectionFormatWriter collectionWriter;
			
			if(odataRequest.getOutputFormat() == Format.JSON) {
				collectionWriter = new JsonStreamedCollectionFormatWriter(null, odataRequest.getURIInfo(), response.getWriter());
			} else {
				collectionWriter = new XmlStreamedCollectionFormatWriter(odataRequest.getURIInfo(), response.getWriter());
			}
			
			List<OProperty<?>> oProperties = odataEntityConverter.convertDBEntryToOProperties(baseRequestInfo, entry);
			
			collectionWriter.writeSingleCT(functionImport.getName(), collectionTypeName, oProperties);
			
		} else {
			throw new ODataException(HttpStatus.NOT_FOUND, 30172);
		}
	}
	
	/**
	 * Writes the first row's value as one property in JSON or XML; no row means 404.
	 */
	private void handleInvokePrimitive(InvokeRequest invokeRequest) throws IOException, ODataException, UnresolvedException {
		ODataEntityConverter odataEntityConverter = ODataEntityConverter.getInstance();
		FormatWriter formatWriter = null;
		
		if(invokeRequest.hasNext()) {
			DBEntry entry = invokeRequest.next(logger);
			OProperty<?> oProperty = odataEntityConverter.convertDBEntryToOProperty(odataRequest.getBaseRequestInfo(), entry);
			
			if(odataRequest.getOutputFormat() == Format.JSON) {
				formatWriter = new JsonPropertyFormatWriter(null);
			} else {
				formatWriter = new XmlPropertyFormatWriter();
			}
			
			formatWriter.write(odataRequest.getURIInfo(), response.getWriter(), Responses.property(oProperty));
		} else {
			throw new ODataException(HttpStatus.NOT_FOUND, 30172);
		}
	}
	
	/**
	 * Writes the raw value. Null answers 204 with no body; binary values are written as bytes, and
	 * anything else as its toString encoded in the negotiated charset. Example: the integer 42
	 * under UTF-8 is written as the two bytes of "42".
	 */
	private void handleInvokePrimitiveValue(InvokeRequest invokeRequest) throws IOException, ODataException, UnresolvedException {
		ODataEntityConverter odataEntityConverter = ODataEntityConverter.getInstance();
		
		if(invokeRequest.hasNext()) {
			DBEntry entry = invokeRequest.next(logger);
			OProperty<?> oProperty = odataEntityConverter.convertDBEntryToOProperty(odataRequest.getBaseRequestInfo(), entry);
			Object value = oProperty.getValue();
			
			if(value == null) {
				response.setStatus(HttpStatus.NO_CONTENT);
			} else {
				response.setStatus(HttpStatus.OK);
				
				EdmType type = oProperty.getType();
				OutputStream os = response.getOutputStream();
				
				if(type == EdmSimpleType.BINARY) {
					os.write((byte[]) value);
				} else {
					String charset = request.getResponseCharset();
					
					try {
						os.write(value.toString().getBytes(charset));
					} catch (UnsupportedEncodingException e) {
						// An unsupported charset name becomes error 30139, carrying that name.
						throw new ODataException(30139, new Object[]{charset});
					}
				}
			}
		} else {
			throw new ODataException(HttpStatus.NOT_FOUND, 30172);
		}
	}
		
	/**
	 * Splits the ODataAdmin setting at its first colon into user and password, and sets rrAdmin to
	 * the user. With a password, the plain connection string is used; without one, the
	 * token-bearing string. Example: admin:p:w gives user admin and password p:w. A leading colon
	 * makes the whole value the user. With no admin configured, null is returned, which the
	 * admin-connection helper turns into a 500.
	 */
	private String buildAdminConnectionURL() {
		String adminUser = null;
		String adminPassword = null;
		String adminConn = null;
		String connURL = null;
	
		adminConn = producerConfig.getODataAdmin();
		
		if(adminConn != null) {
			int cp = adminConn.indexOf(':');
			
			if(cp > 0) {
				adminUser = adminConn.substring(0, cp);
				adminPassword = adminConn.substring(cp + 1);
				connURL = servlet.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionString(), adminUser, adminPassword);
				rrAdmin = adminUser;
			} else {
				connURL = servlet.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionStringWithToken(), adminConn, null);
				rrAdmin = adminConn;
			}
		}

		return connURL;
	}

	/**
	 * Clears requestUser, then builds the URL. With no authentication, the token-bearing string is
	 * used; with database authentication, Basic credentials are required. Any other type, a
	 * missing or non-Basic Authorization header, or an empty user leaves the URL null, which
	 * authenticateAndGetConnection answers with 401.
	 */
	private String buildConnectionURL() {
		String icUser = null;
		String icPassword = null;
		String connURL = null;

		requestUser = null;
		
		if(producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
			connURL = servlet.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionStringWithToken());
		} else if(producerConfig.getAuthenticationType() == AuthenticationType.DATABASE) {
			String authHeader = request.getHeader("Authorization");

			if(authHeader != null) {
				int sp = authHeader.indexOf(' ');
				
				if(sp > 0) {
					String scheme = authHeader.substring(0, sp);
					authHeader = authHeader.substring(sp + 1);
					
					if("basic".equalsIgnoreCase(scheme)) {
						String icUserPassword = null;
						
						try {
							// Decoded as ISO-8859-1, so each byte of the credentials maps to one
							// character.
							icUserPassword = new String(Base64.decodeBase64(authHeader), "ISO-8859-1");
						} catch (UnsupportedEncodingException e) {
							throw new ODataException(servlet, e);
						}

						// It's always user first, password second even if password begins with :
						int cp = icUserPassword.indexOf(':');
						
						// Example: bob::x yields user bob and password :x, while :x has no user
						// and leaves the URL null.
						if(cp > 0) {
							icUser = icUserPassword.substring(0, cp);
							icPassword = icUserPassword.substring(cp + 1);
							connURL = servlet.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionString(), icUser, icPassword);
							requestUser = icUser;
						}
					}
				}
			}
		}
		
		return connURL;
	}
	
    /**
     * Stores the request connection in the conn field and translates interpreted SQL codes. 40019
     * becomes 401 with authentication and 500 without; 40043 becomes 503 and 40016 becomes 500.
     * 40042 becomes 500 without authentication, and otherwise goes back to handleRequest's 40042
     * branch.
     */
    private void authenticateAndGetConnection(String connURL) throws ODataException, UnresolvedException {
    	if(connURL != null) {
			try {
				conn = servlet.getJDBCSource().getConnection(connURL);
			} catch(SQLException sqle) {
				UnresolvedException ue = servlet.getSQLExceptionInterpreterInstance().interpret(sqle);

				switch(ue.getCode()) {
				case 40019:
					if (producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
						throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30075);
			    	} else {
			    		throw new ODataException(HttpStatus.UNAUTHORIZED, 30075);
			    	}
				case 40043:
					throw new ODataException(HttpStatus.SERVICE_UNAVAILABLE, 30194);
				case 40016:
					throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30194);
				case 40042:
					if (producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
						throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30192);
					} else {
						throw ue;
					}
					
				default:
					throw ue;
				}
			}
		} else {
	    	if (producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
				throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30075);
	    	} else {
	    		throw new ODataException(HttpStatus.UNAUTHORIZED, 30075);
	    	}
		}
    }
    
    /**
     * Same translation for the admin connection, which is returned rather than stored and uses its
     * own error codes; the caller owns it and must close it. A null URL, meaning no admin is
     * configured, is a 500.
     */
    private Connection authenticateAndGetODataAdminConnection(String connURL) throws ODataException, UnresolvedException {
    	Connection conn = null;
    			
    	if(connURL != null) {
			try {
				conn = servlet.getJDBCSource().getConnection(connURL);
			} catch(SQLException sqle) {
				UnresolvedException ue = servlet.getSQLExceptionInterpreterInstance().interpret(sqle);
				
				switch(ue.getCode()) {
				case 40019:
					throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30177);
				case 40043:
					throw new ODataException(HttpStatus.SERVICE_UNAVAILABLE, 30194);
				case 40042:
					throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30193);
				case 40016:
					throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30194);
				default:
					throw ue;
				}
			}
    	} else {
	    	throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30177);
    	}
    	
    	return conn;
    }
    
    /**
     * Returns the Basic-auth user when known; otherwise it queries the database once through the
     * request connection and caches the answer in requestUser.
     */
    private String getConnectionUser(DBUtil dbUtil) throws SQLException {
    	if(requestUser == null) {	
			String sql = dbUtil.buildGetUser();

			requestUser = servlet.getJDBCSource().execString(conn, sql, null);
		}
		
		return requestUser;
	}

    /**
     * A top-level request needs an X-CSRF-Token header that the cookie manager verifies against
     * the request's cookies and user agent, and a verified token is echoed back. For a $batch
     * request, a CSRF failure is stored in the request's CSRF status instead of thrown. Each batch
     * operation then throws whatever nonzero status its request reports, so the operations fail
     * rather than the batch.
     */
    protected void doCSRF() throws UnresolvedException {
    	if(isBatchOperation) {
    		int e = request.getCSRFStatus();

    		if(e != 0) {
    			throw new UnresolvedException(e);
    		}
    	} else {
	    	try {
	    		String tokenHeader = request.getHeader("X-CSRF-Token");

	    		if(tokenHeader == null) {
	    			throw new UnresolvedException(30185);
	    		} else {
	    			Cookie tokenCookie = servlet.getCookieManager().verifyCSRFToken(rawRequest.getCookies(), tokenHeader, request.getUserAgent());
	
	    			if(tokenCookie == null) {
	    				throw new UnresolvedException(30186);
	    			} else {
	    				switch(odataRequest.getRequestType()) {
	    				// The batch request itself gets no new token header or cookie.
	    				case BATCH:
	    					break;
	    					
	    				default:
			    			response.setHeader("X-CSRF-Token", tokenCookie.getValue());
			    			response.setCookie(tokenCookie);
	    				}
	    			}
	    		}
	    	} catch(UnresolvedException ue) {
		    	switch(ue.getCode()) {
		    	case 30183:
		    	case 30184:
		    	case 30185:
		    	case 30186:
		    		switch(odataRequest.getRequestType()) {
		    		case BATCH:
		    			request.setCSRFStatus(ue.getCode());
		    			break;
		    			
		    		default:
		    			throw ue;
		    		}
		    		break;
		    		
		    	default:
		    		throw ue;
		    	}
	    	}
    	}
    }
    
    /**
     * Sets the configured retention days under the servlet lock. If first-request setup has
     * already run, the change is also applied through an admin connection and committed. Before
     * then, only the configuration changes, and handleFirstRequest later uses the new value.
     * Errors are logged, not thrown.
     */
    protected void modifyRepeatForDays(int newDays) {
    	synchronized(servlet) {
    		producerConfig.setRepeatRequestForDays(newDays);
    		
    		if(!servlet.getIsFirstRequest()) {
            	Connection conn = null;
    	        DBUtil dbUtil = servlet.getDBUtilInstance();

		    	try {
					if(producerConfig.getODataAdmin() != null) {
						String sql = dbUtil.buildModifyRepeatForDaysRequest(producerConfig.getRepeatRequestForDays());
						
						conn = authenticateAndGetODataAdminConnection(buildAdminConnectionURL());
						
						try {
							logger.debug(40017, sql);
							servlet.getJDBCSource().execStatement(conn, sql, null, logger);
							conn.commit();
						} finally {
							if(conn != null) {
								conn.close();
								conn = null;
							}
						}
					}
				} catch(Throwable t) {
		        	logger.error(30001, t.getMessage());
		        }    		
    		}
    	}
    }
    
    /**
     * Chooses the error format, charset and encoding from what is available: raw headers if the
     * wrapper was never built, the wrapper's $format, Content-Type and Accept if parsing failed,
     * or else the parsed request's formats. It then resets the response and writes headers and the
     * error body. Finally it tries to store the error as the repeatable result; if that fails, the
     * storage error replaces the original.
     */
    protected void writeErrorResponse(ODataException e) throws IOException {
        boolean isJSON;
        Format jsonOrXML;
        String responseEncoding;
        String responseCharset;
        
        if(odataRequest == null) {
        	if(request == null) {
	        	String acceptString = rawRequest.getHeader("Accept");
	        	String contentTypeString = rawRequest.getHeader("Content-Type");
	        	boolean inputIsJSON = contentTypeString != null && contentTypeString.contains(Format.JSON.toString());
	        	
	        	// Accept chooses among the formats allowed for errors, with the request body's
	        	// format as the default; a null result also falls back to that default, JSON for a
	        	// JSON Content-Type and XML otherwise.
	        	jsonOrXML = CharsetUtil.getResponseFormat(acceptString, ODataRequest.ACCEPTABLE_ERROR, inputIsJSON ? Format.JSON : Format.XML);
	        	if(jsonOrXML == null) {
	        		jsonOrXML = inputIsJSON ? Format.JSON : Format.XML;
	        	}
	        	isJSON = jsonOrXML == Format.JSON;
	        	
	        	String acceptEncodings = rawRequest.getHeader("Accept-Encoding");
	        	responseEncoding = HttpServletRequestWrapper.validateResponseEncoding(HttpServletRequestWrapper.getAcceptableEncodings(), acceptEncodings);
	
				// An unusable Accept-Encoding or Accept-Charset falls back to identity and UTF-8.
				if(responseEncoding == null) {
					responseEncoding = "identity";
				}
	
				responseCharset = HttpServletRequestWrapper.validateResponseCharset(rawRequest.getHeader("Accept-Charset"));
				
				if(responseCharset == null) {
					responseCharset = "UTF-8";
				}
			} else {
				String acceptString = request.getHeader("Accept");
				String formatString = request.getParameterMap().getFirst("$format");
				
				if(formatString != null) {
					// $format takes precedence over the headers; only json or application/json
					// select JSON, and any other value selects XML.
					isJSON = "json".equals(formatString) || "application/json".equals(formatString);
					jsonOrXML = isJSON ? Format.JSON : Format.XML;
				} else {
					String contentTypeString = request.getHeader("Content-Type");
					
					isJSON = contentTypeString != null && contentTypeString.contains(Format.JSON.toString());

					jsonOrXML = CharsetUtil.getResponseFormat(acceptString, ODataRequest.ACCEPTABLE_ERROR, isJSON ? Format.JSON : Format.XML);
		        	
					if(jsonOrXML == null) {
						jsonOrXML = isJSON ? Format.JSON : Format.XML;
					} else {
						isJSON = jsonOrXML == Format.JSON;
					}
				}

				responseCharset = request.getResponseCharset();
				responseEncoding = request.getResponseEncoding();				
        	}
		} else {
			switch(odataRequest.getOutputFormat()) {
				case JSON:
					isJSON = true;
					jsonOrXML = Format.JSON;
					break;
					
				// Plain-text and no-output requests report errors in their input format, JSON or
				// else XML; every other output format gets XML.
				case PLAIN:
				case NONE:
					isJSON = odataRequest.getInputFormat() == Format.JSON;
					jsonOrXML = isJSON ? Format.JSON : Format.XML;
					break;
					
				default:
					isJSON = false;
					jsonOrXML = Format.XML;
			}

			responseCharset = request.getResponseCharset();
			responseEncoding = request.getResponseEncoding();
		}
		
		// Server-side failures and malformed or unsupported requests are logged as errors; other
		// statuses, such as 404 or 401, are logged only at debug verbosity.
		switch(e.getStatus()) {
		case INTERNAL_SERVER_ERROR:
		case BAD_REQUEST:
		case FORBIDDEN:
		case SERVICE_UNAVAILABLE:
		case METHOD_NOT_ALLOWED:
		case NOT_ACCEPTABLE:
		case UNSUPPORTED_MEDIA_TYPE:
			logger.error(e);
			break;
			
		default:
			if(ProducerLogger.isLoggable(Verbosity.DEBUG)) {
				logger.debug(e);
			}
		}
		
		// Reset discards anything the handler had already written, so the error body stands alone.
		response.reset();
		response.setStatus(e.getStatus());
		setHeaders(outputVersion.asString, jsonOrXML, responseCharset, responseEncoding);
		response.setCharset(responseCharset);
		response.setEncoding(responseEncoding);
		
		if(e.getStatus() == HttpStatus.UNAUTHORIZED) {
			// Invites the client to retry with Basic credentials, the scheme buildConnectionURL
			// accepts.
			response.setHeader("WWW-Authenticate", "basic realm=\"OData Producer\"");
		}

		// Any of the CSRF failure codes tells the client that a token is required.
		switch(e.getCode()) {
		case 30183:
		case 30184:
		case 30185:
		case 30186:
			response.setHeader("X-CSRF-Token", "required");
			break;
			
		default:
		}
		
		// The body is written before recording, so recordRepeatableRequest can store it together
		// with the status and headers set above.
		e.writeErrorResponse(isJSON, response.getWriter());

		// 401 responses are never stored as repeatable results. If storing fails, the response is
		// rebuilt with the storage error's status, in the same format.
		if(e.getStatus() != HttpStatus.UNAUTHORIZED) {
			try {
				recordRepeatableRequest(true);
			} catch(ODataException re) {
				response.reset();
				response.setStatus(re.getStatus());
				setHeaders(outputVersion.asString, isJSON ? Format.JSON : Format.XML, responseCharset, responseEncoding);
				response.setCharset(responseCharset);
				response.setEncoding(responseEncoding);
				re.writeErrorResponse(isJSON, response.getWriter());
			}
		}
    }
    
    /**
     * Returns null when the header is absent, * for a wildcard, and otherwise the text inside the
     * quotes of one optionally weak ETag. Anything else, including a list of tags, is a 400.
     * Example: W/"abc" with surrounding blanks is trimmed, matches and returns abc.
     */
    protected static String getIfMatchHeader(RequestWrapper request) throws ODataException {
    	String value = request.getHeader("If-Match");
    	
    	if(value != null) {
    		value = value.trim();
    		
    		if(!value.equals("*")) {
    			if(!value.matches("\\A([wW]/)?\"[^\"]*\"\\Z")) {
    				throw new ODataException(HttpStatus.BAD_REQUEST, 30045, new Object[]{value, "If-Match"});
    			} else {
    				value = value.substring(value.indexOf('"') + 1, value.lastIndexOf('"'));
    			}
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Parses a comma-separated list of quoted, optionally weak ETags into their bare values, with
     * duplicates collapsing in the set. An absent header gives an empty set, and * gives a set
     * holding only *. An empty or quoted-* tag, a missing quote, stray text, or a blank header
     * yielding no tags is a 400. Example: W/"a", "b" gives {a, b}.
     */
    protected static Set<String> getIfNoneMatchHeader(RequestWrapper request) throws ODataException {
    	String value = request.getHeader("If-None-Match");
    	HashSet<String> hashSet = new HashSet<String>();
    	
    	if(value != null) {
    		String remaining = value.trim();
    		
    		if(!remaining.equals("*")) {
    			while(remaining.length() > 0) {
    				if(remaining.startsWith("w/") || remaining.startsWith("W/")) {
    					remaining = remaining.substring(2);
    				}
    				
    				if(remaining.startsWith("\"")) {
    					int i = remaining.indexOf('"', 1);
    					
    					if(i > 1) {
    						String etag = remaining.substring(1, i);
    						
    						if(!etag.equals("*")) {
    							hashSet.add(etag);
    							// The comma between two tags, and the blanks around it, are skipped.
    							remaining = remaining.substring(i + 1).trim();
    							if(remaining.startsWith(",")) {
    								remaining = remaining.substring(1).trim();
    							}
    							continue;
    						}
    					}
    				}
    				
    				throw new ODataException(HttpStatus.BAD_REQUEST, 30045, new Object[]{value.trim(), "If-None-Match"});
    			}
    			
    			if(hashSet.isEmpty()) {
    				throw new ODataException(HttpStatus.BAD_REQUEST, 30045, new Object[]{value.trim(), "If-None-Match"});
    			}
    		} else {
    			hashSet.add("*");
    		}
    	}
    	
    	return hashSet;
    }
}
