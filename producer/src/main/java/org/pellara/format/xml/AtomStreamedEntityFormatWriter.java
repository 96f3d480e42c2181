package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.core.OEntity;
import org.pellara.format.StreamedEntityFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * A StreamedEntityFormatWriter implementation using our Atom XML format.
 */
public class AtomStreamedEntityFormatWriter extends AtomStreamedFormatWriter implements StreamedEntityFormatWriter {

  /**
   * True only until the first entry starts, so only the outermost entry is flagged as the document
   * element.
   */
  private boolean isDocumentElement = true;

  /**
   * Create a AtomStreamedEntityFormatWriter given a RequestInfo and a Writer to which we will write the content.
   * 
   * @param requestInfo
   *          the incoming OData RequestInfo record.
   * @param w
   *          the Writer to which our XML output will be written.
   */
  public AtomStreamedEntityFormatWriter(IURIInfo requestInfo, Writer w) {
    super(requestInfo, w);
  }

  @Override
  public void start() {
    xmlUtil.startDocument();
  }

  @Override
  public void end() {
    xmlUtil.endDocument();
  }

  @Override
  protected void startOEntityImpl(OEntity oe, boolean deferLinks) {
    xmlUtil.startEntry(isDocumentElement, true, oe.getETag());
    xmlUtil.startOEntity(oe, this.updated, true, deferLinks);

    // Entries started after the first, such as inline entries nested in it, are written as
    // ordinary nested entries.
    isDocumentElement = false;
  }

}
