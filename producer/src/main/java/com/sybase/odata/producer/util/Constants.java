/*
 * Holds the producer's shared constants: header names, query options, configuration keys with
 * their defaults and limits, MIME types, and size limits. Some values are built from others when
 * the class is initialized. DEFAULT_CONTAINER is DEFAULT_NAMESPACE with "_Container" appended.
 * AC_ALLOWED_HEADERS is the header names joined by commas with no spaces.
 * HTTP_CHARSET_PARAMETER_LENGTH is 8, IDENTIFIER_MAX_LENGTH is 511 - 32 = 479, and NEWLINE is read
 * from the line.separator system property of the running JVM. The private constructor prevents
 * instances, and MAX_LENGTH_STRING is the one field that is not final, so its value is shared by
 * all users of the class.
 */
package com.sybase.odata.producer.util;

import java.util.regex.Pattern;

import org.pellara.core.ODataVersion;

/**
 * This class is a collection of constants used by the ODataProducers classes.
 * All fields are class variables and are declared final.
 * 
 */
public class Constants {
    /** Producer product version number. See {@link #FULL_VERSION}. */
    public static final int PRODUCT_VERSION = 17;

    /** Producer version number as a string. */
    public static final String FULL_VERSION = "17.0.10.6175";

    /** The product display name. **/
    public static final String PRODUCT_NAME = "OData Producer";

    /**
     * The default namespace used by the implementation, which can be overridden
     * by the calling program.
     */
    public static final String DEFAULT_NAMESPACE = "SAPSQLOData";

    /**
     * The default container name used by the implementation, which can be
     * overridden by the calling program.
     */
    public static final String DEFAULT_CONTAINER = DEFAULT_NAMESPACE + "_Container";

    /** The version of OData that is currently implemented by PellaRa */
    public static final ODataVersion CURRENT_ODATA_VERSION = ODataVersion.V2;

    /** The minimum version of OData that may be implemented by PellaRa */
    public static final ODataVersion MINIMUM_ODATA_VERSION = ODataVersion.V2;

    /** The UTF-8 constant string. */
    public static final String UTF8 = "UTF-8";

    /** The default character encoding for the OData Producer. **/
    public static final String PRODUCER_DEFAULT_CHARSET = UTF8;

    /** The identity character encoding is set when no encoding header is sent. **/
    public static final String IDENTITY_ENCODING = "identity";

    /** GZIP encoding may be used for this value of the Content-Encoding header. * */
    public static final String GZIP_ENCODING = "gzip";

    /** DEFLATE encoding may be used for this value of the Content-Encoding header. * */
    public static final String DEFLATE_ENCODING = "deflate";

    /**
     * If a zipped encoding is accepted and none was demanded then use this
     * encoding to encode the results.
     */
    public static final String PRODUCER_PREFERRED_ENCODING = GZIP_ENCODING;

    /** The HTTP Data Service Version header */
    public static final String HTTP_DATA_SERVICE_VERSION = "DataServiceVersion";

    /** The HTTP Max Data Service Version header **/
    public static final String HTTP_MAX_DATA_SERVICE_VERSION = "MaxDataServiceVersion";

    /** The HTTP Min Data Service Version header **/
    public static final String HTTP_MIN_DATA_SERVICE_VERSION = "MinDataServiceVersion";

    /** The HTTP Header field content-transfer-encoding. */
    public static final String HTTP_CONTENT_TRANS_ENC = "Content-Transfer-Encoding";

    /** The HTTP Header field Content-ID. */
    public static final String HTTP_CONTENT_ID = "Content-ID";

    /** The HTTP X-METHOD header */
    public static final String HTTP_XMETHOD = "X-HTTP-METHOD";

    /** The HTTP no cache header value */
    public static final String HTTP_NO_CACHE = "no-cache";

    /** The HTTP referer header */
    public static final String HTTP_REFERER = "Referer";

    /** The HTTP application/http content type */
    public static final String HTTP_APPLICATION_HTTP = "application/http";

    /** The HTTP User-Agent header */
    public static final String HTTP_USER_AGENT = "User-Agent";

    /** The HTTP Content-Type header */
    public static final String HTTP_CONTENT_TYPE = "Content-Type";

    /** The HTTP Content-Encoding header **/
    public static final String HTTP_CONTENT_ENCODING = "Content-Encoding";

    /** The HTTP Location header **/
    public static final String HTTP_LOCATION = "Location";

