/*
 * Describes one entity type: named properties kept in insertion order, an ordered list of key
 * property names, navigation properties, and a flag for a locally generated key. Lookups are by
 * name, and adding a member under an existing name replaces it. addKey and addNavigationProperty
 * accept any name; hasMember lets a caller test whether a name is already taken by either kind of
 * member.
 */
package com.sybase.odata.producer.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity type: its properties in order, its key property names and its navigation properties.
 */
public class EntityType {
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
    /**
     * Key names in the order addKey was called; EntityTypeMapper.getKeyColumns follows this order.
     */
    private final List<String> keys = new ArrayList<String>();
    private final Map<String, NavigationProperty> navigationProperties = new LinkedHashMap<String, NavigationProperty>();
    /**
     * False until setKeyIsGenerated is called.
     */
    private boolean keyIsGenerated;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(Property property) {
        properties.put(property.getName(), property);
    }

    /** Null if there is no such property. */
    public Property getProperty(String name) {
        return properties.get(name);
    }

    public Iterator<Property> getProperties() {
        return properties.values().iterator();
    }

    /** Adds the next key property; it must have been added as a property. */
    public void addKey(String propertyName) {
        keys.add(propertyName);
    }

    public Iterator<String> getKeysIterator() {
        return keys.iterator();
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it change this type's keys.
     */
    public List<String> getKeys() {
        return keys;
    }

    /** Marks the key as generated locally (a model's "keys generate local"), not stored in the database. */
    public void setKeyIsGenerated(boolean keyIsGenerated) {
        this.keyIsGenerated = keyIsGenerated;
    }

    public boolean getKeyIsGenerated() {
        return keyIsGenerated;
    }

    public void addNavigationProperty(NavigationProperty navigationProperty) {
        navigationProperties.put(navigationProperty.getName(), navigationProperty);
    }

    /** Null if there is no such navigation property. */
    public NavigationProperty getNavigationProperty(String name) {
        return navigationProperties.get(name);
    }

    public Iterator<NavigationProperty> getNavigationProperties() {
        return navigationProperties.values().iterator();
    }

    /** True if name is taken by a property or a navigation property. */
    public boolean hasMember(String name) {
        return properties.containsKey(name) || navigationProperties.containsKey(name);
    }
}
