/*
 * connect splits the URL into a map of lower-cased keys, where the first occurrence of a key wins
 * and a short key beats its long form. Under a lock on OPENED it opens and seeds each H2 database
 * once per JVM, then logs in and returns a Connection proxy. That proxy's Wrap turns
 * prepareStatement into a Script, which translates the SQL with Dialect when it is prepared and
 * records setXxx calls by parameter index. On execute, a Script replays those calls onto fresh H2
 * statements for each step and follows IF steps by their 1/0 result. One Wrap's identity is shared
 * by all Scripts of its connection, and every SQLException passes through sa.
 */
package sap.jdbc4.sqlanywhere;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

/**
 * Stand-in for the SQL Anywhere JDBC driver (sap.jdbc4.sqlanywhere.IDriver) and its database
 * server, over an embedded H2 database. It accepts jdbc:sqlanywhere:uid=U;pwd=P;&lt;connection
 * string&gt; (keys in any case and order): dbn=/DatabaseName= names an in-memory database kept for
 * the life of the JVM, dbf=/DatabaseFile= an H2 file database (path without .db), default dbn=demo.
 * A database new to the JVM is opened once as DBA/sql; a new one gets the catalog (sa-catalog.sql)
 * and the sample (sample.sql). It logs in as uid/pwd (H2 users; H2 upper-cases their names), makes
 * the schema named like the user current, rewrites each statement's dialect (see Dialect) and
 * raises H2's errors with the SQL Anywhere codes SASQLExceptionInterpreter maps. It keeps the key
 * that each connection's last INSERT generated (an identity column's, else 0) for @@IDENTITY. It
 * keeps H2's isolation level (READ COMMITTED), as changing it would commit the open transaction. It
 * does not run SQL procedures or scheduled events, has no connection limit and no server; other keys of the
 * connection string (SecurityToken, ServerName, host ...) are ignored.
 */
