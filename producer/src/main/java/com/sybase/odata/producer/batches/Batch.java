/*
 * Writes the multipart/mixed response of a $batch request part by part, interleaved with running
 * the parts. Parts are added first; getNext is then called repeatedly, and each call writes the
 * response of the part it returned before, so a part's response is written only after the caller
 * has run it. The boundary is random for each batch.
 */
package com.sybase.odata.producer.batches;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A parsed $batch request: its parts in order, and the multipart/mixed response they are written to.
 */
public class Batch {

	private final String responseCharset;
	private final OutputStream out;
	private final String boundary = "batchresponse_" + UUID.randomUUID();
	private final List<BatchPart> parts = new ArrayList<BatchPart>();
	private int next = 0;

	public Batch(String responseCharset, OutputStream out) {
		this.responseCharset = responseCharset;
		this.out = out;
	}

	public void add(BatchPart part) {
		parts.add(part);
	}

	public int getNumParts() {
		return parts.size();
	}

	/**
	 * @return the Content-Type of the response body, with its boundary
	 */
	public String getContentType() {
		return "multipart/mixed; boundary=" + boundary;
	}

	/**
	 * Write the response of the part returned last, and return the next part. After the last part
	 * the closing delimiter is written and null is returned.
	 * 
	 * @return the next part, or null
	 * @throws IOException
	 *             on any i/o error
	 */
	public BatchPart getNext() throws IOException {
		// The first call has no finished part to write yet.
		if (next > 0) {
			parts.get(next - 1).write(out, boundary);
		}
		if (next < parts.size()) {
			return parts.get(next++);
		}
		out.write(("--" + boundary + "--\r\n").getBytes(responseCharset));
		return null;
	}
}
