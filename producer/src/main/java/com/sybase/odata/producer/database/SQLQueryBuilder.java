/*
 * Accumulates one query in separate buffers (select list, FROM with its joins, WHERE conditions
 * joined by AND, ORDER BY) and a parameter list that grows in the same order as the ? markers in
 * WHERE; they are joined only by buildSelect or buildCount. Aliases come from one counter, so the
 * first table put into FROM must be the target and becomes t1, and every later join takes the next
 * number. $filter trees are compiled recursively into Clause objects that carry their text,
 * parameters, and whether they are a condition or a value; a conversion is inserted wherever an
 * operator needs the other kind. Subclasses supply the row-limit syntax, method-call SQL and CAST
 * types of one database.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.BinaryExpression.BinaryOperator;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.UnaryExpression;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.EntityContainer;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.NavigationPropertyMapper;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.ODataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pellara.core.OEntity;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmSimpleType;

/**
 * Builds one SELECT or COUNT over an entity set: the target table is t1, the tables of a
 * navigation path or of member expressions in $filter are joined as t2, t3 and so on. Every value
 * is a parameter, in the order of getParameters(). A new instance is used for each query.
 */
public abstract class SQLQueryBuilder
{
    /**
     * Supplies the quoted, aliased names, the ETag SQL and the check of which $filter methods are
     * supported.
     */
    protected final DBUtil dbUtil;

    /**
     * Select-list columns in output order, which is how a reader matches result columns;
     * contains() on it keeps a column from appearing twice.
     */
    private final List<Column> columns = new ArrayList<Column>();
    /**
     * Starts with a space before the first column, because buildSelect appends it directly after
     * SELECT and any row limit.
     */
    private final StringBuilder select = new StringBuilder();
    private final StringBuilder from = new StringBuilder();
    /**
     * Conditions joined by " AND " through and(); the text never starts with AND.
     */
    private final StringBuilder where = new StringBuilder();
    private final StringBuilder orderBy = new StringBuilder();
    /**
     * Values of the ? markers in WHERE, in text order. The markers written by setExpandSource have
     * no entry here; the caller binds them.
     */
    private final List<DBValue<?>> params = new ArrayList<DBValue<?>>();
    /**
     * Maps a navigation path such as "/Customer" to the alias of its LEFT OUTER JOIN, so several
     * $filter members over one path share one join.
     */
    private final Map<String, String> memberJoins = new HashMap<String, String>();
    private Mapper mapper;
    private EntitySet targetSet;
    /**
     * Mapper of the table aliased t1; unqualified $filter names resolve against it.
     */
    private EntityTypeMapper target;
    private EntityContainer container;
    /**
     * Kept only for the text of filterError.
     */
    private String filterText;
    private boolean withETag;
    /**
     * Last alias number handed out; 0 until the first table is added, so the first call of
     * nextAlias yields t1.
     */
    private int lastAlias;

    public SQLQueryBuilder( final DBUtil dbUtil )
    {
        this.dbUtil = dbUtil;
    }

    /**
     * FROM the table alone, as t1.
     */
    public void setTable( final Table table )
    {
        // Takes its alias from nextAlias, so only a call made before any other table gets t1.
        this.from.append( this.dbUtil.getSQLName( table, nextAlias(), SQLStmtType.SELECT ) );
    }

