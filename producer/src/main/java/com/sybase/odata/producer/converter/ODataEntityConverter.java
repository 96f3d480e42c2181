/*
 * Translates rows read from the database into OData entities and property values, and entity
 * properties back into column values for writing. Reading walks the entity type's properties,
 * finds each one's column through the entity type mapper, and recurses for expanded navigation
 * properties with the expand's own request info. Writing checks every mapped value against its
 * column with checkValue, then converts date, time and GUID values to the forms the database layer
 * takes. The class holds no state beyond its singleton.
 */
package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.EntitySet;
import com.sybase.odata.producer.metadata.EntityType;
import com.sybase.odata.producer.metadata.EntityTypeMapper;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.FunctionImport;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.NavigationProperty;
import com.sybase.odata.producer.metadata.Property;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.UnresolvedException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.pellara.core.OEntities;
import org.pellara.core.OEntity;
import org.pellara.core.OEntityKey;
import org.pellara.core.OLink;
import org.pellara.core.OLinks;
import org.pellara.core.OProperties;
import org.pellara.core.OProperty;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmSimpleType;
import org.pellara.edm.EdmType;

/**
 * Converts between database rows (DBEntry) and OData entities and properties.
 */
public class ODataEntityConverter
{
    private static final ODataEntityConverter instance = new ODataEntityConverter();

    /**
     * Prefix of each navigation link's relation; the navigation property's name is appended to it.
     */
    private static final String RELATED = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

    private ODataEntityConverter()
    {
    }

    public static ODataEntityConverter getInstance()
    {
        return instance;
    }

    /**
     * Makes the entity of a row of the request's entity set: its key, the selected properties (a
     * column without a value is null; a generated local key is the row number), the ETag, and a
     * link for each selected navigation property, inline with its rows when it was expanded.
     */
    public ODataEntity convertDBEntryToODataEntity( final EdmDataServices edm, final Mapper mapper,
        final RequestInfo requestInfo, final DBEntry entry )
    {
        final EntitySet entitySet = requestInfo.getEntitySet();
        final EntityType entityType = entitySet.getEntityType();
        final EntityTypeMapper etm = mapper.getEntitySetMapper( entitySet ).getEntityTypeMapper();
        // all holds every property, selected or not, because key values are needed even when
        // $select leaves them out.
        final Map<String, OProperty<?>> all = new HashMap<String, OProperty<?>>();
        final List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
        final List<OProperty<?>> keys = new ArrayList<OProperty<?>>();
        final List<OLink> links = new ArrayList<OLink>();

        for( final Iterator<Property> it = entityType.getProperties(); it.hasNext(); )
        {
            final Property p = it.next();
            final Column column = etm.getColumn( p.getName() );
            final OProperty<?> op;

            if( column == null )
            {
                // A property without a column is the generated local key and takes the row number
                // as its value.
                op = OProperties.simple( p.getName(), getEdmType( p.getEdmType() ), entry.getRowNumber() );
            }
            else
            {
                final ColumnValue cv = entry.getColumnValue( column.getName() );

                // A column missing from the row gives a null value.
                op = convertDBValueToOProperty( p.getName(), p.getEdmType(), cv == null ? null : cv.getDBValue() );
            }

            all.put( p.getName(), op );

            if( requestInfo.isSelected( p.getName() ) )
            {
                properties.add( op );
            }
        }

        for( final String key : entityType.getKeys() )
        {
            // Key values are taken in the type's key order.
            keys.add( all.get( key ) );
        }

        final OEntityKey entityKey = OEntityKey.create( keys );
        // The link base is the set name, the key string and a slash; each link appends its
        // navigation property's name.
        final String href = entitySet.getName() + entityKey.toKeyString() + "/";

        for( final Iterator<NavigationProperty> it = entityType.getNavigationProperties(); it.hasNext(); )
        {
            final NavigationProperty nav = it.next();
            final String name = nav.getName();
            final Multiplicity m = nav.getToMultiplicity();
            // ONE_TO_MANY counts as many, like MANY.
            final boolean many = m == Multiplicity.MANY || m == Multiplicity.ONE_TO_MANY;
            final RequestInfo expand = requestInfo.getExpand( name );
            final List<DBEntry> rows = entry.getExpanded( name );

            // Unselected navigation properties get no link at all.
            if( !requestInfo.isSelected( name ) )
            {
                continue;
            }

            // Inline content needs both an expand request and rows read for it; otherwise a
            // deferred link is written.
            if( expand != null && rows != null )
            {
                final List<OEntity> related = new ArrayList<OEntity>();

                for( final DBEntry row : rows )
                {
                    // Each related row is converted with the expand's request info, so its own
                    // $select and nested $expand apply.
                    related.add( convertDBEntryToODataEntity( edm, mapper, expand, row ).getEntity() );
                }

                // A single-valued navigation takes only the first row, or null when no related row
                // was read.
                links.add( many ? OLinks.relatedEntitiesInline( RELATED + name, name, href + name, related )
                    : OLinks.relatedEntityInline( RELATED + name, name, href + name, related.isEmpty() ? null : related.get( 0 ) ) );
            }
            else
            {
                links.add( many ? OLinks.relatedEntities( RELATED + name, name, href + name )
                    : OLinks.relatedEntity( RELATED + name, name, href + name ) );
            }
        }

        // The EDM entity set is looked up by name, so the model and the EDM must share set names.
        return new ODataEntity( OEntities.create( entry.getETag(), edm.getEdmEntitySet( entitySet.getName() ), entityKey,
            properties, links ), entitySet );
    }

