// Stand-in for the host platform: a filter condition over property paths, evaluated on the stored records.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.formula.ExprEvaluator;
import kd.bos.formula.FormulaEngine;
import kd.bos.host.Conv;
import kd.bos.host.Store;

/**
 * A condition "property cp value", a text condition (of) or a join, followed by the conditions joined with and/or;
 * they combine from left to right: a.and(b).or(c) is (a and b) or c. A condition on an entry or multi-base-data field
 * holds when one row holds it; conditions on the same entry are read on the same row.
 */
public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private String text;
    private Object[] params;
    private String joinRight;
    private QFilter joinInner;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A text condition: "1==1", " a>? and b=c " with each ? bound in order to params. */
    public static QFilter of(String text, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.text = text;
        f.params = params == null ? new Object[0] : params;
        return f;
    }

    /** Records whose "left" equals "right" of some record (of the same entity) matching the inner filter. */
    public static QFilter join(String left, String right, QFilter inner) {
        QFilter f = new QFilter(left, "join", null);
        f.joinRight = right;
        f.joinInner = inner;
        return f;
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        nestAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(other);
        nestAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when all filters (nulls skipped) hold for the record on some choice of rows (stand-in internal). */
    public static boolean matches(DynamicObject rec, QFilter[] filters, Map<String, DynamicObject> bound) {
        List<String> collections = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.collect(rec.getDataEntityType(), collections);
            }
        }
        for (Map<String, DynamicObject> combo : RecordPaths.combinations(rec, collections, bound == null ? new HashMap<>() : bound)) {
            boolean all = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null && !f.eval(rec, combo)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private void collect(DynamicObjectType type, List<String> collections) {
        if (property != null && !NUMBER.matcher(property).matches()) {
            for (String c : RecordPaths.collections(type, property)) {
                if (!collections.contains(c)) {
                    collections.add(c);
                }
            }
        }
        for (QFilter n : nests) {
            n.collect(type, collections);
        }
    }

    private boolean eval(DynamicObject rec, Map<String, DynamicObject> bound) {
        boolean result = self(rec, bound);
        for (int i = 0; i < nests.size(); i++) {
            if (nestAnd.get(i)) {
                result = result && nests.get(i).eval(rec, bound);
            } else {
                result = result || nests.get(i).eval(rec, bound);
            }
        }
        return result;
    }

    private boolean self(DynamicObject rec, Map<String, DynamicObject> bound) {
        if (text != null) {
            Object r = ExprEvaluator.eval(FormulaEngine.parseFormula(text), name -> name.startsWith("?")
                    ? params[Integer.parseInt(name.substring(1)) - 1] : RecordPaths.value(rec, name, bound));
            return Boolean.TRUE.equals(Conv.toBool(r));
        }
        if (NUMBER.matcher(property).matches()) {
            return test(Conv.toDecimal(property), cp, value);
        }
        List<Object> values = RecordPaths.values(rec, property, bound);
        if ("join".equals(cp)) {
            List<Object> rights = new ArrayList<>();
            for (DynamicObject other : Store.rows(rec.getDataEntityType().getName())) {
                if (matches(other, joinInner.toArray(), null)) {
                    rights.addAll(RecordPaths.values(other, joinRight, null));
                }
            }
            for (Object v : values) {
                if (test(v, "in", rights)) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : values) {
            if (test(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
            case "==":
                return Conv.same(v, value);
            case "!=":
            case "<>":
                return !Conv.same(v, value);
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : items(value)) {
                    found = found || Conv.same(v, item);
                }
                return found == "in".equals(cp);
            case "<":
            case "<=":
            case ">":
            case ">=":
                Integer c = v == null || value == null ? null : Conv.compare(v, value);
                if (c == null) {
                    return false;
                }
                return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
            case "like":
            case "not like":
                boolean like = v != null && value != null && like(Conv.toText(v), Conv.toText(value));
                return like == "like".equals(cp);
            default:
                throw new IllegalArgumentException("unknown filter operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            sb.append(text.trim());
        } else if (joinInner != null) {
            sb.append(property).append(" join ").append(joinRight).append(" (").append(joinInner).append(')');
        } else {
            sb.append(property).append(' ').append(cp).append(' ').append(show(value));
        }
        for (int i = 0; i < nests.size(); i++) {
            sb.insert(0, '(').append(nestAnd.get(i) ? " AND " : " OR ").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }

    private static String show(Object value) {
        if (value instanceof String) {
            return "'" + value + "'";
        }
        if (value instanceof Collection || value != null && value.getClass().isArray()) {
            List<String> parts = new ArrayList<>();
            for (Object item : items(value)) {
                parts.add(show(item));
            }
            return "(" + String.join(",", parts) + ")";
        }
        return Conv.toText(value);
    }
}
