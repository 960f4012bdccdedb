/*
 * Enumerates the supplier admission states: draft, submitted, qualification review, site
 * inspection, sample testing and material trial, ending in success, rejection or exit. Each state
 * carries the status code stored in data and a name loaded in the current language.
 */
package kd.scm.common.enums;

/**
 * 供应商准入状态枚举（srm_supplier/srm_supplierreg 及准入单据的 auditstatus）
 */
public enum SrmSupplierStatusEnum {

    /**
     * 暂存
     */
    INITIAL(new MultiLangEnumBridge("暂存", "SrmSupplierStatusEnum_0", "scm-common"), "A"),

    /**
     * 已提交
     */
    AUDIT(new MultiLangEnumBridge("已提交", "SrmSupplierStatusEnum_1", "scm-common"), "B"),

    /**
     * 审核不通过
     */
    UNAUDIT(new MultiLangEnumBridge("审核不通过", "SrmSupplierStatusEnum_2", "scm-common"), "D"),

    /**
     * 准入成功
     */
    SUCCESS(new MultiLangEnumBridge("准入成功", "SrmSupplierStatusEnum_3", "scm-common"), "E"),

    /**
     * 资质审查
     */
    APTITUDE(new MultiLangEnumBridge("资质审查", "SrmSupplierStatusEnum_4", "scm-common"), "F"),

    /**
     * 资质审查不通过
     */
    UNAPTITUDE(new MultiLangEnumBridge("资质审查不通过", "SrmSupplierStatusEnum_5", "scm-common"), "G"),

    /**
     * 现场考察
     */
    SCENE(new MultiLangEnumBridge("现场考察", "SrmSupplierStatusEnum_6", "scm-common"), "H"),

    /**
     * 样品检测
     */
    SAMPLE(new MultiLangEnumBridge("样品检测", "SrmSupplierStatusEnum_7", "scm-common"), "I"),

    /**
     * 物料试用
     */
    MATERIAL(new MultiLangEnumBridge("物料试用", "SrmSupplierStatusEnum_8", "scm-common"), "J"),

    /**
     * 批准不通过
     */
    UNAPROVE(new MultiLangEnumBridge("批准不通过", "SrmSupplierStatusEnum_9", "scm-common"), "K"),

    /**
     * 退出
     */
    EXIT(new MultiLangEnumBridge("退出", "SrmSupplierStatusEnum_10", "scm-common"), "4");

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
    SrmSupplierStatusEnum(MultiLangEnumBridge bridge, String val) {
        // Both fields are set only here, once per constant, and are not reassigned elsewhere in
        // the enum.
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getValue() {
        // Codes are letters A to K with C skipped, while EXIT uses the digit text "4", the same
        // code the category library enum uses for its quit state. Match on the full string, not on
        // letter order.
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        // Loads the localized name on each call, so it follows the caller's current language.
        return bridge.loadKDString();
    }
}
