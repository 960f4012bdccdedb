/*
 * Maps the submitted and audited bill states to the status codes stored in data. The display name
 * is loaded in the current language on each call.
 */
package kd.scm.common.enums;

/**
 * 单据状态枚举（billstatus/auditstatus）
 */
public enum BillStatusEnum {

    /**
     * 已提交
     */
    SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_0", "scm-common"), "B"),

    /**
     * 已审核
     */
    AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_1", "scm-common"), "C");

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
    BillStatusEnum(MultiLangEnumBridge bridge, String val) {
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getVal() {
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        // Resolves the name on every call instead of caching it, so it follows the language active
        // for the caller.
        return bridge.loadKDString();
    }
}
