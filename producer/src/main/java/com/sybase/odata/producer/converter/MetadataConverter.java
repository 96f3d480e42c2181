/*
 * Derives an OData model from database metadata, and turns any OData model into the EDM served as
 * metadata. The first convertMetadata fills the builders in a fixed order: entity sets and their
 * mappers from keyed tables, then associations among those tables, then function imports, with
 * each name made free by unique. The second convertMetadata walks a finished model in the same
 * spirit: entity types come first, because complex types, sets, associations and navigation
 * properties all refer to the EDM types it builds. The class is a stateless singleton; all state
 * lives in the builders and in local maps.
 */
package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.metadata.AssociationType;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.ComplexType;
import com.sybase.odata.producer.metadata.DBMetadata;
import com.sybase.odata.producer.metadata.EntityContainer;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.NavigationPropertyMapper;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.util.ProducerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.pellara.edm.EdmAssociation;
import org.pellara.edm.EdmAssociationEnd;
import org.pellara.edm.EdmAssociationSet;
import org.pellara.edm.EdmComplexType;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmFunctionImport;
import org.pellara.edm.EdmFunctionParameter;
import org.pellara.edm.EdmMultiplicity;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.edm.EdmProperty;
import org.pellara.edm.EdmReferentialConstraint;
import org.pellara.edm.EdmType;

/**
 * Builds the OData metadata of a whole database, and the EDM of any OData metadata.
 */
public class MetadataConverter {
    private static final MetadataConverter instance = new MetadataConverter();

    private MetadataConverter() {
    }

    public static MetadataConverter getInstance() {
        return instance;
    }

    /**
     * Exposes every table and view that has a primary key as an entity set and type of the same
     * name (prefixed by "owner_" if the name is taken), with one property per column, and each
     * foreign key between two of them as an association with a navigation property on either
     * side. Tables without a primary key are left out: an entity needs a key. Each function and
     * procedure becomes a function import of its name (prefixed the same way).
     */
    public void convertMetadata(ProducerLogger logger, DBMetadata dbMetadata, ODataMetadataBuilder odmBuilder,
            MapperBuilder mapperBuilder) {
        // The linked map keeps table order, so associations are added, and therefore named and
        // numbered, in the order the tables were read.
        Map<Table, EntityTypeMapper> mappers = new LinkedHashMap<Table, EntityTypeMapper>();
        for (Iterator<Table> it = dbMetadata.getTables(); it.hasNext();) {
            Table table = it.next();
            if (table.getKeyColumns().isEmpty()) {
                continue;
            }
            String name = table.getTableName();
            // On a name clash, for example two owners with a table Orders, the later table becomes
            // owner_Orders, or owner_Orders1 if that is taken too.
            if (odmBuilder.getEntityType(name) != null) {
                name = unique(table.getOwner() + "_" + name, n -> odmBuilder.getEntityType(n) != null);
            }
            // The predicate accepts every column, so each column becomes a property.
            EntityTypeMapper mapper = addEntitySet(odmBuilder, mapperBuilder, name, table, c -> true);
            // Keys go in after the properties and use the column names, which are also the
            // property names.
            for (Column c : table.getKeyColumns()) {
                mapper.getEntityType().addKey(c.getName());
            }
            mappers.put(table, mapper);
        }
        // Associations need every mapper, so they are added only after all tables are converted; a
        // foreign key to a keyless table yields no association.
        addAssociations(odmBuilder, mappers);
        // A model's service operations take the place of the database's functions and procedures.
        EntityContainer container = odmBuilder.getEntityContainer();
        if (!container.getFunctionImports().hasNext()) {
            // A function import name must differ from every entity set and function import of the
            // container; imports added earlier in the loop count, so two functions named alike
            // from different owners get owner-prefixed names.
            Predicate<String> taken = n -> container.getEntitySet(n) != null || container.getFunctionImport(n) != null;
            for (Iterator<Function> it = dbMetadata.getFunctions(); it.hasNext();) {
                Function f = it.next();
                String name = f.getFunctionName();
                if (taken.test(name)) {
                    name = unique(f.getOwner() + "_" + name, taken);
                }
                // Functions are called by GET; procedures, which may change data, by POST.
                addFunctionImport(odmBuilder, mapperBuilder, f, name, f.getIsFunction(), null);
            }
        }
    }

