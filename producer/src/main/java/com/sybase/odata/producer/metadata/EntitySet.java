/*
 * Pairs an entity set name with the entity type of its members; both are fixed at construction,
 * and since equals is not overridden, two sets are equal only if they are the same object.
 */
package com.sybase.odata.producer.metadata;

/**
 * An entity set: the named collection of the entities of one entity type.
 */
public class EntitySet {
    private final String name;
    private final EntityType entityType;

    public EntitySet(String name, EntityType entityType) {
        this.name = name;
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
