package com.sybase.odata.producer.model;

import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.TestServer.Reply;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.osdl.Association;
import com.sybase.odata.producer.osdl.EndNode;
import com.sybase.odata.producer.osdl.Entity;
import com.sybase.odata.producer.osdl.NavigateNode;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;
import com.sybase.odata.producer.osdl.ServiceOp;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerLogger;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The OSDL model: /model serves TestServer.MODEL from a file, /models the same model as a
 * ModelString; the builder's rules and the model's errors.
 */
class ModelTest {
    private static final String JSON = "application/json";

    /** Each entity type as "Name: #key property etag* navigation>ToRole ...". */
    private static List<String> types(String metadata) {
        List<String> types = new ArrayList<String>();
        Matcher t = Pattern.compile("<EntityType Name=\"(\\w+)\">(.*?)</EntityType>").matcher(metadata);
        while (t.find()) {
            StringBuilder b = new StringBuilder(t.group(1) + ":");
            Matcher m = Pattern.compile("<(\\w+) Name=\"(\\w+)\"([^>]*)>").matcher(t.group(2));
            while (m.find()) {
                b.append(m.group(1).equals("PropertyRef") ? " #" : " ").append(m.group(2))
                        .append(m.group(3).contains("ConcurrencyMode=\"Fixed\"") ? "*" : "")
                        .append(m.group(1).startsWith("Nav") ? ">" + m.group(3).replaceAll(".*ToRole=\"(\\w+)\"", "$1") : "");
            }
            types.add(b.toString());
        }
        return types;
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<String>();
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    void servesTheModel() throws Exception {
        String md = get("/model/$metadata").body;
        assertTrue(md.contains("Namespace=\"Shop\""), md);
        assertEquals(List.of("Client: #ID ID Name City Active Purchases>Purchase",
                "Purchase: #OrderID OrderID CustomerID OrderDate* Note* Buyer>Client",
                "Item: #ProductID ProductID Name Price Labels>Label",
                "Label: #TagID TagID Label",
                "Overview: #Row ID Name OrderID OrderDate Row"), types(md));
        assertEquals(List.of("Client", "Purchase", "Item", "Label", "Overview"), all("<EntitySet Name=\"(\\w+)\"", md));
        assertEquals(List.of("<Association Name=\"ClientOrders\"><End Role=\"Client\" Type=\"Shop.Client\" Multiplicity=\"1\">"
                + "</End><End Role=\"Purchase\" Type=\"Shop.Purchase\" Multiplicity=\"*\"></End><ReferentialConstraint>"
                + "<Principal Role=\"Client\"><PropertyRef Name=\"ID\"></PropertyRef></Principal><Dependent Role=\"Purchase\">"
                + "<PropertyRef Name=\"CustomerID\"></PropertyRef></Dependent></ReferentialConstraint></Association>",
                "<Association Name=\"ItemTags\"><End Role=\"Item\" Type=\"Shop.Item\" Multiplicity=\"*\"></End>"
                + "<End Role=\"Label\" Type=\"Shop.Label\" Multiplicity=\"*\"></End></Association>"),
                all("(<Association .*?</Association>)", md));
        assertEquals(List.of("InCity\" ReturnType=\"Collection(Shop.InCity_Result)\" m:HttpMethod=\"GET\"",
                "SetCustomerActive\" m:HttpMethod=\"POST\""), all("<FunctionImport Name=\"(.*?)>", md));

        // Reads through the navigations, by foreign key both ways and over the link table.
        assertEquals(List.of("1", "2"), all("\"OrderID\":(\\d+)", get("/model/Client(1)/Purchases?$format=json").body));
        assertEquals("{\"d\":{\"__metadata\":{\"uri\":\"http://localhost:" + TestServer.HTTP_PORT + "/model/Client(2)\","
                + "\"type\":\"Shop.Client\"},\"ID\":2,\"Name\":\"Bob Jones\",\"City\":\"Berlin\",\"Active\":true,"
                + "\"Purchases\":{\"__deferred\":{\"uri\":\"http://localhost:" + TestServer.HTTP_PORT
                + "/model/Client(2)/Purchases\"}}}}", get("/model/Purchase(3)/Buyer?$format=json").body);
        assertEquals(List.of("cotton", "summer"), all("\"Label\":\"(\\w+)\"", get("/model/Item(10)/Labels?$format=json").body));
        assertEquals(List.of("1", "2", "3"), all("\"Row\":\"(\\d+)\"", get("/model/Overview?$format=json").body));
        assertEquals("InCity", all("<d:(\\w+) ", get("/model/InCity?city='Berlin'").body).get(0));

        // Writes: a link over the link table, and a change guarded by the concurrency token.
        assertEquals(204, send("POST", "/model/Item(11)/$links/Labels", "{\"uri\":\"Label(2)\"}", "Content-Type", JSON).status);
        assertEquals(List.of("summer"), all("\"Label\":\"(\\w+)\"", get("/model/Item(11)/Labels?$format=json").body));
        String etag = get("/model/Purchase(2)").header("ETag");
        String merge = "{\"Note\":\"by model\"}";
        assertEquals(412, send("MERGE", "/model/Purchase(2)", merge, "Content-Type", JSON, "If-Match", "W/\"0\"").status);
        Reply changed = send("MERGE", "/model/Purchase(2)", merge, "Content-Type", JSON, "If-Match", etag);
        assertEquals(204, changed.status, changed.body);
        assertNotEquals(etag, changed.header("ETag"));
        assertTrue(get("/model/Purchase(2)?$format=json").body.contains("\"Note\":\"by model\""));

        // The same model as a ModelString (lines separated by \u0007 in the config file).
        assertEquals(md, get("/models/$metadata").body);
        assertEquals("2", get("/models/Item(10)/Labels/$count").body);
    }

    private static String end(EndNode e) {
        return e.getEntity() + e.getColumns() + e.getMultiplicity();
    }

    private static String error(String osdl) {
        return assertThrows(ConfigException.class,
                () -> OSDLModelBuilder.buildModel(new StringReader(osdl), "m.osdl")).getMessage();
    }

    @Test
    void buildsEveryClause() throws Exception {
        Model m = OSDLModelBuilder.buildModel(new StringReader(TestServer.MODEL), "m.osdl");
        List<String> got = new ArrayList<String>();
        for (Entity e : m.getEntities()) {
            StringBuilder b = new StringBuilder(e.getTable() + " as " + e.getName());
            if (e.getWith() != null) {
                b.append(e.getWith().isInclude() ? " with " : " without ").append(e.getWith().getColumns());
            }
            b.append(e.isGeneratedKey() ? " generated " : " keys ").append(e.getKeys()).append(" etag ").append(e.getConcurrencyToken());
            for (NavigateNode n = e.getNavigates(); n != null; n = n.getNext()) {
                b.append(' ').append(n.getAssociation()).append(':').append(n.getName()).append(':').append(n.getFromPrincipal());
            }
            got.add(b.toString());
        }
        for (Association a : m.getAssociations()) {
            got.add(a.getName() + " " + end(a.getPrincipal()) + " " + end(a.getDependent()) + (a.getOver() == null ? ""
                    : " over " + a.getOver().getTable() + a.getOver().getPrincipalColumns() + a.getOver().getDependentColumns()));
        }
        for (ServiceOp o : m.getServiceOps()) {
            got.add(o.getHttpMethod() + " " + o.getProcedure() + " as " + o.getName() + " " + o.getReturnMultiplicity());
        }
        assertEquals(List.of("DBA.Customers as Client without [Since] keys [ID] etag [] ClientOrders:Purchases:true",
                "DBA.Orders as Purchase keys [OrderID] etag [OrderDate, Note] ClientOrders:Buyer:false",
                "DBA.Products as Item with [ProductID, Name, Price] keys [ProductID] etag [] ItemTags:Labels:null",
                "DBA.Tags as Label keys [TagID] etag []",
                "DBA.CustomerOrders as Overview generated [Row] etag []",
                "ClientOrders Client[ID]1 Purchase[CustomerID]*",
                "ItemTags Item[ProductID]* Label[TagID]* over DBA.ProductTags[ProductID][TagID]",
                "GET DBA.CustomersInCity as InCity *",
                "POST DBA.SetCustomerActive as SetCustomerActive null"), got);
        Model bare = OSDLModelBuilder.buildModel(new StringReader(
                "# no namespace\nservice { \"o\".\"t\" navigates (\"a\" as \"x\", \"b\" as \"y\"); }"), "m.osdl");
        assertNull(bare.getNamespace());
        Entity t = bare.getEntities().get(0);
        assertEquals("t [] false x y", t.getName() + " " + t.getKeys() + " " + t.isGeneratedKey() + " "
                + t.getNavigates().getName() + " " + t.getNavigates().getNext().getName());

        assertEquals("Error in model file m.osdl: Line 3, column 5: syntax error at with.",
                error("service {\n  \"DBA\".\"Customers\" keys (\"ID\")\n    with (\"Name\");\n}"));
        assertEquals("Error in model file m.osdl: Line 2, column 56: invalid multiplicity 2.",
                error("service {\n association \"A\" principal \"X\" (\"ID\") multiplicity \"2\" dependent \"Y\" (\"C\") "
                        + "multiplicity \"*\";\n}"));
        assertEquals("Error in model file m.osdl: Line 1, column 60: invalid multiplicity many.",
                error("service { serviceop get \"o\".\"p\" returns multiplicity \"many\"; }"));
        assertEquals("Error in model file m.osdl: Line 1, column 11: unknown keyword Customers.", error("service { Customers; }"));
        assertEquals("Error in ModelString: Unexpected end of the model text.", assertThrows(ConfigException.class,
                () -> OSDLModelBuilder.buildModel(new StringReader("service {"), "ModelString")).getMessage());
    }

    private static String invalid(String osdl) throws Exception {
        IDBRuntimeDelegate delegate = DBRuntimeDelegate.loadDBRuntimeDelegate(DatabaseProduct.SQLA);
        JDBCSource source = DBRuntimeDelegate.initJDBCSource(delegate, 0, 300);
        Model model = OSDLModelBuilder.buildModel(new StringReader("service {\n" + osdl + "\n}"), "m.osdl");
        return assertThrows(ConfigException.class, () -> ModelValidator.validateModel(delegate, source,
                new ProducerLogger(null), "m.osdl", model, "uid=DBA;pwd=sql;dbn=modelcheck")).getMessage();
    }

    @Test
    void reportsModelErrors() throws Exception {
        // A producer whose model names an unknown column stops the server, with the model's error.
        Path conf = TestServer.DIR.resolve("badmodel.conf");
        Path status = TestServer.DIR.resolve("badmodel.status");
        Files.writeString(conf, String.join("\n", "HTTPPort=" + TestServer.freePort(), "QuietConsole=true", "DbProduct=sqlanywhere",
                "LogFile=" + TestServer.DIR.resolve("badmodel.log"), "Producers=bad", "bad.DbConnectionString=dbn=badmodel",
                "bad.ModelString=service {\\u0007 \"DBA\".\"Customers\" with (\"Nope\");\\u0007}",
                "bad.ModelConnectionString=uid=DBA;pwd=sql;dbn=badmodel") + "\n");
        TestServer.runJava(null, "com.sybase.odata.producer.server.SAPSybaseOData", conf.toString(), "-hService",
                "-s" + status);
        assertEquals("Error in ModelString: The model names DBA.Customers.Nope, which the database does not have.",
                Files.readString(status).trim());

        String file = "Error in model file m.osdl: ";
        assertEquals(file + "The model names DBA.Nope, which the database does not have.", invalid("\"DBA\".\"Nope\";"));
        assertEquals(file + "The model names Undefined in Customers, which is not defined or not an end there.",
                invalid("\"DBA\".\"Customers\" navigates (\"Undefined\" as \"X\");"));
        assertEquals(file + "The model names Orders in A, which is not defined or not an end there.",
                invalid("\"DBA\".\"Customers\"; \"DBA\".\"Orders\" navigates (\"A\" as \"C\" from principal);\n"
                        + "association \"A\" principal \"Customers\" (\"ID\") multiplicity \"1\" dependent \"Orders\" "
                        + "(\"CustomerID\") multiplicity \"*\";"));
        assertEquals(file + "Entity CustomerOrders has no key.", invalid("\"DBA\".\"CustomerOrders\";"));
        assertEquals(file + "The model names DBA.Nope, which the database does not have.",
                invalid("serviceop get \"DBA\".\"Nope\";"));
    }
}