    /**
     * FROM the entity set of the last segment, as t1, joined to the entity sets of the segments
     * before it over their navigation properties; each key predicate becomes a condition.
     */
    public void setSource( final Mapper mapper, final List<EntityPathSegment> path )
    {
        String alias = null;
        EntityPathSegment next = null;

        // Walks from the last segment to the first. For Customers(1)/Orders, Orders becomes t1 and
        // Customers is joined as t2 over its navigation property Orders, with Customers' key
        // compared with t2.
        for( int i = path.size() - 1; i >= 0; i-- )
        {
            final EntityPathSegment segment = path.get( i );
            final EntityTypeMapper etm = mapper.getEntitySetMapper( segment.getEntitySet() ).getEntityTypeMapper();

            // No later segment has been seen yet, so this is the last segment, the entity set
            // actually read.
            if( next == null )
            {
                setTarget( mapper, segment.getEntitySet() );
                setTable( etm.getTable() );
                alias = "t1";
            }
            else
            {
                // The alias of the segment just handled, which is the target end of this segment's
                // navigation.
                final String toAlias = alias;

                alias = nextAlias();
                // The new table is the navigation's source (newIsFrom is true). With an
                // association table, that table takes the alias after this one.
                appendJoin( " JOIN ", etm.getNavigationPropertyMapping( next.getNavigationProperty() ), alias, toAlias, true );
            }

            if( segment.hasKeyPredicate() )
            {
                final OEntity key = segment.getEntity().getEntity();

                for( final String name : segment.getEntitySet().getEntityType().getKeys() )
                {
                    final Column column = etm.getColumn( name );

                    // A key property without a mapped column adds no condition.
                    if( column != null )
                    {
                        final OProperty<?> p = key.getProperty( name );

                        // The key value is converted to the column's database type, so the
                        // parameter binds like a value read from that column.
                        addCondition( this.dbUtil.getSQLName( column, alias, SQLStmtType.SELECT ) + " = ?",
                            ODataEntityConverter.getInstance().convertValueToDBValue( column.getDBType(), p.getValue() ) );
                    }
                }
            }

            // Remembered so the next, earlier segment joins over this segment's navigation
            // property.
            next = segment;
        }
    }

    /**
     * FROM the target of an expanded navigation property, as t1, joined to its parent as t2; the
     * parent's key columns are compared with parameters whose values are given for each parent
     * row, in the order of the returned columns.
     */
    public List<Column> setExpandSource( final Mapper mapper, final EntitySet parentSet, final NavigationProperty nav,
        final EntitySet entitySet )
    {
        final EntityTypeMapper parent = mapper.getEntitySetMapper( parentSet ).getEntityTypeMapper();
        final List<Column> keys = parent.getKeyColumns();

        // The target must be added first so it is t1; the parent then takes t2 from nextAlias.
        setTarget( mapper, entitySet );
        setTable( this.target.getTable() );
        // The parent is the navigation's source; an association table, if there is one, becomes
        // t3.
        appendJoin( " JOIN ", parent.getNavigationPropertyMapping( nav ), nextAlias(), "t1", true );

        for( final Column key : keys )
        {
            // No parameter is added here: the caller binds one parent row's key values to these
            // markers, in the order of the returned list.
            and().append( this.dbUtil.getSQLName( key, "t2", SQLStmtType.SELECT ) ).append( " = ?" );
        }

        return keys;
    }

    /**
     * The mapper of the entity set read (t1), after setSource or setExpandSource.
     */
    public EntityTypeMapper getTargetMapper()
    {
        return this.target;
    }

    /**
     * Adds a column of t1 to the select list, once.
     */
    public void addColumn( final Column column )
    {
        if( !this.columns.contains( column ) )
        {
            // A single space follows SELECT before the first column; later columns are separated
            // by commas.
            this.select.append( this.columns.isEmpty() ? " " : ", " )
                .append( this.dbUtil.getSQLName( column, "t1", SQLStmtType.SELECT ) );
            this.columns.add( column );
        }
    }

    /**
     * Ends the select list with the ETag hash of these columns of t1, if there are any.
     */
    public void addETag( final Iterator<Column> etagColumns )
    {
        if( etagColumns.hasNext() )
        {
            // The comma is written only when columns precede it. The ETag then ends the select
            // list, which is why it follows the columns of getColumns.
            this.select.append( this.columns.isEmpty() ? "" : "," );
            this.dbUtil.buildETagSQL( this.select, etagColumns, "t1" );
            // Lets a reader know the result has one more column after those of getColumns.
            this.withETag = true;
        }
    }

    /**
     * Ends the select list with the ETag of the target entity set, if it has concurrency columns.
     */
    public void addETag()
    {
        addETag( this.target.getETagColumns() );
    }

    /**
     * Adds the condition column = value for a column of t1.
     */
    public void addEquals( final Column column, final DBValue<?> value )
    {
        addCondition( this.dbUtil.getSQLName( column, "t1", SQLStmtType.SELECT ) + " = ?", value );
    }

