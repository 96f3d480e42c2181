/*
 * Stores column names as a singly linked chain, each node pointing to the next, and flattens a
 * chain into a list for the public model classes.
 */
package com.sybase.odata.producer.osdl;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of column names in source order, linked from the first name.
 */
class ColumnNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ColumnNode next;
    /**
     * Entity reads this flag from the head node of its key chain.
     */
    private final boolean generateLocalKey;

    ColumnNode(StringNode name) {
        this(name, null, false);
    }

    /**
     * @param generateLocalKey true for the key of "keys generate local"
     */
    ColumnNode(StringNode name, boolean generateLocalKey) {
        this(name, null, generateLocalKey);
    }

    ColumnNode(StringNode name, ColumnNode next, boolean generateLocalKey) {
        this.name = name.getValue();
        this.next = next;
        this.generateLocalKey = generateLocalKey;
    }

    boolean isGenerateLocalKey() {
        return generateLocalKey;
    }

    /**
     * Returns the names of a list that may be null, in source order.
     */
    static List<String> toList(ColumnNode node) {
        // Builds a fresh list on each call, so changes to the list never reach the chain; nodes
        // a→b→c give [a, b, c], and a null chain gives an empty list.
        List<String> names = new ArrayList<String>();
        for (; node != null; node = node.next)
            names.add(node.name);
        return names;
    }
}
