// Stand-in for the host platform: the logger interface the code calls.
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);
}
