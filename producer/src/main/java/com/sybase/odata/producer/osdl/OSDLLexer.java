package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * A lexer that splits the content of an OSDL file into meaningful syntactic tokens.
 */
class OSDLLexer {

    private static final int EOF = -1;
    private static final short ENDINPUT = 0;
    private static final char COMMENT = '#';
    private static final HashMap<String, Short> KEYWORDS = new HashMap<String, Short>();
    static {
        KEYWORDS.put("as",                  OSDLParser.AS);
        KEYWORDS.put("association",         OSDLParser.ASSOCIATION);
        KEYWORDS.put("concurrencytoken",    OSDLParser.CONCURRENCYTOKEN);
        KEYWORDS.put("dependent",           OSDLParser.DEPENDENT);
        KEYWORDS.put("entity",              OSDLParser.ENTITY);
        KEYWORDS.put("from",                OSDLParser.FROM);
        KEYWORDS.put("generate",            OSDLParser.GENERATE);
        KEYWORDS.put("get",                 OSDLParser.GET);
        KEYWORDS.put("keys",                OSDLParser.KEYS);
        KEYWORDS.put("local",               OSDLParser.LOCAL);
        KEYWORDS.put("multiplicity",        OSDLParser.MULTIPLICITY);
        KEYWORDS.put("namespace",           OSDLParser.NAMESPACE);
        KEYWORDS.put("navigates",           OSDLParser.NAVIGATES);
        KEYWORDS.put("over",                OSDLParser.OVER);
        KEYWORDS.put("post",                OSDLParser.POST);
        KEYWORDS.put("principal",           OSDLParser.PRINCIPAL);
        KEYWORDS.put("returns",             OSDLParser.RETURNS);
        KEYWORDS.put("service",             OSDLParser.SERVICE);
        KEYWORDS.put("serviceop",           OSDLParser.SERVICEOP);
        KEYWORDS.put("with",                OSDLParser.WITH);
        KEYWORDS.put("without",             OSDLParser.WITHOUT);
    }

    private String filename;
    /**
     * Stays -1 until getNextToken is first called; ENDINPUT (0) marks the end of input after that.
     */
    private short token = EOF;
    private OSDLNode tokenValue = null;
    private Reader reader;
    private StringBuilder currString;
    private int line;
    private int offset;

    private int next;
    private boolean useNext;

    private int origOffset;
    private int origLine;

    /**
     * Create a lexer.
     * 
     * @param reader
     *            an input reader, initialised at the start of the input
     */
    public OSDLLexer(String filename, Reader reader) {
        this.reader = reader;
        currString = new StringBuilder();
        offset = 0;
        origOffset = 0;
        origLine = 1;
        line = 1;
        next = EOF;
        useNext = false;
        this.filename = filename;
    }

    /**
     * Return the next character on the input stream, or EOF at the end of the input.
     */
    private int nextChar() throws IOException {
        int c = EOF;

        // A pushed-back character was already counted when first read, so line and offset stay
        // unchanged here. This keeps offset as the 1-based column of the most recently read
        // character.
        if (useNext) {
            useNext = false;
            c = next;
        } else {
            c = reader.read();
            // The newline itself resets offset to 0, so the first character of the next line gets
            // column 1. EOF falls through and still increments offset.
            if (c != EOF && (char) c == '\n') {
                line++;
                offset = 0;
            } else
                offset++;
        }

        return c;
    }

    /**
     * Read the next token from the input, and returns it as an "official" token id, with associated attributes returned
     * via fields.
     * Throws a ConfigException if the token can't be read, masking any IO-exceptions that arise.
     *
     * @return
     *      the type of the next token. If they are no more tokens, a value of zero is returned.
     */
    public short getNextToken() throws ConfigException {
        int c;
        currString.setLength(0);
        // tokenValue is non-null only after a string token; currString keeps the token text for
        // syntaxError.
        tokenValue = null;

        try {
            for(;;) {
                c = nextChar();
                if ((char) c == COMMENT)
                    skipLine();
                else if (!Character.isWhitespace(c))
                    break;
            }
            // Recorded after skipping blanks and comments, so these give the position of the
            // token's first character for syntaxError and the getters.
            origOffset = offset;
            origLine = line;

            if (c == EOF) {
                token = ENDINPUT;
            } else {
                switch ((char) c) {
                case '(':
                    token = OSDLParser.OPEN_PAREN;
                    currString.append('(');
                    break;
                case ')':
                    token = OSDLParser.CLOSE_PAREN;
                    currString.append(')');
                    break;
                case '.':
                    token = OSDLParser.DOT;
                    currString.append('.');
                    break;
                case ',':
                    token = OSDLParser.COMMA;
                    currString.append(',');
                    break;
                case ';':
                    token = OSDLParser.SEMI_COLON;
                    currString.append(';');
                    break;
                case '{':
                    token = OSDLParser.OPEN_BRACE;
                    currString.append('{');
                    break;
                case '}':
                    token = OSDLParser.CLOSE_BRACE;
                    currString.append('}');
                    break;
                case '"':
                    // String
                    for (;;) {
                        c = nextChar();
                        if (c == EOF)
                            throw makeException(filename, ProducerMessage.message(50015));
                        if ('"' == (char) c) {
                            token = OSDLParser.STRING;
                            tokenValue = new StringNode(currString.toString());
                            break;
                        } else if ('\\' == (char) c) {
                            c = nextChar();
                            if (c == EOF)
                                throw makeException(filename, ProducerMessage.message(50015));
                            switch ((char) c) {
                            case '\\':
                            case '"':
                                currString.append((char) c);
                                break;
                            case 'u':
                            case 'U':
                                currString.append(unicodeEsc());
                                break;
                            default:
                                throw makeException(filename, ProducerMessage.message(50017,
                                                                                       line,
                                                                                       offset));
                            }
                        } else
                            currString.append((char) c);
                    }
                    break;
                default:
                    // Read name or keyword
                    readUntilSeparator(c);
                    String identifier = currString.toString();
                    Short keyword = KEYWORDS.get(identifier);
                    // Only the listed keywords are accepted as bare words, and the match is
                    // case-sensitive; any other identifier fails here.
                    if (keyword == null)
                        throw makeException(filename, ProducerMessage.message(50016,
                                                                                              origLine,
                                                                                              origOffset,
                                                                                              identifier));
                    token = keyword.shortValue();
                }
            }
        } catch (IOException e) {
            // The IOException is replaced, not wrapped, so its cause is lost.
            throw new ConfigException(50005);
        }

        return token;
    }

