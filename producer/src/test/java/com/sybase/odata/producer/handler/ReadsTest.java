/*
 * Exercises the read side of the OData producer over HTTP: the service document, metadata, entity
 * sets with query options, $filter operators and functions, server paging by next links, single
 * entities with ETags, navigation, property values, $count, $links and error replies. The json
 * helper appends $format=json, requires status 200 and unwraps the "d" member, so every JSON check
 * works on that object. column and next then pull values and the follow-up path out of that
 * object. Expected values rest on the fixed sample rows, and no test writes, so the tests don't
 * depend on one another's order.
 */
package com.sybase.odata.producer.handler;

import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybase.odata.producer.TestServer.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The OData reads over HTTP on the sample database: /reads, /paged (PageSize=2, same
 * data) and /model (for an ETag). Read-only.
 */
class ReadsTest {

    /** GET path as JSON: the "d" member. */
    private static JsonObject json(String path) throws Exception {
        // Uses & when the path already has a query and ? otherwise, so "/reads/Customers(2)"
        // becomes "/reads/Customers(2)?$format=json". Failing here on a status other than 200
        // keeps later steps from parsing an error body as data.
        Reply r = get(path + (path.contains("?") ? "&" : "?") + "$format=json");
        assertEquals(200, r.status, r.body);
        return JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("d");
    }

