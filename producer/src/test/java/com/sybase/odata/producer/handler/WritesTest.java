/*
 * Drives each write path of the producer over HTTP and reads each effect back with GET. post wraps
 * send with JSON Content-Type and Accept ahead of any extra header pairs. created requires 201 and
 * cuts the entity path out of the Location header, which later requests address. order builds an
 * order body for one customer, and assertError accepts a code either as XML element text or as a
 * JSON string. Every test on /model deletes the rows it created before it ends.
 */
package com.sybase.odata.producer.handler;

import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.TestServer.Reply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The OData writes over HTTP: POST, PUT/MERGE/PATCH with If-Match, DELETE, $links,
 * X-HTTP-METHOD tunnelling and $batch, each change read back by a later GET; then their error codes.
 * Changes go to /writes, and on /model only to rows the test creates.
 */
class WritesTest {
    private static final String JSON = "application/json";
    /**
     * One fixed JSON date in the \/Date(ms)\/ form, used by every order so the read-backs can
     * match the literal text.
     */
    private static final String DATE = "\"OrderDate\":\"\\/Date(1704879000000)\\/\"";
    /**
     * Opens an Atom entry with the namespaces that the d: and m: prefixes in the payload need.
     */
    private static final String ATOM = "<entry xmlns=\"http://www.w3.org/2005/Atom\""
            + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">";
    /**
     * Prefix of navigation link rel values; the navigation property name is appended to it.
     */
    private static final String REL = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";

    private static Reply post(String path, String json, String... headers) throws Exception {
        // The four JSON header strings come first, then the caller's name/value pairs, so passing
        // "X-HTTP-METHOD", "MERGE" gives six strings.
        String[] all = new String[headers.length + 4];
        System.arraycopy(new String[] { "Content-Type", JSON, "Accept", JSON }, 0, all, 0, 4);
        System.arraycopy(headers, 0, all, 4, headers.length);
        return send("POST", path, json, all);
    }

    /** The path of a created entity, from its Location header, e.g. "/writes/Orders(5)". */
    private static String created(Reply r) {
        assertEquals(201, r.status, r.body);
        // Location must be absolute with host and port and must address a set by one integer key,
        // so created serves only such entities; anything else fails matches.
        Matcher m = Pattern.compile("http://localhost:\\d+(/\\w+/\\w+\\(\\d+\\))").matcher(r.header("Location"));
        assertTrue(m.matches(), r.header("Location"));
        return m.group(1);
    }

    private static String value(String path) throws Exception {
        return get(path + "/$value").body;
    }

    private static String order(int customer, String note) {
        return "{\"CustomerID\":" + customer + "," + DATE + ",\"Note\":\"" + note + "\"}";
    }

    private static void assertError(int status, int code, Reply r) {
        assertEquals(status, r.status, r.body);
        // The code is accepted between > and < in an XML body, or in quotes in a JSON body.
        assertTrue(r.body.contains(">" + code + "<") || r.body.contains("\"" + code + "\""), r.body);
    }

    @Test
    void postEntity() throws Exception {
        // JSON, with an inline (deep) child and the generated key
        Reply r = post("/writes/Orders", "{\"CustomerID\":1," + DATE + ",\"Note\":\"deep\","
                + "\"OrderItems\":[{\"LineNo\":1,\"ProductID\":12,\"Quantity\":8}]}");
        String deep = created(r);
        // Keeps only the digits of the path, so "/writes/Orders(5)" gives "5", because the segment
        // names hold no digits.
        String id = deep.replaceAll("\\D", "");
        assertTrue(r.body.contains("\"OrderID\":" + id + ",\"CustomerID\":1"), r.body);
        assertTrue(get(deep + "/OrderItems?$format=json").body.contains("\"OrderID\":" + id + ",\"LineNo\":1,\"ProductID\":12,\"Quantity\":8"));
        // Atom, the autoincrement key sent as null, the customer bound by a link
        r = send("POST", "/writes/Orders", ATOM + "<link rel=\"" + REL + "Customers\" href=\"Customers(2)\"/>"
                + "<content type=\"application/xml\"><m:properties><d:OrderID m:null=\"true\"/>"
                + "<d:OrderDate>2024-05-01T10:00:00</d:OrderDate><d:Note>atom</d:Note></m:properties></content></entry>",
                "Content-Type", "application/atom+xml");
        String atom = created(r);
        assertNotEquals(deep, atom);
        assertTrue(r.body.contains("<d:Note>atom</d:Note>"), r.body);
        assertEquals("2", value(atom + "/CustomerID"));
        assertTrue(get(atom + "/OrderDate").body.contains(">2024-05-01T10:00:00</d:OrderDate>"));
        // An entity set with a concurrency token sends the new row's ETag
        r = post("/model/Purchase", order(3, "etag"));
        assertNotNull(r.header("ETag"));
        assertEquals(r.header("ETag"), get(created(r)).header("ETag"));
        assertEquals(204, send("DELETE", created(r), null, "If-Match", r.header("ETag")).status);
    }