    /** The HTTP Cache-Control header **/
    public static final String HTTP_CACHE_CONTROL = "Cache-Control";

    /** The HTTP Authorization header **/
    public static final String HTTP_AUTHORIZATION = "Authorization";

    /** The HTTP WWW-Authenticate header **/
    public static final String HTTP_WWW_AUTHENTICATE = "WWW-Authenticate";

    /** The HTTP Accept header **/
    public static final String HTTP_ACCEPT = "Accept";

    /**
     * The HTTP Accept-Charset header
     */
    public static final String HTTP_ACCEPT_CHARSET = "Accept-Charset";

    /** The HTTP Accept-Encoding header */
    public static final String HTTP_ACCEPT_ENCODING = "Accept-Encoding";

    /** The HTTP ETag header */
    public static final String HTTP_ETAG = "ETag";

    /** The HTTP If-Match header **/
    public static final String HTTP_IF_MATCH = "If-Match";

    /** The HTTP If-None-Match header **/
    public static final String HTTP_IF_NONE_MATCH = "If-None-Match";

    /** The MIME type for a multipart mixed batch */
    public static final String MULTIPART_MIXED = "multipart/mixed";

    /** The HTTP RepeatabilityCreation header */
    public static final String HTTP_REPEATABILITY_CREATION = "RepeatabilityCreation";

    /** The HTTP RequestID header */
    public static final String HTTP_REQUEST_ID = "RequestID";

    /** The HTTP RepeatabilityResult header */
    public static final String HTTP_REPEATABILITY_RESULT = "RepeatabilityResult";

    /** The HTTP RepeatabilityResult rejected value */
    public static final String HTTP_REPEATABILITY_REJECTED = "rejected";

    /** The HTTP RepeatabilityResult unsupported value */
    public static final String HTTP_REPEATABILITY_UNSUPPORTED = "unsupported";

    /** The HTTP RepeatabilityResult accepted value */
    public static final String HTTP_REPEATABILITY_ACCEPTED = "accepted";

    /** The HTTP X-CSRF-Token header */
    public static final String HTTP_X_CSRF_TOKEN = "X-CSRF-Token";

    /** The HTTP X-CSRF-Token Fetch value */
    public static final String HTTP_X_CSRF_FETCH = "Fetch";

    /** The HTTP Set-Cookie header */
    public static final String HTTP_SET_COOKIE = "Set-Cookie";

    /** The HTTP X-CSRF-Token required value */
    public static final String HTTP_X_CSRF_REQUIRED = "required";

    /** The HTTPS scheme */
    public static final String HTTPS_SCHEME = "HTTPS";

    /**
     * The HTTP Origin header. Typically containing the host name and an
     * optional port number. Null or "null" unless HTTP Access control is being
     * used.
     */
    public static final String HTTP_ORIGIN = "Origin";

    /**
     * The string of allowed headers sent by the producer in response to an
     * OPTIONS request used for Access Control checking when using HTTP access
     * control
     */
    public static final String AC_ALLOWED_HEADERS = String.join(",", HTTP_ACCEPT,
            HTTP_ACCEPT_CHARSET, HTTP_ACCEPT_ENCODING, HTTP_AUTHORIZATION,
            HTTP_CONTENT_ENCODING, HTTP_CONTENT_ID,
            HTTP_CONTENT_TRANS_ENC, HTTP_CONTENT_TYPE,
            HTTP_DATA_SERVICE_VERSION, HTTP_IF_MATCH, HTTP_IF_NONE_MATCH,
            HTTP_MAX_DATA_SERVICE_VERSION, HTTP_MIN_DATA_SERVICE_VERSION,
            HTTP_ORIGIN, HTTP_REPEATABILITY_CREATION, HTTP_REQUEST_ID,
            HTTP_USER_AGENT, HTTP_X_CSRF_TOKEN, HTTP_XMETHOD);

    /** The HTTP GET Method */
    public static final String HTTP_GET = "GET";

    /** The HTTP POST Method */
    public static final String HTTP_POST = "POST";

    /** The HTTP PUT Method */
    public static final String HTTP_PUT = "PUT";

    /** The HTTP MERGE Method */
    public static final String HTTP_MERGE = "MERGE";

    /** The HTTP PATCH Method */
    public static final String HTTP_PATCH = "PATCH";

    /** The HTTP DELETE Method */
    public static final String HTTP_DELETE = "DELETE";

