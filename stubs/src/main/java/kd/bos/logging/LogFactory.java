/*
 * Stand-in for the platform: hands out loggers that write through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new JdkLog(Logger.getLogger(type.getName()));
    }

    /**
     * Writes through a JDK logger. "{}" placeholders take the arguments in turn; a trailing
     * Throwable argument is logged as the cause.
     */
    private static final class JdkLog implements Log {

        private final Logger logger;

        JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void debug(String message, Object... args) {
            log(Level.FINE, message, args);
        }

        @Override
        public void info(String message) {
            log(Level.INFO, message);
        }

        @Override
        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        @Override
        public void warn(String message) {
            log(Level.WARNING, message);
        }

        @Override
        public void warn(Throwable throwable) {
            logger.log(Level.WARNING, String.valueOf(throwable), throwable);
        }

        @Override
        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        @Override
        public void error(String message) {
            log(Level.SEVERE, message);
        }

        @Override
        public void error(Throwable throwable) {
            logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
        }

        @Override
        public void error(String message, Object... args) {
            log(Level.SEVERE, message, args);
        }

        @Override
        public void error(String message, Throwable throwable) {
            logger.log(Level.SEVERE, message, throwable);
        }

        private void log(Level level, String message, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable cause = null;
            int count = args == null ? 0 : args.length;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                cause = (Throwable) args[count - 1];
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            int used = 0;
            String pattern = String.valueOf(message);
            int at = pattern.indexOf("{}");
            while (at >= 0 && used < count) {
                text.append(pattern, from, at).append(args[used++]);
                from = at + 2;
                at = pattern.indexOf("{}", from);
            }
            text.append(pattern.substring(from));
            logger.log(level, text.toString(), cause);
        }
    }
}
