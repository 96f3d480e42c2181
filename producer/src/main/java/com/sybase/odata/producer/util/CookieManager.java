/*
 * Issues and checks CSRF tokens whose value is an encrypted expiry time. When the configuration
 * allows tokens, the constructor makes one random AES key and IV for this instance and builds a
 * matching encrypt and decrypt cipher; otherwise a timeout of 0 disables the feature.
 * createCSRFToken encrypts the cookie prefix plus an expiry in epoch milliseconds and places the
 * Base64 text in a cookie named by makeName. verifyCSRFToken reverses this: it decrypts the echoed
 * token, checks the prefix and expiry, then finds a cookie whose name fits makeNamePattern and
 * whose value equals the token. The key lives only in memory, so only the instance that issued a
 * token can verify it.
 */
package com.sybase.odata.producer.util;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.Cookie;

import org.pellara.internal.URLUtil;
import org.pellara.repack.org.apache.commons.codec.binary.Base64;

/**
 * Manages the lifecycle of CSRF cookies and cookie verification.
 */
public class CookieManager {

    /**
     * IV generated once in the constructor and given to both ciphers, so the decryptor can reverse
     * anything the encryptor produced. It is null when CSRF tokens are disabled.
     */
    private IvParameterSpec iv;
    /**
     * 128-bit AES key held only in memory for this instance. A token issued by another instance,
     * or before a restart, fails to decrypt and is rejected.
     */
    private SecretKey key;
    /**
     * Stateful Cipher shared by all requests. It is touched only inside the synchronized encrypt
     * method.
     */
    private Cipher encryptor;
    /**
     * Stateful Cipher shared by all requests. It is touched only inside the synchronized decrypt
     * method.
     */
    private Cipher decryptor;

    /**
     * Cookie lifetime in seconds. A value of 0 disables tokens, and createCSRFToken then returns
     * null.
     */
    private int csrfTokenTimeout;
    /**
     * Encoded service root used as the cookie path, so a client returns the cookie only for
     * requests under that path. It is null when tokens are disabled.
     */
    private String serviceRoot;

    /**
     * Constructs a Cookie Manager.
     * 
     * @param logger
     *        the logger
     * @param config
     *        the ProducerConfig
     * @throws ConfigException
     *         if the cipher initialization has failed.
     */
    public CookieManager(final ProducerLogger logger, final ProducerConfig config)
        throws ConfigException {
        // The crypto objects are built only when the configuration allows CSRF tokens. In the
        // other branch they stay null.
        if (config.getIsCSRFTokenAllowed()) {
            csrfTokenTimeout = config.getCSRFTokenTimeout();
            serviceRoot = URLUtil.encodeRel(config.getServiceRoot()) ;

            try {
                // 16 bytes is the AES block size, which is the IV length CBC mode requires.
                byte[] ivBytes = new byte[16];
                new SecureRandom().nextBytes(ivBytes);
                iv = new IvParameterSpec(ivBytes);
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                key = keyGen.generateKey();

                // CBC with PKCS5 padding pads the plaintext up to a multiple of 16 bytes. Both
                // ciphers are built from the same key and IV so that each one undoes the other.
                encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
                encryptor.init(Cipher.ENCRYPT_MODE, key, iv);

                decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptor.init(Cipher.DECRYPT_MODE, key, iv);

            } catch (Exception ex) {
                // Any failure, such as an algorithm that is not available, is logged at debug
                // level and turned into a ConfigException, so the manager is never left
                // half-built.
                logger.debug(40035, ex.getMessage());
                throw new ConfigException(50055);
            }
        } else {
            // The disabled state: a zero timeout makes createCSRFToken return null.
            csrfTokenTimeout = 0;
            serviceRoot = null;
        }
    }

    /**
     * Creates a new cookie to hold a CSRF token that can be used to
     * return the token on new requests.
     * <p>
     * A cookie name is constructed using the prefix ("sap-XSRF_") and the
     * cookiePrefix and cookieSuffix parameter values. A character that is not
     * one of 'a' .. 'z', 'A' .. 'Z', '0' .. '9' or '._-' is examined for its
     * character code, which is encoded as 'x' followed by hex as part of the
     * cookie name.
     * </p>
     * <p>
     * This code is used by CSRF protection logic
     * </p>
     * 
     * @param cookiePrefix
     *        a value to be used as a prefix when constructing a cookie name
     * @param cookieSuffix
     *        a value to be used as a suffix when constructing a cookie name
     * @return the token cookie, or null if CSRF tokens are disabled
     * @throws UnresolvedException
     *         if the token encryption fails
     */
    public Cookie createCSRFToken(final String cookiePrefix,
        final String cookieSuffix) throws UnresolvedException {
        // Tokens are disabled, so no cookie is made and no encryption is attempted.
        if (0 == csrfTokenTimeout) {
            return null;
        }

        // The plaintext starts with the cookie prefix so that verifyCSRFToken can tell a correct
        // decryption from garbage before it parses the time.
        StringBuilder sb = new StringBuilder(Constants.CSRF_COOKIE_NAME_PREFIX);

        Calendar tokenDate = Calendar.getInstance();
        tokenDate.setLenient(true);
        // The expiry is now plus the timeout plus one second, in epoch milliseconds. For example,
        // with a timeout of 600 and now at 1,000,000 ms, the expiry is 1,000,000 + 601,000 =
        // 1,601,000, and the plaintext is the prefix followed by 1601000. Leniency lets the added
        // seconds carry into minutes, hours and days.
        tokenDate.add(Calendar.SECOND, csrfTokenTimeout + 1);
        sb.append(tokenDate.getTime().getTime());

        // The cookie value is the Base64 ciphertext, and this exact string is what the client must
        // echo back as the token.
        Cookie tokenCookie = new Cookie(
            makeName(cookiePrefix, cookieSuffix), encrypt(sb.toString()));

        // The max age equals the timeout, so the token's own expiry outlasts the cookie by the
        // extra second added above.
        tokenCookie.setMaxAge(csrfTokenTimeout); // in seconds
        tokenCookie.setVersion(1);
        // Version 1 cookie scoped to the service root path. The path is null only when tokens are
        // disabled, and that case has already returned.
        tokenCookie.setPath(serviceRoot);
        return tokenCookie;
    }

