package com.sybase.odata.producer.odata;

/**
 * The kind of a resource path segment.
 */
public enum PathSegmentType {
    METADATA, BATCH, LINKS, COUNT, VALUE, ENTITY_SET, ENTITY, ENTITY_0_1, PROPERTY, SERVICEOP,
    SERVICEOP_COL_CT, SERVICEOP_COL_PRIM, SERVICEOP_CT, SERVICEOP_PRIM
}
