/*
 * Writes the stack trace of a throwable to a new file in the dump directory reported by the
 * servlet. It returns a log message that either names that file or reports that nothing was
 * written. The single instance is created lazily, and the shared date formatter used for file
 * names is created along with it. dumpException is synchronized, so the formatter is used by one
 * thread at a time, and each call builds a name down to the millisecond before writing.
 */
package com.sybase.odata.producer.util;

import com.sybase.odata.producer.servlets.ODataServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The exception dump singleton class is used to create an serialize the stack
 * dump to a file when a problem occurs in the system. It only dumps stacks to
 * the directory registered by ODataServlet when that servlet is initialized and
 * is used only by that servlet. It creates a single ExceptionDump instance.
 * Stack Dumps are opened, written and closed each time they are to be added to
 * the stack dump file. This ensure that the files are left in a usable state
 * after a failure to write is detected.
 * 
 */
public class ExceptionDump {

    /** The file name prefix for all dump files. The product version is added to
     * the name. */
    private static final String DUMP_PREFIX = "ODP";

    /** The file name suffix for all dump files. */
    private static final String DUMP_SUFFIX = ".txt";
    
    /** The date format used in dump file names. */
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss_SSS"; 
     
    /** The singleton instance. */
    private volatile static ExceptionDump instance = null;


    /** The date formatter. */
    private static SimpleDateFormat dateFormatter;

    /**
     * The private constructor:
     *
     */
    private ExceptionDump() { };

    /**
     * Method that returns the singleton instance.
     * 
     * @return the singleton instance.
     */
    public static ExceptionDump getInstance() { 
        // Double-checked locking: the outer check avoids taking the lock once the instance exists.
        // The inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ExceptionDump.class) {
                if (instance == null) {
                    instance = new ExceptionDump();
                    // The formatter is created only here, so getInstance must run before
                    // dumpException, which its being an instance method guarantees.
                    dateFormatter = new SimpleDateFormat(DATE_FORMAT);
                }
            }
        }
        return instance;
    }
    
    /**
     * Construct a dump file and append the exception stack_trace to it. The
     * resulting message is used in logs and is sent to and interested
     * producerServlet.
     *
     * @param servlet the ODataServlet used to initialize the process.
     * @param e the unchecked exception
     * @return the resulting log message
     */
    public synchronized String dumpException(
        final ODataServlet servlet, final Throwable e) {
        
        // The name is "ODP", then the product version (17), an underscore, the time in the form
        // yyyyMMdd_HHmmss_SSS, and ".txt".
        String dumpFileName = DUMP_PREFIX + Constants.PRODUCT_VERSION + "_"
            + dateFormatter.format(new Date(System.currentTimeMillis()))
            + DUMP_SUFFIX;

        PrintWriter pw = null;
        String dumpDirectory = servlet.getExceptionDumpDirectory();
        String exceptionDumpMessage = null;

        // With no dump directory configured, no file is attempted and only message 30122 is
        // returned.
        if (null == dumpDirectory) {
            exceptionDumpMessage = ProducerMessage.message(
                30122);
        } else {
            try {
                File dumpFile = new File(dumpDirectory, dumpFileName);

                // The message is built before the file is opened so it can name the absolute path.
                // It is replaced if opening the file throws.
                exceptionDumpMessage = ProducerMessage.message(
                    30121, dumpFile.getAbsolutePath());


                // FileOutputStream creates the file or truncates an existing one of the same name.
                // The text is written as UTF-8.
                pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                    dumpFile), "UTF-8"));
                // printStackTrace also writes any chain of causes.
                e.printStackTrace(pw);           
            } catch (IOException ex) {
                // nothing was written
                exceptionDumpMessage = ProducerMessage.message(30122);
            } finally {
                // Closing flushes the buffered writer. pw is still null if opening the stream
                // threw.
                if (null != pw) {
                    pw.close();
                }
            }
        }
        
        // Always holds one of the two messages, never null.
        return exceptionDumpMessage;
    }
}