    // unicode escape. We just care about the value, not what it means.
    private char unicodeEsc() throws ConfigException, IOException {
        int value = 0;
        int c;
        int digit;

        for (int i = 0; i < 4; i++) {
            c = nextChar();
            if (c == EOF)
                throw makeException(filename, ProducerMessage.message(50017,
                                                                       line,
                                                                       offset - i - 2));
            digit = Character.digit((char) c, 16);
            if (digit == -1)
                throw makeException(filename, ProducerMessage.message(50017,
                                                                       line,
                                                                       offset - i - 2));
            value = value * 16 + digit;
        }
        // A zero code unit is rejected; offset - 5 is the backslash, four digits plus 'u' back
        // from the last digit.
        if (value == 0)
            throw makeException(filename, ProducerMessage.message(50049,
                                                                   line,
                                                                   offset - 5));

        return (char) value;
    }

    /**
     * Gets the current token.
     *
     * @return the current token
     */
    public short getCurrentToken() {
        return token;
    }

    /**
     * Gets the tooken value.
     *
     * @return the token value
     */
    public OSDLNode getTokenValue() {
        return tokenValue;
    }

     // Throws exception describing a syntax error at the current line
    public void syntaxError() throws ConfigException {
        // An empty string token ("") also leaves currString empty, so it is reported the same way
        // as end of input.
        if ("".equals(currString.toString()))
            throw makeException(filename, ProducerMessage.message(50015));
        else
            throw makeException(filename, ProducerMessage.message(50021,
                                                                   origLine,
                                                                   origOffset,
                                                                   currString.toString()));
    }

    /**
     * Returns the line number of the last token read.
     *
     * @return the token line
     */
    public int getTokenLine() {
        return origLine;
    }

    /**
     * Returns the starting offset of the last token read.
     *
     * @return the token offset
     */
    public int getTokenOffset() {
        return origOffset;
    }

    // Read all characters up to the next separator and appends them
    // to currString.
    private void readUntilSeparator(int c) throws IOException, ConfigException {
        boolean first = true;
        while (!isTokenSeparator(c)) {
            // The first character must be able to start a Java identifier, and later ones must be
            // identifier parts; the column reported is that of the offending character.
            if (first && !Character.isJavaIdentifierStart(c))
                throw makeException(filename, ProducerMessage.message(50018,
                                                                       line,
                                                                       offset));
            if (!Character.isJavaIdentifierPart(c))
                throw makeException(filename, ProducerMessage.message(50018,
                                                                       line,
                                                                       offset));
            currString.append((char) c);
            c = nextChar();
            first = false;
        }
    }

    // Returns true if the supplied charater is a token separator.
    private boolean isTokenSeparator(int next) {
        boolean separator;
        if (next == EOF || Character.isWhitespace(next))
            separator = true;
        else {
            switch ((char) next) {
            case '.':
            case ',':
            case '(':
            case ')':
            case '{':
            case '}':
            case ';':
            case '"':
            case COMMENT:
                separator = true;
                break;
            default:
                separator = false;
                break;
            }
        }

        if (separator) {
            // Push the separator back so the next nextChar() returns it. This stops the identifier
            // without consuming the following token. A separator seen as the very first character
            // never reaches here, because getNextToken handles those before calling
            // readUntilSeparator.
            this.next = next;
            useNext = true;
        }
        return separator;
    }

    // Skips line on input
    private void skipLine() throws IOException {
        int c;
        while ((c = nextChar()) != EOF) {
            if ((char) c == '\n')
                return;
        }
        // Note: reached EOF
        next = c;
        useNext = true;
    }

    /**
     * Make a ConfigException, masking the special "ModelString" filename.
     * 
     * @param filename
     *            filename or magic string
     * @param message
     *            exception message
     * @return the exception
     */
    public static ConfigException makeException(String filename, String message) {

        ConfigException e;
        // This filename yields an error that does not name a file.
        if ("ModelString".equals(filename))
            e = new ConfigException(50054, message);
        else
            e = new ConfigException(50012, filename, message);
        return e;
    }

    /**
     * Returns the filename of the OSDL file that is being lexed.
     *
     * @return the OSDL filename
     */
    public String getOSDLFilename() {
        return filename;
    }
}
