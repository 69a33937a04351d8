// Stand-in for the host platform: exclusive business locks kept in memory. A lock is keyed by entity,
// operation and object id; while one holder has it, every other require is refused until it is
// released.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexHelper {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entity, String op, Object id) {
        return entity + "|" + op + "|" + id;
    }

    private static String holder() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getUserId() == null ? "" : rc.getUserId();
    }

    /** Takes the lock; false (with the reason in errMsg) when it is already held. */
    public static boolean require(String entity, Object id, String op, boolean strict, StringBuilder errMsg) {
        String held = LOCKS.putIfAbsent(key(entity, op, id), holder());
        if (held == null) {
            return true;
        }
        if (errMsg != null) {
            errMsg.append(String.format("%s %s %s is locked by user %s.", entity, op, id, held));
        }
        return false;
    }

    /** True when the lock is free, so the operation may start. */
    public static boolean enableReentrant(String entity, Object id, String op) {
        return !LOCKS.containsKey(key(entity, op, id));
    }

    /** Releases the lock; false when another user holds it. Releasing a free lock succeeds. */
    public static boolean release(String entity, String op, String id) {
        String k = key(entity, op, id);
        String held = LOCKS.get(k);
        if (held == null) {
            return true;
        }
        return held.equals(holder()) && LOCKS.remove(k, held);
    }
}
