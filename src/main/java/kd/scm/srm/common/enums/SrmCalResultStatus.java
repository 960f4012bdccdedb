/*
 * Lists the states of an srm calculation result: A not calculated, B calculating, C done, D error.
 * Each code is paired with a localized label.
 */
package kd.scm.srm.common.enums;

import java.util.Objects;

import kd.scm.common.enums.MultiLangEnumBridge;

/**
 * srm计算结果状态枚举
 */
public enum SrmCalResultStatus {

    /**
     * 未计算
     */
    UN_CAL(new MultiLangEnumBridge("未计算", "SrmCalResultStatus_0", "scm-srm-common"), "A"),

    /**
     * 计算中
     */
    CALING(new MultiLangEnumBridge("计算中", "SrmCalResultStatus_1", "scm-srm-common"), "B"),

    /**
     * 计算完成
     */
    CALED(new MultiLangEnumBridge("计算完成", "SrmCalResultStatus_2", "scm-srm-common"), "C"),

    /**
     * 计算异常
     */
    CAL_ERROR(new MultiLangEnumBridge("计算异常", "SrmCalResultStatus_3", "scm-srm-common"), "D");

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
     * Returns the one-letter code that is stored for the status, not the enum constant name.
     */
    public String getVal() {
        return val;
    }

    /**
     * All four constants are built with a bridge, so this loads localized text on each call. It
     * falls back to name, which the bridge constructor leaves null.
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
    SrmCalResultStatus(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmCalResultStatus(MultiLangEnumBridge bridge, String val) {
        this.val = val;
        this.bridge = bridge;
    }

}