    /**
     * The properties of the complex type a function import returns, from a result row; the
     * properties take the result columns (or out parameters) in order.
     */
    public List<OProperty<?>> convertDBEntryToOProperties( final RequestInfo requestInfo, final DBEntry entry )
    {
        final List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
        final Function function = entry.getFunctionMetadata();
        // Return type properties and columns are paired by position; once the columns run out, the
        // remaining properties are null.
        final Iterator<Column> columns = function.getHasReturns() ? function.getResults() : function.getOutParameters();

        for( final Iterator<Property> it = requestInfo.getFunctionImport().getReturnType().getProperties(); it.hasNext(); )
        {
            final Property p = it.next();
            final ColumnValue cv = columns.hasNext() ? entry.getColumnValue( columns.next().getName() ) : null;

            properties.add( convertDBValueToOProperty( p.getName(), p.getEdmType(), cv == null ? null : cv.getDBValue() ) );
        }

        return properties;
    }

    /**
     * The primitive value a function import returns, from the first column of a result row, named
     * as the function import.
     */
    public OProperty<?> convertDBEntryToOProperty( final RequestInfo requestInfo, final DBEntry entry )
    {
        final FunctionImport functionImport = requestInfo.getFunctionImport();
        // Only the first value of the row is read; an empty row gives null.
        final Iterator<ColumnValue> values = entry.iterator();

        return convertDBValueToOProperty( functionImport.getName(), functionImport.getReturnValue().getEdmType(),
            values.hasNext() ? values.next().getDBValue() : null );
    }

    /**
     * Makes a property of a value read by DBReader (null for SQL NULL).
     */
    public OProperty<?> convertDBValueToOProperty( final String name,
        final com.sybase.odata.producer.metadata.EdmType type, final DBValue<?> value )
    {
        final EdmSimpleType<?> edmType = getEdmType( type );
        // Three kinds of value are rewritten before the property is made; all others pass through
        // unchanged.
        Object v = value == null ? null : value.getValue();

        if( v instanceof OffsetDateTime )
        {
            final OffsetDateTime odt = (OffsetDateTime) v;

            // The offset is carried over in milliseconds: +05:30 is 19800 seconds, so 19800000 ms.
            v = new DateTime( odt.toInstant().toEpochMilli(), DateTimeZone.forOffsetMillis( odt.getOffset().getTotalSeconds() * 1000 ) );
        }
        else if( v instanceof java.sql.Date )
        {
            // A java.sql.Date has no time fields to read.
            v = new Timestamp( ( (java.sql.Date) v ).getTime() );
        }
        else if( v instanceof String && edmType == EdmSimpleType.GUID )
        {
            // A GUID read as text is parsed; malformed text makes UUID.fromString throw
            // IllegalArgumentException.
            v = UUID.fromString( (String) v );
        }

        return OProperties.simple( name, edmType, v );
    }

    /**
     * Makes a parameter of an OData value: date and time values become their JDBC types, a GUID
     * its text; other values stay as they are.
     */
    public DBValue<?> convertValueToDBValue( final DBType type, final Object value )
    {
        Object v = value;

        if( value instanceof LocalDateTime )
        {
            final long millis = ( (LocalDateTime) value ).toDate().getTime();

            // Joda's toDate reads the local fields in the JVM's default zone; a DATE column gets a
            // java.sql.Date, any other column a Timestamp.
            v = type == DBType.DATE ? new java.sql.Date( millis ) : new Timestamp( millis );
        }
        else if( value instanceof LocalTime )
        {
            // Milliseconds of the day are scaled to nanoseconds, so 01:00 is 3600000 ms and
            // 3600000000000 ns.
            v = Time.valueOf( java.time.LocalTime.ofNanoOfDay( ( (LocalTime) value ).getMillisOfDay() * 1000000L ) );
        }
        else if( value instanceof DateTime )
        {
            final DateTime dt = (DateTime) value;

            // The zone's offset at that instant is turned into seconds, so an offset of 3600000 ms
            // becomes +01:00, keeping both the instant and the local time.
            v = OffsetDateTime.ofInstant( Instant.ofEpochMilli( dt.getMillis() ),
                ZoneOffset.ofTotalSeconds( dt.getZone().getOffset( dt.getMillis() ) / 1000 ) );
        }
        else if( value instanceof UUID )
        {
            // A GUID is passed on as its text form.
            v = value.toString();
        }

        return new DBValue<Object>( type, v );
    }

