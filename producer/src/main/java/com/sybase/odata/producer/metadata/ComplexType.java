/*
 * Names a structured type and keeps its properties in the order they are added; duplicates are not
 * checked, so adding a property twice lists it twice.
 */
package com.sybase.odata.producer.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A complex type: the row type of a service operation's results.
 */
public class ComplexType {
    private final String name;
    private final List<Property> properties = new ArrayList<Property>();

    public ComplexType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    /**
     * The iterator walks the live list, so its remove() deletes the property from this type.
     */
    public Iterator<Property> getProperties() {
        return properties.iterator();
    }
}
