/*
 * Starts the producer's main class, the embedding host or ConsoleRun in child JVMs, and drives
 * them through HTTP, a raw shutdown socket, standard input or the console window. Each test then
 * checks the child's output file, log, status file or reply codes. start() and end() work as a
 * pair: end() waits for a process that must stop by itself, and if it runs on, kills it and fails
 * with its output. The finally blocks kill the child so that a failed assertion leaves no server
 * holding a port. requestsAreLoggedAtVerbosityThree alone uses the shared TestServer.
 */
package com.sybase.odata.producer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.TestServer.Reply;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting and stopping: the standalone server, its usage text, the model check, the embedded
 * API through the stand-in host (stubs' host.EmbeddingHost), the console window and logging. A
 * start runs in a JVM of its own, since the launcher is a singleton per JVM.
 */
class ServerStartTest {

    /**
     * Taken from the class itself, so the name follows the class if it is renamed.
     */
    private static final String MAIN = SAPSybaseOData.class.getName();
    /**
     * Only a class name; it is loaded in the child JVM from the shared class path.
     */
    private static final String HOST = "host.EmbeddingHost";

    /**
     * A fresh directory for each test; configs, logs, status files, outputs and dumps from the
     * child JVMs all go there.
     */
    @TempDir
    Path dir;

    /** Writes a file of lines into the test's directory. */
    private Path write(String name, String... lines) throws IOException {
        return Files.writeString(dir.resolve(name), String.join("\n", lines) + "\n");
    }

    /**
     * Starts a main in a new JVM, its standard error to a file and its standard output to the given
     * file (or a pipe when null). Dumps go to the test's directory.
     */
    private Process start(boolean headless, String out, String main, String... args) throws IOException {
        // The child uses the same java binary and class path as the test JVM. The headless flag
        // decides whether it can open AWT windows.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=" + headless, "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        // Standard error always goes to "stderr", so a later start in the same test overwrites it.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(dir.resolve("stderr").toFile());
        // Points the child's dumps at the test directory; internalErrorsAreDumped... checks that
        // the dump file's parent is this directory.
        pb.environment().put("SADIAGDIR", dir.toString());
        // When out is null, standard output stays a pipe that the test reads line by line, as
        // embeddingHostDrivesTheServerThroughOpcodes does.
        return (out == null ? pb : pb.redirectOutput(dir.resolve(out).toFile())).start();
    }

    /** Waits for a process that must end by itself; returns its standard output file's text. */
    private String end(Process p, String out) throws Exception {
        // Bounded at 60 s. On timeout the process is killed and its output so far goes into the
        // failure message.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the process went on: " + Files.readString(dir.resolve(out)));
        }
        return Files.readString(dir.resolve(out));
    }

    private static Reply get(int port, String path) throws Exception {
        // Every request carries basic credentials for DBA.
        return TestServer.sendTo("http://localhost:" + port + path, "GET", null, "Authorization", TestServer.basic("DBA", "sql"));
    }

    private static void sendToShutdownListener(int port, String text) throws IOException {
        // Raw TCP, not HTTP. The text is written and the socket is then closed, so the listener
        // sees the whole message and then the end of the stream.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Test
    void standaloneServerServesEachProducerAndStopsOnThePassphrase() throws Exception {
        int http = TestServer.freePort();
        int stop = TestServer.freePort();
        Path log = dir.resolve("server.log");
        Path status = dir.resolve("status");
        // Producer two has PageSize=1, so a read of all its customers is cut after one row and
        // carries a $skiptoken.
        Path config = write("server.conf", "LogFile=" + log, "HTTPPort=" + http, "ShutdownListenerPort=" + stop,
                "DbProduct=sqlanywhere", "Producers=one,two", "one.ServiceRoot=/one", "one.DbConnectionString=dbn=one",
                "two.ServiceRoot=/two/svc", "two.DbConnectionString=dbn=two", "two.PageSize=1");
        Process p = start(true, "out", MAIN, config.toString(), "-hService", "-s" + status);
        try {
            // Nothing is sent until the HTTP port accepts connections.
            TestServer.waitForPort(http);
            // A wrong passphrase comes first. The server must keep serving, as the reads below and
            // the "ignored" log line show.
            sendToShutdownListener(stop, "stop it");
            assertEquals("Ann Smith", get(http, "/one/Customers(1)/Name/$value").body);
            String two = get(http, "/two/svc/Customers?$format=json&$select=ID").body;
            assertTrue(two.contains("/two/svc/Customers(1)") && two.contains("$skiptoken=1"), two);
            // Producer two's root is /two/svc, so the shorter prefix /two matches no producer and
            // gives 404.
            assertEquals(404, get(http, "/two/Customers").status);
            String text = Files.readString(log);
            assertTrue(text.contains("OData Producer version 17.0.10") && text.contains("HTTP listener on port " + http)
                    && text.contains("Invalid request to the shutdown listener ignored."), text);
            // At the default verbosity no REQUEST lines are written; compare
            // requestsAreLoggedAtVerbosityThree.
            assertFalse(text.contains(" REQUEST "), "request lines at the default verbosity 2");
            // The real passphrase: the process must then exit by itself with code 0 and write
            // "Normal" to the status file.
            sendToShutdownListener(stop, "shutdown_sap_sqla_odata");
            end(p, "out");
            assertEquals(0, p.exitValue());
            assertEquals("Normal\n", Files.readString(status));
            assertTrue(Files.readString(log).contains("The server has stopped."));
        } finally {
            // Has no effect after a normal exit; it matters only when an assertion failed while
            // the server was still running.
            p.destroyForcibly();
        }
    }

    @Test
    void ctrlCStopsTheServerAndWritesTheStatus() throws Exception {
        int http = TestServer.freePort();
        Path status = dir.resolve("status");
        Path config = write("server.conf", "HTTPPort=" + http, "ShutdownListenerPort=" + TestServer.freePort(),
                "DbProduct=sqlanywhere", "DbConnectionString=dbn=one");
        Process p = start(true, "out", MAIN, config.toString(), "-hService", "-s" + status);
        TestServer.waitForPort(http);
        // Asks for an ordinary termination rather than a forced one. The server must still write
        // "Normal" to its status file before the JVM ends.
        p.destroy();
        end(p, "out");
        assertEquals("Normal\n", Files.readString(status));
    }

    @Test
    void noArgumentsPrintTheUsage() throws Exception {
        // runJava returns the exit code as text and then the output; with no arguments the usage
        // is printed and the exit code is still 0.
        String[] r = TestServer.runJava(null, MAIN);
        assertEquals("0", r[0]);
        assertTrue(r[1].startsWith("Usage: SAPSybaseOData <config file> [-hService] [-s<status file>]\n"
                + "       SAPSybaseOData -osdl <model file> <dbproduct> <connection string>\n"), r[1]);
    }

    @Test
    void modelCheckReportsNothingForAGoodModelAndEachErrorOfABadOne() throws Exception {
        String model = TestServer.MODEL;
        // %s is filled in later with the temp file's path, which is random and appears in each
        // message.
        String error = "E. Error in model file %s: ";
        String unknown = ", which the database does not have.";
        String[][] cases = { { model, "" },
            { model.replace("keys (\"TagID\");", "keys \"TagID\";"), error + "Line 8, column 32: syntax error at TagID." },
            { model.replace("\"DBA\".\"Tags\"", "\"DBA\".\"Tagz\""), error + "The model names DBA.Tagz" + unknown },
            { model.replace("keys (\"TagID\")", "keys (\"TagNo\")"), error + "The model names DBA.Tags.TagNo" + unknown } };
        for (String[] c : cases) {
            Path file = Files.writeString(Files.createTempFile(dir, "model", ".osdl"), c[0]);
            // The model check exits with 0 even when it reports errors; each error is one line
            // with an "E. " prefix.
            String[] r = TestServer.runJava(null, MAIN, "-osdl", file.toString(), "sqlanywhere", "uid=DBA;pwd=sql;dbn=osdl");
            assertEquals("0", r[0]);
            assertEquals(c[1].isEmpty() ? "" : String.format(c[1], file) + "\n", r[1]);
        }
    }

    @Test
    void embeddingHostDrivesTheServerThroughOpcodes() throws Exception {
        int http = TestServer.freePort();
        Path log = dir.resolve("embedded.log");
        Path config = write("embedded.conf", "HTTPPort=" + http, "QuietConsole=true", "LogFile=" + log);
        // Standard output stays a pipe: the host reads one opcode per line from standard input and
        // answers each with one line.
        Process p = start(true, null, HOST, config.toString());
        try (Writer in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // The checks below are keyed by index into this array, so inserting or reordering
            // opcodes shifts which state each check sees.
            String[] opcodes = { "3000", "3006", "3007",
                "3002 Name=emb\\nServiceRoot=/emb\\nDbProduct=sqlanywhere\\nDbConnectionString=dbn=embedded"
                    + "\\nConnectionPoolMaximum=10",
                "3008 Name=emb\\nPageSize=1\\nConnectionAuthExpiry=10", "3004 Name=emb\\nSecurityToken=t1", "3008 Name=emb\\nReadOnly=true",
                "3003 Name=emb", "3005", "3001" };
            String[] replies = new String[opcodes.length];
            String url = "/emb/Customers?$format=json&$select=ID";
            for (int i = 0; i < opcodes.length; i++) {
                in.write(opcodes[i] + "\n");
                in.flush();
                // readLine blocks until the reply arrives, so each check runs only after the host
                // has acted on its opcode.
                replies[i] = out.readLine();
                // Producer emb has just been added with no PageSize, so the whole set comes back
                // without a $skiptoken.
                if (i == 3) {
                    assertFalse(get(http, url).body.contains("$skiptoken"));
                } else if (i == 4) {
                    assertTrue(get(http, url).body.contains("$skiptoken=1"));
                    // the expiry in force is compared, not the pool maximum
                    assertTrue(Files.readString(log).contains(" emb:   ConnectionAuthExpiry = 10\n"));
                } else if (i == 6) {
                    assertEquals(403, TestServer.sendTo("http://localhost:" + http + "/emb/Customers(3)", "DELETE", null,
                            "Authorization", TestServer.basic("DBA", "sql")).status);
                } else if (i == 7) {
                    assertEquals(404, get(http, url).status);
                } else if (i == 8) {
                    // the listener closes within moments of the reply
                    boolean refused = false;
                    for (int t = 0; t < 100 && !refused; t++) {
                        try (Socket s = new Socket("127.0.0.1", http)) {
                            Thread.sleep(20);
                        } catch (IOException e) {
                            refused = true;
                        }
                    }
                    assertTrue(refused, "new connections are refused after STOP_CONNECTIONS");
                }
            }
            // The first reply carries the API version, the second the HTTP port, and every other
            // reply is "0 " with empty text.
            assertEquals(List.of("0 APIVersion=1", "0 " + http, "0 ", "0 ", "0 ", "0 ", "0 ", "0 ", "0 ", "0 "), List.of(replies));
            // Closing standard input ends the host's input, and the host must then exit within 30
            // s.
            in.close();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    void closingTheConsoleWindowStopsTheServer() throws Exception {
        // Skipped where there is no display, because the window can only open in a non-headless
        // JVM.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        int http = TestServer.freePort();
        Path status = dir.resolve("status");
        Path config = write("console.conf", "HTTPPort=" + http, "ShutdownListenerPort=" + TestServer.freePort(),
                "DbProduct=sqlanywhere", "DbConnectionString=dbn=console");
        // ConsoleRun calls main without -hService, so the window opens; its output is the window's
        // title followed by the window's text.
        String out = end(start(false, "out", ConsoleRun.class.getName(), config.toString(), "-s" + status), "out");
        assertTrue(out.startsWith("OData Producer\n") && out.contains("OData Producer version 17.0.10")
                && out.contains("HTTP listener on port " + http), out);
        assertEquals("Normal\n", Files.readString(status));
    }

    @Test
    void requestsAreLoggedAtVerbosityThree() throws Exception {
        // Goes to the shared TestServer; its log must hold both the REQUEST line and the access
        // line for this read.
        Reply r = TestServer.get("/reads/Customers(2)/Name/$value");
        // The access line ends with the status and the byte count of the body, so it is built from
        // the raw body's length.
        String line = "\"GET /reads/Customers(2)/Name/$value HTTP/1.1\" 200 " + r.raw.body().length + "\n";
        // The log can be written after the reply arrives, so it is polled for up to 50 × 100 ms.
        for (int i = 0; i < 50 && !TestServer.log().contains(line); i++) {
            Thread.sleep(100);
        }
        String log = TestServer.log();
        assertTrue(log.contains(" REQUEST reads: Request: GET http://localhost:" + TestServer.HTTP_PORT
                + "/reads/Customers(2)/Name/$value\n") && log.contains(line), log);
    }

    @Test
    void wrongArgumentsPrintTheUsageAndABadConfigGoesToTheStatusFile() throws Exception {
        // The cases are an unknown option, -hService given twice, two config files, and -osdl
        // without a connection string.
        String[][] wrong = { { "-x", "-hService" }, { "a.conf", "-hService", "-hService" }, { "a.conf", "b.conf" },
            { "-osdl", "m.osdl", "sqlanywhere" } };
        for (int i = 0; i < wrong.length; i++) {
            // the first has a display when there is one: -hService keeps the usage out of a dialog
            String out = end(start(i > 0, "usage" + i, MAIN, wrong[i]), "usage" + i);
            assertTrue(out.startsWith("Usage: SAPSybaseOData"), String.join(" ", wrong[i]) + ": " + out);
        }
        // Each invalid setting stops startup, and the message goes to the status file as its only
        // line.
        String[][] bad = { { "LogVerbosity=5", "Invalid value for LogVerbosity: 5" },
            { "Producers=a,b-c", "Invalid value for Producers: b-c" } };
        for (String[] c : bad) {
            Path status = dir.resolve("status");
            Path config = write("bad.conf", c[0], "HTTPPort=" + TestServer.freePort(),
                    "ShutdownListenerPort=" + TestServer.freePort(), "DbProduct=sqlanywhere", "DbConnectionString=dbn=bad");
            end(start(true, "out", MAIN, config.toString(), "-hService", "-s" + status), "out");
            assertEquals(c[1] + "\n", Files.readString(status));
        }
        // A config file that does not exist is reported in the status file with its path.
        Path status = dir.resolve("missing");
        end(start(true, "out", MAIN, dir.resolve("none.conf").toString(), "-hService", "-s" + status), "out");
        assertEquals("Cannot read file " + dir.resolve("none.conf") + ".\n", Files.readString(status));
    }

    @Test
    void opcodesAreValidated() throws Exception {
        Path config = write("rules.conf", "HTTPPort=" + TestServer.freePort(), "QuietConsole=true");
        // Fields inside one opcode are separated by the two characters backslash and n, so each
        // request stays on one input line.
        String start = "3002 DbProduct=sqlanywhere\\nDbConnectionString=dbn=rules\\n";
        // All opcodes are written to standard input at once. The reply lines come back in the same
        // order, one per opcode.
        String[] r = TestServer.runJava(String.join("\n", "3000", start + "Name=emb\\nServiceRoot=/emb",
                start + "Name=root\\nServiceRoot=/", start + "Name=inner\\nServiceRoot=/emb/in",
                start + "Name=emb\\nServiceRoot=/other", start + "Name=bad-name\\nServiceRoot=/x",
                start + "Name=x\\nServiceRoot=x", start + "Name=x\\nServiceRoot=/x\\nModelString=oops",
                "3002 Name=x\\nServiceRoot=/x", "3003 Name", "3003 Foo=1",
                "3003 Name=nope", "3008 PageSize=1", "3008 Name=nope\\nPageSize=1", "3008 Name=emb\\nPageSize=0",
                "9999", "3001", start + "Name=late\\nServiceRoot=/late") + "\n", HOST, config.toString());
        List<String> rc = new ArrayList<String>();
        for (String line : r[1].split("\n")) {
            // The return code is the text before the first space of each reply line.
            rc.add(line.substring(0, line.indexOf(' ')));
        }
        // There is one code per opcode, in order. For example, emb again with a new root gives -1,
        // a bad name gives 4, an unknown opcode 2, and a 3002 after 3001 gives 1.
        assertEquals(List.of("0", "0", "3", "3", "-1", "4", "3", "3", "3", "4", "3", "4", "4", "4", "-1", "2", "0", "1"), rc, r[1]);
        assertTrue(r[1].contains("\n4 Invalid value for Name: bad-name\n") && r[1].contains("\n2 Unknown opcode 9999.\n")
                && r[1].contains("\n-1 HTTP/1.1 ") && r[1].contains("\"value\":\"Request failed: Invalid value for PageSize: 0\""), r[1]);
    }

    @Test
    void internalErrorsAreDumpedAndLoggedWithRequestDetailsAtVerbosityFour() throws Exception {
        int http = TestServer.freePort();
        Path log = dir.resolve("debug.log");
        // At verbosity 4 an internal error is also dumped to a file and logged with its request
        // details.
        Path config = write("debug.conf", "LogFile=" + log, "LogVerbosity=4", "HTTPPort=" + http,
                "ShutdownListenerPort=" + TestServer.freePort(), "DbProduct=sqlanywhere", "DbConnectionString=dbn=debug");
        Process p = start(true, "out", MAIN, config.toString(), "-hService");
        try {
            TestServer.waitForPort(http);
            // The filter "ID div 0 eq 1" divides by zero in the database; the reply is 500 with
            // error code 30000.
            Reply r = get(http, "/odata/Customers?$filter=ID%20div%200%20eq%201");
            assertEquals(500, r.status);
            assertTrue(r.body.contains("<code>30000</code>"), r.body);
            String text = "";
            // Polls the log for the access line with status 500, for up to 50 × 100 ms.
            for (int i = 0; i < 50 && !text.contains("\" 500 "); i++) {
                Thread.sleep(100);
                text = Files.readString(log);
            }
            Matcher dump = Pattern.compile("ERROR Details of the error were written to (.*)\\.\n").matcher(text);
            assertTrue(dump.find(), text);
            // The dump lands in the test directory because start() points SADIAGDIR there.
            assertEquals(dir.toFile(), new File(dump.group(1)).getParentFile());
            assertTrue(Files.readString(Path.of(dump.group(1))).contains("at com.sybase.odata.producer."));
            // The access line holds the body length, a dash, and the java.net.http client's
            // user-agent.
            assertTrue(text.contains(" HTTP/1.1\" 500 " + r.raw.body().length + " \"-\" \"Java-http-client/"), text);
        } finally {
            p.destroyForcibly();
        }
    }
}
