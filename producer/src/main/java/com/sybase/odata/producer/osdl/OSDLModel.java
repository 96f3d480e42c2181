/*
 * Adds package-private setters over the inherited model collections, so the parser can record each
 * statement as it reads it, while code in other packages works with the Model type.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.model.Model;

/**
 * The model that the OSDL parser fills, statement by statement.
 */
class OSDLModel extends Model {

    private static final long serialVersionUID = 1L;

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    void addEntity(Entity entity) {
        entities.add(entity);
    }

    void addAssociation(Association association) {
        associations.add(association);
    }

    void addServiceOp(ServiceOp serviceOp) {
        serviceOps.add(serviceOp);
    }
}
