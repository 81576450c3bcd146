// Stand-in for the platform class of this name: loggers that write to standard error when the
// system property host.log is set, and are silent otherwise.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            private void write(String level, String message, Object... args) {
                if (System.getProperty("host.log") != null) {
                    StringBuilder sb = new StringBuilder(message == null ? "null" : message);
                    for (Object a : args) {
                        int at = sb.indexOf("{}");
                        if (at >= 0) {
                            sb.replace(at, at + 2, String.valueOf(a));
                        }
                    }
                    System.err.println(level + " " + type.getSimpleName() + ": " + sb);
                }
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // Only the exception's string is written here, with no stack trace, unlike the
            // platform logger, which records the trace.
            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message + " " + e);
            }
        };
    }
}
