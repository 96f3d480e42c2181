/*
 * Adds an HTTP status and an optional internal debug text to the library's OData exception. Every
 * constructor ends in the status-and-code one, which looks up the message text for the code with
 * its arguments in the fixed "en-US" locale. The code-only constructor defaults to BAD_REQUEST,
 * which is how the producer's numbered errors become client errors. The servlet constructor
 * reports code 30000 as an internal server error and keeps an exception dump for
 * getInternalMessage. writeErrorResponse writes this exception as a JSON or XML error body.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.servlets.ODataServlet;
import com.sybase.odata.producer.util.ExceptionDump;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.Writer;

import org.pellara.format.FormatWriter;
import org.pellara.format.json.JsonErrorFormatWriter;
import org.pellara.format.xml.XmlErrorFormatWriter;

//===========================================================
/**
 * Exceptions to use to throw OData exceptions. Holds both an HTTP status and messages
 */
public class ODataException
extends org.pellara.producer.exceptions.ODataException
// ===========================================================
{
    private static final long serialVersionUID = 1L;
    private HttpStatus	httpStatus;
    /**
     * Set only by the servlet constructor; null for every other instance.
     */
    private String 		debugMessage;
    
    // ---------------------------------------------------------------------------
    public ODataException(ODataServlet servlet, Throwable e)
    // ---------------------------------------------------------------------------
    {
        this(HttpStatus.INTERNAL_SERVER_ERROR, 30000);
        debugMessage = ExceptionDump.getInstance().dumpException(servlet,e);
    }

    // ---------------------------------------------------------------------------
    public ODataException(HttpStatus httpStatus1, int message, Object... args)
    // ---------------------------------------------------------------------------
    {
        // The same number is both the library error code and the key for the message lookup, and
        // args only fill in the text.
        super(message,ProducerMessage.message(message,args), "en-US");
        httpStatus	= httpStatus1;
    } 

    // ---------------------------------------------------------------------------
    public ODataException(int message, Object... args)
    // ---------------------------------------------------------------------------
    {
        this(HttpStatus.BAD_REQUEST,message,args);
    }

    // ---------------------------------------------------------------------------
    public String getInternalMessage()
    // ---------------------------------------------------------------------------
    {
        // Internal logging gets the dump when there is one, while clients see only the looked-up
        // message.
        if (debugMessage == null)
            return (getMessage());
        else
            return (debugMessage);
    }

    // ---------------------------------------------------------------------------
    public HttpStatus getStatus()
    // ---------------------------------------------------------------------------
    {
        return (httpStatus);
    }

    // ---------------------------------------------------------------------------
    public void writeErrorResponse(boolean isJSON, Writer writer)
    // ---------------------------------------------------------------------------
    {
        FormatWriter fw = null;
        if (isJSON)
            fw = new JsonErrorFormatWriter(null);
        else
            fw = new XmlErrorFormatWriter();
        
        fw.write(null, writer, this);
    	
    }
}
