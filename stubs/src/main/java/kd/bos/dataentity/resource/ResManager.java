// Stand-in for the host platform: user texts; each text is its default (Chinese) text with %1..%n (or {0}..) filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The default text with its %1..%n, or its {0}..{n-1} (as MessageFormat fills them), filled in by the arguments. */
    public static String loadKDString(String defaultText, String resId, String project, Object... args) {
        if (defaultText != null && args != null && args.length > 0 && defaultText.contains("{0}")) {
            return MessageFormat.format(defaultText.replace("'", "''"), args);
        }
        return fill(defaultText, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return fill(text, args);
    }

    /** Replaces each %n of the text by the n-th argument (the longest n that has one), in one pass: the arguments'
     * own text (e.g. a URL with %25 in it) is not scanned again. */
    private static String fill(String text, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int n = 0;
            int end = i;
            for (int j = i + 1; text.charAt(i) == '%' && j < text.length() && Character.isDigit(text.charAt(j)); j++) {
                int m = n * 10 + text.charAt(j) - '0';
                if (m > args.length) {
                    break;
                }
                n = m;
                end = j;
            }
            if (n >= 1) {
                out.append(args[n - 1]);
                i = end;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }
}
