package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.HTTPHeaders;
import com.sybase.odata.producer.util.HttpDate;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;
import com.sybase.odata.producer.util.URIBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.pellara.internal.URLUtil;

/**
 * An HTTP operation (request/response) within a potentially larger batch.
 * 
 */
public class BatchOperation implements RequestWrapper, ResponseWrapper {
	/** The method for this operation ("GET", "POST" etc.) */
	private String method;
	/** Headers from the request */
	private HTTPHeaders headers;
	/** The raw (binary), untranslated body, if any */
	private byte[] body;
	/** The body as a String with a particular encoding */
	private String bodyStr;
	/** Whether the body has been translated to String and changed */
	private boolean recomputeBody;
	/** The URL of the endpoint */
	private String requestURL;
	/** The decoded parameters in the query */
	private MultivaluedMap<String, String> queryParams;
	/** The unparsed query string */
	private String queryStr;
	/** The scheme (http/https) */
	private String scheme;
	/** The context path */
	private String contextPath;
	/** The parent part of the batch */
	private BatchPart parentPart;
	/** The HTTP response status */
	private HttpStatus status;
	/** The response body, as binary */
	private ByteArrayOutputStream responseBodyBin;
	/** The response body, as a String */
	private StringWriter responseBodyStr;
	/** Headers for the response being composed */
	private Map<String, String> responseHeaders;
	/** Whether we're in a "record" mode */
	private boolean record;
	/** The session ID */
	private String sessionID;
	/** The user agent */
	private String userAgent;
	/** CSRF status */
	private int csrfStatus;
	/** The character set for the inner response */
	private String responseCharset;
	/** The character set for the whole multipart/mixed response */
	private String batchResponseCharset;
	/** The character set for the inner request */
	private String requestCharset;
	/** Indicates that the requset & response encodings & charsets have been validated */
	private boolean charsetsValidated = false;
	
	/**
	 * The response charset starts as the batch charset until validation narrows it from
	 * Accept-Charset.
	 */
	BatchOperation(String baseURL, String scheme, String contextPath, String relativeURI,
			String method, byte[] body, String charset, String sessionID, String userAgent,
			int csrfStatus, HTTPHeaders headers) throws IOException {
		this.requestURL = baseURL;
		this.method = method;
		this.body = body;
		this.headers = headers;
		this.scheme = scheme;
		this.contextPath = contextPath;
		this.status = HttpStatus.OK;
		this.responseBodyBin = null;
		this.responseBodyStr = null;
		this.responseHeaders = new HashMap<String, String>();
		this.bodyStr = null;
		this.recomputeBody = false;
		this.batchResponseCharset = charset;
		this.sessionID = sessionID;
		this.userAgent = userAgent;
		this.csrfStatus = csrfStatus;

		try {
			// A malformed URI surfaces as an IOException to callers of the constructor.
			parseURI(baseURL, relativeURI);
		} catch(URISyntaxException use) {
			throw new IOException(use);
		}

		this.responseCharset = this.batchResponseCharset;
	}
	