    /**
     * Adds a function import over a function or procedure, and its mapping. One result column (or
     * out parameter) is returned as a primitive value, several as the complex type name_Result.
     * Without a multiplicity, a procedure's result set gives many, anything else one; out
     * parameters always give one.
     */
    public FunctionImport addFunctionImport(ODataMetadataBuilder odmBuilder, MapperBuilder mapperBuilder,
            Function function, String name, boolean useGet, SOMultiplicity multiplicity) {
        // A function with returns gives its result columns as the value; anything else gives its
        // out parameters.
        List<Column> results = new ArrayList<Column>();
        for (Iterator<Column> it = function.getHasReturns() ? function.getResults() : function.getOutParameters();
                it.hasNext();) {
            results.add(it.next());
        }
        // Multiplicity is null when nothing is returned. Otherwise a given multiplicity applies
        // only to result sets; for example a procedure with a result set and none given gets MANY,
        // while a function with returns, or any out parameters, gets ONE.
        FunctionImport fi = new FunctionImport(name, useGet, results.isEmpty() ? null
                : multiplicity != null && function.getHasReturns() ? multiplicity
                : function.getHasReturns() && !function.getIsFunction()
                ? SOMultiplicity.MANY : SOMultiplicity.ONE);
        // Parameters keep the function's declared order, each typed from its column metadata.
        for (Iterator<String> it = function.getOrderedParameters(); it.hasNext();) {
            String p = it.next();
            fi.addParameter(new Property(p, function.getParameter(p)));
        }
        // One column is returned as a primitive named after it; with two or more, say columns a
        // and b of procedure P, the complex type P_Result holds a and b and is added to the model
        // so the EDM conversion can refer to it.
        if (results.size() == 1) {
            fi.setReturnValue(new Property(results.get(0).getName(), results.get(0)));
        } else if (results.size() > 1) {
            ComplexType type = new ComplexType(name + "_Result");
            for (Column c : results) {
                type.addProperty(new Property(c.getName(), c));
            }
            odmBuilder.addComplexType(type);
            fi.setReturnType(type);
        }
        // The import is registered in both the model and the mapping, keeping them in step.
        odmBuilder.getEntityContainer().addFunctionImport(fi);
        mapperBuilder.addFunctionImport(fi, function);
        return fi;
    }

    /**
     * Adds an entity set and type named name, with a property for each column of the table that
     * expose accepts (named like the column), and its mapper. The caller adds the keys.
     */
    public EntityTypeMapper addEntitySet(ODataMetadataBuilder odmBuilder, MapperBuilder mapperBuilder, String name,
            Table table, Predicate<Column> expose) {
        // Property and mapper entry share the column's name, so the mapper finds a column by
        // property name.
        EntityType type = new EntityType(name);
        EntityTypeMapper mapper = new EntityTypeMapper(type, table);
        for (Iterator<Column> cols = table.getColumns(); cols.hasNext();) {
            Column c = cols.next();
            if (expose.test(c)) {
                type.addProperty(new Property(c.getName(), c));
                mapper.addProperty(c.getName(), c);
            }
        }
        // The type is added to the builder at once, so the clash checks for later tables in
        // convertMetadata see its name.
        EntitySet set = new EntitySet(name, type);
        odmBuilder.addEntityType(type);
        odmBuilder.getEntityContainer().addEntitySet(set);
        mapperBuilder.addEntitySet(set, mapper);
        return mapper;
    }

    /**
     * Adds an association, with a navigation property on either side, for each foreign key between
     * the tables of two of the mappers.
     */
    public void addAssociations(ODataMetadataBuilder odmBuilder, Map<Table, EntityTypeMapper> mappers) {
        // Each table is the dependent of its own foreign keys; the principal must also have a
        // mapper, so foreign keys to tables that were left out add nothing.
        for (Map.Entry<Table, EntityTypeMapper> e : mappers.entrySet()) {
            for (Iterator<Table.ForeignKey> fks = e.getKey().getForeignKeys(); fks.hasNext();) {
                Table.ForeignKey fk = fks.next();
                EntityTypeMapper principal = mappers.get(fk.getPrincipalTable());
                if (principal != null) {
                    addAssociation(odmBuilder, fk, e.getValue(), principal);
                }
            }
        }
    }

