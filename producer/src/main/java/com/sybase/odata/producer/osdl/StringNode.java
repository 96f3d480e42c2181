/*
 * Wraps a string value from the OSDL source so that it can sit on the parser's stack beside the
 * other node types.
 */
package com.sybase.odata.producer.osdl;

/**
 * A quoted string of the OSDL source.
 */
class StringNode extends OSDLNode {

    private static final long serialVersionUID = 1L;

    private final String value;

    StringNode(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