    /**
     * Adds a $filter expression as a condition. Member expressions join their related tables.
     *
     * @param text the $filter text, for error messages
     * @throws ODataException 30042 for a name, method or operand the query cannot use
     */
    public void addFilter( final Expression filter, final String text, final EntityContainer container )
        throws ODataException
    {
        // Both are read during compilation: container by member when it follows navigations, and
        // filterText by filterError.
        this.container = container;
        this.filterText = text;

        // A filter that compiles to a value is turned into a condition. For example, a Boolean
        // property alone becomes t1."p" = ? with true bound.
        final Clause c = predicate( compile( filter ) );

        // The parentheses keep an OR inside the filter from binding with the other AND conditions.
        and().append( "( " ).append( c.sql ).append( " )" );
        // Added after the text, so the filter's parameters follow those of any earlier condition,
        // as its markers do.
        this.params.addAll( c.params );
    }

    public void addOrderBy( final Column column, final boolean ascending )
    {
        // The first key brings the ORDER BY keyword and later keys are separated by commas, so the
        // text is empty when no key was added.
        this.orderBy.append( this.orderBy.length() == 0 ? " ORDER BY " : ", " )
            .append( this.dbUtil.getSQLName( column, "t1", SQLStmtType.SELECT ) )
            .append( ascending ? " ASC" : " DESC" );
    }

    /**
     * Adds the condition for the rows after a $skiptoken: the rows that come after the token's
     * values in the order of these columns of t1 (NULL sorts first when ascending).
     */
    public void addSkipToken( final List<Column> orderColumns, final List<Boolean> ascending, final List<DBValue<?>> values )
    {
        // Builds one disjunct per order column k: all earlier columns equal their token values,
        // and column k lies past its value. ascending and values must have at least as many
        // entries as orderColumns.
        final StringBuilder sb = and().append( "( " );

        for( int k = 0; k < orderColumns.size(); k++ )
        {
            // For columns (A asc, B desc) and values (5, 'x'), the whole condition is ( ( A > ? )
            // OR ( A = ? AND ( B < ? OR B IS NULL ) ) ) with parameters 5, 5, 'x'.
            sb.append( k == 0 ? "( " : " OR ( " );

            for( int j = 0; j < k; j++ )
            {
                final String name = this.dbUtil.getSQLName( orderColumns.get( j ), "t1", SQLStmtType.SELECT );
                final DBValue<?> v = values.get( j );

                // Equality with NULL never holds in SQL, so a null token value on an earlier
                // column is matched with IS NULL and no parameter.
                if( v.getValue() == null )
                {
                    sb.append( name ).append( " IS NULL AND " );
                }
                else
                {
                    sb.append( name ).append( " = ? AND " );
                    // Parameters are added at the moment their marker is written, so a value used
                    // in several disjuncts is added once per use.
                    this.params.add( v );
                }
            }

            final String name = this.dbUtil.getSQLName( orderColumns.get( k ), "t1", SQLStmtType.SELECT );
            final DBValue<?> v = values.get( k );

            if( v.getValue() == null )
            {
                // Ascending with NULL first, every non-null value comes after a NULL. Descending,
                // NULL comes last and nothing follows it, so the disjunct is always false.
                sb.append( ascending.get( k ) ? name + " IS NOT NULL" : "1 = 0" );
            }
            else
            {
                // Descending with NULL last, rows after the token have a smaller value or are
                // NULL.
                sb.append( ascending.get( k ) ? name + " > ?" : "( " + name + " < ? OR " + name + " IS NULL )" );
                this.params.add( v );
            }

            sb.append( " )" );
        }

        sb.append( " )" );
    }

    /**
     * @param top the number of rows to read, or null for all
     * @param skip the number of rows to skip, or null
     */
    public String buildSelect( final Integer top, final Integer skip )
    {
        final StringBuilder sql = new StringBuilder( "SELECT" );

        // The row limit is placed right after SELECT and before the select list, which begins with
        // its own space.
        appendRowLimit( sql, top, skip );
        sql.append( this.select ).append( " FROM " ).append( this.from );

        if( this.where.length() > 0 )
        {
            sql.append( " WHERE " ).append( this.where );
        }

        // orderBy is empty when no key was added, so the query then has no ORDER BY.
        return sql.append( this.orderBy ).toString();
    }

    public String buildCount()
    {
        // Uses the same FROM and WHERE as buildSelect, so getParameters binds this query as well.
        final StringBuilder sql = new StringBuilder( "SELECT COUNT( * ) FROM " ).append( this.from );

        if( this.where.length() > 0 )
        {
            sql.append( " WHERE " ).append( this.where );
        }

        return sql.toString();
    }

