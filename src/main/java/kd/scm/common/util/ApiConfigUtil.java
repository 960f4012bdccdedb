/*
 * Reports two on/off switches for external ERP integration by reading local settings. Only true or
 * 1 counts as on.
 */
package kd.scm.common.util;

import kd.bos.host.Settings;

/**
 * 外部ERP集成配置查询（本地设置，不发起远程调用）
 */
public class ApiConfigUtil {

    /**
     * 设置项：是否已配置并启用外部ERP的集成连接（true/false，默认false）
     */
    public static final String EAS_CONFIG = "externalerp.configured";

    /**
     * 设置项：是否已配置外部ERP的供应链（SCM）接口（true/false，默认false）
     */
    public static final String EAS_SCM_CONFIG = "externalerp.scm.configured";

    private ApiConfigUtil() {
    }

    /**
     * 是否已配置并启用外部ERP的集成连接
     */
    public static boolean hasEASConfig() {
        return isTrue(EAS_CONFIG);
    }

    /**
     * 是否已配置外部ERP的供应链（SCM）接口
     */
    public static boolean hasEASScmConfig() {
        return isTrue(EAS_SCM_CONFIG);
    }

    private static boolean isTrue(String key) {
        // A missing setting defaults to false, and trimming lets values with surrounding spaces
        // still match.
        String value = Settings.getString(key, "false").trim();
        // Example: " TRUE " is on, while "yes" or "0" is off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
