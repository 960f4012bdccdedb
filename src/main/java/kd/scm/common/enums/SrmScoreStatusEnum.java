/*
 * Defines the three scoring states of evaluation sheets, to be scored, partly scored and scored,
 * each with a stored code and a localized name.
 */
package kd.scm.common.enums;

/**
 * 评估单评分状态枚举（srm_score.bizstatus）
 */
public enum SrmScoreStatusEnum {

    /**
     * 待评分
     */
    TOBESCORE(new MultiLangEnumBridge("待评分", "SrmScoreStatusEnum_0", "scm-common"), "A"),

    /**
     * 部分评分
     */
    PARTSCORED(new MultiLangEnumBridge("部分评分", "SrmScoreStatusEnum_1", "scm-common"), "B"),

    /**
     * 已评分
     */
    SCORED(new MultiLangEnumBridge("已评分", "SrmScoreStatusEnum_2", "scm-common"), "C");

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
    SrmScoreStatusEnum(MultiLangEnumBridge bridge, String val) {
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getValue() {
        // The same letter means different states across enums: here C is scored, while in the
        // evaluation plan enum C is to be scored. Check which enum a field belongs to before
        // comparing.
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
