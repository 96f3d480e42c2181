package com.sybase.odata.producer.metadata;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables, views and procedures read from a database, keyed by owner and name.
 */
public class DBMetadata {
    private final Map<String, Table> tables;
    private final Map<String, Function> functions;

    private DBMetadata(Map<String, Table> tables, Map<String, Function> functions) {
        this.tables = Collections.unmodifiableMap(tables);
        this.functions = Collections.unmodifiableMap(functions);
    }

    static String key(String owner, String name) {
        return owner + "\u0000" + name;
    }

    /** Null if there is no such table or view. */
    public Table getTable(String owner, String name) {
        return tables.get(key(owner, name));
    }

    /** Tables in the order they were loaded. */
    public Iterator<Table> getTables() {
        return tables.values().iterator();
    }

    public Iterator<Function> getFunctions() {
        return functions.values().iterator();
    }

    /**
     * Collects tables and functions while the metadata is loaded.
     */
    public static class DBMetadataBuilder {
        private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
        private final Map<String, Function> functions = new LinkedHashMap<String, Function>();

        public void addTable(Table table) {
            tables.put(key(table.getOwner(), table.getTableName()), table);
        }

        public Table getTable(String owner, String name) {
            return tables.get(key(owner, name));
        }

        public void addFunction(Function function) {
            functions.put(key(function.getOwner(), function.getFunctionName()), function);
        }

        public DBMetadata build() {
            return new DBMetadata(new LinkedHashMap<String, Table>(tables), new LinkedHashMap<String, Function>(functions));
        }
    }
}
