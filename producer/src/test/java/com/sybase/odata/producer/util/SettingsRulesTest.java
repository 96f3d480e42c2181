/*
 * Builds ProducerConfig objects from Properties that always hold a product and a connection
 * string, then overrides or removes keys, and checks which settings are refused (by
 * ConfigException code) and what the accepted ones yield. CookieManager is then tested on its own:
 * token cookie naming, matching against a cookie jar, keys that differ per instance, concurrent
 * use, expiry, and no token under ReadOnly.
 */
package com.sybase.odata.producer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

/**
 * The rules under the producer settings: ProducerConfig's checks of the security keys, built as
 * ODataServlet builds it, and CookieManager's CSRF tokens.
 */
class SettingsRulesTest {
    private static final ProducerLogger LOG = new ProducerLogger(null);

    /**
     * Reads its arguments as key/value pairs, where a null value removes the key, so
     * config("DbConnectionString", null) drops the default connection string. An odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ProducerConfig config(String... kv) throws ConfigException {
        Properties p = new Properties();
        p.setProperty("DbProduct", "sqlanywhere");
        p.setProperty("DbConnectionString", "dbn=rules");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) {
                p.remove(kv[i]);
            } else {
                p.setProperty(kv[i], kv[i + 1]);
            }
        }
        return new ProducerConfig(LOG, null, p, null);
    }

    private static int refused(String... kv) {
        // Returns the code of the ConfigException and fails the test if the config is accepted.
        return assertThrows(ConfigException.class, () -> config(kv)).getCode();
    }

    @Test
    void settingChecks() throws Exception {
        // Bad values give 50001, a missing connection string gives 50000, and setting Model and
        // ModelString together gives 50053.
        assertEquals(50001, refused("Authentication", "ldap"));
        assertEquals(50001, refused("ReadOnly", "yes"));
        assertEquals(50001, refused("SecureOnly", "1"));
        // A timeout of 1801 is refused, while 1 and 60 are accepted further down.
        assertEquals(50001, refused("CSRFTokenTimeout", "1801"));
        assertEquals(50001, refused("CSRFTokenTimeout", "soon"));
        assertEquals(50001, refused("ODataAdmin", "DBA"));
        assertEquals(50001, refused("ODataAdmin", "DBA:"));
        assertEquals(50001, refused("ODataAdmin", "DBA:sql", "SecurityToken", "t"));
        assertEquals(50001, refused("ODataAdmin", "DBA:sql", "RepeatRequestForDays", "32"));
        assertEquals(50001, refused("AccessControlAllowOrigins", "*", "AccessControlAllowMethods", "GET, GET"));
        assertEquals(50001, refused("AccessControlAllowOrigins", "*", "AccessControlAllowMethods", "GET, TRACE"));
        assertEquals(50001, refused("DbProduct", "oracle"));
        assertEquals(50000, refused("DbConnectionString", null));
        assertEquals(50053, refused("Model", "a.osdl", "ModelString", "service {}"));

        // The methods are trimmed, upper-cased and given as GET before POST, and they default to
        // GET,HEAD.
        assertEquals("GET,POST", config("AccessControlAllowOrigins", "*", "AccessControlAllowMethods", "post , get").getACAllowMethods());
        assertEquals("GET,HEAD", config("AccessControlAllowOrigins", "*").getACAllowMethods());
        // With the origins set to None there is no CORS, and even TRACE in the methods is not
        // checked.
        assertNull(config("AccessControlAllowOrigins", "None", "AccessControlAllowMethods", "TRACE").getACAllowOrigins());
        ProducerConfig token = config("ODataAdmin", "DBA", "SecurityToken", "t");
        // With an admin and a token, RepeatRequestForDays defaults to 2, and the token is appended
        // to the connection string.
        assertEquals(2, token.getRepeatRequestForDays());
        assertEquals("dbn=rules;securitytoken=t", token.getConnectionStringWithToken());
        // Keys that do not apply are not read.
        assertEquals(0, config("RepeatRequestForDays", "99").getRepeatRequestForDays());
        assertNull(config("ReadOnly", "true", "ODataAdmin", "DBA").getODataAdmin());
        assertFalse(config("ReadOnly", "TRUE", "CSRFTokenTimeout", "soon").getIsCSRFTokenEnabled());
        assertFalse(config("Authentication", "none", "CSRFTokenTimeout", "60").getIsCSRFTokenEnabled());
    }

    @Test
    void csrfTokens() throws Exception {
        // A 1-second timeout, and a ServiceRoot with a space that shows how the cookie path is
        // encoded.
        ProducerConfig cfg = config("CSRFTokenTimeout", "1", "ServiceRoot", "/my shop");
        CookieManager manager = new CookieManager(LOG, cfg);
        // Taken before the token is created, this time marks a moment 2.5 s later, by which the
        // 1-second token has surely expired.
        long expiry = System.currentTimeMillis() + 2500;
        Cookie c = manager.createCSRFToken("DBA", "Agent/1.0");
        // The agent's '/' becomes "x2f", the path is percent-encoded, and the max age equals the
        // timeout.
        assertEquals("sap-XSRF_DBA_Agentx2f1.0", c.getName());
        assertEquals("/my%20shop", c.getPath());
        assertEquals(1, c.getMaxAge());
        // The jar holds another name with the right value and the right name with a wrong value,
        // and verification must pick out c.
        Cookie[] jar = { new Cookie("sap-XSRF_DBA_Other", c.getValue()), new Cookie("sap-XSRF_DBA_Agentx2f1.0", "x"), c };
        assertSame(c, manager.verifyCSRFToken(jar, c.getValue(), "Agent/1.0"));
        // A quoted header value and an agent in different case still match, while another agent or
        // a jar with only the wrong value gives null.
        assertSame(c, manager.verifyCSRFToken(jar, "\"" + c.getValue() + "\"", "AGENT/1.0"));
        assertNull(manager.verifyCSRFToken(jar, c.getValue(), "Agent/2.0"));
        assertNull(manager.verifyCSRFToken(new Cookie[] { jar[1] }, c.getValue(), "Agent/1.0"));
        // A token made with another key (another servlet) is forged.
        CookieManager other = new CookieManager(LOG, cfg);
        // A second manager refuses the same token with 30184, so each instance signs with its own
        // key.
        assertEquals(30184, assertThrows(UnresolvedException.class, () -> other.verifyCSRFToken(jar, c.getValue(), "Agent/1.0")).getCode());
        // Requests use the manager at the same time.
        CookieManager shared = new CookieManager(LOG, config("CSRFTokenTimeout", "60"));
        AtomicInteger refusals = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Four threads each create and verify 3000 tokens, and any exception, including a
            // NullPointerException from a null result, counts as a refusal.
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 3000; i++) {
                    try {
                        Cookie mine = shared.createCSRFToken("DBA", "A");
                        shared.verifyCSRFToken(new Cookie[] { mine }, mine.getValue(), "A").getName();
                    } catch (Exception e) {
                        refusals.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(0, refusals.get());
        // Waits until the deadline set above, after which the first token is refused as expired
        // with 30183.
        Thread.sleep(Math.max(0, expiry - System.currentTimeMillis()));
        assertEquals(30183, assertThrows(UnresolvedException.class, () -> manager.verifyCSRFToken(jar, c.getValue(), "Agent/1.0")).getCode());
        // Under ReadOnly no token is made, even with a null agent.
        assertNull(new CookieManager(LOG, config("ReadOnly", "true", "CSRFTokenTimeout", "60")).createCSRFToken("DBA", null));
    }
}
