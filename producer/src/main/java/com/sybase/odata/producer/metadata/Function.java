/*
 * Describes a database function or procedure: its owner and name, whether it is a function or a
 * procedure, its IN parameters keyed by name in declaration order, its OUT parameters and result
 * columns, and a derived-table clause. Callers add parameters and results while metadata loads and
 * later iterate them to build the call. getHasOutParameters and getHasReturns only test whether
 * those lists are empty.
 */
package com.sybase.odata.producer.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database function or procedure behind a service operation: its IN parameters in call order,
 * its OUT parameters and its result columns.
 */
public class Function {
    private final String owner;
    private final String functionName;
    private final boolean isFunction;
    /**
     * Insertion-ordered so that getOrderedParameters yields the call order; adding a parameter
     * whose name is already present replaces its column but keeps its first position.
     */
    private final Map<String, Column> parameters = new LinkedHashMap<String, Column>();
    private final List<Column> outParameters = new ArrayList<Column>();
    private final List<Column> results = new ArrayList<Column>();
    /**
     * getDTClause returns the empty string, not null, when setDTClause has never been called.
     */
    private String dtClause = "";

    /**
     * @param isFunction true for a function (called in a SELECT), false for a procedure (CALLed)
     */
    public Function(String owner, String functionName, boolean isFunction) {
        this.owner = owner;
        this.functionName = functionName;
        this.isFunction = isFunction;
    }

    public String getOwner() {
        return owner;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean getIsFunction() {
        return isFunction;
    }

    /** Adds the next IN (or INOUT) parameter. */
    public void addParameter(Column column) {
        parameters.put(column.getName(), column);
    }

    /** Null if there is no IN parameter of that name. */
    public Column getParameter(String name) {
        return parameters.get(name);
    }

    /** The names of the IN parameters in declaration order. */
    public Iterator<String> getOrderedParameters() {
        return parameters.keySet().iterator();
    }

    public void addOutParameter(Column column) {
        outParameters.add(column);
    }

    public Iterator<Column> getOutParameters() {
        return outParameters.iterator();
    }

    public boolean getHasOutParameters() {
        return !outParameters.isEmpty();
    }

    /** Adds the next result column (for a function, its return value). */
    public void addResult(Column column) {
        results.add(column);
    }

    public Iterator<Column> getResults() {
        return results.iterator();
    }

    public boolean getHasReturns() {
        return !results.isEmpty();
    }

    /** Sets the clause that follows the derived table wrapping a procedure call with a result set. */
    public void setDTClause(String dtClause) {
        this.dtClause = dtClause;
    }

    public String getDTClause() {
        return dtClause;
    }
}