    /**
     * Makes the entry of an entity's properties that have columns, their values converted by
     * convertValueToDBValue.
     *
     * @throws UnresolvedException 40031 for a text or binary value longer than its column, 40026
     *         for a number outside the range of its column's type
     */
    public DBEntry convertODataEntityToDBEntry( final Mapper mapper, final ODataEntity entity ) throws UnresolvedException
    {
        // The entity's own set chooses the mapper, so property names are resolved against that
        // set's columns.
        final EntityTypeMapper etm = mapper.getEntitySetMapper( entity.getEntitySet() ).getEntityTypeMapper();
        final DBEntry entry = new DBEntry( etm.getTable() );

        for( final OProperty<?> p : entity.getEntity().getProperties() )
        {
            final Column column = etm.getColumn( p.getName() );

            // Properties without a column, such as a generated key, are left out of the row.
            if( column != null )
            {
                // Checking runs before conversion, so lengths count the characters of a string and
                // the bytes of binary.
                checkValue( column, p.getValue() );
                entry.addColumnValue( column, convertValueToDBValue( column.getDBType(), p.getValue() ) );
            }
        }

        return entry;
    }

    /**
     * Checks a value against the length of its column, or the range of its integer or decimal type.
     */
    private static void checkValue( final Column column, final Object value ) throws UnresolvedException
    {
        final Long max = column.getMaxLength();
        int bits = 0;
        boolean signed = true;

        if( value instanceof String || value instanceof byte[] )
        {
            final int length = value instanceof String ? ( (String) value ).length() : ( (byte[]) value ).length;

            // A missing maximum, or one of Constants.MAX_LENGTH or more, means no limit; 11
            // characters into a column of length 10 fail with 40031.
            if( max != null && max < Constants.MAX_LENGTH && length > max )
            {
                throw new UnresolvedException( 40031 );
            }
        }

        if( !( value instanceof Number ) )
        {
            return;
        }

        // Going through the text form compares every Number type exactly, integral or decimal.
        final BigDecimal n = new BigDecimal( value.toString() );

        switch( column.getDBType() )
        {
        case DECIMAL:
        case NUMERIC:
            // The integer digits must fit precision minus scale: for DECIMAL(5,2), 1234.5 has
            // precision 5 and scale 1, so its 4 integer digits exceed 3 and fail. Zero always
            // passes, and surplus fractional digits are not checked.
            if( column.getPrecision() != null && n.signum() != 0 && n.precision() - n.scale()
                > column.getPrecision() - ( column.getScale() == null ? 0 : column.getScale() ) )
            {
                throw new UnresolvedException( 40026 );
            }
            return;
        case TINY_INT:
            signed = false;
            bits = 8;
            break;
        // The unsigned cases fall through to their signed width while keeping signed false, so
        // UNSIGNED_SMALL_INT becomes 16 unsigned bits; TINY_INT is always unsigned.
        case UNSIGNED_SMALL_INT:
            signed = false;
        case SMALL_INT:
            bits = 16;
            break;
        case UNSIGNED_INT:
            signed = false;
        case INTEGER:
            bits = 32;
            break;
        case UNSIGNED_BIGINT:
            signed = false;
        case BIGINT:
            bits = 64;
            break;
        default:
            return;
        }

        // Fractions are cut toward zero before the range test, so 255.9 still fits a TINY_INT.
        final BigInteger i = n.toBigInteger();
        // Signed ranges run from -2^(bits-1) up to 2^(bits-1) exclusive, unsigned from 0 up to
        // 2^bits exclusive: SMALL_INT allows -32768 to 32767, TINY_INT 0 to 255.
        final BigInteger limit = BigInteger.ONE.shiftLeft( signed ? bits - 1 : bits );

        if( i.compareTo( signed ? limit.negate() : BigInteger.ZERO ) < 0 || i.compareTo( limit ) >= 0 )
        {
            throw new UnresolvedException( 40026 );
        }
    }

    private static EdmSimpleType<?> getEdmType( final com.sybase.odata.producer.metadata.EdmType type )
    {
        // The model's EDM type is matched to the library's simple type by its text.
        return EdmType.getSimple( type.toString() );
    }
}
