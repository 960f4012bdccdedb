// Stand-in for the host platform: a binary operation of the expression tree (arithmetic, comparison, and/or).
package kd.bos.formula.excel;

public class BinaryExpr extends Expr {

    private final Expr left;
    private final Operator operator;
    private final Expr right;

    BinaryExpr(Expr left, Operator operator, Expr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expr getRight() {
        return right;
    }
}