    public List<DBValue<?>> getParameters()
    {
        // This is the builder's own list, not a copy.
        return this.params;
    }

    /**
     * The columns of the select list, in order; the ETag hash, if any, follows them.
     */
    public List<Column> getColumns()
    {
        return this.columns;
    }

    public boolean getWithETag()
    {
        return this.withETag;
    }

    /**
     * Appends the row limitation after SELECT.
     */
    protected abstract void appendRowLimit( StringBuilder sql, Integer top, Integer skip );

    /**
     * Appends a $filter method call with its compiled arguments. A CAST argument arrives as its
     * SQL type name. Arguments that are literals carry their value.
     */
    protected abstract void appendMethodCall( Clause out, MethodCallExpression.ODataMethod method, List<Clause> args )
        throws ODataException;

    /**
     * The SQL type of a CAST to an EDM type, or null if there is none.
     */
    protected abstract String getCastType( String edmTypeName );

    /**
     * The error for a $filter the query cannot use.
     */
    protected ODataException filterError()
    {
        return new ODataException( 30042, "$filter", this.filterText );
    }

    private void setTarget( final Mapper mapper, final EntitySet entitySet )
    {
        this.mapper = mapper;
        this.targetSet = entitySet;
        // Resolves the set's type mapper once; later compile, column and addETag calls use
        // this.target.
        this.target = mapper.getEntitySetMapper( entitySet ).getEntityTypeMapper();
    }

    private String nextAlias()
    {
        // Pre-increment: the counter starts at 0, so the first alias is t1, then t2, and so on.
        return "t" + ++this.lastAlias;
    }

    private StringBuilder and()
    {
        // Adds the AND separator only if a condition exists and returns where, so the caller
        // appends exactly one condition.
        return this.where.append( this.where.length() == 0 ? "" : " AND " );
    }

    /**
     * Adds a condition with one parameter, or none when value is null.
     */
    protected void addCondition( final String condition, final DBValue<?> value )
    {
        and().append( condition );

        // A null value means the condition text carries no marker to bind.
        if( value != null )
        {
            this.params.add( value );
        }
    }

    /**
     * Joins the table at one end of a navigation to the other one, which is already in FROM. With
     * newIsFrom the new table is the navigation's source (fromAlias), otherwise its target.
     */
    private void appendJoin( final String join, final NavigationPropertyMapper m, final String fromAlias,
        final String toAlias, final boolean newIsFrom )
    {
        // Without an association table the two entity tables are joined directly on their column
        // pairs; with one, the association is joined first to the table already in FROM, then the
        // new table to the association.
        final Table assoc = m.getAssociationTable();

        if( assoc == null )
        {
            // Only the new end is added to FROM; the other end's alias already names a table
            // there.
            this.from.append( join ).append( this.dbUtil.getSQLName( newIsFrom ? m.getFromTable() : m.getToTable(),
                newIsFrom ? fromAlias : toAlias, SQLStmtType.SELECT ) );
            appendOn( m.getToColumns(), toAlias, m.getFromColumns(), fromAlias );
        }
        else
        {
            // The association table takes the next alias, after any alias the caller already
            // reserved for the new table.
            final String assocAlias = nextAlias();

            this.from.append( join ).append( this.dbUtil.getSQLName( assoc, assocAlias, SQLStmtType.SELECT ) );

            if( newIsFrom )
            {
                // The association is joined on its to-columns to the existing target table, so its
                // ON clause refers only to tables already present.
                appendOn( m.getAssociationToColumns(), assocAlias, m.getToColumns(), toAlias );
                this.from.append( join ).append( this.dbUtil.getSQLName( m.getFromTable(), fromAlias, SQLStmtType.SELECT ) );
                appendOn( m.getFromColumns(), fromAlias, m.getAssociationFromColumns(), assocAlias );
            }
            else
            {
                // The reverse case: the existing source table is matched to the association's
                // from-columns, then the target is joined to its to-columns.
                appendOn( m.getAssociationFromColumns(), assocAlias, m.getFromColumns(), fromAlias );
                this.from.append( join ).append( this.dbUtil.getSQLName( m.getToTable(), toAlias, SQLStmtType.SELECT ) );
                appendOn( m.getToColumns(), toAlias, m.getAssociationToColumns(), assocAlias );
            }
        }
    }

