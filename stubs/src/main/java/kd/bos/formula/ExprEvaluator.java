// Stand-in for the host platform: evaluates an expression tree with the variables a caller resolves by name.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.host.Conv;

/**
 * Values are Long, BigDecimal, Double, String, Boolean, Date or null. Arithmetic with null gives null; Long with Long
 * stays Long (but / gives BigDecimal), Double with any number gives Double, other numbers BigDecimal; a date minus a
 * date gives the whole calendar days between them (a - b). Comparisons use Conv.compare/same.
 */
public final class ExprEvaluator {

    private ExprEvaluator() {
    }

    /** Field names (dotted too) are resolved by vars as written; the n-th ? placeholder as vars.apply("?n"). */
    public static Object eval(Expr expr, Function<String, Object> vars) {
        if (expr instanceof Literal) {
            Literal l = (Literal) expr;
            return l.getPlaceholder() > 0 ? vars.apply("?" + l.getPlaceholder()) : l.getValue();
        }
        if (expr instanceof CompoundId) {
            return vars.apply(expr.toString());
        }
        if (expr instanceof Paren) {
            return eval(((Paren) expr).getExpr(), vars);
        }
        if (expr instanceof FunCall) {
            return call((FunCall) expr, vars);
        }
        BinaryExpr b = (BinaryExpr) expr;
        Operator op = b.getOperator();
        Object left = eval(b.getLeft(), vars);
        if (op == Operator.AND || op == Operator.OR) {
            boolean l = truth(left);
            if (op == Operator.AND ? !l : l) {
                return l;
            }
            return truth(eval(b.getRight(), vars));
        }
        Object right = eval(b.getRight(), vars);
        if (op == Operator.EQ || op == Operator.EQ2) {
            return Conv.same(left, right);
        }
        if (op == Operator.NE || op == Operator.NE2) {
            return !Conv.same(left, right);
        }
        if (op == Operator.LT || op == Operator.LE || op == Operator.GT || op == Operator.GE) {
            Integer c = left == null || right == null ? null : Conv.compare(left, right);
            if (c == null) {
                return false;
            }
            return op == Operator.LT ? c < 0 : op == Operator.LE ? c <= 0 : op == Operator.GT ? c > 0 : c >= 0;
        }
        return arith(op, left, right);
    }

    public static boolean truth(Object v) {
        Boolean b = Conv.toBool(v);
        return b != null && b;
    }

    /** + - * / of two values as the class comment says. */
    public static Object arith(Operator op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            if (a instanceof Date && b instanceof Date && op == Operator.MINUS) {
                ZoneId zone = ZoneId.systemDefault();
                return ChronoUnit.DAYS.between(Instant.ofEpochMilli(((Date) b).getTime()).atZone(zone).toLocalDate(),
                        Instant.ofEpochMilli(((Date) a).getTime()).atZone(zone).toLocalDate());
            }
            throw new IllegalArgumentException("dates support only date - date, not " + a + " " + op + " " + b);
        }
        if (op == Operator.DIVIDE && Conv.toDecimal(b).signum() == 0) {
            throw new ArithmeticException("division by zero");
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            double x = Conv.toDecimal(a).doubleValue();
            double y = Conv.toDecimal(b).doubleValue();
            return op == Operator.PLUS ? x + y : op == Operator.MINUS ? x - y : op == Operator.MULTIPLY ? x * y : x / y;
        }
        if (integral(a) && integral(b) && op != Operator.DIVIDE) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == Operator.PLUS ? Math.addExact(x, y) : op == Operator.MINUS ? Math.subtractExact(x, y)
                    : Math.multiplyExact(x, y);
        }
        BigDecimal x = Conv.toDecimal(a);
        BigDecimal y = Conv.toDecimal(b);
        return op == Operator.PLUS ? x.add(y) : op == Operator.MINUS ? x.subtract(y)
                : op == Operator.MULTIPLY ? x.multiply(y) : x.divide(y, MathContext.DECIMAL128);
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** now(), and sum/avg/min/max/count/countDistinct over their arguments (nulls skipped). */
    private static Object call(FunCall f, Function<String, Object> vars) {
        String name = f.getName().toLowerCase();
        if ("now".equals(name)) {
            return new Date();
        }
        List<Object> values = new ArrayList<>();
        for (Expr p : f.getParams()) {
            Object v = eval(p, vars);
            if (v != null) {
                values.add(v);
            }
        }
        return aggregate(name, values);
    }

    /** sum/avg/min/max/count/countDistinct (any case) of non-null values; sum/avg/min/max of none give null. */
    public static Object aggregate(String function, List<Object> values) {
        String name = function.toLowerCase();
        switch (name) {
            case "count":
                return (long) values.size();
            case "countdistinct":
                Set<Object> distinct = new HashSet<>();
                for (Object v : values) {
                    distinct.add(key(v));
                }
                return (long) distinct.size();
            case "sum":
            case "avg":
                Object sum = null;
                for (Object v : values) {
                    sum = sum == null ? v : arith(Operator.PLUS, sum, v);
                }
                return sum == null || "sum".equals(name) ? sum : arith(Operator.DIVIDE, sum, (long) values.size());
            case "min":
            case "max":
                Object best = null;
                for (Object v : values) {
                    Integer c = best == null ? null : Conv.compare(v, best);
                    if (best == null || c != null && ("min".equals(name) ? c < 0 : c > 0)) {
                        best = v;
                    }
                }
                return best;
            default:
                throw new IllegalArgumentException("unknown function " + function);
        }
    }

    /** A value as a grouping or distinct key: numbers of equal value are equal keys. */
    public static Object key(Object v) {
        return v instanceof Number ? Conv.toDecimal(v).stripTrailingZeros() : v;
    }
}