    /** The HTTP HEAD Method */
    public static final String HTTP_HEAD = "HEAD";

    /**
     * The regex used to configure the HTTP methods that the OData Producer will
     * honor and those that it will deny.
     */
    public static final String ALLOWED_SINGLE_METHOD_REGX = "((" + HTTP_GET + ")|("
            + HTTP_POST + ")|(" + HTTP_PUT + ")|(" + HTTP_MERGE + ")|("
            + HTTP_PATCH + ")|(" + HTTP_DELETE + ")|(" + HTTP_HEAD + "))";

    /**
     * Checks a whole configured method list: \A and \z anchor the match to the entire input, so a
     * partial match is never accepted. Methods are separated by a single comma with no spaces.
     * Matching is case-sensitive. For example, "GET,POST,DELETE" matches, while "GET, POST"
     * (space), "get" (lower case), "GET," (trailing comma) and the empty string do not. Repeated
     * entries such as "GET,GET" still match, because the pattern only checks each element, not
     * uniqueness.
     */
    public static final Pattern ALLOWED_METHOD_REGX = Pattern.compile("\\A"
            + ALLOWED_SINGLE_METHOD_REGX + "(," + ALLOWED_SINGLE_METHOD_REGX + ")*" + "\\z");

    /** Prefix for related link relations. */
    public static final String LINK_REL_REFERENCE = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

    /** The $select System Query Option. */
    public static final String SELECT = "$select";

    /** The $expand System Query Option. */
    public static final String EXPAND = "$expand";

    /** The $orderby System Query Option. */
    public static final String ORDER_BY = "$orderby";

    /** Used in $select and $expand to specify all properties/navigations. */
    public static final String STAR = "*";

    /**
     * In order by system query option, specifies ascending order; this is the
     * default.
     */
    public static final String ASC = "asc";

    /**
     * In order by system query option, specifies descending order.
     */
    public static final String DESC = "desc";

    /**
     * The word null as text, kept separate from a Java null reference. An Origin header, for
     * example, can carry this literal text when access control is not in use. A case-sensitive
     * comparison matches only this lower-case spelling.
     */
    public static final String NULL = "null";

    /** The $top System Query Option. */
    public static final String TOP = "$top";

    /** The $skip System Query Option. */
    public static final String SKIP = "$skip";

    /** The $skiptoken System Query Option. */
    public static final String SKIP_TOKEN = "$skiptoken";

    /** The $format System Query Option. */
    public static final String FORMAT = "$format";

    /** The $inlinecount System Query Option. */
    public static final String INLINE_COUNT = "$inlinecount";

    /** The $filter System Query Option. */
    public static final String FILTER = "$filter";

    /** The $count System Query Option and Path Option */
    public static final String COUNT = "$count";

    /** The $value Path Option */
    public static final String VALUE = "$value";

    /** The $metadata Specifier */
    public static final String METADATA = "$metadata";

    /** The $batch specifier */
    public static final String BATCH = "$batch";

    /** The $links path option specifier */
    public static final String LINKS = "$links";

    /** The /$sap_admin path */
    public static final String SAP_ADMIN = "/$sap_admin";

    /**
     * The w3c expected query parameter value for the requested inline count.
     * All pages is the default
     */
    public static final String ALL_PAGES = "allpages";

    /** The w3c expected query parameter value for the inline count. */
    public static final String NONE = "none";

    /** The true constant string. */
    public static final String TRUE = "true";

    /** The W3C expected value for boolean 1 */
    public static final String TRUE_NUM = "1";

    /** The false constant string. */
    public static final String FALSE = "false";

    /** The W3C expected value for boolean 0 */
    public static final String FALSE_NUM = "0";

    /** The configuration file's "true" constant string. */
    public static final String CONF_TRUE = "true";

    /** The configuration file's "false" constant string. */
    public static final String CONF_FALSE = "false";

    /** The configuration initialization parameter. */
    public static final String CONF_INIT_PARAM = "odataConfigFile";

    /**
     * The configuration initialization parameter containing the configuration
     * file string.
     */
    public static final String CONF_INIT_STRING_PARAM = "odataConfigString";

    /**
     * The initialization parameter containing a unique name of the producer
     * Servlet instance within this J2EE application.
     */
    public static final String CONF_INIT_NAME_PARAM = "odataProducerName";

    /** Log file configuration parameter. */
    public static final String CONF_LOG_FILE = "LogFile";

