package com.sybase.odata.producer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A class <code>HttpDate</code> represents date conversion utilities used by
 * the rest interface.
 */
public final class HttpDate {

    /** UTC time zone. */
    private static final TimeZone GMT;

    /**
     * The first year in the two-digit year "window". Dates will be inferred to
     * be in the 100 years after this date.
     */
    private static Date YY_YEAR_BASE;

    /** HTTP Date formats, in preference order. */
    private static final String[] HTTP_FORMATS = {
            "EEE MMM d HH:mm:ss yyyy",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss zzz"
    };

    /** ANSI C date format. */
    private static final String FORMAT_ANSIC = HTTP_FORMATS[0];

    /** RFC 1036 date format. */
    private static final String FORMAT_RFC1036 = HTTP_FORMATS[1];

    /** RFC 1123 date format. */
    private static final String FORMAT_RFC1123 = HTTP_FORMATS[2];

    static {
        // Parsing in GMT keeps results independent of the server's default time zone, as HTTP
        // dates are always in GMT.
        GMT = TimeZone.getTimeZone("GMT");

        // The window starts at midnight 1 January 2000 in the default zone, so a two-digit year
        // such as "07" is read as 2007.
        final Calendar cal = Calendar.getInstance();
        cal.set(2000, Calendar.JANUARY, 1, 0, 0);
        YY_YEAR_BASE = cal.getTime();
    }

    /**
     * HttpDate isn't supposed to be instantiated.
     */
    private HttpDate() { }

    /**
     * Parses an HTTP date format. The dates are:
     * <menu>
     * <li>Sun, 06 Nov 1994 08:49:37 GMT (RFC 1123)
     * <li>Sunday, 06-Nov-94 08:49:37 GMT (RFC 1036)
     * <li>Sun Nov 6 08:49:37 1994 (ANSI C)
     * </menu>
     *
     * @param dateStr string to parse.
     * @return time as milliseconds since 1st January 1970, or -1 if the
     *         string is null.
     *
     * @throws IllegalArgumentException if parsing failed
     *
     */
    public static long parseDate(final String dateStr) {
        if (dateStr == null) {
            return -1;
        }

        // Strip any leading or trailing quote.
        String str = dateStr;
        int len = str.length();
        // The length check stops a lone "'" from being both the start and end quote, where
        // substring(1, 0) would throw.
        if (len > 2 && str.startsWith("'") && str.endsWith("'")) {
            str = str.substring(1, len - 1);
        }

        // Initialise formatter with the first format
        String lastFormat = FORMAT_ANSIC;
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe; Locale.US lets
        // English day and month names parse under any default locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
                lastFormat, Locale.US);
        dateFormat.setTimeZone(GMT);
        dateFormat.set2DigitYearStart(YY_YEAR_BASE);

        // Try each format in turn
        for (final String format : HTTP_FORMATS) {
            // This is a reference comparison on purpose: the first pattern is already applied by
            // the constructor.
            if (format != lastFormat) {
                dateFormat.applyPattern(format);
            }
            lastFormat = format;

            try {
                // parse(String) may stop before the end of the text, so a string with trailing
                // text can still match an earlier format.
                return dateFormat.parse(str).getTime();
            } catch (ParseException e) {
                // Try next format.
            }
        }

        // No luck
        throw new IllegalArgumentException("HttpDate.parseDate()");
    }
}
