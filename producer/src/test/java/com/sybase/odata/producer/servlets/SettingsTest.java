package com.sybase.odata.producer.servlets;

import static com.sybase.odata.producer.TestServer.basic;
import static com.sybase.odata.producer.TestServer.get;
import static com.sybase.odata.producer.TestServer.send;
import static com.sybase.odata.producer.TestServer.sendTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.TestServer.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

/**
 * The producer settings over HTTP: authentication, ReadOnly, SecureOnly, CSRF tokens,
 * repeatable requests, CORS, content encodings and DataServiceVersion headers.
 */
class SettingsTest {
    private static final String JSON = "application/json";

    /**
     * Builds an absolute plain-HTTP URL, because sendTo takes a full URL rather than a path.
     */
    private static String http(String path) {
        return "http://localhost:" + TestServer.HTTP_PORT + path;
    }

    /**
     * Builds the JSON body of a Customers entity, for example customer(221) gives
     * {"ID":221,"Name":"Test 221",...}, so each test can create and find its own row.
     */
    private static String customer(int id) {
        return "{\"ID\":" + id + ",\"Name\":\"Test " + id + "\",\"City\":\"Kiel\",\"Active\":true}";
    }

    /**
     * Accepts the error code either as an XML code element or as a JSON "code" string, because the
     * reply format follows the request, and reports the body when the check fails.
     */
    private static void assertError(int status, int code, Reply r) {
        assertEquals(status, r.status, r.body);
        assertTrue(r.body.contains("<code>" + code + "</code>") || r.body.contains("\"code\":\"" + code + "\""), r.body);
    }

    @Test
    void authentication() throws Exception {
        assertTrue(get("/csrf/Customers(2)?$format=json").body.contains("\"Name\":\"Bob Jones\""));
        Reply bad = get("/csrf/Customers(2)", "Authorization", basic("DBA", "wrong"));
        // A wrong password gives 401 with code 30075 and a basic challenge for the realm.
        assertError(401, 30075, bad);
        assertEquals("basic realm=\"OData Producer\"", bad.header("WWW-Authenticate"));
        // With no Authorization header at all the request is also refused, so anonymous requests
        // are not let through.
        assertEquals(401, sendTo(http("/csrf/Customers(2)"), "GET", null).status);
        // GUEST may read Customers and Products only.
        String guest = basic("GUEST", "guest");
        // The GUEST service document lists only two sets, and Orders then answers 404 rather than
        // 403, so sets the user may not read look absent.
        assertEquals("{\"d\":{\"EntitySets\":[\"Customers\",\"Products\"]}}", get("/csrf/?$format=json", "Authorization", guest).body);
        assertEquals(404, get("/csrf/Orders", "Authorization", guest).status);
        // Authentication=none logs in with the connection string, whatever the client sends.
        assertTrue(sendTo(http("/none/Customers(2)?$format=json"), "GET", null).body.contains("\"Name\":\"Bob Jones\""));
        // Under Authentication=none, credentials that fail elsewhere are ignored.
        assertEquals(200, get("/none/Customers(2)", "Authorization", basic("DBA", "wrong")).status);
    }

    @Test
    void readOnlyAndSecureOnly() throws Exception {
        assertTrue(get("/ro/Customers(3)?$format=json").body.contains("\"Name\":\"Chen Li\""));
        // ReadOnly refuses writes with 403/30088, and the next two reads show that the POST
        // created nothing and the DELETE removed nothing.
        assertError(403, 30088, send("POST", "/ro/Customers", customer(221), "Content-Type", JSON));
        assertError(403, 30088, send("DELETE", "/ro/Customers(3)", null));
        assertEquals(404, get("/ro/Customers(221)").status);
        assertEquals(200, get("/ro/Customers(3)").status);

        Reply secure = sendTo("https://localhost:" + TestServer.HTTPS_PORT + "/secure/Customers(3)?$format=json", "GET", null,
                "Authorization", basic("DBA", "sql"));
        // The entity uri in the body uses the https scheme and the HTTPS port, so links follow the
        // scheme and port of the request.
        assertTrue(secure.body.contains("\"uri\":\"https://localhost:" + TestServer.HTTPS_PORT + "/secure/Customers(3)\""), secure.body);
        // The same path over plain HTTP answers 404 under SecureOnly.
        assertEquals(404, get("/secure/Customers(3)").status);
    }