    /** Append to log file configuration "AppendToLogFile" parameter. */
    public static final String CONF_APPEND_TO_LOG_FILE = "AppendToLogFile";

    /** Error log file verbosity configuration parameter. */
    public static final String CONF_LOG_VERBOSITY = "LogVerbosity";

    /** The error logging ERROR level. */
    public static final String CONF_LOG_ERROR = "1";

    /** The error logging INFO level. */
    public static final String CONF_LOG_INFO = "2";

    /** The error logging REQUEST level. */
    public static final String CONF_LOG_REQUEST = "3";

    /** The error logging DEBUG level. */
    public static final String CONF_LOG_DEBUG = "4";

    /**
     * The producer can be operated in an "unauthenticated" mode whereby it will
     * accept all HTTP requests and will roughly treat them as if it had logged
     * in to the database as "dba"; typical SQL permission checks still apply.
     * If the resulting roles include sa_role, then extensions can be
     * called. If the authentication is "database", then the OData Producer will
     * perform BASIC authentication demands and will verify HTTP requests using
     * the database connections from the pool. If "database" authentication is
     * specified then the connection pool will be used to verify database
     * credentials.
     */
    public static final String CONF_AUTHENTICATION = "Authentication";

    /** No authentication. */
    public static final String CONF_AUTH_NONE = "none";

    /** Database based authentication. */
    public static final String CONF_AUTH_DB = "database";

    /** The database connection URL. */
    public static final String CONF_CONN_STR = "DbConnectionString";

    /**
     * This parameter sets the default number of collection items in a feed
     * result. The URL's $top and $skip query parameters can further reduce the
     * result and so can the specifications of the client. The absolute limit is
     * 1,000,000.
     */
    public static final String CONF_MAX_FEED_SIZE = "PageSize";

    /**
     * The default value of the CONF_MAX_FEED_SIZE property.
     */
    public static final String CONF_MAX_FEED_SIZE_DEFAULT = "100";

    /**
     * This is the maximum maximum feed size.
     */
    public static final int CONF_MAX_MAX_FEED_SIZE = 1000000;

    /** This configuration parameter sets the database connection pool maximum. */
    public static final String CONF_MAX_POOL_SIZE = "ConnectionPoolMaximum";

    /**
     * This configuration parameter sets the property database connection pool
     * maximum.
     */
    public static final String CONF_PROPERTY_MAX_CONNECTIONS = "PropertyMaxConnections";

    /**
     * For properties as Named Resource Streams, the number of Named Resource
     * connections is the producer connections divided by this number rounded up
     * for the number concurrent connections.
     */
    public static final int CONF_MAX_POOL_DIVISOR = 2;

    /**
     * The number of seconds that constitutes the length of time that clients
     * can revisit the server without having to re-send their security
     * credentials.
     */
    public static final String CONF_CONN_AUTH_EXPIRY = "ConnectionAuthExpiry";

    /**
     * The default connection authentication expiry period in seconds. The value
     * is 5 minutes.
     */
    public static final int CONF_CONN_AUTH_EXPIRY_DEFAULT = 60 * 5;

    /**
     * The maximum connection authentication expiry period in seconds. The value
     * is 1 day.
     */
    public static final int CONF_CONN_AUTH_EXPIRY_MAX = 60 * 60 * 24;

    /**
     * The service root is the alias for the Servlet that is shared by all
     * PellaRa services implemented by the Servlet. For example, if the servlet
     * URL was foo.com/x/y/service then the default root would be /service and
     * OData 4J responds to foo.com/x/y/service/$metadata and
     * foo.com/x/y/service/orders, etc.
     */
    public static final String CONF_SERVICE_ROOT = "ServiceRoot";

    /** The default ODataServlet ServiceRoot. */
    public static final String CONF_SERVICE_ROOT_DEFAULT = "/odata";

    /**
     * The producer can work in a "read only" mode when operating with
     * production databases over whose schemas it does not have full control.
     * This allows a fixed service document and $metadata to be used. Also any
     * attempts to change any data or meta data will result in considerably more
     * efficient processing.
     */
    public static final String CONF_READONLY = "ReadOnly";

    /**
     * If the configuration file specifies a SecureOnly parameter then the
     * producer logs the message as a security message if an attempt is made to
     * access the service with any scheme other than HTTPS. If the value is
     * "true", then insecure access is denied and an HTTP
     * SC_INTERNAL_SERVER_ERROR (500) is returned.
     */
    public static final String CONF_SECURE_ONLY = "SecureOnly";

