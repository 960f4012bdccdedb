// Stand-in for the host platform: ORM queries as row sets (select aliases, select expressions, order, top).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.ExprEvaluator;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class QueryDataSets {

    private QueryDataSets() {
    }

    /**
     * Select items are "path", "path alias" or "(expression) alias"; the plain paths come from
     * QueryServiceHelper.query and each expression is evaluated per row over them. orderBy is "field [asc|desc],..."
     * (null or blank: stored order); top <= 0 means all rows. algoKey only names the query.
     */
    public static DataSet query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        for (String item : splitTop(selectFields)) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String alias;
            if (text.startsWith("(")) {
                int close = closing(text);
                alias = text.substring(close + 1).trim();
                text = text.substring(1, close).trim();
            } else {
                String[] parts = text.split("\\s+");
                alias = parts[parts.length - 1];
                text = parts[0];
            }
            Expr e = FormulaEngine.parseFormula(text);
            names.add(alias.isEmpty() ? text : alias);
            exprs.add(e);
            paths.addAll(Arrays.asList(FormulaEngine.extractVariables(text)));
        }
        List<String> order = new ArrayList<>();
        int width = names.size();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String field = item.trim().split("\\s+")[0];
                if (!names.contains(field)) {
                    names.add(field);
                    exprs.add(FormulaEngine.parseFormula(field));
                    paths.add(field);
                }
                order.add(item);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, String.join(",", paths), filters)) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                Expr e = exprs.get(i);
                row[i] = e instanceof CompoundId ? r.get(e.toString()) : ExprEvaluator.eval(e, r::get);
            }
            rows.add(row);
        }
        if (!order.isEmpty()) {
            rows = MemDataSet.sort(MemDataSet.of(names.toArray(new String[0]), rows).getRowMeta(), rows,
                    order.toArray(new String[0]));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (top > 0 && out.size() == top) {
                break;
            }
            out.add(Arrays.copyOf(row, width));
        }
        return MemDataSet.of(names.subList(0, width).toArray(new String[0]), out);
    }

    /** The items of a comma list, commas inside parentheses kept. */
    private static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    private static int closing(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unclosed ( in select item " + text);
    }
}
