package org.pellara.format;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;

/**
 * A streaming formatter receives notifications about what it is
 * to write rather than an OEntity object.
 */
public interface StreamedFormatWriter {

  /**
   * An entity is going to be written. startOEntity can be called recursively.
   */
  void startOEntity(OEntity entity, boolean markIfInline);

  /**
   * The entity being formatted is complete.
   */
  void endOEntity();

  /**
   * Opens a link relative to the entity currently started; each call is closed by endLink.
   */
  void startLink(OLink link);

  void endLink();

  void writeDeferredLink(OLink link);

}
