/*
 * Records one navigation property: the association it uses and an optional end to navigate from.
 * That end is kept as a nullable Boolean so that an unnamed end stays distinguishable. Nodes form
 * a singly linked list, which grows by appending at its tail.
 */
package com.sybase.odata.producer.osdl;

/**
 * A navigation property of an entity over a named association; a list linked in source order.
 */
public class NavigateNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final String association;
    private final String name;
    private final Boolean fromPrincipal;
    private NavigateNode next;

    NavigateNode(StringNode association, StringNode name) {
        this.association = association.getValue();
        this.name = name.getValue();
        this.fromPrincipal = null;
    }

    NavigateNode(StringNode association, StringNode name, boolean fromPrincipal) {
        this.association = association.getValue();
        this.name = name.getValue();
        this.fromPrincipal = fromPrincipal;
    }

    /**
     * Appends a list at the end of this one.
     */
    void addSibling(NavigateNode sibling) {
        // Walks to the current tail, so each append costs the length of the list. The sibling
        // keeps its own following nodes, which end up after the old tail.
        NavigateNode last = this;
        while (last.next != null)
            last = last.next;
        last.next = sibling;
    }

    public String getAssociation() {
        return association;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns TRUE for "from principal", FALSE for "from dependent" and null when no end is named.
     */
    public Boolean getFromPrincipal() {
        return fromPrincipal;
    }

    public NavigateNode getNext() {
        return next;
    }
}
