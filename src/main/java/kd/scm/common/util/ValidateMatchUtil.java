/*
 * Validates mainland resident ID numbers by length, digit pattern and birth date, and for 18-digit
 * numbers also by the weighted check character. The input is trimmed and upper-cased first, so a
 * lowercase x as the check code is accepted.
 */
package kd.scm.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式校验工具
 */
public class ValidateMatchUtil {

    /**
     * 18位身份证前17位的加权因子（GB 11643）
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * 校验码，按加权和模11取值
     */
    private static final String CHECK_CODES = "10X98765432";

    private ValidateMatchUtil() {
    }

    /**
     * 校验居民身份证号码：18位（末位校验码可为X）或旧的15位数字，且出生日期有效
     *
     * @param idCard 身份证号码
     * @return 是否有效
     */
    public static boolean isIdCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        String s = idCard.trim().toUpperCase();
        if (s.length() == 15) {
            // A 15-digit number carries a yyMMdd birth date, taken to be in the 1900s, and has no
            // check code.
            return s.matches("[1-9]\\d{14}") && isBirthDate("19" + s.substring(6, 12));
        }
        if (s.length() != 18 || !s.matches("[1-9]\\d{16}[\\dX]")) {
            return false;
        }
        if (!isBirthDate(s.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // This is the weighted sum of the first 17 digits. Its remainder mod 11 indexes
            // CHECK_CODES, so remainder 2 expects X.
            sum += (s.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == s.charAt(17);
    }

    /**
     * yyyyMMdd 是否为不晚于今天的有效日期
     */
    private static boolean isBirthDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates such as 19990230 instead of rolling them over.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        // The whole text must be consumed, and a date later than the current moment fails.
        return date != null && pos.getIndex() == text.length() && !date.after(new Date());
    }
}
