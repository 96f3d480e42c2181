/*
 * Turns parsed OData requests into database requests: readers for GET and $count, a function call,
 * and the INSERT, UPDATE and DELETE requests for entities, properties and links. Reads use an
 * SQLQueryBuilder taken from the servlet. The path's entity segments set its source. Keys,
 * selected columns, filter, ordering, skip token and ETag are then added before buildSelect or
 * buildCount, and expands attach nested reader templates recursively. Writes fill DBEntry objects
 * with column values and pass them to InsertEntry, UpdateEntry, LinkEntry or DeleteEntry through
 * buildSqlStmt. A relationship is stored either as foreign key columns on the dependent's row,
 * copied pairwise by copyValues, or as a row of an association table.
 */
package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.DeleteEntry;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.database.InsertEntry;
import com.sybase.odata.producer.database.InvokeRequest;
import com.sybase.odata.producer.database.LinkEntry;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.database.UpdateEntry;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.NavigationPropertyMapper;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ODataRequest.RequestType;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.odata.ResourcePathSegment;
import com.sybase.odata.producer.odata.URLTypeParser;
import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.pellara.core.OLink;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;

/**
 * Converts parsed OData requests into database requests.
 */
public class ODataRequestConverter
{
    /**
     * The converter has no instance fields, so this one shared instance can serve every request;
     * all per-request state lives in the builders and entries each method creates.
     */
    private static final ODataRequestConverter instance = new ODataRequestConverter();

    /** The one column of a COUNT query. */
    public static final Column COUNT_COLUMN = new Column( "COUNT", DBType.BIGINT, false, false, null, null, null, false,
        null );

    /**
     * Private so that getInstance is the only way to obtain the converter.
     */
    private ODataRequestConverter()
    {
    }

    public static ODataRequestConverter getInstance()
    {
        return instance;
    }

    /**
     * Reads the key columns (and, with withETag, the ETag) of the entity that the entity segments
     * of a path address; other segments ($links, $value, a property) are skipped. Each entry holds
     * only the non-null key values.
     */
    public DBReader convertResourcePathToEntryExists( final ODataServlet servlet, final Mapper mapper,
        final Iterator<ResourcePathSegment> it, final boolean withETag )
    {
        // setSource must come first: the target mapper the key columns are read from is taken from
        // the builder only after it.
        final SQLQueryBuilder builder = servlet.getSQLQueryBuilder();

        // The path can mix entity segments with others ($links, $value, a property name). Only the
        // entity segments are passed, in path order, so the source follows entity sets and
        // navigations alone.
        builder.setSource( mapper, getEntitySegments( it ) );

        for( final Column key : builder.getTargetMapper().getKeyColumns() )
        {
            builder.addColumn( key );
        }

        if( withETag )
        {
            builder.addETag();
        }

        // Neither top nor skip is given, so every matching row is read.
        return new DBReader( servlet, builder.getTargetMapper().getTable(), builder.buildSelect( null, null ),
            builder.getParameters(), builder.getColumns(), builder.getWithETag() );
    }

