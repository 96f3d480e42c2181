package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.metadata.Column;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.DBType;
import com.sybase.odata.producer.metadata.Function;
import com.sybase.odata.producer.metadata.MetadataException;
import com.sybase.odata.producer.metadata.Table;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.Fortify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQL Anywhere metadata loader. It reads the tables and views the current user may select from,
 * with their columns, then the primary keys and, if asked, the foreign keys. Subclasses for other
 * products change the catalog queries and the type hooks.
 */
public class MetadataLoader implements IMetadataLoader {

    /**
     * Set by a subclass to its own instance. SQL Anywhere keeps its instance apart, so that both
     * products can run in one JVM.
     */
    protected static MetadataLoader loader = null;

    private static volatile MetadataLoader saLoader = null;

    /**
     * Twelve columns: nulls, domain_id, column_name, table_name, owner, table_type_str,
     * autoincrement flag, default text, has-default flag, width, scale, server_type.
     */
    private static final String BASE_SELECT =
        "SELECT t1.nulls, t1.domain_id, t1.column_name, t2.table_name, t3.user_name, t2.table_type_str,"
        + " IF t1.\"default\" IN ( 'autoincrement', 'global autoincrement' ) THEN 1 ELSE 0 ENDIF,"
        + " LEFT( t1.\"default\", 51 ),"
        + " IF t1.\"default\" IS NULL THEN 0 ELSE 1 ENDIF,"
        + " t1.width, t1.scale, t2.server_type"
        + " FROM SYS.SYSTABCOL t1, SYS.SYSTAB t2, SYS.SYSUSER t3"
        + " WHERE t1.table_id = t2.table_id"
        + " AND t2.table_name NOT LIKE 'odata_sys_%'"
        + " AND t2.creator = t3.user_id"
        + " AND t2.table_type_str IN ( 'BASE', 'MAT VIEW', 'VIEW' )"
        + " AND t3.user_name NOT IN ( 'SYS', 'dbo', 'rs_systabgroup', 'INFORMATION_SCHEMA' )";

    private static final String BASE_ORDER_BY = " ORDER BY t1.table_id, t1.column_id";

    /**
     * A DBA sees every user table; other users see their own tables and those they may select
     * from.
     */
    private static final String BASE_METADATA_SQL =
        BASE_SELECT
        + " AND ( t3.user_name = CURRENT USER"
        + " OR EXISTS( SELECT * FROM SYS.SYSUSERAUTHORITY a1, SYS.SYSUSER a2"
        + " WHERE a2.user_name = CURRENT USER AND a2.user_id = a1.user_id AND a1.auth = 'DBA' )"
        + " OR EXISTS( SELECT * FROM sp_objectpermission() a3"
        + " WHERE a3.object_name = t2.table_name AND a3.owner = t3.user_name"
        + " AND ( a3.object_type IN ( 'TABLE', 'VIEW', 'MATERIALIZED VIEW' )"
        + " OR a3.column_name = t1.column_name AND a3.object_type = 'COLUMN' )"
        + " AND a3.permission = 'SELECT' ) )"
        + BASE_ORDER_BY;

    /** Every user table, without a check of the current user's rights. */
    private static final String BASE_METADATA_SQL2 = BASE_SELECT + BASE_ORDER_BY;

    /** Columns of the indexes of one category (1 = primary key), in key order. */
    private static final String INDEX_COLUMNS_SQL =
        "SELECT t3.user_name, t2.table_name, t4.column_name"
        + " FROM SYS.SYSIDX t1, SYS.SYSIDXCOL t5, SYS.SYSTAB t2, SYS.SYSUSER t3, SYS.SYSTABCOL t4"
        + " WHERE t1.index_category = ?"
        + " AND t5.table_id = t1.table_id AND t5.index_id = t1.index_id"
        + " AND t2.table_id = t1.table_id AND t3.user_id = t2.creator"
        + " AND t4.table_id = t5.table_id AND t4.column_id = t5.column_id"
        + " ORDER BY t1.table_id, t1.index_id, t5.sequence";

    private static final int PRIMARY_KEY = 1;

