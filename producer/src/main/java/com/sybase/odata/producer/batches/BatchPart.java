/*
 * Holds the operations of one $batch part and writes their responses into the batch response. The
 * next index is shared by getNext and assignContentID: operations before it have already been
 * handed out, so Content-ID references are rewritten only in those still waiting. A failed
 * operation recorded by setError replaces the whole part's response.
 */
package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.pellara.core.OEntity;

/**
 * One part of a $batch request: a single retrieval, or all operations of one changeset.
 */
public class BatchPart {

	private final boolean isChangeSet;
	private final String responseCharset;
	private final List<BatchOperation> operations = new ArrayList<BatchOperation>();
	private int next = 0;
	private BatchOperation error;

	public BatchPart(boolean isChangeSet, String responseCharset) {
		this.isChangeSet = isChangeSet;
		this.responseCharset = responseCharset;
	}

	public void add(BatchOperation operation) {
		operation.setParentPart(this);
		operations.add(operation);
	}

	public boolean isChangeSet() {
		return isChangeSet;
	}

	/**
	 * @return the next operation to run, or null after the last
	 */
	public BatchOperation getNext() {
		return next < operations.size() ? operations.get(next++) : null;
	}

	/**
	 * Mark the operation that failed; the response of a changeset is then that operation's alone.
	 */
	public void setError(BatchOperation operation) {
		this.error = operation;
	}

	/**
	 * Replace references to a Content-ID in the operations of this part that have not run yet with
	 * the inserted entity's address, relative to the service root.
	 */
	public void assignContentID(String contentID, ODataEntity entity) throws IOException {
		OEntity e = entity.getEntity();
		String address = e.getEntitySetName() + e.getEntityKey().toKeyString();

		// Starting at next skips the operation most recently returned by getNext, the one that
		// inserted the entity, and all earlier ones; each later reference to $ plus the Content-ID
		// becomes the set name followed by the entity's key string.
		for (int i = next; i < operations.size(); i++) {
			operations.get(i).replaceContentID("$" + contentID, address);
		}
	}

	/**
	 * Write the responses of the operations that ran, delimited by the batch boundary.
	 */
	void write(OutputStream out, String boundary) throws IOException {
		out.write(("--" + boundary + "\r\n").getBytes(responseCharset));
		// A plain retrieval writes only its first operation's response, and a changeset with a
		// recorded error writes the failing operation's response alone.
		if (!isChangeSet || error != null) {
			(error != null ? error : operations.get(0)).flush(out);
			out.write("\r\n".getBytes(responseCharset));
			return;
		}
		// A changeset response nests its own multipart body, with a fresh random boundary, inside
		// the batch part.
		String changeset = "changesetresponse_" + UUID.randomUUID();
		out.write(("Content-Type: multipart/mixed; boundary=" + changeset + "\r\n\r\n").getBytes(responseCharset));
		for (BatchOperation operation : operations) {
			out.write(("--" + changeset + "\r\n").getBytes(responseCharset));
			operation.flush(out);
			out.write("\r\n".getBytes(responseCharset));
		}
		out.write(("--" + changeset + "--\r\n").getBytes(responseCharset));
	}
}
