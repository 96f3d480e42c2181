/*
 * Describes one association end: the entity name, the column list flattened from its node chain,
 * and the multiplicity.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;

import java.util.List;

/**
 * One end of an association: the entity, its columns and its multiplicity.
 */
public class EndNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final List<String> columns;
    private final Multiplicity multiplicity;

    EndNode(StringNode entity, ColumnNode columns, Multiplicity multiplicity) {
        this.entity = entity.getValue();
        // A missing column chain becomes an empty list rather than null.
        this.columns = ColumnNode.toList(columns);
        this.multiplicity = multiplicity;
    }

    /**
     * Returns the entity's name as given: its alias, or its table's name when it has none.
     */
    public String getEntity() {
        return entity;
    }

    public List<String> getColumns() {
        return columns;
    }

    public Multiplicity getMultiplicity() {
        return multiplicity;
    }
}
