/*
 * Registers entity sets and function imports under their names, and looks them up by name or by
 * the entity type a navigation property leads to. Both maps keep insertion order, so iteration and
 * getNextEntitySet follow the order in which entries were added.
 */
package com.sybase.odata.producer.metadata;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entity container: entity sets and function imports by name. $metadata names it
 * <namespace>_Container.
 */
public class EntityContainer {
    /**
     * Adding a second set with the same name replaces the first but keeps its original place in
     * the iteration order.
     */
    private final Map<String, EntitySet> entitySets = new LinkedHashMap<String, EntitySet>();
    private final Map<String, FunctionImport> functionImports = new LinkedHashMap<String, FunctionImport>();

    public void addEntitySet(EntitySet entitySet) {
        entitySets.put(entitySet.getName(), entitySet);
    }

    /** Null if there is no such entity set. */
    public EntitySet getEntitySet(String name) {
        return entitySets.get(name);
    }

    public Iterator<EntitySet> getEntitySets() {
        return entitySets.values().iterator();
    }

    public void addFunctionImport(FunctionImport functionImport) {
        functionImports.put(functionImport.getName(), functionImport);
    }

    /** Null if there is no such function import. */
    public FunctionImport getFunctionImport(String name) {
        return functionImports.get(name);
    }

    public Iterator<FunctionImport> getFunctionImports() {
        return functionImports.values().iterator();
    }

    /** The entity set that navigationProperty, taken from an entity of entitySet, leads to. */
    public EntitySet getNextEntitySet(EntitySet entitySet, NavigationProperty navigationProperty) {
        // The entitySet argument is not consulted; the first set whose type is the very same
        // object as the navigation target wins. With two sets of one type the earlier-added set is
        // returned, and null comes back when no set has that type.
        EntityType target = navigationProperty.getToEntityType();
        for (EntitySet es : entitySets.values()) {
            if (es.getEntityType() == target) {
                return es;
            }
        }
        return null;
    }
}