    /** Do not require a secure service by default. */
    public static final String CONF_SECURE_ONLY_DEFAULT = "false";

    /**
     * The ODataServlet uses this to listen for shutdown commands. It only
     * listens to 127.0.0.1.
     */
    public static final String CONF_SHUTDOWN_PORT = "ShutdownListenerPort";

    /** The default local host shutdown listener port. */
    public static final int CONF_SHUTDOWN_PORT_DEFAULT = 2449;

    /**
     * The HTTP port that the producer uses to listen for requests in embedded
     * mode.
     */
    public static final String CONF_HTTP_PORT = "HTTPPort";

    /**
     * The HTTPS port that the producer uses to listen for requests in embedded
     * mode.
     */
    public static final String CONF_HTTPS_PORT = "HTTPSPort";

    /**
     * The HTTP or HTTPS port that the producer uses to listen for requests in
     * SQL Anywhere launched mode.
     */
    public static final String CONF_SERVER_PORT = "ServerPort";

    /** The default HTTP port. */
    public static final int CONF_HTTP_PORT_DEFAULT = 8080;

    /** The default HTTP port when launched in the SQL Anywhere context. */
    public static final int CONF_SQLA_HTTP_PORT_DEFAULT = 80;

    /** The default HTTPS port. */
    public static final int CONF_HTTPS_PORT_DEFAULT = 8443;

    /** The default HTTPS port when launched in the SQL Anywhere context. */
    public static final int CONF_SQLA_HTTPS_PORT_DEFAULT = 443;

    /**
     * The named value for the HTTP connector defined via a setting of the HTTP
     * port.
     */
    public static final String CONF_HTTP_CONNECTOR = "HTTPConnector";

    /**
     * The named value for the HTTPS connector defined via a setting of the
     * HTTPS port.
     */
    public static final String CONF_HTTPS_CONNECTOR = "HTTPSConnector";

    /**
     * The named value for the Administration port.
     */
    public static final String CONF_ADMIN_CONNECTOR = "AdminConnector";

    /**
     * If a port is 0 then it is considered disabled.
     */
    public static final int CONF_DISABLED_PORT = 0;

    /** The HTTPS Keystore file. */
    public static final String CONF_KEYSTORE = "SSLKeyStore";

    /** The HTTPS Keystore password file. */
    public static final String CONF_KEYSTORE_PASS = "SSLKeyStorePassword";

    /**
     * The false value is the default. In quiet mode the producer does not sleep
     * and wait for console input when shutdown. It's used when running as a SQL
     * Anywhere service.
     */
    public static final String CONF_QUIET_CONSOLE = "QuietConsole";

    /** By default the producer will use the console in interactive mode. */
    public static final String CONF_QUIET_CONSOLE_DEFAULT = "false";

    /** The database product. */
    public static final String CONF_DB_PRODUCT = "DbProduct";

    /** Identifies the SQL Anywhere database. */
    public static final String CONF_DB_SA = "sqlanywhere";

    /** Identifies the IQ database. */
    public static final String CONF_DB_IQ = "iq";

    /** Identifies the ASE database. */
    public static final String CONF_DB_ASE = "ase";

    /** Sets the path to the Model class. */
    public static final String CONF_MODEL = "Model";

    /**
     * Sets the connection string to describe the connection to the database
     * whose metadata will be queried.
     */
    public static final String CONF_MODEL_CONN_STRING = "ModelConnectionString";

    /**
     * The ServiceOperationColumnNames parameter determines the naming of the
     * column names in service operation results.
     */
    public static final String CONF_SERVICEOP_COLNAMES = "ServiceOperationColumnNames";

    /** The generate value for ServiceOperationColumnNames. **/
    public static final String CONF_COLNAME_GENERATE = "generate";

    /** The database value for ServiceOperationColumnNames. **/
    public static final String CONF_COLNAME_DATABASE = "database";

    /**
     * The default value for ServiceOperationColumnNames. **
     */
    public static final String CONF_SERVICEOP_COLNAMES_DEFAULT = CONF_COLNAME_GENERATE;

    /** The model source. */
    public static final String CONF_MODEL_STRING = "ModelString";

    /** This is the configuration file's Producers section heading. */
    public static final String CONF_PRODUCERS = "Producers";