    /**
     * Reads what a GET of an entity set, entity, property, $value or $links addresses. Sets and
     * links get $filter, $orderby (the keys last), $skip and $skiptoken; entities and sets their
     * $select and $expand; links only the keys.
     *
     * @param top the number of rows to read, or null for all
     * @throws ODataException 30042 for a $filter the query cannot use
     */
    public DBReader convertToDBReadRequest( final ODataServlet servlet, final ODataMetadata metadata, final Mapper mapper,
        final ODataRequest request, final Integer top ) throws ODataException
    {
        final RequestType type = request.getRequestType();
        final RequestInfo info = request.getBaseRequestInfo();
        final EntityType entityType = info.getEntitySet().getEntityType();
        // Link reads select only the keys and get no ETag and no expands; this flag drives those
        // three choices below.
        final boolean links = type == RequestType.RETRIEVE_LINK || type == RequestType.RETRIEVE_LINKS;
        final SQLQueryBuilder builder = servlet.getSQLQueryBuilder();
        // Stays null unless $skip is given or a skip token carries an offset for a generated key;
        // null means nothing is skipped.
        Integer skip = null;

        builder.setSource( mapper, getEntitySegments( request.getResourcePath().iterator() ) );

        final EntityTypeMapper etm = builder.getTargetMapper();

        // Keys are always the first selected columns, even when only a property or its $value is
        // read, so every row identifies its entity.
        for( final Column key : etm.getKeyColumns() )
        {
            builder.addColumn( key );
        }

        if( type == RequestType.RETRIEVE_PROPERTY || type == RequestType.RETRIEVE_VALUE )
        {
            // A property or $value read selects just this one column after the keys, never the
            // other properties.
            builder.addColumn( etm.getColumn( request.getPropertyName() ) );
        }
        else if( !links )
        {
            // Only properties that have a mapped column and pass $select are read; a property with
            // no column is silently left out.
            for( final Iterator<Property> it = entityType.getProperties(); it.hasNext(); )
            {
                final String name = it.next().getName();
                final Column column = etm.getColumn( name );

                if( column != null && info.isSelected( name ) )
                {
                    builder.addColumn( column );
                }
            }
        }

        // Only collection reads (an entity set or $links of many) take a filter, ordering and
        // paging; single entities and properties are read unordered.
        if( type == RequestType.RETRIEVE_ENTITY_SET || type == RequestType.RETRIEVE_LINKS )
        {
            final List<Column> tokenColumns = new ArrayList<Column>();
            final List<Boolean> ascending = new ArrayList<Boolean>();
            final List<DBValue<?>> tokenValues = new ArrayList<DBValue<?>>();
            // Null when there is no $skiptoken. Otherwise the token must hold one value per
            // $orderby item, in the same order, because each item below takes the next value.
            final Iterator<OProperty<?>> token = request.getSkipTokenIterator();

            addFilter( builder, metadata, request );
            skip = request.getSkip();

            for( final Iterator<OrderByItem> it = info.getOrderByIterator(); it.hasNext(); )
            {
                final OrderByItem item = it.next();
                final Column column = etm.getColumn( item.getName() );
                // Without a token every value is null, so the lists below hold null values, which
                // are only used if a token exists.
                final Object value = token == null ? null : token.next().getValue();

                // No mapped column for an $orderby name means the generated local key, whose token
                // value is taken as the skip instead of a condition.
                if( column == null )
                {
                    // A generated local key is the row number, so its token value is an offset.
                    skip = value == null ? skip : Integer.valueOf( ( (Number) value ).intValue() );
                }
                else
                {
                    // The ordered column is also selected, so every sort column is present in each
                    // row read.
                    builder.addColumn( column );
                    builder.addOrderBy( column, item.isAscending() );
                    // These three lists are kept parallel: entry i of each describes the same
                    // $orderby column, the form addSkipToken takes.
                    tokenColumns.add( column );
                    ascending.add( item.isAscending() );
                    // The token value is converted to the column's database type so it can bind as
                    // a parameter.
                    tokenValues.add( ODataEntityConverter.getInstance().convertValueToDBValue( column.getDBType(), value ) );
                }
            }

            // A generated key means there are no real key columns to make the order total, so
            // every remaining mapped property is appended ascending; paging then relies on the row
            // offset, and the skip token condition is never added.
            if( entityType.getKeyIsGenerated() )
            {
                // Without a key the rows are ordered by all their columns.
                for( final Iterator<Property> it = entityType.getProperties(); it.hasNext(); )
                {
                    final Column column = etm.getColumn( it.next().getName() );

                    // Columns already ordered by $orderby are skipped, so the user's direction for
                    // them is kept and no column is ordered twice.
                    if( column != null && !tokenColumns.contains( column ) )
                    {
                        builder.addOrderBy( column, true );
                    }
                }
            }
            else if( token != null )
            {
                // With real keys, which the original $orderby is expected to end with, the token
                // values become a condition that starts the read after the last row of the
                // previous page.
                builder.addSkipToken( tokenColumns, ascending, tokenValues );
            }
        }

        // The ETag is read for entity, set, property and value reads; $links responses carry none.
        if( !links )
        {
            builder.addETag();
        }

        // top limits the rows; skip may come from $skip or from a generated key's token.
        final DBReader reader = new DBReader( servlet, etm.getTable(), builder.buildSelect( top, skip ),
            builder.getParameters(), builder.getColumns(), builder.getWithETag() );

        // The reader keeps the number of rows skipped, 0 when none; with a generated key, whose
        // value is the row number, this keeps numbering from restarting at the first row of every
        // page.
        reader.setRowOffset( skip == null ? 0 : skip );

        // Expands apply only to entity and entity set reads; property, value and link reads ignore
        // $expand.
        if( !links && type != RequestType.RETRIEVE_PROPERTY && type != RequestType.RETRIEVE_VALUE )
        {
            // Added after the reader exists because each expand attaches its own template reader
            // to this one.
            addExpands( servlet, mapper, info, reader );
        }

        return reader;
    }

