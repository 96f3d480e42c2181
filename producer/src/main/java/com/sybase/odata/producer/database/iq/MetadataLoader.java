/*
 * Adapts the SQL Anywhere metadata loader to Sybase IQ's catalog and SQL dialect. It supplies two
 * catalog queries that return one row per column of user tables, materialized views and views.
 * Each row gives nullability, domain id, column, table, owner, table type, an autoincrement flag,
 * the first 51 characters of the default, a has-default flag, width, scale and server type. It
 * also overrides how fixed length is derived from a domain id and how the maximum length is
 * derived from a DBType. The singleton lives in the inherited loader field.
 */
package com.sybase.odata.producer.database.iq;

import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.MetadataException;
import com.sybase.odata.producer.util.Constants;

/**
 * Sybase IQ specific implementation for metadata loading<br>
 * It is based on the SQL Anywhere metadata loader, with changes 
 * to accommodate Sybase IQ's distinct flavor of the SQL dialect.
 */
public class MetadataLoader extends com.sybase.odata.producer.database.sqlanywhere.MetadataLoader
{
	/**
	 * Shared by every branch of both queries so all of them return columns in the same order; each
	 * IF yields 1 or 0, e.g. a default of 'global autoincrement' sets both flags to 1.
	 */
	private static final String GET_BASE_M_SELECT_LIST = 
			"\n\t SELECT t1.nulls, t1.domain_id, t1.column_name, t2.table_name, t3.user_name, t2.table_type_str,"+
			"\n\t\t IF( t1.\"default\" = 'autoincrement' OR t1.\"default\" = 'global autoincrement') THEN 1 ELSE 0 ENDIF,"+
			"\n\t\t LEFT( t1.\"default\", 51 )," +
			"\n\t\t IF( t1.\"default\" IS NOT NULL ) THEN 1 ELSE 0 ENDIF," +
			"\n\t\t t1.width, t1.scale, t2.server_type";
	/**
	 * Comma-style joins; the join conditions are in GET_BASE_M_COMMON_WHERE.
	 */
	private static final String GET_BASE_M_COMMON_FROM = 
			"\n\t FROM SYS.SYSTABCOL t1, SYS.SYSTAB t2, SYS.SYSUSER t3";

	/**
	 * Limits rows to the three listed table types and drops tables with the odata_sys_ prefix and
	 * those owned by the listed system users.
	 */
	private static final String GET_BASE_M_COMMON_WHERE =  
			"\n\t WHERE t1.table_id = t2.table_id" +
			"\n\t\t AND t2.table_name NOT LIKE 'odata_sys_%'" +
			"\n\t\t AND t2.creator = t3.user_id"+
			"\n\t\t AND t2.table_type_str IN ('BASE', 'MAT VIEW', 'VIEW')" +
			"\n\t\t AND t3.user_name NOT IN ('SYS', 'dbo', 'rs_systabgroup', 'INFORMATION_SCHEMA')";

	/**
	 * Appended straight after ORDER BY in the DBA branch, ordering by table then column position.
	 */
	private static final String GET_BASE_M_UNNAMED_ORDER = 
			" t1.table_id, t1.column_id";

	/**
	 * The non-DBA branch is a UNION, whose ORDER BY can only name result columns. So the ordering
	 * keys are selected under aliases, which adds two trailing columns to those rows.
	 */
	private static final String GET_BASE_M_NAMED_ORDER = 
			",\n\t\t t1.table_id AS Order1, t1.column_id AS Order2";

	private static final String GET_BASE_M_NAMED_ORDER_BY = 
			"\n\t ORDER BY Order1, Order2";

	// A DBA sees all user tables; other users see their own tables plus those they may select from.
	private static final String GET_BASE_METADATA_SQL =           
			"IF EXISTS( SELECT * FROM SYS.SYSUSERAUTHORITY a1, SYS.SYSUSER a2\n"+
			"\t WHERE a2.user_name = CURRENT USER\n"+  
			"\t\t AND a2.user_id = a1.user_id\n"+
			"\t\t AND a1.auth = 'DBA' )\n"+
			"THEN"+
			GET_BASE_M_SELECT_LIST +
			GET_BASE_M_COMMON_FROM +
			GET_BASE_M_COMMON_WHERE + 
			"\n\t ORDER BY" + GET_BASE_M_UNNAMED_ORDER + 
			"\n"+
			"ELSE "+ 
			GET_BASE_M_SELECT_LIST
			+ GET_BASE_M_NAMED_ORDER 
			+ GET_BASE_M_COMMON_FROM + 
			GET_BASE_M_COMMON_WHERE +
			"\n\t\t AND t3.user_name = CURRENT USER\n" +
			"    UNION DISTINCT" + 
			GET_BASE_M_SELECT_LIST 
			+ GET_BASE_M_NAMED_ORDER 
			+ GET_BASE_M_COMMON_FROM + 
			GET_BASE_M_COMMON_WHERE +
			"\n\t\t AND EXISTS( SELECT * FROM sp_objectpermission() a3\n"+
			"\t\t\t WHERE a3.object_name = t2.table_name\n"+
			"\t\t\t AND a3.owner = t3.user_name\n" +
			"\t\t\t AND (a3.object_type IN ( 'TABLE', 'VIEW', 'MATERIALIZED VIEW' )\n" +
			"\t\t\t\t OR a3.column_name = t1.column_name AND a3.object_type = 'COLUMN')\n" +
			"\t\t\t AND a3.permission='SELECT')" +
			GET_BASE_M_NAMED_ORDER_BY +
			"\nENDIF";	
	
