/*
 * Pools physical connections in idle lists keyed by URL and hands each out wrapped in a dynamic
 * proxy whose handler is a Handle. The proxy intercepts close to roll back and return the
 * connection through release. It also answers isClosed, equals and hashCode itself and passes
 * every other call to the physical connection. The idle lists and their total count are guarded by
 * the instance monitor, while opening and rolling back connections run outside it.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Hands out JDBC connections with autoCommit off, pooled per connection URL (the URL carries the
 * user). close() on a handed-out connection rolls back what was not committed and returns it to
 * the pool; at most the pool maximum of idle connections is kept, and a pooled connection is not
 * reused once it is older than the authentication expiry, so that a login is checked again.
 */
public class JDBCSource {
    private final IJDBCHelper helper;
    /**
     * The most recently released handles sit at the front of each list, so they are reused first.
     * idleCount is the total over all URLs and is compared with maxConnections.
     */
    private final Map<String, LinkedList<Handle>> idle = new HashMap<String, LinkedList<Handle>>();
    private int idleCount;
    private int maxConnections;
    private long authExpiryMillis;
    private boolean shutDown;

    /**
     * @param maxConnections the pool maximum; 0 takes the helper's default from the first connection
     * @param authExpiry seconds a connection's login stays valid in the pool
     */
    JDBCSource(IJDBCHelper helper, int maxConnections, int authExpiry) {
        this.helper = helper;
        this.maxConnections = maxConnections;
        this.authExpiryMillis = authExpiry * 1000L;
    }

    public Connection getConnection(String url) throws SQLException {
        synchronized (this) {
            LinkedList<Handle> list = idle.get(url);
            // Expired handles found at the front are closed and dropped until a fresh one turns up
            // or the list is empty. For example, with a 60 s expiry, a handle created 61 s ago is
            // closed here.
            while (list != null && !list.isEmpty()) {
                Handle h = list.removeFirst();
                idleCount--;
                if (System.currentTimeMillis() - h.created < authExpiryMillis) {
                    // Reopening returns the same proxy, so the handle and its creation time are
                    // reused. The expiry counts from when the physical connection was opened, not
                    // from its last release.
                    h.closed = false;
                    return h.proxy;
                }
                closeQuietly(h.physical);
            }
        }
        // The new physical connection is opened outside the lock, so other threads can use the
        // pool during the login.
        Connection c = DriverManager.getConnection(url);
        try {
            c.setAutoCommit(false);
            synchronized (this) {
                // With a configured maximum of 0, the first connection asks the helper for the
                // server default. The commit ends any transaction that query opened, since
                // autoCommit is already off.
                if (maxConnections == 0) {
                    maxConnections = helper.getMaxConnectionPoolSize(c);
                    c.commit();
                }
            }
        } catch (SQLException e) {
            closeQuietly(c);
            throw e;
        }
        return new Handle(url, c).proxy;
    }

    /**
     * Drops a connection of this source that can no longer be used instead of returning it to the
     * pool. Null is ignored.
     */
    public void abandonConnection(Connection conn) {
        if (conn != null) {
            // The cast requires conn to be a proxy from a JDBCSource. Marking it closed first
            // makes a later close on the proxy do nothing instead of pooling a dead connection.
            Handle h = (Handle) Proxy.getInvocationHandler(conn);
            h.closed = true;
            closeQuietly(h.physical);
        }
    }

    /**
     * Sets the pool maximum, at most the database server's connection limit.
     */
    public synchronized void setMaxConnections(int max, int dbMaxConnections) {
        // For example, max 50 with a server limit of 20 gives 20, while a limit of 0 or less keeps
        // 50. Surplus idle connections are closed from the back of each list, where the oldest
        // releases sit.
        maxConnections = dbMaxConnections > 0 ? Math.min(max, dbMaxConnections) : max;
        for (LinkedList<Handle> list : idle.values()) {
            while (idleCount > maxConnections && !list.isEmpty()) {
                closeQuietly(list.removeLast().physical);
                idleCount--;
            }
        }
    }

    /** Sets the seconds a pooled connection's login stays valid. */
    public synchronized void setConnectionAuthExpiry(int authExpiry) {
        authExpiryMillis = authExpiry * 1000L;
    }

