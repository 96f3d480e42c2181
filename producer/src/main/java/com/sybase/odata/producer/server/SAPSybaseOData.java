package com.sybase.odata.producer.server;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.model.ModelValidator;
import com.sybase.odata.producer.osdl.OSDLModelBuilder;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.EnvVarSubstitution;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.Verbosity;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Main entry point for the ODATA server.
 */
public class SAPSybaseOData {

  /**
   * This switch marks a run as a service, so alertMessage prints to standard output instead of
   * opening a dialog.
   */
  private static final String SERVICE_SWITCH = "-hService";

  /**
   * This is a prefix switch: the rest of the same argument is the shutdown file path, so
   * "-sstop.txt" gives "stop.txt".
   */
  private static final String SHUTDOWN_FILE_SWITCH = "-s";

  // Opcodes sent from the server.
  public static final int EXTENV_ODATA_START_SERVER = 3000;
  public static final int EXTENV_ODATA_STOP_SERVER = 3001;
  public static final int EXTENV_ODATA_START_PRODUCER = 3002;
  public static final int EXTENV_ODATA_STOP_PRODUCER = 3003;
  public static final int EXTENV_ODATA_SET_SECURITY_TOKEN  = 3004;
  public static final int EXTENV_ODATA_STOP_CONNECTIONS  = 3005;
  public static final int EXTENV_ODATA_GET_HTTP_LISTENERS  = 3006;
  public static final int EXTENV_ODATA_GET_HTTPS_LISTENERS  = 3007;
  public static final int EXTENV_ODATA_MODIFY_PRODUCER = 3008;

  /**
   * Returned to the server as "APIVersion=1" in errorMsg[0] when EXTENV_ODATA_START_SERVER
   * succeeds.
   */
  public static final int ODATA_API_VERSION = 1;

  // possible return codes to/from server for EXTENV_... opcodes
  public static final int ODATA_SERVER_RC_OK = 0;
  public static final int ODATA_SERVER_RC_UNKNOWN_ERROR = -1;
  public static final int ODATA_SERVER_RC_NOT_RUNNING = 1;
  public static final int ODATA_SERVER_RC_BAD_OPCODE = 2;
  public static final int ODATA_SERVER_RC_BAD_PARM = 3;
  public static final int ODATA_SERVER_RC_BAD_PROD_NAME = 4;
  public static final int ODATA_SERVER_RC_ADDR_IN_USE = 5;
  public static final int ODATA_SERVER_RC_ADDR_NOT_FOUND = 6;
  /**
   * validateModifyProducer returns this when an UNMODIFIABLE key is present; handleOpcode then
   * restarts the producer instead of modifying it.
   */
  public static final int ODATA_SERVER_RC_MUST_RESTART = -111;

  // separator byte sent between args in the arg-string for various opcodes
  private static final String ARG_SEP = "\n";

  // existing producer arg names that cannot be modified (requires stop and restart)
  private static final String[] UNMODIFIABLE =
    { "Authentication", "DbConnectionString", "ServiceRoot", "DbProduct",
      "Model", "ModelConnectionString", "ModelString", "ODataAdmin"
    };

  /** True while the server is running */
  private boolean running = false;

  /**
   * Set only by the private constructor; used by handleOpcode to log failed opcodes.
   */
  private ProducerLogger producerLogger;

  /**
   * Enable debugging of launcher calls to .dll/.so if the environment variable
   * SQLA_ODATA_DEBUG exists. If the value of SQLA_ODATA_DEBUG does not end with
   * .txt, the debug output is spooled to ODataSrv.txt. If SQLA_ODATA_DEBUG ends
   * with .txt, it is used as a filespec for the debug output.
   */
  private static PrintStream _debugStrm = null;

  private static final String HR = "\n==============================================\n";
  private static final String HT = "SQLA OData Server ";