    /**
     * Foreign key columns with the columns they refer to: dependent owner, table, key name,
     * principal owner, table, then the column pair.
     */
    private static final String FOREIGN_KEYS_SQL =
        "SELECT t3.user_name, t2.table_name, t1.index_name, t7.user_name, t6.table_name, t4.column_name, t8.column_name"
        + " FROM SYS.SYSFKEY t0, SYS.SYSIDX t1, SYS.SYSIDXCOL t5, SYS.SYSTAB t2, SYS.SYSUSER t3, SYS.SYSTABCOL t4,"
        + " SYS.SYSTAB t6, SYS.SYSUSER t7, SYS.SYSTABCOL t8"
        + " WHERE t1.table_id = t0.foreign_table_id AND t1.index_id = t0.foreign_index_id"
        + " AND t5.table_id = t1.table_id AND t5.index_id = t1.index_id"
        + " AND t2.table_id = t1.table_id AND t3.user_id = t2.creator"
        + " AND t4.table_id = t5.table_id AND t4.column_id = t5.column_id"
        + " AND t6.table_id = t0.primary_table_id AND t7.user_id = t6.creator"
        + " AND t8.table_id = t6.table_id AND t8.column_id = t5.primary_column_id"
        + " ORDER BY t1.table_id, t1.index_id, t5.sequence";

    /**
     * Procedures and functions with their parameters (parm_type 0), result columns (1) and return
     * value (4): owner, name, parm_name, parm_type, parm_mode_in, parm_mode_out, domain_id, width,
     * scale, base_type_str, and 1 for a function (it has a return value). One without any
     * parameter comes as a single row with nulls.
     */
    private static final String PROC_SELECT =
        "SELECT t3.user_name, t1.proc_name, t2.parm_name, t2.parm_type, t2.parm_mode_in, t2.parm_mode_out,"
        + " t2.domain_id, t2.width, t2.scale, t2.base_type_str,"
        + " IF EXISTS( SELECT * FROM SYS.SYSPROCPARM t4 WHERE t4.proc_id = t1.proc_id AND t4.parm_type = 4 )"
        + " THEN 1 ELSE 0 ENDIF"
        + " FROM SYS.SYSPROCEDURE t1 JOIN SYS.SYSUSER t3 ON t3.user_id = t1.creator"
        + " LEFT OUTER JOIN SYS.SYSPROCPARM t2 ON t2.proc_id = t1.proc_id";

    private static final String PROC_ORDER_BY = " ORDER BY t1.proc_id, t2.parm_id";

    /** The user procedures and functions of all users. */
    private static final String PROCEDURES_SQL2 = PROC_SELECT
        + " WHERE t1.proc_name NOT LIKE 'odata_sys_%'"
        + " AND t3.user_name NOT IN ( 'SYS', 'dbo', 'rs_systabgroup', 'INFORMATION_SCHEMA' )";

    /** Those the current user owns or may execute; a DBA may execute all. */
    private static final String PROCEDURES_SQL = PROCEDURES_SQL2
        + " AND ( t3.user_name = CURRENT USER"
        + " OR EXISTS( SELECT * FROM SYS.SYSUSERAUTHORITY a1, SYS.SYSUSER a2"
        + " WHERE a2.user_name = CURRENT USER AND a2.user_id = a1.user_id AND a1.auth = 'DBA' )"
        + " OR EXISTS( SELECT * FROM sp_objectpermission() a3"
        + " WHERE a3.object_name = t1.proc_name AND a3.owner = t3.user_name AND a3.permission = 'EXECUTE' ) )"
        + PROC_ORDER_BY;

    private static final String PROCEDURE_SQL = PROC_SELECT + " WHERE t3.user_name = ? AND t1.proc_name = ?" + PROC_ORDER_BY;

    /** DBType by SYSDOMAIN domain_id; null where the id has no type. */
    private static final DBType[] DOMAIN_TYPES = {
        null, DBType.SMALL_INT, DBType.INTEGER, DBType.NUMERIC, DBType.FLOAT, DBType.DOUBLE, DBType.DATE,
        DBType.CHAR, DBType.CHAR, DBType.VARCHAR, DBType.LONG_VARCHAR, DBType.BINARY, DBType.LONG_BINARY,
        DBType.TIMESTAMP, DBType.TIME, null, DBType.ST_GEOMETRY, null, null, DBType.TINY_INT, DBType.BIGINT,
        DBType.UNSIGNED_INT, DBType.UNSIGNED_SMALL_INT, DBType.UNSIGNED_BIGINT, DBType.BIT, null, null,
        DBType.DECIMAL, DBType.VARBINARY, DBType.UUID, DBType.VARBIT, DBType.LONG_VARBIT, DBType.XML,
        DBType.NCHAR, DBType.NVARCHAR, DBType.LONG_NVARCHAR, DBType.TIMESTAMP_ZONE };

