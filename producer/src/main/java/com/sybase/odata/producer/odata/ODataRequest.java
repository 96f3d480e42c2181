/*
 * Turns one incoming HTTP request into a validated description of an OData operation. The static
 * builder parses the URI into a URIInfo and builds a ResourcePath from its segments. It resolves
 * the HTTP verb, honouring X-HTTP-METHOD on POST. A ParserVisitor then walks the segments in order
 * to settle the RequestType. After that the builder checks generated keys, system query options,
 * input and output formats and $skiptoken, and only then calls the private constructor. The order
 * matters: query and format checks depend on the request type, and skip-token conversion needs the
 * order-by items that RequestInfo.parseQueryOptions fills in. The version-header validators are
 * independent static helpers, and callers pass their results in as the input and output versions.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.metadata.EdmType;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.ODataStringUtil;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.URIInfo;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.pellara.core.ODataVersion;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;

/**
 * Instances are created only through buildODataRequest, because the constructor is private. Every
 * field is assigned once in that constructor and is afterwards only read through the getters
 * below, so a built request describes one fully validated call.
 */
public class ODataRequest {

    /**
     * Passed in by the caller, typically from the DataServiceVersion and MaxDataServiceVersion
     * validators further down; the builder stores them without checking them again.
     */
    private ODataVersion inputVersion;
    private ODataVersion outputVersion;

    private URIInfo uriInfo;
    private ProducerConfig producerConfig;
    private Format outputFormat;
    private Format inputFormat;

    /**
     * Both top and skip stay null when the option is absent, so callers can tell "not given" apart
     * from an explicit zero; getTop and getSkip reject negative values.
     */
    private Integer top;
    private Integer skip;
    private boolean inlineCount;
    private Property property;
    private RequestType requestType;
    /**
     * Holds the $skiptoken values already converted to typed properties, one per order-by item and
     * in order-by order; it is null when no $skiptoken was sent.
     */
    private List<OProperty<?>> skipToken;
    /**
     * Stays null for the service document, $metadata and $batch, because the builder creates a
     * RequestInfo only for other request types.
     */
    private RequestInfo base;
    private ResourcePath resourcePath;
    private Expression filter;
    /**
     * Filled from the defaultCharset argument; nothing in this class negotiates a different
     * charset.
     */
    private String responseCharset;

    /**
     * The verb the request is treated as, after X-HTTP-METHOD tunnelling. A POST carrying
     * X-HTTP-METHOD: MERGE is represented as MERGE, not POST.
     */
    public enum HTTPMethod {
        GET, POST, PUT, MERGE, PATCH, DELETE
    }

    private static final HashSet<Format> ACCEPTABLE_FORMATS_SVC_DOC = new HashSet<Format>();
    static {
        ACCEPTABLE_FORMATS_SVC_DOC.add(Format.ATOM_SVC);
        ACCEPTABLE_FORMATS_SVC_DOC.add(Format.JSON);
        ACCEPTABLE_FORMATS_SVC_DOC.add(Format.XML);
    }
    private static final HashSet<Format> ACCEPTABLE_FORMATS_ENTITY = new HashSet<Format>();
    static {
        ACCEPTABLE_FORMATS_ENTITY.add(Format.JSON);
        ACCEPTABLE_FORMATS_ENTITY.add(Format.ATOM);
    }

    private static final HashSet<Format> ACCEPTABLE_FORMATS_LINKS = new HashSet<Format>();
    static {
        ACCEPTABLE_FORMATS_LINKS.add(Format.JSON);
        ACCEPTABLE_FORMATS_LINKS.add(Format.XML);
        ACCEPTABLE_FORMATS_LINKS.add(Format.ATOM);
    }
    private static final HashSet<Format> ACCEPTABLE_FORMATS_BINARY_VALUE = new HashSet<Format>();
    static {
        ACCEPTABLE_FORMATS_BINARY_VALUE.add(Format.OCTET);
    }
    /**
     * Public, unlike the other sets, and it lists JSON and ATOM only; nothing inside this file
     * reads it.
     */
    public static final HashSet<Format> ACCEPTABLE_ERROR = new HashSet<Format>();
    static {
        ACCEPTABLE_ERROR.add(Format.JSON);
        ACCEPTABLE_ERROR.add(Format.ATOM);
    }

    /**
     * Creates a fresh builder on each call; the builder keeps no fields, so every piece of parsing
     * state stays local to build. An ODataException is thrown on the first invalid part of the
     * URI, the headers or the query options.
     */
    public static ODataRequest buildODataRequest(ODataServlet servlet,
            RequestWrapper requestWrapper, ODataMetadata metadata,
            EdmDataServices edmDataServices, ProducerConfig producerConfig,
            ODataVersion inputVersion, ODataVersion outputVersion,
            String defaultCharset) throws ODataException {
        ODataRequestBuilder builder = new ODataRequestBuilder();

        return builder.build(servlet, requestWrapper, metadata, edmDataServices,
                producerConfig, inputVersion, outputVersion, defaultCharset);
    }

    /**
     * ParserVisitor seeds a value from the HTTP method and then refines it segment by segment. The
     * value left after the last segment is the final type, apart from the service-document case,
     * which parseResourcePath sets for an empty path.
     */
    public enum RequestType {
        INSERT_ENTITY, UPDATE_ENTITY, DELETE_ENTITY, RETRIEVE_SERVICE_METADATA, RETRIEVE_SERVICE_DOC, RETRIEVE_ENTITY, RETRIEVE_ENTITY_0_1, RETRIEVE_ENTITY_SET, RETRIEVE_COUNT, RETRIEVE_PROPERTY, RETRIEVE_VALUE, RETRIEVE_LINK, RETRIEVE_LINKS, BATCH, DELETE_LINK, UPDATE_LINK, INSERT_LINK, DELETE_VALUE, UPDATE_VALUE, UPDATE_PROPERTY, INVOKE, INVOKE_COL_CT, INVOKE_COL_PRIM, INVOKE_CT, INVOKE_PRIM, INVOKE_PRIM_VALUE,
    }

