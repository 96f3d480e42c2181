package org.pellara.format.xml;

import java.io.Writer;

import org.pellara.core.OEntity;
import org.pellara.format.StreamedFeedFormatWriter;
import org.pellara.util.IURIInfo;

/**
 * A StreamedFeedFormatWriter implementation using our Atom format.
 */
public class AtomStreamedFeedFormatWriter extends AtomStreamedFormatWriter implements StreamedFeedFormatWriter {

  /**
   * Create a AtomStreamedFeedFormatWriter given a RequestInfo and a Writer to which we will write the content.
   * 
   * @param requestInfo
   *          the incoming OData RequestInfo record.
   * @param w
   *          the Writer to which our XML output will be written.
   */
  public AtomStreamedFeedFormatWriter(IURIInfo requestInfo, Writer w) {
    super(requestInfo, w);
  }

  @Override
  public void startFeed(Integer inlineCount, String entitySetName) {

    xmlUtil.startDocument();
    // The feed reuses the updated timestamp fixed when this writer was built.
    xmlUtil.startFeed(inlineCount, entitySetName, updated);
  }

  @Override
  public void endFeed(String skipToken) {
    // The entity count is the one kept by the base class as entries are written.
    xmlUtil.endFeed(skipToken, numEntities);
    xmlUtil.endDocument();
  }

  @Override
  public void endFeedDT(String deltaToken, String skipToken) {
    // This variant ends the feed with a delta token and no entity count. Both end methods close
    // the document, so only one of them is called per feed.
    xmlUtil.endFeedDT(deltaToken, skipToken);
    xmlUtil.endDocument();
  }

  @Override
  public void writeTombstone(OEntity oe) {
    xmlUtil.writeTombstone(oe, this.updated);
  }
}
