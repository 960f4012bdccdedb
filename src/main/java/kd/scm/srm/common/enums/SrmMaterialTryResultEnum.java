/*
 * Lists the two material trial outcomes, qualified "1" and disqualified "2", each with a label
 * loaded through its bridge.
 */
package kd.scm.srm.common.enums;

import java.util.Objects;

import kd.scm.common.enums.MultiLangEnumBridge;

/**
 * srm物料试用结果
 */
public enum SrmMaterialTryResultEnum {
    /**
     * 合格
     */
    QUALIFIED(new MultiLangEnumBridge("合格", "SrmMaterialTryResultEnum_0", "scm-srm-common"), "1"),
    /**
     * 不合格
     */
    DISQUALIFIED(new MultiLangEnumBridge("不合格", "SrmMaterialTryResultEnum_1", "scm-srm-common"), "2");

    /**
     * 名称
     */
    private String name;

    /**
     * 枚举值
     */
    private String val;
    /**
     * 多语言
     */
    private MultiLangEnumBridge bridge = null;

    /**
     * Returns the stored code string "1" or "2".
     */
    public String getVal() {
        return val;
    }

    /**
     * The label comes from the bridge when one is set, which is so for both constants. The name
     * field is used only when an instance has no bridge.
     */
    public String getName() {
        if (Objects.nonNull(bridge)) {
            return bridge.loadKDString();
        }
        return name;
    }

    /**
     * 构造函数
     *
     * @param name 名称
     * @param val  枚举值
     */
    SrmMaterialTryResultEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmMaterialTryResultEnum(MultiLangEnumBridge bridge, String val) {
        this.val = val;
        this.bridge = bridge;
    }
}
