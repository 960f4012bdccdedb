/*
 * Holds the single confirmation state of improvement bills, improvement passed, with its stored
 * code and a localized name.
 */
package kd.scm.common.enums;

/**
 * 改善单确认状态枚举（srm_improve.confirmstatus）
 */
public enum SrmImproveConfirmStatusEnum {

    /**
     * 改善通过
     */
    IMPROVE_PASS(new MultiLangEnumBridge("改善通过", "SrmImproveConfirmStatusEnum_0", "scm-common"), "B");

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
    SrmImproveConfirmStatusEnum(MultiLangEnumBridge bridge, String val) {
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getVal() {
        // Returns the code to compare against the saved confirmation status field.
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        // The name follows the current language because it is loaded on each call.
        return bridge.loadKDString();
    }
}
