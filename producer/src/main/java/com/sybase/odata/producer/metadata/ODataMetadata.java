/*
 * Immutable view of one namespace's entity types, associations, complex types and its entity
 * container, built in one step from a mutable builder. The builder collects everything in
 * name-keyed, insertion-ordered maps while metadata is loaded. build() then snapshots those maps
 * into new collections, so the iteration order of getEntityTypes, getAssociations and
 * getComplexTypes is the order in which names were first added. Entity sets and function imports
 * are not copied: the built object shares the builder's container. Later additions to the
 * container therefore show up in every ODataMetadata built from that builder.
 */
package com.sybase.odata.producer.metadata;

import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.ProducerLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The OData metadata of a service: one namespace with its entity types, associations, complex
 * types and the default entity container.
 */
public class ODataMetadata {
    private final String namespace;
    private final EntityContainer container;
    private final Map<String, EntityType> entityTypes;
    private final List<AssociationType> associations;
    private final List<ComplexType> complexTypes;

    private ODataMetadata(ODataMetadataBuilder b) {
        this.namespace = b.namespace;
        this.container = b.container;
        // New collections, so types added to the builder after build() are not seen; the container
        // two lines up is shared rather than copied.
        this.entityTypes = new LinkedHashMap<String, EntityType>(b.entityTypes);
        // Only the values are kept, so associations can no longer be looked up by name once the
        // metadata is built.
        this.associations = new ArrayList<AssociationType>(b.associations.values());
        this.complexTypes = new ArrayList<ComplexType>(b.complexTypes.values());
    }

    public String getNamespace() {
        return namespace;
    }

    public EntityContainer getDefaultEntityContainer() {
        return container;
    }

    /** Null if there is no such entity set. */
    public EntitySet getEntitySet(String name) {
        return container.getEntitySet(name);
    }

    /** Null if there is no such function import. */
    public FunctionImport getFunctionImport(String name) {
        return container.getFunctionImport(name);
    }

    public EntityType getEntityType(String name) {
        return entityTypes.get(name);
    }

    public Iterator<EntityType> getEntityTypes() {
        return entityTypes.values().iterator();
    }

    public Iterator<AssociationType> getAssociations() {
        return associations.iterator();
    }

    public Iterator<ComplexType> getComplexTypes() {
        return complexTypes.iterator();
    }

    /**
     * Collects the OData metadata while it is built from the database metadata or a model. The
     * namespace defaults to Constants.DEFAULT_NAMESPACE.
     */
    public static class ODataMetadataBuilder {
        /**
         * Replaced only by setNamespace; ModelApplicator calls it only when the model names a
         * namespace.
         */
        private String namespace = Constants.DEFAULT_NAMESPACE;
        private final EntityContainer container = new EntityContainer();
        private final Map<String, EntityType> entityTypes = new LinkedHashMap<String, EntityType>();
        private final Map<String, AssociationType> associations = new LinkedHashMap<String, AssociationType>();
        private final Map<String, ComplexType> complexTypes = new LinkedHashMap<String, ComplexType>();

        public ODataMetadataBuilder(ProducerLogger logger) {
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        /** The container that entity sets and function imports are added to. */
        public EntityContainer getEntityContainer() {
            return container;
        }

        public void addEntityType(EntityType entityType) {
            // Keyed by name: adding a second type with an existing name replaces the first but
            // keeps the first one's position in iteration order.
            entityTypes.put(entityType.getName(), entityType);
        }

        public EntityType getEntityType(String name) {
            return entityTypes.get(name);
        }

        public void addAssociation(AssociationType association) {
            // Same rule as entity types: a repeated association name silently replaces the earlier
            // one. ModelApplicator rejects duplicate names itself before it calls this.
            associations.put(association.getName(), association);
        }

        public AssociationType getAssociation(String name) {
            return associations.get(name);
        }

        public void addComplexType(ComplexType complexType) {
            complexTypes.put(complexType.getName(), complexType);
        }

        public ODataMetadata build() {
            return new ODataMetadata(this);
        }
    }
}
