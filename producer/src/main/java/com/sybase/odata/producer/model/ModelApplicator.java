/*
 * Narrows the database metadata to what a model exposes, filling the OData metadata builder and
 * the mapper builder. applyServiceOps turns procedures into function imports and registers them
 * with the database metadata builder. applyModel works in three passes: entities become entity
 * sets with keys and ETag columns, associations become types with mappers for both directions, and
 * navigate clauses attach those directions to entity types. Every failure is a MetadataException:
 * 60030 for an unknown database object, 60031 for an unknown or mismatched model name, 60032 for a
 * duplicate name, 60033 for unequal column lists and 60034 for a missing key.
 */
package com.sybase.odata.producer.model;

import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.metadata.AssociationType;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBMetadata;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.EdmType;
import com.sybase.odata.producer.metadata.EntityContainer;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.FunctionCache;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.MetadataException;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.NavigationPropertyMapper;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.osdl.Association;
import com.sybase.odata.producer.osdl.AssociationTableNode;
import com.sybase.odata.producer.osdl.DBObjectNode;
import com.sybase.odata.producer.osdl.Entity;
import com.sybase.odata.producer.osdl.NavigateNode;
import com.sybase.odata.producer.osdl.ServiceOp;
import com.sybase.odata.producer.osdl.WithNode;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a model to the database metadata: the OData metadata and the mapper expose only the
 * model's entities, associations and service operations. Entities are named by their alias, or
 * their table's name; association ends name entities the same way.
 */
public class ModelApplicator {

    /**
     * Only static helpers; never instantiated.
     */
    private ModelApplicator() {
    }

    /**
     * Sets the model's namespace and adds each service operation as a function import with its
     * name, HTTP method and return multiplicity (as MetadataConverter.addFunctionImport shapes
     * its result). Each procedure is loaded once per function cache.
     *
     * @param config gives the naming of result columns; null: generated names
     * @throws MetadataException if a procedure is unknown or an operation's name is used twice
     */
    public static void applyServiceOps(ProducerLogger logger, FunctionCache functionCache, Connection conn, Model model,
            IMetadataLoader loader, DBMetadataBuilder dbBuilder, ODataMetadataBuilder odmBuilder,
            MapperBuilder mapperBuilder, ProducerConfig config) throws SQLException, UnresolvedException {
        // Run here as well as in applyModel, so the namespace is set even when only service
        // operations are applied.
        setNamespace(model, odmBuilder);
        EntityContainer container = odmBuilder.getEntityContainer();
        for (ServiceOp op : model.getServiceOps()) {
            DBObjectNode proc = op.getProcedure();
            // Cache key is the owner and name, each in double quotes, e.g. owner dba and procedure
            // GetOrders give "dba"."GetOrders".
            String key = "\"" + proc.getOwner() + "\".\"" + proc.getName() + "\"";
            Function function = functionCache.getFunction(key);
            if (function == null) {
                // A null config means generated result-column names; otherwise the config's
                // setting decides.
                function = loader.loadFunction(conn, proc.getOwner(), proc.getName(),
                        config == null || config.getGenServiceopColumnNames());
                // The loader returns null for an unknown procedure; the DBObjectNode itself
                // becomes the message argument.
                if (function == null) {
                    throw new MetadataException(60030, proc);
                }
                // Cached before the duplicate-name check, so a procedure shared by several
                // operations is loaded only once, even if one of those operations is later
                // rejected.
                functionCache.putFunction(key, function);
            }
            // The container holds function imports from earlier operations in this loop, so a
            // repeated operation name fails on its second use.
            if (container.getFunctionImport(op.getName()) != null) {
                throw new MetadataException(60032, op.getName());
            }
            // The function is registered with the database metadata before its function import is
            // added, for each operation that passes the check.
            dbBuilder.addFunction(function);
            // The comparison is exact and case-sensitive: only "GET" sets the flag, and any other
            // text or null clears it.
            MetadataConverter.getInstance().addFunctionImport(odmBuilder, mapperBuilder, function, op.getName(),
                    "GET".equals(op.getHttpMethod()), op.getReturnMultiplicity());
        }
    }