    /**
     * This configuration file parameter enabled extended ATOM functionality by
     * allowing access to VARCHAR and CHAR columns containing XML strings.
     */
    public static final String CONF_XML_4_ATOM = "__XML4ATOM";

    /**
     * The configuration file parameter __MaxLengthMaxString forces all VARCHAR
     * columns to be regarded as if they were Long Varchar with a specified
     * maximum length.
     */
    public static final String CONF_MAX_LENGTH_STRING = "__MaxLengthMaxString";

    /**
     * The configuration file parameter __UseV4OnDelete causes the producer to
     * surface an exception when a client requests a cascade delete to be
     * performed.
     */
    public static final String CONF_V4_ON_DELETE = "__UseV4OnDelete";

    /**
     * The configuration file ODataAdmin setting is used by the SQL Anywhere
     * launcher's proxy program
     **/
    public static final String CONF_ODATA_ADMIN = "ODataAdmin";

    /** The configuration file repeat request setting. **/
    public static final String CONF_REPEAT_REQUEST_FOR_DAYS = "RepeatRequestForDays";

    /** The configuration file default repeat request timeout in days (2). **/
    public static final int CONF_REPEAT_FOR_DAYS_DEFAULT = 2;

    /** The configuration file maximum repeat request timeout in days (31). **/
    public static final int CONF_REPEAT_FOR_DAYS_MAX = 31;

    /**
     * Name of the ExitOnError configuration parameter. Like the other CONF_ keys, it names the
     * setting, not its value.
     */
    public static final String CONF_EXIT_ON_ERROR = "ExitOnError";

    /**
     * The default is kept as the string "false", the same text as CONF_FALSE, in the same way as
     * CONF_SECURE_ONLY_DEFAULT and CONF_QUIET_CONSOLE_DEFAULT. It is therefore read like any other
     * string-valued setting rather than as a boolean.
     */
    public static final String CONF_EXIT_ON_ERROR_DEFAULT = "false";

    /**
     * The configuration file request timeout in seconds for CSRF tokens.
     **/
    public static final String CONF_CSRF_TOKEN_TIMEOUT = "CSRFTokenTimeout";

    /** The configuration file default CSRF request timeout in seconds (0). **/
    public static final int CONF_CSRF_TOKEN_TIMEOUT_DEFAULT = 0;

    /**
     * The configuration file maximum CSRF request timeout in seconds (30
     * minutes).
     **/
    public static final int CONF_CSRF_TOKEN_TIMEOUT_MAX = 30 * 60;

    /** The configuration file parameter to the Security Token feature **/
    public static final String CONF_SECURITY_TOKEN = "SecurityToken";

    /**
     * The configuration file parameter allows HTTP access as the remote host.
     **/
    public static final String CONF_HTTP_MY_IP = "HTTPMyIP";

    /**
     * The configuration file parameter allows HTTPS access as the remote host.
     **/
    public static final String CONF_HTTPS_MY_IP = "HTTPSMyIP";

    /**
     * The configuration parameter listing the origins sent in the
     * Access-Control-Allow-Origin response header.
     */
    public static final String CONF_AC_ALLOW_ORIGINS = "AccessControlAllowOrigins";

    /**
     * The Access-Control-Allow-Origin configuration parameter with this value
     * will result in no Access-Control-Allow-Origin header appearing in the
     * HTTP responses.
     */
    public static final String CONF_AC_ALLOW_ORIGIN_NONE_VAL = "None";

    /**
     * The Access-Control-Allow-Methods header will be added to the response
     * fields.
     */
    public static final String CONF_AC_ALLOW_METHODS = "AccessControlAllowMethods";

    /**
     * By default the Access-Control-Allow-Methods header will be added to the
     * response fields.
     */
    public static final String CONF_AC_ALLOW_METHODS_DEFAULT = HTTP_GET + ", "
            + HTTP_HEAD;

    /**
     * The base default logger name.
     **/
    public static final String LOGGER_NAME = "com.sybase.odata.producer.util.Logger";

    /** The ODataServlet's default number of loggers in the logging pool. */
    public static final int LOGGER_POOL_SIZE = 5;

    /**
     * When ConvertClasses are constructed they must return a name.
     */
    public static final String UNNAMED_KEY = "__unnamed_key";

    /** Enumerates the values of the $format System Query Option. */
    public static final String XML = "xml";

    /** Enumerates the values of the $format System Query Option. */
    public static final String ATOM = "atom";