    /**
     * The timeout defines how long the token cookie lives before it expires.
     * 
     * @param timeout
     *        the cookie lifetime in seconds.
     */
    public void setCSRFTokenTimeout(final int timeout) {
        csrfTokenTimeout = timeout;
    }

    /**
     * Verifies via decryption, that the request token (found for example in the
     * X-CSRF-Token header) is valid and that there is an identically-valued
     * matching cookie (and hence by implication one sent by the same client).
     * 
     * @param cookies
     *        the in-coming cookies
     * @param tokenToVerify
     *        the token to be verified
     * @param cookieSuffix
     *        the value to be used in the cookie-name suffix
     * @return the matching cookie, or null if none matches
     * @throws UnresolvedException
     *         if token verification fails
     */
    public Cookie verifyCSRFToken(final Cookie[] cookies,
        final String tokenToVerify, final String cookieSuffix)
        throws UnresolvedException {
        // With no cookies nothing can match, so the method returns null without decrypting
        // anything.
        if (null == cookies) {
            return null;
        }

        // The name pattern accepts any prefix but requires the given suffix. Case-insensitive
        // matching lets names that differ only in letter case still match.
        Pattern p = Pattern.compile(makeNamePattern(cookieSuffix), Pattern.CASE_INSENSITIVE);

        final Date right_now = new Date();
        final int CSRF_PREFIX_LENGTH = Constants.CSRF_COOKIE_NAME_PREFIX.length();

        String tokenCalculation = tokenToVerify;
        int len = tokenCalculation.length();
        // Removes one pair of matching outer quotes, either double or single. For example, "abc"
        // with double quotes becomes abc, while a value that starts with ' and ends with " is left
        // unchanged. A value of one character is never stripped.
        if (len > 1) {
            if (tokenCalculation.charAt(0) == '"'
                && tokenCalculation.charAt(len - 1) == '"') {
                tokenCalculation = tokenCalculation.substring(1, len - 1);
            } else if (tokenCalculation.charAt(0) == '\''
                && tokenCalculation.charAt(len - 1) == '\'') {
                tokenCalculation = tokenCalculation.substring(1, len - 1);
            }
        }

        // decrypt returns an empty string on any failure. That fails the prefix check and leads to
        // the exception with code 30184.
        String decryptedString = decrypt(tokenCalculation);
        if (decryptedString.startsWith(Constants.CSRF_COOKIE_NAME_PREFIX)) {
            // Everything after the prefix is read as the epoch-millisecond expiry written by
            // createCSRFToken.
            Date cookie_date = new Date(Long.parseLong(decryptedString.substring(CSRF_PREFIX_LENGTH)));
            // The token is valid only while its expiry is strictly later than now. Otherwise the
            // exception with code 30183 is thrown.
            if (cookie_date.after(right_now)) {

                // Cookies are scanned in the order given, and the first one whose name and value
                // both match is returned.
                for (Cookie one : cookies) {
                    Matcher m = p.matcher(one.getName());
                    if (m.matches()) {
                        String candidate = one.getValue();
                        if (null != candidate) {
                            len = candidate.length();
                            if (len > 1) {
                                // The same quote stripping is applied to the cookie value, so a
                                // quoted cookie still equals an unquoted header token.
                                if (candidate.charAt(0) == '"'
                                    && candidate.charAt(len - 1) == '"') {
                                    candidate = candidate.substring(1, len - 1);
                                } else if (candidate.charAt(0) == '\''
                                    && candidate.charAt(len - 1) == '\'') {
                                    candidate = candidate.substring(1, len
                                        - 1);
                                }
                            }

                            // This is an exact, case-sensitive comparison of the Base64 ciphertext
                            // strings, not of the decrypted values.
                            if (tokenCalculation.equals(candidate)) {
                                // verified
                                return one;
                            }
                        }
                    }
                }

                // The token decrypted and has not expired, but no cookie carries it. This case
                // returns null, whereas a bad or expired token throws.
                return null;

            } else {
                throw new UnresolvedException(30183);
            }
        }

        throw new UnresolvedException(30184);
    }