    protected MetadataLoader() {
    }

    /**
     * Obtains the SQL Anywhere metadata loader.
     */
    public static MetadataLoader getInstance() {
        if (saLoader == null) {
            synchronized (MetadataLoader.class) {
                if (saLoader == null) {
                    saLoader = new MetadataLoader();
                }
            }
        }
        return saLoader;
    }

    /**
     * Loads tables and columns with getBaseMetadataQuery(), or with getBaseMetadataQuery2() if the
     * server cannot run the rights check. Tables come in catalog order.
     */
    @Override
    public void loadMetadata(Connection conn, DBMetadataBuilder builder, boolean convertAssociations)
            throws SQLException, MetadataException {
        query(conn, getBaseMetadataQuery(), getBaseMetadataQuery2(), rs -> {
            Table table = null;
            while (rs.next()) {
                String tableName = rs.getString(4);
                String owner = rs.getString(5);
                if (table == null || !table.getTableName().equals(tableName) || !table.getOwner().equals(owner)) {
                    table = new Table(owner, tableName, rs.getString(6));
                    builder.addTable(table);
                }
                table.addColumn(newColumn(rs.getString(3), rs.getInt(2), "Y".equals(rs.getString(1)), rs.getInt(7) == 1,
                        rs.getLong(10), rs.getInt(11), null));
            }
        });
        loadPrimaryKeys(conn, builder);
        if (convertAssociations) {
            loadForeignKeys(conn, builder);
        }
        // Without the producer's settings at hand, result columns get generated names.
        query(conn, PROCEDURES_SQL, PROCEDURES_SQL2 + PROC_ORDER_BY, rs -> {
            for (Function f : readFunctions(rs, true)) {
                builder.addFunction(f);
            }
        });
    }

    @Override
    public Function loadFunction(Connection conn, String owner, String name, boolean generateNames)
            throws SQLException, MetadataException {
        PreparedStatement ps = Fortify.checkedPrepareStatement(conn, PROCEDURE_SQL);
        try {
            Fortify.checkedSetString(ps, 1, owner);
            Fortify.checkedSetString(ps, 2, name);
            List<Function> functions = readFunctions(ps.executeQuery(), generateNames);
            return functions.isEmpty() ? null : functions.get(0);
        } finally {
            ps.close();
        }
    }

    /**
     * Groups the rows of a PROC_SELECT query by procedure. An INOUT parameter is passed in only.
     * Result columns are declared to the derived table that wraps the call, under valid and unique
     * OData names if generateNames is set.
     */
    private List<Function> readFunctions(ResultSet rs, boolean generateNames) throws SQLException, MetadataException {
        List<Function> functions = new ArrayList<Function>();
        Function f = null;
        Set<String> taken = null;
        StringBuilder dt = null;
        while (rs.next()) {
            if (f == null || !f.getFunctionName().equals(rs.getString(2)) || !f.getOwner().equals(rs.getString(1))) {
                f = new Function(rs.getString(1), rs.getString(2), rs.getInt(11) == 1);
                functions.add(f);
                taken = new HashSet<String>();
                dt = new StringBuilder("AS dt( ");
            }
            String name = rs.getString(3);
            if (name == null) {
                continue;
            }
            int parmType = rs.getInt(4);
            if (parmType == 1) {
                name = generateNames ? generateName(name, taken) : name;
                dt.append(dt.length() > 7 ? ", \"" : "\"").append(name).append('"');
                f.setDTClause(dt + " )");
            }
            Column c = newColumn(name, rs.getInt(7), true, false, rs.getLong(8), rs.getInt(9), rs.getString(10));
            if (parmType == 1 || parmType == 4) {
                f.addResult(c);
            } else if (parmType == 0 && "Y".equals(rs.getString(5))) {
                f.addParameter(c);
            } else if (parmType == 0) {
                f.addOutParameter(c);
            }
        }
        return functions;
    }

    /** The name with every character not allowed in an OData name as '_', numbered if taken. */
    private static String generateName(String name, Set<String> taken) {
        String n = name.replaceAll("[^\\p{L}\\p{Nd}_]", "_");
        if (n.isEmpty() || !Character.isLetter(n.charAt(0))) {
            n = "_" + n;
        }
        String unique = n;
        for (int i = 1; !taken.add(unique); i++) {
            unique = n + i;
        }
        return unique;
    }

    /** Reads the rows of a catalog query. */
    private interface Rows {
        void read(ResultSet rs) throws SQLException, MetadataException;
    }

