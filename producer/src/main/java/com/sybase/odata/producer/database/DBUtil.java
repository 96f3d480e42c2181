/*
 * Builds SQL text and bind-parameter lists for an OData producer. It targets a dialect that uses
 * IF ... ENDIF, HASH, DATEFORMAT and scheduled events. Statement builders write into
 * StringBuilders and List<DBValue> objects owned by the caller, adding bind values in the same
 * order as their ? placeholders. The getSQLName overloads quote identifiers and are shared by the
 * ETag, invoke and delete builders. Subclasses must supply buildInsert and may override the hook,
 * terminator and support methods. The repeatable-request methods share one set of tables: init
 * creates them, check reads a stored request, record writes one, and modify changes how many days
 * are kept.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The purpose of this class is to be the base class for a family of
 * helper classes that adjust to the idiosyncracies of particular RDBMS products.
 * It defines a virtual function interface that must be serviced by each of the
 * derived classes.
 */
public abstract class DBUtil
{
    
    static final private String SELECT_USER = "SELECT CURRENT USER";
    /**
     * buildETagSQL joins these pieces: each column opens one HASH call, and the matching SHA256
     * closers are appended only after the last column.
     */
    static final private String ETAG_HASH = " HASH( ";
    static final private String ETAG_OR_HASH = " || HASH( ";
    /**
     * buildETagSQL picks one of the fixed patterns below by column type and applies it with
     * DATEFORMAT, so temporal columns are hashed as text.
     */
    static final private String ETAG_FUNC_DATEFORMAT = "DATEFORMAT( ";
    static final private String ETAG_DATE_FORMAT = ", 'YYYYMMDD' )";
    static final private String ETAG_TIME_FORMAT = ", 'HHNNSS.SSSSSS' )";
    static final private String ETAG_TMSTMP_FORMAT = ", 'YYYYMMDDHHNNSS.SSSSSS' )";
    static final private String ETAG_TMSTMPTZ_FORMAT = ", 'YYYYMMDDHHNNSS.SSSSSS+HH:NN' )";
    /**
     * Bit-string and geometry columns are cast to VARCHAR instead before they are hashed.
     */
    static final private String ETAG_CAST = "CAST( ";
    static final private String ETAG_AS_VARCHAR = " AS VARCHAR )";
    static final private String ETAG_SHA256 = ", 'SHA256' )";

    /**
     * buildCheckRepeatableRequests binds the five placeholders in order: request time twice, URL,
     * request ID, user. The outer join keeps the option row even when no stored request matches.
     * In that case the resp columns come back null and creationCheck and urlCheck are 0. ageCheck
     * is 0 when the earliest kept time is later than the request time.
     */
    static final private String SELECT_CHECK_REPEAT_REQUEST =
        "SELECT "
        + "IF t1.value > ? THEN 0 ELSE 1 ENDIF AS ageCheck, "
        + "IF t2.creationTime = ? THEN 1 ELSE 0 ENDIF as creationCheck, "
        + "IF t2.requestUrl = HASH( ?, 'SHA256' ) THEN 1 ELSE 0 ENDIF AS urlCheck, "
        + "t2.respStatus, t2.respHeaders, t2.respContentType, t2.respCharset, t2.respBody "
        + "FROM odata_sys_option t1 "
        + "LEFT OUTER JOIN odata_sys_repeatable_request t2 "
        + "ON t2.requestID = ? "
        + "AND t2.requestUser = ? "
        + "WHERE t1.name = 'earliest_repeatable_request' "
        + "OPTION( ISOLATION_LEVEL = 0 )";

    /**
     * The same request ID may exist once per user. requestUrl holds a SHA256 hash of the URL,
     * produced in SQL by both the insert and the check query.
     */
    static final private String CREATE_TABLE_REPEATABLE_REQUEST =
        "\nCREATE TABLE IF NOT EXISTS odata_sys_repeatable_request("
        + "\n    requestUser VARCHAR( 128 ) NOT NULL,"
        + "\n    requestID VARCHAR( 256 ) NOT NULL,"
        + "\n    creationTime BIGINT NOT NULL,"
        + "\n    requestUrl VARCHAR( 64 ) NOT NULL,"
        + "\n    respStatus INT NOT NULL,"
        + "\n    respHeaders LONG VARCHAR,"
        + "\n    respContentType VARCHAR( 128 ),"
        + "\n    respCharset VARCHAR( 128 ),"
        + "\n    respBody LONG BINARY,"
        + "\n    PRIMARY KEY( requestUser, requestID )"
        + "\n) IN SYSTEM";