    /** The values of one property in a feed's results, as strings. */
    private static List<String> column(JsonObject feed, String name) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : feed.getAsJsonArray("results")) {
            // getAsString also turns numbers into text, so integer keys compare as "10" or "11". A
            // row that lacks the property makes get return null, and then this line throws.
            out.add(e.getAsJsonObject().get(name).getAsString());
        }
        return out;
    }

    /** The path of a feed's next link, or null. */
    private static String next(JsonObject feed) {
        // Strips the scheme and host so the path can go straight back into json or get. A feed
        // without __next yields null, and that null is what ends every paging loop below.
        return feed.has("__next") ? feed.get("__next").getAsString().replaceFirst("^http://[^/]+", "") : null;
    }

    /**
     * Error bodies are checked as XML: the code must appear as the full text of a code element,
     * and the message text anywhere in the body.
     */
    private static void assertError(int status, int code, String message, Reply r) {
        assertEquals(status, r.status, r.body);
        assertTrue(r.body.contains("<code>" + code + "</code>"), r.body);
        assertTrue(r.body.contains(message), r.body);
    }

    @Test
    void serviceDocumentAndPing() throws Exception {
        Reply atom = get("/reads/");
        // With no Accept header the service document comes as Atom, with application/xml it is the
        // same document under an XML content type, and as JSON it is the set names in alphabetical
        // order.
        assertTrue(atom.header("Content-Type").startsWith("application/atomsvc+xml"));
        assertTrue(atom.body.contains("<collection href=\"OrderItems\"><atom:title>OrderItems</atom:title></collection>"), atom.body);
        Reply xml = get("/reads/", "Accept", "application/xml");
        assertTrue(xml.header("Content-Type").startsWith("application/xml"));
        assertTrue(xml.body.contains("<collection href=\"Customers\">"));
        assertEquals("[\"Customers\",\"OrderItems\",\"Orders\",\"Products\",\"ProductTags\",\"Tags\"]",
                json("/reads/").get("EntitySets").toString());
        Reply ping = get("/reads/$ping");
        // $ping answers 204 with an empty body, as a liveness probe.
        assertEquals(204, ping.status);
        assertEquals("", ping.body);
    }

    @Test
    void metadata() throws Exception {
        String md = get("/reads/$metadata").body;
        // OrderItems has a compound key, listed in the order OrderID, LineNo; the by-key test
        // below relies on that order for the entity id.
        assertTrue(md.contains("<EntityType Name=\"OrderItems\"><Key><PropertyRef Name=\"OrderID\"></PropertyRef>"
                + "<PropertyRef Name=\"LineNo\"></PropertyRef></Key>"), md);
        assertTrue(md.contains("<Property Name=\"Price\" Type=\"Edm.Decimal\" Nullable=\"false\" Precision=\"10\" Scale=\"2\">"));
        assertTrue(md.contains("<Association Name=\"Orders_Customers\"><End Role=\"Customers\" Type=\"SAPSQLOData.Customers\" "
                + "Multiplicity=\"1\"></End><End Role=\"Orders\" Type=\"SAPSQLOData.Orders\" Multiplicity=\"*\"></End>"));
        assertTrue(md.contains("<NavigationProperty Name=\"Orders\" Relationship=\"SAPSQLOData.Orders_Customers\" "
                + "FromRole=\"Customers\" ToRole=\"Orders\">"));
        assertTrue(md.contains("<FunctionImport Name=\"OrderTotal\" ReturnType=\"Edm.Decimal\" m:HttpMethod=\"GET\">"
                + "<Parameter Name=\"orderID\" Type=\"Edm.Int32\" Mode=\"In\"></Parameter></FunctionImport>"));
        assertTrue(md.contains("<FunctionImport Name=\"CustomersInCity\" ReturnType=\"Collection(SAPSQLOData.CustomersInCity_Result)\""));
        // the model's names, keys and associations over a link table
        String model = get("/model/$metadata").body;
        assertTrue(model.contains("<EntitySet Name=\"Purchase\" EntityType=\"Shop.Purchase\">"), model);
        assertTrue(model.contains("<NavigationProperty Name=\"Labels\" Relationship=\"Shop.ItemTags\""));
    }

    @Test
    void entitySetWithQueryOptions() throws Exception {
        // Three products match (price over 10, or ID 10). Sorted by price descending, $skip=1
        // drops the first and $top=2 keeps the next two, giving 11 and 10, while __count still
        // reports all 3 because $inlinecount ignores paging.
        JsonObject d = json("/reads/Products?$filter=Price%20gt%2010%20or%20ProductID%20eq%2010&$orderby=Price%20desc"
                + "&$top=2&$skip=1&$inlinecount=allpages&$select=ProductID,Name");
        assertEquals("3", d.get("__count").getAsString());
        assertEquals(List.of("11", "10"), column(d, "ProductID"));
        assertEquals(List.of("Baseball Cap", "Tee Shirt"), column(d, "Name"));
        // Three members mean ProductID, Name and __metadata, so $select removed every other
        // property.
        assertEquals(3, d.getAsJsonArray("results").get(0).getAsJsonObject().size());
        // $expand two levels deep, $select into the expansion
        JsonObject ann = json("/reads/Customers?$filter=ID%20eq%201&$expand=Orders/OrderItems&$select=Name,Orders/OrderID,"
                + "Orders/OrderItems").getAsJsonArray("results").get(0).getAsJsonObject();
        JsonObject orders = ann.getAsJsonObject("Orders");
        // Customer 1 has orders 1 and 2, and the items of the first order refer to products 10 and
        // 11, which shows that the expansion went two levels deep.
        assertEquals(List.of("1", "2"), column(orders, "OrderID"));
        assertEquals(List.of("10", "11"), column(orders.getAsJsonArray("results").get(0).getAsJsonObject()
                .getAsJsonObject("OrderItems"), "ProductID"));
        // Atom, with a member expression in $filter and an inline entry
        String atom = get("/reads/Orders?$filter=Customers/City%20eq%20'Berlin'&$expand=Customers&$select=OrderID,Customers/Name").body;
        assertTrue(atom.contains("<d:OrderID m:type=\"Edm.Int32\">3</d:OrderID></m:properties></content><link rel="
                + "\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Customers\" type=\"application/atom+xml;type=entry\""
                + " title=\"Customers\" href=\"Orders(3)/Customers\"><m:inline><entry>"), atom);
        // Splitting on "<entry>" gives three pieces when the body holds two entries: the one
        // matching order and its inline customer.
        assertTrue(atom.contains("<d:Name>Bob Jones</d:Name>") && atom.split("<entry>").length == 3, atom);
    }

    @Test
    void filterOperatorsAndMethods() throws Exception {
        // Each case pairs a filter with the comma-joined ProductIDs it must return, in key order.
        // "Stock sub 20 mul 2 eq 80" holds for Stock 120 only if mul binds first (120 - 40 = 80),
        // and the case with "and" after "or" yields only 10 because "and" binds tighter. Only
        // spaces are encoded by the loop, so the last case carries its own percent-encoding.
        String[][] cases = {
            {"Price ge 14 and Price le 14", "11"}, {"Price lt 10 or Price gt 20", "10,12"}, {"Price ne 9.5M", "11,12"},
            {"not (Price lt 10)", "11,12"}, {"-Price lt -20", "12"}, {"Stock sub 20 mul 2 eq 80", "10"},
            {"Stock div 10 mod 5 eq 2", "10"}, {"Price add 0.5 eq 10", "10"}, {"Picture eq null", "11,12"},
            {"Picture eq X'89504E47'", "10"}, {"Weight lt 0.15d", "11"}, {"Stock eq 120L", "10"},
            {"ProductID eq 10 or ProductID eq 11 and Price gt 100", "10"}, {"Stock gt 0 eq (Price gt 10)", "11"},
            {"substringof('Shirt',Name)", "10"}, {"substringof('Shirt',Name) eq false", "11,12"},
            {"startswith(Name,'Sw')", "12"}, {"endswith(Name,'Cap')", "11"}, {"indexof(Name,'Cap') eq 9", "11"},
            {"length(Name) eq 10", "12"}, {"substring(Name,4) eq 'Shirt'", "10"}, {"substring(Name,0,3) eq 'Swe'", "12"},
            {"tolower(Name) eq 'tee shirt' and toupper(Name) eq 'TEE SHIRT'", "10"}, {"trim(concat(' ',Name)) eq 'Tee Shirt'", "10"},
            {"concat(Name,'!') eq 'Baseball Cap!'", "11"}, {"round(Price) eq 25", "12"}, {"floor(Price) eq 24", "12"},
            {"ceiling(Price) eq 10", "10"}, {"cast(Stock,'Edm.Int32') eq 35", "11"},
            {"Name eq 'A%26B+C' or Name eq 'Tee%20Shirt'", "10"},
        };
        for (String[] c : cases) {
            // $select=ProductID keeps each row small, since column reads only that property.
            JsonObject d = json("/reads/Products?$select=ProductID&$filter=" + c[0].replace(" ", "%20"));
            // The filter text is the assertion message, so a failing case names itself.
            assertEquals(c[1], String.join(",", column(d, "ProductID")), c[0]);
        }
        // The same check on Orders covers the date-part functions, datetime literals, a member
        // path through Customers and null tests. The gt case returns order 2 as well, which is
        // possible only because order 2 carries fractional seconds above the whole-second literal,
        // as the eq case with .25 confirms.
        String[][] dates = {
            {"year(OrderDate) eq 2024 and month(OrderDate) eq 2 and day(OrderDate) eq 2", "2"},
            {"hour(OrderDate) eq 14 and minute(OrderDate) eq 5 and second(OrderDate) eq 30", "2"},
            {"OrderDate gt datetime'2024-02-02T14:05:30'", "2,3"}, {"OrderDate eq datetime'2024-02-02T14:05:30.25'", "2"},
            {"indexof(Note,'order') eq 6", "1"}, {"Customers/Name eq 'Ann Smith' and Note eq null", "2"},
        };
        for (String[] c : dates) {
            assertEquals(c[1], String.join(",", column(json("/reads/Orders?$select=OrderID&$filter=" + c[0].replace(" ", "%20")),
                    "OrderID")), c[0]);
        }
    }

    @Test
    void serverPagingByNextLinks() throws Exception {
        // JSON: $skip and $top with pages of 2; the next link drops $skip and lowers $top
        List<String> rows = new ArrayList<String>();
        List<String> links = new ArrayList<String>();
        // Four rows in total with pages of 2: $skip=1 and $top=3 ask for rows two to four. The
        // first page serves two of them and a next link for the remaining one, and the second page
        // serves that row with no link.
        String path = "/paged/OrderItems?$select=OrderID,LineNo&$skip=1&$top=3&$inlinecount=allpages";
        while (path != null) {
            JsonObject d = json(path);
            assertEquals("4", d.get("__count").getAsString());
            for (JsonElement e : d.getAsJsonArray("results")) {
                rows.add(e.getAsJsonObject().get("OrderID") + "/" + e.getAsJsonObject().get("LineNo"));
            }
            path = next(d);
            // The final null from next is appended too, so a size of 2 means exactly one real link
            // followed by that null.
            links.add(path);
        }
        assertEquals(List.of("1/2", "2/1", "3/1"), rows);
        // The link drops $skip, keeps the other options including the $format=json that json
        // appended, adds the last key of the page as $skiptoken with the comma encoded, and lowers
        // $top from 3 to 1.
        assertEquals("/paged/OrderItems?$select=OrderID,LineNo&$inlinecount=allpages&$format=json&$skiptoken=2%2C1&$top=1", links.get(0));
        assertEquals(2, links.size());
        // a page that ends on a NULL, ascending and descending
        for (String[] c : new String[][] { {"Note", "2,3,1"}, {"Note%20desc", "1,2,3"} }) {
            rows.clear();
            for (path = "/paged/Orders?$select=OrderID&$orderby=" + c[0]; path != null;) {
                JsonObject d = json(path);
                rows.addAll(column(d, "OrderID"));
                path = next(d);
            }
            assertEquals(c[1], String.join(",", rows), c[0]);
        }
        // Atom, by a descending $orderby, to the last row
        rows.clear();
        path = "/paged/Customers?$orderby=Name%20desc&$select=Name";
        Pattern name = Pattern.compile("<d:Name>([^<]*)</d:Name>");
        // This local Pattern shadows the static next method in the rest of the test. Its group
        // keeps the path of the Atom next link.
        Pattern next = Pattern.compile("<link rel=\"next\" href=\"http://[^/]+([^\"]*)\"");
        while (path != null) {
            String body = get(path).body;
            for (Matcher m = name.matcher(body); m.find();) {
                rows.add(m.group(1));
            }
            Matcher m = next.matcher(body);
            // Atom escapes & as &amp; inside the href attribute, so it is turned back before the
            // path is reused.
            path = m.find() ? m.group(1).replace("&amp;", "&") : null;
        }
        assertEquals(List.of("Chen Li", "Bob Jones", "Ann Smith"), rows);
        // a page with $top at most PageSize has no next link
        assertFalse(get("/paged/Customers?$top=2").body.contains("rel=\"next\""));
    }

    @Test
    void entityByKeyETagAndNavigation() throws Exception {
        assertEquals("Bob Jones", json("/reads/Customers(2)").get("Name").getAsString());
        // The key predicate is given as LineNo, OrderID, and the id is written back in declared
        // key order, so key parts are matched by name.
        String item = get("/reads/OrderItems(LineNo=2,OrderID=1)").body;
        assertTrue(item.contains("<id>http://localhost:") && item.contains("/reads/OrderItems(OrderID=1,LineNo=2)</id>"), item);
        assertTrue(item.contains("<d:ProductID m:type=\"Edm.Int32\">11</d:ProductID>"));
        // the ETag of the model's concurrency token, in the header and in the entity
        Reply r = get("/model/Purchase(2)?$format=json");
        String etag = r.header("ETag");
        // A weak ETag of 64 lowercase hex digits.
        assertTrue(etag.matches("W/\"[0-9a-f]{64}\""), etag);
        // In JSON the same ETag appears inside the entity, with its quotes backslash-escaped.
        assertTrue(r.body.contains("\"etag\":\"" + etag.replace("\"", "\\\"") + "\""), r.body);
        Reply notModified = get("/model/Purchase(2)", "If-None-Match", etag);
        assertEquals(304, notModified.status);
        assertEquals("", notModified.body);
        // If-None-Match also matches when the ETag is one item in a list. A different entity has
        // its own ETag, so the same header gives it a full 200.
        assertEquals(304, get("/model/Purchase(2)", "If-None-Match", "\"other\", " + etag).status);
        assertEquals(200, get("/model/Purchase(1)", "If-None-Match", etag).status);
        assertFalse(etag.equals(get("/model/Purchase(1)").header("ETag")));
        // navigation to one and to many, and over the model's link table
        assertEquals("Bob Jones", json("/reads/Orders(3)/Customers").get("Name").getAsString());
        assertEquals(List.of("1", "2"), column(json("/reads/Customers(1)/Orders"), "OrderID"));
        // Labels navigates through the model's link table and returns the labels of item 10 in
        // order.
        assertEquals(List.of("cotton", "summer"), column(json("/model/Item(10)/Labels"), "Label"));
    }

    @Test
    void propertyValueAndCount() throws Exception {
        assertTrue(get("/reads/Customers(2)/City").body.endsWith(">Berlin</d:City>"));
        // Decimals are written as strings with their scale, so 14 reads as "14.00".
        assertEquals("14.00", json("/reads/Products(11)/Price").get("Price").getAsString());
        Reply value = get("/reads/Orders(3)/Customers/Name/$value");
        assertEquals("Bob Jones", value.body);
        assertTrue(value.header("Content-Type").startsWith("text/plain"));
        // The binary $value is compared as raw bytes, through raw.body() rather than the decoded
        // text body.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, get("/reads/Products(10)/Picture/$value").raw.body());
        assertEquals("3", get("/reads/Customers/$count").body);
        // $count on a navigation path still applies $filter; both orders of customer 1 pass it.
        assertEquals("2", get("/reads/Customers(1)/Orders/$count?$filter=Note%20eq%20null%20or%20OrderID%20lt%203").body);
        // HEAD gives the status GET would give, with no body.
        Reply head = send("HEAD", "/reads/Customers(2)/Name/$value", null);
        assertEquals(200, head.status);
        assertEquals("", head.body);
    }

    @Test
    void links() throws Exception {
        assertTrue(json("/reads/Orders(1)/$links/Customers").get("uri").getAsString().endsWith("/reads/Customers(1)"));
        String many = get("/reads/Customers(1)/$links/Orders").body;
        // A to-many $links in XML lists one uri element per order, in key order, each with an
        // absolute address; the JSON single link is an object with a uri member.
        assertTrue(many.matches(".*<links [^>]*><uri>http://localhost:\\d+/reads/Orders\\(1\\)</uri>"
                + "<uri>http://localhost:\\d+/reads/Orders\\(2\\)</uri></links>"), many);
        assertEquals(2, json("/model/Item(10)/$links/Labels").getAsJsonArray("results").size());
    }

    @Test
    void errors() throws Exception {
        // Each case gives status, code, message text and request. OrderItems(1) fails with 30070
        // because one value cannot fill the two-part key. The replace case fails at offset 7, the
        // "(" after the seven-letter name, because that function is not known.
        assertError(404, 30010, "The entity was not found.", get("/reads/Customers(99)"));
        assertError(404, 30010, "The entity was not found.", get("/reads/OrderItems(OrderID=1,LineNo=9)/Products"));
        assertError(404, 30196, "Resource not found for segment Nope.", get("/reads/Customers(1)/Nope"));
        assertError(400, 30070, "Invalid key value: 1", get("/reads/OrderItems(1)"));
        assertError(400, 30042, "Invalid value for $filter: Nope eq 1", get("/reads/Customers?$filter=Nope%20eq%201"));
        assertError(400, 30105, "Syntax error at offset 7: (", get("/reads/Customers?$filter=replace(Name,'a','b')%20eq%20''"));
        assertError(400, 30106, "Unexpected end of the expression.", get("/reads/Customers?$filter=ID%20eq"));
        assertError(400, 30042, "Invalid value for $top: -1", get("/reads/Customers?$top=-1"));
        assertError(400, 30042, "Invalid value for $skip: x", get("/reads/Customers?$skip=x"));
        assertError(400, 30042, "Invalid value for $orderby: Nope", get("/reads/Customers?$orderby=Nope"));
        assertError(400, 30042, "Invalid value for $expand: Nope", get("/reads/Customers?$expand=Nope"));
        // $top on a single entity is refused with 30020 rather than ignored.
        assertError(400, 30020, "$top is not allowed when addressing a single entity.", get("/reads/Customers(1)?$top=1"));
        // $skiptoken together with $skip is refused on /paged. On /reads, a token with two values
        // does not fit the default order of Customers, which has one key part.
        assertError(400, 30072, "$skiptoken cannot be used with $skip.", get("/paged/Customers?$skip=1&$skiptoken=1"));
        assertError(400, 30040, "The $skiptoken does not match the $orderby items.", get("/reads/Customers?$skiptoken=1,2"));
        assertError(400, 30055, "Invalid request URI: $value", get("/reads/Customers(1)/Orders/$value"));
        // $metadata takes no query options at all.
        assertError(400, 30022, "Query options are not allowed with this request.", get("/reads/$metadata?$top=1"));
    }
}
