package com.sybase.odata.producer.server;

import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.EnvVarSubstitution;
import com.sybase.odata.producer.util.InputContext;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.Verbosity;

import java.awt.GraphicsEnvironment;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;

import javax.servlet.DispatcherType;
import javax.swing.UIManager;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.pellara.internal.URLUtil;

/**
 * 
 * This class starts an embedded Jetty server and this server will run servlets for OData services.
 * 
 * This class provides getters for startup errors and the current HTTP/HTTPS listeners, and lets producers be
 * started, stopped, restarted and modified while the server runs.
 * 
 * This class provides the launchServer entry points to start an embedded Jetty server, and shutdown and
 * shutdownAndWait to stop it.
 * 
 * The server can be launched from properties, launchServer(Properties properties), or from a configuration file,
 * launchServer(String configFile, boolean noConsole, String statusFile).
 **/
class ServerLauncher {
  /** The singleton instance of OData server */
  private static volatile ServerLauncher launcher = null;

  /** The server instance */
  private Server server;

  /** The logger that will write message to the console */
  private ServerLogger serverLogger;

  /** The text console */
  private Console console;

  /** The text console handler */
  private ConsoleHandler consoleHandler;

  /** The properties used to configure server */
  private Properties props;

  /** Flag to indicate that a shutdown is in progress; the launching thread polls it */
  private volatile boolean serverStopping;

  /** Flag to indicate SSL is being used */
  private boolean isSsl;

  /** The shutdown listener class responsible for stopping the server */
  private ServerShutdown shutDownListener;

  /** HTTP port number */
  private int httpPort;

  /** HTTPS port number */
  private int httpsPort;

  /** HTTP My IP */
  private String httpMyIP;

  /** HTTPS My IP */
  private String httpsMyIP;

  /** Shutdown file name */
  private String shutdownFile;

  // Jetty class to manage collection of context (servlet) handlers
  private ContextHandlerCollection contextHandlers;

  /**
   * Class used to store information about the service root that this producer is handling
   */
  private static class Details {
    /* names of producer */
    String name;

    /* service root */
    String serviceRoot;

    /* servlet context */
    ServletContextHandler sch;

    Properties properties;

    Details(String name, String serviceRoot, Properties properties) {
      this.name = name;
      this.serviceRoot = serviceRoot;
      this.properties = properties;
      this.sch = null;
    }

    /**
     * Applies a change set on top of the stored properties. An empty value deletes the key and any
     * other value overwrites it. Keys and values are cast to String, so a non-String entry fails
     * with ClassCastException.
     */
    void mergeProperties(Properties props) {
      for (Map.Entry<Object, Object> me : props.entrySet()) {
        String key = (String) me.getKey();
        String value = (String) me.getValue();
        if (value.length() == 0) {
          if (properties.containsKey(key)) {
            properties.remove(key);
          }
        } else {
          properties.setProperty(key, value);
        }
      }
    }
  }

  private Hashtable<String, Details> producersTable;

  private LocalConnector adminConnector;

  private String startupError;

  /**
   * A port of -1 means the listeners have not been configured yet. Port 0 later means that
   * listener is disabled.
   */
  private ServerLauncher() {
    server = null;
    serverLogger = null;
    console = null;
    consoleHandler = null;
    serverStopping = false;
    isSsl = false;
    props = null;
    shutDownListener = null;
    httpPort = -1;
    httpsPort = -1;
    httpMyIP = null;
    httpsMyIP = null;
    shutdownFile = null;
  }

  /**
   * Double-checked creation of the singleton. The outer check without a lock is only correct
   * because the launcher field is volatile.
   */
  public static ServerLauncher getInstance() {
    if (launcher == null) {
      synchronized (ServerLauncher.class) {
        if (launcher == null) {
          SAPSybaseOData.Debug("Creating ServerLauncher");
          launcher = new ServerLauncher();
        }
      }
    }
    return launcher;
  }

  /**
   * Launch the embedded Jetty server and set the properties with Admin.
   * 
   * @param Properties
   *          properties
   * 
   * @return ProducerLogger instance
   **/
  public ProducerLogger launchServer(Properties properties) {
    serverLogger = new ServerLogger();
    Log.setLog(serverLogger);

    // save the property
    props = properties;

    // The properties path never opens a shutdown listener, never creates servlets and never joins,
    // so it returns once the server has started. Producers are then added one at a time through
    // startProducer.
    launchServer(false, false, null, null);
    SAPSybaseOData.Debug("Creating producers hashtable");
    // The producer table is created only after the launch, so the producer methods must not be
    // called before this point.
    producersTable = new Hashtable<String, Details>();

    return ProducerLogger.getMain();
  }

  /**
   * Launch OData server with configuration file and save the properties file.
   * 
   * @param String
   *          configFile: the configuration file
   * @param boolean
   *          noConsole Flag to indicate the desired state of the console
   * @param String
   *          statusFile: the status file
   **/
  public void launchServer(String configFile, boolean noConsole, String statusFile) {
    serverLogger = new ServerLogger();
    Log.setLog(serverLogger);

    try {
      props = ProducerConfig.loadConfigFile(InputContext.newContext(), configFile);
    } catch (Throwable t) {
      setupConsole(false, noConsole, true);
      if (t instanceof ConfigException) {
        ProducerLogger.getMain().error((ConfigException) t);
      } else {
        ProducerLogger.getMain().error(50004, t.getLocalizedMessage());
      }
      ProducerLogger.getMain().error(50020);
      shutdownMessage(statusFile, t.getMessage() != null ? t.getMessage() : t.toString());
      return;
    }

    // Reached only when the configuration file loaded. A load failure has already written the
    // status file and returned.
    launchServer(true, noConsole, configFile, statusFile);
  }

