/*
 * Shares the primary key of the preset material classification standard as one constant.
 */
package kd.scm.common.constant;

/**
 * 单据辅助常量
 */
public class BillAssistConstant {

    /**
     * 物料分类标准：bd_materialgroup.standard 所引用的预置物料分类标准的主键
     */
    public static final Long MATERIAL_STANDARD_ID = 2001L;

    private BillAssistConstant() {
    }
}
