// Stand-in for the host platform: bill numbers from a counter per entity ("<entity>-000001", ...).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The bill and org arguments are ignored here; the platform uses them to choose the entity's
     * configured code rule.
     */
    public static String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        AtomicLong counter = COUNTERS.computeIfAbsent(entity, e -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", entity, counter.incrementAndGet());
        }
        return numbers;
    }
}
