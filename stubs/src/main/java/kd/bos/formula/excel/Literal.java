// Stand-in for the host platform: a constant of the expression tree (a number, a quoted text) or a ? placeholder.
package kd.bos.formula.excel;

public class Literal extends Expr {

    private final Object value;
    private final int placeholder;

    Literal(Object value, int placeholder) {
        this.value = value;
        this.placeholder = placeholder;
    }

    /** Long or BigDecimal for a number, String for a quoted text. */
    public Object getValue() {
        return value;
    }

    /** 1, 2, ... for the n-th ? placeholder of the text, 0 for a constant. */
    public int getPlaceholder() {
        return placeholder;
    }
}
