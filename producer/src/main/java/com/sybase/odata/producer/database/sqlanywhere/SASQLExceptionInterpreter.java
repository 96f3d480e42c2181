/*
 * Turns a SQL Anywhere SQLException into a producer UnresolvedException by looking up the driver's
 * vendor error code in a fixed table. A single lazily created instance is shared and holds no
 * state, so interpret depends only on its argument.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * Interprets a SQLException into an UnresolvedException.
 *
 */
public class SASQLExceptionInterpreter implements ISQLExceptionInterpreter {

    /**
     * The singleton instance of this SQLExceptionInterpreter.
     */
    private static volatile SASQLExceptionInterpreter interpreter = null;

    private SASQLExceptionInterpreter() { }

    /**
     * Double-checked locking on the volatile field creates the instance at most once.
     */
    public static SASQLExceptionInterpreter getInstance() {
        if (interpreter == null) {
            synchronized (SASQLExceptionInterpreter.class) {
                if (interpreter == null) {
                    interpreter = new SASQLExceptionInterpreter();
                }
            }
        }

        return interpreter;
    }

    /**
     * Interprets an SQLException into an UnresolvedException.
     *
     * @param sqlEx The SQLException to interpret.
     * @return An UnresolvedException describing sqlEx.
     */
    @Override
    public UnresolvedException interpret(SQLException sqlEx) {
        UnresolvedException ex = null;

        // map SQL Anywhere error codes to producer error codes
        int errcode = sqlEx.getErrorCode();
        // Several vendor codes share one producer code: -1777 and -102 both give 40043, and -85
        // and -308 both give 40042. Mapped codes carry only the producer code, not the driver's
        // message.
        switch (errcode) {
            case -100:
            case -99:
            case -83:
                ex = new UnresolvedException(40016);
                break;
            case -1777:
            case -102:
                ex = new UnresolvedException(40043);
                break;
            case -209:
                ex = new UnresolvedException(40040);
                break;
            case -196:
                ex = new UnresolvedException(40018);
                break;

            case -193:
                ex = new UnresolvedException(40002);
                break;

            case -157:
                ex = new UnresolvedException(40007);
                break;
            case -754:
            case -95:
                ex = new UnresolvedException(40022);
                break;
            case -85:
            case -308:
                ex = new UnresolvedException(40042);
                break;
            case -1090:
                ex = new UnresolvedException(40025);
                break;
            case -638:
                ex = new UnresolvedException(40024);
                break;
            // Codes -194 and -198 give 40011, which DeleteHandler turns into ODataException 30084
            // when an entity delete fails with that code.
            case -194:
            case -198:
                ex = new UnresolvedException(40011);
                break;
            case -195:
                ex = new UnresolvedException(40008);
                break;
            case -121:
                ex = new UnresolvedException(40010);
                break;
            case -103:
                ex = new UnresolvedException(40019);
                break;
            case -154:
                ex = new UnresolvedException(40033);
                break;
            // Any unlisted code, 0 included, becomes 40000 with the SQLException's message
            // attached, so unknown errors keep their text.
            default:
                ex = new UnresolvedException(40000, sqlEx.getMessage());
                break;
        }

        // Every branch assigns ex, so the result is never null.
        return ex;
    }

}
