/*
 * Looks up message patterns by numeric id or by string key in one root-locale resource bundle,
 * loaded when the class is initialised. Messages looked up by id are formatted with MessageFormat.
 */
package com.sybase.odata.producer.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The producer's message texts, read from the properties resource
 * com/sybase/odata/producer/util/messages.properties and formatted with {@link MessageFormat}.
 */
public final class ProducerMessage {
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.sybase.odata.producer.util.messages", Locale.ROOT);

    private ProducerMessage() {
    }

    /**
     * @param id   the message id
     * @param args the arguments; integral numbers are shown without grouping
     * @return the formatted text
     */
    public static String message(int id, Object... args) {
        // The array is cloned so the caller's arguments are not overwritten. Integer, Long and
        // Short become strings, so 12345 prints as "12345" instead of the grouped "12,345".
        Object[] a = args == null ? new Object[0] : args.clone();
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof Integer || a[i] instanceof Long || a[i] instanceof Short) {
                a[i] = a[i].toString();
            }
        }
        String text;
        try {
            text = BUNDLE.getString(String.valueOf(id));
        } catch (MissingResourceException e) {
            // An id missing from the bundle still yields text: id 9999 with arguments 1 and x
            // gives "9999 [1, x]".
            return id + (a.length == 0 ? "" : " " + java.util.Arrays.toString(a));
        }
        return new MessageFormat(text, Locale.ROOT).format(a);
    }

    /**
     * @param key a key such as USAGE_COUNT or USAGE_0
     * @return the unformatted text
     */
    public static String message(String key) {
        return BUNDLE.getString(key);
    }
}
