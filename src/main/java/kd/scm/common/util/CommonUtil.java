/*
 * Parses text to a long, treating null, blank or non-numeric input as zero.
 */
package kd.scm.common.util;

/**
 * 通用工具
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 文本转long；为空、空白或非数字时返回0
     *
     * @param s 文本
     * @return 数值
     */
    public static long parseLong(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0L;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " yields 42, while "4.2" or a value beyond
            // the long range yields 0.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