    /** Closes the pooled connections; connections returned later are closed, not pooled. */
    public void close() throws SQLException {
        // Only the first close failure is rethrown, and only after every pooled connection was
        // tried and the pool emptied.
        SQLException first = null;
        synchronized (this) {
            shutDown = true;
            for (LinkedList<Handle> list : idle.values()) {
                for (Handle h : list) {
                    try {
                        h.physical.close();
                    } catch (SQLException e) {
                        first = first == null ? e : first;
                    }
                }
            }
            idle.clear();
            idleCount = 0;
        }
        if (first != null) {
            throw first;
        }
    }

    /**
     * Runs a query and returns the first column of its first row, or null if there is no row.
     */
    public String execString(Connection conn, String sql, Iterator<DBValue<?>> params) throws SQLException {
        PreparedStatement ps = Fortify.checkedPrepareStatement(conn, sql);
        try {
            bindParameters(ps, params);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            ps.close();
        }
    }

    /**
     * Runs a statement or script that returns no rows the caller needs.
     *
     * @param params may be null
     */
    public void execStatement(Connection conn, String sql, Iterator<DBValue<?>> params, ProducerLogger logger)
            throws SQLException {
        PreparedStatement ps = Fortify.checkedPrepareStatement(conn, sql);
        try {
            bindParameters(ps, params);
            ps.execute();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds the values to the parameters 1, 2, ... in order. Null values bind SQL NULL of the
     * value's type; other values are bound as they are, so they must be JDBC types.
     *
     * @param params may be null
     */
    public void bindParameters(PreparedStatement ps, Iterator<DBValue<?>> params) throws SQLException {
        for (int i = 1; params != null && params.hasNext(); i++) {
            DBValue<?> v = params.next();
            if (v.getValue() == null) {
                // setNull needs the SQL type code, which is why DBValue carries its DBType even
                // for null values.
                ps.setNull(i, v.getDBType().getSQLType());
            } else if (v.getValue() instanceof byte[]) {
                ps.setBytes(i, (byte[]) v.getValue());
            } else {
                ps.setObject(i, v.getValue());
            }
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already unusable
        }
    }

    /** Rolls back and pools a connection its user closed. */
    private void release(Handle h) {
        try {
            // A connection that cannot roll back is closed rather than pooled.
            h.physical.rollback();
        } catch (SQLException e) {
            closeQuietly(h.physical);
            return;
        }
        synchronized (this) {
            // After close, or once the idle limit is reached, the connection is closed; for
            // example, with maxConnections 10 and idleCount 10 it is dropped.
            if (!shutDown && idleCount < maxConnections) {
                LinkedList<Handle> list = idle.get(h.url);
                if (list == null) {
                    idle.put(h.url, list = new LinkedList<Handle>());
                }
                list.addFirst(h);
                idleCount++;
                return;
            }
        }
        closeQuietly(h.physical);
    }

    /**
     * The pooled connection behind a handed-out proxy; close() releases it to the pool.
     */
    private class Handle implements InvocationHandler {
        final String url;
        final Connection physical;
        /**
         * Set once, when the physical connection is opened; getConnection measures the
         * authentication expiry from it.
         */
        final long created = System.currentTimeMillis();
        final Connection proxy;
        /**
         * volatile because the handler and abandonConnection read and write it without the pool
         * lock.
         */
        volatile boolean closed;

        Handle(String url, Connection physical) {
            this.url = url;
            this.physical = physical;
            this.proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, this);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
            case "close":
                // Only the first close releases the handle, so closing a proxy twice cannot put it
                // in the pool twice.
                if (!closed) {
                    closed = true;
                    release(this);
                }
                return null;
            case "isClosed":
                return closed || physical.isClosed();
            case "equals":
                // Proxy identity stands for equality, so these calls never compare or hash the
                // physical connection.
                return p == args[0];
            case "hashCode":
                return System.identityHashCode(p);
            default:
                // Any other call on a released proxy fails, so a caller still holding it cannot
                // use a connection another caller may now own.
                if (closed) {
                    throw new SQLException("Connection is closed");
                }
                try {
                    return m.invoke(physical, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the driver's own exception.
                    throw e.getCause();
                }
            }
        }
    }
}