    private void appendOn( final List<Column> left, final String leftAlias, final List<Column> right, final String rightAlias )
    {
        // Columns are paired by index, so both lists must have the same length; the first pair
        // follows ON and the rest follow AND.
        for( int i = 0; i < left.size(); i++ )
        {
            this.from.append( i == 0 ? " ON " : " AND " )
                .append( this.dbUtil.getSQLName( left.get( i ), leftAlias, SQLStmtType.SELECT ) )
                .append( " = " )
                .append( this.dbUtil.getSQLName( right.get( i ), rightAlias, SQLStmtType.SELECT ) );
        }
    }

    /**
     * Compiles a $filter node into SQL text with its parameters.
     */
    private Clause compile( final Expression e ) throws ODataException
    {
        final Clause c = new Clause();

        if( e instanceof ParenExpression )
        {
            final Clause inner = compile( ( (ParenExpression) e ).getExpression() );

            c.append( "( " ).append( inner ).append( " )" );
            // The flags are copied, so (null) and (true) still act as literals; for example, Name
            // eq (null) becomes IS NULL.
            c.predicate = inner.predicate;
            c.literal = inner.literal;
            c.value = inner.value;
        }
        else if( e instanceof LiteralExpression )
        {
            final OProperty<?> p = ( (LiteralExpression) e ).getValue();

            c.literal = true;
            c.value = p == null ? null : p.getValue();

            // A null literal is written as NULL with no parameter; binary turns a comparison with
            // it into IS NULL or IS NOT NULL.
            if( c.value == null )
            {
                c.append( "NULL" );
            }
            else
            {
                c.append( "?" );
                // The literal is bound with the database type getLiteralType gives for its EDM
                // type.
                c.params.add( ODataEntityConverter.getInstance().convertValueToDBValue(
                    getLiteralType( (EdmSimpleType<?>) p.getType() ), c.value ) );
            }
        }
        else if( e instanceof IdentifierExpression )
        {
            // A bare name is a property of the target, t1.
            column( c, this.target, "t1", (IdentifierExpression) e );
        }
        else if( e instanceof MemberExpression )
        {
            member( c, ( (MemberExpression) e ).getProperties() );
        }
        else if( e instanceof UnaryExpression )
        {
            final UnaryExpression u = (UnaryExpression) e;

            if( u.getOperator() == UnaryExpression.UnaryOperator.NOT )
            {
                // The operand is made a condition first, so NOT of a Boolean property becomes NOT
                // ( t1."p" = ? ).
                c.append( "NOT ( " ).append( predicate( compile( u.getOperand() ) ) ).append( " )" );
                c.predicate = true;
            }
            else
            {
                // Negation needs a value, so a condition operand is turned into CASE 1/0 first.
                c.append( "-( " ).append( value( compile( u.getOperand() ) ) ).append( " )" );
            }
        }
        else if( e instanceof BinaryExpression )
        {
            binary( c, (BinaryExpression) e );
        }
        else if( e instanceof MethodCallExpression )
        {
            final MethodCallExpression m = (MethodCallExpression) e;
            final List<Clause> args = new ArrayList<Clause>();

            // Unsupported methods are refused before any argument is compiled.
            if( !this.dbUtil.isSupported( m.getMethod() ) )
            {
                throw filterError();
            }

            for( final Expression arg : m.getArguments() )
            {
                // Arguments are always values; a condition argument becomes a CASE expression.
                args.add( value( compile( arg ) ) );
            }

            if( m.getMethod() == MethodCallExpression.ODataMethod.CAST )
            {
                // The second argument of CAST must be a string literal naming the EDM type;
                // anything else has a non-String value and is refused.
                final Clause type = args.get( 1 );
                final String sqlType = type.value instanceof String ? getCastType( (String) type.value ) : null;

                if( sqlType == null )
                {
                    throw filterError();
                }

                // The literal's ? and parameter are dropped and replaced by the bare SQL type
                // text.
                args.set( 1, new Clause().append( sqlType ) );
            }

            appendMethodCall( c, m.getMethod(), args );

            // These three methods yield a condition, so a comparison with true or false can use
            // them directly; every other method result stays a value.
            switch( m.getMethod() )
            {
            case SUBSTRING_OF:
            case STARTS_WITH:
            case ENDS_WITH:
                c.predicate = true;
                break;
            default:
            }
        }
        else
        {
            throw filterError();
        }

        return c;
    }

