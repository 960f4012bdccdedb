// Stand-in for the host platform: the binary operators, one instance per spelling; toString() is the operator text.
package kd.bos.formula.excel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Operator {

    private static final Map<String, Operator> ALL = new LinkedHashMap<>();

    public static final Operator OR = new Operator("or", 1);
    public static final Operator AND = new Operator("and", 2);
    public static final Operator EQ = new Operator("=", 3);
    public static final Operator EQ2 = new Operator("==", 3);
    public static final Operator NE = new Operator("!=", 3);
    public static final Operator NE2 = new Operator("<>", 3);
    public static final Operator LT = new Operator("<", 3);
    public static final Operator LE = new Operator("<=", 3);
    public static final Operator GT = new Operator(">", 3);
    public static final Operator GE = new Operator(">=", 3);
    public static final Operator PLUS = new Operator("+", 4);
    public static final Operator MINUS = new Operator("-", 4);
    public static final Operator MULTIPLY = new Operator("*", 5);
    public static final Operator DIVIDE = new Operator("/", 5);

    private final String name;
    private final int precedence;

    private Operator(String name, int precedence) {
        this.name = name;
        this.precedence = precedence;
        ALL.put(name, this);
    }

    /** The operator of a text (and/or in any case), or null. */
    static Operator of(String text) {
        return ALL.get(text.toLowerCase());
    }

    int precedence() {
        return precedence;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