    /**
     * Counts the entities of the entity set a path addresses that pass its $filter; the one row
     * holds COUNT_COLUMN.
     *
     * @throws ODataException 30042 for a $filter the query cannot use
     */
    public DBReader convertToDBCountRequest( final ODataServlet servlet, final ODataMetadata metadata, final Mapper mapper,
        final ODataRequest request ) throws ODataException
    {
        final SQLQueryBuilder builder = servlet.getSQLQueryBuilder();

        builder.setSource( mapper, getEntitySegments( request.getResourcePath().iterator() ) );
        // Only the filter is applied: a count has no selected columns, ordering, paging or ETag.
        addFilter( builder, metadata, request );

        return new DBReader( servlet, builder.getTargetMapper().getTable(), builder.buildCount(), builder.getParameters(),
            Collections.singletonList( COUNT_COLUMN ), false );
    }

    /**
     * The call of the function import a request addresses, with the arguments of its query string:
     * URI literals of the parameters' types. An argument left out is not passed.
     *
     * @throws ODataException 30169 for a parameter the function import does not have, 30170 for a
     *         value that is not a literal of its type
     */
    public InvokeRequest convertToDBInvokeRequest( final ODataServlet servlet, final EdmDataServices edm,
        final ODataMetadata metadata, final Mapper mapper, final ODataRequest request )
        throws ODataException, UnresolvedException
    {
        final FunctionImport functionImport = request.getBaseRequestInfo().getFunctionImport();
        final Function function = mapper.getFunction( functionImport );
        final DBEntry entry = new DBEntry( function );
        // Each query parameter name is matched against the function import's parameters below.
        final MultivaluedMap<String, String> query = request.getURIInfo().getQueryParameters();

        for( final String name : query.keySet() )
        {
            final Property parameter = functionImport.getParameter( name );

            // System query options beginning with "$" (such as $format) are passed over; any other
            // name that is not a parameter is rejected with 30169 and the import's name.
            if( parameter == null && !name.startsWith( "$" ) )
            {
                throw new ODataException( 30169, functionImport.getName() );
            }
            else if( parameter != null )
            {
                // The function's column is found by the same name as the import's parameter.
                final Column column = function.getParameter( name );
                final OProperty<?> value;

                try
                {
                    // Only the first value of a repeated parameter is parsed; the parameter's
                    // string form is passed as the type the literal must match.
                    value = URLTypeParser.getInstance().parseSimple( name, parameter.toString(), query.getFirst( name ) );
                }
                catch( final ODataException e )
                {
                    // Any parse failure is reported as 30170, without the parameter name or the
                    // parser's own code.
                    throw new ODataException( 30170 );
                }

                // The parsed value is converted to the database type of the function's column
                // before being added to the call entry.
                entry.addColumnValue( column,
                    ODataEntityConverter.getInstance().convertValueToDBValue( column.getDBType(), value.getValue() ) );
            }
        }

        final InvokeRequest invokeRequest = new InvokeRequest( servlet );

        // The call entry holds only the arguments given, so a parameter missing from the query
        // string is never bound.
        invokeRequest.buildSqlStmt( entry );

        return invokeRequest;
    }

