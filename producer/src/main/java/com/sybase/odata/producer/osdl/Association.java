/*
 * Holds one parsed association: its name, its two ends and an optional link table, all fixed at
 * construction.
 */
package com.sybase.odata.producer.osdl;

import java.io.Serializable;

/**
 * An association statement.
 */
public class Association implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final EndNode principal;
    private final EndNode dependent;
    private final AssociationTableNode over;

    /**
     * Package-private, so only code in the OSDL package creates it. The name node must not be null
     * because its value is read here.
     */
    Association(StringNode name, EndNode principal, EndNode dependent, AssociationTableNode over) {
        this.name = name.getValue();
        this.principal = principal;
        this.dependent = dependent;
        this.over = over;
    }

    public String getName() {
        return name;
    }

    public EndNode getPrincipal() {
        return principal;
    }

    public EndNode getDependent() {
        return dependent;
    }

    /**
     * Returns the link table, or null when the dependent's columns refer to the principal.
     */
    public AssociationTableNode getOver() {
        return over;
    }
}
