/*
 * Describes one association between two entity types: the principal and dependent ends and their
 * multiplicities, fixed at construction, plus an optional referential constraint added later
 * through setReferentialConstraint. Role names are not stored; they are computed from the end
 * types' names on each call.
 */
package com.sybase.odata.producer.metadata;

import java.util.List;

/**
 * An association between a principal and a dependent entity type, with the role name and
 * multiplicity of each end. The roles are named after the entity types; in an association of a
 * type with itself the dependent role gets a "1". A foreign key association also names the
 * principal's key properties and the dependent properties that refer to them.
 */
public class AssociationType {
    private final String name;
    private final EntityType principalType;
    private final Multiplicity principalMultiplicity;
    private final EntityType dependentType;
    private final Multiplicity dependentMultiplicity;
    /**
     * Null until setReferentialConstraint is called; the two lists are kept as passed, not copied,
     * so a caller's later changes to them show through here, and their entries pair up by
     * position.
     */
    private List<String> principalProperties;
    private List<String> dependentProperties;

    public AssociationType(String name, EntityType principalType, Multiplicity principalMultiplicity,
            EntityType dependentType, Multiplicity dependentMultiplicity) {
        this.name = name;
        this.principalType = principalType;
        this.principalMultiplicity = principalMultiplicity;
        this.dependentType = dependentType;
        this.dependentMultiplicity = dependentMultiplicity;
    }

    public String getName() {
        return name;
    }

    public String getPrincipalRole() {
        return principalType.getName();
    }

    public EntityType getPrincipalType() {
        return principalType;
    }

    public Multiplicity getPrincipalMultiplicity() {
        return principalMultiplicity;
    }

    public String getDependentRole() {
        // The ends are compared by reference, not by name: principal and dependent both the same
        // Employee object give roles "Employee" and "Employee1", while distinct types Order and
        // Item give "Order" and "Item".
        return dependentType == principalType ? dependentType.getName() + "1" : dependentType.getName();
    }

    public EntityType getDependentType() {
        return dependentType;
    }

    public Multiplicity getDependentMultiplicity() {
        return dependentMultiplicity;
    }

    /** Sets the referential constraint: the principal's key properties and the paired dependent properties. */
    public void setReferentialConstraint(List<String> principalProperties, List<String> dependentProperties) {
        this.principalProperties = principalProperties;
        this.dependentProperties = dependentProperties;
    }

    /** Null if the association has no referential constraint. */
    public List<String> getPrincipalProperties() {
        return principalProperties;
    }

    public List<String> getDependentProperties() {
        return dependentProperties;
    }
}
