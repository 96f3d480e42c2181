/*
 * Reads the schema of a SQL Anywhere database once, converts it into OData metadata and a column
 * mapper, and then checks two pieces of the read path directly, without HTTP. The first is the
 * WHERE text and the bound parameter values that a $filter expression becomes. The second is
 * whether URI literals of each Edm type survive being written and then parsed again. The static
 * delegate, metadata and mapper are shared state that loadSampleMetadata fills before any test
 * runs, and where() uses all three together.
 */
package com.sybase.odata.producer.odata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.Mapper;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.util.ODataStringUtil;
import com.sybase.odata.producer.util.ProducerLogger;

import java.io.StringReader;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pellara.core.OProperty;
import org.pellara.internal.InternalUtil;

/**
 * Rules the reads rest on where the stand-in database would hide a fault: the $filter text as
 * SQL Anywhere SQL (argument order, 1-based positions, precedence) and URI literals (keys and
 * $skiptoken) written and read back.
 */
class FilterRulesTest {
    private static IDBRuntimeDelegate delegate;
    /**
     * Built in the same conversion pass as mapper, so the entity set names looked up here and the
     * columns the mapper resolves agree.
     */
    private static ODataMetadata metadata;
    private static Mapper mapper;

    /**
     * Static and run once per class, so the database schema is loaded one time rather than once
     * for every test.
     */
    @BeforeAll
    static void loadSampleMetadata() throws Exception {
        ProducerLogger logger = new ProducerLogger(null);
        delegate = DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SQLA);
        // Closed in the finally block whether or not loading throws, so a failed load does not
        // leave the pool open.
        JDBCSource source = DBRuntimeDelegate.initJDBCSource(delegate, 0, 300);
        // The URL comes from the delegate's JDBC helper; try-with-resources closes the connection
        // before the finally block closes its source.
        try (Connection conn = source.getConnection(delegate.getJDBCHelper().buildConnectionURL("dbn=filterrules", "DBA", "sql"))) {
            DBMetadataBuilder dbb = new DBMetadataBuilder();
            delegate.getMetadataLoaderInstance().loadMetadata(conn, dbb, true);
            ODataMetadataBuilder odb = new ODataMetadataBuilder(logger);
            MapperBuilder mb = new MapperBuilder();
            // One conversion feeds both builders; they are built only after the conversion
            // returns, so metadata and mapper always describe the same schema.
            MetadataConverter.getInstance().convertMetadata(logger, dbb.build(), odb, mb);
            metadata = odb.build();
            mapper = mb.build();
        } finally {
            source.close();
        }
    }

    /** The WHERE clause for a $filter on an entity set, then its parameter values. */
    private static String where(String set, String filter) throws Exception {
        SQLQueryBuilder b = delegate.getSQLQueryBuilder();
        // The source is one entity set segment with no key and no navigation, so the set's table
        // is the only alias, t1, as every expected string in filterAsSql shows.
        b.setSource(mapper, List.of(new EntityPathSegment(PathSegmentType.ENTITY_SET, metadata.getEntitySet(set), null, null)));
        // The filter is lexed and parsed into an expression tree, which the builder turns into SQL
        // against the container's metadata; the raw text is passed along with it.
        b.addFilter(new ODataParser(new ODataLexer(new StringReader(filter))).parse(), filter, metadata.getDefaultEntityContainer());
        String sql = b.buildSelect(null, null);
        // Skips past " WHERE " (7 characters) so only the condition is compared. The bound values
        // follow in bind order; for example, "ID eq 1 or ID eq 2 and not Active" yields [1, 2,
        // true].
        return sql.substring(sql.indexOf(" WHERE ") + 7) + " "
                + b.getParameters().stream().map(v -> String.valueOf(v.getValue())).collect(Collectors.toList());
    }

    @Test
    void filterAsSql() throws Exception {
        // Each pair holds the filter and its expected WHERE text plus parameters. For example,
        // substring(Name,1,2) binds [2, 2], because the 0-based OData start 1 becomes SQL's
        // 1-based 2, while a column start gets "+ 1" inside the SQL. A comparison with false
        // becomes NOT with no parameter.
        String[][] cases = {
            // precedence: and over or, relational over equality, mul over add, left to right
            {"ID eq 1 or ID eq 2 and not Active", "( ( t1.\"ID\" = ? OR ( t1.\"ID\" = ? AND NOT ( t1.\"Active\" = ? ) ) ) ) [1, 2, true]"},
            {"ID add 2 mul 3 sub 1 gt 4 eq false", "( NOT ( ( ( t1.\"ID\" + ( ? * ? ) ) - ? ) > ? ) ) [2, 3, 1, 4]"},
            {"-ID mod 2 eq 1", "( MOD( -( t1.\"ID\" ), ? ) = ? ) [2, 1]"},
            {"(ID eq 1 or ID eq 2) and City ne null", "( ( ( ( t1.\"ID\" = ? OR t1.\"ID\" = ? ) ) AND t1.\"City\" IS NOT NULL ) ) [1, 2]"},
            // SQL Anywhere: LOCATE(string, search), 1-based positions
            {"substringof('ab',Name)", "( LOCATE( t1.\"Name\", ? ) > 0 ) [ab]"},
            {"indexof(Name,'b') eq 1", "( ( LOCATE( t1.\"Name\", ? ) - 1 ) = ? ) [b, 1]"},
            {"substring(Name,1,2) eq 'nn'", "( SUBSTR( t1.\"Name\", ?, ? ) = ? ) [2, 2, nn]"},
            {"substring(Name,ID) eq 'x'", "( SUBSTR( t1.\"Name\", ( t1.\"ID\" + 1 ) ) = ? ) [x]"},
            {"startswith(Name,'An') and endswith(City,Name)",
                "( ( LEFT( t1.\"Name\", 2 ) = ? AND RIGHT( t1.\"City\", LENGTH( t1.\"Name\" ) ) = t1.\"Name\" ) ) [An]"},
            {"length(trim(tolower(toupper(concat(Name,City))))) gt 1",
                "( LENGTH( TRIM( LOWER( UPPER( ( t1.\"Name\" || t1.\"City\" ) ) ) ) ) > ? ) [1]"},
            {"round(ID) eq floor(ID) and ceiling(ID) eq cast(ID,'Edm.Int64')",
                "( ( ROUND( t1.\"ID\", 0 ) = FLOOR( t1.\"ID\" ) AND CEILING( t1.\"ID\" ) = CAST( t1.\"ID\" AS BIGINT ) ) ) []"},
            {"year(Since) eq month(Since) or day(Since) eq hour(Since) or minute(Since) eq second(Since)",
                "( ( ( YEAR( t1.\"Since\" ) = MONTH( t1.\"Since\" ) OR DAY( t1.\"Since\" ) = HOUR( t1.\"Since\" ) )"
                + " OR MINUTE( t1.\"Since\" ) = SECOND( t1.\"Since\" ) ) ) []"},
            {"startswith(Name,'A') eq false", "( NOT ( LEFT( t1.\"Name\", 1 ) = ? ) ) [A]"},
        };
        for (String[] c : cases) {
            // The filter text is the failure message, so a mismatch names its case.
            assertEquals(c[1], where("Customers", c[0]), c[0]);
        }
        // a member path joins the to-one target once
        String member = where("Orders", "Customers/City eq 'B' or Customers/Name eq 'C'");
        assertEquals("( ( t2.\"City\" = ? OR t2.\"Name\" = ? ) ) [B, C]", member);
    }

    @Test
    void uriLiteralsRoundTrip() throws Exception {
        URLTypeParser p = URLTypeParser.getInstance();
        // Each row holds a type, the input literal, and the expected written form, or null where
        // only the value's round trip is checked. For example, Int64 "5" is written as "5L",
        // X'89504E47' as lower-case binary'...', and a fraction of .25 as .250.
        String[][] cases = {
            {"Edm.String", "'O''Neil, Jr.'", "'O''Neil, Jr.'"}, {"Edm.Int32", "-7", "-7"}, {"Edm.Int64", "9223372036854775807L", null},
            {"Edm.Int64", "5", "5L"}, {"Edm.Decimal", "14.00M", "14.00M"}, {"Edm.Double", "0.2d", "0.2d"},
            {"Edm.Double", "1E+20", null}, {"Edm.Single", "2.5f", "2.5f"}, {"Edm.Boolean", "true", "true"},
            {"Edm.Byte", "255", "255"}, {"Edm.SByte", "-8", "-8"}, {"Edm.Int16", "-300", "-300"},
            {"Edm.DateTime", "datetime'2024-02-02T14:05:30.25'", "datetime'2024-02-02T14:05:30.250'"},
            {"Edm.DateTimeOffset", "datetimeoffset'2024-02-02T14:05:30+02:00'", null},
            {"Edm.Time", "time'PT14H5M30S'", null}, {"Edm.Guid", "guid'0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d'", null},
            {"Edm.Binary", "X'89504E47'", "binary'89504e47'"}, {"Edm.String", "null", "null"},
        };
        for (String[] c : cases) {
            OProperty<?> v = p.parseSimple("x", c[0], c[1]);
            // Writes the parsed value back as a literal of its own type; this is the form that
            // keys and $skiptoken values take.
            String lit = InternalUtil.uriLiteral(v.getType(), v.getValue());
            if (c[2] != null) {
                assertEquals(c[2], lit, c[1]);
            }
            // Parsing the written form again catches any literal that the writer produces but the
            // parser rejects or reads as a different value.
            Object back = p.parseSimple("x", c[0], lit).getValue();
            // Arrays are compared by content, since equals on byte[] compares only identity.
            if (back instanceof byte[]) {
                assertArrayEquals((byte[]) v.getValue(), (byte[]) back);
            } else {
                assertEquals(v.getValue(), back, c[1]);
            }
        }
        // a $skiptoken of several literals splits at the commas outside quotes
        assertEquals(List.of("'O''Neil, Jr.'", "datetime'2024-02-02T14:05:30'", "5L"),
                ODataStringUtil.tokenize("'O''Neil, Jr.',datetime'2024-02-02T14:05:30',5L", ","));
    }
}
