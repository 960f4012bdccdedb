// Stand-in for the host platform: text tests and cuts (blank, empty, e-mail and mobile-number syntax).
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null, or a value whose text is empty or whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    /** A mainland mobile number: 11 digits starting with 13..19. */
    public static boolean isPhoneNumberValid(String value) {
        return value != null && MOBILE.matcher(value.trim()).matches();
    }

    /** The text after the first separator, "" when there is none. */
    public static String substringAfter(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(text, separator);
    }

    /** The text before the first separator, the whole text when there is none. */
    public static String substringBefore(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(text, separator);
    }
}
