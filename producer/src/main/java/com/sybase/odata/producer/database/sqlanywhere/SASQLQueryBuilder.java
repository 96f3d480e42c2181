/*
 * Renders the SQL Anywhere forms of the row limit, the OData $filter methods and the EDM cast
 * types for the shared SQLQueryBuilder, which calls these hooks while it builds a statement. It
 * also adds the @@IDENTITY condition that SADBUtil uses to find an inserted row. Filter methods
 * write into the output Clause, and a literal argument may be folded into a new bound parameter
 * instead of SQL text.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.database.SQLStmtType;
import com.sybase.odata.producer.expression.MethodCallExpression.ODataMethod;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.odata.ODataException;

import java.util.List;

/**
 * The SQL Anywhere forms of the row limitation (TOP n START AT m) and of the $filter methods.
 */
public class SASQLQueryBuilder extends SQLQueryBuilder
{
    public SASQLQueryBuilder( final DBUtil dbUtil )
    {
        super( dbUtil );
    }

    /**
     * Compares a column of t1 with the autoincrement value of the last INSERT on the connection.
     */
    public void addEqualsLastIdentity( final Column column )
    {
        // The condition is raw SQL with no bound value, and the column is qualified with the t1
        // alias.
        addCondition( this.dbUtil.getSQLName( column, "t1", SQLStmtType.SELECT ) + " = @@IDENTITY", null );
    }

    @Override
    protected void appendRowLimit( final StringBuilder sql, final Integer top, final Integer skip )
    {
        // A skip of zero or less counts as no skip.
        final boolean skipping = skip != null && skip > 0;

        // Example: top 10 with skip 20 gives " TOP 10 START AT 21", because START AT counts from
        // 1. No top with skip 5 gives " TOP ALL START AT 6". With neither, nothing is appended.
        if( top != null || skipping )
        {
            sql.append( " TOP " ).append( top == null ? "ALL" : top.toString() );

            if( skipping )
            {
                sql.append( " START AT " ).append( skip + 1 );
            }
        }
    }

    /**
     * The text positions of SQL Anywhere are 1-based. A literal search string is compared by its
     * length instead of a LENGTH() of the parameter.
     */
    @Override
    protected void appendMethodCall( final Clause out, final ODataMethod method, final List<Clause> args ) throws ODataException
    {
        final Clause a0 = args.get( 0 );
        // a1 is null for a one-argument method.
        final Clause a1 = args.size() > 1 ? args.get( 1 ) : null;

        switch( method )
        {
        case LENGTH:
        case CEILING:
        case FLOOR:
        case TRIM:
        case YEAR:
        case MONTH:
        case DAY:
        case HOUR:
        case MINUTE:
        case SECOND:
            out.append( method.name() ).append( "( " ).append( a0 ).append( " )" );
            break;
        case TOUPPER:
            out.append( "UPPER( " ).append( a0 ).append( " )" );
            break;
        case TOLOWER:
            out.append( "LOWER( " ).append( a0 ).append( " )" );
            break;
        case ROUND:
            // OData round takes no digits argument, so rounding is always to 0 decimal places.
            out.append( "ROUND( " ).append( a0 ).append( ", 0 )" );
            break;
        case CAST:
            out.append( "CAST( " ).append( a0 ).append( " AS " ).append( a1 ).append( " )" );
            break;
        case CONCAT:
            out.append( "( " ).append( a0 ).append( " || " ).append( a1 ).append( " )" );
            break;
        case INDEX_OF:
            // LOCATE counts from 1 and gives 0 when the text is not found, so subtracting 1 yields
            // the 0-based OData index and -1 for no match.
            out.append( "( LOCATE( " ).append( a0 ).append( ", " ).append( a1 ).append( " ) - 1 )" );
            break;
        case SUBSTRING:
            out.append( "SUBSTR( " ).append( a0 ).append( ", " );

            // OData positions are 0-based. A literal start is incremented here and bound as an
            // INTEGER parameter, so substring(Name, 2) becomes SUBSTR( name, ? ) with 3. Any other
            // start is incremented in SQL.
            if( a1.literal && a1.value instanceof Number )
            {
                out.append( "?" );
                out.params.add( new DBValue<Integer>( DBType.INTEGER, ( (Number) a1.value ).intValue() + 1 ) );
            }
            else
            {
                out.append( "( " ).append( a1 ).append( " + 1 )" );
            }

            if( args.size() > 2 )
            {
                out.append( ", " ).append( args.get( 2 ) );
            }

            out.append( " )" );
            break;
        case SUBSTRING_OF:
            // substringof takes the search text first, so the arguments swap: substringof('ab',
            // Name) searches Name for 'ab' and is true at any position above 0.
            out.append( "LOCATE( " ).append( a1 ).append( ", " ).append( a0 ).append( " ) > 0" );
            break;
        case STARTS_WITH:
        case ENDS_WITH:
            out.append( method == ODataMethod.STARTS_WITH ? "LEFT( " : "RIGHT( " ).append( a0 ).append( ", " );

            // For a string literal the length is counted in code points: startswith(Name, 'ab')
            // compares LEFT( Name, 2 ) with the literal.
            if( a1.value instanceof String )
            {
                final String s = (String) a1.value;

                out.append( s.codePointCount( 0, s.length() ) );
            }
            else
            {
                out.append( "LENGTH( " ).append( a1 ).append( " )" );
            }

            out.append( " ) = " ).append( a1 );
            break;
        default:
            // A method with no case here, such as ISOF, is rejected as a filter error.
            throw filterError();
        }
    }

    @Override
    protected String getCastType( final String edmTypeName )
    {
        // Maps an EDM type name to the SQL Anywhere type used in CAST and returns null for any
        // other name. Edm.SByte widens to SMALLINT.
        switch( edmTypeName )
        {
        case "Edm.Binary":
            return "LONG BINARY";
        case "Edm.Boolean":
            return "BIT";
        case "Edm.Byte":
            return "TINYINT";
        case "Edm.DateTime":
            return "TIMESTAMP";
        case "Edm.DateTimeOffset":
            return "TIMESTAMP WITH TIME ZONE";
        case "Edm.Decimal":
            return "DECIMAL";
        case "Edm.Double":
            return "DOUBLE";
        case "Edm.Guid":
            return "UNIQUEIDENTIFIER";
        case "Edm.Int16":
        case "Edm.SByte":
            return "SMALLINT";
        case "Edm.Int32":
            return "INTEGER";
        case "Edm.Int64":
            return "BIGINT";
        case "Edm.Single":
            return "REAL";
        case "Edm.String":
            return "LONG VARCHAR";
        case "Edm.Time":
            return "TIME";
        default:
            return null;
        }
    }
}