  /**
   * Opens the debug stream only when SQLA_ODATA_DEBUG is set. The ".txt" check ignores case, so
   * "Trace.TXT" is used as the path, while a value such as "1" spools to ODataSrv.txt in the
   * working directory.
   */
  private static void StartDebugging() {
  
    String SQLA_ODATA_DEBUG = System.getenv("SQLA_ODATA_DEBUG");
    if (SQLA_ODATA_DEBUG==null)
      return;
    String logfile = "ODataSrv.txt";
    if (SQLA_ODATA_DEBUG.toLowerCase().endsWith(".txt"))
      logfile = SQLA_ODATA_DEBUG;
    try {
      // Append mode keeps the output of earlier runs; the banner below separates each run.
      _debugStrm = new PrintStream(new FileOutputStream(logfile, true));

      StringBuilder sb = new StringBuilder();
      sb.append(SAPSybaseOData.HR).append(SAPSybaseOData.HT).append(new Date()).append(SAPSybaseOData.HR);
      _debugStrm.println(sb.toString());
      _debugStrm.flush();

    } catch (Exception ex) {
      System.out.print("Exception starting debugging: " + ex.toString());
      // On any failure debug output stays off, and Debug then returns without writing.
      _debugStrm = null;
    }
  }

  /**
   * Does nothing unless StartDebugging opened a stream. Each line is flushed so output survives an
   * abrupt exit.
   */
  public static void Debug(String msg) {
    if (_debugStrm==null)
      return;
    _debugStrm.println(msg);
    _debugStrm.flush();
  }


/*****************************************************************************************************************
 * The following methods are the entry points for the OData Producer-specific JNI calls.
 ******************************************************************************************************************/

  /**
   * Create an embedded Server object and launch it, based on a server config
   * String.
   *
   * @param config
   *            a newline-delimited list of properties that configure the
   *            server.
   *            <p>
   *            The arg string consists of a series of lines, each line is of the
   *            form <b>Name</b>=<b>Value</b>. The valid values of Name are given
   *            below. The LogVerbosity and HTTPPort props are optional.
   *            Server startup will fail if a port is not available.
   *            <ul>
   *            <li><b>LogFile</b>: The fully-qualified pathname of a file to
   *            receive server log outputs.
   *            <li><b>LogVerbosity</b>: If unspecified, the default verbosity
   *            is ERROR.
   *            <li><b>HTTPPort</b>: The HTTP (non-TLS) port the server listens on.
   *            Default is 80.
   *            <li><b>HTTPSPort</b>: The HTTPS (TLS) port the server listens on. If no
   *            SSLKeyStore is present, then HTTPS support will not be enabled.
   *            Default is 443. 
   *            <li><b>SSLKeyStore</b>: The fully-qualified pathname of a Java key store, needed
   *            to create a TLS certificate.
   *            <li><b>ShutdownFile</b>: a file the server keeps open as long as it is alive.
   *            The existence of this file is used as a signal to shut down.
   *            </ul>
   *            ShutdownListenerPort is rejected.
   *
   * @return A valid SAPSybaseOData launcher on success, or NULL if an error
   *         occurs.
   */
  public static SAPSybaseOData createServer(String config) {
    // Always false on this path, so alerts open a dialog unless the environment is headless.
    boolean isService = false;

    StartDebugging();

    Debug("createServer(" + config + ")");

    try {
      Properties props = new Properties();
      validateCreateServer(props, config);

      Debug("ABOUT to launchServer");
      ProducerLogger producerLogger = ServerLauncher.getInstance().launchServer(props);
      Debug("Launched server");

      return new SAPSybaseOData(producerLogger, props);

    } catch (ConfigException e) {
      alertMessage(e.getMessage(), false, isService);
    } catch (NoClassDefFoundError e) {
      alertMessage(ProducerMessage.message(50022, e.getMessage()), false, isService);
    } catch (IllegalArgumentException e) {
      // alertMessage ends with System.exit, so the null return below is reached only when building
      // the usage text throws.
      try { printUsage(false, isService); } catch (Exception ex)
      { }
    }
    return null;
  }

  /**
   * Initialize the launcher based on the given Properties. The properties
   * should be viewed as guaranteed to be safe and validated by
   * validateCreateServer().
   *
   */
  private SAPSybaseOData(ProducerLogger producerLogger, Properties params) {

    this.producerLogger = producerLogger;
    // Cleared again by a failed EXTENV_ODATA_START_SERVER or a successful
    // EXTENV_ODATA_STOP_SERVER; most opcodes then answer ODATA_SERVER_RC_NOT_RUNNING.
    running = true;
  }
  
