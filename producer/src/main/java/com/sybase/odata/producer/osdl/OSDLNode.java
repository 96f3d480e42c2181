/*
 * Serializable base type of the parser's result values, so node trees can be serialized along with
 * the model.
 */
package com.sybase.odata.producer.osdl;

import java.io.Serializable;

/**
 * Base class of the values that the OSDL parser keeps on its result stack.
 */
public abstract class OSDLNode implements Serializable {

    private static final long serialVersionUID = 1L;
}
