/*
 * Checks a producer whose database product is iq, end to end over HTTP, through the static get and
 * send helpers, which return a Reply with status, body and headers. One test runs a chain of steps
 * on customer key 7, and each step reads back what the one before it left: metadata, then a
 * filtered and ordered page followed by its next link, then an insert, a duplicate insert, a merge
 * and a delete. The other test compares the entity sets and string lengths that the catalog yields
 * for the default caller with those it yields for a GUEST caller. The helper all is the shared
 * regex extractor for both tests.
 */
package com.sybase.odata.producer.database.iq;

import static com.sybase.odata.producer.TestServer.basic;
import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.TestServer.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A producer with DbProduct=iq (/iq, PageSize=2) on the sample database, over HTTP. */
class IQProducerTest {
    private static final String JSON = "application/json";

    /**
     * Returns group 1 of every non-overlapping match, in match order, so the regex must have at
     * least one capturing group or group(1) throws. An empty list means nothing matched.
     */
    private static List<String> all(String regex, String body) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(body);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    void iqProducerReadsAndWrites() throws Exception {
        Reply md = get("/iq/$metadata");
        assertEquals(200, md.status);
        assertTrue(md.body.contains("<EntityType Name=\"OrderItems\"><Key><PropertyRef Name=\"OrderID\"></PropertyRef>"
                + "<PropertyRef Name=\"LineNo\"></PropertyRef></Key>"), md.body);

        // Three products cost more than 9. Sorted by price descending, with PageSize=2, the first
        // page holds only 12 and 11 plus a next link, and product 10 comes on the page after it.
        Reply page = get("/iq/Products?$filter=Price%20gt%209&$orderby=Price%20desc&$format=json");
        assertEquals(List.of("12", "11"), all("\"ProductID\":(\\d+)", page.body), page.body);
        // The capture drops the scheme and host and keeps the path and query, so get can replay
        // the link against the test server. Exactly one match shows that a second page exists.
        List<String> next = all("\"__next\":\"http://[^/]+([^\"]+)\"", page.body);
        assertEquals(1, next.size(), page.body);
        Reply rest = get(next.get(0));
        assertEquals(List.of("10"), all("\"ProductID\":(\\d+)", rest.body), rest.body);
        assertFalse(rest.body.contains("__next"), rest.body);

        String eve = "{\"ID\":7,\"Name\":\"Eve\",\"City\":\"Oslo\",\"Active\":true}";
        Reply ins = send("POST", "/iq/Customers", eve, "Content-Type", JSON, "Accept", JSON);
        assertEquals(201, ins.status, ins.body);
        assertTrue(ins.header("Location").endsWith("/iq/Customers(7)"));
        // A duplicate key comes as 40018 on iq, which PostHandler maps to 30063 there.
        Reply dup = send("POST", "/iq/Customers", eve, "Content-Type", JSON, "Accept", JSON);
        assertEquals(400, dup.status);
        assertTrue(dup.body.contains("\"code\":\"30063\""), dup.body);

        // Only City is sent, and the following read still shows Name as Eve, so MERGE leaves
        // unsent properties as they were.
        assertEquals(204, send("MERGE", "/iq/Customers(7)", "{\"City\":\"Rome\"}", "Content-Type", JSON).status);
        assertTrue(get("/iq/Customers(7)?$format=json").body.contains("\"Name\":\"Eve\",\"City\":\"Rome\""));
        assertEquals(204, send("DELETE", "/iq/Customers(7)", null).status);
        // Reading the deleted key again must give 404 with the not-found code 30010, the same code
        // ReadsTest expects for an unknown key.
        Reply gone = get("/iq/Customers(7)?$format=json");
        assertEquals(404, gone.status);
        assertTrue(gone.body.contains("\"code\":\"30010\""), gone.body);
    }

    /**
     * The iq catalog query: a DBA gets every table, others (its ELSE branch) only what they may
     * select; long types get the largest MaxLength.
     */
    @Test
    void catalogQueryBranches() throws Exception {
        String dba = get("/iq/$metadata").body;
        // The first request carries no Authorization header, the second sends GUEST credentials by
        // basic auth, so the two metadata documents differ only by the caller's rights.
        String guest = get("/iq/$metadata", "Authorization", basic("GUEST", "guest")).body;
        assertEquals(List.of("Customers", "OrderItems", "Orders", "Products", "ProductTags", "Tags"),
                all("<EntitySet Name=\"(\\w+)\"", dba));
        assertEquals(List.of("Customers", "Products"), all("<EntitySet Name=\"(\\w+)\"", guest));
        // 2147483647 is Integer.MAX_VALUE, the MaxLength a long type receives, while City keeps
        // its declared length of 40.
        assertTrue(dba.contains("<Property Name=\"Note\" Type=\"Edm.String\" Nullable=\"true\" MaxLength=\"2147483647\">"));
        assertTrue(guest.contains("<Property Name=\"City\" Type=\"Edm.String\" Nullable=\"true\" MaxLength=\"40\">"));
    }
}
