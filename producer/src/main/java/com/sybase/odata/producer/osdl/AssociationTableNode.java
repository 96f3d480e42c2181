/*
 * Captures a link table together with the two column lists that tie it to each end. The parser's
 * linked column nodes are converted once, at construction, into plain lists.
 */
package com.sybase.odata.producer.osdl;

import java.util.List;

/**
 * The link table of an association ("over"): its columns that refer to the principal and to the
 * dependent end.
 */
public class AssociationTableNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final DBObjectNode table;
    private final List<String> principalColumns;
    private final List<String> dependentColumns;

    AssociationTableNode(DBObjectNode table, ColumnNode principalColumns, ColumnNode dependentColumns) {
        this.table = table;
        // A null column chain yields an empty list, never null, so callers can iterate without
        // checks.
        this.principalColumns = ColumnNode.toList(principalColumns);
        this.dependentColumns = ColumnNode.toList(dependentColumns);
    }

    public DBObjectNode getTable() {
        return table;
    }

    public List<String> getPrincipalColumns() {
        return principalColumns;
    }

    public List<String> getDependentColumns() {
        return dependentColumns;
    }
}
