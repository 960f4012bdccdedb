/*
 * Primary keys of the five preset supplier lifecycle status records, from potential through normal
 * to quit and invalid, kept as Long constants.
 */
package kd.scm.common.constant;

/**
 * 供应商生命周期状态常量：预置 bd_supplierstatus 记录的主键
 */
public class SupplierLifeCycleConstant {

    /**
     * 潜在
     */
    public static final Long SUPSTATUS_POTENTIAL = 1001L;

    /**
     * 临时
     */
    public static final Long SUPSTATUS_TEMP = 1002L;

    /**
     * 正式
     */
    public static final Long SUPSTATUS_NORMAL = 1003L;

    /**
     * 退出
     */
    public static final Long SUPSTATUS_QUIT = 1004L;

    /**
     * 无效
     */
    public static final Long SUPSTATUS_INVALID = 1005L;

    private SupplierLifeCycleConstant() {
    }
}
