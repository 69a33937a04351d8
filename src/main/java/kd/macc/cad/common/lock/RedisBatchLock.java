/*
 * Keys are taken in lock() with putIfAbsent on a static map, so every instance in the process sees
 * the same locks, and each instance tags its entries with a random owner id. A key already tagged
 * with this owner counts as locked again. unlock() removes only entries still tagged with that id,
 * while unlock(Set) removes entries whoever holds them.
 */
package kd.macc.cad.common.lock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按业务、应用和成本类型分组的批量锁，每个键（如计算键 keycol）一把锁。
 * 锁记录在进程内的共享表中：键 -> 持有者标识。
 */
public class RedisBatchLock {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private final String prefix;
    private final Set<String> keys;
    private final String owner = UUID.randomUUID().toString();
    private final Set<String> lockedKeys = new HashSet<>();
    private final Set<String> lockFailedKeys = new HashSet<>();

    public RedisBatchLock(String bizType, Long costTypeId, Set<String> keys, String appNum) {
        // The prefix keeps equal keys of different biz types, apps and cost types apart, e.g. key
        // K for cost type 200 is stored as bizType@appNum@200@K.
        this.prefix = bizType + "@" + appNum + "@" + costTypeId + "@";
        this.keys = keys;
    }

    /**
     * 逐个尝试加锁（不等待）；已被其他执行持有的键记入加锁失败的键。
     */
    public void lock() {
        for (String key : keys) {
            String holder = LOCKS.putIfAbsent(prefix + key, owner);
            if (holder == null || owner.equals(holder)) {
                lockedKeys.add(key);
            } else {
                lockFailedKeys.add(key);
            }
        }
    }

    public Set<String> getLockFailedKeys() {
        return lockFailedKeys;
    }

    /**
     * 释放本实例加上的锁。
     */
    public void unlock() {
        for (String key : lockedKeys) {
            LOCKS.remove(prefix + key, owner);
        }
        lockedKeys.clear();
    }

    /**
     * 释放指定的键，不论由谁持有（结束卷算时用新实例调用）。
     */
    public void unlock(Set<String> keys) {
        for (String key : keys) {
            LOCKS.remove(prefix + key);
        }
    }
}