    /**
     * The association is named "dependent_foreignkey" (foreign key names are unique per table
     * only), its roles after the entity types. The principal end is ONE if every foreign key
     * column is NOT NULL, else 0..1; the dependent end is 0..1 if the foreign key is the
     * dependent's primary key, else MANY. The navigation properties are named after the type they
     * lead to.
     */
    private void addAssociation(ODataMetadataBuilder odmBuilder, Table.ForeignKey fk, EntityTypeMapper dependent,
            EntityTypeMapper principal) {
        EntityType dType = dependent.getEntityType();
        EntityType pType = principal.getEntityType();
        // required starts true and stays true only if no foreign key column is nullable; an empty
        // column list leaves it true.
        boolean required = true;
        for (Column c : fk.getColumns()) {
            required &= !c.getIsNullable();
        }
        // A foreign key made of exactly the dependent's key columns, in any order, allows at most
        // one dependent per principal row.
        boolean oneToOne = sameColumns(fk.getColumns(), dependent.getTable().getKeyColumns());
        // Prefixing the dependent type's name keeps equally named keys of different tables apart:
        // key FK_Cust on Order becomes Order_FK_Cust, while a key already named Order_x is kept.
        String name = fk.getName().startsWith(dType.getName() + "_") ? fk.getName() : dType.getName() + "_" + fk.getName();
        // unique also avoids entity type names; with Order_FK_Cust taken it tries Order_FK_Cust1,
        // then Order_FK_Cust2, and so on.
        AssociationType association = new AssociationType(
                unique(name, n -> odmBuilder.getAssociation(n) != null || odmBuilder.getEntityType(n) != null),
                pType, required ? Multiplicity.ONE : Multiplicity.ZERO_TO_ONE,
                dType, oneToOne ? Multiplicity.ZERO_TO_ONE : Multiplicity.MANY);
        // The constraint check reads the principal type's keys, which convertMetadata sets for
        // every table before addAssociations runs.
        setReferentialConstraint(association, fk.getPrincipalColumns(), dependent, fk.getColumns());
        odmBuilder.addAssociation(association);

        // The dependent's navigation is named after the principal type and numbered if the
        // dependent already has a member by that name; a second foreign key from Order to Customer
        // gives Customer1. true marks the from role as the dependent.
        NavigationProperty toPrincipal = new NavigationProperty(unique(pType.getName(), dType::hasMember), association, true);
        dType.addNavigationProperty(toPrincipal);
        // This mapper pairs the dependent's foreign key columns with the principal's referenced
        // columns; the reverse mapping below swaps the two sides.
        dependent.addNavigationPropertyMapping(toPrincipal, new NavigationPropertyMapper(
                dependent.getTable(), fk.getColumns(), principal.getTable(), fk.getPrincipalColumns()));
        NavigationProperty toDependent = new NavigationProperty(unique(dType.getName(), pType::hasMember), association, false);
        pType.addNavigationProperty(toDependent);
        principal.addNavigationPropertyMapping(toDependent, new NavigationPropertyMapper(
                principal.getTable(), fk.getPrincipalColumns(), dependent.getTable(), fk.getColumns()));
    }

    /**
     * Gives the association the referential constraint of the paired columns if the principal
     * columns are the principal's key and the dependent's columns are all exposed: a model may
     * hide them.
     */
    public void setReferentialConstraint(AssociationType association, List<Column> principalColumns,
            EntityTypeMapper dependent, List<Column> dependentColumns) {
        // Names are compared as sets, so column order does not matter here; the constraint itself
        // keeps the foreign key's pairing order.
        if (new HashSet<String>(names(principalColumns)).equals(new HashSet<String>(association.getPrincipalType().getKeys()))
                && exposed(dependent, dependentColumns)) {
            association.setReferentialConstraint(names(principalColumns), names(dependentColumns));
        }
    }

    /**
     * The size check rejects lists whose sets match only because one holds a duplicate.
     */
    private static boolean sameColumns(List<Column> a, List<Column> b) {
        return a.size() == b.size() && new HashSet<Column>(a).equals(new HashSet<Column>(b));
    }

