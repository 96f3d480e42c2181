/*
 * Holds one direction of an association, and the fromRoleIsDependent flag picks which end the
 * property starts from. Both derived getters read the opposite end through the shared
 * AssociationType, so they follow any association it is given.
 */
package com.sybase.odata.producer.metadata;

/**
 * A navigation property: one direction of an association.
 */
public class NavigationProperty {
    private final String name;
    private final AssociationType association;
    private final boolean fromRoleIsDependent;

    /**
     * @param fromRoleIsDependent true if the property belongs to the dependent end and leads to the principal
     */
    public NavigationProperty(String name, AssociationType association, boolean fromRoleIsDependent) {
        this.name = name;
        this.association = association;
        this.fromRoleIsDependent = fromRoleIsDependent;
    }

    public String getName() {
        return name;
    }

    public AssociationType getAssociation() {
        return association;
    }

    public boolean getFromRoleIsDependent() {
        return fromRoleIsDependent;
    }

    /** The entity type the property leads to. */
    public EntityType getToEntityType() {
        // Example: for an association with principal Customer and dependent Order, a property
        // built with true sits on Order and returns Customer; with false it sits on Customer and
        // returns Order.
        return fromRoleIsDependent ? association.getPrincipalType() : association.getDependentType();
    }

    /** The multiplicity of the end the property leads to. */
    public Multiplicity getToMultiplicity() {
        return fromRoleIsDependent ? association.getPrincipalMultiplicity() : association.getDependentMultiplicity();
    }
}