    @Test
    void updateEntity() throws Exception {
        // Each write below sends the newest ETag; after the MERGE, the old e0 gives 412 with code
        // 30157, and Note keeps the merged value.
        String p = created(post("/model/Purchase", order(1, "new")));
        String e0 = get(p).header("ETag");
        Reply r = send("MERGE", p, "{\"Note\":\"merged\"}", "Content-Type", JSON, "If-Match", e0);
        assertEquals(204, r.status, r.body);
        String e1 = r.header("ETag");
        assertNotEquals(e0, e1);
        assertEquals(e1, get(p).header("ETag"));
        assertError(412, 30157, send("PATCH", p, "{\"Note\":\"stale\"}", "Content-Type", JSON, "If-Match", e0));
        assertEquals("merged", value(p + "/Note"));
        assertEquals(204, send("PATCH", p, "{\"CustomerID\":2}", "Content-Type", JSON, "If-Match", e1).status);
        assertEquals("2", value(p + "/CustomerID"));
        // PUT resets what it leaves out: Note becomes null
        r = send("PUT", p, "{\"CustomerID\":3," + DATE + "}", "Content-Type", JSON, "If-Match", get(p).header("ETag"));
        assertEquals(204, r.status, r.body);
        assertTrue(get(p + "?$format=json").body.contains("\"CustomerID\":3,\"OrderDate\":\"\\/Date(1704879000000)\\/\",\"Note\":null"));
        // a property, and its $value
        r = send("PUT", p + "/Note", "<d:Note xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">by xml</d:Note>",
                "Content-Type", "application/xml", "If-Match", r.header("ETag"));
        assertEquals(204, r.status, r.body);
        assertEquals("by xml", value(p + "/Note"));
        r = send("PUT", p + "/Note/$value", "by value", "Content-Type", "text/plain", "If-Match", r.header("ETag"));
        assertEquals(204, r.status, r.body);
        assertEquals("by value", value(p + "/Note"));
        assertEquals(204, send("DELETE", p, null, "If-Match", r.header("ETag")).status);
    }

    @Test
    void deleteEntityAndValue() throws Exception {
        String o = created(post("/writes/Orders", order(1, "to delete")));
        // Deleting a property's $value sets it to null and leaves the entity in place.
        assertEquals(204, send("DELETE", o + "/Note/$value", null).status);
        assertTrue(get(o + "?$format=json").body.contains("\"Note\":null"));
        assertEquals(204, send("DELETE", o, null).status);
        assertError(404, 30010, get(o));
    }