    /** Enumerates the values of the $format System Query Option. */
    public static final String JSON = "json";

    /** The application/xml mime type. */
    public static final String LONG_XML = "application/xml";

    /** The application/atom+xml mime type. */
    public static final String LONG_ATOM = "application/atom+xml";

    /** The application/json mime type. */
    public static final String LONG_JSON = "application/json";

    /** The application/octet-stream mime type. */
    public static final String OCTET = "application/octet-stream";

    /** The wildcard (any) mime type. */
    public static final String ANY = "*/*";

    /**
     * The protocol version token exactly as it appears in an HTTP request line or status line.
     */
    public static final String HTTP1_1 = "HTTP/1.1";

    /** The OData type NaN Constant */
    public static final String NAN = "Nan";

    /** The OData type -INF Constant */
    public static final String NEGATIVE_INF = "-INF";

    /** The OData type INF Constant */
    public static final String POSITIVE_INF = "INF";

    /**
     * This value is returned for a metadata-defined maximum length
     * specification when an attempt is made to find the actual maximum size for
     * a 64-bit value.
     */
    public static final long MAX_LENGTH = 2147483649L;

    /** Value for maxLength field in csdl. **/
    /** In csdl, it hope maxLength display be max */
    public static final String DEFAULT_MAX_LENGTH_STRING = "max";

    /**
     * It is "max" default, when output, it will show what user config, the
     * value is usually from config file
     **/
    public static String MAX_LENGTH_STRING = DEFAULT_MAX_LENGTH_STRING;

    /**
     * This is the maximum size of a column that is included in a PK, FK or NK
     * before it is regarded as long.
     */
    public static final int MAX_DEFAULT_OUTPUT_LENGTH = 50;

    /**
     * This is the maximum default length of a 'short' string. If the varchar is
     * longer it is treated at a Binary Large Object or as a string with maximum
     * length.
     */
    public static final int MAX_DEFAULT_LENGTH = 256;

    /**
     * The default http character set is ISO-8859-1 = latin1.
     */
    public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";

    /**
     * This is the parameter used in the HTTP content-type field to detect a set
     * character encoding.
     */
    public static final String HTTP_CHARSET_PARAMETER = "charset=";

    /**
     * This is the length of the String "charset=".
     */
    public static final int HTTP_CHARSET_PARAMETER_LENGTH = HTTP_CHARSET_PARAMETER
            .length();

    /**
     * This is the local host in a string form.
     */
    public static final String LOCALHOST = "127.0.0.1";

    /**
     * Newline 0A in producer messages and in logging messages.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    /**
     * THis the maximum number of digits in a numeric decimal column.
     */
    public static final int MAX_PRECISION = 58;

    /**
     * THis the maximum scale for a numeric column.
     */
    public static final int MAX_SCALE = 29;

    /**
     * This constant is the generic name of the return value from a called
     * procedure.
     */
    public static final String FUNC_RTN_NAME = "rtn";

    /**
     * This constant is the prefix of the name of the return value from a called
     * procedure.
     */
    public static final String COMPLEX_TYPE_PREFIX = FUNC_RTN_NAME;

    /** The maximum possible namespace length in OData. */
    public static final int NAMESPACE_MAX_LENGTH = 511;

    /** The maximum possible identifier length in characters in OData. */
    public static final int IDENTIFIER_MAX_LENGTH = NAMESPACE_MAX_LENGTH - 32;

    /** The prefix for a CSRF Cookie name. **/
    public static final String CSRF_COOKIE_NAME_PREFIX = "sap-XSRF_";

    /** The number of milliseconds to wait for the listener to respond. * */
    public static final int SERVER_SHUTDOWN_TIMEOUT_MILLIS = 5000;

    /** Local connector address. * */
    public static final String LOCAL_CONNECTOR_ADDR = "0.0.0.0";

    /**
     * The maximum depth of deep inserts
     */
    public static final int MAX_DEEP_INSERT_DEPTH = 10;
    
    /** version string. */
    public static final String XML_VERSION = "1.0";
    
    /** xmlns string. */
    public static final String XMLNS = "xmlns";

    
    /** Unsigned BigInt precision. * */
    public final static int UBIGINT_PRECISION = 20;
    
    /** Unsigned BigInt scale. * */
    public final static int UBIGINT_SCALE = 0;

    /**
     * This class is pure static and should never be instantiated.
     */
    private Constants() {
    };
}