    private void binary( final Clause c, final BinaryExpression b ) throws ODataException
    {
        final BinaryOperator op = b.getOperator();
        final Clause l = compile( b.getLeft() );
        final Clause r = compile( b.getRight() );

        switch( op )
        {
        case AND:
        case OR:
            c.append( "( " ).append( predicate( l ) ).append( op == BinaryOperator.AND ? " AND " : " OR " )
                .append( predicate( r ) ).append( " )" );
            break;
        case EQUAL:
        case NOT_EQUAL:
            final boolean eq = op == BinaryOperator.EQUAL;

            // A comparison with a null literal becomes IS NULL or IS NOT NULL on the other side,
            // for example Name eq null becomes t1."Name" IS NULL.
            if( l.literal && l.value == null || r.literal && r.value == null )
            {
                c.append( value( l.literal && l.value == null ? r : l ) ).append( eq ? " IS NULL" : " IS NOT NULL" );
            }
            else if( l.predicate && r.value instanceof Boolean || r.predicate && l.value instanceof Boolean )
            {
                final Clause p = l.predicate ? l : r;

                if( eq == (Boolean) ( l.predicate ? r : l ).value )
                {
                    c.append( p );
                }
                else
                {
                    c.append( "NOT ( " ).append( p ).append( " )" );
                }
            }
            else
            {
                // In every other case both sides are compared as values, with conditions turned
                // into CASE 1/0.
                c.append( value( l ) ).append( eq ? " = " : " <> " ).append( value( r ) );
            }
            break;
        case LESS_THAN:
            c.append( value( l ) ).append( " < " ).append( value( r ) );
            break;
        case LESS_EQUAL:
            c.append( value( l ) ).append( " <= " ).append( value( r ) );
            break;
        case GREATER_THAN:
            c.append( value( l ) ).append( " > " ).append( value( r ) );
            break;
        case GREATER_EQUAL:
            c.append( value( l ) ).append( " >= " ).append( value( r ) );
            break;
        case MOD:
            c.append( "MOD( " ).append( value( l ) ).append( ", " ).append( value( r ) ).append( " )" );
            // MOD and the arithmetic operators return early, so their result stays a value and not
            // a condition.
            return;
        default:
            // ADD, SUBTRACT and MULTIPLY map to their own signs; every other operator reaching
            // this branch is written as /.
            final String sign = op == BinaryOperator.ADD ? " + " : op == BinaryOperator.SUBTRACT ? " - "
                : op == BinaryOperator.MULTIPLY ? " * " : " / ";

            c.append( "( " ).append( value( l ) ).append( sign ).append( value( r ) ).append( " )" );
            return;
        }

        // Logical operators and comparisons yield conditions.
        c.predicate = true;
    }

    /**
     * A property of t1 or of the table of a to-one navigation, as alias."column".
     */
    private void column( final Clause c, final EntityTypeMapper etm, final String alias, final IdentifierExpression id )
        throws ODataException
    {
        final Column column = etm.getColumn( id.getName() );

        if( column == null )
        {
            throw filterError();
        }

        // The expression node is given the column and alias it resolved to.
        id.setStatementColumn( new StatementColumn( column, alias ) );
        c.append( this.dbUtil.getSQLName( column, alias, SQLStmtType.SELECT ) );
    }

    /**
     * A member path Nav/.../Property: each to-one navigation is joined once with LEFT OUTER JOIN.
     */
    private void member( final Clause c, final List<IdentifierExpression> ids ) throws ODataException
    {
        EntitySet set = this.targetSet;
        EntityTypeMapper etm = this.target;
        String alias = "t1";
        String path = "";

        // Every name but the last is a navigation property, followed from the target; the last is
        // the property read.
        for( final IdentifierExpression id : ids.subList( 0, ids.size() - 1 ) )
        {
            final NavigationProperty nav = set.getEntityType().getNavigationProperty( id.getName() );
            final Multiplicity m = nav == null ? null : nav.getToMultiplicity();

            // An unknown name, or a navigation whose target multiplicity is MANY or ONE_TO_MANY,
            // is refused.
            if( m == null || m == Multiplicity.MANY || m == Multiplicity.ONE_TO_MANY )
            {
                throw filterError();
            }

            final NavigationPropertyMapper navMapper = etm.getNavigationPropertyMapping( nav );

            // The key holds the whole path so far, for example "/Customer/Address", so only
            // identical prefixes share a join.
            path += "/" + id.getName();
            set = this.container.getNextEntitySet( set, nav );
            etm = this.mapper.getEntitySetMapper( set ).getEntityTypeMapper();

            String next = this.memberJoins.get( path );

            if( next == null )
            {
                next = nextAlias();
                // LEFT OUTER keeps t1 rows that have no related row; their member columns are then
                // NULL. The new table is the navigation's target (newIsFrom is false).
                appendJoin( " LEFT OUTER JOIN ", navMapper, alias, next, false );
                this.memberJoins.put( path, next );
            }

            alias = next;
        }

        // The final property is resolved in the last joined table, or in t1 when the path has no
        // navigations.
        column( c, etm, alias, ids.get( ids.size() - 1 ) );
    }

