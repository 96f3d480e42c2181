/*
 * Keeps an entity's column filter as an include flag plus a flat list of column names.
 */
package com.sybase.odata.producer.osdl;

import java.util.List;

/**
 * The column filter of an entity: "with" lists the columns to expose, "without" those to leave out.
 */
public class WithNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final boolean include;
    private final List<String> columns;

    WithNode(boolean include, ColumnNode columns) {
        this.include = include;
        // A null column chain gives an empty list.
        this.columns = ColumnNode.toList(columns);
    }

    /**
     * Returns true for "with", false for "without".
     */
    public boolean isInclude() {
        return include;
    }

    public List<String> getColumns() {
        return columns;
    }
}