	/**
	 * Same select list, joins and filters as the DBA branch, but as a single SELECT with no
	 * authority or permission check, ordered by table id then column id.
	 */
	private static final String GET_BASE_METADATA_SQL2 = 
					"SELECT t1.nulls, t1.domain_id, t1.column_name, t2.table_name, t3.user_name, t2.table_type_str," +
					" IF( t1.\"default\" = 'autoincrement' OR t1.\"default\" = 'global autoincrement') THEN 1 ELSE 0 ENDIF," +
					" LEFT( t1.\"default\", 51 )," +
					" IF( t1.\"default\" IS NOT NULL ) THEN 1 ELSE 0 ENDIF," +
					" t1.width, t1.scale, t2.server_type" +
					" FROM SYS.SYSTABCOL t1, SYS.SYSTAB t2, SYS.SYSUSER t3 " +
					" WHERE t1.table_id = t2.table_id " +
					" AND t2.table_name NOT LIKE 'odata_sys_%'" +
					" AND t2.creator = t3.user_id" +
					" AND t2.table_type_str IN ('BASE', 'MAT VIEW', 'VIEW')" +
					" AND t3.user_name NOT IN ('SYS', 'dbo', 'rs_systabgroup', 'INFORMATION_SCHEMA')" +  
					" ORDER BY t1.table_id, t1.column_id";

	/**
	 * Private so that instances come only from getInstance.
	 */
	private MetadataLoader() 
	{
		
	}
	
	/**
	 * Obtains an instance of the metadata loader
	 * @return MetadataLoader instance
	 */
    public static MetadataLoader getInstance()
    {
        // Double-checked creation on the inherited loader field, which is shared with the base
        // class.
        if ( loader == null ) 
        {
            synchronized ( MetadataLoader.class ) 
            {
                if ( loader == null ) 
                {
                    loader = new MetadataLoader();
                }
            }
        }
        
        // The cast is needed because the inherited field has the base loader type.
        return (MetadataLoader) loader;
    }
    
	@Override
	protected boolean getFixedLength( int domainId, int length  ) throws MetadataException
	{
        // Worked cases: domainId 7 with length 10 gives true, domainId 1 with length 10 gives
        // false, and domainId 99 gives false with length 1 but throws 60002 with length 2.
        boolean fixed = false;
        // A length of 1 always reports not-fixed, and the domain id is not validated in that
        // case.
        if ( length != 1 )
        {
            switch ( domainId )
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 16:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    fixed = false;
                    break;
                // Only these four domain ids are reported as fixed length.
                case 7:
                case 8:
                case 11:
                case 29:
                    fixed = true;
                    break;
                // Any domain id not listed fails when the length is not 1.
                default:
                    // Unknown domain id
                    throw new MetadataException( 60002 );
            }
        }
        return fixed;
	}
	
    @Override
	protected Long adjustMaxLength( Long length, DBType type )
    {
        // Any type not listed in either group falls to default and keeps the incoming length
        // unchanged, including null.
        switch ( type  ) 
        {
            case BIT:
            case BIGINT:
            case BOOLEAN:
            case DATE:
            case DATETIME:
            case DECIMAL:
            case DOUBLE:
            case FLOAT:
            case INTEGER:
            case NULL:
            case NUMERIC:
            case ROWID:
            case SMALL_INT:
            case TIME:
            case TIMESTAMP:
            case TIMESTAMP_ZONE:
            case TINY_INT:
            case UNSIGNED_BIGINT:
            case UNSIGNED_INT:
            case UNSIGNED_SMALL_INT:
            case UUID:
			{
                // No max length for non-binary and non-string data
				length = null; 
				break;
            }
            case LONG_BINARY:
            case LONG_NVARCHAR:
            case LONG_VARBIT:
            case LONG_VARCHAR:
            case ST_GEOMETRY:
            case XML:
            {
				// Long types get a max length above any 32-bit length value
				length = Constants.MAX_LENGTH;
				break;
			}
	        default:
                break;
        }
        
        return length;
    }

	@Override
	protected String getBaseMetadataQuery()
	{
		// Returns the conditional block, whose rows depend on whether the current user holds DBA
		// authority.
		return GET_BASE_METADATA_SQL;
	}

	@Override
	protected String getBaseMetadataQuery2() 
	{
		// Returns the single SELECT, which applies no per-user permission filtering.
		return GET_BASE_METADATA_SQL2;
	}
}
