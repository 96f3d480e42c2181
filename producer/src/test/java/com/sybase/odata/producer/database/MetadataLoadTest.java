package com.sybase.odata.producer.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.handler.MetadataCache;
import com.sybase.odata.producer.handler.MetadataCache.BuildFlag;
import com.sybase.odata.producer.handler.MetadataCache.CacheEntry;
import com.sybase.odata.producer.metadata.DBMetadata;
import com.sybase.odata.producer.metadata.DBMetadata.DBMetadataBuilder;
import com.sybase.odata.producer.metadata.Mapper.MapperBuilder;
import com.sybase.odata.producer.metadata.ODataMetadata;
import com.sybase.odata.producer.metadata.ODataMetadata.ODataMetadataBuilder;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerLogger;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.pellara.edm.EdmAssociation;
import org.pellara.edm.EdmDataServices;
import org.pellara.edm.EdmEntitySet;
import org.pellara.edm.EdmEntityType;
import org.pellara.edm.EdmMultiplicity;
import org.pellara.edm.EdmNavigationProperty;
import org.pellara.edm.EdmProperty;
import org.pellara.edm.EdmSimpleType;

/**
 * Loads the stand-in's sample database through the delegate, the pool and the SQL Anywhere
 * metadata loader, and converts it as AbstractHandler.handleRequest does.
 */
class MetadataLoadTest {
    private final ProducerLogger logger = new ProducerLogger(null);

    private CacheEntry load(String user, String pwd) throws Exception {
        IDBRuntimeDelegate delegate = DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SQLA);
        JDBCSource source = DBRuntimeDelegate.initJDBCSource(delegate, 0, 300);
        String url = delegate.getJDBCHelper().buildConnectionURL("dbn=metadatatest", user, pwd);
        Connection conn = source.getConnection(url);
        try {
            assertFalse(conn.getAutoCommit());
            MetadataCache cache = new MetadataCache();
            String key = delegate.getJDBCHelper().sanitizeConnectionURL(url);
            BuildFlag flag = cache.getBuildFlag(key);
            assertTrue(flag.doSynchronize());
            assertTrue(flag.doBuild());
            DBMetadataBuilder dbb = new DBMetadataBuilder();
            delegate.getMetadataLoaderInstance().loadMetadata(conn, dbb, true);
            DBMetadata dbMd = dbb.build();
            ODataMetadataBuilder odb = new ODataMetadataBuilder(logger);
            MapperBuilder mb = new MapperBuilder();
            MetadataConverter.getInstance().convertMetadata(logger, dbMd, odb, mb);
            ODataMetadata odMd = odb.build();
            CacheEntry entry = new CacheEntry(dbMd, odMd, MetadataConverter.getInstance().convertMetadata(logger, odMd), mb.build());
            cache.cacheMetadata(key, entry);
            assertFalse(cache.getBuildFlag(key).doSynchronize());
            assertSame(entry, cache.getBuildFlag(key).getMetadata());
            return entry;
        } finally {
            conn.close();
            source.close();
        }
    }

    private static List<String> setNames(EdmDataServices edm) {
        return edm.getEntitySets().stream().map(EdmEntitySet::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void sampleDatabaseAsDBA() throws Exception {
        CacheEntry entry = load("DBA", "sql");
        EdmDataServices edm = entry.getEdm();

        // the view has no primary key, so it is left out
        assertEquals(Arrays.asList("Customers", "OrderItems", "Orders", "ProductTags", "Products", "Tags"), setNames(edm));
        assertEquals("SAPSQLOData_Container", edm.getContainerName());
        assertEquals(Arrays.asList("OrderID", "LineNo"), edm.getEdmEntitySet("OrderItems").getType().getKeys());

        EdmEntityType customers = edm.getEdmEntitySet("Customers").getType();
        assertEquals(Arrays.asList("ID"), customers.getKeys());
        assertEquals(EdmSimpleType.INT32, customers.findProperty("ID").getType());
        assertFalse(customers.findProperty("Name").isNullable());
        assertEquals(Integer.valueOf(40), customers.findProperty("Name").getMaxLength());
        assertTrue(customers.findProperty("City").isNullable());
        assertEquals(EdmSimpleType.DATETIME, customers.findProperty("Since").getType());
        assertEquals(EdmSimpleType.BOOLEAN, customers.findProperty("Active").getType());

        EdmEntityType products = edm.getEdmEntitySet("Products").getType();
        EdmProperty price = products.findProperty("Price");
        assertEquals(EdmSimpleType.DECIMAL, price.getType());
        assertEquals(Integer.valueOf(10), price.getPrecision());
        assertEquals(Integer.valueOf(2), price.getScale());
        assertNull(price.getMaxLength());
        assertEquals(EdmSimpleType.INT64, products.findProperty("Stock").getType());
        assertEquals(EdmSimpleType.DOUBLE, products.findProperty("Weight").getType());
        assertEquals(EdmSimpleType.BINARY, products.findProperty("Picture").getType());
        assertEquals(Integer.valueOf(256), products.findProperty("Picture").getMaxLength());
        // a LONG VARCHAR has the largest length
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), edm.getEdmEntitySet("Orders").getType().findProperty("Note").getMaxLength());

        // foreign key Orders.CustomerID -> Customers.ID
        EdmAssociation fk = edm.getAssociations().stream().filter(a -> a.getName().equals("Orders_Customers")).findFirst().get();
        assertEquals("Customers", fk.getEnd1().getRole());
        assertEquals(EdmMultiplicity.ONE, fk.getEnd1().getMultiplicity());
        assertEquals("Orders", fk.getEnd2().getRole());
        assertEquals(EdmMultiplicity.MANY, fk.getEnd2().getMultiplicity());
        assertEquals(Arrays.asList("ID"), fk.getRefConstraint().getPrincipalReferences());
        assertEquals(Arrays.asList("CustomerID"), fk.getRefConstraint().getDependentReferences());
        EdmNavigationProperty toOrders = customers.findDeclaredNavigationProperty("Orders");
        assertSame(fk, toOrders.getRelationship());
        assertEquals(EdmMultiplicity.MANY, toOrders.getToRole().getMultiplicity());
        EdmNavigationProperty toCustomer = edm.getEdmEntitySet("Orders").getType().findDeclaredNavigationProperty("Customers");
        assertEquals(EdmMultiplicity.ONE, toCustomer.getToRole().getMultiplicity());
        assertEquals(5, edm.getAssociations().size());
        assertEquals(5, edm.getAssociationSets().size());

        // the mapper leads from the set back to the table and the foreign key columns
        ODataMetadata odMd = entry.getODataMetadata();
        assertNotNull(entry.getMapper().getEntitySetMapper(odMd.getEntitySet("Orders")).getEntityTypeMapper()
                .getNavigationPropertyMapping(odMd.getEntityType("Orders").getNavigationProperty("Customers")));
        assertTrue(entry.getDBMetadata().getTable("DBA", "Orders").getColumn("OrderID").getIsAutoIncrement());
    }

    @Test
    void sampleDatabaseAsGuestSeesGrantedTablesOnly() throws Exception {
        assertEquals(Arrays.asList("Customers", "Products"), setNames(load("GUEST", "guest").getEdm()));
    }

    @Test
    void failedBuildIsBuiltAgainAndAseHasNoDelegate() {
        MetadataCache cache = new MetadataCache();
        cache.cacheMetadata("k", null);
        assertTrue(cache.getBuildFlag("k").doBuild());
        assertEquals(0, cache.size());
        assertThrows(ConfigException.class, () -> DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.ASE));
    }
}
