/*
 * Lets callers write a service-operation result one item at a time. The calls must come in the
 * order the type comment gives, with each item matching the type passed to start.
 */
package org.pellara.format;

import java.util.List;

import org.pellara.core.OProperty;

/**
 * Writes the result of a service operation that returns a collection (start, writeCT or
 * writeObject for each item, end) or a single complex object (writeSingleCT alone).
 */
public interface StreamedCollectionFormatWriter {

  /**
   * @param name the function name
   * @param typeName the item type, e.g. "Edm.Int32" or "ns.Address"
   */
  void start(String name, String typeName);

  /** Writes one complex item, of the type given to start. */
  void writeCT(List<OProperty<?>> properties);

  /** Writes one primitive item, of the type given to start. */
  void writeObject(Object value);

  /**
   * Closes what start opened; call it once, after the last item.
   */
  void end();

  /** Writes a whole document holding one complex object of that type. */
  void writeSingleCT(String name, String typeName, List<OProperty<?>> properties);
}
