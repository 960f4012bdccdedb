// Stand-in for the host platform: a parenthesised sub-expression of the expression tree.
package kd.bos.formula.excel;

public class Paren extends Expr {

    private final Expr expr;

    Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }
}
