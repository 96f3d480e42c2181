/*
 * Holds one resolved entity segment of a resource path: the entity set it addresses, the
 * navigation property that reached it, and, when keyed, an entity carrying the parsed key values.
 * ResourcePath builds these. The accept method hands the segment to the visitor overload for this
 * class.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.NavigationProperty;

/**
 * An entity set, or a navigation property, with an optional key: ENTITY_SET for a collection,
 * ENTITY for a keyed or to-one segment, ENTITY_0_1 for a to-0..1 segment.
 */
public class EntityPathSegment extends ResourcePathSegment {

    private final EntitySet entitySet;
    private final NavigationProperty navigationProperty;
    private final ODataEntity entity;

    /**
     * @param navigationProperty null for the first segment
     * @param entity the key as an entity, null when the segment has no key
     */
    public EntityPathSegment(PathSegmentType type, EntitySet entitySet,
            NavigationProperty navigationProperty, ODataEntity entity) {
        super(type);
        this.entitySet = entitySet;
        this.navigationProperty = navigationProperty;
        this.entity = entity;
    }

    public boolean hasKeyPredicate() {
        // A key exists exactly when the constructor got a non-null entity. The type alone does not
        // tell this, because ENTITY is also used for a to-one navigation without a key.
        return this.entity != null;
    }

    public EntitySet getEntitySet() {
        return this.entitySet;
    }

    /**
     * Returns the navigation property, or null for the first segment.
     */
    public NavigationProperty getNavigationProperty() {
        return this.navigationProperty;
    }

    /**
     * Returns an entity holding the key and the key properties, or null without a key.
     */
    public ODataEntity getEntity() {
        return this.entity;
    }

    @Override
    public void accept(IVisitor visitor) throws ODataException {
        visitor.visit(this);
    }
}