    /**
     * The cleanup procedure deletes rows by creationTime, and this index covers that column.
     */
    static final private String CREATE_INDEX_REPEATABLE_REQUEST =
        "\nCREATE INDEX IF NOT EXISTS odata_sys_repeatable_request_time"
        + "\nON odata_sys_repeatable_request ( creationTime )";

    /**
     * Record inserts name the owner's table explicitly and fill requestUser from CURRENT USER, so
     * any user may add rows.
     */
    static final private String GRANT_INSERT_REPEATABLE_REQUEST =
        "\nGRANT INSERT ON odata_sys_repeatable_request TO PUBLIC";

    static final private String CREATE_TABLE_OPTION =
        "\nCREATE TABLE IF NOT EXISTS odata_sys_option("
        + "\n    name VARCHAR( 128 ) PRIMARY KEY,"
        + "\n    value LONG VARCHAR"
        + "\n) IN SYSTEM";
        
    /**
     * Captured once when the class loads and shared by all instances. The earliest-request insert
     * below is built from it at that same moment.
     */
    static private long startTime = new Date().getTime();
    /**
     * Truncates startTime to whole seconds: 1234567 ms becomes 1234567 - 567 = 1234000. ON
     * EXISTING SKIP keeps a value already stored, so only the first initialisation seeds it.
     */
    static final private String INSERT_INTO_OPTION_EARLIEST_REQUEST =
        "\nINSERT INTO odata_sys_option( name, value ) ON EXISTING SKIP"
        + "\nVALUES( 'earliest_repeatable_request', "
        + ( startTime - ( startTime % 1000 ) )
        + " ) ";

    /**
     * ON EXISTING UPDATE overwrites the stored duration on every initialisation;
     * buildInitRepeatableRequests places forDays between P1 and P2.
     */
    static final private String INSERT_INTO_OPTION_STORE_DURATION_P1 =
        "\nINSERT INTO odata_sys_option( name, value ) ON EXISTING UPDATE"
        + "\nVALUES( 'repeatable_request_store_duration', ";

    static final private String INSERT_INTO_OPTION_STORE_DURATION_P2 =
        "\n )";

    static final private String COMMIT = "\nCOMMIT";

    /**
     * Created only when the current user owns no procedure of this name. The procedure reads the
     * stored duration in days and negates it. It raises an error unless the duration is 1 to 31.
     * It then computes a cutoff as milliseconds since 1970, rounded down to whole seconds by
     * TRUNCNUM(..., -3). Rows older than the cutoff are deleted, and earliest_repeatable_request
     * is set to the cutoff. After that, ageCheck returns 0 for request times earlier than the
     * deleted range.
     */
    static final private String CREATE_PROC_REQUEST_CLEANUP =
        "\nIF 'odata_sys_repeatable_request_cleanup' NOT IN"
        + "\n (SELECT proc_name FROM SYS.SYSPROCEDURE WHERE creator = user_id( CURRENT USER )) THEN"
        + "\n  CREATE PROCEDURE odata_sys_repeatable_request_cleanup()"
        + "\n  NO RESULT SET"
        + "\n  BEGIN"
        + "\n    DECLARE oldTime BIGINT ;"
        + "\n    DECLARE duration INTEGER ;"
        + "\n    SELECT 0 - CAST( value AS INTEGER ) INTO duration FROM odata_sys_option"
        + "\n        WHERE name = 'repeatable_request_store_duration' ;"
        + "\n    IF duration < -31 OR duration > -1 THEN"
        + "\n      RAISERROR 2900, 'Invalid repeatable_request_store_duration!';"
        + "\n    ENDIF;"
        + "\n    SELECT TRUNCNUM( DATEDIFF("
        + "\n            millisecond,"
        + "\n            CAST('1970/1/1 00:00:00Z' AS TIMESTAMP WITH TIME ZONE ),"
        + "\n            DATEADD(day,duration,CURRENT UTC TIMESTAMP)"
        + "\n        ), -3 ) INTO oldTime;"
        + "\n    DELETE FROM odata_sys_repeatable_request"
        + "\n        WHERE creationTime < oldTime;"
        + "\n    UPDATE odata_sys_option SET value = oldTime"
        + "\n        WHERE name = 'earliest_repeatable_request';"
        + "\n    COMMIT;"
        + "\n  END;"
        + "\nENDIF";

