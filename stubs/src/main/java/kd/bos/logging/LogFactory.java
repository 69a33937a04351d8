// Stand-in for the host platform: loggers that print to stderr through java.util.logging, one line
// per message. "{}" placeholders are filled in order; debug is quiet unless the logger allows FINE.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s - %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        public void debug(String msg, Object... args) {
            log(Level.FINE, msg, args, null);
        }

        public void info(String msg, Object... args) {
            log(Level.INFO, msg, args, null);
        }

        public void error(String msg) {
            log(Level.SEVERE, msg, null, null);
        }

        public void error(Throwable t) {
            log(Level.SEVERE, t.getMessage(), null, t);
        }

        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, null, t);
        }

        public void error(String msg, Object... args) {
            log(Level.SEVERE, msg, args, null);
        }

        private void log(Level level, String msg, Object[] args, Throwable t) {
            if (logger.isLoggable(level)) {
                logger.logp(level, logger.getName(), null, format(msg, args), t);
            }
        }

        private static String format(String msg, Object[] args) {
            if (msg == null || args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIdx = 0;
            int at;
            while (argIdx < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[argIdx++]);
                from = at + 2;
            }
            return sb.append(msg.substring(from)).toString();
        }
    }
}
