package kd.scm.srm.common.constant;

/**
 *  srm配置计算方式常量
 */
public class SrmCalMethodConstant {
    /**
     * 公式
     */
    public static final String FORMULA = "A";

    /**
     * 插件
     */
    public static final String PLUGIN = "B";

    /**
     * 按条件取值
     */
    public static final String CONDITION = "C";
}