    /**
     * Runs the cleanup procedure every 24 hours. Like the procedure, it is created only when the
     * current user has no event of this name.
     */
    static final private String CREATE_EVENT_REQUEST_CLEANUP =
        "\nIF 'odata_sys_repeatable_request_cleanup' NOT IN"
        + "\n (SELECT event_name FROM SYS.SYSEVENT WHERE creator = user_id( CURRENT USER )) THEN"
        + "\n    CREATE EVENT odata_sys_repeatable_request_cleanup"
        + "\n    SCHEDULE START TIME '3:13:45' EVERY 24 HOURS"
        + "\n    HANDLER BEGIN"
        + "\n    CALL odata_sys_repeatable_request_cleanup();"
        + "\n    END;"
        + "\n    COMMIT;"
        + "\nENDIF";

    /**
     * P1 and P2 wrap the owner name passed to buildRecordRepeatableRequests in double quotes.
     */
    static final private String INSERT_REPEATABLE_REQUEST_P1 =
        "INSERT INTO \"";
    /**
     * Placeholders in bind order: request ID, creation time, request URL (hashed in SQL), status,
     * headers, content type, charset, body. The user is taken from CURRENT USER, not from a
     * parameter.
     */
    static final private String INSERT_REPEATABLE_REQUEST_P2 =
        "\".odata_sys_repeatable_request( "
        + "requestUser, requestID, creationTime, requestUrl, respStatus, respHeaders, respContentType, respCharset, respBody ) "
        + "VALUES( "
        + " CURRENT USER, ?, ?, HASH( ?, 'SHA256' ), ?, ?, ?, ?, ? )";

    static final private String UPDATE_REPEAT_FOR_DAYS_REQUEST_P1 =
        "UPDATE odata_sys_option SET value = ";
    static final private String UPDATE_REPEAT_FOR_DAYS_REQUEST_P2 =
        " WHERE name = 'repeatable_request_store_duration'";

    /**
     * Returns the fixed check query and appends its five bind values to params in placeholder
     * order. The single requestTime value is added twice because both the age check and the
     * creation-time check compare against it. params is only appended to, so values already in it
     * stay ahead of these.
     */
    public String buildCheckRepeatableRequests( long requestTime, String requestUrl, String currUser, String requestID, List<DBValue<?>> params )
    {
        DBValue<?> dbv = new DBValue<Long>( DBType.BIGINT, requestTime );
        params.add( dbv );
        params.add( dbv );
        params.add( new DBValue<String>( DBType.VARCHAR, requestUrl ) );
        params.add( new DBValue<String>( DBType.VARCHAR, requestID ) );
        params.add( new DBValue<String>( DBType.VARCHAR, currUser ) );

        return SELECT_CHECK_REPEAT_REQUEST;
    }

    /**
     * Wraps each metadata column, together with the alias, in an IdentifierExpression and hands
     * the list to the expression-based overload, so both entry points produce the same ETag text.
     */
    public final void buildETagSQL( final StringBuilder sql, final Iterator<Column> etagCols, final String tableAlias )
    {
        final List<IdentifierExpression> exprs = new LinkedList<IdentifierExpression>();

        while (etagCols.hasNext()) {
            exprs.add( new IdentifierExpression( new StatementColumn( etagCols.next(), tableAlias ) ) );
        }

        buildETagSQL( sql, exprs.iterator() );
    }

