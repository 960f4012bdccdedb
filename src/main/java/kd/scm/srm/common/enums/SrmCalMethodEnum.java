/*
 * Lists the calculation methods for srm config items. Each constant pairs a localized label with a
 * one-letter code; the codes A, B and C are the same values as the FORMULA, PLUGIN and CONDITION
 * string constants.
 */
package kd.scm.srm.common.enums;

import java.util.Objects;

import kd.scm.common.enums.MultiLangEnumBridge;

/**
 * srm配置项计算方式枚举
 */
public enum SrmCalMethodEnum {

    /**
     * 公式
     */
    Formula(new MultiLangEnumBridge("公式", "SrmCalMethodEnum_0", "scm-srm-common"), "A"),

    /**
     * 插件
     */
    Plugin(new MultiLangEnumBridge("插件", "SrmCalMethodEnum_1", "scm-srm-common"), "B"),

    /**
     * 按条件取值
     */
    Condition(new MultiLangEnumBridge("按条件取值", "SrmCalMethodEnum_2", "scm-srm-common"), "C");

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
     * Returns the stored code, for example "B" for Plugin.
     */
    public String getVal() {
        return val;
    }

    /**
     * Every constant here is built with a bridge, so the label is loaded for the current language
     * on each call. The name field is read only for constants made with the name constructor.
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
    SrmCalMethodEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmCalMethodEnum(MultiLangEnumBridge bridge, String val) {
        this.val = val;
        this.bridge = bridge;
    }

}
