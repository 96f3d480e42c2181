/*
 * Turns the raw segments of a request path into typed segments, checking each against the metadata
 * and against the segment before it. buildResourcePath walks them once, tracking the previous
 * segment's type and the current entity set, and rejects any sequence it does not know. Key
 * predicates are parsed into entities with typed key values along the way. The finished list is
 * read through iterator, get and getSize.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pellara.core.OEntities;
import org.pellara.core.OEntityKey;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;

/**
 * The resolved segments of a resource path, in order.
 */
public class ResourcePath {

    /**
     * Filled only by buildResourcePath, in the order the segments appear in the path.
     */
    private final List<ResourcePathSegment> segments;

    private ResourcePath(List<ResourcePathSegment> segments) {
        this.segments = segments;
    }

    /**
     * Resolves each segment against the metadata and gives it its type.
     *
     * @throws ODataException 404/30196 for an unknown name, 30055 for a segment that may not
     *         appear where it is, 30070 or 30017 for a bad key
     */
    public static ResourcePath buildResourcePath(EdmDataServices edm, ODataMetadata metadata,
            Iterator<ODataPathSegment> pathSegments) throws ODataException {
        List<ResourcePathSegment> list = new ArrayList<ResourcePathSegment>();
        ResourcePathSegment prev = null;
        // Current entity set. The first segment sets it and each navigation advances it, so names
        // after an entity are looked up in the type that entity belongs to.
        EntitySet eSet = null;
        // Set once a navigation follows $links; any later segment is then rejected.
        boolean linkTarget = false;
        while (pathSegments.hasNext()) {
            ODataPathSegment s = pathSegments.next();
            String name = s.getPath();
            String key = s.getKeyPredicate();
            ResourcePathSegment seg = null;
            PathSegmentType prevType = prev == null ? null : prev.getType();
            if (linkTarget) {
                // Nothing may follow the target of $links
                throw new ODataException(30055, s.toString());
            } else if (prev == null) {
                FunctionImport fi;
                if ("$metadata".equals(name)) {
                    seg = new SimplePathSegment(PathSegmentType.METADATA);
                } else if ("$batch".equals(name)) {
                    seg = new SimplePathSegment(PathSegmentType.BATCH);
                } else if ((eSet = metadata.getEntitySet(name)) != null) {
                    // A key turns the set into a single entity: Customers is ENTITY_SET, while
                    // Customers(1) is ENTITY.
                    seg = entitySegment(edm, key == null ? PathSegmentType.ENTITY_SET
                            : PathSegmentType.ENTITY, eSet, null, key);
                } else if ((fi = metadata.getFunctionImport(name)) != null) {
                    seg = new FunctionImportPathSegment(functionType(fi), fi);
                }
            } else if (prevType == PathSegmentType.ENTITY || prevType == PathSegmentType.ENTITY_0_1
                    || prevType == PathSegmentType.LINKS) {
                EntityType eType = eSet.getEntityType();
                NavigationProperty nav = eType.getNavigationProperty(name);
                Property property;
                if (nav != null) {
                    Multiplicity m = nav.getToMultiplicity();
                    // MANY and ONE_TO_MANY count as collections, and only those accept a key. So a
                    // key on a to-one navigation fails with 30055.
                    boolean many = m == Multiplicity.MANY || m == Multiplicity.ONE_TO_MANY;
                    if (key != null && !many) {
                        throw new ODataException(30055, s.toString());
                    }
                    // The target set comes from the default container, given the current set and
                    // the navigation property.
                    eSet = metadata.getDefaultEntityContainer().getNextEntitySet(eSet, nav);
                    // Orders(5) becomes ENTITY, Orders becomes ENTITY_SET, a ZERO_TO_ONE target
                    // becomes ENTITY_0_1, and any other to-one target becomes ENTITY.
                    seg = entitySegment(edm, key != null ? PathSegmentType.ENTITY
                            : many ? PathSegmentType.ENTITY_SET : m == Multiplicity.ZERO_TO_ONE
                            ? PathSegmentType.ENTITY_0_1 : PathSegmentType.ENTITY, eSet, nav, key);
                    // In Customers(1)/$links/Orders, Orders is the link target.
                    linkTarget = prevType == PathSegmentType.LINKS;
                } else if (prevType != PathSegmentType.LINKS && "$links".equals(name)) {
                    seg = new SimplePathSegment(PathSegmentType.LINKS);
                } else if (prevType != PathSegmentType.LINKS
                        && (property = eType.getProperty(name)) != null) {
                    seg = new PropertyPathSegment(property);
                }
            } else if (prevType == PathSegmentType.ENTITY_SET && "$count".equals(name)) {
                seg = new SimplePathSegment(PathSegmentType.COUNT);
            } else if ((prevType == PathSegmentType.PROPERTY
                    || prevType == PathSegmentType.SERVICEOP_PRIM) && "$value".equals(name)) {
                seg = new SimplePathSegment(PathSegmentType.VALUE);
            } else {
                // Any other sequence is rejected with 30055, for example a segment after
                // $metadata, $count or a collection-returning operation.
                throw new ODataException(30055, s.toString());
            }
            // When nothing matched, a name starting with $ is a misplaced system segment (30055),
            // and any other name is unknown (404 with 30196).
            if (seg == null) {
                if (name.startsWith("$")) {
                    throw new ODataException(30055, s.toString());
                }
                throw new ODataException(HttpStatus.NOT_FOUND, 30196, name);
            }
            // Keys belong only on entity segments, so $metadata(1) or a property with a key is
            // rejected.
            if (key != null && !(seg instanceof EntityPathSegment)) {
                throw new ODataException(30055, s.toString());
            }
            list.add(seg);
            prev = seg;
        }
        // A path may not end at $links; a navigation target must follow it.
        if (prev != null && prev.getType() == PathSegmentType.LINKS) {
            throw new ODataException(30055, "$links");
        }
        return new ResourcePath(list);
    }

