/*
 * Lists the four supplier category library states, each with the numeric text code stored in data
 * and a localized display name.
 */
package kd.scm.common.enums;

/**
 * 供应商品类库状态枚举（srm_supcategory.auditstatus）
 */
public enum SrmCategoryEnum {

    /**
     * 合格
     */
    VALID(new MultiLangEnumBridge("合格", "SrmCategoryEnum_0", "scm-common"), "1"),

    /**
     * 失效
     */
    INVALID(new MultiLangEnumBridge("失效", "SrmCategoryEnum_1", "scm-common"), "2"),

    /**
     * 冻结
     */
    FREEZED(new MultiLangEnumBridge("冻结", "SrmCategoryEnum_2", "scm-common"), "3"),

    /**
     * 退出
     */
    QUITED(new MultiLangEnumBridge("退出", "SrmCategoryEnum_3", "scm-common"), "4");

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
    SrmCategoryEnum(MultiLangEnumBridge bridge, String val) {
        this.bridge = bridge;
        this.val = val;
    }

    /**
     * 枚举值，与数据中保存的状态码一致
     */
    public String getVal() {
        // Returns the stored code as text, such as "1". Compare it with string equality against
        // the saved field value.
        return val;
    }

    /**
     * 多语言名称
     */
    public String getName() {
        // Loads the name through the bridge on every call; nothing is cached.
        return bridge.loadKDString();
    }
}
