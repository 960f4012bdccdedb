// Stand-in for the host platform: a function call of the expression tree, e.g. sum(qty) or now().
package kd.bos.formula.excel;

public class FunCall extends Expr {

    private final String name;
    private final Expr[] params;

    FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    /** The arguments; empty for now(). */
    public Expr[] getParams() {
        return params;
    }
}
