// Stand-in for the host platform: loggers that write to standard error at the level of the setting "log.level".
package kd.bos.logging;

import java.util.Arrays;
import java.util.List;

import kd.bos.host.Settings;

/** Levels: "off", "error", "warn" (the default), "info", "debug"; a logger writes what its level lets through. */
public class LogFactory {

    private static final List<String> LEVELS = Arrays.asList("off", "error", "warn", "info", "debug");

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new HostLog(name);
    }

    private static boolean enabled(String level) {
        int current = LEVELS.indexOf(Settings.getString("log.level", "warn"));
        return LEVELS.indexOf(level) <= current;
    }

    /** The format with each "{}" replaced by the next argument. */
    static String format(String format, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int n = 0;
        for (int at; args != null && n < args.length && (at = format.indexOf("{}", from)) >= 0; n++) {
            out.append(format, from, at).append(args[n]);
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }

    private static final class HostLog implements Log {

        private final String name;

        HostLog(String name) {
            this.name = name;
        }

        private void write(String level, String text, Throwable t) {
            if (enabled(level)) {
                System.err.println(level.toUpperCase() + " " + name + " - " + text);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        @Override
        public void info(String message) {
            write("info", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("info", format(format, args), null);
        }

        @Override
        public void info(String message, Throwable t) {
            write("info", message, t);
        }

        @Override
        public void warn(String format, Object... args) {
            write("warn", format(format, args), null);
        }

        @Override
        public void error(String message) {
            write("error", message, null);
        }

        @Override
        public void error(Throwable t) {
            write("error", String.valueOf(t), t);
        }

        @Override
        public boolean isDebugEnabled() {
            return enabled("debug");
        }
    }
}
