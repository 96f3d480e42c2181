/*
 * Connects OData names to database objects: each entity set name to an EntitySetMapper wrapping
 * its EntityTypeMapper, and each function import name to its Function. A Mapper can only be made
 * through MapperBuilder.build, which copies the builder's maps. Later additions to the builder
 * therefore do not reach a Mapper already built, though the mapper objects themselves are shared.
 */
package com.sybase.odata.producer.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the OData metadata to the database metadata: entity sets to tables (through their
 * EntityTypeMapper) and function imports to database functions.
 */
public class Mapper {
    private final Map<String, EntitySetMapper> entitySets;
    private final Map<String, Function> functions;

    private Mapper(Map<String, EntitySetMapper> entitySets, Map<String, Function> functions) {
        this.entitySets = entitySets;
        this.functions = functions;
    }

    /** Null if the entity set is not mapped. */
    public EntitySetMapper getEntitySetMapper(EntitySet entitySet) {
        // Keyed by name, so any EntitySet object with the same name finds the mapping.
        return entitySets.get(entitySet.getName());
    }

    /** The database function behind a function import; null if not mapped. */
    public Function getFunction(FunctionImport functionImport) {
        return functions.get(functionImport.getName());
    }

    /**
     * The database side of one entity set.
     */
    public static class EntitySetMapper {
        private final EntityTypeMapper entityTypeMapper;

        EntitySetMapper(EntityTypeMapper entityTypeMapper) {
            this.entityTypeMapper = entityTypeMapper;
        }

        public EntityTypeMapper getEntityTypeMapper() {
            return entityTypeMapper;
        }
    }

    /**
     * Collects the mappings while the metadata is built.
     */
    public static class MapperBuilder {
        private final Map<String, EntitySetMapper> entitySets = new HashMap<String, EntitySetMapper>();
        private final Map<String, Function> functions = new HashMap<String, Function>();

        public void addEntitySet(EntitySet entitySet, EntityTypeMapper entityTypeMapper) {
            // A second entity set with the same name replaces the earlier mapping.
            entitySets.put(entitySet.getName(), new EntitySetMapper(entityTypeMapper));
        }

        public void addFunctionImport(FunctionImport functionImport, Function function) {
            functions.put(functionImport.getName(), function);
        }

        public Mapper build() {
            return new Mapper(new HashMap<String, EntitySetMapper>(entitySets), new HashMap<String, Function>(functions));
        }
    }
}
