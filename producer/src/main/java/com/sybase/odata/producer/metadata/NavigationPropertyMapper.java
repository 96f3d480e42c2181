/*
 * Describes how rows of one table reach rows of another, either directly over paired column lists
 * or through a link table. Both constructors end in the same field assignments, and the three
 * association fields are either all set or all null. The lists are kept as passed, so callers must
 * not change them afterwards. Every list must line up by index with the list it is matched
 * against.
 */
package com.sybase.odata.producer.metadata;

import java.util.List;

/**
 * The database side of a navigation property. Without an association table, row r of the source
 * table leads to the target rows where toColumns[i] = r.fromColumns[i]. With one, it leads through
 * the association table rows where associationFromColumns[i] = r.fromColumns[i], and from each of
 * those to the target rows where toColumns[i] = associationToColumns[i].
 */
public class NavigationPropertyMapper {
    private final Table fromTable;
    private final List<Column> fromColumns;
    private final Table associationTable;
    private final List<Column> associationFromColumns;
    private final List<Column> associationToColumns;
    private final Table toTable;
    private final List<Column> toColumns;

    /** A navigation over a foreign key; the column lists are paired by index. */
    public NavigationPropertyMapper(Table fromTable, List<Column> fromColumns, Table toTable, List<Column> toColumns) {
        // Passes null for the link table and both of its column lists; getAssociationTable()
        // returning null is how callers tell the two kinds apart.
        this(fromTable, fromColumns, null, null, null, toTable, toColumns);
    }

    /** A navigation through an association (link) table. */
    public NavigationPropertyMapper(Table fromTable, List<Column> fromColumns, Table associationTable,
            List<Column> associationFromColumns, List<Column> associationToColumns, Table toTable, List<Column> toColumns) {
        // No sizes are checked here; ModelApplicator compares list sizes before it builds a
        // mapper. The references are stored as given.
        this.fromTable = fromTable;
        this.fromColumns = fromColumns;
        this.associationTable = associationTable;
        this.associationFromColumns = associationFromColumns;
        this.associationToColumns = associationToColumns;
        this.toTable = toTable;
        this.toColumns = toColumns;
    }

    public Table getFromTable() {
        return fromTable;
    }

    public List<Column> getFromColumns() {
        return fromColumns;
    }

    /** Null for a navigation over a foreign key. */
    public Table getAssociationTable() {
        return associationTable;
    }

    /** The association table's columns that match getFromColumns(); null without an association table. */
    public List<Column> getAssociationFromColumns() {
        return associationFromColumns;
    }

    /** The association table's columns that match getToColumns(); null without an association table. */
    public List<Column> getAssociationToColumns() {
        return associationToColumns;
    }

    public Table getToTable() {
        return toTable;
    }

    public List<Column> getToColumns() {
        return toColumns;
    }
}