    /**
     * Appends one nested SHA256 HASH per column, chaining them with ||. For columns a and b the
     * output is HASH( a || HASH( b, 'SHA256' ), 'SHA256' ), because all closers come after the
     * loop. With no columns nothing is appended.
     */
    public void buildETagSQL( final StringBuilder sql, final Iterator<IdentifierExpression> etagCols )
    {
        int numCols = 0;

        while( etagCols.hasNext() )
        {
            // Only the first column opens without a leading ||.
            if( numCols == 0 )
            {
                sql.append( ETAG_HASH );
            }
            else
            {
                sql.append( ETAG_OR_HASH );
            }

            final StatementColumn stmtColumn = etagCols.next().getStatementColumn();

            // Names are built as for a SELECT, so a column with an alias comes out as
            // alias."name".
            final String currColName = getSQLName( stmtColumn.getColumnMetadata(), stmtColumn.getTableAlias(), SQLStmtType.SELECT );

            // Types not listed below are concatenated as they are.
            switch( stmtColumn.getColumnMetadata().getDBType() )
            {
            case DATE:
                sql.append( ETAG_FUNC_DATEFORMAT );
                sql.append( currColName );
                sql.append( ETAG_DATE_FORMAT );
                break;

            case TIME:
                sql.append( ETAG_FUNC_DATEFORMAT );
                sql.append( currColName );
                sql.append( ETAG_TIME_FORMAT );
                break;

            case DATETIME:
            case TIMESTAMP:
                sql.append( ETAG_FUNC_DATEFORMAT );
                sql.append( currColName );
                sql.append( ETAG_TMSTMP_FORMAT );
                break;

            case TIMESTAMP_ZONE:
                sql.append( ETAG_FUNC_DATEFORMAT );
                sql.append( currColName );
                sql.append( ETAG_TMSTMPTZ_FORMAT );
                break;

            case VARBIT:
            case LONG_VARBIT:
            case ST_GEOMETRY:
                sql.append( ETAG_CAST );
                sql.append( currColName );
                sql.append( ETAG_AS_VARCHAR );
                break;

            default:
                sql.append( currColName );
                break;
            }

            ++numCols;
        }

        // Closes the HASH calls opened above, one per column, innermost first.
        while( numCols-- > 0 )
        {
            sql.append( ETAG_SHA256 );
        }
    }
    
    public String buildGetUser()
    {
        return SELECT_USER;
    }
    
    /**
     * Each subclass builds its own INSERT. The parameters pair an INSERT builder and a SELECT
     * builder with their bind lists, plus the ETag, selected and auto-increment columns.
     */
    public abstract void buildInsert(
        final DBEntry pEntry,
        final StringBuilder pInsertSQL,
        final List<DBValue<?>> pInsertParams,
        final StringBuilder pSelectSQL,
        final List<DBValue<?>> pSelectParams,
        final Iterator<Column> pETagCols,
        final List<Column> pSelectCols,
        final Map<String, Column> pAutoIncrCols ) throws UnresolvedException;
    
