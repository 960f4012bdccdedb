// Stand-in for the host platform: the parser of expression texts (formulas, filters, select expressions).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Numbers, quoted texts, field names (dotted too), function calls, ? placeholders, + - * /, the comparisons
 * = == != <> < <= > >=, and/or, parentheses. Each node keeps its source text (surrounding blanks dropped).
 */
public final class ExprParser {

    private static final String[] SYMBOLS = {"==", "!=", "<>", "<=", ">=", "=", "<", ">", "+", "-", "*", "/", "(", ")", ",", "?"};

    private final String src;
    private final List<int[]> toks = new ArrayList<>();
    private int pos;
    private int placeholders;

    private ExprParser(String src) {
        this.src = src;
    }

    public static Expr parse(String text) {
        ExprParser p = new ExprParser(text);
        p.tokenize();
        if (p.toks.isEmpty()) {
            throw new IllegalArgumentException("empty expression");
        }
        Expr e = p.binary(1);
        if (p.pos < p.toks.size()) {
            throw p.error();
        }
        return e;
    }

    private void tokenize() {
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                    i++;
                }
            } else if (c == '\'' || c == '"') {
                i = src.indexOf(c, i + 1);
                if (i < 0) {
                    throw new IllegalArgumentException("unclosed text in expression: " + src);
                }
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '.')) {
                    i++;
                }
            } else {
                for (String s : SYMBOLS) {
                    if (src.startsWith(s, i)) {
                        i += s.length();
                        break;
                    }
                }
                if (i == start) {
                    throw new IllegalArgumentException("unexpected '" + c + "' in expression: " + src);
                }
            }
            toks.add(new int[]{start, i});
        }
    }

    private String tok(int k) {
        return k < toks.size() ? src.substring(toks.get(k)[0], toks.get(k)[1]) : "";
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("unexpected '" + tok(pos) + "' in expression: " + src);
    }

    private <T extends Expr> T mark(T e, int startTok) {
        e.setText(src.substring(toks.get(startTok)[0], toks.get(pos - 1)[1]));
        return e;
    }

    private Operator operator() {
        String t = tok(pos);
        if (t.isEmpty() || "(".equals(t) || ")".equals(t) || ",".equals(t) || "?".equals(t)) {
            return null;
        }
        return Operator.of(t);
    }

    private Expr binary(int minPrecedence) {
        int start = pos;
        Expr left = operand();
        for (;;) {
            Operator op = operator();
            if (op == null || op.precedence() < minPrecedence) {
                return left;
            }
            pos++;
            Expr right = binary(op.precedence() + 1);
            left = mark(new BinaryExpr(left, op, right), start);
        }
    }

    private void expect(String t) {
        if (!t.equals(tok(pos))) {
            throw error();
        }
        pos++;
    }

    private Expr operand() {
        int start = pos;
        String t = tok(pos);
        if (t.isEmpty()) {
            throw new IllegalArgumentException("incomplete expression: " + src);
        }
        char c = t.charAt(0);
        pos++;
        if ("-".equals(t) && pos < toks.size() && Character.isDigit(tok(pos).charAt(0))) {
            pos++;
            Object v = number(tok(pos - 1));
            return mark(new Literal(v instanceof Long ? -(Long) v : ((BigDecimal) v).negate(), 0), start);
        }
        if (Character.isDigit(c) || c == '.') {
            return mark(new Literal(number(t), 0), start);
        }
        if (c == '\'' || c == '"') {
            return mark(new Literal(t.substring(1, t.length() - 1), 0), start);
        }
        if ("?".equals(t)) {
            return mark(new Literal(null, ++placeholders), start);
        }
        if ("(".equals(t)) {
            Expr inner = binary(1);
            expect(")");
            return mark(new Paren(inner), start);
        }
        if (Character.isLetter(c) || c == '_') {
            if (!"(".equals(tok(pos))) {
                return mark(new CompoundId(), start);
            }
            pos++;
            List<Expr> params = new ArrayList<>();
            if (!")".equals(tok(pos))) {
                params.add(binary(1));
                while (",".equals(tok(pos))) {
                    pos++;
                    params.add(binary(1));
                }
            }
            expect(")");
            return mark(new FunCall(t, params.toArray(new Expr[0])), start);
        }
        pos--;
        throw error();
    }

    /** Long for a whole number that fits, else BigDecimal. */
    private Object number(String t) {
        try {
            BigDecimal d = new BigDecimal(t);
            return t.indexOf('.') < 0 && t.length() < 19 ? d.longValue() : d;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number '" + t + "' in expression: " + src);
        }
    }
}