    @Test
    void links() throws Exception {
        // over the foreign key Orders.CustomerID
        String o = created(post("/writes/Orders", order(1, "links")));
        // PUT on a to-one $links moves the foreign key to customer 2. POST on the customer side
        // then rebinds the order to customer 3. substring(8) strips "/writes/" so a relative uri
        // such as "Orders(5)" is sent.
        Reply r = send("PUT", o + "/$links/Customers",
                "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">Customers(2)</uri>", "Content-Type", "application/xml");
        assertEquals(204, r.status, r.body);
        assertTrue(get(o + "/$links/Customers").body.contains("/writes/Customers(2)</uri>"));
        assertEquals(204, post("/writes/Customers(3)/$links/Orders", "{\"uri\":\"" + o.substring(8) + "\"}").status);
        assertEquals("3", value(o + "/CustomerID"));
        // over the link table ProductTags, on an item of the test's own
        String item = created(post("/model/Item", "{\"ProductID\":901,\"Name\":\"Mug\",\"Price\":\"3.50\"}"));
        created(post("/model/Label", "{\"TagID\":901,\"Label\":\"test\"}"));
        for (int tag : new int[] { 1, 2 }) {
            assertEquals(204, post(item + "/$links/Labels", "{\"uri\":\"Label(" + tag + ")\"}").status);
        }
        // The exact JSON, built with TestServer.HTTP_PORT, fixes the order of links and their
        // absolute form.
        assertEquals("{\"d\":{\"results\":[{\"uri\":\"http://localhost:" + TestServer.HTTP_PORT
                + "/model/Label(1)\"},{\"uri\":\"http://localhost:" + TestServer.HTTP_PORT
                + "/model/Label(2)\"}]}}", get(item + "/$links/Labels?$format=json").body);
        // PUT replaces the one link its key addresses
        assertEquals(204, send("PUT", item + "/$links/Labels(2)", "{\"uri\":\"Label(901)\"}", "Content-Type", JSON).status);
        assertEquals(204, send("DELETE", item + "/$links/Labels(1)", null).status);
        String left = get(item + "/$links/Labels?$format=json").body;
        assertTrue(left.contains("/model/Label(901)\"}]}}") && !left.contains("Label(1)") && !left.contains("Label(2)"), left);
        assertEquals(204, send("DELETE", item + "/$links/Labels(901)", null).status);
        assertEquals(204, send("DELETE", item, null).status);
        assertEquals(204, send("DELETE", "/model/Label(901)", null).status);
        // Item 10's sample link to Label 2 survives all of this.
        assertTrue(get("/model/Item(10)/$links/Labels?$format=json").body.contains("Label(2)"));
    }

    @Test
    void tunnelling() throws Exception {
        String o = created(post("/writes/Orders", order(2, "tunnel")));
        // A POST with X-HTTP-METHOD is carried out as the named method. The second call spells the
        // header X-HTTP-Method and still works, so its name is matched without regard to case.
        assertEquals(204, post(o, "{\"Note\":\"merged\"}", "X-HTTP-METHOD", "MERGE").status);
        assertTrue(get(o + "?$format=json").body.contains("\"CustomerID\":2,\"OrderDate\":\"\\/Date(1704879000000)\\/\",\"Note\":\"merged\""));
        assertEquals(204, send("POST", o + "/Note/$value", "put", "Content-Type", "text/plain", "X-HTTP-Method", "PUT").status);
        assertEquals("put", value(o + "/Note"));
        assertEquals(204, send("POST", o, null, "X-HTTP-METHOD", "DELETE").status);
        assertEquals(404, get(o).status);
    }

    @Test
    void batch() throws Exception {
        // Header block that each operation part inside the batch needs before its own request
        // line.
        String part = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n";
        // Outer boundary b holds a GET and two changesets. c1 creates an order with Content-ID 1,
        // then merges it and rebinds it through $1. c2 merges customer 3 and then inserts a
        // duplicate key, so that whole changeset must roll back.
        String body = "--b\r\n" + part + "\r\nGET Customers(1)?$format=json HTTP/1.1\r\n\r\n\r\n"
                + "--b\r\nContent-Type: multipart/mixed; boundary=c1\r\n\r\n"
                + "--c1\r\n" + part + "Content-ID: 1\r\n\r\nPOST Orders HTTP/1.1\r\nContent-Type: application/json\r\n"
                + "Accept: application/json\r\n\r\n" + order(1, "batch") + "\r\n"
                + "--c1\r\n" + part + "\r\nMERGE $1 HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"Note\":\"batch merged\"}\r\n"
                + "--c1\r\n" + part + "\r\nPUT $1/$links/Customers HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"uri\":\"Customers(2)\"}\r\n"
                + "--c1--\r\n"
                + "--b\r\nContent-Type: multipart/mixed; boundary=c2\r\n\r\n"
                + "--c2\r\n" + part + "\r\nMERGE Customers(3) HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"City\":\"Rolled back\"}\r\n"
                + "--c2\r\n" + part + "\r\nPOST Customers HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"ID\":1,\"Name\":\"Duplicate\"}\r\n"
                + "--c2--\r\n--b--\r\n";
        Reply r = send("POST", "/writes/$batch", body, "Content-Type", "multipart/mixed; boundary=b");
        assertEquals(202, r.status, r.body);
        Matcher m = Pattern.compile("multipart/mixed; ?boundary=([^;]+).*").matcher(r.header("Content-Type"));
        assertTrue(m.matches(), r.header("Content-Type"));
        // Splitting on "--boundary" gives five pieces: the preamble, the GET reply, changeset c1,
        // changeset c2 and the closing "--\r\n".
        String[] parts = r.body.split("--" + Pattern.quote(m.group(1)));
        assertEquals(5, parts.length, r.body);
        assertTrue(parts[1].contains("HTTP/1.1 200 OK") && parts[1].contains("\"Name\":\"Ann Smith\""), parts[1]);
        m = Pattern.compile("(?s)\r\nContent-Type: multipart/mixed; boundary=(\\S+)\r\n(.*)--\\1--\r\n").matcher(parts[2]);
        assertTrue(m.find(), parts[2]);
        // Splitting on the inner boundary, part headers and status-line prefix leaves a preamble
        // plus three replies: 201, then two 204s.
        String[] changes = m.group(2).split("--" + Pattern.quote(m.group(1)) + "\r\n" + part + "\r\nHTTP/1.1 ");
        assertEquals(4, changes.length, parts[2]);
        assertTrue(changes[1].startsWith("201 Created") && changes[2].startsWith("204") && changes[3].startsWith("204"), parts[2]);
        Matcher loc = Pattern.compile("Location: http://localhost:\\d+(/writes/Orders\\(\\d+\\))").matcher(changes[1]);
        assertTrue(loc.find(), changes[1]);
        // The failed changeset comes back as one 400 with the duplicate-key code 30063, not as one
        // reply for each operation.
        assertTrue(parts[3].contains("HTTP/1.1 400 Bad Request") && parts[3].contains(">30063<"), parts[3]);
        assertEquals("--\r\n", parts[4]);
        // the first changeset is in the database through $1; the second one was rolled back
        assertTrue(get(loc.group(1) + "?$format=json").body.contains("\"CustomerID\":2,\"OrderDate\":\"\\/Date(1704879000000)\\/\",\"Note\":\"batch merged\""));
        // City is still Waterloo, which shows the MERGE in c2 was rolled back along with the
        // failed insert.
        assertEquals("Waterloo", value("/writes/Customers(3)/City"));
        // malformed: no boundary; a GET inside a changeset
        assertError(400, 30071, send("POST", "/writes/$batch", body, "Content-Type", "multipart/mixed"));
        assertError(400, 30082, send("POST", "/writes/$batch", "--b\r\nContent-Type: multipart/mixed; boundary=c\r\n\r\n--c\r\n" + part
                + "\r\nGET Customers(1) HTTP/1.1\r\n\r\n\r\n--c--\r\n--b--\r\n", "Content-Type", "multipart/mixed; boundary=b"));
    }

    @Test
    void insertErrors() throws Exception {
        // Each insert fails on one rule: a duplicate key gives 30063, Name absent or null gives
        // 30124, 41 characters against MaxLength 40 give 30126, customer 99 gives 30127, a
        // negative Price gives 30145, and a non-numeric ID gives 30068. The 404 reads confirm that
        // no key 21 row was left behind.
        assertError(400, 30063, post("/writes/Customers", "{\"ID\":1,\"Name\":\"Duplicate\"}"));
        assertError(400, 30124, post("/writes/Customers", "{\"ID\":21,\"City\":\"No name\"}"));
        assertError(400, 30124, post("/writes/Customers", "{\"ID\":21,\"Name\":null}"));
        assertError(400, 30126, post("/writes/Customers", "{\"ID\":21,\"Name\":\"" + "x".repeat(41) + "\"}"));
        assertError(400, 30127, post("/writes/Orders", order(99, "no such customer")));
        assertError(400, 30145, post("/writes/Products", "{\"ProductID\":21,\"Name\":\"Negative\",\"Price\":\"-1\"}"));
        assertError(400, 30068, post("/writes/Customers", "{\"ID\":\"abc\",\"Name\":\"x\"}"));
        assertEquals(404, get("/writes/Customers(21)").status);
        assertEquals(404, get("/writes/Products(21)").status);
        assertEquals("Ann Smith", value("/writes/Customers(1)/Name"));
    }

    @Test
    void changeErrors() throws Exception {
        // The sequence covers a missing entity (404, 30010), a PUT without Name (30124), a change
        // to the key (30004), deleting customer 1 while it has orders (30084), and both deletes
        // that would set OrderDate or the order's CustomerID to null (30146). It also covers a
        // link that already exists (30090) and a MERGE on Purchase without If-Match (412, 30155).
        assertError(404, 30010, send("MERGE", "/writes/Customers(77)", "{\"Name\":\"x\"}", "Content-Type", JSON));
        assertError(400, 30124, send("PUT", "/writes/Customers(2)", "{\"City\":\"No name\"}", "Content-Type", JSON));
        assertError(400, 30004, send("PUT", "/writes/Customers(2)/ID/$value", "99", "Content-Type", "text/plain"));
        assertError(400, 30084, send("DELETE", "/writes/Customers(1)", null));
        assertError(400, 30146, send("DELETE", "/writes/Orders(1)/OrderDate/$value", null));
        assertError(400, 30146, send("DELETE", "/writes/Customers(1)/$links/Orders(1)", null));
        assertError(400, 30090, post("/model/Item(10)/$links/Labels", "{\"uri\":\"Label(1)\"}"));
        assertError(412, 30155, send("MERGE", "/model/Purchase(1)", "{\"Note\":\"x\"}", "Content-Type", JSON));
        // The closing reads show that none of the refused changes altered the sample rows.
        assertEquals("{\"d\":{\"Name\":\"Bob Jones\"}}", get("/writes/Customers(2)/Name?$format=json").body);
        assertEquals("1", value("/writes/Orders(1)/CustomerID"));
        assertEquals("first order", value("/model/Purchase(1)/Note"));
    }
}
