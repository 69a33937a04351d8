/*
 * Decides emptiness by testing the runtime type in a fixed order, and a value of any type it does
 * not list counts as non-empty.
 */
package kd.macc.cad.algox.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空：null、空白字符串、数值 0、空集合、空 Map 及空数组都算空。
 * 数值 0 算空，是因为 id 为 0 表示“未设置”（如 pid 为 0 表示顶层）。
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Whitespace-only text such as " " counts as empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof BigDecimal) {
            // Uses signum, so 0.00 and 0 are both empty regardless of scale.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers are compared as doubles, so 0, 0L and 0.0 are all empty.
            return ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