    /**
     * The INSERT of an entity, the last request of the list; it reads the row back. The entity's
     * foreign key is set from the ancestor when that is its principal over a foreign key, and from
     * the entities its non-inline links bind where it is the dependent.
     */
    public List<IDBRequest> convertToDBInsertRequest( final ODataServlet servlet, final EdmDataServices edm,
        final ODataMetadata metadata, final Mapper mapper, final ODataRequest request, final DBEntry dbEntry,
        final ODataEntity entity, final DBEntry ancestor, final NavigationPropertyMapper relation )
        throws UnresolvedException
    {
        // The mapper of the entity's own set supplies the navigation mappings and ETag columns
        // used below.
        final EntityTypeMapper etm = mapper.getEntitySetMapper( entity.getEntitySet() ).getEntityTypeMapper();
        final List<Column> etagColumns = new ArrayList<Column>();
        final List<IDBRequest> requests = new ArrayList<IDBRequest>();

        // When the ancestor relates over a plain foreign key (no association table), this entity
        // is the one holding the key, so the ancestor's fromColumns are copied into the new row's
        // toColumns before the INSERT. relation must be non-null whenever ancestor is.
        if( ancestor != null && relation.getAssociationTable() == null )
        {
            copyValues( ancestor, relation.getFromColumns(), dbEntry, relation.getToColumns() );
        }

        for( final OLink link : entity.getEntity().getLinks() )
        {
            final NavigationProperty nav = getNavigation( entity, link );
            final NavigationPropertyMapper npm = etm.getNavigationPropertyMapping( nav );

            // Only a bound (non-inline) link over a foreign key where this entity is the dependent
            // can be written into the new row itself. Link table rows and keys held by the other
            // side need the new row's key and are made by convertToModifyExportedRelationships
            // after the INSERT.
            if( !link.isInline() && npm.getAssociationTable() == null && nav.getFromRoleIsDependent() )
            {
                // The bound entity is the principal here, so its toColumns fill this entry's
                // fromColumns.
                dbLinkEntries( npm, dbEntry, getBoundEntry( edm, metadata, mapper, request, entity, link, nav ) );
            }
        }

        // The entity's ETag columns are handed to the INSERT, which reads the row back.
        etm.getETagColumns().forEachRemaining( etagColumns::add );

        final IDBRequest insert = new InsertEntry( servlet, etagColumns );

        // The list always holds exactly this one request.
        insert.buildSqlStmt( dbEntry );
        requests.add( insert );

        return requests;
    }

    /**
     * The requests that relate an inserted entity (dbEntry, as read back) after its INSERT: the
     * ancestor's foreign key when the ancestor is the dependent, or the link table row to the
     * ancestor; and for each non-inline link the bound dependent's foreign key or the link table
     * row.
     */
    public Iterable<IDBRequest> convertToModifyExportedRelationships( final ODataServlet servlet,
        final EdmDataServices edm, final ODataMetadata metadata, final Mapper mapper, final ODataRequest request,
        final DBEntry dbEntry, final DBEntry ancestor, final NavigationPropertyMapper relation,
        final EntityTypeMapper ancestorMapper, final boolean fromRoleIsDependent, final ODataEntity entity )
        throws UnresolvedException
    {
        final EntityTypeMapper etm = mapper.getEntitySetMapper( entity.getEntitySet() ).getEntityTypeMapper();
        final List<IDBRequest> requests = new ArrayList<IDBRequest>();

        // With an association table, one link row relates the ancestor (the from side) to the
        // inserted entity.
        if( ancestor != null && relation.getAssociationTable() != null )
        {
            requests.add( getLinkRowRequest( servlet, relation, ancestor, dbEntry, true ) );
        }
        else if( ancestor != null && fromRoleIsDependent )
        {
            // A fresh entry with only the ancestor's keys serves as the UPDATE's row identity, so
            // no other ancestor values are written.
            final DBEntry keys = new DBEntry( ancestor.getTableMetadata() );

            copyValues( ancestor, ancestorMapper.getKeyColumns(), keys, ancestorMapper.getKeyColumns() );
            // The ancestor's fromColumns are set to the new entity's toColumns, the ancestor
            // holding the foreign key. Example: an ancestor order pointing at a customer just
            // inserted gets the customer's key.
            requests.add( getSetRequest( servlet, keys, relation.getFromColumns(), dbEntry, relation.getToColumns() ) );
        }

        for( final OLink link : entity.getEntity().getLinks() )
        {
            final NavigationProperty nav = getNavigation( entity, link );
            final NavigationPropertyMapper npm = etm.getNavigationPropertyMapping( nav );

            // Parsed as inline OR (foreign key AND this entity dependent): inline entries are
            // created separately, and the foreign key case was already set in the inserted row.
            if( link.isInline() || npm.getAssociationTable() == null && nav.getFromRoleIsDependent() )
            {
                continue;
            }

            final DBEntry bound = getBoundEntry( edm, metadata, mapper, request, entity, link, nav );

            // A link table row from the new entity to the bound one; otherwise the bound entity is
            // the dependent, and its toColumns are set from the new entity's fromColumns.
            requests.add( npm.getAssociationTable() != null ? getLinkRowRequest( servlet, npm, dbEntry, bound, true )
                : getSetRequest( servlet, bound, npm.getToColumns(), dbEntry, npm.getFromColumns() ) );
        }

        return requests;
    }

