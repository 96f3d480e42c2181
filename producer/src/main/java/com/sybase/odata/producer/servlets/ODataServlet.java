/*
 * Serves OData requests for one database. init builds the configuration from a named file or an
 * inline string, then loads the database delegate, opens the JDBC pool, creates the caches,
 * validates the model and creates the cookie manager, in that order. Each HTTP method takes a
 * per-request logger from the shared one, builds a handler that receives this servlet and reads
 * the shared pool, caches and delegate back through its getters, and returns the logger in a
 * finally block. service sends MERGE and PATCH to doPatch, and doPost also accepts a method
 * override header.
 */
package com.sybase.odata.producer.servlets;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRuntimeDelegate;
import com.sybase.odata.producer.database.IJDBCHelper;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.handler.AbstractHandler;
import com.sybase.odata.producer.handler.DeleteHandler;
import com.sybase.odata.producer.handler.GetHandler;
import com.sybase.odata.producer.handler.MetadataCache;
import com.sybase.odata.producer.handler.PostHandler;
import com.sybase.odata.producer.handler.UpdateHandler;
import com.sybase.odata.producer.metadata.FunctionCache;
import com.sybase.odata.producer.model.ModelValidator;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.CookieManager;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.InputContext;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OData Producer Servlet.  A servlet is instantiated on each invocation
 * of a servlet container, to provide the OData service for a specific
 * database.
 * 
 */
