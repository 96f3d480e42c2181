/*
 * Formats producer messages by id and writes them, prefixed with the producer name, to one shared
 * JUL logger. That logger's level is the global verbosity, so setVerbosity affects every instance
 * at once. Each instance also holds a synchronized pool of loggers with its own name; request
 * handling borrows them with nextLogger and hands them back with returnLogger. Messages are
 * formatted only after the level check passes, so suppressed ones cost no bundle lookup.
 */
package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.ODataException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the producer's messages to the JUL logger {@link Constants#LOGGER_NAME}. A producer's
 * logger prefixes its records with the producer name and keeps a small pool of loggers for
 * requests.
 */
public class ProducerLogger {
    /** The JUL logger behind every ProducerLogger. */
    private static final Logger LOG = Logger.getLogger(Constants.LOGGER_NAME);

    /** The server's logger, with no producer name. */
    private static final ProducerLogger MAIN = new ProducerLogger(null);

    static {
        // Runs after LOG and MAIN are initialised. A level already set on the logger is kept; only
        // an unset level defaults to INFO.
        if (LOG.getLevel() == null) {
            LOG.setLevel(Verbosity.INFO.getLevel());
        }
    }

    /** The record prefix, empty for the server. */
    private final String prefix;

    /** The producer name, or null. */
    private final String name;

    /** Loggers returned by requests. */
    private final Deque<ProducerLogger> pool = new ArrayDeque<>();

    /**
     * @param producerName the producer name, or null
     */
    public ProducerLogger(String producerName) {
        name = producerName;
        // A null or empty name gives no prefix; "Sales" gives "Sales: " before every record.
        prefix = producerName == null || producerName.isEmpty() ? "" : producerName + ": ";
    }

    /** @return the server's logger */
    public static ProducerLogger getMain() {
        return MAIN;
    }

    /** @return whether records of the verbosity are logged */
    public static boolean isLoggable(Verbosity v) {
        return LOG.isLoggable(v.getLevel());
    }

    /** Sets the verbosity of all producer logging. */
    public static void setVerbosity(Verbosity v) {
        LOG.setLevel(v.getLevel());
    }

    /** @return a logger of the pool, or a new one when the pool is empty */
    public ProducerLogger nextLogger() {
        synchronized (pool) {
            ProducerLogger l = pool.poll();
            // A new logger carries this one's name, so it writes with the same prefix, but it has
            // its own separate pool.
            return l != null ? l : new ProducerLogger(name);
        }
    }

    /** Returns a logger got from {@link #nextLogger()} to the pool. */
    public void returnLogger(ProducerLogger l) {
        synchronized (pool) {
            // The pool is capped at Constants.LOGGER_POOL_SIZE. Extra loggers and null are simply
            // dropped.
            if (l != null && pool.size() < Constants.LOGGER_POOL_SIZE) {
                pool.push(l);
            }
        }
    }

    public void error(int id, Object... args) {
        log(Verbosity.ERROR, id, args);
    }

    /** Logs the message of the exception as an error; of an ODataException, its internal message (its dump). */
    public void error(Throwable t) {
        if (LOG.isLoggable(Level.SEVERE)) {
            // When the exception has no message, its toString, which is the class name, is logged
            // instead.
            String m = t instanceof ODataException ? ((ODataException) t).getInternalMessage() : t.getMessage();
            LOG.log(Level.SEVERE, prefix + (m != null ? m : t.toString()));
        }
    }

    public void warning(int id, Object... args) {
        log(Verbosity.WARNING, id, args);
    }

    public void info(int id, Object... args) {
        log(Verbosity.INFO, id, args);
    }

    public void request(int id, Object... args) {
        log(Verbosity.REQUEST, id, args);
    }

    /** Logs a request log line. */
    public void request(String line) {
        if (isLoggable(Verbosity.REQUEST)) {
            LOG.log(Verbosity.REQUEST.getLevel(), prefix + line);
        }
    }

    public void debug(int id, Object... args) {
        log(Verbosity.DEBUG, id, args);
    }

    /** Logs the exception with its stack trace at DEBUG. */
    public void debug(Throwable t) {
        if (isLoggable(Verbosity.DEBUG)) {
            // The throwable is passed as the record's thrown value, so handlers print its stack
            // trace after the prefixed toString.
            LOG.log(Verbosity.DEBUG.getLevel(), prefix + t, t);
        }
    }

    private void log(Verbosity v, int id, Object[] args) {
        if (isLoggable(v)) {
            LOG.log(v.getLevel(), prefix + ProducerMessage.message(id, args));
        }
    }
}
