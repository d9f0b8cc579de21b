/*
 * Stand-in for the platform: the logger of hosted code. Messages take "{}" placeholders.
 */
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(Throwable throwable);

    void warn(String message, Object... args);

    void error(String message);

    void error(Throwable throwable);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);
}