    /**
     * Sets the foreign key columns of a dependent entry, the navigation's source, to the values of
     * the principal's paired columns.
     */
    public void dbLinkEntries( final NavigationPropertyMapper relation, final DBEntry dependent, final DBEntry principal )
    {
        // Matches the pairing in the insert path: principal toColumns map index by index onto
        // dependent fromColumns.
        copyValues( principal, relation.getToColumns(), dependent, relation.getFromColumns() );
    }

    /**
     * The UPDATE of an entity's row, given by its key entry, to the values of an entry; key and
     * ROWID columns are left as they are. Unless merge is set, the columns of the properties the
     * entry leaves out are reset to their defaults, autoincrement columns excepted.
     */
    public IDBRequest convertToDBUpdateRequest( final ODataServlet servlet, final Mapper mapper,
        final EntitySet entitySet, final DBEntry keys, final DBEntry values, final boolean merge )
        throws UnresolvedException
    {
        final EntityTypeMapper etm = mapper.getEntitySetMapper( entitySet ).getEntityTypeMapper();
        final List<Column> keyColumns = etm.getKeyColumns();
        final DBEntry changes = new DBEntry( etm.getTable() );
        // Columns to reset to their defaults, passed separately from the values to set.
        final List<Column> reset = new ArrayList<Column>();

        for( final ColumnValue cv : values )
        {
            // Keys identify the row and ROWID columns are not written, so neither ever appears in
            // the changes, even if the entry holds them.
            if( !keyColumns.contains( cv.getMetadata() ) && cv.getMetadata().getDBType() != DBType.ROWID )
            {
                changes.addColumnValue( cv.getMetadata(), cv.getDBValue() );
            }
        }

        // !merge in the loop condition means a merge never runs the loop; only a full replace
        // resets columns.
        for( final Iterator<Property> it = entitySet.getEntityType().getProperties(); !merge && it.hasNext(); )
        {
            final Column column = etm.getColumn( it.next().getName() );

            // A column is reset only if mapped and absent from the entry. Example: properties A,
            // B, C and an entry with only A resets B and C, unless either is a key, a ROWID or
            // autoincrement.
            if( column != null && values.getColumnValue( column.getName() ) == null && !keyColumns.contains( column )
                && column.getDBType() != DBType.ROWID && !column.getIsAutoIncrement() )
            {
                reset.add( column );
            }
        }

        // keys select the row; reset lists the columns to return to their defaults.
        final IDBRequest update = new UpdateEntry( servlet, keys, reset );

        update.buildSqlStmt( changes );

        return update;
    }

