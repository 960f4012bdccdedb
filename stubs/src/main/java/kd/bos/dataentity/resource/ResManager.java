// Stand-in for the host platform: user texts; each text is its default (Chinese) text with %1..%n filled in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String defaultText, String resId, String project, Object... args) {
        return fill(defaultText, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return fill(text, args);
    }

    /** Replaces %n by the n-th argument, the highest numbers first so that %1 does not eat %10. */
    private static String fill(String text, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String out = text;
        for (int i = args.length; i >= 1; i--) {
            out = out.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return out;
    }
}
