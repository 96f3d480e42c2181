package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.Verbosity;

import java.text.SimpleDateFormat;

import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Implementation of a request logger which outputs records in NCSA standard
 * log format.
 */
class RequestLogger extends AbstractLifeCycle implements RequestLog {

  /**
   * The pattern gives the NCSA timestamp: day, abbreviated month name, year, time, then a numeric
   * zone offset such as -0700. Jetty logs from several threads, and the formatter is not
   * thread-safe, so it is used under its own lock.
   */
  private SimpleDateFormat NCSA_FORMAT = new SimpleDateFormat(
      "dd/MMM/yyyy:HH:mm:ss Z");
  
  public RequestLogger() {

  }

  /**
   * This method is called by Jetty to write records in the logger. From the point of view of
   * the logger, we can consider the request to be immutable and the response
   * as partly mutable.
   *
   * @param request
   *            The request to log
   * @param response
   *            The response to log
   */
  public void log(Request request, Response response) {
    StringBuilder buf = new StringBuilder();
    buf.append(request.getRemoteAddr());
    buf.append(" - ");
    Authentication auth = request.getAuthentication();
    // Only an authenticated user contributes a principal name. Any other authentication state,
    // including null, logs '-' in the user field.
    if (auth instanceof Authentication.User) {
      buf.append(((Authentication.User) auth).getUserIdentity().getUserPrincipal().getName());
    }
    else {
      buf.append('-');
    }
    buf.append(" [");
    synchronized (NCSA_FORMAT) {
      buf.append(NCSA_FORMAT.format(Long.valueOf(request.getTimeStamp())));
    }
    buf.append("] ");
    buf.append('"');
    buf.append(request.getMethod());
    buf.append(' ');
    buf.append(request.getOriginalURI());
    buf.append(' ');
    buf.append(request.getProtocol());
    buf.append('"');
    buf.append(' ');
    buf.append(response.getStatus());
    buf.append(' ');
    // A negative byte count is written as '-'.
    long contentLength = response.getContentCount();
    if (contentLength >= 0)
      buf.append(contentLength);
    else
      buf.append('-');
    // Referer and User-Agent are added only at DEBUG verbosity. They extend the common format to
    // the combined format, and a constant "-" field takes the X-Forwarded-For position.
    if(ProducerLogger.isLoggable(Verbosity.DEBUG)) {
      String referer = request.getHeader("Referer");
      if (referer == null)
        referer = "-";
      buf.append(' ');
      buf.append("\"" + referer + "\"");

      String agent = request.getHeader("User-Agent");
      if (agent == null)
        agent = "-";
      buf.append(' ');
      buf.append("\"" + agent + "\"");
      buf.append(" \"-\""); // X-Forwarded-For
    }
    ProducerLogger.getMain().request(buf.toString());
  }
}
