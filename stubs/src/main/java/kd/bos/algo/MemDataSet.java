// Stand-in for the host platform: the in-memory row set behind every DataSet (query results, groupings, job outputs).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.formula.ExprEvaluator;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.host.Conv;

/** Rows are read once through hasNext/next or the iterator; the transforms take the rows not read yet. */
public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A row set whose column types are taken from the first non-null value of each column. */
    public static MemDataSet of(String[] names, List<Object[]> rows) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = DataType.UnknownType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    types[i] = DataType.of(r[i]);
                    break;
                }
            }
        }
        return new MemDataSet(RowMetaFactory.createRowMeta(names, types), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet. */
    public List<Object[]> rows() {
        if (rows == null) {
            throw new IllegalStateException("the DataSet is closed");
        }
        return rows.subList(pos, rows.size());
    }

    @Override
    public boolean hasNext() {
        return !rows().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows()));
    }

    @Override
    public DataSet orderBy(String[] items) {
        return new MemDataSet(meta, sort(meta, rows(), items));
    }

    /** The rows sorted by items "field [asc|desc]" (nulls first when ascending). */
    public static List<Object[]> sort(RowMeta meta, List<Object[]> rows, String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> {
                if (a[i] == null || b[i] == null) {
                    return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                }
                Integer r = Conv.compare(a[i], b[i]);
                return r == null ? 0 : r;
            };
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return sorted;
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        return new MemDataSet(meta, filter(meta, rows(), expr, params));
    }

    /** The rows for which the expression holds; a name is a parameter if params has it, else a column. */
    public static List<Object[]> filter(RowMeta meta, List<Object[]> rows, String expr, Map<String, Object> params) {
        Expr e = FormulaEngine.parseFormula(expr);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            Function<String, Object> vars = n -> params.containsKey(n) ? params.get(n) : r[meta.getFieldIndex(n)];
            if (ExprEvaluator.truth(ExprEvaluator.eval(e, vars))) {
                kept.add(r);
            }
        }
        return kept;
    }

    /** The rows by the values of the columns, groups in order of first appearance. */
    public static Map<List<Object>, List<Object[]>> group(RowMeta meta, List<Object[]> rows, String[] columns) {
        int[] idx = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            idx[i] = meta.getFieldIndex(columns[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (int i : idx) {
                key.add(ExprEvaluator.key(r[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    @Override
    public GroupbyDataSet groupBy(String[] columns) {
        return new Grouping(columns);
    }

    @Override
    public void close() {
        rows = null;
    }

    private final class Grouping implements GroupbyDataSet {

        private final String[] columns;
        private final List<String> names = new ArrayList<>();
        private final List<Function<List<Object[]>, Object>> aggregates = new ArrayList<>();

        Grouping(String[] columns) {
            this.columns = columns;
            names.addAll(Arrays.asList(columns));
        }

        private GroupbyDataSet add(String function, String[] cols, String alias) {
            int[] idx = new int[cols.length];
            for (int i = 0; i < cols.length; i++) {
                idx[i] = meta.getFieldIndex(cols[i]);
            }
            names.add(alias);
            aggregates.add(group -> {
                List<Object> values = new ArrayList<>();
                for (Object[] r : group) {
                    List<Object> tuple = new ArrayList<>();
                    for (int i : idx) {
                        tuple.add(r[i]);
                    }
                    if (!tuple.contains(null)) {
                        values.add(tuple.size() == 1 ? tuple.get(0) : tuple);
                    }
                }
                return ExprEvaluator.aggregate(function, values);
            });
            return this;
        }

        @Override
        public GroupbyDataSet sum(String column, String alias) {
            return add("sum", new String[]{column}, alias);
        }

        @Override
        public GroupbyDataSet avg(String column, String alias) {
            return add("avg", new String[]{column}, alias);
        }

        @Override
        public GroupbyDataSet min(String column, String alias) {
            return add("min", new String[]{column}, alias);
        }

        @Override
        public GroupbyDataSet max(String column, String alias) {
            return add("max", new String[]{column}, alias);
        }

        @Override
        public GroupbyDataSet count(String column) {
            return add("count", new String[]{column}, column);
        }

        @Override
        public GroupbyDataSet countDistinct(String[] cols) {
            return add("countDistinct", cols, String.join(",", cols));
        }

        @Override
        public DataSet finish() {
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : group(meta, rows(), columns).values()) {
                Object[] r = new Object[names.size()];
                for (int i = 0; i < columns.length; i++) {
                    r[i] = g.get(0)[meta.getFieldIndex(columns[i])];
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    r[columns.length + i] = aggregates.get(i).apply(g);
                }
                out.add(r);
            }
            return of(names.toArray(new String[0]), out);
        }
    }

    private static final class MemRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String name) {
            return values[meta.getFieldIndex(name)];
        }

        @Override
        public Long getLong(String name) {
            return Conv.toLong(get(name));
        }

        @Override
        public Long getLong(int index) {
            return Conv.toLong(values[index]);
        }

        @Override
        public String getString(String name) {
            return Conv.toText(get(name));
        }

        @Override
        public Boolean getBoolean(String name) {
            return Conv.toBool(get(name));
        }

        @Override
        public String toString() {
            Map<String, Object> m = new LinkedHashMap<>();
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], values[i]);
            }
            return m.toString();
        }
    }
}