    private static PathSegmentType functionType(FunctionImport fi) {
        // A complex return type is checked before a primitive one, and MANY picks the collection
        // variant. With neither, the operation returns nothing.
        boolean many = fi.getMultiplicity() == SOMultiplicity.MANY;
        if (fi.getReturnType() != null) {
            return many ? PathSegmentType.SERVICEOP_COL_CT : PathSegmentType.SERVICEOP_CT;
        }
        if (fi.getReturnValue() != null) {
            return many ? PathSegmentType.SERVICEOP_COL_PRIM : PathSegmentType.SERVICEOP_PRIM;
        }
        return PathSegmentType.SERVICEOP;
    }

    /**
     * Makes an entity segment; a key predicate becomes an entity holding the parsed key values.
     */
    private static EntityPathSegment entitySegment(EdmDataServices edm, PathSegmentType type,
            EntitySet eSet, NavigationProperty nav, String keyPredicate) throws ODataException {
        if (keyPredicate == null) {
            return new EntityPathSegment(type, eSet, nav, null);
        }
        Map<String, String> map;
        try {
            // Predicate text that cannot be split into values becomes 30070 quoting the predicate.
            map = ODataPathSegment.buildKeyPredicateMap(keyPredicate);
        } catch (UnresolvedException e) {
            throw new ODataException(30070, keyPredicate);
        }
        EntityType eType = eSet.getEntityType();
        List<String> keys = eType.getKeys();
        // The number of values must match the number of key properties, so (1) on a two-part key
        // fails with 30070.
        if (map.size() != keys.size()) {
            throw new ODataException(30070, keyPredicate);
        }
        List<OProperty<?>> props = new ArrayList<OProperty<?>>();
        for (String name : keys) {
            // A single unnamed value, as in (1), is used only for a one-property key. Otherwise
            // each key is looked up by name, so (Id=1) also works for a single key.
            String value = map.get(keys.size() == 1 && map.containsKey(Constants.UNNAMED_KEY)
                    ? Constants.UNNAMED_KEY : name);
            // A composite predicate that names the wrong property leaves a key without a value,
            // which gives 30017 with that key's name.
            if (value == null) {
                throw new ODataException(30017, name);
            }
            try {
                // Each value is parsed to its key property's EDM type. A parse failure is reported
                // as 30070 carrying the parser's message.
                props.add(URLTypeParser.getInstance().parseSimple(name,
                        eType.getProperty(name).getEdmType().toString(), value));
            } catch (ODataException e) {
                throw new ODataException(30070, e.getMessage());
            }
        }
        // The key properties serve as both the entity key and the entity's properties, on the EDM
        // entity set with the same name as eSet.
        return new EntityPathSegment(type, eSet, nav, new ODataEntity(OEntities.create(null,
                edm.getEdmEntitySet(eSet.getName()), OEntityKey.create(props), props, null), eSet));
    }

    public Iterator<ResourcePathSegment> iterator() {
        return this.segments.iterator();
    }

    /**
     * Iterates over the first end segments.
     */
    public Iterator<ResourcePathSegment> iterator(int end) {
        // end must lie between 0 and getSize(); otherwise subList throws
        // IndexOutOfBoundsException.
        return this.segments.subList(0, end).iterator();
    }

    public int getSize() {
        return this.segments.size();
    }

    public ResourcePathSegment get(int index) {
        return this.segments.get(index);
    }
}
