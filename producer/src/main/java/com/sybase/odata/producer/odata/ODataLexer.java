/*
 * Turns the whole $filter text into token codes for ODataParser, one per getNextToken call. It
 * keeps the last token's text, offset and Expression value for getTokenValue and syntaxError. The
 * Reader is drained on the first call and scanned with a single index, so tokens come strictly in
 * order with no pushback. Literal text, including quotes, prefix and suffix, is converted by
 * URLTypeParser, so a malformed literal raises its ODataException from getNextToken.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.TokenExpression;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Splits a decoded $filter value into the tokens of ODataParser. Every token has an Expression
 * value carrying its offset (0-based): identifiers and literals as their nodes, all others as
 * TokenExpression. The codes 60-65 are never returned: true/false are BOOLEAN literals and
 * NaN/INF are DOUBLE or SINGLE literals.
 */
class ODataLexer {

    private static final HashMap<String, Short> OPERATORS = new HashMap<String, Short>();
    private static final HashMap<String, Short> METHODS = new HashMap<String, Short>();
    /** Literal words, mapped to their token and EDM type. */
    private static final HashMap<String, Object[]> WORDS = new HashMap<String, Object[]>();
    /** Prefixes of quoted literals, mapped to their token and EDM type. */
    private static final HashMap<String, Object[]> PREFIXES = new HashMap<String, Object[]>();
    static {
        String[] ops = {"or", "and", "ne", "eq", "ge", "le", "gt", "lt", "sub", "add", "mod", "div",
            "mul", "not"};
        for (int i = 0; i < ops.length; i++) {
            // Each operator word gets OR plus its index, so the array order must match the
            // consecutive parser codes that start at ODataParser.OR. For example, sub gets OR + 8.
            OPERATORS.put(ops[i], (short) (ODataParser.OR + i));
        }
        String[] methods = {"length", "round", "floor", "ceiling", "toupper", "tolower", "cast",
            "isof", "indexof", "startswith", "endswith", "trim", "substring", "substringof",
            "concat", "year", "month", "day", "hour", "minute", "second"};
        for (int i = 0; i < methods.length; i++) {
            // Method names use the same scheme from LENGTH_METHOD; substringof, for example, gets
            // LENGTH_METHOD + 13.
            METHODS.put(methods[i], (short) (ODataParser.LENGTH_METHOD + i));
        }
        // Lookups are case-sensitive, so True or nan are identifiers, not literals.
        WORDS.put("true", new Object[]{ODataParser.BOOLEAN_LITERAL, "Edm.Boolean"});
        WORDS.put("false", new Object[]{ODataParser.BOOLEAN_LITERAL, "Edm.Boolean"});
        WORDS.put("NaN", new Object[]{ODataParser.DOUBLE_LITERAL, "Edm.Double"});
        WORDS.put("INF", new Object[]{ODataParser.DOUBLE_LITERAL, "Edm.Double"});
        WORDS.put("NaNf", new Object[]{ODataParser.SINGLE_LITERAL, "Edm.Single"});
        WORDS.put("INFf", new Object[]{ODataParser.SINGLE_LITERAL, "Edm.Single"});
        // A prefix counts only when a quote follows it directly. Both X and binary give a binary
        // literal.
        PREFIXES.put("X", new Object[]{ODataParser.BINARY_LITERAL, "Edm.Binary"});
        PREFIXES.put("binary", new Object[]{ODataParser.BINARY_LITERAL, "Edm.Binary"});
        PREFIXES.put("datetime", new Object[]{ODataParser.DATETIME_LITERAL, "Edm.DateTime"});
        PREFIXES.put("datetimeoffset", new Object[]{ODataParser.DATETIME_OFFSET_LITERAL,
            "Edm.DateTimeOffset"});
        PREFIXES.put("guid", new Object[]{ODataParser.GUID_LITERAL, "Edm.Guid"});
        PREFIXES.put("time", new Object[]{ODataParser.TIME_LITERAL, "Edm.Time"});
    }

