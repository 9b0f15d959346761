/*
 * The where clauses of the stand-in data server's asset.query (see DataServer), evaluated over an
 * asset's description: comparisons of a path's value with a literal (=, !=, <, <=, >, >=; quoted
 * with ' and \ as escape, or bare), where namespace>='/a' takes /a and the namespaces below it;
 * "asset has content"; and, or, parentheses.
 */
package dataserver;

import archive.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Where {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'])*'|>=|<=|!=|=|<|>|\\(|\\)|[^\\s()=<>!']+)");

    private final List<String> tokens = new ArrayList<>();
    private final XmlElement asset;
    private int at = 0;

    private Where(String clause, XmlElement asset) {
        Matcher m = TOKEN.matcher(clause);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        this.asset = asset;
    }

    /** Whether the asset matches the clause; a null clause matches every asset. */
    static boolean matches(String clause, XmlElement asset) throws Exception {
        if (clause == null) {
            return true;
        }
        Where w = new Where(clause, asset);
        boolean result = w.or();
        if (w.at != w.tokens.size()) {
            throw new DataServer.Fault("arc.mf.server.Query$ExSyntax", "Unexpected '" + w.tokens.get(w.at) + "' in: " + clause);
        }
        return result;
    }

    private String next() throws Exception {
        if (at == tokens.size()) {
            throw new DataServer.Fault("arc.mf.server.Query$ExSyntax", "Unexpected end of the where clause");
        }
        return tokens.get(at++);
    }

    private boolean accept(String word) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private boolean or() throws Exception {
        boolean result = and();
        while (accept("or")) {
            result |= and();
        }
        return result;
    }

    private boolean and() throws Exception {
        boolean result = term();
        while (accept("and")) {
            result &= term();
        }
        return result;
    }

    private boolean term() throws Exception {
        if (accept("(")) {
            boolean result = or();
            if (!next().equals(")")) {
                throw new DataServer.Fault("arc.mf.server.Query$ExSyntax", "Expected ')'");
            }
            return result;
        }
        String path = next();
        if (path.equalsIgnoreCase("asset") && accept("has")) {
            next();
            return asset.findNode("content") != null;
        }
        String op = next();
        String literal = next();
        if (literal.startsWith("'")) {
            literal = literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        String value = path.equals("id") ? asset.selectValue("@id") : asset.selectValue(path);
        if (path.equals("namespace") && op.equals(">=")) {
            return value != null && (value.equals(literal) || value.startsWith(literal.endsWith("/") ? literal : literal + "/"));
        }
        if (value == null) {
            return op.equals("!=");
        }
        int c;
        try {
            c = Double.compare(Double.parseDouble(value), Double.parseDouble(literal));
        } catch (NumberFormatException e) {
            c = value.compareTo(literal);
        }
        switch (op) {
        case "=":
            return c == 0;
        case "!=":
            return c != 0;
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        case ">":
            return c > 0;
        case ">=":
            return c >= 0;
        default:
            throw new DataServer.Fault("arc.mf.server.Query$ExSyntax", "Unknown operator " + op);
        }
    }
}
