/*
 * Calls each function import that the /ops producer publishes, one for each shape of result: a
 * collection of complex values, a collection of primitives, a single complex value, a primitive,
 * and no result. Each is called in Atom and in JSON and read back, and then the errors for a wrong
 * method, wrong or missing parameters, bad literals, extra query options and a read-only producer
 * are checked. post sends a bodyless POST, and assertBody checks the status and one substring of
 * the body. The metadata assertions decide which verb each call below must use.
 */
package com.sybase.odata.producer.handler;

import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.TestServer.Reply;

import org.junit.jupiter.api.Test;

/**
 * Service operations on /ops, which exposes the whole sample database: its function and
 * procedures as function imports, called over HTTP.
 */
class ServiceOpsTest {
    /**
     * The namespace prefix of complex result types, as it appears in metadata, in m:type and in
     * __metadata.type.
     */
    private static final String NS = "SAPSQLOData.";

    private static Reply post(String path) throws Exception {
        return send("POST", path, null);
    }

    private static void assertBody(int status, String expected, Reply r) {
        assertEquals(status, r.status, r.body);
        assertTrue(r.body.contains(expected), r.body);
    }

    @Test
    void callsEachKindOfFunctionImport() throws Exception {
        String md = get("/ops/$metadata").body;
        // Each entry is the tail of a FunctionImport element after Name=. Its m:HttpMethod is the
        // only verb the function accepts, which rejectsWrongCalls relies on.
        for (String fi : new String[] {
            "\"OrderTotal\" ReturnType=\"Edm.Decimal\" m:HttpMethod=\"GET\"><Parameter Name=\"orderID\" Type=\"Edm.Int32\"",
            "\"CustomersInCity\" ReturnType=\"Collection(" + NS + "CustomersInCity_Result)\" m:HttpMethod=\"POST\"",
            "\"ProductNames\" ReturnType=\"Collection(Edm.String)\" m:HttpMethod=\"POST\"><Parameter Name=\"maxPrice\" Type=\"Edm.Decimal\"",
            "\"CustomerSummary\" ReturnType=\"" + NS + "CustomerSummary_Result\" m:HttpMethod=\"POST\"",
            "\"CountOrders\" ReturnType=\"Edm.Int32\" m:HttpMethod=\"POST\"",
            "\"SetCustomerActive\" m:HttpMethod=\"POST\"><Parameter Name=\"customerID\" Type=\"Edm.Int32\" Mode=\"In\">"
                + "</Parameter><Parameter Name=\"active\" Type=\"Edm.Boolean\" Mode=\"In\">" }) {
            assertTrue(md.contains("<FunctionImport Name=" + fi), fi);
        }
        assertTrue(md.contains("<ComplexType Name=\"CustomerSummary_Result\"><Property Name=\"name\" Type=\"Edm.String\""
                + " Nullable=\"true\" MaxLength=\"40\"></Property><Property Name=\"orders\""), md);

        // A collection of complex type (a procedure's result set).
        String inCity = "/ops/CustomersInCity?city='Waterloo'";
        // The string parameter is sent as a quoted OData literal; without quotes the same call
        // fails with 30170 below.
        assertBody(200, "<d:element m:type=\"" + NS + "CustomersInCity_Result\"><d:ID m:type=\"Edm.Int32\">1</d:ID>"
                + "<d:Name>Ann Smith</d:Name></d:element><d:element m:type=\"" + NS + "CustomersInCity_Result\">"
                + "<d:ID m:type=\"Edm.Int32\">3</d:ID><d:Name>Chen Li</d:Name></d:element></d:CustomersInCity>", post(inCity));
        // In JSON a collection sits under results, and each element carries its own __metadata
        // type, in result-set row order.
        assertEquals("{\"d\":{\"results\":[{\"__metadata\":{\"type\":\"" + NS + "CustomersInCity_Result\"},\"ID\":1,"
                + "\"Name\":\"Ann Smith\"},{\"__metadata\":{\"type\":\"" + NS + "CustomersInCity_Result\"},\"ID\":3,"
                + "\"Name\":\"Chen Li\"}]}}", post(inCity + "&$format=json").body);
        // A collection of primitives (a result set of one column).
        assertBody(200, "<d:element>Tee Shirt</d:element><d:element>Baseball Cap</d:element></d:ProductNames>",
                post("/ops/ProductNames?maxPrice=20M"));
        // A collection of primitives becomes a bare JSON array with no metadata.
        assertEquals("{\"d\":{\"results\":[\"Tee Shirt\",\"Baseball Cap\"]}}",
                post("/ops/ProductNames?maxPrice=20M&$format=json").body);
        // A single complex value (two OUT parameters).
        assertBody(200, "m:type=\"" + NS + "CustomerSummary_Result\"><d:name>Ann Smith</d:name>"
                + "<d:orders m:type=\"Edm.Int32\">2</d:orders></d:CustomerSummary>", post("/ops/CustomerSummary?customerID=1"));
        // A single complex value is keyed by the function import name, with the OUT parameter
        // names as its members.
        assertEquals("{\"d\":{\"CustomerSummary\":{\"__metadata\":{\"type\":\"" + NS + "CustomerSummary_Result\"},"
                + "\"name\":\"Bob Jones\",\"orders\":1}}}", post("/ops/CustomerSummary?customerID=2&$format=json").body);
        // A primitive: a function's return value (2 x 9.50 + 14.00) and one OUT parameter.
        assertBody(200, "m:type=\"Edm.Decimal\">33.00</d:OrderTotal>", get("/ops/OrderTotal?orderID=1"));
        assertEquals("{\"d\":{\"OrderTotal\":\"33.00\"}}", get("/ops/OrderTotal?orderID=1&$format=json").body);
        // Parameters still go in the query after $value, and the decimal comes back as plain text.
        Reply value = get("/ops/OrderTotal/$value?orderID=3");
        assertEquals("47.50", value.body);
        assertTrue(value.header("Content-Type").startsWith("text/plain"));
        assertBody(200, "m:type=\"Edm.Int32\">2</d:CountOrders>", post("/ops/CountOrders?customerID=1"));
        assertEquals("{\"d\":{\"CountOrders\":1}}", post("/ops/CountOrders?customerID=2&$format=json").body);
        // A customer with no orders gives 0, not an empty body.
        assertEquals("0", post("/ops/CountOrders/$value?customerID=3").body);
        // A procedure without result.
        assertEquals("false", get("/ops/Customers(3)/Active/$value").body);
        // A call without a result answers 204 with an empty body, and the following read shows
        // that the change was kept.
        Reply set = post("/ops/SetCustomerActive?customerID=3&active=true");
        assertEquals(204, set.status, set.body);
        assertEquals("", set.body);
        assertEquals("true", get("/ops/Customers(3)/Active/$value").body);
    }