    /**
     * Adds the model's entities as entity sets and types, its associations and the navigation
     * properties its entities name. Without associations in the model, the foreign keys between
     * the model's tables become associations, as for the whole database.
     *
     * @throws MetadataException if the model names something that is unknown, defines a name
     *                           twice, pairs unequal column lists or leaves an entity without key
     */
    public static void applyModel(Model model, DBMetadata dbMetadata, ODataMetadataBuilder odmBuilder,
            MapperBuilder mapperBuilder) throws MetadataException {
        // The first pass builds one mapper per entity, keyed by entity name, in model order; the
        // later passes look entities up here.
        setNamespace(model, odmBuilder);
        MetadataConverter converter = MetadataConverter.getInstance();
        Map<String, EntityTypeMapper> mappers = new LinkedHashMap<String, EntityTypeMapper>();
        for (Entity e : model.getEntities()) {
            // The table is looked up first, so an unknown table reports 60030 even when the entity
            // name is also a duplicate.
            Table table = table(dbMetadata, e.getTable());
            if (mappers.containsKey(e.getName())) {
                throw new MetadataException(60032, e.getName());
            }
            // Key choice: for a generated key, empty here, with the key added below; with no keys
            // named, the table's primary key columns, e.g. ["id"]; otherwise the named columns,
            // each checked to exist.
            final List<String> keys = e.isGeneratedKey() ? Collections.<String>emptyList()
                    : e.getKeys().isEmpty() ? MetadataConverter.names(table.getKeyColumns())
                    : MetadataConverter.names(columns(table, e.getKeys()));
            final WithNode with = e.getWith();
            if (with != null) {
                // The result is discarded; the call only makes an unknown column in the with
                // clause fail with 60030 before any entity set is added.
                columns(table, with.getColumns());
            }
            // A column is kept when there is no with clause, when it is listed under include or
            // not listed under exclude, or when it is a key column. Example: exclude [notes] drops
            // notes unless notes is a key.
            EntityTypeMapper mapper = converter.addEntitySet(odmBuilder, mapperBuilder, e.getName(), table,
                    c -> with == null || with.isInclude() == with.getColumns().contains(c.getName())
                            || keys.contains(c.getName()));
            EntityType type = mapper.getEntityType();
            // The generated key's name is the first entry of getKeys(); it becomes a non-nullable
            // Edm.Int64 property that no column backs.
            if (e.isGeneratedKey()) {
                String key = e.getKeys().get(0);
                if (type.hasMember(key)) {
                    throw new MetadataException(60032, key);
                }
                type.addProperty(new Property(key, EdmType.EDM_INT64, false, null, null, null, false));
                type.addKey(key);
                type.setKeyIsGenerated(true);
            } else if (keys.isEmpty()) {
                throw new MetadataException(60034, e.getName());
            }
            // Empty for a generated key, so this adds nothing in that case.
            for (String key : keys) {
                type.addKey(key);
            }
            // Every named token column feeds the ETag, even one that the with clause left out;
            // only columns that still have a property get the concurrency flag.
            for (Column c : columns(table, e.getConcurrencyToken())) {
                mapper.addETagColumn(c);
                String p = mapper.getPropertyName(c.getName());
                if (p != null) {
                    type.getProperty(p).setIsConcurrencyToken(true);
                }
            }
            mappers.put(e.getName(), mapper);
        }

        // Second pass: each model association becomes a Link, keyed by its name, that the navigate
        // clauses below refer to.
        Map<String, Link> links = new HashMap<String, Link>();
        for (Association a : model.getAssociations()) {
            if (links.containsKey(a.getName())) {
                throw new MetadataException(60032, a.getName());
            }
            // Both ends must name entities of this model; otherwise 60031 is thrown with the
            // entity and association names.
            EntityTypeMapper p = mapper(mappers, a.getPrincipal().getEntity(), a.getName());
            EntityTypeMapper d = mapper(mappers, a.getDependent().getEntity(), a.getName());
            List<Column> pCols = columns(p.getTable(), a.getPrincipal().getColumns());
            List<Column> dCols = columns(d.getTable(), a.getDependent().getColumns());
            Link link = new Link(new AssociationType(a.getName(), p.getEntityType(), a.getPrincipal().getMultiplicity(),
                    d.getEntityType(), a.getDependent().getMultiplicity()));
            AssociationTableNode over = a.getOver();
            if (over == null) {
                // Over a foreign key the two column lists pair by index, so their sizes must
                // match; only this branch sets a referential constraint.
                if (pCols.size() != dCols.size()) {
                    throw new MetadataException(60033, a.getName());
                }
                // Each direction starts from its own table; the column lists swap roles in the
                // reverse mapper.
                converter.setReferentialConstraint(link.type, pCols, d, dCols);
                link.fromPrincipal = new NavigationPropertyMapper(p.getTable(), pCols, d.getTable(), dCols);
                link.fromDependent = new NavigationPropertyMapper(d.getTable(), dCols, p.getTable(), pCols);
            } else {
                // With a link table, principal columns pair with the link table's principal
                // columns and dependent columns with its dependent columns; the two ends may
                // differ in size.
                Table t = table(dbMetadata, over.getTable());
                List<Column> tpCols = columns(t, over.getPrincipalColumns());
                List<Column> tdCols = columns(t, over.getDependentColumns());
                if (tpCols.size() != pCols.size() || tdCols.size() != dCols.size()) {
                    throw new MetadataException(60033, a.getName());
                }
                // Principal to dependent: pCols match tpCols in the link table, and tdCols then
                // lead to dCols; the reverse direction swaps each pair.
                link.fromPrincipal = new NavigationPropertyMapper(p.getTable(), pCols, t, tpCols, tdCols,
                        d.getTable(), dCols);
                link.fromDependent = new NavigationPropertyMapper(d.getTable(), dCols, t, tdCols, tpCols,
                        p.getTable(), pCols);
            }
            odmBuilder.addAssociation(link.type);
            links.put(a.getName(), link);
        }

        // Third pass, run only after all associations exist, so a navigate clause may refer to an
        // association declared later in the model.
        for (Entity e : model.getEntities()) {
            EntityTypeMapper mapper = mappers.get(e.getName());
            EntityType type = mapper.getEntityType();
            for (NavigateNode n = e.getNavigates(); n != null; n = n.getNext()) {
                Link link = links.get(n.getAssociation());
                if (link == null) {
                    throw new MetadataException(60031, n.getAssociation(), e.getName());
                }
                // Without "from", the entity's own end decides; the principal end first.
                boolean fromDependent = n.getFromPrincipal() == null
                        ? link.type.getPrincipalType() != type : !n.getFromPrincipal();
                // An explicit "from" must still name the end this entity sits on; otherwise 60031
                // is thrown with the arguments in entity-then-association order.
                if ((fromDependent ? link.type.getDependentType() : link.type.getPrincipalType()) != type) {
                    throw new MetadataException(60031, e.getName(), n.getAssociation());
                }
                // The name must not clash with a property or navigation already on the type,
                // including the generated key.
                if (type.hasMember(n.getName())) {
                    throw new MetadataException(60032, n.getName());
                }
                NavigationProperty nav = new NavigationProperty(n.getName(), link.type, fromDependent);
                type.addNavigationProperty(nav);
                // The mapper matches the chosen direction, so its from-table is always this
                // entity's table.
                mapper.addNavigationPropertyMapping(nav, fromDependent ? link.fromDependent : link.fromPrincipal);
            }
        }

        // Foreign keys become associations only when the model declares none; with several
        // entities on one table, putIfAbsent gives each table's associations to the first entity
        // in model order.
        if (model.getNumAssociations() == 0) {
            Map<Table, EntityTypeMapper> byTable = new LinkedHashMap<Table, EntityTypeMapper>();
            for (EntityTypeMapper m : mappers.values()) {
                byTable.putIfAbsent(m.getTable(), m);
            }
            converter.addAssociations(odmBuilder, byTable);
        }
    }