public class ODataServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Switch for the easter egg page; it is served only once.
     */
    private static boolean easterEggEnabled = true;

    /**
     * Built in init and handed to every handler; it holds the values used for the pool, the model
     * and the cookie manager.
     */
    private ProducerConfig producerConfig;

    /**
     * Shared parent logger. Each request borrows a child through nextLogger and must give it back
     * with returnLogger, which is why every handler call sits in a try/finally.
     */
    private ProducerLogger logger = null;

    /**
     * Chosen in init from the configured database product. Several getters below forward to it, so
     * calling them before init has reached that point throws NullPointerException.
     */
    private IDBRuntimeDelegate dbRuntimeDelegate;

    /**
     * Pool sized by the configured maximum and auth expiry; destroy closes it.
     */
    private JDBCSource jdbcSource;

    /**
     * Created only after the pool opens successfully; destroy clears it.
     */
    private MetadataCache metadataCache;

    private FunctionCache functionCache;

    private CookieManager cookieManager;

    /**
     * Starts true and is cleared by setNotFirstRequest; nothing shown sets it back, so once
     * cleared it stays false for this instance.
     */
    private boolean firstRequest = true;

    /**
     * A one-way switch: it starts false and only enableRepeatableRequestsEnabled changes it.
     */
    private boolean repeatableRequestsEnabled = false;

    
    /**
     * Enables "repeatable request via retry".
     */
    public void enableRepeatableRequestsEnabled()
    {
        repeatableRequestsEnabled = true;
    }
    
    public CookieManager getCookieManager()
    {
        return cookieManager;
    }

    public DatabaseProduct getDatabaseProduct()
    {
        // All delegate-backed getters read the delegate chosen in init, so their results depend on
        // the configured database product.
        return dbRuntimeDelegate.getDatabaseProduct();
    }

    public DBUtil getDBUtilInstance()
    {
        return dbRuntimeDelegate.getDBUtilInstance();
    }

    public String getExceptionDumpDirectory()
    {
        return dbRuntimeDelegate.getExceptionDumpDirectory();
    }

    public FunctionCache getFunctionCache()
    {
        return functionCache;
    }

    public boolean getIsFirstRequest()
    {
        return firstRequest;
    }
    
    public boolean getIsRepeatableRequestsEnabled()
    {
        return repeatableRequestsEnabled;
    }

    public IJDBCHelper getJDBCHelper()
    {
        return dbRuntimeDelegate.getJDBCHelper();
    }

    public JDBCSource getJDBCSource()
    {
        return jdbcSource;
    }

    public MetadataCache getMetadataCache()
    {
        return metadataCache;
    }

    public IMetadataLoader getMetadataLoaderInstance()
    {
        return dbRuntimeDelegate.getMetadataLoaderInstance();
    }

    public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance()
    {
        return dbRuntimeDelegate.getSQLExceptionInterpreterInstance();
    }

    public SQLQueryBuilder getSQLQueryBuilder()
    {
        return dbRuntimeDelegate.getSQLQueryBuilder();
    }

    public void setNotFirstRequest()
    {
        firstRequest = false;
    }
    
    @Override
    public void init(final ServletConfig config)
            throws ServletException
    {
        // Must run first so the container's config is stored before the init parameters are read.
        super.init(config);

        try
        {
            InputContext context = 
                    InputContext.newContext(config.getServletContext());
            String configFile = config.getInitParameter("odataConfigFile");
            String configString = 
                    config.getInitParameter("odataConfigString");
            String producerName =
                   config.getInitParameter("odataProducerName");
            // The logger is created before any configuration is parsed so the catch blocks below
            // can log a ConfigException.
            logger = new ProducerLogger(producerName);
            // A config file takes precedence; the inline string is used only when no file
            // parameter is given.
            if (configFile != null)
            {
                /* Was initialized from a configuration file. */
                 producerConfig = new ProducerConfig
                         (logger, context, configFile, producerName);
            }
            else 
            {
                /* Was initialized from web.xml */
                Properties configProperties =
                        ProducerConfig.fromString(configString);
                producerConfig = new ProducerConfig
                        (logger, context, configProperties, producerName);
             }
        } 
        catch (ConfigException e)
        {
            logger.error(e);
            throw new ServletException(e.getMessage());
        }
        
        /*
         * Try to resolve correct driver based on configuration and 
         * initialize JDBC connection pooling, respectively.
         */
        try 
        {
            // If this block fails, destroy is not called, because the pool or the cache it closes
            // and clears may not exist yet.
            dbRuntimeDelegate = DBRuntimeDelegate.loadDBRuntimeDelegate
                    (producerConfig.getDatabaseProduct());
            jdbcSource = DBRuntimeDelegate.initJDBCSource
                    (dbRuntimeDelegate,
                     producerConfig.getConnectionPoolMaximum(),
                     producerConfig.getConnectionAuthExpiry());
            // Both caches are created only after the pool, so a later destroy() finds the pool and
            // the metadata cache non-null.
            metadataCache = new MetadataCache();
            functionCache = new FunctionCache();
        }
        catch (ConfigException e)
        {
            logger.error(e);
            throw new ServletException(e.getMessage());
        }
        
        /*
         * Validate the metadata model.
         */
        try 
        {
            // Validation uses the pool just opened and the configured model; a failure leaves the
            // servlet unusable, so the pool is released before rethrowing.
            ModelValidator.validateModel
                (dbRuntimeDelegate,
                 jdbcSource, 
                 logger,
                 producerConfig.getOSDLFilename(),
                 producerConfig.getModel(),
                 producerConfig.getModelConnectionString());
        }
        catch (ConfigException e) 
        {
            logger.error(e);
            // a failed init is not followed by destroy, so the pool is closed here
            destroy();
            throw new ServletException(e.getMessage());
        }
        /*
         * Log all properties relevant for the given product.
         */
        producerConfig.logProperties(logger, getJDBCHelper());

        /*
         * Initialize the Cookie Manager.
         */
        try {
            // Created last, so a failure here also calls destroy to close the pool opened earlier.
            cookieManager = new CookieManager
                    (logger, producerConfig);
        }
        catch (ConfigException e) 
        {
            logger.error(e);
            destroy();
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Called when the container shuts down this servlet.
     */
    public void destroy()
    {
        try
        {
            // A close failure is logged, not rethrown, so the metadata cache below is still
            // cleared.
            jdbcSource.close();
        } 
        catch (SQLException e)
        {
            logger.error(50019, e.toString());
        }
        metadataCache.clearCache();
    }

    /**
     * Return allowed methods.
     */
    @Override
    protected void doOptions(final HttpServletRequest req, 
                             final HttpServletResponse resp)
            throws ServletException, IOException
    {
        // TRACE is left out of the list, matching doTrace, which never serves it.
        resp.setHeader("Allow", 
                       "GET,HEAD,POST,PUT,PATCH,MERGE,DELETE,OPTIONS");
    }
    
    @Override
    protected void doTrace(final HttpServletRequest req,
            final HttpServletResponse resp)
    throws ServletException, IOException
{

    /*
     * TRACE is not supported: HTTP 1.1 requests get 405 Method Not Allowed,
     * any other protocol version gets 400 Bad Request.
     */
    if (req.getProtocol().endsWith("1.1"))
    {
        // For example, a protocol of "HTTP/1.1" gets 405, while "HTTP/1.0" gets 400; in both cases
        // no body is written.
        resp.setStatus(HttpStatus.METHOD_NOT_ALLOWED.getCode());
    } else
    {
        resp.setStatus(HttpStatus.BAD_REQUEST.getCode());
    }

}

@Override
protected void doPost(final HttpServletRequest req, 
                      final HttpServletResponse resp)
            throws ServletException, IOException
    {
        // The header value is compared case-insensitively; when it is absent or matches none of
        // the names below, the request is treated as a plain POST.
        AbstractHandler handler = null;
        // check X-HTTP-Method headers for PUT,PATCH,MERGE,DELETE
        final String method = req.getHeader("X-HTTP-METHOD");
        // Taken before the try so that the admin early return also passes through the finally
        // block and gives the logger back.
        ProducerLogger myLogger = logger.nextLogger();

        try
        {
            /*
             * Check for special POST request to /$sap_admin with local port 0
             * and 0.0.0.0 addresses. If found, respond and return immediately.
             */
            if (req.getLocalPort() == 0
                    && "0.0.0.0".equals(req.getRemoteAddr())
                    && "0.0.0.0".equals(req.getLocalAddr())
                    && "/$sap_admin".equals(req.getPathInfo()))
            {
                handler = new PostHandler(this, myLogger,
                                          producerConfig, req, resp);
                ((PostHandler) handler).handleAdminRequest();
                return;
            }

            /*
             * Normal processing.
             */
            if ("PUT".equalsIgnoreCase(method))
            {
                // The last argument is false for PUT and true for MERGE or PATCH, the same split
                // used by doPut and doPatch.
                handler = new UpdateHandler(this, myLogger,
                                            producerConfig, req, resp, false);
            } else if ("MERGE".equalsIgnoreCase(method)
                    || "PATCH".equalsIgnoreCase(method))
            {
                handler = new UpdateHandler(this, myLogger,
                                            producerConfig, req, resp, true);
            } else if ("DELETE".equalsIgnoreCase(method))
            {
                handler = new DeleteHandler(this, myLogger,
                                            producerConfig, req, resp);
            } else
            {
                // Reached for a missing header or any other value, so an unknown override falls
                // back to a normal POST.
                handler = new PostHandler(this, myLogger,
                                          producerConfig, req, resp);
            }
            // Only one handler is built per request, and it runs inside the try, so the logger is
            // returned even if handling throws.
            handler.handleRequest();
            
        } finally
        {
            logger.returnLogger(myLogger);
        }
    }

    @Override
    protected void doPut(final HttpServletRequest req,
            final HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Same borrow-and-return logger pattern as the other methods.
        ProducerLogger myLogger = logger.nextLogger();
        try
        {
            UpdateHandler handler =
                new UpdateHandler(this, myLogger, producerConfig,
                                  req, resp, false);
            handler.handleRequest();
        }
        finally
        {
            logger.returnLogger(myLogger);
        }
    }
    
    protected void doPatch(final HttpServletRequest req,
                           final HttpServletResponse resp)
            throws ServletException, IOException
    {
        ProducerLogger myLogger = logger.nextLogger();
        try
        {
            UpdateHandler handler =
                new UpdateHandler(this, myLogger, producerConfig,
                                  req, resp, true);
            handler.handleRequest();
        }
        finally
        {
            logger.returnLogger(myLogger);
        }
    }

    @Override
    protected void doDelete(final HttpServletRequest req,
                            final HttpServletResponse resp)
            throws ServletException, IOException
    {
        // A direct DELETE builds the same handler as a POST with a DELETE override header.
        ProducerLogger myLogger = logger.nextLogger();
        try
        {
            DeleteHandler handler =
                new DeleteHandler(this, myLogger, producerConfig,
                                  req, resp);
            handler.handleRequest();
        }
        finally
        {
            logger.returnLogger(myLogger);
        }
    }
    
    /**
     * Called when GET request comes in.
     */
    @Override
    protected void doGet(final HttpServletRequest req,
                         final HttpServletResponse resp)
            throws ServletException, IOException
    {
        // A basic "is server alive" pattern.
        if (req.getRequestURI().endsWith("/$ping")) 
        {
           // The check uses the full URI suffix, so any URI ending in /$ping gets 204 with no
           // body, without borrowing a logger or touching the database.
           resp.setStatus(HttpStatus.NO_CONTENT.getCode());
           return;
        }
        
        // An Easter egg.
        if ("/$easter_egg".equals(req.getPathInfo()) && easterEggEnabled) 
        {
            // The flag is static, so it is shared by every instance of this servlet class in the
            // same class loader.
            resp.setStatus(HttpStatus.OK.getCode());
            resp.setContentType("text/html");
            resp.setCharacterEncoding("UTF-8");
            StringBuilder buf = new StringBuilder();
            buf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" ")
                    .append("\"http://www.w3.org/TR/html4/strict.dtd\">\n")
                    .append("<HTML><HEAD><TITLE>OData Producer</TITLE></HEAD>\n")
                    .append("<BODY><H1>SAP Canada Waterloo Lab</H1>\n")
                    .append("<p>")
                    .append("No programmers were harmed in making this software.  All programmers who wrote\n")
                    .append("this software were given reasonable amounts of caffeine, sane deadlines, and \n")
                    .append("gently reminded of the value of work life balance.  They love their children \n")
                    .append("and enjoy a good laugh and beer on frequent occasions.\n")
                    .append("</p><p>")
                    .append("No lawyers were consulted during the making of this Easter Egg.  Management\n")
                    .append("completely disavows any claims made here, and hopefully will never learn of\n")
                    .append("this egg's existence!\n")
                    .append("</p><p>")
                    .append("<i>You're only given a little spark of madness, you mustn't lose it</i>\n")
                    .append(" - Robbin Williams</p>\n")
                    .append("</BODY></HTML>\n");
            // The length is the character count of the buffer, which matches the byte count here
            // because the text is ASCII.
            resp.setContentLength(buf.length());
            PrintWriter writer = resp.getWriter();
            writer.print(buf.toString());
            writer.close();
            // Cleared after the first serve, so later requests for this path fall through to
            // GetHandler.
            easterEggEnabled = false;
            return;
        }
        
        // Every other GET, including metadata and entity reads, goes through GetHandler.
        ProducerLogger myLogger = logger.nextLogger();
        try
        {
            GetHandler handler =
                new GetHandler(this, myLogger, producerConfig, req, resp);
            handler.handleRequest();
        }
        finally
        {
            logger.returnLogger(myLogger);
        }
    }

    /**
     * We override service method here to route MERGE and PATCH requests
     * to doPatch.
     */
    @Override
    protected void service(final HttpServletRequest req,
                           final HttpServletResponse resp)
            throws ServletException, IOException
    {
        String method = req.getMethod();
        // HttpServlet.service dispatches only the standard methods and answers others, such as
        // MERGE, with 501, so both are intercepted here, case-insensitively.
        if ("MERGE".equalsIgnoreCase(method)
           || "PATCH".equalsIgnoreCase(method))
        {
            doPatch(req, resp);
        }
        else
        {
            // All other methods use the standard dispatch, where HEAD is served by doGet with the
            // body discarded.
            super.service(req, resp);
        }
    }
}