    /**
     * Builds the call for the entry's function or procedure. Bind values go to pStatementParams in
     * placeholder order, and the columns the caller should read go to pResultCols. Functions
     * become a SELECT with positional arguments. Procedures use named arguments and take one of
     * three forms, depending on whether they return a result set or have out parameters.
     */
    public void buildInvoke(
        final DBEntry pEntry,
        final StringBuilder pStatementSQL,
        final List<DBValue<?>> pStatementParams,
        final List<Column> pResultCols ) throws UnresolvedException
    {
        boolean first = true;
        boolean firstOut = true;

        StringBuilder argClauses = null;
        Iterator<String> iterFuncParams = null;

        final Function metadata = pEntry.getFunctionMetadata();

        final boolean hasResults = metadata.getHasReturns();
        final boolean isFunction = metadata.getIsFunction();
        final boolean hasOutParams = metadata.getHasOutParameters();

        int paramNum = 1;
        StringBuilder outList = new StringBuilder();
        argClauses = new StringBuilder();

        // Arguments follow the declared parameter order. A parameter with no value in the entry is
        // passed as a literal null, so later positions still line up.
        if( isFunction )
        {
            iterFuncParams = metadata.getOrderedParameters();

            while( iterFuncParams.hasNext() )
            {
                final String pName = iterFuncParams.next();

                if( first == false )
                {
                    argClauses.append( ", " );
                }
                else
                {
                    first = false;
                }
                
                final ColumnValue cv = pEntry.getColumnValue( pName );
                if( cv != null )
                {
                    argClauses.append( "?" );
                    pStatementParams.add( cv.getDBValue() );
                }
                else
                {
                    argClauses.append( "null" );
                }
            }
            
            Iterator<Column> iterResults = metadata.getResults();
            
            while( iterResults.hasNext() )
            {
                pResultCols.add( iterResults.next() );
            }
            
            // For example, a function f owned by own with one bound and one missing argument gives
            // SELECT "own"."f"( ?, null ).
            pStatementSQL.append( "SELECT " )
                .append( getSQLName(metadata) )
                .append( "( " )
                .append( argClauses.toString() )
                .append( " ) " );
        }
        else
        {
            // using Procedures 'named parameters' format
            for( ColumnValue cv: pEntry )
            {
                if( first == false )
                {
                    argClauses.append( ", " );
                }
                else
                {
                    first = false;
                }

                // Only the entry's own values are passed, each as "name" = ?, so their order need
                // not match the declaration.
                argClauses.append( '\"' )
                    .append( cv.getMetadata().getName() )
                    .append( "\" = ?" );

                pStatementParams.add( cv.getDBValue() );
            }
            
            // A result-set procedure adds its result columns and starts the output list with *.
            if( hasResults )
            {
                outList.append( '*' );

                firstOut = false;
                
                Iterator<Column> iterResults = metadata.getResults();
                
                while( iterResults.hasNext() )
                {
                    pResultCols.add( iterResults.next() );
                }
            }
            
            // Out parameters need a script. Each gets a local variable @o1, @o2, ... declared with
            // its base type, bound by name in the call and selected afterwards. The out columns
            // are added to pResultCols in that same order.
            if( hasOutParams )
            {
                pStatementSQL.append( "BEGIN " ); // procedure with out params is in SQL script
                
                Iterator<Column> iterOutParams = metadata.getOutParameters();
                
                while( iterOutParams.hasNext() )
                {
                    final Column outCol = iterOutParams.next();
                    
                    // paramNum starts at 1 and counts only out parameters.
                    final String outVar = "o" + paramNum++;
                    
                    pStatementSQL.append( "DECLARE @" )
                        .append( outVar )
                        .append( ' ' )
                        .append( outCol.getBaseTypeStr() )
                        .append( addSQLTerminator() )
                        .append( ' ' );
                    
                    pResultCols.add( outCol );
                    
                    if( firstOut == false )
                    {
                        outList.append( ',' );
                    }
                    else 
                    {
                        firstOut = false;
                    }
                    
                    outList.append( '@' )
                        .append( outVar );
                                       
                    if( first == false )
                    {
                        argClauses.append( ',' );
                    }
                    else
                    {
                        first = false;
                    }

                     argClauses.append( '\"' )
                        .append( outCol.getName() )
                        .append( "\" = @" )
                        .append( outVar );
                }
            }
            
            if( hasResults )
            {
                // A procedure with both a result set and out parameters is rejected with
                // UnresolvedException.
                if( hasOutParams )
                {
                    throw new UnresolvedException( 
                        60018,
                        metadata.getOwner(),
                        metadata.getFunctionName() );
                }

                // The result-set form wraps the call as a derived table and appends the function's
                // DT clause, for example SELECT * FROM (SELECT * FROM "own"."p"( "x" = ?))
                // followed by that clause.
                pStatementSQL.append( "SELECT * FROM (SELECT * FROM " )
                    .append( getSQLName(metadata) )
                    .append( "( " )
                    .append( argClauses.toString() )
                    .append( ")) " )
                    .append( metadata.getDTClause() );
            }
            else if( hasOutParams )
            {
                // For in parameter x and out parameter y with base type INT, this gives BEGIN
                // DECLARE @o1 INT; CALL "own"."p"( "x" = ?,"y" = @o1 ); SELECT @o1; END, and the
                // final terminator follows below.
                pStatementSQL.append( "CALL " )
                    .append( getSQLName(metadata) )
                    .append( "( " )
                    .append( argClauses.toString() )
                    .append( " )" )
                    .append( addSQLTerminator() )
                    .append( " SELECT " )
                    .append( outList.toString() )
                    .append( addSQLTerminator() )
                    .append( " END" );
            }
            else
            {
                pStatementSQL.append( "CALL " )
                    .append( getSQLName(metadata) )
                    .append( "( " )
                    .append( argClauses.toString() )
                    .append( " )" );
            }
            
            // All three procedure forms end with the terminator; the function form gets none here.
            pStatementSQL.append( addSQLTerminator() );
        }
    }
    
