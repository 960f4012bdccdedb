// Stand-in for the host platform: the formula engine (parse, variables, evaluation) over the one expression parser.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Paren;

public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String formula) {
        return ExprParser.parse(formula);
    }

    /** The field names of the text in order of appearance, each once (dotted names whole; function names never). */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        collect(parseFormula(formula), names);
        return names.toArray(new String[0]);
    }

    private static void collect(Expr e, Set<String> names) {
        if (e instanceof CompoundId) {
            names.add(e.toString());
        } else if (e instanceof BinaryExpr) {
            collect(((BinaryExpr) e).getLeft(), names);
            collect(((BinaryExpr) e).getRight(), names);
        } else if (e instanceof Paren) {
            collect(((Paren) e).getExpr(), names);
        } else if (e instanceof FunCall) {
            for (Expr p : ((FunCall) e).getParams()) {
                collect(p, names);
            }
        }
    }

    /** Evaluates the text with the given variables; a name missing from the map is an error. */
    public static Object execExcelFormula(String formula, Map<String, Object> vars) {
        return ExprEvaluator.eval(parseFormula(formula), name -> {
            if (!vars.containsKey(name)) {
                throw new IllegalArgumentException("no value for " + name + " in " + formula);
            }
            return vars.get(name);
        });
    }
}
