/*
 * Maps each verbosity to the JUL level used both to log and to filter its records.
 */
package com.sybase.odata.producer.util;

import java.util.logging.Level;

/**
 * The logging verbosities, each with the JUL level its records carry. ERROR is always logged;
 * otherwise WARNING &lt; INFO &lt; REQUEST &lt; DEBUG.
 */
public enum Verbosity {
    ERROR(Level.SEVERE), WARNING(Level.WARNING), INFO(Level.INFO), REQUEST(new RequestLevel()), DEBUG(Level.FINE);

    private final Level level;

    Verbosity(Level level) {
        this.level = level;
    }

    /** @return the JUL level of this verbosity */
    public Level getLevel() {
        return level;
    }

    /** The level of request log lines, between INFO and FINE. */
    private static final class RequestLevel extends Level {
        private static final long serialVersionUID = 1L;

        RequestLevel() {
            // 750 lies between JUL INFO (800) and FINE (500). A logger set to REQUEST passes INFO
            // and REQUEST records but not DEBUG; a logger set to INFO drops REQUEST records.
            super("REQUEST", 750);
        }
    }
}
