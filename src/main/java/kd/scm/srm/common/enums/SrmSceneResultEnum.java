/*
 * Lists the outcomes for a supplier in an evaluation: pass "1", rectification review "3", no pass
 * "4". No constant here uses code "2".
 */
package kd.scm.srm.common.enums;

import java.util.Objects;

import kd.scm.common.enums.MultiLangEnumBridge;

/**
 * 评估对应供应商结果枚举
 */
public enum SrmSceneResultEnum {

    /**
     * 通过
     */
    PASS(new MultiLangEnumBridge("通过", "SrmSceneResultEnum_0", "scm-srm-common"), "1"),

    /**
     * 不通过
     */
    NO_PASS(new MultiLangEnumBridge("不通过", "SrmSceneResultEnum_1", "scm-srm-common"), "4"),

    /**
     * 整改复评
     */
    RECTIFICATION_REVIEW(new MultiLangEnumBridge("整改复评", "SrmSceneResultEnum_2", "scm-srm-common"), "3");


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
     * The code does not follow declaration order: NO_PASS is second but yields "4". Persist or
     * compare this value, not ordinal().
     */
    public String getVal() {
        return val;
    }

    /**
     * All three constants have a bridge, so the label is loaded for the current language on each
     * call.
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
    SrmSceneResultEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmSceneResultEnum(MultiLangEnumBridge bridge, String val) {
        this.val = val;
        this.bridge = bridge;
    }
}
