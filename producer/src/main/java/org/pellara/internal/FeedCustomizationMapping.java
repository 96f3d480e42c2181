package org.pellara.internal;

/**
 * Feed customization (mapping properties into Atom elements); the producer passes none.
 */
public class FeedCustomizationMapping {
}