  /**
   * This method runs in the JNI thread for the time period corresponding to the call 
   * which sent the opcode to the server. If it is necessary to spawn work to a
   * second thread, we must block the method in the calling thread until the work
   * completes in the second thread.
   * 
   */
  public Integer handleOpcode(int opcode, String args, String[] errorMsg) {
    // errorMsg[0] carries the reply text back to the caller, both error messages and data such as
    // listener lists or the API version. Resetting it to "" keeps a message from an earlier call
    // from being returned.
    Integer rc = Integer.valueOf(ODATA_SERVER_RC_OK);
    Properties props = new Properties();
    errorMsg[0] = "";

    Debug("\nhandleOpcode(" + opcode + "," + args + ")");
    // Newlines are replaced only for debug output; the validators receive the original args.
    String tidiedUpArgs = args.replace(ARG_SEP, "/");

    if(opcode == EXTENV_ODATA_START_SERVER) {
      Debug("ODATA_START_SERVER " + tidiedUpArgs);
      // A null startup error means success. A non-null one also marks the server as not running.
      errorMsg[0] = ServerLauncher.getInstance().getStartupError();
      if( errorMsg[0] != null) {
        rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
        running = false;
      }
      else {
        errorMsg[0] = "APIVersion=" + ODATA_API_VERSION;
      }
    }
    else if(opcode == EXTENV_ODATA_START_PRODUCER) {
      // The early return skips the error log at the end of the method.
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      Debug("Received start producer opcode from server");
      rc = validateStartProducer(props, args, errorMsg);
      if(rc.intValue() != ODATA_SERVER_RC_OK) {
        // Validation failed
      }
      else {
        Debug("ABOUT to startProducer");
        try {
          rc = ServerLauncher.getInstance().startProducer(props, errorMsg);
          Debug("started producer");
        }
        catch(Exception e) {
          Debug("ERROR calling start "+e.toString());
          errorMsg[0] = e.toString();
          rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
        }
      }
    }
    else if(opcode == EXTENV_ODATA_STOP_PRODUCER) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      Debug("Received stop producer opcode from server");
      rc = validateStopProducer(props, args, errorMsg);
      if(rc.intValue() != ODATA_SERVER_RC_OK) {
        // Validation failed
      }
      else {
        Debug("ABOUT to stopProducer");
        try {
          rc = ServerLauncher.getInstance().stopProducer(props, errorMsg);
          Debug("stopped producer");
        }
        catch(Exception e) {
          Debug("ERROR calling stop "+e.toString());
          errorMsg[0] = e.toString();
          rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
        }
      }
    }
    else if(opcode == EXTENV_ODATA_STOP_SERVER) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      Debug("EXTENV_ODATA_STOP_SERVER");
      try {
        ServerLauncher.getInstance().shutdownAndWait();
        running = false;
      }
      catch(Exception e) {
        Debug("ERROR calling shutdown "+e.toString());
        errorMsg[0] = e.toString();
        rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
      }
    }
    else if(opcode == EXTENV_ODATA_SET_SECURITY_TOKEN || opcode == EXTENV_ODATA_MODIFY_PRODUCER) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      Debug("Received set security token/modify producer opcode from server, args="+tidiedUpArgs);
      boolean isSet = opcode == EXTENV_ODATA_SET_SECURITY_TOKEN;
      // EXTENV_ODATA_SET_SECURITY_TOKEN skips the default preloading in validateModifyProducer.
      // Both opcodes take the restart path when an unmodifiable key is present.
      rc = validateModifyProducer(props, args, isSet, errorMsg);
      if(rc.intValue() == ODATA_SERVER_RC_MUST_RESTART) {
        Debug("ABOUT to restartProducer");
        try {
          rc = ServerLauncher.getInstance().restartProducer(props, errorMsg);
          Debug("done restarting producer");
        }
        catch(Exception e) {
          Debug("ERROR calling restart "+e.toString());
          errorMsg[0] = e.toString();
          rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
        }
      }
      else if(rc.intValue() != ODATA_SERVER_RC_OK) {
        // Validation failed
      }
      else {
        Debug("ABOUT to modifyProducer");
        try {
          rc = ServerLauncher.getInstance().modifyProducer(props, isSet, errorMsg);
          Debug("done modifying producer");
        }
        catch(Exception e) {
          Debug("ERROR calling modify "+e.toString());
          errorMsg[0] = e.toString();
          rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
        }
      }
    }
    else if(opcode == EXTENV_ODATA_STOP_CONNECTIONS) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      try {
        ServerLauncher.getInstance().stopConnections();
      }
      catch(Exception e) {
        errorMsg[0] = e.toString();
        rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
      }
    }
    else if(opcode == EXTENV_ODATA_GET_HTTP_LISTENERS) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      try {
        errorMsg[0] = ServerLauncher.getInstance().getHTTPListeners();
        Debug("   Sending \""+errorMsg[0]+"\"");
      }
      catch(Exception e) {
        Debug("ERROR calling getHTTPListeners "+e.toString());
        errorMsg[0] = e.toString();
        rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
      }
    }
    else if(opcode == EXTENV_ODATA_GET_HTTPS_LISTENERS) {
      if(!running) return ODATA_SERVER_RC_NOT_RUNNING;

      try {
        errorMsg[0] = ServerLauncher.getInstance().getHTTPSListeners();
        Debug("   Sending \""+errorMsg[0]+"\"");
      }
      catch(Exception e) {
        Debug("ERROR calling getHTTPListeners "+e.toString());
        errorMsg[0] = e.toString();
        rc = ODATA_SERVER_RC_UNKNOWN_ERROR;
      }
    }
    else {
      errorMsg[0] = ProducerMessage.message(50062, opcode);
      rc = ODATA_SERVER_RC_BAD_OPCODE;
    }

    // A failed EXTENV_ODATA_START_SERVER also clears running, so its error is not logged here
    // either.
    if (rc!=ODATA_SERVER_RC_OK && running) // suppress the error log if the server is stopping
      producerLogger.error(50063, rc, errorMsg[0]);
    Debug("handleOpcode("+opcode+") finishing with "+rc+" \""+errorMsg[0]+"\"");
    return rc;

  }