    /** An association with the database side of its two directions. */
    private static final class Link {
        final AssociationType type;
        NavigationPropertyMapper fromPrincipal;
        NavigationPropertyMapper fromDependent;

        Link(AssociationType type) {
            this.type = type;
        }
    }

    /**
     * A model without a namespace leaves whatever the builder already holds.
     */
    private static void setNamespace(Model model, ODataMetadataBuilder odmBuilder) {
        if (model.getNamespace() != null) {
            odmBuilder.setNamespace(model.getNamespace());
        }
    }

    /**
     * The DBObjectNode itself becomes the 60030 argument when the owner and name match no table or
     * view.
     */
    private static Table table(DBMetadata dbMetadata, DBObjectNode name) throws MetadataException {
        Table table = dbMetadata.getTable(name.getOwner(), name.getName());
        if (table == null) {
            throw new MetadataException(60030, name);
        }
        return table;
    }

    /** The named columns of a table, in the given order. */
    private static List<Column> columns(Table table, List<String> names) throws MetadataException {
        List<Column> columns = new ArrayList<Column>();
        for (String name : names) {
            Column c = table.getColumn(name);
            if (c == null) {
                throw new MetadataException(60030, table.getOwner() + "." + table.getTableName() + "." + name);
            }
            columns.add(c);
        }
        return columns;
    }

    /**
     * The association name is passed with the entity so that a 60031 message can say where the
     * unknown entity was named.
     */
    private static EntityTypeMapper mapper(Map<String, EntityTypeMapper> mappers, String entity, String association)
            throws MetadataException {
        EntityTypeMapper mapper = mappers.get(entity);
        if (mapper == null) {
            throw new MetadataException(60031, entity, association);
        }
        return mapper;
    }
}