public class IDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlanywhere:";
    private static final String SETTINGS = ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final Driver H2 = org.h2.Driver.load();
    private static final Set<String> OPENED = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new IDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> cs = new HashMap<>();
        for (String part : url.substring(PREFIX.length()).split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                cs.putIfAbsent(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
            }
        }
        String uid = first(cs, "uid", "userid", info == null ? null : info.getProperty("user"));
        String pwd = first(cs, "pwd", "password", info == null ? null : info.getProperty("password"));
        String file = first(cs, "dbf", "databasefile", null);
        String h2 = file != null ? "jdbc:h2:file:" + file.replaceFirst("(?i)\\.db$", "")
            : "jdbc:h2:mem:" + first(cs, "dbn", "databasename", "demo");
        try {
            synchronized (OPENED) {
                if (!OPENED.contains(h2)) {
                    open(h2, file == null || !new File(file.replaceFirst("(?i)\\.db$", "") + ".mv.db").exists());
                    OPENED.add(h2);
                }
            }
            Properties login = new Properties();
            login.setProperty("user", uid == null ? "" : uid);
            login.setProperty("password", pwd == null ? "" : pwd);
            Connection c = H2.connect(h2, login);
            try (Statement s = c.createStatement()) {
                s.execute("SET NON_KEYWORDS VALUE");
                s.execute("SET SCHEMA \"" + uid.toUpperCase(Locale.ROOT) + '"');
            } catch (SQLException e) {
                // no schema of the user's name: PUBLIC stays current
            }
            return (Connection) Proxy.newProxyInstance(IDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                new Wrap(c));
        } catch (SQLException e) {
            throw sa(e);
        }
    }

    /** Opens the database as DBA, keeping it open; a new one gets the catalog and the sample. */
    private static void open(String h2, boolean fresh) throws SQLException {
        Properties dba = new Properties();
        dba.setProperty("user", "DBA");
        dba.setProperty("password", "sql");
        try (Connection c = H2.connect(h2 + SETTINGS, dba)) {
            if (fresh) {
                for (String r : new String[] { "/sa-catalog.sql", "/sample.sql" }) {
                    try (Reader in = new InputStreamReader(IDriver.class.getResourceAsStream(r), StandardCharsets.UTF_8)) {
                        RunScript.execute(c, in);
                    } catch (java.io.IOException e) {
                        throw new SQLException(e);
                    }
                }
            }
        }
    }

    private static String first(Map<String, String> cs, String key, String longKey, String dflt) {
        String v = cs.get(key);
        return v != null ? v : cs.getOrDefault(longKey, dflt);
    }

    /** H2's error codes as the SQL Anywhere ones. */
    static SQLException sa(SQLException e) {
        int code;
        switch (e.getErrorCode()) {
        case 23505: // unique index or primary key
            code = e.getMessage().contains("PRIMARY KEY ON") || e.getMessage().contains(".PRIMARY_KEY_") ? -193 : -196;
            break;
        case 23506: // no primary key value for foreign key
            code = -194;
            break;
        case 23503: // primary key is referenced by a foreign key
            code = -198;
            break;
        case 23502:
            code = -195;
            break;
        case 23513:
            code = -209;
            break;
        case 22018: // data conversion
        case 22007:
            code = -157;
            break;
        case 22001: // value too long
            code = -638;
            break;
        case 90087: // no method with that parameter count
        case 7001:
            code = -154;
            break;
        case 90096:
            code = -121;
            break;
        case 28000:
            code = -103;
            break;
        // Codes without a mapping keep H2's own number, unlike the real driver, whose codes come
        // from the SQL Anywhere server.
        default:
            return e;
        }
        return new SQLException(e.getMessage(), e.getSQLState(), code, e);
    }

    private static Object call(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof SQLException ? sa((SQLException) e.getCause()) : e.getCause();
        }
    }

    /** Passes calls on with SQL Anywhere error codes; a connection's prepared statements become Scripts. */
    private static final class Wrap implements InvocationHandler {
        private final Object target;
        /** A connection's @@IDENTITY. */
        private Object identity = 0;

        Wrap(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            if (n.equals("setTransactionIsolation")) {
                return null; // H2 would commit the open transaction; SQL Anywhere changes the level within it
            }
            if (target instanceof Connection && n.equals("prepareStatement")) {
                Script s = new Script(proxy, (Connection) target, (String) a[0]);
                return Proxy.newProxyInstance(IDriver.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, s);
            }
            return call(target, m, a);
        }
    }

    /**
     * A prepared statement: keeps the parameter values, and on execute runs the steps of the
     * translated SQL, each as an H2 prepared statement.
     */
    private static final class Script implements InvocationHandler {
        private final Object conn;
        private final Connection h2;
        private final List<Dialect.Step> steps;
        private final Map<Integer, Object[]> binds = new HashMap<>();
        private final List<Statement> open = new ArrayList<>();
        private Statement last;
        private ResultSet rs;
        private int count = -1;

        Script(Object conn, Connection h2, String sql) throws SQLException {
            this.conn = conn;
            this.h2 = h2;
            this.steps = Dialect.translate(h2, sql);
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            try {
                switch (n) {
                case "execute":
                case "executeQuery":
                    closeAll();
                    run(steps);
                    if (n.equals("executeQuery") && rs == null) {
                        throw new SQLException("The statement returned no result set", "24000", -866);
                    }
                    return n.equals("execute") ? (Object) (rs != null) : getResultSet();
                case "getResultSet":
                    return getResultSet();
                case "getUpdateCount":
                    return rs != null ? -1 : count;
                case "getMoreResults":
                    closeAll();
                    return false;
                case "close":
                    closeAll();
                    return null;
                default:
                }
                if (n.startsWith("set") && a != null) {
                    binds.put((Integer) a[0], new Object[] { m, a });
                    return null;
                }
                if (last != null) {
                    return call(last, m, a);
                }
                Class<?> r = m.getReturnType();
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? sa((SQLException) e.getCause()) : e.getCause();
            } catch (SQLException e) {
                throw sa(e);
            }
        }

        private Object getResultSet() {
            return rs == null ? null : Proxy.newProxyInstance(IDriver.class.getClassLoader(), new Class<?>[] { ResultSet.class }, new Wrap(rs));
        }

        private void run(List<Dialect.Step> script) throws Exception {
            Wrap cw = (Wrap) Proxy.getInvocationHandler(conn);
            for (Dialect.Step s : script) {
                boolean insert = s.sql.regionMatches(true, 0, "INSERT", 0, 6);
                PreparedStatement ps = insert ? h2.prepareStatement(s.sql, Statement.RETURN_GENERATED_KEYS) : h2.prepareStatement(s.sql);
                open.add(ps);
                for (int k = 0; k < s.params.length; k++) {
                    if (s.params[k] == Dialect.IDENTITY) {
                        ps.setObject(k + 1, cw.identity);
                        continue;
                    }
                    Object[] b = binds.get(s.params[k]);
                    if (b == null) {
                        throw new SQLException("No value for parameter " + s.params[k], "07002");
                    }
                    Object[] ba = ((Object[]) b[1]).clone();
                    ba[0] = k + 1;
                    ((Method) b[0]).invoke(ps, ba);
                }
                if (s.then != null) {
                    boolean yes;
                    try (ResultSet r = ps.executeQuery()) {
                        yes = r.next() && r.getInt(1) == 1;
                    }
                    run(yes ? s.then : s.other);
                    continue;
                }
                try {
                    if (ps.execute() && !(s.sql.startsWith("CALL") && ps.getResultSet().getMetaData().getColumnType(1) == Types.NULL)) {
                        rs = ps.getResultSet();
                    } else {
                        count = Math.max(ps.getUpdateCount(), 0); // a procedure without result set gives none
                    }
                    if (insert) {
                        cw.identity = identity(ps);
                    }
                    last = ps;
                } catch (SQLException e) {
                    if (!s.skipDuplicate || e.getErrorCode() != 23505) {
                        throw e;
                    }
                }
            }
        }

        /** The last generated value of an identity column of the INSERT ps ran, else 0. */
        private static Object identity(PreparedStatement ps) throws SQLException {
            Object id = 0;
            try (ResultSet k = ps.getGeneratedKeys()) {
                int col = 0;
                for (int c = 1; c <= k.getMetaData().getColumnCount(); c++) {
                    col = k.getMetaData().isAutoIncrement(c) ? c : col;
                }
                while (col > 0 && k.next()) {
                    id = k.getObject(col);
                }
            }
            return id;
        }

        private void closeAll() throws SQLException {
            for (Statement s : open) {
                s.close();
            }
            open.clear();
            last = null;
            rs = null;
            count = -1;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 17;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