    /**
     * A column counts as exposed when the mapper has a property name for it.
     */
    private static boolean exposed(EntityTypeMapper mapper, List<Column> columns) {
        for (Column c : columns) {
            if (mapper.getPropertyName(c.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    public static List<String> names(List<Column> columns) {
        List<String> names = new ArrayList<String>();
        for (Column c : columns) {
            names.add(c.getName());
        }
        return names;
    }

    /** name, or name followed by the first number that makes it free. */
    private static String unique(String name, Predicate<String> taken) {
        String n = name;
        // Numbers are appended to the base name, not to the last try: Orders, Orders1, Orders2.
        // The loop ends only once taken rejects a name.
        for (int i = 1; taken.test(n); i++) {
            n = name + i;
        }
        return n;
    }

    /**
     * Builds the EDM of the metadata. Entity sets keep their names; each association gets an
     * association set of the same name; the container is named "namespace_Container".
     */
    public EdmDataServices convertMetadata(ProducerLogger logger, ODataMetadata metadata) {
        String ns = metadata.getNamespace();
        // Each EDM type is built with an empty navigation list held in navs; the lists are filled
        // only after the EDM associations they point to exist.
        Map<EntityType, EdmEntityType> types = new HashMap<EntityType, EdmEntityType>();
        Map<EntityType, List<EdmNavigationProperty>> navs = new HashMap<EntityType, List<EdmNavigationProperty>>();
        List<EdmEntityType> edmTypes = new ArrayList<EdmEntityType>();
        for (Iterator<EntityType> it = metadata.getEntityTypes(); it.hasNext();) {
            EntityType type = it.next();
            List<EdmNavigationProperty> navList = new ArrayList<EdmNavigationProperty>();
            EdmEntityType edmType = new EdmEntityType(ns, type.getName(), type.getKeys(), properties(type.getProperties()), navList);
            types.put(type, edmType);
            navs.put(type, navList);
            edmTypes.add(edmType);
        }

        List<EdmComplexType> complexTypes = new ArrayList<EdmComplexType>();
        for (Iterator<ComplexType> it = metadata.getComplexTypes(); it.hasNext();) {
            ComplexType ct = it.next();
            complexTypes.add(new EdmComplexType(ns, ct.getName(), properties(ct.getProperties())));
        }

        List<EdmEntitySet> sets = new ArrayList<EdmEntitySet>();
        Map<EntityType, EdmEntitySet> setsByType = new HashMap<EntityType, EdmEntitySet>();
        for (Iterator<EntitySet> it = metadata.getDefaultEntityContainer().getEntitySets(); it.hasNext();) {
            EntitySet set = it.next();
            EdmEntitySet edmSet = new EdmEntitySet(set.getName(), types.get(set.getEntityType()));
            sets.add(edmSet);
            // When several sets share a type, the first one is used for association sets.
            setsByType.putIfAbsent(set.getEntityType(), edmSet);
        }

        Map<AssociationType, EdmAssociation> associations = new LinkedHashMap<AssociationType, EdmAssociation>();
        List<EdmAssociationSet> associationSets = new ArrayList<EdmAssociationSet>();
        for (Iterator<AssociationType> it = metadata.getAssociations(); it.hasNext();) {
            AssociationType a = it.next();
            // A referential constraint exists only if setReferentialConstraint set principal
            // properties on the association.
            EdmReferentialConstraint rc = a.getPrincipalProperties() == null ? null : new EdmReferentialConstraint(
                    a.getPrincipalRole(), a.getPrincipalProperties(), a.getDependentRole(), a.getDependentProperties());
            EdmAssociation edmAssociation = new EdmAssociation(ns, a.getName(),
                    new EdmAssociationEnd(a.getPrincipalRole(), types.get(a.getPrincipalType()),
                            multiplicity(a.getPrincipalMultiplicity())),
                    new EdmAssociationEnd(a.getDependentRole(), types.get(a.getDependentType()),
                            multiplicity(a.getDependentMultiplicity())), rc);
            associations.put(a, edmAssociation);
            // An association set, named like the association, is added only when both end types
            // have an entity set.
            if (setsByType.containsKey(a.getPrincipalType()) && setsByType.containsKey(a.getDependentType())) {
                associationSets.add(new EdmAssociationSet(a.getName(), edmAssociation,
                        setsByType.get(a.getPrincipalType()), setsByType.get(a.getDependentType())));
            }
        }
        // End 1 is the principal, end 2 the dependent.
        for (Map.Entry<EntityType, List<EdmNavigationProperty>> e : navs.entrySet()) {
            for (Iterator<NavigationProperty> it = e.getKey().getNavigationProperties(); it.hasNext();) {
                NavigationProperty nav = it.next();
                EdmAssociation ea = associations.get(nav.getAssociation());
                // End 1 is the principal: from the dependent side the navigation goes from end 2
                // to end 1, from the principal from end 1 to end 2.
                e.getValue().add(new EdmNavigationProperty(nav.getName(), ea,
                        nav.getFromRoleIsDependent() ? ea.getEnd2() : ea.getEnd1(),
                        nav.getFromRoleIsDependent() ? ea.getEnd1() : ea.getEnd2()));
            }
        }

        List<EdmFunctionImport> functionImports = new ArrayList<EdmFunctionImport>();
        for (Iterator<FunctionImport> it = metadata.getDefaultEntityContainer().getFunctionImports(); it.hasNext();) {
            FunctionImport fi = it.next();
            // A complex result is referred to by its qualified name ns.Name, a primitive by its
            // property's type text; MANY wraps either, as in Collection(ns.P_Result).
            String returnType = fi.getReturnType() != null ? ns + "." + fi.getReturnType().getName()
                    : fi.getReturnValue() != null ? fi.getReturnValue().toString() : null;
            if (returnType != null && fi.getMultiplicity() == SOMultiplicity.MANY) {
                returnType = "Collection(" + returnType + ")";
            }
            List<EdmFunctionParameter> params = new ArrayList<EdmFunctionParameter>();
            for (Iterator<Property> p = fi.getParameters(); p.hasNext();) {
                Property prop = p.next();
                // Every parameter is an input; out parameters appear only as results.
                params.add(new EdmFunctionParameter(prop.getName(), EdmType.getSimple(prop.toString()), "In"));
            }
            // useGet picks the HTTP method: GET for functions and POST for procedures when set by
            // the first convertMetadata.
            functionImports.add(new EdmFunctionImport(fi.getName(), null, returnType, fi.getUseGet() ? "GET" : "POST", params));
        }

        // The container name is the namespace plus _Container, for example Sales_Container for
        // namespace Sales.
        return new EdmDataServices(ns, ns + "_Container", edmTypes, complexTypes,
                new ArrayList<EdmAssociation>(associations.values()), sets,
                associationSets, functionImports);
    }

    /** Long types (Constants.MAX_LENGTH) get Integer.MAX_VALUE as their MaxLength. */
    private static List<EdmProperty> properties(Iterator<Property> it) {
        List<EdmProperty> props = new ArrayList<EdmProperty>();
        while (it.hasNext()) {
            Property p = it.next();
            // A maximum beyond int range, such as Constants.MAX_LENGTH, is capped at
            // Integer.MAX_VALUE before narrowing, so it never wraps to a negative number.
            Long max = p.getMaxLength();
            // Unset facets stay null rather than false, so FixedLength and ConcurrencyMode appear
            // only when set; a concurrency token gets Fixed.
            props.add(new EdmProperty(p.getName(), EdmType.getSimple(p.toString()), p.getIsNullable(),
                    max == null ? null : Integer.valueOf((int) Math.min(max, Integer.MAX_VALUE)),
                    p.getIsFixedLength() ? Boolean.TRUE : null, p.getPrecision(), p.getScale(),
                    p.getIsConcurrencyToken() ? "Fixed" : null));
        }
        return props;
    }

    private static EdmMultiplicity multiplicity(Multiplicity m) {
        switch (m) {
        case ONE:
            return EdmMultiplicity.ONE;
        case ZERO_TO_ONE:
            return EdmMultiplicity.ZERO_TO_ONE;
        // MANY and every other multiplicity, such as ONE_TO_MANY, map to MANY.
        default:
            return EdmMultiplicity.MANY;
        }
    }
}