    /**
     * Accumulates state across the ResourcePath segments, which are visited left to right.
     * prevType records the type of the last segment that shaped the path; an entity segment after
     * $links deliberately leaves it as LINKS. eSet, property and functionImport keep the last
     * value seen, and build and parseResourcePath read all of these fields once the walk is done.
     */
    private static class ParserVisitor implements ResourcePathSegment.IVisitor {
        public HTTPMethod httpMethod;
        public RequestType requestType;
        public PathSegmentType prevType;
        public EntitySet eSet;
        public Property property;
        public FunctionImport functionImport;

        /**
         * Seeds the request type from the verb alone. For example, POST starts as INSERT_ENTITY
         * and DELETE as DELETE_ENTITY, and parseResourcePath later checks that the final segment
         * fits that guess.
         */
        public ParserVisitor(HTTPMethod httpMethod) {
            this.httpMethod = httpMethod;
            this.property = null;
            this.prevType = null;
            this.eSet = null;
            this.functionImport = null;
            switch (this.httpMethod) {
                case POST:
                    this.requestType = RequestType.INSERT_ENTITY;
                    break;
                case GET:
                    this.requestType = RequestType.RETRIEVE_ENTITY_SET;
                    break;
                case PUT:
                case MERGE:
                case PATCH:
                    this.requestType = RequestType.UPDATE_ENTITY;
                    break;
                case DELETE:
                    this.requestType = RequestType.DELETE_ENTITY;
                    break;
            }
        }

