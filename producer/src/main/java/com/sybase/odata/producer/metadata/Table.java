/*
 * A table or view as read from the catalog: its columns keyed by name, its primary key in key
 * order and the foreign keys in which it is the dependent. Creatable and updatable are both
 * derived from the catalog table type alone. The add methods are called while loading, and the
 * getters then return the internal collections directly. Each ForeignKey pairs dependent and
 * principal columns by index, and those pairs later become navigation column lists.
 */
package com.sybase.odata.producer.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table or view with its columns in catalog order, its primary key and its foreign keys. The
 * metadata loader fills it in; afterwards it is only read.
 */
public class Table {
    private final String owner;
    private final String tableName;
    private final String tableType;
    /**
     * Insertion-ordered, so getColumns returns catalog order; a second column with the same name
     * replaces the first in place.
     */
    private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
    private final List<Column> keyColumns = new ArrayList<Column>();
    private final List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();

    /**
     * @param tableType the catalog's table type: BASE, VIEW or MAT VIEW
     */
    public Table(String owner, String tableName, String tableType) {
        this.owner = owner;
        this.tableName = tableName;
        this.tableType = tableType;
    }

    public String getOwner() {
        return owner;
    }

    public String getTableName() {
        return tableName;
    }

    /** Only base tables take inserts. */
    public boolean getIsCreatable() {
        // Only the exact text "BASE" counts, so "VIEW", "MAT VIEW" or a null type all give false.
        return "BASE".equals(tableType);
    }

    /** Only base tables take updates and deletes. */
    public boolean getIsUpdatable() {
        return "BASE".equals(tableType);
    }

    public void addColumn(Column column) {
        columns.put(column.getName(), column);
    }

    /** Null if the table has no such column. */
    public Column getColumn(String name) {
        return columns.get(name);
    }

    public Iterator<Column> getColumns() {
        return columns.values().iterator();
    }

    /** Adds the next column of the primary key. */
    public void addKeyColumn(Column column) {
        // No duplicate check: each call appends, and the order of calls must be the key order.
        keyColumns.add(column);
    }

    /** The primary key columns in key order; empty if the table has no primary key. */
    public List<Column> getKeyColumns() {
        // Returns the internal list itself, so callers see later additions and must not change it.
        return keyColumns;
    }

    public void addForeignKey(ForeignKey fk) {
        foreignKeys.add(fk);
    }

    /** The foreign keys of this (dependent) table. */
    public Iterator<ForeignKey> getForeignKeys() {
        return foreignKeys.iterator();
    }

    /**
     * A foreign key: the columns of its dependent table that refer to the paired columns of the
     * principal table.
     */
    public static class ForeignKey {
        private final String name;
        private final Table principal;
        private final List<Column> columns = new ArrayList<Column>();
        private final List<Column> principalColumns = new ArrayList<Column>();

        public ForeignKey(String name, Table principal) {
            this.name = name;
            this.principal = principal;
        }

        public String getName() {
            return name;
        }

        public Table getPrincipalTable() {
            return principal;
        }

        /** Adds a column pair: a column of the dependent table and the one it refers to. */
        public void addColumns(Column column, Column principalColumn) {
            // Both lists always grow together, so index i of getColumns() refers to index i of
            // getPrincipalColumns().
            columns.add(column);
            principalColumns.add(principalColumn);
        }

        public List<Column> getColumns() {
            return columns;
        }

        public List<Column> getPrincipalColumns() {
            return principalColumns;
        }
    }
}