    @Test
    void csrfToken() throws Exception {
        // A "Fetch" request returns the token both in the header and as a cookie, and
        // split(";")[0] keeps only name=value, dropping the cookie attributes.
        Reply fetch = get("/csrf/Customers(1)", "X-CSRF-Token", "Fetch");
        String token = fetch.header("X-CSRF-Token");
        String cookie = fetch.header("Set-Cookie").split(";")[0];
        // The cookie name joins a prefix, the user and the user agent, with '/' written as "x2f",
        // so cutting at the first "x2f" leaves the prefix, DBA and the JDK client's agent product.
        assertEquals("sap-XSRF_DBA_Java-http-client", cookie.substring(0, cookie.indexOf("x2f")));
        assertEquals(token, cookie.substring(cookie.indexOf('=') + 1));

        // A write needs both the token header and the matching cookie, and the reply echoes the
        // token.
        Reply ok = send("POST", "/csrf/Customers?$format=json", customer(231), "Content-Type", JSON,
                "X-CSRF-Token", token, "Cookie", cookie);
        assertEquals(201, ok.status, ok.body);
        assertEquals(token, ok.header("X-CSRF-Token"));
        assertTrue(get("/csrf/Customers(231)?$format=json").body.contains("\"Name\":\"Test 231\""));

        // Without the header the reply is 400/30185 and says the token is "required"; without the
        // cookie it is 403/30186.
        Reply none = send("POST", "/csrf/Customers", customer(232), "Content-Type", JSON, "Cookie", cookie);
        assertError(400, 30185, none);
        assertEquals("required", none.header("X-CSRF-Token"));
        assertError(403, 30186, send("POST", "/csrf/Customers", customer(232), "Content-Type", JSON, "X-CSRF-Token", token));
        // replace keeps the cookie name but swaps in a value the server never issued, so header
        // and cookie agree yet the request is refused with 403/30184.
        assertError(403, 30184, send("POST", "/csrf/Customers", customer(232), "Content-Type", JSON,
                "X-CSRF-Token", "Zm9yZ2Vk", "Cookie", cookie.replace(token, "Zm9yZ2Vk")));
        // In a batch each operation fails on its own.
        String batch = "--b\r\nContent-Type: multipart/mixed; boundary=c\r\n\r\n--c\r\nContent-Type: application/http\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nPOST Customers HTTP/1.1\r\nContent-Type: application/json\r\n\r\n"
                + customer(232) + "\r\n--c--\r\n--b--\r\n";
        // The outer batch succeeds with 202 while the inner POST, which carries no token, fails
        // with the "required" reply, and the read below confirms that customer 232 was never
        // created.
        Reply batched = send("POST", "/csrf/$batch", batch, "Content-Type", "multipart/mixed; boundary=b");
        assertEquals(202, batched.status);
        assertTrue(batched.body.contains("HTTP/1.1 400 Bad Request\r\nX-CSRF-Token: required") && batched.body.contains("<code>30185</code>"), batched.body);
        assertEquals(404, get("/csrf/Customers(232)").status);
    }

    /**
     * Returns the repeatability headers as a mutable array: index 3 holds the creation time and
     * index 5 holds the RequestID, which the rules test overwrites. Locale.US keeps the day and
     * month names in English whatever the default locale.
     */
    private static String[] repeat(String requestID) {
        // After a first request to /admin: a request created before the store began is refused.
        String now = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
        return new String[] { "Content-Type", JSON, "RepeatabilityCreation", now, "RequestID", requestID };
    }

    private static int orders() throws Exception {
        // $count answers with plain integer text.
        return Integer.parseInt(get("/admin/Orders/$count").body);
    }

    @Test
    void repeatableRequest() throws Exception {
        int before = orders();
        // The OrderDate uses the escaped \/Date(ms)\/ literal of JSON, and an order is tied to
        // customer 2.
        String order = "{\"CustomerID\":2,\"OrderDate\":\"\\/Date(1704880000000)\\/\",\"Note\":\"repeat\"}";
        String[] headers = repeat("order-241");
        Reply first = send("POST", "/admin/Orders?$format=json", order, headers);
        assertEquals(201, first.status, first.body);
        assertEquals("accepted", first.header("RepeatabilityResult"));
        assertTrue(first.body.contains("\"Note\":\"repeat\""), first.body);
        // Sending the same RequestID and body again replays the stored reply, with the same body
        // and Location, and the count grows by only one, so the second POST is not executed again.
        Reply again = send("POST", "/admin/Orders?$format=json", order, headers);
        assertEquals(201, again.status);
        assertEquals(first.body, again.body);
        assertEquals(first.header("Location"), again.header("Location"));
        assertEquals(before + 1, orders());
    }

