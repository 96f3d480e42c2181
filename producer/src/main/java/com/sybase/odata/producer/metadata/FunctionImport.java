/*
 * Describes a service operation: its name, whether it is called by GET or POST, its result
 * multiplicity, and its parameters, keyed by name in declaration order. The result is set after
 * construction through setReturnType or setReturnValue, and both stay null for an operation that
 * returns nothing.
 */
package com.sybase.odata.producer.metadata;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service operation. It returns nothing, a primitive value (getReturnValue) or a complex value
 * (getReturnType), one or many as getMultiplicity says.
 */
public class FunctionImport {
    private final String name;
    private final boolean useGet;
    private final SOMultiplicity multiplicity;
    /**
     * Insertion-ordered so that getParameters yields parameters in the order they were added; a
     * repeated name replaces the earlier parameter in place.
     */
    private final Map<String, Property> parameters = new LinkedHashMap<String, Property>();
    private ComplexType returnType;
    private Property returnValue;

    /**
     * @param useGet true if the operation is called by GET, false for POST
     */
    public FunctionImport(String name, boolean useGet, SOMultiplicity multiplicity) {
        this.name = name;
        this.useGet = useGet;
        this.multiplicity = multiplicity;
    }

    public String getName() {
        return name;
    }

    public boolean getUseGet() {
        return useGet;
    }

    public SOMultiplicity getMultiplicity() {
        return multiplicity;
    }

    public void addParameter(Property parameter) {
        parameters.put(parameter.getName(), parameter);
    }

    /** Null if there is no such parameter. */
    public Property getParameter(String name) {
        return parameters.get(name);
    }

    public Iterator<Property> getParameters() {
        return parameters.values().iterator();
    }

    public void setReturnType(ComplexType returnType) {
        this.returnType = returnType;
    }

    /** The complex type of the results, or null. */
    public ComplexType getReturnType() {
        return returnType;
    }

    public void setReturnValue(Property returnValue) {
        this.returnValue = returnValue;
    }

    /** The primitive result, or null. */
    public Property getReturnValue() {
        return returnValue;
    }
}