    /**
     * The requests of POST or PUT $links that relate the source entity to the target over the
     * navigation property after $links: the UPDATE of the dependent's foreign key, or the INSERT
     * of a link table row; for a PUT without a key after $links, after deleting the source's rows.
     */
    public List<IDBRequest> convertToUpdateRelationshipRequest( final ODataServlet servlet, final ODataRequest request,
        final Mapper mapper, final DBEntry source, final DBEntry target ) throws UnresolvedException
    {
        final ResourcePath path = request.getResourcePath();
        // The path ends with the navigation after $links, for example Set(key)/$links/Nav, so the
        // last segment is that navigation.
        final NavigationProperty nav = ( (EntityPathSegment) path.get( path.getSize() - 1 ) ).getNavigationProperty();
        final NavigationPropertyMapper npm = getLinkMapper( mapper, path, nav, target );
        final List<IDBRequest> requests = new ArrayList<IDBRequest>();

        if( npm.getAssociationTable() == null )
        {
            // Over a foreign key, relating is always a single UPDATE of whichever side is the
            // dependent.
            requests.add( getForeignKeyRequest( servlet, npm, nav.getFromRoleIsDependent(), source, target, false ) );
        }
        else
        {
            // A PUT whose navigation segment has no key predicate replaces the relation: a DELETE
            // of every link row of the source is placed before the INSERT, and the list's order
            // keeps that sequence.
            if( request.getRequestType() == RequestType.UPDATE_LINK
                && !( (EntityPathSegment) path.get( path.getSize() - 1 ) ).hasKeyPredicate() )
            {
                requests.add( getLinkRowRequest( servlet, npm, source, null, false ) );
            }

            // The new link row is always the last request of the list.
            requests.add( getLinkRowRequest( servlet, npm, source, target, true ) );
        }

        return requests;
    }

    /**
     * The request of DELETE $links that unrelates the source entity from the target: the DELETE of
     * the link table row, or the UPDATE that sets the dependent's foreign key to NULL.
     *
     * @throws ODataException 30146 when the foreign key cannot be NULL
     */
    public IDBRequest convertToDeleteRelationshipRequest( final ODataServlet servlet, final ODataRequest request,
        final Mapper mapper, final DBEntry source, final DBEntry target ) throws UnresolvedException
    {
        final ResourcePath path = request.getResourcePath();
        final NavigationProperty nav = ( (EntityPathSegment) path.get( path.getSize() - 1 ) ).getNavigationProperty();
        final NavigationPropertyMapper npm = getLinkMapper( mapper, path, nav, target );

        // clear is true here, so the dependent's foreign key columns are set to NULL instead of
        // the other side's values.
        return npm.getAssociationTable() != null ? getLinkRowRequest( servlet, npm, source, target, false )
            : getForeignKeyRequest( servlet, npm, nav.getFromRoleIsDependent(), source, target, true );
    }

    /**
     * The UPDATE of DELETE $value that sets the column of the request's property to NULL.
     *
     * @throws ODataException 30146 when the column cannot be NULL
     */
    public IDBRequest convertToDeletePropertyRequest( final ODataServlet servlet, final ODataRequest request,
        final Mapper mapper, final DBEntry entry ) throws UnresolvedException
    {
        final EntityTypeMapper etm = mapper.getEntitySetMapper( request.getBaseRequestInfo().getEntitySet() )
            .getEntityTypeMapper();

        // The entry supplies the row's keys; with no source, the property's column is set to NULL,
        // and a non-nullable column makes getSetRequest throw 30146.
        return getSetRequest( servlet, entry, Collections.singletonList( etm.getColumn( request.getProperty().getName() ) ),
            null, null );
    }

    /**
     * The navigation property of an entity's link.
     *
     * @throws ODataException 30015 for an unknown one
     */
    private static NavigationProperty getNavigation( final ODataEntity entity, final OLink link )
    {
        // The link's title is taken as the navigation property's name.
        final NavigationProperty nav = entity.getEntitySet().getEntityType().getNavigationProperty( link.getTitle() );

        if( nav == null )
        {
            throw new ODataException( 30015, link.getTitle() );
        }

        return nav;
    }

    /**
     * The key entry of the entity a non-inline link binds, which must be in the navigation's
     * target entity set.
     */
    private static DBEntry getBoundEntry( final EdmDataServices edm, final ODataMetadata metadata, final Mapper mapper,
        final ODataRequest request, final ODataEntity entity, final OLink link, final NavigationProperty nav )
        throws UnresolvedException
    {
        // Builds the entity that the link's reference addresses.
        final ODataEntity bound = ODataEntity.buildODataEntity( edm, metadata, request, entity, link );

        // Compared by identity with the set the navigation leads to from the entity's set; any
        // other set fails with 30053 and the link's href.
        if( bound.getEntitySet() != metadata.getDefaultEntityContainer().getNextEntitySet( entity.getEntitySet(), nav ) )
        {
            throw new ODataException( 30053, link.getHref() );
        }

        // Only the converted entry of the bound entity is returned, used for its key values.
        return ODataEntityConverter.getInstance().convertODataEntityToDBEntry( mapper, bound );
    }

