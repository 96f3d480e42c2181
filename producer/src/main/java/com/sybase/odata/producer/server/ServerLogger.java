/*
 * Bridges Jetty's logging onto one JUL logger and manages that logger's handlers. Every Jetty
 * logger name maps to this single object. Each message has its {} placeholders filled and is
 * logged at the Verbosity level chosen for its kind. Handlers must be added through addHandler so
 * that they get the shared formatter and the current level; setVerbosity later updates all of
 * them.
 */
package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.Verbosity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jetty.util.log.Logger;

/**
 * Jetty's logger, writing to the producer's JUL logger {@link Constants#LOGGER_NAME}; also owns
 * the handlers of that logger (console, window, log file), their level and their line format.
 * Jetty's warnings are logged as WARNING, its other messages as DEBUG.
 */
class ServerLogger implements Logger {

  /** The JUL logger shared with ProducerLogger. */
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Constants.LOGGER_NAME);

  /** One line per record: time, verbosity, text, then any stack trace. */
  private static final Formatter FORMATTER = new Formatter() {
    @Override
    public String format(LogRecord r) {
      String level = r.getLevel().getName();
      // Levels are compared by identity. When a Verbosity constant owns the record's level, its
      // name replaces the JUL name, and the last matching constant wins.
      for (Verbosity v : Verbosity.values()) {
        if (v.getLevel() == r.getLevel()) {
          level = v.name();
        }
      }
      // The date and the time to the second come from the record's timestamp.
      StringBuilder sb = new StringBuilder(String.format("%1$tF %1$tT", r.getMillis()));
      sb.append(' ').append(level).append(' ').append(formatMessage(r)).append(Constants.NEWLINE);
      if (r.getThrown() != null) {
        StringWriter sw = new StringWriter();
        // The stack trace follows on the lines after the message.
        r.getThrown().printStackTrace(new PrintWriter(sw));
        sb.append(sw);
      }
      return sb.toString();
    }
  };

  /** The level given to the handlers. */
  private Level level = Verbosity.INFO.getLevel();

  /** Whether Jetty's debug messages are logged. */
  private boolean debugEnabled;

  public ServerLogger() {
    // Records then reach only the handlers added here, and are not also printed by the root
    // logger's handlers.
    LOG.setUseParentHandlers(false);
  }

  /** Adds a handler, with the current level and the line format. */
  public void addHandler(Handler handler) {
    handler.setLevel(level);
    handler.setFormatter(FORMATTER);
    LOG.addHandler(handler);
  }

  /** Sets the level of the handlers added so far and of those added later. */
  public void setVerbosity(Verbosity verbosity) {
    // Stored first, so handlers added afterwards get the new level as well.
    level = verbosity.getLevel();
    for (Handler h : LOG.getHandlers()) {
      h.setLevel(level);
    }
  }

  @Override
  public String getName() {
    return Constants.LOGGER_NAME;
  }

  @Override
  public void warn(String msg, Object... args) {
    log(Verbosity.WARNING, format(msg, args), null);
  }

  @Override
  public void warn(Throwable thrown) {
    log(Verbosity.WARNING, String.valueOf(thrown), thrown);
  }

  @Override
  public void warn(String msg, Throwable thrown) {
    log(Verbosity.WARNING, msg, thrown);
  }

  @Override
  public void info(String msg, Object... args) {
    // Jetty's info messages are logged at DEBUG, whatever debugEnabled says; they are printed
    // whenever the handler level lets DEBUG through.
    log(Verbosity.DEBUG, format(msg, args), null);
  }

  @Override
  public void info(Throwable thrown) {
    log(Verbosity.DEBUG, String.valueOf(thrown), thrown);
  }

  @Override
  public void info(String msg, Throwable thrown) {
    log(Verbosity.DEBUG, msg, thrown);
  }

  @Override
  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  @Override
  public void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
  }

  @Override
  public void debug(String msg, Object... args) {
    if (debugEnabled) {
      log(Verbosity.DEBUG, format(msg, args), null);
    }
  }

  @Override
  public void debug(String msg, long value) {
    debug(msg, new Object[] { value });
  }

  @Override
  public void debug(Throwable thrown) {
    debug(String.valueOf(thrown), thrown);
  }

  @Override
  public void debug(String msg, Throwable thrown) {
    if (debugEnabled) {
      log(Verbosity.DEBUG, msg, thrown);
    }
  }

  /** All of Jetty's classes share this logger. */
  @Override
  public Logger getLogger(String name) {
    // Because every name gets this object, calling setDebugEnabled on any Jetty logger switches
    // debug output for all of them.
    return this;
  }

  @Override
  public void ignore(Throwable ignored) {
    debug("Ignored", ignored);
  }

  private static void log(Verbosity v, String msg, Throwable thrown) {
    LOG.log(v.getLevel(), msg, thrown);
  }

  /** Replaces each "{}" of Jetty's message by the next argument. */
  private static String format(String message, Object... args) {
    String msg = String.valueOf(message);
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int i = 0;
    // Stops at the first missing placeholder or argument. For format("a {} b {}", 1), it appends
    // "a 1", finds the second {} with no argument left and returns "a 1 b {}". Surplus arguments
    // are dropped, and a null argument array leaves the text unchanged.
    for (int at = msg.indexOf("{}"); at >= 0 && args != null && i < args.length; at = msg.indexOf("{}", start)) {
      sb.append(msg, start, at).append(args[i++]);
      start = at + 2;
    }
    return sb.append(msg.substring(start)).toString();
  }
}
