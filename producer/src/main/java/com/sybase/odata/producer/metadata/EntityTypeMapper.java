/*
 * Links an entity type to the table that stores it. addProperty records each property-to-column
 * pair in both directions, so callers can turn an OData property into a column and a result column
 * back into a property. ETag columns are kept in the order added, and their presence alone turns
 * concurrency on. Navigation mappings are keyed by the navigation property's name.
 */
package com.sybase.odata.producer.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps an entity type to its table: each property to a column, the concurrency (ETag) columns and
 * each navigation property to its database side. A generated local key property has no column.
 */
public class EntityTypeMapper {
    private final EntityType entityType;
    private final Table table;
    private final Map<String, Column> columns = new HashMap<String, Column>();
    /**
     * Reverse of columns, keyed by column name; if two properties are mapped to one column, the
     * later addProperty decides which property name this map returns.
     */
    private final Map<String, String> propertyNames = new HashMap<String, String>();
    private final List<Column> etagColumns = new ArrayList<Column>();
    private final Map<String, NavigationPropertyMapper> navigations = new HashMap<String, NavigationPropertyMapper>();

    public EntityTypeMapper(EntityType entityType, Table table) {
        this.entityType = entityType;
        this.table = table;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Table getTable() {
        return table;
    }

    public void addProperty(String propertyName, Column column) {
        columns.put(propertyName, column);
        propertyNames.put(column.getName(), propertyName);
    }

    /** The column of a property; null if the property has none. */
    public Column getColumn(String propertyName) {
        return columns.get(propertyName);
    }

    /** The property of a column; null if the column is not exposed. */
    public String getPropertyName(String columnName) {
        return propertyNames.get(columnName);
    }

    /** The columns of the entity type's key properties, in key order (generated keys left out). */
    public List<Column> getKeyColumns() {
        // Builds a new list on each call, in the entity type's key order, skipping keys with no
        // column. For example, keys [Id, Seq] where only Id was mapped yield just Id's column, and
        // a type whose only key is generated yields an empty list.
        List<Column> keys = new ArrayList<Column>();
        for (String k : entityType.getKeys()) {
            Column c = columns.get(k);
            if (c != null) {
                keys.add(c);
            }
        }
        return keys;
    }

    /** Adds the next column that the ETag is computed from. */
    public void addETagColumn(Column column) {
        etagColumns.add(column);
    }

    public Iterator<Column> getETagColumns() {
        return etagColumns.iterator();
    }

    /** True if entities carry an ETag, i.e. there are concurrency columns. */
    public boolean isConcurrencyEnabled() {
        return !etagColumns.isEmpty();
    }

    public void addNavigationPropertyMapping(NavigationProperty navigationProperty, NavigationPropertyMapper mapper) {
        navigations.put(navigationProperty.getName(), mapper);
    }

    /**
     * Lookup is by name, so any NavigationProperty object with the same name finds the mapper; the
     * result is null if none was added.
     */
    public NavigationPropertyMapper getNavigationPropertyMapping(NavigationProperty navigationProperty) {
        return navigations.get(navigationProperty.getName());
    }
}