/**********************************************************************************
 * The following methods are "main" entry points for the standalone server.
 ************************************************************************************/

  /**
   * Main entry point for the ODATA server.
   * This entry point should be used only when the runtime is running in standalone
   * mode, not embedded in Java or the TDS.
   *
   * @param args
   *            Command line arguments.
   */
  public static void main(String[] args) throws Exception {
    boolean isService = false;
    int switchCount = 0;
    String shutdownFile = null;

    // main server entry point used when running as a Java program.
    try {

      // No arguments is a usage error; printUsage ends by exiting the JVM.
      if(args.length == 0) throw new IllegalArgumentException();

      // Model validation needs exactly a model path, a database product and a connection string.
      // "-osdl" with any other count falls through and is rejected below because args[0] starts
      // with "-".
      if(args[0].equals("-osdl") && args.length == 4) {

        // special case: validate a model.
        String cname = Fortify.cleanse(args[1]);
        validateModel(cname, args[2], args[3]);
      }
      else {
        // standard case: process server startup.
        for (int i = 1; i < args.length; i++) {
          // Scanning starts at 1 because args[0] is the config file. Each switch is counted once,
          // so a repeat stays uncounted and fails the length check. For example, ["srv.conf",
          // "-hService", "-sstop"] gives a count of 2 for a length of 3.
          if (!isService && SERVICE_SWITCH.equals(args[i])) {
            isService = true;
            switchCount++;
          }
          if (shutdownFile == null && args[i].startsWith(SHUTDOWN_FILE_SWITCH)) {
            shutdownFile = Fortify.cleanse(args[i].substring(2));
            switchCount++;
          }

        }
        if(args[0].startsWith("-")) throw new IllegalArgumentException();

        if (args.length != (1 + switchCount))
          throw new IllegalArgumentException();

        // args[0] is the name of a file with config info.
        String cname = Fortify.cleanse(args[0]);
        ServerLauncher.getInstance().launchServer(cname, isService, shutdownFile);
      }
    }
    catch (NoClassDefFoundError e) {
      alertMessage(ProducerMessage.message(50022, e.getMessage()), false, isService);
    }
    catch (IllegalArgumentException e) {
      printUsage(false, isService);
    }
  }

  /**
   * Print the usage, based on messages defined in the default ProducerMessage
   * resource bundle.
   */
  public static void printUsage(boolean usesStop, boolean isService) throws Exception {
    // Usage lines come from messages: <id>_COUNT holds the line count. For example, USAGE_COUNT=3
    // reads USAGE_0 to USAGE_2.
    String msgid = usesStop ? "STOPUSAGE" : "USAGE";
    int lineCount = Integer.parseInt(ProducerMessage.message(msgid+"_COUNT"));
    StringBuilder sb = new StringBuilder();
    for (int l = 0; l < lineCount; l++) {
      sb.append(ProducerMessage.message(msgid+"_" + l));
      sb.append(System.getProperty("line.separator"));
    }

    alertMessage(sb.toString(), usesStop, isService);
  }

  /**
   * Unless we're running as a Windows service or headless, show the message in a
   * popup window; otherwise print it to standard output. Then exit the JVM.
   *
   */
  public static void alertMessage(String errormsg, boolean usesStop, boolean isService) {
    // Whatever the message, this method ends by exiting the JVM with status 0, so callers never
    // resume.
    if (isService || GraphicsEnvironment.isHeadless())
      System.out.println(errormsg);
    else {
      String windowTitle = ProducerMessage.message(usesStop ? 10021 : 10001);

      URL iconUrl = ClassLoader.getSystemResource("images/odata32.png"); // relative to classpath root.
      ImageIcon appIcon = new ImageIcon(iconUrl);
      JTextArea info = null;
      JDialog dialog = null;

      // If the system look and feel cannot be set, the dialog keeps the default look.
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
      }

      info = new JTextArea(errormsg);
      info.setOpaque(false);
      JOptionPane pane = new JOptionPane(info, JOptionPane.PLAIN_MESSAGE);
      dialog = pane.createDialog(windowTitle);
      dialog.setIconImage(appIcon.getImage());
      // The dialog from createDialog is modal, so the exit below waits until the user closes it.
      dialog.setVisible(true);

    }

    System.exit(0);
  }


  private static void validateCreateServer(Properties props, String config) throws ConfigException {
    String zeroStr = Integer.toString(Constants.CONF_DISABLED_PORT);
    // protect backslashes with another backslash.
    String escapedConfig = config.replaceAll("\\\\", "\\\\\\\\");

    // Properties.load treats a backslash as an escape. Doubling it turns C:\logs into C:\\logs,
    // which load reads back as C:\logs.
    StringReader sr = new StringReader(escapedConfig);

    // pre-load properties with defaults, if necessary
    props.setProperty("HTTPPort", Integer.toString(Constants.CONF_SQLA_HTTP_PORT_DEFAULT));
    // Defaults are set before loading so values in the config string override them.
    props.setProperty("HTTPSPort", Integer.toString(Constants.CONF_SQLA_HTTPS_PORT_DEFAULT));

    try { // quick validation of name=value arg string
      props.load(sr);

    } catch (IOException ex) {
      throw new ConfigException(50057, config);
    }

    // validations required for security
    if (!props.containsKey("SSLKeyStore"))
      props.setProperty("HTTPSPort", zeroStr);

    // HTTPSPort has just been forced to 0 when no SSLKeyStore is given, overriding any configured
    // port. ShutdownListenerPort is refused outright.
    if (props.containsKey("ShutdownListenerPort"))
      throw new ConfigException(50057, "ShutdownListenerPort"); // Use ShutdownFile instead


    // The dump serves only the debug output, so a store failure is ignored.
    StringWriter sw = new StringWriter();
    try {
      props.store(sw, null);
    } catch (IOException ex) {
    }
    Debug("validateCreateServer() got "+sw.toString());

  }

  /**
   * Returns an error code, if the specified parameter args cannot be accepted
   * for the passed-in Properties. The passed in Properties object will be
   * ready to use if no error is returned
   *
   */
  private static int validateModifyProducer(Properties props, String args, boolean setSecurityToken, String[] errorMsg) {

    // protect backslashes with another backslash.
    String escapedArgs = args.replaceAll("\\\\", "\\\\\\\\");

    // For modify, these defaults are loaded first and the args override them. A performance key
    // missing from the args reverts to its default rather than keeping the producer's current
    // value.
    if(!setSecurityToken) {
      // "modify producer" must not default to existing values for performance props, so set those values to defaults
      if(props.containsKey("PropertyMaxConnections"))
        props.setProperty("ConnectionPoolMaximum", 
          Integer.toString(Integer.parseInt(props.getProperty("PropertyMaxConnections")) / 2));
      props.setProperty("CSRFTokenTimeout", Integer.toString(Constants.CONF_CSRF_TOKEN_TIMEOUT_DEFAULT));
      props.setProperty("PageSize", "100");
      props.setProperty("RepeatRequestForDays", Integer.toString(Constants.CONF_REPEAT_FOR_DAYS_DEFAULT));
      props.setProperty("ReadOnly", "false");
      props.setProperty("SecureOnly", "false");
      props.setProperty("ServiceOperationColumnNames", "generate");
    }

    // Loading onto the preloaded defaults is what lets the args take precedence.
    StringReader sr = new StringReader(escapedArgs);
    try {
      props.load(sr);
    } catch (IOException ex) {
      errorMsg[0] = ex.getMessage();
      return ODATA_SERVER_RC_BAD_PARM;
    }

    StringWriter sw = new StringWriter();
    try {
      props.store(sw, null);
    } catch (IOException ex) {
    }
    Debug("validateModifyProducer() loaded "+sw.toString());

    // Name is required before the unmodifiable check, so a restart always has a producer name.
    if (!props.containsKey("Name")) {
      Debug("Missing Name arg for handleOpcode(MODIFY_PRODUCER)");
      errorMsg[0] = ProducerMessage.message(50000, "Name");
      return ODATA_SERVER_RC_BAD_PROD_NAME;
    }

    // Any unmodifiable key forces a restart, even if its value is unchanged.
    for (String s : UNMODIFIABLE) {
      if (props.containsKey(s)) {
        Debug("Unmodifiable arg in handleOpcode(MODIFY_PRODUCER)!");
        return ODATA_SERVER_RC_MUST_RESTART;
      }
    }
    
    return ODATA_SERVER_RC_OK;
  }

  /**
   * Returns an error code, if the specified parameter args cannot be accepted
   * for the passed-in Properties. The passed in Properties object will be
   * ready to use if no error is returned
   *
   */
  private static int validateStartProducer(Properties props, String args, String[] errorMsg) {

    // protect backslashes with another backslash.
    String escapedArgs = args.replaceAll("\\\\", "\\\\\\\\");
    StringReader sr = new StringReader(escapedArgs);

    try {
      // Backslashes were doubled above for the same reason as in validateCreateServer.
      props.load(sr);
    } catch (IOException ex) {
      errorMsg[0] = ex.getMessage();
      return ODATA_SERVER_RC_BAD_PARM;
    }

    StringWriter sw = new StringWriter();
    try {
      props.store(sw, null);
    } catch (IOException ex) {
    }
    Debug("validateStartProducer() loaded "+sw.toString());


    if (!props.containsKey("Name")) {
      Debug("Missing Name arg for handleOpcode(START_PRODUCER)");
      errorMsg[0] = ProducerMessage.message(50000, "Name");
      return ODATA_SERVER_RC_BAD_PROD_NAME;
    }
    // The name is trimmed before validation and stored trimmed, so " sales " becomes "sales".
    String prodName = props.getProperty("Name");
    prodName = prodName.trim();
    if (!ProducerConfig.invalidProducerName(prodName))
      props.setProperty("Name", prodName);
    else {
      Debug("Invalid Name arg for handleOpcode(START_PRODUCER)");
      errorMsg[0] = ProducerMessage.message(50001, "Name", prodName);
      return ODATA_SERVER_RC_BAD_PROD_NAME;
    }


    if (!props.containsKey("DbConnectionString")){
      Debug("Missing ConnString arg for handleOpcode(START_PRODUCER)!");
      errorMsg[0] = ProducerMessage.message(50000, "DbConnectionString");
      return ODATA_SERVER_RC_BAD_PARM;
    }

    // ServiceRoot is required and must start with "/", such as "/odata/".
    if(props.containsKey("ServiceRoot")) {
      String roothref = props.getProperty("ServiceRoot");
      if (!roothref.startsWith("/")) {
        Debug("Bad service root");
        errorMsg[0] = ProducerMessage.message(50001, "ServiceRoot", roothref);
        return ODATA_SERVER_RC_BAD_PARM;
      }
    }
    else {
      Debug("Missing ServiceRoot arg for handleOpcode(START_PRODUCER)!");
      errorMsg[0] = ProducerMessage.message(50000, "ServiceRoot");
      return ODATA_SERVER_RC_BAD_PARM;
    }
    return ODATA_SERVER_RC_OK;
  }

  /**
   * Returns an error code, if the specified parameter args cannot be accepted
   * for the passed-in Properties. The passed in Properties object will be
   * ready to use if no error is returned.
   *
   */
  private static int validateStopProducer(Properties props, String args, String[] errorMsg) {

    // split the string into separate args, validating each one

    String[] kvs = args.split(ARG_SEP);

    // Parsed by hand rather than with Properties.load, so backslashes are not escapes here. Only
    // Name is accepted, case-insensitively, and empty lines are skipped. The last non-empty Name
    // wins; an empty value leaves the name unset and yields ODATA_SERVER_RC_BAD_PROD_NAME.
    String prodName = null;
    for (String element : kvs) {
      if (element != null && element.length() != 0) {
        // A limit of 2 keeps later '=' characters in the value, so "Name=a=b" gives "a=b".
        String kv[] = element.split("=", 2);
        if (kv.length < 2) kv = new String[] { kv[0], "" };
        Debug("ARG:" + kv[0] + "=>" + kv[1] + "<");
        if (kv[0].equalsIgnoreCase("Name")) {

          if (kv[1].length() != 0)
            prodName = kv[1];
        }
        else {
          Debug("UNKNOWN handleOpcode(STOP_PRODUCER) arg!");
          errorMsg[0] = ProducerMessage.message(50057, kv[0]);
          return ODATA_SERVER_RC_BAD_PARM;
        }
      }
    }

    // name of producer is required for handleOpcode(STOP_PRODUCER)

    if (prodName == null) {
      Debug("Missing Name arg for handleOpcode(START_PRODUCER)");
      errorMsg[0] = ProducerMessage.message(50000, "Name");
      return ODATA_SERVER_RC_BAD_PROD_NAME;
    }

    props.setProperty("Name", prodName);
    return ODATA_SERVER_RC_OK;
  }

  /**
   * This method is useful for model validation during development, outside of the scope of the OData runtime.
   * Developers can validate a model against a database from the command line by running SAPSybaseOData
   * with switches '-osdl ' followed by model, dbms product, and the connection string of the database. This method
   * then builds an in-memory representation of the model and validates it against the database.
   */
  private static void validateModel(String pathToModel, String pathToDatabaseConfig, String connString) {
    Model model = null;

    // Model parsing uses the log handler framework, so set up default logging
    
    Logger l = Logger.getLogger("com.sybase.odata.producer.util.Logger");
    // Records are printed to standard output with one-letter level prefixes.
    l.addHandler(new StreamHandler(System.out, new SimpleFormatter()));
    l.setUseParentHandlers(false);

    IDBRuntimeDelegate dbRTDelegate = null;
    JDBCSource jdbcSource = null;

    try {
      dbRTDelegate = DBRuntimeDelegate.loadDBRuntimeDelegate(ProducerConfig.getDatabaseProduct(pathToDatabaseConfig));
      jdbcSource = DBRuntimeDelegate.initJDBCSource(dbRTDelegate, 1, 1); // get a connection

      // Environment variables in the model path are substituted before the file is opened, and the
      // substituted path is used in messages.
      pathToModel = EnvVarSubstitution.substitute(pathToModel);
      try (FileInputStream fis = new FileInputStream(pathToModel)) {
        model = OSDLModelBuilder.buildModel(fis, pathToModel);
      }

      ModelValidator.validateModel(dbRTDelegate, jdbcSource, ProducerLogger.getMain(), pathToModel, model, connString);
    }
    catch(IOException ioe) {
      // An I/O failure is reported as a configuration error that names the model path.
      ProducerLogger.getMain().error(new ConfigException(50003, pathToModel));
    }
    catch(ConfigException ce) {
      ProducerLogger.getMain().error(ce);
    }

  }


  /**
   * A trivial formatter that prefixes each log record with a one-letter level code.
   */
  private static class SimpleFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
      String prefix = null;
      // Levels are compared by identity. REQUEST shares the "I. " prefix with INFO, and any other
      // level, including DEBUG, gets "D. ".
      if (record.getLevel() == Verbosity.ERROR.getLevel())
        prefix = "E. ";
      else if (record.getLevel() == Verbosity.INFO.getLevel())
        prefix = "I. ";
      else if (record.getLevel() == Verbosity.REQUEST.getLevel())
        prefix = "I. ";
      else if (record.getLevel() == Verbosity.WARNING.getLevel())
        prefix = "W. ";
      else
        prefix = "D. ";
      return prefix + formatMessage(record) + Constants.NEWLINE;
    }
  }

}
