/*
 * Builds a tree of read settings from the query string. The root describes the addressed set, and
 * each expanded navigation property adds a child keyed by its name. parseQueryOptions fills the
 * tree in a fixed order: $orderby, then $expand, then $select, because $select paths may only pass
 * through expansions that already exist. Response code then reads the sort items, the expansions
 * and isSelected.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.util.ODataStringUtil;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.URIInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a request reads: the entity set or function import, and the $orderby, $expand and $select
 * options. Each expanded navigation property has a RequestInfo of its own for the target set.
 * $top, $skip, $skiptoken, $inlinecount and $filter are kept by ODataRequest.
 */
public class RequestInfo {

    private final EntitySet entitySet;
    private final ODataRequest.RequestType requestType;
    private final FunctionImport functionImport;
    private final NavigationProperty navigationProperty;
    private final List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
    /**
     * Insertion order is kept, so getExpands lists expansions in the order they first appear in
     * $expand.
     */
    private final Map<String, RequestInfo> expands = new LinkedHashMap<String, RequestInfo>();
    /** The selected names, null when all are selected. */
    private Set<String> select;

    /**
     * @param entitySet null for a function import
     * @param functionImport null unless the request invokes one
     */
    public RequestInfo(EntitySet entitySet, ODataRequest.RequestType requestType,
            FunctionImport functionImport) {
        this(entitySet, requestType, functionImport, null);
    }

    private RequestInfo(EntitySet entitySet, ODataRequest.RequestType requestType,
            FunctionImport functionImport, NavigationProperty navigationProperty) {
        this.entitySet = entitySet;
        this.requestType = requestType;
        this.functionImport = functionImport;
        this.navigationProperty = navigationProperty;
    }

    /**
     * Reads $orderby, $expand and $select. The key properties not in $orderby are added to it in
     * ascending order, so that paging with $skiptoken is stable.
     *
     * @throws ODataException 30042 for a name that is not in the entity type
     */
    public void parseQueryOptions(URIInfo uriInfo) throws ODataException {
        // Requires a non-null entity set. Its entity type supplies the names every option is
        // checked against.
        EntityType eType = this.entitySet.getEntityType();
        String value = uriInfo.getQueryParameters().getFirst("$orderby");
        // Names already sorted on. This set drops repeats within $orderby and keeps key columns
        // from being added twice.
        Set<String> names = new HashSet<String>();
        if (value != null) {
            for (String item : ODataStringUtil.tokenize(value, ",")) {
                // An item is a property name plus an optional lower-case asc or desc, so DESC or a
                // path such as A/B is rejected. For example, 'Name desc' sorts Name descending and
                // 'Id' sorts Id ascending.
                String[] parts = item.trim().split("\\s+");
                if (parts.length > 2 || eType.getProperty(parts[0]) == null
                        || (parts.length == 2 && !"asc".equals(parts[1]) && !"desc".equals(parts[1]))) {
                    throw new ODataException(30042, "$orderby", value);
                }
                // A repeated name keeps its first direction: 'Id desc,Id' sorts on Id descending
                // once.
                if (names.add(parts[0])) {
                    this.orderBy.add(new OrderByItem(parts[0], parts.length == 1 || "asc".equals(parts[1])));
                }
            }
        }
        // With keys Id and Name and $orderby=Name desc, the result is Name descending, then Id
        // ascending.
        for (String key : eType.getKeys()) {
            if (names.add(key)) {
                this.orderBy.add(new OrderByItem(key, true));
            }
        }
        value = uriInfo.getQueryParameters().getFirst("$expand");
        if (value != null) {
            for (String item : ODataStringUtil.tokenize(value, ",")) {
                // Each item is walked from the root. 'Orders/Items' expands Orders here and Items
                // inside Orders, and a later 'Orders' reuses the same child.
                RequestInfo info = this;
                for (String name : item.trim().split("/")) {
                    info = info.expand(name, value);
                }
            }
        }
        value = uriInfo.getQueryParameters().getFirst("$select");
        if (value != null) {
            for (String item : ODataStringUtil.tokenize(value, ",")) {
                String[] path = item.trim().split("/");
                RequestInfo info = this;
                for (int i = 0; i < path.length; i++) {
                    EntityType type = info.entitySet.getEntityType();
                    // Each part must be *, a property or a navigation property of the current
                    // type, and every part but the last must already be expanded. So
                    // 'Orders/Amount' needs $expand=Orders. The whole item is checked before any
                    // selection is recorded.
                    if (!"*".equals(path[i]) && type.getProperty(path[i]) == null
                            && type.getNavigationProperty(path[i]) == null
                            || (i < path.length - 1 && (info = info.expands.get(path[i])) == null)) {
                        throw new ODataException(30042, "$select", value);
                    }
                }
                // Records each part at its own level: 'Orders/Amount' adds Orders to the root's
                // set and Amount to the Orders child's set. Once a level has a set, only listed
                // names are selected there, so the root then selects Orders alone unless more
                // names are listed.
                info = this;
                for (String name : path) {
                    if (info.select == null) {
                        info.select = new HashSet<String>();
                    }
                    info.select.add(name);
                    // After the last part this may become null; it is not read again.
                    info = info.expands.get(name);
                }
            }
        }
    }

    /**
     * Returns the expansion of a navigation property, creating it.
     */
    private RequestInfo expand(String name, String value) throws ODataException {
        // Each name is expanded once per level, and later paths reuse that child.
        RequestInfo info = this.expands.get(name);
        if (info == null) {
            NavigationProperty nav = this.entitySet.getEntityType().getNavigationProperty(name);
            if (nav == null) {
                throw new ODataException(30042, "$expand", value);
            }
            // The metadata has one entity set per entity type, named as the type
            EntityType target = nav.getToEntityType();
            // The child keeps the request type, has no function import and records the navigation
            // property. Its orderBy stays empty unless parseQueryOptions is called on it.
            info = new RequestInfo(new EntitySet(target.getName(), target), this.requestType, null,
                    nav);
            this.expands.put(name, info);
        }
        return info;
    }

    public EntitySet getEntitySet() {
        return this.entitySet;
    }

    public FunctionImport getFunctionImport() {
        return this.functionImport;
    }

    public ODataRequest.RequestType getRequestType() {
        return this.requestType;
    }

    /**
     * Returns the expanded navigation property, or null for the request itself.
     */
    public NavigationProperty getNavigationProperty() {
        return this.navigationProperty;
    }

    public int getNumOrderByItems() {
        return this.orderBy.size();
    }

    public Iterator<OrderByItem> getOrderByIterator() {
        return this.orderBy.iterator();
    }

    /**
     * Returns the expansion of a navigation property, or null when it is not expanded.
     */
    public RequestInfo getExpand(String navigationPropertyName) {
        return this.expands.get(navigationPropertyName);
    }

    public Collection<RequestInfo> getExpands() {
        return this.expands.values();
    }

    /**
     * Tells whether a property or navigation property is in $select (always, without $select or
     * with *).
     */
    public boolean isSelected(String name) {
        // With a select set of {Orders}, isSelected("Name") is false and isSelected("Orders") is
        // true.
        return this.select == null || this.select.contains("*") || this.select.contains(name);
    }
}