    /**
     * A predicate as a value: 1 when it holds, else 0.
     */
    private static Clause value( final Clause c )
    {
        if( !c.predicate )
        {
            return c;
        }

        final Clause v = new Clause();

        // For example, A lt 5 used as an operand of add becomes ( CASE WHEN A < ? THEN 1 ELSE 0
        // END ), with the same parameters.
        v.append( "( CASE WHEN " ).append( c ).append( " THEN 1 ELSE 0 END )" );
        return v;
    }

    /**
     * A value as a predicate: it is true.
     */
    private static Clause predicate( final Clause c )
    {
        if( c.predicate )
        {
            return c;
        }

        final Clause p = new Clause();

        p.predicate = true;

        if( c.literal && c.value instanceof Boolean )
        {
            // A Boolean literal becomes a constant condition and its parameter is dropped.
            p.append( (Boolean) c.value ? "1 = 1" : "1 = 0" );
        }
        else
        {
            // Any other value is compared with a bound BIT true, after the value's own parameters.
            p.append( c ).append( " = ?" );
            p.params.add( new DBValue<Boolean>( DBType.BIT, Boolean.TRUE ) );
        }

        return p;
    }

    /**
     * The database type a literal of an EDM type is bound as.
     */
    private static DBType getLiteralType( final EdmSimpleType<?> t )
    {
        // Any type not listed here, such as String, is bound as VARCHAR.
        return t == EdmSimpleType.INT32 ? DBType.INTEGER : t == EdmSimpleType.INT64 ? DBType.BIGINT
            : t == EdmSimpleType.INT16 || t == EdmSimpleType.SBYTE ? DBType.SMALL_INT : t == EdmSimpleType.BYTE ? DBType.TINY_INT
            : t == EdmSimpleType.BOOLEAN ? DBType.BIT : t == EdmSimpleType.DECIMAL ? DBType.DECIMAL
            : t == EdmSimpleType.DOUBLE ? DBType.DOUBLE : t == EdmSimpleType.SINGLE ? DBType.FLOAT
            : t == EdmSimpleType.DATETIME ? DBType.TIMESTAMP : t == EdmSimpleType.TIME ? DBType.TIME
            : t == EdmSimpleType.DATETIMEOFFSET ? DBType.TIMESTAMP_ZONE : t == EdmSimpleType.GUID ? DBType.UUID
            : t == EdmSimpleType.BINARY ? DBType.VARBINARY : DBType.VARCHAR;
    }

    /**
     * SQL text with its parameters. A literal keeps its value; a predicate is a condition rather
     * than a value.
     */
    protected static class Clause
    {
        public final StringBuilder sql = new StringBuilder();
        public final List<DBValue<?>> params = new ArrayList<DBValue<?>>();
        /**
         * True when sql is a condition, which value must wrap before it can be used as an operand.
         */
        public boolean predicate;
        /**
         * True for a literal, and for a parenthesized literal; value then holds its Java value,
         * which is null for a null literal.
         */
        public boolean literal;
        public Object value;

        /**
         * Appends text, or a clause with its parameters.
         */
        public Clause append( final Object o )
        {
            // A clause's parameters are appended together with its text, so parameter order always
            // follows marker order.
            if( o instanceof Clause )
            {
                this.sql.append( ( (Clause) o ).sql );
                this.params.addAll( ( (Clause) o ).params );
            }
            else
            {
                this.sql.append( o );
            }

            return this;
        }
    }
}