    /**
     * Returns one batch, separated by addSQLTerminator, that creates the request and option
     * tables, the index and the grant, seeds both options, commits, and then creates the cleanup
     * procedure and daily event. The tables, index, earliest-time seed, procedure and event are
     * each guarded by IF NOT EXISTS, ON EXISTING SKIP or an ownership check. The store duration is
     * overwritten with forDays on every run.
     */
    public Iterator<String> buildInitRepeatableRequests( int forDays )
    {
        ArrayList<String> stmts = new ArrayList<String>( 1 );

        StringBuilder sb = new StringBuilder();

        sb.append( CREATE_TABLE_REPEATABLE_REQUEST )
            .append( addSQLTerminator() )
            .append( CREATE_INDEX_REPEATABLE_REQUEST )
            .append( addSQLTerminator() )
            .append( GRANT_INSERT_REPEATABLE_REQUEST )
            .append( addSQLTerminator() )
            .append( CREATE_TABLE_OPTION )
            .append( addSQLTerminator() )
            .append( INSERT_INTO_OPTION_EARLIEST_REQUEST )
            .append( addSQLTerminator() )
            .append( INSERT_INTO_OPTION_STORE_DURATION_P1 )
            .append( forDays )
            .append( INSERT_INTO_OPTION_STORE_DURATION_P2 )
            .append( addSQLTerminator() )
            .append( COMMIT )
            .append( addSQLTerminator() )
            .append( CREATE_PROC_REQUEST_CLEANUP )
            .append( addSQLTerminator() )
            .append( CREATE_EVENT_REQUEST_CLEANUP );

        stmts.add( sb.toString() );

        return stmts.iterator();
    }
    
    /**
     * forDays is inlined as a literal: 7 gives UPDATE odata_sys_option SET value = 7 WHERE name =
     * 'repeatable_request_store_duration'. The cleanup procedure raises an error the next time it
     * runs if the value is outside 1 to 31.
     */
    public String buildModifyRepeatForDaysRequest( int forDays )
    {
        StringBuilder sb = new StringBuilder();

        sb.append( UPDATE_REPEAT_FOR_DAYS_REQUEST_P1 )
            .append( forDays )
            .append( UPDATE_REPEAT_FOR_DAYS_REQUEST_P2 );

        return sb.toString();
    }

    /**
     * The owner name qualifies the table inside double quotes. The caller binds values in the
     * order listed for INSERT_REPEATABLE_REQUEST_P2.
     */
    public String buildRecordRepeatableRequests( String dbOwner )
    {
        StringBuilder sb = new StringBuilder();

        sb.append( INSERT_REPEATABLE_REQUEST_P1 )
            .append( dbOwner )
            .append( INSERT_REPEATABLE_REQUEST_P2 );

        return sb.toString();
    }

    /**
     * This assumes the appropriate part of the where clause has already been appended to the SQL string.
     * @param pSQL The SQL string being constructed
     * @param pColName The properly quoted name of pCol
     * @param pCol The column with the reset
     * @return true if the column should be excluded from the resultset, false otherwise
     */
    public boolean getResetToDefaultSQL(
        final StringBuilder pSQL,
        final String pColName,
        final Column pCol )
    {
        // Appends only the assignment; the caller supplies the surrounding clause and separators.
        pSQL.append( pColName )
            .append( " = DEFAULT" );

        return true; // reset to default so property not refreshed from server
    }