    @Test
    void repeatableRequestRules() throws Exception {
        int before = orders();
        // Customer 9 does not exist yet, so this order fails with 400/30127.
        String order = "{\"CustomerID\":9,\"OrderDate\":\"\\/Date(1704880000000)\\/\"}";
        // A failed request is stored too: once customer 9 exists, the repeat still gets the failure.
        String[] headers = repeat("order-9");
        assertError(400, 30127, send("POST", "/admin/Orders", order, headers));
        assertEquals(201, send("POST", "/admin/Customers", customer(9), "Content-Type", JSON).status);
        // Overwriting the RequestID with a quoted, upper-case form still matches the stored
        // failure, so quotes and case are ignored when IDs are matched.
        headers[5] = "'ORDER-9'";
        assertError(400, 30127, send("POST", "/admin/Orders", order, headers));
        // Reusing a known RequestID for a different resource and body gives 400/30180 instead of a
        // replay.
        assertError(400, 30180, send("POST", "/admin/Customers", customer(8), headers));
        // A creation time in the future gives 412/30179, and an unparsable one gives 400/30176.
        assertError(412, 30179, send("POST", "/admin/Orders", order, "RepeatabilityCreation", "Fri, 01 Jan 2100 00:00:00 GMT", "RequestID", "order-9"));
        assertError(400, 30176, send("POST", "/admin/Orders", order, "RepeatabilityCreation", "yesterday", "RequestID", "x"));
        // A valid time without a RequestID gives the same code 30176, but with status 412.
        assertError(412, 30176, send("POST", "/admin/Orders", order, "RepeatabilityCreation", headers[3]));
        assertError(412, 30178, send("POST", "/admin/Orders", order, "RepeatabilityCreation", "Sun, 03 Nov 2024 08:49:37 GMT", "RequestID", "x"));
        // Repeatability headers on $batch are refused with 412/30158, and the /none service
        // refuses them with 400/30182.
        assertError(412, 30158, send("POST", "/admin/$batch", "", "Content-Type", "multipart/mixed; boundary=b", "RepeatabilityCreation", headers[3], "RequestID", "y"));
        assertError(400, 30182, send("POST", "/none/Customers", customer(8), repeat("z")));
        // None of the attempts above added an order, including the repeat of the stored failure.
        assertEquals(before, orders());
    }

    @Test
    void cors() throws Exception {
        Reply simple = get("/cors/Customers(1)?$format=json", "Origin", "http://app.example");
        // A listed origin is echoed back, while an unlisted origin gets no Allow-Origin header.
        assertEquals("http://app.example", simple.header("Access-Control-Allow-Origin"));
        assertTrue(simple.body.contains("\"Name\":\"Ann Smith\""));
        assertNull(get("/cors/Customers(1)", "Origin", "http://other.example").header("Access-Control-Allow-Origin"));

        // In the preflight, Allow-Methods lists the configured GET,POST and Allow-Headers includes
        // the requested X-CSRF-Token.
        Reply pre = sendTo(http("/cors/Customers"), "OPTIONS", null, "Origin", "http://app.example",
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "Content-Type, X-CSRF-Token");
        assertEquals("http://app.example", pre.header("Access-Control-Allow-Origin"));
        assertEquals("GET,POST", pre.header("Access-Control-Allow-Methods"));
        assertTrue(pre.header("Access-Control-Allow-Headers").contains("X-CSRF-Token"), pre.header("Access-Control-Allow-Headers"));
        // A preflight for a method outside the list gets no Allow-Origin header.
        assertNull(sendTo(http("/cors/Customers"), "OPTIONS", null, "Origin", "http://app.example",
                "Access-Control-Request-Method", "DELETE").header("Access-Control-Allow-Origin"));
    }

    @Test
    void contentEncodingAndVersions() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream through try-with-resources writes the gzip trailer before
        // toByteArray, and without it the body would be cut short.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(customer(261).getBytes(StandardCharsets.UTF_8));
        }
        // The request body is gzip, but the client accepts only deflate, so the reply is
        // compressed differently from the request.
        Reply post = sendTo(http("/none/Customers?$format=json"), "POST", zipped.toByteArray(), "Content-Type", JSON,
                "Content-Encoding", "gzip", "Accept-Encoding", "deflate");
        assertEquals(201, post.status, post.body);
        assertEquals("deflate", post.header("Content-Encoding"));
        // The raw reply bytes are inflated with InflaterInputStream, which reads the zlib-wrapped
        // deflate format.
        String created = new String(new InflaterInputStream(new ByteArrayInputStream(post.raw.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(created.contains("\"Name\":\"Test 261\""), created);
        // The client allows version 3.0, but the reply still declares DataServiceVersion 2.0.
        Reply read = get("/none/Customers(261)?$format=json", "Accept-Encoding", "gzip", "MaxDataServiceVersion", "3.0");
        assertEquals("gzip", read.header("Content-Encoding"));
        assertEquals("2.0", read.header("DataServiceVersion"));
        assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(read.raw.body())).readAllBytes(), StandardCharsets.UTF_8)
                .contains("\"City\":\"Kiel\""));

        // identity;q=0 forbids an uncompressed reply without offering any other encoding, which
        // gives 406/30160, and an unsupported "br" request body gives 415/30162.
        assertError(406, 30160, get("/none/Customers(261)", "Accept-Encoding", "identity;q=0"));
        assertError(415, 30162, sendTo(http("/none/Customers"), "POST", zipped.toByteArray(), "Content-Type", JSON, "Content-Encoding", "br"));
        // A DataServiceVersion of 3.0 is refused with 30143, one that cannot be parsed with 30045,
        // and a MaxDataServiceVersion of 1.0 with 30044.
        assertError(400, 30143, get("/none/Customers(261)", "DataServiceVersion", "3.0"));
        assertError(400, 30045, get("/none/Customers(261)", "DataServiceVersion", "two"));
        assertError(400, 30044, get("/none/Customers(261)", "MaxDataServiceVersion", "1.0"));
    }
}
