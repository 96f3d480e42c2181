/*
 * Represents an OData method call as its method and the argument nodes in call order.
 */
package com.sybase.odata.producer.expression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A call of one of the OData filter methods with one to three arguments. The offset is that of
 * the method name.
 */
public class MethodCallExpression extends Expression {

    public enum ODataMethod {
        LENGTH, ROUND, CEILING, FLOOR, TOUPPER, TOLOWER, CAST, ISOF, INDEX_OF, STARTS_WITH, ENDS_WITH,
        TRIM, SUBSTRING, SUBSTRING_OF, CONCAT, YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
    }

    private final ODataMethod method;
    private final List<Expression> arguments;

    public MethodCallExpression(ODataMethod method, int offset, Expression... arguments) {
        super(offset);
        this.method = method;
        // The varargs array is wrapped read-only, so arguments cannot be added or removed through
        // getArguments.
        this.arguments = Collections.unmodifiableList(Arrays.asList(arguments));
    }

    public ODataMethod getMethod() {
        return this.method;
    }

    public List<Expression> getArguments() {
        return this.arguments;
    }
}