  /**
   * Launch OData server.
   * 
   * @param boolean
   *          fromFile indicator for a configfile
   * @param boolean
   *          noConsole Flag to indicate the desired state of the console
   **/
  private void launchServer(boolean fromFile, boolean noConsole, String configFile, String statusFile) {
    boolean isQuiet = false;
    Connector conn = null;
    Connector httpsConn = null;
    HandlerCollection handlers = new HandlerCollection();
    ServletHolder[] holder = null;
    Exception servletException = null;
    boolean exitOnError = false;

    try {
      // set this property so the jdk does not use 1024 for dh
      System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");

      isQuiet = getIsQuiet();
      exitOnError = getExitOnError();

      // setup the console
      setupConsole(isQuiet, noConsole, false);

      // setup logging and create the log handler
      setupLogging(handlers);

      // this must come AFTER setupConsole is called
      ProducerLogger logger = ProducerLogger.getMain();
      logger.info(10030, "17.0.10.6175", "");
      logger.info(10035);
      logger.info(10031, 2020);
      logger.info(10032);
      logger.info(10033);
      logger.info(10034);
      logger.info(10035);

      String logFile = props.getProperty("LogFile");
      if (logFile != null) {
        logger.info(10003, EnvVarSubstitution.substitute(logFile));
      }

      if (configFile != null) {
        logger.info(10002, EnvVarSubstitution.substitute(configFile));
      }

      // ServerPort is rejected outright, so a configuration has to name HTTPPort or HTTPSPort
      // instead.
      if (props.getProperty("ServerPort") != null) {
        throw new ConfigException(50052);
      }

      // setup the shutdown listener
      if (fromFile == true) {
        setupShutdownListener();
      }

      // setup the HTTP/HTTPS properties
      isSsl = getIsSsl();

      // now create the server.
      setupServer(handlers);

      // add a local connection to the server. this is used by Admin
      adminConnector = new LocalConnector(server);
      server.addConnector(adminConnector);
      adminConnector.setName("AdminConnector");

      // setup the connections
      conn = setupServerConn(false);
      // getIsSsl must run first because it sets httpsPort, which the HTTPS connector reads.
      if (isSsl == true) {
        httpsConn = setupServerConn(true);
      }

      // This must exist before initializeServlets, because launchServlet adds each new context to
      // it.
      contextHandlers = new ContextHandlerCollection();
      if (fromFile == true) {
        holder = initializeServlets(configFile);
      }
      handlers.addHandler(contextHandlers);

      // on ctrl-C, also while the server is starting (which Jetty's own stop at shutdown skips),
      // the server is stopped and the JVM's exit waits for this thread, so that the status is
      // written
      if (fromFile == true) {
        Thread launching = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
          shutdown();
          try {
            launching.join(5000);
          } catch (InterruptedException ie) {
          }
        }));
      }

      // start the server
      server.start();

      // Once the server is running, every servlet holder is checked. The first servlet that failed
      // to initialise stops the server, and its exception is reported by the catch below. Slots
      // are null for blank producer names.
      if (fromFile == true) {
        // check to see if the servlet threw an exception
        for (int i = 0; i < holder.length; ++i) {
          if (holder[i] != null) {
            servletException = holder[i].getUnavailableException();
            if (servletException != null) {
              server.stop();
              throw servletException;
            }
          }
        }
      }

      if (conn != null) {
        if (httpMyIP == null) {
          logger.info(10009, "HTTP", String.valueOf(httpPort));
        } else {
          logger.info(10008, "HTTP", String.valueOf(httpPort), httpMyIP);
        }
      }

      if (httpsConn != null) {
        if (httpsMyIP == null) {
          logger.info(10009, "HTTPS", String.valueOf(httpsPort));
        } else {
          logger.info(10008, "HTTPS", String.valueOf(httpsPort), httpsMyIP);
        }
      }

      // join blocks until the server stops, for example through the shutdown listener or
      // shutdown(). Only after that is the "Normal" status written.
      if (fromFile == true) {
        // wait for server to stop (i.e. use ctrl-C to stop server)
        server.join();
        shutdownMessage(statusFile, "Normal");
      }
    } catch (Throwable t) {
      // hasError forces the console to appear even when QuietConsole is set, so the error text is
      // visible.
      setupConsole(isQuiet, noConsole, true);

      // An exception without a message is reported by its class name.
      StringBuilder sb = new StringBuilder(t.getMessage() != null ? t.getMessage() : t.toString());
      if (t instanceof MultiException) {
        MultiException me = (MultiException) t;
        ProducerLogger.getMain().error(50004, t.getLocalizedMessage());

        // Each nested cause is numbered from 1. For example, two failures append "\n\t1:
        // msgA\n\t2: msgB" to the startup error.
        for (int i = 0; i < me.size(); ++i) {
          String msg = me.getThrowable(i).getLocalizedMessage();
          sb.append("\n\t").append(i + 1).append(": ").append(msg);
          ProducerLogger.getMain().error(50059, i + 1, msg);
        }
      } else if (t instanceof ConfigException) {
        ProducerLogger.getMain().error((ConfigException) t);
      } else {
        ProducerLogger.getMain().error(50004, t.getLocalizedMessage());
      }
      startupError = sb.toString();
      ProducerLogger.getMain().error(50020);

      // With ExitOnError the server is stopped and dropped. Without it, the launcher stays up so
      // the console can still show the error.
      if (exitOnError) {
        shutdown();
        server = null;
      }
      shutdownMessage(statusFile, sb.toString());
    } finally {
      // This keeps the launching thread alive, polling every 500 ms, while a console window is
      // open. The loop ends when shutdown() sets serverStopping or when no console exists.
      if (!exitOnError && fromFile) {
        // delay the thread exit while the console is open and no shutdown has been requested
        while (!serverStopping && console != null) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException ie) {
          }
        }
      }
    }
  }

  /**
   * Returns null after a successful start. It returns the message for 10010 when neither a server
   * nor a recorded error exists.
   */
  public String getStartupError() {
    // SAPSybaseODATA was started but nothing is here
    if (server == null && startupError == null) {
      // get the message from ProducerMessages
      return ProducerMessage.message(10010);
    }
    // else return any error from startup
    return startupError;
  }

  /**
   * The result is "port", "host:port", or "(host):port" when the host contains ':'. For example,
   * "::1" and 8080 give "(::1):8080". Port 0 gives an empty string.
   */
  public String getHTTPListeners() {

    StringBuilder sb = new StringBuilder();
    if (httpPort != Constants.CONF_DISABLED_PORT) {
      if (httpMyIP != null) {
        if (httpMyIP.indexOf(':') >= 0) {
          sb.append('(').append(httpMyIP).append("):");
        } else {
          sb.append(httpMyIP).append(':');
        }
      }
      sb.append(httpPort);
    }
    return sb.toString();
  }

  public String getHTTPSListeners() {
    StringBuilder sb = new StringBuilder();
    if (httpsPort != Constants.CONF_DISABLED_PORT) {
      if (httpsMyIP != null) {
        if (httpsMyIP.indexOf(':') >= 0) {
          sb.append('(').append(httpsMyIP).append("):");
        } else {
          sb.append(httpsMyIP).append(':');
        }
      }
      sb.append(httpsPort);
    }
    return sb.toString();
  }

  /**
   * Setup the Jetty server.
   * 
   * @param HandlerCollection
   *          handlers: an array to contain all the handlers that the server will use.
   * 
   * @throws ConfigException
   *           Exception thrown for inappropriate configuration file
   **/
  private void setupServer(HandlerCollection handlers) throws ConfigException, Exception {

    // create the server
    server = new Server();

    // set the time out for shutdown
    server.setStopTimeout(5000);

    // stop the server is the JVM is stopped
    server.setStopAtShutdown(true);

    // set the handlers
    server.setHandler(handlers);
  }

  /**
   * Returns 0 on success, 3 for an invalid value, 4 for an unknown producer and -1 when the admin
   * request fails. Otherwise it returns the result of restartProducer. errmsg[0] receives the
   * message. props is changed in place: any setting equal to the current one is removed, so only
   * real changes are sent.
   */
  public Integer modifyProducer(Properties props, boolean forAdmin, String[] errmsg) {
    Integer ret = SAPSybaseOData.ODATA_SERVER_RC_OK;
    String name = props.getProperty("Name");

    String allowOrigins, allowMethods, valid;
    boolean needToRestart = false;

    Details config = producersTable.get(name);
    if (config != null) {
      // ReadOnly, SecureOnly, ServiceOperationColumnNames and the CORS settings can only take
      // effect through a restart. A change to any of them restarts the producer instead of using
      // the admin request. The admin caller (forAdmin) skips these checks.
      if (!forAdmin) {
        try {
          boolean realReadOnly = ProducerConfig.validateBoolean(props.getProperty("ReadOnly", "false"), "ReadOnly");
          String curReadOnly = config.properties.getProperty("ReadOnly", "false");
          if (realReadOnly != "true".equalsIgnoreCase(curReadOnly)) {
            needToRestart = true;
          } else {
            props.remove("ReadOnly");
          }

          boolean realSecureOnly = ProducerConfig.validateBoolean(props.getProperty("SecureOnly", "false"), "SecureOnly");
          String curSecureOnly = config.properties.getProperty("SecureOnly", "false");
          if (realSecureOnly != "true".equalsIgnoreCase(curSecureOnly)) {
            needToRestart = true;
          } else {
            props.remove("SecureOnly");
          }

          String serviceOpColumnNames = props.getProperty("ServiceOperationColumnNames", "generate");
          if (!"database".equalsIgnoreCase(serviceOpColumnNames) && !"generate".equalsIgnoreCase(serviceOpColumnNames)) {
            throw new ConfigException(50001, "ServiceOperationColumnNames", serviceOpColumnNames);
          }

          String curServiceOpColumnNames = config.properties.getProperty("ServiceOperationColumnNames", "generate");
          if (!serviceOpColumnNames.equalsIgnoreCase(curServiceOpColumnNames)) {
            needToRestart = true;
          } else {
            props.remove("ServiceOperationColumnNames");
          }

          allowOrigins = ProducerConfig.sanitizeAllowOrigins(props.getProperty("AccessControlAllowOrigins"));
          // Origins are compared after sanitizing both sides. A change from set to unset, from
          // unset to set, or to a different value counts as a change.
          if ((allowOrigins == null && ProducerConfig.sanitizeAllowOrigins(config.properties.getProperty("AccessControlAllowOrigins")) != null)
              || (allowOrigins != null && !allowOrigins.equals(ProducerConfig.sanitizeAllowOrigins(config.properties
                  .getProperty("AccessControlAllowOrigins"))))) {
            needToRestart = true;
          } else {
            props.remove("AccessControlAllowOrigins");
          }

          // Methods are compared only when origins are set. They use the same "GET, HEAD" default
          // that launchServlet uses for the filter.
          if (allowOrigins != null) {
            allowMethods = props.getProperty("AccessControlAllowMethods", "GET, HEAD");
            valid = ProducerConfig.validateAllowMethods(allowMethods);
            if (valid == null) {
              throw new ConfigException(50001, "AccessControlAllowMethods", allowMethods);
            } else {
              if (!valid.equals(ProducerConfig.sanitizeAllowMethods(config.properties.getProperty("AccessControlAllowMethods")))) {

                needToRestart = true;
              } else {
                props.remove("AccessControlAllowMethods");
              }
            }
          }
        } catch (Exception e) {

          errmsg[0] = e.getMessage();
          if (errmsg[0] == null || errmsg[0].length() == 0) {
            errmsg[0] = e.toString();
          }
          return SAPSybaseOData.ODATA_SERVER_RC_BAD_PARM;
        }

        // these changes need a restart of the producer
        if (needToRestart == true) {
          // The restart receives all remaining props, including changes that would not need a
          // restart on their own, so they are merged as well.
          return restartProducer(props, errmsg);
        }
      }

      /* send the remaining changes to the producer through the admin connector */
      StringWriter wtr = new StringWriter();
      try {
        props.store(wtr, null);
      } catch (IOException e) {
      }
      String body = wtr.toString();

      StringBuilder sb = new StringBuilder();
      // A raw HTTP/1.0 request to the producer's $sap_admin path. It sends Connection: close, so
      // the local connector returns one complete response.
      sb.append("POST ").append(URLUtil.encodeRel(config.serviceRoot));
      sb.append("/$sap_admin").append(" HTTP/1.0\r\n");
      sb.append("Accept: ").append("application/json").append("\r\n");
      sb.append("Connection: close\r\n");
      sb.append("Content-Type: text/plain").append("\r\n");
      sb.append("Content-Length: ").append(body.length()).append("\r\n");
      sb.append("\r\n");
      sb.append(body);

      String response;
      try {
        response = adminConnector.getResponse(sb.toString());
      } catch (Exception e) {
        errmsg[0] = e.getMessage();
        if (errmsg[0] == null || errmsg[0].length() == 0) {
          errmsg[0] = e.toString();
        }
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
        return ret;
      }

      // Only a 204 from the producer counts as success. Any other response, status line included,
      // becomes the error message.
      if (!response.startsWith("HTTP/1.1 204 ")) {
        errmsg[0] = response;
        if (errmsg[0] == null || errmsg[0].length() == 0) {
          errmsg[0] = "NO REPONSE";
        }
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
        return ret;
      }

      /* Success: Adjust properties */
      config.mergeProperties(props);

    } else {
      /* producer doesn't exist */
      ret = SAPSybaseOData.ODATA_SERVER_RC_BAD_PROD_NAME;
      errmsg[0] = ProducerMessage.message(50024, name);
    }

    return ret;
  }

  public Integer restartProducer(Properties props, String[] errmsg) {
    Integer ret = SAPSybaseOData.ODATA_SERVER_RC_OK;
    String name = props.getProperty("Name"); // we don't support changing the producer name

    SAPSybaseOData.Debug("Looking for the producer " + name);
    Details config = producersTable.get(name);
    if (config != null) {
      // stopProducer removes the entry from the table, so startProducer below creates a new
      // context instead of reporting that the producer already exists.
      ret = stopProducer(props, errmsg);
      if (ret.equals(SAPSybaseOData.ODATA_SERVER_RC_OK)) {
        /* stop succeeded, so continue */
        config.mergeProperties(props);
        ret = startProducer(config.properties, errmsg);
      }
    } else {
      /* producer doesn't exist */
      ret = SAPSybaseOData.ODATA_SERVER_RC_BAD_PROD_NAME;
      errmsg[0] = ProducerMessage.message(50024, name);
    }

    return ret;
  }

  /**
   * Start new producer.
   * 
   * @param Properties
   *          props: property
   * @param String
   *          errmsg[]: string to indicate error message
   **/
  public Integer startProducer(Properties props, String[] errmsg) {
    // Returns 3 for an invalid config or an overlapping service root, -1 when the servlet or its
    // context fails to start or the name is already in use, and 0 on success.
    Integer ret = SAPSybaseOData.ODATA_SERVER_RC_OK;
    String name = props.getProperty("Name");
    String curServiceRoot = null;
    ProducerConfig producerConfig = null;

    try {
      producerConfig = new ProducerConfig(null, null, props, name);
    } catch (ConfigException e) {
      errmsg[0] = e.getMessage();
      return ret = SAPSybaseOData.ODATA_SERVER_RC_BAD_PARM;
    }

    Details existingConfig = producersTable.get(name);
    if (existingConfig == null) {
      curServiceRoot = producerConfig.getServiceRoot();

      if (checkServiceRootBad(curServiceRoot, null)) {
        ret = SAPSybaseOData.ODATA_SERVER_RC_BAD_PARM;
        errmsg[0] = ProducerMessage.message(50025, curServiceRoot);
        return ret;
      }

      // Details keeps the props object itself, so later merges change this same instance.
      Details config = new Details(name, curServiceRoot, props);
      ServletHolder holder;

      try {
        // launchServlet stores the new context in config.sch and adds it to contextHandlers.
        holder = launchServlet(name, props, config, null, ProducerConfig.toString(props));
      } catch (ConfigException e) {
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
        errmsg[0] = e.getMessage();
        return ret;
      }

      // The server is already running, so a context added now does not start by itself and must be
      // started here.
      try {
        config.sch.start();
      } catch (Exception e) {
        contextHandlers.removeHandler(config.sch);
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
        errmsg[0] = e.getMessage();
        return ret;
      }
      /* remap the contexts and wait briefly for the new context to start */
      contextHandlers.mapContexts();
      // Waits at most 8 × 250 ms = 2 s for the context to report started or failed.
      for (int i = 0; i < 8 && !config.sch.isStarted() && !config.sch.isFailed(); ++i) {
        try {
          Thread.sleep(250);
        } catch (Exception e) {
        }
      }
      Exception servletException = holder.getUnavailableException();

      if (servletException != null) {
        // the context is not registered, so it is stopped and taken out again
        try {
          config.sch.stop();
        } catch (Exception e) {
        }
        contextHandlers.removeHandler(config.sch);
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
        errmsg[0] = servletException.getMessage();
        return ret;
      }

      // The producer is registered only after its servlet came up without an unavailable
      // exception.
      producersTable.put(name, config);
    } else {
      /* producer already exists */
      ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
      errmsg[0] = "Modify producer Not yet supported";
      return ret;
    }

    return ret;
  }

  /**
   * Closes only the network connectors. The local admin connector is not a ServerConnector and
   * stays open.
   */
  public void stopConnections() {
    Connector[] connectors = server.getConnectors();
    for (Connector connector : connectors) {
      if (connector instanceof ServerConnector) {
        ((ServerConnector) connector).close();
      }
    }
  }

  /**
   * Stop a producer.
   * 
   * @param Properties
   *          props: property
   * @param String
   *          errmsg[]: string to indicate error message
   **/
  public Integer stopProducer(Properties props, String[] errmsg) {
    Integer ret = SAPSybaseOData.ODATA_SERVER_RC_OK;
    String name = props.getProperty("Name");

    SAPSybaseOData.Debug("Looking for the producer " + name);
    Details config = producersTable.get(name);

    if (config != null) {
      SAPSybaseOData.Debug("Found the producer");
      ProducerLogger.getMain().info(10039, name);
      // found the producer, remove it from the table
      producersTable.remove(name);
      SAPSybaseOData.Debug("About to stop ServletContext");
      Future<?> f = config.sch.shutdown();
      SAPSybaseOData.Debug("shutdown sent");
      contextHandlers.removeHandler(config.sch);
      contextHandlers.mapContexts();
      try {
        SAPSybaseOData.Debug("waiting on shutdown");
        // Waits up to 5 s for the context's graceful shutdown.
        f.get(5 * 1000, TimeUnit.MILLISECONDS);
        SAPSybaseOData.Debug("done waiting on shutdown");
      } catch (Exception ie) {
        ProducerLogger.getMain().info(10006, ie.getMessage());

        errmsg[0] = ie.getMessage();
        ret = SAPSybaseOData.ODATA_SERVER_RC_UNKNOWN_ERROR;
      }
    } else {
      ret = SAPSybaseOData.ODATA_SERVER_RC_BAD_PROD_NAME;
      errmsg[0] = ProducerMessage.message(50024, name);
    }

    return ret;
  }

  /*
   * Check to see if to-be-started service/prefix doesn't "overlap" any existing producer instances
   * Note: "/" is deemed invalid in a multi-producer environment
   */
  private boolean checkServiceRootBad(String root, String altRoot) {
    // The root "/" conflicts with every other root. A new producer (no altRoot) is rejected if any
    // producer exists; a replacement, which is itself in the table, if any other one exists.
    if (root.equals("/")) {
      /* If we're launching /, we cannot possibly be a replacement (altRoot != null) */
      if (altRoot != null) {
        return producersTable.size() > 1;
      }
      return producersTable.size() > 0;
    }

    // The trailing slash keeps prefix tests on whole path segments. "/foo/" and "/foobar/" do not
    // overlap, while "/foo/" and "/foo/bar/" do.
    String svcRoot = root + '/'; // turn "/foo" into "/foo/" for easier comparisons
    for (Details config : producersTable.values()) {
      String curSvcRoot = config.serviceRoot;

      // skip the same producer
      if (curSvcRoot.equals(altRoot)) {
        continue;
      }

      if (curSvcRoot.equals("/")) {
        return true;
      }

      curSvcRoot += '/'; // turn "/foo" into "/foo/" for easier comparisons

      if (svcRoot.startsWith(curSvcRoot) || curSvcRoot.startsWith(svcRoot)) {
        return true;
      }
    }

    return false;
  }

  private void checkIfServerPortInUse(int port, String host) throws Exception {

    // The port probe differs by platform: on Windows it tries to connect, elsewhere it tries to
    // bind.
    boolean isMSWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;

    if (isMSWindows) {
      checkIfServerPortInUseWindows(port, host);
    } else {
      checkIfServerPortInUseNonWindows(port, host);
    }
  }

  /**
   * The port counts as in use only if all three connects succeed, 500 ms apart. The first refused
   * or timed-out connect (100 ms limit) ends the probe as free. An unknown host is rethrown so the
   * caller can report it separately.
   */
  private void checkIfServerPortInUseWindows(int port, String host) throws Exception {

    int connectTimeout = 100; /* millis */
    Socket socket = null;
    boolean isServerPortInUse = false;

    for (int count = 0; count < 3; ++count) {
      if (count != 0) {
        // for windows, wait a bit between attempts
        Thread.sleep(500);
      }

      try {

        socket = new Socket();

        // With no host configured, the loopback address is probed.
        if (host == null) {
          host = "127.0.0.1";
        }

        InetAddress hostAddr = InetAddress.getByName(host);

        InetSocketAddress endpointAddr = new InetSocketAddress(hostAddr, port);

        socket.connect(endpointAddr, connectTimeout);
        isServerPortInUse = true;
      } catch (UnknownHostException unknownHostException) {
        throw unknownHostException;
      } catch (IOException ex) {
        isServerPortInUse = false;
        break;
      } finally {
        if (socket != null) {
          socket.close();
        }
      }
    }

    if (isServerPortInUse) {
      throw new BindException();
    }
  }

  /**
   * A trial bind that is closed at once. A BindException from bind propagates to setupServerConn
   * as "in use". Address reuse is enabled so that sockets in TIME_WAIT do not count as a conflict.
   */
  private void checkIfServerPortInUseNonWindows(int port, String host) throws Exception {

    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket();
      serverSocket.setReuseAddress(true);
      if (host == null) {
        host = "127.0.0.1";
      }
      InetAddress hostAddr = InetAddress.getByName(host);

      InetSocketAddress serverAddress = new InetSocketAddress(hostAddr, port);

      serverSocket.bind(serverAddress);
    } finally {
      if (serverSocket != null) {
        serverSocket.close();
      }
    }
  }

  /**
   * Get server port based on the string PortName
   * 
   * @param String
   *          portName: Port name string
   * 
   * @throws ConfigException
   *           Exception thrown for inappropriate configuration file
   **/
  private int getServerPort(String portName, int defaultPort) throws ConfigException {
    // An absent property gives the default. An empty value gives 0, which disables that listener.
    // Any numeric string is accepted with no range check, and anything else raises ConfigException
    // 50001.
    int port;
    String propVal = props.getProperty(portName, String.valueOf(defaultPort));
    if (propVal.isEmpty()) {
      return Constants.CONF_DISABLED_PORT;
    }

    try {
      port = Integer.parseInt(propVal);
    } catch (NumberFormatException ex) {
      throw new ConfigException(50001, portName, propVal);
    }

    return port;
  }

  /**
   * Initialize an instance of servlets.
   * 
   * @param String
   *          configFile: config file name.
   * 
   * @throws ConfigException
   *           Exception thrown for inappropriate configuration file
   **/
  private ServletHolder[] initializeServlets(String configFile) throws ConfigException {
    String[] producerNames = null;
    ServletHolder[] holder = null;

    // With no producer names, a single unnamed servlet is created. Blank names leave a null slot
    // in the array, which the caller must skip.
    producerNames = ProducerConfig.getProducerNames(props);

    if (producerNames == null) {
      // the producer name was not specified
      holder = new ServletHolder[1];
      holder[0] = launchServlet(null, props, null, configFile, null);
    } else {
      holder = new ServletHolder[producerNames.length];
      for (int i = 0; i < producerNames.length; ++i) {
        String producer = producerNames[i];
        if (producer != null && producer.length() > 0) {
          holder[i] = launchServlet(producer, props, null, configFile, null);
        } else {
          holder[i] = null;
        }
      }
    }

    return holder;
  }

  /**
   * Set up server connection.
   * 
   * @param boolean
   *          isHttps: indicator for Https connections.
   * 
   * @throws Exception
   *           Exception thrown when server connection cannot be set up correctly.
   **/
  private Connector setupServerConn(boolean isHttps) throws Exception {

    // Returns null when HTTPPort is 0. HTTPS uses httpsPort as already set by getIsSsl, while HTTP
    // reads its own port here. The port probe runs after the connector is added but before the
    // server starts.
    ServerConnector conn = null;
    HttpConfiguration httpConfig = new HttpConfiguration();
    // Suppresses the Server and X-Powered-By response headers.
    httpConfig.setSendServerVersion(false);
    httpConfig.setSendXPoweredBy(false);
    HttpConnectionFactory factory = new HttpConnectionFactory(httpConfig);

    if (isHttps) {
      String keyStorePath;
      String keyStorePassword;

      keyStorePath = props.getProperty("SSLKeyStore");
      keyStorePassword = props.getProperty("SSLKeyStorePassword");
      keyStorePath = EnvVarSubstitution.substitute(keyStorePath);

      ProducerLogger.getMain().info(10007, keyStorePath);

      // Set up the SSL context.
      SslContextFactory sslContextFactory = new SslContextFactory();

      // Disable SSL protocols
      sslContextFactory.addExcludeProtocols("SSL");
      sslContextFactory.addExcludeProtocols("SSLv2");
      sslContextFactory.addExcludeProtocols("SSLv2Hello");
      sslContextFactory.addExcludeProtocols("SSLv3");

      sslContextFactory.addExcludeCipherSuites(".*_3DES_.*"); // Disable triple des
      sslContextFactory.addExcludeCipherSuites("(.*_)?RSA_WITH_RC4_.*"); // Disable RC4
      sslContextFactory.addExcludeCipherSuites(".*_EXPORT_.*"); // Disable all export cipher suites
      sslContextFactory.setRenegotiationAllowed(false); // Disable renegotiation

      sslContextFactory.setKeyStorePath(keyStorePath);
      sslContextFactory.setKeyStorePassword(keyStorePassword);
      // The key manager password is taken to be the same as the keystore password.
      sslContextFactory.setKeyManagerPassword(keyStorePassword);

      conn = new ServerConnector(server, sslContextFactory, factory);
      server.addConnector(conn);

      keyStorePath = null;
      keyStorePassword = null;

      conn.setPort(httpsPort);
      conn.setName("HTTPSConnector");

      httpsMyIP = props.getProperty("HTTPSMyIP");
      if (httpsMyIP != null) {
        conn.setHost(httpsMyIP);
      }

    } else {
      httpPort = getServerPort("HTTPPort", Constants.CONF_HTTP_PORT_DEFAULT);
      if (httpPort == Constants.CONF_DISABLED_PORT) {
        return conn;
      }
      conn = new ServerConnector(server, factory);
      server.addConnector(conn);

      conn.setPort(httpPort);
      conn.setName("HTTPConnector");

      httpMyIP = props.getProperty("HTTPMyIP");
      if (httpMyIP != null) {
        conn.setHost(httpMyIP);
      }
    }

    conn.setReuseAddress(true);

    // check to see if the port is already in use
    try {
      checkIfServerPortInUse(isHttps ? httpsPort : httpPort, isHttps ? httpsMyIP : httpMyIP);
    } catch (UnknownHostException unknEx) {
      throw new ConfigException(50061, String.valueOf(isHttps ? httpsPort : httpPort), isHttps ? httpsMyIP : httpMyIP,
          unknEx.getMessage());
    } catch (BindException bindEx) {
      if ((isHttps ? httpsMyIP : httpMyIP) == null) {
        throw new ConfigException(50026, String.valueOf(isHttps ? httpsPort : httpPort));
      }
      throw new ConfigException(50060, String.valueOf(isHttps ? httpsPort : httpPort), isHttps ? httpsMyIP : httpMyIP);
    }

    return conn;
  }

  private boolean getExitOnError() throws ConfigException {
    // Set ExitOnError on errors -> exit ( terminate ) thread.
    return getBooleanProp("ExitOnError", "false");
  }

  /**
   * Return boolean isQuiet by checking the property QuietConsole.
   **/
  private boolean getIsQuiet() throws ConfigException {
    // Get isQuiet
    return getBooleanProp("QuietConsole", "false");
  }

  /**
   * The keystore path and password must both be set or both be absent (50050). Without a keystore,
   * a non-zero HTTPSPort is an error. With one, HTTPSPort defaults to 8443, and an empty HTTPSPort
   * turns SSL off.
   */
  private boolean getIsSsl() throws ConfigException {
    boolean isSsl;

    // Get ssl values and check for errors.
    String keyStorePath = props.getProperty("SSLKeyStore");
    String keyStorePassword = props.getProperty("SSLKeyStorePassword");

    if (keyStorePath == null && keyStorePassword == null) {
      isSsl = false;
      httpsPort = getServerPort("HTTPSPort", Constants.CONF_DISABLED_PORT);
      if (httpsPort != Constants.CONF_DISABLED_PORT) {
        throw new ConfigException(50050);
      }
    } else if (keyStorePath == null || keyStorePassword == null) {
      throw new ConfigException(50050);
    } else {
      httpsPort = getServerPort("HTTPSPort", Constants.CONF_HTTPS_PORT_DEFAULT);
      isSsl = httpsPort != Constants.CONF_DISABLED_PORT;
    }

    return isSsl;
  }

  /**
   * Return a boolean signifying the value of given property name from HashMap props.
   * 
   * @param String
   *          propName: property name.
   * @param String
   *          defaultVal: value to be returned by default.
   * 
   * @throw ConfigException Invalid boolean value specified.
   **/
  private boolean getBooleanProp(String propName, String defaultVal) throws ConfigException {

    // Accepts only "true" or "false", ignoring case. Any other value, including an empty string,
    // raises ConfigException 50001.
    boolean result = false;
    String propVal = props.getProperty(propName, defaultVal);
    if ("true".equalsIgnoreCase(propVal)) {
      result = true;
    } else if ("false".equalsIgnoreCase(propVal)) {
      result = false;
    } else {
      throw new ConfigException(50001, propName, propVal);
    }

    return result;
  }

  /**
   * Setup text console.
   * 
   * @param boolean
   *          isQuiet: a flag to indicate the console should be quiet
   * @param boolean
   *          noConsole Flag to indicate the desired state of the console
   * @param boolean
   *          hasError: a flag for whether error happens.
   **/
  private void setupConsole(boolean isQuiet, boolean noConsole, boolean hasError) {
    // Setup the console, if available

    if (noConsole || GraphicsEnvironment.isHeadless()) {
      // Headless or noConsole: one ConsoleHandler is added at most, and only when not quiet. The
      // window console is also created at most once. It appears when not quiet, or on Windows when
      // there is no error, in which case it is created quiet.
      if (!isQuiet && consoleHandler == null) {
        consoleHandler = new ConsoleHandler();
        serverLogger.addHandler(consoleHandler);
      }
    } else if (console == null && (!isQuiet || (hasError == false && System.getProperty("os.name").toLowerCase().indexOf("win") >= 0))) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
        // keep the default look and feel
      }

      // After an error the console is never quiet, so the failure is shown.
      console = new Console(ProducerMessage.message(10001), hasError ? false : isQuiet, this);
      serverLogger.addHandler(console.getLogHandler());
    }
  }

  /**
   * Setup the logging handler and logging level.
   * 
   * @param HandlerCollection
   *          handlers: a list for logging handlers
   * @throw ConfigException, IOException Invalid logging verbosity specified
   **/
  private void setupLogging(HandlerCollection handlers) throws ConfigException, IOException {

    FileHandler fileLogger = null;
    RequestLogHandler reqLogHandler = null;
    String appendToFileStr;
    boolean appendToFile = false;

    String logFile = props.getProperty("LogFile");
    appendToFileStr = props.getProperty("AppendToLogFile");
    // Only "true", ignoring case, appends. Any other value, including invalid text, overwrites the
    // file without an error.
    appendToFile = (appendToFileStr == null) ? false : "true".equalsIgnoreCase(appendToFileStr);

    // setup the verbosity level
    setLoggingVerbosity();

    // now set the file logger, if necessary
    if (logFile != null) {
      logFile = EnvVarSubstitution.substitute(logFile);
      fileLogger = new FileHandler(logFile, appendToFile);
      serverLogger.addHandler(fileLogger);
    }

    // now add the logger for REQUEST verbosity
    if (ProducerLogger.isLoggable(Verbosity.REQUEST)) {
      reqLogHandler = new RequestLogHandler();
      reqLogHandler.setRequestLog(new RequestLogger());
      handlers.addHandler(reqLogHandler);
    }
  }

  /**
   * Setup the shutdown listener.
   * 
   * @throws ConfigException
   *           The listener cannot be setup correctly.
   **/
  private void setupShutdownListener() throws ConfigException {
    String portStr;
    int port = -1;
    // Defaults to port 2449. BindException is a subclass of IOException, so it must be caught
    // first to get its own message.
    portStr = props.getProperty("ShutdownListenerPort", String.valueOf(Constants.CONF_SHUTDOWN_PORT_DEFAULT));
    try {
      port = Integer.parseInt(portStr);
      shutDownListener = new ServerShutdown(port, this);
      shutDownListener.start();
      ProducerLogger.getMain().info(10005, portStr);
    } catch (BindException e1) {
      throw new ConfigException(50026, String.valueOf(port));
    } catch (IOException e2) {
      throw new ConfigException(50004, e2.getLocalizedMessage());
    } catch (NumberFormatException e3) {
      throw new ConfigException(50001, "ShutdownListenerPort", portStr);
    }
  }

  /**
   * Set logging verbosity from the LogVerbosity property.
   * 
   * @throw ConfigException Invalid logging verbosity specified
   **/
  private void setLoggingVerbosity() throws ConfigException {
    // Exact string match from "1" (WARNING) to "4" (DEBUG). A value such as " 2" is rejected.
    String logverb = props.getProperty("LogVerbosity", "2");
    Verbosity verb;
    if ("1".equals(logverb)) {
      verb = Verbosity.WARNING;
    } else if ("2".equals(logverb)) {
      verb = Verbosity.INFO;
    } else if ("3".equals(logverb)) {
      verb = Verbosity.REQUEST;
    } else if ("4".equals(logverb)) {
      verb = Verbosity.DEBUG;
    } else {
      throw new ConfigException(50001, "LogVerbosity", logverb);
    }

    ProducerLogger.setVerbosity(verb);
    serverLogger.setVerbosity(verb);
  }

  /**
   * Launch and set servlet using a servlet class to hold information about the servlet.
   * 
   * @param String
   *          producer: producer name
   * @param Properties
   *          props: property
   * @param Details
   *          config: domain configuration
   * @param String
   *          configFile: config file
   * @param String
   *          configString: configuration string
   * 
   * @throw ConfigException Producer is secure only but SSL is not configured
   **/
  private ServletHolder launchServlet(String producer, Properties props, Details config, String configFile, String configString)
      throws ConfigException {

    boolean secureOnly = ProducerConfig.getIsSecureOnly(props, producer);

    // create the servlet for this producer
    ODataServlet servlet = new ODataServlet();
    ServletHolder holder = new ServletHolder(servlet);

    // add the config file
    if (configFile != null) {
      // The servlet reads its configuration either from the file path or from the serialized
      // property string, never both.
      holder.setInitParameter("odataConfigFile", configFile);
    } else {
      holder.setInitParameter("odataConfigString", configString);
    }

    // add the producer name
    if (producer != null) {
      holder.setInitParameter("odataProducerName", producer);
    }

    // add this servlet to the servlet context
    ServletContextHandler sch = new ServletContextHandler();
    if (config != null) {
      config.sch = sch;
    }
    sch.setContextPath(ProducerConfig.getServiceRootNoCheck(props, producer));
    // A request to the bare context path, such as "/svc" without a trailing slash, reaches the
    // servlet instead of being redirected.
    sch.setAllowNullPathInfo(true);

    String[] urls = null;
    // "@Name" virtual hosts bind the context to connectors by the names given in setupServerConn
    // and launchServer. These names must stay in step. The admin connector is always listed so
    // modifyProducer can reach every producer.
    if (isSsl) {
      if (secureOnly) {
        urls = new String[2];
        urls[0] = "@HTTPSConnector";
        urls[1] = "@AdminConnector";
      } else {
        urls = new String[3];
        urls[0] = "@HTTPSConnector";
        urls[1] = "@HTTPConnector";
        urls[2] = "@AdminConnector";
      }
    } else {
      if (secureOnly) {
        // A SecureOnly producer has no listener when SSL is not configured.
        throw new ConfigException(50051);
      }
      urls = new String[2];
      urls[0] = "@HTTPConnector";
      urls[1] = "@AdminConnector";
    }
    sch.setVirtualHosts(urls);

    if (producer != null) {
      sch.setDisplayName(ProducerMessage.message(10025, producer));
    } else {
      sch.setDisplayName(ProducerMessage.message(10001));
    }

    // Set up CORS local filter
    String allowedOrigins = ProducerConfig.getAllowOrigins(props, producer);
    if (allowedOrigins != null) {
      FilterHolder filterHolder = new FilterHolder(new CrossOriginFilter());

      filterHolder.setInitParameter("allowedOrigins", allowedOrigins);

      String allowedMethods = ProducerConfig.getAllowMethods(props, producer);
      if (allowedMethods != null) {
        filterHolder.setInitParameter("allowedMethods", allowedMethods);
      } else {
        // This default must match the one modifyProducer compares against, or every modify would
        // restart the producer.
        filterHolder.setInitParameter("allowedMethods", "GET, HEAD");
      }

      filterHolder.setInitParameter("allowedHeaders",
          Constants.AC_ALLOWED_HEADERS);

      // The CORS filter applies to direct requests and to include dispatches.
      sch.addFilter(filterHolder, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
    }

    sch.addServlet(holder, "/*");
    // While the server is already running, the caller must start this context itself, as
    // startProducer does.
    contextHandlers.addHandler(sch);

    return holder;
  }

  /**
   * Shutdowns and cleans up server.
   **/
  public void shutdown() {
    try {
      // The flag is tested and set under the lock, so only the first call stops the server.
      // Setting it also ends the console wait loop in launchServer.
      synchronized (this) {
        if (serverStopping) {
          return;
        }
        serverStopping = true;
      }

      ProducerLogger.getMain().info(10010);

      // The server can be null after an ExitOnError failure or before any launch.
      if (server != null) {
        server.stop();
      }
      if (console != null) {
        console.close();
      }
    } catch (Exception ex) {
      ProducerLogger.getMain().info(10006, ex.toString());
    }
  }

  /**
   * Attempts to shutdown the server and wait for it.
   **/
  public void shutdownAndWait() {
    try {
      shutdown();

      if (server != null) {
        // join returns once the server's threads have finished stopping.
        server.join();
      }
    } catch (Exception ex) {
      // ignore any errors here
    }
  }

  /**
   * Write shutdown message to file.
   * 
   * @param String
   *          file: file name.
   * @param String
   *          message: shutdown message.
   **/
  private static void shutdownMessage(String file, String message) {
    // Overwrites the status file with one line. A null or empty file name skips the write, and
    // write errors are ignored; the file is closed either way.
    try {
      if (file == null || file.length() == 0) {
        return;
      }

      try (FileWriter fw = new FileWriter(file)) {
        fw.write(message);
        fw.write("\n");
      }
    } catch (Exception ex) {
      // ignore any errors here
    }
  }
}
