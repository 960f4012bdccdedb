// Stand-in for the host platform: the base of the expression tree, which prints back the source text of its node.
package kd.bos.formula.excel;

public abstract class Expr {

    private String text;

    void setText(String text) {
        this.text = text;
    }

    /** The source text of this node as written (a parent's text contains each child's text). */
    @Override
    public String toString() {
        return text;
    }
}
