/*
 * Holds one parsed service operation: the procedure behind it, its HTTP method, its exposed name
 * and an optional return multiplicity, all resolved once in the constructor.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.SOMultiplicity;

import java.io.Serializable;

/**
 * A serviceop statement: a database procedure exposed as a function import.
 */
public class ServiceOp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DBObjectNode procedure;
    private final String httpMethod;
    private final String name;
    private final SOMultiplicity returnMultiplicity;

    /**
     * @param returns the return multiplicity's text, already checked by the parser, or null
     */
    ServiceOp(DBObjectNode procedure, String httpMethod, StringNode alias, StringNode returns) {
        this.procedure = procedure;
        this.httpMethod = httpMethod;
        // As for entities, the alias wins; otherwise the bare procedure name is used, without the
        // owner.
        this.name = alias == null ? procedure.getName() : alias.getValue();
        // The text is converted here, so a missing returns clause yields null rather than a
        // default multiplicity.
        this.returnMultiplicity = returns == null ? null : SOMultiplicity.fromString(returns.getValue());
    }

    public DBObjectNode getProcedure() {
        return procedure;
    }

    /**
     * Returns "GET" or "POST".
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * Returns the alias, or the procedure's name when there is none.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the declared return multiplicity, or null when none is given.
     */
    public SOMultiplicity getReturnMultiplicity() {
        return returnMultiplicity;
    }
}
