/*
 * Tracks how entities and links nest while a feed streams, by pushing onto two stacks on each
 * start call and popping on each end call before passing control to the abstract hooks. Link hooks
 * receive the innermost open entity as their parent, so start and end calls must be balanced and a
 * link needs an entity already started.
 */
package org.pellara.format;

import java.util.Stack;

import org.pellara.core.OEntity;
import org.pellara.core.OLink;

/**
 * A base implementation of the StreamedFormatWriter, managing OEntity/OLink stacks and
 * calling abstract method impls.
 */
public abstract class StreamedFormatWriterBase implements StreamedFormatWriter {

  private Stack<OEntity> entityStack = new Stack<OEntity>();
  private Stack<OLink> linkStack = new Stack<OLink>();

  protected int numEntities = 0;

  protected StreamedFormatWriterBase() {
    super();
  }

  @Override
  public void startOEntity(OEntity entity, boolean markIfInline) {
    entityStack.push(entity);

    startOEntityImpl(entity, markIfInline);
  }

  @Override
  public void endOEntity() {
    OEntity entity = entityStack.pop();
    // The count grows only when the popped entity was outermost. An entry holding one inline
    // entity adds 1, not 2.
    if (entityStack.empty()) {
      numEntities++;
    }
    endOEntityImpl(entity);
  }

  @Override
  public void startLink(OLink link) {
    linkStack.push(link);
    startLinkImpl(link, entityStack.peek()); // Relative to the entity at peek
  }

  @Override
  public void endLink() {
    endLinkImpl(linkStack.pop());
  }

  /**
   * Write a deferred link to the given entity.
   */
  @Override
  public void writeDeferredLink(OLink link) {
    writeDeferredLinkImpl(link, entityStack.peek());
  }

  protected abstract void startOEntityImpl(OEntity entity, boolean markIfInline);

  protected abstract void endOEntityImpl(OEntity entity);

  protected abstract void startLinkImpl(OLink link, OEntity parent);

  protected abstract void endLinkImpl(OLink link);

  protected abstract void writeDeferredLinkImpl(OLink link, OEntity parent);
}
