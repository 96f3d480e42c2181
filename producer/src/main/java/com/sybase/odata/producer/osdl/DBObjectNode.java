/*
 * Names a database object by owner and name, both taken from parser string nodes, and prints it in
 * the qualified owner.name form.
 */
package com.sybase.odata.producer.osdl;

/**
 * A database table, view or procedure named as owner.name.
 */
public class DBObjectNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final String owner;
    private final String name;

    DBObjectNode(StringNode owner, StringNode name) {
        this.owner = owner.getValue();
        this.name = name.getValue();
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Owner and name are joined as given, without quoting.
        return owner + "." + name;
    }
}
