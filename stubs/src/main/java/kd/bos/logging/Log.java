// Stand-in for the platform interface of this name: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);

    void error(String message, Throwable e);
}
