// Stand-in for the host platform: an AlgoX job run in this process (each transform computes its rows when called).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;

final class MemJobSession implements JobSession {

    private final String name;
    private final Map<DataSetOutput, Data> outputs = new LinkedHashMap<>();
    private final Map<String, MemDataSet> results = new HashMap<>();

    MemJobSession(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        List<Object[]> rows = new ArrayList<>();
        String[] names = null;
        for (Input input : inputs) {
            MemDataSet ds = (MemDataSet) ((OrmInput) input).query();
            names = ds.getRowMeta().getFieldNames();
            rows.addAll(ds.rows());
        }
        return names == null ? null : new Data(MemDataSet.of(names, rows));
    }

    /** The timeout is not needed: the job has already computed its rows. */
    @Override
    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<DataSetOutput, Data> e : outputs.entrySet()) {
            RowMeta out = e.getKey().getRowMeta();
            RowMeta src = e.getValue().rows.getRowMeta();
            Field[] fields = out.getFields();
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : e.getValue().rows.rows()) {
                Object[] w = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    w[i] = fields[i].getDataType().convert(r[src.getFieldIndex(fields[i].getName())]);
                }
                rows.add(w);
            }
            results.put(e.getKey().getId(), new MemDataSet(out, rows));
        }
        outputs.clear();
    }

    @Override
    public DataSet readDataSet(String outputId) {
        MemDataSet ds = results.get(outputId);
        return ds == null ? null : ds.copy();
    }

    @Override
    public String toString() {
        return "JobSession " + name;
    }

    private final class Data implements DataSetX {

        private final MemDataSet rows;

        Data(MemDataSet rows) {
            this.rows = rows;
        }

        @Override
        public DataSetX orderBy(String[] items) {
            return new Data((MemDataSet) rows.orderBy(items));
        }

        @Override
        public DataSetX filter(String expr) {
            return new Data((MemDataSet) rows.filter(expr));
        }

        @Override
        public DataSetX filter(String expr, Map<String, Object> params) {
            return new Data((MemDataSet) rows.filter(expr, params));
        }

        @Override
        public RowMeta getRowMeta() {
            return rows.getRowMeta();
        }

        @Override
        public void output(DataSetOutput out) {
            outputs.put(out, this);
        }

        @Override
        public Grouper groupBy(String[] columns) {
            Map<List<Object>, List<Object[]>> groups = MemDataSet.group(rows.getRowMeta(), rows.rows(), columns);
            RowMeta meta = rows.getRowMeta();
            return new Grouper() {
                @Override
                public DataSetX count(String field, String alias) {
                    int f = meta.getFieldIndex(field);
                    String[] names = Arrays.copyOf(columns, columns.length + 1);
                    names[columns.length] = alias;
                    List<Object[]> out = new ArrayList<>();
                    for (List<Object[]> g : groups.values()) {
                        Object[] w = new Object[names.length];
                        for (int i = 0; i < columns.length; i++) {
                            w[i] = g.get(0)[meta.getFieldIndex(columns[i])];
                        }
                        w[columns.length] = g.stream().filter(r -> r[f] != null).count();
                        out.add(w);
                    }
                    return new Data(MemDataSet.of(names, out));
                }

                @Override
                public DataSetX reduceGroup(GroupReduceFunction function) {
                    List<Object[]> out = new ArrayList<>();
                    for (List<Object[]> g : groups.values()) {
                        List<RowX> in = new ArrayList<>();
                        for (Object[] r : g) {
                            RowX x = new RowX(meta.getFieldCount());
                            System.arraycopy(r, 0, x.values, 0, r.length);
                            in.add(x);
                        }
                        function.reduce(in, row -> out.add(row.values));
                    }
                    return new Data(new MemDataSet(function.getResultRowMeta(), out));
                }
            };
        }
    }
}
