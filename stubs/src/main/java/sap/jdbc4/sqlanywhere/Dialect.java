package sap.jdbc4.sqlanywhere;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the SQL Anywhere server's parser: turns the SQL Anywhere dialect that the producer
 * sends into H2 statements, walking tokens. Only what the producer sends is rewritten:
 * <ul>
 * <li>scripts of several ;-separated statements, statement IF cond THEN ... [ELSE ...] ENDIF (also
 * one returning a result set) and BEGIN ... END blocks;</li>
 * <li>IF cond THEN a [ELSE b] ENDIF expressions (NULL when cond is unknown, as in SQL Anywhere);</li>
 * <li>CURRENT USER, user_id(), HASH(x, 'SHA256') (NULL parts of an || chain count as '', also in
 * a parenthesized chain), DATEFORMAT, PROPERTY('MAXCONNECTIONS'), ROWID(t), sp_objectpermission(),
 * LOCATE(string, search) (H2 takes them the other way round), the type UNIQUEIDENTIFIER;</li>
 * <li>@@IDENTITY, which becomes a parameter that the driver binds to the connection's last
 * generated key;</li>
 * <li>OPTION(...), ON EXISTING SKIP/UPDATE, IN SYSTEM, LONG VARCHAR/BINARY, TOP n|ALL START AT m,
 * UNION DISTINCT;</li>
 * <li>CALL and procedures in FROM with named arguments, and BEGIN DECLARE @v ...; CALL p(.., "x" =
 * @v); SELECT @v; END, which becomes SELECT "x" FROM p(..): a procedure with OUT parameters is
 * served by a Java function returning one row of them;</li>
 * <li>CREATE PROCEDURE and CREATE EVENT are accepted and do nothing (no scheduled events, no SQL
 * procedure bodies: the sample's procedures are Java functions, see SampleRoutines).</li>
 * </ul>
 * Owner names (the first part of a dotted name) are upper-cased: owners are H2 schemas named like
 * their H2 users, which H2 upper-cases.
 */
final class Dialect {

    /** A token; kind w word, q quoted name, s string, n number, ? parameter, p punctuation. */
    static final class Tok {
        final char kind;
        final String text;
        /** The 1-based number of a ? in the original SQL. */
        final int param;

        Tok(char kind, String text, int param) {
            this.kind = kind;
            this.text = text;
            this.param = param;
        }

        boolean is(String s) {
            return kind != 's' && kind != 'q' && text.equalsIgnoreCase(s);
        }

        boolean isName() {
            return kind == 'w' || kind == 'q';
        }
    }

    /** One step of a script: an H2 statement, or an IF whose sql gives 1 (then) or 0 (other). */
    static final class Step {
        String sql;
        /** The original parameter number of each ? in sql. */
        int[] params;
        /** ON EXISTING SKIP: a duplicate key is ignored. */
        boolean skipDuplicate;
        List<Step> then, other;
    }

    private static final Tok NONE = new Tok('p', "", 0);
    /** The parameter number that stands for @@IDENTITY. */
    static final int IDENTITY = -1;

    private final Connection h2;
    private final List<Tok> toks;
    private int p;
    /** OUT variable (upper case) of a CALL in the current block to the quoted parameter name. */
    private final Map<String, Tok> outVars = new LinkedHashMap<>();
    /** The procedure call of a CALL with OUT arguments, waiting for the SELECT of its variables. */
    private List<Tok> pendingCall;
    private boolean outBound, skipDup, merge;

    private Dialect(Connection h2, String sql) {
        this.h2 = h2;
        this.toks = lex(sql, true);
    }

    /** Translates one SQL string (a statement or a script) into the steps to run on h2. */
    static List<Step> translate(Connection h2, String sql) throws SQLException {
        Dialect d = new Dialect(h2, sql);
        List<Step> steps = d.block();
        if (d.p < d.toks.size()) {
            throw new SQLException("Syntax error near '" + d.toks.get(d.p).text + "'", "42000", -131);
        }
        return steps;
    }

    private static List<Tok> lex(String sql, boolean countParams) {
        List<Tok> out = new ArrayList<>();
        int n = sql.length(), params = 0;
        for (int i = 0; i < n; ) {
            char c = sql.charAt(i);
            int j = i + 1;
            char kind = 'p';
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'' || c == '"') {
                kind = c == '"' ? 'q' : 's';
                for (; j < n; j++) {
                    if (sql.charAt(j) == c) {
                        if (j + 1 < n && sql.charAt(j + 1) == c) {
                            j++;
                        } else {
                            j++;
                            break;
                        }
                    }
                }
            } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                kind = 'w';
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_@#$".indexOf(sql.charAt(j)) >= 0)) {
                    j++;
                }
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                kind = 'n';
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                    j++;
                }
            } else if (c == '?') {
                kind = '?';
            } else if (j < n && Arrays.asList("<>", "<=", ">=", "!=", "||").contains(sql.substring(i, j + 1))) {
                j++;
            }
            out.add(new Tok(kind, sql.substring(i, Math.min(j, n)), kind == '?' && countParams ? ++params : 0));
            i = j;
        }
        return out;
    }

    /** Statements up to one of the stop words (not consumed) or the end. */
    private List<Step> block(String... stops) throws SQLException {
        List<Step> steps = new ArrayList<>();
        while (p < toks.size()) {
            Tok t = toks.get(p);
            if (t.is(";")) {
                p++;
            } else if (isAny(t, stops)) {
                break;
            } else if (t.is("IF")) {
                int th = scan(toks, ++p, "THEN");
                Step s = step(cat(lex("SELECT CASE WHEN", false), tr(toks.subList(p, th)), lex("THEN 1 ELSE 0 END", false)));
                p = th + 1;
                s.then = block("ELSE", "ENDIF");
                s.other = new ArrayList<>();
                if (p < toks.size() && toks.get(p).is("ELSE")) {
                    p++;
                    s.other = block("ENDIF");
                }
                p++;
                steps.add(s);
            } else if (t.is("BEGIN")) {
                p++;
                steps.addAll(block("END"));
                p++;
                if (pendingCall != null) {
                    steps.add(step(cat(lex("CALL", false), pendingCall)));
                    pendingCall = null;
                }
                outVars.clear();
            } else if (t.is("CREATE") && isAny(at(toks, p + 1), "PROCEDURE", "EVENT")) {
                skipBody();
            } else if (t.is("DECLARE")) {
                p = scan(toks, p, ";");
            } else {
                int e = scan(toks, p, cat(stops, ";"));
                Step s = statement(toks.subList(p, e));
                if (s != null) {
                    steps.add(s);
                }
                p = e;
            }
        }
        return steps;
    }

    /** Skips a CREATE PROCEDURE/EVENT up to the END of its body. */
    private void skipBody() {
        for (int depth = 0; p < toks.size(); p++) {
            Tok t = toks.get(p);
            if (t.is("BEGIN")) {
                depth++;
            } else if (t.is("END") && --depth == 0) {
                p++;
                return;
            }
        }
    }

    private Step statement(List<Tok> st) throws SQLException {
        outBound = skipDup = merge = false;
        List<Tok> out = tr(st);
        if (out.isEmpty()) {
            return null;
        }
        if (outBound) {
            pendingCall = out.subList(1, out.size());
            return null;
        }
        if (merge) {
            out.set(0, new Tok('w', "MERGE", 0));
        }
        if (pendingCall != null && out.get(0).is("SELECT") && scan(out, 0, "FROM") == out.size()) {
            out.add(new Tok('w', "FROM", 0));
            out.addAll(pendingCall);
            pendingCall = null;
        }
        Step s = step(out);
        s.skipDuplicate = skipDup;
        return s;
    }

    /** Rewrites one level of tokens; parenthesized parts are rewritten recursively. */
    private List<Tok> tr(List<Tok> in) throws SQLException {
        List<Tok> out = new ArrayList<>(), tail = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            Tok t = in.get(i), nx = at(in, i + 1), prev = at(out, out.size() - 1);
            if (t.isName() && nx.is(".") && !prev.is(".")) {
                out.add(new Tok(t.kind, t.text.toUpperCase(Locale.ROOT), 0));
            } else if (t.is("(")) {
                int e = close(in, i);
                out.add(t);
                out.addAll(chain(tr(in.subList(i + 1, e))));
                out.add(in.get(e));
                i = e;
            } else if (t.isName() && nx.is("(") && !t.is("IF")) {
                int e = close(in, i + 1);
                call(t, prev, args(tr(in.subList(i + 2, e))), out);
                i = e;
            } else if (exprIf(in, i)) {
                int th = scan(in, i + 1, "THEN"), el = scan(in, th + 1, "ELSE", "ENDIF");
                int en = at(in, el).is("ELSE") ? scan(in, el + 1, "ENDIF") : el;
                List<Tok> c = cat(lex("(", false), tr(in.subList(i + 1, th)), lex(")", false));
                out.addAll(cat(lex("CASE WHEN", false), c, lex("THEN", false), tr(in.subList(th + 1, el))));
                if (el < en) {
                    out.addAll(cat(lex("WHEN NOT", false), c, lex("THEN", false), tr(in.subList(el + 1, en))));
                }
                out.add(new Tok('w', "END", 0));
                i = en;
            } else if (t.is("CURRENT") && nx.is("USER")) {
                out.add(new Tok('w', "CURRENT_USER", 0));
                i++;
            } else if (t.is("UNION") && nx.is("DISTINCT")) {
                out.add(t);
                i++;
            } else if (t.is("ON") && nx.is("EXISTING")) {
                skipDup = at(in, i + 2).is("SKIP");
                merge = at(in, i + 2).is("UPDATE");
                i += 2;
            } else if (t.is("UNIQUEIDENTIFIER")) {
                out.add(new Tok('w', "UUID", 0));
            } else if (t.is("@@IDENTITY")) {
                out.add(new Tok('?', "?", IDENTITY));
            } else if (t.is("IN") && nx.is("SYSTEM")) {
                i++;
            } else if (t.is("LONG") && nx.kind == 'w') {
                out.add(new Tok('w', nx.text.toUpperCase(Locale.ROOT).endsWith("BINARY") ? "VARBINARY" : "VARCHAR", 0));
                i++;
            } else if (t.is("TOP")) {
                List<Tok> n = in.subList(i + 1, i + 2);
                i++;
                if (at(in, i + 1).is("START") && at(in, i + 2).is("AT")) {
                    tail.addAll(cat(lex("OFFSET (", false), in.subList(i + 3, i + 4), lex("- 1) ROWS", false)));
                    i += 3;
                }
                if (!n.get(0).is("ALL")) {
                    tail.addAll(cat(lex("FETCH FIRST", false), n, lex("ROWS ONLY", false)));
                }
            } else if (t.kind == 'w' && outVars.containsKey(t.text.toUpperCase(Locale.ROOT))) {
                out.add(outVars.get(t.text.toUpperCase(Locale.ROOT)));
            } else {
                out.add(t);
            }
        }
        out.addAll(tail);
        return out;
    }

    /** A function or procedure call name(args). */
    private void call(Tok name, Tok prev, List<List<Tok>> args, List<Tok> out) throws SQLException {
        List<Tok> a0 = args.isEmpty() ? List.of() : args.get(0);
        switch (name.kind == 'w' ? name.text.toUpperCase(Locale.ROOT) : "") {
        case "HASH": {
            String alg = unquote(args.get(1).get(0)).toUpperCase(Locale.ROOT);
            out.addAll(cat(lex("RAWTOHEX( HASH( '" + alg.replaceFirst("^SHA(\\d)", "SHA-$1") + "', CAST(", false),
                concat(a0), lex("AS VARCHAR ) ) )", false)));
            return;
        }
        case "DATEFORMAT":
            out.addAll(cat(lex("FORMATDATETIME(", false), a0, lex(", '" + javaFormat(unquote(args.get(1).get(0))) + "' )", false)));
            return;
        case "PROPERTY":
            out.addAll(cat(lex("CASE UPPER(", false), a0, lex(") WHEN 'MAXCONNECTIONS' THEN '32767' END", false)));
            return;
        case "USER_ID":
            out.addAll(cat(lex("( SELECT user_id FROM SYS.SYSUSER WHERE user_name =", false), a0, lex(")", false)));
            return;
        case "ROWID":
            out.addAll(cat(a0, lex("._ROWID_", false)));
            return;
        case "SP_OBJECTPERMISSION":
            out.addAll(lex("SYS.SP_OBJECTPERMISSION", false));
            return;
        case "OPTION":
            return;
        case "LOCATE":
            args = List.of(args.get(1), args.get(0));
            break;
        default:
        }
        out.add(name);
        out.add(new Tok('p', "(", 0));
        boolean named = a0.size() > 1 && a0.get(0).isName() && a0.get(1).is("=");
        if (named && (name.kind == 'q' || prev.is(".") || prev.is("CALL"))) {
            args = positional(prev.is(".") ? unquote(out.get(out.size() - 4)) : null, unquote(name), args);
        }
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                out.add(new Tok('p', ",", 0));
            }
            out.addAll(args.get(i));
        }
        out.add(new Tok('p', ")", 0));
    }

    /** Orders named arguments as the procedure's IN parameters; "x" = @v binds OUT parameter x to @v. */
    private List<List<Tok>> positional(String owner, String proc, List<List<Tok>> args) throws SQLException {
        Map<String, List<Tok>> given = new LinkedHashMap<>();
        for (List<Tok> a : args) {
            String k = unquote(a.get(0)).toUpperCase(Locale.ROOT);
            List<Tok> v = a.subList(2, a.size());
            if (v.size() == 1 && v.get(0).text.startsWith("@")) {
                outVars.put(v.get(0).text.toUpperCase(Locale.ROOT), new Tok('q', '"' + unquote(a.get(0)) + '"', 0));
                outBound = true;
            } else {
                given.put(k, v);
            }
        }
        List<String> order = new ArrayList<>();
        try (PreparedStatement ps = h2.prepareStatement("SELECT parm_name FROM SYS.SA_PROCPARM WHERE UPPER(proc_owner) = "
            + "UPPER(COALESCE(?, CURRENT_USER)) AND UPPER(proc_name) = UPPER(?) AND parm_type = 0 AND parm_mode_in = 'Y' ORDER BY parm_id")) {
            ps.setString(1, owner);
            ps.setString(2, proc);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    order.add(rs.getString(1).toUpperCase(Locale.ROOT));
                }
            }
        }
        if (order.isEmpty()) {
            order.addAll(given.keySet());
        }
        List<List<Tok>> res = new ArrayList<>();
        for (String k : order) {
            if (!given.containsKey(k)) {
                // the sample's parameters have no defaults
                throw new SQLException("Wrong number of parameters to function '" + proc + "'", "07001", -154);
            }
            res.add(given.get(k));
        }
        return res;
    }

    /** a || b || c as CONCAT(a, b, c), which takes NULL as '' like SQL Anywhere's ||. */
    private static List<Tok> concat(List<Tok> x) {
        List<List<Tok>> parts = new ArrayList<>();
        for (int s = 0, e; s <= x.size(); s = e + 1) {
            e = scan(x, s, "||");
            parts.add(x.subList(s, e));
        }
        if (parts.size() == 1) {
            return x;
        }
        List<Tok> out = lex("CONCAT(", false);
        for (List<Tok> part : parts) {
            out.addAll(part);
            out.add(new Tok('p', ",", 0));
        }
        out.set(out.size() - 1, new Tok('p', ")", 0));
        return out;
    }

    /** The contents of parentheses; a || chain alone there becomes CONCAT (see concat). */
    private static List<Tok> chain(List<Tok> x) {
        return scan(x, 0, "SELECT", ",", "=", "<", ">", "<>", "<=", ">=", "!=", "AND", "OR", "NOT", "IS", "LIKE", "IN") < x.size()
            ? x : concat(x);
    }

    /** A DATEFORMAT picture (YYYY MM DD HH NN SS SSSSSS +HH:NN) as a java.time pattern. */
    private static String javaFormat(String f) {
        StringBuilder sb = new StringBuilder();
        f = f.replace("+HH:NN", "\u0000");
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            boolean fraction = c == 'S' && i > 0 && (f.charAt(i - 1) == '.' || f.charAt(i - 1) == 'S' && sb.charAt(sb.length() - 1) == 'S');
            sb.append(c == '\u0000' ? "xxx" : c == 'Y' ? "y" : c == 'D' ? "d" : c == 'N' ? "m" : c == 'S' && !fraction ? "s" : String.valueOf(c));
        }
        return sb.toString();
    }

    /** An IF expression, not the IF [NOT] EXISTS of CREATE TABLE/INDEX. */
    private static boolean exprIf(List<Tok> l, int i) {
        return l.get(i).is("IF") && !isAny(at(l, i - 1), "TABLE", "INDEX");
    }

    private static String unquote(Tok t) {
        return t.kind == 'q' || t.kind == 's' ? t.text.substring(1, t.text.length() - 1) : t.text;
    }

    private static Tok at(List<Tok> l, int i) {
        return i >= 0 && i < l.size() ? l.get(i) : NONE;
    }

    private static boolean isAny(Tok t, String... words) {
        for (String w : words) {
            if (t.is(w)) {
                return true;
            }
        }
        return false;
    }

    /** The index of the matching ")" of the "(" at i. */
    private static int close(List<Tok> l, int i) throws SQLException {
        for (int depth = 0; i < l.size(); i++) {
            if (l.get(i).is("(")) {
                depth++;
            } else if (l.get(i).is(")") && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("Syntax error: missing ')'", "42000", -131);
    }

    /**
     * The index of the first of the words outside parentheses and nested IF/CASE expressions from
     * i on, or the size of l.
     */
    private static int scan(List<Tok> l, int i, String... words) {
        for (int depth = 0, nest = 0; i < l.size(); i++) {
            Tok t = l.get(i);
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            } else if (depth == 0 && nest == 0 && isAny(t, words)) {
                return i;
            } else if (depth == 0 && (t.is("CASE") || exprIf(l, i))) {
                nest++;
            } else if (depth == 0 && nest > 0 && (t.is("END") || t.is("ENDIF"))) {
                nest--;
            }
        }
        return l.size();
    }

    /** Splits at the commas outside parentheses. */
    private static List<List<Tok>> args(List<Tok> l) {
        List<List<Tok>> res = new ArrayList<>();
        for (int s = 0, e; s < l.size(); s = e + 1) {
            e = scan(l, s, ",");
            res.add(l.subList(s, e));
        }
        return res;
    }

    @SafeVarargs
    private static <T> List<T> cat(List<T>... parts) {
        List<T> res = new ArrayList<>();
        for (List<T> part : parts) {
            res.addAll(part);
        }
        return res;
    }

    private static String[] cat(String[] a, String b) {
        String[] res = Arrays.copyOf(a, a.length + 1);
        res[a.length] = b;
        return res;
    }

    private static Step step(List<Tok> l) {
        Step s = new Step();
        StringBuilder sb = new StringBuilder();
        List<Integer> params = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            Tok t = l.get(i);
            if (i > 0 && !t.is(".") && !l.get(i - 1).is(".")) {
                sb.append(' ');
            }
            sb.append(t.text);
            if (t.kind == '?') {
                params.add(t.param);
            }
        }
        s.sql = sb.toString();
        s.params = params.stream().mapToInt(Integer::intValue).toArray();
        return s;
    }
}