    @Test
    void rejectsWrongCalls() throws Exception {
        // The wrong HTTP method.
        assertBody(405, "<code>30171</code>", post("/ops/OrderTotal?orderID=1"));
        assertBody(405, "<code>30171</code>", get("/ops/SetCustomerActive?customerID=1&active=false"));
        // An unknown argument, and a missing one (the database's error, mapped).
        assertBody(400, "<code>30169</code><message xml:lang=\"en-US\">Wrong parameters for service operation"
                + " OrderTotal.", get("/ops/OrderTotal?orderID=1&order=1"));
        assertBody(400, "<code>30169</code>", post("/ops/SetCustomerActive?customerID=1"));
        // Values that are no literal of the parameter's type.
        assertBody(400, "<code>30170</code>", post("/ops/CustomersInCity?city=Waterloo"));
        assertBody(400, "<code>30170</code>", post("/ops/SetCustomerActive?customerID=1&active=maybe"));
        // Query options other than $format, and calls on a read-only producer.
        assertBody(400, "<code>30165</code>", post("/ops/CountOrders?customerID=1&$top=1"));
        // /ro refuses calls with 403, even to a function declared GET.
        assertBody(403, "<code>30088</code>", get("/ro/OrderTotal?orderID=1"));
        // Customer 1 is still active, so none of the refused SetCustomerActive calls changed data.
        assertEquals("true", get("/ops/Customers(1)/Active/$value").body);
    }
}