    private Reader reader;
    /**
     * The whole filter text, null until the first getNextToken call reads it.
     */
    private String input;
    /**
     * Index of the next unread character. Only the exponent retry in number ever moves it back.
     */
    private int pos;
    /**
     * Start of the current token, used for its text, its Expression offset and the error report.
     */
    private int tokenOffset;
    /**
     * Empty at end of input, which makes error choose 30106 instead of 30105.
     */
    private String tokenText = "";
    private Expression tokenValue;

    ODataLexer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads the next token and returns its code, or 0 at the end of the input.
     */
    short getNextToken() throws ODataException {
        if (input == null) {
            input = readAll();
        }
        // Whitespace is never part of a token, so offsets point at the token's first character.
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            pos++;
        }
        tokenOffset = pos;
        // Every token starts out with a TokenExpression at its offset; the literal and identifier
        // branches replace it.
        tokenValue = new TokenExpression(pos);
        // End of input returns 0 with empty text, so a later syntaxError reports the end rather
        // than a token.
        if (pos >= input.length()) {
            tokenText = "";
            return 0;
        }
        char c = input.charAt(pos);
        short token;
        switch (c) {
            case '(':
                token = ODataParser.OPEN_PAREN;
                pos++;
                break;
            case ')':
                token = ODataParser.CLOSE_PAREN;
                pos++;
                break;
            case ',':
                token = ODataParser.COMMA;
                pos++;
                break;
            case '/':
                token = ODataParser.SLASH;
                pos++;
                break;
            // A minus is always NEGATE because numbers never carry a sign, so -5 becomes NEGATE
            // followed by the literal 5.
            case '-':
                token = ODataParser.NEGATE;
                pos++;
                break;
            case '\'':
                skipQuoted();
                token = literal(ODataParser.STRING_LITERAL, "Edm.String");
                break;
            default:
                // Numbers start only with a digit, so .5 fails at the dot.
                if (Character.isDigit(c)) {
                    token = number();
                } else if (Character.isLetter(c) || c == '_') {
                    token = word();
                } else {
                    // The bad character is consumed so the error reports it, with its offset, as
                    // the token text.
                    pos++;
                    tokenText = input.substring(tokenOffset, pos);
                    throw error();
                }
        }
        // Set after the branch so the text spans the whole token, including prefix, quotes and
        // suffix.
        tokenText = input.substring(tokenOffset, pos);
        return token;
    }

    /**
     * Returns the value of the token last returned by getNextToken.
     */
    Expression getTokenValue() {
        return tokenValue;
    }

    /**
     * Always throws: reports the token last read and its offset, or the end of the input.
     */
    void syntaxError() throws ODataException {
        throw error();
    }

    private ODataException error() {
        if (tokenText.length() == 0) {
            return new ODataException(30106);
        }
        return new ODataException(30105, tokenOffset, tokenText);
    }

    private String readAll() throws ODataException {
        StringWriter sw = new StringWriter();
        try {
            // Reads to the end of the Reader. An IOException becomes 30055 carrying its message.
            reader.transferTo(sw);
        } catch (IOException e) {
            throw new ODataException(30055, e.getMessage());
        }
        return sw.toString();
    }

    /**
     * Moves past a quoted literal that starts at pos, where '' stands for one quote.
     */
    private void skipQuoted() throws ODataException {
        // Starts on the opening quote and ends just past the closing one. For 'it''s', the doubled
        // quote is stepped over, so the token is the whole 'it''s'.
        for (pos++; ; pos++) {
            // An unterminated literal reports everything from the token start to the end of the
            // input.
            if (pos >= input.length()) {
                tokenText = input.substring(tokenOffset);
                throw error();
            }
            if (input.charAt(pos) == '\'') {
                if (pos + 1 < input.length() && input.charAt(pos + 1) == '\'') {
                    pos++;
                } else {
                    pos++;
                    return;
                }
            }
        }
    }

    /**
     * Makes the literal from tokenOffset to pos the token value.
     */
    private short literal(short token, String edmType) throws ODataException {
        // The name is null and the raw token text is passed, so inputs such as 'a''b', X'..' or 5L
        // reach URLTypeParser with their quotes, prefix or suffix.
        tokenValue = new LiteralExpression(URLTypeParser.getInstance().parseSimple(null, edmType,
                input.substring(tokenOffset, pos)), tokenOffset);
        return token;
    }

    /**
     * Digits with an optional fraction, exponent and type suffix (L, M, D or F).
     */
    private short number() throws ODataException {
        boolean real = false;
        digits();
        // A dot counts only when a digit follows. In 1.x the number is 1, and the dot fails on the
        // next call.
        if (pos + 1 < input.length() && input.charAt(pos) == '.'
                && Character.isDigit(input.charAt(pos + 1))) {
            pos++;
            digits();
            real = true;
        }
        if (pos < input.length() && Character.toUpperCase(input.charAt(pos)) == 'E') {
            // Remembers where the E is so an exponent without digits can be undone. For 2e, the
            // number is 2 and e starts the next token.
            int mark = pos++;
            if (pos < input.length() && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                digits();
                real = true;
            } else {
                pos = mark;
            }
        }
        // Suffixes are case-insensitive, so 5l and 5L are both Int64. A D or F suffix on an
        // integer still yields a Double or Single literal.
        char suffix = pos < input.length() ? Character.toUpperCase(input.charAt(pos)) : ' ';
        switch (suffix) {
            case 'L':
                pos++;
                return literal(ODataParser.INT64_LITERAL, "Edm.Int64");
            case 'M':
                pos++;
                return literal(ODataParser.DECIMAL_LITERAL, "Edm.Decimal");
            case 'D':
                pos++;
                return literal(ODataParser.DOUBLE_LITERAL, "Edm.Double");
            case 'F':
                pos++;
                return literal(ODataParser.SINGLE_LITERAL, "Edm.Single");
            default:
                if (real) {
                    return literal(ODataParser.DOUBLE_LITERAL, "Edm.Double");
                }
                // An integer too large for Int32 becomes an Int64 literal
                String text = input.substring(tokenOffset, pos);
                // Here the text holds digits only. Checking the length first keeps parseLong from
                // overflowing: 12345678901 has 11 digits and is Int64 without parsing, 3000000000
                // parses above Integer.MAX_VALUE and becomes Int64, and 2147483647 stays Int32.
                if (text.length() > 10 || Long.parseLong(text) > Integer.MAX_VALUE) {
                    return literal(ODataParser.INT64_LITERAL, "Edm.Int64");
                }
                return literal(ODataParser.INT32_LITERAL, "Edm.Int32");
        }
    }

    private void digits() {
        while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
            pos++;
        }
    }

    /**
     * An operator, literal word, quoted literal with a prefix, method name or identifier. A method
     * name counts as a method only when "(" follows it.
     */
    private short word() throws ODataException {
        // Only letters, digits and underscores belong to a word, so Address/City lexes as an
        // identifier, SLASH and another identifier.
        while (pos < input.length()
                && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_')) {
            pos++;
        }
        String word = input.substring(tokenOffset, pos);
        Object[] kind;
        // Prefixes are checked before the other word kinds, so guid'..' is one literal token with
        // the prefix in its text.
        if (pos < input.length() && input.charAt(pos) == '\'' && (kind = PREFIXES.get(word)) != null) {
            skipQuoted();
            return literal((Short) kind[0], (String) kind[1]);
        }
        if ((kind = WORDS.get(word)) != null) {
            return literal((Short) kind[0], (String) kind[1]);
        }
        // Matched exactly and given a LiteralExpression with a null value, without calling
        // URLTypeParser.
        if ("null".equals(word)) {
            tokenValue = new LiteralExpression(null, tokenOffset);
            return ODataParser.NULL_LITERAL;
        }
        // Operator words are always operators, so a property named eq or and can never be an
        // identifier.
        Short token = OPERATORS.get(word);
        if (token != null) {
            return token;
        }
        token = METHODS.get(word);
        // Looks ahead past whitespace without moving pos. So "year (" is a method, while year
        // without a following parenthesis stays an identifier.
        int next = pos;
        while (next < input.length() && Character.isWhitespace(input.charAt(next))) {
            next++;
        }
        if (token != null && next < input.length() && input.charAt(next) == '(') {
            return token;
        }
        tokenValue = new IdentifierExpression(word, tokenOffset);
        return ODataParser.IDENTIFIER;
    }
}