    /** Runs sql, or fallbackSql if the server cannot run the rights check in sql. */
    private static void query(Connection conn, String sql, String fallbackSql, Rows rows)
            throws SQLException, MetadataException {
        PreparedStatement ps = null;
        try {
            ResultSet rs;
            try {
                ps = Fortify.checkedPrepareStatement(conn, sql);
                rs = ps.executeQuery();
            } catch (SQLException e) {
                if (ps != null) {
                    ps.close();
                }
                ps = Fortify.checkedPrepareStatement(conn, fallbackSql);
                rs = ps.executeQuery();
            }
            rows.read(rs);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * A column of a SYSDOMAIN type; precision and scale only for DECIMAL and NUMERIC.
     *
     * @throws MetadataException 60002 for a domain_id without a type
     */
    private Column newColumn(String name, int domainId, boolean nullable, boolean autoIncrement, long width,
            int scale, String baseTypeStr) throws MetadataException {
        DBType type = domainId > 0 && domainId < DOMAIN_TYPES.length ? DOMAIN_TYPES[domainId] : null;
        if (type == null) {
            throw new MetadataException(60002);
        }
        boolean decimal = type == DBType.DECIMAL || type == DBType.NUMERIC;
        return new Column(name, type, nullable, autoIncrement, adjustMaxLength(width, type),
                decimal ? Integer.valueOf((int) width) : null, decimal ? Integer.valueOf(scale) : null,
                getFixedLength(domainId, (int) width), baseTypeStr);
    }

    private void loadPrimaryKeys(Connection conn, DBMetadataBuilder builder) throws SQLException {
        PreparedStatement ps = Fortify.checkedPrepareStatement(conn, INDEX_COLUMNS_SQL);
        try {
            Fortify.checkedSetInt(ps, 1, PRIMARY_KEY);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Table table = builder.getTable(rs.getString(1), rs.getString(2));
                if (table != null && table.getColumn(rs.getString(3)) != null) {
                    table.addKeyColumn(table.getColumn(rs.getString(3)));
                }
            }
        } finally {
            ps.close();
        }
    }

    /** Adds each foreign key between two loaded tables to its dependent table. */
    private void loadForeignKeys(Connection conn, DBMetadataBuilder builder) throws SQLException {
        PreparedStatement ps = Fortify.checkedPrepareStatement(conn, FOREIGN_KEYS_SQL);
        try {
            ResultSet rs = ps.executeQuery();
            Table.ForeignKey fk = null;
            String fkId = null;
            while (rs.next()) {
                String id = rs.getString(1) + '.' + rs.getString(2) + '.' + rs.getString(3);
                Table dependent = builder.getTable(rs.getString(1), rs.getString(2));
                Table principal = builder.getTable(rs.getString(4), rs.getString(5));
                if (dependent == null || principal == null) {
                    continue;
                }
                if (!id.equals(fkId)) {
                    fkId = id;
                    fk = new Table.ForeignKey(rs.getString(3), principal);
                    dependent.addForeignKey(fk);
                }
                fk.addColumns(dependent.getColumn(rs.getString(6)), principal.getColumn(rs.getString(7)));
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Whether a column of the given domain and length has a fixed length: char, nchar, binary and
     * uniqueidentifier columns longer than one.
     */
    protected boolean getFixedLength(int domainId, int length) throws MetadataException {
        return length != 1 && (domainId == 7 || domainId == 8 || domainId == 11 || domainId == 29 || domainId == 33);
    }

    /**
     * The maximum length of a column: null for types without a length, Constants.MAX_LENGTH for
     * long types, otherwise the declared length.
     */
    protected Long adjustMaxLength(Long length, DBType type) {
        switch (type) {
        case CHAR:
        case NCHAR:
        case VARCHAR:
        case NVARCHAR:
        case BINARY:
        case VARBINARY:
        case VARBIT:
            return length;
        case LONG_BINARY:
        case LONG_NVARCHAR:
        case LONG_VARBIT:
        case LONG_VARCHAR:
        case ST_GEOMETRY:
        case XML:
            return Constants.MAX_LENGTH;
        default:
            return null;
        }
    }

    /** The catalog query for tables and columns, with the current user's rights checked. */
    protected String getBaseMetadataQuery() {
        return BASE_METADATA_SQL;
    }

    /** The catalog query for tables and columns of all users. */
    protected String getBaseMetadataQuery2() {
        return BASE_METADATA_SQL2;
    }
}