	@Override
	public void validateContentEncodingsAndCharsets() throws ODataException {
		HashSet<String> supportedCodings = new HashSet<String>();
		supportedCodings.add("identity");

		String responseEncoding = CharsetUtil.getResponseEncoding(getHeader("Accept-Encoding"), supportedCodings, "identity");
		if(responseEncoding == null) {
			throw new ODataException(HttpStatus.NOT_ACCEPTABLE, 30160, new Object[0]);
		}

		responseCharset = CharsetUtil.getResponseCharset(getHeader("Accept-Charset"), batchResponseCharset);

		if((responseCharset == null) || !Charset.isSupported(responseCharset)) {
			// The fallback is set before throwing so an error response can still be encoded in a
			// supported charset.
			responseCharset = "UTF-8"; // Assume that we can fall back to it
			throw new ODataException(HttpStatus.NOT_ACCEPTABLE, 30161, new Object[0]);
		}

		String encoding = getHeader("Content-Encoding");
		// A missing Content-Encoding is treated as identity, the only coding accepted.
		if (encoding == null) {
			encoding = "identity";
		} // Infer identity encoding;
		encoding = encoding.toLowerCase();

		if (!supportedCodings.contains(encoding)) { // compare case insensitively (lowercase
													// comparison)
			throw new ODataException(HttpStatus.UNSUPPORTED_MEDIA_TYPE, 30162,
					new Object[] { encoding });
		}

		requestCharset = CharsetUtil.getRequestCharset(getHeader("Content-Type"));

		// requestCharset comes from the Content-Type header and must be supported, or decoding the
		// body later would fail.
		if (!CharsetUtil.isSupported(requestCharset)) {
			throw new ODataException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
					30139, new Object[] { requestCharset });
		}
		
