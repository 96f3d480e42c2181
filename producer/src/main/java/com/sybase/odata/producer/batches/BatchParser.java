/*
 * Reads a multipart/mixed batch request body from the request stream and builds a Batch of
 * BatchParts, each holding BatchOperations. parse checks the top-level Content-Type and hands the
 * stream to parseMultipartBody. That method derives the dashed boundary, skips to its first
 * occurrence, then loops over parts: getMimeHeaders reads each part's headers, application/http
 * parts go to parseOperation, and a nested multipart/mixed part recurses as a changeset. Every
 * scanner reads the stream byte by byte and shares the one ByteBuffer field, resetting it before
 * use, so their calls must not interleave. The boundary helpers report whether the closing "--"
 * marker was read, and that flag ends each loop.
 */
package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.util.ByteBuffer;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.HTTPHeaders;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatchParser {

	/**
	 * getMimeHeaders counts which of these names are present and rejects a part header block
	 * holding any other name.
	 */
	private static final String[] MIME_HEADERS = { "Content-Type",
			"Content-Transfer-Encoding", "Content-ID" };

	/**
	 * Methods accepted for operations inside a changeset; outside one, parseOperation accepts only
	 * GET.
	 */
	private static Set<String> HTTP_CHANGESET_METHODS;

	/**
	 * Byte values allowed in a header name; getHeaders marks the name illegal as soon as any byte
	 * falls outside this set.
	 */
	private static Set<Integer> TOKEN_CHARS;

	private static final String BINARY_ENCODING = "binary";

	/**
	 * Group 1 captures an unquoted boundary of 1 to 70 chars. Group 2 captures the inside of a
	 * quoted one, also 1 to 70 chars, whose last char may not be a space, since space appears only
	 * in the first class. Example: boundary="batch 1" gives group 2 = batch 1.
	 */
	private static final String BOUNDARY_REG_EX =
	// This part matches token boundaries
			"([a-zA-Z0-9_\\-\\.'\\+]{1,70})|"
					// This part matches quoted-string boundaries
					+ "\"([a-zA-Z0-9_\\-\\.'\\+ \\(\\),/:=\\?]{1,69}"
					+ "[a-zA-Z0-9_\\-\\.'\\+\\(\\),/:=\\?])\"";

	/**
	 * Used with matches(), so the whole version must fit: HTTP/1.1 passes, HTTP/1.10 fails.
	 */
	private static final String VERSION_REG_EX = "HTTP/[0-9]\\.[0-9]";

	private static final String BOUNDARY = "boundary=";

	private static final int BOUNDARY_LEN = BOUNDARY.length();

	// Character codes used while scanning the request body; EOF is the
	// end-of-stream marker.
	private static final int EOF = -1;

	private static final int HT = 9;

	private static final int LF = 10;

	private static final int CR = 13;

	private static final int SP = 32;

	/**
	 * A byte, so it can be stored in the boundary array; read() returns 0x2D for it, so the int
	 * comparisons still match.
	 */
	private static final byte DASH = 0x2D;

	private static final int COLON = 58;

	static {
		HTTP_CHANGESET_METHODS = new HashSet<String>();
		HTTP_CHANGESET_METHODS.add("POST");
		HTTP_CHANGESET_METHODS.add("PUT");
		HTTP_CHANGESET_METHODS.add("PATCH");
		HTTP_CHANGESET_METHODS.add("MERGE");
		HTTP_CHANGESET_METHODS.add("DELETE");
	}

	static {

		TOKEN_CHARS = new HashSet<Integer>();

		TOKEN_CHARS.add(0x21);
		TOKEN_CHARS.add(0x23);
		TOKEN_CHARS.add(0x24);
		TOKEN_CHARS.add(0x25);
		TOKEN_CHARS.add(0x26);
		TOKEN_CHARS.add(0x27);
		TOKEN_CHARS.add(0x2A);
		TOKEN_CHARS.add(0x2B);
		TOKEN_CHARS.add(0x2D);
		TOKEN_CHARS.add(0x2E);

		TOKEN_CHARS.add(0x30); // 0
		TOKEN_CHARS.add(0x31); // 1
		TOKEN_CHARS.add(0x32); // 2
		TOKEN_CHARS.add(0x33); // 3
		TOKEN_CHARS.add(0x34); // 4
		TOKEN_CHARS.add(0x35); // 5
		TOKEN_CHARS.add(0x36); // 6
		TOKEN_CHARS.add(0x37); // 7
		TOKEN_CHARS.add(0x38); // 8
		TOKEN_CHARS.add(0x39); // 9

		TOKEN_CHARS.add(0x41); // A
		TOKEN_CHARS.add(0x42); // B
		TOKEN_CHARS.add(0x43); // C
		TOKEN_CHARS.add(0x44); // D
		TOKEN_CHARS.add(0x45); // E
		TOKEN_CHARS.add(0x46); // F
		TOKEN_CHARS.add(0x47); // G
		TOKEN_CHARS.add(0x48); // H
		TOKEN_CHARS.add(0x49); // I
		TOKEN_CHARS.add(0x4A); // J
		TOKEN_CHARS.add(0x4B); // K
		TOKEN_CHARS.add(0x4C); // L
		TOKEN_CHARS.add(0x4D); // M
		TOKEN_CHARS.add(0x4E); // N
		TOKEN_CHARS.add(0x4F); // O
		TOKEN_CHARS.add(0x50); // P
		TOKEN_CHARS.add(0x51); // Q
		TOKEN_CHARS.add(0x52); // R
		TOKEN_CHARS.add(0x53); // S
		TOKEN_CHARS.add(0x54); // T
		TOKEN_CHARS.add(0x55); // U
		TOKEN_CHARS.add(0x56); // V
		TOKEN_CHARS.add(0x57); // W
		TOKEN_CHARS.add(0x58); // X
		TOKEN_CHARS.add(0x59); // Y
		TOKEN_CHARS.add(0x5A); // Z

		TOKEN_CHARS.add(0x5E);
		TOKEN_CHARS.add(0x5F);
		TOKEN_CHARS.add(0x60);

		TOKEN_CHARS.add(0x61); // a
		TOKEN_CHARS.add(0x62); // b
		TOKEN_CHARS.add(0x63); // c
		TOKEN_CHARS.add(0x64); // d
		TOKEN_CHARS.add(0x65); // e
		TOKEN_CHARS.add(0x66); // f
		TOKEN_CHARS.add(0x67); // g
		TOKEN_CHARS.add(0x68); // h
		TOKEN_CHARS.add(0x69); // i
		TOKEN_CHARS.add(0x6A); // j
		TOKEN_CHARS.add(0x6B); // k
		TOKEN_CHARS.add(0x6C); // l
		TOKEN_CHARS.add(0x6D); // m
		TOKEN_CHARS.add(0x6E); // n
		TOKEN_CHARS.add(0x6F); // o
		TOKEN_CHARS.add(0x70); // p
		TOKEN_CHARS.add(0x71); // q
		TOKEN_CHARS.add(0x72); // r
		TOKEN_CHARS.add(0x73); // s
		TOKEN_CHARS.add(0x74); // t
		TOKEN_CHARS.add(0x75); // u
		TOKEN_CHARS.add(0x76); // v
		TOKEN_CHARS.add(0x77); // w
		TOKEN_CHARS.add(0x78); // x
		TOKEN_CHARS.add(0x79); // y
		TOKEN_CHARS.add(0x7A); // z

		TOKEN_CHARS.add(0x7C);
		TOKEN_CHARS.add(0x7E);

	}

	private static final Pattern boundaryRegEx = Pattern
			.compile(BOUNDARY_REG_EX);

	private static final Pattern versionRegEx = Pattern.compile(VERSION_REG_EX);

	private RequestWrapper request;

	private Batch batch;

	private ByteBuffer buffer;

	private String charset;

	private String responseCharset;

	/**
	 * The Batch is bound to the response output stream here, before any parsing. charset decodes
	 * request lines and header text, while responseCharset is handed to every part and operation.
	 */
	public BatchParser(RequestWrapper request,
			ResponseWrapper response) throws IOException, ODataException {
		this.request = request;
		charset = request.getRequestCharset();

		responseCharset = Fortify.cleanse(request.getResponseCharset());

		batch = new Batch(responseCharset, response.getOutputStream());
	}

	/**
	 * The check needs the literal "multipart/mixed;", so the type without parameters is rejected.
	 * The buffer starts at 512 bytes, and a body that yields no parts is an error.
	 */
	public Batch parse() throws ODataException, IOException {

		String contentTypeHeader = request.getHeader("Content-Type");

		if (contentTypeHeader == null
				|| !contentTypeHeader.startsWith("multipart/mixed;")) {
			throw new ODataException(30071);
		}

		buffer = new ByteBuffer(512);

		parseMultipartBody(contentTypeHeader, request.getInputStream(), false);

		if (batch.getNumParts() == 0) {
			throw new ODataException(30073);
		}
		return batch;
	}

	/**
	 * In changeset mode every application/http part is added to one BatchPart created on first
	 * use; outside a changeset each operation gets its own part.
	 */
	private void parseMultipartBody(String contentTypeHeader, InputStream in,
			boolean isChangeset) throws ODataException, IOException {

		BatchPart part = null;
		if (contentTypeHeader == null) {
			throw new ODataException(30130, new Object[] { "Content-Type" });
		}
		byte[] boundary = getBoundary(contentTypeHeader);
		// skipUntilBoundary is true here, so any preamble before the first boundary is discarded;
		// if that boundary is already the closing one, no part is read.
		boolean lastPartRead = findBoundary(boundary, in, true);
		while (!lastPartRead) {
			HTTPHeaders mimeHeaders = getMimeHeaders(in, boundary);
			String contentType = mimeHeaders.get("Content-Type");
			if (contentType == null)
				throw new ODataException(30130,
						new Object[] { "Content-Type" });
			// Only application/http is allowed inside a changeset, so changesets cannot nest.
			if (isChangeset) {
				if (contentType.startsWith("application/http")) {
					if (part == null) {
						part = new BatchPart(isChangeset, this.responseCharset);
						this.batch.add(part);
					}
					lastPartRead = parseOperation(part, in, boundary,
							mimeHeaders, true);
				} else {
					throw new ODataException(30131, new Object[] {
							"Content-Type", contentType });
				}
			} else if (contentType.startsWith("application/http")) {
				part = new BatchPart(false, this.responseCharset);
				this.batch.add(part);
				lastPartRead = parseOperation(part, in, boundary, mimeHeaders,
						false);
			} else if (contentType.startsWith("multipart/mixed")) {
				// a nested multipart body is a changeset
				parseMultipartBody(contentType, in, true);
				// The recursive call consumed the inner closing boundary; this skips any lines up
				// to the next outer boundary.
				lastPartRead = findBoundary(boundary, in, true);
			} else {
				throw new ODataException(30131, new Object[] {
						"Content-Type", contentType, });
			}
		}
	}

	/**
	 * Content-Transfer-Encoding must equal "binary" exactly, case included. The request line is
	 * split at its first and last space, so "GET Customers?$top=2 HTTP/1.1" gives method GET, URI
	 * Customers?$top=2 and version HTTP/1.1.
	 */
	private boolean parseOperation(BatchPart part, InputStream in,
			byte[] boundary, HTTPHeaders headers, boolean isChangeSet)
			throws ODataException, IOException {

		HTTPHeaders opHeaders = null;
		boolean lastPartRead = false;
		String contentTransEnc = null;
		String contentID = null;
		String opMethod = null;
		String opQueryOptions = null;
		byte[] opBody = null;

		contentTransEnc = headers.get("Content-Transfer-Encoding");
		if (!BINARY_ENCODING.equals(contentTransEnc)) {
			throw new ODataException(30131, new Object[] {
					"Content-Transfer-Encoding",
					contentTransEnc == null ? "" : contentTransEnc });
		}

		this.buffer.reset();
		readLine(in);
		String firstLine;
		try {
			firstLine = this.buffer.toString(this.charset);
		} catch (UnsupportedEncodingException e) {
			throw new ODataException(30139, new Object[] { this.charset });
		}

		// request line: METHOD SP URI SP VERSION
		int ndx1 = firstLine.indexOf(" ");
		int ndx2 = firstLine.lastIndexOf(" ");

		// A line with a single space has ndx1 == ndx2 and has no URI part.
		if (ndx1 < 0 || ndx2 < 0 || ndx1 == ndx2) {
			throw new ODataException(30134, new Object[] { firstLine });
		}
		opMethod = firstLine.substring(0, ndx1);

		opQueryOptions = firstLine.substring(ndx1 + 1, ndx2);

		String version = firstLine.substring(ndx2 + 1);
		if (isChangeSet) {
			if (!HTTP_CHANGESET_METHODS.contains(opMethod)) {
				throw new ODataException(30082);
			}
		} else if (!"GET".equals(opMethod)) {
			throw new ODataException(30006);
		}
		if (!versionRegEx.matcher(version).matches()) {
			throw new ODataException(30135, new Object[] { version });
		}

		opHeaders = getHeaders(in, boundary);

		// Changeset operations keep a body read up to the next boundary. A GET outside a changeset
		// has no body: findBoundary with false allows only blank lines before the boundary.
		if (isChangeSet) {
			OpBody body = new OpBody();
			lastPartRead = readOpBody(in, boundary, body);
			opBody = body.opBody;
			// The part-level Content-ID is copied in only when the operation did not set its own.
			if (!opHeaders.containsKey("Content-ID")) {
				contentID = headers.get("Content-ID");
				if (contentID != null) {
					opHeaders.put("Content-ID", contentID);
				}
			}

		} else {
			lastPartRead = findBoundary(boundary, in, false);
			// A Content-ID outside a changeset is rejected at either header level.
			if (opHeaders.containsKey("Content-ID")
					|| headers.containsKey("Content-ID")) {
				throw new ODataException(30077);
			}
		}
		// Every operation inherits the outer request's URL, scheme, context path, session ID, user
		// agent and CSRF status.
		String requestURI = this.request.getRequestURL().toString();

		BatchOperation operation = new BatchOperation(requestURI,
				this.request.getScheme(), request.getContextPath(),
				opQueryOptions, opMethod, opBody, this.responseCharset,
				this.request.getSessionID(), this.request.getUserAgent(),
				this.request.getCSRFStatus(), opHeaders);

		part.add(operation);
		return lastPartRead;
	}

	/**
	 * Holder letting readOpBody hand back the body bytes while its return value carries the
	 * last-part flag.
	 */
	private static class OpBody {

		public byte[] opBody;

	}

	/**
	 * Copies every byte into the buffer but tries to match the boundary only from the start of a
	 * line; a mismatch resets ndx and skips through the next CRLF. On a full match the buffer ends
	 * with CRLF plus boundary, which is trimmed: "{}\r\n--b" (7 bytes) minus 2+3 leaves "{}".
	 */
	private boolean readOpBody(InputStream in, byte[] boundary, OpBody opBody)
			throws ODataException, IOException {
		int ndx = 0;
		this.buffer.reset();
		int c = 0;
		while (true) {
			c = in.read();
			this.buffer.write(c);
			if (c == EOF) {
				throw new ODataException(30073);
			}
			if ((byte) c == boundary[ndx]) {
				ndx++;
				if (ndx == boundary.length) {
					break;
				}
				continue;
			}
			ndx = 0;
			// skip to the end of the current line
			while (true) {
				while (c != EOF && c != CR) {
					c = in.read();
					this.buffer.write(c);
				}
				if (c == EOF) {
					throw new ODataException(30073);
				}
				c = in.read();
				this.buffer.write(c);
				if (c == LF) {
					break;
				}

				if (c == EOF) {
					throw new ODataException(30073);
				}
			}

		}

		// drop the CRLF and the boundary from the body
		this.buffer.setSize(this.buffer.getSize() - (2 + boundary.length));
		opBody.opBody = this.buffer.toByteArray();
		return readEndOfBoundaryLine(in);
	}

	/**
	 * Appends one line's bytes to the buffer, without the CRLF. A CR must be followed by LF, while
	 * a bare LF is kept as data. Callers reset the buffer first when they want only this line.
	 */
	private void readLine(InputStream in) throws ODataException, IOException {
		int c = 0;
		while (true) {
			c = in.read();
			if (c == EOF)
				throw new ODataException(30073);
			if (c == CR) {
				c = in.read();
				if (c != LF)
					throw new ODataException(30133);
				return;
			}

			this.buffer.write(c);
		}
	}

	/**
	 * The boundary must start a line. The inner loop matches bytes and breaks on the first
	 * mismatch, leaving that byte in c. A CR followed by LF ends a blank or partly matching line.
	 * Any other content is skipped through readLine when skipUntilBoundary is set, and is an error
	 * otherwise.
	 */
	private boolean findBoundary(byte[] boundary, InputStream in,
			boolean skipUntilBoundary) throws ODataException, IOException {
		int ndx = 0;
		int c = 0;
		while (true) {
			ndx = 0;
			while (true) {
				c = in.read();
				if (c == EOF) {
					throw new ODataException(30073);
				}
				if ((byte) c == boundary[ndx]) {
					ndx++;
					if (ndx == boundary.length)
						return readEndOfBoundaryLine(in);
				} else {
					break;
				}
			}
			if (c == EOF) {
				throw new ODataException(30073);
			}
			if (c == CR) {
				c = in.read();
				if (ndx == 0) {
					if (c == LF) {
						continue;
					}
					if (skipUntilBoundary) {
						readLine(in);
						// readLine wrote the skipped line into the shared buffer, so it is
						// cleared.
						this.buffer.reset();
						continue;
					}
					throw new ODataException(30132);
				}

				if (skipUntilBoundary) {
					if (c == LF) {
						continue;
					}
					readLine(in);
					this.buffer.reset();
					continue;
				}
				throw new ODataException(30132);
			}

			if (!skipUntilBoundary) {
				throw new ODataException(30132);
			}
			readLine(in);
			this.buffer.reset();
		}
	}

	// Returns true if the boundary was the closing one ("--" suffix).
	private boolean readEndOfBoundaryLine(InputStream in)
			throws ODataException, IOException {
		int c = 0;
		boolean lastPartRead = false;
		c = in.read();

		if (c == DASH) {
			c = in.read();
			if (c == DASH) {
				lastPartRead = true;
				c = in.read();
			} else
				throw new ODataException(30137);
		}

		while (c == SP || c == HT) {
			c = in.read();
		}
		if (c == CR) {
			c = in.read();
			if (c != LF) {
				throw new ODataException(30137);
			}
		} else {
			throw new ODataException(30137);
		}
		return lastPartRead;
	}

	private HTTPHeaders getMimeHeaders(InputStream in, byte[] boundary)
			throws ODataException, IOException {
		HTTPHeaders mimeHeaders = getHeaders(in, boundary);
		int numFound = 0;
		for (int ndx = 0; ndx < MIME_HEADERS.length; ndx++) {
			if (mimeHeaders.get(MIME_HEADERS[ndx]) != null) {
				numFound++;
			}
		}
		// numFound equals the size only when every stored name is one of the MIME_HEADERS.
		if (numFound != mimeHeaders.size()) {
			throw new ODataException(30136);
		}
		return mimeHeaders;
	}

	/**
	 * Reads header lines until an empty line: the name runs up to the first colon and the value is
	 * the rest, trimmed. ndx tracks a boundary match that began at a line start and carries from
	 * the name into the value, so a boundary inside the header block is caught even across the
	 * colon.
	 */
	private HTTPHeaders getHeaders(InputStream in, byte[] boundary)
			throws ODataException, IOException {
		HTTPHeaders headers = new HTTPHeaders();

		int ndx = 0;

		int c = 0;

		boolean isStartOfLine = true;

		boolean isHeaderName = true;

		String hdrName = null;

		String hdrValue = null;

		boolean isLegalName = true;

		boolean done = false;

		do {
			isStartOfLine = true;
			isHeaderName = true;
			isLegalName = true;
			this.buffer.reset();

			do {
				c = in.read();
				if (c == EOF) {
					throw new ODataException(30073);
				}
				// a boundary inside the header block is an error
				if (isStartOfLine || ndx != 0) {
					if ((byte) c == boundary[ndx]) {
						ndx++;
						if (ndx == boundary.length) {
							throw new ODataException(30137);
						}
					} else {
						ndx = 0;
					}
				}
				// The colon ends the name; a colon as a line's first byte means an empty name.
				if (c == COLON) {
					if (isStartOfLine) {
						throw new ODataException(30138);
					}
					isHeaderName = false;
					continue;
				}
				// A CR at a line start must be followed by LF; this blank line sets done and ends
				// the outer loop.
				if (isStartOfLine) {
					// empty line ends the header block
					if (c == CR) {
						c = in.read();
						if (c != LF) {
							throw new ODataException(30138);
						}
						done = true;
						break;
					}
				}

				// The error is raised only after the whole name is read, so the message can quote
				// it.
				if (!TOKEN_CHARS.contains(c)) {
					isLegalName = false;
				}
				this.buffer.write(c);
				isStartOfLine = false;
			} while (isHeaderName);
			if (!isHeaderName) {
				try {
					hdrName = this.buffer.toString(this.charset);
				} catch (UnsupportedEncodingException e) {
					throw new ODataException(30139,
							new Object[] { this.charset });
				}

				if (!isLegalName) {
					throw new ODataException(30129, new Object[] { hdrName });
				}
				this.buffer.reset();

				// Continue a boundary match begun in the name; matched bytes belong to the value.
				if (ndx != 0) {
					while (true) {
						c = in.read();

						if (c == EOF) {
							throw new ODataException(30073);
						}
						if ((byte) c == boundary[ndx]) {
							ndx++;
							if (ndx == boundary.length) {
								throw new ODataException(30137);
							}

							this.buffer.write(c);
							continue;
						}
						break;
					}
					if (c != CR) {
						this.buffer.write(c);
					}
				}
				// The value ends at CRLF; if matching stopped on some other byte, readLine appends
				// the rest of the line.
				if (c == CR) {
					c = in.read();
					if (c != LF)
						throw new ODataException(30138);
				} else {
					readLine(in);
				}

				try {
					hdrValue = this.buffer.toString(this.charset).trim();
				} catch (UnsupportedEncodingException e) {
					throw new ODataException(30139,
							new Object[] { this.charset });
				}

				headers.put(hdrName, hdrValue);

			}
		} while (!done);

		return headers;
	}

	/**
	 * "boundary=" is found case-insensitively, but the value is cut from the original string up to
	 * the next semicolon. Example: "multipart/mixed; boundary=batch_1; x=y" gives batch_1,
	 * returned as --batch_1 encoded in the request charset.
	 */
	private byte[] getBoundary(String contentType) throws ODataException {
		int boundaryIndex = contentType.toLowerCase().indexOf(BOUNDARY);

		String boundaryValue = null;
		// A "boundary=" at the very end has no value.
		if (boundaryIndex < 0
				|| boundaryIndex == contentType.length() - BOUNDARY_LEN) {
			throw new ODataException(30074);
		}
		boundaryValue = contentType.substring(boundaryIndex + BOUNDARY_LEN);
		int semiColonIndex = boundaryValue.indexOf(';');
		if (semiColonIndex >= 0) {
			boundaryValue = boundaryValue.substring(0, semiColonIndex);
		}
		Matcher m = boundaryRegEx.matcher(boundaryValue);
		if (m.matches()) {
			String cleanBoundary = m.group(1);
			if (cleanBoundary == null)
				cleanBoundary = m.group(2);
			try {
				return getDashedBoundary(cleanBoundary.getBytes(this.charset));
			} catch (UnsupportedEncodingException e) {
				throw new ODataException(30139, new Object[] { this.charset });
			}
		}
		throw new ODataException(30128, new Object[] { boundaryValue });
	}

	/**
	 * Returns a copy two bytes longer with two dashes in front: a 7-byte boundary yields 9 bytes.
	 */
	private byte[] getDashedBoundary(byte[] boundary) {
		int len = boundary.length;
		byte[] boundaryWithPrefix = new byte[len + 2];
		boundaryWithPrefix[0] = DASH;
		boundaryWithPrefix[1] = DASH;
		int ndx1 = 0, ndx2 = 2;
		while (ndx1 < len) {
			boundaryWithPrefix[ndx2++] = boundary[ndx1++];
		}
		return boundaryWithPrefix;
	}
}
