/*
 * Runs a small script of semicolon-separated assignments through the platform formula engine. One
 * variable scope is kept, so each statement sees earlier results, and the variable named result is
 * returned.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.ExprEvaluator;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/**
 * 公式脚本工具
 */
public class FormulaUtil {

    /**
     * 赋值语句：变量名 = 表达式（不把 ==、<=、>=、!= 当作赋值）
     */
    private static final Pattern ASSIGNMENT = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=(?!=)(.*)", Pattern.DOTALL);

    private FormulaUtil() {
    }

    /**
     * 执行赋值脚本，如 "result = value * 2 ;"。语句以分号分隔，按顺序求值，后面的语句可引用前面赋值的变量。
     *
     * @param script 脚本
     * @param vars   变量
     * @return 变量 result 的值；脚本未给 result 赋值时返回null
     * @throws IllegalArgumentException 语句不是赋值语句
     */
    public static Object runFormula(String script, Map<String, Object> vars) {
        // Copies the caller's variables, so assignments never change the map passed in.
        Map<String, Object> scope = new HashMap<>();
        if (vars != null) {
            scope.putAll(vars);
        }
        // Splits on every semicolon, so a semicolon inside a string literal also ends a statement.
        for (String statement : script.split(";")) {
            if (statement.trim().isEmpty()) {
                continue;
            }
            Matcher m = ASSIGNMENT.matcher(statement);
            // A statement without a leading name and single equals sign, such as "a == b", is
            // rejected here.
            if (!m.matches()) {
                throw new IllegalArgumentException("not an assignment: " + statement.trim());
            }
            Expr expr = FormulaEngine.parseFormula(m.group(2).trim());
            // Example: with vars {value=3}, "x = value * 2; result = x + 1" sets x to 6 and then
            // result to 7. Names the scope does not hold are looked up as null.
            scope.put(m.group(1), ExprEvaluator.eval(expr, scope::get));
        }
        return scope.get("result");
    }
}