    /**
     * A CSRF Token cookie is made up of a prefix and a suffix, both of which
     * are optional. If the suffix is used, then it is separated from the prefix
     * by an underscore. The prefix can consist of any characters; only
     * letters, digits, '.', '-' and '_' are preserved, the others are encoded
     * as 'x' followed by their hex character code.
     * 
     * @param prefix
     *        an optional string of any characters to be prepended to the
     *        cookie.
     * @param suffix
     *        another optional string of any characters to be appended to the
     *        cookie.
     * @return the cookie name
     */
    private static String makeName(final String prefix, final String suffix) {
        // For example, prefix "my app" and suffix "v1" give the cookie prefix followed by
        // "myx20app_v1", because a space is 0x20.
        StringBuilder name = new StringBuilder(Constants.CSRF_COOKIE_NAME_PREFIX);
        // A null or empty prefix adds nothing, so the name may be just the cookie prefix.
        if (null != prefix && prefix.length() > 0) {
            makeSafe(name, prefix);
        }
        if (null != suffix && suffix.length() > 0) {
            // The underscore separator is added only when a suffix is present, which matches how
            // makeNamePattern builds the pattern.
            name.append('_');
            makeSafe(name, suffix);
        }
        return name.toString();
    }

    /**
     * Make a regex pattern for the standard cookie name. Any prefix is
     * matched; if the suffix is used, then it is separated from the prefix by
     * an underscore. Only letters, digits, '.', '-' and '_' of the suffix are
     * preserved, the others are encoded as 'x' followed by their hex character
     * code.
     * 
     * @param s
     *        the cookie suffix
     * @return the cookie name pattern
     */
    private static String makeNamePattern(final String s) {
        StringBuilder ret = new StringBuilder(Constants.CSRF_COOKIE_NAME_PREFIX);
        // ".*" stands in for any prefix, so the cookie is found by its suffix alone. For example,
        // suffix "v1" gives the cookie prefix followed by ".*_v1", and a null suffix matches every
        // token cookie.
        ret.append(".*");
        if (null != s && s.length() > 0) {
            ret.append('_');
            // The suffix gets the same encoding as in makeName, so the pattern lines up with names
            // created for the same suffix.
            makeSafe(ret, s);
        }
        return ret.toString();
    }

    /**
     * Appends a string in cookie-name-safe form. A character that is not one
     * of 'a' .. 'z', 'A' .. 'Z', '0' .. '9' or '._-' is encoded as 'x'
     * followed by its character code in hex.
     * 
     * @param sb
     *        the appending during processing input/output String Builder
     * @param s
     *        the input string
     */
    private static void makeSafe(final StringBuilder sb, final String s) {
        final int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            // Letters, digits, '_', '.' and '-' are copied unchanged. Every other char is replaced
            // as shown below.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                // Uses the UTF-16 char code in lower-case hex with no padding. For example, '/'
                // becomes "x2f" and a newline becomes "xa".
                sb.append('x').append(Integer.toHexString(c));
            }
        }
    }

    /**
     * Encrypts a string and encodes the result into a Base64 string.
     * 
     * @param sIn
     *        input string
     * @return the encrypted string
     * @throws UnresolvedException
     *         if the encryption fails
     */
    private synchronized String encrypt(final String sIn) throws UnresolvedException {
        // Synchronized because the encryptor is shared. doFinal resets it to its initial key and
        // IV after each call, so later calls start from the same state.
        byte[] inS = null;
        byte[] encrypted = null;

        try {
            inS = sIn.getBytes(Constants.UTF8);
        } catch (Exception e) {

        }

        try {
            encrypted = encryptor.doFinal(inS);
        } catch (Exception e) {
            // A cipher failure is reported as UnresolvedException with code 40035 and the cause's
            // message.
            throw new UnresolvedException(40035, e.getMessage());
        }

        // Produces the Base64 text used both as the cookie value and as the token the client sends
        // back.
        return Base64.encodeBase64String(encrypted).trim();
    }

    /**
     * Decodes and decrypts a Base64 string, read from a cookie, into a real
     * string.
     * 
     * @param sCookie
     *        the Base64 cookie string
     * @return the decrypted string, or an empty string if decryption fails
     */
    private synchronized String decrypt(final String sCookie) {
        // The cookie text is Base64-decoded to ciphertext bytes before decryption.
        byte[] inS = Base64.decodeBase64(sCookie);
        byte[] decrypted;
        try {
            // Input that is tampered with, truncated or made under another key usually fails the
            // padding check here, and that failure falls through to the empty result below.
            decrypted = decryptor.doFinal(inS);
            return new String(decrypted, Constants.UTF8);
        } catch (Exception e) {

        }

        // The empty string signals failure to the caller. It never starts with the cookie prefix,
        // so verification rejects it.
        return "";
    }
}
