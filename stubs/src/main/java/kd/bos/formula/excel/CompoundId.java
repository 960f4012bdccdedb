// Stand-in for the host platform: a field reference of the expression tree ("qty", "entryentity.material.id").
package kd.bos.formula.excel;

public class CompoundId extends Expr {

    CompoundId() {
    }
}