		// Only a complete, successful validation sets this flag; any throw above leaves it false.
		this.charsetsValidated  = true;
	}

	@Override
	public void setBuffering(boolean value) {
		// This option is not supported for single batch operations
	}

	@Override
	public void setCharset(String s) {
		// Override the charset used for this response
		responseCharset = s;
	}

	@Override
	public void setEncoding(String s) throws ODataException {
		// This is not supported for single batch operations
	}

	@Override
	public String getResponseCharset() {
		return responseCharset;
	}

	@Override
	public String getResponseEncoding() {
		return "identity";
	}

	@Override
	public String getRequestCharset() {
		return requestCharset;
	}

	@Override
	public String getRequestEncoding() {
		return "identity";
	}

	private void parseURI(String baseURL, String relativeURI) throws URISyntaxException,
			IOException {

		// Resolve the operation URI against the base URL
		URI uri = new URI(baseURL).resolve(relativeURI);

		// Now create the 'request URL' plus store aside both the query string and parsed query
		// params
		requestURL = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
				uri.getPath(), null, null).toString();

		// The raw, still-encoded query is exposed as the query string, and the parameters are
		// split from it before they are decoded.
		queryStr = uri.getRawQuery(); 

		// The raw query is kept as the query string; the parameters are built from the
		// raw query
		if (queryStr != null) {
			queryParams = URIBuilder.buildQueryMap(queryStr);
		} else {
			// With no query an empty map is used, so getParameterMap never returns null.
			queryParams = new MultivaluedMap<String, String>();
		}
	}

	/**
	 * Store aside a reference to the parent part.
	 * 
	 * @param parent
	 *            the parent part
	 */
	public void setParentPart(BatchPart parent) {
		this.parentPart = parent;
	}

	/**
	 * Assign a Content-ID to an OData entity corresponding to this operation.
	 * 
	 * @param entity
	 *            the OData entity
	 */
	public void assignContentID(ODataEntity entity) throws ODataException, IOException {
		String contentID = getHeader("Content-ID");

		if (contentID != null) {
			String trimmedContentID = contentID.trim();

			// A Content-ID that is empty or only whitespace is ignored; a non-blank one needs the
			// parent part set.
			if (trimmedContentID.length() > 0) {
				parentPart.assignContentID(trimmedContentID, entity);
			}
		}
	}
	
	public void replaceContentID(String oldContentId, String newContentId) throws IOException {
		// Decoding the body needs requestCharset, which is only set by validation, so validation
		// runs first if it has not already.
		if(!charsetsValidated) {
			this.validateContentEncodingsAndCharsets();
		}
				
		// Both IDs are quoted so they are matched and substituted literally, with no regex or
		// group-reference meaning.
		String oldContentIdPattern = Pattern.quote(oldContentId);
		String newContentIdReplacement = Matcher.quoteReplacement(newContentId);
		this.requestURL = requestURL.replaceAll(oldContentIdPattern, newContentIdReplacement);
		// An operation without a body, such as a delete, has only its URL to change.
		if(body == null) {
			return;
		}
		
		// This reuses any string already produced by getReader, so repeated replacements build on
		// one another.
		if(bodyStr == null) {
			this.bodyStr = new String(body, this.requestCharset);
		}
		bodyStr = bodyStr.replaceAll(oldContentIdPattern, newContentIdReplacement);
		// This marks the string as the current body; getInputStream re-encodes it before handing
		// out bytes.
		recomputeBody = true;
	}

	@Override
	public int getContentLength() {
		// This is the length of the body that getInputStream hands out; 0 when there is no body.
		if (body == null) {
			return 0;
		}
		if (recomputeBody) {
			return bodyStr.getBytes(Charset.forName(this.requestCharset)).length;
		}
		return body.length;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String bodyStr2 = null;
		
		if(bodyStr != null) {
			bodyStr2 = bodyStr;
		} else {
			// The decoded string is cached in bodyStr so later Content-ID replacements edit the
			// same text.
			bodyStr = new String(body, this.requestCharset);
			bodyStr2 = bodyStr;
		}
		
		return new BufferedReader(new StringReader(bodyStr2));
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Re-encoding happens once per change; the flag is cleared so later calls reuse the new
		// bytes.
		if(recomputeBody) {
			recomputeBody = false;
			body = bodyStr.getBytes(this.requestCharset);
		}
		return new ByteArrayInputStream(body);
	}

	@Override
	public String getHeader(String key) {
		return headers.get(key);
	}

	@Override
	public long getHeaderDate(String key) throws IllegalArgumentException {
		return HttpDate.parseDate(headers.get(key));
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public int getCSRFStatus() {
		return csrfStatus;
	}

	@Override
	public String getRequestURL() {
		return requestURL;
	}

	@Override
	public String getQueryString() {
		return queryStr;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public MultivaluedMap<String, String> getParameterMap() {
		return queryParams;
	}

	@Override
	public void setCookie(Cookie cookie) {
		// Assemble the Set-Cookie header directly
		int maxAge = cookie.getMaxAge();
		String path = cookie.getPath();
		String domain = cookie.getDomain();
		boolean secure = cookie.getSecure();
		StringBuilder buf = new StringBuilder();
		buf.append(cookie.getName()).append('=').append('"').append(cookie.getValue()).append('"');

		// A negative max age, the servlet default, adds no Max-Age attribute.
		if (maxAge >= 0) {
			buf.append(";Max-Age=").append(maxAge);
		}

		if (path != null) {
			buf.append(";Path=").append('"').append(URLUtil.encodeRel(path)).append('"');
		}

		if (domain != null) {
			buf.append(";Domain=").append('"').append(URLUtil.encodeRel(domain)).append('"');
		}

		if (secure) {
			buf.append(";Secure");
		}

		// Only one Set-Cookie header is kept, so a later cookie replaces an earlier one.
		responseHeaders.put("Set-Cookie", buf.toString());
	}

	@Override
	public void setCSRFStatus(int csrfStatus) {
		this.csrfStatus = csrfStatus;
	}

	@Override
	public void setHeader(String key, String value) {
		responseHeaders.put(key, value);
	}

	@Override
	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	@Override
	public void setStatus(HttpStatus status) {
		this.status = status;
	}

	@Override
	public void reset() {
		status = HttpStatus.OK;
		// The recording flag is left unchanged.
		responseHeaders.clear();
		responseBodyBin = null;
		responseBodyStr = null;
	}

	@Override
	public Writer getWriter() {
		responseBodyBin = null;
		responseBodyStr = new StringWriter();
		return responseBodyStr;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		responseBodyBin = new ByteArrayOutputStream();
		responseBodyStr = null;
		return responseBodyBin;
	}

	@Override
	public void finish() throws IOException {
		// Nothing to do
	}

	/**
	 * Return whether this operation has encountered an error (status 400 or above).
	 * 
	 * @return boolean true or false
	 */
	public boolean hasError() {
		// For example 404 or 500 count as errors; 200 and 304 do not.
		return status.getCode() >= 400;
	}

	/**
	 * Flush the body, headers and status to a stream.
	 * 
	 * @param out
	 *            the stream
	 * @throws IOException
	 *             on any i/o error
	 */
	public void flush(OutputStream out) throws IOException {
		StringBuilder buf = new StringBuilder();

		buf.append("Content-Type: ");
		buf.append("application/http\r\n");
		buf.append("Content-Transfer-Encoding: ");
		buf.append("binary\r\n\r\n");
		buf.append("HTTP/1.1");
		buf.append(" " + status.getCode());
		buf.append(" " + status);
		buf.append("\r\n");

		// Inside a change set the request's Content-ID is echoed on the response so the client can
		// match them.
		if (parentPart.isChangeSet()) {
			String contentID = getHeader("Content-ID");

			if (contentID != null) {
				setHeader("Content-ID", contentID);
			}
		}

		for (String key : responseHeaders.keySet()) {
			buf.append(key + ": " + responseHeaders.get(key) + "\r\n");
		}
		buf.append("\r\n");
		// Part headers and status line use the batch charset; a text body below uses the
		// operation's own charset.
		out.write(buf.toString().getBytes(batchResponseCharset));

		// At most one body form is set, because getWriter and getOutputStream each clear the
		// other.
		if (responseBodyBin != null) {
			out.write(responseBodyBin.toByteArray());
		} else if (responseBodyStr != null) {
			out.write(responseBodyStr.toString().getBytes(responseCharset));
		}
	}

	@Override
	public void validateNoIfMatch() throws ODataException {
		String h = headers.get("If-Match");
		// Only a bare "*" (surrounding spaces allowed) is accepted; any other If-Match value is
		// rejected.
		if (h != null && !h.trim().equals("*")) {
			throw new ODataException(HttpStatus.BAD_REQUEST,
					30158, new Object[] { "If-Match" });
		}
	}

	@Override
	public void validateNoIfNoneMatch() throws ODataException {
		String h = headers.get("If-None-Match");
		// Any If-None-Match value, including "*", is rejected.
		if (h != null) {
			throw new ODataException(HttpStatus.BAD_REQUEST,
					30158, new Object[] { "If-None-Match" });
		}
	}

	@Override
	public void setRecord(boolean record) {
		// Recording cannot be switched on once a body writer or stream has been opened.
		if (record && ((responseBodyStr != null) || (responseBodyBin != null))) {
			throw new IllegalArgumentException("record() with open streams");
		}
		this.record = record;
	}

	@Override
	public boolean isRecording() {
		return record;
	}

	@Override
	public String getContentType() {
		return responseHeaders.get("Content-Type");
	}

	@Override
	public String getCharset() {
		return responseCharset;
	}

	@Override
	public String getEncoding() {
		return null; // No content encoding is applied
	}

	@Override
	public int getRawStatus() {
		return status.getCode();
	}

	@Override
	public String getHeaders() {
		StringBuilder buf = new StringBuilder();

		// Unlike flush, this uses ':' with no space and a bare newline.
		for (String key : responseHeaders.keySet()) {
			buf.append(key).append(':').append(responseHeaders.get(key)).append('\n');
		}
		return buf.toString();
	}

	@Override
	public byte[] getBody() throws IOException {
		if (responseBodyBin != null) {
			return (responseBodyBin.toByteArray());
		} else if (responseBodyStr != null) {
			return (responseBodyStr.toString().getBytes(responseCharset));
		} else {
			// An operation that never opened a body yields an empty array, never null.
			return (new byte[0]);
		}
	}

	@Override
	public OutputStream getRawOutputStream() throws IOException {
		return getOutputStream();
	}
}
