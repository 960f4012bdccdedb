/*
 * Pairs the to-be-scored and scored business states of evaluation plans with their stored codes
 * and localized names.
 */
package kd.scm.common.enums;

/**
 * 供应商评估计划业务状态枚举（srm_evaplan/srm_evaplan_batch.bizstatus）
 */
public enum SrmEvaPlanStatusEnum {

    /**
     * 待评分
     */
    TOBESCORE(new MultiLangEnumBridge("待评分", "SrmEvaPlanStatusEnum_0", "scm-common"), "C"),

    /**
     * 已评分
     */
    SCORED(new MultiLangEnumBridge("已评分", "SrmEvaPlanStatusEnum_1", "scm-common"), "D");

    /**
     * 枚举值
     */
    private String val;

    /**
     * 多语言
     */
    private MultiLangEnumBridge bridge;

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmEvaPlanStatusEnum(MultiLangEnumBridge bridge, String val) {
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getValue() {
        // The accessor is named getValue here, not getVal as in some sibling enums, so callers
        // must use this name.
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        // Loads the localized name on each call.
        return bridge.loadKDString();
    }
}