        @Override
        public void visit(SimplePathSegment segment) throws ODataException {
            // prevType is set before the switch so that a following EntityPathSegment can see that
            // it comes right after $links. A segment type not handled below changes nothing else.
            this.prevType = segment.getType();

            // Depending on the next segment, this is refined in the update,
            // delete,
            // insert and retrieve for entities.
            switch (this.prevType) {
                case METADATA:
                    if (this.httpMethod == HTTPMethod.GET) {
                        this.requestType = RequestType.RETRIEVE_SERVICE_METADATA;
                    } else {
                        throw new ODataException(30025);
                    }
                    break; // Done
                case BATCH:
                    if (this.httpMethod == HTTPMethod.POST) {
                        this.requestType = RequestType.BATCH;
                    } else {
                        throw new ODataException(30007);
                    }
                    break; // Done
                // Only the verb is known at this point. A GET is refined to RETRIEVE_LINK or
                // RETRIEVE_LINKS once the target segment is visited, and the other link types are
                // validated against that target.
                case LINKS:
                    switch (this.httpMethod) {
                        case POST:
                            this.requestType = RequestType.INSERT_LINK;
                            break;
                        case GET:
                            this.requestType = RequestType.RETRIEVE_LINKS;
                            break;
                        case DELETE:
                            this.requestType = RequestType.DELETE_LINK;
                            break;
                        default: // PUT, MERGE, PATCH
                            this.requestType = RequestType.UPDATE_LINK;
                            break;
                    }
                    break;
                case COUNT:
                    if (this.httpMethod == HTTPMethod.GET) {
                        this.requestType = RequestType.RETRIEVE_COUNT;
                    } else {
                        throw new ODataException(30030, new Object[]{"$count"});
                    }
                    break; // Done
                // $value after a function import that returns a primitive becomes
                // INVOKE_PRIM_VALUE whatever the verb, because the function-import visit has
                // already limited the verb. Anywhere else, POST and any other unlisted verb are
                // rejected.
                case VALUE:
                    if (this.requestType == RequestType.INVOKE_PRIM) {
                        this.requestType = RequestType.INVOKE_PRIM_VALUE;
                    } else {
                        switch (this.httpMethod) {
                            case GET:
                                this.requestType = RequestType.RETRIEVE_VALUE;
                                break;
                            case PUT:
                            case MERGE:
                            case PATCH:
                                this.requestType = RequestType.UPDATE_VALUE;
                                break;
                            case DELETE:
                                this.requestType = RequestType.DELETE_VALUE;
                                break;
                            default:
                                throw new ODataException(30092);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void visit(EntityPathSegment segment) throws ODataException {
            // After $links the segment names the link target. It is checked against the link
            // request type, and prevType stays LINKS. DELETE of a collection-valued link needs a
            // key, such as foo(1)/$links/moo(2); INSERT needs a collection target; a GET target
            // must have no key; UPDATE needs a single-valued target.
            if (this.prevType == PathSegmentType.LINKS) {
                switch (this.requestType) {
                    case DELETE_LINK:
                        if (segment.getType() == PathSegmentType.ENTITY_SET) {
                            if (segment.hasKeyPredicate()) {
                                // Case Delete Link foo<key>/$links/moo<key>
                            } else {
                                throw new ODataException(30046);
                            }
                        }
                        break;
                    case INSERT_LINK:
                        if (segment.getType() != PathSegmentType.ENTITY_SET) {
                            throw new ODataException(30056);
                        }
                        break;
                    case RETRIEVE_LINK:
                    case RETRIEVE_LINKS:
                        if (segment.hasKeyPredicate()) {
                            throw new ODataException(30058);
                        }
                        if (segment.getType() == PathSegmentType.ENTITY_SET) {
                            // Case Retrieve Links foo<key>/$links/moo
                            this.requestType = RequestType.RETRIEVE_LINKS;
                        } else {
                            // Case Retrieve Link foo<key>/$links/moo
                            this.requestType = RequestType.RETRIEVE_LINK;
                        }
                        break;
                    case UPDATE_LINK:
                        // Case Update Link foo<key>/$links/moo<key>
                        if (segment.getType() != PathSegmentType.ENTITY
                                && segment.getType() != PathSegmentType.ENTITY_0_1) {
                            throw new ODataException(30057);
                        }
                        break;
                }
            } else {
                // Outside $links only GET changes the type, following the shape of the latest
                // segment. GET /foo(1)/moo first yields RETRIEVE_ENTITY and then
                // RETRIEVE_ENTITY_SET if moo is a collection. Other verbs keep the constructor's
                // type so parseResourcePath can judge the final prevType.
                this.prevType = segment.getType();

                // Depending on the next segment, this is refined in the update,
                // delete,
                // insert and retrieve for properties and values.
                if (this.prevType == PathSegmentType.ENTITY) {
                    if (this.httpMethod == HTTPMethod.GET) {
                        this.requestType = RequestType.RETRIEVE_ENTITY;
                    }
                } else if (this.prevType == PathSegmentType.ENTITY_0_1) {
                    if (this.httpMethod == HTTPMethod.GET) {
                        this.requestType = RequestType.RETRIEVE_ENTITY_0_1;
                    }
                } else {
                    if (this.httpMethod == HTTPMethod.GET) {
                        this.requestType = RequestType.RETRIEVE_ENTITY_SET;
                    }
                }
            }
            // Runs for every entity segment, including a link target, so after the walk eSet is
            // the entity set of the last entity segment in the path.
            this.eSet = segment.getEntitySet();
        }

        @Override
        public void visit(FunctionImportPathSegment segment)
                throws ODataException {
            // The verb must match the function import's getUseGet flag. GET is allowed only when
            // the flag is true, POST only when it is false, and every other verb is refused with
            // METHOD_NOT_ALLOWED. The request type then follows the kind of return value; a
            // segment type not listed keeps the current type.
            this.prevType = segment.getType();
            this.functionImport = segment.getFunctionImport();
            switch (this.httpMethod) {
                case POST:
                    if (this.functionImport.getUseGet()) {
                        throw new ODataException(HttpStatus.METHOD_NOT_ALLOWED, 30171,
                                new Object[]{this.functionImport.getName()});
                    }
                    break;
                case GET:
                    if (!this.functionImport.getUseGet()) {
                        throw new ODataException(HttpStatus.METHOD_NOT_ALLOWED, 30171,
                                new Object[]{this.functionImport.getName()});
                    }
                    break;
                default:
                    throw new ODataException(HttpStatus.METHOD_NOT_ALLOWED, 30171,
                            new Object[]{this.functionImport.getName()});
            }
            switch (this.prevType) {
                case SERVICEOP:
                    this.requestType = RequestType.INVOKE;
                    break;
                case SERVICEOP_COL_CT:
                    this.requestType = RequestType.INVOKE_COL_CT;
                    break;
                case SERVICEOP_COL_PRIM:
                    this.requestType = RequestType.INVOKE_COL_PRIM;
                    break;
                case SERVICEOP_CT:
                    this.requestType = RequestType.INVOKE_CT;
                    break;
                case SERVICEOP_PRIM:
                    this.requestType = RequestType.INVOKE_PRIM;
                    break;
            }
        }

        @Override
        public void visit(PropertyPathSegment segment) throws ODataException {
            // DELETE sets the type to null on purpose. If no $value follows, parseResourcePath
            // rejects the request; DELETE foo(1)/bar/$value instead reaches the VALUE case and
            // becomes DELETE_VALUE. POST on a property is refused here.
            switch (this.httpMethod) {
                case GET:
                    this.requestType = RequestType.RETRIEVE_PROPERTY;
                    break;
                case PUT:
                case MERGE:
                case PATCH:
                    this.requestType = RequestType.UPDATE_PROPERTY;
                    break;
                case DELETE:
                    this.requestType = null;
                    break;
                default:
                    throw new ODataException(30099);
            }
            this.property = segment.getProperty();
            // Updating or deleting a key property is refused. The name is compared against the
            // keys of eSet, which the preceding entity segment set; PUT foo(1)/ID fails when ID is
            // one of foo's keys.
            if (this.requestType == RequestType.UPDATE_PROPERTY || this.requestType == null) {
                String name = this.property.getName();
                Iterator<String> iter = this.eSet.getEntityType().getKeysIterator();
                while (iter.hasNext()) {
                    if (name.equals(iter.next())) {
                        // We cannot update the key
                        throw new ODataException(30004);
                    }
                }
            }
        }
    }

    /**
     * Private, so ODataRequestBuilder.build is the only creator. defaultCharset is stored as the
     * response charset.
     */
    private ODataRequest(ODataVersion inputVersion, ODataVersion outputVersion,
            URIInfo uriInfo, ProducerConfig producerConfig,
            Format outputFormat, Format inputFormat, Integer top,
            Integer skip, boolean inlineCount, Property property,
            RequestType requestType, List<OProperty<?>> skipToken,
            RequestInfo base, ResourcePath resourcePath, Expression filter,
            String defaultCharset) {
        this.inputVersion = inputVersion;
        this.outputVersion = outputVersion;
        this.uriInfo = uriInfo;
        this.producerConfig = producerConfig;
        this.outputFormat = outputFormat;
        this.inputFormat = inputFormat;
        this.top = top;
        this.skip = skip;
        this.inlineCount = inlineCount;
        this.property = property;
        this.requestType = requestType;
        this.skipToken = skipToken;
        this.base = base;
        this.resourcePath = resourcePath;
        this.filter = filter;
        this.responseCharset = defaultCharset;
    }

    public String getResponseCharset() {
        return this.responseCharset;
    }

    public RequestType getRequestType() {
        return this.requestType;
    }

    /**
     * Read live from ProducerConfig on each call rather than copied when the request is built.
     */
    public int getMaxFeedSize() {
        return this.producerConfig.getMaxFeedSize();
    }

    public URIInfo getURIInfo() {
        return this.uriInfo;
    }

    public ResourcePath getResourcePath() {
        return this.resourcePath;
    }

    public Expression getFilter() {
        return this.filter;
    }

    /**
     * Returns null rather than an empty iterator when no $skiptoken was given, so callers must
     * check before iterating.
     */
    public Iterator<OProperty<?>> getSkipTokenIterator() {
        return this.skipToken == null ? null : this.skipToken.iterator();
    }

    public Integer getTop() {
        return this.top;
    }

    /**
     * The property comes from the visitor's property segment and is null for paths without one;
     * only request types that went through a property segment have a name to return.
     */
    public String getPropertyName() {
        return this.property.getName();
    }

    public Property getProperty() {
        return this.property;
    }

    public Integer getSkip() {
        return this.skip;
    }

    public boolean getInlineCount() {
        return this.inlineCount;
    }

    public RequestInfo getBaseRequestInfo() {
        return this.base;
    }

    /**
     * The base URI that URIInfo computed against the configured service root, returned in its
     * string form.
     */
    public String getServiceURLEncoded() {
        return uriInfo.getBaseUri().toString();
    }

    public ODataVersion getInputVersion() {
        return this.inputVersion;
    }

    public ODataVersion getOutputVersion() {
        return this.outputVersion;
    }

    public String getOutputVersionString() {
        return this.outputVersion.asString;
    }

    public Format getInputFormat() {
        return this.inputFormat;
    }

    public Format getOutputFormat() {
        return this.outputFormat;
    }

    /**
     * An absent header yields the default. Anything after the first ';' is dropped, so "2.0;foo"
     * is parsed as "2.0". A value that cannot be parsed, or one above CURRENT_ODATA_VERSION, is
     * rejected rather than lowered.
     */
    public static ODataVersion validateDataServiceVersionHeader(RequestWrapper requestWrapper,
            ODataVersion defaultVersion) throws ODataException {
        String val = requestWrapper.getHeader("DataServiceVersion");
        ODataVersion ret;
        if (val == null) {
            ret = defaultVersion;
        } else {
            // Ignore anything after the version number
            int pos = val.indexOf(";");
            if (pos != -1) {
                val = val.substring(0, pos);
            }
            try {
                ret = ODataVersion.parse(val);
            } catch (IllegalArgumentException e) {
                throw new ODataException(30045, new Object[]{val, "DataServiceVersion"});
            }
            if (ret.isGT(Constants.CURRENT_ODATA_VERSION)) {
                throw new ODataException(30143, new Object[]{val});
            }
        }
        return ret;
    }

    /**
     * Uses the same trimming and parsing as DataServiceVersion. A value below
     * MINIMUM_ODATA_VERSION is an error, but a value above CURRENT_ODATA_VERSION is capped instead
     * of rejected, so a client that asks for a higher maximum is answered at the current version.
     */
    public static ODataVersion validateMaxDataServiceVersionHeader(RequestWrapper requestWrapper,
            ODataVersion dataServiceVersion, ODataVersion defaultVersion) throws ODataException {
        String val = requestWrapper.getHeader("MaxDataServiceVersion");
        ODataVersion ret;
        if (val == null) {
            ret = defaultVersion;
        } else {
            // Ignore anything after the version number
            int pos = val.indexOf(";");
            if (pos != -1) {
                val = val.substring(0, pos);
            }
            try {
                ret = ODataVersion.parse(val);
            } catch (IllegalArgumentException e) {
                throw new ODataException(30045, new Object[]{val, "MaxDataServiceVersion"});
            }
            if (Constants.MINIMUM_ODATA_VERSION.isGT(ret)) {
                throw new ODataException(30044, new Object[]{val});
            }
            // Cap the requested maximum at the supported version
            if (ret.isGT(Constants.CURRENT_ODATA_VERSION)) {
                ret = Constants.CURRENT_ODATA_VERSION;
            }
        }
        return ret;
    }

    /**
     * The header is checked only when the DataServiceVersion is V3 or higher, and an absent header
     * is accepted. The minimum must not exceed the supported version or maxVersion;
     * MinDataServiceVersion 3.0 with a maximum of 2.0 fails.
     */
    public static void validateMinDataServiceVersionHeader(RequestWrapper requestWrapper,
            ODataVersion dataServiceVersion, ODataVersion maxVersion) throws ODataException {
        if (dataServiceVersion.isGE(ODataVersion.V3)) {
            String val = requestWrapper.getHeader("MinDataServiceVersion");
            if (val != null) {
                // Ignore anything after the version number
                int pos = val.indexOf(";");
                if (pos != -1) {
                    val = val.substring(0, pos);
                }
                ODataVersion minVersion;
                try {
                    minVersion = ODataVersion.parse(val);
                } catch (IllegalArgumentException e) {
                    throw new ODataException(30045, new Object[]{val, "MinDataServiceVersion"});
                }
                if (minVersion.isGT(Constants.CURRENT_ODATA_VERSION)) {
                    throw new ODataException(30044, new Object[]{minVersion.asString});
                }
                if (minVersion.isGT(maxVersion)) {
                    throw new ODataException(30140,
                            new Object[]{minVersion.asString, "MinDataServiceVersion", maxVersion.asString,
                            "MaxDataServiceVersion"});
                }
            }
        }
    }

    /**
     * Keeps no fields. Every step of build works on local variables, so one instance could build
     * any number of requests.
     */
    private static class ODataRequestBuilder {

        public ODataRequestBuilder() {
        }

        /**
         * The steps run in this order: URI parse, resource path, verb, path classification,
         * generated-key check, query-option checks, input format, output format, RequestInfo query
         * parsing, and skip-token conversion. Each later step relies on the request type or on
         * data an earlier step produced.
         */
        public ODataRequest build(ODataServlet servlet,
                RequestWrapper requestWrapper, ODataMetadata metadata,
                EdmDataServices edmDataServices, ProducerConfig producerConfig,
                ODataVersion inputVersion, ODataVersion outputVersion,
                String defaultCharset) throws ODataException {

            URIInfo uriInfo = null;

            ResourcePath resourcePath;

            HTTPMethod httpMethod;
            ParserVisitor visitor = null;

            Integer top = null;
            Integer skip = null;
            boolean inlineCount = false;
            Format inputFormat = null;
            Property property = null;
            Format outputFormat = null;
            List<String> skipToken = null;
            List<OProperty<?>> skipTokenVals = null;
            RequestInfo base = null;
            Expression filter = null;
            try {
                // An unsupported encoding is wrapped together with the servlet. Every other
                // failure, caught or not by the specific clauses, is turned into the same error
                // code carrying the exception message.
                uriInfo = new URIInfo(requestWrapper,
                        producerConfig.getServiceRoot());
            } catch (UnsupportedEncodingException e) {
                throw new ODataException(servlet, e);
            } catch (IOException e) {
                throw new ODataException(30055, new Object[]{e.getMessage()});
            } catch (UnresolvedException e) {
                throw new ODataException(30055, new Object[]{e.getMessage()});
            } catch (URISyntaxException e) {
                throw new ODataException(30055, new Object[]{e.getMessage()});
            } catch (Exception e) {
                throw new ODataException(30055, new Object[]{e.getMessage()});
            }
            resourcePath = ResourcePath.buildResourcePath(edmDataServices,
                    metadata, uriInfo.getResourcePath().iterator());

            // Passes the raw verb and the X-HTTP-METHOD header; getHttpMethod decides which of the
            // two wins.
            httpMethod = getHttpMethod(requestWrapper.getMethod(),
                    requestWrapper.getHeader("X-HTTP-METHOD"));
            visitor = new ParserVisitor(httpMethod);
            this.parseResourcePath(metadata, resourcePath, httpMethod, visitor);

            // The service document, $metadata and $batch address no entity set or function, so
            // base stays null for them, and later steps that use base are skipped.
            if (visitor.requestType != RequestType.RETRIEVE_SERVICE_DOC
                && visitor.requestType != RequestType.RETRIEVE_SERVICE_METADATA
                && visitor.requestType != RequestType.BATCH) {
                base = new RequestInfo(visitor.eSet, visitor.requestType,
                        visitor.functionImport);
            }

            // When the entity type's key is generated, every request that addresses one entity,
            // its properties, values or links is refused, and inserting gets a separate code.
            // Reading the whole set, counting and function invocation are not listed and therefore
            // pass.
            if (visitor.eSet != null) {
                if (visitor.eSet.getEntityType().getKeyIsGenerated()) {
                    switch (visitor.requestType) {
                        case DELETE_ENTITY:
                        case DELETE_LINK:
                        case DELETE_VALUE:
                        case INSERT_LINK:
                        case RETRIEVE_ENTITY:
                        case RETRIEVE_ENTITY_0_1:
                        case RETRIEVE_LINK:
                        case RETRIEVE_LINKS:
                        case RETRIEVE_PROPERTY:
                        case RETRIEVE_VALUE:
                        case UPDATE_ENTITY:
                        case UPDATE_LINK:
                        case UPDATE_PROPERTY:
                        case UPDATE_VALUE:
                            throw new ODataException(30150,
                                    new Object[]{visitor.eSet.getName()});
                        case INSERT_ENTITY:
                            throw new ODataException(30151,
                                    new Object[]{visitor.eSet.getName()});
                    }
                }
            }
            // Validate query parameters
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            if (visitor.functionImport != null) {
                for (String param : queryParams.keySet()) {
                    if (param.startsWith("$") && !param.equals("$format")) {
                        throw new ODataException(30165);
                    }
                }
            } else {
                // Names without "$" are removed so that the size checks below count system query
                // options only; foo(1)?x=1 with a PUT therefore passes the "no options" rule.
                for (Iterator<String> iter = queryParams.keySet().iterator(); iter.hasNext();) {
                    if (!iter.next().startsWith("$")) {
                        iter.remove();
                    }
                }
                // All options are parsed before the per-type rules, so a malformed value, such as
                // $top=abc, is reported even when the option would also be forbidden for this
                // type.
                top = this.getTop(queryParams);
                skip = this.getSkip(queryParams);
                inlineCount = this.getInlineCount(queryParams);
                skipToken = getSkipToken(queryParams);
                filter = this.getFilter(queryParams);

                switch (visitor.requestType) {
                    case BATCH:
                    case DELETE_ENTITY:
                    case DELETE_LINK:
                    case DELETE_VALUE:
                    case INSERT_LINK:
                    case RETRIEVE_SERVICE_METADATA:
                    case UPDATE_ENTITY:
                    case UPDATE_LINK:
                    case UPDATE_PROPERTY:
                    case UPDATE_VALUE:
                        // These types accept no system query options at all, not even $format.
                        if (queryParams.size() > 0) {
                            throw new ODataException(30022);
                        }
                        break;
                    case INSERT_ENTITY:
                    case RETRIEVE_LINK:
                    case RETRIEVE_PROPERTY:
                    case RETRIEVE_VALUE:
                    case RETRIEVE_SERVICE_DOC:
                        // These types accept $format and nothing else: one option is allowed only
                        // if it is $format.
                        if (queryParams.size() > 1
                            || (queryParams.size() == 1 && queryParams.getFirst("$format") == null)) {
                            throw new ODataException(30021);
                        }
                        break;
                    case RETRIEVE_LINKS:
                        if (queryParams.getFirst("$expand") != null) {
                            throw new ODataException(30023, new Object[]{"$expand"});
                        }
                        if (queryParams.getFirst("$select") != null) {
                            throw new ODataException(30023, new Object[]{"$select"});
                        }
                        break;
                    case RETRIEVE_COUNT:
                        // Accepted query params: $filter and $format
                        if (queryParams.size() > 2 || (queryParams.size() == 1 && filter == null && queryParams.getFirst("$format") == null) || (queryParams.size() == 2 && !(filter != null && queryParams.getFirst("$format") != null))) {
                            throw new ODataException(30024);
                        }
                        break;
                    // A single entity cannot be paged. The switch has no default, so types not
                    // listed, such as RETRIEVE_ENTITY_SET, accept every system option here.
                    case RETRIEVE_ENTITY:
                    case RETRIEVE_ENTITY_0_1:
                        if (inlineCount) {
                            throw new ODataException(30020, new Object[]{"$inlinecount"});
                        }
                        if (top != null) {
                            throw new ODataException(30020, new Object[]{"$top"});
                        }
                        if (skip != null) {
                            throw new ODataException(30020, new Object[]{"$skip"});
                        }
                        if (skipToken != null) {
                            throw new ODataException(30020, new Object[]{"$skiptoken"});
                        }
                }
            }

            inputFormat = validateInputFormat(requestWrapper, visitor.requestType);
            // Chooses the property whose EDM type decides whether a value is binary: the property
            // segment for RETRIEVE_VALUE, or the function's return value for INVOKE_PRIM_VALUE. It
            // stays null otherwise, and validateOutputFormat reads it only for these two types.
            switch (visitor.requestType) {
                case RETRIEVE_VALUE:
                    property = visitor.property;
                    break;
                case INVOKE_PRIM_VALUE:
                    property = visitor.functionImport.getReturnValue();
                    break;
            }
            outputFormat = validateOutputFormat(requestWrapper, queryParams,
                    visitor.requestType, property);

            // Parse the remaining query options
            if (base != null && visitor.functionImport == null) {
                base.parseQueryOptions(uriInfo);
            }

            // Make sure $skipToken is consistent with ordering
            if (skipToken != null) {
                skipTokenVals = validateSkipToken(skipToken,
                        visitor.eSet.getEntityType(), base);
                if (skip != null) {
                    throw new ODataException(30072, new Object[]{"$skiptoken", "$skip"});
                }
            }

            // visitor.property is passed here, not the local property, so for INVOKE_PRIM_VALUE
            // getProperty returns null even though the return value was used to choose the output
            // format.
            return new ODataRequest(inputVersion, outputVersion, uriInfo,
                    producerConfig, outputFormat, inputFormat, top, skip,
                    inlineCount, visitor.property, visitor.requestType, skipTokenVals, base, resourcePath, filter,
                    defaultCharset);
        }

        /**
         * An empty path is the service document, which only GET may fetch. Otherwise every segment
         * is visited in order and the verb's seed type is checked against the final segment:
         * insert must end at an entity set, delete and update at a single entity. DELETE /foo ends
         * at ENTITY_SET and fails. A null type comes only from DELETE on a property.
         */
        private void parseResourcePath(ODataMetadata metadata, ResourcePath path, HTTPMethod httpMethod, ParserVisitor visitor)
                throws ODataException {
            // Figure out what the request type is from the resource path.
            Iterator<ResourcePathSegment> iter = path.iterator();

            if (iter.hasNext()) {
                while (iter.hasNext()) {
                    ResourcePathSegment segment = iter.next();
                    segment.accept(visitor);
                }

                if (visitor.requestType == null) {
                    switch (httpMethod) {
                        case POST:
                            throw new ODataException(30039, new Object[]{"POST"});

                        case GET:
                            throw new ODataException(30039, new Object[]{"GET"});

                        case PUT:
                            throw new ODataException(30039, new Object[]{"PUT"});

                        case MERGE:
                            throw new ODataException(30039, new Object[]{"MERGE"});

                        case DELETE:
                            throw new ODataException(30039, new Object[]{"DELETE"});

                        case PATCH:
                            throw new ODataException(30039, new Object[]{"PATCH"});
                    }
                } else {
                    switch (visitor.requestType) {
                        case INSERT_ENTITY:
                            if (visitor.prevType == PathSegmentType.ENTITY_SET) {
                                // Case Insert Entity /foo
                            } else {
                                throw new ODataException(30039, new Object[]{"POST"});
                            }
                            break;

                        case DELETE_ENTITY:
                            if (visitor.prevType == PathSegmentType.ENTITY
                                    || visitor.prevType == PathSegmentType.ENTITY_0_1) {
                                // Case Delete Entity /foo<key>
                            } else {
                                throw new ODataException(30039, new Object[]{"DELETE"});
                            }
                            break;

                        case UPDATE_ENTITY:
                            if (visitor.prevType == PathSegmentType.ENTITY
                                    || visitor.prevType == PathSegmentType.ENTITY_0_1) {
                                // Case Update Entity /foo<key>
                            } else {
                                throw new ODataException(30039, new Object[]{"PUT/MERGE/PATCH"});
                            }
                            break;
                    }
                }
            } else {
                if (httpMethod != HTTPMethod.GET) {
                    throw new ODataException(30025);
                } else {
                    visitor.requestType = RequestType.RETRIEVE_SERVICE_DOC;
                }
            }
        }

        /**
         * The number of token values must equal the number of order-by items. Each value is then
         * parsed with the EDM type of the order-by property at the same position; with
         * $orderby=Name,ID the first value is parsed as Name's type and the second as ID's. The
         * result keeps that order.
         */
        private List<OProperty<?>> validateSkipToken(List<String> skipTokenVals, EntityType entityType, RequestInfo base) throws ODataException {
            List<OProperty<?>> ret = null;
            OProperty<?> prop = null;
            OrderByItem orderBy = null;
            URLTypeParser parser = URLTypeParser.getInstance();

            if (skipTokenVals != null) {
                if (skipTokenVals.size() != base.getNumOrderByItems()) {
                    throw new ODataException(30040);
                }
                ret = new LinkedList<OProperty<?>>();
                Iterator<OrderByItem> orderByIter = base.getOrderByIterator();
                Iterator<String> skipTokenIter = skipTokenVals.iterator();
                while (skipTokenIter.hasNext()) {
                    orderBy = orderByIter.next();
                    prop = parser.parseSimple(orderBy.getName(), entityType.getProperty(orderBy.getName()).getEdmType().toString(), skipTokenIter.next());
                    ret.add(prop);
                }
            }

            return ret;
        }

        /**
         * For example, POST with X-HTTP-METHOD: merge becomes MERGE, while PUT with the same
         * header stays PUT. A null result reaches ParserVisitor unchanged.
         */
        private HTTPMethod getHttpMethod(String httpMethod,
                String xHttpMethodVal) {
            HTTPMethod method = null;
            // X-HTTP-METHOD is honoured only on POST and is compared case-insensitively. The
            // request verb itself must match exactly. HEAD is served like GET. Any other verb
            // yields null.
            if ("GET".equals(httpMethod) || "HEAD".equals(httpMethod)) {
                method = HTTPMethod.GET;
            } else if ("POST".equals(httpMethod)) {
                if ("MERGE".equalsIgnoreCase(xHttpMethodVal)) {
                    method = HTTPMethod.MERGE;
                } else if ("PATCH".equalsIgnoreCase(xHttpMethodVal)) {
                    method = HTTPMethod.PATCH;
                } else if ("PUT".equalsIgnoreCase(xHttpMethodVal)) {
                    method = HTTPMethod.PUT;
                } else if ("DELETE".equalsIgnoreCase(xHttpMethodVal)) {
                    method = HTTPMethod.DELETE;
                } else {
                    method = HTTPMethod.POST;
                }
            } else if ("PUT".equals(httpMethod)) {
                method = HTTPMethod.PUT;
            } else if ("MERGE".equals(httpMethod)) {
                method = HTTPMethod.MERGE;
            } else if ("PATCH".equals(httpMethod)) {
                method = HTTPMethod.PATCH;
            } else if ("DELETE".equals(httpMethod)) {
                method = HTTPMethod.DELETE;
            }
            return method;
        }

        /**
         * Integer.valueOf rejects non-numeric text and values beyond the int range with
         * NumberFormatException, which is mapped to the same error as a negative value; "-1",
         * "abc" and "9999999999" all fail.
         */
        private Integer getTop(MultivaluedMap<String, String> queryParameters)
                throws ODataException {
            Integer ret = null;
            String val = queryParameters.getFirst("$top");
            if (val == null) {
                ret = null;
            } else {
                try {
                    ret = Integer.valueOf(val);
                    if (ret.intValue() < 0) {
                        throw new ODataException(30042, new Object[]{"$top", val});
                    }
                } catch (NumberFormatException e) {
                    throw new ODataException(30042, new Object[]{"$top", val});
                }
            }
            return ret;
        }

        /**
         * Uses the same rules as getTop: absent gives null, and negative, non-numeric or
         * out-of-range values are rejected.
         */
        private Integer getSkip(MultivaluedMap<String, String> queryParameters)
                throws ODataException {
            Integer ret = null;
            String val = queryParameters.getFirst("$skip");
            if (val == null) {
                ret = null;
            } else {
                try {
                    ret = Integer.valueOf(val);
                    if (ret.intValue() < 0) {
                        throw new ODataException(30042, new Object[]{"$skip", val});
                    }
                } catch (NumberFormatException e) {
                    throw new ODataException(30042, new Object[]{"$skip", val});
                }
            }
            return ret;
        }

        /**
         * The match is exact and case-sensitive: "allpages" gives true, "none" or absence gives
         * false, and anything else, including "AllPages", is an error.
         */
        private boolean getInlineCount(
                MultivaluedMap<String, String> queryParameters)
                throws ODataException {
            boolean ret = false;
            String val = queryParameters.getFirst("$inlinecount");
            if (val == null) {
                ret = false;
            } else {
                if ("allpages".equals(val)) {
                    ret = true;
                } else if ("none".equals(val)) {
                    ret = false;
                } else {
                    throw new ODataException(30042, new Object[]{"$inlinecount", val});
                }
            }
            return ret;
        }

        /**
         * Content-Type is matched by substring against each Format's string form, so parameters
         * such as a charset do not stop a match. UPDATE_VALUE accepts only plain text when the
         * header is given. Property and link updates default to XML, and everything else defaults
         * to ATOM unless JSON is found.
         */
        private Format validateInputFormat(RequestWrapper requestWrapper,
                RequestType requestType) throws ODataException {
            Format inputFormat = null;
            String contentTypeProduced = requestWrapper.getHeader("Content-Type");

            // Verify the supplied input format
            if (requestType == RequestType.UPDATE_VALUE) {
                if (null != contentTypeProduced && !contentTypeProduced.contains(Format.PLAIN.toString())) {
                    throw new ODataException(30094);
                }
                // We just ignore what was specified and return plain
                inputFormat = Format.PLAIN;
            } else if (requestType == RequestType.UPDATE_PROPERTY
                    || requestType == RequestType.INSERT_LINK
                    || requestType == RequestType.UPDATE_LINK) {
                if (null != contentTypeProduced && contentTypeProduced.contains(Format.JSON.toString())) {
                    inputFormat = Format.JSON;
                } else {
                    inputFormat = Format.XML;
                }
            } else if (null != contentTypeProduced && contentTypeProduced.contains(Format.JSON.toString())) {
                inputFormat = Format.JSON;
            } else {
                inputFormat = Format.ATOM;
            }

            return inputFormat;
        }

        /**
         * $format must be one of the listed exact strings. NONE or ALL then means the format is
         * negotiated from Accept against the type's acceptable set, with NOT_ACCEPTABLE when
         * nothing matches. An explicit format outside the type's allowed formats is an error.
         * Types that send no body are forced to NONE whatever was requested.
         */
        private Format validateOutputFormat(RequestWrapper requestWrapper,
                MultivaluedMap<String, String> queryParameters,
                RequestType requestType, Property property)
                throws ODataException {
            Format outputFormat = null;
            String accept = requestWrapper.getHeader("Accept");
            String received = queryParameters.getFirst("$format");
            outputFormat = Format.NONE;

            if (received != null) {
                if (received.equals("xml") || received.equals("application/xml")) {
                    outputFormat = Format.XML;
                } else if (received.equals("atom") || received.equals("application/atom+xml")) {
                    outputFormat = Format.ATOM;
                } else if (received.equals("json") || received.equals("application/json")) {
                    outputFormat = Format.JSON;
                } else if (received.equals("application/octet-stream")) {
                    outputFormat = Format.OCTET;
                } else if (received.equals("*/*")) {
                    outputFormat = Format.ALL;
                } else {
                    throw new ODataException(30042, new Object[]{"$format", received});
                }
            }

            // Resolve the output format allowed for the request type
            switch (requestType) {
                case INSERT_ENTITY:
                case RETRIEVE_ENTITY:
                case RETRIEVE_ENTITY_0_1:
                case RETRIEVE_ENTITY_SET:
                case INVOKE_COL_CT:
                case INVOKE_CT:
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = CharsetUtil.getResponseFormat(accept,
                                ACCEPTABLE_FORMATS_ENTITY, Format.ATOM);
                        if (outputFormat == null) {
                            throw new ODataException(
                                    HttpStatus.NOT_ACCEPTABLE, 30043, new Object[0]);
                        }
                    } else if (outputFormat != Format.ATOM
                            && outputFormat != Format.JSON) {
                        throw new ODataException(30043);
                    }
                    break;

                case UPDATE_ENTITY:
                case UPDATE_VALUE:
                case UPDATE_PROPERTY:
                case UPDATE_LINK:
                case DELETE_LINK:
                case DELETE_ENTITY:
                case DELETE_VALUE:
                case INSERT_LINK:
                case INVOKE:
                    outputFormat = Format.NONE;
                    break;
                case RETRIEVE_LINK:
                case RETRIEVE_LINKS:
                case RETRIEVE_PROPERTY:
                case INVOKE_COL_PRIM:
                case INVOKE_PRIM:
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = CharsetUtil.getResponseFormat(accept,
                                ACCEPTABLE_FORMATS_LINKS, Format.XML);
                        if (outputFormat == null) {
                            throw new ODataException(
                                    HttpStatus.NOT_ACCEPTABLE, 30043, new Object[0]);
                        }
                    } else if (outputFormat != Format.XML
                            && outputFormat != Format.JSON) {
                        throw new ODataException(30043);
                    }
                    break;
                case INVOKE_PRIM_VALUE:
                    // fall through
                case RETRIEVE_VALUE:
                    // Binary values can only be served as octet streams; any other value is plain
                    // text, so $format=json on a string $value fails.
                    if (property.getEdmType() == EdmType.EDM_BINARY) {
                        if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                            outputFormat = CharsetUtil.getResponseFormat(accept,
                                    ACCEPTABLE_FORMATS_BINARY_VALUE,
                                    Format.OCTET);
                            if (outputFormat == null) {
                                throw new ODataException(
                                        HttpStatus.NOT_ACCEPTABLE, 30043, new Object[0]);
                            }
                        } else if (outputFormat != Format.OCTET) {
                            throw new ODataException(30043);
                        }
                    } else if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = Format.PLAIN;
                    } else if (outputFormat != Format.PLAIN) {
                        throw new ODataException(30043);
                    }
                    break;
                case BATCH:
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = Format.MULTIPART;
                    } else {
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_COUNT:
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = Format.PLAIN;
                    } else if (outputFormat != Format.PLAIN) {
                        throw new ODataException(30043);
                    }
                    break;
                // An explicit atom is promoted to the service-document flavour of ATOM, while
                // explicit xml and json are kept.
                case RETRIEVE_SERVICE_DOC:
                    // ATOMSVC
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = CharsetUtil.getResponseFormat(accept, ACCEPTABLE_FORMATS_SVC_DOC, Format.ATOM_SVC);
                        if (outputFormat == null) {
                            throw new ODataException(
                                    HttpStatus.NOT_ACCEPTABLE, 30043, new Object[0]);
                        }
                    } else if (outputFormat == Format.ATOM) {
                        outputFormat = Format.ATOM_SVC;
                    } else if (outputFormat == Format.XML
                            || outputFormat == Format.JSON) {
                        // XML and JSON are kept as requested
                    } else {
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_SERVICE_METADATA:
                    if (outputFormat == Format.NONE || outputFormat == Format.ALL) {
                        outputFormat = Format.XML;
                    } else if (outputFormat != Format.XML) {
                        throw new ODataException(30043);
                    }
                    break;
            }

            return outputFormat;
        }

        /**
         * Splits the raw token on commas with ODataStringUtil.tokenize and copies the pieces into
         * a list sized to the token count. validateSkipToken later pairs them with the order-by
         * items by position.
         */
        private List<String> getSkipToken(
                MultivaluedMap<String, String> queryParameters) {
            List<String> ret = null;
            List<String> tmp;
            String val = queryParameters.getFirst("$skiptoken");
            if (val != null) {
                tmp = ODataStringUtil.tokenize(val, ",");
                ret = new ArrayList<String>(tmp.size());
                for (String it : tmp) {
                    ret.add(it);
                }
            }
            return ret;
        }

        /**
         * The $filter text is lexed and parsed into an Expression tree, and any ODataException
         * from the parser propagates to build. An absent $filter yields null, which the
         * RETRIEVE_COUNT rule relies on.
         */
        private Expression getFilter(MultivaluedMap<String, String> queryParams)
                throws ODataException {
            Expression ret = null;
            String val = null;

            val = queryParams.getFirst("$filter");
            if (val != null) {
                ret = new ODataParser(new ODataLexer(new StringReader(val)))
                        .parse();
            }
            return ret;
        }
    }
}
