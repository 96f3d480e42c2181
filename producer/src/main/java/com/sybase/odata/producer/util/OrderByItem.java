/*
 * Immutable pair of a $orderby property name and its direction, fixed at construction; the name is
 * not checked.
 */
package com.sybase.odata.producer.util;

/**
 * An item of $orderby: a property name and its direction.
 */
public class OrderByItem {
    private final String name;
    private final boolean ascending;

    /**
     * @param name      the property name
     * @param ascending true for asc, false for desc
     */
    public OrderByItem(String name, boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    public String getName() {
        return name;
    }

    public boolean isAscending() {
        return ascending;
    }
}
