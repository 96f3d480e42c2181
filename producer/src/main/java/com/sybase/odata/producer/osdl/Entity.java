/*
 * Gathers what one entity statement declared: its table, exposed name, optional column filter, key
 * columns, navigation chain and concurrency-token columns. The constructor resolves the alias and
 * flattens the column chains into lists, so users of the model see no column nodes. The navigation
 * chain stays linked through NavigateNode.getNext().
 */
package com.sybase.odata.producer.osdl;

import java.io.Serializable;
import java.util.List;

/**
 * An entity statement: a table or view exposed as an entity set and type.
 */
public class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DBObjectNode table;
    private final String name;
    private final WithNode with;
    private final List<String> keys;
    private final boolean generatedKey;
    private final NavigateNode navigates;
    private final List<String> concurrencyToken;

    Entity(DBObjectNode table, StringNode alias, WithNode with, ColumnNode keys, NavigateNode navigates,
           ColumnNode concurrencyToken) {
        this.table = table;
        // With no alias, a table HR.EMP is exposed as EMP; the owner never forms part of the name.
        this.name = alias == null ? table.getName() : alias.getValue();
        this.with = with;
        this.keys = ColumnNode.toList(keys);
        // The flag is taken from the first key node only. With no keys clause it is false, and
        // keys is an empty list.
        this.generatedKey = keys != null && keys.isGenerateLocalKey();
        this.navigates = navigates;
        // No concurrency clause gives an empty list.
        this.concurrencyToken = ColumnNode.toList(concurrencyToken);
    }

    public DBObjectNode getTable() {
        return table;
    }

    /**
     * Returns the alias, or the table's name when there is none.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the column filter, or null when all columns are exposed.
     */
    public WithNode getWith() {
        return with;
    }

    /**
     * Returns the explicit key columns (empty: the table's primary key), or the one generated key.
     */
    public List<String> getKeys() {
        return keys;
    }

    /**
     * Returns true for "keys generate local": getKeys() then names a generated key property.
     */
    public boolean isGeneratedKey() {
        return generatedKey;
    }

    /**
     * Returns the first navigation property, or null.
     */
    public NavigateNode getNavigates() {
        return navigates;
    }

    public List<String> getConcurrencyToken() {
        return concurrencyToken;
    }
}