    /**
     * Do any processing required before a modification statement (INSERT, UPDATE or DELETE) is executed.
     * @param connection the open connection
     * @param dbEntry the entry being modified
     * @param sqlStmt
     * @param type
     * @throws SQLException
     */
    public void beforeModify(
        final Connection connection,
        final DBEntry dbEntry,
        final StringBuilder sqlStmt,
        final SQLStmtType type ) throws SQLException, UnresolvedException
    {
    }

    /**
     * Do any processing required after a modification statement has been executed.
     * @param connection
     * @param dbEntry
     * @param type
     * @throws SQLException
     */
    public void afterModify(
        final Connection connection,
        final DBEntry dbEntry,
        final SQLStmtType type ) throws SQLException, UnresolvedException
    {
    }

    /**
     * Gives t1."id" for a SELECT with alias t1, and "id" for any other type or a null alias. ROWID
     * columns become ROWID(alias) except for INSERT, where the result is null.
     */
    public String getSQLName(
        final Column column,
        final String tableAlias,
        final SQLStmtType type )
    {
        final String colName = column.getName();
        String nameRep = null;

        if (column.getDBType() == DBType.ROWID) {
            if (type != SQLStmtType.INSERT) {
                nameRep = "ROWID(" + tableAlias + ")";
            }
        }
        else {
            final boolean qualify = (type == SQLStmtType.SELECT) && (tableAlias != null);

            nameRep = qualify ? (tableAlias + ".") : null;

            if (nameRep == null) {
                nameRep = "\"" + colName + "\"";
            }
            else {
                nameRep += ("\"" + colName + "\"");
            }
        }

        return nameRep;
    }

    /**
     * Always "owner"."name", with each part in double quotes; buildInvoke uses it for every call
     * form.
     */
    public String getSQLName( final Function function )
    {
        final String funcName = function.getFunctionName();
        final String owner = function.getOwner();
        String nameRep = null;

        nameRep = "\"" + owner + "\".\"" + funcName + "\"";

        return nameRep;
    }

    /**
     * Returns "owner"."name", followed by the alias only for a SELECT with a non-null alias. For
     * DELETE, the "t1" alias that DeleteEntry passes is dropped.
     */
    public String getSQLName(
        final Table table,
        final String tableAlias,
        final SQLStmtType type )
    {
        final String tableName = table.getTableName();
        final String owner = table.getOwner();
        String nameRep = null;
        boolean useAlias = true;

        useAlias = (tableAlias != null) && (type == SQLStmtType.SELECT);

        if (useAlias) {
            nameRep = "\"" + owner + "\".\"" + tableName + "\" " + tableAlias;
        }
        else {
            nameRep = "\"" + owner + "\".\"" + tableName + "\"";
        }

        return nameRep;
    }

    /**
     * Default behaviour is a semicolon. However, for procedures that implement mixed result set/out parameter requests
     * the "named" procedure syntax is not used as the procedure is in fact a SQL script.  So, some, as yet to be determined,
     * statement termination needs to be added.  By default it will just be a semicolon, but may be varied by RDBMS manufacturer.
     * @return The statement termination indicator
     */
    public String addSQLTerminator() { return ";"; }

    /**
     * Default behaviour is that all ODataMethods except ISOF are supported.  May be overridden for different RDBMSs
     * @param op The ODataMethod
     * @return The flag indicating if the op is supported for the current RDBMS
     */
    public boolean isSupported( final MethodCallExpression.ODataMethod op )
    {
        // Only ISOF is reported as unsupported here.
        return (op != MethodCallExpression.ODataMethod.ISOF);
    }

    /**
     * Do any processing required before an open SQL statement (SELECT or CALL) is executed.
     * @param pCanUpdateResultSet will the result set support updates?
     * @param pFunction the function or procedure being invoked
     * @param pDBC the open database connection
     * @throws SQLException
     */
    public void preInvokeSQL(
        final boolean pCanUpdateResultSet,
        final Function pFunction,
        final Connection pDBC
        ) throws SQLException, UnresolvedException
    {
    }

    /**
     * Do any processing required after an open SQL statement (SELECT or CALL) has been executed.
     * @param pDBC
     * @throws SQLException
     */
    public void postInvokeSQL( final Connection pDBC ) throws SQLException
    {
    }    
}