    /**
     * The mapper of the navigation property after $links, from the entity set before $links; the
     * target entry must be of the navigation's target table.
     */
    private static NavigationPropertyMapper getLinkMapper( final Mapper mapper, final ResourcePath path,
        final NavigationProperty nav, final DBEntry target )
    {
        // The segment three from the end is the entity set before $links, the navigation's source.
        final EntitySet source = ( (EntityPathSegment) path.get( path.getSize() - 3 ) ).getEntitySet();
        final NavigationPropertyMapper npm = mapper.getEntitySetMapper( source ).getEntityTypeMapper()
            .getNavigationPropertyMapping( nav );

        // The target's table is compared by identity; a target from any other table fails with
        // 30053 and the navigation's name.
        if( target.getTableMetadata() != npm.getToTable() )
        {
            throw new ODataException( 30053, nav.getName() );
        }

        return npm;
    }

    /**
     * The UPDATE of the dependent's foreign key that relates source (the navigation's source) and
     * target over a foreign key, or with clear sets it to NULL.
     */
    private static IDBRequest getForeignKeyRequest( final ODataServlet servlet, final NavigationPropertyMapper npm,
        final boolean fromDependent, final DBEntry source, final DBEntry target, final boolean clear )
        throws UnresolvedException
    {
        // When the source is the dependent, its fromColumns take the target's toColumns; otherwise
        // the target's toColumns take the source's fromColumns. With clear the value source is
        // null, so the same columns become NULL.
        return fromDependent ? getSetRequest( servlet, source, npm.getFromColumns(), clear ? null : target, npm.getToColumns() )
            : getSetRequest( servlet, target, npm.getToColumns(), clear ? null : source, npm.getFromColumns() );
    }

    /**
     * The INSERT or DELETE of the link table row that relates from, the navigation's source, to
     * to; a DELETE without to deletes all rows of from.
     */
    private static IDBRequest getLinkRowRequest( final ODataServlet servlet, final NavigationPropertyMapper npm,
        final DBEntry from, final DBEntry to, final boolean insert ) throws UnresolvedException
    {
        final DBEntry row = new DBEntry( npm.getAssociationTable() );
        final IDBRequest request = insert ? new LinkEntry( servlet ) : new DeleteEntry( servlet );

        // The from side's key values always fill the association's from columns.
        copyValues( from, npm.getFromColumns(), row, npm.getAssociationFromColumns() );

        // Without to only the from columns are set, so a DELETE matches every link row of from;
        // that is how a replacing PUT empties the relation first.
        if( to != null )
        {
            copyValues( to, npm.getToColumns(), row, npm.getAssociationToColumns() );
        }

        request.buildSqlStmt( row );

        return request;
    }

    /**
     * The UPDATE that sets columns of the row with these keys to the values of the source's paired
     * columns, or to NULL without a source.
     *
     * @throws ODataException 30146 for NULL in a column that cannot be NULL
     */
    private static IDBRequest getSetRequest( final ODataServlet servlet, final DBEntry keys, final List<Column> columns,
        final DBEntry source, final List<Column> sourceColumns ) throws UnresolvedException
    {
        final DBEntry values = new DBEntry( keys.getTableMetadata() );
        // An empty reset list: only the given columns change, nothing is returned to a default.
        final IDBRequest update = new UpdateEntry( servlet, keys, Collections.<Column>emptyList() );

        // Checked before anything is copied: clearing a non-nullable column throws 30146 and no
        // request is built.
        for( final Column column : columns )
        {
            if( source == null && !column.getIsNullable() )
            {
                throw new ODataException( 30146 );
            }
        }

        // With a null source copyValues writes a typed NULL into each column.
        copyValues( source, sourceColumns, values, columns );
        update.buildSqlStmt( values );

        return update;
    }

