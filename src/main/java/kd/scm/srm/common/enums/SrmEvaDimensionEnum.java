/*
 * Lists the srm evaluation dimensions: supplier, material and category. Their codes are A, B and
 * D; no constant here uses C.
 */
package kd.scm.srm.common.enums;

import java.util.Objects;

import kd.scm.common.enums.MultiLangEnumBridge;

/**
 * srm评估维度枚举
 */
public enum SrmEvaDimensionEnum {

    /**
     * 按供应商维度
     */
    SUPPLIER_DIMENSION(new MultiLangEnumBridge("按供应商维度", "SrmEvaDimensionEnum_0", "scm-srm-common"), "A"),

    /**
     * 按物料维度
     */
    MATERIAL_DIMENSION(new MultiLangEnumBridge("按物料维度", "SrmEvaDimensionEnum_1", "scm-srm-common"), "B"),

    /**
     * 按品类维度
     */
    CATEGORY_DIMENSION(new MultiLangEnumBridge("按品类维度", "SrmEvaDimensionEnum_2", "scm-srm-common"), "D");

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
     * Returns the stored code, so CATEGORY_DIMENSION yields "D", not "C".
     */
    public String getVal() {
        return val;
    }

    /**
     * Each constant here has a bridge, so the label is loaded for the current language on every
     * call rather than read from name.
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
    SrmEvaDimensionEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    /**
     * 构造函数
     *
     * @param bridge 多语言
     * @param val    枚举值
     */
    SrmEvaDimensionEnum(MultiLangEnumBridge bridge, String val) {
        this.val = val;
        this.bridge = bridge;
    }

}
