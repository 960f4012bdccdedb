// Stand-in for the host platform: a logger; "{}" in a format text takes the arguments in order.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void info(String message, Throwable t);

    void warn(String format, Object... args);

    void error(String message);

    void error(Throwable t);

    boolean isDebugEnabled();
}