    /**
     * Sets each target column to the source's value of the paired column; to NULL without a
     * source or a value.
     */
    private static void copyValues( final DBEntry source, final List<Column> sourceColumns, final DBEntry target,
        final List<Column> targetColumns )
    {
        // Pairs are matched by index, so sourceColumns must be at least as long as targetColumns
        // whenever a source is given.
        for( int i = 0; i < targetColumns.size(); i++ )
        {
            final Column column = targetColumns.get( i );
            // A missing source or a source without a value for the paired column both give a NULL
            // of the target column's type, never a skipped column.
            final ColumnValue cv = source == null ? null : source.getColumnValue( sourceColumns.get( i ).getName() );

            target.addColumnValue( column, cv != null ? cv.getDBValue() : new DBValue<Object>( column.getDBType(), null ) );
        }
    }

    /**
     * Exhausts the iterator and keeps only the entity segments in path order; a path with none
     * yields an empty list.
     */
    private static List<EntityPathSegment> getEntitySegments( final Iterator<ResourcePathSegment> it )
    {
        final List<EntityPathSegment> segments = new ArrayList<EntityPathSegment>();

        while( it.hasNext() )
        {
            final ResourcePathSegment segment = it.next();

            if( segment instanceof EntityPathSegment )
            {
                segments.add( (EntityPathSegment) segment );
            }
        }

        return segments;
    }

    /**
     * Does nothing without a parsed filter; otherwise the builder gets both the parsed filter and
     * the raw $filter text, and may fail with 30042.
     */
    private static void addFilter( final SQLQueryBuilder builder, final ODataMetadata metadata, final ODataRequest request )
        throws ODataException
    {
        if( request.getFilter() != null )
        {
            builder.addFilter( request.getFilter(), request.getURIInfo().getQueryParameters().getFirst( "$filter" ),
                metadata.getDefaultEntityContainer() );
        }
    }

    /**
     * Adds to a reader the query of each expanded navigation property of info, recursively: the
     * target's keys and selected properties and its ETag, ordered by its keys.
     */
    private static void addExpands( final ODataServlet servlet, final Mapper mapper, final RequestInfo info,
        final DBReader reader )
    {
        for( final RequestInfo expand : info.getExpands() )
        {
            // Each expanded navigation gets its own builder, so its columns and parameters stay
            // apart from the parent query.
            final SQLQueryBuilder builder = servlet.getSQLQueryBuilder();
            // The returned parent keys are registered with the template below, pairing expanded
            // rows with their parent rows.
            final List<Column> parentKeys = builder.setExpandSource( mapper, info.getEntitySet(),
                expand.getNavigationProperty(), expand.getEntitySet() );
            final EntityTypeMapper etm = builder.getTargetMapper();

            for( final Column key : etm.getKeyColumns() )
            {
                builder.addColumn( key );
                // Ordered by the target's keys ascending, a stable order for each parent's
                // expanded rows.
                builder.addOrderBy( key, true );
            }

            for( final Iterator<Property> it = expand.getEntitySet().getEntityType().getProperties(); it.hasNext(); )
            {
                final Property p = it.next();
                final Column column = etm.getColumn( p.getName() );

                // As in the main read, only mapped properties that pass the expand's own $select
                // are read.
                if( column != null && expand.isSelected( p.getName() ) )
                {
                    builder.addColumn( column );
                }
            }

            // Expanded entities always carry their ETag, whether or not the parent read is of
            // links.
            builder.addETag();

            // Read without top or skip: every related row is selected.
            final DBReader template = new DBReader( servlet, etm.getTable(), builder.buildSelect( null, null ),
                builder.getParameters(), builder.getColumns(), builder.getWithETag() );

            // Nested expands are attached to the template first, so the tree is complete when it
            // is registered; the recursion ends where an expand has no expands of its own.
            addExpands( servlet, mapper, expand, template );
            // Registered under the navigation's name, the key the reader stores this expand under.
            reader.addExpand( expand.getNavigationProperty().getName(), parentKeys, template );
        }
    }
}
