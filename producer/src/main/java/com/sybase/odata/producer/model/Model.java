/*
 * A serializable OSDL model that holds a namespace and three lists: entities, associations and
 * service operations. The getters return the live lists, so whoever builds the model fills them in
 * place. ModelApplicator and ModelValidator read the counts to decide what to load and apply; for
 * example, zero associations means foreign keys are turned into associations.
 */
package com.sybase.odata.producer.model;

import com.sybase.odata.producer.osdl.Association;
import com.sybase.odata.producer.osdl.Entity;
import com.sybase.odata.producer.osdl.ServiceOp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An OSDL model: the entities, associations and service operations that a producer exposes.
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Left null unless set, in which case the builder's default namespace stays in effect.
     */
    protected String namespace;
    /**
     * Final and created empty, so the lists are never null; an empty list means the model declares
     * none of that kind.
     */
    protected final List<Entity> entities = new ArrayList<Entity>();
    protected final List<Association> associations = new ArrayList<Association>();
    protected final List<ServiceOp> serviceOps = new ArrayList<ServiceOp>();

    /**
     * Returns the model's namespace, or null when it names none.
     */
    public String getNamespace() {
        return namespace;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public List<Association> getAssociations() {
        return associations;
    }

    public List<ServiceOp> getServiceOps() {
        return serviceOps;
    }

    public int getNumEntities() {
        return entities.size();
    }

    public int getNumAssociations() {
        return associations.size();
    }

    public int getNumServiceOps() {
        return serviceOps.size();
    }
}
